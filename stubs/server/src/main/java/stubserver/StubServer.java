package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's web service (the hosts api.prod.example / service.prod.example in the
 * app's ServerConfig): account calls (login, sign-up, password recovery and reset, user image),
 * the bookshelf calls, book detail, sync, the packaged and encrypted book downloads and search
 * databases, book content with Range, xAPI statements, groups (Groups) and the deep links' SSO calls, computed from the data folder (stubs/server/data) it reads at start and the
 * state the app changes, kept in memory; the reader's ajax, quiz and assessment calls (Assessments). Plain JDK: com.sun.net.httpserver on 127.0.0.1.
 *
 * Start: bash stubs/server/run.sh PORT [DATADIR [OUTBOXDIR]]
 */
public class StubServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final DataStore data;
    private final Accounts accounts;
    private final Bookshelf bookshelf;
    private final Reading reading;
    private final Groups groups;
    private final Assessments assessments;
    private final Sso sso;

    /** One request as the handlers see it. */
    static final class Request {
        final HttpExchange ex;
        final String method;
        /** Path with repeated slashes collapsed and no trailing slash ("/" stays). */
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            java.net.URI uri = ex.getRequestURI();
            String p = uri.getRawPath() == null ? "/" : uri.getRawPath();
            // A request line "//user/x" parses as authority "user" + path "/x": put it back.
            if (uri.getScheme() == null && uri.getRawAuthority() != null) p = "//" + uri.getRawAuthority() + p;
            p = p.replaceAll("/{2,}", "/");
            if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
            this.path = URLDecoder.decode(p, StandardCharsets.UTF_8);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String part : q.split("&")) {
                    if (part.isEmpty()) continue;
                    int eq = part.indexOf('=');
                    String k = eq < 0 ? part : part.substring(0, eq);
                    String v = eq < 0 ? "" : part.substring(eq + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                this.body = b.toByteArray();
            }
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The JSON object the app sent: the "data" header for a GET, else the body. */
        Map<String, Object> json() {
            String text = "GET".equals(method) ? utf8(header("data")) : bodyText();
            if (text.trim().isEmpty()) return new LinkedHashMap<>();
            return Json.parseObject(text);
        }

        /** Header text arrives as ISO-8859-1 chars; a client that sent UTF-8 bytes gets them read as UTF-8. */
        private static String utf8(String latin1) {
            byte[] b = latin1.getBytes(StandardCharsets.ISO_8859_1);
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b)).toString();
            } catch (java.nio.charset.CharacterCodingException e) {
                return latin1;
            }
        }

        /** This server's base URL as the client addressed it, e.g. http://127.0.0.1:8080. */
        String baseUrl() {
            String host = header("Host");
            if (host.isEmpty()) {
                InetSocketAddress a = ex.getLocalAddress();
                host = a.getAddress().getHostAddress() + ":" + a.getPort();
            }
            return "http://" + host;
        }
    }

    /** A reply: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /** The app's error shape; the app reads only the keys, the status is informative. */
        static Reply error(String code, String message) {
            return json(Json.obj("error", code, "message", message));
        }

        static Reply notFound(String what) {
            Reply r = new Reply(404, "application/json; charset=utf-8",
                    Json.write(Json.obj("error", "29", "message", "No such service: " + what)).getBytes(StandardCharsets.UTF_8));
            return r;
        }
    }

    public StubServer(int port, Path dataDir, Path outboxDir) throws IOException {
        this.data = new DataStore(dataDir, outboxDir);
        this.accounts = new Accounts(data);
        this.groups = new Groups(data);
        this.reading = new Reading(data, groups);
        this.bookshelf = new Bookshelf(data, reading, groups);
        this.assessments = new Assessments(data);
        this.sso = new Sso(data, accounts, groups);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts serving; returns this. */
    public StubServer start() {
        http.start();
        return this;
    }

    /** The port actually bound (useful when started with port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    public DataStore data() {
        return data;
    }

    /** Book delivery, sync and xAPI state (e.g. the statements received). */
    public Reading reading() {
        return reading;
    }

    /** Shelf state (e.g. the reading progress received). */
    public Bookshelf bookshelf() {
        return bookshelf;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Request req = null;
        try {
            req = new Request(ex);
            reply = route(req);
        } catch (IllegalArgumentException e) {
            reply = Reply.error("29", "Bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error("32", "Server error: " + e);
        }
        log(req, reply);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = req != null && "HEAD".equals(req.method);
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.bytes.length));
        ex.sendResponseHeaders(reply.status, head ? -1 : (reply.bytes.length == 0 ? -1 : reply.bytes.length));
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(reply.bytes);
        }
    }

    private static void log(Request req, Reply reply) {
        if (Boolean.getBoolean("stubserver.quiet")) return;
        String what = req == null ? "?" : req.method + " " + req.ex.getRequestURI();
        System.out.println("[stub-server] " + what + " -> " + reply.status + " " + reply.bytes.length + "B");
    }

    private Reply route(Request req) throws Exception {
        // A client older than the data's minimum version is refused on every call (code 999).
        // The app sends app-version only to URLs containing ServerConfig.BASE_URL.
        String version = req.header("app-version");
        String min = data.config("minAppVersion");
        if (!version.isEmpty() && !min.isEmpty() && compareVersions(version, min) < 0) {
            return Reply.error("999", "This app version (" + version + ") is no longer supported; version " + min + " or later is required.");
        }
        String p = req.path;
        if (p.equals("/") || p.equals("/server/status")) {
            return Reply.json(Json.obj("service", "stub web service", "baseUrl", req.baseUrl(),
                    "books", data.books().size(), "minAppVersion", min));
        }
        Reply r = accounts.route(req);
        if (r != null) return r;
        r = reading.route(req);
        if (r != null) return r;
        r = groups.route(req);
        if (r != null) return r;
        r = bookshelf.route(req);
        if (r != null) return r;
        r = assessments.route(req);
        if (r != null) return r;
        r = sso.route(req);
        if (r != null) return r;
        return Reply.notFound(req.method + " " + p);
    }

    /** Compares dotted versions numerically ("1.0.297.1" > "1.0.9"); non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            long p = k < x.length ? num(x[k]) : 0;
            long q = k < y.length ? num(y[k]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServer PORT [DATADIR [OUTBOXDIR]]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        Path outbox = args.length > 2 ? Paths.get(args[2]) : dataDir.resolve("outbox");
        StubServer s = new StubServer(port, dataDir, outbox).start();
        System.out.println("[stub-server] listening on http://127.0.0.1:" + s.port()
                + " data=" + s.data().dataDir() + " outbox=" + s.data().outboxDir());
    }
}
