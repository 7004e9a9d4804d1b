package data;

import android.app.Activity;
import android.app.ProgressDialog;

/** The app's one progress (loading) dialog, bound to the current activity; shown and hidden from any thread. */
public class DataManager {

    private static DataManager instance;

    private Activity activity;
    private ProgressDialog dialog;
    private String message = "";
    private String title = "";
    private boolean cancelable;
    /** True between showProgress and hideProgress, even while the dialog is detached from a finished activity. */
    private boolean wanted;

    private DataManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the manager on first use and binds it to this activity. A dialog that should be showing
     * (shown and not yet hidden) is shown again on this activity.
     */
    public static synchronized void init(Activity activity) {
        if (instance == null) {
            instance = new DataManager(activity);
            return;
        }
        if (instance.activity == activity) {
            if (instance.wanted && (instance.dialog == null || !instance.dialog.isShowing())) {
                instance.showProgress(instance.message, instance.title, instance.cancelable);
            }
            return;
        }
        final boolean reshow = instance.wanted;
        instance.dismissDialog();
        instance.activity = activity;
        if (reshow) {
            instance.showProgress(instance.message, instance.title, instance.cancelable);
        }
    }

    /** The manager, or null before the first init. */
    public static DataManager getInstance() {
        return instance;
    }

    /** Shows (or updates) the progress dialog; cancelable false means the back key cannot close it. */
    public void showProgress(final String message, final String title, final boolean cancelable) {
        this.message = message == null ? "" : message;
        this.title = title == null ? "" : title;
        this.cancelable = cancelable;
        this.wanted = true;
        final Activity act = activity;
        if (act == null || act.isFinishing()) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act != activity || !wanted || act.isFinishing()) {
                    return;
                }
                if (dialog == null) {
                    dialog = new ProgressDialog(act);
                    dialog.setIndeterminate(true);
                }
                dialog.setMessage(DataManager.this.message);
                if (DataManager.this.title.length() > 0) {
                    dialog.setTitle(DataManager.this.title);
                }
                dialog.setCancelable(DataManager.this.cancelable);
                dialog.setCanceledOnTouchOutside(false);
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
    }

    /** Hides the progress dialog if it is showing. */
    public void hideProgress() {
        wanted = false;
        final Activity act = activity;
        if (act == null) {
            dismissDialog();
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!wanted) {
                    dismissDialog();
                }
            }
        });
    }

    /** True while the dialog is meant to be on screen. */
    public boolean isShowing() {
        return wanted || (dialog != null && dialog.isShowing());
    }

    private void dismissDialog() {
        ProgressDialog d = dialog;
        dialog = null;
        if (d != null) {
            try {
                d.dismiss();
            } catch (RuntimeException e) {
                // the window was already gone with its activity
            }
        }
    }
}
