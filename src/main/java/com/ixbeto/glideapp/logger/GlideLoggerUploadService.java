/*
 * Uploads log files from the logger's app folder to an Amazon Kinesis stream as a WorkManager job.
 * scheduleUpload enqueues one unique, network-constrained request, and doWork runs it. doWork
 * lists the folder, sorts plain logs oldest first ahead of .gz files, and drops the last and
 * current logs from the list after rescheduling itself for them. It then caps the list at 100
 * files, gzips or reads each remaining file into the recorder and deletes it once saved. Finally
 * it submits all saved records and asks for a retry while the recorder still holds bytes on disk.
 * The nested GlideLoggerKinesis lazily builds one shared KinesisRecorder rooted at that same
 * folder path.
 */
package com.ixbeto.glideapp.logger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.AbstractKinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Worker run by WorkManager; doWork's Success, Failure or Retry result decides whether the job
 * ends or is retried with the backoff set in scheduleUpload.
 */
public class GlideLoggerUploadService extends Worker {

  public GlideLoggerUploadService(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  /**
   * Orders plain logs before .gz files, each group by ascending last-modified time, so the oldest
   * uncompressed logs are handled and trimmed first.
   */
  private static final Comparator<File> fileComparator = new GlideLoggerUtils.LastModifiedFileComparatorGzippedOnBottom();
  private static final FileFilter modifiedFileFilter = new FileFilter() {
    @Override
    public boolean accept(File file) {
      // A last-modified time of 0 is the mark doWork sets on uploaded files it could not delete,
      // so those files are never listed or sent again.
      return file.lastModified() > 0;
    }
  };

  /**
   * Epoch millis of the last enqueued run, or 0 if none; static, so it lives only as long as the
   * process and is not persisted.
   */
  private static long scheduledRunTime = 0;

  public static void scheduleUpload(long timeFromNowMillis) {
    final long currentTime = System.currentTimeMillis();

    // Keeps an existing pending run if it is due no later than the requested one. For example, a
    // run at now+5000 stays when 10000 is requested, but a request of 1000 re-enqueues and
    // replaces it.
    if (scheduledRunTime != 0 && scheduledRunTime > currentTime && scheduledRunTime <= (currentTime + timeFromNowMillis)) {
      // already scheduled...
      return;
    }

    scheduledRunTime = currentTime + timeFromNowMillis;

    // Millis are truncated to whole seconds, so 1500 becomes a 1-second delay.
    int delaySeconds = (int) (timeFromNowMillis / 1000);
    Constraints.Builder constraintsBuilder = new Constraints.Builder();
    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
    Constraints constraints = constraintsBuilder.build();

    // Retry results back off exponentially from 30 seconds, and the job waits for any connected
    // network.
    OneTimeWorkRequest GLIDE_LOGGER_UPLOADER_JOB =
      new OneTimeWorkRequest.Builder(GlideLoggerUploadService.class)
        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
        .setConstraints(constraints)
        .build();

    // The fixed unique name plus REPLACE means at most one pending uploader job exists, and a new
    // schedule replaces the older one.
    WorkManagerImpl.getInstance(GlideApplication.appContext).enqueueUniqueWork("LOGUPLOADER_JOB_TAG", ExistingWorkPolicy.REPLACE, GLIDE_LOGGER_UPLOADER_JOB);
  }

  /**
   * Returns false when the file could not be read or saved, so the caller leaves it on disk for a
   * later run; true lets the caller delete it.
   */
  private boolean transferToKinesis(File theFile) {
    byte[] fileBytes;

    try {
      // already gzipped files are uploaded as they are
      if (GlideLoggerUtils.isGzipped(theFile)) {
        // readFileBytes and gzipFile can return null, and a null byte array reaching saveRecord
        // ends in the generic catch below.
        fileBytes = GlideLoggerUtils.readFileBytes(theFile);
      } else {
        // GZIP files, saves a lot of disk space but ends up using more memory to
        // perform the compression temporarily.
        fileBytes = GlideLoggerUtils.gzipFile(theFile);
      }
    } catch (NullPointerException npe) { // weird read error from disk
      Utils.log("GlideLoggerService", "GlideLoggerService.transferToKinesis() " +
        "There was likely a read error from the disk... let's come back later and try again... \n" + Log.getStackTraceString(npe), Log.INFO);
      return false;
    } catch (IOException ioe) {
      Utils.log("GlideLoggerService", "GlideLoggerService.transferToKinesis() " +
        "There was likely a read error from the disk... let's come back later and try again... \n" + Log.getStackTraceString(ioe), Log.INFO);
      return false;
    }

    try {
      if (GlideLoggerConsts.getInstance() != null) {
        // saveRecord only queues the bytes in the recorder's local disk storage; they are sent to
        // the stream later by submitAllRecords in doWork.
        GlideLoggerKinesis.getInstance().getRecorder().saveRecord(fileBytes, GlideLoggerConsts.getInstance().getKinesisTransactionStream());
      }
    } catch (Exception e) {
      Utils.log("GlideLoggerService", "transferToKinesis() failed saving record! " + Log.getStackTraceString(e), Log.INFO);
      SharedPrefsManager.getInstance().markLoggerTimeStopped();
      return false;
    }

    return true;
  }

  @NonNull
  @Override
  public Result doWork() {

    // Without an app path or a recorder there is nothing to read or send, so the job ends with
    // Failure instead of retrying.
    String appPath = GlideLogger.getInstance().getAppPath();

    GlideLoggerKinesis glideLoggerKinesis = GlideLoggerKinesis.getInstance();
    if (TextUtils.isEmpty(appPath) || glideLoggerKinesis == null) {
      Utils.log("GlideLoggerService", "GlideLoggerService.onRunJob() APP_PATH is null", Log.INFO);
      return new Result.Failure();
    }

    // go through the folder for log files and read them "as bytes"
    File glideLoggerFolder = new File(appPath);
    // Labeled block: breaking out skips the per-file work but still reaches the submit and retry
    // steps below.
    transferFiles:
    try {
      File[] logFiles = glideLoggerFolder.listFiles(modifiedFileFilter);
      // listFiles returns null when the path is not a readable directory.
      if (logFiles == null) {
        Utils.log("GlideLoggerService", "GlideLoggerService.transferFilesToKinesis() bouncing since got a null list of files for the folder...." + glideLoggerFolder.getAbsolutePath(), Log.INFO);
        break transferFiles;
      }

      Arrays.sort(logFiles, fileComparator);

      // Copied into an ArrayList because the list from Arrays.asList does not support the iterator
      // removals below.
      List<File> filesList = new ArrayList<>(Arrays.asList(logFiles));

      // go through, clean up the files, make it more manageable!
      Iterator<File> logFilesIter = filesList.iterator();
      while (logFilesIter.hasNext()) {

        File fileToTransfer = logFilesIter.next();

        // Double checking for paranoia sake
        if (!fileToTransfer.exists()) {
          Utils.log("GlideLoggerService", "transferFilesToKinesis() no actual file exists at the path! " + fileToTransfer.getAbsolutePath(), Log.INFO);
          logFilesIter.remove();
          continue;
        }

        // going to ignore any other folders inside of here
        if (!fileToTransfer.isFile()) {
          Utils.log("GlideLoggerService", "transferFilesToKinesis() ignoring folders.... " + fileToTransfer.getAbsolutePath(), 0);
          logFilesIter.remove();
          continue;
        }

        if (fileToTransfer.getName().equals(GlideLogger.getInstance().getLastLogFileName())) {
          // For the previous log schedule it to run 1 second after the INTERVAL_PSEUDO has passed next...
          long currentTime = System.currentTimeMillis();
          // Rounds now plus the offset up to the next 300000 ms (5 minute) boundary. For example,
          // with offset 20000 and now 1,000,000: 1,020,000 / 300000 = 3, plus 1 gives 4, times
          // 300000 gives 1,200,000.
          long nextIntervalPseudoRun = ((SharedPrefsManager.getInstance().getPseudoTimeOffset() + System.currentTimeMillis()) / 300000L + 1L) * 300000L;
          // this is 1 second after the "offset" expires for the next upload
          nextIntervalPseudoRun += SharedPrefsManager.getInstance().getPseudoTimeOffset() + 1000;
          // Continuing the example, 1,200,000 + 20000 + 1000 = 1,221,000, so the delay is 221,000
          // ms; scheduleUpload keeps an earlier pending run if one exists.
          scheduleUpload(nextIntervalPseudoRun - currentTime);

          // then remove it from our list
          logFilesIter.remove();
        } else if (fileToTransfer.getName().equals(GlideLogger.getInstance().getCurrentLogName())) {
          // The log still being written is left alone and checked again one second later.
          scheduleUpload(1000);
          // don't want to upload the current log file!
          logFilesIter.remove();
        }
      }

      // ensure max size of 100 files currently by deleting older log files...
      if (filesList.size() > 100) {
        Iterator<File> logFileIter = filesList.iterator();

        // Removes from the front of the sorted list, so the oldest plain logs go first and .gz
        // files last. For example, 130 files delete the first 30. Each file is dropped from the
        // list even if the delete fails.
        while (logFileIter.hasNext() && filesList.size() > 100) {
          File fileToDelete = logFileIter.next();
          Utils.log("GlideLoggerService", "transferFilesToKinesis() over MAX, deleting old: " + fileToDelete.getAbsolutePath(), Log.WARN);
          fileToDelete.delete();
          logFileIter.remove();
        }
      }

      logFilesIter = filesList.iterator();
      // finally, gzip the remaining files and transfer them to kinesis
      while (logFilesIter.hasNext()) {
        File fileToTransfer = logFilesIter.next();

        // Starts as true so that an exception while reading disk usage, or a missing recorder,
        // stops the transfer loop.
        boolean abort = true;

        try {
          // only go on while more than 300KB of the recorder's disk limit is left, can pick this up later
          if (GlideLoggerKinesis.getInstance() != null) {
            long diskByteLimit = GlideLoggerKinesis.getInstance().getRecorder().getDiskByteLimit();
            long diskBytesUsed = GlideLoggerKinesis.getInstance().getDiskBytesUsed();
            // Requires more than 307,200 bytes of the recorder's disk limit to be free. For
            // example, a limit of 5,242,880 with 5,000,000 used leaves 242,880, so the loop stops
            // and the rest waits for a later run.
            abort = (diskByteLimit - diskBytesUsed) <= (300 * 1024);
          }
        } catch (Exception e) {
          Utils.log("GlideLoggerService", Log.getStackTraceString(e), Log.WARN);
          SharedPrefsManager.getInstance().markLoggerTimeStopped();
        }

        if (abort) {
          break;
        }

        try {
          if (transferToKinesis(fileToTransfer)) {
            // success, we can safely delete it!
            if (!fileToTransfer.delete()) {
              Utils.log("GlideLoggerService", "transferFilesToKinesis() - failed deleting file?! " + fileToTransfer.getName(), Log.WARN);
              // a last modified time of zero keeps the file filter from picking it up again
              try {
                // Without this, the saved file would be sent again on the next run and duplicate
                // its records.
                boolean modifiedFileWithNoLastModifiedTimeOfZero = fileToTransfer.setLastModified(0);
                Utils.log("GlideLoggerService", "transferFilesToKinesis() - successfullyModified=" + modifiedFileWithNoLastModifiedTimeOfZero, Log.WARN);
              } catch (Exception e) {
                Utils.log("GlideLoggerService", "transferFilesToKinesis() failed settings last modified!" + Log.getStackTraceString(e), Log.WARN);
              }

              try {
                // report the delete issue only once
                if (!SharedPrefsManager.getInstance().didReportKinesisDeleteIssue()) {
                  AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "ANDROID-11157 - KinesisDeleteIssue (gz)", true, null, "");
                  SharedPrefsManager.getInstance().setDidReportKinesisDeleteIssue(true);
                }
              } catch (Exception e) {
                Utils.log("GlideLoggerService", "transferFilesToKinesis() " + Log.getStackTraceString(e), Log.WARN);
              }
            }
          }
        } catch (Exception e) {
          Utils.log("GlideLoggerService", "transferFilesToKinesis() " + Log.getStackTraceString(e), Log.WARN);
        }
      }

    } catch (Exception e) {
      Utils.log("GlideLoggerService", "transferFilesToKinesis() " + Log.getStackTraceString(e), Log.WARN);
      // Any unexpected error in the file pass is logged and reported, but the job still goes on to
      // submit what was already saved.
      AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, Log.getStackTraceString(e), false, null, null);
    }

    // finally, submit what was recorded and retry if there's still data left on disk
    try {
      AbstractKinesisRecorder recorder = glideLoggerKinesis.getRecorder();
      if (recorder != null) {
        // Sends the records queued on disk to Kinesis over the network; a client error is only
        // logged, and the disk check below then decides whether to retry.
        recorder.submitAllRecords();
      }
    } catch (AmazonClientException e) {
      Utils.log("GlideLoggerService", "onRunJob() " + Log.getStackTraceString(e), Log.WARN);
    }

    try {
      long bytesUsed = glideLoggerKinesis.getDiskBytesUsed();
      // Bytes left on disk mean some records were not sent, so Retry brings the job back with
      // exponential backoff. A value of -1 from getDiskBytesUsed falls through to Success.
      if (bytesUsed > 1) {
        return new Result.Retry();
      }
    } catch (NullPointerException npe) {
      Utils.log("GlideLoggerService", "onRunJob() " + Log.getStackTraceString(npe), Log.WARN);
      return new Result.Retry();
    } catch (Exception e) {
      // this should never happen....
      AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "GlideLoggerUploaderService Crash: " + e.getClass().getSimpleName(),
        false, null, Log.getStackTraceString(e));
      // if it's any other exception... rather than dieing entirely delay the jobber exponentially
      return new Result.Retry();
    }

    return new Result.Success();
  }

  /**
   * Process-wide holder for the single KinesisRecorder, shared by the size checks, saveRecord
   * calls and submission in the worker.
   */
  private static class GlideLoggerKinesis {

    /**
     * volatile so a fully built instance is visible to threads that read it outside the lock in
     * the double-checked path.
     */
    private static volatile GlideLoggerKinesis instance = null;
    private static final Object lock = new Object();
    private KinesisRecorder recorder = null;

    public static GlideLoggerKinesis getInstance() {
      String APP_PATH = GlideLogger.getInstance().getAppPath();
      if (TextUtils.isEmpty(APP_PATH)) {
        return null;
      }

      // 1st check... <3 DoubleLocking
      if (instance == null && (!GlideLoggerConsts.getInstance().getKinesisAccessKey().isEmpty()) && (!GlideLoggerConsts.getInstance().getKinesisSecretKey().isEmpty()) && (!GlideLoggerConsts.getInstance().getKinesisTransactionStream().isEmpty())) {
        // An instance is built only when the access key, secret key and stream name are all
        // non-empty; otherwise null is returned and building is tried again on a later call.
        synchronized (GlideLoggerKinesis.lock) {
          // 2nd check...
          if (instance == null && (!GlideLoggerConsts.getInstance().getKinesisAccessKey().isEmpty()) && (!GlideLoggerConsts.getInstance().getKinesisSecretKey().isEmpty()) && (!GlideLoggerConsts.getInstance().getKinesisTransactionStream().isEmpty())) {
            try {
              instance = new GlideLoggerKinesis(APP_PATH);
            } catch (Exception e) {
              // A failed construction leaves instance null, so the next call tries again instead
              // of caching a broken recorder.
              instance = null;
            }
          }
        }
      }

      return instance;
    }

    private GlideLoggerKinesis(final String APP_PATH) {
      // Credentials are fixed at construction from the current constant values and are not re-read
      // later.
      final BasicAWSCredentials kinesisCredsz = new BasicAWSCredentials(GlideLoggerConsts.getInstance().getKinesisAccessKey(), GlideLoggerConsts.getInstance().getKinesisSecretKey());

      // static credentials provider for the KinesisRecorder
      final AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
        @Override
        public AWSCredentials getCredentials() {
          return kinesisCredsz;
        }

        // No-op, since the static credentials have nothing to refresh.
        @Override
        public void refresh() {
        }
      };

      File logDirectory = new File(APP_PATH);
      // Creates the folder so the recorder has a directory to store records in; the boolean result
      // is not needed.
      logDirectory.mkdirs();

      recorder = new KinesisRecorder(
        logDirectory,
        Regions.US_EAST_1,
        credentialsProvider);
    }

    /**
     * Returns -1 when the recorder is null or throws; callers compare this against the limit and
     * the retry threshold.
     */
    long getDiskBytesUsed() {
      long diskBytesUsed = -1;

      try {
        diskBytesUsed = recorder.getDiskBytesUsed();
      } catch (Exception e) {
        // keep -1
      }

      return diskBytesUsed;

    }

    KinesisRecorder getRecorder() {
      return recorder;
    }
  }

  @Override
  public void onStopped() {

  }
}
