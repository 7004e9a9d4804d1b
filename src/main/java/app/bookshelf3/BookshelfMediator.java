/*
 * Runs the bookshelf screen. It attaches to a BookshelfActivity and finds or creates the shared
 * models (library, download, upload, analytics) in a Facade registry. It then turns user actions
 * and bridge messages into calls on those models and into launches of the reader, overview, web,
 * sort, language and group screens. onAttach must run first to set activity and resources;
 * onRegister then reads the registry and builds the models through initApplicationMediator and
 * initProxies; release either handles a pending deep link or calls fetchBookshelfData. Messages
 * listed by getMessageNames arrive at handleMessage, which dispatches on the name. The
 * overviewActivity field gates many paths, and deep-link state stays in dataSchemeModel and
 * deepLinkProxy until cleanupDeepLink clears it.
 */
package app.bookshelf3;

import android.os.AsyncTask;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.service.DownloadService;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.bookshelf.AddProductActivity;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.LanguageSetting;
import com.tordenex.bookshelf.SortByView;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.webview.WebviewActivity;

import app.book.Book;
import app.book.Subscription;
import app.book.UserEntitlement;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.book.data.LrsSyncManager;
import app.book.data.UserInfo;
import app.book.data.UserProxy;
import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.book.reader.MediaDownloader;
import app.book.reader.NetworkUtils;
import app.bookshelf.DrawerMenuAdapter;
import config.ServerConfig;
import data.DataManager;
import app.core.BridgeMessage;
import app.events.Facade;
import app.mediator.ApplicationMediator;
import app.model.session.SessionInfo;
import app.navigation.ActionPanel;
import app.navigation.SortByDialog;
import app.search.view.ReaderCallbacks;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.upload.AnnotationUploader;
import app.util2.AppConstants;
import app.util2.AppState;
import app.util2.ProcessHelper;
import app.core.ViewMediator;
import jsbridge.WebViewJsBridge;
import sso.SsoLoginPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public overrides are entry points called from the activity, dialogs, the action panel or
 * the add-product screen, and what they do is set by their bodies rather than their names:
 * setTitle removes a book, setPrice cancels a download, showToast opens a buy page and clearList
 * opens help.
 */
@Instrumented
public class BookshelfMediator extends ViewMediator implements AddProductView,ReaderCallbacks {

    /**
     * Set by the checkNetworkStatusForBookshelfUpdate message when its body is
     * "isFromRedeemScreen" while an overview is open. The next UPDATED_BOOKSHELF message consumes
     * it: it opens the group screen for currentBookKey, closes the overview and resets the flag to
     * false.
     */
    private boolean redirectToGroups;

    /**
     * Built fresh in setCount for each call; USER_IMAGE_DOWNLOADED forwards the downloaded image
     * to it only while it is non-null.
     */
    private ActionPanel menu;
    /**
     * Looked up or created in onRegister and attached to the activity there; trackReadingSession
     * logs through it.
     */
    private LrsSyncManager analytics;
    /**
     * Taken from BookDatabaseHelper in onAttach, right after the helper's instance is created for
     * this activity; prepareReader writes through it.
     */
    private BookDatabaseHelper appSession;
    private AppUtils appUtils;
    /**
     * Boxed flag read in onAttach from pickEnvironmentPropFromGradle. When it is false,
     * showMessage, showToast and setImage build an empty URL, so no page opens. Unboxing it before
     * onAttach has run would throw a NullPointerException.
     */
    private Boolean productEnabled;
    private BookshelfActivity activity;
    /**
     * Key of the last book chosen through openBook, setCategory or openRedeem. launchOverview
     * sends it as the overview's "key", and the redirect to groups in handleMessage uses it.
     */
    private String currentBookKey;

    private Resources resources;
    /**
     * Assigned in onRegister from getFacade; every get-or-create of a model and every deep-link
     * check goes through it, so these paths need onRegister to have run.
     */
    private Facade mediatorRegistry;
    private DownloadManagerProxy downloadProxy;
    /**
     * Enrichment last found by dispatchAssetStatus. updateDownloadStatus reads its file size right
     * after dispatching, so the value always belongs to the asset of the current response.
     */
    private ContentItem assetStatus;
    /**
     * Bridge stored by showProduct. notifyXapi calls through it, so sendXapiEvent needs it set
     * whenever a stored statement exists.
     */
    private WebViewJsBridge callbackHandler;
    private BookshelfPresenter libraryProxy;

    /**
     * Rebuilt as a new list on every getSavedState call; addNavigationItem appends to whatever
     * list is current.
     */
    private ArrayList<JSONObject> navigationItems;
    private ApplicationMediator appMediator;
    /**
     * The open overview screen, registered through onViewReady or startActivity2. While it is set,
     * openBook, setCategory and openRedeem return early, and download progress and status reach
     * it. onBackPressed and closeOverview clear it.
     */
    private ActivityOverview overviewActivity;
    /**
     * Group id taken from a deep link for the group or redeem screens. launchOverview marks the
     * overview as a redeem screen only while it is non-null; setLoading and setCategory reset it
     * to null.
     */
    private String redeemGroupId;
    private UserProxy userProxy;
    private UserInfo userInfo;
    /**
     * Set through setActivity. The verifyAccessCodeSuccessFul and addProductSuccessFul messages
     * are ignored while it is null.
     */
    private AddProductActivity addProductActivity;
    private AnnotationUploader uploadProxy;

    /**
     * Re-read from the op1Support resource on each use in release and checkLoginMatch, so it
     * always reflects the current configuration.
     */
    private boolean op1Enabled;
    /**
     * Created in release just before checkLoginMatch runs; checkLoginMatch fills in and shows the
     * dialog only when the user does not match.
     */
    AlertDialog.Builder loginDialogBuilder;
    private SsoLoginPresenter deepLinkProxy;
    /**
     * Session read from the deep-link proxy by showLoading, isSaved or release. cleanupDeepLink
     * nulls it, and handleMessage's deep-link success branches stop early when it is null.
     */
    private SessionInfo dataSchemeModel;
    /**
     * Positive ("Continue") button of the user-mismatch dialog: it only dismisses the dialog, so
     * the signed-in user stays on the bookshelf; release has already dropped the deep link.
     */
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()

    {


        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
        }

    };
    /**
     * Negative ("Sign in") button of the same dialog: it sends USER_LOGGED_OUT through
     * notifyChanged, then dismisses the dialog and finishes the bookshelf activity.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()

    {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            notifyChanged();
            dialog.dismiss();
            activity.finish();
        }

    };

    /**
     * Only names the mediator "BookshelfViewMediator" for the registry; the activity field used
     * everywhere else is set later, in onAttach.
     */
    public BookshelfMediator(Activity activity) {
        super("BookshelfViewMediator", activity);
    }

    /**
     * Clearing the overview reference re-enables openBook, setCategory and openRedeem, which all
     * return early while an overview is tracked.
     */
    @Override
    public void onBackPressed() {
        overviewActivity = null;
    }

    /**
     * Keeps the bridge whose notifyJSObservers2 is later used by notifyXapi.
     */
    @Override
    public void showProduct(WebViewJsBridge handler) {
        callbackHandler = handler;
    }



    /**
     * Hands the presenter the current connectivity and the tpSubscriptionSupport flag so it can
     * refresh the shelf; handleMessage calls this at the end of every
     * checkNetworkStatusForBookshelfUpdate message.
     */
    @Override
    public void hideProgress() {
        Boolean connFlag1 = ConnectivityReceiver
                .isConnected(activity.getApplicationContext());
        Boolean tpFlag  = resources.getBoolean(R.bool.tpSubscriptionSupport);
        libraryProxy.onBookshelfRefreshed(connFlag1, tpFlag);
    }








    /**
     * Does nothing while an overview is open. Otherwise it records the book as the current one
     * and, when isToFetchOnlineTOC is set, asks the presenter for the table of contents and does
     * not open the overview here; handleMessage launches it on TOC_DATA_FETCHED. Without the flag
     * the overview opens at once.
     */
    public void openBook(Book book) {

        if (overviewActivity != null)
            return;

        currentBookKey = book.getBookId();
        libraryProxy.setCurrentBook(book);
        if (activity.getResources().getBoolean(R.bool.isToFetchOnlineTOC)) {
            boolean isOnline = ConnectivityReceiver.isConnected(activity.getApplicationContext());
            boolean isXAPIEnable = activity.getResources().getBoolean(R.bool.addRefererHeader);

            libraryProxy.loadCurrentTableOfContents(isOnline, isXAPIEnable);
        } else {
            launchOverview();
        }

    }

    private void openUrl(String value) {
        String source = value;
        if (!source.equals("")) {
            if ((source.indexOf("http://") < 0) && (source.indexOf("https://") < 0)) {
                source = "http://" + source;
            }
            try {
                final boolean skipData = false;
                final boolean skipBrowser = false;
                final String url = source;
                startBrowserIntent(url, skipData, skipBrowser);
            } catch (final Exception e) {

                final boolean skipData = true;
                final boolean skipBrowser = true;
                final String  url = source;

                startBrowserIntent(url, skipData, skipBrowser);
            }
        }


    }

    /**
     * The VIEW intent already carries the URI from its constructor, so setData repeats the same
     * value; skipBrowser pins the intent to the browser activity by package and class name. Both
     * flags are boxed and unboxed here.
     */
    private void startBrowserIntent(String url, Boolean skipData,
                                    Boolean skipBrowser) {

        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        if (!skipData) {
            intent.setData(uri);
        }
        if (skipBrowser) {
            intent.setClassName("com.android.browser",
                    "com.android.browser.BrowserActivity");
        }
        activity.startActivity(intent);
    }

    /**
     * Reads the book's saved position, a JSON object with spineId and positionPercent. A spineId
     * of "0" means no saved position: the reader starts with a null href and an empty idref.
     * Otherwise href becomes "#pos_" plus the percent, so 42 gives "#pos_42". With no saved data,
     * idref stays "" and href null; on a parse error the values read so far are kept.
     */
    public void launchBookPsp(String key) {
        String layoutJson = libraryProxy.findBookById(key).getTimestampData();
        String idref = "";String href = null;
        if (layoutJson!=null && !layoutJson.equals("")) {
            try {
                JSONObject layoutObject = new JSONObject(layoutJson);
                idref =layoutObject.getString("spineId");
                if (!idref.equals("0")) {
                    href = layoutObject.getString("positionPercent");
                    href = "#pos_" + href;
                }else{
                    launchReaderWithPsp(key, href, "");
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        launchReaderWithPsp(key, href, idref);
    }

    /**
     * Same position handling as launchBookPsp, but the reader is launched through launchReader,
     * which asks it not to show the PSP view.
     */
    public void launchBook(String key) {
        String layoutJson = libraryProxy.findBookById(key).getTimestampData();
        String idref = "";String href = null;
        if (layoutJson!=null && !layoutJson.equals("")) {
            try {
                JSONObject layoutObject = new JSONObject(layoutJson);
                 idref =layoutObject.getString("spineId");
                if (!idref.equals("0")) {
                   href = layoutObject.getString("positionPercent");
                   href = "#pos_" + href;
                }else{
                    launchReader(key, href, "");
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        launchReader(key, href, idref);
    }

    /**
     * org.json's put with a null value removes the key, so a null href leaves "href" out and
     * launchReaderWithObject falls back to "". Origin 5 marks a launch from the bookshelf's own
     * book actions.
     */
    private void launchReader(String key,String href,String idref){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("key",key);
            jsonObject.put("href",href);
            jsonObject.put("idref",idref);
            jsonObject.put("showPsp", false);
            jsonObject.put("readerLaunchOrigin",5);
            launchReaderWithObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the reader bundle directly instead of going through launchReaderWithObject, so the
     * revoked, expired and outdated check there is skipped; routeDeepLink makes those checks
     * before it calls this. REORDER_TO_FRONT brings an existing reader to the front instead of
     * stacking a new one, and request code 2 matches the other reader launches.
     */
    private void launchReaderWithDataScheme(String key) {

        Log.d("Deep", "launchReaderWithDataScheme");


        activity.setSearchQuery("");
        Intent readerIntent = new Intent(activity, ReaderActivity.class);
        readerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle dataBundle = new Bundle();

        // putSpineBundle reads the presenter's current book, so it runs after selectBook. The deep
        // link's own spine and position are written afterwards and override the saved position
        // whenever they are non-empty.
        libraryProxy.selectBook(key);
        putSpineBundle(dataBundle);
        String spined = dataSchemeModel.getSpineId();
        String href   = dataSchemeModel.getPosition();

        // Empty spine or position strings from the link keep whatever putSpineBundle stored.
        if (spined.length() > 0) {
            dataBundle.putString("idref", spined);

        }
        if (href.length() > 0) {
            dataBundle.putString("href", href);
        }
        dataBundle.putString("key", key);
        dataBundle.putInt("readerLaunchOrigin",6);
        readerIntent.putExtras(dataBundle);


        String productIDmOP = activity.getSelectedTabName();
        libraryProxy.setRoleForBook(productIDmOP);

        String header = libraryProxy.getBookMetadata(key);

        // Books whose metadata is "OP_PAL" (any case) are marked dirty before the reader opens.
        if (header != null && header.equalsIgnoreCase("OP_PAL")) {
            libraryProxy.getCurrentBook().setDirtyFlag(true);
        }

        // Marks the reading session as started from a deep link.
        Settings2.sessionId = "deeplink";
        activity.startActivityForResult(readerIntent, 2);
    }


    /**
     * "overview" opens the book's overview. "book" opens the reader only when getDownloadMessage
     * returns "" and the status is neither 2 nor 3; a message is shown and the overview opened
     * instead, and statuses 2 and 3 open the overview silently. For example, status 0 always
     * yields the download message. The group and redeem screens keep the link's group id first.
     * Other names do nothing here.
     */
    private void routeDeepLink(String screenName, String bookid, int downloadStatus) {
        String msg;

        if (screenName.equals("overview")) {

            setCategory(bookid);

        } else if (screenName.equals("book")) {
            Log.d("Deep", "launchReader--");
            msg = getDownloadMessage(bookid, downloadStatus);

            if (!msg.equals("")) {
                showError(msg, activity);
                setCategory(bookid);
                Log.d("Invisible3","Invisible screen should launch");
                activity.hideLoadingState();

            } else {
                // Statuses 2 and 3 fall back to the overview instead of the reader, and the
                // loading state is hidden first.
                if (downloadStatus == 2 || downloadStatus == 3) {
                    activity.hideLoadingState();
                    setCategory(bookid);

                } else {
                    launchReaderWithDataScheme(bookid);
                }
            }
        } else if (screenName.equals("myGroupsActivity"))

        {
            redeemGroupId = dataSchemeModel.getGroupId();

            setLoading(bookid, true);

        } else if (screenName.equals("redeemScreen")) {

            redeemGroupId = dataSchemeModel.getGroupId();

            openRedeem(bookid);

        }


    }

    /**
     * A null body is ignored. The order of the download calls matters: statuses are refreshed,
     * stored downloads cleared and any sync stopped before the download list is rebuilt from the
     * library, and only then is the service started.
     */
    private void handleBookshelfData(JSONObject data) {

        if (data != null) {

            activity.onMembershipLoaded(data);

            downloadProxy.updateDownloadsStatus();
            downloadProxy.clearDownloads();
            downloadProxy.stopSync();
            downloadProxy.syncDownloadsFromLibrary();

            // startDownloadService starts the service only if it is not already running.
            startDownloadService();
        }
    }



    /**
     * Stores the body's "listOfBooks" array as a string under the same key in the "subjectFilter"
     * preferences. When the key is missing, optJSONArray gives null and the resulting exception is
     * caught, so nothing is written for it, but the commit and the bookshelf refetch still run.
     */
    private void saveBookList(JSONObject updatedShelf) {

        SharedPreferences preface = activity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preface.edit();

        try {
            JSONArray listAsArray = updatedShelf.optJSONArray("listOfBooks");
            String listAsString = !(listAsArray instanceof JSONArray) ? listAsArray.toString() : JSONArrayInstrumentation.toString(listAsArray);
            editor.putString("listOfBooks", listAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the refetch below sees the stored list.
        editor.commit();
        fetchBookshelfData();
    }

    /**
     * The plan id and subject name are committed synchronously before applySubjectFilter runs.
     * That method asks AppUtils.hasPlanId whether a plan is present and turns the presenter's
     * filter on or off to match.
     */
    private void saveSubjectFilter(String pId, String sName) {

        SharedPreferences preface = activity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preface.edit();

        editor.putString("planId", pId);
        editor.putString("subjectName", sName);

        editor.commit();
        applySubjectFilter();
    }

    /**
     * Same JSON as launchReader except that showPsp is true, so the reader opens its PSP view.
     */
    private void launchReaderWithPsp(String key,String href,String idref){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("key",key);
            jsonObject.put("href",href);
            jsonObject.put("idref",idref);
            jsonObject.put("showPsp",true);
            jsonObject.put("readerLaunchOrigin",5);
            launchReaderWithObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets any search, then starts the overview for currentBookKey with request code 1.
     * bookStatus is getBookStatus's value, "" for a normal book, and the tab list comes from
     * getTabNames. isRedeemScreen is added only while a redeem group id is pending. The loading
     * state is hidden after the launch.
     */
    private void launchOverview() {

        closeScreen();
        activity.dismissOverlay();
        String mRoleId = currentBookKey;//key set when book is selected
        Intent overviewIntent = new Intent(activity, ActivityOverview.class);
        overviewIntent.putExtra("key", mRoleId);
        String bookStatus = getBookStatus(mRoleId);
        overviewIntent.putExtra("bookStatus", bookStatus);

        String[] tabsStr;
        tabsStr = getTabNames();
        // The redeem marker is added only when a deep link has supplied a group id that setLoading
        // or setCategory has not cleared yet.
        if (redeemGroupId != null) {
            overviewIntent.putExtra("isRedeemScreen", true);
        }
        overviewIntent.putExtra("tabsList", tabsStr);

        overviewIntent.putExtra("isLaunchedFromBookshelf", true);
        activity.startActivityForResult(overviewIntent, 1);
        activity.hideLoadingState();

    }

    /**
     * Applies the sync-bookmark flag and points the application mediator at this mediator and
     * activity. Each shared model is then taken from the registry or created and registered under
     * its fixed name, so all mediators share one instance. USER_PROXY is never created here; it
     * must already be registered.
     */
    private void initProxies() {
        Settings2.onlineMode = activity.getResources().getBoolean(R.bool.sendAllBookmarksInSync);

        registerApplicationMediator();

        refreshApplication();

        // Only a newly created library presenter gets the offline flag; an existing one keeps its
        // setting, while the expiry flag below is applied in both cases.
        if (!mediatorRegistry.hasModel("LIBRARY_PROXY")) {
            libraryProxy = new BookshelfPresenter("LIBRARY_PROXY");
            libraryProxy.setOffline(activity.getResources().getBoolean(R.bool.showSecuredEnrichment));
            mediatorRegistry.putModel(libraryProxy);
        } else {
            libraryProxy = (BookshelfPresenter) mediatorRegistry.getModelStrict("LIBRARY_PROXY");
        }
        libraryProxy.setExpiryEnabled(activity.getResources().getBoolean(R.bool.isTOShowExpiredBook));
        if (!mediatorRegistry.hasModel("DOWNLOAD_PROXY")) {
            downloadProxy = new DownloadManagerProxy("DOWNLOAD_PROXY");
            mediatorRegistry.putModel(downloadProxy);
        } else {
            downloadProxy = (DownloadManagerProxy) mediatorRegistry.getModelStrict("DOWNLOAD_PROXY");
        }

        if (!mediatorRegistry.hasModel("UPLOAD_PROXY")) {
            uploadProxy = new AnnotationUploader("UPLOAD_PROXY");
            mediatorRegistry.putModel(uploadProxy);
        } else {
            uploadProxy = (AnnotationUploader) mediatorRegistry.getModelStrict("UPLOAD_PROXY");
        }

        LrsSyncManager analyticsProxy;
        if (!mediatorRegistry.hasModel("ANALYTICS_PROXY")) {
            analyticsProxy = new LrsSyncManager("ANALYTICS_PROXY");
            mediatorRegistry.putModel(analyticsProxy);
        } else {
            analyticsProxy = (LrsSyncManager) mediatorRegistry.getModelStrict("ANALYTICS_PROXY");
        }

        // getModelStrict is used because no user model is ever created here; the user data read
        // now is what isEnabled, getProductId and the login checks use.
        userProxy = (UserProxy) mediatorRegistry.getModelStrict("USER_PROXY");
        userInfo = userProxy.getUserData();

        downloadProxy.attachActivity(activity);
        uploadProxy.setContext(activity);

        analyticsProxy.attach(activity);
        analyticsProxy.setEndpointUrl(getLrsUrl());

        if (mediatorRegistry.hasEvent("LoginViewMediator")) {
            mediatorRegistry.getEvent("LoginViewMediator");
        }
        // Removes the login initialization entry so that it is not kept once the bookshelf is
        // running.
        if (mediatorRegistry.hasModel("INITIALIZE_LOGIN")) {
            mediatorRegistry.removeCache("INITIALIZE_LOGIN");
        }

        // Tabs appear only when the resource allows them and isEnabled holds, that is when the
        // user's Rapples model type is not 2.
        Boolean bookshelfTabsEnabled = activity.getResources().getBoolean(R.bool.showBookshelfTabs);
        if (bookshelfTabsEnabled) {
            bookshelfTabsEnabled = isEnabled();
        }

        // Sync support, eReader support and the tab filter are applied to the presenter after the
        // user data is loaded, because the tab flag depends on that data.
        libraryProxy.setSyncEnabled(activity.getResources().getBoolean(R.bool.hasOrphanAnnotationSupport));
        libraryProxy.setEReaderSupported(activity.getResources().getBoolean(R.bool.op1Support));
        libraryProxy.setProductFilter(bookshelfTabsEnabled, activity.getResources().getStringArray(R.array.tabs));

    }

    private void registerApplicationMediator() {
        appMediator.setDataHandler(this);
    }

    private void refreshApplication() {
        appMediator.setActivity(activity);
    }

    /**
     * Does nothing when the activity has no tab list. Each tab at index i gets the title for its
     * filter name, so the list order must match the tab widget's children; an unknown filter gets
     * an empty title.
     */
    private void refreshTabs() {

        List<String> productFilters = activity.getTabs();
        if (productFilters == null) {
            return;
        }
        for (int idx = 0; idx < productFilters.size(); idx++) {
            String checkFilter = productFilters.get(idx);
            String newTitle = getTabTitle(checkFilter);
            setTabTitle(idx, newTitle);
        }
    }

    /**
     * Sends nothing when no statement is stored, since isConnected checks only for the stored
     * "xapi_data_id" value and not the network. The stored JSON gets an "event" field: 1 gives
     * "end_read_page" and 3 gives "end_reading_session"; any other id sends the statement
     * unchanged. The result goes to the page's nativeXapiEventReceived handler.
     */
    private void sendXapiEvent(int eventId) {

        if (!isConnected()) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("bookId", Context.MODE_PRIVATE);
        String currentId = sp.getString("xapi_data_id", null);
        try {
            JSONObject scenario = new JSONObject(currentId);

            if (eventId == 1) {
                scenario.put("event", "end_read_page");
            } else if (eventId == 3) {
                scenario.put("event", "end_reading_session");
            }
            String message = JSONObjectInstrumentation.toString(scenario);
            String methodName = "nativeXapiEventReceived";
            notifyXapi(methodName, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the support contact page in the web view. The query data carries the user's email, the
     * installed version name ("" when the package lookup fails), the access token from AppState,
     * the tenant code and the user's name; it goes in the separate "data" extra together with
     * launchRaiseTicketHTML.
     */
    @Override
    public void clearFields() {
        String tkn = AppState.getInstance().getMessage();
        String cod = activity.getResources().getString(R.string.tenantCode);
        String name = userInfo.getName();
        String version_code = "";

        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            version_code = info.versionName;

        } catch (Exception e) {

            e.printStackTrace();

        }

        // The values are joined into the query string as they are, without encoding.
        String data2 = "?email=" + userInfo.getEmail() + "&appversion=" + version_code + "&accesstoken=" +
                tkn + "&tenant_code=" + cod + "&name=" + name;

        String data = "https://support.example/pages/contact-us";

        Intent i = new Intent(activity, WebviewActivity.class);
        i.putExtra("url", data);
        i.putExtra("title", activity.getString(R.string.COMMON_RAISE_TICKET));
        i.putExtra("isEnrichmentSecured", false);
        i.putExtra("data", data2);
        i.putExtra("launchRaiseTicketHTML", true);
        activity.startActivity(i);
    }



    /**
     * "extendMembership" and "borrowLibraryBook" pick a configured URL only when productEnabled;
     * "url" takes value itself; any other msg leaves the URL empty. The page opens only when value
     * is non-null, and openUrl ignores an empty URL. For example, openScanner passes "" as value,
     * so the borrow URL opens when enabled.
     */
    @Override
    public void showMessage(String msg, String value) {

        Boolean productAvailable = msg.equals("extendMembership");
        String url = "";


        if (productAvailable) {
            if (productEnabled) {
                url += resources.getString(R.string.extendMembershipUrl);
            }
        } else if (msg.equals("borrowLibraryBook")) {
            if (productEnabled) {
                url += resources.getString(R.string.borrowBooksUrl);
            }
        } else if (msg.equals("url")) {
            url = value;
        }
        // The null check is on value, not on url, so "extendMembership" with a null value opens
        // nothing even when a URL was built.
        if(value !=null) {
            openUrl(url);
        }
    }

    /**
     * Opens the groups screen for the given book. The deep-link group id is passed only for a
     * group redeem with a pending id, and the pending id is always cleared afterwards. The current
     * book and its role for the selected tab are set before Settings2.currentRole is read into the
     * intent.
     */
    @Override
    public void setLoading(String bookKey, boolean isGroupRedeem) {
        Intent groupIntent = new Intent(activity, MyGroupsActivity.class);

        if (isGroupRedeem && redeemGroupId != null) {
            groupIntent.putExtra("isFromDeeplinking", true);
            groupIntent.putExtra("groupId", redeemGroupId);
        }

        // Cleared on every call, so a pending deep-link group is used at most once.
        redeemGroupId = null;
        Book book = libraryProxy.findBookById(bookKey);
        libraryProxy.setCurrentBook(book);
        libraryProxy.setRoleForBook(activity.getSelectedTabName());

        groupIntent.putExtra(AppConstants.roleIdKey, Settings2.currentRole);
        activity.startActivity(groupIntent);
    }


    /**
     * No activity is passed here; onAttach must supply one before any method that touches activity
     * can run.
     */
    public BookshelfMediator() {
        super("BookshelfViewMediator", null);

    }

    /**
     * Detaches the presenter from its events, re-subscribes the download model, drops the
     * bookshelf initialization entry and resets the media downloader singleton when it exists.
     * Both model references are nulled last, so any later call that uses them throws a
     * NullPointerException.
     */
    @Override
    public void onRemove() {
        super.onRemove();
        Facade fragment = getFacade();

        libraryProxy.unsubscribeFromEvents();

        if (fragment.hasModel("ANALYTICS_PROXY")) {
            fragment.getModel("ANALYTICS_PROXY");
        }

        fragment.getModel("LIBRARY_PROXY");

        downloadProxy.subscribeUpdates();


        fragment.removeCache("INITIALIZE_BOOKSHELF");

        fragment.getModel("DOWNLOAD_PROXY");
        MediaDownloader dloader = MediaDownloader.getInstance();

        if (dloader != null) {
            dloader.reset();
        }
        libraryProxy = null;
        downloadProxy = null;
    }

    /**
     * Returns the user's image URL as the product id.
     */
    @Override
    public String getProductId() {
        return userInfo.getImageUrl();
    }


    /**
     * Appends one drawer entry with key, label and subtitle. A null subtitle leaves the "subtitle"
     * key out, because org.json's put removes keys set to null.
     */
    private void addNavigationItem(String id, String label, String detail) {

        try {
            JSONObject navigationItem = new JSONObject();
            navigationItem.put("key", id);
            navigationItem.put("value", label);
            navigationItem.put("subtitle", detail);
            navigationItems.add(navigationItem);
        } catch (Exception e) {

            e.printStackTrace();

        }

    }


    /**
     * Adds the current book's saved position to the bundle only when one exists: no data, or a
     * spineId of "0", adds nothing, and otherwise href is "#pos_" plus positionPercent and idref
     * is the spine id.
     */
    private void putSpineBundle(Bundle dataBundle) {
        String layoutJson = libraryProxy.getCurrentBook().getTimestampData();
        if (layoutJson == null || layoutJson.equals("")) {
            return;
        }
        String spinePosition;
        try {
            JSONObject layoutObject = new JSONObject(layoutJson);
            String idref = layoutObject.getString("spineId");
            if (!idref.equals("0")) {
                spinePosition = "#pos_" + layoutObject.getString("positionPercent");
                dataBundle.putString("href", spinePosition);
                dataBundle.putString("idref", idref);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Re-applies localized texts after a language change: the action bar title, a freshly built
     * drawer list, and the cancel, extend-membership and sort labels on the views that exist in
     * the current layout. It then refreshes the fragment and the tab titles.
     */
    public void refreshNavigation() {
        activity.getSupportActionBar().setTitle(activity.getString(R.string.BOOKSHELF_MY_LIBRARY));
        Bundle state = getSavedState();
        DrawerMenuAdapter dataAdapter = activity.getTabAdapter();
        // getSavedState builds a new list on each call, so the adapter gets entries in the current
        // language.
        ArrayList<JSONObject> navItems = (ArrayList<JSONObject>) state.getSerializable("navigationList");
        dataAdapter.setItems(navItems);
        dataAdapter.notifyDataSetChanged();
        TextView textView = (TextView) this.activity.findViewById(R.id.txtCancel);
        if (textView != null) {
            textView.setText(R.string.COMMON_CANCEL);
        }
        textView = (TextView) this.activity.findViewById(R.id.btnExtendMembership);
        if (textView != null) {
            textView.setText(R.string.BOOKSHELF_EXTEND_MEMBERSHIP);
        }
        textView = (TextView) this.activity.findViewById(R.id.btnSortBy);
        if (textView != null) {
            textView.setText(R.string.BOOKSHELF_SORT_BY);
        }
        activity.refreshFragment();
        refreshTabs();
    }

    /**
     * Clears any stored start-book id, then handles a pending deep link. An "invite" link and a
     * "book" link with a non-empty id start an SSO step and return at once; their outcome comes
     * back through handleMessage's invite and spine-id branches. Other links are handled and
     * cleared here.
     */
    @Override
    public void showLoading() {
        Log.d("Deep", "handleDataSchemeLaunch--Mediator");
        activity.getSharedPreferences("bookId", Activity.MODE_PRIVATE).edit().remove("id").commit();

        if (mediatorRegistry.hasModel("DEEPLINKING_PROXY")) {

            deepLinkProxy = (SsoLoginPresenter) mediatorRegistry.getModelStrict("DEEPLINKING_PROXY");
            Log.d("Deep", "handleDataSchemeLaunch,,proxy exist--Mediator");
            dataSchemeModel = deepLinkProxy.getSession();
            if (dataSchemeModel != null) {

                Log.d("Deep", "DataSchemeModel, bookId--" + dataSchemeModel.getBookId());

                // Returning here also skips the delayed hiding of the loading state at the end;
                // the success and failure messages handle it later.
                if (dataSchemeModel.getScreenName().equals("invite")) {
                    deepLinkProxy.startSsoRefresh(dataSchemeModel.getJson().optString("invite"));
                    return;
                } else if (dataSchemeModel.getScreenName().equals("book")) {
                    if (dataSchemeModel.getId() != null && !dataSchemeModel.getId().isEmpty()) {
                        deepLinkProxy.startSsoRequest(dataSchemeModel.getId());
                        return;
                    }
                }

                Log.d("launchScreen", "launchScreen--" + dataSchemeModel.getScreenName());

                // Deep links that need no SSO step are routed right away, and the link state is
                // cleared afterwards so it is handled only once.
                handleDataScheme(dataSchemeModel.getBookId(), dataSchemeModel.getScreenName(), dataSchemeModel.getIsbn());
                cleanupDeepLink();
            }

        }    Log.d("Invisible2","-----called-----");

        Handler handler = new Handler();
        // The loading overlay is hidden 3000 ms later whatever happened above, run on the UI
        // thread through the activity.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d("RedirectingScreen", "-----setBookshelfOverlayGone----");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      activity.hideLoadingState();
                    }
                });
            }
        },3000);

    }

    /**
     * Offline, a snackbar is shown and no redeem request is sent; online, the presenter redeems
     * the code for the given tab.
     */
    public void submitAccessCode(String isbnOrTitle, boolean online, String tab) {
        Boolean isConnected = ConnectivityReceiver.isConnected(activity.getApplicationContext());
        if (!isConnected) {
            AppUtils.showSnackbar(activity, activity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), -1);
            return;
        }
        libraryProxy.redeemAccessCode(isbnOrTitle, online, tab);
    }


    /**
     * True when a stored statement id exists under "xapi_data_id", whatever the network state;
     * clearXapiData makes it false again.
     */
    @Override
    public boolean isConnected() {
        SharedPreferences sp = activity.getSharedPreferences("bookId", Context.MODE_PRIVATE);
        String currentId = sp.getString("xapi_data_id", null);
        return (currentId != null);
    }

    /**
     * The first argument is the bridge method name and the second the JSON payload, which is how
     * sendXapiEvent passes them.
     */
    private void notifyXapi(String message, String scenario) {
        callbackHandler.notifyJSObservers2(message, scenario);
    }



    /**
     * Gets or creates the analytics model in the registry, so a statement can be recorded even
     * before initProxies has run.
     */
    @Override
    public void updateSummary(String statementType, String source) {

        LrsSyncManager analyticsProxy;
        if (mediatorRegistry.hasModel("ANALYTICS_PROXY")) {
            analyticsProxy = (LrsSyncManager) mediatorRegistry.getModelStrict("ANALYTICS_PROXY");
        } else {
            analyticsProxy = new LrsSyncManager("ANALYTICS_PROXY");
            mediatorRegistry.putModel(analyticsProxy);
        }
        analyticsProxy.recordStatement(statementType, source);
    }

    /**
     * Opens the reader for a start book stored under "id" in the "bookId" preferences, using its
     * saved position. A spineId of "0" gives empty href and idref. bindJson then starts the reader
     * unless one is already on top. handleMessage calls this after BOOKSHELF_DATA_FETCHED.
     */
    @Override
    public void refreshList() {
        SharedPreferences sp = activity.getSharedPreferences("bookId", Context.MODE_PRIVATE);
        String startkey = sp.getString("id", "");
        if (!(startkey == null) && !startkey.equals("")) {
            Book book = libraryProxy.findBookById(startkey);
            if (book != null) {
                String jsonLayout = book.getTimestampData();
                if (jsonLayout != null && !jsonLayout.equals("")) {
                    try {
                        JSONObject layoutObject = new JSONObject(jsonLayout);
                        String currentSpine = layoutObject.getString("spineId");
                        String spinePosition = "";
                        if (!currentSpine.equals("0")) {
                            spinePosition = "#pos_" + layoutObject.getString("positionPercent");
                        }else {
                            currentSpine = "";
                        }
                        JSONObject savedObject = new JSONObject();

                        savedObject.put("key", startkey);
                        savedObject.put("href", spinePosition);
                        savedObject.put("idref", currentSpine);
                        bindJson(savedObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The stored id is cleared on every call, found or not, so one stored start book is opened
        // at most once.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("id", "");
        editor.commit();

    }

    /**
     * A null statement is ignored; the application object is cast to OpenPageApplication for the
     * analytics call.
     */
    public void trackReadingSession(JSONObject xapiStatement) {
        if (xapiStatement != null) {
             analytics.logAnalyticsEvent(xapiStatement, ((OpenPageApplication) activity.getApplication()));
        }
    }

    /**
     * Offline, only a snackbar is shown. Online, the shared DataManager is created on first use
     * and its progress dialog shown before the presenter reactivates the code; dismissDialog hides
     * that dialog later.
     */
    @Override
    public void showDialog(String isbnOrTitle, String tab, boolean online) {
        Boolean isConnected = ConnectivityReceiver.isConnected(activity.getApplicationContext());
        if (!isConnected) {
            AppUtils.showSnackbar(activity, activity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), -1);
            return;
        } else {
            if (DataManager.getInstance() == null) {
                DataManager.init(activity);
            }

            String message = activity.getString(R.string.PLEASE_WAIT);
            DataManager.getInstance().showProgress(message, "", Boolean.FALSE);
            libraryProxy.reactivateCode(isbnOrTitle, tab, online);
        }
    }


    /**
     * With the new theme the sort choice is a dialog fragment; otherwise the SortByView screen
     * opens with request code 6. Both receive the localized label of the stored sort type and the
     * selected tab.
     */
    @Override
    public void onButtonClick(View view) {


        if (activity.getResources().getBoolean(R.bool.isToShowBookshelfNewTheme)) {

            String sortType = AppUtils.getInstance().getSortType(activity);
            String sortValue = getSortLabel(sortType);
            String selectedTab = activity.getSelectedTabName();
            SortByDialog sortByDialog = new SortByDialog();
            sortByDialog.configure(activity, sortValue, selectedTab);
            sortByDialog.show(activity.getSupportFragmentManager(), sortByDialog.getTag());
        } else {
            Intent launchSort = new Intent(activity, SortByView.class);
            String sortLabel = getSortLabel(AppUtils.getInstance().getSortType(activity));
            launchSort.putExtra("sortData", sortLabel);
            launchSort.putExtra("selectedTab", activity.getSelectedTabName());
            activity.startActivityForResult(launchSort, 6);
        }
    }

    /**
     * Turns the stored language code into its display label ("vi", "ja", "ar"; anything else shows
     * English) and opens the language picker with request code 5. setPath maps the chosen label
     * back to a code.
     */
    @Override
    public void finishEditing() {
        String  currentLang = appUtils.getSelectedLanguage(activity);

        String pt = activity.getString(R.string.BOOKSHELF_LANGUAGE_ENGLISH);

        if (currentLang.equals("vi")) {
            pt = activity.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE);
        } else if (currentLang.equals("ja")) {
            pt = activity.getString(R.string.JAPANESE);
        } else if (currentLang.equals("ar")) {
            pt = activity.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC);
        }

        Intent launchLangSelector = new Intent(activity, LanguageSetting.class);
        launchLangSelector.putExtra("language", pt);
        activity.startActivityForResult(launchLangSelector, 5);
    }

    /**
     * Forwarded only while an overview is open and the response's book has the current book's
     * ISBN. The response's assetId and progress are passed to that enrichment as
     * "assetDownloadProgressChanged".
     */
    public void updateDownloadProgress(String response) {

        if (isCurrentBook(response) && overviewActivity != null) {

            try {
                JSONObject downloadData = new JSONObject(response);
                String assetId = downloadData.getString("assetId");
                Integer progress = downloadData.getInt("progress");
                dispatchAssetStatus(assetId, progress, "assetDownloadProgressChanged");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the book from the shelf with both presenter flags false.
     */
    @Override
    public void setTitle(String itemId) {
        libraryProxy.removeBook(itemId, false, false);
    }

    /**
     * Same gate as updateDownloadProgress; here the "status" value is dispatched as
     * "assetDownloadStatusChanged". Status 0 with isAssetDeleted true, or status 3, also refreshes
     * the overview's enrichment tab with the asset's file size and that status; other statuses
     * refresh nothing.
     */
    public void updateDownloadStatus(String response) {

        if (isCurrentBook(response) && overviewActivity != null) {

            try {
                JSONObject downloadData = new JSONObject(response);
                String assetId = downloadData.getString("assetId");
                Integer progress = downloadData.getInt("status");
                dispatchAssetStatus(assetId, progress, "assetDownloadStatusChanged");
                // assetStatus was just set by dispatchAssetStatus, so the file size belongs to
                // this response's asset.
                if (progress == 0 && downloadData.has("isAssetDeleted")) {
                    Boolean hasRemoved = downloadData.getBoolean("isAssetDeleted");
                    if (hasRemoved) {
                        updateOverviewDownload(assetStatus.getFileSize(), 0);
                    }

                } else if (progress == 3) {
                    updateOverviewDownload(assetStatus.getFileSize(), 3);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored when no overview is open, for example after it was closed between the check and this
     * call.
     */
    private void updateOverviewDownload(int size, int status) {
        if (overviewActivity != null) {
            overviewActivity.refreshEnrichmentFragment(size, status);
        }
    }

    /**
     * Builds the buy URL from the buyBook resource plus the book's ISBN, or "" when products are
     * disabled, and passes it through showMessage's "url" case; an empty URL opens nothing.
     */
    @Override
    public void showToast(String isbn) {

        String title = libraryProxy.findBookById(isbn).getIsbn();
        String url = productEnabled ? resources.getString(R.string.buyBook)+title : "";
        showMessage("url", url);

    }

    /**
     * Looks up the id of the book's "library" subscription and runs the return task through
     * AsyncTaskInstrumentation.execute, which starts it like AsyncTask.execute.
     */
    @Override
    public void setSubtitle(String bookKey) {
        String subscriptionId = libraryProxy.findBookById(bookKey).findSubscription("library").getId();
        LoadBookOnlineTask loadTask = new LoadBookOnlineTask(this, bookKey, subscriptionId);
        AsyncTaskInstrumentation.execute(loadTask, new Void[0]);
    }

    /**
     * Reuses the registered ApplicationMediator or creates and registers one. Either way
     * appMediator is set before initProxies, which calls registerApplicationMediator and
     * refreshApplication on it.
     */
    private void initApplicationMediator() {

        if (mediatorRegistry.hasEvent("ApplicationMediator")) {
            appMediator = (ApplicationMediator) mediatorRegistry.getEventStrict("ApplicationMediator");
            initProxies();
        } else {
            appMediator = new ApplicationMediator(activity);
            mediatorRegistry.registerEvent(appMediator);
            initProxies();
        }
    }

    /**
     * The list filter follows the sarasSubjectFilter resource, and the plan filter is on only
     * while a plan id is stored.
     */
    private void applySubjectFilter() {

        boolean isFlagEnabled = activity.getResources().getBoolean(R.bool.sarasSubjectFilter);
        libraryProxy.setFilterByList(isFlagEnabled);
        boolean isPlanPresent = AppUtils.hasPlanId(activity);
        libraryProxy.setFilterEnabled(isPlanPresent);
    }

    /**
     * "startTime" uses the position returned by sortShelvesByTime, "lastRead" sorts the shelves
     * and always returns 0, and any other type, such as "ascending", goes to sortBooks. The
     * activity reloads its content before the position is returned.
     */
    @Override
    public int findPosition(String sortType) {
        int position;
        if (sortType.equals("startTime")) {
            position = libraryProxy.sortShelvesByTime();
        } else if (sortType.equals("lastRead")) {
            libraryProxy.sortShelves();
            position = 0;
        } else {
            position = libraryProxy.sortBooks(sortType);
        }
        activity.reloadContent();
        return position;
    }

    /**
     * Only Rapples model type 2 turns the feature off.
     */
    @Override
    public boolean isEnabled() {
        return userInfo.getRapplesModelType() != 2;

    }

    /**
     * A network state of 1 or more counts as online; offline shows a toast on the UI thread. For a
     * found book that is not queued, the download is cancelled and setStatus then decides between
     * a reset and a new download.
     */
    @Override
    public void setPrice(String key) {

        Boolean isConnected = (NetworkUtils.getNetworkState(activity) >= 1);
        if (!isConnected) {
            showErrorOnUi(activity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
        } else {
            Book currentBook = libraryProxy.findBookById(key);
            Boolean isQueued = downloadProxy.isQueued(currentBook);
            if (!isQueued) {
                if (currentBook!=null) {
                    downloadProxy.cancelDownload(currentBook);
                    setStatus(key);
                }
            }
        }

    }

    /**
     * Opens the action panel anchored at the given view. Its top offset is the action bar height
     * plus the status bar height minus 10 px, so 56 and 24 give 70. If the user JSON cannot be
     * parsed, the panel receives null data.
     */
    @Override
    public void setCount(int ctaId) {
        int actionbarSize;
        actionbarSize = activity.getSupportActionBar().getHeight();

        int statusBarHeight = AppUtils.getInstance().getStatusBarHeight(activity);

        View view = activity.findViewById(ctaId);
        menu = new ActionPanel(activity, view);
        menu.setCallback(this);

        JSONObject userObject = null;
        try {

            userObject = new JSONObject(userInfo.toJson());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        menu.setData(userObject, ((actionbarSize + statusBarHeight) - 10));
    }

    /**
     * Called from setStatus: a mandatory update resets the book, and otherwise a download starts
     * with its flag set to false.
     */
    @Override
    public void updateFlag(String bookId, Boolean expired) {

        if (expired) {
            libraryProxy.resetBook(bookId);
        } else {
            downloadProxy.startDownload(bookId, false);
        }
    }

    /**
     * Builds the extend URL from the extendBook resource plus the ISBN, or "" when products are
     * disabled; an empty URL opens nothing.
     */
    @Override
    public void setImage(String bookKey) {
        String title = libraryProxy.findBookById(bookKey).getIsbn();
        String url = "";

        if (productEnabled) {
            url = resources.getString(R.string.extendBook) + title;
        }
        showMessage("url", url);
    }


    /**
     * Resets search, finishes any open overview and dismisses the overlay before choosing a path.
     * A book whose status is revoked, expired or outdated goes to setCategory instead and the
     * reader does not start. Otherwise the book is selected and the reader starts with request
     * code 2 and the role for the selected tab.
     */
    public void launchReaderWithObject(JSONObject linkState) {

        closeScreen();


        // The overview is finished, but the field stays set until onBackPressed or closeOverview
        // clears it.
        if (overviewActivity != null) {
            overviewActivity.finish();
        }

        activity.dismissOverlay();
        Intent readerIntent = new Intent(activity, ReaderActivity.class);
        Bundle dataBundle = new Bundle();
        try {
            String key = linkState.getString("key");
            // getBookStatus returns "" for a readable book, so any other value routes to
            // setCategory.
            String bookStatus = getBookStatus(key);
            if (!bookStatus.equals("")) {
                setCategory(key);
                return;
            }

            libraryProxy.selectBook(key);

            // Missing href and idref become "", missing showPsp becomes false, and optInt gives 0
            // for a missing readerLaunchOrigin. On a JSON error the bundle keeps what was added
            // before it, and the reader is still started.
            String href = linkState.has("href") ? linkState.getString("href") : "";
            String idref = linkState.has("idref") ? linkState.getString("idref") : "";
            boolean showPsp = linkState.has("showPsp") ? linkState.getBoolean("showPsp") : false;
            int readerLaunchOrigin = linkState.optInt("readerLaunchOrigin");

            dataBundle.putString("key", key);
            dataBundle.putString("href", href);
            dataBundle.putString("idref", idref);
            dataBundle.putInt("readerLaunchOrigin", readerLaunchOrigin);
            dataBundle.putBoolean("showPsp", showPsp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        readerIntent.putExtras(dataBundle);

        String productIDmOP = activity.getSelectedTabName();
        libraryProxy.setRoleForBook(productIDmOP);
        activity.startActivityForResult(readerIntent, 2);
    }

    /**
     * True when the presenter holds organization books.
     */
    @Override
    public boolean isEmpty2() {
        return libraryProxy.hasOrganizationBooks();
    }

    /**
     * The result ends as the enrichment flag of the last subscription in the list. A book with no
     * subscriptions gives true, and an exception keeps the value reached so far. getTabNames uses
     * it to decide whether the enrichments tab stays.
     */
    private boolean allSectionsComplete() {

        boolean bookFullyEnriched = true;
        try {
            Book book = libraryProxy.getCurrentBook();
            for (Subscription sub : book.getSubscriptions()) {
                bookFullyEnriched = sub.isEnrichmentEnabled();
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
        return bookFullyEnriched;
    }

    /**
     * Loads cached or fresh shelf data first, then re-registers this mediator with the application
     * mediator, and only then asks the activity to load its features and redraw.
     */
    private void fetchBookshelfData() {

        Log.d("Bookshelf", "fetchData");
        loadCachedData(activity.isLoadedFromDataScheme());
        registerApplicationMediator();
        activity.loadBookshelfFeatures();
        activity.updateBookshelfView();
    }

    private void setTabTitle(int idx, String title) {

        TextView tabMain = (TextView) activity.getTabHostView().getTabWidget().getChildAt(idx).findViewById(R.id.tabsText);
        title = "" + title;
        tabMain.setText(title);
    }

    /**
     * Returns the presenter's current search text; closeScreen compares it with "" to decide
     * whether a reset is needed.
     */
    @Override
    public String getCurrentKey() {
        return libraryProxy.getSearchText();
    }

    @Override
    public void clearList() {
        boolean isConnected = ConnectivityReceiver.isConnected(activity.getApplicationContext());
        String helpUrl = activity.getString(R.string.help_url);
        boolean isAloneFile = helpUrl.contains("file:///");
        boolean isOffline = !isConnected && !isAloneFile;
        if (isOffline) {
            showError(activity.getResources().getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), activity);
            return;
        }
        Intent launchHelp = new Intent(activity, WebviewActivity.class);
        launchHelp.putExtra("url", helpUrl);
        launchHelp.putExtra("isEnrichmentSecured", false);
        launchHelp.putExtra("title", activity.getString(R.string.COMMON_HELP));
        activity.startActivity(launchHelp);
    }

    /**
     * Falls back to the current book when the id is unknown. The checks run in this order: book
     * status 3 gives "revokedBook"; an "expired" subscription whose type equals the selected tab
     * gives "expired"; an update-required type of 1 or 2 gives "outdated"; anything else gives "".
     * Thus an expired and outdated book on its own tab reports "expired".
     */
    private String getBookStatus(String key) {

        String currentTab = activity.getSelectedTabName();

        Book selectedBook = libraryProxy.findBookById(key);
        if (selectedBook == null) {
            selectedBook = libraryProxy.getCurrentBook();
        }

        if (selectedBook.getBookStatus() == 3) {
            return "revokedBook";
        }

        ArrayList<Subscription> subscriptions = selectedBook.getSubscriptions();

        for (int i = 0; i < subscriptions.size(); i++) {

            Subscription subscription = subscriptions.get(i);
            String productType = subscription.getType();

            if (productType.equals(currentTab) && subscription.getStatus().equals("expired")) {

                    return "expired";

            }
        }

        int locationFlag = selectedBook.getUpdateRequiredType();
        String bookUpdate = "";

        switch (locationFlag) {

            case 1:
                bookUpdate = "outdated";
                break;
            case 2:
                bookUpdate = "outdated";
                break;
        }

        return bookUpdate;
    }

    /**
     * Online, the presenter fetches the whole shelf, dropping items when asked; offline, the empty
     * state is shown.
     */
    public void refreshBookshelf(boolean dropItems) {

        Boolean isConnected = ConnectivityReceiver
                .isConnected(activity.getApplicationContext());
        if (isConnected) {
            libraryProxy.fetchFullBookshelf(dropItems);

        } else {
            showNoBooks();
        }
    }

    /**
     * Returns without launching when the top task's activity short name equals the reader class
     * name. Otherwise it marks the book dirty for "OP_PAL" metadata and clean for anything else,
     * then hands the link state to launchReaderWithObject.
     */
    @Override
    public void bindJson(JSONObject linkState) {

        ActivityManager activityManager = (ActivityManager) activity.getSystemService(activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(1);

        ComponentName componentInfo = recentTasks.get(0).topActivity;

        // Only the single most recent task is inspected.
        if (recentTasks.get(0).topActivity.getShortClassName().equals(ReaderActivity.class.getName())) {
            return;
        }
        String key = null;
        Book book = null;
        try {
            key = linkState.getString("key");
            book = libraryProxy.findBookById(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String header = libraryProxy.getBookMetadata(key);

        if (header != null && header.equalsIgnoreCase("OP_PAL")) {
            book.setDirtyFlag(true);
        } else {
            book.setDirtyFlag(false);
        }

        launchReaderWithObject(linkState);

    }

    /**
     * Yes on a book whose download status is not 1 cancels the download notification and shows a
     * snackbar with the book's title formatted into the message; status 1 shows the cancel-failed
     * error. The dialog appears on the passed activity, and the snackbar on the bookshelf
     * activity.
     */
    private void confirmCancelDownload(final String bookId, final Activity activity) {

        String title = activity.getResources().getString(R.string.BOOKSHELF_BOOK_DOWNLOADING_CANCEL);
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(title)
                .setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Book book = libraryProxy.findBookById(bookId);
                        if (book.getDownloadStatus() != 1) {
                            downloadProxy.cancelDownloadNotification(book);
                            int bookCancelText = R.string.DOWNLOAD_CANCELED_MESSAGE;
                            String bookCancelTexst =
                                    String.format(
                                            BookshelfMediator.this.activity.getResources().getString(bookCancelText),
                                            book.getTitle());
                            AppUtils.showSnackbar(BookshelfMediator.this.activity, bookCancelTexst, 0);
                        } else {
                            showError(resources.getString(R.string.COMMON_CANCEL_DOWNLOAD_FAILED), BookshelfMediator.this.activity);
                        }


                    }
                }).setNegativeButton(R.string.COMMON_BTN_NO,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        alert.show();

    }

    /**
     * Clears every value in the "subjectFilter" preferences (plan, subject and book list) and
     * re-applies the filter, which then sees no plan, before the shelves are refreshed.
     */
    @Override
    public void resetForm() {
        SharedPreferences preface = activity.getSharedPreferences("subjectFilter", Activity.MODE_PRIVATE);
        preface.edit().clear().commit();
        applySubjectFilter();
        libraryProxy.refreshShelves();
    }

    /**
     * Passes the value to confirmDeleteBook as a book key; the dialog's text comes from resources,
     * and Yes cancels the download of that book when it is found.
     */
    @Override
    public void showError(String err){
        if(activity!=null)
            confirmDeleteBook(err,activity);
    }

    /**
     * Safe to call from a background thread, because the toast is posted to the UI thread.
     */
    public void showErrorOnUi(final String error) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.showToast(error);
            }
        });
    }

    /**
     * The message is read from this mediator's activity but shown on activity2, as a snackbar, or
     * as a toast when activity2 is null.
     */
    private void showServiceProviderError(Activity activity2) {

        String errMsg = activity.getResources().getString(R.string.COMMON_INTERNET_SERVICE_PROVIDER);
        showError(errMsg, activity2);
    }


    /**
     * Finishes the tracked overview and forgets it, so the book-opening paths work again.
     */
    private void closeOverview() {
        if (overviewActivity != null) {
            overviewActivity.finish();
            overviewActivity = null;
        }
    }

    /**
     * Confirms through a dialog on the given activity; Yes cancels the download of the book with
     * this key when the key is found.
     */
    private void confirmDeleteBook(final String key, final Activity activity) {

        String title = activity.getResources().getString(R.string.BOOKSHELF_BOOK_DELETE_TITLE_MSG);
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(title)
                .setTitle(activity.getResources().getString(R.string.COMMON_DELETE_TITLE))

                .setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {



                        Book book = libraryProxy.findBookById(key);
                        if (book != null)
                            downloadProxy.cancelDownload(book);


                    }
                }).setNegativeButton(R.string.COMMON_BTN_NO,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        alert.show();

    }

    /**
     * Shown when the shelf cannot be refreshed offline.
     */
    private void showNoBooks() {

        String defaultTitle = activity.getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE);
        activity.showEmptyState(defaultTitle, "");

    }

    /**
     * Same offline check and progress dialog as showDialog(String, String, boolean), followed by
     * an access-code check in the presenter.
     */
    @Override
    public void setChecked(String itemId, boolean b) {
        Boolean isConnected = ConnectivityReceiver.isConnected(activity.getApplicationContext());
        if (!isConnected) {
            AppUtils.showSnackbar(activity, activity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), -1);
            return;
        }
        if (DataManager.getInstance() == null) {
            DataManager.init(activity);
        }
        String message = activity.getString(R.string.PLEASE_WAIT);
        DataManager.getInstance().showProgress(message, "", Boolean.FALSE);
        libraryProxy.checkAccessCode(itemId, b);
    }

    /**
     * Finds the enrichment with this asset id in the current book and notifies it of the new value
     * under the given property name.
     */
    private void dispatchAssetStatus(String assetId, int progress, String notificationName) {
        Book book = libraryProxy.getCurrentBook();
        assetStatus = null;
        assetStatus = book.findEnrichment(assetId);
        assetStatus.notifyPropertyChanged(notificationName, progress);

    }

    /**
     * Ignored while an overview is open. Otherwise it records the key; offline, only the loading
     * state is hidden, and online, the book's details are requested.
     */
    private void openRedeem(String bookKey) {

        if (overviewActivity != null) {
            return;
        }

        currentBookKey = bookKey;
        Boolean isConnected = ConnectivityReceiver
                .isConnected(activity.getApplicationContext());
        if (!isConnected) {

            activity.hideLoadingState();
        } else {
            downloadProxy.fetchBookDetails(bookKey);
        }
    }

    /**
     * With op1Support, the dialog is built from the deep link's email compared case-insensitively
     * with the signed-in email; otherwise the user id is compared. On a mismatch a non-cancelable
     * dialog offers Continue (stay) or Sign in (log out) and false is returned. loginDialogBuilder
     * must have been created beforehand, as release does.
     */
    protected boolean checkLoginMatch(String userIdentifier, String email) {


        if (userInfo == null) {
            userInfo = userProxy.getUserData();
        }
        String name = userInfo.getUserId();
        String mail = userInfo.getEmail();


        op1Enabled = activity.getResources().getBoolean(R.bool.op1Support);
        // A missing user model is read lazily from the user proxy on entry; the email and user id
        // are taken from it before this branch.
        if (op1Enabled) {
            if (!mail.equalsIgnoreCase(email)) {
                loginDialogBuilder.setCancelable(false);
                String message = activity.getResources().getString(R.string.login_from_op1);

                // "userName" in the text is replaced with the deep link's email here and with the
                // signed-in user's name in the other branch. replaceAll treats both the pattern
                // and the replacement as regular-expression syntax.
                if (message != null && message.contains("userName")) {

                    message = message.replaceAll("userName", dataSchemeModel.getEmail());
                }
                loginDialogBuilder.setMessage(message);


                loginDialogBuilder.setPositiveButton(R.string.CONTINUE, closeListener);
                loginDialogBuilder.setNegativeButton(R.string.SIGN_IN, exitListener);
                loginDialogBuilder.create();
                loginDialogBuilder.show();

                return false;
            }
        } else {
            if (!name.equalsIgnoreCase(userIdentifier)) {
                loginDialogBuilder.setCancelable(false);
                String message = activity.getResources().getString(R.string.login_differnt_user);

                if (message != null && message.contains("userName")) {

                    message = message.replaceAll("userName", userInfo.getName());
                }
                loginDialogBuilder.setMessage(message);

                loginDialogBuilder.setPositiveButton(R.string.CONTINUE, closeListener);
                loginDialogBuilder.setNegativeButton(R.string.SIGN_IN, exitListener);

                loginDialogBuilder.create();
                loginDialogBuilder.show();

                return false;
            }
        }


        return true;
    }

    /**
     * 100 re-runs setStatus for the book, 101 asks to cancel its download, 102 parses bookId as
     * link-state JSON and opens the reader (null when parsing fails), and 104 reloads all details
     * of the current book. Other ids are ignored.
     */
    @Override
    public void onError(int actionId, final String bookId) {
        JSONObject md;

        switch (actionId) {

            case 100:
                this.setStatus(bookId);
                break;
            case 101:
                this.addItem(bookId);
                break;

            case 102:

                try {
                    md = new JSONObject(bookId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    md = null;
                }
                this.bindJson(md);
                break;

            case 104:
                libraryProxy.loadBookDetail(libraryProxy.getCurrentBook(), "all", true);
                break;
        }

    }

    /**
     * Clears the activity's query, and resets the presenter's search only when a search text is
     * set.
     */
    @Override
    public void closeScreen() {
        activity.setSearchQuery("");
        String keyName = getCurrentKey();
        if (!keyName.equals("")) {
            libraryProxy.resetSearch();
        }
    }

    /**
     * Sends USER_LOGGED_OUT with false as its body.
     */
    @Override
    public void notifyChanged() {
        boolean isLogout = false;
        sendNotification("USER_LOGGED_OUT", isLogout);
    }

    @Override
    public void showInfo(String location) {
        libraryProxy.search(location);
    }

    public BookshelfActivity getBookshelfActivity() {
        return activity;
    }

    /**
     * Closes any open overview first. A null or empty screen name only hides the loading state,
     * and "bookshelf" applies the link's plan. Any other screen looks up the book by id, or else
     * by ISBN or title, decides its download status, and routes the link.
     */
    protected void handleDataScheme(String bookId, String screenName, String productId) {

        closeOverview();
        if (screenName != null && !screenName.equals("")) {

            if (screenName.equals("bookshelf")) {
                openBookshelfFromDataScheme();

            } else {

                Log.d("Deep", "DataSchemeBookId--" + bookId);

                int downloadStatus;

                Book book = null;
                if (bookId != null) {
                    book = libraryProxy.findBookById(bookId);
                } else if (productId != null) {
                    book = libraryProxy.findBookByTitle(productId);
                }
                // An unknown book ends the link here unless it is for the redeem screen. The
                // dialog offers the access link, and if showing it throws, a plain error is shown
                // instead.
                if (book == null && !screenName.equals("redeemScreen")) {
                    activity.hideLoadingState();
                    try {
                        showBrowserDialog(activity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK), activity.getResources().getString(R.string.CHECK_BOOK_ACCESS_LINK));
                        cleanupDeepLink();
                    } catch (Exception e) {
                        showError(activity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK), activity);
                        cleanupDeepLink();
                        return;
                    }
                    return;
                }

                // Reached only for the redeem screen: without a book and without an id there is
                // nothing to redeem, so the link is ended the same way.
                if (book == null && (bookId == null || bookId.length() <= 0)) {
                    try {
                        showBrowserDialog(activity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK), activity.getResources().getString(R.string.CHECK_BOOK_ACCESS_LINK));
                        cleanupDeepLink();
                    } catch (Exception e) {
                        showError(activity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK), activity);
                        cleanupDeepLink();
                        return;
                    }
                    return;
                }

                // A redeem link whose book is not on the shelf yet goes on with status 0 and the
                // link's own id; a found book uses its stored download status and its canonical
                // id.
                if (book == null && bookId != null && bookId.length() > 0) {
                    downloadStatus = 0;
                } else {
                    downloadStatus = book.getDownloadStatus();
                    bookId = book.getBookId();
                }

                routeDeepLink(screenName, bookId, downloadStatus);

            }
        }
        Log.d("Invisible1", "-----called-----");
        activity.hideLoadingState();
    }

    /**
     * Sends end_read_page, then end_reading_session, then removes the stored statement, so both
     * events go out once per stored statement.
     */
    @Override
    public void resumeView() {

        sendXapiEvent(1);
        sendXapiEvent(3);
        clearXapiData();

    }

    /**
     * Maps the chosen label back to "vi", "ja", "ar" or "en" and applies the locale. The app
     * restarts only when the text direction flips, as between English and Arabic. English to
     * Japanese keeps running and only refreshes the navigation texts.
     */
    @Override
    public void setPath(String setLocationEnglish) {
        String language;
        if (setLocationEnglish.equals(activity.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE))) {
            language = "vi";

        } else if (setLocationEnglish.equals(activity.getString(R.string.JAPANESE))) {
            language = "ja";

        } else if (setLocationEnglish.equals(activity.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC))) {
            language = "ar";

        } else {
            language = "en";

        }

        boolean isRTLPreviously = appUtils.isRtl(activity);
        appUtils.setLocale(activity, language);
        boolean isRTLNow = appUtils.isRtl(activity);
        if ((isRTLPreviously && !isRTLNow) || (!isRTLPreviously && isRTLNow)) {
            appUtils.restartApp(activity);

        }

        refreshNavigation();
    }

    @Override
    public void onRetry() {
        Intent i = new Intent(activity, WebviewActivity.class);
        i.putExtra("url", AppConstants.googleUrl);
        i.putExtra("isEnrichmentSecured", false);
        i.putExtra("title", activity.getString(R.string.COMMON_REPORT_XAPI));
        activity.startActivity(i);

    }


    /**
     * Unknown sort types give "", which setDescription would map back to "ascending".
     */
    public String getSortLabel(String sortType) {
        String preference = "";
        if (sortType.equals("ascending")) {
            preference = activity.getString(R.string.BOOKSHELF_NAME_A_Z);
        } else if (sortType.equals("descending")) {
            preference = activity.getString(R.string.BOOKSHELF_NAME_Z_A);
        } else if (sortType.equals("startTime")) {
            preference = activity.getString(R.string.BOOKSHELF_RECENTLY_ADDED);
        } else if (sortType.equals("lastRead")) {
            preference = activity.getString(R.string.BOOKSHELF_LAST_READ);
        }
        return preference;
    }

    /**
     * Builds the drawer entries in a fixed order, each controlled by its own resource flag, and
     * returns them as a serializable list under "navigationList". An exception keeps the entries
     * added before it.
     */
    @Override
    public Bundle getSavedState() {
        Bundle menuState = new Bundle();
        navigationItems = new ArrayList();
        try {
            if (resources.getBoolean(R.bool.useNativeXAPIReportInBookshelf)) {
                this.addNavigationItem("report", activity.getString(R.string.COMMON_REPORT_XAPI), null);

            }
            if (resources.getBoolean(R.bool.useNativeMyProfile)) {

                this.addNavigationItem("myProfile", activity.getString(R.string.BOOKSHELF_SIDE_DRAWER_MY_PROFILE), null);

            }
            if (resources.getBoolean(R.bool.useNativeAboutInBookshelf)) {

                this.addNavigationItem("aboutUs", activity.getString(R.string.COMMON_ABOUT_US), null);

            }
            if (resources.getBoolean(R.bool.useNativeHelp)) {

                this.addNavigationItem("Help", activity.getString(R.string.COMMON_HELP), null);

            }
            // The help overlay entry needs all three flags; it reuses the Help label but has its
            // own key.
            if (resources.getBoolean(R.bool.useNativeHelpOverlay) &&
                    resources.getBoolean(R.bool.showHelpOverlayButton) &&
                    resources.getBoolean(R.bool.isToShowOnBoardingOption)) {

                this.addNavigationItem("Help Overlay", activity.getString(R.string.COMMON_HELP), null);

            }
            if (resources.getBoolean(R.bool.raise_ticket)) {
                this.addNavigationItem("Raise Tickets", activity.getString(R.string.COMMON_RAISE_TICKET), null);
            }

            if (resources.getBoolean(R.bool.useLanguageOptionInBookshelf)) {
                this.addNavigationItem("language", activity.getString(R.string.COMMON_LANGUAGE), getLanguageName());

            }
            if (resources.getBoolean(R.bool.useNativeSupportInBookshelf)) {

                this.addNavigationItem("Support", activity.getString(R.string.BOOKSHELF_SIDE_DRAWER_SUPPORT), null);

            }

            // Logout is the last entry when enabled.
            if (resources.getBoolean(R.bool.useNativeLogoutOption)) {
                this.addNavigationItem("Logout", activity.getString(R.string.COMMON_LOGOUT), null);
            }

        } catch (Exception exec) {
            exec.printStackTrace();
        }
        menuState.putSerializable("navigationList", navigationItems);
        return menuState;
    }


    /**
     * Shown as the language entry's subtitle; codes other than "vi", "ja" and "ar" show English.
     */
    private String getLanguageName() {

        String language = activity.getString(R.string.BOOKSHELF_LANGUAGE_ENGLISH);
        String selectedLanguage = appUtils.getSelectedLanguage(activity);
        if (selectedLanguage.equals("vi")) {

            language = activity.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE);

        } else if (selectedLanguage.equals("ja")) {

            language = activity.getString(R.string.JAPANESE);

        } else if (selectedLanguage.equals("ar")) {
            language = activity.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC);

        }
        return language;
    }


    /**
     * With no overview open, the cancel dialog appears on the bookshelf. With an overview for the
     * same book it appears on the overview, and an overview for another book gets no dialog.
     */
    @Override
    public void addItem(String key2) {
        if (overviewActivity == null) {
            confirmCancelDownload(key2, activity);
        } else if (overviewActivity.getBookId().equals(key2)) {

            confirmCancelDownload(key2, overviewActivity);

        }
    }

    /**
     * On a JSON error, asset stays an empty object and bookId "", because the defaults are kept.
     * Action 4 starts loading the asset, while 5 and 6 both pass the asset JSON and the book id to
     * setAssetStatus.
     */
    @Override
    public void handleAction(int actionId, JSONObject details, Activity activity) {

        JSONObject asset = new JSONObject();
        String bookId = "";
        try {
            asset = details.getJSONObject("asset");
            bookId = details.getString("bookId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (actionId) {
            case 4:
                startBookDownload(!(asset instanceof JSONObject) ? asset.toString() : JSONObjectInstrumentation.toString(asset), activity);

                break;
            case 5:
                downloadProxy.setAssetStatus(!(asset instanceof JSONObject) ? asset.toString() : JSONObjectInstrumentation.toString(asset), bookId);

                break;
            case 6:

                downloadProxy.setAssetStatus(!(asset instanceof JSONObject) ? asset.toString() : JSONObjectInstrumentation.toString(asset), bookId);
                break;
        }

    }

    /**
     * The network is checked on the bookshelf activity. Offline, the error shows on the given
     * activity; online, the service-provider notice shows there first and then the asset load
     * starts.
     */
    private void startBookDownload(String key, Activity activity) {
        if (NetworkUtils.getNetworkState(this.activity) < 1) {
            showError(this.activity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), activity);
        } else {
            showServiceProviderError(activity);
            downloadProxy.loadAsset(key);
        }
    }

    /**
     * 7 goes to startBookDelete, 8 pauses and 9 cancels the asset with this key; other ids do
     * nothing.
     */
    @Override
    public void showDialog(int dialogId, String bookKey, Activity activity) {
        switch (dialogId) {

            case 7:
                startBookDelete(bookKey, activity);
                break;
            case 8:
                downloadProxy.pauseAsset(bookKey);
                break;
            case 9:
                downloadProxy.cancelAsset(bookKey);
                break;
        }

    }

    /**
     * Offline shows the no-internet error; online shows the service-provider notice and then asks
     * the download model to resume the asset with this key.
     */
    private void startBookDelete(String key, Activity activity) {

        if (NetworkUtils.getNetworkState(this.activity) < 1) {
            showError(this.activity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), activity);
        } else {
            showServiceProviderError(activity);
            downloadProxy.resumeAsset(key);
        }

    }

    /**
     * A limit of -1 is replaced by AppConstants.defaultBookLimit. At or above the limit the message's
     * "[]" is replaced by the quoted limit, e.g. 5 becomes "'5'". The "library" entitlement must
     * exist.
     */
    @Override
    public void openScanner() {
        UserEntitlement membership = findEntry("library");
        int bookCount = membership.getLimit();
        int bookLimit = bookCount;
        if (bookLimit == -1) {
            bookLimit =  AppConstants.defaultBookLimit;

        }
        // getRowCount is the presenter's last index, so with a limit of 5 and a count of 4 the
        // borrow page opens.
        if (getRowCount() < bookLimit) {
            showMessage("borrowLibraryBook", "");

        } else {
            String message = resources.getString(R.string.BOOKSHELF_MAX_BOOKS_MSG).replace("[]", "'" + String.valueOf(bookLimit) + "'");
            showError(message, activity);
        }

    }

    /**
     * Returns the presenter's last index, which openScanner treats as the number of borrowed
     * books.
     */
    @Override
    public int getRowCount() {
        return libraryProxy.getLastIndex();

    }

    /**
     * Applies the plan to the presenter, re-applies the subject filter, rebuilds the shelves and
     * refetches, in that order, so the refetch sees the filtered shelves.
     */
    @Override
    public void applyJson(JSONObject data) {
        libraryProxy.applyPlan(data);

        applySubjectFilter();

        libraryProxy.rebuildShelves();

        fetchBookshelfData();
    }

    /**
     * When the bookshelf was opened from a deep link and a cached state with at least one key
     * exists, it is handled first, which syncs downloads and starts the service. The presenter
     * loads the shelf in every case.
     */
    public void loadCachedData(boolean flag) {

        if (flag) {


            if (libraryProxy.getBookshelfState().length() > 0) {

                handleBookshelfData(libraryProxy.getBookshelfState());
            }
        }

        libraryProxy.loadBookshelf();
    }

    /**
     * Starts from the fixed order overview, contents, enrichments, quizzes, teacherSupport and
     * removes each tab whose flag is off. Enrichments go when either the book check or the
     * resource flag fails, so with every flag on but allSectionsComplete false the result is
     * overview, contents, quizzes, teacherSupport.
     */
    private String[] getTabNames() {

        List<String> tabsFilters = new ArrayList<String>();
        tabsFilters.add("overview");
        tabsFilters.add("contents");
        tabsFilters.add("enrichments");
        tabsFilters.add("quizzes");
        tabsFilters.add("teacherSupport");
        if (!activity.getResources().getBoolean(R.bool.showOverviewTab)) {
            tabsFilters.remove("overview");
        }

        if (!activity.getResources().getBoolean(R.bool.showQuizTab)) {
            tabsFilters.remove("quizzes");
        }

        // allSectionsComplete reads the presenter's current book, not currentBookKey.
        if (!allSectionsComplete()) {
            tabsFilters.remove("enrichments");
        }
        if (!activity.getResources().getBoolean(R.bool.showEnrichmentInOverview)) {
            tabsFilters.remove("enrichments");
        }
        if (!activity.getResources().getBoolean(R.bool.showContentTab)) {
            tabsFilters.remove("contents");
        }
        if (!activity.getResources().getBoolean(R.bool.showTeachersSupportTab)) {
            tabsFilters.remove("teacherSupport");
        }

        return tabsFilters.toArray(new String[tabsFilters.size()]);

    }

    /**
     * A download status below 1 wins over every status message, so an undownloaded revoked book
     * gets the download message. After that come revoked, expired and outdated, in that order; ""
     * means the book can be read.
     */
    protected String getDownloadMessage(String bookid, int downloadStatus) {
        String downloadMessage = "";
        String bookStatus = getBookStatus(bookid);
        if (downloadStatus < 1) {
            Log.d("downloadStatus", "downloadstatus:" + downloadStatus);
            downloadMessage = activity.getString(R.string.BOOKSHELF_DOWNLOAD_MSG);
        } else if (bookStatus.equals("revokedBook")) {
            downloadMessage = activity.getString(R.string.COMMON_REVOKED_MSG);
        } else if (bookStatus.equals("expired")) {
            downloadMessage = activity.getString(R.string.COMMON_EXPIRED_MSG);
        } else if (bookStatus.equals("outdated")) {
            downloadMessage = activity.getString(R.string.COMMON_OUTDATED_VERSION_MSG);
        }
        return downloadMessage;
    }

    /**
     * Unknown filter names give an empty title.
     */
    private String getTabTitle(String productFilter) {
        String productName = "";
        if (productFilter.equals("portal")) {
            productName = activity.getString(R.string.BOOKSHELF_TAB_BOUGHT);
        } else if (productFilter.equals("library")) {
            productName = activity.getString(R.string.BOOKSHELF_TAB_BORROWED);
        } else if (productFilter.equals("organization")) {
            productName = activity.getString(R.string.BOOKSHELF_TAB_ASSIGNED);
        } else if (productFilter.equals("eReader 1.0")) {
            productName = activity.getString(R.string.BOOKSHELF_TAB_OP1);
        }
        return productName;
    }

    @Override
    public UserEntitlement findEntry(String membershipType) {

        return libraryProxy.findMembershipByType(membershipType);

    }

    /**
     * Maps a localized sort label back to its stored key; an unknown label stores "ascending".
     */
    @Override
    public void setDescription(String sortDescription) {
        String sortPreference;
        if (sortDescription.equals(activity.getString(R.string.BOOKSHELF_NAME_A_Z))) {
            sortPreference = "ascending";
        } else if (sortDescription.equals(activity.getString(R.string.BOOKSHELF_NAME_Z_A))) {
            sortPreference = "descending";
        } else if (sortDescription.equals(activity.getString(R.string.BOOKSHELF_RECENTLY_ADDED))) {
            sortPreference = "startTime";
        } else if (sortDescription.equals(activity.getString(R.string.BOOKSHELF_LAST_READ))) {
            sortPreference = "lastRead";
        } else {
            sortPreference = "ascending";
        }
        appUtils.setSortType(activity, sortPreference);
    }

    /**
     * The search is reset even when the call then returns because an overview is open. Otherwise
     * it shows a please-wait message unless opened from a deep link, records and selects the book,
     * and then fetches the online table of contents or opens the overview directly.
     */
    @Override
    public void setCategory(String bId) {

        activity.setSearchQuery("");

        if (overviewActivity != null) {
            return;
        }

        if (!activity.isLoadedFromDataScheme()) {
            String message = resources.getString(R.string.PLEASE_WAIT);
            activity.showTabMessage(message);
        }
        currentBookKey = bId;
        // Clearing the pending group means an overview opened from here is never marked as a
        // redeem screen.
        redeemGroupId = null;

        libraryProxy.selectBook(bId);

        if (activity.getResources().getBoolean(R.bool.isToFetchOnlineTOC)) {
            boolean isOnline = ConnectivityReceiver.isConnected(activity.getApplicationContext());
            boolean isXAPIEnable = activity.getResources().getBoolean(R.bool.addRefererHeader);

            libraryProxy.loadCurrentTableOfContents(isOnline, isXAPIEnable);
        } else {
            launchOverview();
            activity.hideLoadingState();
        }

    }

    /**
     * The passed activity must be an ActivityOverview; other types throw a ClassCastException.
     */
    @Override
    public void onViewReady(Activity view) {
        overviewActivity = (ActivityOverview) view;
    }

    /**
     * Maps the service's string error codes to messages. Codes 33, 011 and 156 prefer the server's
     * message when it is non-empty. Code 34 offers the book-access link, falling back to a plain
     * error, and unknown codes are ignored.
     */
    private void handleErrorCode(String code, String message) {
        switch (code) {
            case "19":
              showError(activity.getString(R.string.SERVICE_ERROR_ACCESSCODE_EXPIRED),activity);
                break;
            case "20":
                showError(activity.getString(R.string.SERVICE_ERROR_SUBSCRIPTION_FAILED),activity);
                break;
            case "21":
                showError(activity.getString(R.string.SERVICE_ERROR_SUBSCRIPTION_TYPE_ALREADY_EXISTS),activity);
                break;
            case "32":
            case "002":
                showError(activity.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN),activity);
                break;
            case "1002":
                showError(activity.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION),activity);
                break;
            case "33":
                if (message != null && !message.isEmpty()) {
                    showError(message,activity);
                } else {
                   showError(activity.getString(R.string.SERVICE_ERROR_INAVLID_ACCESS_CODE),activity);
                }

                break;
            case "29":
                showError(activity.getString(R.string.SERVICE_ERROR),activity);
                break;
            case "39":
                showError(activity.getString(R.string.SERVICE_ERROR_ACTIVATION_DEADLINE_DATE_PASSED),activity);
                break;
            case "40":
                showError(activity.getString(R.string.SERVICE_ERROR_ACTIVATION_START_DATE_NOT_REACHED),activity);
                break;
            case "34":
                try {
                    showBrowserDialog(activity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK), activity.getResources().getString(R.string.CHECK_BOOK_ACCESS_LINK));
                } catch (Exception e) {
                    showError(activity.getString(R.string.SERVICE_ERROR_INAVLID_BOOK),activity);
                }

                break;
            case "154":
                showError(activity.getString(R.string.SERVICE_ERROR_BOOK_NOT_EXPIRED),activity);
                break;
            case "155":
                showError(activity.getString(R.string.SERVICE_ERROR_REACTIVATION_CODE_ALREADY_REDEEMED),activity);

                break;
            case "011":
                if (message != null && !message.isEmpty()) {
                    showError(message,activity);
                } else {
                   showError(activity.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN), activity);

                }

                break;
            case "156":
                if (message != null && !message.isEmpty()) {
                  showError(message,activity);
                } else {
                   showError(activity.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN), activity);
                }
                break;
            default:
                break;
        }

    }

    /**
     * A link state kept by the presenter relaunches the reader once, and is then cleared so the
     * next destroy does not reopen it.
     */
    private void handleReaderDestroyed(){
        JSONObject linkState = libraryProxy.getPlan();
        if (linkState != null) {
            launchReaderWithObject(linkState);
            libraryProxy.setPlan(null);
        }
    }

    /**
     * Only a non-empty plan id is used: the subject filter is stored first, then the shared plan
     * is fetched with the link's JSON.
     */
    private void openBookshelfFromDataScheme() {

        String productId = dataSchemeModel.getPlanId();
        if (productId != null && !productId.equals("")) {
            saveSubjectFilter(productId, dataSchemeModel.getSubjectName());
            BookshelfPresenter presenter = libraryProxy;
            if (presenter != null) {
                presenter.fetchSharedPlan(dataSchemeModel.getJson());
            }
        }

    }

    /**
     * handleMessage compares against these names exactly, including their spelling and case, so a
     * name changed here must also be changed there.
     */
    @Override
    public String[] getMessageNames() {
        return new String[]{"BOOKSHELF_DATA_FETCHED", "UPDATED_BOOKSHELF", "DOWNLOAD_URL_NOT_FOUND",
                "DOWNLOAD_FAILED", "USER_IMAGE_DOWNLOADED", "assetDownloadProgressChanged",
                "assetDownloadStatusChanged", "CLEAR_LIBRARY_CONTENT",
                "checkNetworkStatusForBookshelfUpdate", "bookshelfSearchActionPerformed", "HANDLE_ERROR_CODES",
                "LOGIN_STATE_FETCHED", "TOC_DATA_FETCHED",
                "bookshelfUpdateFailed", "removeSwipeRefreshListener",
                "populateSharedPrefernce", "FAILED_LOADING_COVER",
                "BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION", "BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION",
                "successfullyValidateInvite", "validate_invite_unsuccessfull", "READER_DESTROYED",
                "verifyAccessCodeSuccessFul", "addProductSuccessFul", "fetchBookshelfData",
                "successfullyGetBookIdSpineId", "get_bookId_spineId_unsuccessfull"
        };
    }

    /**
     * Must run before onRegister and before any method that reads activity or resources. The
     * object passed in must be a BookshelfActivity, and the database helper instance is created
     * for it before it is read back.
     */
    @Override
    public void onAttach(String reference, Object activityobject) {
        super.onAttach(reference, activityobject);

        activity = (BookshelfActivity) activityobject;
        BookDatabaseHelper.createInstance2(activity);
        appSession = BookDatabaseHelper.getInstance();
        appUtils = AppUtils.getInstance();

        resources = activity.getResources();
        productEnabled = resources.getBoolean(R.bool.pickEnvironmentPropFromGradle);
    }

    /**
     * Download states -1, 4 and 0 show the service-provider notice unless SHOW_ACCESSIBILITY_TOAST
     * is set. An update-required type of 1 or 2 then resets the book through updateFlag, and any
     * other type starts a download. For example, type 2 resets and type 0 downloads.
     */
    @Override
    public void setStatus(String bookId) {
        Book book = libraryProxy.findBookById(bookId);
        int downloadState = book.getDownloadStatus();
        if (downloadState == -1 || downloadState == 4 ||
                downloadState == 0) {

            if (!activity.getResources().getBoolean(
                    R.bool.SHOW_ACCESSIBILITY_TOAST)) {
                showServiceProviderError(activity);
            }

        }
        // Both update types count as mandatory.
        int status = book.getUpdateRequiredType();
        Boolean requiredMandatory = status == 1 ||
                status == 2;

        updateFlag(bookId, requiredMandatory);
    }

    /**
     * The LRS is at the base URL of the server the user logged in at; only Rapples builds with
     * model type 1 (no server address typed) and any exception fall back to the fixed endpoint.
     */
    public String getLrsUrl() {
        try {
            Boolean isRapplesModel = activity.getResources().getBoolean(R.bool.isRapplesModel);
            // A build that is not a Rapples build always uses the server path, so a base URL B
            // gives B + "/lrs/public/data/xAPI/statements".
            if (!isRapplesModel || userInfo.getRapplesModelType() == 2) {
                String baseUrl = ServerConfig.getBaseUrl();
                return baseUrl + "/lrs/public/data/xAPI/statements";
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return "https://lrs.example/lrs/public/statement.php";

    }

    /**
     * Dispatches each registered message by name; its body's type depends on the message.
     */
    @Override
    public void handleMessage(BridgeMessage note) {
        String eventName = note.getName();

        Log.i("notificationName", eventName);
        // The shelf body is processed first, then refreshList opens any stored start book.
        if (eventName.equals("BOOKSHELF_DATA_FETCHED")) {

            Object data = note.getBody();

            handleBookshelfData((JSONObject) data);
            refreshList();
        } else if (eventName.equals("UPDATED_BOOKSHELF")) {
            JSONObject data = (JSONObject) note.getBody();
            // A pending redirect from a redeem success opens the groups screen for the current
            // book instead of reloading the shelf view.
            if (redirectToGroups) {
                setLoading(currentBookKey,true);
                closeOverview();
                redirectToGroups =false;

            }
            else {
                activity.onBookshelfLoaded(data, Boolean.FALSE);
            }
            // Search is enabled only when the "organization" value, cast to a list, is non-empty.
            if (data.has("organization")) {

                ArrayList<JSONObject> list = null;
                try {
                    list = (ArrayList<JSONObject>) data.get("organization");
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                if (list.size() > 0) {
                    activity.setSearchEnabled(true);
                } else {
                    activity.setSearchEnabled(false);

                }
            }

        } else if (eventName.equals("DOWNLOAD_URL_NOT_FOUND")) {
          showError(activity.getString(R.string.BOOKSHELF_BOOK_DOWNLOAD_URL_NOT_AVAILABLE),activity);
        } else if (eventName.equals("DOWNLOAD_FAILED")) {
           showError (activity.getString(R.string.BOOKSHELF_BOOK_DOWNLOADING_FAILED),activity);

        } else if (eventName.equals("FAILED_LOADING_COVER")) {
            Log.i("eventName", "notificationName FAILED_LOADING_COVER");

        } else if (eventName.equals("USER_IMAGE_DOWNLOADED")) {
            Object data = note.getBody();
            String image = (String) data;
            if (menu != null) {
                menu.onMessage(image);

            }
            activity.updateBookshelfView();

        } else if (eventName.equals("assetDownloadProgressChanged")) {
            Object data = note.getBody();
            if (data != null) {

                updateDownloadProgress(data.toString());
            }

        } else if (eventName.equals("assetDownloadStatusChanged")) {
            Object data = note.getBody();
            if (data != null) {
                updateDownloadStatus(data.toString());
            }
        } else if (eventName.equals("checkNetworkStatusForBookshelfUpdate")) {
            Object data = note.getBody();
            if (data != null) {
                // The redirect is armed only when the redeem happened while an overview was open;
                // the presenter refresh through hideProgress runs in every case.
                if (data.equals("isFromRedeemScreen") && overviewActivity != null) {
                    redirectToGroups = true;
                    showError(activity.getString(R.string.MYGROUP_REDEEM_SUCCESSFULL_MESSAGE), activity);
                }

            }
            hideProgress();

        } else if (eventName.equals("bookshelfSearchActionPerformed")) {
            JSONObject data = (JSONObject) note.getBody();
            activity.onBookshelfLoaded(data, Boolean.TRUE);
        } else if (eventName.equals("HANDLE_ERROR_CODES")) {
            // The body is the error code, and the message type carries the server's own message
            // text.
            Object any = note.getBody();
            handleErrorCode((String) any, note.getType());
        } else if (eventName.equals("READER_DESTROYED")) {
            handleReaderDestroyed();

        } else if (eventName.equals("LOGIN_STATE_FETCHED")) {

            Object data = note.getBody();
            // A true body re-runs release, which handles any deep link and then fetches the shelf.
            if ((Boolean) data) {
                 release();
            }


        } else if (eventName.equals("bookshelfUpdateFailed")) {

            // Re-applies the stored sort order when a shelf update fails.
            String posName = AppUtils.getInstance().getSortType(activity);
            if (posName != null && !posName.equals("")) {
                findPosition(posName);
            }
        } else if (eventName.equals("TOC_DATA_FETCHED")) {

            launchOverview();

        } else if (eventName.equals("removeSwipeRefreshListener")) {

            activity.resetCurrentTab();
        } else if (eventName.equals("populateSharedPrefernce")) {
            libraryProxy.rebuildShelves();
            JSONObject data = (JSONObject) note.getBody();

            saveBookList(data);
            applySubjectFilter();
        } else if (eventName.equals("BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION")) {

            // Builds a Book from the fetched details with the secured-enrichment flag and opens it
            // as the current book.
            JSONObject jsonObject = (JSONObject) note.getBody();
            Book book = new Book();
            book.fromJson(jsonObject, resources.getBoolean(R.bool.showSecuredEnrichment));
            openBook(book);
        } else if (eventName.equals("BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION")) {

            activity.hideLoadingState();
        } else if (eventName.equals("successfullyValidateInvite")) {
            // Resumes the deep link once the SSO step in showLoading succeeds; a link already
            // cleared is ignored.
            if (dataSchemeModel == null) {
                return;
            }
            handleDataScheme(dataSchemeModel.getBookId(), dataSchemeModel.getScreenName(), dataSchemeModel.getIsbn());
            cleanupDeepLink();

        } else if (eventName.equals("successfullyGetBookIdSpineId")) {

            if(dataSchemeModel==null){
                return;
            }
            handleDataScheme(dataSchemeModel.getBookId(),dataSchemeModel.getScreenName(),dataSchemeModel.getIsbn());
            cleanupDeepLink();


        } else if (eventName.equals("validate_invite_unsuccessfull")) {
            activity.hideLoadingState();
            cleanupDeepLink();

        } else if (eventName.equals("get_bookId_spineId_unsuccessfull")) {
            activity.hideLoadingState();
            cleanupDeepLink();

        } else if (eventName.equals("fetchBookshelfData")) {

            // The body is the dropItems flag for refreshBookshelf.
            refreshBookshelf((Boolean) note.getBody());


        } else if (eventName.equals("verifyAccessCodeSuccessFul")) {
            JSONObject data = (JSONObject) note.getBody();
            // Add-product results are dropped when no add-product screen is registered.
            if (addProductActivity == null) {
                return;
            }
            addProductActivity.showBookDetails(data);

        } else if (eventName.equals("addProductSuccessFul")) {

            if (addProductActivity == null) {
                return;
            }
            addProductActivity.finish();

        }


    }

    /**
     * Drops the stored session and proxy references and marks the activity as not opened from a
     * deep link, so loadCachedData and setCategory treat later calls as normal launches.
     */
    public void cleanupDeepLink() {
        if (mediatorRegistry.hasModel("DEEPLINKING_PROXY")) {
            Log.d("Deep", "destroyDataSchemeInstance--Mediator");
            mediatorRegistry.getModel("DEEPLINKING_PROXY");
        }
        deepLinkProxy = null;
        dataSchemeModel = null;
        activity.setLoadedFromDataScheme(Boolean.FALSE);
    }

    /**
     * A null activity shows a toast on the UI thread through the bookshelf activity; otherwise a
     * snackbar shows on the given activity.
     */
    public void showError(String msg, Activity activity) {
        if (activity == null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    BookshelfMediator.this.activity.showToast(msg);
                }
            });


        } else {
            {
                AppUtils.showSnackbar(activity, msg, 0);
            }
        }

    }

    /**
     * SharedPreferences treats a null string as a removal, so isConnected returns false
     * afterwards.
     */
    private void clearXapiData() {
        SharedPreferences sp = activity.getSharedPreferences("bookId", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("xapi_data_id", null);
        editor.commit();
    }

    /**
     * Starts the download service by class only when ProcessHelper finds no running service with
     * that name, so repeated shelf loads do not start it again.
     */
    private void startDownloadService() {
        if (!ProcessHelper.isServiceRunning(activity, "com.taldatra.service.DownloadService")) {
            Log.i("Download Service", "Service start from bookshelf mediator");
            activity.startService(new Intent(activity, DownloadService.class));
        }
    }

    /**
     * Proceed opens the URL in any app that can view it; if none can, a snackbar says no browser
     * was found. Cancel closes the dialog.
     */
    private void showBrowserDialog(String message, final String url) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton(activity.getString(R.string.COMMON_PROCEED), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            activity.startActivity(browserIntent);
                        } catch (Exception e) {
                            AppUtils.showSnackbar(activity, activity.getString(R.string.COMMON_NO_BROWSER_FOUND), -1);
                        }
                    }
                }).show();
    }

    // Compares the ISBN of the book named in the download response with the current book.
    private Boolean isCurrentBook(String response) {
        Book currentBook = libraryProxy.getCurrentBook();
        if (currentBook == null) {
            return Boolean.FALSE;
        }
        String isbn;
        try {
            // A response without "bookId" gives the ISBN "", which matches only a current book
            // whose ISBN is "".
            String bookId = new JSONObject(response).getString("bookId");
            isbn = libraryProxy.findBookById(bookId).getIsbn();
        } catch (JSONException e) {
            e.printStackTrace();
            isbn = "";
        }
        if (isbn.equals(currentBook.getIsbn())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Sets the platform to "android" on the user data and, for isElevateGo builds, replaces the
     * name with the localized "you" string before serializing.
     */
    private String getUserJson() {
        UserInfo user = ((UserProxy) getFacade().getModelStrict("USER_PROXY")).getUserData();
        user.setPlatform("android");
        if (activity.getResources().getBoolean(R.bool.isElevateGo)) {
            user.setName(activity.getResources().getString(R.string.COMMON_YOU));
        }
        return user.toJson();
    }

    /**
     * Always returns null; no image is loaded.
     */
    @Override
    public Bitmap loadImage(String path, ImageView view) {
        return null;
    }

    @Override
    public void setActivity(AddProductActivity addProductActivity) {
        this.addProductActivity = addProductActivity;
    }

    /**
     * Records the book under "OP_READER" in the database helper, then collects the first
     * subscription's id and the access token into a parameter map.
     */
    public void prepareReader(String bookKey) {
        appSession.saveAssessmentResults(bookKey, "OP_READER");
        String accessToken = AppState.getInstance().getMessage();
        Map<String, Object> params = new HashMap<>();
        params.put("subscriptionId", libraryProxy.findBookById(bookKey).getSubscriptions().get(0).getId());
        params.put("accessToken", accessToken);
    }

    /**
     * Asks the presenter to load the redeem cover for this book and value.
     */
    @Override
    public void openUrl(String bookKey, String value) {
        libraryProxy.loadRedeemCover(bookKey, value);
    }

    /**
     * Always opens the SortByView screen with request code 6, whatever the theme.
     */
    @Override
    public void updateView() {
        Intent launchSort = new Intent(activity, SortByView.class);
        launchSort.putExtra("sortData", getSortLabel(AppUtils.getInstance().getSortType(activity)));
        launchSort.putExtra("selectedTab", activity.getSelectedTabName());
        activity.startActivityForResult(launchSort, 6);
    }

    /**
     * Opens the onboarding overlay only when useNativeHelpOverlay is set. It passes the number of
     * books in the selected tab (0 when there is no list) and whether the view mode equals
     * AppConstants.gridViewMode, which is also the extra's key.
     */
    @Override
    public void loadData() {
        if (resources.getBoolean(R.bool.useNativeHelpOverlay)) {
            ArrayList<Book> books = activity.getTabItems(activity.getSelectedTabName());
            Intent onBoardingIntent = new Intent(activity, UserInstructionOverlay.class);
            onBoardingIntent.putExtra("books_count", books == null ? 0 : books.size());
            onBoardingIntent.putExtra(AppConstants.gridViewMode, AppConstants.gridViewMode.equals(activity.getViewMode()));
            onBoardingIntent.putExtra("bookshelf_overlay_key", true);
            activity.startActivity(onBoardingIntent);
        }
    }

    // Returns false when a pending deep link will open an overview or a book directly.
    @Override
    public boolean isSaved() {
        // Also caches the proxy and its session in the fields, so the deep-link code that runs
        // later sees them.
        if (mediatorRegistry.hasModel("DEEPLINKING_PROXY")) {
            deepLinkProxy = (SsoLoginPresenter) mediatorRegistry.getModelStrict("DEEPLINKING_PROXY");
            Log.d("Deep", "handleDataSchemeLaunch,,proxy exist--Mediator");
            SessionInfo session = deepLinkProxy.getSession();
            dataSchemeModel = session;
            if (session != null) {
                String screenName = session.getScreenName();
                if (screenName.equals("overview") || screenName.equals("book")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Order matters: the registry is read, the application mediator and models are set up, the
     * subject filter is applied, and then analytics is taken or created and attached. Any
     * exception logs one generic line and skips the remaining steps.
     */
    @Override
    public void onRegister() {
        try {
            mediatorRegistry = getFacade();
            initApplicationMediator();
            applySubjectFilter();
            if (mediatorRegistry.hasModel("ANALYTICS_PROXY")) {
                analytics = (LrsSyncManager) mediatorRegistry.getModelStrict("ANALYTICS_PROXY");
            } else {
                analytics = new LrsSyncManager("ANALYTICS_PROXY");
                mediatorRegistry.putModel(analytics);
            }
            analytics.attach(activity);
        } catch (Exception e) {
            Log.e("JSLogs", "Something went wrong in Bookshelf");
        }
    }

    /**
     * Serializes the user JSON from getUserJson with the access token added under "accessToken".
     */
    @Override
    public String getLabel() {
        JSONObject userObject = null;
        try {
            userObject = new JSONObject(getUserJson());
            userObject.put("accessToken", AppState.getInstance().getMessage());
            return JSONObjectInstrumentation.toString(userObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return !(userObject instanceof JSONObject) ? userObject.toString() : JSONObjectInstrumentation.toString(userObject);
        }
    }

    @Override
    public void showWarning(String filter) {
        libraryProxy.loadCover(filter);
    }

    /**
     * Points the application mediator at the activity again. With a pending deep link, it first
     * checks that the link's user matches the signed-in one and clears the link on a mismatch. A
     * link with a plan id then stores the filter, fetches the shared plan and returns without a
     * full fetch. With a proxy but no session, nothing is fetched.
     */
    @Override
    public void release() {
        appMediator.setActivity(activity);
        if (mediatorRegistry.hasModel("DEEPLINKING_PROXY")) {
            Log.d("Deep", "onActivityResume--Mediator");
            deepLinkProxy = (SsoLoginPresenter) mediatorRegistry.getModelStrict("DEEPLINKING_PROXY");
            SessionInfo session = deepLinkProxy.getSession();
            this.dataSchemeModel = session;
            if (session != null) {
                String userId = session.getUserId();
                String planId = this.dataSchemeModel.getPlanId();
                String email = this.dataSchemeModel.getEmail();
                op1Enabled = activity.getResources().getBoolean(R.bool.op1Support);
                // With op1Support the email decides whether a check is needed; otherwise the user
                // id does, and a link with neither is not checked.
                if (op1Enabled) {
                    if (email != null && !email.equals("")) {
                        loginDialogBuilder = new AlertDialog.Builder(activity);
                        Log.d("Deep", "onActivityResume");
                        if (!checkLoginMatch(userId, email)) {
                            cleanupDeepLink();
                        }
                    }
                } else if (userId != null && !userId.equals("")) {
                    loginDialogBuilder = new AlertDialog.Builder(activity);
                    Log.d("Deep", "onActivityResume");
                    if (!checkLoginMatch(userId, email)) {
                        cleanupDeepLink();
                    }
                }
                // After a mismatch, cleanupDeepLink has nulled the model, so the plan step is
                // skipped and the shelf is fetched normally.
                if (planId != null && !planId.equals("")) {
                    SessionInfo model = this.dataSchemeModel;
                    if (model != null) {
                        saveSubjectFilter(planId, model.getSubjectName());
                        libraryProxy.fetchSharedPlan(this.dataSchemeModel.getJson());
                        activity.getSharedPreferences("bookId", Context.MODE_PRIVATE).edit().remove("id").commit();
                        cleanupDeepLink();
                        activity.hideLoadingState();
                        return;
                    }
                }
                Log.d("Deep", "fetchData--Mediator, if model is null");
                fetchBookshelfData();
            }
        } else {
            // With no deep link, the bookshelf data is fetched as usual.
            Log.d("Deep", "fetchData--Mediator, if proxy is null");
            fetchBookshelfData();
        }
    }

    /**
     * Sets the mediator's registry name directly.
     */
    @Override
    public void setFacadeName(String name) {
        mediatorName = name;
    }

    /**
     * Nothing to do when an activity stops.
     */
    @Override
    public void onActivityStopped(Activity activity) {}

    /**
     * Closes the shared progress dialog, if one is showing (pull-to-refresh hands over to the
     * fragment's own indicator).
     */
    @Override
    public void dismissDialog() {
        if (DataManager.getInstance() != null) {
            DataManager.getInstance().hideProgress();
        }
    }

    /**
     * A standalone overview tab screen announces itself here. Only ActivityOverview is tracked
     * (see onViewReady); other screens need nothing from the bookshelf.
     */
    @Override
    public void startActivity2(Activity activity) {
        if (activity instanceof ActivityOverview) {
            onViewReady(activity);
        }
    }

    /**
     * True while the presenter has a filter applied.
     */
    @Override
    public boolean hasPermission() {
        return libraryProxy.isFilterApplied();
    }

    /**
     * Returns a borrowed book ("returnBook"): the book's library subscription is dropped from the
     * shelf (the whole book when that was its only subscription) and the shelf is redrawn. The
     * service keeps no return endpoint in ServerConfig, so nothing is sent; the next shelf fetch
     * reflects the server's own state.
     */
    private static class LoadBookOnlineTask extends AsyncTask<Void, Void, Boolean> {
        private final BookshelfMediator mediator;
        private final String bookKey;
        private final String subscriptionId;

        LoadBookOnlineTask(BookshelfMediator mediator, String bookKey, String subscriptionId) {
            this.mediator = mediator;
            this.bookKey = bookKey;
            this.subscriptionId = subscriptionId;
        }

        /**
         * Runs on a background thread and only checks that the book is still on the shelf and that
         * a library subscription id was found.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Book book = mediator.libraryProxy.findBookById(bookKey);
            return book != null && subscriptionId != null;
        }

        /**
         * Runs on the main thread: when the check passed, the book's library membership is removed
         * and the current tab is redrawn; otherwise nothing changes.
         */
        @Override
        protected void onPostExecute(Boolean found) {
            if (found) {
                mediator.libraryProxy.removeLibraryMembership(bookKey);
                mediator.activity.refreshCurrentTab();
            }
        }
    }
}
