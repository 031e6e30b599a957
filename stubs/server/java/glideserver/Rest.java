// Stand-in for the app's server (test scope): the REST listener (JSON routes, GSDO routes, S3 uploads and the files they serve).
package glideserver;

import com.ixbeto.protocol.Gsdo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The REST API as GlideRequest speaks it: POST base+path?sid=..&cv=..&..., a JSON body (gzipped
 * with Content-Encoding: gzip on most routes), the device id in the header x-glide-params-16; the
 * reply is HTTP 200 with {"success": {...}} or {"error": "text"}. A route that needs a session
 * answers "login required" without a known sid (the app then logs in again and resends).
 * /favorites/sync, /premium/status and /premium/verify answer with GSDO frames. PUT /bucket/key is
 * an S3 upload (path style, signature not checked); GET /files/key and GET /bucket/key serve it.
 * POST /reports keeps the app's developer reports (plain JSON, no session).
 */
final class Rest implements HttpHandler {
    private final Store store;

    Rest(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Map<String, String> params = Live.query(exchange.getRequestURI().getRawQuery());
            byte[] raw = Live.readAll(exchange.getRequestBody());
            if ("PUT".equals(method)) {
                upload(exchange, path, raw);
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                serveFile(exchange, store.files.get(path.substring("/files/".length())), path);
            } else if ("GET".equals(method) && path.startsWith("/invite/")) {
                String text = store.inviteText(path.substring("/invite/".length()));
                send(exchange, text == null ? 404 : 200, "text/plain; charset=utf-8",
                        (text == null ? "unknown invite" : text).getBytes(StandardCharsets.UTF_8));
            } else if ("/system/info".equals(path)) {
                sendJson(exchange, Store.obj("success", store.systemInfo()));
            } else if ("POST".equals(method)) {
                post(exchange, path, params, decode(raw));
            } else if ("GET".equals(method) && store.files.containsKey(path.substring(1))) {
                serveFile(exchange, store.files.get(path.substring(1)), path);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            Store.log("request " + exchange.getRequestURI() + " failed: " + e);
            e.printStackTrace();
            try {
                sendJson(exchange, Store.obj("error", "server error: " + e));
            } catch (IOException ignored) {
                // the reply was under way already
            }
        } finally {
            exchange.close();
        }
    }

    private static JSONObject decode(byte[] raw) throws IOException, JSONException {
        byte[] data = raw;
        if (raw.length > 2 && (raw[0] & 0xFF) == 0x1F && (raw[1] & 0xFF) == 0x8B) {
            data = Live.readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        String text = new String(data, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private void post(HttpExchange exchange, String path, Map<String, String> params, JSONObject body) throws Exception {
        String deviceId = exchange.getRequestHeaders().getFirst("x-glide-params-16");
        deviceId = deviceId == null ? "" : deviceId;
        Model.Session session = store.session(params.get("sid"));
        if (path.equals("/favorites/sync") || path.startsWith("/premium/")) {
            if (session == null) {
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            Gsdo.GSDO gsdo;
            if (path.equals("/favorites/sync")) {
                // the favorite actions after the token, then the next token
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (Gsdo.GSDO item : store.favoritesSync(session, Store.str(body, "syncToken"))) {
                    frames.write(Live.frame(item));
                }
                send(exchange, 200, "application/octet-stream", frames.toByteArray());
                return;
            } else {
                if (path.equals("/premium/verify")) {
                    store.report(path, session, body);
                    gsdo = store.verifyPurchase(session, body);
                } else {
                    gsdo = store.premiumStatus(session);
                }
            }
            send(exchange, 200, "application/octet-stream", Live.frame(gsdo));
            return;
        }
        JSONObject result;
        try {
            result = route(path, session, deviceId, body);
        } catch (Store.ApiError e) {
            sendJson(exchange, Store.obj("error", e.getMessage()));
            return;
        }
        if (result == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        sendJson(exchange, Store.obj("success", result));
    }

    private JSONObject route(String path, Model.Session session, String deviceId, JSONObject body) throws Exception {
        switch (path) {
            case "/phone/request":
                return store.phoneRequest(body);
            case "/phone/validate":
                return store.phoneValidate(body, deviceId);
            case "/phone/validate/firebase":
                throw new Store.ApiError("firebase sign-in tokens can't be verified by this server");
            case "/login/password":
                return store.login(body, deviceId);
            case "/s3/credentials":
                if (session == null) {
                    return store.s3Credentials(deviceId);
                }
                break;
            case "/install/report":
            case "/report/device":
            case "/report/pubnubFails":
            case "/sms/report":
                store.report(path, session, body);
                return new JSONObject();
            case "/reports":
                // a developer report (AppInfo.sendReport): kept, and its first line logged
                store.report(path, session, body);
                Store.log("report " + Store.str(body, "stackTrace").split("\n")[0]);
                return new JSONObject();
            case "/facebook/token":
                store.facebookToken(session, deviceId, body);
                return new JSONObject();
            default:
                break;
        }
        if (session == null) {
            throw new Store.ApiError("login required");
        }
        switch (path) {
            case "/session/verify":
                return store.verifySession(session);
            case "/user/sync":
                return store.userSync(session, body);
            case "/user/me":
                return store.me(session);
            case "/user/profile":
                return store.usersById(session, body, "users");
            case "/user/lookup":
                return store.usersById(session, body, "response");
            case "/user/get":
                return store.userGet(session, body);
            case "/friend/add":
                return store.friendAdd(session, body);
            case "/user/blocklist":
                return store.blocklist(session, body);
            case "/user/block":
                return store.setBlocked(session, body, true);
            case "/user/unblock":
                return store.setBlocked(session, body, false);
            case "/user/update":
                return store.updateProfile(session, body);
            case "/user/search":
                return store.search(session, body);
            case "/contact/sync":
                return store.contactSync(session, body);
            case "/thread/sync":
                return store.threadSync(session, body);
            case "/thread/create":
                return store.threadCreate(session, body);
            case "/thread/addUsers":
                return store.threadAddUsers(session, body);
            case "/thread/update":
                return store.threadUpdate(session, body);
            case "/thread/history":
                return store.threadHistory(session, body);
            case "/thread/watching":
                return store.threadWatching(session, body);
            case "/message/send":
                return store.messageSend(session, body);
            case "/message/restore":
                return store.messageRestore(session, body);
            case "/message/read":
                return store.messageRead(session, body);
            case "/message/update":
                return store.messageUpdate(session, body);
            case "/message/multicast":
                return store.multicast(session, body);
            case "/message/multicast/get":
                return store.multicastGet(session, body);
            case "/clip/details":
                return store.clipDetails(session, body);
            case "/discover/search":
                return store.discoverSearch(session, body);
            case "/discover/mode":
                return store.discoverMode(session, body);
            case "/discover/active":
                return store.discoverActive(session);
            case "/s3/credentials":
                return store.s3Credentials(session);
            case "/push/token":
                return store.pushToken(session, body);
            case "/sms/prepare":
                return store.smsPrepare(session, body);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ S3 uploads

    private void upload(HttpExchange exchange, String path, byte[] raw) throws Exception {
        String key = path.startsWith("/") ? path.substring(1) : path;
        int slash = key.indexOf('/');
        if (slash <= 0 || slash == key.length() - 1) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        boolean chunked = sha != null && sha.startsWith("STREAMING-") || encoding != null && encoding.contains("aws-chunked");
        byte[] data = chunked ? awsChunked(raw) : raw;
        store.files.put(key, data);
        // The data is also stored under the key without its bucket, so GET /files/key can serve
        // it. S3 keeps an object only under its bucket.
        store.files.put(key.substring(slash + 1), data);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            md5.append(String.format("%02x", b & 0xFF));
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        send(exchange, 200, "text/plain", new byte[0]);
    }

    /** The body of a streaming-signed S3 PUT: "hex-size;chunk-signature=..\r\n" data "\r\n" ..., ending with size 0. */
    private static byte[] awsChunked(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < raw.length && !(raw[lineEnd] == '\r' && raw[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(raw, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            // Only the hex size before ";" is read, and each chunk's chunk-signature is skipped,
            // so the data is copied as sent. S3, by contrast, checks every chunk signature against
            // the one before it and rejects the upload on a mismatch. The loop also stops at the
            // 0-size chunk, so no trailer after it is read.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = lineEnd + 2;
            if (size == 0 || pos + size > raw.length) {
                break;
            }
            out.write(raw, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static void serveFile(HttpExchange exchange, byte[] data, String path) throws IOException {
        if (data == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        // The content type comes only from the path's extension, and the Content-Type sent with
        // the upload is not kept. S3 stores the Content-Type given at PUT and returns it on GET.
        String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(exchange, 200, type, data);
    }

    // ------------------------------------------------------------------ replies

    static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
