package sso;

import android.os.AsyncTask;
import android.net.Uri;

import app.webservice.WebServiceClient;
import config.ServerConfig;

/** Validates a group-invite deep link (screen "invite") and reads its book, group and subscription. */
class SsoRefreshTask extends AsyncTask<Void, Void, String> {

    /** Path of the invite check under the service URL; the invite code follows it. */
    static final String SSO_INVITE_PATH = "/sso/invite/";

    private final SsoLoginPresenter presenter;
    private final String invite;

    SsoRefreshTask(SsoLoginPresenter presenter, String invite) {
        this.presenter = presenter;
        this.invite = invite;
    }

    @Override
    protected String doInBackground(Void... params) {
        return new WebServiceClient().get(ServerConfig.getServiceUrl() + SSO_INVITE_PATH + Uri.encode(invite));
    }

    /** A valid invite sets the session's book, group and next screen; the library is then told either way. */
    @Override
    protected void onPostExecute(String response) {
        if (presenter.parseLoginResponse(response)) {
            presenter.sendNotification("successfullyValidateInvite");
        } else {
            presenter.sendNotification("validate_invite_unsuccessfull");
        }
    }
}
