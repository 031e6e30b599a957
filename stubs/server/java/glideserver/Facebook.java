// Stand-in for Facebook's servers (test scope): its accounts (who signed in on its login page, with their access tokens) and the Graph API's friends list, over HTTPS as graph.facebook.com.
package glideserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facebook as the app meets it: a sign-in (the login page) makes a Facebook user and an access token for them; Graph
 * (GET [/vX.Y]/me/friends?access_token=..&limit=..) lists the user's friends who use the app, by id, a page at a
 * time ("paging.next" names the next page). Here everyone whose Facebook the app's server was given (/facebook/token,
 * Store.facebookTokens) uses the app, and they are all friends of one another. Other paths and unknown tokens get
 * Graph's error object (HTTP 400). The listener is on 127.0.0.1 with a certificate for graph.facebook.com; the
 * test JVM resolves that name to 127.0.0.1 (stubs/hosts, the surefire argLine).
 */
final class Facebook implements HttpHandler {
    private static final Pattern FRIENDS = Pattern.compile("(/v\\d+\\.\\d+)?/me/friends/?");

    private final Store store;
    /** Facebook user id by access token. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** "https://graph.facebook.com:port", set when the listener starts. */
    String graphUrl;

    Facebook(Store store) {
        this.store = store;
    }

    /** A user signs in on Facebook's login page: {user id, access token}. */
    String[] signIn() {
        String userId = String.valueOf(100000000000000L + (UUID.randomUUID().getMostSignificantBits() >>> 20));
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        users.put(token, userId);
        return new String[]{userId, token};
    }

    /** The Facebook user id of this token, or null. */
    String userOf(String token) {
        return token == null ? null : users.get(token);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = Live.query(exchange.getRequestURI().getRawQuery());
            String me = userOf(params.get("access_token"));
            Matcher friends = FRIENDS.matcher(path);
            if (!"GET".equals(exchange.getRequestMethod()) || !friends.matches()) {
                error(exchange, "Unknown path components: " + path, 2500);
            } else if (me == null) {
                error(exchange, "Invalid OAuth access token.", 190);
            } else {
                Rest.sendJson(exchange, friendsPage(me, path, params));
            }
        } catch (Exception e) {
            Store.log("Graph request " + exchange.getRequestURI() + " failed: " + e);
        } finally {
            exchange.close();
        }
    }

    /** One page of the user's friends: "data" [{"id"}], and "paging.next" while more follow. */
    private JSONObject friendsPage(String me, String path, Map<String, String> params) throws JSONException {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String token : store.facebookTokens.values()) {
            String id = userOf(token);
            if (id != null && !id.equals(me)) {
                ids.add(id);
            }
        }
        List<String> all = new ArrayList<>(ids);
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            // Each entry holds only the id, and the fields parameter is never read, while Graph's
            // friends edge returns the name along with the id by default.
            data.put(Store.obj("id", all.get(i)));
        }
        JSONObject paging = new JSONObject();
        // Paging here goes by offset, while Graph pages the friends edge with cursors
        // (paging.cursors before and after, with an after cursor in next).
        if (offset + limit < all.size()) {
            paging.put("next", graphUrl + path + "?fields=id&limit=" + limit + "&offset=" + (offset + limit)
                    + "&access_token=" + URLEncoder.encode(params.get("access_token"), StandardCharsets.UTF_8));
        }
        // total_count is the number of users listed here, while Graph counts all of the user's
        // friends, including those who do not use the app.
        return Store.obj("data", data, "paging", paging, "summary", Store.obj("total_count", all.size()));
    }

    private static void error(HttpExchange exchange, String message, int code) throws IOException, JSONException {
        byte[] body = Store.obj("error", Store.obj("message", message, "type", "OAuthException", "code", code))
                .toString().getBytes(StandardCharsets.UTF_8);
        Rest.send(exchange, 400, "application/json", body);
    }
}
