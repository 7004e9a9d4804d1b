package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the app's download and reader paths call (notes/server.md §1.3-1.5), at the paths of the app's
 * config.ServerConfig and the book fields this server sends:
 * <ul>
 * <li>GET|HEAD /server/content/&lt;userId&gt;/&lt;sig&gt;/&lt;bookId&gt;/&lt;file&gt; — the book's files. The
 * path prefix is the user's download capability (sig = HMAC of userId/bookId; the app's DownloadManager,
 * MediaProxy and TOC fetch send no token), checked against a live subscription. &lt;isbn&gt;.epub = the
 * encrypted archive (download_url), &lt;isbn&gt;.db and &lt;isbn&gt;_fxl.db = the search database, any other
 * path = a packaged entry or a file of books/&lt;id&gt;/online/ (opcr_url: enrichment assets, streamed
 * media). Range (bytes=a-b, a-, -n), Content-Length, ETag.</li>
 * <li>POST /server/book/&lt;id&gt;/sync (token) — the first sync of a download (and later syncs): the
 * annotations, bookmarks and settings the app sends are kept per user and book; the reply carries
 * lastSyncTime and what changed since the app's lastSyncTime: annotations (with other readers' ones whose groups
 * include one of the user's groups), bookmarks, deletedAnnotations,
 * deletedBookmarks, settings.</li>
 * <li>GET /server/screenshot?url=… — a plain JPEG picture of a web page (its title) for the web-link preview.</li>
 * <li>POST /server/upload/&lt;bookId&gt; (token, multipart) — an annotation's attachment (voice note or file);
 * GET /server/attachment/&lt;key&gt; — the file again, at the downloadUrl the next sync carries.</li>
 * <li>POST /lrs/public/data/xAPI/statements (Basic auth = server.json lrsKey:lrsSecret,
 * X-Experience-API-Version 1.0.x) — xAPI statements, kept; reply = their ids. GET lists them.</li>
 * </ul>
 */
public class Reading {
    private final DataStore data;
    private final Packager packager;
    private final Groups groups;

    /** userId/bookId -> annotation id -> annotation (with the server's "serverTime"). */
    private final Map<String, Map<String, Map<String, Object>>> annotations = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> bookmarks = new HashMap<>();
    /** userId/bookId -> deleted annotation / bookmark id -> server time of the deletion. */
    private final Map<String, Map<String, Long>> deletedAnnotations = new HashMap<>();
    private final Map<String, Map<String, Long>> deletedBookmarks = new HashMap<>();
    private final Map<String, Map<String, Object>> settings = new HashMap<>();
    private final List<Map<String, Object>> statements = new ArrayList<>();
    /** Uploaded attachment files by their address key. */
    private final Map<String, byte[]> attachments = new HashMap<>();
    private long clock;

    public Reading(DataStore data, Groups groups) {
        this.data = data;
        this.groups = groups;
        this.packager = new Packager(data);
    }

    /** The xAPI statements received so far (copies). */
    public synchronized List<Map<String, Object>> statements() {
        return new ArrayList<>(statements);
    }

    /** The annotations (or, with bookmarks true, the bookmarks) kept for a user's book (copies). */
    public synchronized List<Map<String, Object>> synced(String userId, String bookId, boolean bookmarks) {
        Map<String, Map<String, Object>> m = (bookmarks ? this.bookmarks : annotations).get(userId + "/" + bookId);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    StubServer.Reply route(StubServer.Request req) throws IOException {
        String p = req.path;
        if (p.startsWith("/server/content/") && ("GET".equals(req.method) || "HEAD".equals(req.method))) return content(req);
        if (p.startsWith("/server/book/") && p.endsWith("/sync")) {
            if (!"POST".equals(req.method)) return null;
            DataStore.Session s = Accounts.session(data, req);
            if (s == null) return Accounts.tokenExpired();
            return sync(req, s.userId, p.substring("/server/book/".length(), p.length() - "/sync".length()));
        }
        if (p.equals("/lrs/public/data/xAPI/statements")) return lrs(req);
        if (p.equals("/server/screenshot") && "GET".equals(req.method)) return screenshot(req.query.getOrDefault("url", ""));
        if (p.startsWith("/server/upload/") && "POST".equals(req.method)) {
            DataStore.Session s = Accounts.session(data, req);
            if (s == null) return Accounts.tokenExpired();
            return upload(req, s.userId, p.substring("/server/upload/".length()));
        }
        if (p.startsWith("/server/attachment/") && "GET".equals(req.method)) {
            byte[] file = attachments.get(p.substring("/server/attachment/".length()));
            return file == null ? StubServer.Reply.notFound(p) : ranged(req, file, "application/octet-stream");
        }
        return null;
    }

    // ---- web-link preview ----

    /**
     * A plain picture of a web page for the web-link preview, in the report shape the app reads
     * (lighthouseResult.audits["final-screenshot"].details.data, a JPEG data URI): the page is fetched and
     * its title (or, without one, its address) drawn on a white card. error 29 when the page can't be had.
     */
    private static StubServer.Reply screenshot(String url) {
        String title;
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            String page;
            try (java.io.InputStream in = c.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)<title>(.*?)</title>").matcher(page);
            title = m.find() ? m.group(1).trim() : url;
        } catch (IOException | IllegalArgumentException e) {
            return StubServer.Reply.error("29", "The page could not be loaded: " + e.getMessage());
        }
        java.awt.image.BufferedImage card = new java.awt.image.BufferedImage(320, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = card.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 320, 180);
        g.setColor(java.awt.Color.DARK_GRAY);
        g.drawString(title, 12, 90);
        g.dispose();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(card, "jpeg", jpeg);
        } catch (IOException e) {
            return StubServer.Reply.error("32", "The preview could not be drawn.");
        }
        String data = "data:image/jpeg;base64," + java.util.Base64.getUrlEncoder().encodeToString(jpeg.toByteArray());
        return StubServer.Reply.json(Json.obj("lighthouseResult", Json.obj("audits", Json.obj("final-screenshot",
                Json.obj("details", Json.obj("data", data))))));
    }

    // ---- attachment upload ----

    /**
     * Multipart POST (UploadService): parts filename (the file), annotationId, fileId (a file annotation's
     * file; none for a voice note); header bookVersion. Refused with 120 for a revoked book and 119 when
     * bookVersion is older than the book's. The file is kept under an unguessable address that becomes the
     * synced annotation's downloadUrl (voice) or its file's downloadUrl, so a later sync hands it on.
     */
    private synchronized StubServer.Reply upload(StubServer.Request req, String userId, String bookId) {
        Map<String, Object> meta = data.book(bookId);
        if (meta == null || !onShelf(userId, bookId)) return StubServer.Reply.error("34", "This book is not on your bookshelf.");
        if (Boolean.TRUE.equals(meta.get("revoked"))) return StubServer.Reply.error("120", "This book has been withdrawn by the publisher.");
        String version = req.header("bookVersion");
        if (!version.isEmpty() && StubServer.compareVersions(version, Json.str(meta, "version")) < 0) {
            return StubServer.Reply.error("119", "This book has been updated; update it before uploading.");
        }
        Map<String, byte[]> parts = multipart(req);
        String annotationId = new String(parts.getOrDefault("annotationId", new byte[0]), StandardCharsets.UTF_8);
        String fileId = new String(parts.getOrDefault("fileId", new byte[0]), StandardCharsets.UTF_8);
        if (!parts.containsKey("filename") || annotationId.isEmpty()) return StubServer.Reply.error("29", "A file and its annotationId are required.");
        String key = UUID.randomUUID().toString();
        attachments.put(key, parts.get("filename"));
        String url = req.baseUrl() + "/server/attachment/" + key;
        Map<String, Object> a = annotations.computeIfAbsent(userId + "/" + bookId, k -> new LinkedHashMap<>()).get(annotationId);
        if (a != null) {
            if (fileId.isEmpty()) {
                a.put("downloadUrl", url);
            } else if (a.get("files") instanceof List) {
                for (Object f : (List<?>) a.get("files")) {
                    if (f instanceof Map && Json.str(DataStore.asMap(f), "id").equals(fileId)) DataStore.asMap(f).put("downloadUrl", url);
                }
            }
            clock = Math.max(clock + 1, System.currentTimeMillis());
            a.put("serverTime", clock);
        }
        return StubServer.Reply.json(Json.obj("message", "uploaded", "annotationId", annotationId, "downloadUrl", url));
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(StubServer.Request req) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = req.header("Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        int at = body.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            int next = body.indexOf(boundary, start);
            if (next < 0 || body.startsWith("--", start)) break;
            String part = body.substring(start, next);
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(0, head)));
            if (head >= 0 && name.find()) {
                String content = part.substring(head + 4, part.length() - 2);
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
            at = next;
        }
        return parts;
    }

    // ---- book delivery keys (bookshelf and book detail) ----

    /**
     * The keys that let the app download and open a book it holds: download_url (…/&lt;isbn&gt;.epub),
     * src_url and opcr_url (the content root), package_doc_path, encryptionKey, isSearchDBEncrypted
     * (false: the search DB is plain SQLite), isEnrichmentSecured (false), groups (the user's private group). Empty when the book has no content.
     */
    Map<String, Object> deliveryKeys(StubServer.Request req, String userId, String bookId) throws IOException {
        Map<String, Object> k = new LinkedHashMap<>();
        Packager.Packed p = packager.get(bookId);
        if (p == null) return k;
        String root = req.baseUrl() + "/server/content/" + userId + "/" + packager.sign(userId + "/" + bookId) + "/" + bookId;
        k.put("download_url", root + "/" + isbn(bookId) + ".epub");
        k.put("src_url", root);
        k.put("opcr_url", root + "/");
        k.put("package_doc_path", p.packageDocPath);
        k.put("encryptionKey", packager.encryptionKey(bookId));
        k.put("isSearchDBEncrypted", false);
        k.put("isEnrichmentSecured", false);
        // the reader's own private group of the book, the one a new annotation belongs to
        k.put("groups", List.of(Json.obj("id", "private-" + userId + "-" + bookId, "title", "Private", "groupType", "private",
                "owners", List.of(Json.obj("id", userId, "name", Json.str(data.findUser(userId), "name"))), "totalSubscribers", 1)));
        return k;
    }

    private String isbn(String bookId) {
        String isbn = Json.str(data.book(bookId), "isbn");
        return isbn.isEmpty() ? bookId : isbn;
    }

    // ---- content ----

    private StubServer.Reply content(StubServer.Request req) throws IOException {
        String[] parts = req.path.substring("/server/content/".length()).split("/", 4);
        if (parts.length < 4) return forbidden("Incomplete content address.");
        String userId = parts[0], sig = parts[1], bookId = parts[2], file = parts[3];
        if (!MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8),
                packager.sign(userId + "/" + bookId).getBytes(StandardCharsets.UTF_8))) {
            return forbidden("This download address is not valid.");
        }
        Map<String, Object> meta = data.book(bookId);
        if (meta == null) return StubServer.Reply.notFound("book " + bookId);
        if (Boolean.TRUE.equals(meta.get("revoked"))) return forbidden("This book has been withdrawn by the publisher.");
        if (!hasLiveSubscription(userId, bookId)) return forbidden("You no longer have access to this book.");
        Packager.Packed p = packager.get(bookId);
        if (p == null) return StubServer.Reply.notFound("content of " + bookId);
        String isbn = isbn(bookId);
        byte[] bytes;
        String type;
        if (file.equals(isbn + ".epub")) {
            bytes = p.archive;
            type = "application/epub+zip";
        } else if (file.equals(isbn + ".db") || file.equals(isbn + "_fxl.db")) {
            bytes = p.searchDb;
            type = "application/vnd.sqlite3";
        } else if (p.entries.containsKey(file)) {
            bytes = p.entries.get(file);
            type = mimeType(file);
        } else {
            Path online = data.bookDir(bookId).resolve("online").normalize();
            Path f = online.resolve(file).normalize();
            if (!f.startsWith(online) || !Files.isRegularFile(f)) return StubServer.Reply.notFound(file + " of " + bookId);
            bytes = Files.readAllBytes(f);
            type = mimeType(file);
        }
        return ranged(req, bytes, type);
    }

    private boolean hasLiveSubscription(String userId, String bookId) {
        long now = System.currentTimeMillis();
        for (Map<String, Object> s : data.subscriptionsOf(userId)) {
            if (Json.str(s, "bookId").equals(bookId) && DataStore.parseDataDate(Json.str(s, "expiry")) > now) return true;
        }
        return false;
    }

    private static StubServer.Reply forbidden(String message) {
        return new StubServer.Reply(403, "application/json; charset=utf-8",
                Json.write(Json.obj("error", "33", "message", message)).getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with the whole body, or 206 / 416 for a Range request; ETag and Accept-Ranges always. */
    static StubServer.Reply ranged(StubServer.Request req, byte[] bytes, String type) {
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "-" + bytes.length + "\"";
        String range = req.header("Range").trim();
        StubServer.Reply r;
        if (range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            long len = bytes.length, start, end;
            try {
                if (dash == 0) {
                    long n = Long.parseLong(spec.substring(1));
                    start = Math.max(0, len - n);
                    end = len - 1;
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    end = dash == spec.length() - 1 ? len - 1 : Math.min(len - 1, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                start = -1;
                end = -1;
            }
            if (start < 0 || start >= len || end < start) {
                r = new StubServer.Reply(416, type, new byte[0]);
                r.headers.put("Content-Range", "bytes */" + len);
            } else {
                byte[] part = java.util.Arrays.copyOfRange(bytes, (int) start, (int) end + 1);
                r = new StubServer.Reply(206, type, part);
                r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
        } else {
            r = new StubServer.Reply(200, type, bytes);
        }
        r.headers.put("Accept-Ranges", "bytes");
        r.headers.put("ETag", etag);
        return r;
    }

    private static String mimeType(String file) {
        String f = file.toLowerCase();
        if (f.endsWith(".xhtml")) return "application/xhtml+xml";
        if (f.endsWith(".html") || f.endsWith(".htm")) return "text/html; charset=utf-8";
        if (f.endsWith(".css")) return "text/css";
        if (f.endsWith(".json")) return "application/json; charset=utf-8";
        if (f.endsWith(".opf")) return "application/oebps-package+xml";
        if (f.endsWith(".xml")) return "application/xml";
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".svg")) return "image/svg+xml";
        if (f.endsWith(".wav")) return "audio/wav";
        if (f.endsWith(".mp3")) return "audio/mpeg";
        if (f.endsWith(".mp4")) return "video/mp4";
        if (f.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    // ---- sync ----

    /**
     * Request (DownloadManagerProxy.buildSyncPayload, SyncManager): {lastSyncTime, syncFilter, annotations?,
     * deletedAnnotations?, existingAnnotations?, bookmarks?, deletedBookmarks?, settings?}, or the same as a
     * JSON string under "syncData". lastSyncTime is this server's clock as text ("0" or unknown = everything).
     */
    private synchronized StubServer.Reply sync(StubServer.Request req, String userId, String bookId) {
        if (data.book(bookId) == null || !onShelf(userId, bookId)) {
            return StubServer.Reply.error("34", "This book is not on your bookshelf.");
        }
        if (Boolean.TRUE.equals(data.book(bookId).get("revoked"))) {
            return StubServer.Reply.error("120", "This book has been withdrawn by the publisher.");
        }
        Map<String, Object> d = req.json();
        if (d.get("syncData") instanceof String) d = Json.parseObject((String) d.get("syncData"));
        long since;
        try {
            since = Long.parseLong(Json.str(d, "lastSyncTime").trim());
        } catch (NumberFormatException e) {
            since = 0;
        }
        String key = userId + "/" + bookId;
        clock = Math.max(clock + 1, System.currentTimeMillis());
        long now = clock;
        Map<String, Map<String, Object>> ann = annotations.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Map<String, Map<String, Object>> bms = bookmarks.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Map<String, Long> delAnn = deletedAnnotations.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Map<String, Long> delBm = deletedBookmarks.computeIfAbsent(key, k -> new LinkedHashMap<>());
        store(d.get("annotations"), ann, delAnn, now, "deleted", userId);
        if (d.get("bookmarks") instanceof List && !d.containsKey("deletedBookmarks")) {
            // sent online, the bookmarks are the whole list: the ones left out were removed
            List<String> listed = new ArrayList<>();
            for (Object o : (List<?>) d.get("bookmarks")) if (o instanceof Map) listed.add(Json.str(DataStore.asMap(o), "id"));
            List<String> gone = new ArrayList<>(bms.keySet());
            gone.removeAll(listed);
            remove(gone, bms, delBm, now);
        }
        store(d.get("bookmarks"), bms, delBm, now, "isDeleted", userId);
        remove(d.get("deletedAnnotations"), ann, delAnn, now);
        remove(d.get("deletedBookmarks"), bms, delBm, now);
        if (d.get("settings") instanceof Map) settings.put(key, new LinkedHashMap<>(DataStore.asMap(d.get("settings"))));

        List<Object> filter = d.get("syncFilter") instanceof List ? Json.parseArray(Json.write(d.get("syncFilter"))) : List.of();
        boolean all = filter.isEmpty();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("lastSyncTime", String.valueOf(now));
        // the annotations this request sent come back too, as kept (clean), so the app marks them synced
        List<Object> sentBack = all || filter.contains("annotations") ? changed(ann, since) : new ArrayList<>();
        if (all || filter.contains("annotations")) sentBack.addAll(sharedWith(userId, bookId, since)); // shared with the user's groups
        out.put("annotations", sentBack);
        // the app takes the bookmarks of a reply as the book's whole list (SyncManager -> setBookmarks)
        out.put("bookmarks", all || filter.contains("bookmarks") ? changed(bms, -1) : new ArrayList<>());
        out.put("deletedAnnotations", deletedSince(delAnn, since));
        out.put("deletedBookmarks", deletedSince(delBm, since));
        if ((all || filter.contains("settings")) && settings.containsKey(key)) out.put("settings", settings.get(key));
        return StubServer.Reply.json(out);
    }

    /** Other readers' annotations of the book stored after since that name one of this user's groups. */
    private List<Object> sharedWith(String userId, String bookId, long since) {
        List<String> mine = new ArrayList<>();
        for (Object g : groups.groupsOf(bookId, userId, false)) mine.add(Json.str(DataStore.asMap(g), "id"));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : annotations.entrySet()) {
            if (!e.getKey().endsWith("/" + bookId) || e.getKey().equals(userId + "/" + bookId)) continue;
            for (Object a : changed(e.getValue(), since)) {
                Object in = DataStore.asMap(a).get("groups");
                if (in instanceof List && ((List<?>) in).stream().anyMatch(mine::contains)) out.add(a);
            }
        }
        return out;
    }

    private boolean onShelf(String userId, String bookId) {
        for (Map<String, Object> s : data.subscriptionsOf(userId)) if (Json.str(s, "bookId").equals(bookId)) return true;
        return false;
    }

    private static void store(Object sent, Map<String, Map<String, Object>> into, Map<String, Long> deleted, long now,
                              String deletedFlag, String userId) {
        if (!(sent instanceof List)) return;
        for (Object o : (List<?>) sent) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> a = new LinkedHashMap<>(DataStore.asMap(o));
            String id = Json.str(a, "id");
            if (id.isEmpty()) continue;
            String flag = Json.str(a, deletedFlag);
            if (flag.equals("true") || flag.equals("1")) {
                into.remove(id);
                deleted.put(id, now);
                continue;
            }
            a.put("isDirty", false);
            a.putIfAbsent("userId", userId);
            a.put("serverTime", now);
            into.put(id, a);
            deleted.remove(id);
        }
    }

    private static void remove(Object ids, Map<String, Map<String, Object>> from, Map<String, Long> deleted, long now) {
        if (!(ids instanceof List)) return;
        for (Object o : (List<?>) ids) {
            String id = o instanceof Map ? Json.str(DataStore.asMap(o), "id") : String.valueOf(o);
            if (from.remove(id) != null || !deleted.containsKey(id)) deleted.put(id, now);
        }
    }

    /** Items stored after since. */
    private static List<Object> changed(Map<String, Map<String, Object>> items, long since) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : items.values()) {
            long t = (long) Double.parseDouble(Json.str(a, "serverTime"));
            if (t > since) {
                Map<String, Object> c = new LinkedHashMap<>(a);
                c.remove("serverTime");
                out.add(c);
            }
        }
        return out;
    }

    private static List<Object> deletedSince(Map<String, Long> deleted, long since) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : deleted.entrySet()) if (e.getValue() > since) out.add(e.getKey());
        return out;
    }

    // ---- xAPI (LRS) ----

    private StubServer.Reply lrs(StubServer.Request req) {
        String key = data.config("lrsKey").isEmpty() ? "YOUR_LRS_KEY" : data.config("lrsKey");
        String secret = data.config("lrsSecret").isEmpty() ? "YOUR_LRS_SECRET" : data.config("lrsSecret");
        String expected = "Basic " + java.util.Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(req.header("Authorization").trim())) return lrsError(401, "Unknown LRS credentials.");
        if (!req.header("X-Experience-API-Version").startsWith("1.0")) {
            return lrsError(400, "X-Experience-API-Version 1.0.x is required.");
        }
        if ("GET".equals(req.method)) {
            synchronized (this) {
                return StubServer.Reply.json(Json.obj("statements", new ArrayList<Object>(statements), "more", ""));
            }
        }
        if (!"POST".equals(req.method)) return lrsError(405, "Statements are sent with POST.");
        Object body;
        try {
            body = Json.parse(req.bodyText());
        } catch (IllegalArgumentException e) {
            return lrsError(400, "The statement is not JSON: " + e.getMessage());
        }
        List<Object> list = body instanceof List ? Json.parseArray(req.bodyText()) : List.of(body);
        List<Map<String, Object>> accepted = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof Map)) return lrsError(400, "A statement must be a JSON object.");
            Map<String, Object> s = new LinkedHashMap<>(DataStore.asMap(o));
            for (String required : new String[] {"actor", "verb", "object"}) {
                if (!(s.get(required) instanceof Map)) return lrsError(400, "A statement needs \"" + required + "\".");
            }
            if (Json.str(s, "id").isEmpty()) s.put("id", UUID.randomUUID().toString());
            s.put("stored", java.time.Instant.now().toString());
            s.putIfAbsent("timestamp", s.get("stored"));
            accepted.add(s);
        }
        List<Object> ids = new ArrayList<>();
        synchronized (this) {
            for (Map<String, Object> s : accepted) {
                statements.add(s);
                ids.add(s.get("id"));
            }
        }
        return StubServer.Reply.json(ids);
    }

    private static StubServer.Reply lrsError(int status, String message) {
        return new StubServer.Reply(status, "application/json; charset=utf-8",
                Json.write(Json.obj("error", true, "message", message)).getBytes(StandardCharsets.UTF_8));
    }
}
