/*
 * Pages through the server's thread sync as a WorkManager job. Each run requests one batch of
 * threads, hands each thread to HistorySyncManager and waits on a latch for those syncs, then
 * stores the returned sync token. If the server reports more, the job enqueues itself again with
 * caller code 17. enqueueSync filters calls through shouldRunSync and picks a delay and policy for
 * unique work "THREADSYNC_JOB_TAG" from the caller code. The sync token and last-sync time in
 * SharedPrefsManager are shared between runs, and an empty token always allows a run.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.futures.AbstractFuture;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyError;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class ThreadSyncService extends Worker {

    public ThreadSyncService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override public void onStopped() {
        /* ignored */
    }

    /**
     * With a token already stored, code 11 runs only after at least 4 hours (14,400,000 ms) and
     * code 13 only after 1 hour; other codes always run. For example, code 11 three hours after
     * the last sync gives 10,800,000 < 14,400,000, so it returns false. Math.abs makes a stored
     * time ahead of the clock count as elapsed distance too.
     */
    private static boolean shouldRunSync(int from) {
        if (!GlideApplication.isUserRegistered()) {
            return false;
        }
        long diff = Math.abs(System.currentTimeMillis() - SharedPrefsManager.getInstance().getThreadsLastSync());
        if (TextUtils.isEmpty(SharedPrefsManager.getInstance().getThreadSyncToken())) {
            // we don't have a token, which means we didn't do a full sync yet
            return true;
        } else {
            // we already did a full sync..
            if (from == 11) {
                //  let's make sure it's every 4 hours
                if (diff < 4 * 1000 * 60 * 60) {
                    return false;
                }
            } else if (from == 13) {
                //  let's make sure it's every hour
                if (diff < 1 * 1000 * 60 * 60) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Synchronized so the running-state check for code 13 and the enqueue happen together for each
     * caller.
     */
    public static synchronized void enqueueSync(int from) {
        if (!shouldRunSync(from)) {
            return;
        }
        int delay = 0;
        ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;
        // Codes not listed here keep a 0 delay and REPLACE, so they cancel any pending sync job.
        switch (from) {
            case 11:
                // wait longer, and if the same job already exists, don't do anything
                delay = 15;
                // KEEP leaves an existing job of this name in place and drops this request.
                policy = ExistingWorkPolicy.KEEP;
                break;
            case 13:
                // future.get() blocks the caller until WorkManager returns the job states. If it
                // throws, the request falls through and is enqueued with REPLACE.
                try {
                    // avoid enqueue again when a sync job is already running
                    AbstractFuture<List<WorkInfo>> future =
                            (AbstractFuture<List<WorkInfo>>) WorkManagerImpl.getInstance(
                                    GlideApplication.appContext)
                                    .getWorkInfosForUniqueWork(
                                            "THREADSYNC_JOB_TAG");
                    boolean isRunning = false;
                    for (WorkInfo workInfo : future.get()) {
                        if (workInfo.getState() == WorkInfo.State.RUNNING) {
                            isRunning = true;
                            break;
                        }
                    }
                    if (isRunning) {
                        // this job is already running, we don't want to cancel!
                        return;
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                delay = 10;
                // APPEND chains the next page after the current job, so the job that requested it
                // is not cancelled.
                policy = ExistingWorkPolicy.APPEND;
                break;
        }
        Data data = new Data.Builder().putInt("INTENT_EXTRA_KEY_FROM", from).build();
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The delay here is in seconds, and a Retry result uses exponential backoff starting at 30
        // seconds.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(ThreadSyncService.class).setInputData(data)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints).build();
        WorkManagerImpl.getInstance(GlideApplication.appContext)
                .enqueueUniqueWork("THREADSYNC_JOB_TAG", policy, request);
    }

    @NonNull @Override public Result doWork() {
        int from = getInputData().getInt("INTENT_EXTRA_KEY_FROM", 0);
        // Checked again at run time, because a sync may have finished between enqueueing and
        // running.
        if (!shouldRunSync(from)) {
            return new Result.Success();
        }
        NetworkUtils.GlideFutureResponse<JSONObject> volleyRequest =
                NetworkUtils.GlideFutureResponse.create();
        GlideVolleyServer.getInstance().requestThreadSync(volleyRequest);
        boolean hasMore;
        try {
            // Waits at most 30 seconds for the response, and a timeout goes to the
            // TimeoutException branch.
            JSONObject serverResponse = volleyRequest.get(30000, TimeUnit.MILLISECONDS);
            if (serverResponse == null) {
                Utils.log("ThreadSyncService",
                        "got a null server response.. WTF?!?!?!",
                        Log.INFO
                        );
                // try again
                return new Result.Retry();
            }
            // A stop request that arrives after the response ends the run before anything is
            // parsed or stored.
            if (isStopped()) {
                // we are stopped
                return new Result.Failure();
            }
            List<GlideThread> threadList =
                    Diablo1DatabaseHelper.getInstance().parseThreadSyncResponse(serverResponse);
            if (threadList != null) {
                // One count per thread. Each count is released by either callback, or at once when
                // syncThread returns false, so every thread can bring the latch to zero.
                final CountDownLatch latch = new CountDownLatch(threadList.size());
                for (GlideThread thread : threadList) {
                    int flags = 0;
                    if (TextUtils.isEmpty(thread.getSyncToken())) {
                        // Threads with no sync token of their own are passed flags 2.
                        flags= 2;
                    }
                    if (!HistorySyncManager.getInstance().syncThread(thread,
                                    new HistorySyncManager.Callback() {
                                        @Override public void onMessagesSynced(
                                                List<GlideMessage> messageList) {
                                            latch.countDown();
                                        }

                                        @Override public void onSyncFailed(String tid) {
                                            latch.countDown();
                                        }

                                        @Override public void onGapDetected() {
                                            // ignored
                                        }
                                    }, flags
                            )) {
                        latch.countDown();
                    }
                }
                // Waits 30 seconds per thread, counting at most 10 threads: 3 threads wait up to
                // 90 s and 25 threads up to 300 s. A timeout is only logged, and the token is
                // still stored.
                if (!latch.await(Math.min(threadList.size(), 10) * 30000, TimeUnit.MILLISECONDS)) {
                    Utils.log("ThreadSyncService",
                            "doWork() latch failed! (timed-out)",
                            Log.WARN
                            );
                }
            }
            // optString gives an empty string when the key is absent, which makes the next check
            // treat the sync as never completed.
            SharedPrefsManager.getInstance().setThreadSyncToken(
                    serverResponse.optString("threadSyncToken"));
            hasMore = serverResponse.optBoolean("hasMore");
            if (hasMore) {
                Utils.log("ThreadSyncService",
                        "got a hasMore... so we're going in for more",
                        0
                        );
            } else {
                Utils.log("ThreadSyncService",
                        "got hasNoMore... so we're finishing the flow",
                        Log.VERBOSE
                        );
                // The last-sync time is set only on the final page, and that time is what the
                // 4-hour and 1-hour limits measure.
                SharedPrefsManager.getInstance()
                        .setThreadsLastSync(System.currentTimeMillis());
                Diablo1DatabaseHelper.getInstance().onThreadSyncFinished();
            }
        } catch (TimeoutException e) {
            Utils.log("ThreadSyncService",
                    "TimeoutException: " + Log.getStackTraceString(e),
                    Log.WARN
                    );
            // Each error path also calls onThreadSyncFinished before asking for a retry.
            Diablo1DatabaseHelper.getInstance().onThreadSyncFinished();
            return new Result.Retry();
        } catch (InterruptedException e) {
            Utils.log("ThreadSyncService",
                    "InterruptedException: " + Log.getStackTraceString(e),
                    Log.WARN
                    );
            Diablo1DatabaseHelper.getInstance().onThreadSyncFinished();
            return new Result.Retry();
        } catch (ExecutionException e) {
            Utils.log("ThreadSyncService",
                    "ExecutionException: " + Log.getStackTraceString(e),
                    Log.WARN
                    );
            Diablo1DatabaseHelper.getInstance().onThreadSyncFinished();
            if (e.getCause() instanceof GlideVolleyError) {
                GlideVolleyError volleyError = (GlideVolleyError) e.getCause();
                // Clearing the token and time makes the next run start a full sync from the
                // beginning.
                if (volleyError.isInvalidParams() || volleyError.isInvalidSyncToken()) {
                    SharedPrefsManager.getInstance().setThreadSyncToken("");
                    SharedPrefsManager.getInstance().setThreadsLastSync(0);
                }
            }
            return new Result.Retry();
        }
        // Reached only when no exception occurred, so the next page is requested only after this
        // page is stored.
        if (hasMore) {
            enqueueSync(17);
        }
        return new Result.Success();
    }
}
