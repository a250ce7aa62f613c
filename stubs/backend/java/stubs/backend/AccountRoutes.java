// Session, login, profile, config, OCR upload and CO2 paths of the backend stand-in (a stand-in for
// the app's backend, for tests and the start command).
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import stubs.backend.BackendStub.Call;
import stubs.backend.BackendStub.Reply;
import stubs.backend.StubState.Session;
import stubs.backend.StubState.User;

/**
 * Registers handlers on the router for the session, login, profile, config, e-mail link, OCR
 * upload and CO2 paths. Each handler reads and changes the shared StubState (users, sessions,
 * emailTokens, uploads, products) while dispatch holds the state's lock. A Session gets its user
 * in one of two ways: auth opens a new session when it succeeds, while login rebinds the caller's
 * session or opens one if none was sent. Most failures come back through Call.error as HTTP 200
 * with error and errorCode, but ocr and co2 answer with real HTTP statuses through status.
 */
final class AccountRoutes {
    private AccountRoutes() {}

    static void register(BackendStub.Router r) {
        r.api("POST", "/rest/session/auth", AccountRoutes::auth);
        r.api("GET", "/rest/user/info", c -> c.ok(sessionInfo(c, c.requireSession(), false)));
        r.api("POST", "/rest/session/chg", AccountRoutes::change);
        r.map("GET", "/rest/session/check", c -> c.ok(sessionInfo(c, c.requireSession(), false)));
        r.map("GET", "/rest/login/hash", c -> loginWithHash(c, true));
        r.map("GET", "/rest/login/secondary", c -> loginWithHash(c, false));
        r.map("GET", "/rest/login/google", c -> login(c, googleUser(c, c.param("token"))));
        r.map("GET", "/rest/login/anonymous", AccountRoutes::anonymous);
        r.map("POST", "/rest/login/codecheck", AccountRoutes::password);
        r.map("GET", "/rest/login/current", c -> c.ok(loginResult(c.requireSession())));
        r.map("GET", "/rest/logout", AccountRoutes::logout);
        r.map("GET", "/rest/user/profile", AccountRoutes::profile);
        r.map("GET", "/rest/config", AccountRoutes::config);
        r.map("GET", "/rest/auth/token-generate", AccountRoutes::tokenGenerate);
        r.map("GET", "/rest/auth/token-verification", AccountRoutes::tokenVerify);
        r.map("POST", "/api/v1/ocr/(food|cosmetic)", AccountRoutes::ocr);
        r.map("GET", "/v1/products", AccountRoutes::co2);
    }

    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("name", u.name);
        o.addProperty("anonymous", u.anonymous);
        o.addProperty("premium", u.premium);
        o.addProperty("personalized", u.personalization.has("personalizationSettings"));
        if (u.gender != null) o.addProperty("gender", u.gender);
        if (u.birthYear != null) o.addProperty("birthYear", u.birthYear);
        return o;
    }

    /** The session answer; its personalization carries the profile sections of data.json. */
    static JsonObject sessionInfo(BackendStub.Call c, Session s, boolean withToken) {
        JsonObject o = new JsonObject();
        if (withToken) o.addProperty("token", s.token);
        o.addProperty("expiresIn", Math.max(0, (s.expiresAt - System.currentTimeMillis()) / 1000));
        o.addProperty("hash", s.user.loginHash);
        o.add("user", userJson(s.user));
        JsonObject personalization = s.user.personalization.deepCopy();
        personalization.add("sections", c.state().data.get("personalizationSections").deepCopy());
        // Every item has a setting: the user's, else its first value.
        JsonObject settings = personalization.has("personalizationSettings") ? personalization.getAsJsonObject("personalizationSettings") : new JsonObject();
        for (JsonElement section : personalization.getAsJsonArray("sections")) {
            for (JsonElement item : section.getAsJsonObject().getAsJsonArray("items")) {
                String type = item.getAsJsonObject().get("type").getAsString();
                if (!settings.has(type)) settings.add(type, item.getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("value"));
            }
        }
        personalization.add("personalizationSettings", settings);
        o.add("personalization", personalization);
        return o;
    }

    /** A login answer: the user's fields, the login hash, and the session token the login is bound to. */
    static JsonObject loginResult(Session s) {
        JsonObject o = userJson(s.user);
        o.addProperty("hash", s.user.loginHash);
        o.addProperty("token", s.token);
        o.addProperty("expiresIn", Math.max(0, (s.expiresAt - System.currentTimeMillis()) / 1000));
        o.add("user", userJson(s.user));
        return o;
    }

    /**
     * Body (all optional): {"token": earlier session token, even expired: same user again;
     * "hash": login hash: that user; "locale": "de"|"en"}. Otherwise a new anonymous user.
     */
    private static Reply auth(Call c) {
        JsonObject b = c.jsonObject();
        StubState st = c.state();
        User u = null;
        if (b.has("hash") && !b.get("hash").isJsonNull()) {
            u = st.userByHash(b.get("hash").getAsString());
            if (u == null) return c.error(403, "Unknown login hash.");
        } else if (b.has("token") && !b.get("token").isJsonNull()) {
            Session old = st.sessions.get(b.get("token").getAsString());
            if (old != null) u = old.user;
        }
        if (u == null) u = st.newUser(true);
        if (b.has("locale") && b.get("locale").isJsonPrimitive()) u.personalization.add("locale", b.get("locale"));
        return c.ok(sessionInfo(c, st.newSession(u), true));
    }

    /** Body: {personalization?: {...}, user?: {name, gender, birthYear}}; merged into the user. */
    private static Reply change(Call c) {
        User u = c.requireSession().user;
        JsonObject b = c.jsonObject();
        if (b.has("personalization") && b.get("personalization").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("personalization").entrySet()) u.personalization.add(e.getKey(), e.getValue().deepCopy());
        }
        if (b.has("user") && b.get("user").isJsonObject()) {
            JsonObject nu = b.getAsJsonObject("user");
            if (nu.has("name")) u.name = nu.get("name").getAsString();
            if (nu.has("gender")) u.gender = nu.get("gender").getAsInt();
            if (nu.has("birthYear")) u.birthYear = nu.get("birthYear").getAsInt();
        }
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        o.add("personalization", u.personalization.deepCopy());
        return c.ok(o);
    }

    /** Binds the caller's session to the user, or opens a session for the user when none was sent. */
    static Reply login(Call c, User u) {
        Session s = c.session();
        if (s == null) s = c.state().newSession(u);
        else s.user = u;
        return c.ok(loginResult(s));
    }

    /** hash: a login hash, or (primary login only) a Google ID token. */
    private static Reply loginWithHash(Call c, boolean acceptGoogleToken) {
        String hash = c.param("hash");
        if (hash == null || hash.isBlank()) return c.error(400, "hash missing.");
        User u = c.state().userByHash(hash);
        if (u == null && acceptGoogleToken) u = googleUser(c, hash);
        if (u == null) return c.error(403, "Unknown login hash.");
        return login(c, u);
    }

    /** A Google ID token (JWT) names the user by its "email" claim; the stub does not check signatures. */
    private static User googleUser(Call c, String token) {
        if (token == null || token.split("\\.").length < 2) throw c.fail(403, "Invalid Google token.");
        JsonObject claims;
        try {
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1].replace("=", "")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw c.fail(403, "Invalid Google token.");
        }
        if (!claims.has("email")) throw c.fail(403, "Google token without email.");
        User u = c.state().userByEmail(claims.get("email").getAsString());
        if (u == null) {
            u = c.state().newUser(false);
            u.email = claims.get("email").getAsString();
        }
        if (u.name == null && claims.has("name")) u.name = claims.get("name").getAsString();
        return u;
    }

    /** The caller's anonymous user (a new one when the caller is logged in or has no session). */
    private static Reply anonymous(Call c) {
        User u = c.user();
        return login(c, u != null && u.anonymous ? u : c.state().newUser(true));
    }

    private static Reply password(Call c) {
        User u = c.state().userByEmail(c.param("username"));
        if (u == null || u.password == null || !u.password.equals(c.param("password"))) return c.error(403, "Wrong e-mail or password.");
        return login(c, u);
    }

    /** The session stays valid and gets a new anonymous user. */
    private static Reply logout(Call c) {
        c.requireSession().user = c.state().newUser(true);
        return c.ok(true);
    }

    /** Query: email, anonymous, name (each optional). */
    private static Reply profile(Call c) {
        User u = c.requireSession().user;
        String email = c.param("email");
        if (email != null && !email.isBlank()) {
            User other = c.state().userByEmail(email);
            if (other != null && other != u) return c.error(409, "E-mail already in use.");
            u.email = email;
        }
        if (c.param("name") != null) u.name = c.param("name");
        if (c.param("anonymous") != null) u.anonymous = Boolean.parseBoolean(c.param("anonymous"));
        return c.ok(userJson(u));
    }

    private static Reply config(Call c) {
        JsonObject cfg = c.state().data.getAsJsonObject("config");
        String key = c.param("key");
        if (key == null || !cfg.has(key)) return c.error(404, "Unknown setting.");
        return c.ok(cfg.get(key).deepCopy());
    }

    /** Query: email, newsletter, lang. The "mail" is kept in state().emailTokens, with the app link. */
    private static Reply tokenGenerate(Call c) {
        String email = c.param("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return c.error(400, "Invalid e-mail address.");
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JsonObject payload = new JsonObject();
        payload.addProperty("email", email);
        payload.addProperty("token", token);
        JsonObject t = new JsonObject();
        t.addProperty("email", email);
        t.addProperty("newsletter", Boolean.parseBoolean(c.param("newsletter")));
        t.addProperty("lang", c.param("lang"));
        t.addProperty("link", "codecheck://emaillogin/token/" + Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
        t.addProperty("expiresAt", System.currentTimeMillis() + 24 * 3_600_000L);
        t.addProperty("used", false);
        c.state().emailTokens.put(token, t);
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        o.addProperty("sent", true);
        return c.ok(o);
    }

    /** Query: token, email, curr_email (an anonymous user's own e-mail: that user becomes the account). */
    private static Reply tokenVerify(Call c) {
        JsonObject t = c.state().emailTokens.get(String.valueOf(c.param("token")));
        String email = c.param("email");
        if (t == null || t.get("used").getAsBoolean() || t.get("expiresAt").getAsLong() < System.currentTimeMillis()
                || !t.get("email").getAsString().equalsIgnoreCase(String.valueOf(email))) {
            return c.error(403, "Invalid or expired login link.");
        }
        t.addProperty("used", true);
        User u = c.state().userByEmail(email);
        if (u == null) {
            User anon = c.state().userByEmail(c.param("curr_email"));
            u = anon != null && anon.anonymous ? anon : c.state().newUser(false);
            u.email = email;
            u.anonymous = false;
        }
        return login(c, u);
    }

    /**
     * Multipart parts "image" (file) and "ocr" (JSON {product: {name, ean, ingredients, ...}, user: {...}}).
     * Authorization: Basic base64(session token or login hash : device id). 401, 422, 409 or 201.
     */
    private static Reply ocr(Call c) {
        StubState st = c.state();
        String who = StubState.tokenOf(c.authorization);
        Session s = who == null ? null : st.sessions.get(who);
        User u = s != null && !s.expired() ? s.user : st.userByHash(who);
        if (u == null) return status(401, "Unauthorized.");
        Map<String, byte[]> parts = multipart(c);
        byte[] image = parts.get("image");
        if (image == null || image.length == 0) return status(422, "Image missing.");
        JsonObject product;
        try {
            product = JsonParser.parseString(new String(parts.getOrDefault("ocr", new byte[0]), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("product");
        } catch (RuntimeException e) {
            product = null;
        }
        if (product == null || !product.has("ean") || !product.has("name")) return status(422, "Invalid product data.");
        JsonElement ingr = product.get("ingredients");
        if (ingr == null || !ingr.isJsonArray() || ingr.getAsJsonArray().size() == 0) return status(422, "Cannot parse ingredients.");
        long ean = product.get("ean").getAsLong();
        boolean known = st.products.values().stream().anyMatch(p -> p.get("ean").getAsLong() == ean)
                || st.uploads.stream().anyMatch(x -> x.get("ean").getAsLong() == ean);
        if (known) return status(409, "Product already exists.");
        JsonObject up = new JsonObject();
        up.addProperty("id", st.nextId());
        up.addProperty("category", c.group(1));
        up.addProperty("ean", ean);
        up.addProperty("name", product.get("name").getAsString());
        up.addProperty("imageSize", image.length);
        up.addProperty("userId", u.id);
        up.add("ocr", product.deepCopy());
        st.uploads.add(up);
        // What the analysis makes of the upload: a product under the upload's id (deep link .../ocr_product/<id>).
        JsonObject made = new JsonObject();
        made.addProperty("id", up.get("id").getAsLong());
        made.addProperty("name", product.get("name").getAsString());
        made.addProperty("ean", ean);
        made.addProperty("catId", "food".equals(c.group(1)) ? 100 : 200); // data.json's food and cosmetics categories
        made.addProperty("foodProduct", "food".equals(c.group(1)));
        if (product.has("brand")) made.add("brand", product.get("brand").deepCopy());
        made.addProperty("ingr", String.join(", ", BackendStub.GSON.fromJson(ingr, String[].class)));
        st.products.put(up.get("id").getAsLong(), made);
        JsonObject o = new JsonObject();
        o.addProperty("id", up.get("id").getAsLong());
        o.addProperty("ean", ean);
        o.addProperty("status", "in_analysis");
        return new Reply(201, o);
    }

    private static Reply status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }

    /** Parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(Call c) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        String ct = c.contentType == null ? "" : c.contentType;
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || b < 0) return out;
        String boundary = "--" + ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!m.find()) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            out.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    /** Query: ean, version. 200 with {ean, co2Result} or 404 when there are no CO2 data for the EAN. */
    private static Reply co2(Call c) {
        String ean = c.param("ean");
        if (ean == null || !ean.matches("\\d+")) return status(400, "ean missing.");
        for (JsonObject p : c.state().products.values()) {
            if (p.get("ean").getAsLong() != Long.parseLong(ean) || !p.has("co2")) continue;
            JsonObject r = p.getAsJsonObject("co2").deepCopy();
            r.addProperty("gtin", ean);
            JsonObject o = new JsonObject();
            o.addProperty("ean", Long.parseLong(ean));
            o.add("co2Result", r);
            return new Reply(200, o);
        }
        return status(404, "No CO2 data for this product.");
    }
}
