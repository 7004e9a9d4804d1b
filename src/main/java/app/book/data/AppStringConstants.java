package app.book.data;

/**
 * Names UserProxy sends its account requests and errors under.
 */
public class AppStringConstants {
    /** Login errors go to the error handler cached under this name (LoginErrorHandler). */
    public static final String INVALID_LOGIN_CREDENTIAL = "INITIALIZE_EXCEPTION_HANLDER";
    /** Service path that sets a new password with a recovery code. */
    public static final String RESET_PASSWORD_SERVICE_URL = "/user/resetPassword";
    /** Service path that sends the password-recovery e-mail. */
    public static final String SEND_PASSWORD_RECOVERY_EMAIL_SUFFIX_URL = "/user/sendRecoveryEmail";
}
