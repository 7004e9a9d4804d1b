package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;

/**
 * The account calls of the app's web service (notes/server.md §1.1):
 * GET /server/login (login, and the reset with a recovery code that UserProxy.SaveUserDataTask sends
 * to the same URL), POST {service}/mm (sign-up), POST {service}/user/sendRecoveryEmail,
 * POST {service}/user/resetPassword, GET /server/user/image/&lt;userId&gt;.png.
 * Error codes are the ones LoginErrorHandler / LoginViewMediator show: 1 invalid credentials,
 * 23 unknown user name, 30 mail failure, 31 invalid recovery code, 35 user name exists,
 * 36 invalid organisation code, 43 not activated, 51 terms not accepted, 002 message shown as sent,
 * -1 access token unknown or expired.
 */
public class Accounts {
    private final DataStore data;

    public Accounts(DataStore data) {
        this.data = data;
    }

    StubServer.Reply route(StubServer.Request req) throws IOException {
        String p = req.path;
        if (p.equals("/server/login")) return login(req);
        if (p.equals("/mm") && "POST".equals(req.method)) return signUp(req);
        if (p.equals("/user/sendRecoveryEmail") && "POST".equals(req.method)) return sendRecoveryEmail(req);
        if (p.equals("/user/resetPassword") && "POST".equals(req.method)) return resetPassword(req.json());
        if (p.startsWith("/server/user/image/")) return userImage(p.substring("/server/user/image/".length()));
        return null;
    }

    /**
     * The session of the request's accessToken header, or null; callers answer null with
     * {@link #tokenExpired()}.
     */
    static DataStore.Session session(DataStore data, StubServer.Request req) {
        return data.session(req.header("accessToken"));
    }

    static StubServer.Reply tokenExpired() {
        return StubServer.Reply.error("-1", "Your session has expired. Please sign in again.");
    }

    // ---- login ----

    private StubServer.Reply login(StubServer.Request req) {
        Map<String, Object> d = req.json();
        String name = d.containsKey("platform") ? Json.str(d, "name") : Json.str(d, "userName");
        if (name.isEmpty()) name = Json.str(d, "email");
        String sent = Json.str(d, "password");
        if (name.isEmpty() || sent.isEmpty()) {
            return StubServer.Reply.error("1", "Please enter your user name and password.");
        }
        String password = decryptPassword(sent);
        Map<String, Object> user = data.findUserByLogin(name);
        if (user == null || password == null || !password.equals(Json.str(user, "password"))) {
            note("login refused for '" + name + "': " + (user == null ? "unknown user"
                    : password == null ? "password not decryptable with the server key" : "wrong password"));
            return StubServer.Reply.error("1", "Invalid user name or password.");
        }
        String org = req.query.getOrDefault("organizationCode", "").trim();
        if (!org.isEmpty() && !org.equalsIgnoreCase(Json.str(user, "organizationCode"))
                && !org.equalsIgnoreCase(Json.str(user, "orgId"))) {
            return StubServer.Reply.error("36", "The organisation code is not valid for this user.");
        }
        if (Boolean.FALSE.equals(user.get("active"))) {
            return StubServer.Reply.error("43", "This account has not been activated yet.");
        }
        Map<String, Object> r = signIn(req, user);
        if (d.containsKey("rapplesModelType")) r.put("rapplesModelType", d.get("rapplesModelType"));
        return StubServer.Reply.json(r);
    }

    /** A new session for the user and the login reply the app saves (also the reply of an SSO login). */
    Map<String, Object> signIn(StubServer.Request req, Map<String, Object> user) {
        DataStore.Session s = data.newSession(Json.str(user, "id"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("userId", Json.str(user, "id"));
        r.put("token", s.token);
        r.put("accessToken", s.token);
        r.put("name", Json.str(user, "name"));
        r.put("userName", Json.str(user, "userName"));
        r.put("email", Json.str(user, "email"));
        r.put("role", Json.str(user, "role"));
        r.put("organizationCode", Json.str(user, "organizationCode"));
        r.put("orgId", Json.str(user, "orgId"));
        r.put("imageUrl", imagePath(user) == null ? "" : req.baseUrl() + "/server/user/image/" + Json.str(user, "id") + ".png");
        r.put("altServiceURL", req.baseUrl());
        r.put("loggedIn", true);
        return r;
    }

    /**
     * The app encrypts the password with the certificate in its assets (R.string.publicKeyPath)
     * using the transformation in R.string.passwordEncryption, and sends it Base64. server.json's
     * "passwordEncryption" names the same transformation ("NONE" = plain text). Null = not decryptable.
     */
    String decryptPassword(String sent) {
        String transformation = data.config("passwordEncryption");
        if (transformation.isEmpty()) transformation = "RSA/ECB/PKCS1Padding";
        if (transformation.equalsIgnoreCase("NONE")) return sent;
        PrivateKey key = data.privateKey();
        if (key == null) return null;
        try {
            byte[] cipherText = Base64.getDecoder().decode(sent.trim());
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- sign-up ----

    private StubServer.Reply signUp(StubServer.Request req) throws IOException {
        Map<String, Object> d = req.json();
        String name = Json.str(d, "name").trim();
        String email = Json.str(d, "userName").trim();
        if (email.isEmpty()) email = Json.str(d, "email").trim();
        String password = Json.str(d, "password");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return StubServer.Reply.error("002", "Name, e-mail address and password are required.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return StubServer.Reply.error("002", "The e-mail address is not valid.");
        }
        if (d.containsKey("ageConditionAccepted") && !Boolean.TRUE.equals(d.get("ageConditionAccepted"))) {
            return StubServer.Reply.error("51", "The terms and conditions must be accepted.");
        }
        if (password.length() < 6) {
            return StubServer.Reply.error("002", "The password must have at least 6 characters.");
        }
        if (data.findUserByLogin(email) != null) {
            return StubServer.Reply.error("35", "An account with this e-mail address already exists.");
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("userName", email);
        f.put("name", name);
        f.put("email", email);
        f.put("password", password);
        f.put("role", "student");
        f.put("organizationCode", "");
        f.put("orgId", "");
        if (d.containsKey("school")) f.put("school", Json.str(d, "school"));
        if (d.containsKey("dateOfBirth")) f.put("dateOfBirth", Json.str(d, "dateOfBirth"));
        if (d.containsKey("interestedInPromotions")) f.put("interestedInPromotions", d.get("interestedInPromotions"));
        Map<String, Object> user = data.addUser(f);
        try {
            writeMail(email, "registration", "Welcome",
                    "Hello " + name + ",\n\nyour account has been created. Sign in with " + email + ".\n");
        } catch (IOException e) {
            note("could not write the welcome mail: " + e);
        }
        return StubServer.Reply.json(Json.obj("message", "Your account has been created.", "userId", Json.str(user, "id")));
    }

    // ---- password recovery and reset ----

    private StubServer.Reply sendRecoveryEmail(StubServer.Request req) {
        Map<String, Object> d = req.json();
        String name = Json.str(d, "userName");
        if (name.isEmpty()) name = Json.str(d, "email");
        Map<String, Object> user = data.findUserByLogin(name);
        if (user == null) {
            return StubServer.Reply.error("23", "No account has this user name.");
        }
        String code = data.newRecoveryCode(Json.str(user, "id"));
        String to = Json.str(user, "email");
        try {
            writeMail(to, "recovery", "Reset your password",
                    "Hello " + Json.str(user, "name") + ",\n\n"
                            + "use this recovery code to choose a new password: " + code + "\n"
                            + "It is valid for " + data.configLong("recoveryCodeLifetimeMinutes", 1440) + " minutes and can be used once.\n\n"
                            + "recoveryCode=" + code + "\n");
        } catch (IOException e) {
            data.takeRecoveryCode(code);
            return StubServer.Reply.error("30", "The e-mail could not be sent.");
        }
        return StubServer.Reply.json(Json.obj("message", "A password recovery e-mail has been sent to " + mask(to) + "."));
    }

    private StubServer.Reply resetPassword(Map<String, Object> d) {
        String code = Json.str(d, "recoveryCode");
        String newPassword = Json.str(d, "newPassword");
        if (newPassword.length() < 6) {
            return StubServer.Reply.error("002", "The new password must have at least 6 characters.");
        }
        String userId = data.takeRecoveryCode(code);
        Map<String, Object> user = userId == null ? null : data.findUser(userId);
        if (user == null) {
            return StubServer.Reply.error("31", "The recovery code is not valid or has expired.");
        }
        data.setPassword(user, newPassword);
        data.endSessions(userId);
        return StubServer.Reply.json(Json.obj("message", "Your password has been changed. Please sign in with the new password."));
    }

    // ---- user image ----

    private Path imagePath(Map<String, Object> user) {
        String image = Json.str(user, "image");
        if (image.isEmpty()) image = Json.str(user, "id") + ".png";
        Path f = data.dataDir().resolve("images").resolve(image).normalize();
        if (!f.startsWith(data.dataDir().resolve("images")) || !Files.isRegularFile(f)) return null;
        return f;
    }

    private StubServer.Reply userImage(String file) throws IOException {
        String id = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        Map<String, Object> user = data.findUser(id);
        Path f = user == null ? null : imagePath(user);
        if (f == null) return StubServer.Reply.notFound("user image " + file);
        return new StubServer.Reply(200, "image/png", Files.readAllBytes(f));
    }

    // ---- helpers ----

    /** "Sends" an e-mail by writing it to the outbox folder. */
    private void writeMail(String to, String kind, String subject, String body) throws IOException {
        Files.createDirectories(data.outboxDir());
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String safe = to.replaceAll("[^A-Za-z0-9@._-]", "_");
        Path file = data.outboxDir().resolve(f.format(new Date()) + "-" + kind + "-" + safe + ".eml");
        String text = "To: " + to + "\nFrom: no-reply@stub-server.invalid\nSubject: " + subject + "\n\n" + body;
        Files.writeString(file, text, StandardCharsets.UTF_8);
        note("mail written: " + file);
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        if (at <= 1) return email;
        return email.charAt(0) + "***" + email.substring(at);
    }

    private static void note(String s) {
        if (!Boolean.getBoolean("stubserver.quiet")) System.out.println("[stub-server] " + s);
    }
}
