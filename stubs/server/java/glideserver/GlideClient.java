// Stand-in for the app's server (test scope): a tiny client of the same REST and sync API, to act as another user in tests.
package glideserver;

import com.ixbeto.protocol.Gcdo;
import com.ixbeto.protocol.Gsdo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * Another user, speaking the app's protocol: gzipped JSON POSTs with the session id and the device
 * header, and optionally the sync websocket (GSDOs down, confirmation tokens acknowledged).
 * <pre>
 * GlideClient bob = server.newClient();
 * bob.register("+15551230002", "Bob", "Smith");      // code read from the server's SMS outbox
 * String threadId = bob.createThread(null, aliceGlideId);
 * bob.openSync();
 * bob.sendText(threadId, "hi");
 * Gsdo.GSDO next = bob.nextGsdo(5000);
 * </pre>
 */
public final class GlideClient {
    private final GlideServer server;
    private final String deviceId = UUID.randomUUID().toString();
    private String sid = "";
    private String glideId;
    private String password;
    private JSONObject endPoints;
    private WebSocketClient syncSocket;
    private final LinkedBlockingQueue<Gsdo.GSDO> received = new LinkedBlockingQueue<>();

    GlideClient(GlideServer server) {
        this.server = server;
    }

    public String glideId() {
        return glideId;
    }

    public String password() {
        return password;
    }

    public String sid() {
        return sid;
    }

    /** Registers a phone number the app's way (request, code from the SMS outbox, validate, login); returns the glide id. */
    public String register(String phone, String firstName, String lastName) throws IOException {
        post("/phone/request", obj("phone", phone, "voiceCall", false, "flashCall", false));
        GlideServer.Sms sms = server.lastSmsTo(phone);
        JSONObject validation = post("/phone/validate", obj("phone", phone, "code", sms == null ? "" : sms.code(), "method", 1));
        JSONObject profile = obj("firstName", firstName, "lastName", lastName, "name", obj("first", firstName, "last", lastName));
        JSONObject known = validation.optJSONObject("profile");
        JSONObject reply = post("/login/password", obj("glideId", known == null ? JSONObject.NULL : known.optString("glideId"),
                "password", known == null ? JSONObject.NULL : known.optString("password"), "profile", profile,
                "registering", true, "phone", phone));
        takeSession(reply);
        return glideId;
    }

    public void login(String glideId, String password) throws IOException {
        takeSession(post("/login/password", obj("glideId", glideId, "password", password, "registering", false)));
    }

    private void takeSession(JSONObject reply) {
        JSONObject profile = reply.optJSONObject("profile");
        sid = reply.optString("sid");
        endPoints = reply.optJSONObject("endPoints");
        glideId = profile.optString("glideId");
        password = profile.optString("password");
    }

    /** A POST of the REST API; returns the "success" object, or throws with the "error" text. */
    public JSONObject post(String path, JSONObject body) throws IOException {
        StringBuilder url = new StringBuilder(server.baseUrl()).append(path).append('?');
        if (!sid.isEmpty()) {
            url.append("sid=").append(URLEncoder.encode(sid, "UTF-8")).append('&');
        }
        url.append("os=a&sv=6");
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("x-glide-params-16", deviceId);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Content-Encoding", "gzip");
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = connection.getOutputStream()) {
            gzipped.writeTo(out);
        }
        String text;
        try (InputStream in = connection.getInputStream()) {
            text = new String(Live.readAll(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        try {
            JSONObject reply = new JSONObject(text);
            if (reply.has("error")) {
                throw new IOException(path + ": " + reply.optString("error"));
            }
            return reply.getJSONObject("success");
        } catch (JSONException e) {
            throw new IOException(path + ": not a JSON reply: " + text, e);
        }
    }

    public JSONObject post(String path, Object... keysAndValues) throws IOException {
        return post(path, obj(keysAndValues));
    }

    /** The user connects Facebook in their app: signs in on Facebook and the token goes to /facebook/token; returns their Facebook id. */
    public String connectFacebook() throws IOException {
        String[] account = server.facebookSignIn();
        post("/facebook/token", "facebookToken", account[1]);
        return account[0];
    }

    /** A thread with these users (one other user and no name: their one-to-one thread); returns its id. */
    public String createThread(String name, String... glideIds) throws IOException {
        return post("/thread/create", obj("name", name == null ? JSONObject.NULL : name,
                "glideIds", new JSONArray(Arrays.asList(glideIds)), "phones", new JSONArray(), "source", 0)).optString("threadId");
    }

    /** Sends a text message; returns its id. */
    public String sendText(String threadId, String text) throws IOException {
        String messageId = UUID.randomUUID().toString();
        post("/message/send", obj("messageId", messageId, "threadId", threadId, "type", "text", "content", text, "threadName", ""));
        return messageId;
    }

    /**
     * Records and sends a media message as the phone would: a video session from the SDK server, the clip (a tone,
     * and colour bars when it is a video; see ClipFile.synthesize) uploaded to the video server, then the message with
     * its media token. type is "video" or "audio"; returns the media token.
     */
    public String sendClip(String threadId, String type, int durationMs) throws IOException {
        JSONObject session;
        URL url = new URL(server.sdkUrl() + "/session?username=" + URLEncoder.encode(glideId, "UTF-8") + "&device_id="
                + URLEncoder.encode(deviceId, "UTF-8"));
        try (InputStream in = url.openStream()) {
            session = new JSONObject(new String(Live.readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("no video session", e);
        }
        String sessionId = session.optString("session_id");
        byte[] clip = "video".equals(type) ? ClipFile.synthesize(durationMs, 320, 240, 15, 16000)
                : ClipFile.synthesize(durationMs, 0, 0, 1, 16000);
        try (Socket socket = new Socket(session.optString("server_ip"), Integer.parseInt(session.optString("server_port")))) {
            OutputStream out = socket.getOutputStream();
            out.write(("UPLOAD " + sessionId + "\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            long held = Long.parseLong(readLine(in).split(" ")[1]);
            out.write(clip, (int) held, clip.length - (int) held);
            out.flush();
            if (!readLine(in).equals("ACK")) {
                throw new IOException("the video server did not store the clip");
            }
        }
        String token = session.optString("server_ip") + ";" + session.optString("server_port") + ";" + sessionId + ";0;0;0;"
                + session.optString("sid_hash") + ";" + session.optString("base") + ";0;" + session.optString("live_base");
        post("/message/send", obj("messageId", UUID.randomUUID().toString(), "threadId", threadId, "type", type,
                "content", "", "videoUrl", token, "duration", durationMs, "threadName", ""));
        return token;
    }

    /**
     * Sends a picture message as the phone would: the JPEG goes to the server's S3-style upload (under the user's
     * upload prefix), then the message with the picture's address as its thumbnailUrl; returns that address.
     */
    public String sendPicture(String threadId, byte[] jpeg) throws IOException {
        String key = "uploads/" + glideId + "/" + UUID.randomUUID() + ".jpg";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/" + key).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/jpeg");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jpeg);
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("the upload of " + key + " failed: " + connection.getResponseCode());
        }
        connection.disconnect();
        String url = server.baseUrl() + "/files/" + key;
        post("/message/send", obj("messageId", UUID.randomUUID().toString(), "threadId", threadId, "type", "picture",
                "content", "", "thumbnailUrl", url, "threadName", ""));
        return url;
    }

    /** The clip a media token names, as a player fetches it from the video server (null when the server has none). */
    public byte[] fetchClip(String videoToken) throws IOException {
        String[] fields = videoToken.split(";");
        try (Socket socket = new Socket(fields[0], Integer.parseInt(fields[1]))) {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(("GET " + fields[2] + " 0\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            if (!readLine(in).equals("OK")) {
                return null;
            }
            return Live.readAll(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString().trim();
    }

    /**
     * Tells the users that this user does something in a thread for the next seconds (a presence
     * action: 4 recording a video, 6 taking a picture, 8 watching, 10 recording audio), through
     * the presence long-poll POST.
     */
    public void presenceAction(int action, String threadId, int seconds, String... userIds) throws IOException {
        JSONObject presenceHttp = endPoints.optJSONObject("presenceHttp");
        URL url = new URL("https://" + presenceHttp.optString("host") + ":" + presenceHttp.optInt("port") + "/post?sid="
                + URLEncoder.encode(sid, "UTF-8") + "&os=a&presence=1&sv=6");
        byte[] frame = Live.frame(Gcdo.GCDO.newBuilder().setType(48).setVersion(6)
                .setPresenceActivityUpdate(Gcdo.GcdoPresenceActivityUpdate.newBuilder().setActivityType(action)
                        .setActivityTime(seconds).setActivityTitle(threadId).addAllUserIds(Arrays.asList(userIds)))
                .build().toByteArray());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(frame);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("presence POST: HTTP " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Everything of this user's threads: {users, threads, messages}. */
    public JSONObject userSync() throws IOException {
        return post("/user/sync", obj("lastGet", 0));
    }

    /** Opens the sync websocket; what arrives is read with nextGsdo. */
    public void openSync() throws Exception {
        JSONObject wsSync = endPoints.getJSONObject("wsSync");
        URI uri = URI.create("wss://" + wsSync.getString("host") + ":" + wsSync.getInt("port") + "/?sid="
                + URLEncoder.encode(sid, "UTF-8") + "&os=a&presence=1&sv=6");
        Map<String, String> headers = new HashMap<>();
        headers.put("SocketTypeHeader", "1");
        syncSocket = new WebSocketClient(uri, headers) {
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                pending.write(data, 0, data.length);
                byte[] all = pending.toByteArray();
                int used = 0;
                List<byte[]> frames = Live.readFrames(all);
                for (byte[] frame : frames) {
                    used += frame.length + 2;
                    if (frame.length == 0) {
                        continue;
                    }
                    try {
                        Gsdo.GSDO gsdo = Gsdo.GSDO.parseFrom(frame);
                        if (gsdo.getType() == 2) {
                            send(Live.frame(Gcdo.GCDO.newBuilder().setType(2).setVersion(6)
                                    .setAckConfirmationToken(Gcdo.GcdoAcknowledgeConfirmationToken.newBuilder()
                                            .setToken(gsdo.getConfirmationToken().getConfirmationToken())).build().toByteArray()));
                        } else {
                            received.add(gsdo);
                        }
                    } catch (IOException e) {
                        Store.log("client: bad GSDO: " + e);
                    }
                }
                pending.reset();
                pending.write(all, used, all.length - used);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
                Store.log("client: sync socket error: " + ex);
            }
        };
        syncSocket.setSocketFactory(server.clientSslContext().getSocketFactory());
        if (!syncSocket.connectBlocking(10, TimeUnit.SECONDS)) {
            throw new IOException("the sync socket did not open");
        }
    }

    /** The next GSDO from the sync socket (confirmation tokens are acknowledged, not returned), or null after timeoutMs. */
    public Gsdo.GSDO nextGsdo(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() {
        if (syncSocket != null) {
            syncSocket.close();
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        return Store.obj(keysAndValues);
    }
}
