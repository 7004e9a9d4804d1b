/*
 * Connects the app's named-message bus to Android screens and settings. When attached to an
 * activity, it creates the database helper, builds a user model from resource flags and sets a
 * size limit on a page history; on registration it publishes that user model if none exists and
 * logs the user out. handleMessage sends each subscribed message to its branch: login-state
 * results start the bookshelf or the login screen, or hand off to deep-link handling; logout
 * messages update the user model; connectivity changes restart analytics sync and notify both
 * JavaScript bridges; error and upgrade messages show alerts on the UI thread. Every branch uses
 * the shared activity field, so onAttach or setActivity must run before messages arrive.
 */
package app.mediator;

import app.core.BridgeMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.bookshelf3.BookshelfMediator;
import app.book.data.LrsSyncManager;
import app.book.data.PageHistory;
import app.book.data.UserProxy;
import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.events.Facade;
import app.search.view.ReaderCallbacks;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.upload.AnnotationUploader;
import app.webbridge.JsBridge;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.LoginActivity;

import app.core.ViewMediator;

import jsbridge.ReaderJsBridge;

import app.common.AlertHelper;
import data.DataManager;

import org.cambridge.he.spiral.R;

/**
 * The activity given to the constructor goes only to the superclass, so the private activity field
 * below stays null until onAttach or setActivity assigns it.
 */
public class ApplicationMediator extends ViewMediator {
    /**
     * Shared by every handler and by the dialog listener; setActivity can swap it for a later
     * screen.
     */
    private Activity activity;
    public ApplicationMediator(Activity activity) {
        super("ApplicationMediator", activity);

    }

    /**
     * Created in onAttach and published to the facade under the name USER_PROXY in onRegister, so
     * onAttach must run first.
     */
    private UserProxy userProxy;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * History of visited pages, capped by a resource integer when attached; exposed to other code
     * through getBackHistory.
     */
    private PageHistory backHistory;
    private ReaderCallbacks dataHandler;

    @Override
    public void onAttach(String name, Object body) {
        super.onAttach(name, body);
        // The attach body must be an Activity, otherwise this cast throws.
        activity = (Activity) body;
        BookDatabaseHelper.createInstance2(activity);

        // The alternate-service flag is stored on the user model and read again in
        // launchAfterLogin to decide whether downloaded content is cleared.
        Boolean usealtBaseURL = activity.getResources().getBoolean(R.bool.useAltServiceURL);
        userProxy = new UserProxy("USER_PROXY");
        userProxy.setUseAltService(usealtBaseURL);
        userProxy.setRapplesEnabled(activity.getResources().getBoolean(R.bool.isRapplesModel));

        Log.d("reader", "application mediator initiated");

        backHistory = new PageHistory();
        // The limit comes from resources, so it can be changed per build without touching this
        // code.
        int historyMaxDist = activity.getResources().getInteger(R.integer.backHistorySizeLimit);
        backHistory.setMaxSize(historyMaxDist);
    }

    public PageHistory getBackHistory() {
        return backHistory;
    }

    public ReaderCallbacks getDataHandler() {
        return dataHandler;
    }

    public void setDataHandler(ReaderCallbacks dataHandler) {
        this.dataHandler = dataHandler;
    }

    /**
     * For true, records the user id, then starts the bookshelf. It only brings the bookshelf to
     * the front if its mediator is already registered; otherwise it starts it fresh with a
     * deleteDownloadContent extra. For false, it opens the login screen. A null flag fails on
     * unboxing inside the try, so it is only printed and no screen starts.
     */
    private void launchAfterLogin(Boolean loginState) {
        try {
            Intent activityIntent = null;

            if (loginState) {
                Log.d("DataScheme", "ApplicationMediator--launch bookshelf");
                // Set before the bookshelf starts so that screen sees the logged-in user's id.
                Settings2.currentUserId = userProxy.getUserData().getUserId();
                activityIntent = new Intent(activity, BookshelfActivity.class);
                BookshelfMediator bookshelf = (BookshelfMediator) getFacade().getEventStrict("BookshelfViewMediator");
                if (bookshelf != null) {
                    // the bookshelf is already registered: bring its activity to the front
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else {
                    Boolean isAltService = userProxy.isUseAltService();
                    // Example: with the alternate service on, the extra is true and downloads are
                    // cleared here first; with it off, the extra is false and nothing is cleared.
                    activityIntent.putExtra("deleteDownloadContent", isAltService);
                    if (isAltService) {
                        AppUtils.clearDownloadContent(activity, false);
                    }
                }
            } else {
                Log.d("Logout", "launch login");
                activityIntent = new Intent(activity, LoginActivity.class);
            }
            activity.startActivity(activityIntent);
            // Finishing the current screen removes it from the back stack once the next screen is
            // started.
            activity.finish();
        } catch (Exception excep) {
            excep.printStackTrace();
        }
    }

    @Override
    public String[] getMessageNames() {
        // The message names this mediator declares interest in; each one matches a branch in
        // handleMessage.
        return new String[]{
                "LOGIN_STATE_FETCHED",
                "USER_LOGGED_OUT",
                "USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED",
                "UPLOAD_STATUS_CHANGE",
                "NETWORK_CONNECTIVITY_CHANGE",
                "APPLICATION_VERSION_NOT_SUPPORTED",
                "clearSubjectFilter",
                "HANDLE_ERROR_CODES",
                "showCustomErrorAlert",
                "clearBookshelfSort",
                "clearFxlRestriction"
        };
    }

    @Override
    public void onRegister() {
        // An existing USER_PROXY model is kept rather than replaced. logout is still called on
        // this mediator's own userProxy either way.
        if (!Boolean.valueOf(getFacade().hasModel("USER_PROXY")))
            getFacade().putModel(userProxy);
        userProxy.logout();
    }
    private void clearSortPrefs(){
        // Each clear helper wipes a whole preferences file and writes it synchronously with
        // commit, so later reads see the empty state at once.
        activity.getSharedPreferences("sortType",Context.MODE_PRIVATE).edit().clear().commit();
    }
    private void clearFxlRestrictionPrefs(){
        activity.getSharedPreferences("fxlRestriction",Context.MODE_PRIVATE).edit().clear().commit();
    }
    private void clearSubjectFilterPrefs(){
        activity.getSharedPreferences("subjectFilter",Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Override
    public void setFacadeName(String viewName) {
        // Stores the name in the inherited viewName field.
        this.viewName = viewName;
    }

    @Override
    public void handleMessage(BridgeMessage notification) {
        Log.d("Logout", "Application Mediator---" + notification.getName());

        String eventName = notification.getName();
        if (eventName.equals("BOOK_UPDATED")) {
            Log.d("Logout", "Application Mediator--checkUserLoginState--" + notification.getBody());
        }

        if (eventName.equals("LOGIN_STATE_FETCHED")) {
            Log.d("Logout", "Application Mediator--checkUserLoginState--" + notification.getBody());

            // When a deep-link mediator is registered, launching is handed to it through
            // launchWithDataScheme and the login flag in the body is not used here.
            if (!getFacade().hasEvent("DataSchemeMediator")) {
                Log.d("Deeplinking", "ApplicationMediator--LoginStateFetched--if");
                launchAfterLogin((Boolean)notification.getBody());
            } else {
                Log.d("Deeplinking", "ApplicationMediator--LoginStateFetched--else");
                sendNotification("launchWithDataScheme");
            }
        } else if (eventName.equals("USER_LOGGED_OUT")) {
            // The body carries the new login status, which is copied onto the user model as is.
            boolean status = (Boolean) notification.getBody();
            Log.d("deeplinking", "userLoggedOut notification, userStatus: " + status);
            userProxy.setUserLoggedIn(status);
        } else if (eventName.equals("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED")) {
            userProxy.setUserLoggedIn(Boolean.FALSE);
        } else if (eventName.equals("UPLOAD_STATUS_CHANGE")) {
            // Upload results are passed on unchanged to the uploader model registered as
            // UPLOAD_PROXY.
            AnnotationUploader annotationUploader = (AnnotationUploader) getFacade().getModelStrict("UPLOAD_PROXY");
            annotationUploader.handleServiceResult(notification.getBody());

        } else if (eventName.equals("NETWORK_CONNECTIVITY_CHANGE")) {
            if (activity != null) {
                ReaderJsBridge readerJsBridge = ReaderJsBridge.getInstance();
                JsBridge readerJsBridgeNew = JsBridge.getInstance();
                // Stays false unless the connectivity check passes, so both bridges always receive
                // a definite value.
                Boolean isConnected = false;
                if (ConnectivityReceiver.isConnected(activity.getApplicationContext())) {
                    isConnected = true;
                    Facade appfacade = getFacade();
                    // Analytics sync restarts only on reconnect and only when an analytics model
                    // is registered.
                    if(appfacade.hasModel("ANALYTICS_PROXY")) {
                        LrsSyncManager lrsManager = (LrsSyncManager) appfacade.getModelStrict("ANALYTICS_PROXY");
                        lrsManager.startSync();
                    }
                }

                // Each bridge singleton may not exist yet, so each is notified only when present.
                if ( readerJsBridge != null ) {
                    readerJsBridge.sendNetworkStatusChange(isConnected);
                }
                if (readerJsBridgeNew != null) {
                    readerJsBridgeNew.notifyConnectionChange(isConnected);
                }
            }
        } else if(eventName.equals("showCustomErrorAlert")){

            final String message;
            // A non-null body that differs from the empty string is used as the message; otherwise
            // the generic connection-problem text is shown.
            if(notification.getBody() != null && !notification.getBody().equals("")){
                message = (String) notification.getBody();
            }else{
                message = activity.getResources().getString(R.string.SERVICE_ERROR_CONNECTION_PROBLEM);
            }

            if (activity != null){
                final AlertHelper helper = AlertHelper.getInstance();

                // Alerts must be shown on the UI thread, and this handler may be called from
                // another thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        helper.show(activity,message,"");
                    }
                });

            }

        } else if (eventName.equals("APPLICATION_VERSION_NOT_SUPPORTED")) {

            final DataManager dataManager = DataManager.getInstance();
            // Any progress indicator held by DataManager is hidden before the upgrade dialog
            // appears.
            if ( dataManager != null ) {
                dataManager.hideProgress();
            }
            String message = activity.getResources().getString(R.string.SERVICE_ERROR_APP_UPGRADE);
            Object body = notification.getBody();
            // Non-empty body text replaces the default upgrade message. For example, a body of
            // "Please update" is shown as is, while a null or empty body leaves the resource
            // string.
            if ( body != null && body.toString().length() > 0 ) {
                message = body.toString();
            }
            Log.d("VERSION_NOT_SUPPORTED", "APPLICATION_VERSION_NOT_SUPPORTED");
            final String message1 = message;
            // Captured in a final local so the UI-thread runnable can pass it on to the dialog
            // helper.
            final String upgradeType = notification.getType();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ApplicationMediator.showUpgradeDialog(ApplicationMediator.this, "", message1, upgradeType);
                }
            });
        }else if(eventName.equals("clearSubjectFilter")){
            clearSubjectFilterPrefs();
        }

        else if(eventName.equals("HANDLE_ERROR_CODES")){
            // The body must be a String code such as "59".
            String errorCode = (String) notification.getBody();
            handleErrorCode(errorCode);
        }else if(eventName.equals("clearBookshelfSort")){
            clearSortPrefs();
        }else if(eventName.equals("clearFxlRestriction")){
            clearFxlRestrictionPrefs();
        }
    }


    /**
     * Runs on the UI thread and maps a service error code string to a localized message. Example:
     * "120" shows the revoked message in a snackbar; a code not listed, such as "999", leaves the
     * message empty, so nothing is shown.
     */
    public void handleErrorCode(final String errCode){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String alertMessage = "";
                switch (errCode) {
                    case "59":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_EMAIL_DOESNT_MATCH);
                        break;
                    case "120":
                        alertMessage = activity.getString(R.string.COMMON_REVOKED_MSG);
                        break;
                    case "53":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVALID_INVITE);
                        break;
                    case "62":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVALID_USER);
                        break;
                    case "56":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVALID_GROUP_CODE);
                        break;
                    case "60":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVALID_GROUP);
                        break;
                    case "58":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_SUBSCRIPTION_NOT_FOUND);
                        break;
                    case "138":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVALID_OPERATION);
                        break;
                    case "28":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVALID_SUBSCRIPTION);
                        break;
                    case "57":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_ACCESS_LEVEL_NOT_FOUND);
                        break;
                    case "9":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVALID_GROUP_ID);
                        break;
                    case "55":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_GROUP_ALREADY_JOINED);
                        break;
                    case "7":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_GROUP_NOT_JOINED);
                        break;
                    case "6":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_NO_GROUP_DETAIL_FETCHED);
                        break;
                    case "61":
                        alertMessage = activity.getString(R.string.SERVICE_ERROR_INVITE_EMAIL_NOT_FOUND);
                        break;
                    case "-1":
                        alertMessage = activity.getResources().getString(R.string.SERVICE_ERROR_SESSION_EXPIRED);
                        break;
                }

                // An empty message means the code had no mapping, so no snackbar is shown.
                if (alertMessage.length() > 0) {
                    AppUtils.showSnackbar(activity, alertMessage, 0);
                }
            }
        });
    }

    /**
     * Static entry point used from the UI-thread runnable in handleMessage; it forwards to the
     * instance method.
     */
    static void showUpgradeDialog(final ApplicationMediator appMediator, String title, String message, final String upgradeType) {
        appMediator.showMarketDialog(title, message, upgradeType);
    }

    /**
     * Builds a dialog the user cannot cancel, so tapping OK is the only way to leave it. OK opens
     * this app's store page.
     */
    private void showMarketDialog(String title, String message, String upgradeType) {
        new AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(this.activity.getString(R.string.COMMON_OK_CAPS), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name of the current activity is used as the store listing
                        // id.
                        final String appPackageName = getActivity(ApplicationMediator.this).getPackageName();
                        try {
                            // The market scheme is tried first. If no installed app handles it,
                            // ActivityNotFoundException triggers the web store address below.
                            getActivity(ApplicationMediator.this).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            getActivity(ApplicationMediator.this).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .show();
    }

    /**
     * Static accessor the dialog listener uses to reach the private activity field.
     */
    static Activity getActivity(ApplicationMediator mediator) {
        return mediator.activity;
    }
}
