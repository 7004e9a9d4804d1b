package app.book.data;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppConstants;
import app.webservice.WebServiceClient;
import config.ServerConfig;

/**
 * Sends the account requests of UserProxy: the URL suffix goes on the base URL (MAIN_CONNECTION)
 * or on the service URL (USER_CONNECTION), the JSON goes as the POST body, or for a GET as the
 * "data" header. The reply is parsed as JSON; no reply becomes an error object.
 */
public class ActivityReferences {
    private static ActivityReferences instance;

    public static synchronized ActivityReferences getInstance() {
        if (instance == null) {
            instance = new ActivityReferences();
        }
        return instance;
    }

    public JSONObject getObject(String urlSuffix, JSONObject json, String method,
                                AppConstants.URLConnectionType type) {
        String base = type == AppConstants.URLConnectionType.MAIN_CONNECTION
                ? ServerConfig.getBaseUrl() : ServerConfig.getServiceUrl();
        String url = base + (urlSuffix.startsWith("/") ? "" : "/") + urlSuffix;
        WebServiceClient client = new WebServiceClient();
        String reply;
        if ("GET".equals(method)) {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("data", json.toString());
            reply = client.getWithParams(url, headers);
        } else {
            reply = client.post(url, json.toString(), "application/json");
        }
        try {
            if (reply != null && !reply.isEmpty()) {
                return new JSONObject(reply);
            }
            return new JSONObject().put("error", "0").put("message", "No reply from " + url);
        } catch (JSONException e) {
            HashMap<String, String> err = new HashMap<String, String>();
            err.put("error", "0");
            err.put("message", "Unreadable reply from " + url);
            return new JSONObject(err);
        }
    }
}
