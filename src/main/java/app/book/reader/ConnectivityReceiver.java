package app.book.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.ServiceLocator;

/** Network state: static checks, and a receiver that tells the app facade when connectivity changes. */
public class ConnectivityReceiver extends BroadcastReceiver {

    /** Sends NETWORK_CONNECTIVITY_CHANGE; its handlers read the new state with isConnected. */
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceLocator.getInstance().sendEvent("NETWORK_CONNECTIVITY_CHANGE");
    }

    /** True when the active network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when a network is available (possibly still connecting). */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isAvailable();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
