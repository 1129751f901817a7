/*
 * Replacement for the servers the app's feed clients call, which can't be had here: the Feedly
 * cloud API (/v3: OAuth sign-in page and tokens, subscriptions, preferences, streams, mixes,
 * entries, search, markers), the Instagram API (/v1: the user's feed and likes) and the app's
 * photo of the day (/static/wallpapers/DAY/SIZE.jpg, one of the data file's photos a day). It holds the
 * feeds, entries and posts of a JSON data file given at its start and does the real work on them:
 * tokens issued, expired and refreshed, subscriptions added and removed, entries served in order
 * with continuation and count, searches matched against the feeds it holds, markers kept.
 *
 * Run: java replacement.FeedServer <data.json> [port]   (see the README)
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FeedServer {

    private final Gson gson = new Gson();
    private final long startTime = System.currentTimeMillis();
    private HttpServer server;

    // Feedly
    private final String userId;
    private final String authCode;
    private final long tokenLifetimeSeconds;
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, JsonObject> feeds = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> entriesByFeed = new HashMap<>();
    private final Map<String, JsonObject> entries = new HashMap<>();
    private final Map<String, JsonObject> subscriptions = new LinkedHashMap<>();
    private final Map<String, String> preferences = new LinkedHashMap<>();
    private final Set<String> readEntries = new HashSet<>();

    // Instagram
    private final String instaToken;
    private final List<JsonObject> posts = new ArrayList<>();
    private final Set<String> likedPosts = new HashSet<>();

    // Photo of the day: image files beside the data file
    private final List<File> photos = new ArrayList<>();

    /** Reads the data file; the image files its "photos" names are beside it. */
    public FeedServer(File dataFile) throws IOException {
        JsonObject root;
        try (Reader data = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(data).getAsJsonObject();
        }
        JsonObject feedly = obj(root, "feedly");
        userId = str(feedly, "userId", "user-1");
        authCode = str(feedly, "code", "code-1");
        tokenLifetimeSeconds = feedly.has("tokenLifetimeSeconds") ? feedly.get("tokenLifetimeSeconds").getAsLong() : 3600;
        for (JsonElement e : arr(feedly, "tokens")) {
            JsonObject t = e.getAsJsonObject();
            boolean expired = t.has("expired") && t.get("expired").getAsBoolean();
            accessTokens.put(str(t, "access_token", null), expired ? 0L : Long.MAX_VALUE);
            refreshTokens.add(str(t, "refresh_token", null));
        }
        for (JsonElement e : arr(feedly, "feeds")) {
            JsonObject feed = e.getAsJsonObject().deepCopy();
            JsonArray items = feed.has("entries") ? feed.remove("entries").getAsJsonArray() : new JsonArray();
            String id = str(feed, "id", null);
            feed.addProperty("feedId", id);
            feeds.put(id, feed);
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement item : items) {
                JsonObject entry = entry(item.getAsJsonObject(), feed);
                list.add(entry);
                entries.put(str(entry, "id", null), entry);
            }
            Collections.sort(list, (a, b) -> Long.compare(published(b), published(a)));
            entriesByFeed.put(id, list);
        }
        for (JsonElement e : arr(feedly, "subscriptions")) {
            JsonObject sub = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            subscribe(e.isJsonObject() ? str(sub, "id", "") : e.getAsString(), arr(sub, "categories"));
        }
        JsonObject prefs = obj(feedly, "preferences");
        for (String key : prefs.keySet()) {
            preferences.put(key, prefs.get(key).getAsString());
        }
        for (JsonElement e : arr(root, "photos")) {
            photos.add(new File(dataFile.getParentFile(), e.getAsString()));
        }
        JsonObject insta = obj(root, "instagram");
        instaToken = str(insta, "token", null);
        for (JsonElement e : arr(insta, "posts")) {
            JsonObject post = e.getAsJsonObject().deepCopy();
            long age = post.has("ageMinutes") ? post.remove("ageMinutes").getAsLong() : 0;
            post.addProperty("created_time", String.valueOf((startTime - age * 60000L) / 1000));
            posts.add(post);
        }
        Collections.sort(posts, (a, b) -> Long.compare(Long.parseLong(str(b, "created_time", "0")),
                Long.parseLong(str(a, "created_time", "0"))));
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Set<String> subscriptionIds() {
        return new HashSet<>(subscriptions.keySet());
    }

    /** The user's subscription to a feed as the API returns it, or null. */
    public synchronized JsonObject subscription(String feedId) {
        JsonObject sub = subscriptions.get(feedId);
        return sub == null ? null : sub.deepCopy();
    }

    public synchronized Set<String> readEntryIds() {
        return new HashSet<>(readEntries);
    }

    public synchronized Set<String> likedPostIds() {
        return new HashSet<>(likedPosts);
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(new File(args[0]));
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("Replacement server on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = read(ex.getRequestBody());
        try {
            if (path.startsWith("/static/wallpapers/") && !photos.isEmpty()) {
                // the day's photo: /static/wallpapers/yyyyMMdd/size.jpg, one file a day in turn
                String day = path.split("/")[3];
                File photo = photos.get(Integer.parseInt(day) % photos.size());
                byte[] bytes = Files.readAllBytes(photo.toPath());
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            } else if (path.startsWith("/v1/")) {
                instagram(ex, method, path, q);
            } else if (path.equals("/v3/auth/auth")) {
                String page = "<html><body><a id=\"approve\" href=\"" + q.get("redirect_uri") + "?code=" + authCode
                        + "&state=\">Approve</a></body></html>";
                send(ex, 200, "text/html", page);
            } else if (path.equals("/v3/auth/token")) {
                token(ex, gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            } else if (path.startsWith("/v3/")) {
                feedly(ex, method, path, q, body);
            } else {
                json(ex, 404, error(404, "not found"));
            }
        } catch (RuntimeException e) {
            json(ex, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private void token(HttpExchange ex, JsonObject req) throws IOException {
        String grant = str(req, "grant_type", "");
        if (grant.equals("refresh_token") ? refreshTokens.contains(str(req, "refresh_token", ""))
                : authCode.equals(str(req, "code", ""))) {
            JsonObject res = new JsonObject();
            String access = "access-" + UUID.randomUUID();
            accessTokens.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
            res.addProperty("access_token", access);
            if (!grant.equals("refresh_token")) {
                String refresh = "refresh-" + UUID.randomUUID();
                refreshTokens.add(refresh);
                res.addProperty("refresh_token", refresh);
            }
            res.addProperty("expires_in", tokenLifetimeSeconds);
            res.addProperty("token_type", "Bearer");
            res.addProperty("id", userId);
            res.addProperty("plan", "standard");
            json(ex, 200, res);
        } else {
            json(ex, 400, error(400, "invalid grant"));
        }
    }

    private void feedly(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body)
            throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("OAuth ") ? auth.substring(6).trim() : "";
        boolean signedIn = accessTokens.containsKey(token);
        if (signedIn && accessTokens.get(token) < System.currentTimeMillis()) {
            json(ex, 401, error(401, "token expired"));
            return;
        }
        boolean userCall = path.startsWith("/v3/subscriptions") || path.startsWith("/v3/preferences")
                || path.startsWith("/v3/markers") || String.valueOf(q.get("streamId")).startsWith("user/");
        if (userCall && !signedIn) {
            json(ex, 401, error(401, "unauthorized"));
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.equals("/v3/subscriptions") && method.equals("GET")) {
            JsonArray res = new JsonArray();
            subscriptions.values().forEach(res::add);
            json(ex, 200, res);
        } else if (path.startsWith("/v3/subscriptions") && method.equals("POST")) {
            JsonObject req = gson.fromJson(text, JsonObject.class);
            if (!feeds.containsKey(str(req, "id", ""))) {
                json(ex, 404, error(404, "unknown feed"));
                return;
            }
            subscribe(str(req, "id", ""), req.has("categories") && req.get("categories").isJsonArray()
                    ? req.getAsJsonArray("categories") : new JsonArray());
            send(ex, 200, "application/json", "");
        } else if (path.startsWith("/v3/subscriptions/") && method.equals("DELETE")) {
            subscriptions.remove(decode(path.substring("/v3/subscriptions/".length())));
            send(ex, 200, "application/json", "");
        } else if (path.equals("/v3/preferences")) {
            if (method.equals("POST")) {
                JsonObject req = gson.fromJson(text, JsonObject.class);
                for (String key : req.keySet()) {
                    String value = req.get(key).getAsString();
                    if (value.equals("==DELETE==")) preferences.remove(key); else preferences.put(key, value);
                }
            }
            json(ex, 200, gson.toJsonTree(preferences));
        } else if (path.equals("/v3/markers")) {
            JsonObject req = gson.fromJson(text, JsonObject.class);
            for (JsonElement id : arr(req, "entryIds")) {
                if (str(req, "action", "").equals("markAsRead")) readEntries.add(id.getAsString());
                else readEntries.remove(id.getAsString());
            }
            send(ex, 200, "application/json", "");
        } else if (path.equals("/v3/search/feeds")) {
            search(ex, q);
        } else if (path.startsWith("/v3/feeds/")) {
            JsonObject feed = feeds.get(decode(path.substring("/v3/feeds/".length())));
            json(ex, feed == null ? 404 : 200, feed == null ? error(404, "unknown feed") : feed);
        } else if (path.startsWith("/v3/streams/") || path.equals("/v3/mixes/contents")) {
            stream(ex, path, q);
        } else if (path.equals("/v3/entries/.mget")) {
            JsonArray res = new JsonArray();
            for (JsonElement id : gson.fromJson(text, JsonArray.class)) {
                JsonObject entry = entries.get(id.getAsString());
                if (entry != null) res.add(withUnread(entry));
            }
            json(ex, 200, res);
        } else if (path.startsWith("/v3/entries/")) {
            JsonObject entry = entries.get(decode(path.substring("/v3/entries/".length())));
            JsonArray res = new JsonArray();
            if (entry != null) res.add(withUnread(entry));
            json(ex, entry == null ? 404 : 200, res);
        } else {
            json(ex, 404, error(404, "not found"));
        }
    }

    /** ids or contents of one feed, of all subscribed feeds (user/.../category/global.all) or a mix. */
    private void stream(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String streamId = q.get("streamId");
        List<JsonObject> list = new ArrayList<>();
        if (streamId != null && streamId.startsWith("user/")) {
            for (String feedId : subscriptions.keySet()) list.addAll(entriesByFeed.get(feedId));
            Collections.sort(list, (a, b) -> Long.compare(published(b), published(a)));
        } else if (entriesByFeed.containsKey(streamId)) {
            list.addAll(entriesByFeed.get(streamId));
        } else {
            json(ex, 404, error(404, "unknown stream"));
            return;
        }
        if (path.startsWith("/v3/mixes")) {
            Collections.sort(list, (a, b) -> Integer.compare(b.get("engagement").getAsInt(), a.get("engagement").getAsInt()));
        }
        long newerThan = q.containsKey("newerThan") ? Long.parseLong(q.get("newerThan")) : 0;
        boolean unreadOnly = Boolean.parseBoolean(q.get("unreadOnly"));
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject entry : list) {
            if (published(entry) > newerThan && !(unreadOnly && readEntries.contains(str(entry, "id", "")))) {
                selected.add(entry);
            }
        }
        int from = q.containsKey("continuation") ? Integer.parseInt(q.get("continuation")) : 0;
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
        int to = Math.min(selected.size(), from + count);
        JsonObject res = new JsonObject();
        res.addProperty("id", streamId);
        JsonArray page = new JsonArray();
        for (JsonObject entry : selected.subList(Math.min(from, to), to)) {
            if (path.startsWith("/v3/streams/ids")) page.add(str(entry, "id", "")); else page.add(withUnread(entry));
        }
        res.add(path.startsWith("/v3/streams/ids") ? "ids" : "items", page);
        if (to < selected.size()) res.addProperty("continuation", String.valueOf(to));
        json(ex, 200, res);
    }

    private void search(HttpExchange ex, Map<String, String> q) throws IOException {
        String query = String.valueOf(q.get("query")).toLowerCase(Locale.US);
        boolean topic = query.startsWith("#");
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
        JsonArray results = new JsonArray();
        Set<String> related = new HashSet<>();
        for (JsonObject feed : feeds.values()) {
            boolean match = false;
            for (JsonElement t : arr(feed, "topics")) {
                String name = t.getAsString().toLowerCase(Locale.US);
                match |= topic ? ("#" + name).equals(query) : name.contains(query);
            }
            if (!topic) {
                for (String field : new String[]{"title", "description", "website", "id"}) {
                    match |= str(feed, field, "").toLowerCase(Locale.US).contains(query);
                }
            }
            if (match && results.size() < count) {
                results.add(feed);
                for (JsonElement t : arr(feed, "topics")) related.add(t.getAsString());
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("hint", q.get("query"));
        res.addProperty("queryType", topic ? "topic" : "term");
        res.add("results", results);
        res.add("related", gson.toJsonTree(related));
        json(ex, 200, res);
    }

    private void instagram(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        if (instaToken == null || !instaToken.equals(q.get("access_token"))) {
            JsonObject meta = new JsonObject();
            meta.addProperty("code", 400);
            meta.addProperty("error_type", "OAuthAccessTokenException");
            meta.addProperty("error_message", "The access_token provided is invalid.");
            JsonObject res = new JsonObject();
            res.add("meta", meta);
            json(ex, 400, res);
        } else if (path.equals("/v1/users/self/feed")) {
            int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
            int from = 0;
            int to = posts.size();
            for (int i = 0; i < posts.size(); i++) {
                String id = str(posts.get(i), "id", "");
                if (id.equals(q.get("max_id"))) from = i + 1;
                if (id.equals(q.get("min_id"))) to = i;
            }
            JsonArray data = new JsonArray();
            int end = Math.min(to, from + count);
            for (JsonObject post : posts.subList(Math.min(from, end), end)) {
                JsonObject p = post.deepCopy();
                p.addProperty("user_has_liked", likedPosts.contains(str(p, "id", "")));
                data.add(p);
            }
            JsonObject pagination = new JsonObject();
            if (end < to && data.size() > 0) {
                String next = str(data.get(data.size() - 1).getAsJsonObject(), "id", "");
                pagination.addProperty("next_max_id", next);
                pagination.addProperty("next_url", "/v1/users/self/feed?max_id=" + next);
            }
            JsonObject res = new JsonObject();
            res.add("pagination", pagination);
            res.add("meta", gson.toJsonTree(Collections.singletonMap("code", 200)));
            res.add("data", data);
            json(ex, 200, res);
        } else if (path.startsWith("/v1/media/") && path.endsWith("/likes")) {
            String id = decode(path.substring("/v1/media/".length(), path.length() - "/likes".length()));
            if (method.equals("POST")) likedPosts.add(id); else likedPosts.remove(id);
            json(ex, 200, gson.toJsonTree(Collections.singletonMap("meta", Collections.singletonMap("code", 200))));
        } else {
            json(ex, 404, error(404, "not found"));
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void subscribe(String feedId, JsonArray categories) {
        JsonObject sub = feeds.get(feedId).deepCopy();
        sub.add("categories", categories);
        subscriptions.put(feedId, sub);
    }

    /** A data-file entry in the API's shape; "ageMinutes" sets its published time. */
    private JsonObject entry(JsonObject item, JsonObject feed) {
        JsonObject entry = item.deepCopy();
        long age = entry.has("ageMinutes") ? entry.remove("ageMinutes").getAsLong() : 0;
        entry.addProperty("published", startTime - age * 60000L);
        entry.addProperty("crawled", startTime - age * 60000L);
        if (!entry.has("engagement")) entry.addProperty("engagement", 0);
        if (entry.has("content")) {
            entry.add("summary", gson.toJsonTree(Collections.singletonMap("content", entry.remove("content").getAsString())));
        }
        if (entry.has("url")) {
            JsonObject href = new JsonObject();
            href.addProperty("href", entry.remove("url").getAsString());
            href.addProperty("type", "text/html");
            JsonArray alternate = new JsonArray();
            alternate.add(href);
            entry.add("alternate", alternate);
        }
        if (entry.has("image")) {
            JsonObject visual = new JsonObject();
            visual.addProperty("url", entry.remove("image").getAsString());
            visual.addProperty("width", 800);
            visual.addProperty("height", 600);
            entry.add("visual", visual);
        }
        JsonObject origin = new JsonObject();
        origin.addProperty("streamId", str(feed, "id", ""));
        origin.addProperty("title", str(feed, "title", ""));
        origin.addProperty("htmlUrl", str(feed, "website", ""));
        entry.add("origin", origin);
        return entry;
    }

    private JsonObject withUnread(JsonObject entry) {
        JsonObject e = entry.deepCopy();
        e.addProperty("unread", !readEntries.contains(str(e, "id", "")));
        return e;
    }

    private static long published(JsonObject entry) {
        return entry.get("published").getAsLong();
    }

    private static JsonObject error(int code, String message) {
        JsonObject res = new JsonObject();
        res.addProperty("errorCode", code);
        res.addProperty("errorMessage", message);
        return res;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
