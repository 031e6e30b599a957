/*
 * Keeps the watch's in-memory state in a lazily made singleton: the thread list with its last sync
 * time, per-id fetch expiry times, the sign-in flag, the screen shape and inset, and the node data
 * client. Every change to the thread list takes the lock on that list and re-sorts it newest
 * first. Listeners are called only after the lock is released. The listeners list hears of thread
 * list changes and sign-in, and thumbnailListeners hear of arrived images. Requests to the phone
 * go through SendGlideMsgIntentService and carry the last sync time.
 */
package com.ixbeto.glideapp.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.common.GlideMessage;
import com.ixbeto.common.GlideThread;
import com.ixbeto.glideapp.model.node.NodeDataClient;

import renlario.client.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch app's state: the threads the phone sent, the sign-in, the screen shape, and the
 * screens that follow them. Listener calls may come from any thread.
 */
public class AppSettings {

    private static final String TAG = AppSettings.class.getSimpleName();

    private static AppSettings instance;

    /** Image or avatar id -> time (ms) before which it is not asked from the phone again. */
    public final Map<String, Long> expiryTimes = new ConcurrentHashMap<>();

    /**
     * Guarded by its own monitor. Every change is followed by sortThreads under that lock, so
     * readers always see it newest first.
     */
    private final List<GlideThread> threads = new ArrayList<>();
    /**
     * Time of the last list that setThreadList accepted, read and written under the threads lock;
     * 0 until a list is accepted.
     */
    private long threadsSyncTimestamp = 0;
    private volatile boolean signedIn = false;

    private boolean round = false;
    private int bottomInset = 0;

    /**
     * Copy-on-write lists let a listener add or remove itself while a notify loop is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<ThumbnailListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ThumbnailListener> thumbnailListeners = new CopyOnWriteArrayList<>();

    private NodeDataClient nodeDataClient = null;

    /**
     * Synchronized on the class so that two threads calling it first cannot make two instances.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Made on first use from the application context held by MainApp.
     */
    public synchronized NodeDataClient getNodeDataClient() {
        if (nodeDataClient == null) {
            nodeDataClient = new NodeDataClient(MainApp.getAppContext());
        }
        return nodeDataClient;
    }

    // ---- threads

    /**
     * Replaces the thread list with the phone's, newest first; a list older than the one held is
     * ignored.
     */
    public void setThreadList(List<GlideThread> threadList, long timestamp, boolean notify) {
        synchronized (threads) {
            // Equal timestamps are accepted. For example, with 1000 held, an incoming 999 is
            // dropped and an incoming 1000 replaces the list.
            if (timestamp < threadsSyncTimestamp) {
                Log.w(TAG, "setThreadList() - got an older list (" + timestamp + " < " + threadsSyncTimestamp + "), ignored");
                return;
            }
            // The list is replaced whole, so a thread absent from the incoming list is dropped,
            // along with the messages addMessage had attached to it.
            threads.clear();
            threads.addAll(threadList);
            sortThreads();
            threadsSyncTimestamp = timestamp;
        }
        // Listeners run after the lock is released, so a slow listener does not keep other threads
        // out of the thread list.
        if (notify) {
            notifyThreadListUpdated();
        }
    }

    public List<GlideThread> getThreads() {
        synchronized (threads) {
            // The list itself is copied, but the GlideThread objects in it are the held ones and
            // can still change through addMessage.
            return new ArrayList<>(threads);
        }
    }

    public long getThreadsSyncTimestamp() {
        synchronized (threads) {
            return threadsSyncTimestamp;
        }
    }

    public GlideThread getThread(String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return null;
        }
        // updateThread and addMessage call this while already holding the same lock, which works
        // because Java monitors are reentrant.
        synchronized (threads) {
            for (GlideThread thread : threads) {
                // The first thread with this glideId in sorted order is returned.
                if (threadId.equals(thread.glideId)) {
                    return thread;
                }
            }
        }
        return null;
    }

    /** One thread as the phone sent it (updateThread/), in place of the one held. */
    public void updateThread(GlideThread thread) {
        if (thread == null || TextUtils.isEmpty(thread.glideId)) {
            return;
        }
        synchronized (threads) {
            GlideThread old = getThread(thread.glideId);
            if (old != null) {
                // The entry found is removed and the new object is added, so any messages held on
                // the old thread object are replaced by whatever the new one carries.
                threads.remove(old);
            }
            threads.add(thread);
            sortThreads();
        }
        notifyThreadListUpdated();
    }

    /**
     * A message that came with a notification; its thread is made when the watch does not hold
     * it yet.
     */
    public void addMessage(GlideMessage message, String threadId, String threadName, boolean isGroup) {
        if (message == null || TextUtils.isEmpty(threadId)) {
            return;
        }
        message.to = threadId;
        synchronized (threads) {
            GlideThread thread = getThread(threadId);
            if (thread == null) {
                // A thread the watch does not hold yet is made from the notification's name and
                // the message's author and date. It is added before the message is attached.
                thread = new GlideThread(threadId, threadName, !message.isMine, message.createDate, null,
                        message.isMine ? 0 : 1);
                threads.add(thread);
            }
            if (thread.messages == null) {
                thread.messages = new ArrayList<>();
            }
            // A message whose id is already in the thread ends the call with no sort and no
            // listener call. A message with a null id is never treated as a duplicate.
            for (GlideMessage held : thread.messages) {
                if (held.messageId != null && held.messageId.equals(message.messageId)) {
                    return;
                }
            }
            // The message is appended rather than inserted by date, and lastActivity treats the
            // last element as the newest.
            thread.messages.add(message);
            sortThreads();
        }
        notifyThreadListUpdated();
    }

    /** Threads with the newest message first (a thread's last message, else its date). */
    private void sortThreads() {
        Collections.sort(threads, new Comparator<GlideThread>() {
            @Override
            public int compare(GlideThread a, GlideThread b) {
                // Comparing b before a gives descending order: a thread active at 2000 sorts ahead
                // of one active at 1500.
                return Long.compare(lastActivity(b), lastActivity(a));
            }
        });
    }

    private static long lastActivity(GlideThread thread) {
        // Takes the newer of updatedDate and the last message's createDate. With updatedDate 1000
        // and a last message at 1200 the result is 1200; with no messages it is 1000.
        long last = thread.updatedDate;
        if (thread.messages != null && !thread.messages.isEmpty()) {
            last = Math.max(last, thread.messages.get(thread.messages.size() - 1).createDate);
        }
        return last;
    }

    /** The phone has a new message: the thread list is asked for again. */
    public void onNewMessageUpdate(String messageId) {
        Log.v(TAG, "onNewMessageUpdate() - " + messageId);
        // Makes the same thread request as refresh, without the clock sync.
        SendGlideMsgIntentService.fetchAllThreads(getThreadsSyncTimestamp());
    }

    /** Asks the phone for the threads newer than the list held, and for its clock. */
    public void refresh() {
        SendGlideMsgIntentService.fetchAllThreads(getThreadsSyncTimestamp());
        SendGlideMsgIntentService.requestSntpSyncTime();
    }

    // ---- images

    /** False while a request for this id is still waiting for its reply. */
    public boolean shouldFetch(String id) {
        Long expiry = expiryTimes.get(id);
        // No entry, or an expiry already past, means the id should be fetched. An expiry equal to
        // the current millisecond still blocks the fetch.
        return expiry == null || expiry < System.currentTimeMillis();
    }

    /** An image arrived: the screens redraw. */
    public void notifyDataChanged() {
        // Thumbnail listeners are called first, then every thread list listener through
        // notifyThreadListUpdated.
        for (ThumbnailListener listener : thumbnailListeners) {
            listener.onThumbnailReceived();
        }
        notifyThreadListUpdated();
    }

    // ---- sign in, phone, screen

    public boolean isSignedIn() {
        return signedIn;
    }

    public void onUserSignedIn() {
        // The flag is set before the listeners run, so a listener that calls isSignedIn sees true.
        signedIn = true;
        for (ThumbnailListener listener : listeners) {
            listener.onUserSignedIn();
        }
    }

    public boolean isPhoneConnected() {
        // Only reports whether a phone node is known; no request is made to the phone.
        return GlideConnection.getInstance().isConnected();
    }

    public void setRound(boolean round) {
        this.round = round;
    }

    /** The round shape as the window insets told it. */
    public boolean isRoundScreen() {
        return round;
    }

    /** The round shape as the device's configuration tells it. */
    public boolean isRoundDevice() {
        Context context = MainApp.getAppContext();
        // Returns false when MainApp gives no context.
        return context != null && context.getResources().getConfiguration().isScreenRound();
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    // ---- listeners

    public void addListener(ThumbnailListener listener) {
        // A listener already in the list is not added twice, so it is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThumbnailListener listener) {
        listeners.remove(listener);
    }

    public void addThumbnailListener(ThumbnailListener listener) {
        if (!thumbnailListeners.contains(listener)) {
            thumbnailListeners.add(listener);
        }
    }

    public void removeThumbnailListener(ThumbnailListener listener) {
        thumbnailListeners.remove(listener);
    }

    private void notifyThreadListUpdated() {
        // Each listener runs on the caller's thread, whichever thread changed the list.
        for (ThumbnailListener listener : listeners) {
            listener.onThreadListUpdated();
        }
    }
}
