package stubserver;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The single-sign-on calls of the app's deep links (its sso.SsoLoginTask, SsoRequestTask and
 * SsoRefreshTask): POST {service}/sso/login signs a link's user in with a live access token or a
 * one-time pass code; GET {service}/sso/book/&lt;code&gt; (token) gives the book and spine a page link's
 * code was issued for (a page code may be opened again); GET {service}/sso/invite/&lt;groupCode&gt; (token) gives the group of an invite
 * (Groups), its book and whether the user holds a live subscription to it. POST {service}/sso/code
 * (token, optional {book, spine}) is the portal's part: it issues the one-time code a link carries.
 * Codes are kept in memory; a sign-in code works once.
 */
public class Sso {
    private final DataStore data;
    private final Accounts accounts;
    /** one-time code -> what it was issued for: userId, and book and spine for a page link. */
    private final Map<String, Map<String, Object>> codes = new HashMap<>();
    private final Groups groups;
    private final SecureRandom random = new SecureRandom();

    public Sso(DataStore data, Accounts accounts, Groups groups) {
        this.data = data;
        this.accounts = accounts;
        this.groups = groups;
    }

    StubServer.Reply route(StubServer.Request req) {
        String p = req.path;
        if (!p.startsWith("/sso/")) return null;
        if (p.equals("/sso/login") && "POST".equals(req.method)) return login(req, req.json());
        DataStore.Session s = Accounts.session(data, req);
        if (s == null) return Accounts.tokenExpired();
        if (p.equals("/sso/code") && "POST".equals(req.method)) {
            Map<String, Object> grant = new LinkedHashMap<>(req.json());
            grant.put("userId", s.userId);
            return StubServer.Reply.json(Json.obj("oneTimePassCode", issue(grant), "userId", s.userId));
        }
        if (p.startsWith("/sso/book/")) return book(peek(p.substring("/sso/book/".length())));
        if (p.startsWith("/sso/invite/")) return invite(s.userId, p.substring("/sso/invite/".length()));
        return null;
    }

    private synchronized String issue(Map<String, Object> grant) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        codes.put(code, grant);
        return code;
    }

    private synchronized Map<String, Object> peek(String code) {
        return codes.get(code);
    }

    private synchronized Map<String, Object> take(String code) {
        return codes.remove(code);
    }

    /** The link's user, proven by one of their live tokens or a one-time code issued for them. */
    private StubServer.Reply login(StubServer.Request req, Map<String, Object> d) {
        String userId = Json.str(d, "userId");
        Map<String, Object> user = data.findUser(userId);
        DataStore.Session s = data.session(Json.str(d, "accessToken"));
        Map<String, Object> grant = d.containsKey("oneTimePassCode") ? take(Json.str(d, "oneTimePassCode")) : null;
        boolean proven = (s != null && s.userId.equals(userId)) || (grant != null && userId.equals(Json.str(grant, "userId")));
        if (user == null || !proven) {
            return StubServer.Reply.error("1", "This sign-in link is not valid or has been used.");
        }
        return StubServer.Reply.json(accounts.signIn(req, user));
    }

    private StubServer.Reply book(Map<String, Object> grant) {
        if (grant == null || Json.str(grant, "book").isEmpty()) {
            return StubServer.Reply.error("34", "This link is not valid.");
        }
        return StubServer.Reply.json(Json.obj("book", Json.str(grant, "book"), "spine", Json.str(grant, "spine")));
    }

    private StubServer.Reply invite(String userId, String groupCode) {
        Map<String, Object> g = groups.withCode(groupCode);
        if (g != null) {
            String bookId = Json.str(g, "bookId");
            boolean held = false;
            for (Map<String, Object> sub : data.subscriptionsOf(userId)) {
                held |= Json.str(sub, "bookId").equals(bookId)
                        && DataStore.parseDataDate(Json.str(sub, "expiry")) > System.currentTimeMillis();
            }
            return StubServer.Reply.json(Json.obj("bookId", bookId, "groupId", Json.str(g, "id"), "hasSubscription", held));
        }
        return StubServer.Reply.error("33", "This invitation is not valid.");
    }
}
