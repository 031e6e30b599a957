/*
 * Sends multicast messages and fetches incoming ones. addMessage fills a process-wide queue that
 * onHandleIntent drains on the service's worker thread. Each message's comma-separated content, or
 * all friend ids when the content is empty, becomes the recipient set for sendMulticastMessage.
 * That method builds the request body, stores the merged recipient list in the message as
 * PENDING_MC before sending, and marks it COMPLETE on success. For incoming messages, onUserPoll
 * appends the announced ids to a comma-joined list in SharedPrefsManager. fetchPending works
 * through that stored list in batches and removes ids only after their batch response is handled.
 */
package com.ixbeto.glideapp.managers;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.protocol.Gsdo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multicast ("shoutout"): sends one message to many recipients at once, and fetches the multicast
 * messages the server says are waiting for this user. Messages queued with addMessage are sent
 * when the service runs; a shoutout without chosen recipients goes to all friends. A send that
 * fails stays PENDING_MC, with its recipients in its content, for BacklogService to retry.
 */
public class MulticastService extends IntentService {

    /**
     * Only controls the log line for messages whose id was registered with setLocalTempId.
     */
    public static boolean DEBUG = false;

    private static final String TAG = "MulticastService";

    /**
     * Filled from any thread by addMessage and drained only when onHandleIntent runs. The
     * concurrent queue lets both happen at once.
     */
    private static final ConcurrentLinkedQueue<GlideMessage> pendingMessages = new ConcurrentLinkedQueue<>();

    /**
     * Local temporary ids (e.g. "_localTemp_shoutout") -> the message id they stand for.
     */
    private static final Map<String, String> localTempIds = new ConcurrentHashMap<>();

    public MulticastService() {
        super("MulticastService");
    }

    public static void addMessage(GlideMessage message) {
        if (message != null) {
            pendingMessages.add(message);
        }
    }

    /**
     * Both values must be non-empty. A second call with the same local id replaces the message id
     * it maps to.
     */
    public static void setLocalTempId(String localTempId, String messageId) {
        if (!TextUtils.isEmpty(localTempId) && !TextUtils.isEmpty(messageId)) {
            localTempIds.put(localTempId, messageId);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GlideMessage message;
        while ((message = pendingMessages.poll()) != null) {
            // values().remove deletes one entry whose value equals this message id and returns
            // true only if one was found. The entry is dropped whether or not DEBUG is set.
            if (localTempIds.values().remove(message.getMessageId()) && DEBUG) {
                Utils.log(TAG, "sending local message " + message.getMessageId(), 2);
            }
            HashSet<String> recipients = new HashSet<>();
            // Content "a,b" gives recipients a and b. split keeps empty pieces, as in "a,,b", and
            // toJson later skips them.
            if (!TextUtils.isEmpty(message.getContent())) {
                recipients.addAll(Arrays.asList(message.getContent().split(",")));
            } else {
                for (GlideUser friend : Diablo1DatabaseHelper.getInstance().getFriends()) {
                    recipients.add(friend.getGlideId());
                }
            }
            // A message with no content and no friends is logged and dropped from the queue, and
            // its stored status is left unchanged.
            if (recipients.isEmpty()) {
                Utils.log(TAG, "onHandleIntent() no recipients for " + message.getMessageId(), 4);
                continue;
            }
            // Queued messages count as new shoutouts, have their request logged, and are not
            // retries.
            sendMulticastMessage(recipients, null, null, message, true, true, false);
        }
    }

    /**
     * @param isShoutout a new shoutout of the user (counted in analytics)
     * @param logRequest log the multicast request transaction
     * @param isRetry    a resend of a message that failed before
     */
    public static void sendMulticastMessage(HashSet<String> recipients, HashSet<String> pseudoRecipients,
                                            HashSet<String> incompleteRecipients, final GlideMessage message,
                                            boolean isShoutout, boolean logRequest, boolean isRetry) {
        if (message == null) {
            return;
        }
        // Collects every non-empty id from the three sets once each, in first-seen order. It
        // becomes the stored content and the logged count. For example, recipients {a, b} and
        // pseudoRecipients {b, c} are sent as given, but all holds a, b and c, size 3.
        final LinkedHashSet<String> all = new LinkedHashSet<>();
        JSONObject body = new JSONObject();
        try {
            body.put("messageId", message.getMessageId());
            body.put("mcId", message.getMulticastId());
            body.put("type", message.getType());
            body.put("videoUrl", message.getVideoUrl());
            body.put("thumbUrl", message.getThumbnailUrl());
            // toJson fills all as a side effect, so these puts must run before the all.isEmpty
            // check below.
            body.put("recipients", toJson(recipients, all));
            body.put("pseudoRecipients", toJson(pseudoRecipients, all));
            body.put("incompleteRecipients", toJson(incompleteRecipients, all));
        } catch (JSONException e) {
            Utils.log(TAG, Log.getStackTraceString(e), 5);
            return;
        }
        // Null or empty sets, or sets of only empty ids, end here without touching the message.
        if (all.isEmpty()) {
            Utils.log(TAG, "sendMulticastMessage() without recipients: " + message.getMessageId(), 4);
            return;
        }
        Utils.log(TAG, (isRetry ? "resending " : "sending ") + message.getMessageId() + " to " + all.size(), 1);
        // kept until the server has it, so BacklogService can resend it
        message.setContent(TextUtils.join(",", all));
        // Written to the database before the request goes out. Only the success listener moves the
        // message on to COMPLETE.
        message.setStatus(Diablo1DatabaseHelper.Status.PENDING_MC);
        Diablo1DatabaseHelper.getInstance().updateMessage(message);

        if (logRequest) {
            ArrayMap<String, Object> more = new ArrayMap<>(1);
            more.put("recipientsCount", all.size());
            // The logger receives its own copy of all.
            GlideLogger.getInstance().logKinesisTransaction(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_208_MULTICAST_REQUEST,
                    message.getMessageId(), message.getMulticastId(), message.getMessageType(), null, null, new HashSet<>(all), more);
        }
        if (isShoutout && GlideApplication.analyticsAppboy != null) {
            GlideApplication.analyticsAppboy.setUserEvent(GlideApplication.analyticsAppboy.shoutoutsSentEvent);
        }

        // The error listener only logs, so the message keeps the PENDING_MC status and content
        // stored above.
        GlideVolleyServer.getInstance().sendMulticastMessage(body, new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The response body is not read; any successful response marks the message sent.
                message.setStatus(Diablo1DatabaseHelper.Status.COMPLETE);
                Diablo1DatabaseHelper.getInstance().updateMessage(message);
                Diablo1DatabaseHelper.getInstance().notifyDataChanged();
            }
        }, new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log(TAG, "sendMulticastMessage() failed: " + NetworkUtils.describeVolleyError(error), 4);
            }
        });
    }

    /**
     * Puts only the non-empty ids into the array, in the collection's iteration order, and adds
     * each one to all. A null collection gives an empty array.
     */
    private static JSONArray toJson(Collection<String> ids, Collection<String> all) {
        JSONArray array = new JSONArray();
        if (ids != null) {
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    array.put(id);
                    all.add(id);
                }
            }
        }
        return array;
    }

    /**
     * The server announces multicast messages waiting for this user; they join the pending ids.
     *
     * @param source 1 push, 2 sync socket
     */
    public static void onUserPoll(Gsdo.GsdoUserPoll poll, int source) {
        if (poll == null || poll.getMcIdsCount() == 0) {
            return;
        }
        Utils.log(TAG, "onUserPoll() " + poll.getMcIdsCount() + " waiting, source " + source, 1);
        // Read-modify-write of the stored list. New ids go after those already pending, and
        // duplicates are kept once: stored "m1,m2" plus poll ids m2, m3 stores "m1,m2,m3".
        LinkedHashSet<String> pending = readPending();
        pending.addAll(poll.getMcIdsList());
        SharedPrefsManager.getInstance().setMulticastPendingMcids(TextUtils.join(",", pending));
        // Fetching starts at once, 10 ids per batch.
        fetchPending(10);
    }

    /**
     * Fetches up to max of the pending multicast messages, stores them and notifies; the rest
     * follow, max at a time, once a batch is stored.
     */
    public static void fetchPending(final int max) {
        LinkedHashSet<String> pending = readPending();
        if (pending.isEmpty()) {
            return;
        }
        // Takes the first max ids in stored order. With max 10 and 25 pending, this batch holds
        // ids 1-10, and the callbacks then fetch 11-20 and 21-25.
        final List<String> batch = new ArrayList<>(max);
        for (String mcId : pending) {
            if (batch.size() >= max) {
                break;
            }
            batch.add(mcId);
        }
        GlideVolleyServer.getInstance().requestMulticastMessages(batch, new GlideListener() {
            @Override
            public void onResponse(final JSONObject response) {
                // Storing and the list bookkeeping after it run on the database handler.
                GlideApplication.getDatabaseHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A null response or a missing array stores nothing, yet the batch's ids
                        // are still removed below.
                        JSONArray messages = response == null ? null : response.optJSONArray("messages");
                        for (int i = 0; messages != null && i < messages.length(); i++) {
                            GlideMessage message = Diablo1DatabaseHelper.getInstance().saveIncomingMessage(messages.optJSONObject(i),
                                    Diablo1DatabaseHelper.PushSource.WEB_SOCKET_SYNC_API_SOURCE);
                            if (message != null) {
                                // Each stored message is passed to the notification manager
                                // straight away.
                                GlideNotificationManager.getInstance(GlideApplication.appContext).handleNotification(message);
                            }
                        }
                        // The list is read again instead of reusing the earlier copy, so ids that
                        // onUserPoll added while this batch was in flight are kept. Only this
                        // batch's ids are removed.
                        LinkedHashSet<String> left = readPending();
                        left.removeAll(batch);
                        SharedPrefsManager.getInstance().setMulticastPendingMcids(TextUtils.join(",", left));
                        // The next batch is requested only from this response handler, so each
                        // batch waits for the previous one to finish.
                        if (!left.isEmpty()) {
                            fetchPending(max);
                        }
                    }
                });
            }
        }, new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the ids stay stored and are fetched on the next fetchPending call,
                // for example from the next onUserPoll.
                Utils.log(TAG, "fetchPending() failed: " + NetworkUtils.describeVolleyError(error), 4);
            }
        });
    }

    /**
     * Parses the stored comma-joined list, dropping empty pieces and duplicates while keeping
     * order. Nothing stored gives an empty set.
     */
    private static LinkedHashSet<String> readPending() {
        LinkedHashSet<String> pending = new LinkedHashSet<>();
        String stored = SharedPrefsManager.getInstance().getMulticastPendingMcids();
        if (!TextUtils.isEmpty(stored)) {
            for (String mcId : stored.split(",")) {
                if (!TextUtils.isEmpty(mcId)) {
                    pending.add(mcId);
                }
            }
        }
        return pending;
    }
}
