package sso;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.book.data.UserProxy;
import app.webservice.WebServiceClient;
import config.ServerConfig;

import org.json.JSONObject;

/** Signs the deep-linked user in with the link's one-time code / token (SSO), then sends the app to the library. */
class SsoLoginTask extends AsyncTask<Void, Void, String> {

    private final SsoLoginPresenter presenter;
    private final Activity activity;

    SsoLoginTask(SsoLoginPresenter presenter, Activity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONObject auth = SsoLoginPresenter.createAuthJson(presenter, activity);
        return new WebServiceClient().post(ServerConfig.getSsoLoginUrl(), auth.toString(), "application/json");
    }

    /**
     * A good reply is the user's login record, saved like a normal login; the library then opens
     * the link's screen with the link's own book and screen. An error reply goes to the app's
     * error handler.
     */
    @Override
    protected void onPostExecute(String response) {
        JSONObject login = null;
        try {
            login = new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (login == null || login.has("error") || !login.has("userId")) {
            Log.d("Deeplinking", "SSO login failed");
            if (login != null && login.has("error")) {
                SsoLoginPresenter.getNavigator(presenter).sendEvent("INITIALIZE_EXCEPTION_HANLDER", login.optString("error"), login.optString("message"));
            }
            presenter.sendNotification("validate_invite_unsuccessfull");
            return;
        }
        UserProxy user = SsoLoginPresenter.getUser(presenter);
        if (user == null && SsoLoginPresenter.getNavigator(presenter).hasModel("USER_PROXY")) {
            user = (UserProxy) SsoLoginPresenter.getNavigator(presenter).getModelStrict("USER_PROXY");
            SsoLoginPresenter.setUser(presenter, user);
        }
        if (user != null) {
            user.handleLoginResponse(login);
        }
        presenter.sendNotification("launchLibrary");
    }
}
