package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The stub server's data: read once from the data folder at start (server.json, users.json,
 * memberships.json, subscriptions.json, books/&lt;id&gt;/book.json, the private key), plus the
 * state the app changes, kept in memory (tokens, changed passwords, new users, recovery codes).
 * All methods are synchronized: HttpServer calls arrive on several threads.
 */
public class DataStore {
    private final Path dataDir;
    private final Path outboxDir;
    private final Map<String, Object> config;
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final List<Map<String, Object>> memberships = new ArrayList<>();
    private final List<Map<String, Object>> subscriptions = new ArrayList<>();
    /** Book id -> book.json of books/&lt;id&gt;/, in folder-name order. */
    private final Map<String, Map<String, Object>> books = new LinkedHashMap<>();
    private final PrivateKey privateKey;

    /** token -> session. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** recovery code -> pending reset. */
    private final Map<String, Recovery> recoveries = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserNumber = 1;

    /** A signed-in user's token and when it stops being valid. */
    public static final class Session {
        public final String token;
        public final String userId;
        public final long expiresAt;

        Session(String token, String userId, long expiresAt) {
            this.token = token;
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Recovery {
        final String userId;
        final long expiresAt;

        Recovery(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    public DataStore(Path dataDir, Path outboxDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.outboxDir = outboxDir.toAbsolutePath().normalize();
        this.config = Json.parseObject(read("server.json"));
        for (Object o : Json.parseArray(read("users.json"))) users.add(asMap(o));
        for (Object o : Json.parseArray(read("memberships.json"))) memberships.add(asMap(o));
        for (Object o : Json.parseArray(read("subscriptions.json"))) subscriptions.add(asMap(o));
        Path bookRoot = this.dataDir.resolve("books");
        if (Files.isDirectory(bookRoot)) {
            List<Path> dirs = new ArrayList<>();
            try (var s = Files.list(bookRoot)) {
                s.filter(Files::isDirectory).sorted().forEach(dirs::add);
            }
            for (Path d : dirs) {
                Path f = d.resolve("book.json");
                if (!Files.isRegularFile(f)) continue;
                Map<String, Object> b = Json.parseObject(Files.readString(f, StandardCharsets.UTF_8));
                b.putIfAbsent("id", d.getFileName().toString());
                books.put(Json.str(b, "id"), b);
            }
        }
        for (Map<String, Object> u : users) {
            String id = Json.str(u, "id");
            if (id.matches("u\\d+")) nextUserNumber = Math.max(nextUserNumber, Integer.parseInt(id.substring(1)) + 1);
        }
        this.privateKey = loadPrivateKey(this.dataDir.resolve("private-key.pem"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected, got " + o);
        return (Map<String, Object>) o;
    }

    private String read(String name) throws IOException {
        return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8);
    }

    private static PrivateKey loadPrivateKey(Path pem) throws IOException {
        if (!Files.isRegularFile(pem)) return null;
        String text = Files.readString(pem, StandardCharsets.US_ASCII);
        if (!text.contains("BEGIN PRIVATE KEY")) {
            throw new IOException(pem + ": a PKCS#8 key (BEGIN PRIVATE KEY) is expected");
        }
        String b64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (Exception e) {
            throw new IOException(pem + ": " + e, e);
        }
    }

    public Path dataDir() {
        return dataDir;
    }

    public Path outboxDir() {
        return outboxDir;
    }

    public synchronized PrivateKey privateKey() {
        return privateKey;
    }

    /** A value of server.json as text ("" when absent). */
    public String config(String key) {
        return Json.str(config, key);
    }

    public long configLong(String key, long dflt) {
        String v = config(key);
        try {
            return v.isEmpty() ? dflt : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---- users ----

    /** The user whose userName or e-mail equals name (ignoring case), or null. */
    public synchronized Map<String, Object> findUserByLogin(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String n = name.trim();
        for (Map<String, Object> u : users) {
            if (n.equalsIgnoreCase(Json.str(u, "userName")) || n.equalsIgnoreCase(Json.str(u, "email"))) return u;
        }
        return null;
    }

    public synchronized Map<String, Object> findUser(String id) {
        for (Map<String, Object> u : users) {
            if (Json.str(u, "id").equals(id)) return u;
        }
        return null;
    }

    public synchronized void setPassword(Map<String, Object> user, String password) {
        user.put("password", password);
    }

    /** Adds a user (fields as in users.json) and returns it with its new id. */
    public synchronized Map<String, Object> addUser(Map<String, Object> fields) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", "u" + (nextUserNumber++));
        u.putAll(fields);
        users.add(u);
        return u;
    }

    // ---- sessions ----

    public synchronized Session newSession(String userId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        long life = configLong("tokenLifetimeMinutes", 720) * 60_000L;
        Session s = new Session(token, userId, System.currentTimeMillis() + life);
        sessions.put(token, s);
        return s;
    }

    /** The live session of this token, or null when unknown or expired (an expired one is dropped). */
    public synchronized Session session(String token) {
        if (token == null || token.isEmpty()) return null;
        Session s = sessions.get(token);
        if (s == null) return null;
        if (s.expiresAt <= System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return s;
    }

    /** Ends every session of a user (after a password change). */
    public synchronized void endSessions(String userId) {
        sessions.values().removeIf(s -> s.userId.equals(userId));
    }

    // ---- password recovery ----

    public synchronized String newRecoveryCode(String userId) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 8; k++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        long life = configLong("recoveryCodeLifetimeMinutes", 1440) * 60_000L;
        recoveries.put(b.toString(), new Recovery(userId, System.currentTimeMillis() + life));
        return b.toString();
    }

    /** Uses up a recovery code: the user id it was made for, or null when unknown or expired. */
    public synchronized String takeRecoveryCode(String code) {
        if (code == null) return null;
        Recovery r = recoveries.remove(code.trim());
        if (r == null || r.expiresAt <= System.currentTimeMillis()) return null;
        return r.userId;
    }

    // ---- memberships, subscriptions, books ----

    public synchronized List<Map<String, Object>> membershipsOf(String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : memberships) {
            if (Json.str(m, "userId").equals(userId)) out.add(m);
        }
        return out;
    }

    public synchronized List<Map<String, Object>> subscriptionsOf(String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : subscriptions) {
            if (Json.str(s, "userId").equals(userId)) out.add(s);
        }
        return out;
    }

    public synchronized Map<String, Object> book(String id) {
        return books.get(id);
    }

    public synchronized List<Map<String, Object>> books() {
        return new ArrayList<>(books.values());
    }

    public Path bookDir(String id) {
        return dataDir.resolve("books").resolve(id);
    }

    // ---- dates ----

    /** Reads a data-file date: ISO-8601 instant ("2030-12-31T23:59:00Z") or a plain date ("2030-12-31"). */
    public static long parseDataDate(String s) {
        if (s.length() == 10) s = s + "T23:59:59Z";
        return Instant.parse(s).toEpochMilli();
    }

    /**
     * Writes a date the way the app reads it: "EEE MMM dd yyyy HH:mm:ss.SSS zzz" in UTC, e.g.
     * "Tue Dec 31 2030 23:59:00.000 GMT" (AppUtils.parseDate reads its "EEE MMM dd yyyy HH:mm:ss" prefix;
     * the app's own default is "Sat Nov 09 2115 23:59:00.000 IST").
     */
    public static String appDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss.SSS zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
