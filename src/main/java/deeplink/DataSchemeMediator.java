package deeplink;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;

import app.book.data.UserProxy;
import app.core.BridgeMessage;
import app.core.Mediator;
import app.core.ViewMediator;
import app.events.Facade;
import app.login2.LoginErrorHandler;
import app.model.session.SessionInfo;
import app.storage.Settings2;
import sso.SsoLoginPresenter;

import org.json.JSONObject;

/** Carries a deep link (parsed by DeeplinkHandler) through the app start: holds it as DEEPLINKING_PROXY, starts the app, then opens the screen the link names. */
public class DataSchemeMediator extends ViewMediator {

    private Activity activity;
    private JSONObject deeplinkData;
    /** The link's screen is launched once; later login-state changes (an SSO switch, the status refresh) don't launch it again. */
    private boolean launched;

    public DataSchemeMediator(Activity activity, JSONObject deeplinkData) {
        super("DataSchemeMediator", activity);
        this.activity = activity;
        this.deeplinkData = deeplinkData;
    }

    public void setDeeplinkData(JSONObject deeplinkData) {
        this.deeplinkData = deeplinkData;
    }

    @Override
    public void onRegister() {
        handleDeeplink();
    }

    @Override
    public String[] getMessageNames() {
        return new String[]{"launchWithDataScheme", "launchLibrary", "removeBookshelf", "validate_invite_unsuccessfull"};
    }

    /**
     * Replaces any earlier link's session with this one, then starts the app as the splash screen
     * does. An invalid link (no data) only starts the app: this mediator steps aside first, so the
     * normal login-or-bookshelf launch happens.
     */
    public void handleDeeplink() {
        launched = false;
        Facade facade = getFacade();
        if (facade.hasModel("DEEPLINKING_PROXY")) {
            facade.getModel("DEEPLINKING_PROXY");
        }
        if (deeplinkData != null) {
            SsoLoginPresenter session = new SsoLoginPresenter("DEEPLINKING_PROXY");
            session.setExtraParams(deeplinkData);
            facade.putModel(session);
        } else {
            facade.getEvent(getMediatorName());
        }
        facade.putCache("INITIALIZE_EXCEPTION_HANLDER", new LoginErrorHandler());
        facade.sendEvent("INITIALIZE_APP", activity);
    }

    @Override
    public void handleMessage(BridgeMessage message) {
        String name = message.getName();
        Log.d("Deeplinking", "DataSchemeMediator--" + name);
        if (name.equals("launchWithDataScheme")) {
            if (!launched) {
                launched = true;
                launchScreen();
            }
        } else if (name.equals("launchLibrary")) {
            // As a normal launch of the library does: the signed-in user's id is the current user.
            UserProxy user = getFacade().hasModel("USER_PROXY") ? (UserProxy) getFacade().getModelStrict("USER_PROXY") : null;
            if (user != null && user.getUserData().language != null) {
                Settings2.currentUserId = user.getUserData().getUserId();
            }
            Intent intent = new Intent(activity, BookshelfActivity.class);
            intent.putExtra("loadedFromDataScheme", true);
            if (getFacade().hasEvent("BookshelfViewMediator")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            activity.startActivity(intent);
            release();
        } else if (name.equals("removeBookshelf")) {
            // The link belongs to another user: the open bookshelf (of the signed-in user) closes.
            Mediator bookshelf = getFacade().getEventStrict("BookshelfViewMediator");
            if (bookshelf != null && bookshelf.getContext() instanceof Activity) {
                ((Activity) bookshelf.getContext()).finish();
            }
        } else if (name.equals("validate_invite_unsuccessfull")) {
            // The SSO sign-in failed: the user signs in by hand; the link stays for the bookshelf.
            activity.startActivity(new Intent(activity, LoginActivity.class));
            release();
        }
    }

    /**
     * "registration" and "regenerate" open the login and reset-password screens. Any other screen
     * needs a signed-in user: a signed-in user goes on through the session check (which may switch
     * users by SSO), a link carrying SSO credentials signs in by SSO, and otherwise the login screen
     * opens with the link kept for after sign-in.
     */
    private void launchScreen() {
        SsoLoginPresenter session = getFacade().hasModel("DEEPLINKING_PROXY")
                ? (SsoLoginPresenter) getFacade().getModelStrict("DEEPLINKING_PROXY") : null;
        SessionInfo info = session != null ? session.getSession() : null;
        if (info == null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            release();
            return;
        }
        String screen = info.getScreenName() == null ? "" : info.getScreenName();
        if (screen.equals("registration")) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("isFromDeeplinking", info.isSuccess());
            activity.startActivity(intent);
            release();
        } else if (screen.equals("regenerate")) {
            Intent intent = new Intent(activity, ForgotPasswordActivity.class);
            intent.putExtra("resetPassword", true);
            intent.putExtra("recoveryCode", info.getRecoveryCode());
            activity.startActivity(intent);
            // ForgotPasswordActivity calls finishActivity when it is done with the link.
        } else {
            UserProxy user = getFacade().hasModel("USER_PROXY") ? (UserProxy) getFacade().getModelStrict("USER_PROXY") : null;
            boolean loggedIn = user != null && Boolean.TRUE.equals(user.getUserData().getLoggedIn());
            if (loggedIn) {
                session.checkSessionAndLaunch(activity);
            } else if (info.getOneTimePassCode() != null || info.getAccessToken() != null) {
                session.startSsoLogin(activity);
            } else {
                activity.startActivity(new Intent(activity, LoginActivity.class));
                release();
            }
        }
    }

    /** Closes the deep-link screen and takes this mediator out of the facade. */
    public void finishActivity() {
        release();
    }

    @Override
    public void release() {
        Facade facade = getFacade();
        if (facade.hasEvent(getMediatorName())) {
            facade.getEvent(getMediatorName());
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
