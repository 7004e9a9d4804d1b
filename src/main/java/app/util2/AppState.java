package app.util2;

/** Session state shared by the web clients: the access token (message) and whether requests send it (enabled). */
public class AppState {

    private static AppState instance;

    private String message = "";
    private boolean enabled;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /** The access token of the signed-in user. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** True when requests carry the access token. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
