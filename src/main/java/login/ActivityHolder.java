/*
 * Keeps one Activity reference given at construction, with a release hook that changes no state.
 */
package login;

import android.app.Activity;

public class ActivityHolder {
    private Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    public void release() {
    }
}
