/*
 * Handles a notification reply tap without showing any UI. It reads the thread id and message ids
 * from its intent, clears that thread's notification, and asks the server to mark the messages
 * read. It then starts the chat and finishes right away. Nothing waits for the server: its answer
 * is only logged, and the chat opens whether or not the request succeeds.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.PushConsumedBroadcastReceiver;
import com.ixbeto.glideapp.model.GlideThread;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The invisible screen behind a notification's reply action (an activity, since a receiver may
 * not start one): marks the notified messages read, removes the thread's notification and opens
 * the chat to reply in.
 */
public class QuickReplyActivity extends Activity {

    private static final String TAG = "QuickReplyActivity";
    private static final String EXTRA_THREAD_ID = "selected_thread_id";
    private static final String EXTRA_MESSAGE_IDS = "quick_reply_message_ids";

    public static Intent createIntent(Context context, String threadId, String[] messageIds) {
        Intent intent = new Intent(context, QuickReplyActivity.class);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep this passing screen out of the back stack and
        // recents. NEW_TASK allows a start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(EXTRA_THREAD_ID, threadId);
        // A null id array is stored as an empty one, so onCreate sees length 0 and skips marking
        // read.
        intent.putExtra(EXTRA_MESSAGE_IDS, messageIds != null ? messageIds : new String[0]);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String threadId = getIntent().getStringExtra(EXTRA_THREAD_ID);
        String[] messageIds = getIntent().getStringArrayExtra(EXTRA_MESSAGE_IDS);
        // Without a thread id, nothing is cleared, marked or opened.
        if (TextUtils.isEmpty(threadId)) {
            Utils.log(TAG, "onCreate() without a thread", Log.WARN);
            finish();
            return;
        }

        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
        // The notification is cleared only when the thread exists locally and has a row id;
        // otherwise it stays.
        if (thread != null && thread.getThreadRowId() != null) {
            PushConsumedBroadcastReceiver.clearNotification(this, thread);
        }

        String lastMessageId = null;
        if (messageIds != null && messageIds.length > 0) {
            // The last id in the caller's array becomes the message to open; for example,
            // {"a","b","c"} opens "c".
            lastMessageId = messageIds[messageIds.length - 1];
            // All ids go to the server in one request, with the caller's array copied into a new
            // list.
            GlideVolleyServer.getInstance().markMessagesAsRead(new ArrayList<>(Arrays.asList(messageIds)), true,
                    new GlideListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Utils.log(TAG, "messages marked read", Log.DEBUG);
                        }
                    }, new GlideErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utils.log(TAG, "mark read failed: " + error, Log.WARN);
                        }
                    });
        }

        Intent chat = new Intent(this, BroadcastActivity.class);
        // CLEAR_TOP removes activities above an existing chat instance in its task instead of
        // stacking another chat.
        chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chat.putExtra("activity_mode", 71);
        chat.putExtra("INTENT_SOURCE", 4);
        chat.putExtra("selected_thread_id", threadId);
        if (lastMessageId != null) {
            chat.putExtra("message_to_open", lastMessageId);
        }
        startActivity(chat);
        // Finishes right after starting the chat, so this activity never stays behind it.
        finish();
    }
}
