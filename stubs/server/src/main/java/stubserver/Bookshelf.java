package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bookshelf calls of the app's web service (notes/server.md §1.2), at the paths of the app's
 * config.ServerConfig: POST /server/bookshelf (books with the user's subscriptions, and memberships),
 * GET /server/book/&lt;id&gt;?version=V (the book's detail with its delivery keys and the spine changes since V), POST /server/user/&lt;uid&gt;/progress/&lt;isbn&gt;,
 * GET /server/plans/&lt;planId&gt;, POST /server/accesscode and /server/accesscode/reactivate
 * (licence checks: always refused), GET /server/book/&lt;id&gt;/cover.png (no token needed).
 */
public class Bookshelf {
    private final DataStore data;
    private final Reading reading;
    private final Groups groups;
    /** userId -> bookId -> last-read object the app sent (key AppConstants.emptyValue = "lastReadLocation"). */
    private final Map<String, Map<String, Map<String, Object>>> lastRead = new HashMap<>();
    /** userId -> bookId -> userState {state, attemptId}. */
    private final Map<String, Map<String, Map<String, Object>>> userStates = new HashMap<>();
    /** userId -> isbn -> reading progress text the reader sent. */
    private final Map<String, Map<String, String>> progress = new HashMap<>();

    static final String LAST_READ_KEY = "lastReadLocation";

    public Bookshelf(DataStore data, Reading reading, Groups groups) {
        this.data = data;
        this.reading = reading;
        this.groups = groups;
    }

    StubServer.Reply route(StubServer.Request req) throws IOException {
        String p = req.path;
        if (p.startsWith("/server/book/") && p.endsWith("/cover.png")) {
            return cover(p.substring("/server/book/".length(), p.length() - "/cover.png".length()));
        }
        boolean mine = p.equals("/server/bookshelf") || p.startsWith("/server/book/") || p.startsWith("/server/user/")
                || p.startsWith("/server/plans/") || p.equals("/server/accesscode") || p.equals("/server/accesscode/reactivate");
        if (!mine) return null;
        DataStore.Session s = Accounts.session(data, req);
        if (s == null) return Accounts.tokenExpired();
        if (p.equals("/server/bookshelf") && "POST".equals(req.method)) return bookshelf(req, s.userId);
        if (p.startsWith("/server/book/") && "GET".equals(req.method)) return bookUpdate(req, s.userId, p.substring("/server/book/".length()));
        if (p.startsWith("/server/user/") && p.contains("/progress/") && "POST".equals(req.method)) return saveProgress(req, s.userId);
        if (p.startsWith("/server/plans/") && "GET".equals(req.method)) return plan(s.userId, p.substring("/server/plans/".length()));
        if (p.equals("/server/accesscode") && "POST".equals(req.method)) return accessCode(req, "code");
        if (p.equals("/server/accesscode/reactivate") && "POST".equals(req.method)) return accessCode(req, "reactivationCode");
        return null;
    }

    // ---- bookshelf ----

    /**
     * Books the user holds a subscription to, each with its subscriptions (status computed from
     * expiry: active ones first, since the app's expiry check reads only the first), and the user's
     * memberships. A book the app already lists with the same version, status and subscriptions comes
     * back in the short form (no bookStatus: the app then only takes pendingInvites and last-read);
     * otherwise in full, which the app applies with its version comparison.
     */
    private StubServer.Reply bookshelf(StubServer.Request req, String userId) throws IOException {
        Map<String, Object> d = req.json();
        Map<String, Map<String, Object>> known = new HashMap<>();
        Object sent = d.get("books");
        if (sent instanceof List) {
            for (Object o : (List<?>) sent) {
                if (o instanceof Map) {
                    Map<String, Object> b = DataStore.asMap(o);
                    known.put(Json.str(b, "id"), b);
                    rememberClientState(userId, b);
                }
            }
        }
        String tpFilter = "";
        if (d.get("filters") instanceof List) {
            for (Object o : (List<?>) d.get("filters")) {
                if (o instanceof Map && "tPSubscription".equals(Json.str(DataStore.asMap(o), "type"))) {
                    tpFilter = Json.str(DataStore.asMap(o), "value");
                }
            }
        }
        List<Object> books = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : subscriptionsByBook(userId, tpFilter).entrySet()) {
            Map<String, Object> meta = data.book(e.getKey());
            if (meta == null) continue;
            Map<String, Object> full = bookJson(req, meta, e.getValue());
            full.put("pendingInvites", (long) groups.groupsOf(e.getKey(), Json.str(data.findUser(userId), "email"), true).size());
            full.putAll(reading.deliveryKeys(req, userId, e.getKey()));
            if (full.get("groups") instanceof List) { // the reader's private group, then the shared ones
                List<Object> bookGroups = new ArrayList<>((List<?>) full.get("groups"));
                bookGroups.addAll(groups.groupsOf(e.getKey(), userId, false));
                full.put("groups", bookGroups);
            }
            Map<String, Object> client = known.get(e.getKey());
            Map<String, Object> out;
            if (client != null && sameState(client, full)) {
                out = new LinkedHashMap<>();
                out.put("id", full.get("id"));
                out.put("version", full.get("version"));
                out.put("subscriptions", full.get("subscriptions"));
                out.put("pendingInvites", full.get("pendingInvites"));
                Map<String, Object> lr = stored(lastRead, userId, e.getKey());
                if (lr != null && timestamp(lr) > timestamp(client.get(LAST_READ_KEY))) out.put(LAST_READ_KEY, lr);
            } else {
                out = full;
                Map<String, Object> lr = stored(lastRead, userId, e.getKey());
                if (lr != null) out.put(LAST_READ_KEY, lr);
            }
            Map<String, Object> st = stored(userStates, userId, e.getKey());
            if (st != null) out.put("userState", st);
            books.add(out);
        }
        List<Object> memberships = new ArrayList<>();
        for (Map<String, Object> m : data.membershipsOf(userId)) {
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("type", Json.str(m, "type"));
            String expiry = Json.str(m, "expiry");
            boolean never = expiry.isEmpty() || expiry.equals("-1");
            j.put("expiry", never ? "-1" : DataStore.appDate(DataStore.parseDataDate(expiry)));
            j.put("status", never || DataStore.parseDataDate(expiry) > System.currentTimeMillis() ? "active" : "expired");
            j.put("name", Json.str(m, "name"));
            j.put("userId", userId);
            j.put("drmMobileEnabled", !Boolean.FALSE.equals(m.get("drmMobileEnabled")));
            if (m.containsKey("maxActiveBorrows")) j.put("maxActiveBorrows", m.get("maxActiveBorrows"));
            memberships.add(j);
        }
        return StubServer.Reply.json(Json.obj("books", books, "membership", memberships));
    }

    private Map<String, List<Map<String, Object>>> subscriptionsByBook(String userId, String tpFilter) {
        Map<String, List<Map<String, Object>>> byBook = new LinkedHashMap<>();
        for (Map<String, Object> s : data.subscriptionsOf(userId)) {
            if (!tpFilter.isEmpty() && !tpFilter.equals(Json.str(s, "tpSubscriptionId"))) continue;
            byBook.computeIfAbsent(Json.str(s, "bookId"), k -> new ArrayList<>()).add(s);
        }
        return byBook;
    }

    /** The book object of the app's Book.populate: metadata from book.json plus computed fields. */
    private Map<String, Object> bookJson(StubServer.Request req, Map<String, Object> meta, List<Map<String, Object>> subs) {
        Map<String, Object> b = new LinkedHashMap<>();
        String id = Json.str(meta, "id");
        b.put("id", id);
        for (String k : new String[] {"title", "isbn", "author", "publisher", "copyright", "description", "type",
                "bookType", "glossaryDefined", "ttsEnabled", "requireCustomSelection", "supportLevel", "isPublished"}) {
            if (meta.containsKey(k)) b.put(k, meta.get(k));
        }
        b.put("version", meta.containsKey("version") ? Json.str(meta, "version") : "1.0.0");
        Object layout = meta.get("layout");
        b.put("config", Json.write(layout instanceof Map ? layout : Json.obj("type", "reflow")));
        b.put("cover", Files.isRegularFile(data.bookDir(id).resolve("cover.png"))
                ? req.baseUrl() + "/server/book/" + id + "/cover.png" : "");
        boolean revoked = Boolean.TRUE.equals(meta.get("revoked"));
        b.put("bookStatus", revoked ? 3L : 0L);
        if (revoked) b.put("revokeMessage", meta.containsKey("revokeMessage") ? Json.str(meta, "revokeMessage") : "This book has been withdrawn by the publisher.");
        List<Object> active = new ArrayList<>();
        List<Object> expired = new ArrayList<>();
        long now = System.currentTimeMillis();
        String latestExpiry = null;
        long latest = Long.MIN_VALUE;
        for (Map<String, Object> s : subs) {
            long exp = DataStore.parseDataDate(Json.str(s, "expiry"));
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", Json.str(s, "id"));
            j.put("type", Json.str(s, "type"));
            j.put("status", exp > now ? "active" : "expired");
            j.put("expiry", DataStore.appDate(exp));
            j.put("startDate", DataStore.appDate(DataStore.parseDataDate(Json.str(s, "start"))));
            j.put("isSample", Boolean.TRUE.equals(s.get("isSample")));
            j.put("accessLevel", s.containsKey("accessLevel") ? Json.str(s, "accessLevel") : "LEARNER");
            j.put("enrichmentEnabled", !Boolean.FALSE.equals(s.get("enrichmentEnabled")));
            j.put("CAN_SHARE_TO_SERVER", !Boolean.FALSE.equals(s.get("CAN_SHARE_TO_SERVER")));
            if (s.containsKey("tpSubscriptionId")) j.put("tpSubscriptionId", Json.str(s, "tpSubscriptionId"));
            (exp > now ? active : expired).add(j);
            if (exp > latest) {
                latest = exp;
                latestExpiry = DataStore.appDate(exp);
            }
        }
        List<Object> all = new ArrayList<>(active);
        all.addAll(expired);
        b.put("subscriptions", all);
        if (latestExpiry != null) b.put("expiry", latestExpiry);
        b.put("pendingInvites", 0L);
        return b;
    }

    /** True when the app's copy has this version, book status and subscription ids/statuses/expiries. */
    private static boolean sameState(Map<String, Object> client, Map<String, Object> full) {
        if (!Json.str(client, "version").equals(Json.str(full, "version"))) return false;
        if (!Json.str(client, "bookStatus").equals(Json.str(full, "bookStatus"))) return false;
        return subscriptionKey(client.get("subscriptions")).equals(subscriptionKey(full.get("subscriptions")));
    }

    private static String subscriptionKey(Object subs) {
        List<String> keys = new ArrayList<>();
        if (subs instanceof List) {
            for (Object o : (List<?>) subs) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> s = DataStore.asMap(o);
                keys.add(Json.str(s, "id") + "|" + Json.str(s, "status") + "|" + Json.str(s, "expiry"));
            }
        }
        keys.sort(null);
        return String.join(";", keys);
    }

    /** Keeps the newest last-read location and the user state the app reports for a book. */
    private synchronized void rememberClientState(String userId, Map<String, Object> b) {
        String id = Json.str(b, "id");
        Object lr = b.get(LAST_READ_KEY);
        if (lr instanceof Map && timestamp(lr) > 0) {
            Map<String, Object> old = stored(lastRead, userId, id);
            if (old == null || timestamp(lr) > timestamp(old)) {
                lastRead.computeIfAbsent(userId, k -> new HashMap<>()).put(id, DataStore.asMap(lr));
            }
        }
        Object st = b.get("userState");
        if (st instanceof Map) {
            Map<String, Object> s = DataStore.asMap(st);
            Map<String, Object> keep = Json.obj("state", Json.str(s, "state"), "attemptId", Json.str(s, "attemptId"));
            userStates.computeIfAbsent(userId, k -> new HashMap<>()).put(id, keep);
        }
    }

    private synchronized Map<String, Object> stored(Map<String, Map<String, Map<String, Object>>> m, String userId, String bookId) {
        Map<String, Map<String, Object>> u = m.get(userId);
        return u == null ? null : u.get(bookId);
    }

    private static long timestamp(Object lastReadObject) {
        if (!(lastReadObject instanceof Map)) return 0;
        try {
            return (long) Double.parseDouble(Json.str(DataStore.asMap(lastReadObject), "timestamp"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- book update ----

    /**
     * The book's detail (one GET serves the app's update check, the detail fetched before a download,
     * the detail refresh of an open book and the deep-link detail fetch): the bookshelf book object with
     * its delivery keys (download_url, src_url, opcr_url, package_doc_path, encryptionKey, ...), groups,
     * chaptersAssessmentMapping, the stored last-read location, and the spine changes between the app's
     * version and the current one, from book.json "changes":
     * [{"version":"1.1.0","changedSpines":[...],"deletedSpines":[...]}]. A book the user holds no
     * subscription to gets its public metadata only (no delivery keys).
     */
    private StubServer.Reply bookUpdate(StubServer.Request req, String userId, String id) throws IOException {
        Map<String, Object> meta = data.book(id);
        if (meta == null) {
            return StubServer.Reply.error("34", "There is no such book.");
        }
        if (Boolean.TRUE.equals(meta.get("revoked"))) {
            return StubServer.Reply.error("120", "This book has been withdrawn by the publisher.");
        }
        List<Map<String, Object>> subs = subscriptionsByBook(userId, "").get(id);
        Map<String, Object> out;
        if (subs == null) {
            out = bookJson(req, meta, new ArrayList<>());
        } else {
            out = bookJson(req, meta, subs);
            out.putAll(reading.deliveryKeys(req, userId, id));
            Map<String, Object> lr = stored(lastRead, userId, id);
            if (lr != null) out.put(LAST_READ_KEY, lr);
        }
        List<Object> bookGroups = new ArrayList<>(); // the reader's private group, then the shared ones
        if (out.get("groups") instanceof List) bookGroups.addAll((List<?>) out.get("groups"));
        bookGroups.addAll(groups.groupsOf(id, userId, false));
        out.put("groups", bookGroups);
        out.put("pendingInvites", (long) groups.groupsOf(id, Json.str(data.findUser(userId), "email"), true).size());
        out.put("chaptersAssessmentMapping", new ArrayList<>());
        String from = req.query.getOrDefault("version", "");
        List<Object> changed = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        if (meta.get("changes") instanceof List) {
            for (Object o : (List<?>) meta.get("changes")) {
                Map<String, Object> c = DataStore.asMap(o);
                if (!from.isEmpty() && StubServer.compareVersions(Json.str(c, "version"), from) <= 0) continue;
                if (c.get("changedSpines") instanceof List) addSpines(changed, (List<?>) c.get("changedSpines"));
                if (c.get("deletedSpines") instanceof List) addSpines(deleted, (List<?>) c.get("deletedSpines"));
            }
        }
        out.put("changedSpines", changed);
        out.put("deletedSpines", deleted);
        return StubServer.Reply.json(out);
    }

    private static void addSpines(List<Object> to, List<?> spines) {
        for (Object s : spines) {
            // The app reads these arrays with getString(i) and compares them with spine ids.
            String id = s instanceof Map ? Json.str(DataStore.asMap(s), "spineId") : String.valueOf(s);
            if (!id.isEmpty() && !to.contains(id)) to.add(id);
        }
    }

    // ---- reading progress ----

    private synchronized StubServer.Reply saveProgress(StubServer.Request req, String userId) {
        String rest = req.path.substring("/server/user/".length());
        int cut = rest.indexOf("/progress/");
        String pathUser = rest.substring(0, cut);
        String isbn = rest.substring(cut + "/progress/".length());
        if (!pathUser.isEmpty() && !pathUser.equals(userId)) {
            return StubServer.Reply.error("-1", "The access token belongs to another user.");
        }
        progress.computeIfAbsent(userId, k -> new HashMap<>()).put(isbn, req.bodyText());
        return StubServer.Reply.json(Json.obj("message", "Reading progress saved.", "isbn", isbn,
                "bookVersion", req.header("bookVersion")));
    }

    /** The reading progress the user last sent for the book, or null. */
    public synchronized String progress(String userId, String isbn) {
        return progress.getOrDefault(userId, Map.of()).get(isbn);
    }

    // ---- plans ----

    private StubServer.Reply plan(String userId, String planId) throws IOException {
        Path f = data.dataDir().resolve("plans.json");
        if (Files.isRegularFile(f)) {
            for (Object o : Json.parseArray(Files.readString(f))) {
                Map<String, Object> p = DataStore.asMap(o);
                if (!Json.str(p, "id").equals(planId)) continue;
                List<Object> ids = new ArrayList<>();
                Map<String, List<Map<String, Object>>> mine = subscriptionsByBook(userId, "");
                if (p.get("books") instanceof List) {
                    for (Object b : (List<?>) p.get("books")) if (mine.containsKey(String.valueOf(b))) ids.add(String.valueOf(b));
                }
                return StubServer.Reply.json(Json.obj("planId", planId, "title", Json.str(p, "title"), "listOfBooks", ids));
            }
        }
        return StubServer.Reply.error("29", "No study plan has the id " + planId + ".");
    }

    // ---- access codes (licence checks: always refused) ----

    private StubServer.Reply accessCode(StubServer.Request req, String key) {
        Map<String, Object> d = req.json();
        if (Json.str(d, key).trim().isEmpty()) return StubServer.Reply.error("127", "Please enter an access code.");
        return StubServer.Reply.error("33", "This access code is not valid.");
    }

    // ---- covers ----

    private StubServer.Reply cover(String id) throws IOException {
        if (data.book(id) == null) return StubServer.Reply.notFound("cover of " + id);
        Path f = data.bookDir(id).resolve("cover.png");
        if (!Files.isRegularFile(f)) return StubServer.Reply.notFound("cover of " + id);
        return new StubServer.Reply(200, "image/png", Files.readAllBytes(f));
    }
}
