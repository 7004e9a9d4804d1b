/*
 * Probes the server's base URL with one HTTP request and reports whether any response came back.
 */
package app.book.data;

import java.net.HttpURLConnection;
import java.net.URL;

import config.ServerConfig;

/**
 * Tells whether the app's server answers, for the periodic user-status refresh.
 */
public class InternetAvailabilityChecker {
    private static InternetAvailabilityChecker instance;

    public static synchronized InternetAvailabilityChecker getInstance() {
        if (instance == null) {
            instance = new InternetAvailabilityChecker();
        }
        return instance;
    }

    public boolean isOnline() {
        try {
            // Any status code counts as online, an error page included. Only a failed connect, a 5
            // s connect or 5 s read timeout, or another exception gives false. The call blocks for
            // up to about ten seconds, so call it off the UI thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.getBaseUrl()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
