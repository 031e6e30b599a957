/*
 * Lists threads that carry the pending tag and lets the user accept, decline or just open each
 * one. The list is rebuilt on every resume and after each accept or decline. Each rebuild reads
 * all threads on the background handler, keeps those with hasPendingTag, and hands them to
 * PendingChatsAdapter, which refreshes on the UI thread. Accept and decline change the local
 * database first and then tell the server. The list therefore updates at once whatever the server
 * answers, and server replies are only logged.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.PendingChatsAdapter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideThread;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Chats that strangers started with the user and that wait to be accepted: accept opens the chat,
 * decline hides it.
 */
public class PendingChatsActivity extends AppCompatActivity implements PendingChatsAdapter.PendingChatActions {

    private static final String TAG = "PendingChatsActivity";

    private PendingChatsAdapter adapter;

    /**
     * @param threadId the pending chat to show first, or null
     */
    public static Intent createIntent(String threadId) {
        // The intent is built from the application context, not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed to start it.
        Intent intent = new Intent(GlideApplication.appContext, PendingChatsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null or empty id adds no extra at all, so the activity sees the extra as absent rather
        // than empty.
        if (!TextUtils.isEmpty(threadId)) {
            intent.putExtra("selected_thread_id", threadId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_chats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pending_chats_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = (ListView) findViewById(R.id.pending_chats_list);
        // The empty view shows whenever the adapter has no rows, including before the first
        // background load finishes.
        listView.setEmptyView(findViewById(R.id.pending_chats_empty));
        adapter = new PendingChatsAdapter(this, this);
        adapter.unreadThreads = new HashSet<>();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility is reported in an onStart/onStop pair, so the application counts this screen
        // as visible exactly while it is started.
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from an opened chat shows the current tags.
        loadPendingThreads();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this screen; it does not navigate to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the shown threads with the pending tag on the background handler.
     */
    final void loadPendingThreads() {
        // The database read runs off the main thread. setPendingThreads is called on the
        // background thread, and only the view refresh is moved to the UI thread.
        GlideApplication.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<GlideThread> pending = new ArrayList<>();
                // Keeps, from the threads the database returns for COMPLETE status, only those
                // whose hasPendingTag is true.
                for (GlideThread thread : Diablo1DatabaseHelper.getInstance()
                        .getThreads(0, Diablo1DatabaseHelper.Status.COMPLETE.getValue(), false)) {
                    if (thread.hasPendingTag()) {
                        pending.add(thread);
                    }
                }
                adapter.setPendingThreads(pending);
                adapter.refreshOnUiThread();
            }
        });
    }

    private void openChat(GlideThread thread) {
        Intent intent = new Intent(this, BroadcastActivity.class);
        // The same mode value and thread extra that QuickReplyActivity uses to open a chat.
        intent.putExtra("activity_mode", 71);
        intent.putExtra("selected_thread_id", thread.getThreadId());
        startActivity(intent);
    }

    /**
     * Accepting clears the pending tag, here and on the server (the thread's threadTags).
     */
    @Override
    public boolean onAcceptClicked(final GlideThread thread, View view) {
        // A null thread returns false, which reports the click as not handled, and changes
        // nothing.
        if (thread == null) {
            return false;
        }
        // The tag is reset and saved locally before the server call, so the reload below no longer
        // lists the thread even if the request fails. On the server, the field is set to an empty
        // string.
        thread.setTag(GlideThread.TAG_DEFAULT);
        Diablo1DatabaseHelper.getInstance().updateThread(thread);
        GlideVolleyServer.getInstance().updateThreadField("threadTags", "", thread.getThreadId(), new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.log(TAG, "accepted " + thread.getThreadId(), Log.DEBUG);
            }
        }, new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log(TAG, "accept failed for " + thread.getThreadId() + ": " + error, Log.WARN);
            }
        });
        // The chat starts before the reload is posted; the reload runs later on the background
        // handler.
        openChat(thread);
        loadPendingThreads();
        return true;
    }

    /**
     * Declining hides the chat, here and on the server.
     */
    @Override
    public boolean onDeclineClicked(final GlideThread thread, View view) {
        if (thread == null) {
            return false;
        }
        // The hidden flag is saved locally first. A failed server call is only logged, and the
        // local flag stays set.
        Diablo1DatabaseHelper.getInstance().setThreadHidden(thread.getThreadId(), true);
        GlideVolleyServer.getInstance().updateThreadField("hidden", "true", thread.getThreadId(), new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.log(TAG, "declined " + thread.getThreadId(), Log.DEBUG);
            }
        }, new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log(TAG, "decline failed for " + thread.getThreadId() + ": " + error, Log.WARN);
            }
        });
        loadPendingThreads();
        return true;
    }

    /**
     * The chat opens without accepting it; it stays in this list.
     */
    @Override
    public boolean onThreadClicked(GlideThread thread, View view) {
        // Unlike accept, this changes no tag and posts no reload.
        if (thread == null) {
            return false;
        }
        openChat(thread);
        return true;
    }
}
