package app.common;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows simple message alerts (an OK button) over an activity. */
public class AlertHelper {

    private static AlertHelper instance;

    public static synchronized AlertHelper getInstance() {
        if (instance == null) {
            instance = new AlertHelper();
        }
        return instance;
    }

    /** Shows the message with this title (none when empty) and an OK button; call on the UI thread. */
    public void show(Activity activity, String message, String title) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
