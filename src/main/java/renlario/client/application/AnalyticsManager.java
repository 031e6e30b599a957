/*
 * Keeps a persistent queue of recorded clips and uploads them one at a time, handling session ids,
 * retries and connectivity changes. Each queue entry sits both in a Vector, in upload order with
 * index 0 next, and in a TreeMap keyed by timestamp, so the oldest clip can be found. Both are
 * guarded by queueLock, and the whole queue is rewritten to a file after each change. Uploads
 * start from enqueueClip, resumeUploads or connectivity events, go through prepareQueueForUpload,
 * tryUploadClip and prepareNewUpload, and end in onUploadResult, onUploadFailed or restartUpload,
 * which move the queue on. registerConnectivityListener loads the saved queue, so it must run
 * before the queue is used.
 */
package renlario.client.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import renlario.client.RenlarioSDK;
import renlario.client.MainApp;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AnalyticsManager
{
    /**
     * Upload states: IDLE means no upload is in progress, QUEUE_INITIALIZING is set while a queue
     * entry is chosen and prepared, and WAITING is set once the upload socket has been opened and
     * the server's answer is pending.
     */
    private static final int                UPLOAD_STATE_IDLE               = 0;
    private static final int                UPLOAD_STATE_QUEUE_INITIALIZING = 2;
    private static final int                UPLOAD_STATE_WAITING            = 3;

    private final String                    TAG = AnalyticsManager.class.getSimpleName();
    private static AnalyticsManager         instance;
    private RenlarioSDK                    sdk;
    /**
     * Read and written only through getUploadState and setUploadState, which take stateLock, so
     * threads see one consistent value.
     */
    private int                             uploadState = UPLOAD_STATE_IDLE;
    private ReentrantReadWriteLock          stateLock = new ReentrantReadWriteLock();
    /**
     * Request id returned by sdk.sendRequest for a pending session-id request, or -1 when none is
     * pending. While it is set, ensureSessionId and ensureSessionActive issue no new request;
     * resumeUploads and scheduleSessionCheck clear it.
     */
    private volatile int                    offlineSessionId = -1;
    /**
     * Posts work to the main thread: the delayed session check, the queue restart after a failed
     * upload, and the recovery step in restartUpload.
     */
    private Handler                         mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The clip being uploaded, or null. Most methods copy it into a local first, because other
     * threads may set it to null between a check and a use.
     */
    private MediaClip                       uploadingClip           = null;
    /**
     * Pending session data: the public fields below are filled from outside under this lock,
     * copied onto one clip by commitSessionData, and then blanked by resetUploadInfo.
     */
    public  Object                          sessionDataLock         = new Object();
    public  String                          sessionKey              = "";
    public  String                          sessionTag              = "";
    public  String                          sessionUser             = "";
    public  String                          sessionDevice           = "";
    public  String                          sessionCamera           = "";
    public  String                          sessionGroup            = "";
    private BroadcastReceiver               connectivityReceiver    = null;
    /**
     * Null until the first load in syncQueueWithFileSystem; isQueueEmpty and getQueueSize treat
     * null as an empty queue.
     */
    private Vector<UploadEntry>             uploadQueue             = null;
    /**
     * Holds the same entries keyed by timestamp, so firstEntry() gives the oldest clip. Two
     * entries with the same timestamp share one key, and the later put replaces the earlier one,
     * so the map may hold fewer entries than the Vector.
     */
    private TreeMap <Long, UploadEntry>     queueByTimestamp        = null;
    /**
     * Guards compound operations on uploadQueue and queueByTimestamp together; each guarded block
     * ends with notifyAll on it.
     */
    private final Object                    queueLock               = new Object();
    /**
     * Passed to Utils.loadFile and Utils.internalSaveFile for the queue file.
     */
    private Object                          fileLock                = new Object();
    /**
     * Private constructor for the singleton from getInstance; it only caches the SDK instance in
     * sdk.
     */
    private AnalyticsManager()
    {
        sdk = RenlarioSDK.getInstance();
    }

    /**
     * Decides whether the current clip still needs data sent. If so, it opens the socket through
     * startSendingData and the outcome arrives later; if not, it goes straight to onUploadResult.
     * Returns early when uploadingClip is null.
     */
    private void handleUploadingClip()
    {
        boolean streamClip = false;

        MediaClipInfo clipInfo = uploadingClip;
        if (clipInfo == null)
        {
            Log.e(TAG, "Ahhhm, mUploadingClip == null - how did we get here exactly?");
            return;
        }

        // Data is sent when the server has not yet acknowledged the clip, or when completeFrames
        // is set; an acknowledged clip without completeFrames is handled as a finished upload.
        if (!clipInfo.ackReceived.get() || clipInfo.completeFrames)
        {
            streamClip = true;
            startSendingData();
        }

        if (streamClip)
        {
            //do nothing, wait for socket-proc to notify about final response
        }
        else
        {
            //check if clip is RECORDED and handle
            onUploadResult(uploadingClip);
        }
    }

    /**
     * Loads the queue from, or saves it to, one file. Any mode other than "load" saves. The layout
     * is an int count, then for each entry: long id, UTF clipId, UTF folderPath, boolean saved,
     * int order, long timestamp, long endTime. Load and save must keep this order in step. Nothing
     * is done when external storage is not ready.
     */
    private void syncQueueWithFileSystem(String mode)
    {

        if (!Utils.isExternalStorageReady())
        {
            Log.e(TAG, "syncQueueWithFileSystem() - Failed to invalidate external storage!");
            return;
        }

        boolean load = mode.equals("load");
        if (load)
        {
            // On load, existing collections are cleared rather than replaced, so an earlier queue
            // never survives next to the loaded one.
            if (uploadQueue != null)
            {
                uploadQueue.clear();
                queueByTimestamp.clear();
            }
            else
            {
                uploadQueue = new Vector<>();
                queueByTimestamp = new TreeMap <>();
            }
            // A null result leaves both collections empty but non-null, so later inserts work.
            byte[] data = Utils.loadFile("mediaClipManager.dat", fileLock);
            if (null != data)
            {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(in);
                try
                {
                    // A read error part way through keeps the entries read so far; for example, a
                    // file cut off after 2 of 3 records leaves a queue of 2.
                    int queueSize = dataInputStream.readInt();
                    for (int index = 0; index < queueSize; index++)
                    {
                        UploadEntry uploadEntry = new UploadEntry();
                        uploadEntry.id = dataInputStream.readLong();
                        uploadEntry.clipId = dataInputStream.readUTF();
                        uploadEntry.folderPath = dataInputStream.readUTF();
                        uploadEntry.saved = dataInputStream.readBoolean();
                        uploadEntry.order = dataInputStream.readInt();
                        uploadEntry.timestamp = dataInputStream.readLong();
                        uploadEntry.endTime = dataInputStream.readLong();
                        uploadQueue.add(uploadEntry);
                        // Entries are added in file order, so the Vector keeps the saved upload
                        // order while the map re-sorts them by timestamp.
                        queueByTimestamp.put(uploadEntry.timestamp, uploadEntry);
                    }
                }
                catch (IOException ioe) { ioe.printStackTrace(); }
            }
        }
        else
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(out);
            try
            {
                // Every save writes the whole queue. Callers that change the queue call this while
                // holding queueLock, so the file matches the collections.
                int queueSize = getQueueSize();
                dataOutputStream.writeInt(queueSize);
                for (int index = 0; index < queueSize; index++)
                {
                    UploadEntry entry = uploadQueue.elementAt(index);
                    if (entry == null) continue;
                    dataOutputStream.writeLong(entry.id);
                    dataOutputStream.writeUTF(entry.clipId);
                    dataOutputStream.writeUTF(entry.folderPath);
                    dataOutputStream.writeBoolean(entry.saved);
                    dataOutputStream.writeInt(entry.order);
                    dataOutputStream.writeLong(entry.timestamp);
                    dataOutputStream.writeLong(entry.endTime);
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }

            byte[] data = out.toByteArray();
            if (null != data)
            {
                Utils.internalSaveFile("mediaClipManager.dat", data, fileLock);
            }

        }
    }

    /**
     * Opens the upload socket for uploadingClip and sets the state to WAITING. When no network or
     * SDK is available, it instead marks the clip complete, returns to IDLE, and reports the
     * interruption only while the app is in the background.
     */
    private void startSendingData()
    {
        if (!isSdkReady())
        {
            if (null != uploadingClip)
            {
                uploadingClip.markComplete();
            }
            setUploadState(UPLOAD_STATE_IDLE);
            if (!MainApp.isInForeground())
            {
                RenlarioSDK.getInstance().onUploadInterrupted();
            }
            return;
        }

        // Method byte sent to openUploadSocket: 21 by default, 22 for a live clip, 27 when
        // completeFrames is set and the clip is not live, 28 when both are set. For example,
        // completeFrames false and isLive true gives 22.
        int uploadMethod = 21;

        // Precondition: uploadingClip is non-null whenever the network check above passes; every
        // caller sets it before calling.
        MediaClipInfo clipInfo = uploadingClip;
        if (clipInfo.completeFrames)
        {
            if (clipInfo.isLive)
            {
                uploadMethod = 28;
            }
            else
            {
                uploadMethod = 27;
            }
        }
        else if (clipInfo.isLive)
        {
            uploadMethod = 22;
        }
        else if (clipInfo.ackReceived.get())
        {
            // A clip that is acknowledged, not live and without completeFrames keeps method 21, so
            // it is sent again from the start; the state is reported through sdk.reportIssue along
            // with a stack trace.
            Log.e(TAG, "openSocketAndSendDataToServer() - Broken state!!! - we will start sending the clip from the beginning, although we got ack-received. ");
            sdk.reportIssue("FWANDROID-693:UploadManager - Broken state !!!", new StringBuilder("Stack Trace: ").append(Log.getStackTraceString(new Exception())).toString(), true);
        }

        sdk.openUploadSocket((byte) uploadMethod);
        setUploadState(UPLOAD_STATE_WAITING); // upload initialized with the server, wait for its response
    }

    /**
     * Chooses the next clip and starts it. Runs only when the queue is non-empty and there is no
     * current clip or the state is IDLE. It first moves the oldest entry to the front, then calls
     * tryUploadClip on the front entry until one clip loads or the queue empties. An empty queue
     * at the end always returns the state to IDLE.
     */
    private void prepareQueueForUpload()
    {
        if ((getUploadingClip() == null || getUploadState() == UPLOAD_STATE_IDLE) && !isQueueEmpty())
        {
            setUploadState(UPLOAD_STATE_QUEUE_INITIALIZING);

            //advance queue to prioritize current session clips, before moving on to other clips made in previous sessions
            if (getQueueSize() > 1)
            {
                // The size is checked again under the lock, because another thread may have
                // removed entries after the first check.
                synchronized (queueLock)
                {
                    if (getQueueSize() > 1)
                    {
                        UploadEntry entry = uploadQueue.elementAt(0); // front of queue
                        boolean isRecording = RecordingManager.getInstance().isRecording(); // is the SDK currently recording ?
                        boolean frontOfQueueNotCurrent = true;
                        if (isRecording)
                        {
                            MediaClip curClip = RecordingManager.getInstance().currentClip; // is the front of queue actually the currently recorded clip
                            if (curClip != null && entry.clipId.equalsIgnoreCase(curClip.getUid()))
                            {
                                frontOfQueueNotCurrent = false;
                            }
                        }

                        // The clip being recorded stays at the front. Otherwise the oldest entry
                        // by timestamp is moved there; for example, a queue [B at 20, A at 10]
                        // becomes [A, B].
                        if (frontOfQueueNotCurrent)
                        {
                            Map.Entry<Long, UploadEntry> timeStampedEntry = queueByTimestamp.firstEntry();
                            UploadEntry queueEntry = timeStampedEntry.getValue();
                            if (!entry.clipId.equalsIgnoreCase(queueEntry.clipId))
                            {   //front of queue is not the oldest clip, move the oldest one (TreeMap) to the front
                                uploadQueue.remove(queueEntry);
                                uploadQueue.add(0, queueEntry);
                            }
                        }
                    }
                    queueLock.notifyAll();
                }

            }

            // Acts on the previous uploadingClip, if one is still set, before a new one is chosen.
            notifySessionStart(true);
            boolean clipReady = false;

            // The loop always ends: each failed tryUploadClip removes the front entry, so every
            // pass either finds a clip or shortens the queue.
            while (!clipReady && !isQueueEmpty())
            {
                UploadEntry entry = null;
                synchronized (queueLock)
                {
                    if (!isQueueEmpty() && getQueueSize() > 0)
                    {
                        entry = uploadQueue.elementAt(0);
                    }
                    queueLock.notifyAll();
                }


                if (entry == null)
                {
                    Log.w(TAG, "prepareQueueForUpload() - couldn't get clip after checking that queue isn't empty?!");
                    break;
                }

                String clipName = entry.folderPath;
                if (TextUtils.isEmpty(clipName))
                {
                    Log.w(TAG, "prepareQueueForUpload() - couldn't get clip name after checking that queue isn't empty?!");
                    break;
                }

                clipReady = tryUploadClip(clipName);
            }

            if (!clipReady)
            {
                Log.w(TAG, "prepareQueueForUpload() - couldn't find a valid clip to send?!");
            }
        }

        // Checked whether or not the block above ran, so a queue emptied by failed loads or by
        // other calls still resets the state.
        if (isQueueEmpty())
        {
            setUploadState(UPLOAD_STATE_IDLE);
            if(!MainApp.isInForeground())
            {
                RenlarioSDK.getInstance().onUploadQueueEmpty();
            }
        }
    }

    /**
     * Lazily creates the single instance; synchronized, so two threads can't each create one.
     */
    public static synchronized AnalyticsManager getInstance()
    {
        if (null == instance)
        {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Reads without queueLock, so the answer can be out of date by the time the caller acts on it;
     * callers re-check under the lock.
     */
    public boolean isQueueEmpty()
    {
        return null == uploadQueue || uploadQueue.isEmpty();
    }

    /**
     * Cancels any pending check and schedules one run of ensureSessionActive 5000 ms later, only
     * when logged in, so repeated calls leave at most one check queued. It also forgets the
     * pending session request id.
     */
    public void scheduleSessionCheck()
    {
        offlineSessionId = -1;
        mainHandler.removeCallbacks(sessionCheckRunnable);
        if (RenlarioSDK.isLoggedIn())
        {
            mainHandler.postDelayed(sessionCheckRunnable, 5000L);
        }
    }

    /**
     * Handles a failed upload: ends the session flag, releases the encoders and clears
     * uploadingClip if this clip is the current one. The clip is then either retried or dropped,
     * and prepareQueueForUpload is posted to the main thread. Null input is ignored.
     */
    public void onUploadFailed(MediaClip clip)
    {
        if (null == clip)
        {
            return;
        }

        // Must run before uploadingClip is cleared, because notifySessionStart acts on the current
        // uploadingClip.
        notifySessionStart(false);
        releaseEncoders(clip);
        if (clip.equals(uploadingClip))
        {
            uploadingClip = null;
        }

        // A clip whose retryCount2 is 100 is retried once more and becomes 101; its next failure
        // removes it from the queue and erases its files.
        if (clip.retryCount2 <= 100)
        {
            if (null != sdk) sdk.notifyClipStatus(128, clip.getUid());
            clip.retryCount2++;
            // moveToFront moves the entry from the front to the back, with a fresh timestamp, only
            // when the entry is at the front and the queue holds more than one entry. Otherwise
            // the metadata is still saved, so the new retry count is kept.
            boolean moved = moveToFront(clip, true);//move to front and update file meta and timestamp
            if (!moved) clip.saveMetaData(false); //just update file meta
        }
        else
        {
            if (null != sdk) sdk.notifyClipStatus(129, clip.getUid());
            Log.v(TAG, "onBadSessionData() - removeClipFromUploadQueue ...");
            removeClipFromUploadQueue(clip, true);
            if (null != sdk) sdk.onClipRemoved(clip);
        }

        // The restart is posted rather than run inline, so it runs on the main thread after the
        // current call returns.
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                prepareQueueForUpload();
            }
        });

    }

    /**
     * True only when an SDK instance exists and the app reports a network connection.
     */
    public boolean isSdkReady()
    {
        return null != sdk && MainApp.instance.isNetworkConnected();
    }

    /**
     * Gives the pending session data to the first clip that needs it: the uploading clip without a
     * sessionID, then the clip being recorded, then the recording session, and last the first
     * unsaved queue entry. Each branch clears the pending data once it is used. It then restarts
     * the queue if nothing is uploading and requests another session id if more clips still need
     * one.
     */
    public void commitSessionData()
    {
        MediaClip uploadingClipInfo = uploadingClip;
        if (uploadingClipInfo != null && TextUtils.isEmpty(uploadingClipInfo.sessionID))
        {
            synchronized (sessionDataLock)
            {
                uploadingClipInfo.setSessionInfo(sessionKey, sessionTag, sessionUser, sessionDevice, sessionCamera, sessionGroup);
                resetUploadInfo();
            }
            // Once the uploading clip has a session, its queue entry is marked saved and the
            // upload continues through handleUploadingClip.
            markClipSaved(uploadingClipInfo.getUid());
            uploadingClipInfo.saveMetaData(true);
            handleUploadingClip();
            if (uploadingClip != null && RecordingManager.getInstance().isRecording() && uploadingClip.equals(RecordingManager.getInstance().currentClip))
            {
            }
        }
        else if (RecordingManager.getInstance().currentClip != null && TextUtils.isEmpty(RecordingManager.getInstance().currentClip.sessionID))
        {
            synchronized (sessionDataLock)
            {
                RecordingManager.getInstance().currentClip.setSessionInfo(sessionKey, sessionTag, sessionUser, sessionDevice, sessionCamera, sessionGroup);
                resetUploadInfo();
            }
            markClipSaved(RecordingManager.getInstance().currentClip.getUid());
            RecordingManager.getInstance().currentClip.saveMetaData(true);
        }
        else if (RecordingManager.getInstance().session.isSessionMissing())
        {
            synchronized (sessionDataLock)
            {
                RecordingManager.getInstance().session.updateSession(sessionKey, sessionTag, sessionUser, sessionDevice, sessionCamera, sessionGroup);
                resetUploadInfo();
            }
        }
        else
        {
            synchronized (sessionDataLock)
            {
                // setClipSessionData returns false when sessionKey is empty or no unsaved entry
                // loads; the pending data is then kept for a later call.
                boolean set = setClipSessionData(sessionKey, sessionTag, sessionUser, sessionDevice, sessionCamera, sessionGroup);
                if (set)
                {
                    resetUploadInfo();
                }
            }
        }
        if (uploadingClip == null && !isQueueEmpty())
        {
            prepareQueueForUpload();
        }
        ensureSessionActive();
    }

    /**
     * Abandons the current attempt: marks the clip complete, sets IDLE, and then runs
     * finishUpload(true) on the main thread. It runs at once when already on the main thread and
     * is posted otherwise.
     */
    public void restartUpload(MediaClip clip)
    {
        if (clip != null)
        {
            clip.markComplete();
        }

        setUploadState(UPLOAD_STATE_IDLE);

        Runnable recoverRunnable = new Runnable()
        {
            public void run()
            {
                // If another upload moved the state off IDLE before the posted runnable ran, that
                // upload is left alone.
                if (getUploadState() != UPLOAD_STATE_IDLE)
                {
                    return;
                }
                finishUpload(true);
                if (!MainApp.isInForeground())
                {
                    RenlarioSDK.getInstance().onUploadInterrupted();
                }
            }
        };
        if (Looper.getMainLooper().equals(Looper.myLooper()))
        {
            recoverRunnable.run();
        }
        else
        {
            mainHandler.post(recoverRunnable);
        }
    }

    public MediaClip getUploadingClip()
    {
        return uploadingClip;
    }

    /**
     * Reports progress for the current clip and returns true while there is more to report: the
     * queue is non-empty and the clip is below 100 percent, or the clip is still being recorded.
     * Returns false without reporting when there is no clip or no SDK.
     */
    public boolean updateUploadProgress()
    {
        MediaClip clipInfo = uploadingClip;
        String currentClip = "";

        if (null == clipInfo || sdk == null)
        {
            return false;
        }

        int clipPercent = -1;
        int queueSize = 0;
        currentClip = clipInfo.getUid();

        // Percent is -1 without nativeClip and 100 once the server acknowledged the clip;
        // otherwise it comes from uploaded and total bytes.
        if (clipInfo.nativeClip == null)
            clipPercent = -1;
        else if (clipInfo.ackReceived.get())
            clipPercent = 100;
        else
        {
            long clipDataSize = clipInfo.nativeClip.getDataSize();
            long uploadedBytes = RenlarioSDK.getInstance().getUploadedBytes(clipInfo.getUid());

            clipPercent = 0;

            if (clipDataSize > 0 && uploadedBytes > 0)
            {
                // Computed in floating point and truncated, so 250 of 1000 bytes gives 25. A count
                // above the total, such as 1100 of 1000, gives 110 and is capped at 100. It stays
                // 0 when either size is unknown.
                clipPercent = (int) ((float) (uploadedBytes * 100.0) / clipDataSize);
                if (clipPercent > 100)
                    clipPercent = 100;
            }
        }

        if (!isQueueEmpty())
            queueSize = getQueueSize();

        sdk.onUploadProgress(currentClip, queueSize, clipPercent);

        boolean currentlyAppending = false;
        if (RecordingManager.getInstance().currentClip != null)
        {
            currentlyAppending = RecordingManager.getInstance().currentClip.equals(clipInfo)
                    && RecordingManager.getInstance().isRecording();
        }
        if ((queueSize > 0 && clipPercent < 100) || (currentlyAppending))
        {
            return true;
        }

        return false;
    }

    public void resetSessionId()
    {
        offlineSessionId = -1;
    }

    /**
     * True when any of key, tag, user, device or camera is empty; sessionGroup is not checked. The
     * | operator evaluates all five tests under the lock.
     */
    public boolean isSessionDataMissing()
    {
        synchronized (sessionDataLock)
        {
            return TextUtils.isEmpty(sessionKey) |
                    TextUtils.isEmpty(sessionTag) |
                    TextUtils.isEmpty(sessionUser) |
                    TextUtils.isEmpty(sessionDevice) |
                    TextUtils.isEmpty(sessionCamera);
        }
    }

    /**
     * The inner braces only delimit the locked section; the read lock is held just long enough to
     * copy the value.
     */
    public int getUploadState()
    {
        int tempState;
        {
            stateLock.readLock().lock();
            tempState = uploadState;
            stateLock.readLock().unlock();
        }
        return tempState;
    }

    /**
     * Drops any pending session-id request so that a fresh one can be issued, finishes the current
     * upload, restarts the queue, and then requests a session id if a clip still lacks one.
     */
    public void resumeUploads()
    {
        if (offlineSessionId != -1)
        {
            if (null != sdk)
            {
                MainApp.instance.removeRequest(offlineSessionId);
            }
            offlineSessionId = -1;
        }
        startNextUpload(true);
        ensureSessionActive();
    }

    /**
     * Sets saved on the first entry with this clip id and persists the queue. Saved means the clip
     * already has session data, as in enqueueClip. Does nothing when the id is not found.
     */
    private void markClipSaved(String clipId)
    {
        if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                int queueSize = getQueueSize();
                for (int index = 0; index < queueSize; index++)
                {
                    UploadEntry entry = uploadQueue.elementAt(index);
                    if (entry.clipId.equals(clipId))
                    {
                        entry.saved = true;
                        syncQueueWithFileSystem("save");
                        break;
                    }
                }
                queueLock.notifyAll();
            }
        }
    }

    /**
     * Returns null for an empty id or when no queue entry has that clip id; otherwise returns the
     * folder of the first match.
     */
    public String getClipFolderPath(String clipId)
    {
        String clipFolderPath = null;

        if (TextUtils.isEmpty(clipId))
        {
           return null;
        }

        if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                int queueSize = getQueueSize();
                for (int index = 0; index < queueSize; index++)
                {
                    UploadEntry entry = uploadQueue.elementAt(index);
                    if (entry == null) continue;
                    if (entry.clipId.equals(clipId))
                    {
                        clipFolderPath = entry.folderPath;
                        break;
                    }
                }
                queueLock.notifyAll();
            }
        }
        return clipFolderPath;
    }

    /**
     * Reports the clip at 100 percent with the current queue size, then handles it as a finished
     * upload. The clip must be non-null whenever an SDK instance exists.
     */
    public void reportUploadProgress(MediaClip clip)
    {
        if (null != sdk)
        {
            String clipId = clip.getUid();
            int queueSize = getQueueSize();
            int clipPercent = 100;
            sdk.onUploadProgress(clipId, queueSize, clipPercent);
        }

        onUploadResult(clip);
    }

    /**
     * Loads the saved queue, then registers a receiver for connectivity changes, and starts
     * uploading the loaded entries at once if the network is up.
     */
    public void registerConnectivityListener(Context context)
    {
        //set queue state from storage
        syncQueueWithFileSystem("load");
        connectivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                // The sticky broadcast delivered on registration only records the current
                // connectivity and never starts or stops uploads.
                if (isInitialStickyBroadcast())
                {
                    AppSettings.getInstance().connectivityLost = !MainApp.instance.isNetworkConnected();
                }
                else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                {
                    boolean connectionOK = MainApp.instance.isNetworkConnected();
                    NetworkInfo nInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Events whose network info reports disconnected while the app still has a
                    // connection are skipped; for example, one network dropping while another
                    // stays up.
                    if (nInfo == null || nInfo.isConnected() || !connectionOK)
                    {
                        // Back online after a recorded loss: resumeUploads restarts from the
                        // queue. Online with no recorded loss: an upload that is running resumes
                        // on its socket, and otherwise the next queued clip starts.
                        if (connectionOK)
                        {
                            if (AppSettings.getInstance().connectivityLost)
                            {
                                AppSettings.getInstance().connectivityLost = false;
                                resumeUploads();
                            }
                            else
                            {
                                if (!isQueueEmpty()) //resume from queue
                                {
                                    if (null != getUploadingClip() && getUploadState() != UPLOAD_STATE_IDLE)
                                    {
                                        sdk.resumeUpload();
                                    }
                                    else
                                    {
                                        getInstance().startNextUpload(false);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // On loss the flag is set so that the next reconnection goes through
                            // resumeUploads, and the running upload is abandoned through
                            // restartUpload.
                            AppSettings.getInstance().connectivityLost = true;
                            MediaClip uploadingClip = getUploadingClip();
                            if (null != uploadingClip)
                            {
                                restartUpload(uploadingClip);
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);

        // A non-zero size here comes from the file just loaded.
        if (getQueueSize() > 0) //got persisted data from storage
        {
            if (isSdkReady())
                prepareQueueForUpload();
        }
    }

    /**
     * Loads the clip behind a queue folder and starts it. The clip being recorded is used as the
     * live object; any other clip is rebuilt from its folder. If that fails, the front queue entry
     * is removed, the file is updated and its folder is erased. When called from
     * prepareQueueForUpload the front entry is the one named.
     */
    private boolean tryUploadClip(String clipName)
    {
        boolean success = true;

        boolean currentlyRecording = RecordingManager.getInstance().isRecording();

        boolean savedClip = true;

        // savedClip is false only when this folder belongs to the clip being recorded right now.
        if (currentlyRecording && RecordingManager.getInstance().currentClip != null && clipName.equals(RecordingManager.getInstance().currentClip.getFolderPath()))
            savedClip = false;

        MediaClip clip = null;

        if (!savedClip)
        {
            clip = RecordingManager.getInstance().currentClip;
        }
        else
        {
            clip = reconstructClip(clipName);
            if (clip == null)
                success = false;
        }

        if (success)
            prepareNewUpload(clip, savedClip);
        else
        {
            UploadEntry uploadEntry = null;

            synchronized (queueLock)
            {
                if (getQueueSize() > 0)
                {
                    uploadEntry = uploadQueue.elementAt(0);
                    uploadQueue.removeElementAt(0);
                    queueByTimestamp.remove(uploadEntry.timestamp);
                    syncQueueWithFileSystem("save");
                }
                queueLock.notifyAll();
            }

            if (uploadEntry != null)
            {   //no clip material remaining, erase folder
                Utils.eraseFolder(uploadEntry.folderPath, uploadEntry.clipId);
            }
        }

        return success;
    }

    /**
     * Returns what MediaClip.create yields for the folder, and logs when that is null.
     */
    public MediaClip reconstructClip(String folderName)
    {
        MediaClip clip = MediaClip.create(null, RenlarioSDK.EFlixRecordingDTKFMode.DTKF_MODE_OFF, folderName, null, null);
        if (clip == null)
        {
            Log.e(TAG, "reconstructMediaClipFromFile() - Failed to load clip - " + folderName);
        }
        return clip;
    }

    /**
     * Deletes the clip's files when asked to or when the clip has deleteWhenDone set; otherwise it
     * saves its info file. It then removes the first entry with the clip's uid from both
     * collections and persists the queue, even when no entry matched.
     */
    private void removeClipFromUploadQueue(MediaClip clip, boolean deleteFromStorage)
    {

        Log.v(TAG, " removeClipFromUploadQueue() - clip " + clip.getUid() + " is safe to remove from queue (" + (clip.deleteWhenDone ? "delete " : "keep") + " local file when done)");

        if (deleteFromStorage || clip.deleteWhenDone)
        {
            clip.deleteMetaFile();
            Utils.eraseFolder(clip.getFolderPath(), clip.getUid());
        }
        else
        {
            clip.saveInfoFile(true);
        }

        if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                if (getQueueSize() > 0)
                {
                    // Removal is followed by break, so the shifting Vector indexes are never used
                    // after the change.
                    for (int index = 0; index < getQueueSize(); index++)
                    {
                        UploadEntry entry = uploadQueue.elementAt(index);
                        if (entry.clipId.equals(clip.getUid()))
                        {
                            uploadQueue.removeElementAt(index);
                            queueByTimestamp.remove(entry.timestamp);
                            Log.v(TAG, " removeClipFromUploadQueue() - clip " + clip.getUid() + " was removed from queue");
                            break;
                        }
                    }
                    syncQueueWithFileSystem("save");
                }
                queueLock.notifyAll();
            }
        }

        if (!MainApp.isInForeground())
        {
            sdk.onUploadQueueChanged();
        }
    }

    /**
     * Drops a clip completely. The SDK is notified first, the current upload is cleared if it is
     * this clip, the entry and files are removed, and the next upload starts when the state is
     * IDLE.
     */
    public void removeClip(MediaClip clip)
    {
        if (null != sdk) sdk.onClipRemoved(clip);

        // Clearing the clip and setting IDLE first lets the check below start the next queued
        // clip.
        if (clip.equals(uploadingClip))
        {
            uploadingClip = null;
            setUploadState(UPLOAD_STATE_IDLE);
        }

        removeClipFromUploadQueue(clip, true);

        if (getQueueSize() > 0 && getUploadState() == UPLOAD_STATE_IDLE)
        {
            startNextUpload(false);
        }
    }

    /**
     * Returns an empty string when nothing is uploading; otherwise the clip's sessionID as it
     * stands.
     */
    public String getUploadingSessionId()
    {
        String sessionId = "";

        MediaClipInfo clipInfo = uploadingClip;
        if (clipInfo != null)
            sessionId = clipInfo.sessionID;

        return sessionId;
    }

    public void setUploadState(int newState)
    {
        stateLock.writeLock().lock();
        uploadState = newState;
        stateLock.writeLock().unlock();
    }

    /**
     * Looks for the clip as the current upload, then as the clip being recorded, then in the
     * queue; a queue match is rebuilt from its folder under queueLock. Returns null for a null id,
     * for no match, or when the folder can't be loaded.
     */
    public ResponseObject_ClipDetails getClipDetails(String clipId)
    {

        ResponseObject_ClipDetails clipDetails = null;

        if (null == clipId)
        {
            return null;
        }

        MediaClip clipInfo = uploadingClip;
        if (clipInfo != null && clipInfo.getUid().equals(clipId))
        {
            clipDetails = clipInfo.toClipDetails();
        }
        else if (RecordingManager.getInstance().currentClip != null && RecordingManager.getInstance().currentClip.getUid().equals(clipId))
        {
            clipDetails = RecordingManager.getInstance().currentClip.toClipDetails();
        }
        else if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                MediaClip clip = null;
                int queueSize = getQueueSize();
                for (int queueIndex = 0; queueIndex < queueSize; queueIndex++)
                {
                    UploadEntry entry = uploadQueue.elementAt(queueIndex);
                    if (entry == null)
                    {
                        continue;
                    }
                    if (entry.clipId.equals(clipId))
                    {
                        if (!TextUtils.isEmpty(entry.folderPath))
                        {
                            clip = reconstructClip(entry.folderPath);
                        }
                        if (null != clip)
                        {
                            clipDetails = clip.toClipDetails();
                        }
                        break;
                    }
                }
                queueLock.notifyAll();
            }
        }

        return clipDetails;
    }

    /**
     * The result depends only on the current uploading clip, not on the argument: false when
     * nothing is uploading, otherwise that clip's isComplete().
     */
    public boolean isUploadComplete(MediaClip clip)
    {
        if (null != getUploadingClip())
        {
            return getUploadingClip().isComplete();
        }
        return false;
    }

    /**
     * Removes the entry with this clip's uid. If it is the current upload, the session flag is
     * ended, the encoders are released and uploadingClip is cleared. A saved entry also loses its
     * meta file. The queue is persisted and the folder erased, and then the next upload starts if
     * nothing is uploading.
     */
    public void removeFromQueue(MediaClip clip)
    {
        if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                int queueSize = getQueueSize();
                for (int index = 0; index < queueSize; index++)
                {
                    UploadEntry entry = uploadQueue.elementAt(index);
                    if (entry == null) continue;
                    if (entry.clipId.equals(clip.getUid()))
                    {
                        MediaClip removedClip = null;
                        MediaClip runningClip = uploadingClip;
                        if (runningClip != null && uploadingClip.getUid().equals(clip.getUid()))
                        {
                            removedClip = getUploadingClip();
                            notifySessionStart(false);
                            releaseEncoders(removedClip);
                            uploadingClip = null;
                        }
                        // Only saved entries have a meta file to delete; when the clip is not the
                        // current one it is rebuilt from its folder to reach that file.
                        if (entry.saved)
                        {
                            if (removedClip == null)
                            {
                                removedClip = reconstructClip(entry.folderPath);
                            }
                            if (null != removedClip)
                            {
                                removedClip.deleteMetaFile();
                            }
                        }
                        uploadQueue.remove(entry);
                        queueByTimestamp.remove(entry.timestamp);
                        syncQueueWithFileSystem("save");

                        //Erase folder from private memory on client-side
                        Utils.eraseFolder(entry.folderPath, entry.clipId);
                        break;
                    }
                }
                queueLock.notifyAll();
            }
        }

        if (uploadingClip == null)
        {
            prepareQueueForUpload();
        }
    }

    /**
     * With deleteAllFolders false, saved entries that have a folder stay queued and their clip
     * gets deleteWhenDone, so the files go once uploaded; all other entries are removed and their
     * folders erased. For example, [saved A, unsaved B] becomes [A] with B erased. Nothing is done
     * on an empty queue.
     */
    public void clearQueue(boolean deleteAllFolders)
    {
        if (isQueueEmpty())
        {
            return;
        }

        synchronized (queueLock)
        {
            Iterator<UploadEntry> iterator = uploadQueue.iterator();
            while (iterator.hasNext())
            {
                UploadEntry entry = iterator.next();
                if (entry == null) continue;

                // A saved entry whose clip can't be rebuilt, or is already flagged, stays queued
                // unchanged.
                if (!deleteAllFolders && entry.saved && !TextUtils.isEmpty(entry.folderPath))
                {
                    MediaClip clip = reconstructClip(entry.folderPath);
                    if (clip != null && !clip.deleteWhenDone)
                    {
                        clip.deleteWhenDone = true;
                        clip.saveMetaData(true);
                    }
                }
                else
                {
                    // Removing through the iterator keeps the loop valid while the Vector shrinks.
                    iterator.remove();
                    queueByTimestamp.remove(entry.timestamp);
                    //Erase folder from private memory on client-side
                    if (!TextUtils.isEmpty(entry.folderPath))
                    {
                        Utils.eraseFolder(entry.folderPath, entry.clipId);
                    }
                }
            }
            syncQueueWithFileSystem("save");
            queueLock.notifyAll();
        }
    }

    public void notifySdkFolder(String folderName)
    {
        if (null != sdk)
        {
            sdk.notifyFolder(folderName);
        }
    }

    /**
     * The SDK is notified only when the flag actually changes from true to false.
     */
    public void clearActiveFlag(MediaClip clip)
    {
        if (clip != null && clip.active)
        {
            clip.active = false;
            if (sdk != null)
            {
                sdk.notifyClipDetails(clip.toClipDetails());
            }
        }
    }

    public int getQueueSize()
    {
        if (isQueueEmpty())
        {
            return 0;
        }
        return uploadQueue.size();
    }

    /**
     * Sends status 128 and the session-active flag for the current uploading clip; nothing happens
     * when there is none. Requires sdk to be non-null.
     */
    private void notifySessionStart(boolean sessionStart)
    {
        MediaClipInfo clip = uploadingClip;
        if (null != clip)
        {
            sdk.notifyClipStatus(128, clip.getUid());
            sdk.setUploadSessionActive(sessionStart);
        }
    }

    /**
     * The socket for the uploading clip is open: upload progress is reported from now on.
     */
    public void onUploadStarted(MediaClip clip)
    {
        if (null != sdk && clip != null && clip.equals(uploadingClip))
        {
            sdk.setUploadSessionActive(true);
        }
    }

    public void notifyClipUpdate(MediaClip clip, int eventCode)
    {
        if (null != sdk)
        {
            sdk.notifyClipUpdate(clip, eventCode);
        }
    }

    /**
     * Despite its name, this moves the clip's entry from the front to the back of the queue,
     * giving it a new timestamp when asked. For example, [A, B, C] with clip A becomes [B, C, A],
     * so B is now the oldest. Returns true only when the move happened, which needs at least two
     * entries with A at the front.
     */
    private boolean moveToFront(MediaClip clip, boolean updateTimeStamp)
    {
        boolean isMoved = false;

        if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                if (getQueueSize() > 1)
                {
                    int front = 0;
                    UploadEntry entry = uploadQueue.elementAt(front);
                    // Entries are matched by folder path here, not by clip id.
                    if (entry.folderPath.equals(clip.getFolderPath()))
                    {
                        uploadQueue.removeElementAt(front);
                        uploadQueue.add(entry);
                        if(updateTimeStamp)
                        {
                            queueByTimestamp.remove(entry.timestamp);
                            entry.timestamp = System.currentTimeMillis();
                        }
                        // With updateTimeStamp the old key is removed first, so the map holds
                        // this entry under its current key only.
                        queueByTimestamp.put(entry.timestamp, entry);
                        syncQueueWithFileSystem("save");
                        isMoved = true;
                    }
                }
                queueLock.notifyAll();
            }

            // With more than one entry, the clip's metadata is saved whether or not it was moved.
            if (getQueueSize() > 1)
            {
                clip.saveMetaData(false);
            }
        }

        return isMoved;
    }

    public void resetUploadInfo()
    {
        synchronized (sessionDataLock)
        {
            sessionKey = "";
            sessionTag = "";
            sessionUser = "";
            sessionDevice = "";
            sessionCamera = "";
            sessionGroup = "";
        }
    }

    /**
     * With resetState true, it ends the session flag, releases the encoders, sets IDLE, and clears
     * uploadingClip only when running on the main thread. The clip's metadata is saved in either
     * case.
     */
    public void finishUpload(boolean resetState)
    {
        MediaClip clip = getUploadingClip();
        if (resetState)
        {
            notifySessionStart(true);
            releaseEncoders(clip);
            // Off the main thread uploadingClip stays set; restartUpload reaches this through the
            // main thread, where it is cleared.
            if (Looper.getMainLooper().equals(Looper.myLooper()))
            {
                uploadingClip = null;
            }
            setUploadState(UPLOAD_STATE_IDLE);
        }

        if (clip != null)
        {
            clip.saveMetaData(false);
        }
    }

    /**
     * Makes newClip the current upload. A clip that has no session id yet triggers a session
     * request, and the upload then waits for commitSessionData. Otherwise a clip being recorded
     * starts sending at once, and a saved clip goes through handleUploadingClip, which may find
     * nothing left to send.
     */
    private void prepareNewUpload(MediaClip newClip, boolean savedClip)
    {
        setUploadState(UPLOAD_STATE_QUEUE_INITIALIZING);
        uploadingClip = newClip;
        newClip.savedClip = savedClip;

        if (!savedClip)
        {
            // The first frame flag is set when the clip already has a path, locale or cdnUrl.
            if (!TextUtils.isEmpty(newClip.clipPath) || !TextUtils.isEmpty(newClip.locale) || !TextUtils.isEmpty(newClip.cdnUrl))
            {
                if(getUploadingClip() != null)
                    getUploadingClip().frameCompleteFlags[0] = true;
            }
            ensureSessionActive();
            if (TextUtils.isEmpty(newClip.sessionID))
            {
                // ensureSessionId is also true when a request is already pending; the state then
                // stays QUEUE_INITIALIZING until commitSessionData carries on. Only a failed
                // request sets IDLE.
                if(!ensureSessionId())
                    setUploadState(UPLOAD_STATE_IDLE); //zombie state prevention
                newClip.isLive = false;
            }
            else
            {
                startSendingData();
            }
            //also save upload metadata
            newClip.saveMetaData(true);
        }
        else
        {
            if (TextUtils.isEmpty(newClip.sessionID))
            {
                if(!ensureSessionId())
                    setUploadState(UPLOAD_STATE_IDLE);
                newClip.isLive = false;
            }
            else
            {
                handleUploadingClip();
            }
        }

        // handleUploadingClip can reach onUploadResult, which may clear or replace uploadingClip;
        // this restores newClip as the current clip.
        MediaClip clip  = uploadingClip;
        if (!newClip.equals(clip))
        {
            Log.e(TAG, "prepareNewUpload() - Why is mUploadingClip !=  newClip...");
            uploadingClip = newClip;
        }
    }

    /**
     * Handles a finished attempt. A clip still holding encoders only has its metadata saved. A
     * clip without completeFrames is dropped from the queue but keeps its files, with status 129
     * and events. Otherwise the clip gets status 128 and an event, and it either continues or
     * rotates to the back. Then the next clip is chosen unless the same clip continues.
     */
    public void onUploadResult(MediaClip clip)
    {
        boolean startingFrameUpload = false;

        // retryLimit counts the encoder slots still held; releaseEncoders always brings it back to
        // 0, after which this check passes.
        if(clip != null && clip.retryLimit > 0)
        {   //encoders are still in use
            clip.saveMetaData(true);
            return;
        }
        else
        {
            if (null != clip)
            {
                if (clip.retryLimit <= 0 && !clip.completeFrames)
                {
                    removeClipFromUploadQueue(clip, false);
                    if (null != sdk)
                    {
                        sdk.notifyClipStatus(129, clip.getUid()); //failed
                    }
                    RenlarioSDK.getInstance().reportEvent(buildEventParams(clip, 302002, null));
                    if (clip.getClipIndex() > 0)
                    {
                        RenlarioSDK.getInstance().reportEvent(buildEventParams(clip, 302005, null));
                    }
                }
                else
                {
                    if (null != sdk)
                    {
                        sdk.notifyClipStatus(128, clip.getUid());//success
                    }
                    RenlarioSDK.getInstance().reportEvent(buildEventParams(clip, 302001, null));
                    if (!isQueueEmpty())
                    {
                        int queueSize = getQueueSize();
                        // Only one entry is left, so this clip continues: it is marked saved and
                        // handleUploadingClip runs again for it.
                        if (queueSize <= 1)
                        {
                            //nothing to move, mark clip as saved and continue with it
                            clip.savedClip = true;
                            startingFrameUpload = true;
                        }
                        else
                        {
                            // With several entries the finished front entry is rotated to the back
                            // with a new timestamp, so the next prepareQueueForUpload, which puts
                            // the oldest clip first, picks up a different clip.
                            moveToFront(clip, true);
                        }
                    }
                }
            }
        }

        if (startingFrameUpload)
        {
            handleUploadingClip();
        }
        else
        {
            MediaClip uploadedClip = uploadingClip;
            // A result for a clip other than the current upload leaves that upload running.
            if (uploadedClip == null || clip.equals(uploadedClip))
            {
                uploadingClip = null;
                prepareQueueForUpload();
            }
        }
    }

    /**
     * Makes sure a session-id request exists. Returns true when one is pending or was just issued.
     * Returns false after starting a login when not logged in, or when sendRequest returns -1,
     * which leaves offlineSessionId at -1 so a later call tries again.
     */
    private boolean ensureSessionId()
    {
        if (offlineSessionId == -1)
        {
            if(!RenlarioSDK.isLoggedIn())
            {
                Log.v(TAG, "Can't generate session ID when not logged-in, let's login");
                sdk.login();
                return false;
            }
            Intent intent = new Intent();
            // The intent carries only the request type byte under that key; the returned request
            // id is kept so that resumeUploads can cancel it.
            intent.putExtra("Request type", (byte) 5);
            offlineSessionId = sdk.sendRequest(intent);

            if (offlineSessionId == -1)
            {
                Log.e(TAG, "connectivity errors during session request for Off-line Clip");
                return false;
            }
        }
        return true;
    }

    /**
     * For each of the 5 frame slots whose index is not -1, it removes that request, clears the
     * slot's complete flag, lowers its bitrate by one but not below 0, and decrements retryLimit.
     * Null input is ignored.
     */
    public void releaseEncoders(MediaClip clip)
    {
        if (null == clip)
        {
            return;
        }

        for (int index = 0; index < 5; index++)
        {
            if (clip.frameIndexes[index] != -1)
            {
                try
                {
                    if(null != sdk)
                    {
                        MainApp.instance.removeRequest(clip.frameIndexes[index]);//release encoder reference
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                clip.frameCompleteFlags[index] = false;
                clip.bitrates[index] = Math.max(0, clip.bitrates[index] - 1);
                clip.retryLimit--;
            }
        }
        // retryLimit ends at 0 whatever it started at; for example, 3 with two active slots gives
        // 1, which is then set to 0.
        if (clip.retryLimit != 0)
        {
            clip.retryLimit = 0; //just to make sure, if this ever happens
        }
    }

    /**
     * Compares folder paths with a trailing slash added, so "clips/a" and "clips/a/" both match a
     * stored "clips/a/". A stored path without the slash never matches. Returns false for an empty
     * folder or a queue that was never loaded.
     */
    public boolean isInQueue(String clipFolder)
    {
        boolean foundClip = false;
        if (TextUtils.isEmpty(clipFolder) || uploadQueue == null)
        {
            return false;
        }

        if(!clipFolder.endsWith("/"))
        {
            clipFolder = clipFolder + "/";
        }


        synchronized (queueLock)
        {
            int queueSize = getQueueSize();
            for (int index = 0; index < queueSize; index++)
            {
                UploadEntry entry = uploadQueue.elementAt(index);
                if (entry != null && entry.folderPath.equals(clipFolder))
                {
                    foundClip = true;
                    break;
                }
            }
            queueLock.notifyAll();
        }

        return foundClip;
    }

    public boolean updateClipArtist(MediaClip clip, String artistId)
    {
        if (clip == null)
        {
            return false;
        }

        // Returns false without changes when the clip already has this value, ignoring case.
        // artistId must be non-null whenever serverIP is set.
        if (!TextUtils.isEmpty(clip.serverIP) && artistId.equalsIgnoreCase(clip.serverIP))
        {
            return false;
        }

        clip.serverIP = artistId;
        clip.saveMetaData(true);
        ResponseObject_ClipDetails clipDetails = clip.toClipDetails();
        if (sdk != null)
        {
            sdk.notifyClipDetails(clipDetails);
        }

        RenlarioSDK.getInstance().reportEvent(getInstance().buildEventParams(clip, 304001, null));

        return true;
    }

    /**
     * Puts the given session values on the first queue entry not yet saved, passing them in order
     * to setSessionInfo, and marks it saved. Entries whose clip can't be loaded are removed and
     * erased along the way. Returns false for an empty sessionID or when no entry takes the data.
     */
    private boolean setClipSessionData(String sessionID, String sessionGroup, String employeeID, String deviceID, String descriptor, String locationID)
    {
        if (TextUtils.isEmpty(sessionID))
        {
            Log.e(TAG, "setClipObjectSessionData() - ERROR !!!  sessionID is Empty !!! ");
            return false;
        }

        boolean sessionIdSet = false;

        if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                int queueSize = getQueueSize();
                for (int index = 0; index < queueSize; index++)
                {
                    UploadEntry entry = uploadQueue.elementAt(index);
                    if (entry == null || entry.saved)
                    {
                        continue;
                    }
                    MediaClip clip = reconstructClip(entry.folderPath);
                    if (null != clip)
                    {
                        sessionIdSet = true;
                        clip.setSessionInfo(sessionID, sessionGroup, employeeID, deviceID, descriptor, locationID);
                        clip.saveMetaData(true);
                        entry.saved = true;
                        syncQueueWithFileSystem("save");
                        break;
                    } else
                    {   //clip could not be loaded, drop it from the queue
                        uploadQueue.remove(entry);
                        queueByTimestamp.remove(entry.timestamp);
                        syncQueueWithFileSystem("save");
                        Utils.eraseFolder(entry.folderPath, entry.clipId);
                        // Stepping index and queueSize back keeps the loop on the entry that moved
                        // into the freed slot; for example, with [X unloadable, Y], X is removed
                        // and Y is checked next at index 0.
                        index--;
                        queueSize--;
                    }
                }
                queueLock.notifyAll();
            }
        }

        return sessionIdSet;
    }

    public ResponseObject_ClipDetails getUploadingClipDetails()
    {
        MediaClip clip = getUploadingClip();
        return clip == null ? null : clip
                .toClipDetails();
    }

    /**
     * Requests a session id for the first thing that needs one: the uploading clip without a
     * sessionID, then any unsaved queue entry, and last the SDK's next session when its data is
     * empty. Each path makes at most one call to ensureSessionId.
     */
    public void ensureSessionActive()
    {
        // While a request is pending nothing more is done, so at most one session-id request is
        // outstanding.
        if (offlineSessionId != -1) return;

        MediaClipInfo clipInfo = uploadingClip;
        if (clipInfo != null && TextUtils.isEmpty(clipInfo.sessionID))
        {
            ensureSessionId();
            return;
        }

        if (!isQueueEmpty())
        {
            synchronized (queueLock)
            {
                int queueSize = getQueueSize();
                for (int index = 0; index < queueSize; index++)
                {
                    UploadEntry entry = uploadQueue.elementAt(index);
                    if (entry == null || entry.saved)
                    {
                        continue;
                    }

                    ensureSessionId();
                    queueLock.notifyAll();
                    return;
                }
                queueLock.notifyAll();
            }
        }

        RenlarioSDK sdk = RenlarioSDK.getInstance();
        if (sdk.isNextSessionDataEmpty())
        {
            ensureSessionId();
        }

    }

    /**
     * With finishUploading false, a running upload is left alone; with true, it is finished first.
     * Nothing happens on an empty queue, and the state is left unchanged.
     */
    public void startNextUpload(boolean finishUploading)
    {
        if ((!finishUploading
                &&  getUploadingClip() != null
                && getUploadState() != UPLOAD_STATE_IDLE)
            || isQueueEmpty())
        {
            return;
        }

        if (getUploadingClip() != null && finishUploading)
        {
            finishUpload(true);
        }

        prepareQueueForUpload();
    }

    /**
     * Adds a clip to the queue. NEVER is ignored. When the queue is empty or the order is NOW, the
     * current upload is finished, the clip goes to the front and starts at once. Order ordinal 0
     * inserts it behind the front entry, and any other order appends it.
     */
    public void enqueueClip(MediaClip clip, RenlarioSDK.UploadOrder order)
    {
        if (order.equals(RenlarioSDK.UploadOrder.NEVER))
        {
            Log.w(TAG, "onRecordingStarted called with NEVER?! no need...");
            return;
        }

        boolean makePriority = (isQueueEmpty() || order.equals(RenlarioSDK.UploadOrder.NOW));
        if (makePriority && getUploadingClip() != null)
        {
            finishUpload(true);
        }

        UploadEntry newEntry = new UploadEntry();
        newEntry.id = 0;
        newEntry.clipId = clip.getUid();
        newEntry.folderPath = clip.getFolderPath();
        // saved mirrors whether the clip already has a session id; setClipSessionData later fills
        // only unsaved entries.
        newEntry.saved = !TextUtils.isEmpty(clip.sessionID);
        newEntry.order = order.getValue();
        // createdAt becomes the TreeMap key, so the oldest-first reordering in
        // prepareQueueForUpload uses creation time.
        newEntry.timestamp = clip.createdAt;
        newEntry.endTime = clip.lastUpdated;

        if (makePriority)
        {
            insertQueueEntry(newEntry, 0, true);
        }
        else if (order.ordinal() == 0)
        {
            // Index 1 keeps the front entry, which may be uploading, in place; for example, [A, B]
            // becomes [A, new, B].
            if (getQueueSize() > 0)
            {
                insertQueueEntry(newEntry, 1, true);
            }
            else
            {
                insertQueueEntry(newEntry, getQueueSize(), true);
            }
        }
        else
        {
            insertQueueEntry(newEntry, getQueueSize(), true);
        }

        if (makePriority)
        {
            prepareNewUpload(clip,false);
            // offline, or no session yet: mark the clip complete
            if ((null != sdk && !MainApp.instance.isNetworkConnected())
                    || TextUtils.isEmpty(getUploadingClip().sessionID))
            {
                clip.markComplete();
            }
        }
        else
        {
            // A queued clip without a session asks for one now, so it is ready by the time it
            // reaches the front.
            if(TextUtils.isEmpty(clip.sessionID))
                ensureSessionId();
        }
    }

    /**
     * Inserts into both collections and optionally persists. Returns false without changes when
     * the queue was never loaded or the index is outside 0 to size; index equal to size appends.
     */
    private boolean insertQueueEntry(UploadEntry entry, int index, boolean saveToStorage)
    {
        boolean inserted = false;
        synchronized (queueLock)
        {
            if (null != uploadQueue && index >= 0 && index <= getQueueSize())
            {
                uploadQueue.insertElementAt(entry, index);
                queueByTimestamp.put(entry.timestamp, entry);
                if (saveToStorage)
                {
                    syncQueueWithFileSystem("save");
                }
                inserted = true;
            }
            queueLock.notifyAll();
        }

        return inserted;
    }

    /**
     * Builds the event parameter map. action, SERVER_IP, SERVER_PORT, SID and UUID are always set;
     * a non-empty tag or label replaces serverIP or serverPort, and a null clip gives "UNKNOWN" or
     * -1. Extra keys depend on the action; for example, 302002 with a clip gives 8 keys, adding
     * BYTE_RATE, SESSION_TYPE and FVM_DELTA.
     */
    public ArrayMap<String, String> buildEventParams(MediaClip clip,
                                      int action,
                                      String data)
    {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("action", String.valueOf(action));
        if(clip != null)
        {
            if (TextUtils.isEmpty(clip.tag))
            {
                params.put("SERVER_IP", clip.serverIP);
            }
            else
            {
                params.put("SERVER_IP", clip.tag);
            }
            if (TextUtils.isEmpty(clip.label))
            {
                params.put("SERVER_PORT", String.valueOf(clip.serverPort));
            }
            else
            {
                params.put("SERVER_PORT", clip.label);
            }
            params.put("SID", clip.sessionID);
            params.put("UUID", clip.getUid());
        }
        else
        {
            params.put("SERVER_IP", "UNKNOWN");
            params.put("SERVER_PORT", String.valueOf(-1));
            params.put("SID", "UNKNOWN");
            params.put("UUID", "UNKNOWN");
        }
        // Actions not listed get only the common keys; 304001 and 304003 store data as given,
        // which may be null.
        switch (action)
        {
            case 302001:
            case 302002:
                {
                    if(clip != null)
                    {
                        params.put("BYTE_RATE", clip.getDescription());
                    }
                }
                // fall through
            case 302003:
            case 302004:
            {
                if(clip != null)
                {
                    params.put("SESSION_TYPE", clip.getSessionType().toString());
                }
                else
                {
                    params.put("SESSION_TYPE", "UNKNOWN");
                }
                params.put("FVM_DELTA", "UNKNOWN");
            }
            break;
            case 302005:
            {
                if (clip != null)
                {
                    params.put("NUMBER_OF_FRAMES",
                            String.valueOf(clip.getClipIndex()));
                    params.put("TOTAL_BYTES",
                            String.valueOf(clip.getDurationMs()));
                }
                else
                {
                    params.put("NUMBER_OF_FRAMES", String.valueOf(-1));
                    params.put("TOTAL_BYTES", String.valueOf(-1));
                }
            }
            break;
            case 302100:
            case 302101:
            {
                params.put("FVM_DELTA", "1");
                if (clip != null)
                {
                    params.put("NUMBER_OF_FRAMES", String.valueOf(clip.getClipIndex()));
                    params.put("TOTAL_BYTES", String.valueOf(clip.getDurationMs()));
                }
                else
                {
                    params.put("NUMBER_OF_FRAMES", String.valueOf(-1));
                    params.put("TOTAL_BYTES", String.valueOf(-1));
                }
            }
            break;
            case 304001:
            {
                params.put("NEW_SERVER_IP", data);
            }
            break;
            case 304003:
            {
                params.put("ERROR_TYPE", data);
            }
            break;
            default:
                break;
        }

        return params;
    }

    /**
     * One queue record, written and read field by field in syncQueueWithFileSystem; timestamp also
     * serves as its key in queueByTimestamp. It is an inner class, so each instance belongs to the
     * manager.
     */
    public class UploadEntry
    {
        public long id = 0L;
        public String clipId = "";
        public String folderPath = "";
        public Boolean saved = false;
        public int order = 0;
        public long timestamp = 0;
        public long endTime = 0;
    }

    /**
     * Run on the main thread through scheduleSessionCheck's delayed post.
     */
    private Runnable sessionCheckRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AnalyticsManager.this.ensureSessionActive();
        }
    };
}
