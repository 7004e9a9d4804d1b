/*
 * Bridge between a WebView page's JavaScript and an AddProductView. JS calls getData,
 * performAction and updateData with JSON strings whose integer codes pick a call on the mediator,
 * and getData replies through notifyGetDataCallback, which escapes the values and loads a
 * javascript: URL on the UI thread of the mediator's Activity. setMediator must be called before
 * any JS call or native-to-JS method, since all of them use the mediator.
 */
package jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import app.bookshelf3.AddProductView;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle actions fot JS to Native and
 * Native to JS
 */
@Instrumented
public class WebViewJsBridge {


    //Mediators
    private AddProductView mediator;
    private WebView webView;


    public WebViewJsBridge(WebView webView) {
        this.webView = webView;
    }

    public void setMediator(AddProductView mediator) {
        this.mediator = mediator;
    }

    public void notifyGetDataCallback(final String id, final String data) {
        ((Activity) mediator.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String modifiedJSONObject = StringEscapeUtils.escapeJavaScript(data);
                String escapedId = StringEscapeUtils.escapeJavaScript(id);
                // Loading a javascript: URL runs the call in the page; unlike evaluateJavascript
                // it gives no result back.
                webView.loadUrl("javascript:handleGetDataCallBack('" + escapedId + "', '" + modifiedJSONObject + "');");
            }
        });
    }

    /**
     * Same pattern as notifyGetDataCallback, but eventName is inserted unescaped, so callers pass
     * fixed names.
     */
    public void notifyJSObservers2(final String eventName, final String data) {
        Log.d("", "inside of notifytoJs.....eventName=" + eventName + " ...data==" + data);
        ((Activity) mediator.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String modifiedJSONObject = StringEscapeUtils.escapeJavaScript(data);
                webView.loadUrl("javascript:notifyJSObservers('" + eventName + "', '" + modifiedJSONObject + "');");
            }
        });
    }

    @JavascriptInterface
    public void getData(String jsonData) throws JSONException {

        final JSONObject params;
        String basepath = "";
        if (!jsonData.equals("")) {
            params = new JSONObject(jsonData);
        } else {
            params = null;
        }
        // Only dataType 32 produces a value, the mediator's label; any other type replies with an
        // empty string under the same id.
        int actionType = params.optInt("dataType");
        String id = params.optString("id");
        switch (actionType) {


            case 32:
                basepath = mediator.getLabel();
                break;

            default:
                break;
        }

        notifyGetDataCallback(id, basepath);

    }

    @JavascriptInterface
    public void performAction(String jsonData) throws JSONException {

        JSONObject params = null;
        if (!jsonData.equals("")) {
            params = new JSONObject(jsonData);

        }
        // Only action 134 is handled, resuming the mediator's view; other codes are ignored.
        int actionType = params.optInt("actionType");
        switch (actionType) {

            case 134:
                mediator.resumeView();
                break;
        }

    }


    @JavascriptInterface
    public void updateData(String jsonData) {
        JSONObject params = null;
        if (!jsonData.equals("")) {
            try {
                params = new JSONObject(jsonData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int dataType = params.optInt("dataType");
        int actionType = params.optInt("actionType");

        JSONObject stringParams = new JSONObject();


        try {
            // When stringParams is not valid JSON, the empty object stays and "{}" is what gets
            // forwarded.
            stringParams = new JSONObject(params.optString("stringParams"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        switch (actionType) {
            case 104:
                // Only actionType 104 with dataType 20 forwards the params' JSON text to
                // updateSummary under "analytics".
                if (dataType == 20)
                    mediator.updateSummary("analytics", stringParams instanceof JSONObject ? JSONObjectInstrumentation.toString(stringParams) : stringParams.toString());
                break;
            default:
                break;

        }
    }
}
