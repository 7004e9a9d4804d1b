/*
 * Compares the device's SDK level with fixed release codes, so callers can branch on platform
 * features.
 */
package platform;

import android.os.Build;

/** Android API level checks. */
public class VersionChecks {

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
