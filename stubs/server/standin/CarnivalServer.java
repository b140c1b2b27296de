// Stand-in for the Carnival server (a game's server, not rebuilt here): a plain HTTP server on
// 127.0.0.1:13724, reached as the EVALUATION environment through the hosts file. It keeps each
// user's unclaimed prizes and activities, checks the sdk_api_key and the Basic
// "samsung_id:carn_token" credentials, and answers as the Carnival SDK expects.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarnivalServer {
    public static final int PORT = 13724;

    public static class User {
        final String samsungId;
        String carnToken;
        final List<JSONObject> prizes = new ArrayList<JSONObject>();
        final List<JSONObject> activities = new ArrayList<JSONObject>();
        int nextToRevoke;

        User(String samsungId) {
            this.samsungId = samsungId;
        }

        public User prize(String id, String name, String message) throws Exception {
            prizes.add(new JSONObject().put("virtual_prize_id", id).put("name", name)
                    .put("description", name + " for you").put("message", message)
                    .put("award_date", "2026-12-17T10:00:00Z"));
            return this;
        }

        public User activity(String slug, String message) throws Exception {
            activities.add(new JSONObject().put("slug", slug).put("message", message));
            return this;
        }

        public int unclaimedPrizes() {
            return prizes.size();
        }
    }

    private final String sdkKey;
    private final Map<String, User> users = new HashMap<String, User>();
    private final Set<String> countries = new HashSet<String>();
    private final Set<String> revoked = new HashSet<String>();
    public final List<String> requests = new ArrayList<String>();
    private HttpServer server;

    public CarnivalServer(String sdkKey, String... servedCountries) {
        this.sdkKey = sdkKey;
        for (String country : servedCountries) {
            countries.add(country);
        }
    }

    /** A user signed in to the Samsung account named account. */
    public synchronized User addUser(String account, String samsungId) {
        User user = new User(samsungId);
        users.put(account, user);
        return user;
    }

    /** The next count Samsung tokens presented for account are taken as revoked. */
    public synchronized void revokeNextTokens(String account, int count) {
        users.get(account).nextToRevoke = count;
    }

    public CarnivalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/sdk/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                Object[] answer = answer(exchange.getRequestMethod(), exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        request.isEmpty() ? new JSONObject() : new JSONObject(request));
                status = (Integer) answer[0];
                body = answer[1].toString();
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] answer(String method, URI uri, String authorization, JSONObject body) throws Exception {
        String path = uri.getPath().substring("/sdk/".length());
        requests.add(method + " " + path);
        Map<String, String> query = query(uri.getRawQuery());
        if (method.equals("GET") && path.equals("live")) {
            return reply(200, new JSONObject().put("live", countries.contains(query.get("country"))));
        }
        String key = method.equals("GET") ? query.get("sdk_api_key") : body.optString("sdk_api_key", null);
        if (!sdkKey.equals(key)) {
            return reply(403, new JSONObject().put("error", "unknown sdk_api_key"));
        }
        if (method.equals("POST") && path.equals("auth/login")) {
            return login(body.getString("samsung_token"));
        }
        User user = authorized(authorization);
        if (user == null) {
            return reply(401, new JSONObject().put("error", "not logged in"));
        }
        if (method.equals("GET") && path.equals("activity/current")) {
            if (user.activities.isEmpty()) {
                return reply(500, new JSONObject().put("title", "All activities done, come back soon!"));
            }
            return reply(200, user.activities.get(0));
        }
        if (method.equals("POST") && path.startsWith("activity/") && path.endsWith("/complete")) {
            String slug = path.substring("activity/".length(), path.length() - "/complete".length());
            if (user.activities.isEmpty() || !user.activities.get(0).getString("slug").equals(slug)) {
                return reply(404, new JSONObject().put("error", "no such current activity"));
            }
            JSONObject done = user.activities.remove(0);
            return reply(200, new JSONObject().put("slug", slug).put("message", "Completed: " + done.getString("message")));
        }
        if (method.equals("POST") && path.equals("virtual_prizes/claim")) {
            JSONArray wanted = body.getJSONArray("unclaimed_virtual_prizes");
            JSONArray claimed = new JSONArray();
            for (int i = 0; i < wanted.length(); i++) {
                String id = wanted.getJSONObject(i).getString("virtual_prize_id");
                for (JSONObject prize : new ArrayList<JSONObject>(user.prizes)) {
                    if (prize.getString("virtual_prize_id").equals(id)) {
                        user.prizes.remove(prize);
                        claimed.put(new JSONObject(prize.toString()).put("message", "Claimed " + prize.getString("name")));
                    }
                }
            }
            return reply(200, claimed);
        }
        return reply(404, new JSONObject().put("error", "unknown request " + method + " " + path));
    }

    /** A token is "<account>#<serial>"; one that is revoked or names no known user gets 401. */
    private Object[] login(String samsungToken) throws Exception {
        User user = users.get(samsungToken.split("#")[0]);
        if (user != null && user.nextToRevoke > 0 && revoked.add(samsungToken)) {
            user.nextToRevoke--;
        }
        if (user == null || revoked.contains(samsungToken)) {
            return reply(401, new JSONObject().put("error", "invalid samsung token"));
        }
        user.carnToken = UUID.randomUUID().toString();
        return reply(200, new JSONObject().put("samsung_id", user.samsungId).put("carn_token", user.carnToken)
                .put("unclaimed_virtual_prizes", new JSONArray(user.prizes.toString()))
                .put("welcome_msg", "Welcome back, " + user.samsungId + "!"));
    }

    private User authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (User user : users.values()) {
            if (user.samsungId.equals(credentials[0]) && credentials.length == 2 && credentials[1].equals(user.carnToken)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Object[] reply(int status, Object json) {
        return new Object[]{status, json};
    }
}
