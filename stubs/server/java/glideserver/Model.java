// Stand-in for the app's server (test scope): the in-memory records (users, sessions, threads, messages) and their JSON forms.
package glideserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The records the server keeps. The JSON they are sent in is the one the app parses (see the "JSON
 * the server sends" section of the project's decisions): fields that depend on who asks (relation,
 * isBlocked, the one-to-one thread, readStatus, a thread's hidden state and tags) are filled for the
 * viewer.
 */
final class Model {
    private Model() {
    }

    static final class User {
        final String glideId;
        String password;
        String phone = "";
        String email = "";
        String firstName = "";
        String lastName = "";
        String gender = "";
        String picUrl = "";
        String bio = "";
        String pin = "";
        String birthdate = "";
        boolean registered;
        long updatedAtMs;
        long lastSeenMs;
        long premiumUntilMs;
        /** glide id -> relation (1 friend, 2 favorite) of this user to that one. */
        final Map<String, Integer> relations = new HashMap<>();
        /** glide id -> change number of that relation (contact sync token). */
        final Map<String, Long> relationChanges = new HashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        /** Users whose identifier (phone, email) this user has in the address book (knowsMe). */
        final Set<String> knows = new HashSet<>();
        /** Multicast ids announced to this user and not fetched yet. */
        final Set<String> pendingMcIds = new LinkedHashSet<>();
        /** Discover profile (available, lat, lon, userBirthdate, gender ...); null when never joined. */
        JSONObject discover;
        long discoverActiveMs;

        User(String glideId, String password) {
            this.glideId = glideId;
            this.password = password;
        }

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    static final class Session {
        final String sid;
        final String glideId;
        final String deviceId;
        final long createdAtMs;
        String pushToken = "";
        /** Sync frames not yet acknowledged, by sequence number. */
        final TreeMap<Long, byte[]> syncQueue = new TreeMap<>();
        long lastSeq;
        /** Users whose presence this session follows (GCDO update_acquaintance_list). */
        final Set<String> acquaintances = new LinkedHashSet<>();
        boolean closed;
        /** Sync long polls of this session waiting now, and when the last one ended (its live channel by long polling). */
        int longPolls;
        long longPollEndedMs;

        Session(String sid, String glideId, String deviceId, long now) {
            this.sid = sid;
            this.glideId = glideId;
            this.deviceId = deviceId;
            this.createdAtMs = now;
        }
    }

    static final class ChatThread {
        static final String ONE_TO_ONE = "oneToOne";
        static final String GROUP = "group";

        final String threadId;
        final String type;
        final String invitor;
        final long createdAtMs;
        String name = "";
        long updatedAtMs;
        /** Change number of the last change (thread sync token). */
        long changeSeq;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final Set<String> hiddenFor = new HashSet<>();
        final Map<String, Long> hiddenFromMs = new HashMap<>();
        /** Member -> until when the member muted the thread's notifications (ms). */
        final Map<String, Long> silentUntilMs = new HashMap<>();
        final Map<String, List<String>> tags = new HashMap<>();
        final List<Message> messages = new ArrayList<>();

        ChatThread(String threadId, String type, String invitor, long now) {
            this.threadId = threadId;
            this.type = type;
            this.invitor = invitor;
            this.createdAtMs = now;
            this.updatedAtMs = now;
        }

        boolean isOneToOne() {
            return ONE_TO_ONE.equals(type);
        }
    }

    static final class Message {
        final String messageId;
        final String threadId;
        final String senderId;
        String type = "text";
        String content = "";
        String thumbnailUrl = "";
        String videoUrl = "";
        String uuid = "";
        String mcId = "";
        long createdAtMs;
        long recordedAtMs;
        long updatedAtMs;
        long durationMs;
        int hiddenType;
        int mediaStatus = 2;
        int sequence;
        int actionType;
        /** Change number of the message's creation (thread history token). */
        long seq;
        final Set<String> readBy = new HashSet<>();
        /** Members who do not get it (they had blocked the sender). */
        final Set<String> hiddenFrom = new HashSet<>();

        Message(String messageId, String threadId, String senderId) {
            this.messageId = messageId;
            this.threadId = threadId;
            this.senderId = senderId;
        }

        boolean isMedia() {
            return "video".equals(type) || "audio".equals(type) || "picture".equals(type) || "gif".equals(type);
        }

        boolean visibleTo(String glideId) {
            return !hiddenFrom.contains(glideId);
        }
    }

    // ------------------------------------------------------------------ JSON

    static JSONObject userJson(User user, User viewer, String oneToOneThreadId) {
        JSONObject json = new JSONObject();
        try {
            json.put("glideId", user.glideId);
            if (user.fullName().length() > 1) {
                json.put("name", user.fullName());
            }
            json.put("picUrl", user.picUrl);
            json.put("bio", user.bio);
            json.put("registered", user.registered);
            if (!user.gender.isEmpty()) {
                json.put("gender", user.gender);
            }
            json.put("pin", user.pin);
            if (viewer == user) {
                json.put("phone", user.phone);
            } else {
                if (oneToOneThreadId != null) {
                    json.put("threadId", oneToOneThreadId);
                }
                Integer relation = viewer == null ? null : viewer.relations.get(user.glideId);
                json.put("relation", relation == null ? 0 : relation);
                json.put("isBlocked", viewer != null && viewer.blocked.contains(user.glideId));
            }
            if (user.lastSeenMs > 0) {
                json.put("lastSeenMs", user.lastSeenMs);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** The user's own profile: the user fields plus password and email. */
    static JSONObject profileJson(User user) {
        JSONObject json = userJson(user, user, null);
        try {
            // the app's registration screens read the own profile's name as {first, last}
            json.put("name", new JSONObject().put("first", user.firstName).put("last", user.lastName));
            json.put("password", user.password);
            json.put("email", user.email);
            if (!user.birthdate.isEmpty()) {
                json.put("birthdate", user.birthdate);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static JSONObject threadJson(ChatThread thread, String viewerId) {
        JSONObject json = new JSONObject();
        try {
            json.put("threadId", thread.threadId);
            json.put("type", thread.type);
            json.put("name", thread.name);
            json.put("updatedAtMs", thread.updatedAtMs);
            json.put("isHidden", thread.hiddenFor.contains(viewerId));
            json.put("isAdminInviteOnly", false);
            json.put("invitor", thread.invitor);
            Long hiddenFrom = thread.hiddenFromMs.get(viewerId);
            json.put("hiddenFromMs", hiddenFrom == null ? 0L : hiddenFrom);
            Long silentUntil = thread.silentUntilMs.get(viewerId);
            json.put("isNotificationsEnabled", silentUntil == null || silentUntil <= System.currentTimeMillis());
            List<String> tags = thread.tags.get(viewerId);
            json.put("threadTags", new JSONArray(tags == null ? new ArrayList<String>() : tags));
            json.put("users", new JSONArray(thread.members));
            json.put("isAdmin", thread.invitor.equals(viewerId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static JSONObject messageJson(Message message, ChatThread thread, String viewerId) {
        JSONObject json = new JSONObject();
        try {
            json.put("messageId", message.messageId);
            json.put("threadId", message.threadId);
            if (thread != null) {
                json.put("threadType", thread.type);
            }
            json.put("senderId", message.senderId);
            json.put("type", message.type);
            json.put("content", message.content);
            json.put("thumbnailUrl", message.thumbnailUrl);
            json.put("videoUrl", message.videoUrl);
            json.put("createdAt", message.createdAtMs);
            json.put("recordedAt", message.recordedAtMs);
            json.put("updatedAt", message.updatedAtMs);
            json.put("duration", message.durationMs);
            json.put("hiddenType", message.hiddenType);
            if (message.senderId.equals(viewerId)) {
                json.put("readStatus", message.readBy.isEmpty() ? 0 : 1);
                if (!message.uuid.isEmpty()) {
                    json.put("uuid", message.uuid);
                }
            } else {
                json.put("readStatus", message.readBy.contains(viewerId) ? 1 : -1);
            }
            if (message.isMedia()) {
                json.put("mediaStatus", message.mediaStatus);
                json.put("sequence", message.sequence);
            }
            if (message.actionType != 0) {
                json.put("actionType", message.actionType);
            }
            if (!message.mcId.isEmpty()) {
                json.put("mcId", message.mcId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
