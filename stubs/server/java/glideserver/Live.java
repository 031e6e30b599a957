// Stand-in for the app's server (test scope): the live channels, sync and presence, over websocket and HTTP long polling.
package glideserver;

import com.google.protobuf.ByteString;
import com.ixbeto.protocol.Gcdo;
import com.ixbeto.protocol.Gsdo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.HandshakeBuilder;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sync and presence channels of the app's protocol. Every frame is a 2-byte little-endian
 * length and one protobuf message (GSDO down, GCDO up).
 * <ul>
 * <li>Sync: each session keeps the GSDOs meant for it until the app acknowledges them with the
 * confirmation token (GCDO ack_confirmation_token on the socket, "conf" on the next long poll).
 * The websocket (request header SocketTypeHeader: 1) gets the waiting frames on connect, a
 * confirmation token and a zero-length frame ("nothing more now"), then each new frame as it
 * comes; GET /sync answers at once when frames wait, else holds up to 25 s, with a 2-byte "wait
 * seconds" (0) before the frames.</li>
 * <li>Presence: the websocket with SocketTypeHeader: 2, or the long-poll stream (GET
 * /?presence=1, kept open, with a type-0 GSDO every 15 s, until the app opens the next one or is
 * gone) with POST /post (one GCDO) and POST /ping. A user is available while one of its sessions has a presence channel open or did
 * something on one in the last 15 s; those who follow the user (update_acquaintance_list) get
 * presence_update 2 (available) / 3 (away) when that changes, and activity updates are handed to
 * the users they name.</li>
 * </ul>
 * All state is guarded by the store's lock; sends never block under it.
 */
final class Live {
    private static final long SYNC_HOLD_MS = 25000L;
    private static final long PRESENCE_GRACE_MS = 15000L;
    private static final long PRESENCE_KEEP_ALIVE_MS = 15000L;
    private static final byte[] KEEP_ALIVE = frame(Gsdo.GSDO.newBuilder().setType(0).build());
    private static final int MAX_QUEUED_FRAMES = 1000;

    private final Store store;
    private final Object lock;

    /** sid -> open sync websockets, with the last sequence number each was sent. */
    private final Map<String, Map<WebSocket, long[]>> syncSockets = new HashMap<>();
    /** sid -> open presence channels. */
    private final Map<String, List<PresenceChannel>> presence = new HashMap<>();
    /** sid -> presence frames that came while the session had no channel (long polling gaps). */
    private final Map<String, LinkedList<byte[]>> presenceBacklog = new HashMap<>();
    /** glide id -> last presence activity (ms). */
    private final Map<String, Long> lastPresenceMs = new HashMap<>();
    /** glide id -> availability last told to followers. */
    private final Map<String, Boolean> available = new HashMap<>();

    private SocketServer socketServer;
    /** HTTP status (and Retry-After seconds) the websocket upgrades / long polls get instead of service; 0: served. */
    private volatile int socketRefusal;
    private volatile int socketRetryAfterSec;
    private volatile int longPollRefusal;
    private volatile int longPollRetryAfterSec;

    Live(Store store) {
        this.store = store;
        this.lock = store;
    }

    // ------------------------------------------------------------------ frames

    static byte[] frame(byte[] message) {
        byte[] out = new byte[message.length + 2];
        out[0] = (byte) (message.length & 0xFF);
        out[1] = (byte) ((message.length >> 8) & 0xFF);
        System.arraycopy(message, 0, out, 2, message.length);
        return out;
    }

    static byte[] frame(Gsdo.GSDO gsdo) {
        return frame(gsdo.toByteArray());
    }

    static List<byte[]> readFrames(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        int pos = 0;
        while (pos + 2 <= data.length) {
            int length = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (pos + length > data.length) {
                break;
            }
            byte[] message = new byte[length];
            System.arraycopy(data, pos, message, 0, length);
            frames.add(message);
            pos += length;
        }
        return frames;
    }

    private static byte[] confirmation(long token) {
        return frame(Gsdo.GSDO.newBuilder().setType(2)
                .setConfirmationToken(Gsdo.GsdoConfirmationToken.newBuilder().setConfirmationToken(token)).build());
    }

    // ------------------------------------------------------------------ sync

    /** Queues a GSDO for one session and hands it to its open sync socket or waiting long poll. */
    void pushSync(Model.Session session, Gsdo.GSDO gsdo) {
        synchronized (lock) {
            if (session.closed) {
                return;
            }
            long seq = ++session.lastSeq;
            session.syncQueue.put(seq, frame(gsdo));
            while (session.syncQueue.size() > MAX_QUEUED_FRAMES) {
                session.syncQueue.pollFirstEntry();
            }
            Map<WebSocket, long[]> sockets = syncSockets.get(session.sid);
            if (sockets != null) {
                for (Map.Entry<WebSocket, long[]> socket : sockets.entrySet()) {
                    sendQueued(session, socket.getKey(), socket.getValue(), false);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * The session has a live sync channel: an open sync websocket, or a sync long poll waiting or ended within the
     * last few seconds (the app polls again at once).
     */
    boolean isLive(Model.Session session) {
        synchronized (lock) {
            Map<WebSocket, long[]> sockets = syncSockets.get(session.sid);
            return !session.closed && (sockets != null && !sockets.isEmpty() || session.longPolls > 0
                    || System.currentTimeMillis() - session.longPollEndedMs < 5000);
        }
    }

    /** The app confirmed everything up to token. */
    void ack(Model.Session session, long token) {
        synchronized (lock) {
            session.syncQueue.headMap(token, true).clear();
        }
    }

    private void sendQueued(Model.Session session, WebSocket socket, long[] sentUpTo, boolean endOfBacklog) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Long, byte[]> entry : session.syncQueue.tailMap(sentUpTo[0], false).entrySet()) {
            out.write(entry.getValue(), 0, entry.getValue().length);
            sentUpTo[0] = entry.getKey();
        }
        if (out.size() > 0) {
            byte[] token = confirmation(session.lastSeq);
            out.write(token, 0, token.length);
        }
        if (endOfBacklog) {
            out.write(0);
            out.write(0);
        }
        if (out.size() > 0 && socket.isOpen()) {
            socket.send(out.toByteArray());
        }
    }

    /** One sync long poll: the body is a 2-byte wait (0) and the waiting frames, if any. */
    byte[] longPollSync(Model.Session session, Long conf) throws InterruptedException {
        synchronized (lock) {
            if (conf != null) {
                ack(session, conf);
            }
            long until = System.currentTimeMillis() + SYNC_HOLD_MS;
            long left;
            session.longPolls++;
            try {
                while (session.syncQueue.isEmpty() && !session.closed && (left = until - System.currentTimeMillis()) > 0) {
                    lock.wait(left);
                }
            } finally {
                session.longPolls--;
                session.longPollEndedMs = System.currentTimeMillis();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(0);
            for (byte[] frame : session.syncQueue.values()) {
                out.write(frame, 0, frame.length);
            }
            if (!session.syncQueue.isEmpty()) {
                byte[] token = confirmation(session.lastSeq);
                out.write(token, 0, token.length);
            }
            return out.toByteArray();
        }
    }

    /** Ends a session's channels (a newer login of the same device, or stop). */
    void closeSession(Model.Session session) {
        List<WebSocket> sockets = new ArrayList<>();
        synchronized (lock) {
            session.closed = true;
            Map<WebSocket, long[]> sync = syncSockets.remove(session.sid);
            if (sync != null) {
                sockets.addAll(sync.keySet());
            }
            List<PresenceChannel> channels = presence.remove(session.sid);
            if (channels != null) {
                for (PresenceChannel channel : channels) {
                    channel.close();
                }
            }
            presenceBacklog.remove(session.sid);
            lock.notifyAll();
        }
        for (WebSocket socket : sockets) {
            socket.close();
        }
    }

    // ------------------------------------------------------------------ presence

    /** A presence channel: a websocket, or a long-poll stream fed through a queue. */
    private static final class PresenceChannel {
        final WebSocket socket;
        final LinkedBlockingQueue<byte[]> stream;
        volatile boolean closed;

        PresenceChannel(WebSocket socket) {
            this.socket = socket;
            this.stream = socket == null ? new LinkedBlockingQueue<byte[]>() : null;
        }

        void send(byte[] frame) {
            if (socket != null) {
                if (socket.isOpen()) {
                    socket.send(frame);
                }
            } else {
                stream.offer(frame);
            }
        }

        void close() {
            closed = true;
            if (stream != null) {
                stream.offer(new byte[0]);
            }
        }
    }

    private void openPresence(Model.Session session, PresenceChannel channel) {
        synchronized (lock) {
            List<PresenceChannel> channels = presence.get(session.sid);
            if (channels == null) {
                channels = new ArrayList<>();
                presence.put(session.sid, channels);
            }
            if (channel.socket == null) {
                // the app opens the next stream before it drops the last one
                for (PresenceChannel old : new ArrayList<>(channels)) {
                    if (old.socket == null) {
                        old.close();
                        channels.remove(old);
                    }
                }
            }
            channels.add(channel);
            LinkedList<byte[]> backlog = presenceBacklog.remove(session.sid);
            if (backlog != null) {
                for (byte[] frame : backlog) {
                    channel.send(frame);
                }
            }
            touchPresence(session.glideId);
        }
    }

    private void closePresence(Model.Session session, PresenceChannel channel) {
        synchronized (lock) {
            channel.close();
            List<PresenceChannel> channels = presence.get(session.sid);
            if (channels != null) {
                channels.remove(channel);
                if (channels.isEmpty()) {
                    presence.remove(session.sid);
                }
            }
        }
    }

    private void sendPresence(Model.Session session, Gsdo.GSDO gsdo) {
        byte[] frame = frame(gsdo);
        List<PresenceChannel> channels = presence.get(session.sid);
        if (channels != null && !channels.isEmpty()) {
            for (PresenceChannel channel : channels) {
                channel.send(frame);
            }
        } else {
            LinkedList<byte[]> backlog = presenceBacklog.get(session.sid);
            if (backlog == null) {
                backlog = new LinkedList<>();
                presenceBacklog.put(session.sid, backlog);
            }
            backlog.add(frame);
            while (backlog.size() > 100) {
                backlog.removeFirst();
            }
        }
    }

    void touchPresence(String glideId) {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            lastPresenceMs.put(glideId, now);
            Model.User user = store.user(glideId);
            if (user != null) {
                user.lastSeenMs = now;
            }
            updateAvailability(glideId);
        }
    }

    boolean isAvailable(String glideId) {
        synchronized (lock) {
            for (Model.Session session : store.sessionsOf(glideId)) {
                List<PresenceChannel> channels = presence.get(session.sid);
                if (channels != null && !channels.isEmpty()) {
                    return true;
                }
            }
            Long last = lastPresenceMs.get(glideId);
            return last != null && System.currentTimeMillis() - last < PRESENCE_GRACE_MS;
        }
    }

    /** Tells the followers of a user when the user's availability changed. */
    void updateAvailability(String glideId) {
        synchronized (lock) {
            boolean now = isAvailable(glideId);
            Boolean before = available.put(glideId, now);
            if (before != null && before == now || before == null && !now) {
                return;
            }
            Model.User user = store.user(glideId);
            long lastSeenSec = user == null ? 0 : user.lastSeenMs / 1000;
            Gsdo.GSDO update = Gsdo.GSDO.newBuilder().setType(48).setPresenceUpdate(Gsdo.GsdoPresenceUpdate.newBuilder()
                    .setUserId(glideId).setAction(now ? 2 : 3).setLastTimestampSec(lastSeenSec)).build();
            for (Model.Session follower : store.allSessions()) {
                Model.User followerUser = store.user(follower.glideId);
                if (!follower.closed && follower.acquaintances.contains(glideId) && !follower.glideId.equals(glideId)
                        && (user == null || !user.blocked.contains(follower.glideId))
                        && (followerUser == null || !followerUser.blocked.contains(glideId))) {
                    sendPresence(follower, update);
                }
            }
        }
    }

    /** Runs every 2 s: availability that lapsed after the last channel closed. */
    void sweep() {
        synchronized (lock) {
            for (String glideId : new ArrayList<>(available.keySet())) {
                updateAvailability(glideId);
            }
        }
    }

    private Gsdo.GSDO acquaintanceSummary(ByteString actionId, List<String> userIds) {
        Gsdo.GsdoAcquaintanceSummary.Builder summary = Gsdo.GsdoAcquaintanceSummary.newBuilder().setActionId(actionId);
        for (String userId : userIds) {
            Model.User user = store.user(userId);
            summary.addAcquaintances(Gsdo.GsdoAcquaintanceStatus.newBuilder().setUserId(userId)
                    .setAvailable(user != null && isAvailable(userId))
                    .setLastSeenSec(user == null ? 0 : user.lastSeenMs / 1000));
        }
        return Gsdo.GSDO.newBuilder().setType(49).setAcquaintanceSummary(summary).build();
    }

    interface Reply {
        void send(Gsdo.GSDO gsdo);
    }

    /**
     * One GCDO of a session. An acquaintance summary goes back through reply when given (the
     * socket it came on, or the body of a long-poll POST), else on the session's presence channel.
     */
    void handleGcdo(Model.Session session, Gcdo.GCDO gcdo, Reply reply) {
        synchronized (lock) {
            switch (gcdo.getType()) {
                case 2:
                    ack(session, gcdo.getAckConfirmationToken().getToken());
                    break;
                case 48: {
                    touchPresence(session.glideId);
                    Gcdo.GcdoPresenceActivityUpdate activity = gcdo.getPresenceActivityUpdate();
                    Gsdo.GsdoPresenceUpdate.Builder update = Gsdo.GsdoPresenceUpdate.newBuilder()
                            .setUserId(session.glideId)
                            .setThreadId(activity.getActivityTitle())
                            .setAction(activity.getActivityType())
                            .setExpirationSec(activity.getActivityTime())
                            .setLastTimestampSec(System.currentTimeMillis() / 1000);
                    if (activity.hasPresenceEventType()) {
                        update.setChatType(activity.getPresenceEventType());
                    }
                    Gsdo.GSDO gsdo = Gsdo.GSDO.newBuilder().setType(48).setPresenceUpdate(update).build();
                    Model.User sender = store.user(session.glideId);
                    for (String userId : new HashSet<>(activity.getUserIdsList())) {
                        Model.User target = store.user(userId);
                        if (target == null || userId.equals(session.glideId) || target.blocked.contains(session.glideId)
                                || sender != null && sender.blocked.contains(userId)) {
                            continue;
                        }
                        for (Model.Session targetSession : store.sessionsOf(userId)) {
                            sendPresence(targetSession, gsdo);
                        }
                    }
                    break;
                }
                case 49: {
                    touchPresence(session.glideId);
                    Gcdo.GcdoRequestAcquaintanceStatus request = gcdo.getRequestAcquaintanceStatus();
                    List<String> ids = request.getUserIdsCount() > 0 ? request.getUserIdsList() : new ArrayList<>(session.acquaintances);
                    Gsdo.GSDO summary = acquaintanceSummary(request.getActionId(), ids);
                    if (reply != null) {
                        reply.send(summary);
                    } else {
                        sendPresence(session, summary);
                    }
                    break;
                }
                case 51: {
                    touchPresence(session.glideId);
                    Gcdo.GcdoUpdateAcquaintanceList list = gcdo.getUpdateAcquaintanceList();
                    session.acquaintances.clear();
                    session.acquaintances.addAll(list.getAcquaintancesList());
                    Gsdo.GSDO summary = acquaintanceSummary(list.getActionId(), list.getAcquaintancesList());
                    if (reply != null) {
                        reply.send(summary);
                    } else {
                        sendPresence(session, summary);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ------------------------------------------------------------------ refusals

    void refuseSockets(int httpStatus, int retryAfterSec) {
        socketRetryAfterSec = retryAfterSec;
        socketRefusal = httpStatus;
        if (httpStatus != 0 && socketServer != null) {
            for (WebSocket socket : socketServer.getConnections()) {
                socket.close();
            }
        }
    }

    void refuseLongPolls(int httpStatus, int retryAfterSec) {
        longPollRetryAfterSec = retryAfterSec;
        longPollRefusal = httpStatus;
    }

    /**
     * Answers an upgrade with 401 when its session is unknown, or with the refusal status while
     * one is set; such a socket is closed as soon as it counts as open.
     */
    private final class RefusingDraft extends Draft_6455 {
        int refusal;
        int refusalRetryAfterSec;

        @Override
        public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request, ServerHandshakeBuilder response)
                throws InvalidHandshakeException {
            HandshakeBuilder result = super.postProcessHandshakeResponseAsServer(request, response);
            String descriptor = request.getResourceDescriptor();
            int q = descriptor.indexOf('?');
            int retryAfter = socketRetryAfterSec;
            refusal = store.session(query(q < 0 ? null : descriptor.substring(q + 1)).get("sid")) == null ? 401 : socketRefusal;
            refusalRetryAfterSec = refusal == 401 ? 0 : retryAfter;
            return result;
        }

        /** A refused upgrade is answered with the refusal's status line instead of 101. */
        @Override
        public List<ByteBuffer> createHandshake(Handshakedata handshake) {
            if (refusal == 0) {
                return super.createHandshake(handshake);
            }
            String reply = "HTTP/1.1 " + refusal + " Refused\r\n"
                    + (refusalRetryAfterSec > 0 ? "Retry-After: " + refusalRetryAfterSec + "\r\n" : "")
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n";
            return Collections.singletonList(ByteBuffer.wrap(reply.getBytes(StandardCharsets.US_ASCII)));
        }

        @Override
        public Draft copyInstance() {
            return new RefusingDraft();
        }
    }

    // ------------------------------------------------------------------ websocket listener

    int startSocketServer(String host) throws Exception {
        socketServer = new SocketServer(new InetSocketAddress(host, 0));
        socketServer.setReuseAddr(true);
        socketServer.setWebSocketFactory(new org.java_websocket.server.DefaultSSLWebSocketServerFactory(Tls.serverContext()));
        socketServer.start();
        if (!socketServer.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("websocket listener did not start");
        }
        return socketServer.getPort();
    }

    void stopSocketServer() {
        if (socketServer != null) {
            try {
                socketServer.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private final class SocketServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        SocketServer(InetSocketAddress address) {
            super(address, Collections.<Draft>singletonList(new RefusingDraft()));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (conn.getDraft() instanceof RefusingDraft && ((RefusingDraft) conn.getDraft()).refusal != 0) {
                // the refusal is written first, then the connection ends
                ((WebSocketImpl) conn).flushAndClose(CloseFrame.NEVER_CONNECTED, "refused", false);
                return;
            }
            String descriptor = handshake.getResourceDescriptor();
            int q = descriptor.indexOf('?');
            Map<String, String> params = query(q < 0 ? null : descriptor.substring(q + 1));
            Model.Session session = store.session(params.get("sid"));
            if (session == null) {
                conn.send(frame(Gsdo.GSDO.newBuilder().setType(1).setError(Gsdo.GsdoError.newBuilder()
                        .setCode(Gsdo.GsdoErrorCode.SESSION_ERROR).setDescription("unknown session")).build()));
                conn.close();
                return;
            }
            boolean isPresence = "2".equals(handshake.getFieldValue("SocketTypeHeader").trim());
            if (isPresence) {
                PresenceChannel channel = new PresenceChannel(conn);
                conn.setAttachment(new Object[]{session, channel});
                openPresence(session, channel);
            } else {
                conn.setAttachment(new Object[]{session, null});
                synchronized (lock) {
                    Map<WebSocket, long[]> sockets = syncSockets.get(session.sid);
                    if (sockets == null) {
                        sockets = new HashMap<>();
                        syncSockets.put(session.sid, sockets);
                    }
                    long[] sentUpTo = {0L};
                    sockets.put(conn, sentUpTo);
                    sendQueued(session, conn, sentUpTo, true);
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Object[] attachment = conn.getAttachment();
            if (attachment == null) {
                return;
            }
            Model.Session session = (Model.Session) attachment[0];
            if (attachment[1] != null) {
                closePresence(session, (PresenceChannel) attachment[1]);
            } else {
                synchronized (lock) {
                    Map<WebSocket, long[]> sockets = syncSockets.get(session.sid);
                    if (sockets != null) {
                        sockets.remove(conn);
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // the app sends binary frames only
        }

        @Override
        public void onMessage(final WebSocket conn, ByteBuffer message) {
            Object[] attachment = conn.getAttachment();
            if (attachment == null) {
                return;
            }
            byte[] data = new byte[message.remaining()];
            message.get(data);
            for (byte[] bytes : readFrames(data)) {
                try {
                    handleGcdo((Model.Session) attachment[0], Gcdo.GCDO.parseFrom(bytes), new Reply() {
                        @Override
                        public void send(Gsdo.GSDO gsdo) {
                            if (conn.isOpen()) {
                                conn.send(frame(gsdo));
                            }
                        }
                    });
                } catch (IOException e) {
                    Store.log("bad GCDO on the websocket: " + e);
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            Store.log("websocket error: " + ex);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    // ------------------------------------------------------------------ HTTPS long polling

    /** GET /sync, GET /?presence=1 (stream), POST /post, POST /ping. */
    final HttpHandler longPollHandler = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                URI uri = exchange.getRequestURI();
                Map<String, String> params = query(uri.getRawQuery());
                byte[] body = readAll(exchange.getRequestBody());
                Model.Session session = store.session(params.get("sid"));
                if (session == null) {
                    reply(exchange, 401, new byte[0]);
                    return;
                }
                int refusal = longPollRefusal;
                if (refusal != 0) {
                    if (longPollRetryAfterSec > 0) {
                        exchange.getResponseHeaders().set("Retry-After", String.valueOf(longPollRetryAfterSec));
                    }
                    reply(exchange, refusal, new byte[0]);
                    return;
                }
                String path = uri.getPath();
                if ("/sync".equals(path)) {
                    String conf = params.get("conf");
                    Long token = null;
                    if (conf != null && !conf.isEmpty()) {
                        try {
                            token = Long.parseLong(conf);
                        } catch (NumberFormatException e) {
                            token = null;
                        }
                    }
                    reply(exchange, 200, longPollSync(session, token));
                } else if ("/post".equals(path)) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (byte[] bytes : readFrames(body)) {
                        Gcdo.GCDO gcdo = Gcdo.GCDO.parseFrom(bytes);
                        // only the acquaintance list POST reads its reply; a status request is answered on the stream
                        handleGcdo(session, gcdo, gcdo.getType() == 49 ? null : new Reply() {
                            @Override
                            public void send(Gsdo.GSDO gsdo) {
                                byte[] frame = frame(gsdo);
                                out.write(frame, 0, frame.length);
                            }
                        });
                    }
                    reply(exchange, 200, out.toByteArray());
                } else if ("/ping".equals(path)) {
                    touchPresence(session.glideId);
                    reply(exchange, 200, new byte[0]);
                } else if ("/".equals(path) && "1".equals(params.get("presence"))) {
                    presenceStream(exchange, session, params.get("n"));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Store.log("long poll failed: " + e);
                try {
                    reply(exchange, 500, new byte[0]);
                } catch (IOException ignored) {
                    // the exchange is gone already
                }
            } finally {
                exchange.close();
            }
        }
    };

    private void presenceStream(HttpExchange exchange, Model.Session session, String connectionId) throws IOException, InterruptedException {
        PresenceChannel channel = new PresenceChannel(null);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long id = 0;
        try {
            id = Long.parseLong(connectionId);
        } catch (NumberFormatException | NullPointerException e) {
            id = System.currentTimeMillis();
        }
        out.write(frame(Gsdo.GSDO.newBuilder().setType(128).setLpHandshake(Gsdo.GsdoLpHandshake.newBuilder()
                .setConnectionId(id).setHandshakeInfo("presence")).build()));
        out.flush();
        openPresence(session, channel);
        long lastWrite = System.currentTimeMillis();
        try {
            while (!channel.closed) {
                byte[] frame = channel.stream.poll(1, TimeUnit.SECONDS);
                if (frame == null && System.currentTimeMillis() - lastWrite >= PRESENCE_KEEP_ALIVE_MS) {
                    // a GSDO of type 0 (the app drops it): keeps the stream and the app's 40 s re-poll timer alive, and shows when the app is gone
                    frame = KEEP_ALIVE;
                }
                if (frame != null && frame.length > 0) {
                    out.write(frame);
                    out.flush();
                    lastWrite = System.currentTimeMillis();
                }
            }
        } finally {
            closePresence(session, channel);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
