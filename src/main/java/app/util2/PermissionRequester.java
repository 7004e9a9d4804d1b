package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Checks a set of runtime permissions for an activity and asks for the missing ones, explaining why first when needed. */
public class PermissionRequester {

    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;
    private final String rationaleMsg;

    public PermissionRequester(Activity activity, String[] permissions, int requestCode, String rationaleMsg) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.rationaleMsg = rationaleMsg;
    }

    /** True when every permission is granted. */
    public boolean hasPermission() {
        return missingPermissions().length == 0;
    }

    /**
     * Asks for the permissions not yet granted; the result arrives in the activity's
     * onRequestPermissionsResult with this request code. When the system says a rationale should be
     * shown, the message is shown first.
     */
    public void requestPermissionIfNeeded() {
        final String[] missing = missingPermissions();
        if (missing.length == 0) {
            return;
        }
        boolean rationale = false;
        for (String permission : missing) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                rationale = true;
            }
        }
        if (rationale && rationaleMsg != null && rationaleMsg.length() > 0) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleMsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, missing, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, missing, requestCode);
        }
    }

    private String[] missingPermissions() {
        List<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }
}
