/*
 * Runs as a WorkManager job for a registered user with a network connection: it resends stored
 * unsent messages, fetches missing users, threads and messages, then regroups pending multicast
 * messages and resends them. scheduleBacklog enqueues one unique job named "BACKLOG_JOB_TAG" with
 * REPLACE and uses the static nextRunTime to merge calls that would not run any sooner than the
 * job already queued. doWork sets nextRunTime to 0 as soon as it starts, so any later schedule
 * call enqueues a new run. The messageCreationFailed flag is set by scheduling with
 * MESSAGE_CREATION_FAILED and cleared when doWork begins resending.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BacklogService extends Worker {

    /**
     * 5000 ms, used for every reason except an app start while online.
     */
    private static final int DEFAULT_DELAY_MS = (int) TimeUnit.SECONDS.toMillis(5);
    /**
     * Time the queued run is due. It starts at Long.MAX_VALUE so the first call always schedules,
     * and doWork sets it to 0 to mean that no queued run is known.
     */
    private static long nextRunTime = Long.MAX_VALUE;
    /**
     * Volatile so a value written by the worker thread or a scheduling thread is seen by any
     * thread calling isMessageCreationFailed.
     */
    private static volatile boolean messageCreationFailed;

    /**
     * True from a MESSAGE_CREATION_FAILED schedule call until the next doWork reaches its resend
     * pass.
     */
    public static boolean isMessageCreationFailed() {
        return messageCreationFailed;
    }

    public BacklogService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override public void onStopped() {
        /* ignored */
    }

    /**
     * Synchronized on the class so concurrent callers read and update nextRunTime one at a time.
     */
    public static synchronized void scheduleBacklog(Reason reason) {
        if (!GlideApplication.isUserRegistered()) {
            return;
        }
        int delay = DEFAULT_DELAY_MS;

        boolean online = !Utils.isOffline();
        if (online && reason == Reason.APP_STARTED_FOR_REGISTERED_USER) {
            delay = 0;
        }
        // Set before the merge check, so the flag is recorded even when no new job is enqueued.
        if (reason == Reason.MESSAGE_CREATION_FAILED) {
            messageCreationFailed = true;
        }
        long newTime = System.currentTimeMillis() + delay;

        // While online, a later or equal time is merged into the queued job. For example, a
        // GOT_CONNECTION call at T gives newTime T+5000; if a run is already due at T+4000 the
        // call returns. Offline calls always re-enqueue.
        if (online && nextRunTime != 0 && newTime >= nextRunTime) {
            return;
        }

        nextRunTime = newTime;

        Data data = new Data.Builder().putString("reason", reason.name()).build();
        // The CONNECTED constraint holds the job until a network is available; the initial delay
        // still counts from the moment of enqueueing.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // A Retry result reruns the job with exponential backoff starting at 30 seconds.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(BacklogService.class).setInputData(data)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints).build();

        // REPLACE cancels a pending job of the same name, so the newly computed time takes its
        // place.
        WorkManagerImpl.getInstance(GlideApplication.appContext)
                .enqueueUniqueWork("BACKLOG_JOB_TAG", ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull @Override public Result doWork() {
        // Relies on the "reason" string that scheduleBacklog always puts into the input data.
        Reason reason = Reason.valueOf(this.getInputData().getString("reason"));
        // Reset before any work, so a schedule call made while this run is in progress is not
        // merged into it.
        nextRunTime = 0;
        if (!GlideApplication.isUserRegistered()) {
            Utils.log("BacklogService", "doWork() quit since user isn't registered", Log.DEBUG);
            return new Result.Failure();
        }
        if (Utils.isOffline()) {
            Utils.log("BacklogService",
                    "doWork() not connected to network?! we asked to be run only when network "
                            + "is available...", Log.INFO);
            // Retry lets WorkManager run the job again under the backoff policy.
            return new Result.Retry();
        }
        if (reason == Reason.APP_STARTED_FOR_REGISTERED_USER) {
            Diablo1DatabaseHelper.getInstance().setAppJustStarted(true);
        }

        // Cleared before the resend pass; if message creation fails again, scheduleBacklog sets it
        // again.
        messageCreationFailed = false;
        Diablo1DatabaseHelper.getInstance().prepareUnsentMessages();
        ArrayList<GlideMessage> unsentMessages =
                (ArrayList<GlideMessage>) Diablo1DatabaseHelper.getInstance().getUnsentMessagesQuery().list();
        if (!unsentMessages.isEmpty()) {
            Utils.log("BacklogService",
                    "doWork() unsentMessage.size(): " + unsentMessages.size(), 0);
        }
        for (GlideMessage gm : unsentMessages) {
            Utils.log("BacklogService", "doWork() unsentMessage: " + gm, 0);
            // Each message is stored as SENDING before the resend attempt, and goes back to
            // READY_TO_SEND only when no request could be built.
            gm.setStatus(Diablo1DatabaseHelper.Status.SENDING);
            Diablo1DatabaseHelper.getInstance().updateMessage(gm);
            String threadName = "";

            // threadName stays empty for group threads, for a thread that is not found, or when
            // the other participant is blocked.
            GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(gm.getThreadId());
            if (thread != null && thread.isOneToOne()) {
                HashSet<GlideUser> participants =
                        Diablo1DatabaseHelper.getInstance().getThreadParticipants(thread.getThreadId());
                // only the first participant other than the current user is considered
                for (GlideUser user : participants) {
                    if (!user.getUserId().equals(GlideApplication.getOwnUserId())) {
                        if (Boolean.FALSE.equals(user.getIsBlocked())) {
                            threadName = user.getFullName(getApplicationContext());
                        }
                        break;
                    }
                }
            }

            if (GlideVolleyServer.getInstance()
                    .resendMessage(gm, threadName) == null) {
                Utils.log("BacklogService",
                                      "doWork() - Failed creating glide request for re-sending a message!",
                                      Log.WARN
                );
                gm.setStatus(Diablo1DatabaseHelper.Status.READY_TO_SEND);
                Diablo1DatabaseHelper.getInstance().updateMessage(gm);
            }
        }

        // The non-short-circuit &= runs all three fetches even after one fails. Any false still
        // lets the multicast pass run, and makes the job end with Retry.
        boolean result = true;

        result &= Diablo1DatabaseHelper.getInstance().fetchMissingUsers(true);

        result &= Diablo1DatabaseHelper.getInstance().fetchMissingThreads(true);

        result &= Diablo1DatabaseHelper.getInstance().fetchMissingMessages(true);

        if (!result) {
            Utils.log("BacklogService", "Failed getting missing info!", Log.DEBUG);
        }

        // Only consecutive entries with the same multicast id are merged into one send. For
        // example, entries (m1,"u1,u2"), (m1,"u3"), (m2,"u4") send m1 to {u1,u2,u3} when the m2
        // entry is reached. An id that appears again later is sent as a separate group.
        ArrayMap<GlideMessage, String> mcMessages =
                Diablo1DatabaseHelper.getInstance().getPendingMulticastMessages();
        if (!mcMessages.isEmpty()) {
            Utils.log("MulticastHelper",
                             "resending " + mcMessages.size() + " mc messages ",
                             1
            );
            HashSet<String> recipients = null;
            HashSet<String> pseudoRecipients = null;
            HashSet<String> incompleteRecipients = null;
            GlideMessage msg = null;
            GlideMessage prevMessage = null;
            for (Map.Entry<GlideMessage, String> entry : mcMessages.entrySet()) {
                msg = entry.getKey();
                // The id check runs before the skip checks below, so a group is flushed even when
                // the entry that ends it is then dropped.
                if (prevMessage != null && !prevMessage.getMulticastId()
                        .equals(msg.getMulticastId())) {
                    MulticastService.sendMulticastMessage(recipients, pseudoRecipients,
                            incompleteRecipients, prevMessage, false, false, true
                    );
                    recipients = null;
                    pseudoRecipients = null;
                    incompleteRecipients = null;
                    prevMessage = null;
                }
                // Own messages are skipped without ending or changing the current group.
                if (msg.getSenderId().equals(SharedPrefsManager.getInstance().getMyGlideId())) {
                    msg = null;
                    continue;
                }
                // Entries with no multicast id or with the message type "unknown" are deleted. A
                // failed delete is reported but does not stop the loop.
                if (TextUtils.isEmpty(msg.getMulticastId())
                        || "unknown".equals(msg.getMessageType())) {
                    Utils.log("MulticastHelper", "ANDROID-7650 1: " + msg.toString(),
                                     Log.WARN
                    );
                    try {
                        Diablo1DatabaseHelper.getInstance().deleteMessageByRowId(msg.getRowId());
                    } catch (Exception e) {
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext,
                                "BacklogService 1 deleteMessageByRowId", false, null,
                                Log.getStackTraceString(e) + " msg:" + msg.toString()
                                );
                    }
                    msg = null;
                    continue;
                }
                String rawReceipients = entry.getValue();
                // Entries with no recipient string are deleted in the same way.
                if (TextUtils.isEmpty(rawReceipients)) {
                    Utils.log("MulticastHelper", "ANDROID-7650 2: " + msg.toString(),
                                     Log.WARN
                    );
                    try {
                        Diablo1DatabaseHelper.getInstance().deleteMessageByRowId(msg.getRowId());
                    } catch (Exception e) {
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext,
                                "BacklogService 2 deleteMessageByRowId", false, null,
                                Log.getStackTraceString(e) + " msg:" + msg.toString()
                                );
                    }
                    msg = null;
                    continue;
                }
                // String.split drops trailing empty strings, so a value made only of commas, such
                // as ",,", gives an empty list and reaches the delete branch below.
                List<String> rawReceipientsList = Arrays.asList(rawReceipients.split(","));
                if (!rawReceipientsList.isEmpty()) {
                    // The recipient type picks one of the three sets, and any type other than
                    // "pseudo" or "incomplete" goes to the normal recipients. Each set is created
                    // only on first use, so a set can still be null when it is sent.
                    if ("pseudo".equals(msg.getRecipientType())) {
                        if (pseudoRecipients == null) {
                            pseudoRecipients = new HashSet<>(rawReceipientsList.size());
                        }
                        pseudoRecipients.addAll(rawReceipientsList);
                    } else if ("incomplete".equals(msg.getRecipientType())) {
                        if (incompleteRecipients == null) {
                            incompleteRecipients = new HashSet<>(rawReceipientsList.size());
                        }
                        incompleteRecipients.addAll(rawReceipientsList);
                    } else {
                        if (recipients == null) {
                            recipients = new HashSet<>(rawReceipientsList.size());
                        }
                        recipients.addAll(rawReceipientsList);

                    }
                    // The last kept entry of a group becomes the message that is sent for the
                    // whole group.
                    prevMessage = msg;
                } else {
                    Utils.log("MulticastHelper", "ANDROID-7650 3: " + msg.toString(),
                                     Log.WARN
                    );
                    try {
                        Diablo1DatabaseHelper.getInstance().deleteMessageByRowId(msg.getRowId());
                    } catch (Exception e) {
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext,
                                "BacklogService 3 deleteMessageByRowId", false, null,
                                Log.getStackTraceString(e) + " msg:" + msg.toString()
                                );
                    }
                    msg = null;
                }
            }
            // Flushes the last group, using the last kept message of that group, even when the
            // entries after it were skipped.
            if (prevMessage != null && ((recipients != null && !recipients.isEmpty()) || (pseudoRecipients != null
                    && !pseudoRecipients.isEmpty()) || (incompleteRecipients != null && !incompleteRecipients
                    .isEmpty()))) {
                MulticastService.sendMulticastMessage(recipients, pseudoRecipients,
                        incompleteRecipients, prevMessage, false, false, true
                );
            }
        }

        // Retry reflects only the three fetches. Messages already resent in this run are not
        // rolled back.
        return result ? new Result.Success() : new Result.Retry();
    }

    /**
     * Stored by name in the job's input data. In this class only APP_STARTED_FOR_REGISTERED_USER
     * and MESSAGE_CREATION_FAILED change what happens.
     */
    public enum Reason {
        APP_STARTED_FOR_REGISTERED_USER,
        NEED_MISSING_INFO,
        MESSAGE_CREATION_FAILED,
        MISSING_INFO_FAILED,
        GOT_CONNECTION
    }
}
