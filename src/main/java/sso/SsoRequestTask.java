package sso;

import android.os.AsyncTask;
import android.net.Uri;

import app.webservice.WebServiceClient;
import config.ServerConfig;

/** Resolves a deep link's SSO id to the book and spine to open (deep-link screen "book"). */
class SsoRequestTask extends AsyncTask<Void, Void, String> {

    private final SsoLoginPresenter presenter;
    private final String id;

    SsoRequestTask(SsoLoginPresenter presenter, String id) {
        this.presenter = presenter;
        this.id = id;
    }

    @Override
    protected String doInBackground(Void... params) {
        return new WebServiceClient().get(ServerConfig.getSsoBookUrl(Uri.encode(id)));
    }

    /** The book and spine go into the session; the library is then told either way. */
    @Override
    protected void onPostExecute(String response) {
        if (presenter.parseBookResponse(response)) {
            presenter.sendNotification("successfullyGetBookIdSpineId");
        } else {
            presenter.sendNotification("get_bookId_spineId_unsuccessfull");
        }
    }
}
