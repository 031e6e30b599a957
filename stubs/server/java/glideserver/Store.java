// Stand-in for the app's server (test scope): the in-memory state and what each REST route does with it.
package glideserver;

import com.ixbeto.protocol.Gsdo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Users, phone codes, sessions, threads and messages, in memory; one lock (this object) guards all
 * of it. Each REST route is a method here that takes the request's JSON and returns the inner
 * object of the {"success": ...} reply, or throws ApiError whose text becomes {"error": text}.
 * Whatever a route changes for other users is pushed to their sessions as GSDOs (Live).
 */
final class Store {
    static final String SMS_FORMAT = "Your verification code is {{code}}";
    private static final Pattern E164 = Pattern.compile("^\\+[1-9]\\d{6,14}$");
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;

    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;

        ApiError(String text) {
            super(text);
        }
    }

    /** A text the server would have sent over SMS (the carrier is not real). */
    static final class Sms {
        final String phone;
        final String text;
        final long sentAtMs;

        Sms(String phone, String text, long sentAtMs) {
            this.phone = phone;
            this.text = text;
            this.sentAtMs = sentAtMs;
        }
    }

    /** A push the server would send through the push service: to a device's token, with its data. */
    static final class Push {
        final String token;
        final String glideId;
        final Map<String, String> data;

        Push(String token, String glideId, Map<String, String> data) {
            this.token = token;
            this.glideId = glideId;
            this.data = data;
        }
    }

    private static final class Code {
        final String code;
        final long expiresAtMs;

        Code(String code, long expiresAtMs) {
            this.code = code;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private final SecureRandom random = new SecureRandom();
    final Live live = new Live(this);

    private final Map<String, Model.User> users = new LinkedHashMap<>();
    private final Map<String, Model.Session> sessions = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    /** device id (x-glide-params-16) -> the phone number validated from that device. */
    private final Map<String, String> validatedPhones = new HashMap<>();
    private final Map<String, Model.ChatThread> threads = new LinkedHashMap<>();
    private final Map<String, Model.Message> messages = new HashMap<>();
    /** multicast id -> recipient glide id -> that recipient's copy. */
    private final Map<String, Map<String, Model.Message>> multicasts = new HashMap<>();
    /** glide id -> the user who first invited that (then unregistered) user by phone number. */
    private final Map<String, String> invitedBy = new HashMap<>();
    private long changes;
    /** glide id -> that user's favorite actions (adds and removes), in the order the user's devices made them. */
    private final Map<String, List<Gsdo.GsdoFavoriteAction>> favorites = new HashMap<>();

    final List<Sms> outbox = Collections.synchronizedList(new ArrayList<Sms>());
    /** Pushes to devices (there is no push service here: they are kept, oldest first). */
    final List<Push> pushes = Collections.synchronizedList(new ArrayList<Push>());
    final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The Facebook token each user sent (/facebook/token), by glide id, or by phone while the user registers. */
    final Map<String, String> facebookTokens = new ConcurrentHashMap<>();
    /** Facebook's side: its accounts and Graph (the friends list answers from facebookTokens). */
    final Facebook facebook = new Facebook(this);
    /** The "config" of GET /system/info (SystemInfo keys). */
    final Map<String, Object> config = new ConcurrentHashMap<>();
    /** Uploaded files: "bucket/key" and "key" -> bytes. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    String baseUrl = "";
    String host = "127.0.0.1";
    int tlsPort;
    int socketPort;
    /** The video SDK's servers (clip uploads and the stored clips). */
    final VideoServer video = new VideoServer(this);

    Store() {
        config.put("canUseWebSocket", true);
        config.put("canUseLongPolling", true);
        config.put("wsPingIntervalSec", 30);
        config.put("s3_bucket_user_generated_images", "user-images");
        // ads as a server serving them gives: the global banner for app versions up to this one (compared as text),
        // from these networks in this order (Facebook Audience Network first, Inneractive next)
        config.put("show_global_banner", "Glide.v99");
        config.put("cross_app_banner_order", "FB,IN");
        // Discover's ads (AdsManager): the cards' banners from the same networks in the same order; the ad cards from
        // Inneractive alone (the Facebook SDK, whose ad code can't load here, throws from NativeAdsManager.nextNativeAd)
        config.put("ad_platform_order", "FB,IN");
        config.put("native_ad_platform_order", "IN");
        // the log upload's Kinesis settings (GlideLoggerConsts): the recorder stand-in keeps what it gets
        config.put("kinesisAccessKeyProduction", "local-log-uploader");
        config.put("kinesisSecretKeyProduction", "local-log-uploader-secret");
        config.put("kinesisTransactionStreamProduction", "transactions");
        // invites go out from the phone's own SMS (GlideSmsService), each text prepared here first (/sms/prepare)
        config.put("shouldLocalSms", true);
    }

    static void log(String message) {
        System.err.println("glideserver: " + message);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ JSON helpers

    static String str(JSONObject o, String key) {
        Object value = o.opt(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    }

    static List<String> list(JSONObject o, String key) {
        List<String> result = new ArrayList<>();
        Object value = o.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item != null && item != JSONObject.NULL && !String.valueOf(item).trim().isEmpty()) {
                    result.add(String.valueOf(item).trim());
                }
            }
        } else if (value instanceof String && !((String) value).trim().isEmpty()) {
            result.add(((String) value).trim());
        }
        return result;
    }

    static long number(JSONObject o, String key, long fallback) {
        try {
            String value = str(o, key);
            return value.isEmpty() ? fallback : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // ------------------------------------------------------------------ lookups (also used by Live)

    synchronized Model.User user(String glideId) {
        return glideId == null ? null : users.get(glideId);
    }

    synchronized Model.Session session(String sid) {
        Model.Session session = sid == null ? null : sessions.get(sid);
        return session == null || session.closed ? null : session;
    }

    synchronized List<Model.Session> sessionsOf(String glideId) {
        List<Model.Session> result = new ArrayList<>();
        for (Model.Session session : sessions.values()) {
            if (session.glideId.equals(glideId) && !session.closed) {
                result.add(session);
            }
        }
        return result;
    }

    synchronized List<Model.Session> allSessions() {
        return new ArrayList<>(sessions.values());
    }

    synchronized String glideIdOfPhone(String phone) {
        Model.User user = findByPhone(phone);
        return user == null ? null : user.glideId;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private Model.User findByPhone(String raw) {
        String wanted = digits(raw);
        if (wanted.isEmpty()) {
            return null;
        }
        Model.User close = null;
        for (Model.User user : users.values()) {
            String have = digits(user.phone);
            if (have.equals(wanted)) {
                return user;
            }
            if (close == null && have.length() >= 7 && wanted.length() >= 7 && (have.endsWith(wanted) || wanted.endsWith(have))) {
                close = user;
            }
        }
        return close;
    }

    private Model.User findByPin(String pin) {
        for (Model.User user : users.values()) {
            if (!user.pin.isEmpty() && user.pin.equalsIgnoreCase(pin)) {
                return user;
            }
        }
        return null;
    }

    private Model.User requireUser(Model.Session session) {
        Model.User user = users.get(session.glideId);
        user.lastSeenMs = now();
        return user;
    }

    private Model.User newUser(String phone) {
        Model.User user = new Model.User(UUID.randomUUID().toString(), token(12));
        user.phone = phone;
        do {
            user.pin = token(3);
        } while (findByPin(user.pin) != null);
        user.updatedAtMs = now();
        users.put(user.glideId, user);
        return user;
    }

    /** The user of a phone number from an address book, made (unregistered) when unknown. */
    private Model.User userForPhone(String raw, Model.User inviter) {
        Model.User user = findByPhone(raw);
        if (user == null) {
            String phone = raw.trim().startsWith("+") ? "+" + digits(raw) : digits(raw);
            if (phone.isEmpty()) {
                return null;
            }
            user = newUser(phone);
            invitedBy.put(user.glideId, inviter.glideId);
        }
        return user;
    }

    private Model.ChatThread oneToOne(String a, String b) {
        for (Model.ChatThread thread : threads.values()) {
            if (thread.isOneToOne() && thread.members.contains(a) && thread.members.contains(b)) {
                return thread;
            }
        }
        return null;
    }

    private JSONObject userJson(Model.User user, Model.User viewer) {
        Model.ChatThread thread = viewer == null || viewer == user ? null : oneToOne(viewer.glideId, user.glideId);
        return Model.userJson(user, viewer, thread == null ? null : thread.threadId);
    }

    private Model.ChatThread memberThread(Model.User me, String threadId) throws ApiError {
        Model.ChatThread thread = threads.get(threadId);
        if (thread == null) {
            throw new ApiError("unknown thread " + threadId);
        }
        if (!thread.members.contains(me.glideId)) {
            throw new ApiError("not a member of thread " + threadId);
        }
        return thread;
    }

    /**
     * The thread is a chat request for this member (a stranger started it): the member's threadTags hold "pending"
     * until they accept it (/thread/update threadTags); false when there is no such thread or member.
     */
    synchronized boolean tagPending(String threadId, String glideId) {
        Model.ChatThread thread = threads.get(threadId);
        if (thread == null || !thread.members.contains(glideId)) {
            return false;
        }
        thread.tags.put(glideId, new ArrayList<>(Collections.singletonList("pending")));
        bump(thread);
        return true;
    }

    private void bump(Model.ChatThread thread) {
        thread.changeSeq = ++changes;
        thread.updatedAtMs = now();
    }

    // ------------------------------------------------------------------ pushes

    private void push(String glideId, Gsdo.GSDO gsdo, String exceptSid) {
        for (Model.Session session : sessionsOf(glideId)) {
            if (!session.sid.equals(exceptSid)) {
                live.pushSync(session, gsdo);
            }
        }
    }

    /**
     * A push of the app's push types (data: the JSON "j" the app reads, of the production environment "p") to each
     * device of the user that registered a push token and has no live sync channel now.
     */
    private void devicePush(String glideId, JSONObject data) {
        for (Model.Session session : sessionsOf(glideId)) {
            if (!session.pushToken.isEmpty() && !live.isLive(session)) {
                Map<String, String> payload = new HashMap<>();
                try {
                    data.put("env", "p");
                    data.put("glideId", glideId);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                payload.put("j", data.toString());
                pushes.add(new Push(session.pushToken, glideId, payload));
            }
        }
    }

    private static Gsdo.GSDO newMessageGsdo(Model.Message message) {
        Gsdo.GsdoNewMessage.Builder body = Gsdo.GsdoNewMessage.newBuilder()
                .setMessageId(message.messageId).setThreadId(message.threadId).setSenderId(message.senderId)
                .setType(message.type).setContent(message.content).setThumbnailUrl(message.thumbnailUrl)
                .setRecordedAtMs(message.recordedAtMs).setCreatedAtMs(message.createdAtMs).setDurationMs(message.durationMs);
        if (!message.videoUrl.isEmpty()) {
            body.setVideoToken(Gsdo.GsdoMediaToken.newBuilder().setUrl(message.videoUrl));
        }
        return Gsdo.GSDO.newBuilder().setType(16).setNewMessage(body).build();
    }

    private static Gsdo.GSDO updateMessageGsdo(Model.Message message, int action) {
        Gsdo.GsdoUpdateMessage.Builder body = Gsdo.GsdoUpdateMessage.newBuilder().setStrMessageId(message.messageId).setAction(action);
        if (!message.videoUrl.isEmpty()) {
            body.setVideoToken(Gsdo.GsdoMediaToken.newBuilder().setUrl(message.videoUrl));
        }
        return Gsdo.GSDO.newBuilder().setType(17).setUpdateMessage(body).build();
    }

    private static Gsdo.GSDO threadChangeGsdo(Model.ChatThread thread, int action, String affected, String creator) {
        Gsdo.GsdoThreadChange.Builder body = Gsdo.GsdoThreadChange.newBuilder()
                .setStrThreadId(thread.threadId).addAllStrUsers(thread.members).setAction(action)
                .setName(thread.name).setCreatedAtMs(thread.updatedAtMs)
                .setThreadType(thread.isOneToOne() ? 2 : 1);
        if (affected != null) {
            body.setStrAffectedUserId(affected);
        }
        if (creator != null) {
            body.setStrCreatorId(creator);
        }
        return Gsdo.GSDO.newBuilder().setType(18).setThreadChange(body).build();
    }

    private Gsdo.GSDO profileGsdo(Model.User user) {
        Gsdo.GsdoProfileUpdate.Builder body = Gsdo.GsdoProfileUpdate.newBuilder()
                .setUserId(user.glideId).setFirstName(user.firstName).setLastName(user.lastName).setPin(user.pin)
                .setAvatarUrl(user.picUrl).setDateLastUpdatedMs(user.updatedAtMs).setRegistered(user.registered);
        if ("male".equals(user.gender)) {
            body.setGender(Gsdo.Gender.MALE);
        } else if ("female".equals(user.gender)) {
            body.setGender(Gsdo.Gender.FEMALE);
        }
        return Gsdo.GSDO.newBuilder().setType(19).setProfileUpdate(body).build();
    }

    /** A profile change reaches the user's other sessions and everyone who shares a thread with or befriended the user. */
    private void pushProfile(Model.User user, String exceptSid) {
        Gsdo.GSDO gsdo = profileGsdo(user);
        Set<String> audience = new LinkedHashSet<>();
        audience.add(user.glideId);
        for (Model.ChatThread thread : threads.values()) {
            if (thread.members.contains(user.glideId)) {
                audience.addAll(thread.members);
            }
        }
        for (Model.User other : users.values()) {
            if (other.relations.containsKey(user.glideId)) {
                audience.add(other.glideId);
            }
        }
        for (String glideId : audience) {
            Model.User other = users.get(glideId);
            if (other != null && !other.blocked.contains(user.glideId)) {
                push(glideId, gsdo, exceptSid);
            }
        }
    }

    /** Stores a new message in its thread and hands it to the members (not to those who blocked the sender). */
    private void addMessage(Model.ChatThread thread, Model.Message message, String exceptSid, boolean pushIt) {
        message.seq = ++changes;
        if (message.createdAtMs <= 0) {
            message.createdAtMs = now();
        }
        message.updatedAtMs = message.createdAtMs;
        for (String member : thread.members) {
            Model.User user = users.get(member);
            if (user != null && user.blocked.contains(message.senderId)) {
                message.hiddenFrom.add(member);
            } else if (!member.equals(message.senderId)) {
                thread.hiddenFor.remove(member);
            }
        }
        thread.messages.add(message);
        messages.put(message.messageId, message);
        bump(thread);
        if (pushIt) {
            Gsdo.GSDO gsdo = newMessageGsdo(message);
            for (String member : thread.members) {
                if (message.visibleTo(member)) {
                    push(member, gsdo, exceptSid);
                    if (!member.equals(message.senderId)) {
                        JSONObject data = obj("context", "message", "apnType", 1, "senderId", message.senderId,
                                "threadId", thread.threadId, "messageId", message.messageId,
                                "message", Model.messageJson(message, thread, member));
                        devicePush(member, data);
                    }
                }
            }
        }
    }

    private Model.Message nameMessage(Model.ChatThread thread, Model.User sender, String name) {
        Model.Message message = new Model.Message(UUID.randomUUID().toString(), thread.threadId, sender.glideId);
        message.type = "name";
        message.content = name;
        return message;
    }

    /**
     * A new thread: its members get "invited" (3) with the creator, after the profiles of the
     * other members (so they can show who is there); the creator's other sessions get "created" (1).
     */
    private Model.ChatThread createThread(String type, Model.User creator, Collection<String> members, String name, String exceptSid) {
        Model.ChatThread thread = new Model.ChatThread(UUID.randomUUID().toString(), type, creator.glideId, now());
        thread.members.add(creator.glideId);
        thread.members.addAll(members);
        thread.name = name;
        threads.put(thread.threadId, thread);
        bump(thread);
        for (String member : thread.members) {
            if (member.equals(creator.glideId)) {
                push(member, threadChangeGsdo(thread, 1, member, creator.glideId), exceptSid);
            } else if (!users.get(member).blocked.contains(creator.glideId)) {
                pushMemberProfiles(thread, member);
                push(member, threadChangeGsdo(thread, 3, member, creator.glideId), exceptSid);
                devicePush(member, obj("context", "thread", "key", "invite", "apnType", 6, "threadId", thread.threadId,
                        "invitorId", creator.glideId, "thread", Model.threadJson(thread, member)));
            }
        }
        return thread;
    }

    /** The profiles of a thread's other members, to a member who joins it. */
    private void pushMemberProfiles(Model.ChatThread thread, String member) {
        for (String other : thread.members) {
            Model.User user = users.get(other);
            if (!other.equals(member) && user != null && !user.blocked.contains(member)) {
                push(member, profileGsdo(user), null);
            }
        }
    }

    private Model.ChatThread oneToOneOrNew(Model.User me, Model.User other, String exceptSid) {
        Model.ChatThread thread = oneToOne(me.glideId, other.glideId);
        if (thread == null) {
            thread = createThread(Model.ChatThread.ONE_TO_ONE, me, Collections.singletonList(other.glideId), "", exceptSid);
        }
        return thread;
    }

    /** The reply of create/addUsers/update: {threadId, messageId, thread, messages}. */
    private JSONObject threadReply(Model.ChatThread thread, Model.User viewer, Model.Message control) throws JSONException {
        JSONObject reply = obj("threadId", thread.threadId, "thread", Model.threadJson(thread, viewer.glideId));
        JSONArray list = new JSONArray();
        if (control != null) {
            reply.put("messageId", control.messageId);
            list.put(Model.messageJson(control, thread, viewer.glideId));
        }
        reply.put("messages", list);
        return reply;
    }

    private JSONObject sessionReply(Model.Session session) throws JSONException {
        JSONObject endPoints = new JSONObject();
        endPoints.put("wsSync", obj("host", host, "port", socketPort));
        endPoints.put("httpSync", obj("host", host, "port", tlsPort));
        endPoints.put("presenceWs", obj("host", host, "port", socketPort));
        endPoints.put("presenceHttp", obj("host", host, "port", tlsPort));
        endPoints.put("presenceHttpLp", obj("host", host, "port", tlsPort));
        return obj("sid", session.sid, "endPoints", endPoints);
    }

    private Model.Session newSession(Model.User user, String deviceId) {
        for (Model.Session old : new ArrayList<>(sessions.values())) {
            if (old.glideId.equals(user.glideId) && !deviceId.isEmpty() && old.deviceId.equals(deviceId)) {
                sessions.remove(old.sid);
                live.closeSession(old);
            }
        }
        Model.Session session = new Model.Session(token(16), user.glideId, deviceId, now());
        sessions.put(session.sid, session);
        user.lastSeenMs = now();
        return session;
    }

    // ------------------------------------------------------------------ registration and session

    synchronized JSONObject phoneRequest(JSONObject body) throws ApiError {
        String phone = str(body, "phone");
        if (!E164.matcher(phone).matches()) {
            throw new ApiError("BAD_NUMBER: " + phone);
        }
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        codes.put(phone, new Code(code, now() + CODE_TTL_MS));
        outbox.add(new Sms(phone, SMS_FORMAT.replace("{{code}}", code), now()));
        return obj("method", "sms", "smsFormat", SMS_FORMAT);
    }

    synchronized JSONObject phoneValidate(JSONObject body, String deviceId) throws ApiError {
        String phone = str(body, "phone");
        Code code = codes.get(phone);
        if (code == null || code.expiresAtMs < now()) {
            throw new ApiError("no code was sent to " + phone + ", or it expired");
        }
        if (!code.code.equals(str(body, "code"))) {
            throw new ApiError("wrong code");
        }
        codes.remove(phone);
        validatedPhones.put(deviceId, phone);
        Model.User user = findByPhone(phone);
        if (user == null) {
            return obj("action", "create");
        }
        return obj("action", user.registered ? "login" : "complete", "profile", Model.profileJson(user));
    }

    synchronized JSONObject login(JSONObject body, String deviceId) throws ApiError, JSONException {
        String glideId = str(body, "glideId");
        String password = str(body, "password");
        boolean registering = Boolean.parseBoolean(str(body, "registering"));
        Model.User user;
        if (!glideId.isEmpty() && !password.isEmpty()) {
            user = users.get(glideId);
            if (user == null || !user.password.equals(password)) {
                throw new ApiError("invalid_auth");
            }
        } else if (registering) {
            String phone = validatedPhones.get(deviceId);
            String asked = str(body, "phone");
            if (phone == null || !asked.isEmpty() && !asked.equals(phone)) {
                throw new ApiError("the phone number was not validated from this device");
            }
            user = findByPhone(phone);
            if (user == null) {
                user = newUser(phone);
            }
        } else {
            throw new ApiError("glideId and password are missing");
        }
        boolean wasRegistered = user.registered;
        if (registering) {
            Object profile = body.opt("profile");
            if (profile instanceof JSONObject) {
                applyProfile(user, (JSONObject) profile);
            }
            user.registered = true;
        }
        Model.Session session = newSession(user, deviceId);
        if (user.registered && !wasRegistered || registering) {
            user.updatedAtMs = now();
            pushProfile(user, session.sid);
        }
        JSONObject reply = Model.userJson(user, user, null);
        JSONObject session0 = sessionReply(session);
        reply.put("sid", session0.get("sid"));
        reply.put("endPoints", session0.get("endPoints"));
        reply.put("profile", Model.profileJson(user));
        return reply;
    }

    synchronized JSONObject verifySession(Model.Session session) throws JSONException {
        requireUser(session);
        return sessionReply(session);
    }

    private void applyProfile(Model.User user, JSONObject changes) throws ApiError {
        Object name = changes.opt("name");
        if (name instanceof JSONObject) {
            user.firstName = str((JSONObject) name, "first");
            user.lastName = str((JSONObject) name, "last");
        } else if (name instanceof String && !((String) name).trim().isEmpty()) {
            String full = ((String) name).trim();
            int space = full.indexOf(' ');
            user.firstName = space < 0 ? full : full.substring(0, space);
            user.lastName = space < 0 ? "" : full.substring(space + 1).trim();
        }
        if (changes.has("firstName")) {
            user.firstName = str(changes, "firstName");
        }
        if (changes.has("lastName")) {
            user.lastName = str(changes, "lastName");
        }
        if (changes.has("gender")) {
            String gender = str(changes, "gender").toLowerCase(Locale.US);
            user.gender = gender.startsWith("m") ? "male" : gender.startsWith("f") ? "female" : "";
        }
        if (changes.has("picUrl")) {
            user.picUrl = str(changes, "picUrl");
        }
        if (changes.has("bio")) {
            user.bio = str(changes, "bio");
        }
        if (changes.has("email")) {
            user.email = str(changes, "email");
        }
        if (changes.has("birthdate")) {
            user.birthdate = str(changes, "birthdate");
        }
        if (changes.has("pin") && !str(changes, "pin").isEmpty()) {
            Model.User owner = findByPin(str(changes, "pin"));
            if (owner != null && owner != user) {
                throw new ApiError("pin is taken");
            }
            user.pin = str(changes, "pin");
        }
    }

    // ------------------------------------------------------------------ users

    synchronized JSONObject userSync(Model.Session session, JSONObject body) throws JSONException {
        Model.User me = requireUser(session);
        long lastGet = number(body, "lastGet", 0);
        Set<String> related = new LinkedHashSet<>();
        related.add(me.glideId);
        related.addAll(me.relations.keySet());
        related.addAll(me.blocked);
        JSONArray threadList = new JSONArray();
        JSONArray messageList = new JSONArray();
        for (Model.ChatThread thread : threads.values()) {
            if (!thread.members.contains(me.glideId)) {
                continue;
            }
            related.addAll(thread.members);
            if (thread.updatedAtMs >= lastGet) {
                threadList.put(Model.threadJson(thread, me.glideId));
            }
            Long deletedBefore = thread.hiddenFromMs.get(me.glideId);
            for (Model.Message message : thread.messages) {
                if (message.visibleTo(me.glideId) && Math.max(message.createdAtMs, message.updatedAtMs) >= lastGet
                        && (deletedBefore == null || message.createdAtMs > deletedBefore)) {
                    messageList.put(Model.messageJson(message, thread, me.glideId));
                }
            }
        }
        JSONArray userList = new JSONArray();
        for (String glideId : related) {
            Model.User user = users.get(glideId);
            if (user != null) {
                userList.put(userJson(user, me));
            }
        }
        return obj("users", userList, "threads", threadList, "messages", messageList, "lastGet", now());
    }

    synchronized JSONObject me(Model.Session session) {
        Model.User me = requireUser(session);
        long credits = 0;
        JSONObject pending = new JSONObject();
        for (Map.Entry<String, String> invite : invitedBy.entrySet()) {
            if (invite.getValue().equals(me.glideId)) {
                if (users.get(invite.getKey()).registered) {
                    credits++;
                } else {
                    try {
                        pending.put(invite.getKey(), 1);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return obj("profile", Model.profileJson(me), "inviteCredits", credits, "pendingCredits", pending);
    }

    /** /user/profile ("users") and /user/lookup ("response"): users by glide id. */
    synchronized JSONObject usersById(Model.Session session, JSONObject body, String key) {
        Model.User me = requireUser(session);
        JSONArray list = new JSONArray();
        for (String glideId : list(body, "glideIds")) {
            Model.User user = users.get(glideId);
            if (user != null) {
                list.put(user == me ? Model.profileJson(me) : userJson(user, me));
            }
        }
        return obj(key, list);
    }

    synchronized JSONObject userGet(Model.Session session, JSONObject body) throws JSONException {
        Model.User me = requireUser(session);
        JSONArray list = new JSONArray();
        for (String glideId : list(body, "glideIds")) {
            Model.User user = users.get(glideId);
            if (user != null) {
                JSONObject json = userJson(user, me);
                json.put("knowsMe", user.knows.contains(me.glideId));
                list.put(json);
            }
        }
        String[][] kinds = {{"phones", "1"}, {"emails", "2"}, {"fbIds", "4"}};
        for (String[] kind : kinds) {
            for (String identifier : list(body, kind[0])) {
                Model.User user = null;
                if ("phones".equals(kind[0])) {
                    user = findByPhone(identifier);
                } else if ("emails".equals(kind[0])) {
                    for (Model.User candidate : users.values()) {
                        if (candidate.email.equalsIgnoreCase(identifier)) {
                            user = candidate;
                        }
                    }
                }
                if (user == null || user == me || !user.registered) {
                    continue;
                }
                me.knows.add(user.glideId);
                if ("phones".equals(kind[0]) && !me.relations.containsKey(user.glideId)) {
                    // a user in the address book is a friend: the next /contact/sync brings the relation
                    me.relations.put(user.glideId, 1);
                    me.relationChanges.put(user.glideId, ++changes);
                }
                JSONObject json = userJson(user, me);
                json.put("identifier", identifier);
                json.put("identifierType", Integer.parseInt(kind[1]));
                json.put("knowsMe", user.knows.contains(me.glideId));
                list.put(json);
            }
        }
        return obj("users", list);
    }

    synchronized JSONObject friendAdd(Model.Session session, JSONObject body) {
        Model.User me = requireUser(session);
        List<Model.User> found = new ArrayList<>();
        for (String glideId : list(body, "glideIds")) {
            if (users.containsKey(glideId)) {
                found.add(users.get(glideId));
            }
        }
        for (String identifier : list(body, "identifiers")) {
            Model.User user = findByPin(identifier);
            if (user == null && identifier.matches("[+\\d\\s()\\-.]{7,}")) {
                user = findByPhone(identifier);
            }
            if (user != null) {
                found.add(user);
            }
        }
        JSONArray list = new JSONArray();
        for (Model.User user : found) {
            if (user == me) {
                continue;
            }
            if (!me.relations.containsKey(user.glideId)) {
                me.relations.put(user.glideId, 1);
                me.relationChanges.put(user.glideId, ++changes);
            }
            list.put(userJson(user, me));
        }
        return obj("response", list);
    }

    synchronized JSONObject contactSync(Model.Session session, JSONObject body) {
        Model.User me = requireUser(session);
        long since = number(body, "syncToken", 0);
        long latest = since;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> change : me.relationChanges.entrySet()) {
            if (change.getValue() > since) {
                list.put(userJson(users.get(change.getKey()), me));
                latest = Math.max(latest, change.getValue());
            }
        }
        return obj("users", list, "syncToken", String.valueOf(latest), "hasMore", false);
    }

    synchronized JSONObject blocklist(Model.Session session, JSONObject body) {
        Model.User me = requireUser(session);
        int from = (int) number(body, "nextKey", 0);
        List<String> blocked = new ArrayList<>(me.blocked);
        JSONArray list = new JSONArray();
        int end = Math.min(blocked.size(), from + 50);
        for (int i = from; i < end; i++) {
            list.put(userJson(users.get(blocked.get(i)), me));
        }
        return obj("users", list, "nextKey", end < blocked.size() ? String.valueOf(end) : "");
    }

    /** /user/block and /user/unblock {glideIds}: the user's other sessions get a block_list_update. */
    synchronized JSONObject setBlocked(Model.Session session, JSONObject body, boolean blocked) {
        Model.User me = requireUser(session);
        List<String> changed = new ArrayList<>();
        for (String glideId : list(body, "glideIds")) {
            if (users.containsKey(glideId) && !glideId.equals(me.glideId)
                    && (blocked ? me.blocked.add(glideId) : me.blocked.remove(glideId))) {
                changed.add(glideId);
                // the conversation with a blocked user stays hidden from the blocker until unblocked
                Model.ChatThread thread = oneToOne(me.glideId, glideId);
                if (thread != null && (blocked ? thread.hiddenFor.add(me.glideId) : thread.hiddenFor.remove(me.glideId))) {
                    bump(thread);
                }
            }
        }
        if (!changed.isEmpty()) {
            push(me.glideId, Gsdo.GSDO.newBuilder().setType(20).setBlockListUpdate(Gsdo.GsdoBlockListUpdate.newBuilder()
                    .setBlocked(blocked).addAllUserIds(changed)).build(), session.sid);
        }
        return new JSONObject();
    }

    synchronized JSONObject updateProfile(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        applyProfile(me, body);
        me.updatedAtMs = now();
        pushProfile(me, session.sid);
        return new JSONObject();
    }

    synchronized JSONObject search(Model.Session session, JSONObject body) throws JSONException {
        Model.User me = requireUser(session);
        String query = str(body, "query").toLowerCase(Locale.ROOT);
        String queryDigits = digits(query);
        JSONArray hits = new JSONArray();
        for (Model.User user : users.values()) {
            if (query.isEmpty() || user == me || !user.registered || user.blocked.contains(me.glideId) || me.blocked.contains(user.glideId)) {
                continue;
            }
            boolean match = user.fullName().toLowerCase(Locale.ROOT).contains(query) || user.pin.equalsIgnoreCase(query)
                    || queryDigits.length() >= 5 && queryDigits.length() == query.replaceAll("[\\s+()\\-.]", "").length()
                    && digits(user.phone).contains(queryDigits);
            if (match && hits.length() < 50) {
                hits.put(obj("id", user.glideId, "fields", obj("firstName", user.firstName, "lastName", user.lastName)));
            }
        }
        return obj("hits", obj("hit", hits), "nowMs", now(), "bannedUntilMs", 0);
    }

    // ------------------------------------------------------------------ threads

    synchronized JSONObject threadCreate(Model.Session session, JSONObject body) throws ApiError, JSONException {
        Model.User me = requireUser(session);
        LinkedHashSet<String> members = new LinkedHashSet<>();
        for (String glideId : list(body, "glideIds")) {
            if (!users.containsKey(glideId)) {
                throw new ApiError("unknown user " + glideId);
            }
            members.add(glideId);
        }
        for (String phone : list(body, "phones")) {
            Model.User user = userForPhone(phone, me);
            if (user != null) {
                members.add(user.glideId);
            }
        }
        members.remove(me.glideId);
        if (members.isEmpty()) {
            throw new ApiError("a thread needs another member");
        }
        String name = str(body, "name");
        if (members.size() == 1 && name.isEmpty()) {
            Model.User other = users.get(members.iterator().next());
            return threadReply(oneToOneOrNew(me, other, session.sid), me, null);
        }
        Model.ChatThread thread = createThread(Model.ChatThread.GROUP, me, members, name, session.sid);
        Model.Message control = null;
        if (!name.isEmpty()) {
            control = nameMessage(thread, me, name);
            addMessage(thread, control, session.sid, true);
        }
        return threadReply(thread, me, control);
    }

    synchronized JSONObject threadAddUsers(Model.Session session, JSONObject body) throws ApiError, JSONException {
        Model.User me = requireUser(session);
        Model.ChatThread thread = memberThread(me, str(body, "threadId"));
        if (thread.isOneToOne()) {
            throw new ApiError("a one-to-one thread takes no more members");
        }
        LinkedHashSet<String> added = new LinkedHashSet<>();
        for (String glideId : list(body, "glideIds")) {
            if (users.containsKey(glideId) && !thread.members.contains(glideId)) {
                added.add(glideId);
            }
        }
        for (String phone : list(body, "phones")) {
            Model.User user = userForPhone(phone, me);
            if (user != null && !thread.members.contains(user.glideId)) {
                added.add(user.glideId);
            }
        }
        List<String> before = new ArrayList<>(thread.members);
        thread.members.addAll(added);
        bump(thread);
        for (String glideId : added) {
            pushMemberProfiles(thread, glideId);
            push(glideId, threadChangeGsdo(thread, 3, glideId, me.glideId), null);
            for (String member : before) {
                push(member, threadChangeGsdo(thread, 12, glideId, me.glideId), session.sid);
            }
        }
        return threadReply(thread, me, null);
    }

    /**
     * /thread/update {threadId, name | threadTags | hidden | hiddenFromMs (the user deleted the
     * messages before then) | silentUntilMs (the user muted the thread until then; 0: unmuted)}.
     */
    synchronized JSONObject threadUpdate(Model.Session session, JSONObject body) throws ApiError, JSONException {
        Model.User me = requireUser(session);
        Model.ChatThread thread = memberThread(me, str(body, "threadId"));
        Model.Message control = null;
        if (body.has("name")) {
            thread.name = str(body, "name");
            control = nameMessage(thread, me, thread.name);
            addMessage(thread, control, session.sid, true);
            for (String member : thread.members) {
                push(member, threadChangeGsdo(thread, 4, me.glideId, me.glideId), session.sid);
            }
        }
        if (body.has("threadTags")) {
            List<String> tags = new ArrayList<>();
            for (String tag : str(body, "threadTags").split(",")) {
                if (!tag.trim().isEmpty()) {
                    tags.add(tag.trim());
                }
            }
            thread.tags.put(me.glideId, tags);
            bump(thread);
        }
        if (body.has("hidden")) {
            boolean hidden = Boolean.parseBoolean(str(body, "hidden"));
            if (hidden) {
                thread.hiddenFor.add(me.glideId);
                thread.hiddenFromMs.put(me.glideId, now());
            } else {
                thread.hiddenFor.remove(me.glideId);
            }
            bump(thread);
            push(me.glideId, threadChangeGsdo(thread, hidden ? 9 : 10, me.glideId, me.glideId), session.sid);
        }
        if (body.has("hiddenFromMs")) {
            long hiddenFrom = Math.min(number(body, "hiddenFromMs", now()), now());
            thread.hiddenFromMs.put(me.glideId, hiddenFrom);
            bump(thread);
            push(me.glideId, Gsdo.GSDO.newBuilder().setType(18).setThreadChange(threadChangeGsdo(thread, 2, me.glideId, me.glideId)
                    .getThreadChange().toBuilder().setHideBeforeMs(hiddenFrom)).build(), session.sid);
        }
        if (body.has("silentUntilMs")) {
            thread.silentUntilMs.put(me.glideId, number(body, "silentUntilMs", 0));
            bump(thread);
        }
        return threadReply(thread, me, control);
    }

    synchronized JSONObject threadSync(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        long since;
        try {
            String token = str(body, "threadSyncToken");
            since = token.isEmpty() ? 0 : Long.parseLong(token);
        } catch (NumberFormatException e) {
            throw new ApiError("invalid_sync_token");
        }
        List<Model.ChatThread> changed = new ArrayList<>();
        for (Model.ChatThread thread : threads.values()) {
            if (thread.members.contains(me.glideId) && thread.changeSeq > since) {
                changed.add(thread);
            }
        }
        changed.sort(Comparator.comparingLong(t -> t.changeSeq));
        JSONArray list = new JSONArray();
        long token = since;
        for (int i = 0; i < changed.size() && i < 50; i++) {
            JSONObject thread = Model.threadJson(changed.get(i), me.glideId);
            // the members as user objects, so the app knows who they are
            JSONArray members = new JSONArray();
            for (String glideId : changed.get(i).members) {
                Model.User user = users.get(glideId);
                members.put(user == null ? glideId : userJson(user, me));
            }
            try {
                thread.put("users", members);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            list.put(thread);
            token = changed.get(i).changeSeq;
        }
        return obj("threads", list, "threadSyncToken", String.valueOf(token), "hasMore", changed.size() > 50);
    }

    synchronized JSONObject threadHistory(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        Model.ChatThread thread = memberThread(me, str(body, "threadId"));
        long since = number(body, "syncToken", 0);
        Long deletedBefore = thread.hiddenFromMs.get(me.glideId);
        long hiddenFrom = deletedBefore == null ? 0L : deletedBefore;
        JSONArray list = new JSONArray();
        long token = since;
        boolean more = false;
        for (Model.Message message : thread.messages) {
            if (message.seq <= since || !message.visibleTo(me.glideId) || message.createdAtMs <= hiddenFrom) {
                continue;
            }
            if (list.length() == 100) {
                more = true;
                break;
            }
            list.put(Model.messageJson(message, thread, me.glideId));
            token = message.seq;
        }
        return obj("messages", list, "syncToken", String.valueOf(token), "hasMore", more, "gap", false);
    }

    synchronized JSONObject threadWatching(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        memberThread(me, str(body, "threadId"));
        live.touchPresence(me.glideId);
        return new JSONObject();
    }

    // ------------------------------------------------------------------ messages

    synchronized JSONObject messageSend(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        String messageId = str(body, "messageId");
        if (messageId.isEmpty()) {
            throw new ApiError("messageId is missing");
        }
        Model.ChatThread thread = memberThread(me, str(body, "threadId"));
        Model.Message message = messages.get(messageId);
        if (message != null) {
            if (!message.senderId.equals(me.glideId) || !message.threadId.equals(thread.threadId)) {
                throw new ApiError("message id " + messageId + " is taken");
            }
            return obj("messageId", messageId, "createdAt", message.createdAtMs);
        }
        message = new Model.Message(messageId, thread.threadId, me.glideId);
        if (!str(body, "type").isEmpty()) {
            message.type = str(body, "type");
        }
        message.content = str(body, "content");
        message.videoUrl = str(body, "videoUrl");
        message.thumbnailUrl = str(body, "thumbnailUrl");
        message.uuid = str(body, "uuid");
        message.durationMs = number(body, "duration", 0);
        message.recordedAtMs = number(body, "recordedAt", 0);
        message.sequence = (int) number(body, "sequence", 0);
        if (video.isUploading(sessionOfToken(message.videoUrl))) {
            message.mediaStatus = 1;
        }
        addMessage(thread, message, session.sid, true);
        return obj("messageId", messageId, "createdAt", message.createdAtMs);
    }

    private Model.Message visibleMessage(Model.User me, String messageId) throws ApiError {
        Model.Message message = messages.get(messageId);
        Model.ChatThread thread = message == null ? null : threads.get(message.threadId);
        if (thread == null || !thread.members.contains(me.glideId) || !message.visibleTo(me.glideId)) {
            throw new ApiError("unknown message " + messageId);
        }
        return message;
    }

    private void markRead(Model.User me, Model.Message message) {
        if (!message.senderId.equals(me.glideId) && message.readBy.add(me.glideId)) {
            message.updatedAtMs = now();
            bump(threads.get(message.threadId));
            push(message.senderId, updateMessageGsdo(message, 1), null);
        }
    }

    synchronized JSONObject messageRead(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        if (!"false".equals(str(body, "read"))) {
            for (String messageId : list(body, "messageIds")) {
                markRead(me, visibleMessage(me, messageId));
            }
        }
        return new JSONObject();
    }

    /**
     * /message/update {messageId, threadId, status, and content/videoUrl/thumbnailUrl when the
     * sender changed them}: the sender's changes reach the members; a recipient's status of 0
     * (seen) or more marks the message read.
     */
    synchronized JSONObject messageUpdate(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        Model.Message message = visibleMessage(me, str(body, "messageId"));
        Model.ChatThread thread = threads.get(message.threadId);
        if (message.senderId.equals(me.glideId)) {
            boolean contentChanged = body.has("content") && !str(body, "content").equals(message.content);
            boolean mediaChanged = body.has("videoUrl") && !str(body, "videoUrl").equals(message.videoUrl);
            if (contentChanged) {
                message.content = str(body, "content");
            }
            if (mediaChanged) {
                message.videoUrl = str(body, "videoUrl");
            }
            if (body.has("thumbnailUrl")) {
                message.thumbnailUrl = str(body, "thumbnailUrl");
            }
            if (contentChanged || mediaChanged) {
                message.updatedAtMs = now();
                bump(thread);
                for (String member : thread.members) {
                    if (message.visibleTo(member)) {
                        // a changed text travels as the message again; a new media token as a "stored" update
                        push(member, contentChanged ? newMessageGsdo(message) : updateMessageGsdo(message, 3), session.sid);
                    }
                }
            }
        } else if (number(body, "status", -1) >= 0) {
            markRead(me, message);
        }
        return new JSONObject();
    }

    synchronized JSONObject messageRestore(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        Model.Message message = visibleMessage(me, str(body, "messageId"));
        message.mediaStatus = 2;
        message.hiddenType = 0;
        message.updatedAtMs = now();
        bump(threads.get(message.threadId));
        push(me.glideId, updateMessageGsdo(message, 5), session.sid);
        return new JSONObject();
    }

    /** The video session a media token names ("ip;port;session id;..."), or "". */
    static String sessionOfToken(String token) {
        String[] fields = token == null ? new String[0] : token.split(";");
        return fields.length > 2 ? fields[2] : "";
    }

    /** A clip was stored by the video server: its messages are stored media now, and the members are told. */
    synchronized void clipStored(String sessionId) {
        for (Model.Message message : messages.values()) {
            if (!sessionId.isEmpty() && sessionId.equals(sessionOfToken(message.videoUrl)) && message.mediaStatus != 2) {
                message.mediaStatus = 2;
                message.updatedAtMs = now();
                Model.ChatThread thread = threads.get(message.threadId);
                bump(thread);
                for (String member : thread.members) {
                    if (message.visibleTo(member)) {
                        push(member, updateMessageGsdo(message, 3), null);
                    }
                }
            }
        }
    }

    synchronized JSONObject clipDetails(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        String token = str(body, "videoToken");
        for (Model.ChatThread thread : threads.values()) {
            if (!thread.members.contains(me.glideId)) {
                continue;
            }
            for (Model.Message message : thread.messages) {
                if (!token.isEmpty() && token.equals(message.videoUrl) && message.visibleTo(me.glideId)) {
                    return obj("videoToken", token, "messageId", message.messageId, "threadId", message.threadId,
                            "senderId", message.senderId, "type", message.type, "mediaStatus", message.mediaStatus,
                            "thumbnailUrl", message.thumbnailUrl, "createdAt", message.createdAtMs, "duration", message.durationMs);
                }
            }
        }
        throw new ApiError("unknown clip " + token);
    }

    /**
     * /message/multicast: one copy per recipient in the one-to-one thread with the sender; the
     * recipients are told by a user_poll with the multicast id and fetch it with
     * /message/multicast/get.
     */
    synchronized JSONObject multicast(Model.Session session, JSONObject body) throws ApiError {
        Model.User me = requireUser(session);
        String mcId = str(body, "mcId");
        String messageId = str(body, "messageId");
        if (mcId.isEmpty() || messageId.isEmpty()) {
            throw new ApiError("mcId or messageId is missing");
        }
        Map<String, Model.Message> copies = multicasts.get(mcId);
        if (copies == null) {
            copies = new LinkedHashMap<>();
            multicasts.put(mcId, copies);
        }
        LinkedHashSet<Model.User> recipients = new LinkedHashSet<>();
        for (String glideId : list(body, "recipients")) {
            if (users.containsKey(glideId)) {
                recipients.add(users.get(glideId));
            }
        }
        for (String key : new String[]{"pseudoRecipients", "incompleteRecipients"}) {
            for (String phone : list(body, key)) {
                Model.User user = users.containsKey(phone) ? users.get(phone) : userForPhone(phone, me);
                if (user != null) {
                    recipients.add(user);
                }
            }
        }
        recipients.remove(me);
        for (Model.User recipient : recipients) {
            if (copies.containsKey(recipient.glideId)) {
                continue;
            }
            Model.ChatThread thread = oneToOneOrNew(me, recipient, session.sid);
            Model.Message copy = new Model.Message(UUID.nameUUIDFromBytes((messageId + "/" + recipient.glideId).getBytes()).toString(),
                    thread.threadId, me.glideId);
            if (!str(body, "type").isEmpty()) {
                copy.type = str(body, "type");
            }
            copy.videoUrl = str(body, "videoUrl");
            copy.thumbnailUrl = str(body, "thumbUrl");
            copy.mcId = mcId;
            if (video.isUploading(sessionOfToken(copy.videoUrl))) {
                copy.mediaStatus = 1;
            }
            addMessage(thread, copy, session.sid, false);
            copies.put(recipient.glideId, copy);
            log("multicast " + mcId + ": " + copy.type + " from " + me.fullName() + " to " + recipient.fullName()
                    + " in their one-to-one thread " + thread.threadId);
            if (copy.visibleTo(recipient.glideId)) {
                recipient.pendingMcIds.add(mcId);
                push(recipient.glideId, Gsdo.GSDO.newBuilder().setType(21)
                        .setUserPoll(Gsdo.GsdoUserPoll.newBuilder().addMcIds(mcId)).build(), null);
            }
        }
        return obj("mcId", mcId, "recipients", copies.size());
    }

    synchronized JSONObject multicastGet(Model.Session session, JSONObject body) {
        Model.User me = requireUser(session);
        JSONArray list = new JSONArray();
        for (String mcId : list(body, "mcIds")) {
            Map<String, Model.Message> copies = multicasts.get(mcId);
            Model.Message copy = copies == null ? null : copies.get(me.glideId);
            if (copy != null && copy.visibleTo(me.glideId)) {
                list.put(Model.messageJson(copy, threads.get(copy.threadId), me.glideId));
            }
            me.pendingMcIds.remove(mcId);
        }
        return obj("messages", list);
    }

    // ------------------------------------------------------------------ discover

    synchronized JSONObject discoverMode(Model.Session session, JSONObject body) {
        Model.User me = requireUser(session);
        me.discover = body;
        me.discoverActiveMs = now();
        return new JSONObject();
    }

    synchronized JSONObject discoverActive(Model.Session session) {
        Model.User me = requireUser(session);
        me.discoverActiveMs = now();
        return new JSONObject();
    }

    private static int age(String birthdate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar born = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            born.setTime(format.parse(birthdate));
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return age;
        } catch (Exception e) {
            return -1;
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** /discover/search: users in discover mode, by gender and age; nearest first when local=1, else most recently active. */
    synchronized JSONObject discoverSearch(Model.Session session, JSONObject body) {
        final Model.User me = requireUser(session);
        String gender = str(body, "gender");
        long minAge = number(body, "minAge", 0);
        long maxAge = number(body, "maxAge", 0);
        final boolean local = "1".equals(str(body, "local")) && body.has("lat") && body.has("lon");
        final double lat = body.optDouble("lat", 0);
        final double lon = body.optDouble("lon", 0);
        List<Model.User> found = new ArrayList<>();
        for (Model.User user : users.values()) {
            if (user == me || user.discover == null || !"1".equals(str(user.discover, "available"))
                    || user.blocked.contains(me.glideId) || me.blocked.contains(user.glideId)) {
                continue;
            }
            if (!gender.isEmpty() && !gender.equals(str(user.discover, "gender"))) {
                continue;
            }
            int age = age(str(user.discover, "userBirthdate"));
            if ((minAge > 0 || maxAge > 0) && (age < 0 || minAge > 0 && age < minAge || maxAge > 0 && age > maxAge)) {
                continue;
            }
            found.add(user);
        }
        found.sort(new Comparator<Model.User>() {
            @Override
            public int compare(Model.User a, Model.User b) {
                if (local) {
                    return Double.compare(distanceKm(lat, lon, a.discover.optDouble("lat", 0), a.discover.optDouble("lon", 0)),
                            distanceKm(lat, lon, b.discover.optDouble("lat", 0), b.discover.optDouble("lon", 0)));
                }
                return Long.compare(b.discoverActiveMs, a.discoverActiveMs);
            }
        });
        long limit = number(body, "limit", 20);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray hits = new JSONArray();
        for (Model.User user : found) {
            if (hits.length() >= limit) {
                break;
            }
            String name = user.fullName().isEmpty() ? (str(user.discover, "firstName") + " " + str(user.discover, "lastName")).trim() : user.fullName();
            hits.put(obj("id", user.glideId, "fields", obj("gender", str(user.discover, "gender"), "fullname", name,
                    "location", str(user.discover, "lat") + "," + str(user.discover, "lon"),
                    "age", age(str(user.discover, "userBirthdate")), "updatedat", iso.format(new Date(user.discoverActiveMs)))));
        }
        return obj("hits", obj("hit", hits));
    }

    // ------------------------------------------------------------------ uploads, invites, premium, reports

    synchronized JSONObject s3Credentials(Model.Session session) {
        Model.User me = requireUser(session);
        return s3Reply("uploads/" + me.glideId);
    }

    /** A device that validated a phone number may upload its profile picture before its account exists. */
    synchronized JSONObject s3Credentials(String deviceId) throws ApiError {
        String phone = validatedPhones.get(deviceId);
        if (phone == null) {
            throw new ApiError("login required");
        }
        return s3Reply("uploads/new/" + digits(phone));
    }

    private JSONObject s3Reply(String prefix) {
        JSONObject credentials = obj("AccessKeyId", "AK" + token(8), "SecretAccessKey", token(20), "SessionToken", token(32),
                "uploadPrefix", prefix);
        return obj("Credentials", credentials, "uploadPrefix", prefix, "expirationTimestamp", now() / 1000 + 3600,
                "endpoint", baseUrl, "publicUrl", baseUrl + "/files/");
    }

    /**
     * One of the user's devices adds (or removes) the message with this text, in one of the user's threads, to the
     * user's favorites; false when there is no such message.
     */
    synchronized boolean favorite(String glideId, String text, boolean add) {
        for (Model.Message message : messages.values()) {
            Model.ChatThread thread = threads.get(message.threadId);
            if (thread != null && thread.members.contains(glideId) && message.visibleTo(glideId) && text.equals(message.content)) {
                List<Gsdo.GsdoFavoriteAction> actions = favorites.get(glideId);
                if (actions == null) {
                    actions = new ArrayList<>();
                    favorites.put(glideId, actions);
                }
                actions.add(Gsdo.GsdoFavoriteAction.newBuilder().setFavoriteId("fav" + message.messageId)
                        .setActionType(add ? 1 : 2).setMessageId(message.messageId).build());
                return true;
            }
        }
        return false;
    }

    /** /favorites/sync: the user's favorite actions after the sync token (their count), then the next token. */
    synchronized List<Gsdo.GSDO> favoritesSync(Model.Session session, String token) {
        List<Gsdo.GsdoFavoriteAction> actions = favorites.containsKey(session.glideId)
                ? favorites.get(session.glideId) : Collections.<Gsdo.GsdoFavoriteAction>emptyList();
        int from = token.matches("\\d+") ? Math.min(Integer.parseInt(token), actions.size()) : 0;
        List<Gsdo.GSDO> reply = new ArrayList<>();
        for (Gsdo.GsdoFavoriteAction action : actions.subList(from, actions.size())) {
            reply.add(Gsdo.GSDO.newBuilder().setType(23).setFavoriteAction(action).build());
        }
        reply.add(Gsdo.GSDO.newBuilder().setType(112).setSyncToken(Gsdo.GsdoSyncToken.newBuilder()
                .setToken(String.valueOf(actions.size()))).build());
        return reply;
    }

    /**
     * /sms/prepare {numbers:[{number, type, reminderInfo}]}: an invite text for each number that is no user yet, its
     * link apart and written in the text as the place holder ${link} that the phone fills in.
     */
    synchronized JSONObject smsPrepare(Model.Session session, JSONObject body) throws JSONException {
        Model.User me = requireUser(session);
        JSONArray numbers = body.optJSONArray("numbers");
        JSONArray list = new JSONArray();
        String link = baseUrl + "/invite/" + me.pin;
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            JSONObject number = numbers.optJSONObject(i);
            if (number == null) {
                continue;
            }
            Model.User user = findByPhone(str(number, "number"));
            if (user != null && user.registered) {
                continue;
            }
            JSONObject invite = obj("number", str(number, "number"), "type", number.optInt("type", 0),
                    "text", (me.firstName.isEmpty() ? "A friend" : me.firstName) + " invites you to a video chat: ${link}", "link", link);
            if (number.optJSONObject("reminderInfo") != null) {
                invite.put("reminderInfo", number.optJSONObject("reminderInfo"));
            }
            list.put(invite);
        }
        return obj("response", list);
    }

    synchronized String inviteText(String pin) {
        Model.User user = findByPin(pin);
        return user == null ? null : user.fullName() + " (" + user.pin + ") invites you.";
    }

    synchronized Gsdo.GSDO premiumStatus(Model.Session session) {
        Model.User me = requireUser(session);
        return Gsdo.GSDO.newBuilder().setType(50).setUpdatePremium(Gsdo.GsdoUpdatePremium.newBuilder().setPremiumTtl(me.premiumUntilMs)).build();
    }

    /**
     * /premium/verify {purchase: the store's purchase JSON, signature}: a purchased remove-ads subscription bought by
     * this user (its developer payload is the user's glide id) grants premium until three months after its purchase
     * time; anything else leaves the premium state as it is. The reply is the user's premium state.
     */
    synchronized Gsdo.GSDO verifyPurchase(Model.Session session, JSONObject body) {
        Model.User me = requireUser(session);
        JSONObject purchase = body.optJSONObject("purchase");
        if (purchase != null && "subscription_remove_ads_3_months".equals(str(purchase, "productId"))
                && purchase.optInt("purchaseState", 0) == 0 && me.glideId.equals(str(purchase, "developerPayload"))) {
            Calendar until = Calendar.getInstance();
            until.setTimeInMillis(purchase.optLong("purchaseTime", now()));
            until.add(Calendar.MONTH, 3);
            me.premiumUntilMs = Math.max(me.premiumUntilMs, until.getTimeInMillis());
        }
        return premiumStatus(session);
    }

    synchronized void setPremiumUntil(String glideId, long untilMs) {
        Model.User user = users.get(glideId);
        if (user == null) {
            throw new IllegalArgumentException("unknown user " + glideId);
        }
        user.premiumUntilMs = untilMs;
        push(glideId, Gsdo.GSDO.newBuilder().setType(50).setUpdatePremium(Gsdo.GsdoUpdatePremium.newBuilder().setPremiumTtl(untilMs)).build(), null);
    }

    synchronized JSONObject pushToken(Model.Session session, JSONObject body) {
        requireUser(session);
        session.pushToken = "remove".equals(str(body, "action")) ? "" : str(body, "token");
        report("/push/token", session, body);
        return new JSONObject();
    }

    /** Reports the app sends (install, device, failures, SMS sends, purchases ...) are kept for the tests. */
    void report(String path, Model.Session session, JSONObject body) {
        reports.add(obj("path", path, "glideId", session == null ? "" : session.glideId, "body", body, "atMs", now()));
    }

    /** The user's Facebook token: kept for the session's user, or, before the account exists, the phone this device validated. */
    synchronized void facebookToken(Model.Session session, String deviceId, JSONObject body) throws ApiError {
        String owner = session != null ? session.glideId : validatedPhones.get(deviceId);
        if (owner == null) {
            throw new ApiError("login required");
        }
        facebookTokens.put(owner, str(body, "facebookToken"));
        log("Facebook token of " + owner + " kept");
    }

    synchronized JSONObject systemInfo() {
        return obj("serverTimeMs", now(), "config", new JSONObject(new HashMap<>(config)), "actions", new JSONArray());
    }

    /** Ends all sessions' live channels (server stop). */
    /** The user's sessions end (as when they expire): their channels close, their sid is unknown from now on. */
    synchronized void endSessions(String glideId) {
        for (Model.Session session : sessionsOf(glideId)) {
            sessions.remove(session.sid);
            live.closeSession(session);
        }
    }

    synchronized void closeAll() {
        for (Iterator<Model.Session> it = sessions.values().iterator(); it.hasNext(); ) {
            live.closeSession(it.next());
        }
    }
}
