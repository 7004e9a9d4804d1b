/*
 * Turns the URI that launched a deep-linking activity into a JSON object and hands it to a
 * DataSchemeMediator. handleMessage takes the activity from the message body, records whether it
 * was launched from history, and builds the JSON. Links containing "?#" are read as
 * slash-separated fragment paths; all others are read as query strings whose keys choose a target
 * screen. Device id and tablet flag are added, and an existing mediator is reused or a new one is
 * registered. An empty or missing link yields null, which is still dispatched.
 */
package app.deeplink;

import app.core.BridgeMessage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.book.reader.AppUtils;
import app.events.Facade;
import app.util2.AppConstants;

import app.core.BaseEventHandler;

import com.tordenex.datascheme.DeeplinkingActivity;

import deeplink.DataSchemeMediator;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkHandler extends BaseEventHandler {
    private String tag = "Deeplinking";
    private AppUtils helper;
    /**
     * When true, an invalid link shows no message.
     */
    private boolean ready = false;

    // Picks the target screen from the keys present in the query string
    protected JSONObject buildScreenObject(String paramsString) {
        JSONObject screenObj = new JSONObject();
        String screenName = "bookshelf";
        // The tests run on the whole query string, values included, and the first match wins. For
        // example, "bookId=5&success=1" picks "book".
        if (paramsString.contains(AppConstants.bookIsbnKey) || paramsString.contains("bookId") || paramsString.contains("isbn"))
            screenName = "book";
        else if (paramsString.contains("recoveryCode"))
            screenName = "regenerate";
        else if (paramsString.contains("activateSuccess") || paramsString.contains("success"))
            screenName = "registration";
        try {
            screenObj.put("screenName", screenName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return screenObj;
    }

    protected JSONObject parseDeeplink(String deeplink) {
        JSONObject obj = null;
        // Links containing "?#" use the fragment form; all others are read as key=value pairs.
        if (deeplink.contains("?#")) {
            obj = parseFragmentPath(deeplink);
        } else {
            obj = parseQueryParams(deeplink);
        }
        return obj;
    }

    protected boolean isValidLink(String deeplink) {
        if (deeplink == null || deeplink.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * helper must already be assigned, which handleMessage does before calling this.
     */
    protected JSONObject buildDeeplinkJson(Activity activity, String deeplink) {
        JSONObject obj;
        if (isValidLink(deeplink)) {
            obj = parseDeeplink(deeplink);
            String deviceId = helper.getAndroidId(activity);
            boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
            try {
                obj.put("deviceId", deviceId);
                obj.put("tablet", isTablet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            obj = null;
            if (!ready)
                showInvalidOperation(activity);
        }
        return obj;
    }

    protected JSONObject parseQueryParams(String deeplink) {
        // With no "?", indexOf gives -1 and the whole link is parsed.
        int index = deeplink.indexOf("?");
        String params = deeplink.substring(index + 1);
        String[] paramsSplit = params.split("&");
        JSONObject obj = buildScreenObject(params);
        try {
            for (int i = 0; i < paramsSplit.length; i++) {
                // Values are stored as written, with no URL decoding. A missing "=" stores "", and
                // a second "=" cuts the value, so "t=a=b" gives "a". Later duplicate keys,
                // screenName included, overwrite earlier ones.
                String[] keySplit = paramsSplit[i].split("=");
                String value = (keySplit.length > 1) ? keySplit[1] : "";
                obj.put(keySplit[0], value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    // Fragment form: screenName/key1/value1/key2/value2...
    protected JSONObject parseFragmentPath(String deeplink) {
        // For example, "#book/isbn/123/page" gives screenName "book" and isbn "123"; the unpaired
        // trailing "page" is dropped.
        int index = deeplink.indexOf("#");
        String params = deeplink.substring(index + 1);
        String[] paramsSplit = params.split("/");
        JSONObject obj = new JSONObject();
        String key = "";
        int length = paramsSplit.length;
        try {
            if (length >= 1) {
                obj.put("screenName", paramsSplit[0]);
            }
            for (int i = 1; i < length; i++) {
                if (i % 2 != 0) {
                    key = paramsSplit[i];
                } else {
                    obj.put(key, paramsSplit[i]);
                    key = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * An existing mediator gets the new data and is told to handle it; otherwise a new one is
     * registered with the data.
     */
    protected void dispatchToMediator(DeeplinkingActivity activity, final JSONObject deeplinkJson) {
        Facade f = getFacade();
        if (f.hasEvent("DataSchemeMediator")) {
            DataSchemeMediator mediator = (DataSchemeMediator) f.getEventStrict("DataSchemeMediator");
            mediator.setDeeplinkData(deeplinkJson);
            mediator.handleDeeplink();
        } else {
            f.registerEvent(new DataSchemeMediator(activity, deeplinkJson));
        }
    }

    protected void showInvalidOperation(Activity activity) {
        String message = activity.getResources().getString(R.string.DEEPLINKING_INVALID_OPERATION_MSG);
        if (message != null) {
            AppUtils.showSnackbar(activity, message, 0);
        }
    }

    @Override
    public void setFacadeName(String name) {
        this.facadeName = name;
    }

    @Override
    public void handleMessage(BridgeMessage note) {
        DeeplinkingActivity activity = (DeeplinkingActivity) note.getBody();
        Intent intent = activity.getIntent();
        Uri intentData = intent.getData();
        String deeplink = null;
        // Must be read before buildDeeplinkJson, which uses it to decide whether to show the
        // invalid-link message.
        ready = activity.isLaunchedFromHistory();
        if (intentData != null) {
            deeplink = intentData.toString();
            Log.d("intentData", "intentData received");
        }
        helper = AppUtils.getInstance();
        JSONObject json = buildDeeplinkJson(activity, deeplink);
        dispatchToMediator(activity, json);
    }

}
