/*
 * Classifies the active network as Wi-Fi, mobile or disconnected, and maps that state to a
 * localized status string.
 */
package app.book.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cambridge.he.spiral.R;

public class NetworkUtils {
    /**
     * These public state codes are compared by value; getNetworkState returns one of them.
     */
    public static int disconnectedState = 0;
    public static int wifiState = 1;
    public static int mobileState = 2;

    public static int getNetworkState(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A missing active network, or one of another type such as Ethernet, is reported as
        // disconnected.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return wifiState;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return mobileState;
            }
        }
        return disconnectedState;
    }

    public static String getNetworkStatusMessage(Context context) {
        int networkState = getNetworkState(context);
        if (networkState == NetworkUtils.wifiState) {
            return context.getString(R.string.COMMON_WIFI_ENABLED);
        } else if (networkState == NetworkUtils.mobileState) {
            return context.getString(R.string.COMMON_MOBILE_DATA_ENABLED);
        } else if (networkState == NetworkUtils.disconnectedState) {
            return context.getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET);
        } else {
            // Reached only when the state matches none of the three fields, which are public and
            // non-final.
            return null;
        }

    }
}
