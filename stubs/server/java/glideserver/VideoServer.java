// Stand-in for the video SDK's servers (test scope): the SDK server (login, video sessions, clip delete) and the video server that takes clip uploads and serves the stored clips.
package glideserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

/**
 * The SDK's two servers, in memory:
 * <ul>
 * <li>The SDK server, https under {@link GlideServer#sdkUrl()} (the SDK's "server_url" setting),
 * with the values in a POST's form body (or a GET's query): /login with username, password and
 * device_id gives {"error":0} (802 without a user name); /session with username and device_id
 * opens a video session {"error":0, "session_id", "server_ip", "server_port", "sid_hash", "base",
 * "live_base"}; /delete with username and session_id drops the session's clip. Every reply is JSON
 * with "error" (0 ok).</li>
 * <li>The video server, a TCP port on the same host (the session's server_ip and server_port). A
 * connection starts with one line: "UPLOAD sid" is answered "OK n" (n bytes of the clip are held
 * already; the uploader goes on from there) and then takes the clip's bytes; when the clip's end
 * packet has come the clip is stored, the thread's members are told, and "ACK" is sent back.
 * "GET sid offset" is answered "OK" and streams the clip from offset while it grows, closing once
 * it is stored and sent; "NONE" for an unknown session. An HTTP "GET /getthumb?sid=" gets the
 * stored clip's first frame as a JPEG (the thumbnail URL a clip's token gives).</li>
 * </ul>
 */
final class VideoServer {
    /** One video session's clip. */
    static final class Clip {
        final String sessionId;
        final String username;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ClipFile.Counts counts = new ClipFile.Counts();
        boolean stored;
        boolean deleted;

        Clip(String sessionId, String username) {
            this.sessionId = sessionId;
            this.username = username;
        }
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Clip> clips = new HashMap<>();
    private ServerSocket socket;
    private ExecutorService pool;

    VideoServer(Store store) {
        this.store = store;
    }

    int start(String host, ExecutorService pool) throws IOException {
        this.pool = pool;
        socket = new ServerSocket(0, 50, InetAddress.getByName(host));
        pool.execute(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        VideoServer.this.pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(connection);
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    } catch (RuntimeException e) {
                        // the pool is shut down
                        return;
                    }
                }
            }
        });
        return socket.getLocalPort();
    }

    void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (clips) {
            clips.notifyAll();
        }
    }

    // ------------------------------------------------------------------ the SDK server

    final HttpHandler sdkHandler = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> params = Live.query("POST".equals(exchange.getRequestMethod())
                        ? new String(Live.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)
                        : exchange.getRequestURI().getRawQuery());
                JSONObject reply = route(path.substring(path.lastIndexOf('/')), params);
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(reply.optInt("error") == 404 ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                Store.log("sdk request " + exchange.getRequestURI() + " failed: " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        }
    };

    private JSONObject route(String path, Map<String, String> params) throws Exception {
        String username = params.containsKey("username") ? params.get("username") : "";
        switch (path) {
            case "/login":
                return Store.obj("error", username.isEmpty() ? 802 : 0);
            case "/session": {
                if (username.isEmpty()) {
                    return Store.obj("error", 802);
                }
                Clip clip = new Clip(hex(16), username);
                synchronized (clips) {
                    clips.put(clip.sessionId, clip);
                }
                return Store.obj("error", 0, "session_id", clip.sessionId, "server_ip", store.host,
                        "server_port", String.valueOf(socket.getLocalPort()), "sid_hash", hex(8),
                        "base", "files.videoapi.example", "live_base", "live.videoapi.example");
            }
            case "/delete": {
                synchronized (clips) {
                    Clip clip = clips.get(params.get("session_id"));
                    if (clip == null || !clip.username.equals(username)) {
                        return Store.obj("error", 820);
                    }
                    clip.deleted = true;
                    clips.remove(clip.sessionId);
                    clips.notifyAll();
                }
                return Store.obj("error", 0);
            }
            default:
                return Store.obj("error", 404);
        }
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ the video server

    private void serve(Socket connection) {
        try (Socket s = connection) {
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            if (request.length > 1 && request[0].equals("GET") && request[1].startsWith("/getthumb?")) {
                while (!readLine(in).isEmpty()) {
                    // the request's headers
                }
                thumbnail(Live.query(request[1].substring(request[1].indexOf('?') + 1)).get("sid"), out);
                return;
            }
            Clip clip;
            synchronized (clips) {
                clip = request.length > 1 ? clips.get(request[1]) : null;
            }
            if (clip == null) {
                out.write("NONE\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (request[0].equals("UPLOAD")) {
                upload(clip, in, out);
            } else if (request[0].equals("GET")) {
                download(clip, request.length > 2 ? Long.parseLong(request[2]) : 0, out);
            }
        } catch (IOException | RuntimeException e) {
            // the other side went away; an upload goes on when it comes back
        }
    }

    private void upload(Clip clip, InputStream in, OutputStream out) throws IOException {
        synchronized (clips) {
            out.write(("OK " + clip.bytes.size() + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        out.flush();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            boolean ended;
            synchronized (clips) {
                if (clip.stored) {
                    break;
                }
                clip.bytes.write(buffer, 0, n);
                byte[] data = clip.bytes.toByteArray();
                ClipFile.scan(data, data.length, clip.counts);
                ended = clip.counts.ended;
                if (ended) {
                    clip.stored = true;
                }
                clips.notifyAll();
            }
            if (ended) {
                Store.log("clip " + clip.sessionId + " stored: " + clip.counts);
                store.clipStored(clip.sessionId);
                out.write("ACK\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
        }
    }

    private void download(Clip clip, long offset, OutputStream out) throws IOException {
        out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        long sent = offset;
        while (true) {
            byte[] chunk;
            boolean done;
            synchronized (clips) {
                while (!clip.stored && !clip.deleted && clip.bytes.size() <= sent && !socket.isClosed()) {
                    try {
                        clips.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (clip.deleted || socket.isClosed()) {
                    return;
                }
                byte[] data = clip.bytes.toByteArray();
                chunk = sent < data.length ? Arrays.copyOfRange(data, (int) sent, data.length) : new byte[0];
                done = clip.stored;
            }
            out.write(chunk);
            out.flush();
            sent += chunk.length;
            if (done) {
                return;
            }
        }
    }

    /**
     * An HTTP GET /getthumb?sid=..&Size=.. on the video server's port (the live server address a clip's token names):
     * the stored clip's first frame as a JPEG, 404 while the session has no stored clip with a frame.
     */
    private void thumbnail(String sessionId, OutputStream out) throws IOException {
        byte[] clip = sessionId == null ? null : storedClip(sessionId);
        ClipFile.Counts counts = clip == null ? null : ClipFile.scan(clip);
        byte[] nv21 = clip == null ? null : ClipFile.firstFrame(clip);
        byte[] jpeg = new byte[0];
        if (nv21 != null && counts.width > 0 && nv21.length >= counts.width * counts.height * 3 / 2) {
            int w = counts.width;
            int h = counts.height;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int luma = nv21[y * w + x] & 0xFF;
                    int uv = w * h + (y / 2) * w + (x & ~1);
                    int v = (nv21[uv] & 0xFF) - 128;
                    int u = (nv21[uv + 1] & 0xFF) - 128;
                    image.setRGB(x, y, (clamp(luma + 1.402 * v) << 16) | (clamp(luma - 0.344 * u - 0.714 * v) << 8)
                            | clamp(luma + 1.772 * u));
                }
            }
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", encoded);
            jpeg = encoded.toByteArray();
        }
        String head = (jpeg.length > 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: image/jpeg"
                + "\r\nContent-Length: " + jpeg.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(jpeg);
        out.flush();
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString().trim();
    }

    // ------------------------------------------------------------------ for the server's owner

    /** The stored clip of a session, or null while it is unknown or not whole. */
    byte[] storedClip(String sessionId) {
        synchronized (clips) {
            Clip clip = clips.get(sessionId);
            return clip != null && clip.stored ? clip.bytes.toByteArray() : null;
        }
    }

    /** True while the session's clip is known and still being uploaded. */
    boolean isUploading(String sessionId) {
        synchronized (clips) {
            Clip clip = clips.get(sessionId);
            return clip != null && !clip.stored;
        }
    }

    /** A video session for a client of its own (as the SDK server's /session gives one). */
    JSONObject openSession(String username) throws Exception {
        return route("/session", singleton("username", username));
    }

    private static Map<String, String> singleton(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
