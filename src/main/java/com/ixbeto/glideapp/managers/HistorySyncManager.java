/*
 * Pulls one thread's message history from the server page by page. syncThread claims the thread id
 * in syncingThreads and starts requestPage, and each response is posted to the database handler
 * for onPageReceived. onPageReceived stores the page's messages, saves the next sync token on the
 * thread and reports gaps, then either requests the next page with the same growing list or ends
 * the sync. Every ending path (request error, null response, last page) removes the id from
 * syncingThreads before calling back, so the thread can be synced again. The callback then gets
 * one of onSyncFailed or onMessagesSynced.
 */
package com.ixbeto.glideapp.managers;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings one thread's messages up to date with the server, page by page from the thread's sync
 * token, storing each page and the next token. One sync per thread runs at a time.
 */
public class HistorySyncManager {

    /**
     * Flag: the thread was never synced, so its history is read from the start.
     */
    public static final int FLAG_FROM_START = 2;

    /**
     * onMessagesSynced and onGapDetected are called from the database handler. onSyncFailed is
     * called there for a null response, or from the error listener after a request error.
     * onGapDetected may come once for each page whose response sets gap, before the final call.
     */
    public interface Callback {
        void onMessagesSynced(List<GlideMessage> messageList);

        void onSyncFailed(String threadId);

        void onGapDetected();
    }

    /**
     * For callers that only want the outcome in the log.
     */
    public static final Callback loggingCallback = new Callback() {
        @Override
        public void onMessagesSynced(List<GlideMessage> messageList) {
            Utils.log("HistorySyncManager", "synced " + messageList.size() + " messages", 1);
        }

        @Override
        public void onSyncFailed(String threadId) {
            Utils.log("HistorySyncManager", "sync failed for thread " + threadId, 4);
        }

        @Override
        public void onGapDetected() {
            Utils.log("HistorySyncManager", "gap detected", 3);
        }
    };

    private static final HistorySyncManager instance = new HistorySyncManager();

    /**
     * Ids of threads with a sync in progress. add returns false for an id already present, which
     * is how syncThread refuses a second sync of the same thread. The set is synchronized because
     * syncThread and the response and error callbacks all change it.
     */
    private final Set<String> syncingThreads = Collections.synchronizedSet(new HashSet<String>());

    private HistorySyncManager() {
    }

    public static HistorySyncManager getInstance() {
        return instance;
    }

    /**
     * @param flags FLAG_FROM_START to read the history from its first message
     * @return false when nothing was started: no thread id, or this thread is syncing already
     */
    public boolean syncThread(GlideThread thread, Callback callback, int flags) {
        if (thread == null || TextUtils.isEmpty(thread.getThreadId())) {
            return false;
        }
        final String threadId = thread.getThreadId();
        if (!syncingThreads.add(threadId)) {
            return false;
        }
        // FLAG_FROM_START is tested as a bit, so flags 2 (or 2 plus other bits) keep this empty
        // token. Flags 0 use the thread's stored token.
        String syncToken = "";
        if ((flags & FLAG_FROM_START) == 0) {
            syncToken = thread.getSyncToken();
            if (TextUtils.isEmpty(syncToken)) {
                // a forward sync without a base sync token reads the whole history
                GlideLogger.getInstance().logForwardSyncEmptyBst();
            }
        }
        // The same list goes along every page, so the final callback gets every message stored
        // during this sync. A null callback falls back to loggingCallback, so later steps never
        // check for null.
        requestPage(threadId, syncToken, new ArrayList<GlideMessage>(), callback == null ? loggingCallback : callback);
        return true;
    }

    private void requestPage(final String threadId, String syncToken, final List<GlideMessage> synced, final Callback callback) {
        // A null token is sent as empty, the same request as a read from the start.
        GlideVolleyServer.getInstance().requestThreadHistory(threadId, syncToken == null ? "" : syncToken, new GlideListener() {
            @Override
            public void onResponse(final JSONObject response) {
                GlideApplication.getDatabaseHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onPageReceived(threadId, response, synced, callback);
                    }
                });
            }
        }, new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log("HistorySyncManager", "requestPage() " + threadId + ": " + NetworkUtils.describeVolleyError(error), 4);
                // The id is released before calling back, so the callback can start a new sync of
                // this thread.
                syncingThreads.remove(threadId);
                callback.onSyncFailed(threadId);
            }
        });
    }

    private void onPageReceived(String threadId, JSONObject response, List<GlideMessage> synced, Callback callback) {
        // A null response is treated like a request error.
        if (response == null) {
            syncingThreads.remove(threadId);
            callback.onSyncFailed(threadId);
            return;
        }
        Diablo1DatabaseHelper db = Diablo1DatabaseHelper.getInstance();
        JSONArray messages = response.optJSONArray("messages");
        // A missing messages array counts as an empty page. Entries for which saveIncomingMessage
        // returns null are left out of the list.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            GlideMessage message = db.saveIncomingMessage(messages.optJSONObject(i), Diablo1DatabaseHelper.PushSource.LP_SYNC_API_SOURCE);
            if (message != null) {
                synced.add(message);
            }
        }
        // optString gives an empty string when the key is absent. The stored token is therefore
        // only replaced by a non-empty one, and a page without a token keeps the previous one.
        String nextToken = response.optString("syncToken");
        if (!TextUtils.isEmpty(nextToken)) {
            GlideThread thread = db.getThreadById(threadId);
            thread.setSyncToken(nextToken);
            db.updateThread(thread);
        }
        if (response.optBoolean("gap")) {
            GlideLogger.getInstance().logForwardSyncGap();
            callback.onGapDetected();
        }
        // Another page is requested only when hasMore is set and a new token came with this page.
        // hasMore with an empty token ends the sync here.
        if (response.optBoolean("hasMore") && !TextUtils.isEmpty(nextToken)) {
            requestPage(threadId, nextToken, synced, callback);
            return;
        }
        // Last page: the thread is released, the data change is signalled once for the whole sync,
        // and every message collected across the pages is delivered.
        syncingThreads.remove(threadId);
        db.notifyDataChanged();
        callback.onMessagesSynced(synced);
    }
}
