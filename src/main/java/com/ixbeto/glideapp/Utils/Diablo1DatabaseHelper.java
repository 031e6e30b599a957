/*
 * Owns the app's single greenDAO session over glide.db and everything stored in it: users,
 * threads, thread membership rows, messages and cached clip files. Server replies and pushes enter
 * through the parse, save and apply methods. These create placeholder users and threads for
 * unknown ids, store the data, and then signal the UI through the current DBUpdatesObserver and a
 * content-resolver change on uri. Change notices are held back while an active sync is set.
 * threadIdCache is dropped together with the session whenever raw SQL or bulk deletes bypass the
 * DAOs, and INCOMPLETE rows are filled later by the requestMissing and fetchMissing methods.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.Pair;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.interfaces.DBUpdatesObserver;
import com.ixbeto.glideapp.managers.ThreadSyncService;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import com.ixbeto.glideapp.model.CachedVideoMessagesFiles;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.UsersThread;
import com.ixbeto.glideapp.model.db.CachedVideoMessagesFilesDao;
import com.ixbeto.glideapp.model.db.DaoMaster;
import com.ixbeto.glideapp.model.db.DaoSession;
import com.ixbeto.glideapp.model.db.GlideMessageDao;
import com.ixbeto.glideapp.model.db.GlideThreadDao;
import com.ixbeto.glideapp.model.db.GlideUserDao;
import com.ixbeto.glideapp.model.db.UsersThreadDao;
import com.ixbeto.protocol.GsdoThreadChangeWrapper;
import com.ixbeto.protocol.GsdoUpdateMessageWrapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main database ("glide.db", greenDAO schema of model/db): users, threads, their members,
 * messages and cached video files, the parsing of the server's sync replies into them, and the
 * change notifications to the UI. Members of a thread are kept in USERS_THREAD rows: threadKey is
 * the thread id, name the member's glide id, active whether the member is still in the thread.
 */
public class Diablo1DatabaseHelper {

    private static final String TAG = "Diablo1DatabaseHelper";

    public static final String DATABASE_NAME = "glide.db";

    /** Generated titles used while the names of a thread's members are not known yet. */
    public static final String PLACEHOLDER_TITLE = "\u2026";
    /**
     * refreshGeneratedTitle uses PLACEHOLDER_TITLE when a thread has no other members, and
     * PLACEHOLDER_TITLE_SECONDARY when it has some but none of them has a first name.
     */
    public static final String PLACEHOLDER_TITLE_SECONDARY = "...";

    /**
     * Status codes that queries compare by their integer value, not the ordinal.
     * requestMissingUsers and requestMissingThreads look for INCOMPLETE, prepareUnsentMessages
     * turns SENDING back into READY_TO_SEND, and multicast videos wait as PENDING_MC.
     */
    public enum Status {
        COMPLETE(1), INCOMPLETE(-2), READY_TO_SEND(2), SENDING(3), LOCAL(4), PENDING_MC(5), PRE_RECORD(6);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Where an incoming message came from. saveIncomingMessage only uses it to skip its log line
     * for GCM_SOURCE, and the sync parsers here pass LP_SYNC_API_SOURCE.
     */
    public enum PushSource {
        GCM_SOURCE, WEB_SOCKET_SYNC_API_SOURCE, LP_SYNC_API_SOURCE
    }

    /** Notifications turned off stay off for 15 years (as "mute indefinitely"). */
    private static final long SILENT_FOR_GOOD_MS = 1000L * 60 * 60 * 24 * 364 * 15;

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built helper.
     */
    private static volatile Diablo1DatabaseHelper instance;

    /**
     * Used directly for raw SQL counts and bulk updates; such writes bypass the entities the
     * session has already loaded.
     */
    private final SQLiteDatabase database;
    private final DaoSession daoSession;
    private final GlideUserDao userDao;
    private final GlideThreadDao threadDao;
    private final GlideMessageDao messageDao;
    private final UsersThreadDao usersThreadDao;
    private final CachedVideoMessagesFilesDao cachedFilesDao;

    /** Threads by thread id, so repeated lookups of one thread skip the database. */
    public final Map<String, GlideThread> threadIdCache = new ConcurrentHashMap<>();

    /** Observers of the thread list are told through this uri. */
    public final Uri uri;

    /**
     * The one observer told about each user, thread and message change; setting another replaces
     * it, and null turns these calls off.
     */
    private DBUpdatesObserver currentListener;
    /**
     * Only whether it is null matters: non-null means a sync is running and notices are held back.
     */
    private Object activeSync;
    /**
     * Records that notifyDataChanged was called while activeSync was set, so that one notice goes
     * out when the sync ends.
     */
    private boolean changedDuringSync;
    /**
     * Lets prepareUnsentMessages do its work once after start.
     */
    private volatile boolean appJustStarted;
    /**
     * Read by getThreads to decide whether the local create-group entry is added.
     */
    private volatile boolean shouldShowGroupTemplate;

    /**
     * Taken from the last system sync and kept when a sync leaves the key out.
     */
    private long inviteCredits;
    /**
     * Guarded by its own monitor; getInviteCreditsMap hands out copies.
     */
    private final SimpleArrayMap<String, Long> inviteCreditsMap = new SimpleArrayMap<>();

    /**
     * One writable database and one session for all DAOs, so every DAO shares the session's entity
     * cache.
     */
    private Diablo1DatabaseHelper(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context, DATABASE_NAME, null);
        database = helper.getWritableDatabase();
        daoSession = new DaoMaster(database).newSession();
        userDao = daoSession.getGlideUserDao();
        threadDao = daoSession.getGlideThreadDao();
        messageDao = daoSession.getGlideMessageDao();
        usersThreadDao = daoSession.getUsersThreadDao();
        cachedFilesDao = daoSession.getCachedVideoMessagesFilesDao();
        uri = Uri.parse("content://" + context.getString(R.string.content_authority) + "/glide");
    }

    /**
     * Built on first use from the application context, so GlideApplication.appContext must be set
     * before that.
     */
    public static Diablo1DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (Diablo1DatabaseHelper.class) {
                if (instance == null) {
                    instance = new Diablo1DatabaseHelper(GlideApplication.appContext);
                }
            }
        }
        return instance;
    }

    /**
     * An empty string when no user is signed in, so equals() calls on it never throw.
     */
    private static String myGlideId() {
        String id = GlideApplication.getMyGlideId();
        return id == null ? "" : id;
    }

    // ------------------------------------------------------------------ change notification

    public void setCurrentListener(DBUpdatesObserver listener) {
        this.currentListener = listener;
    }

    /** While a sync runs, change notices are held back and sent once when it ends. */
    public void setActiveSync(Object sync) {
        // Clearing the sync sends one held-back notice; replacing one sync with another flushes
        // nothing.
        this.activeSync = sync;
        if (sync == null && changedDuringSync) {
            changedDuringSync = false;
            notifyDataChanged();
        }
    }

    public void notifyDataChanged() {
        // During a sync only the flag is set; the ContentResolver notice waits for
        // setActiveSync(null).
        if (activeSync != null) {
            changedDuringSync = true;
            return;
        }
        // Content observers registered on uri are told to reload.
        GlideApplication.appContext.getContentResolver().notifyChange(uri, null);
    }

    private void onUserChanged(GlideUser user) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call can't cause a null dereference.
        DBUpdatesObserver listener = currentListener;
        if (listener != null) {
            listener.onUserUpdated(user);
        }
    }

    private void onThreadChanged(GlideThread thread) {
        // Same single read of the listener as in onUserChanged.
        DBUpdatesObserver listener = currentListener;
        if (listener != null) {
            listener.onThreadUpdated(thread);
        }
    }

    private void onMessageChanged(GlideMessage message) {
        // Same single read of the listener as in onUserChanged.
        DBUpdatesObserver listener = currentListener;
        if (listener != null) {
            listener.onMessageUpdated(message);
        }
    }

    // ------------------------------------------------------------------ users

    private GlideUser findUser(String glideId) {
        if (TextUtils.isEmpty(glideId)) {
            return null;
        }
        // limit(1) keeps unique() from throwing when several rows share a glide id, since
        // greenDAO's unique() fails on more than one result.
        return userDao.queryBuilder().where(GlideUserDao.Properties.GlideId.eq(glideId)).limit(1).unique();
    }

    /** See getUserByGlideId; null only for an empty id. */
    public GlideUser getUser(String glideId) {
        return getUserByGlideId(glideId);
    }

    /**
     * The user with this glide id; an unknown id gets an INCOMPLETE user that the backlog later
     * fetches from the server.
     */
    public GlideUser getUserByGlideId(String glideId) {
        if (TextUtils.isEmpty(glideId)) {
            return null;
        }
        // Locked on userDao so two callers asking for the same unknown id can't both insert a row;
        // saveUser takes the same lock.
        synchronized (userDao) {
            GlideUser user = findUser(glideId);
            if (user == null) {
                user = new GlideUser();
                user.setGlideId(glideId);
                user.resetToDefaults();
                // The placeholder is inserted at once, so even a plain lookup stores a row for any
                // non-empty id.
                userDao.insert(user);
            }
            return user;
        }
    }

    /**
     * getUserById, getContact, getContactById and getUserProfile are plain aliases of
     * getUserByGlideId and create placeholders the same way.
     */
    public GlideUser getUserById(String glideId) {
        return getUserByGlideId(glideId);
    }

    public GlideUser getContact(String glideId) {
        return getUserByGlideId(glideId);
    }

    public GlideUser getContactById(String glideId) {
        return getUserByGlideId(glideId);
    }

    public GlideUser getUserProfile(String glideId) {
        return getUserByGlideId(glideId);
    }

    public ArrayList<GlideUser> getUsersByGlideIds(List<String> glideIds) {
        ArrayList<GlideUser> users = new ArrayList<>(glideIds.size());
        for (String glideId : glideIds) {
            GlideUser user = getUserByGlideId(glideId);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public boolean isKnownUser(String glideId) {
        // Uses findUser, so unlike getUserByGlideId it never creates a row. Only status COMPLETE
        // (1) counts as known; an INCOMPLETE placeholder does not.
        GlideUser user = findUser(glideId);
        return user != null && user.getStatus() != null && user.getStatus() == Status.COMPLETE.getValue();
    }

    public void saveUser(GlideUser user, boolean notify) {
        if (user == null) {
            return;
        }
        // Same lock as getUserByGlideId, so a placeholder insert and this save can't interleave.
        synchronized (userDao) {
            // A user built outside the session has no row key. Taking the stored key for its glide
            // id makes insertOrReplace overwrite that row instead of adding a second one.
            if (user.getUserId() == null) {
                GlideUser stored = findUser(user.getGlideId());
                if (stored != null) {
                    user.setUserId(stored.getUserId());
                }
            }
            userDao.insertOrReplace(user);
        }
        // With notify false nothing is signalled here; parseUser and the sync savers save this way
        // and send one notifyDataChanged after the whole batch.
        if (notify) {
            onUserChanged(user);
            notifyDataChanged();
        }
    }

    public void updateUser(GlideUser user, boolean notify) {
        saveUser(user, notify);
    }

    public void updateUsers(Collection<GlideUser> users) {
        for (GlideUser user : users) {
            saveUser(user, false);
        }
    }

    /** Glide ids of the users who have an account. */
    public HashSet<String> getGlideUserIds() {
        HashSet<String> ids = new HashSet<>();
        // Only rows whose IsRegistered is true count.
        for (GlideUser user : userDao.queryBuilder().where(GlideUserDao.Properties.IsRegistered.eq(true)).list()) {
            ids.add(user.getGlideId());
        }
        return ids;
    }

    public HashSet<String> getUserIds(boolean includeMe) {
        HashSet<String> ids = new HashSet<>();
        String me = myGlideId();
        // A raw query over the glide id column alone, so no entities are built. Empty ids are
        // skipped, and the app user is included only with includeMe.
        Cursor cursor = database.rawQuery("SELECT " + GlideUserDao.Properties.GlideId.columnName + " FROM "
                + GlideUserDao.TABLENAME, null);
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                if (!TextUtils.isEmpty(id) && (includeMe || !id.equals(me))) {
                    ids.add(id);
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /** Users met through discover. */
    public int getDiscoverCardCount() {
        return (int) userDao.queryBuilder()
                .where(GlideUserDao.Properties.IdentifierType.eq(GlideUser.IDENTIFIER_TYPE_DISCOVER)).count();
    }

    public List<GlideUser> getBlockedUsers() {
        List<GlideUser> users = userDao.queryBuilder().where(GlideUserDao.Properties.IsBlocked.eq(true)).list();
        // Sorted by GlideUser's own natural order.
        Collections.sort(users);
        return users;
    }

    public List<GlideUser> getBlockedContacts() {
        return getBlockedUsers();
    }

    public void setUserBlocked(String glideId, boolean blocked) {
        // getUserByGlideId creates a placeholder for an unknown id, so a user can be blocked
        // before its profile is stored.
        GlideUser user = getUserByGlideId(glideId);
        if (user == null) {
            return;
        }
        user.setIsBlocked(blocked);
        // The one-to-one thread that blocking hides and unblocking shows (a thread that came
        // without its users' details left it unset).
        GlideThread thread = getThreadByGlideId(glideId);
        if (thread != null) {
            user.setThreadIdOneToOne(thread.getThreadId());
        }
        // Saved with notify, so the observer and the thread list both hear of it.
        saveUser(user, true);
    }

    /** Friends and favorites that are not blocked, sorted by name. */
    public ArrayList<GlideUser> getFriends() {
        // Relation friend or favorite and not blocked; the app user's own row is removed below,
        // and the result is sorted by GlideUser's natural order.
        List<GlideUser> users = userDao.queryBuilder()
                .where(GlideUserDao.Properties.Relation.in(GlideUser.RELATION_IS_FRIEND, GlideUser.RELATION_IS_FAVORITE),
                        GlideUserDao.Properties.IsBlocked.notEq(true))
                .list();
        ArrayList<GlideUser> friends = new ArrayList<>(users.size());
        String me = myGlideId();
        for (GlideUser user : users) {
            if (!me.equals(user.getGlideId())) {
                friends.add(user);
            }
        }
        Collections.sort(friends);
        return friends;
    }

    /** Friends whose shown name contains every one of the words. */
    public ArrayList<GlideUser> searchFriends(String[] words) {
        ArrayList<GlideUser> result = new ArrayList<>();
        for (GlideUser user : getFriends()) {
            String name = user.getFullName(GlideApplication.appContext).toLowerCase(Locale.getDefault());
            boolean matches = true;
            for (String word : words) {
                // Each word is trimmed, lower-cased in the default locale and must occur in the
                // full name. Empty words are ignored, so an array of empty words returns every
                // friend. E.g. full name "ab cd" matches {"A", " d"} but not {"a", "x"}.
                if (!TextUtils.isEmpty(word) && !name.contains(word.trim().toLowerCase(Locale.getDefault()))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * A user's profile became complete: the titles made from member names can now be built.
     */
    public void onUserProfileComplete(final String glideId) {
        // Posted to the database handler, so the title rebuild runs on that handler's thread after
        // work already queued there.
        GlideApplication.getDatabaseHandler().post(new Runnable() {
            @Override
            public void run() {
                for (String threadId : getThreadIdsOfUser(glideId)) {
                    GlideThread thread = getThread(threadId);
                    // Only threads without a title of their own get a generated one.
                    if (thread != null && !thread.hasTitleSet()) {
                        refreshGeneratedTitle(threadId);
                    }
                }
            }
        });
    }

    /** A user from a JSON user object of the server, stored. */
    public GlideUser parseUser(JSONObject json) {
        if (json == null) {
            return null;
        }
        // optString gives "" for a missing key, so an object without glideId is dropped.
        String glideId = json.optString("glideId");
        if (TextUtils.isEmpty(glideId)) {
            return null;
        }
        // Creates a placeholder for a new id, then fills it from the JSON.
        GlideUser user = getUserByGlideId(glideId);
        user.updateFromJson(json);
        // Relation, blocked and last-seen fields change only when their keys are present, so a
        // partial user object leaves the stored values as they are.
        if (json.has("isRemoved") || json.has("identifierType")) {
            user.updateRelationFromJson(json);
        }
        if (json.has("relation")) {
            user.setRelation(json.optInt("relation"));
        }
        if (json.has("isBlocked")) {
            user.setIsBlocked(json.optBoolean("isBlocked"));
        }
        if (json.has("lastSeenMs")) {
            user.setDateLastSeenMs(json.optLong("lastSeenMs"));
        }
        saveUser(user, false);
        String threadId = json.optString("threadId");
        // A user object that carries a threadId makes both that user and the app user members of
        // the thread; the app user's own object links nothing.
        if (!TextUtils.isEmpty(threadId) && !glideId.equals(myGlideId())) {
            addThreadMember(threadId, glideId);
            addThreadMember(threadId, myGlideId());
        }
        return user;
    }

    /**
     * Entries that are not objects or lack a glideId are skipped.
     */
    private ArrayList<GlideUser> parseUsers(JSONArray users) {
        ArrayList<GlideUser> result = new ArrayList<>();
        if (users == null) {
            return result;
        }
        for (int i = 0; i < users.length(); i++) {
            GlideUser user = parseUser(users.optJSONObject(i));
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    public List<GlideUser> saveUsersFromResponse(long timestamp, JSONArray users) {
        ArrayList<GlideUser> result = parseUsers(users);
        for (GlideUser user : result) {
            // Only raises the last-updated time: a stored 500 with timestamp 800 becomes 800, a
            // stored 900 stays 900.
            if (user.getDateLastUpdatedMs() == null || user.getDateLastUpdatedMs() < timestamp) {
                user.setDateLastUpdatedMs(timestamp);
                saveUser(user, false);
            }
        }
        notifyDataChanged();
        return result;
    }

    public void insertOrUpdateUsers(String appUserGlideId, JSONArray users) {
        for (GlideUser user : parseUsers(users)) {
            // Every parsed user has a non-empty glide id, so equals() can't throw; the entry for
            // the app user becomes GlideApplication's user.
            if (user.getGlideId().equals(appUserGlideId)) {
                GlideApplication.setMyUser(user);
            }
        }
        notifyDataChanged();
    }

    /** The app user's own profile from a login or registration reply ("profile"). */
    public GlideUser insertProfileFromServer(JSONObject response) {
        JSONObject profile = response.optJSONObject("profile");
        // The profile may be wrapped under "profile" or be the reply itself; the phone is read
        // from the same object.
        GlideUser user = parseUser(profile != null ? profile : response);
        if (user != null) {
            String phone = (profile != null ? profile : response).optString("phone");
            if (!TextUtils.isEmpty(phone)) {
                user.setPhoneNumber(phone);
                user.updateIdentifierType(GlideUser.IDENTIFIER_TYPE_PHONE);
                user.setIdentifier(phone);
            }
            // The app user's own row always gets RELATION_NORMAL; its status is then recomputed
            // and the row saved with a notice.
            user.setRelation(GlideUser.RELATION_NORMAL);
            user.updateStatus();
            saveUser(user, true);
        }
        return user;
    }

    /** The app user and the invite credits from the system (me) sync. */
    public void saveSystemSync(JSONObject response) {
        // The profile comes under "profile" or, failing that, under "user"; with neither, only the
        // credits are updated.
        JSONObject profile = response.optJSONObject("profile");
        if (profile == null) {
            profile = response.optJSONObject("user");
        }
        if (profile != null) {
            GlideUser me = parseUser(profile);
            if (me != null) {
                GlideApplication.setMyUser(me);
            }
        }
        // optLong with the current value as default keeps the credits when the key is missing.
        inviteCredits = response.optLong("inviteCredits", inviteCredits);
        JSONObject credits = response.optJSONObject("pendingCredits");
        if (credits != null) {
            synchronized (inviteCreditsMap) {
                // A present "pendingCredits" object replaces the whole map, each key with its
                // number, e.g. {"a":2,"b":0} gives a→2 and b→0. A missing object leaves the map
                // unchanged.
                inviteCreditsMap.clear();
                JSONArray names = credits.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String key = names.optString(i);
                    inviteCreditsMap.put(key, credits.optLong(key));
                }
            }
        }
        notifyDataChanged();
    }

    public long getInviteCredits() {
        return inviteCredits;
    }

    public SimpleArrayMap<String, Long> getInviteCreditsMap() {
        synchronized (inviteCreditsMap) {
            // A copy made under the lock, so callers can iterate it while a sync replaces the map.
            return new SimpleArrayMap<>(inviteCreditsMap);
        }
    }

    /** A page of the friends list ("users"): each user with its relation and one-to-one thread. */
    public void saveContactSync(JSONObject response) {
        JSONArray users = response.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject json = users.optJSONObject(i);
            if (json == null) {
                continue;
            }
            // An entry without glideId yields null here and is skipped.
            GlideUser user = getUserByGlideId(json.optString("glideId"));
            if (user == null) {
                continue;
            }
            user.updateFromJson(json);
            // Unlike parseUser, the relation is applied from every entry.
            user.updateRelationFromJson(json);
            if (json.has("relation")) {
                user.setRelation(json.optInt("relation"));
            }
            saveUser(user, false);
            String threadId = user.getThreadIdOneToOne();
            if (!TextUtils.isEmpty(threadId)) {
                // getThreadById creates the one-to-one thread if it is not stored yet; a thread
                // with no type or TYPE_UNKNOWN is marked one-to-one.
                GlideThread thread = getThreadById(threadId);
                if (TextUtils.isEmpty(thread.getType()) || GlideThread.TYPE_UNKNOWN.equals(thread.getType())) {
                    thread.setType(GlideThread.TYPE_ONE_TO_ONE);
                    updateThread(thread);
                }
                // Both the friend and the app user are made active members.
                addThreadMember(threadId, user.getGlideId());
                addThreadMember(threadId, myGlideId());
            }
        }
        notifyDataChanged();
    }

    /** A page of the block list ("users": glide ids or user objects). */
    public void saveUserBlocklist(JSONObject response) {
        JSONArray users = response.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject json = users.optJSONObject(i);
            // Entries can be user objects or bare id strings; objects are stored first.
            String glideId = json != null ? json.optString("glideId") : users.optString(i);
            if (json != null) {
                parseUser(json);
            }
            // Only listed users are blocked; users missing from the page are left as they are.
            if (!TextUtils.isEmpty(glideId)) {
                setUserBlocked(glideId, true);
            }
        }
    }

    /**
     * Users found for address book identifiers ("users"; each with its "identifier" and
     * "identifierType", and "knowsMe" when it has the app user in its own address book).
     */
    public void saveUserGet(JSONObject response) {
        JSONArray users = response.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject json = users.optJSONObject(i);
            GlideUser user = parseUser(json);
            if (user == null) {
                continue;
            }
            // json is non-null here because parseUser returned a user. For a phone identifier, the
            // number is linked to the user in the contacts database, with knowsMe passed along.
            if (json.optInt("identifierType") == GlideUser.IDENTIFIER_TYPE_PHONE) {
                ContactsDatabaseHelper.getInstance().linkPhoneToUser(json.optString("identifier"), user,
                        json.optBoolean("knowsMe"));
            }
        }
        notifyDataChanged();
    }

    /** The catch-up sync: "users", "threads" and "messages" changed since the last one. */
    public void parseUserSync(JSONObject response) {
        try {
            if (response == null) {
                return;
            }
            // Users first, then threads, then messages, so titles and message previews built in
            // the later steps can already use these users' names.
            parseUsers(response.optJSONArray("users"));
            JSONArray threads = response.optJSONArray("threads");
            for (int i = 0; threads != null && i < threads.length(); i++) {
                parseThread(threads.optJSONObject(i));
            }
            JSONArray messages = response.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                saveIncomingMessage(messages.optJSONObject(i), PushSource.LP_SYNC_API_SOURCE);
            }
            notifyDataChanged();
        } finally {
            // Reset in finally, so a null reply or a parse exception still frees the flag for the
            // next sync.
            GlideRequest.userSyncInProgress.set(false);
        }
    }

    // ------------------------------------------------------------------ threads and members

    public GlideThread getThread(String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return null;
        }
        // The cache is checked first. A thread found in the database is cached, but a miss is not,
        // so an unknown id queries again on every call.
        GlideThread thread = threadIdCache.get(threadId);
        if (thread == null) {
            thread = threadDao.queryBuilder().where(GlideThreadDao.Properties.ThreadId.eq(threadId)).limit(1).unique();
            if (thread != null) {
                threadIdCache.put(threadId, thread);
            }
        }
        return thread;
    }

    public GlideThread getThreadIfExists(String threadId) {
        return getThread(threadId);
    }

    /**
     * The thread with this id; an unknown id gets an INCOMPLETE thread that the next thread sync
     * completes.
     */
    public GlideThread getThreadById(String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return null;
        }
        // Same lock as updateThread, so concurrent calls for one new id insert only one row.
        synchronized (threadDao) {
            GlideThread thread = getThread(threadId);
            if (thread == null) {
                thread = new GlideThread();
                thread.setThreadId(threadId);
                thread.setDefaultValues();
                threadDao.insert(thread);
                threadIdCache.put(threadId, thread);
            }
            return thread;
        }
    }

    public void updateThread(GlideThread thread) {
        if (thread == null || TextUtils.isEmpty(thread.getThreadId())) {
            return;
        }
        synchronized (threadDao) {
            // As in saveUser: a thread built outside the session takes the stored row id, so
            // insertOrReplace overwrites that row.
            if (thread.getThreadRowId() == null) {
                GlideThread stored = getThread(thread.getThreadId());
                if (stored != null && stored != thread) {
                    thread.setThreadRowId(stored.getThreadRowId());
                }
            }
            threadDao.insertOrReplace(thread);
            // The cache now holds this object, so later getThread calls return it even if another
            // instance was cached before.
            threadIdCache.put(thread.getThreadId(), thread);
        }
        // Only the observer is told; sending the list notice is up to the caller.
        onThreadChanged(thread);
    }

    /** Redraws a thread: its avatars and generated title are built again, and the list is told. */
    public void refreshThread(GlideThread thread) {
        if (thread == null) {
            return;
        }
        // Top participants and the participant count are rebuilt from the current member rows; a
        // generated title is built only when the thread has no title of its own.
        thread.resetTopParticipants();
        thread.refreshParticipantCount();
        if (!thread.hasTitleSet()) {
            refreshGeneratedTitle(thread.getThreadId());
        }
        onThreadChanged(thread);
        notifyDataChanged();
    }

    private List<UsersThread> getMemberRows(String threadId) {
        return usersThreadDao.queryBuilder().where(UsersThreadDao.Properties.ThreadKey.eq(threadId)).list();
    }

    private void addThreadMember(String threadId, String glideId) {
        updateThreadMember(threadId, glideId, false);
    }

    /** Adds a member to a thread, or marks it as gone (remove). */
    public void updateThreadMember(String threadId, String glideId, boolean remove) {
        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(glideId)) {
            return;
        }
        synchronized (usersThreadDao) {
            // At most one row per thread and member pair: it is found with limit(1) and inserted
            // only when missing.
            UsersThread row = usersThreadDao.queryBuilder()
                    .where(UsersThreadDao.Properties.ThreadKey.eq(threadId), UsersThreadDao.Properties.Name.eq(glideId))
                    .limit(1).unique();
            // No row and remove: nothing to mark. No row: a new active row is inserted. A row
            // whose active is null or equals remove, i.e. in the other state, is flipped, e.g.
            // active true with remove true becomes false. Otherwise the row is already right, and
            // the method returns without touching the thread.
            if (row == null) {
                if (remove) {
                    return;
                }
                // Arguments: row id (assigned by the insert), member glide id, thread id, active.
                usersThreadDao.insert(new UsersThread(null, glideId, threadId, true));
            } else if (row.getActive() == null || row.getActive() == remove) {
                row.setActive(!remove);
                usersThreadDao.update(row);
            } else {
                return;
            }
        }
        // Only after a real change is the cached thread's top participant list reset, so that it
        // gets rebuilt.
        GlideThread thread = getThread(threadId);
        if (thread != null) {
            thread.resetTopParticipants();
        }
    }

    private HashSet<String> getThreadIdsOfUser(String glideId) {
        HashSet<String> ids = new HashSet<>();
        // Only active membership rows count.
        for (UsersThread row : usersThreadDao.queryBuilder()
                .where(UsersThreadDao.Properties.Name.eq(glideId), UsersThreadDao.Properties.Active.eq(true)).list()) {
            ids.add(row.getThreadKey());
        }
        return ids;
    }

    public HashSet<String> getThreadParticipantIds(String threadId, boolean includeMe) {
        HashSet<String> ids = new HashSet<>();
        if (TextUtils.isEmpty(threadId)) {
            return ids;
        }
        String me = myGlideId();
        for (UsersThread row : getMemberRows(threadId)) {
            // A null active counts as gone.
            if (Boolean.TRUE.equals(row.getActive()) && (includeMe || !me.equals(row.getName()))) {
                ids.add(row.getName());
            }
        }
        return ids;
    }

    /** All members of a thread, the app user among them. */
    public HashSet<GlideUser> getThreadUsers(String threadId) {
        HashSet<GlideUser> users = new HashSet<>();
        // A member without a stored user gets a placeholder row through getUserByGlideId.
        for (String glideId : getThreadParticipantIds(threadId, true)) {
            GlideUser user = getUserByGlideId(glideId);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public HashSet<GlideUser> getThreadParticipants(String threadId) {
        return getThreadUsers(threadId);
    }

    /** The other members of a thread (the app user left out). */
    public HashSet<GlideUser> getUsersForThread(String threadId) {
        HashSet<GlideUser> users = new HashSet<>();
        for (String glideId : getThreadParticipantIds(threadId, false)) {
            GlideUser user = getUserByGlideId(glideId);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public long getThreadParticipantCount(String threadId) {
        return getThreadParticipantIds(threadId, true).size();
    }

    /** The title made from the names of the other members: one name, or first names joined. */
    public void refreshGeneratedTitle(String threadId) {
        GlideThread thread = getThread(threadId);
        if (thread == null) {
            return;
        }
        Context context = GlideApplication.appContext;
        ArrayList<String> names = new ArrayList<>();
        // Names come only from the other members; members with neither a first name nor a local
        // first name are skipped.
        HashSet<String> others = getThreadParticipantIds(threadId, false);
        for (String glideId : others) {
            GlideUser user = findUser(glideId);
            if (user == null || TextUtils.isEmpty(user.getNameFirst()) && TextUtils.isEmpty(user.getLocalNameFirst())) {
                continue;
            }
            // With a single other member the title is that member's full name; with several it is
            // made of first names.
            names.add(others.size() == 1 ? user.getFullName(context) : user.getDisplayFirstName(context));
        }
        // Sorted so the title doesn't depend on set order: members with first names Bo and Al give
        // "Al, Bo".
        Collections.sort(names);
        String title;
        if (names.isEmpty()) {
            // No other members gives PLACEHOLDER_TITLE; other members whose names are all unknown
            // give PLACEHOLDER_TITLE_SECONDARY.
            title = others.isEmpty() ? PLACEHOLDER_TITLE : PLACEHOLDER_TITLE_SECONDARY;
        } else {
            title = TextUtils.join(", ", names);
        }
        // updateGeneratedTitle reports whether the title changed; only then is the thread saved
        // and the observer told.
        if (thread.updateGeneratedTitle(title)) {
            updateThread(thread);
        }
    }

    /** Called when a thread turns COMPLETE. */
    public void onThreadComplete(String threadId) {
        // Only the cached object is touched; a thread that is not in the cache is left alone.
        GlideThread cached = threadIdCache.get(threadId);
        if (cached != null && !cached.isTopParticipantsLoaded()) {
            cached.resetTopParticipants();
        }
    }

    /** The one-to-one thread with this user, or null. */
    public GlideThread getThreadByGlideId(String glideId) {
        // The stored one-to-one thread id is tried first. If it is unset or its thread is not
        // stored, the user's active memberships are searched for a one-to-one thread with exactly
        // one other member.
        GlideUser user = findUser(glideId);
        if (user != null && !TextUtils.isEmpty(user.getThreadIdOneToOne())) {
            GlideThread thread = getThread(user.getThreadIdOneToOne());
            if (thread != null) {
                return thread;
            }
        }
        if (TextUtils.isEmpty(glideId)) {
            return null;
        }
        for (String threadId : getThreadIdsOfUser(glideId)) {
            GlideThread thread = getThread(threadId);
            if (thread != null && thread.isOneToOne() && getThreadParticipantIds(threadId, false).size() == 1) {
                return thread;
            }
        }
        return null;
    }

    public GlideThread getOneToOneThreadByGlideId(String glideId) {
        return getThreadByGlideId(glideId);
    }

    public GlideThread getThreadByUser(String glideId) {
        return getThreadByGlideId(glideId);
    }

    /** The group thread whose other members are exactly these users, or null. */
    public GlideThread getThreadByGlideIds(List<String> glideIds) {
        // The app user is removed from the wanted set, so including it or not gives the same
        // result; if nobody is left, null is returned.
        HashSet<String> wanted = new HashSet<>(glideIds);
        wanted.remove(myGlideId());
        if (wanted.isEmpty()) {
            return null;
        }
        // Any thread holding all wanted members also holds this one, so searching its threads is
        // enough. A match needs TYPE_GROUP and the same set of other members: wanted {a,b} matches
        // others {a,b} but not {a,b,c}.
        String first = wanted.iterator().next();
        for (String threadId : getThreadIdsOfUser(first)) {
            GlideThread thread = getThread(threadId);
            if (thread != null && GlideThread.TYPE_GROUP.equals(thread.getType())
                    && getThreadParticipantIds(threadId, false).equals(wanted)) {
                return thread;
            }
        }
        return null;
    }

    public void setThreadBlocked(String threadId, boolean blocked) {
        GlideThread thread = getThread(threadId);
        if (thread == null) {
            return;
        }
        // The hidden flag is only set on the object here; setThreadNotifications then saves the
        // whole thread, hidden flag included.
        thread.setHidden(blocked);
        setThreadNotifications(threadId, !blocked);
        notifyDataChanged();
    }

    public GlideThread setThreadHidden(String threadId, boolean hidden) {
        // getThreadById creates the thread for an unknown id, so the result is null only for an
        // empty id.
        GlideThread thread = getThreadById(threadId);
        if (thread != null) {
            thread.setHidden(hidden);
            updateThread(thread);
        }
        return thread;
    }

    /**
     * Turns the notifications of a thread on or off. Off is stored as silent for good (the thread
     * table keeps the notification state through the silent-until time).
     */
    public void setThreadNotifications(String threadId, boolean enabled) {
        GlideThread thread = getThread(threadId);
        if (thread == null) {
            return;
        }
        thread.setNotificationsEnabled(enabled);
        // Off stores now plus SILENT_FOR_GOOD_MS, which is 471,744,000,000 ms (364 × 15 days); the
        // 1000L keeps that product in long arithmetic, where int would overflow.
        thread.setDateSilentUntilMs(enabled ? 0L : SystemInfo.getCurrentTime() + SILENT_FOR_GOOD_MS);
        updateThread(thread);
    }

    public void setThreadSilencedUntil(GlideThread thread, long silencedUntilMs) {
        thread.setDateSilentUntilMs(silencedUntilMs);
        updateThread(thread);
    }

    public void setHideBeforeMs(String threadId, long hideBeforeMs) {
        GlideThread thread = getThread(threadId);
        if (thread == null) {
            return;
        }
        // getUnreadCount ignores messages created at or before this time.
        thread.setDateLastClearedAllMessagesMs(hideBeforeMs);
        updateThread(thread);
        notifyDataChanged();
    }

    /** Deletes the messages of a thread; the thread stays. */
    public void clearThreadData(String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return;
        }
        // A bulk delete leaves already loaded messages in the session's identity scope, so the
        // session and threadIdCache are cleared and later reads come from the database.
        messageDao.queryBuilder().where(GlideMessageDao.Properties.ThreadIdOfParent.eq(threadId)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
        daoSession.clear();
        threadIdCache.clear();
        // The thread is read again after the clear, and its list preview is emptied.
        GlideThread thread = getThread(threadId);
        if (thread != null) {
            thread.lastMessage = null;
            thread.setLastMessageText("");
            thread.setDateLastMessageMs(0L);
            updateThread(thread);
        }
        notifyDataChanged();
    }

    /** A thread with messages is shown in the list. */
    public void setThreadHasMessages(String threadId, boolean hasMessages) {
        GlideThread thread = getThreadById(threadId);
        if (thread == null) {
            return;
        }
        // Only true unhides the thread and moves it to the top with the current time; false just
        // saves and notifies.
        if (hasMessages) {
            thread.setHidden(false);
            thread.setDateLastMessageMs(SystemInfo.getCurrentTime());
            thread.setDateSortByMs(SystemInfo.getCurrentTime());
        }
        updateThread(thread);
        notifyDataChanged();
    }

    public void updateThreadTitle(GlideThread thread, String title, GlideUser newOwner, GlideUser oldOwner) {
        // An empty title keeps the current one. A new owner becomes the invitor, and the app user
        // is admin only if it is that owner.
        if (!TextUtils.isEmpty(title)) {
            thread.setTitle(title);
            thread.setDateLastTitleChangeMs(SystemInfo.getCurrentTime());
        }
        if (newOwner != null) {
            thread.setGlideIdOfInvitor(newOwner.getGlideId());
            thread.setAdmin(newOwner.getGlideId().equals(myGlideId()));
        }
        updateThread(thread);
        notifyDataChanged();
    }

    /** The old owner handed the thread over and left it. */
    public void replaceThreadOwner(String threadId, String oldOwner) {
        // The old owner leaves the member list; the invitor is cleared only when it still names
        // the old owner.
        updateThreadMember(threadId, oldOwner, true);
        GlideThread thread = getThread(threadId);
        if (thread != null && oldOwner.equals(thread.getGlideIdOfInvitor())) {
            thread.setGlideIdOfInvitor("");
            updateThread(thread);
        }
    }

    /** Pending (not yet accepted) chats: false; other threads: null. */
    public Boolean isThreadAccepted(String threadId) {
        GlideThread thread = getThread(threadId);
        // Never returns TRUE: a thread with the pending tag gives FALSE, and any other or unknown
        // thread gives null.
        if (thread == null || !thread.hasPendingTag()) {
            return null;
        }
        return Boolean.FALSE;
    }

    /** Pending chats the user dismissed are hidden. */
    public void clearPendingChats() {
        for (GlideThread thread : threadDao.queryBuilder().where(GlideThreadDao.Properties.Tag.eq(GlideThread.TAG_PENDING)).list()) {
            thread.setHidden(true);
            updateThread(thread);
        }
        notifyDataChanged();
    }

    public void setShouldShowGroupTemplate(boolean shouldShowGroupTemplate) {
        this.shouldShowGroupTemplate = shouldShowGroupTemplate;
    }

    /**
     * Shown threads of the given status, most recent first. withTemplates adds the local "create
     * group" thread while the group template is to be shown.
     */
    public ArrayList<GlideThread> getThreads(int limit, int status, boolean withTemplates) {
        ArrayList<GlideThread> threads = new ArrayList<>();
        // The local create-group entry comes first and is never stored.
        if (withTemplates && shouldShowGroupTemplate) {
            threads.add(GlideThread.newCreateGroupThread());
        }
        // Hidden threads are left out and the newest sort time comes first; a limit of zero or
        // less reads all threads.
        QueryBuilder<GlideThread> qb = threadDao.queryBuilder()
                .where(GlideThreadDao.Properties.IsHidden.notEq(true), GlideThreadDao.Properties.Status.eq(status))
                .orderDesc(GlideThreadDao.Properties.DateSortByMs);
        if (limit > 0) {
            qb.limit(limit);
        }
        threads.addAll(qb.list());
        return threads;
    }

    /** Threads with unread messages, most recent first. */
    public List<GlideThread> getUpdatedThreads() {
        ArrayList<GlideThread> threads = new ArrayList<>();
        // Runs one count query per complete thread.
        for (GlideThread thread : getThreads(0, Status.COMPLETE.getValue(), false)) {
            if (getUnreadCount(thread.getThreadId()) > 0) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** The one-to-one threads of these users. */
    public List<GlideThread> getThreadsForUsers(Set<String> glideIds) {
        ArrayList<GlideThread> threads = new ArrayList<>();
        for (String glideId : glideIds) {
            GlideThread thread = getThreadByGlideId(glideId);
            // contains keeps a thread only once when several users map to it.
            if (thread != null && !threads.contains(thread)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Every shown thread any of these users is a member of. */
    public List<GlideThread> getThreadsForPresenceUsers(Set<String> glideIds) {
        ArrayList<GlideThread> threads = new ArrayList<>();
        HashSet<String> threadIds = new HashSet<>();
        for (String glideId : glideIds) {
            threadIds.addAll(getThreadIdsOfUser(glideId));
        }
        for (String threadId : threadIds) {
            GlideThread thread = getThread(threadId);
            // A null hidden flag counts as shown.
            if (thread != null && !Boolean.TRUE.equals(thread.getHidden())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Threads of the given status whose title, or the name or phone of a member, contains every
     * term.
     */
    public ArrayList<GlideThread> searchThreads(String[] terms, int status, Comparator<GlideThread> comparator) {
        ArrayList<GlideThread> result = new ArrayList<>();
        Context context = GlideApplication.appContext;
        for (GlideThread thread : getThreads(0, status, false)) {
            // The searched text holds the display title plus every member's full name and phone
            // number, lower-cased in the default locale; each non-empty term must occur in it.
            StringBuilder text = new StringBuilder(thread.getDisplayTitle()).append(' ');
            for (GlideUser user : getThreadUsers(thread.getThreadId())) {
                text.append(user.getFullName(context)).append(' ').append(user.getPhoneNumber()).append(' ');
            }
            String haystack = text.toString().toLowerCase(Locale.getDefault());
            boolean matches = true;
            for (String term : terms) {
                if (!TextUtils.isEmpty(term) && !haystack.contains(term.toLowerCase(Locale.getDefault()))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(thread);
            }
        }
        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        return result;
    }

    /** A JSON thread of the server, stored with its "users" (glide ids or user objects). */
    private GlideThread parseThread(JSONObject json) {
        if (json == null || TextUtils.isEmpty(json.optString("threadId"))) {
            return null;
        }
        String threadId = json.optString("threadId");
        // getThreadById creates the row for a new id. updateFromJson fills the common fields, and
        // each optional flag below changes only when its key is present.
        GlideThread thread = getThreadById(threadId);
        thread.updateFromJson(json);
        if (json.has("isNotificationsEnabled")) {
            thread.setNotificationsEnabled(json.optBoolean("isNotificationsEnabled"));
        }
        if (json.has("isAdmin")) {
            thread.setAdmin(json.optBoolean("isAdmin"));
        }
        if (json.has("syncToken")) {
            thread.setSyncToken(json.optString("syncToken"));
        }
        // When "users" is present, the member list is replaced: listed ids become active and any
        // active member not listed is marked gone. E.g. stored {me, a, b} with users [me, a]
        // leaves b inactive. Without "users", membership is untouched.
        JSONArray users = json.optJSONArray("users");
        if (users != null) {
            HashSet<String> members = new HashSet<>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject userJson = users.optJSONObject(i);
                String glideId = userJson != null ? userJson.optString("glideId") : users.optString(i);
                if (userJson != null) {
                    parseUser(userJson);
                }
                if (!TextUtils.isEmpty(glideId)) {
                    members.add(glideId);
                    addThreadMember(threadId, glideId);
                }
            }
            for (String old : getThreadParticipantIds(threadId, true)) {
                if (!members.contains(old)) {
                    updateThreadMember(threadId, old, true);
                }
            }
            // In a one-to-one thread, every other member without a one-to-one thread yet gets this
            // one, which getThreadByGlideId then finds directly.
            if (thread.isOneToOne()) {
                for (String glideId : members) {
                    GlideUser user = findUser(glideId);
                    if (user != null && !glideId.equals(myGlideId()) && TextUtils.isEmpty(user.getThreadIdOneToOne())) {
                        user.setThreadIdOneToOne(threadId);
                        saveUser(user, false);
                    }
                }
            }
        }
        // Saved first, so refreshGeneratedTitle works on the updated thread and its new members.
        updateThread(thread);
        if (!thread.hasTitleSet()) {
            refreshGeneratedTitle(threadId);
        }
        return thread;
    }

    /** A thread sync page: its "threads", stored. */
    public List<GlideThread> parseThreadSyncResponse(JSONObject response) {
        ArrayList<GlideThread> threads = new ArrayList<>();
        JSONArray array = response.optJSONArray("threads");
        for (int i = 0; array != null && i < array.length(); i++) {
            GlideThread thread = parseThread(array.optJSONObject(i));
            if (thread != null) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Thread sync pages send no notice themselves; this sends a single notice after all pages.
     */
    public void onThreadSyncFinished() {
        notifyDataChanged();
    }

    /** A thread invitation push: the thread under "thread", or the push itself. */
    public GlideThread insertThreadFromPush(JSONObject push) {
        // A push either wraps the thread under "thread" or is the thread object itself.
        JSONObject json = push.optJSONObject("thread");
        if (json == null) {
            json = push;
        }
        GlideThread thread = parseThread(json);
        if (thread != null) {
            String invitor = push.optString("invitorId");
            // The invitor is set, and made a member, only when the thread has none. The app user
            // is always made a member and the thread is unhidden.
            if (!TextUtils.isEmpty(invitor) && TextUtils.isEmpty(thread.getGlideIdOfInvitor())) {
                thread.setGlideIdOfInvitor(invitor);
                addThreadMember(thread.getThreadId(), invitor);
            }
            addThreadMember(thread.getThreadId(), myGlideId());
            thread.setHidden(false);
            updateThread(thread);
            notifyDataChanged();
        }
        return thread;
    }

    public GlideThread applyThreadChange(GsdoThreadChangeWrapper change) {
        String threadId = change.getThreadId();
        if (TextUtils.isEmpty(threadId)) {
            return null;
        }
        GlideThread thread = getThreadById(threadId);
        thread.applyServerChange(change);
        // Users named in the change and the creator are added as members; nobody is ever marked as
        // gone here.
        ArrayList<String> users = change.getUsers();
        if (users != null) {
            for (String glideId : users) {
                addThreadMember(threadId, glideId);
            }
        }
        String creator = change.getCreatorId();
        if (!TextUtils.isEmpty(creator)) {
            addThreadMember(threadId, creator);
        }
        updateThread(thread);
        if (!thread.hasTitleSet()) {
            refreshGeneratedTitle(threadId);
        }
        notifyDataChanged();
        return thread;
    }

    /**
     * The reply of a thread create or rename request: the "thread" and its "messages" are
     * stored; a rename sent in the request (newName) is kept as a name message.
     */
    public void handleThreadSync(GlideRequest request, JSONObject response, GlideThread knownThread,
                                 List<GlideMessage> savedMessages) {
        // The thread comes from the reply's "thread" object if present, else knownThread, else a
        // thread created for the reply's "threadId"; with none of these, nothing is stored.
        GlideThread thread = knownThread;
        JSONObject threadJson = response.optJSONObject("thread");
        if (threadJson != null) {
            thread = parseThread(threadJson);
        }
        String threadId = response.optString("threadId", thread != null ? thread.getThreadId() : "");
        if (thread == null && !TextUtils.isEmpty(threadId)) {
            thread = getThreadById(threadId);
        }
        if (thread == null) {
            return;
        }
        addThreadMember(thread.getThreadId(), myGlideId());
        // Messages in the reply are stored like sync messages and collected in savedMessages when
        // that list is given.
        JSONArray messages = response.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            GlideMessage message = saveIncomingMessage(messages.optJSONObject(i), PushSource.LP_SYNC_API_SOURCE);
            if (message != null && savedMessages != null) {
                savedMessages.add(message);
            }
        }
        JSONObject post = request != null ? request.getPostJson() : null;
        JSONArray phones = post != null ? post.optJSONArray("phones") : null;
        // The post body of the request tells which number was asked for; only a one-to-one thread
        // requested for exactly one number is linked to it.
        if (thread.isOneToOne() && phones != null && phones.length() == 1) {
            // the one-to-one thread made for a number: the user the server made for it is that number's contact
            for (String glideId : getThreadParticipantIds(thread.getThreadId(), false)) {
                ContactsDatabaseHelper.getInstance().linkPhoneToUser(phones.optString(0), getUserByGlideId(glideId), false);
            }
        }
        if (post != null && post.has("newName")) {
            String newName = post.optString("newName");
            GlideMessage nameMessage = new GlideMessage();
            String messageId = response.optString("messageId");
            // The reply's messageId is used when given, else a random id, so the name message
            // always has a key of its own.
            nameMessage.setMessageId(TextUtils.isEmpty(messageId) ? UUID.randomUUID().toString() : messageId);
            nameMessage.setType("name");
            nameMessage.setContent(newName);
            nameMessage.setGlideIdOfAuthor(post.optString("senderId", myGlideId()));
            nameMessage.setThreadIdOfParent(thread.getThreadId());
            nameMessage.setParentThreadType(thread.getType());
            nameMessage.setDateCreatedMs(SystemInfo.getCurrentTime());
            // Stored as read and complete, so it doesn't count as unread.
            nameMessage.setReadStatus(1);
            nameMessage.setStatus(Status.COMPLETE);
            updateMessage(nameMessage);
            if (savedMessages != null) {
                savedMessages.add(nameMessage);
            }
            // An empty newName still produces a name message but leaves the title as it was.
            if (!TextUtils.isEmpty(newName)) {
                thread.setTitle(newName);
                thread.setDateLastTitleChangeMs(SystemInfo.getCurrentTime());
            }
        }
        updateThread(thread);
        notifyDataChanged();
    }

    // ------------------------------------------------------------------ facts about a contact

    private List<GlideMessage> getMessagesWithUser(String glideId) {
        GlideThread thread = getThreadByGlideId(glideId);
        if (thread == null) {
            return new ArrayList<>();
        }
        return messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.ThreadIdOfParent.eq(thread.getThreadId()))
                .orderAsc(GlideMessageDao.Properties.DateCreatedMs).list();
    }

    /** 1 for the user the app user exchanged most messages with, 2 for the next...; 0 if none. */
    public long getFrequencyRank(String glideId) {
        GlideThread thread = getThreadByGlideId(glideId);
        if (thread == null) {
            return 0;
        }
        // Counts messages per thread across the whole table, largest first, and ranks only
        // one-to-one threads. E.g. a group with 50, one-to-one A with 30 and one-to-one B with 10:
        // B's user ranks 2. Equal counts come back in no set order.
        Cursor cursor = database.rawQuery("SELECT " + GlideMessageDao.Properties.ThreadIdOfParent.columnName
                + ", COUNT(*) AS C FROM " + GlideMessageDao.TABLENAME + " GROUP BY "
                + GlideMessageDao.Properties.ThreadIdOfParent.columnName + " ORDER BY C DESC", null);
        try {
            long rank = 0;
            while (cursor.moveToNext()) {
                GlideThread other = getThread(cursor.getString(0));
                if (other == null || !other.isOneToOne()) {
                    continue;
                }
                rank++;
                if (thread.getThreadId().equals(cursor.getString(0))) {
                    return rank;
                }
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /** The day of the week (Calendar.SUNDAY...) most messages with this user were sent on; -1. */
    public int getWeekdayIndex(String glideId) {
        // DAY_OF_WEEK runs from 1 (SUNDAY) to 7, so index 0 stays unused. Only a strictly higher
        // count moves best, so on a tie the day that reached the top count first wins: Mon, Tue,
        // Tue, Mon gives Tuesday. Days follow the default time zone.
        int[] counts = new int[8];
        Calendar calendar = Calendar.getInstance();
        int best = -1;
        for (GlideMessage message : getMessagesWithUser(glideId)) {
            calendar.setTimeInMillis(message.getTimestamp());
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            counts[day]++;
            if (best == -1 || counts[day] > counts[best]) {
                best = day;
            }
        }
        return best;
    }

    /** The text of a random text message from this user, or null. */
    public String getRandomMessage(String glideId) {
        ArrayList<String> texts = new ArrayList<>();
        for (GlideMessage message : getMessagesWithUser(glideId)) {
            // Only text messages authored by this user and having content count; one of them is
            // picked with Utils.random.
            if (message.isTextMessage() && glideId.equals(message.getSenderId()) && !TextUtils.isEmpty(message.getContent())) {
                texts.add(message.getContent());
            }
        }
        return texts.isEmpty() ? null : texts.get(Utils.random.nextInt(texts.size()));
    }

    /** The thread with this user (or the given one), and the times of the first and last message. */
    public Pair<GlideThread, Pair<Long, Long>> getThreadWithTimestamps(String glideId, String threadId) {
        GlideThread thread = getThread(threadId);
        if (thread == null) {
            thread = getThreadByGlideId(glideId);
        }
        // When no thread is found, an unsaved default thread is returned with times (0, 0).
        if (thread == null) {
            thread = new GlideThread();
            thread.setDefaultValues();
            return new Pair<>(thread, new Pair<>(0L, 0L));
        }
        List<GlideMessage> messages = messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.ThreadIdOfParent.eq(thread.getThreadId()))
                .orderAsc(GlideMessageDao.Properties.DateCreatedMs).list();
        long first = messages.isEmpty() ? 0L : messages.get(0).getTimestamp();
        long last = messages.isEmpty() ? 0L : messages.get(messages.size() - 1).getTimestamp();
        return new Pair<>(thread, new Pair<>(first, last));
    }

    // ------------------------------------------------------------------ messages

    public GlideMessage getMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return null;
        }
        return messageDao.queryBuilder().where(GlideMessageDao.Properties.MessageId.eq(messageId)).limit(1).unique();
    }

    public GlideMessage getMessageById(String messageId) {
        return getMessage(messageId);
    }

    public void refreshMessage(GlideMessage message) {
        // Only an entity that has a row key can be reloaded from the database.
        if (message.getId() != null) {
            messageDao.refresh(message);
        }
    }

    public void updateMessage(GlideMessage message) {
        if (message == null) {
            return;
        }
        synchronized (messageDao) {
            // Matched by messageId, as saveUser matches glide ids, so insertOrReplace overwrites
            // the stored row.
            if (message.getId() == null) {
                GlideMessage stored = getMessage(message.getMessageId());
                if (stored != null) {
                    message.setId(stored.getId());
                }
            }
            messageDao.insertOrReplace(message);
        }
        onMessageChanged(message);
    }

    public void updateMessages(List<GlideMessage> messages) {
        for (GlideMessage message : messages) {
            updateMessage(message);
        }
    }

    public void removeMessage(String messageId) {
        GlideMessage message = getMessage(messageId);
        if (message != null) {
            messageDao.delete(message);
        }
    }

    public void deleteMessageByRowId(Long rowId) {
        if (rowId != null) {
            messageDao.deleteByKey(rowId);
        }
    }

    /** Keeps the last message of a thread on it, for the thread list. */
    private void onNewMessage(GlideMessage message) {
        // getThreadById creates the thread for an unknown id; a message without a thread id ends
        // here.
        GlideThread thread = getThreadById(message.getThreadId());
        if (thread == null) {
            return;
        }
        // The thread's type is copied onto the message when the message has none and the type is
        // known.
        if (TextUtils.isEmpty(message.getParentThreadType()) && !GlideThread.TYPE_UNKNOWN.equals(thread.getType())) {
            message.setParentThreadType(thread.getType());
        }
        // The sender becomes an active member of the thread.
        addThreadMember(thread.getThreadId(), message.getSenderId());
        Long last = thread.getDateLastMessageMs();
        // Only a message at least as new as the last shown one replaces the list preview: with
        // last 900, a message at 800 leaves it and one at 900 replaces it.
        if (last == null || message.getTimestamp() >= last) {
            thread.setDateLastMessageMs(message.getTimestamp());
            thread.setDateSortByMs(message.getTimestamp());
            // Non-text messages show their type instead of their content.
            thread.setLastMessageText(message.isTextMessage() ? message.getContent() : message.getMessageType());
            GlideUser sender = findUser(message.getSenderId());
            thread.setLastSenderName(sender == null ? "" : sender.getDisplayFirstName(GlideApplication.appContext));
            thread.setHidden(false);
            thread.lastMessage = message;
        }
        // Saved even when the preview did not change.
        updateThread(thread);
    }

    /**
     * A message of the server (JSON as in GlideMessage.updateFromJson), stored. Returns it when it
     * is new or changed, null when it was known already or is not a message.
     */
    public GlideMessage saveIncomingMessage(JSONObject json, PushSource source) {
        if (json == null || TextUtils.isEmpty(json.optString("messageId"))) {
            return null;
        }
        GlideMessage message;
        boolean isNew;
        // Lookup, creation and saving run under messageDao's lock, so one messageId arriving twice
        // at the same time can't create two rows; updateMessage takes the same lock again, which
        // Java monitors allow.
        synchronized (messageDao) {
            message = getMessage(json.optString("messageId"));
            isNew = message == null;
            if (isNew) {
                message = new GlideMessage();
                // New messages start unread (-1), which getUnreadCount counts, and are marked for
                // indexing.
                message.setReadStatus(-1);
                message.setHiddenType(GlideMessage.HIDDEN_TYPE_NONE);
                message.setNeedsIndexing(true);
            }
            boolean changed = message.updateFromJson(json);
            // A known message that updateFromJson left unchanged returns null, with no save and no
            // notice.
            if (!isNew && !changed) {
                return null;
            }
            // Outgoing messages are complete, with their read status taken from the seen state but
            // at least 0. Incoming messages that are not complete yet take the seen state as
            // status, with any negative state stored as -1.
            if (message.isOutgoing()) {
                message.setStatus(Status.COMPLETE);
                message.setReadStatus(Math.max(0, message.getSeenState()));
            } else if (message.getStatus() == null || message.getStatus() != Status.COMPLETE.getValue()) {
                message.setStatus(message.getSeenState() < 0 ? -1 : message.getSeenState());
            }
            // Media defaults to FLIX_STATUS_STORED and other messages to 0, only when no flix
            // status is set.
            if (message.getFlixStatus() == null) {
                message.setFlixStatus(message.isMedia() ? GlideMessage.FLIX_STATUS_STORED : 0);
            }
            updateMessage(message);
        }
        // The thread preview is updated outside the lock.
        onNewMessage(message);
        // New messages from sources other than GCM_SOURCE are logged.
        if (isNew && source != PushSource.GCM_SOURCE) {
            Utils.log(TAG, "saveIncomingMessage() from " + source + ": " + message.getMessageId(), 0);
        }
        notifyDataChanged();
        return message;
    }

    /** A message push: the message under "message" (object or JSON text), or the push itself. */
    public GlideMessage insertMessageFromPush(JSONObject push, PushSource source) {
        // The message can be an object under "message", JSON text under "message" (unparsable text
        // is ignored), or the push itself.
        JSONObject json = push.optJSONObject("message");
        if (json == null && !TextUtils.isEmpty(push.optString("message"))) {
            try {
                json = new JSONObject(push.optString("message"));
            } catch (JSONException e) {
                json = null;
            }
        }
        if (json == null) {
            json = push;
        }
        try {
            // threadId and senderId missing from the message are copied from the push.
            if (!json.has("threadId") && push.has("threadId")) {
                json.put("threadId", push.optString("threadId"));
            }
            if (!json.has("senderId") && push.has("senderId")) {
                json.put("senderId", push.optString("senderId"));
            }
        } catch (JSONException e) {
            Utils.log(TAG, Log.getStackTraceString(e), 5);
        }
        return saveIncomingMessage(json, source);
    }

    /**
     * A change to a message from the server. Actions: 1 read by its recipient, 2 media deleted,
     * 3 media stored, 4 media archived, 5 media restored; a video token replaces the media token.
     */
    public void applyUpdateMessage(GsdoUpdateMessageWrapper update) {
        GlideMessage message = getMessage(update.getMessageId());
        if (message == null) {
            return;
        }
        // 1 marks the message read, 2 hides it as deleted, 3 and 4 set the flix status, and 5 sets
        // the expiration time to now; other actions only update the token and the date.
        switch (update.getAction()) {
            case 1:
                message.setReadStatus(1);
                break;
            case 2:
                message.setHiddenType(GlideMessage.HIDDEN_TYPE_DELETED);
                break;
            case 3:
                message.setFlixStatus(GlideMessage.FLIX_STATUS_STORED);
                break;
            case 4:
                message.setFlixStatus(GlideMessage.FLIX_STATUS_ARCHIVED);
                break;
            case 5:
                message.setExpirationTime(SystemInfo.getCurrentTime());
                break;
            default:
                break;
        }
        String token = update.getVideoToken();
        if (!TextUtils.isEmpty(token)) {
            message.setVideoToken(token);
        }
        message.setDateUpdatedMs(SystemInfo.getCurrentTime());
        updateMessage(message);
        notifyDataChanged();
    }

    public GlideMessage getLastMessage(String threadId) {
        // The newest message by creation time, or null for a thread without messages.
        List<GlideMessage> messages = messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.ThreadIdOfParent.eq(threadId))
                .orderDesc(GlideMessageDao.Properties.DateCreatedMs).limit(1).list();
        return messages.isEmpty() ? null : messages.get(0);
    }

    public String getLastMessageId(GlideThread thread) {
        GlideMessage message = thread == null ? null : getLastMessage(thread.getThreadId());
        return message == null ? null : message.getMessageId();
    }

    /** Unread messages of others in a thread, after its last clear. */
    public Integer getUnreadCount(String threadId) {
        GlideThread thread = getThread(threadId);
        // Messages created at or before the last clear are not counted: with cleared 1000, a
        // message at 1000 is skipped and one at 1001 counts. Only unread (read status below 0)
        // messages by others count, and an unknown thread uses 0 as its clear time.
        long clearedMs = thread == null || thread.getDateLastClearedAllMessagesMs() == null ? 0L
                : thread.getDateLastClearedAllMessagesMs();
        long count = messageDao.queryBuilder().where(GlideMessageDao.Properties.ThreadIdOfParent.eq(threadId),
                GlideMessageDao.Properties.ReadStatus.lt(0),
                GlideMessageDao.Properties.GlideIdOfAuthor.notEq(myGlideId()),
                GlideMessageDao.Properties.DateCreatedMs.gt(clearedMs)).count();
        return (int) count;
    }

    /** The newest messages of a thread after the given time, newest first. */
    public List<GlideMessage> getMessages(String threadId, int limit, long afterMs) {
        // Only messages created strictly after afterMs, newest first.
        return messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.ThreadIdOfParent.eq(threadId),
                        GlideMessageDao.Properties.DateCreatedMs.gt(afterMs))
                .orderDesc(GlideMessageDao.Properties.DateCreatedMs).limit(limit).list();
    }

    private List<GlideMessage> queryMessages(String threadId, long fromMs, boolean fromIncluded, long toMs, int limit,
                                             boolean ascending, boolean unreadOnly) {
        // fromIncluded chooses >= or > for the lower bound; the upper bound is always exclusive.
        QueryBuilder<GlideMessage> qb = messageDao.queryBuilder().where(
                GlideMessageDao.Properties.ThreadIdOfParent.eq(threadId),
                fromIncluded ? GlideMessageDao.Properties.DateCreatedMs.ge(fromMs)
                        : GlideMessageDao.Properties.DateCreatedMs.gt(fromMs),
                GlideMessageDao.Properties.DateCreatedMs.lt(toMs));
        if (unreadOnly) {
            qb.where(GlideMessageDao.Properties.ReadStatus.lt(0));
        }
        if (ascending) {
            qb.orderAsc(GlideMessageDao.Properties.DateCreatedMs);
        } else {
            qb.orderDesc(GlideMessageDao.Properties.DateCreatedMs);
        }
        // A limit of zero or less, or Integer.MAX_VALUE, means all rows.
        if (limit > 0 && limit < Integer.MAX_VALUE) {
            qb.limit(limit);
        }
        return qb.list();
    }

    /** Messages of a thread created in [fromMs, toMs). */
    public List<GlideMessage> queryMessages(String threadId, long fromMs, long toMs, int limit, boolean ascending,
                                            boolean unreadOnly) {
        return queryMessages(threadId, fromMs, true, toMs, limit, ascending, unreadOnly);
    }

    /** Messages of a thread created after afterMs and before toMs. */
    public List<GlideMessage> queryMessagesAfter(String threadId, long afterMs, long toMs, int limit, boolean ascending,
                                                 boolean unreadOnly) {
        return queryMessages(threadId, afterMs, false, toMs, limit, ascending, unreadOnly);
    }

    /** Sets how far a message was seen: status and read status (see GlideMessage). */
    public boolean setMessageStatus(GlideMessage message, int status) {
        if (message == null) {
            return false;
        }
        // The seen state only grows: seen 1 with status 2 updates, while status 1 or 0 changes
        // nothing and returns false.
        boolean changed = message.getSeenState() < status;
        if (changed) {
            message.setReadStatus(status);
            // Outgoing messages keep their own status; only their read status follows.
            if (!message.isOutgoing()) {
                message.setStatus(status);
            }
            updateMessage(message);
            if (message.getThreadId() != null) {
                // The thread's cached unread count is refreshed after the change.
                GlideApplication.cacheUnreadCount(message.getThreadId(), getUnreadCount(message.getThreadId()));
            }
        }
        return changed;
    }

    public boolean setMessageStatus(String messageId, int status) {
        return setMessageStatus(getMessage(messageId), status);
    }

    /** Sets how a message is hidden (GlideMessage.HIDDEN_TYPE_...). */
    public void setMessageState(GlideMessage message, int hiddenType) {
        message.setHiddenType(hiddenType);
        updateMessage(message);
        notifyDataChanged();
    }

    /** Messages marked as favorites (with a favorite id), newest first. */
    public List<GlideMessage> getFavoriteMessages() {
        // Only rows whose favorite id is neither null nor empty, newest first.
        return messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.FavoriteId.isNotNull(), GlideMessageDao.Properties.FavoriteId.notEq(""))
                .orderDesc(GlideMessageDao.Properties.DateCreatedMs).list();
    }

    /** Messages of one upload (their media uuid). */
    public List<GlideMessage> getMessagesByToken(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return new ArrayList<>();
        }
        return messageDao.queryBuilder().where(GlideMessageDao.Properties.FlixUUID.eq(uuid)).list();
    }

    /** Sets the media status (GlideMessage.FLIX_STATUS_...) of the messages of one upload. */
    public void setMessageStatusByToken(String uuid, int mediaStatus) {
        List<GlideMessage> messages = getMessagesByToken(uuid);
        for (GlideMessage message : messages) {
            message.setFlixStatus(mediaStatus);
        }
        updateMessages(messages);
        // Notifies only when some message matched.
        if (!messages.isEmpty()) {
            notifyDataChanged();
        }
    }

    /** The media token of messages and cached files changed. */
    public void updateVideoUrl(String oldUrl, String newUrl) {
        if (TextUtils.isEmpty(oldUrl) || TextUtils.isEmpty(newUrl)) {
            return;
        }
        // Both the messages' video url and the cached file path move from oldUrl to newUrl.
        database.execSQL("UPDATE " + GlideMessageDao.TABLENAME + " SET " + GlideMessageDao.Properties.VideoUrl.columnName
                + " = ? WHERE " + GlideMessageDao.Properties.VideoUrl.columnName + " = ?", new Object[]{newUrl, oldUrl});
        database.execSQL("UPDATE " + CachedVideoMessagesFilesDao.TABLENAME + " SET "
                + CachedVideoMessagesFilesDao.Properties.FilePath.columnName + " = ? WHERE "
                + CachedVideoMessagesFilesDao.Properties.FilePath.columnName + " = ?", new Object[]{newUrl, oldUrl});
        // Raw SQL changes rows behind the session, so its loaded entities and threadIdCache are
        // dropped to let later reads see the new values.
        daoSession.clear();
        threadIdCache.clear();
    }

    /** A local "media deleted" line for a thread, and the message it is about marked deleted. */
    public GlideMessage createMediaDeletedMessage(GlideThread thread, String messageId, GlideUser creator,
                                                  GlideUser affectedUser) {
        GlideMessage deleted = getMessage(messageId);
        if (deleted != null) {
            deleted.setHiddenType(GlideMessage.HIDDEN_TYPE_DELETED);
            updateMessage(deleted);
        }
        GlideMessage message = new GlideMessage();
        // The line's id is derived from the message id, so calling again for the same message
        // overwrites the same row.
        message.setMessageId(messageId + "_deleted");
        message.setType("system");
        message.setContent("deleted");
        // The author is the creator if given, else the affected user, else the app user.
        message.setGlideIdOfAuthor(creator != null ? creator.getGlideId()
                : affectedUser != null ? affectedUser.getGlideId() : myGlideId());
        message.setThreadIdOfParent(thread.getThreadId());
        message.setParentThreadType(thread.getType());
        message.setDateCreatedMs(SystemInfo.getCurrentTime());
        // Unread and shown; onNewMessage then puts it in the thread preview.
        message.setReadStatus(-1);
        message.setStatus(-1);
        message.setHiddenType(GlideMessage.HIDDEN_TYPE_NONE);
        updateMessage(message);
        onNewMessage(message);
        return message;
    }

    /**
     * A local video of the app user to be sent to many (multicast): PENDING_MC, with a new
     * multicast id; its recipients are kept in content, comma separated.
     */
    public GlideMessage createShoutoutMessage(String videoData, String thumbUrl, int height, int width) {
        if (TextUtils.isEmpty(videoData)) {
            return null;
        }
        GlideMessage message = new GlideMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setType("video");
        message.setVideoUrl(videoData);
        String thumb = thumbUrl == null ? "" : thumbUrl;
        // The size is appended to the thumbnail as "#WxH" unless it already contains '#': "t.jpg"
        // with width 240 and height 320 becomes "t.jpg#240x320". A zero size leaves the thumbnail
        // as it is.
        if (width > 0 && height > 0 && !thumb.contains("#")) {
            thumb = thumb + "#" + width + "x" + height;
        }
        message.setThumbUrl(thumb);
        message.setGlideIdOfAuthor(myGlideId());
        long now = SystemInfo.getCurrentTime();
        message.setDateCreatedMs(now);
        message.setDateRecordedMs(now);
        message.setReadStatus(0);
        message.setHiddenType(GlideMessage.HIDDEN_TYPE_NONE);
        // Each video gets its own multicast id; content starts empty.
        message.setMcId(UUID.randomUUID().toString());
        message.setMcType(0);
        message.setContent("");
        message.setStatus(Status.PENDING_MC);
        message.setFlixStatus(GlideMessage.FLIX_STATUS_IN_PROGRESS);
        updateMessage(message);
        return message;
    }

    /** Multicast messages still to be sent, each with its recipients (grouped by multicast id). */
    public ArrayMap<GlideMessage, String> getPendingMulticastMessages() {
        ArrayMap<GlideMessage, String> pending = new ArrayMap<>();
        // Read ordered by multicast id and then creation time; each message maps to its content.
        for (GlideMessage message : messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.Status.eq(Status.PENDING_MC.getValue()))
                .orderAsc(GlideMessageDao.Properties.McId, GlideMessageDao.Properties.DateCreatedMs).list()) {
            pending.put(message, message.getContent());
        }
        return pending;
    }

    public void setAppJustStarted(boolean appJustStarted) {
        this.appJustStarted = appJustStarted;
    }

    /** After a restart, messages that were being sent when the app ended are sent again. */
    public void prepareUnsentMessages() {
        // Runs once per start: the flag is cleared before the work, so later calls do nothing.
        if (!appJustStarted) {
            return;
        }
        appJustStarted = false;
        List<GlideMessage> sending = messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.Status.eq(Status.SENDING.getValue())).list();
        for (GlideMessage message : sending) {
            // Messages left SENDING become READY_TO_SEND, which getUnsentMessagesQuery picks up.
            message.setStatus(Status.READY_TO_SEND);
        }
        updateMessages(sending);
    }

    public QueryBuilder<GlideMessage> getUnsentMessagesQuery() {
        // Oldest first.
        return messageDao.queryBuilder()
                .where(GlideMessageDao.Properties.Status.eq(Status.READY_TO_SEND.getValue()))
                .orderAsc(GlideMessageDao.Properties.DateCreatedMs);
    }

    public QueryBuilder<GlideMessage> getMessagesToIndexQuery() {
        // Rows flagged Dirty, newest first.
        return messageDao.queryBuilder().where(GlideMessageDao.Properties.Dirty.eq(true))
                .orderDesc(GlideMessageDao.Properties.DateCreatedMs);
    }

    public void markAllMessagesForIndexing() {
        // Raw SQL flags every row, so the session and threadIdCache are cleared as after the other
        // raw updates.
        database.execSQL("UPDATE " + GlideMessageDao.TABLENAME + " SET " + GlideMessageDao.Properties.Dirty.columnName
                + " = ?", new Object[]{1});
        daoSession.clear();
        threadIdCache.clear();
    }

    // ------------------------------------------------------------------ missing data

    /** Asks the server for the users only known by id; returns how many were asked for. */
    public int requestMissingUsers() {
        // At most 50 INCOMPLETE users per call.
        List<GlideUser> users = userDao.queryBuilder()
                .where(GlideUserDao.Properties.Status.eq(Status.INCOMPLETE.getValue())).limit(50).list();
        if (users.isEmpty()) {
            return 0;
        }
        final JSONArray ids = new JSONArray();
        for (GlideUser user : users) {
            ids.put(user.getGlideId());
        }
        // The request runs on a thread of its own; the return value is the number asked for, not
        // the number fetched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchUsers(ids);
            }
        }, "requestMissingUsers").start();
        return ids.length();
    }

    private boolean fetchUsers(JSONArray ids) {
        try {
            JSONObject request = new JSONObject();
            request.put("glideIds", ids);
            NetworkUtils.GlideFutureResponse<JSONObject> future = NetworkUtils.GlideFutureResponse.create();
            GlideVolleyServer.getInstance().requestUserGet(request, future);
            // Blocks the calling thread for up to 35000 ms while waiting for the reply.
            JSONObject response = future.get(35000, TimeUnit.MILLISECONDS);
            if (response == null) {
                return false;
            }
            // The reply is stored through saveUserGet.
            saveUserGet(response);
            return true;
        } catch (Exception e) {
            // Any failure, a timeout included, is logged and gives false.
            Utils.log(TAG, "fetchUsers() " + Log.getStackTraceString(e), 4);
            return false;
        }
    }

    /** Threads only known by id are completed by a thread sync; returns how many there are. */
    public int requestMissingThreads() {
        long count = threadDao.queryBuilder()
                .where(GlideThreadDao.Properties.Status.eq(Status.INCOMPLETE.getValue())).count();
        if (count > 0) {
            // The same sync request serves both missing threads and missing messages.
            ThreadSyncService.enqueueSync(17);
        }
        return (int) count;
    }

    /** Messages of threads whose history was never fetched are fetched by the thread sync. */
    public int requestMissingMessages() {
        // Complete threads whose full history was never fetched.
        long count = threadDao.queryBuilder()
                .where(GlideThreadDao.Properties.DidFetchAllMessagesFromServer.eq(false),
                        GlideThreadDao.Properties.Status.eq(Status.COMPLETE.getValue())).count();
        if (count > 0) {
            ThreadSyncService.enqueueSync(17);
        }
        return (int) count;
    }

    /** Fetches the users only known by id; true when none are missing or they were fetched. */
    public boolean fetchMissingUsers(boolean wait) {
        // Without wait, this only starts the background request and reports true.
        if (!wait) {
            requestMissingUsers();
            return true;
        }
        // With wait, the same first 50 INCOMPLETE users are fetched on the caller's thread.
        List<GlideUser> users = userDao.queryBuilder()
                .where(GlideUserDao.Properties.Status.eq(Status.INCOMPLETE.getValue())).limit(50).list();
        if (users.isEmpty()) {
            return true;
        }
        JSONArray ids = new JSONArray();
        for (GlideUser user : users) {
            ids.put(user.getGlideId());
        }
        return fetchUsers(ids);
    }

    /** Completes the threads only known by id; with wait, true when none are missing or the thread sync for them succeeded. */
    public boolean fetchMissingThreads(boolean wait) {
        // Short-circuits: nothing missing gives true, no wait gives true once the sync is
        // enqueued, and otherwise the result of waiting is returned.
        return requestMissingThreads() == 0 || !wait || awaitThreadSync();
    }

    /** Fetches the messages of threads whose history was never fetched; with wait, as fetchMissingThreads. */
    public boolean fetchMissingMessages(boolean wait) {
        return requestMissingMessages() == 0 || !wait || awaitThreadSync();
    }

    /**
     * Waits (up to 2 minutes) until the thread sync jobs that were enqueued have finished; true when they all succeeded,
     * false as soon as one failed or waits to be retried.
     */
    private boolean awaitThreadSync() {
        // Polls the unique work every 250 ms for up to 120000 ms.
        long end = System.currentTimeMillis() + 120000;
        try {
            while (System.currentTimeMillis() < end) {
                boolean finished = true;
                boolean succeeded = true;
                for (WorkInfo info : WorkManagerImpl.getInstance(GlideApplication.appContext)
                        .getWorkInfosForUniqueWork("THREADSYNC_JOB_TAG").get()) {
                    // A job back in ENQUEUED after a run is waiting for a retry, which counts as
                    // failure right away.
                    if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0) {
                        return false;
                    }
                    finished &= info.getState().isFinished();
                    succeeded &= info.getState() == WorkInfo.State.SUCCEEDED;
                }
                // With no jobs at all, finished and succeeded stay true and true is returned at
                // once; otherwise the result is true only when every job SUCCEEDED.
                if (finished) {
                    return succeeded;
                }
                Thread.sleep(250);
            }
        } catch (ExecutionException | InterruptedException e) {
            // A failed or interrupted status lookup is logged and ends in false, as does running
            // out of time.
            Utils.log(TAG, "awaitThreadSync() " + Log.getStackTraceString(e), 4);
        }
        return false;
    }

    // ------------------------------------------------------------------ cached video files

    public CachedVideoMessagesFiles getCachedFiles(String videoData) {
        if (TextUtils.isEmpty(videoData)) {
            return null;
        }
        return cachedFilesDao.queryBuilder().where(CachedVideoMessagesFilesDao.Properties.FilePath.eq(videoData))
                .limit(1).unique();
    }

    /** A newly cached clip. Its key grows with every add or touch, so key order is use order. */
    public void addCachedFiles(String videoData) {
        File file = new File(videoData);
        // The size is the file's length when the file exists, else 0; a new row is not pinned and
        // has DELETE_STATE_UNKNOWN.
        CachedVideoMessagesFiles cached = new CachedVideoMessagesFiles(null, videoData, file.exists() ? file.length() : 0L,
                false, CachedVideoMessagesFiles.DELETE_STATE_UNKNOWN);
        cachedFilesDao.insert(cached);
    }

    /** Marks a cached clip as just used. */
    public void touchCachedFiles(CachedVideoMessagesFiles cached) {
        // The delete and the re-insert with MessageId set to null happen under one lock, so two
        // touches of the same clip don't interleave.
        synchronized (cachedFilesDao) {
            cachedFilesDao.delete(cached);
            cached.setMessageId(null);
            cachedFilesDao.insert(cached);
        }
    }

    public long getCachedFilesCount() {
        return cachedFilesDao.count();
    }

    public long getCachedVideoFilesCount() {
        return getCachedFilesCount();
    }

    /** All cached clips, least recently used first. */
    public List<CachedVideoMessagesFiles> getAllCachedFiles() {
        // Ordered by MessageId ascending, as are the two following lists of clips that are not
        // pinned.
        return cachedFilesDao.queryBuilder().orderAsc(CachedVideoMessagesFilesDao.Properties.MessageId).list();
    }

    public List<CachedVideoMessagesFiles> getCachedVideoFilesByAge() {
        return cachedFilesDao.queryBuilder()
                .where(CachedVideoMessagesFilesDao.Properties.Pinned.notEq(true))
                .orderAsc(CachedVideoMessagesFilesDao.Properties.MessageId).list();
    }

    /** Cached clips not pinned and not yet marked for standard deletion. */
    public List<CachedVideoMessagesFiles> getCachedVideoFiles() {
        return cachedFilesDao.queryBuilder()
                .where(CachedVideoMessagesFilesDao.Properties.Pinned.notEq(true))
                .orderAsc(CachedVideoMessagesFilesDao.Properties.MessageId).list();
    }

    public void deleteCachedFiles(CachedVideoMessagesFiles cached) {
        cachedFilesDao.delete(cached);
    }

    public void deleteCachedVideoFile(CachedVideoMessagesFiles cached) {
        deleteCachedFiles(cached);
    }

    public void updateCachedVideoFile(CachedVideoMessagesFiles cached) {
        cachedFilesDao.insertOrReplace(cached);
    }

    /** A clip is in use while a message that is not yet watched still plays it. */
    public boolean isCachedVideoInUse(String videoData) {
        // Any message with this url and a read status below 1 keeps the clip in use.
        return messageDao.queryBuilder().where(GlideMessageDao.Properties.VideoUrl.eq(videoData),
                GlideMessageDao.Properties.ReadStatus.lt(1)).count() > 0;
    }

    /** Drops the rows of cached clips whose files are gone, and records the size of the others. */
    public void updateCachedVideoPaths() {
        for (CachedVideoMessagesFiles cached : cachedFilesDao.loadAll()) {
            String path = cached.getFilePath();
            // A path stored as a uri string is reduced to its path part; a plain path, for which
            // parsing yields no path, is used as it is.
            File file = TextUtils.isEmpty(path) ? null : new File(Uri.parse(path).getPath() == null ? path : Uri.parse(path).getPath());
            // A row with an empty path is removed. For an existing file, a missing or different
            // size is updated. Other rows are left unchanged.
            if (file == null) {
                cachedFilesDao.delete(cached);
            } else if (file.exists() && (cached.getFileSize() == null || cached.getFileSize() != file.length())) {
                cached.setFileSize(file.length());
                cachedFilesDao.update(cached);
            }
        }
    }

    /** Clips of messages the server keeps are not kept here once watched. */
    public void removeServerStoredCachedVideos() {
        for (CachedVideoMessagesFiles cached : getCachedVideoFiles()) {
            // The first message using the clip decides: if it is server-stored and seen (state
            // above 0), the clip is marked DELETE_STATE_PENDING.
            GlideMessage message = messageDao.queryBuilder()
                    .where(GlideMessageDao.Properties.VideoUrl.eq(cached.getFilePath())).limit(1).unique();
            if (message != null && Integer.valueOf(GlideMessage.FLIX_STATUS_STORED).equals(message.getFlixStatus()) && message.getSeenState() > 0) {
                cached.setDeleteState(CachedVideoMessagesFiles.DELETE_STATE_PENDING);
                cachedFilesDao.update(cached);
            }
        }
    }

    /** Marks cached clips that the server stores as deletable, the others to be kept. */
    public void checkCachedVideosInS3() {
        for (CachedVideoMessagesFiles cached : cachedFilesDao.loadAll()) {
            // Every row is checked with MFAPlayer.isClipStoredOnS3Server, one call per clip, and
            // marked DELETE_STATE_STANDARD or DELETE_STATE_NEVER by the answer.
            boolean stored = renlario.client.MFAPlayer.isClipStoredOnS3Server(cached.getFilePath());
            cached.setDeleteState(stored ? CachedVideoMessagesFiles.DELETE_STATE_STANDARD
                    : CachedVideoMessagesFiles.DELETE_STATE_NEVER);
            cachedFilesDao.update(cached);
        }
    }
}
