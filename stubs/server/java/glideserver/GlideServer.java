// Stand-in for the app's server (test scope): starts and stops the replacement and is the outside world's handle on it (SMS outbox, settings, reports).
package glideserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * A small working replacement of the app's server, in memory, on 127.0.0.1:
 * <ul>
 * <li>REST (plain HTTP) at {@link #baseUrl()}: the app's default preference "server_url" is set to
 * it; S3 uploads and the uploaded files are served there too.</li>
 * <li>Sync and presence over HTTPS long polling and over a wss:// websocket listener, on two more
 * ports the session replies name in "endPoints". Their certificate is self-signed; start() makes
 * this JVM trust it (default SSLContext, HttpsURLConnection, and the default trust store file that
 * new default contexts read), so start the server before the app makes its first TLS connection.</li>
 * </ul>
 * <pre>
 * GlideServer server = GlideServer.start();          // any free port
 * prefs.edit().putString("server_url", server.baseUrl()).commit();
 * ...the app asks for a code for +15551230001...
 * String code = server.awaitSmsTo("+15551230001", 10000).code();
 * GlideClient bob = server.newClient();              // a second user, through the same API
 * bob.register("+15551230002", "Bob", "Smith");
 * server.stop();
 * </pre>
 */
public final class GlideServer {

    /** A text the server sent (the SMS carrier is a stand-in: texts stay in the outbox). */
    public static final class Sms {
        private static final Pattern CODE = Pattern.compile("\\d+");
        public final String phone;
        public final String text;
        public final long sentAtMs;

        Sms(String phone, String text, long sentAtMs) {
            this.phone = phone;
            this.text = text;
            this.sentAtMs = sentAtMs;
        }

        /** The verification code in the text. */
        public String code() {
            Matcher matcher = CODE.matcher(text);
            return matcher.find() ? matcher.group() : "";
        }

        @Override
        public String toString() {
            return phone + ": " + text;
        }
    }

    private final Store store = new Store();
    private HttpServer http;
    private HttpsServer https;
    private HttpsServer graph;
    private ExecutorService pool;
    private ScheduledExecutorService timer;

    private GlideServer() {
    }

    /** Starts on 127.0.0.1 with free ports. */
    public static GlideServer start() throws IOException {
        return start(0);
    }

    /** Starts with the REST listener on this port (0: any free port). */
    public static GlideServer start(int port) throws IOException {
        GlideServer server = new GlideServer();
        try {
            server.open(port);
        } catch (IOException e) {
            server.stop();
            throw e;
        } catch (Exception e) {
            server.stop();
            throw new IOException("the server could not start", e);
        }
        return server;
    }

    private void open(int port) throws Exception {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory daemons = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "glideserver-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        pool = Executors.newCachedThreadPool(daemons);
        timer = Executors.newSingleThreadScheduledExecutor(daemons);

        http = HttpServer.create(new InetSocketAddress(store.host, port), 0);
        http.createContext("/", new Rest(store));
        http.setExecutor(pool);
        http.start();
        store.baseUrl = "http://" + store.host + ":" + http.getAddress().getPort();
        // the first-run video the app's onboarding plays (a clip stored under files/onboarding/)
        store.config.put("onboardingVideoUrl", store.baseUrl + "/files/onboarding/welcome.fvm");

        https = HttpsServer.create(new InetSocketAddress(store.host, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        https.createContext("/", store.live.longPollHandler);
        https.createContext("/sdk/", store.video.sdkHandler);
        https.setExecutor(pool);
        https.start();
        store.tlsPort = https.getAddress().getPort();

        // Facebook's Graph API (graph.facebook.com, which the test JVM resolves to 127.0.0.1)
        graph = HttpsServer.create(new InetSocketAddress(store.host, 0), 0);
        graph.setHttpsConfigurator(new HttpsConfigurator(Tls.graphContext()));
        graph.createContext("/", store.facebook);
        graph.setExecutor(pool);
        graph.start();
        store.facebook.graphUrl = "https://" + Tls.GRAPH_HOST + ":" + graph.getAddress().getPort();

        store.socketPort = store.live.startSocketServer(store.host);
        store.video.start(store.host, pool);
        Tls.trustInThisJvm();
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                store.live.sweep();
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (graph != null) {
            graph.stop(0);
        }
        store.live.stopSocketServer();
        store.video.stop();
        store.closeAll();
        if (timer != null) {
            timer.shutdownNow();
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    /** "http://127.0.0.1:port": the value for the app's "server_url" preference. */
    public String baseUrl() {
        return store.baseUrl;
    }

    /** The video SDK's server ("https://127.0.0.1:port/sdk"): the value for the SDK's "server_url" setting. */
    public String sdkUrl() {
        return "https://" + store.host + ":" + store.tlsPort + "/sdk";
    }

    /** The clip a media token ("ip;port;session id;...") names, once the video server has stored all of it; else null. */
    public byte[] storedClip(String videoToken) {
        return store.video.storedClip(Store.sessionOfToken(videoToken));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The HTTPS long-polling port (sync and presence). */
    public int longPollPort() {
        return store.tlsPort;
    }

    /** The wss:// websocket port (sync and presence). */
    public int socketPort() {
        return store.socketPort;
    }

    /** An SSLContext that trusts this server (for clients of one's own). */
    public SSLContext clientSslContext() throws Exception {
        return Tls.clientContext();
    }

    // ------------------------------------------------------------------ the outside world

    /** Every text sent so far, oldest first. */
    public List<Sms> smsOutbox() {
        synchronized (store.outbox) {
            List<Sms> copy = new ArrayList<>();
            for (Store.Sms sms : store.outbox) {
                copy.add(new Sms(sms.phone, sms.text, sms.sentAtMs));
            }
            return copy;
        }
    }

    /** A push the server sent to a device (there is no push service here): its token and its data. */
    public static final class Push {
        public final String token;
        public final String glideId;
        public final Map<String, String> data;

        Push(String token, String glideId, Map<String, String> data) {
            this.token = token;
            this.glideId = glideId;
            this.data = data;
        }
    }

    /** Every push sent so far, oldest first. */
    public List<Push> pushOutbox() {
        synchronized (store.pushes) {
            List<Push> copy = new ArrayList<>();
            for (Store.Push push : store.pushes) {
                copy.add(new Push(push.token, push.glideId, push.data));
            }
            return copy;
        }
    }

    /** The last text sent to a number, or null. */
    public Sms lastSmsTo(String phone) {
        Sms last = null;
        for (Sms sms : smsOutbox()) {
            if (sms.phone.equals(phone)) {
                last = sms;
            }
        }
        return last;
    }

    /** Waits up to timeoutMs until a text was sent to a number; returns the last one sent to it, or null. */
    public Sms awaitSmsTo(String phone, long timeoutMs) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMs;
        Sms last;
        while ((last = lastSmsTo(phone)) == null && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        return last;
    }

    /** The config that GET /system/info hands out (SystemInfo keys); changes show in the next reply. */
    public Map<String, Object> config() {
        return store.config;
    }

    /** The Facebook token the app sent for this user (glide id, or phone number while registering), or null. */
    public String facebookToken(String owner) {
        return store.facebookTokens.get(owner);
    }

    /**
     * The domain the Facebook SDK reaches Facebook at (FacebookSdk.setFacebookDomain): "facebook.com:port", so that
     * its Graph requests go to https://graph.facebook.com:port, this replacement's Graph stand-in.
     */
    public String facebookDomain() {
        return store.facebook.graphUrl.substring(("https://graph.").length());
    }

    /** Someone signs in on Facebook's login page: {their Facebook user id, a new access token}. */
    public String[] facebookSignIn() {
        return store.facebook.signIn();
    }

    /** What the app reported (push tokens, install, device, failures, SMS sends, purchases): {path, glideId, body, atMs}. */
    public List<JSONObject> reports() {
        synchronized (store.reports) {
            return new ArrayList<>(store.reports);
        }
    }

    /** The glide id of the user with this phone number, or null. */
    /** One of the user's other devices adds the user's message with this text to the favorites; false when none. */
    public boolean favorite(String glideId, String text) {
        return store.favorite(glideId, text, true);
    }

    /** The server holds the thread as a chat request for this member (the "pending" thread tag); false when none. */
    public boolean tagPending(String threadId, String glideId) {
        return store.tagPending(threadId, glideId);
    }

    public String glideIdOfPhone(String phone) {
        return store.glideIdOfPhone(phone);
    }

    /** Sets a user's premium expiry (epoch ms; 0 ends it) and tells the user's sessions (tests: a renewal or an end that the server holds). */
    public void setPremiumUntil(String glideId, long epochMs) {
        store.setPremiumUntil(glideId, epochMs);
    }

    /** The user's sessions end (as when they expire): open channels close, the next request with their sid is refused. */
    public void endSessions(String glideId) {
        store.endSessions(glideId);
    }

    /**
     * The websocket listener answers every upgrade with this HTTP status (405: banned; 413/503 with
     * Retry-After seconds when retryAfterSec > 0) and drops the open sockets; 0 serves them again.
     */
    public void refuseSockets(int httpStatus, int retryAfterSec) {
        store.live.refuseSockets(httpStatus, retryAfterSec);
    }

    /** The HTTPS long polling (sync and presence) answers every request with this HTTP status, as refuseSockets. */
    public void refuseLongPolls(int httpStatus, int retryAfterSec) {
        store.live.refuseLongPolls(httpStatus, retryAfterSec);
    }

    /** A new client of this server's API, to act as another user. */
    public GlideClient newClient() {
        return new GlideClient(this);
    }

    /** Runs the server until the process ends: java glideserver.GlideServer [port]. */
    public static void main(String[] args) throws Exception {
        GlideServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("server_url=" + server.baseUrl() + " (long polling " + server.longPollPort()
                + ", websocket " + server.socketPort() + ")");
        Thread.currentThread().join();
    }
}
