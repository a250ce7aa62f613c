// Backend stand-in: a stand-in for the app's backend (the API host, the OCR service and the CO2
// service on one loopback HTTP server), for tests and the start command. Not the real backend.
// Start in-process with BackendStub.start(); from a shell with
//   java -cp <classes>:gson-2.10.1.jar stubs.backend.BackendStub [port] [path/to/data.json]
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {

    /** One request as received, with the status it was answered with. */
    public static final class Received {
        public final String method, path, query, authorization, contentType, body;
        public volatile int status;

        Received(String method, String path, String query, String authorization, String contentType, String body) {
            this.method = method; this.path = path; this.query = query; this.authorization = authorization;
            this.contentType = contentType; this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    /** An answer: an HTTP status and a JSON body. */
    static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) { this.status = status; this.body = body; }
    }

    /** Thrown by handlers: an answer that ends the request early. */
    static final class Stop extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Stop(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    interface Handler { Reply handle(Call c); }

    private record Route(String method, Pattern pattern, boolean mapApi, Handler handler) {}

    /** Route table. api routes are read by the app's own JSON classes (errorCode as a number);
     *  map routes by Retrofit into Map (errorCode and counts as strings, see applyVoteResult). */
    final class Router {
        void api(String method, String regex, Handler h) { routes.add(new Route(method, Pattern.compile(regex), false, h)); }
        void map(String method, String regex, Handler h) { routes.add(new Route(method, Pattern.compile(regex), true, h)); }
    }

    /** The request as the handlers see it. */
    final class Call {
        final String method, path;
        final Map<String, String> params;
        final String authorization, contentType;
        final byte[] body;
        final boolean mapApi;
        private final Matcher m;

        Call(String method, String path, Map<String, String> params, String authorization, String contentType, byte[] body, boolean mapApi, Matcher m) {
            this.method = method; this.path = path; this.params = params; this.authorization = authorization;
            this.contentType = contentType; this.body = body; this.mapApi = mapApi; this.m = m;
        }

        StubState state() { return state; }

        String group(int i) { return URLDecoder.decode(m.group(i), StandardCharsets.UTF_8); }

        long num(int i) { return Long.parseLong(m.group(i)); }

        String param(String name) { return params.get(name); }

        JsonElement json() {
            if (body.length == 0) return null;
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Stop(error(400, "Body is not JSON."));
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The caller's session; null without an Authorization header; HTTP 401 for an unknown or expired token. */
        StubState.Session session() {
            String token = StubState.tokenOf(authorization);
            if (token == null) return null;
            StubState.Session s = state.sessions.get(token);
            if (s == null || s.expired()) throw new Stop(unauthorized());
            return s;
        }

        StubState.Session requireSession() {
            StubState.Session s = session();
            if (s == null) throw new Stop(unauthorized());
            return s;
        }

        StubState.User user() {
            StubState.Session s = session();
            return s == null ? null : s.user;
        }

        Reply ok(JsonElement result) {
            JsonObject o = new JsonObject();
            o.add("result", result);
            return new Reply(200, o);
        }

        Reply ok(boolean result) { return ok(new JsonPrimitive(result)); }

        /** HTTP 200 without "result": the app throws ServiceException(error, errorCode). */
        Reply error(int code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            if (mapApi) o.addProperty("errorCode", String.valueOf(code));
            else o.addProperty("errorCode", code);
            return new Reply(200, o);
        }

        Stop fail(int code, String message) { return new Stop(error(code, message)); }

        /** HTTP 401: the app refreshes its session token once and repeats the request. */
        Reply unauthorized() { return new Reply(401, error(401, "Session missing, unknown or expired.").body); }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final StubState state;
    private final List<Route> routes = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;
    private volatile boolean verbose;
    /** While set, every request is answered as an overloaded server answers it: HTTP 503. */
    public volatile boolean overloaded;

    private BackendStub(StubState state) {
        this.state = state;
        Router r = new Router();
        CatalogRoutes.register(r);
        AccountRoutes.register(r);
        OldOcrRoutes.register(r);
        SurveyRoutes.register(r);
    }

    /** Starts on 127.0.0.1 on a free port, with data.json found as StubState.load describes. */
    public static BackendStub start() { return start(0, null); }

    public static BackendStub start(int port, Path dataFile) {
        try {
            BackendStub stub = new BackendStub(StubState.load(dataFile));
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            stub.pool = Executors.newFixedThreadPool(4);
            stub.server.setExecutor(stub.pool);
            stub.server.createContext("/", stub::serve);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Base URL of the API host, ends with "/": relative paths such as "rest/prod/id/..." go after it. */
    public String baseUrl() { return hostUrl() + "WebService/"; }

    /** Root of the same server, for the OCR (/api/v1/ocr/...) and CO2 (/v1/products) clients. */
    public String hostUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public StubState state() { return state; }

    /** Every request received so far, oldest first. */
    public List<Received> requests() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    public void clearRequests() {
        synchronized (received) { received.clear(); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Received rec = null;
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8);
            rec = new Received(method, rawPath, rawQuery, auth, ctype, text.length() > 65536 ? text.substring(0, 65536) : text);
            synchronized (received) { received.add(rec); }
            // The API host's base path is /WebService/; the same routes also answer without it.
            String path = rawPath.startsWith("/WebService/") ? rawPath.substring("/WebService".length()) : rawPath;
            Map<String, String> params = query(rawQuery);
            // A form body (the password of a login or sign-up) is read as query parameters are.
            if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) params.putAll(query(text));
            reply = overloaded ? new Reply(503, null) : dispatch(method, path, params, auth, ctype, body);
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "Stub failure: " + e);
            reply = new Reply(500, o);
        }
        byte[] out = reply.body == null ? new byte[0] : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        if (rec != null) rec.status = reply.status;
        if (verbose && rec != null) System.out.println(rec);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Reply dispatch(String method, String path, Map<String, String> params, String auth, String ctype, byte[] body) {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals("*") && !r.method.equalsIgnoreCase(method)) continue;
            Call c = new Call(method, path, params, auth, ctype, body, r.mapApi, m);
            synchronized (state) {
                try {
                    return r.handler.handle(c);
                } catch (Stop s) {
                    return s.reply;
                } catch (NumberFormatException e) {
                    return c.error(400, "Bad number: " + e.getMessage());
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", pathKnown ? "Method not allowed." : "No such path.");
        o.addProperty("errorCode", pathKnown ? 405 : 404);
        return new Reply(pathKnown ? 405 : 404, o);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Start command: serves until the process ends, and prints each request. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendStub stub = start(port, args.length > 1 ? Path.of(args[1]) : null);
        stub.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Backend stub (stand-in for the app's backend) listening on 127.0.0.1:" + stub.port());
        System.out.println("  API base URL:      " + stub.baseUrl());
        System.out.println("  OCR and CO2 base:  " + stub.hostUrl());
        Thread.currentThread().join();
    }
}
