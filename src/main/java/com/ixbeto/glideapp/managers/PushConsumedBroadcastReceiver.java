/*
 * Turns a notification tap, or its mark-as-read action, into app state. It reads the push extras
 * and looks the thread up in the local database. The mark-as-read path marks one message read on
 * the database handler. The tap path records the opening campaign, logs the open event and starts
 * a screen. Both paths go through the public static clearNotification, which keeps the summary
 * notification in step with the queued ones.
 */
package com.ixbeto.glideapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.QueuedNotificationManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives the taps on the app's notifications (extra PUSH_TYPE: 0 thread invitation, 1 message,
 * 3 campaign, 4 live push, 5 updated threads, 6 other) and the "mark as read" action. A tap clears
 * the thread's notification, logs that the app was opened from a push and opens the chat (or the
 * landing page when the push names no thread).
 */
public class PushConsumedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PushConsumedBroadcastReceiver";

    /**
     * Campaign of the push that last opened the app, until the next session start reads it.
     */
    private static volatile String campaignId = null;

    /**
     * Hands over the campaign id once: the session started from that push is the only one that
     * carries it.
     */
    public static String getCampaignId() {
        // For example, a tap carrying campaign "c" stores it; the first getCampaignId() returns
        // "c" and every later call returns null until another campaign tap arrives.
        String id = campaignId;
        campaignId = null;
        return id;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent and an intent without extras end the same way: a level-4 log and nothing
        // else.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            Utils.log(TAG, "onReceive() without extras", 4);
            return;
        }
        // -1 when PUSH_TYPE is absent; the value is logged as it is.
        int pushType = extras.getInt("PUSH_TYPE", -1);
        String threadId = extras.getString("PUSH_DATA_THREAD_ID_2");
        // An empty id and an id the database does not know both give null, and null later means
        // the landing page opens and every queued notification is cleared.
        GlideThread thread = TextUtils.isEmpty(threadId) ? null : Diablo1DatabaseHelper.getInstance().getThread(threadId);

        // This path reads the plain "messageId" extra, not PUSH_DATA_MESSAGE_ID_2, and returns
        // before the open event is logged or any screen starts.
        if ("com.ixbeto.glideapp.ACTION_NOTIFICATION_MARK_AS_READ".equals(intent.getAction())) {
            markAsRead(extras.getString("messageId"));
            clearNotification(context, thread);
            return;
        }

        String messageId = extras.getString("PUSH_DATA_MESSAGE_ID_2");
        String campaign = extras.getString("PUSH_DATA_APPBOY_CAMPAIGN_ID");
        // An empty campaign leaves any earlier stored campaignId in place.
        if (!TextUtils.isEmpty(campaign)) {
            campaignId = campaign;
            if (GlideApplication.analyticsAppboy != null) {
                GlideApplication.analyticsAppboy.setCampaign(campaign);
            }
        }

        // Only non-empty ids go into the event's extra data, so it can also be logged empty.
        ArrayMap<String, Object> more = new ArrayMap<>(2);
        if (!TextUtils.isEmpty(messageId)) {
            more.put("messageId", messageId);
        }
        if (!TextUtils.isEmpty(threadId)) {
            more.put("threadId", threadId);
        }
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_101002_OPEN_FROM_PUSH, pushType, more);

        // Runs before the screen starts, so the tapped thread's notification is gone by the time
        // its chat shows.
        clearNotification(context, thread);

        Intent openIntent;
        // Example: thread "t1" is found, so BroadcastActivity opens in mode 71 on "t1", at the
        // pushed message when one is given; if "t1" is not in the database, the landing page opens
        // instead.
        if (thread != null) {
            openIntent = new Intent(context, BroadcastActivity.class);
            openIntent.putExtra("activity_mode", 71);
            openIntent.putExtra("selected_thread_id", threadId);
            if (!TextUtils.isEmpty(messageId)) {
                openIntent.putExtra("message_to_open", messageId);
            }
        } else {
            openIntent = new Intent(context, LandingPageActivity.class);
            // The landing page receives every original push extra, so it can act on the push
            // itself.
            openIntent.putExtras(extras);
        }
        // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP drops
        // any activities above an existing instance of the target.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(openIntent);
    }

    /**
     * The thread's notification and its queued items leave (all of them without a thread); once nothing is queued,
     * the summary of the queued items (thread -1) leaves too.
     */
    public static void clearNotification(Context context, GlideThread thread) {
        if (thread == null) {
            QueuedNotificationManager.getInstance().clear();
        } else {
            QueuedNotificationManager.getInstance().removeByThreadId(thread.getThreadId());
            GlideNotificationManager.getInstance(context).cancelNotificationsForThread(thread.getThreadRowId());
        }
        // Checked after either branch, so clearing the last queued thread also removes the summary
        // notification.
        if (QueuedNotificationManager.getInstance().getNotifications().length == 0) {
            GlideNotificationManager.getInstance(context).cancelAllNotifications();
        }
    }

    /**
     * Marks the message watched locally and tells the server, like watching it would.
     */
    private static void markAsRead(final String messageId) {
        // Without an id, nothing is read, written or sent.
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        // The database reads and writes are posted to the database handler instead of running on
        // the receiver's thread.
        GlideApplication.getDatabaseHandler().post(new Runnable() {
            @Override
            public void run() {
                GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
                // Status 1 is written first; an unknown message, or a write that returns false,
                // stops here before the unread count or the server are touched.
                if (message == null || !Diablo1DatabaseHelper.getInstance().setMessageStatus(message, 1)) {
                    return;
                }
                String threadId = message.getThreadId();
                // The thread's unread count is recounted from the database after the write rather
                // than decremented.
                GlideApplication.setUnreadCount(threadId, Diablo1DatabaseHelper.getInstance().getUnreadCount(threadId));
                ArrayList<String> messageIds = new ArrayList<>(1);
                messageIds.add(messageId);
                // One id is sent with the flag true as given; success and failure are only logged,
                // and the local status stays as written either way.
                GlideVolleyServer.getInstance().markMessagesAsRead(messageIds, true, new GlideListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.log(TAG, "markAsRead() done for " + messageId, 1);
                    }
                }, new GlideErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.log(TAG, "markAsRead() failed: " + NetworkUtils.describeVolleyError(error), 4);
                    }
                });
            }
        });
    }
}
