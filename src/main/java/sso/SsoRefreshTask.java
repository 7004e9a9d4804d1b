package sso;

import android.os.AsyncTask;
import android.net.Uri;

import app.webservice.WebServiceClient;
import config.ServerConfig;

/** Validates a group-invite deep link (screen "invite") and reads its book, group and subscription. */
class SsoRefreshTask extends AsyncTask<Void, Void, String> {

    private final SsoLoginPresenter presenter;
    private final String invite;

    SsoRefreshTask(SsoLoginPresenter presenter, String invite) {
        this.presenter = presenter;
        this.invite = invite;
    }

    @Override
    protected String doInBackground(Void... params) {
        return new WebServiceClient().get(ServerConfig.getSsoInviteUrl(Uri.encode(invite)));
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
