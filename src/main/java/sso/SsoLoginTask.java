package sso;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.book.data.UserProxy;
import app.webservice.WebServiceClient;
import config.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

/** Signs the deep-linked user in with the link's one-time code / token (SSO), then sends the app to the library. */
class SsoLoginTask extends AsyncTask<Void, Void, String> {

    /** Path of the SSO sign-in call under the service URL. */
    static final String SSO_LOGIN_PATH = "/sso/login";

    private final SsoLoginPresenter presenter;
    private final Activity activity;

    SsoLoginTask(SsoLoginPresenter presenter, Activity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONObject auth = SsoLoginPresenter.createAuthJson(presenter, activity);
        return new WebServiceClient().post(ServerConfig.getServiceUrl() + SSO_LOGIN_PATH, auth.toString(), "application/json");
    }

    /**
     * A good reply carries the user's login record (saved like a normal login) and the book, group
     * and subscription of the link; the library then opens the deep-linked screen. Errors were
     * already reported by parseLoginResponse.
     */
    @Override
    protected void onPostExecute(String response) {
        if (!presenter.parseLoginResponse(response)) {
            Log.d("Deeplinking", "SSO login failed");
            presenter.sendNotification("validate_invite_unsuccessfull");
            return;
        }
        try {
            JSONObject login = new JSONObject(response);
            UserProxy user = SsoLoginPresenter.getUser(presenter);
            if (user == null && SsoLoginPresenter.getNavigator(presenter).hasModel("USER_PROXY")) {
                user = (UserProxy) SsoLoginPresenter.getNavigator(presenter).getModelStrict("USER_PROXY");
                SsoLoginPresenter.setUser(presenter, user);
            }
            if (user != null && login.has("userId")) {
                user.handleLoginResponse(login);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        presenter.sendNotification("launchLibrary");
    }
}
