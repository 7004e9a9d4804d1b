package webview;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Opens the reader page's settings panel in the reader WebView and closes it again on back. */
public class WebViewController {

    private final Activity activity;
    private final View view;
    private WebViewCallbacks callbacks;

    public WebViewController(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void setCallbacks(WebViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Hides the reader bars and hands the book settings, with the bars' height (topPx) under
     * "topOffset", to the page's JS as "openSettings".
     */
    public void loadPage(JSONObject settingsData, int topPx) {
        if (callbacks != null) callbacks.setMenuVisible(false);
        if (view instanceof WebView) {
            JSONObject data = new JSONObject();
            try {
                data = settingsData != null ? new JSONObject(settingsData.toString()) : new JSONObject();
                data.put("topOffset", topPx);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String js = "javascript:notifyJSObservers('openSettings', '"
                    + StringEscapeUtils.escapeJavaScript(data.toString()) + "');";
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebView) view).evaluateJavascript(js, null);
                }
            });
        }
    }

    /** Closes the settings page: JS is told, the bars come back and the reader forgets this controller. */
    public void goBack() {
        if (view instanceof WebView) {
            ((WebView) view).evaluateJavascript("javascript:notifyJSObservers('closeSettings', '');", null);
        }
        if (callbacks != null) {
            callbacks.setMenuVisible(true);
            callbacks.clearWebViewController();
        }
    }
}
