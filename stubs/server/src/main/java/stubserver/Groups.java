/*
 * Groups live in one in-memory list, loaded from groups.json when the server starts. `route`
 * resolves the session and the caller's user record first, then, inside `synchronized (this)`,
 * matches the path and method. Reads and changes therefore never overlap, and every later request
 * sees earlier changes. For most actions, an id that matches no group gives error 60; a plain GET
 * of an unknown id gives error 6. `join` and invites compare group codes and e-mails ignoring
 * case.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The group calls of the app's web service, at the paths of the app's config.ServerConfig: a
 * book's groups are read from data/groups.json at start (id, bookId, title, groupCode, owners and
 * subscribers as user ids, invites as {email, rejected}) and changed in memory, so what one user
 * does the others see. GET|POST /server/groups?bookId= (the user's groups / create),
 * GET /server/groups/invites?bookId=, POST /server/groups/join?bookId=&amp;code=,
 * GET|PUT|DELETE /server/groups/&lt;id&gt;, POST /server/groups/&lt;id&gt;/invite {accept},
 * POST /server/groups/&lt;id&gt;/invites {userEmails}, POST /server/groups/&lt;id&gt;/leave.
 * Errors: 6 no such group, 7 not a member, 53 no open invite, 55 already in the group, 56 no group
 * with that code, 58 no subscription to the book, 60 group gone, 61 no user with that e-mail,
 * 138 not allowed (not the owner, the owner leaving, a blank title).
 */
public class Groups {
    private final DataStore data;
    private final List<Map<String, Object>> groups = new ArrayList<>();
    private int nextNumber = 2001;

    public Groups(DataStore data) throws IOException {
        this.data = data;
        Path file = data.dataDir().resolve("groups.json");
        if (Files.isRegularFile(file)) {
            for (Object o : Json.parseArray(Files.readString(file, StandardCharsets.UTF_8))) {
                Map<String, Object> g = DataStore.asMap(o);
                groups.add(g);
                String id = Json.str(g, "id");
                if (id.matches("g-\\d+")) nextNumber = Math.max(nextNumber, Integer.parseInt(id.substring(2)) + 1);
            }
        }
    }

    StubServer.Reply route(StubServer.Request req) {
        String p = req.path;
        if (!p.equals("/server/groups") && !p.startsWith("/server/groups/")) return null;
        DataStore.Session s = Accounts.session(data, req);
        if (s == null) return Accounts.tokenExpired();
        Map<String, Object> user = data.findUser(s.userId);
        String bookId = req.query.getOrDefault("bookId", "");
        synchronized (this) {
            if (p.equals("/server/groups") && "GET".equals(req.method)) return StubServer.Reply.json(groupsOf(bookId, s.userId, false));
            if (p.equals("/server/groups") && "POST".equals(req.method)) return create(bookId, user, req.json());
            if (p.equals("/server/groups/invites") && "GET".equals(req.method)) return StubServer.Reply.json(groupsOf(bookId, Json.str(user, "email"), true));
            if (p.equals("/server/groups/join") && "POST".equals(req.method)) return join(bookId, req.query.getOrDefault("code", ""), user);
            String[] parts = p.substring("/server/groups/".length()).split("/");
            Map<String, Object> g = find(parts[0]);
            if (g == null) return StubServer.Reply.error(parts.length == 1 && "GET".equals(req.method) ? "6" : "60", "There is no such group.");
            String action = parts.length > 1 ? parts[1] : "";
            if (action.isEmpty() && "GET".equals(req.method)) {
                return has(g, "owners", s.userId) || has(g, "subscribers", s.userId) ? StubServer.Reply.json(view(g, true))
                        : StubServer.Reply.error("7", "You are not a member of this group.");
            }
            if (action.equals("invite") && "POST".equals(req.method)) return answer(g, user, !Boolean.FALSE.equals(req.json().get("accept")));
            if (action.equals("leave") && "POST".equals(req.method)) return leave(g, s.userId);
            if (!has(g, "owners", s.userId)) return StubServer.Reply.error("138", "Only the group's owner may do this.");
            if (action.isEmpty() && "DELETE".equals(req.method)) {
                groups.remove(g);
                return StubServer.Reply.json(Json.obj("status", true));
            }
            if (action.isEmpty() && "PUT".equals(req.method)) return update(g, s.userId, req.json());
            if (action.equals("invites") && "POST".equals(req.method)) return invite(g, req.json());
        }
        return null;
    }

    /** The user's groups of a book (owner or subscriber), or with invites=true the groups inviting this e-mail. */
    synchronized List<Object> groupsOf(String bookId, String who, boolean invites) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : groups) {
            if (!Json.str(g, "bookId").equals(bookId)) continue;
            boolean in = invites ? openInvite(g, who) != null : has(g, "owners", who) || has(g, "subscribers", who);
            if (in) out.add(view(g, false));
        }
        return out;
    }

    private StubServer.Reply create(String bookId, Map<String, Object> user, Map<String, Object> body) {
        String title = Json.str(body, "title").trim();
        if (title.isEmpty()) return StubServer.Reply.error("138", "A group needs a name.");
        if (!subscribed(Json.str(user, "id"), bookId)) return StubServer.Reply.error("58", "You hold no subscription to this book.");
        String id = "g-" + nextNumber++;
        String letters = title.toUpperCase().replaceAll("[^A-Z]", "");
        Map<String, Object> g = Json.obj("id", id, "bookId", bookId, "title", title,
                "groupCode", letters.substring(0, Math.min(6, letters.length())) + "-" + id.substring(2),
                "owners", new ArrayList<>(List.of(Json.str(user, "id"))), "subscribers", new ArrayList<>(),
                "invites", new ArrayList<>(), "lastModifiedTime", Json.str(body, "lastModifiedTime"));
        groups.add(g);
        return StubServer.Reply.json(view(g, false));
    }

    /** The group with that code (an invite link's), or null. */
    synchronized Map<String, Object> withCode(String code) {
        for (Map<String, Object> g : groups) {
            if (Json.str(g, "groupCode").equalsIgnoreCase(code)) return g;
        }
        return null;
    }

    private StubServer.Reply join(String bookId, String code, Map<String, Object> user) {
        String userId = Json.str(user, "id");
        for (Map<String, Object> g : groups) {
            if (!Json.str(g, "bookId").equals(bookId) || !Json.str(g, "groupCode").equalsIgnoreCase(code)) continue;
            if (has(g, "owners", userId) || has(g, "subscribers", userId)) return StubServer.Reply.error("55", "You are already in this group.");
            if (!subscribed(userId, bookId)) return StubServer.Reply.error("58", "You hold no subscription to this book.");
            list(g, "subscribers").add(userId);
            list(g, "invites").remove(openInvite(g, Json.str(user, "email")));
            return StubServer.Reply.json(view(g, false));
        }
        return StubServer.Reply.error("56", "There is no group with this code.");
    }

    private StubServer.Reply answer(Map<String, Object> g, Map<String, Object> user, boolean accept) {
        Map<String, Object> invite = openInvite(g, Json.str(user, "email"));
        if (invite == null) return StubServer.Reply.error("53", "There is no open invite to this group.");
        if (!accept) {
            invite.put("rejected", true);
            return StubServer.Reply.json(Json.obj("status", true));
        }
        if (!subscribed(Json.str(user, "id"), Json.str(g, "bookId"))) return StubServer.Reply.error("58", "You hold no subscription to this book.");
        list(g, "invites").remove(invite);
        list(g, "subscribers").add(Json.str(user, "id"));
        return StubServer.Reply.json(view(g, false));
    }

    private StubServer.Reply leave(Map<String, Object> g, String userId) {
        if (has(g, "owners", userId)) return StubServer.Reply.error("138", "The owner cannot leave the group; delete it instead.");
        if (!list(g, "subscribers").remove(userId)) return StubServer.Reply.error("7", "You are not a member of this group.");
        return StubServer.Reply.json(Json.obj("status", true));
    }

    /** Renames the group and drops the members (ids) and invites (e-mails) the owner removed. */
    private StubServer.Reply update(Map<String, Object> g, String ownerId, Map<String, Object> body) {
        String title = Json.str(body, "title").trim();
        if (title.isEmpty()) return StubServer.Reply.error("138", "A group needs a name.");
        g.put("title", title);
        g.put("lastModifiedTime", Json.str(body, "lastModifiedTime"));
        if (body.get("deletedUsers") instanceof List) {
            for (Object id : (List<?>) body.get("deletedUsers")) {
                list(g, "subscribers").remove(String.valueOf(id));
                if (!ownerId.equals(id)) list(g, "owners").remove(String.valueOf(id));
            }
        }
        if (body.get("deletedInvites") instanceof List) {
            List<?> emails = (List<?>) body.get("deletedInvites");
            list(g, "invites").removeIf(i -> emails.stream().anyMatch(e -> String.valueOf(e).equalsIgnoreCase(Json.str(DataStore.asMap(i), "email"))));
        }
        return StubServer.Reply.json(view(g, true));
    }

    /** Invites each e-mail (a user of this server), or invites again one that was invited before. */
    private StubServer.Reply invite(Map<String, Object> g, Map<String, Object> body) {
        List<String> emails = new ArrayList<>();
        if (body.get("userEmails") instanceof List) {
            for (Object e : (List<?>) body.get("userEmails")) emails.add(String.valueOf(e).trim());
        }
        for (String email : emails) {
            Map<String, Object> u = data.findUserByLogin(email);
            if (u == null || !Json.str(u, "email").equalsIgnoreCase(email)) return StubServer.Reply.error("61", "No user has the e-mail " + email + ".");
            if (has(g, "owners", Json.str(u, "id")) || has(g, "subscribers", Json.str(u, "id"))) {
                return StubServer.Reply.error("55", email + " is already in this group.");
            }
        }
        for (String email : emails) {
            Map<String, Object> invite = null;
            for (Object i : list(g, "invites")) {
                if (Json.str(DataStore.asMap(i), "email").equalsIgnoreCase(email)) invite = DataStore.asMap(i);
            }
            if (invite == null) list(g, "invites").add(Json.obj("email", email, "rejected", false));
            else invite.put("rejected", false);
        }
        return StubServer.Reply.json(Json.obj("status", true));
    }

    /** A group as the app reads it; with members, its owners, subscribers and invited members. */
    private Map<String, Object> view(Map<String, Object> g, boolean members) {
        Map<String, Object> out = Json.obj("id", g.get("id"), "title", g.get("title"), "groupType", "custom",
                "lastModifiedTime", Json.str(g, "lastModifiedTime"), "groupCode", g.get("groupCode"),
                "owners", users(list(g, "owners")), "totalSubscribers", (long) list(g, "subscribers").size());
        if (members) {
            out.put("subscribers", users(list(g, "subscribers")));
            List<Object> invited = new ArrayList<>();
            for (Object i : list(g, "invites")) {
                Map<String, Object> invite = DataStore.asMap(i);
                Map<String, Object> u = data.findUserByLogin(Json.str(invite, "email"));
                invited.add(Json.obj("id", Json.str(u, "id"), "name", Json.str(u, "name"), "email", Json.str(invite, "email"),
                        "rejected", Boolean.TRUE.equals(invite.get("rejected"))));
            }
            out.put("invitedMembers", invited);
        }
        return out;
    }

    private List<Object> users(List<Object> ids) {
        List<Object> out = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> u = data.findUser(String.valueOf(id));
            out.add(Json.obj("id", id, "name", Json.str(u, "name"), "email", Json.str(u, "email")));
        }
        return out;
    }

    private Map<String, Object> find(String id) {
        for (Map<String, Object> g : groups) {
            if (Json.str(g, "id").equals(id)) return g;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> g, String key) {
        if (!(g.get(key) instanceof List)) g.put(key, new ArrayList<>());
        return (List<Object>) g.get(key);
    }

    private static boolean has(Map<String, Object> g, String key, String userId) {
        return list(g, key).contains(userId);
    }

    private static Map<String, Object> openInvite(Map<String, Object> g, String email) {
        for (Object i : list(g, "invites")) {
            Map<String, Object> invite = DataStore.asMap(i);
            if (!email.isEmpty() && Json.str(invite, "email").equalsIgnoreCase(email) && !Boolean.TRUE.equals(invite.get("rejected"))) return invite;
        }
        return null;
    }

    private boolean subscribed(String userId, String bookId) {
        for (Map<String, Object> sub : data.subscriptionsOf(userId)) {
            if (Json.str(sub, "bookId").equals(bookId)) return true;
        }
        return false;
    }
}
