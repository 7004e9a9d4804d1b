package config;

import java.net.URI;

/** The web service's addresses: the base URL (set per login), the service URL, and every endpoint URL the app calls. */
public class ServerConfig {

    /** Base URL of the web service; requests to URLs containing it carry the platform headers. */
    public static String BASE_URL = "https://api.prod.example";
    /** Host (and port) of BASE_URL; uploads to URLs containing it carry the platform headers. */
    public static String host = "api.prod.example";
    /** Base of the reader's "/ajax/..." calls, which the app relays. */
    public static String ajaxBaseUrl = BASE_URL + "/server/ajax";
    /** Base of the reader's "/ajax/QuizService/..." calls. */
    public static String quizServiceBaseUrl = BASE_URL + "/server/quiz";

    private static String serviceUrl = "https://service.prod.example";
    private static String userId = "";

    /** Sets the base URL (a trailing slash is dropped) and the values derived from it. */
    public static void setBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return;
        }
        String url = baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        BASE_URL = url;
        try {
            URI uri = URI.create(url);
            host = uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        } catch (IllegalArgumentException e) {
            host = url;
        }
        if (host == null) {
            host = url;
        }
        ajaxBaseUrl = BASE_URL + "/server/ajax";
        quizServiceBaseUrl = BASE_URL + "/server/quiz";
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    /** Sets the service URL, the base of the account requests sent on the user connection. */
    public static void setServiceUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        serviceUrl = u;
    }

    public static String getServiceUrl() {
        return serviceUrl;
    }

    /** The signed-in user's id, part of the reading-progress URL. */
    public static void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    /** POST: the user's bookshelf (books and memberships). */
    public static String getBookshelfUrl() {
        return BASE_URL + "/server/bookshelf";
    }

    /** GET: a book's detail and update information for this version. */
    public static String getBookUpdateUrl(String bookId, String version) {
        return BASE_URL + "/server/book/" + bookId + "?version=" + version;
    }

    /** POST: the user's reading progress in a book. */
    public static String getReaderProgressUrl(String isbn) {
        return BASE_URL + "/server/user/" + userId + "/progress/" + isbn;
    }

    /** GET: a study plan; the plan id is appended by the caller. */
    public static String getViewPlansUrl() {
        return BASE_URL + "/server/plans/";
    }

    /** POST: reactivate a product with an access code (a licence check). */
    public static String getReactivationUrl() {
        return BASE_URL + "/server/accesscode/reactivate";
    }

    /** POST: redeem an access code (a licence check). */
    public static String getAccessCodeUrl() {
        return BASE_URL + "/server/accesscode";
    }

    /** POST multipart: upload an annotation's attachment (voice note or file) of a book. */
    public static String getUploadUrl(String bookId) {
        return BASE_URL + "/server/upload/" + bookId;
    }

    /** POST: submit quiz attempts of a book. */
    public static String resolveBookUrl(String bookId) {
        return BASE_URL + "/server/quiz/attempts/" + bookId;
    }

    /** GET: an EOL section; a relative path is resolved against the base URL. */
    public static String resolveUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return BASE_URL + (url.startsWith("/") ? "" : "/") + url;
    }

    /** POST (WebView form): a book's assessment page, for this version or attempt. */
    public static String buildAssessmentUrl(String bookId, String version) {
        return BASE_URL + "/server/assessment/" + bookId + "?version=" + version;
    }

    /** POST (WebView form): an assessment attempt page of a book. */
    public static String buildAttemptUrl(String bookId, String attemptId) {
        return BASE_URL + "/server/assessment/" + bookId + "/attempt?attemptId=" + attemptId;
    }

    /** GET: the user's personal study plan for a book ({"contents":[...]}). */
    public static String getPspUrl(String bookId) {
        return BASE_URL + "/server/assessment/" + bookId + "/psp";
    }

    /** POST: the first sync of a book being downloaded (its annotations, settings and bookmarks). */
    public static String getBookSyncUrl(String bookId) {
        return BASE_URL + "/server/book/" + bookId + "/sync";
    }

    /** GET: the user's groups of a book; POST {title, lastModifiedTime}: creates a group of the book. */
    public static String getGroupsUrl(String bookId) {
        return BASE_URL + "/server/groups?bookId=" + bookId;
    }

    /** GET: the groups of a book the user is invited to and has not answered. */
    public static String getGroupInvitesUrl(String bookId) {
        return BASE_URL + "/server/groups/invites?bookId=" + bookId;
    }

    /** POST: joins the group of a book that has this code. */
    public static String getJoinGroupUrl(String bookId, String code) {
        return BASE_URL + "/server/groups/join?bookId=" + bookId + "&code=" + code;
    }

    /** GET: a group with its owners, subscribers and invited members; PUT: updates it; DELETE: deletes it. */
    public static String getGroupUrl(String groupId) {
        return BASE_URL + "/server/groups/" + groupId;
    }

    /** POST {accept}: the user's answer to an invite to a group. */
    public static String getGroupInviteUrl(String groupId) {
        return BASE_URL + "/server/groups/" + groupId + "/invite";
    }

    /** POST {userEmails}: invites users to a group by e-mail, or invites them again. */
    public static String getGroupMembersInviteUrl(String groupId) {
        return BASE_URL + "/server/groups/" + groupId + "/invites";
    }

    /** POST: the user leaves a group. */
    public static String getLeaveGroupUrl(String groupId) {
        return BASE_URL + "/server/groups/" + groupId + "/leave";
    }

    /** GET: a JSON screenshot report of a web page (lighthouseResult.audits["final-screenshot"]), for a web-link preview. */
    public static String getScreenshotUrl(String pageUrl) {
        try {
            return BASE_URL + "/server/screenshot?url=" + java.net.URLEncoder.encode(pageUrl, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return BASE_URL + "/server/screenshot?url=" + pageUrl;
        }
    }

    /** POST: sign a deep link's user in by SSO (access token or one-time pass code). */
    public static String getSsoLoginUrl() {
        return serviceUrl + "/sso/login";
    }

    /** GET: the book and spine a deep link's SSO id stands for. */
    public static String getSsoBookUrl(String id) {
        return serviceUrl + "/sso/book/" + id;
    }

    /** GET: the group, its book and the user's subscription of a deep link's invite. */
    public static String getSsoInviteUrl(String invite) {
        return serviceUrl + "/sso/invite/" + invite;
    }
}
