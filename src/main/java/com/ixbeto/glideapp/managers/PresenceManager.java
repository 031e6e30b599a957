/*
 * Holds presence state in concurrent maps shared between incoming socket events and UI reads:
 * availability (an online flag per user), lastSeen (the latest epoch ms per user) and userActions
 * (one current action per user). Event methods update these maps and call notifyObservers with the
 * changed user and chat ids. Getters read the maps and drop expired actions on the way through
 * getLiveAction. The user's own presence is kept in fields guarded by the instance lock and sent
 * through GlideWebSocketManager. Status requests are tracked by UUID until a summary or a failure
 * answers them; their callbacks then run once on the main thread.
 */
package com.ixbeto.glideapp.managers;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.PresenceObserver;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.protocol.Gsdo;
import com.ixbeto.protocol.GsdoAcquaintanceSummaryWrapper;
import com.ixbeto.protocol.GsdoErrorWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Presence: who of the user's acquaintances is online, what they are doing in which chat (an
 * action, e.g. watching or recording, that expires), and the user's own presence, which is sent to
 * the chat's members through GlideWebSocketManager. Observers hear of every change on the main
 * thread, with the ids of the users and chats it touched.
 */
public class PresenceManager {

    private static final String TAG = "PresenceManager";

    /**
     * Action types (as stored): 4 offline, 6 available, 8 away, 10 inactive, 12 unavailable,
     * 14 do not disturb; 12 and 14 stand for 6 and 8 in group chats.
     */
    public static class GlideAction {
        public final String userId;
        public final String threadId;
        public final int actionType;
        public final String displayName;
        public final long expirationTime;
        public final boolean userInitiated;

        GlideAction(String userId, String threadId, int actionType, String displayName, long expirationTime, boolean userInitiated) {
            this.userId = userId;
            this.threadId = threadId;
            this.actionType = actionType;
            this.displayName = displayName;
            this.expirationTime = expirationTime;
            this.userInitiated = userInitiated;
        }

        /**
         * An expirationTime of 0 or below never expires. Otherwise the action is expired from that
         * exact ms on, so expiration 1000 is already expired at now 1000.
         */
        boolean isExpired(long now) {
            return expirationTime > 0 && expirationTime <= now;
        }
    }

    /**
     * All callbacks registered for one user id are called together once, with the same answer, and
     * then dropped.
     */
    public interface UserStatusCallback {
        /**
         * The user's fresh status arrived (null when it could not be had).
         */
        void onUserStatus(GlideUser user);
    }

    /**
     * Presence errors the server sends back over the presence channel.
     */
    public class ErrorListener {
        /**
         * An ignorable or null error changes nothing. Any other error fails every outstanding
         * status request, so each waiting callback gets null.
         */
        public void handleError(GsdoErrorWrapper error) {
            if (error == null || error.shouldIgnore()) {
                return;
            }
            Utils.log(TAG, "presence error: " + error.getDescription(), Log.WARN);
            // pending status requests will not be answered
            for (UUID requestId : new ArrayList<>(pendingStatusRequests.keySet())) {
                onAcquaintanceStatusFailed(requestId);
            }
        }
    }

    private static final PresenceManager instance = new PresenceManager();

    /**
     * User id to online flag. A missing id means unknown, which getOnlineStatus reports as -1.
     * resetPresence clears this map.
     */
    private final ConcurrentHashMap<String, Boolean> availability = new ConcurrentHashMap<>();
    /**
     * Only moves forward, because updateLastSeen ignores older timestamps. It is never cleared, so
     * last-seen text survives resetPresence.
     */
    private final ConcurrentHashMap<String, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * One action per user. A newer action replaces the older one even when it is in another chat.
     */
    private final ConcurrentHashMap<String, GlideAction> userActions = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the main-thread loop in notifyObservers can iterate while observers are
     * added or removed.
     */
    private final CopyOnWriteArrayList<PresenceObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Request id to the user ids asked for. An entry stays until a summary carrying that id, or a
     * failure, removes it.
     */
    private final ConcurrentHashMap<UUID, List<String>> pendingStatusRequests = new ConcurrentHashMap<>();
    /**
     * User id to waiting callbacks. Several requests for one user share one list, and the first
     * answer for that user calls and removes them all.
     */
    private final ConcurrentHashMap<String, List<UserStatusCallback>> statusCallbacks = new ConcurrentHashMap<>();
    private final ErrorListener errorListener = new ErrorListener();

    /**
     * -1 until a presence is set. setPresence compares against this value and the chat id to skip
     * repeats.
     */
    private int ownPresenceType = -1;
    private String ownPresenceThreadId = null;
    /**
     * Starts as "online", so setPresence("online") sends nothing until some other state has been
     * set first.
     */
    private String ownAvailability = "online";
    private long lastPresenceTime = 0;

    private PresenceManager() {
    }

    public static PresenceManager getInstance() {
        return instance;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    // ---- observers

    public void addObserver(PresenceObserver observer) {
        // Adding an observer that is already registered has no effect.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PresenceObserver observer) {
        observers.remove(observer);
    }

    /**
     * Posted to the main handler, so observers run on the main thread after the change. They
     * receive the live availability map, which later events may change while they hold it.
     */
    private void notifyObservers(final HashSet<String> changedIds) {
        GlideApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (PresenceObserver observer : observers) {
                    observer.onPresenceUpdated(changedIds);
                    observer.onPresenceMapUpdated(availability);
                }
            }
        });
    }

    // ---- the user's own presence

    /**
     * Sets what the user does now in a chat (an action type, -1 for nothing) and tells the chat's
     * members.
     */
    public synchronized void setPresence(int presenceType, String threadId) {
        // The time is refreshed even when the call repeats the current presence and sends nothing.
        lastPresenceTime = SystemInfo.getCurrentTime();
        if (presenceType == ownPresenceType && TextUtils.equals(threadId, ownPresenceThreadId)) {
            return;
        }
        ownPresenceType = presenceType;
        ownPresenceThreadId = threadId;
        // The new state is stored before this check. Clearing it (type -1 or 0, or no chat) is
        // therefore recorded without telling anyone.
        if (presenceType <= 0 || TextUtils.isEmpty(threadId)) {
            return;
        }
        HashSet<String> members = Diablo1DatabaseHelper.getInstance().getThreadParticipantIds(threadId, false);
        if (members.isEmpty()) {
            return;
        }
        // group variants go out as the plain action
        int wireAction = presenceType == 12 ? 6 : (presenceType == 14 ? 8 : presenceType);
        // Sent only to the chat's participants. A false return is only logged, and the state above
        // stays set, so repeating the same call sends nothing.
        if (!GlideWebSocketManager.getInstance().sendPresenceAction(wireAction, 30, threadId, null, members)) {
            Utils.log(TAG, "setPresence() could not send presence " + presenceType, Log.INFO);
        }
    }

    /**
     * Sets the user's availability ("online", or "readOnly" after a long idle time).
     */
    public synchronized void setPresence(String availabilityState) {
        lastPresenceTime = SystemInfo.getCurrentTime();
        if (TextUtils.equals(availabilityState, ownAvailability)) {
            return;
        }
        ownAvailability = availabilityState;
        // Only "online" is announced. Any other state, for example "readOnly", only changes the
        // stored value.
        if ("online".equals(availabilityState)) {
            GlideWebSocketManager.getInstance().sendOnlinePresence();
        }
    }

    public synchronized int getPresenceType() {
        return ownPresenceType;
    }

    public synchronized long getLastPresenceTime() {
        return lastPresenceTime;
    }

    /**
     * The presence channel (re)connected: what was known of others is dropped, and the server is
     * told again whose presence the user follows and that the user is online.
     */
    public void resetPresence() {
        // The changed ids are collected before clearing: every user whose availability was known,
        // plus every chat with an action, so observers redraw them as unknown. Users with an
        // action are already in availability, because onPresenceAction marks them online.
        HashSet<String> changed = new HashSet<>(availability.keySet());
        for (GlideAction action : userActions.values()) {
            changed.add(action.threadId);
        }
        availability.clear();
        userActions.clear();
        // The own-state fields are written under the instance lock, as in setPresence.
        // ownPresenceType and its chat are left as they were.
        synchronized (this) {
            ownAvailability = "online";
            lastPresenceTime = SystemInfo.getCurrentTime();
            GlideWebSocketManager.getInstance().sendOnlinePresence();
        }
        refresh();
        if (!changed.isEmpty()) {
            notifyObservers(changed);
        }
    }

    /**
     * Sends the list of the user's friends, whose presence the user follows, to the presence
     * server.
     */
    public void refresh() {
        ArrayList<String> friends = new ArrayList<>();
        for (GlideUser friend : Diablo1DatabaseHelper.getInstance().getFriends()) {
            if (!TextUtils.isEmpty(friend.getGlideId())) {
                friends.add(friend.getGlideId());
            }
        }
        // Nothing is sent when the user has no friends. This request id is not tracked, unlike the
        // one in addStatusCallback.
        if (!friends.isEmpty()) {
            GlideWebSocketManager.getInstance().sendAcquaintanceList(UUID.randomUUID(), friends);
        }
    }

    // ---- others' presence

    public void onAvailabilityChanged(String userId, boolean isActive, long lastTimestamp) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        availability.put(userId, isActive);
        if (lastTimestamp > 0) {
            updateLastSeen(userId, lastTimestamp);
        }
        HashSet<String> changed = new HashSet<>();
        changed.add(userId);
        // Going offline also ends the user's action, and the chat that action was in is reported
        // as changed too.
        if (!isActive) {
            GlideAction old = userActions.remove(userId);
            if (old != null) {
                changed.add(old.threadId);
            }
        }
        notifyObservers(changed);
    }

    /**
     * A user does something in a chat until expirationTime (epoch ms).
     */
    public void onPresenceAction(String userId, String threadId, int actionType, long expirationTime, boolean isUserInitiated) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // The display name is read once and kept in the action. An unknown user gets an empty
        // name.
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
        String name = user == null ? "" : user.getDisplayFirstName(GlideApplication.appContext);
        final GlideAction action = new GlideAction(userId, threadId, actionType, name, expirationTime, isUserInitiated);
        GlideAction old = userActions.put(userId, action);
        // An action means the user is online and has been seen now.
        availability.put(userId, true);
        updateLastSeen(userId, SystemInfo.getCurrentTime());
        HashSet<String> changed = new HashSet<>();
        changed.add(userId);
        if (threadId != null) {
            changed.add(threadId);
        }
        // When the user moves to another chat, both chats are reported, so the old one stops
        // showing the action.
        if (old != null && old.threadId != null) {
            changed.add(old.threadId);
        }
        notifyObservers(changed);
        // Actions that never expire (expirationTime 0 gives a negative delay) and actions already
        // past their time schedule nothing. getLiveAction drops the expired ones when they are
        // read.
        long delay = expirationTime - SystemInfo.getCurrentTime();
        if (delay > 0) {
            GlideApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // remove(key, value) removes only this exact action. A newer action from the
                    // same user, posted meanwhile, survives and triggers no notice.
                    if (userActions.remove(action.userId, action)) {
                        HashSet<String> expired = new HashSet<>();
                        expired.add(action.userId);
                        if (action.threadId != null) {
                            expired.add(action.threadId);
                        }
                        notifyObservers(expired);
                    }
                }
            }, delay);
        }
    }

    public void updateLastSeen(String glideId, long timestamp) {
        if (TextUtils.isEmpty(glideId)) {
            return;
        }
        Long known = lastSeen.get(glideId);
        // Keeps the larger timestamp: known 5000 and new 3000 leaves 5000.
        if (known == null || known < timestamp) {
            lastSeen.put(glideId, timestamp);
        }
    }

    /**
     * Besides the timer in onPresenceAction, this is where expired actions leave userActions. All
     * action getters read through it, so reading can change the map.
     */
    private GlideAction getLiveAction(String userId) {
        GlideAction action = userId == null ? null : userActions.get(userId);
        if (action != null && action.isExpired(SystemInfo.getCurrentTime())) {
            userActions.remove(userId, action);
            return null;
        }
        return action;
    }

    /**
     * The user's current action type, 0 for none.
     */
    public int getPresence(String glideId) {
        GlideAction action = getLiveAction(glideId);
        return action == null ? 0 : action.actionType;
    }

    /**
     * The user's current action type in the chat named by userKey (any chat when it is empty), 0
     * for none.
     */
    public int getPresence(String glideId, String userKey) {
        GlideAction action = getLiveAction(glideId);
        // With an action in chat t1, userKey t1 or an empty userKey gives its type, and userKey t2
        // gives 0.
        if (action == null || (!TextUtils.isEmpty(userKey) && !userKey.equals(action.threadId))) {
            return 0;
        }
        return action.actionType;
    }

    /**
     * 1 online, 0 offline, -1 not known.
     */
    public int getOnlineStatus(String glideId) {
        // A null id is reported as unknown.
        Boolean active = glideId == null ? null : availability.get(glideId);
        if (active == null) {
            return -1;
        }
        return active ? 1 : 0;
    }

    /**
     * The latest action in a chat, or null when nobody does anything there now.
     */
    public GlideAction getAction(String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return null;
        }
        GlideAction latest = null;
        for (GlideAction action : userActions.values()) {
            // The check getLiveAction(...) == action skips entries that have expired (removing
            // them) or were replaced since values() was read. Among the rest, the action expiring
            // last wins.
            if (threadId.equals(action.threadId) && getLiveAction(action.userId) == action
                    && (latest == null || action.expirationTime > latest.expirationTime)) {
                latest = action;
            }
        }
        return latest;
    }

    /**
     * How many users do something now in the chat where this user does.
     */
    public int getViewerCount(String glideId) {
        // The user itself is counted, since its own action is in the same chat. If A and B both
        // act in t1, the result for A is 2.
        GlideAction own = getLiveAction(glideId);
        if (own == null || own.threadId == null) {
            return 0;
        }
        int count = 0;
        for (GlideAction action : userActions.values()) {
            if (own.threadId.equals(action.threadId) && getLiveAction(action.userId) == action) {
                count++;
            }
        }
        return count;
    }

    /**
     * The online ones of these users, most recently seen first.
     */
    public Collection<String> getOnlineUserIds(String threadId, Collection<String> userIds) {
        ArrayList<String> online = new ArrayList<>();
        // threadId plays no part in the result. userIds must not be null.
        for (String id : userIds) {
            if (getOnlineStatus(id) == 1) {
                online.add(id);
            }
        }
        // Sorts with byLastSeen, so the most recently seen user comes first.
        Collections.sort(online, byLastSeen);
        return online;
    }

    /**
     * Up to four of the chat's participants to show: those doing something in the chat first,
     * then the online ones.
     */
    public Collection<String> getTopParticipantIds(String threadId, Collection<String> participantIds) {
        LinkedHashSet<String> top = new LinkedHashSet<>();
        // First pass: participants whose live action is in this chat, in participantIds order.
        // With a null threadId, none qualify.
        for (String id : participantIds) {
            GlideAction action = getLiveAction(id);
            if (action != null && threadId != null && threadId.equals(action.threadId)) {
                top.add(id);
            }
        }
        // Online users follow, most recently seen first. The LinkedHashSet keeps first-pass ids at
        // the front without repeating them.
        top.addAll(getOnlineUserIds(threadId, participantIds));
        // Actors [a] and online users [b, a, c, d, e] give a, b, c, d; everything after the fourth
        // is dropped.
        ArrayList<String> result = new ArrayList<>(4);
        for (String id : top) {
            if (result.size() >= 4) {
                break;
            }
            result.add(id);
        }
        return result;
    }

    /**
     * The online ones of these users, the conversation's own user first.
     */
    public ArrayList<String> getActiveUsers(String userId, HashSet<String> userIds) {
        ArrayList<String> active = new ArrayList<>(getOnlineUserIds(null, userIds));
        // The given user moves to the front only if online. An offline user is not added.
        if (userId != null && active.remove(userId)) {
            active.add(0, userId);
        }
        return active;
    }

    /**
     * "Online now" for an online user, else when the user was last seen; empty when unknown.
     */
    public String getPresenceText(long lastSeenMs, boolean shortText, String glideId) {
        // Being online wins over any last-seen time.
        if (getOnlineStatus(glideId) == 1) {
            return GlideApplication.appContext.getString(R.string.presence_online_now);
        }
        Long seen = glideId == null ? null : lastSeen.get(glideId);
        // Takes the later of the passed time and the one heard here. Passing 0 when nothing was
        // heard gives empty text.
        long last = Math.max(lastSeenMs, seen == null ? 0 : seen);
        if (last <= 0) {
            return "";
        }
        // A relative span at minute resolution, abbreviated when shortText is set.
        CharSequence when = DateUtils.getRelativeTimeSpanString(last, SystemInfo.getCurrentTime(), DateUtils.MINUTE_IN_MILLIS,
                shortText ? DateUtils.FORMAT_ABBREV_RELATIVE : 0);
        return GlideApplication.appContext.getString(R.string.presence_last_seen, when);
    }

    private final Comparator<String> byLastSeen = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long la = lastSeen.get(a);
            Long lb = lastSeen.get(b);
            long va = la == null ? 0 : la;
            long vb = lb == null ? 0 : lb;
            // Descending order, and ids never seen count as 0 and sort last. Values are compared
            // instead of subtracted, so large epoch ms values cannot overflow the int result.
            return va > vb ? -1 : (va == vb ? 0 : 1);
        }
    };

    // ---- status requests

    /**
     * Asks the presence server for the user's status now; the callback gets the user once it is
     * known.
     */
    public void addStatusCallback(GlideUser user, UserStatusCallback callback) {
        if (user == null || TextUtils.isEmpty(user.getGlideId()) || callback == null) {
            return;
        }
        String glideId = user.getGlideId();
        // One callback list per user. A request is sent on every call, even when callbacks for
        // this user are already waiting.
        List<UserStatusCallback> callbacks = statusCallbacks.get(glideId);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<>();
            statusCallbacks.put(glideId, callbacks);
        }
        callbacks.add(callback);
        UUID requestId = UUID.randomUUID();
        ArrayList<String> ids = new ArrayList<>(1);
        ids.add(glideId);
        pendingStatusRequests.put(requestId, ids);
        // A failed send fails the request at once, so this callback, and any earlier ones waiting
        // for the same user, get null on the main thread.
        if (!GlideWebSocketManager.getInstance().requestAcquaintanceStatus(requestId, ids, SystemInfo.getCurrentTime())) {
            onAcquaintanceStatusFailed(requestId);
        }
    }

    public void handleAcquaintanceSummary(GsdoAcquaintanceSummaryWrapper summary) {
        List<Gsdo.GsdoAcquaintanceStatus> statuses = summary.getAcquaintances();
        HashSet<String> changed = new HashSet<>();
        if (statuses != null) {
            for (Gsdo.GsdoAcquaintanceStatus status : statuses) {
                String userId = status.getUserId();
                if (TextUtils.isEmpty(userId)) {
                    continue;
                }
                // Every reported user updates the maps, whether or not a tracked request asked for
                // it.
                availability.put(userId, status.getAvailable());
                if (status.getLastSeenSec() > 0) {
                    // Seconds become ms: 5 s is stored as 5000.
                    updateLastSeen(userId, status.getLastSeenSec() * 1000L);
                }
                changed.add(userId);
            }
        }
        UUID requestId = summary.getRequestId();
        // An unknown or already answered request id still updates the maps above but calls no
        // callbacks.
        List<String> asked = requestId == null ? null : pendingStatusRequests.remove(requestId);
        if (asked != null) {
            for (String userId : asked) {
                GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
                Long seen = lastSeen.get(userId);
                if (user != null && seen != null) {
                    Long stored = user.getDateLastSeenMs();
                    // The user's stored time only moves forward: stored 9000 and seen 7000 leaves
                    // 9000.
                    if (stored == null || stored < seen) {
                        user.setDateLastSeenMs(seen);
                    }
                }
                // Called even when the user is not in the database, passing null.
                callStatusCallbacks(userId, user);
            }
        }
        if (!changed.isEmpty()) {
            notifyObservers(changed);
        }
    }

    public void onAcquaintanceStatusFailed(UUID requestId) {
        // A null or already removed id does nothing, so a late failure after a summary has
        // answered has no effect.
        List<String> asked = requestId == null ? null : pendingStatusRequests.remove(requestId);
        if (asked != null) {
            for (String userId : asked) {
                callStatusCallbacks(userId, null);
            }
        }
    }

    public void onPresenceRequestFailed(UUID requestId) {
        Utils.log(TAG, "presence request failed: " + requestId, Log.INFO);
        onAcquaintanceStatusFailed(requestId);
    }

    private void callStatusCallbacks(String userId, final GlideUser user) {
        // remove makes each list run only once. A callback added after this goes into a new list
        // and waits for the next answer.
        final List<UserStatusCallback> callbacks = statusCallbacks.remove(userId);
        if (callbacks == null) {
            return;
        }
        GlideApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (UserStatusCallback callback : callbacks) {
                    callback.onUserStatus(user);
                }
            }
        });
    }
}
