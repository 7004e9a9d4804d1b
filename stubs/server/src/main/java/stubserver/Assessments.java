package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stands in for the app's ajax, quiz and assessment services, at the paths of the app's config.ServerConfig
 * (ajaxBaseUrl, quizServiceBaseUrl, resolveBookUrl, buildAssessmentUrl, buildAttemptUrl):
 * <ul>
 * <li>POST /server/ajax/user/save (token) — merges the JSON object the reader relays into the user's saved
 * data; GET /server/ajax/user/data — that data.</li>
 * <li>POST /server/quiz/attempts/&lt;bookId&gt; (token), body {"jsonData":"[attempt, ...]"} — keeps the quiz
 * attempts, each given an attemptId; reply {"submitTestAttemptsResult":true}. GET — {"attempts":[...]}.</li>
 * <li>POST /server/assessment/&lt;bookId&gt;?version=V and /server/assessment/&lt;bookId&gt;/attempt?attemptId=A
 * (WebView form: accessToken=..&amp;subscriptionId=..) — HTML pages of the user's attempts at the book's quizzes
 * with their scores (and, when one is below full marks, a button that asks the app for the study plan), or of one attempt.</li>
 * <li>GET /server/assessment/&lt;bookId&gt;/psp (token) — the user's personal study plan: for each quiz of the
 * book's quizs.json the user scored below full marks on, a category with the section to read again
 * ({"contents":[{categoryTitle, categoryId, level, sections:[{isbn, sectionId, label}]}]}).</li>
 * </ul>
 */
public class Assessments {
    private final DataStore data;
    /** userId -> the data the reader saved. */
    private final Map<String, Map<String, Object>> saved = new HashMap<>();
    /** userId/bookId -> quiz attempts. */
    private final Map<String, List<Map<String, Object>>> attempts = new HashMap<>();

    public Assessments(DataStore data) {
        this.data = data;
    }

    StubServer.Reply route(StubServer.Request req) throws IOException {
        String p = req.path;
        boolean page = p.startsWith("/server/assessment/");
        if (!page && !p.startsWith("/server/ajax/") && !p.startsWith("/server/quiz/")) return null;
        boolean formPost = page && "POST".equals(req.method);
        Map<String, String> form = formPost ? form(req.bodyText()) : Map.of();
        DataStore.Session s = data.session(formPost ? form.getOrDefault("accessToken", "") : req.header("accessToken"));
        if (s == null) return Accounts.tokenExpired();
        if (p.equals("/server/ajax/user/save") && "POST".equals(req.method)) return save(s.userId, req.json());
        if (p.equals("/server/ajax/user/data") && "GET".equals(req.method)) return StubServer.Reply.json(savedOf(s.userId));
        if (p.startsWith("/server/quiz/attempts/")) {
            String bookId = p.substring("/server/quiz/attempts/".length());
            if ("POST".equals(req.method)) return submit(s.userId, bookId, req.json());
            return StubServer.Reply.json(Json.obj("attempts", attemptsOf(s.userId, bookId)));
        }
        if (page && p.endsWith("/psp") && "GET".equals(req.method)) return psp(s.userId, p.substring("/server/assessment/".length(), p.length() - "/psp".length()));
        if (page && "POST".equals(req.method)) {
            String rest = p.substring("/server/assessment/".length());
            if (rest.endsWith("/attempt")) return attemptPage(s.userId, rest.substring(0, rest.length() - "/attempt".length()), req.query.get("attemptId"));
            return resultsPage(s.userId, rest);
        }
        return null;
    }

    private synchronized Map<String, Object> savedOf(String userId) {
        return saved.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private synchronized StubServer.Reply save(String userId, Map<String, Object> body) {
        savedOf(userId).putAll(body);
        return StubServer.Reply.json(savedOf(userId));
    }

    private synchronized List<Map<String, Object>> attemptsOf(String userId, String bookId) {
        return attempts.computeIfAbsent(userId + "/" + bookId, k -> new ArrayList<>());
    }

    private synchronized StubServer.Reply submit(String userId, String bookId, Map<String, Object> body) {
        if (data.book(bookId) == null) return StubServer.Reply.error("29", "No such book: " + bookId);
        List<Map<String, Object>> list = attemptsOf(userId, bookId);
        for (Object o : Json.parseArray(Json.str(body, "jsonData"))) {
            Map<String, Object> attempt = new LinkedHashMap<>(DataStore.asMap(o));
            attempt.put("attemptId", bookId + "-" + (list.size() + 1));
            list.add(attempt);
        }
        return StubServer.Reply.json(Json.obj("submitTestAttemptsResult", true));
    }

    private StubServer.Reply resultsPage(String userId, String bookId) {
        Map<String, Object> book = data.book(bookId);
        if (book == null) return html("Assessment", "<p>No such book.</p>");
        StringBuilder rows = new StringBuilder();
        boolean missed = false;
        for (Map<String, Object> a : attemptsOf(userId, bookId)) {
            rows.append("<li>").append(esc(Json.str(a, "quizId"))).append(": ").append(esc(Json.str(a, "score")))
                    .append(" / ").append(esc(Json.str(a, "maxScore"))).append("</li>");
            missed |= !Json.str(a, "score").equals(Json.str(a, "maxScore"));
        }
        // the app's web view bridge: action 151 shows the study plan in the reader
        String plan = missed ? "<button onclick=\"webViewInterface.performAction(151, '{}')\">Study plan</button>" : "";
        return html("Assessment results: " + esc(Json.str(book, "title")),
                rows.length() == 0 ? "<p>No attempts yet.</p>" : "<ul>" + rows + "</ul>" + plan);
    }

    private StubServer.Reply attemptPage(String userId, String bookId, String attemptId) {
        for (Map<String, Object> a : attemptsOf(userId, bookId)) {
            if (Json.str(a, "attemptId").equals(attemptId)) {
                return html("Attempt " + esc(attemptId), "<p>" + esc(Json.str(a, "quizId")) + ": "
                        + esc(Json.str(a, "score")) + " / " + esc(Json.str(a, "maxScore")) + "</p>");
            }
        }
        return html("Attempt " + esc(String.valueOf(attemptId)), "<p>No such attempt.</p>");
    }

    private StubServer.Reply psp(String userId, String bookId) throws IOException {
        Map<String, Object> book = data.book(bookId);
        if (book == null) return StubServer.Reply.error("29", "No such book: " + bookId);
        Map<String, Map<String, Object>> missed = new LinkedHashMap<>();
        for (Map<String, Object> a : attemptsOf(userId, bookId)) {
            if (Json.str(a, "score").equals(Json.str(a, "maxScore"))) missed.remove(Json.str(a, "quizId"));
            else missed.put(Json.str(a, "quizId"), a);
        }
        List<Object> contents = new ArrayList<>();
        Path content = data.bookDir(bookId).resolve("content");
        try (Stream<Path> files = Files.walk(content)) {
            Path quizzes = files.filter(f -> f.getFileName().toString().equals("quizs.json")).findFirst().orElse(null);
            for (Object o : quizzes == null ? List.of() : Json.parseArray(Files.readString(quizzes))) {
                Map<String, Object> q = DataStore.asMap(o);
                if (!missed.containsKey(Json.str(q, "id"))) continue;
                Path chapter = quizzes.resolveSibling(Json.str(q, "url").replaceAll("#.*", ""));
                Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(Files.isRegularFile(chapter) ? Files.readString(chapter) : "");
                contents.add(Json.obj("categoryTitle", Json.str(q, "title"), "categoryId", Json.str(q, "id"), "level", 0L,
                        "sections", List.of(Json.obj("isbn", Json.str(book, "isbn"), "sectionId", Json.str(q, "spineId"),
                                "label", title.find() ? title.group(1) : Json.str(q, "spineId")))));
            }
        }
        return StubServer.Reply.json(Json.obj("contents", contents));
    }

    private static StubServer.Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new StubServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String part : body.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
