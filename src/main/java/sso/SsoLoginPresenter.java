/*
 * Presenter for single sign-on deep links. onRegister builds a SessionInfo from the extra params
 * set beforehand and picks up the user model; checkSessionAndLaunch then either opens the library
 * or logs out and starts a login. Login, request and refresh each run as a background task holding
 * this presenter. The parse methods turn JSON response text into session fields or, when it
 * carries an error key, an error event.
 */
package sso;

import android.app.Activity;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import app.book.data.UserProxy;
import app.events.Facade;
import app.core.ServiceLocator;
import app.model.session.SessionInfo;
import app.core.BasePresenter;
import app.book.reader.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class SsoLoginPresenter extends BasePresenter {
    private Facade navigator = ServiceLocator.getInstance();
    private UserProxy user;

    private SessionInfo session;
    /**
     * Must be set through setExtraParams before onRegister, which reads it to populate the
     * session.
     */
    JSONObject extraParams;

    public SsoLoginPresenter(String id) {
        super(id);
    }

    // Accessors used by the SSO tasks
    static Facade getNavigator(SsoLoginPresenter presenter) {
        return presenter.navigator;
    }

    static UserProxy getUser(SsoLoginPresenter presenter) {
        return presenter.user;
    }

    static void setUser(SsoLoginPresenter presenter, UserProxy user) {
        presenter.user = user;
    }

    /**
     * Reads the session, so it only works after onRegister has created it.
     */
    static JSONObject createAuthJson(SsoLoginPresenter presenter, Activity activity) {
        return presenter.buildAuthJson(activity);
    }

    /**
     * A failure while filling in is printed and leaves the fields added so far, and the object is
     * still returned.
     */
    private JSONObject buildDeviceInfo(String deviceId, boolean bIsTablet) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", deviceId);
            result.put("name", AppUtils.getInstance().getDeviceModel());
            result.put("userAgent", "Android " + AppUtils.getInstance().getOsVersion());
            result.put("tablet", bIsTablet);
        } catch (Exception error) {
            error.printStackTrace();
        }
        return result;
    }

    /**
     * The access token and one-time pass code are added only when non-null; authenticationMode is
     * the string "3", and deviceId appears both at top level and inside deviceInfo.
     */
    private JSONObject buildAuthJson(Activity activity) {
        JSONObject result = new JSONObject();

        try {
            String deviceId = session.getDeviceId();
            Boolean bIsTablet = session.isTablet();

            result.put("userId", session.getUserId());

            if (session.getAccessToken() != null)
                result.put("accessToken", session.getAccessToken());

            if (session.getOneTimePassCode() != null)
                result.put("oneTimePassCode", session.getOneTimePassCode());

            result.put("authenticationMode", "3");
            result.put("deviceId", deviceId);
            result.put("deviceInfo", buildDeviceInfo(deviceId, bIsTablet));

        } catch (JSONException error) {
            error.printStackTrace();
        }

        return result;
    }

    private void applyBookParams(JSONObject bookParams) {
        // Missing keys come back from optString as empty text, which still replaces the stored
        // ids.
        session.setBookId(bookParams.optString("book"));
        session.setSpineId(bookParams.optString("spine"));
    }

    private void applyGroupParams(JSONObject groupParams) {
        session.setBookId(groupParams.optString("bookId"));
        session.setGroupId(groupParams.optString("groupId"));
        boolean bHasSubscription = groupParams.optBoolean("hasSubscription");
        // A true hasSubscription sends the user to myGroupsActivity; false or missing sends them
        // to redeemScreen.
        session.setScreenName(bHasSubscription ? "myGroupsActivity" : "redeemScreen");
    }

    public void startSsoLogin(final Activity activity) {
        Log.d("Deeplinking", "---SSO Login---");
        AsyncTaskInstrumentation.execute(new SsoLoginTask(this, activity), new Void[0]);
    }

    public void startSsoRequest(String url) {
        AsyncTaskInstrumentation.execute(new SsoRequestTask(this, url), new Void[0]);
    }

    public void startSsoRefresh(String url) {
        AsyncTaskInstrumentation.execute(new SsoRefreshTask(this, url), new Void[0]);
    }

    public SessionInfo getSession() {
        return session;
    }

    /**
     * Null, blank or unparseable text yields false without touching the session; an error key
     * yields false after raising the exception-handler event with the error and message; anything
     * else is applied as group parameters and yields true.
     */
    protected boolean parseLoginResponse(String textResponse) {
        if ((textResponse != null) && (textResponse.trim().length() > 0)) {
            try {
                JSONObject responseJson = new JSONObject(textResponse);

                if (responseJson.has("error")) {
                    String error = responseJson.optString("error");
                    String message = responseJson.optString("message");

                    navigator.sendEvent("INITIALIZE_EXCEPTION_HANLDER", error, message);

                    return false;
                }
                applyGroupParams(responseJson);
                return true;
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onRegister() {
        super.onRegister();

        // Create back reference to the user model
        if (navigator.hasModel("USER_PROXY")) {
            user = (UserProxy) navigator.getModelStrict("USER_PROXY");
        }

        session = new SessionInfo();
        // Gets whatever setExtraParams stored, null if it was never called.
        session.populateFromJson(extraParams);
    }

    public void setExtraParams(JSONObject extraParams) {
        this.extraParams = extraParams;
    }

    // If the session user is the logged-in user, navigate to the library screen;
    // otherwise log out and start the SSO login.
    public void checkSessionAndLaunch(Activity activity) {
        String sessionUser = session.getUserId();

        if (sessionUser != null) {
            // Fetched again from the facade so the comparison uses the model registered now.
            user = (UserProxy) navigator.getModelStrict("USER_PROXY");

            if (user.getUserData().getUserId().equals(sessionUser)) {
                sendNotification("launchLibrary");
            } else {
                // On a mismatch the bookshelf is removed and logout announced before the new login
                // starts.
                sendNotification("removeBookshelf");
                sendNotification("USER_LOGGED_OUT", true);
                startSsoLogin(activity);
            }
        } else {
            // With no user id in the session the library opens without any user check.
            sendNotification("launchLibrary");
        }
    }

    /**
     * Same checks as parseLoginResponse, but a valid body is applied as book and spine ids.
     */
    protected boolean parseBookResponse(String textResponse) {
        if ((textResponse != null) && (textResponse.trim().length() > 0)) {
            try {
                JSONObject responseJson = new JSONObject(textResponse);

                if (responseJson.has("error")) {
                    String error = responseJson.optString("error");
                    String message = responseJson.optString("message");
                    navigator.sendEvent("INITIALIZE_EXCEPTION_HANLDER", error, message);
                    return false;
                }
                applyBookParams(responseJson);
                return true;
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
        return false;
    }

}
