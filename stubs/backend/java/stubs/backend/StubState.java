// Data and in-memory state of the backend stand-in (a stand-in for the app's backend, for tests and
// the start command): the catalogue read from data.json, plus sessions, users, favourites, ratings,
// comments, votes, e-mail login tokens, feedback and OCR uploads made while it runs.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StubState {

    public static final class User {
        public final long id;
        public String email, name, password, loginHash;
        public boolean anonymous, premium;
        public Integer gender, birthYear;
        public final JsonObject personalization = new JsonObject();
        public final Set<Long> favorites = new LinkedHashSet<>();
        public final Map<Long, Double> ratings = new LinkedHashMap<>();

        User(long id) { this.id = id; }

        public String locale() {
            JsonElement l = personalization.get("locale");
            return l != null && l.isJsonPrimitive() ? l.getAsString() : "de";
        }
    }

    public static final class Session {
        public final String token;
        public User user;
        public long expiresAt;

        Session(String token, User user, long expiresAt) { this.token = token; this.user = user; this.expiresAt = expiresAt; }

        public boolean expired() { return System.currentTimeMillis() >= expiresAt; }
    }

    public static final class Comment {
        public final long id, productId;
        public final Long authorId;
        public final String text;
        public final Boolean sentiment;
        public final boolean tried;
        public final long date;
        final int yesBase, noBase;
        /** user id to 1 (yes) or -1 (no) */
        public final Map<Long, Integer> votes = new LinkedHashMap<>();

        Comment(long id, long productId, Long authorId, String text, Boolean sentiment, boolean tried, long date, int yesBase, int noBase) {
            this.id = id; this.productId = productId; this.authorId = authorId; this.text = text; this.sentiment = sentiment;
            this.tried = tried; this.date = date; this.yesBase = yesBase; this.noBase = noBase;
        }

        public int yesCount() { return yesBase + (int) votes.values().stream().filter(v -> v > 0).count(); }
        public int noCount() { return noBase + (int) votes.values().stream().filter(v -> v < 0).count(); }
    }

    public final JsonObject data;
    public final Map<Long, JsonObject> products = new LinkedHashMap<>();
    public final Map<Long, JsonObject> categories = new LinkedHashMap<>();
    public final Map<Long, JsonObject> news = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Comment> comments = new LinkedHashMap<>();
    /** e-mail login tokens by token: email, newsletter, lang, link, expiresAt, used */
    public final Map<String, JsonObject> emailTokens = new LinkedHashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    /** OCR uploads: id, category, ean, name, imageName, imageSize, ocr, userId */
    public final List<JsonObject> uploads = new ArrayList<>();
    public long sessionTtlMillis = 3_600_000L;
    private long nextId = 10_000;

    StubState(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("categories")) categories.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("news")) news.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            long pid = p.get("id").getAsLong();
            products.put(pid, p);
            if (p.has("comments")) for (JsonElement ce : p.getAsJsonArray("comments")) {
                JsonObject c = ce.getAsJsonObject();
                comments.put(c.get("id").getAsLong(), new Comment(c.get("id").getAsLong(), pid, null, c.get("text").getAsString(),
                        c.has("sentiment") ? c.get("sentiment").getAsBoolean() : null, c.has("tried") && c.get("tried").getAsBoolean(),
                        c.get("date").getAsLong(), c.has("yesCount") ? c.get("yesCount").getAsInt() : 0, c.has("noCount") ? c.get("noCount").getAsInt() : 0));
            }
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = newUser(false);
            user.email = u.get("email").getAsString();
            user.name = u.has("name") ? u.get("name").getAsString() : null;
            user.password = u.has("password") ? u.get("password").getAsString() : null;
        }
    }

    /** Reads data.json: system property backend.stub.data, a given path, the classpath, or stubs/backend/data.json. */
    static StubState load(Path path) throws IOException {
        String prop = System.getProperty("backend.stub.data");
        if (path == null && prop != null) path = Path.of(prop);
        if (path != null) return new StubState(parse(Files.readString(path, StandardCharsets.UTF_8)));
        for (String res : new String[] {"/stubs/backend/data.json", "/data.json"}) {
            try (InputStream in = StubState.class.getResourceAsStream(res)) {
                if (in != null) return new StubState(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        for (String p : new String[] {"stubs/backend/data.json", "../stubs/backend/data.json"}) {
            if (Files.exists(Path.of(p))) return new StubState(parse(Files.readString(Path.of(p), StandardCharsets.UTF_8)));
        }
        throw new IOException("stubs/backend/data.json not found (set -Dbackend.stub.data=PATH)");
    }

    private static JsonObject parse(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    public synchronized long nextId() { return nextId++; }

    User newUser(boolean anonymous) {
        User u = new User(nextId());
        u.anonymous = anonymous;
        u.loginHash = UUID.randomUUID().toString().replace("-", "");
        if (anonymous) u.email = "anonymous-" + u.id + "@users.invalid";
        users.put(u.id, u);
        return u;
    }

    Session newSession(User user) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), user, System.currentTimeMillis() + sessionTtlMillis);
        sessions.put(s.token, s);
        return s;
    }

    /** Marks a session as expired, so its next use gets HTTP 401. */
    public synchronized void expireSession(String token) {
        Session s = sessions.get(token);
        if (s != null) s.expiresAt = 0;
    }

    public synchronized void expireAllSessions() { sessions.values().forEach(s -> s.expiresAt = 0); }

    public synchronized void setSessionTtlMillis(long ttl) { sessionTtlMillis = ttl; }

    public synchronized Session session(String token) { return sessions.get(token); }

    public synchronized List<Session> sessionList() { return new ArrayList<>(sessions.values()); }

    public User userByHash(String hash) {
        return hash == null ? null : users.values().stream().filter(u -> hash.equals(u.loginHash)).findFirst().orElse(null);
    }

    public User userByEmail(String email) {
        return email == null ? null : users.values().stream().filter(u -> email.equalsIgnoreCase(u.email)).findFirst().orElse(null);
    }

    /** The token in an Authorization header: "Bearer T", "Basic base64(T:x)", "Scheme T" or a bare "T". */
    static String tokenOf(String header) {
        if (header == null || header.isBlank()) return null;
        header = header.trim();
        if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                return colon < 0 ? pair : pair.substring(0, colon);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
        int sp = header.lastIndexOf(' ');
        return sp < 0 ? header : header.substring(sp + 1);
    }

    // ---- catalogue helpers ----

    public List<JsonObject> categoryPath(long catId) {
        List<JsonObject> path = new ArrayList<>();
        JsonObject c = categories.get(catId);
        while (c != null) {
            path.add(0, c);
            c = c.has("parent") ? categories.get(c.get("parent").getAsLong()) : null;
        }
        return path;
    }

    public List<JsonObject> children(long catId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : categories.values()) if (c.has("parent") && c.get("parent").getAsLong() == catId) out.add(c);
        return out;
    }

    public boolean inSubtree(JsonObject product, long catId) {
        for (JsonObject c : categoryPath(product.get("catId").getAsLong())) if (c.get("id").getAsLong() == catId) return true;
        return false;
    }

    public List<JsonObject> productsIn(long catId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products.values()) if (!categories.containsKey(catId) || inSubtree(p, catId)) out.add(p);
        return out;
    }

    /** [average, count] over the data's ratings and the users' ratings, average rounded to 0.1. */
    public double[] starRating(long productId) {
        double sum = 0;
        int n = 0;
        JsonArray r = products.get(productId).getAsJsonArray("ratings");
        if (r != null) for (JsonElement e : r) { sum += e.getAsDouble(); n++; }
        for (User u : users.values()) {
            Double v = u.ratings.get(productId);
            if (v != null) { sum += v; n++; }
        }
        return new double[] {n == 0 ? 0 : Math.round(sum / n * 10) / 10.0, n};
    }

    /** A JSON picture of the state (without the catalogue), for tests and logs. */
    public synchronized JsonObject snapshot() {
        JsonObject o = new JsonObject();
        o.add("users", BackendStub.GSON.toJsonTree(users.values()));
        JsonArray ss = new JsonArray();
        for (Session s : sessions.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("token", s.token);
            j.addProperty("userId", s.user.id);
            j.addProperty("expired", s.expired());
            ss.add(j);
        }
        o.add("sessions", ss);
        o.add("comments", BackendStub.GSON.toJsonTree(comments.values()));
        o.add("emailTokens", BackendStub.GSON.toJsonTree(emailTokens));
        o.add("feedback", BackendStub.GSON.toJsonTree(feedback));
        o.add("uploads", BackendStub.GSON.toJsonTree(uploads));
        return o;
    }
}
