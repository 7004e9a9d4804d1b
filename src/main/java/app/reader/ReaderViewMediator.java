/*
 * Mediates between the reader activity, the JavaScript bridge inside its WebView and the shared
 * models held by the facade registry. onAttach stores the activity and its result intent, and
 * onRegister, which relies on that activity, then finds or creates the reader, sync and analytics
 * models, loads the current book, opens its encrypted archive and starts the local media server.
 * attachWebView installs the bridge, after which most calls from the activity or the page are
 * forwarded to it, and bus messages named by getMessageNames are routed in handleMessage. Page
 * navigation shares pageCount, pageMap, pageArray and pageLinks with the static Settings2 flags:
 * setPageList sets Settings2.trialMode, and that flag decides whether pages are numbered from a
 * page list or from spine ids. release drops every reference and announces READER_DESTROYED, so
 * the instance is not usable afterwards.
 */
package app.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.tabsScreens.EnrichmentsActivity;
import com.tordenex.reader.GlossaryActivity;
import com.tordenex.reader.PSPActivity;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.webview.WebviewActivity;

import app.book.Book;
import app.book.Subscription;
import app.search.view.ReaderCallbacks;
import app.util.collect.Iterables;
import app.util2.AppConstants;
import app.util2.AppState;
import app.util2.StorageLocations;
import ebook.content.BookContentLoader;
import ebook.content.SyncManager;
import data.DataManager;
import jsbridge.ReaderController;
import jsbridge.ReaderJsBridge;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.book.data.LrsSyncManager;
import app.book.data.PageHistory;
import app.book.data.UserInfo;
import app.book.data.UserProxy;
import app.core.ServiceLocator;
import app.media.MediaProxy;
import app.mediator.ApplicationMediator;
import app.core.BridgeMessage;
import app.core.ViewMediator;
import reader.pagination.PageJumpDialog;
import reader.pagination.PageJumpListener;
import reader.pagination.PageSliderView;
import app.events.Facade;
import app.search.mediator.SearchMediator;
import app.search.mediator.SearchViewMediator;
import app.search3.SearchManager;
import config.ServerConfig;
import app.storage.AppConfig;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.book.reader.AppUtils;
import app.book.reader.EncryptedBookLoader;
import app.book.reader.ConnectivityReceiver;
import app.book.reader.NetworkUtils;
import app.web.ImageLoader;
import app.web.ReaderView;
import webview.WebViewCallbacks;
import webview.WebViewController;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the reader activity, the JS bridge inside its WebView and the registry's model proxies.
 * Events listed in getMessageNames are handled in handleMessage.
 */
@Instrumented
public class ReaderViewMediator extends ViewMediator implements ReaderView, ReaderController, WebViewCallbacks, PageJumpListener, ReaderCallbacks {

    /**
     * The "READER_PROXY" model, shared through the registry; onRegister reuses an existing one or
     * creates and registers it, and release clears the reference.
     */
    private BookContentLoader readerProxy;
    /**
     * The singleton bridge set in attachWebView; many methods dereference it without a check, so
     * they depend on attachWebView having run first.
     */
    private ReaderJsBridge webInterface;
    private ReaderActivity readerActivity;
    private WebviewActivity webviewActivity;
    private ActivityOverview overviewActivity;
    /**
     * Set to true by initWebView so that the next handleBackPress goes to the WebViewController;
     * each back press and clearWebViewController reset it.
     */
    private Boolean pendingBack = false;
    private BookshelfPresenter libraryProxy;
    private StorageLocations fileStorage;
    private PageSliderView pageSlider;
    private EncryptedBookLoader zipArchive;
    /**
     * Raised in spine mode by setPageList or through setPageListReady(true), and handed to the
     * go-to-page dialog; nothing in this class sets it back to false.
     */
    private boolean pageListReady;
    private MediaProxy localServer;
    private EnrichmentsActivity enrichmentsActivity;
    private Book book;
    private WebViewController webViewController;
    private SyncManager readerSyncProxy;
    private Boolean useNativeFeeds;
    /**
     * Still empty in this class; the last page label matched by findPageIndex is kept in
     * lastPageNum and reused when jumpToPage builds its request.
     */
    private String pendingUrl = "";
    private String localhostPath = "";
    /**
     * Keeps the original casing of the matched page label, because lookups are done in lower case.
     */
    private String lastPageNum = "";
    /**
     * Carried across parsePageLinks iterations and calls so that pages whose file is not in the
     * table of contents inherit the previous chapter title.
     */
    private String lastChapterName = "";
    /**
     * Number of navigable units: page-list entries in trial mode, or spine ids otherwise.
     */
    private int pageCount;
    private DownloadManagerProxy downloadProxy;
    private String style = "";
    private TextView pagesCountView;
    /**
     * Index-aligned chapter labels; element i is a single-entry map whose key is
     * String.valueOf(i), which is the key findPageLink reads back. setPageList replaces it.
     */
    private ArrayList<HashMap<String,String>> pageMap = new ArrayList<HashMap<String, String>>();
    /**
     * Raw page-list array, set only in trial mode; findPageIndex, updatePageIndicator and
     * jumpToPage index into it.
     */
    private JSONArray pageArray;
    private Intent resultIntent;
    /**
     * Lower-cased page label to content link, so jumpToPage can match labels such as "IV" and "iv"
     * alike.
     */
    private HashMap<String,String> pageLinks;
    private BookDatabaseHelper settings;
    /**
     * Next key handed out by addPageEntry; mapSpineIds resets it to 0 so that keys line up with
     * spine positions.
     */
    private Integer entryCounter;
    private PageHistory readingSession;
    private boolean ttsReady;
    private PageJumpDialog gotoPageDialog;
    private ImageLoader imageLoader;
    private ContentItem downloadTracker;
    private boolean pspRendered;
    private Facade mediatorRegistry;

    private LrsSyncManager analytics;

    /**
     * Registers under the name "ReaderViewMediator"; all other state is filled in later by
     * onAttach and onRegister.
     */
    public ReaderViewMediator(Activity c){
        super("ReaderViewMediator",c);

    }

    /**
     * Reached from handleAction action 4. A network state below 1 counts as offline and only shows
     * a toast; otherwise the provider notice is shown and the asset download starts.
     */
    private void startAssetDownload(String msg,Activity act) {
        Integer netState = NetworkUtils.getNetworkState(readerActivity);
        if(netState < 1) {
            showToast(readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE),readerActivity);
        } else {
            showInternetProviderMessage(act);
            downloadProxy.loadAsset(msg);
        }
    }

    /**
     * Runs when BOOKDETAIL_FETCHED arrives. If synced data is missing it requests
     * FETCH_SYNCED_DATA and records the detail status; otherwise it pushes the book JSON to the
     * bridge and starts loading the reader. Reading progress is synced on both paths.
     */
    private void handleBookDetailFetched() {
        Log.d("reader::::","handleBookDetailFetched: readermediator");
        // Covers the case where sync data exists but detail does not, with Settings2.isReady
        // false; the status is then recorded as (1,1).
        if(book.getSaveSyncPopulated()!=0 && book.getDetailPopulated()==0 && !Settings2.isReady) {
            libraryProxy.setBookDetailStatus(book.getBookId(), 1,1);
        }

        readerSyncProxy.setSettingsEnabled(readerActivity.getResources().getBoolean(R.bool.isToEnableSettingForScrollMode));

        // The status pair recorded here depends on Settings2.isReady: (0,1) when it is set, (1,1)
        // when it is not.
        if(book.getSaveSyncPopulated()==0) {
            sendNotification("FETCH_SYNCED_DATA");
            if(Settings2.isReady) {
                libraryProxy.setBookDetailStatus(book.getBookId(), 0, 1);
            } else {
                libraryProxy.setBookDetailStatus(book.getBookId(), 1, 1);
            }
        } else {
            // An incremental sync is requested only when scroll-mode settings are enabled and the
            // device is online.
            if(readerActivity.getResources().getBoolean(R.bool.isToEnableSettingForScrollMode)) {
                if(isNetworkConnected())
                    readerSyncProxy.requestIncrementalSync();
            }
            // getLocalhostPath fills the path lazily from the media server, so setupLocalServer
            // must already have run.
            String bsUrl = getLocalhostPath();
            // The chapter-to-assessment mapping is taken from the local database before the book
            // is serialised, so the JSON sent to the page includes it.
            JSONArray chapterList=settings.getChapterList(book.getBookId());
            book.setChaptersAssessmentMapping(chapterList);
            webInterface.setBookDetails(book.toJsonString(bsUrl, readerActivity.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY)));
            readerActivity.loadReader();
        }
        syncReadingProgress();
    }

    /**
     * Reached from showDialog action 7; it uses the same offline check as startAssetDownload but
     * resumes the download instead of starting it.
     */
    private void startBookDownload(String msg,Activity act) {

        Integer netState = NetworkUtils.getNetworkState(readerActivity);
        if(netState < 1) {
            showToast(readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE),readerActivity);
        } else {
            showInternetProviderMessage(act);
            downloadProxy.resumeAsset(msg);
        }
    }

    /**
     * Only codes "119" (outdated) and "120" (revoked) show a blocking dialog; any other code is
     * ignored. For a revoked book named X the message reads as the revoked text followed by a
     * space and "X" in quotes.
     */
    private void showPublishError(String code,String name) {
        switch(code) {
            case "119":
                Dialog outdateDialog = buildErrorDialog(readerActivity,readerActivity.getString(R.string.outdated),readerActivity.getString(R.string.outdated_message));
                outdateDialog.show();
                break;
            case "120":
                String msg = readerActivity.getResources().getString(R.string.ERROR_BOOK_REVOKED);
                msg += " \""+name+"\"";
                Dialog revokedDialog = buildErrorDialog(readerActivity,readerActivity.getString(R.string.revoked),msg);
                revokedDialog.show();
                break;
        }
    }

    /**
     * Refreshes the UI, then applies the stored settings. Orientation is applied only on tablets
     * or when the portrait-only resource is false. If reading the orientation fails, the settings
     * are still sent to the bridge; if there are no settings, nothing is sent.
     */
    private void applyReaderSettings() {
        readerActivity.refreshUi();
        JSONObject settings = libraryProxy.getSettings();
        if(settings!=null) {
            try {
            if(settings.has("orientation")) {
                if(isTablet() || !readerActivity.getResources().getBoolean(R.bool.Orientation_Portraitonly)) {
                    readerActivity.setReaderOrientation(settings.getInt("orientation"));
                }
            }
            } catch(JSONException e) {
                e.printStackTrace();
            }
            String strSettings = JSONObjectInstrumentation.toString(settings);
            webInterface.applySettings(strSettings);
        }
    }

    /**
     * Configures the MediaProxy singleton to serve content from zipArchive, so openZipArchive must
     * run first. Books with secured enrichments get a separate loader and have the book's
     * encryption key set as the extract directory. The book's content URL is used as the media
     * root.
     */
    private void setupLocalServer() {
        MediaProxy.init(readerActivity);
        localServer = MediaProxy.getInstance();
        localServer.setAssetStore(zipArchive);
        localServer.setBasePath(book.getPackageDocPath());
        localServer.setArchive(this);
        if(book.isEnrichmentSecured()) {
            localServer.setZipStore(new EncryptedBookLoader());
            localServer.setExtractDir(book.getEncryptionKey());
        }
        localServer.setMediaRoot(book.getOpcrUrl());
    }

    /**
     * Launches an HTML5 widget in WebviewActivity, rewriting launchUrl according to resource
     * flags. Example with the proxy enabled: a URL B/w.html, where B is the proxy base URL,
     * becomes C/w.html, where C is the book's content URL with its trailing slash trimmed. Any
     * exception ends in a fallback to a plain view intent.
     */
    public void openHtml5Widget(JSONObject widgetObj) {
        boolean proxyEnabled = readerActivity.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY);
        Intent intent = new Intent(readerActivity, WebviewActivity.class);

        String launchUrl = "";
        String type = "";
        try {
            launchUrl = widgetObj.getString("launchUrl");
            // URLs containing "storage/" are already local files and skip every rewrite.
            if(!launchUrl.contains("storage/")) {
                boolean isIntermediate = readerActivity.getResources().getBoolean(R.bool.isWidgetIntermediatePage);
                if(proxyEnabled && launchUrl.contains(this.localhostPath)) {
                    String widgetBaseUrl = MediaProxy.getInstance().getBaseUrl();
                    String contentBaseUrl = book.getOpcrUrl();
                    contentBaseUrl = contentBaseUrl.endsWith("/") ? contentBaseUrl.substring(0,contentBaseUrl.length()-1) : contentBaseUrl;
                    launchUrl = widgetObj.getString("launchUrl").replace(widgetBaseUrl,contentBaseUrl);
                    intent.putExtra("mediaproxy_enble_url",proxyEnabled);
                } else if(isIntermediate){
                    if(widgetObj.has("type")) type = widgetObj.getString("type");

                    if(isIntermediate && type.equals("package")) {
                        launchUrl = buildAccessQuery(launchUrl);
                        intent.putExtra("launchPostURL",true);
                    }
                } else {
                    // Inline files are relative paths, so the book's content URL is put in front
                    // of them.
                    if(widgetObj.optString("type").equalsIgnoreCase("inline-file")) {
                        String contentBaseUrl = book.getOpcrUrl();
                        launchUrl = contentBaseUrl +launchUrl;
                        intent.putExtra("isDirectLaunchFile",true);
                    }
                }
            }
            try{
               // Collapses a "//" not preceded by ':' or '/', so "C//w.html" becomes "C/w.html"
               // while the "//" after a scheme's ':' is kept.
               launchUrl = launchUrl.replaceAll("(?<![:/])//","/");
            }catch(Exception e){
                e.printStackTrace();
            }
               intent.putExtra("url", launchUrl);
               intent.putExtra("isbn", book.getIsbn());
               intent.putExtra("isEnrichmentSecured", book.isEnrichmentSecured());
               String title = widgetObj.has("title") ? widgetObj.getString("title") : "";
               intent.putExtra("title", title);
               boolean mwResult = readerActivity.getResources().getBoolean(R.bool.html5WidgetModalWindow);
               // For modal popouts of local files, the part after the first ISBN occurrence is
               // appended to localhostPath to give an online equivalent. For example,
               // ".../ISBN/OPS/w.html" becomes localhostPath + "/OPS/w.html", with C put in place
               // of localhostPath when the proxy is enabled.
               if(mwResult){
                   intent.putExtra("isHtmlPopout",true);
                   if(launchUrl.contains("file://")){
                       // If the ISBN does not occur in the URL, parts[1] throws, and the outer
                       // catch falls back to a view intent.
                       String[] parts=launchUrl.split(book.getIsbn());
                       String onlinePath =localhostPath+parts[1];
                       if(proxyEnabled){
                           String contentBaseUrl = book.getOpcrUrl();
                           contentBaseUrl = contentBaseUrl.endsWith("/") ? contentBaseUrl.substring(0,contentBaseUrl.length()-1) : contentBaseUrl;
                           onlinePath = onlinePath.replace(localhostPath,contentBaseUrl);
                       }
                       intent.putExtra("onlineHTMLURL", onlinePath);
                   }
               }
               intent.putExtra("encryptionKey", book.getEncryptionKey());
               readerActivity.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
            if(!launchUrl.equals("")) {
                try {
                    startViewIntent(launchUrl, true, false);
                } catch(Exception e2) {
                    startViewIntent(launchUrl, true, true);
                }
            }
        }
    }

    /**
     * localhostPath is removed first, so only URLs that then contain "/storage" are opened as
     * files. Anything else counts as not downloaded, and a device without a suitable viewer app
     * gets the unsupported-application toast.
     */
    private void openFileLaunch(JSONObject widgetObj) {
        try {
            String launchUrl = widgetObj.getString("launchUrl").replace(localhostPath,"");
            if(isStoragePath(launchUrl)){
                openFileIntent(launchUrl);
            } else {
                showToast(readerActivity.getResources().getString(R.string.COMMON_ASSET_NOT_DOWNLOADED), readerActivity);
            }
        } catch(ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            showToast(readerActivity.getResources().getString(R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION), readerActivity);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds "environment":"ReaderMobile" to the caller's JSON object and passes the whole object on
     * as hdlData. The page is loaded from the proxy base URL + "/android_asset/web/" +
     * widgetLaunchUrl, so a missing widgetLaunchUrl points at the folder itself.
     */
    private void openWidgetActivity(JSONObject jsonData) {
        try {
            String launchUrl = jsonData.has("widgetLaunchUrl") ? jsonData.getString("widgetLaunchUrl"):"";
            jsonData.put("environment", "ReaderMobile");
            String assetURL = MediaProxy.getInstance().getBaseUrl() + "/android_asset/web/" + launchUrl;
            Intent intent = new Intent(readerActivity, WebviewActivity.class);
            intent.putExtra("url", assetURL);
            intent.putExtra("isEnrichmentSecured", book.isEnrichmentSecured());
            intent.putExtra("hdlData", JSONObjectInstrumentation.toString(jsonData));
            String title = jsonData.has("title") ? jsonData.getString("title") : "";
            intent.putExtra("title", title);
            readerActivity.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When filePre is true the type comes from getMimeType, which can be null for an unknown
     * extension. isBrowser pins the intent to the stock browser component, and startActivity
     * throws if that component is absent.
     */
    private void startViewIntent(String url,Boolean filePre,Boolean isBrowser) {
        Uri fileUri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,fileUri);
        if(!filePre) {
            intent.setData(fileUri);
        } else {
            intent.setDataAndType(fileUri,getMimeType(url));
        }
        if(isBrowser) {
            intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
        }
        readerActivity.startActivity(intent);
    }

    /**
     * Reuses the library's page reader if it is open. Otherwise it opens the file at the ISBN's
     * video path, using the key produced by AppUtils.decodeBase64Xor from the book key and
     * AppConstants.rawKeyBytes; a book without a key is opened with an empty key.
     */
    private void openZipArchive() {
        zipArchive = libraryProxy.getPageReader();

        if(zipArchive == null || !zipArchive.isOpen()) {
            zipArchive = new EncryptedBookLoader();

            String videoPath = fileStorage.getVideoPath(book.getIsbn());
            String encrptKey = book.getEncryptionKey();
            String base64Key = "";

            if(encrptKey!=null && !encrptKey.equals("")) {
                base64Key = AppUtils.decodeBase64Xor(encrptKey, AppConstants.rawKeyBytes);
            }
            zipArchive.open(videoPath, base64Key);

            Log.d("reader","new epub is opened:");
        }

        // On failure the error goes to Crashlytics, and the activity finishes with result code 2,
        // action "closeZip" and the bookId. resultIntent comes from onAttach. onRegister's later
        // steps still run after this call returns.
        if(!zipArchive.isOpen()) {
            Throwable error = new Throwable("Reason for Book open failed: Zip unable to decrypt");
            FirebaseCrashlytics.getInstance().recordException(error);

            resultIntent.putExtra("action","closeZip");
            resultIntent.putExtra("bookId",book.getBookId());
            readerActivity.setResult(2,resultIntent);
            readerActivity.finish();
        }
    }

    /**
     * Builds one pageMap entry per spine id in spine order. Each id is searched across the chapter
     * list, and findSpineInBook adds the titled entry on a match. An id found in no chapter
     * repeats the previous label: spines a,b,c with b unmatched give "Ch1","Ch1","Ch2".
     */
    private void mapSpineIds(String[] spineList) {
        ArrayList<BookOutline> chapterList;
       // The same flag test picks between getTocItems and getSecondaryTocItems in findChapterName
       // and getXapiSpineInfo, so all three search the same outline.
       if(Settings2.isRestricted && Settings2.isBusy){
           chapterList = book.getTocItems();
       } else {
           chapterList = book.getSecondaryTocItems();
       }
       int i = 0;
       int j = 0;
       Boolean found = false;
       entryCounter = 0;
       for(i = 0;i < spineList.length;i++) {
           for(j = 0;j < chapterList.size();j++) {
            found = findSpineInBook(chapterList.get(j),spineList[i]);
            if(found) break;
           }
           // j reaches the list size only when the inner loop finished without a break, meaning no
           // chapter claimed this spine.
           if(j == chapterList.size() && !found) {
               addPageEntry("");
           }
       }
    }

    /**
     * Values are joined as they are, without URL encoding, giving
     * "accessToken=T&userId=U&bookId=B&src=S".
     */
    private String buildAccessQuery(String src) {
        String token = AppState.getInstance().getMessage();
        String query= "accessToken="+token+"&userId="+Settings2.currentUserId+"&bookId="+Settings2.currentBookId+"&src="+src;
        return query;
    }

    /**
     * Trial-mode counterpart of mapSpineIds. It fills pageLinks with lower-cased labels and adds
     * an index-keyed chapter label to pageMap. Example:
     * [{pageNum:"iv",link:"c1.xhtml#p4"},{pageNum:"1",link:"x.xhtml"}], where c1 is titled "Intro"
     * and x is absent from the outline, gives labels "Intro","Intro". Malformed entries are logged
     * and skipped.
     */
    private void parsePageLinks(JSONArray pageList) {
        pageArray = pageList;
        String pageNum = "";
        pageLinks = new HashMap<String,String>();
        int length = pageList.length();
        int i = 0;
        HashMap<String,String> item;
        String chapterName = "";
        for(i = 0;i < length;i++) {
            try {
                JSONObject page = pageList.getJSONObject(i);
                String link = page.getString("link");
                pageNum = page.getString("pageNum");
                pageLinks.put(pageNum.toLowerCase(),link);
                // The anchor after '#' is dropped because chapters are matched by file only.
                String[] parts = link.split("#");
                chapterName = findChapterName(parts[0]);
                if(chapterName.equals("")) {
                    chapterName = lastChapterName;
                } else {
                    lastChapterName = chapterName;
                }
                item = new HashMap<String,String>();
                item.put(String.valueOf(i),chapterName);
                pageMap.add(item);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns Java escapes in the label into real characters. An empty label copies the value of the
     * last entry, so pages with no chapter keep the previous title. Because each call takes a
     * fresh counter key, the contains check compares whole single-entry maps.
     */
    private void addPageEntry(String label) {
        HashMap<String,String> item = new HashMap<String,String>();
        String unescaped = StringEscapeUtils.unescapeJava(label);
        if(label.equals("") && pageMap.size() > 0) {
           unescaped = Iterables.getElement(pageMap.get(pageMap.size() - 1).values(),0);
        }
        item.put(String.valueOf(entryCounter++), unescaped);
        if(!pageMap.contains(item)) {
            pageMap.add(item);
        }
    }

    /**
     * Each screen is updated in its own try so that a failure in one does not stop the other;
     * exceptions are discarded.
     */
    private void notifyAssetStatus(int assetIndex,int status) {
        try {
            if(overviewActivity != null) overviewActivity.refreshEnrichmentFragment(assetIndex,status);
        } catch(Exception e) {}
        try {
            if(enrichmentsActivity != null) enrichmentsActivity.updateFragment(assetIndex,status);
        } catch(Exception e) {}
    }

    /**
     * Runs on the UI thread. Outside trial mode the total is added, so "12" with 300 pages shows
     * "12/300"; in trial mode the label is shown as given.
     */
    private void updatePageLabelText(final String txt) {
        readerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String txtToSet = txt;
                if(!Settings2.trialMode) txtToSet += "/"+ Integer.toString(pageCount);
                pagesCountView.setText(txtToSet);
            }
        });
    }

    /**
     * Posts to the UI thread; used by the history push and pop so the back control matches whether
     * there is anywhere to go back to.
     */
    private void setReaderPanelVisible(final boolean visible) {
        readerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readerActivity.setBackButtonEnabled(visible);
            }
        });
    }

    /**
     * The navigation bar is hidden only when Settings2.isBusy and Settings2.trialMode are both
     * false.
     */
    private void updateReaderBars() {
        if(!Settings2.isBusy && !Settings2.trialMode){
           readerActivity.setNavBarVisibility(false);
        } else {
           readerActivity.setNavBarVisibility(true);
        }
    }

    /**
     * Caches the media server's base URL; the server must be set up first.
     */
    private void initLocalhostPath() {
        localhostPath = localServer.getBaseUrl();
        Log.d("JSLog","localhostpath:"+localhostPath);
    }

    /**
     * Makes this mediator the data handler of the registered "ApplicationMediator".
     */
    private void registerApplicationMediator() {
        ApplicationMediator appMediator = (ApplicationMediator)mediatorRegistry.getEventStrict("ApplicationMediator");
        appMediator.setDataHandler(this);
    }

    /**
     * Must follow setPageList, because the slider is built from pageCount and pageMap. The counter
     * view is hidden only when neither trialMode nor isBusy is set. The slider gets !isFixedLayout
     * as its third argument and reports back through this mediator as its PageJumpListener.
     */
    private void setupPageViews() {
        Boolean isFixedLayout = book.isFixedLayout();
        pagesCountView = (TextView)readerActivity.findViewById(R.id.txtPagesCount);
        readerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!Settings2.trialMode && !Settings2.isBusy) {
                    pagesCountView.setVisibility(View.GONE);
                } else {
                    pagesCountView.setVisibility(View.VISIBLE);
                }
            }
        });


        ViewGroup main = (ViewGroup)readerActivity.findViewById(R.id.main_reader);
        pageSlider = new PageSliderView(readerActivity,main,!isFixedLayout);
        pageSlider.setListener(this);
        pageSlider.setPages(pageCount,pageMap);
    }

    /**
     * A registered search mediator is re-initialised for the new book; otherwise a fresh one is
     * created and registered.
     */
    private void openSearchMediator() {
        if(mediatorRegistry.hasEvent("SearchViewMediator")) {
            SearchMediator med = (SearchMediator)mediatorRegistry.getEventStrict("SearchViewMediator");
            med.initialize();
        } else {
            SearchViewMediator searchMediator = new SearchViewMediator(readerActivity);
            mediatorRegistry.registerEvent(searchMediator);
        }
    }

    /**
     * True only when the message's "bookId" equals the open book's id. Any exception, including a
     * null book after release, is logged and yields false.
     */
    private Boolean isCurrentBook(String data) {
        String bId = "";
        Boolean result = false;
        try {
            JSONObject jsonObj = new JSONObject(data);
            bId = jsonObj.getString("bookId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if(bId.equals(book.getBookId()))
                result = true;
            else
                result = false;
        } catch(Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Matches a spine id against a chapter and then against its topics, adding a titled pageMap
     * entry as a side effect on the first hit. Chapter spines may be JSON objects carrying
     * "spineId" or plain strings; topic spines are compared only as plain strings. Example: spine
     * "s7" listed under topic "1.2" adds "1.2" and returns true.
     */
    private Boolean findSpineInBook(BookOutline bookItem,String spineId) {
        String[] spineList = bookItem.getSpines();
        ArrayList<BookOutline.OutlineTopic> subItems = null;
        Boolean found = false;
        int i = 0;
        String objectSpine = "";
       for(i = 0;i < spineList.length;i++) {
           try {
               objectSpine = new JSONObject(spineList[i]).getString("spineId");
           } catch(JSONException e) {
               objectSpine = spineList[i];
           }
           // The first matching chapter spine ends the search, and topics are not checked.
           if(spineId.equals(objectSpine)) {
               found = true;
               addPageEntry(bookItem.getTitle());
               break;
           }
       }

       if(found) return found;


       subItems = bookItem.getTopics();
       for(i = 0;i < subItems.size();i++) {
          bookItem.new OutlineTopic();
          BookOutline.OutlineTopic b = subItems.get(i);
          String[] sList = b.getSpines();
          if(sList != null) {
              int j = 0;
              for(j = 0;j < sList.length;j++) {
                  if(spineId.equals(sList[j])) {
                      found = true;
                      addPageEntry(b.getTitle());
                      break;
                  }
              }

          }
           if(found) break;
       }

      return found;

    }


    /**
     * Accepts both spine formats, a JSON object with "spineId" or a bare id string; a null list
     * returns false.
     */
    private Boolean containsSpine(String spineId,String[] spineList) {
        String objectSpine = "";
        if(spineList != null) {
            for (int i = 0; i < spineList.length; i++) {
                try {
                    objectSpine = new JSONObject(spineList[i]).getString("spineId");
                } catch (JSONException e) {
                    objectSpine = spineList[i];
                }
                if (objectSpine.equals(spineId))
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * A plain substring test, so any URL containing "/storage" passes.
     */
    private boolean isStoragePath(String launchUrl) {
        if(launchUrl.contains("/storage")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Removes the cached book-detail JSON once BOOKDETAIL_FETCHED has been handled; the boolean
     * result of delete is ignored.
     */
    private void deleteBookFile(String bookId) {
        String bookPath = fileStorage.getBookDetailJsonPath(bookId);
        File file = new File(bookPath);
        file.delete();
    }

    private void showInternetProviderMessage(Activity act) {
        showToast(readerActivity.getResources().getString(R.string.COMMON_INTERNET_SERVICE_PROVIDER),act);
    }

    /**
     * Looks up the enrichment by id on the library's current book and stores it in
     * downloadTracker, which handleAssetStatus then uses to find the enrichment's list index.
     * Listeners are notified with the event name and value.
     */
    private void updateAssetProgress(String assetId,int pr,String eventName) {
        Book b = libraryProxy.getCurrentBook();
        downloadTracker = null;
        downloadTracker = b.findEnrichment(assetId);
        downloadTracker.notifyPropertyChanged(eventName,pr);
    }

    /**
     * Clears Settings2.isReady. When the detail is not yet populated and the resource allows
     * updated details to be downloaded, the bookshelf is refreshed with the current connectivity;
     * otherwise the stored detail is fetched.
     */
    private void checkBookDetailUpdate() {
        Settings2.isReady = false;
        if(book.getDetailPopulated() == 0 && readerActivity.getResources().getBoolean(R.bool.isToDownloadUpdatedBookDetail)) {
            boolean isConnected = ConnectivityReceiver.isConnected(readerActivity.getApplicationContext());
            libraryProxy.refreshBookshelf(isConnected);
        } else {
            libraryProxy.fetchBookDetail();
        }
    }

    /**
     * Accepts either {"pageNumber":...} or a bare number and updates the chapter label. With
     * fromBack or in trial mode the number is already a zero-based index; otherwise it is
     * one-based and reduced by one. Example in spine mode: "5" gives index 4 and the label of
     * pageMap[4]. Numbers above pageCount change nothing, and non-numeric input is only logged.
     */
    private void gotoPageFromJson(String json,Boolean fromBack) {
        Integer pageNo = pageCount;
        try {
            JSONObject data = new JSONObject(json);
            json = data.getString("pageNumber");
        }  catch(JSONException e) {}

        try {
            Integer indexNumber = Integer.parseInt(json);
            if(indexNumber <= pageNo) {
                if(fromBack || Settings2.trialMode) {

                }
                else indexNumber = indexNumber - 1;
                if(readerActivity != null) readerActivity.setChapterLabel(findPageLink(indexNumber));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String stripFilePrefix(String path) {
        String returnPath = path;
        if(path.startsWith("file://")) {
            returnPath = path.substring(7, path.length());
        }
        return returnPath;
    }

    private void invalidateMenu() {
        readerActivity.invalidateOptionsMenu();
    }

    /**
     * Runs on the UI thread and does nothing until setupPageViews has created the slider. Page -1
     * shows "-", resets the slider and clears the chapter label. Otherwise, in trial mode the
     * label is the pageNum of pageArray[page]; in spine mode it is one-based, so page 4 of 120
     * reads "5/120", or "120\5" on right-to-left layouts.
     */
    private void updatePageIndicator(final Integer page) {
        if(readerActivity != null) {
            readerActivity.runOnUiThread(new Runnable() {
                public void run()  {
                    String labelText = "";
                    JSONObject pageInfo = null;
                    if(pageSlider != null) {
                        if(page == -1) {
                            labelText = "-";
                            pageSlider.setCurrentPage(0);
                            readerActivity.setChapterLabel("");
                        }
                        else {
                            String nativeInfo = Integer.toString(page);
                            // fromBack is true here because page is already zero-based.
                            gotoPageFromJson(nativeInfo, true);
                            pageSlider.setCurrentPage(page);
                            if(Settings2.trialMode) {
                                try {
                                    pageInfo = pageArray.getJSONObject(page);
                                    if(pageInfo!=null)
                                        labelText = pageInfo.getString("pageNum");
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Integer pageNo = page+1;
                                labelText = Integer.toString(pageNo);
                                boolean isRtl = new AppUtils().isRtl(readerActivity);
                                labelText =  !isRtl? labelText+ "/" + Integer.toString(pageCount):Integer.toString(pageCount)+"\\"+labelText;
                            }
                        }
                        pagesCountView.setText(labelText);
                    }
                }
            });
        }
    }

    /**
     * Parses the widget's initData and adds a config object holding a fixed url under
     * AppConstants.configKey. Unparseable input, including an empty string, returns null, and that
     * null is what openInlineWidget passes on.
     */
    private String addUrlToInitData(String msg) {
        String result = "";
        try {
            JSONObject initData = new JSONObject(msg);
            JSONObject config = new JSONObject("{\"url\":\"http://server.example/ops\"}");
            initData.put(AppConstants.configKey,config);
            result = JSONObjectInstrumentation.toString(initData);
        } catch(Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Case-insensitive search of pageArray. The first match sets lastPageNum to the stored
     * spelling and returns its index; with no match the result is 0 and lastPageNum is left
     * unchanged.
     */
    private int findPageIndex(String pageNum) {
        int result = 0;
        int i = 0;
        for(i = 0;i < pageArray.length();i++) {
            try {
                JSONObject oPageNum = pageArray.getJSONObject(i);
                String strPageNum = oPageNum.getString("pageNum");
                if(strPageNum.toLowerCase().equals(pageNum.toLowerCase())) {
                    lastPageNum = strPageNum;
                    result = i;
                    break;
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the title of the first chapter, or failing that the first topic inside it, whose URL
     * without its anchor equals the link; "" when nothing matches, which parsePageLinks treats as
     * "keep the previous chapter".
     */
    private String  findChapterName(String link) {
        ArrayList<BookOutline> chapterList;
        if(Settings2.isRestricted && Settings2.isBusy){
           chapterList = book.getTocItems();
        } else {
           chapterList = book.getSecondaryTocItems();
        }
        int i = 0;
        BookOutline outline = null;
        ArrayList<BookOutline.OutlineTopic> subChapters = null;
        int subChapSize = 0;
        BookOutline.OutlineTopic subItem = null;
        String[] parts;
        for(i = 0;i < chapterList.size();i++) {
            outline = chapterList.get(i);
            if(link.equals(outline.getUrl().split("#")[0])) {
                return outline.getTitle();
            }
            subChapters = outline.getTopics();
            subChapSize = outline.getTopics().size();
            int j = 0;
            for(j = 0;j < subChapSize;j++) {
                outline.new OutlineTopic();
                subItem = subChapters.get(j);
                parts = subItem.getUrl().split("#");
                if(parts[0].equals(link)) {
                    return subItem.getTitle();
                }
            }
        }
        return "";
    }

    /**
     * Returns [label, chapterId, itemId, itemType]. A chapter match repeats the chapter id as
     * itemId with type "chapter". A topic match uses the parent chapter's title and id, the
     * topic's own id when it is non-empty, and type "topic". With no match all four entries stay
     * null.
     */
    private String[] getXapiSpineInfo(String spineId) {
        String[] result = new String[4];

        ArrayList<BookOutline> chapterList;
        if(Settings2.isRestricted && Settings2.isBusy){
            chapterList = book.getTocItems();
        } else {
            chapterList = book.getSecondaryTocItems();
        }

        int i = 0;
        BookOutline outline = null;
        ArrayList<BookOutline.OutlineTopic> subChapters = null;
        int subChapSize = 0;
        for(i = 0;i < chapterList.size();i++) {
            outline = chapterList.get(i);
            if(containsSpine(spineId, outline.getSpines())) {
                result[0] = outline.getTitle();
                result[1] = outline.getId();
                result[2] = outline.getId();
                result[3] = "chapter";
                return result;
            }
            subChapters = outline.getTopics();
            subChapSize = outline.getTopics().size();
            for(int j = 0;j < subChapSize;j++) {
                if(containsSpine(spineId, subChapters.get(j).getSpines())) {
                    result[0] = outline.getTitle();
                    result[1] = outline.getId();
                    if(subChapters.get(j).getId() != null && !subChapters.get(j).getId().isEmpty()) {
                        result[2] = subChapters.get(j).getId();
                    } else {
                        result[2] = outline.getId();
                    }
                    result[3] = "topic";
                    return result;
                }
            }
        }
        return result;
    }


    /**
     * Returns the pageMap label for an index, reading the entry keyed by that index; negative or
     * out-of-range indices give "".
     */
    private String findPageLink(Integer pageNo) {
        String link = "";
        if(pageNo < 0) return link;
        String _index = Integer.toString(pageNo);
        new HashMap<String,String>();
        if(pageNo < pageMap.size()) {
            link = pageMap.get(pageNo).get(_index);
        }
        return link;
    }

    /**
     * Takes the extension from the file-name part only and maps it through MimeTypeMap; unknown
     * extensions give null.
     */
    private String getMimeType(String url) {
        File f = new File(url);
        String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(f.getName()));
        return type;
    }

    /**
     * Serialises the USER_PROXY user. The platform is set to "android" when xAPI requests are
     * enabled, and the display name is replaced by the localized "you" string when the isElevateGo
     * flag is set.
     */
    private String buildUserInfo() {
        UserProxy uproxy = (UserProxy)getFacade().getModelStrict("USER_PROXY");
        UserInfo user = uproxy.getUserData();

        if(readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest)) {
            user.setPlatform("android");
        }

        if(readerActivity.getResources().getBoolean(R.bool.isElevateGo)) {
            user.setName(readerActivity.getResources().getString(R.string.COMMON_YOU));
        }

        return user.toJson();
    }

    /**
     * optString yields "" when the key is missing, so getStyle never returns null.
     */
    @Override
    public void setStyle(JSONObject styleObj) {
        style = styleObj.optString("style");
    }

    /**
     * Only drops the overview reference, so bookmark updates stop reaching that screen.
     */
    @Override
    public void onBackPressed() {
      overviewActivity = null;
    }

    @Override
    public void submitRequest(String orderJson,String identifier,String bookId) {
       BookContentLoader contentProxy = (BookContentLoader)mediatorRegistry.getModelStrict("READER_PROXY");
       contentProxy.submitRequestAsync(orderJson,identifier,bookId);
    }

    @Override
    public void checkSelectionOverlap() {
        webInterface.notifyJSObservers("checkSelectionOverlapped","");
    }

    /**
     * Online, the sections are requested asynchronously with the first subscription's id, so the
     * book needs at least one subscription. Offline, the cached sections are broadcast as
     * eolQuizSectionsFetched, which handleMessage forwards to the page.
     */
    @Override
    public void fetchEolQuizSections(String chapId){
        if(ConnectivityReceiver.isConnected(readerActivity)) {
            String sId = book.getSubscriptions().get(0).getId();
            readerProxy.sendSubscriptionAsync(chapId,book.getBookId(),sId);
        }  else {
            String data = settings.getEolSections(chapId);
            sendNotification("eolQuizSectionsFetched",data);
        }

    }

    /**
     * Only the AppConstants.inlineWidgetType type goes to openInlineWidget; any other type, or
     * none, opens the widget activity.
     */
    @Override
    public void openWidget(JSONObject jsonData) {
        try {
           if(jsonData.has("type")) {
               String env = jsonData.getString("type");
              if(env.equals(AppConstants.inlineWidgetType)) {
                   openInlineWidget(jsonData);
                } else {
                   openWidgetActivity(jsonData);
              }
           } else {
              openWidgetActivity(jsonData);
           }

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Decides the navigation mode. A JSON array of page objects switches trial mode on and fills
     * the page maps; anything that fails to parse is taken as comma-separated spine ids and
     * switches trial mode off. For example "s1,s2,s3" gives pageCount 3 with labels from the
     * outline. Bars and slider are rebuilt afterwards.
     */
    @Override
    public void setPageList(String navData) {
        JSONObject obj = null;
        JSONArray array = null;
        String[] spineList = new String[0];
        pageMap = new ArrayList<HashMap<String,String>>();
        try {
            array = new JSONArray(navData);
            obj = array.getJSONObject(0);
            // Reading pageNum from the first element is the format check: if it is missing, the
            // data goes down the spine branch.
            String link = obj.getString("pageNum");
            pageCount = array.length();
            Settings2.trialMode = true;
            parsePageLinks(array);
        } catch (JSONException e4) {
            // not a page list: comma separated spine ids
            Settings2.trialMode = false;
            spineList = navData.split(",");
            pageCount = spineList.length;
            mapSpineIds(spineList);
            pageListReady = true;
        }
        updateReaderBars();
        setupPageViews();

    }

    @Override
    public void loadSection(final String text, final int index) {
        BookContentLoader contentProxy = (BookContentLoader)mediatorRegistry.getModelStrict("READER_PROXY");
        contentProxy.loadSectionAsync(text, index);
    }

    /**
     * Taps are ignored while the reader is full screen.
     */
    @Override
    public void onAnnotationTapped(JSONObject annoObj) {
        if(readerActivity.isFullScreen()) return;
        readerActivity.showAnnotationOverlay(annoObj);
    }

    @Override
    public void onNavigateBack() {
        if(readerActivity!=null) readerActivity.onBackPressed();
    }

    /**
     * Closes any open WebView page first. The useNativeGlossary resource then decides between the
     * native glossary activity and a "launchGlossary" event sent to the page with the chrome
     * hidden.
     */
    @Override
    public void openGlossary() {
        if(webViewController!=null) {
            webViewController.goBack();
        }
        Boolean hasNativeGlossary = Boolean.valueOf(readerActivity.getResources().getBoolean(R.bool.useNativeGlossary));
        if(!hasNativeGlossary) {
            if(webInterface != null) {
                book.isGlossaryDefined();
                webInterface.notifyJSObservers("launchGlossary", "");
                setMenuVisible(false);
            }
        }
        else {
            Intent glossaryIntent = new Intent(readerActivity,GlossaryActivity.class);
            readerActivity.startActivity(glossaryIntent);
        }
    }

    @Override
    public void saveReaderSettings(JSONObject obj) {
        libraryProxy.saveSettings(Settings2.currentBookId, obj);
    }

    @Override
    public void switchLayout(String info) {
        webInterface.notifyJSObservers("SWITCH_LAYOUT",info.toString());
    }

    /**
     * The page is loaded with a top offset equal to the action bar height plus the status bar
     * height, and pendingBack is set so that the next back press closes this view.
     */
    @Override
    public void initWebView() {
        if(readerActivity == null) return;
        int actionBarH = readerActivity.getSupportActionBar().getHeight();
        int statusBarH = AppUtils.getInstance().getStatusBarHeight(readerActivity);
        View wv = readerActivity.findViewById(R.id.webView);
        webViewController = new WebViewController(readerActivity,wv);
        webViewController.setCallbacks(this);
       JSONObject settingsData = book.getSettingsObject();
        webViewController.loadPage(settingsData,actionBarH+statusBarH);
        pendingBack = true;
    }

    @Override
    public void refreshReaderView() {
        readerActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                readerActivity.refreshUi();
            }
        });
    }

    /**
     * Returns, for example, {"hasSearchDB":true,"isSearchDBValid":false}: the first value is true
     * only for status 1, and the second comes from the SEARCH_PROXY model.
     */
    @Override
    public String getSearchDbInfo() {
        Integer dbStatus = book.getSearchDbStatus();
        JSONObject dbInfo = new JSONObject();
        try {
            dbInfo.put("hasSearchDB",(dbStatus==1));
            dbInfo.put("isSearchDBValid",this.isSearchDbReady());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(dbInfo);
    }

    /**
     * The image is delivered into the view by the loader built over zipArchive in onRegister, so
     * the return value is always null.
     */
    @Override
    public Bitmap loadImage(String title,ImageView thumb) {
        imageLoader.loadInto(title,thumb);
        return null;
    }

    @Override
    public String getChaptersJson() {
        return libraryProxy.getChaptersJson();
    }

    @Override
    public void reportPspState() {
         readerProxy.reportPspState();
    }

    /**
     * Requires the SEARCH_PROXY model to be registered.
     */
    public Boolean isSearchDbReady() {
        SearchManager proxy = (SearchManager)mediatorRegistry.getModelStrict("SEARCH_PROXY");
        return proxy.isReady();
    }

    /**
     * While Settings2.debugMode is set, chrome visibility requests are ignored.
     */
    @Override
    public void setMenuVisible(final Boolean visible) {
        if(!Settings2.debugMode)
        readerActivity.toggleChrome(visible);
    }

    public void openFileIntent(String launchUrl) {
        Intent viewFileIntent = null;
        String mimeType = "";
        Uri fileUri = null;
        launchUrl = stripFilePrefix(launchUrl);
        File file = new File(launchUrl);
        mimeType = getMimeType(launchUrl);
        if(mimeType == null) {
            showToast(readerActivity.getResources().getString(R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION), readerActivity);
        }
        else {
            viewFileIntent = new Intent(Intent.ACTION_VIEW);
            fileUri =  FileProvider.getUriForFile(readerActivity, "org.cambridge.he.spiral.provider",file);
            viewFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewFileIntent.setDataAndType(fileUri,mimeType);
            readerActivity.startActivity(viewFileIntent);
        }
    }

    /**
     * Passes Settings2.lastError as the version argument of the assessment URL, together with the
     * access token and the first subscription id.
     */
    @Override
    public void openAssessmentUrl() {
        String version = Settings2.lastError;
        String assessmentUrl = ServerConfig.buildAssessmentUrl(book.getBookId(),version);
        Intent assessmentIntent = new Intent(readerActivity,WebviewActivity.class);
        assessmentIntent.putExtra("url",assessmentUrl);
        assessmentIntent.putExtra("assessment",true);
        assessmentIntent.putExtra("accessToken",getAccessToken());
        assessmentIntent.putExtra("subscriptionId",book.getSubscriptions().get(0).getId());
        readerActivity.startActivity(assessmentIntent);
    }

    @Override
    public void setFlag(String id,boolean isGoto) {
        webInterface.navigateToTopic(id,isGoto,false);
    }

    /**
     * Runs only when xAPI or GA requests are enabled. It builds the record that sendXapiEvent
     * later sends: the spine comes from the book's timestamp JSON ("" if unreadable), and labels
     * and ids come from getXapiSpineInfo. The record is stored under "xapi_data_id" in the
     * "bookId" preferences, where keys with null values are left out.
     */
    @Override
    public void recordXapiData() {
        if(readerActivity == null) return;
        if(readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest) || readerActivity.getResources().getBoolean(R.bool.isToSendGACallRequest)) {
            String chapterData = book.getTimestampData();
            String spineId = "";
            try {
                spineId = new JSONObject(chapterData).getString("spineId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences pref = readerActivity.getSharedPreferences("bookId", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();

            String[] result = getXapiSpineInfo(spineId);
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("bookId", book.getBookId());
                dataObj.put("time", AppUtils.currentTimestamp());
                dataObj.put("spineId", spineId);
                dataObj.put("spineLabel", result[0]);
                dataObj.put("bookTitle", book.getTitle());
                dataObj.put("chapterId", result[1]);
                dataObj.put("isbn", book.getIsbn());
                dataObj.put("source", Settings2.sessionId);
                dataObj.put("tpSubscriptionId",book.getFirstSubscriptionId());
                dataObj.put("itemId", result[2]);
                dataObj.put("itemType", result[3]);
                // isPublisherChapterEvent is added only when Settings2.isBusy is false.
                if(!Settings2.isBusy) dataObj.put("isPublisherChapterEvent",true);
            } catch(Exception e) {
                e.printStackTrace();
            }

            edit.putString("xapi_data_id", JSONObjectInstrumentation.toString(dataObj));
            // commit writes the record synchronously, so a sendXapiEvent that follows reads the
            // new record.
            edit.commit();
        }
    }

    /**
     * Adds an entry to the back history under the current book and shows the back control.
     * readingSession comes from setupApplicationMediator, which must run first.
     */
    @Override
    public void pushReadingSession(JSONObject data) {
        readingSession.push(Settings2.currentBookId,data);
        readingSession.size();
        if(readerActivity instanceof ReaderActivity)
        setReaderPanelVisible(true);
    }

    /**
     * TTS needs the resource switch, onReaderReady having run, TTS enabled on the book and
     * Settings2.isPaid false. The reflow-only resource hides it again while Settings2.isBusy is
     * set.
     */
    @Override
    public boolean isTtsAvailable() {
        boolean showsTts = false;
        if(readerActivity!=null  && readerActivity.getResources().getBoolean(R.bool.TEXT_TO_SPEECH_ENABLE)) {
            if(ttsReady && book.isTtsEnabled() && !Settings2.isPaid) {
                showsTts = true;
                if (readerActivity.getResources().getBoolean(R.bool.isToShowTTSForReflowOnly) && Settings2.isBusy) {
                    showsTts = false;
                }
            }
        }
        return showsTts;
    }

    @Override
    public void openUrl(String url, String type) {

    }

    /**
     * Expects {"currentPage":n}; n is zero-based, and -1 means no page.
     */
    @Override
    public void onCurrentPageChanged(String info) {
        try {
            JSONObject pageObj = new JSONObject(info);
            int page = pageObj.getInt("currentPage");
            updatePageIndicator(page);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasResources() {
        return readerActivity.getResources().getBoolean(R.bool.isToShowResources) && book.getTeacherItems().size() > 0;
    }

    @Override
    public void onSearchCleared() {

    }

    /**
     * Returns {"myAppLocaleCookie":"fr"} for a French default locale, and "en" when the locale has
     * no language.
     */
    @Override
    public String getLocaleCookie() {
        JSONObject locale = new JSONObject();
        String userLang = Locale.getDefault().getLanguage();
        userLang = userLang.equals("") ? "en" : userLang;
        try {
            locale.put("myAppLocaleCookie", userLang);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(locale);
    }

    /**
     * True only when the book has a non-empty user state.
     */
    @Override
    public boolean canGeneratePersonalAssessment() {
        return (book!=null && book.getUserState()!=null && book.getUserState().length() >0);
    }

    /**
     * When the AppConstants.isWeblinkKey flag is present and false, the url is opened with a plain
     * view intent; a true or missing flag goes to the activity's web-link handling.
     */
    @Override
    public void openExternalLink(JSONObject urlObj) {
        try {
            if(urlObj.has(AppConstants.isWeblinkKey) && urlObj.getBoolean(AppConstants.isWeblinkKey) ==false ) {
                String urlStr = urlObj.getString("url");
                startViewIntent(urlStr,false,false);
            } else {
                readerActivity.openWebLink(urlObj);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once the page reports ready. The progress indicator is hidden, bottom and top spacer
     * heights are sent as strings unless Settings2.isBusy is set, and ttsReady is raised. The menu
     * is rebuilt so isTtsAvailable is checked again.
     */
    @Override
    public void onReaderReady() {
        DataManager.getInstance().hideProgress();
        if(!Settings2.isBusy) {
            setCookie(readerActivity.getBottomSpacerDp()+"", readerActivity.getSpacerDp()+"");
        }
        ttsReady = true;
        readerActivity.invalidateOptionsMenu();
    }

    @Override
    public boolean isPageLoaded() {
        return readerProxy.isCached(book.getBookId());
    }

    /**
     * Opens an inline widget from the app's bundled assets: "/web/x.html" becomes
     * "/android_asset/web/x.html" unless the URL already contains "/android_asset". initData gets
     * the config entry from addUrlToInitData, or becomes null if it does not parse.
     */
    public void openInlineWidget(JSONObject widgetObj) {
        try {
            String url = "";
            if(widgetObj.has("url")) url = widgetObj.getString("url");
            String initData = "";
            if(widgetObj.has("initData")) initData = widgetObj.getString("initData");
            String launchMode = "";
            if(widgetObj.has("launchMode")) launchMode =  widgetObj.getString("launchMode");
            widgetObj.put("environment","ReaderMobile");
            String assetURL = url.contains("/android_asset") ? url : url.replace("/web/","/android_asset/web/");
            Intent intent = new Intent(readerActivity,WebviewActivity.class);
            intent.putExtra("url",assetURL);
            Boolean isSecured = book.isEnrichmentSecured();
            initData = addUrlToInitData(initData);
            intent.putExtra("initData",initData);
            intent.putExtra("launchMode",launchMode);
            intent.putExtra("type", AppConstants.inlineWidgetType);
            intent.putExtra("isEnrichmentSecured",isSecured);
            readerActivity.startActivity(intent);
        } catch(Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void openLink(String type,JSONObject widget) {
        if(type.equals("file://")) {
            openFileLaunch(widget);
        } else if(type.equals("html5")) {
            openHtml5Widget(widget);
        }
    }

    /**
     * Stops the media server and drops the references; after this, methods that touch
     * readerActivity or book will throw, so no calls may follow. The READER_DESTROYED event is
     * sent after the superclass release.
     */
    @Override
    public void release() {
        if(localServer != null) {
            localServer.release();
            localServer = null;
        }
        settings = null;
        readerActivity = null;
        webviewActivity = null;
        overviewActivity = null;
        fileStorage = null;
        book = null;
        libraryProxy = null;
        downloadProxy = null;
        webInterface = null;
        downloadTracker = null;
        ServiceLocator.getInstance().getModel("READER_PROXY");
        readerProxy = null;
        super.release();
        ServiceLocator.getInstance().sendEvent("READER_DESTROYED");
    }

    /**
     * Despite its name, this reports whether readerProxy has a dictionary entry for the book;
     * syncReadingProgress uses it as its gate.
     */
    public boolean hasNetworkActive() {
        if(readerProxy.getDictionaryEntry(book.getBookId()) == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getAccessToken() {
        return AppState.getInstance().getMessage();
    }

    public void notifyAlWidgetClosed() {
        if(webInterface!=null) webInterface.notifyJSObservers("alwidgetClosed", "{}");
    }

    @Override
    public void swipeLeftByArrow() {
        webInterface.swipeLeftByArrow();
    }

    /**
     * Returns whether an event was given, and logs it only in that case; analytics is set in
     * onRegister.
     */
    @Override
    public boolean logAnalyticsEvent(JSONObject event) {
        if(event!=null) analytics.logAnalyticsEvent(event, (OpenPageApplication)readerActivity.getApplication());
        return (event!=null);
    }

    /**
     * Returns the archive loader opened in openZipArchive, which is what MediaProxy receives
     * through setArchive(this).
     */
    @Override
    public EncryptedBookLoader getSettings() {
        return this.zipArchive;
    }

    /**
     * A missing flag counts as not overlapped, so the selection is then reported as valid.
     */
    @Override
    public void onSelectionOverlapChanged(JSONObject params) {
        Boolean isSelectionOverlapped=false;
        try {
            isSelectionOverlapped = params.getBoolean("isSelectionOverlapped");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        readerActivity.onSelectionValidated(!isSelectionOverlapped);
    }

    /**
     * Settings without an orientation throw before anything else happens, so nothing is applied or
     * saved. Otherwise the orientation follows the same tablet and portrait-only rule as
     * applyReaderSettings, and the settings are applied before they are saved.
     */
    @Override
    public void onSettingsChanged(String strSettings) {
      try {
          JSONObject settings = new JSONObject(strSettings);
          Integer orientation = settings.getInt("orientation");
          if(isTablet() || !readerActivity.getResources().getBoolean(R.bool.Orientation_Portraitonly)) {
              readerActivity.setReaderOrientation(orientation);
          }
          webInterface.applySettings(strSettings);
          this.saveReaderSettings(settings);
      } catch(JSONException e) {
          e.printStackTrace();
      }
    }

    public ArrayList<JSONObject> getAnnotationList() {
       return readerProxy.getToc(zipArchive);
    }

    @Override
    public void hideAnnotationMenu() {
        readerActivity.runOnUiThread(new Runnable(){
            public void run() {
                readerActivity.clearWebViewCache();
            }
        });
    }

    @Override
    public void hideTtsLayout() {
       readerActivity.runOnUiThread(new Runnable(){
           public void run() {
               readerActivity.hideTtsPlayer();
           }
       });
    }

    @Override
    public void launchPspActivity() {
        Intent pspIntent = new Intent(readerActivity,PSPActivity.class);
        readerActivity.startActivity(pspIntent);
    }

    @Override
    public void openPspWithKey() {
        Intent pspIntent = new Intent(readerActivity,PSPActivity.class);
        pspIntent.putExtra("key",book.getBookId());
        readerActivity.startActivity(pspIntent);
    }

    /**
     * Only an ActivityOverview is kept; other activities passed here are ignored.
     */
    @Override
    public void onViewReady(Activity activity) {
        if (activity instanceof ActivityOverview) overviewActivity = (ActivityOverview) activity; // ResourcesActivity reports here too
    }

    /**
     * The dialog gets the current pageListReady; jumpToPage drops the reference once a jump has
     * been made.
     */
    @Override
    public void showGotoPageDialog() {
        gotoPageDialog = new PageJumpDialog(readerActivity,R.layout.dialog_gotopage,readerActivity.getResources(),pageListReady);
        gotoPageDialog.setListener(this);
    }

    /**
     * Copies the page's fixed-layout flag into Settings2.isBusy (false if missing) and into the
     * library's sync flag, then re-applies the settings on the UI thread, because the orientation
     * rules and bars depend on it.
     */
    @Override
    public void onFixedLayoutChanged(String data) {
        Boolean isFixedLayout = false;
        try {
            isFixedLayout = new JSONObject(data).getBoolean("isFixedLayout");
        } catch(JSONException e) {
            e.printStackTrace();
        }
        Settings2.isBusy = isFixedLayout;
        libraryProxy.setSyncFlag(isFixedLayout);
        readerActivity.runOnUiThread(new Runnable(){
            public void run(){
                applyReaderSettings();
            }
        });
    }

    @Override
    public boolean hasGallery()  {
        return readerActivity.getResources().getBoolean(R.bool.isToShowGallery) && book.getImageEnrichments().size() > 0;
    }

    @Override
    public boolean hasGlossary() {
        return book.getGlossaryTerms().size() > 0;
    }

    public void clearWebviewActivity() {
        webviewActivity = null;
    }

    /**
     * Also resets pendingBack, so later back presses go to the bridge.
     */
    @Override
    public void clearWebViewController(){
        webViewController = null;
        pendingBack = false;
    }

    @Override
    public String performApiCall(String queryString) {
       return libraryProxy.performApiCall(queryString);
    }

    @Override
    public void openFlashcardFromJs(String cfWord) {
        readerActivity.openFlashcard(cfWord);
    }

    /**
     * Returns, for example, {"url":"<proxy base>/ajax","useDotNetService":false}, with the second
     * value taken from AppConfig.isPremium.
     */
    @Override
    public String getServerUrl() {
        JSONObject serverConfig = new JSONObject();
        try{
            serverConfig.put("url",localServer.getBaseUrl()+"/ajax");
            serverConfig.put("useDotNetService", AppConfig.isPremium);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(serverConfig);
    }

    /**
     * Uses the same threshold as the download checks: a state below 1 is offline.
     */
    @Override
    public Boolean isNetworkConnected() {
        if(NetworkUtils.getNetworkState(readerActivity) < 1) {
            return false;
        }
        return true;
    }

    /**
     * Marks the activity result with code 2 and action "userLoggedOut" so that the opener learns
     * of it when the reader closes.
     */
    @Override
    public void onUserLoggedOut() {
        updateUi();
        Intent intent = resultIntent;
        if(intent != null) {
            intent.putExtra("action","userLoggedOut");
            readerActivity.setResult(2,resultIntent);
        }
    }

    /**
     * Sends {"isShowing":status} to the page as "nativeBarsStatus".
     */
    @Override
    public void setChromeVisible(Boolean status) {
        JSONObject result = new JSONObject();
        try {
            result.put("isShowing", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webInterface.notifyJSObservers("nativeBarsStatus", JSONObjectInstrumentation.toString(result));
    }

    /**
     * Creates the bridge singleton for this WebView, registers this mediator, passes user info,
     * book id and the book folder path (with a trailing slash), and exposes the bridge to scripts
     * as "webViewInterface". It needs the book loaded in onRegister.
     */
    @Override
    public void attachWebView(WebView wv) {
        ReaderJsBridge.createInstance(wv);
        webInterface = ReaderJsBridge.getInstance();
        webInterface.addMediator(this);

        String uinfo= buildUserInfo();
        webInterface.setUserInfo(uinfo);
        String bId = book.getBookId();

        webInterface.setBookId(bId);
        String bk_folder_path = fileStorage.getFilePath(book.getIsbn())+"/";
        webInterface.setBookFolderPath(bk_folder_path);
        wv.addJavascriptInterface(webInterface,"webViewInterface");
    }

    /**
     * Fills the path lazily on first use.
     */
    @Override
    public String getLocalhostPath() {
        if(localhostPath.equals("")) initLocalhostPath();
        return localhostPath;
    }

    /**
     * Linear search of readerProxy.getToc(zipArchive) by "id"; "" when no entry matches.
     */
    @Override
    public String getWidgetById(String widgetId) {
        new JSONObject();
        ArrayList<JSONObject> widgets = readerProxy.getToc(this.zipArchive);
        for(int i = 0;i < widgets.size();i++) {
            JSONObject widget = widgets.get(i);
            if(widget.optString("id").equals(widgetId)) {
                return JSONObjectInstrumentation.toString(widget);
            }
        }
        return "";
    }

    @Override
    public void setSpineData(String pId,String json) {
        webInterface.setSpineData(pId,json);
    }

    /**
     * Forwards four fields as "launchSection"; a field missing from the map is a null value, and
     * org.json leaves such keys out.
     */
    public void notifySectionEvent(HashMap<String, Object> eventData) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isbn", eventData.get("isbn"));
            obj.put("sectionId", eventData.get("sectionId"));
            obj.put("label", eventData.get("label"));
            obj.put("sectionIndex", eventData.get("sectionIndex"));
        } catch(JSONException e) {
            e.printStackTrace();
        }
        String inputData = JSONObjectInstrumentation.toString(obj);
        webInterface.notifyJSObservers("launchSection", inputData);
    }

    @Override
    public boolean hasEnrichments() {
        return readerActivity.getResources().getBoolean(R.bool.isToShowEnrichments) && book.getEnrichments().size() > 0;
    }

    public void notifyWebInterface(String name,String description) {
        webInterface.notifyJSObservers(name,description);
    }

    @Override
    public void clearSelection() {
        webInterface.removeSelection();
    }

    @Override
    public void renderBookmarks() {
        if(webInterface!=null)
        webInterface.renderBookmark();
    }

    /**
     * The null check inside the runnable covers a release that happens after the task is posted
     * but before it runs.
     */
    @Override
    public void updateUi() {
        readerActivity.runOnUiThread(new Runnable(){
            public void run(){
               if(readerActivity!=null) readerActivity.refreshUi();
            }
        });
    }

    /**
     * Yes reopens the unfinished attempt through openAssessmentAttempt; No only dismisses.
     */
    public void showIncompleteAttemptDialog() {
        new AlertDialog.Builder(readerActivity)
                .setMessage(R.string.previous_attempt_incomplete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openAssessmentAttempt();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    @Override
    public void swipeToNextPage() {
        webInterface.swipeRight();
    }

    /**
     * Only code 103 is acted on, by asking for the item to be deleted; other codes are ignored.
     */
    @Override
    public void onError(int code,String data) {
        switch(code) {
            case 103:
                sendNotification("DELETE_ITEM",data);
                break;
        }
    }

    @Override
    public void logEvent(String eventName) {
        webInterface.notifyJSObservers(eventName,null);
    }

    /**
     * Uses the attempt id stored in the local database for this book as the version.
     */
    @Override
    public void openAssessmentAttempt() {
        String version = settings.getAttemptId(book.getBookId());
        String attemptUrl = ServerConfig.buildAttemptUrl(book.getBookId(),version);
        Intent assessmentIntent = new Intent(readerActivity,WebviewActivity.class);
        assessmentIntent.putExtra("url",attemptUrl);
        assessmentIntent.putExtra("assessment",true);
        assessmentIntent.putExtra("accessToken",getAccessToken());
        assessmentIntent.putExtra("subscriptionId",book.getSubscriptions().get(0).getId());
        readerActivity.startActivity(assessmentIntent);
    }

    /**
     * Uses the stored results attempt id with the assessment URL builder.
     */
    @Override
    public void openAssessmentResults() {
        String version = settings.getAttemptIdResults(book.getBookId());
        String assessmentUrl = ServerConfig.buildAssessmentUrl(book.getBookId(),version);
        Intent assessmentIntent = new Intent(readerActivity,WebviewActivity.class);
        assessmentIntent.putExtra("url",assessmentUrl);
        assessmentIntent.putExtra("assessment",true);
        assessmentIntent.putExtra("accessToken",getAccessToken());
        assessmentIntent.putExtra("subscriptionId",book.getSubscriptions().get(0).getId());
        readerActivity.startActivity(assessmentIntent);
    }

    /**
     * Skipped unless hasNetworkActive is true. Otherwise PSP data is loaded with the first
     * subscription id and the access token as headers, plus the current connectivity.
     */
    public void syncReadingProgress(){
        if(hasNetworkActive()){
            String token = AppState.getInstance().getMessage();
            Map<String,String> hdrs = new HashMap<String,String>();
            hdrs.put("subscriptionId",book.getSubscriptions().get(0).getId());
            hdrs.put("accessToken",token);
            boolean networkAvailable = ConnectivityReceiver.isConnected(readerActivity.getApplicationContext());
            readerProxy.loadPsp(networkAvailable,book.getBookId(),hdrs);
        }
    }

    /**
     * Action 7 resumes the download (with the offline check), 8 pauses it and 9 cancels it; msg
     * identifies the asset, and other actions are ignored.
     */
    @Override
    public void showDialog(int action, String msg, Activity act) {
        switch(action) {
            case 7:
                startBookDownload(msg,act);
                break;
            case 8:
                downloadProxy.pauseAsset(msg);
                break;
            case 9:
                downloadProxy.cancelAsset(msg);
                break;
        }
    }

    /**
     * Can only raise the flag; passing false leaves it as it is.
     */
    @Override
    public void setPageListReady(boolean flag) {
        if(flag) pageListReady = flag;
    }


    /**
     * Offline shows a toast. Otherwise, unless AppConfig.isOffline is set, TTS starts at once by
     * hiding the chrome, telling the page and showing the player; with the flag set the
     * confirmation dialog appears first.
     */
    @Override
    public void toggleTts() {
       Integer netState = NetworkUtils.getNetworkState(readerActivity);
        if(netState < 1) {
            showToast(readerActivity.getString(R.string.READER_TTS_NO_INTERNET_MSG), readerActivity);
        } else {
            if(!AppConfig.isOffline) {
                    readerActivity.toggleChrome(false);
                    webInterface.notifyJSObservers("initializettslaunch", null);
                    readerActivity.setTtsVisibility(0);
            } else {
                showTtsDialog();
            }
        }
    }

    @Override
    public void onSearchNavigate(String contentId) {
        webInterface.navigateFromSearch(contentId);
    }

    @Override
    public void nextPage() {
        webInterface.swipeRightByArrow();
    }

    /**
     * Sends the message to the reader model as an asynchronous payload with the book id and first
     * subscription id; no overlay is drawn here.
     */
    @Override
    public void showAnnotationOverlay(JSONObject message) {
        BookContentLoader contentProxy = (BookContentLoader)mediatorRegistry.getModelStrict("READER_PROXY");
        String bId = book.getBookId();
        String sId = book.getSubscriptions().get(0).getId();
        contentProxy.sendPayloadAsync(message,bId,sId);
    }

    public void setWebviewActivity(Activity activity) {
        webviewActivity =(WebviewActivity)activity;
    }

    @Override
    public JSONObject getSettingsJson() {
        JSONObject settings = null;
        if(libraryProxy!=null)
            settings = libraryProxy.getSettings();
        return settings;
    }

    /**
     * Every name here has a branch in handleMessage; a name added here needs a matching branch
     * there.
     */
    @Override
    public String[] getMessageNames() {
        String[] subscriptions = {"BOOKDETAIL_FETCHED",
        "SET_ANNOTATIONS_VISIBLE",
        "syncUnsuccessful",
        "assetDownloadProgressChanged",
        "assetDownloadStatusChanged",
        "NETWORK_CONNECTIVITY_CHANGE",
        "updateBookmarksTab",
        "PUBLISH_BOOK_ERROR",
        "personalAssessmentDetailsFetched",
        "personalAssessmentDetailsFetchedResume",
        "eolQuizSectionsFetched",
        "renderPSPRemediations",
        "hidePspButton",
        "SHOW_TOAST"};
        return subscriptions;
    }

    /**
     * Clears any active search and rebuilds the search model's spine map, which keeps search
     * results aligned with the new chapter state.
     */
    @Override
    public void resetChapterState() {
        if(mediatorRegistry.hasEvent("SearchViewMediator")) {
            SearchViewMediator m = (SearchViewMediator) mediatorRegistry.getEventStrict("SearchViewMediator");
            m.clearSearch();
        }
        if(mediatorRegistry.hasModel("SEARCH_PROXY")) {
            SearchManager searchProxy = (SearchManager)mediatorRegistry.getModelStrict("SEARCH_PROXY");
            searchProxy.buildSpineMap();
        }
    }

    /**
     * The useNativeFeeds value read in onAttach decides between FeedsActivity, started for result
     * with request code 4, and a "launchFeeds" event sent to the page.
     */
    @Override
    public void openFeeds() {
        if(useNativeFeeds) {
            if(readerActivity != null) {
                Intent intent = new Intent(readerActivity,FeedsActivity.class);
                readerActivity.startActivityForResult(intent,4);
            }
        } else {
            webInterface.notifyJSObservers("launchFeeds","");
            setMenuVisible(false);
        }
    }

    @Override
    public Boolean isNativeFeeds() {
        return useNativeFeeds;
    }

    @Override
    public void clearReadingSession() {
      if(readingSession != null) readingSession.clear();
    }

    /**
     * Records "OP_READER" as the book's assessment result and marks PSP as requested on the
     * activity before the asynchronous PSP load starts.
     */
    @Override
    public void startAssessment() {
        settings.saveAssessmentResults(book.getBookId(),"OP_READER");
        String token = AppState.getInstance().getMessage();
        Map<String,String> hdrs = new HashMap<String,String>();
        hdrs.put("subscriptionId",book.getSubscriptions().get(0).getId());
        hdrs.put("accessToken",token);
        readerActivity.markPspRequested();
        readerProxy.loadPspAsync(book.getBookId(),hdrs);
    }

    @Override
    public void onWindowResized() {
        webInterface.windowResized();
    }

    /**
     * Sets the session key held by the superclass.
     */
    @Override
    public void setFacadeName(String key) {
        this.sessionKey = key;
    }

    public void setReaderMenuVisible(Boolean visible) {
        if(readerActivity!=null) readerActivity.setContextMenuVisible(visible);
    }

    /**
     * Each subscription overwrites the result, so the last one decides. With no subscriptions the
     * result is true, and after an exception it keeps whatever had been read so far.
     */
    @Override
    public boolean isEnrichmentEnabled() {
        boolean enrichmentEnabled = true ;
        try {
            for (Subscription subscription : libraryProxy.getCurrentBook().getSubscriptions()){
                enrichmentEnabled = subscription.isEnrichmentEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enrichmentEnabled;
    }

    @Override
    public void generatePersonalAssessment() {
        webInterface.notifyJSObservers("generatePersonalAssessment", "");
    }

    @Override
    public void openXapiReport(){
        Intent xapiIntent = new Intent(readerActivity,WebviewActivity.class);
        xapiIntent.putExtra("url", AppConstants.wikipediaUrl);
        xapiIntent.putExtra("isEnrichmentSecured",false);
        xapiIntent.putExtra("title",readerActivity.getString(R.string.COMMON_REPORT_XAPI));
        readerActivity.startActivity(xapiIntent);
    }

    @Override
    public void closeReaderMenu() {
        readerActivity.hideTtsView();
    }

    /**
     * A back press goes once to the WebView opened by initWebView, and otherwise to the page's own
     * handler; pendingBack is cleared either way.
     */
    @Override
    public void handleBackPress() {
        if(pendingBack) {
            webViewController.goBack();
        } else {
            if(webInterface != null) webInterface.handleBackPress();
        }
        pendingBack = false;
    }

    /**
     * The component must be a ReaderActivity; the cast throws otherwise. The feeds mode and the
     * result intent are set up here before onRegister uses them.
     */
    @Override
    public void onAttach(String name, Object component) {
        super.onAttach(name, component);
        readerActivity = (ReaderActivity) component;
        fileStorage = StorageLocations.getInstance();
        useNativeFeeds = readerActivity.getResources().getBoolean(R.bool.useNativeFeeds);
        resultIntent = new Intent();
    }

    /**
     * Without an activity the reader's own toast is used; otherwise a snackbar is shown on the
     * given activity.
     */
    @Override
    public void showToast(String msg,Activity act) {
        if(act == null) {
            readerActivity.showToast(msg);
        } else {
            AppUtils.showSnackbar(act,msg, 0);
        }
    }

    @Override
    public Boolean isTablet() {
        Boolean isTab = false;
        isTab = AppUtils.isTablet(readerActivity);
        return isTab;
    }

    /**
     * The dialog cannot be cancelled. Confirming clears the first-launch TTS flag and
     * AppConfig.isOffline, so later toggles start TTS directly, and then starts TTS; exceptions in
     * the handler are discarded.
     */
    void showTtsDialog() {
        new AlertDialog.Builder(readerActivity)
                .setTitle(R.string.READER_MENU_TTS)
                .setMessage(R.string.READER_TTS_INFO_ALERT_MSG)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            AppUtils.getInstance().setTtsFirstLaunch(readerActivity, false);
                            AppConfig.isOffline = false;
                            readerActivity.toggleChrome(false);
                            webInterface.notifyJSObservers("initializettslaunch", null);
                            readerActivity.setTtsVisibility(0);
                        } catch(Exception e) {

                        }
                    }
                })
                .show();
    }

    /**
     * The order matters: models and the book come first, then the archive, which the image loader,
     * the SMIL check and the media server all read. The Settings2 flags are set from the book
     * before checkBookDetailUpdate runs. Any exception logs the error, finishes the activity and
     * returns before the Crashlytics keys are set.
     */
    @Override
    public void onRegister() {
        try {
            mediatorRegistry = this.getFacade();
            registerApplicationMediator();
            BookDatabaseHelper.createInstance2(readerActivity);
            settings = BookDatabaseHelper.getInstance();
            if (!mediatorRegistry.hasModel("READER_PROXY")) {
                readerProxy = new BookContentLoader("READER_PROXY");
                mediatorRegistry.putModel(readerProxy);
            } else {
                readerProxy = (BookContentLoader) mediatorRegistry.getModelStrict("READER_PROXY");
            }

            if (!mediatorRegistry.hasModel("READER_SYNC_PROXY")) {
                readerSyncProxy = new SyncManager("READER_SYNC_PROXY");
                mediatorRegistry.putModel(readerSyncProxy);
            } else {
                readerSyncProxy = (SyncManager) mediatorRegistry.getModelStrict("READER_SYNC_PROXY");
            }

            libraryProxy = (BookshelfPresenter) mediatorRegistry.getModelStrict("LIBRARY_PROXY");
            downloadProxy = (DownloadManagerProxy) mediatorRegistry.getModelStrict("DOWNLOAD_PROXY");
            Log.d("reader::::","fetchBookDetailData: readermediator: onregister");
            libraryProxy.fetchBookDetail();
            book = libraryProxy.getCurrentBook();
            Settings2.isRestricted = book.hasActivePortal();
            Settings2.isBusy = book.isFixedLayout();

            checkBookDetailUpdate();
            Settings2.currentBookId = book.getBookId();
            // Settings2.offlineMode is taken from the first subscription's sample value.
            Settings2.offlineMode = book.getSubscriptions().get(0).getSample();
            readerActivity.setBookTitle(book.getTitle());
            openZipArchive();
            imageLoader = new ImageLoader(zipArchive);

            libraryProxy.setBookDetailStatus(Settings2.currentBookId, book.getDetailPopulated(), book.getSaveSyncPopulated());

            libraryProxy.setBookReadStatus(AppConstants.readStatusOpened);

            Boolean isNativeComponent = readerActivity.getResources().getBoolean(R.bool.useNativeComponents);
            String title = book.getPackageDocPath();

            // The leading slash is removed, so "/OPS/content.opf" becomes "OPS/content.opf" before
            // the archive lookup.
            if (title.indexOf("/") == 0) {
                title = title.substring(1, title.length());
            }

            // The presence of SMIL media is stored in Settings2.isPaid, and isTtsAvailable then
            // hides TTS.
            Settings2.isPaid = readerProxy.hasSmilMedia(title,zipArchive);
            openSearchMediator();
            if (mediatorRegistry.hasModel("ANALYTICS_PROXY")) {
                analytics = (LrsSyncManager) mediatorRegistry.getModelStrict("ANALYTICS_PROXY");
            } else {
                analytics = new LrsSyncManager("ANALYTICS_PROXY");
                mediatorRegistry.putModel(analytics);
            }
            analytics.attach(readerActivity);
            setupLocalServer();
            libraryProxy.setSearchTextAndReset("");
        } catch(Exception e) {
            Log.e("JSLogs","Something went wrong in Reader", e);
            if(readerActivity != null) readerActivity.finish();
            return;
        }
        // Tags later crash reports with the open book's title, id and ISBN.
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.setCustomKey("bookTitle",book.getTitle());
        instance.setCustomKey("bookId",book.getBookId());
        instance.setCustomKey(AppConstants.bookIsbnKey,book.getIsbn());
    }

    /**
     * In trial mode a numeric request is one-based: {"pageNumber":"3"} reads pageArray[2], say
     * {"pageNum":"iii","link":"c.xhtml"}, and sends those values, showing "iii". A label request
     * is looked up case-insensitively, and an unknown label shows a snackbar and stops. In spine
     * mode the JSON is passed through, and gotoPageFromJson treats its number as one-based.
     */
    @Override
    public void jumpToPage(String json, Boolean isPageIndex) {
        Boolean pageNotFound = false;
        if(Settings2.trialMode) {
            new JSONObject();
            try {
                JSONObject obj;
                if (isPageIndex) {
                    obj = new JSONObject(json);
                    int navPageNum = Integer.valueOf(obj.getString("pageNumber"));
                    // An index outside the array throws JSONException; the catch only logs it, so
                    // the original json is still sent to the page.
                    JSONObject object = pageArray.getJSONObject(navPageNum -1);
                    obj.put("pageNumber", object.get("pageNum"));
                    obj.put("link", object.get("link"));
                    gotoPageFromJson(Integer.toString(navPageNum - 1),pageNotFound);
                } else {
                    obj = new JSONObject();
                    String _link = pageLinks.get(json.toLowerCase());
                    int position = 0;
                    if (_link != null && !_link.equals("")) {
                        position = findPageIndex(json);
                        pageSlider.setCurrentPage(position);
                        obj.put("pageNumber", lastPageNum);
                        obj.put("link", _link);
                        // The "noCallBAck" key, spelled this way, goes to the page with the
                        // request; isPageIndex is then set so that the label is updated from
                        // lastPageNum.
                        obj.put("noCallBAck", true);
                        isPageIndex = true;
                        gotoPageFromJson(Integer.toString(position), pageNotFound);
                    } else {
                        pageNotFound = true;
                        AppUtils.showSnackbar(readerActivity, readerActivity.getResources().getString(R.string.READER_PAGE_NOT_EXIST), 0);
                    }
                }
            json = JSONObjectInstrumentation.toString(obj);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        if(!pageNotFound) {
            webInterface.notifyJSObservers("pageChangeSource", Settings2.sessionId);
            if(!Settings2.trialMode)gotoPageFromJson(json, false);
            webInterface.jumpToPage(json);
            if(isPageIndex){
                try{
                    updatePageLabelText(new JSONObject(json).getString("pageNumber"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The dialog reference is dropped after any jump attempt, found or not.
        if(gotoPageDialog != null) {
            gotoPageDialog = null;
        }
    }

    /**
     * Passes resource reads through to the reader model.
     */
    public InputStream openResourceStream(String name) {
        return readerProxy.openResource(name);
    }

    public LinkedHashMap getNoteMap() {
        return readerProxy.getIndex();
    }

    /**
     * Returns {"url":""}, the same as getEmptyUrlJson.
     */
    @Override
    public String getDefaultUrlJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url","");
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(obj);
    }

    @Override
    public String getEmptyUrlJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url","");
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(obj);
    }

    /**
     * Returns the reader model's categories for the open book.
     */
    public ArrayList<HashMap<String,Object>> getHighlightList() {
        return readerProxy.getCategories(book.getBookId());
    }

    public Bitmap loadImageBitmap(String path) {
        return readerProxy.loadImage(path);
    }

    /**
     * Saves the position with the book version as a header. If the activity is created, the
     * reading session also ends with xAPI events 1 and 3 and the xAPI id is cleared, the same
     * sequence as pause.
     */
    @Override
    public void saveLastReadPosition(String positionInfo) {
        JSONObject info;
        try{
            info = new JSONObject(positionInfo);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        Boolean isConnected = ConnectivityReceiver.isConnected(readerActivity.getApplicationContext());
        Map<String,String> hdrs = new HashMap<String,String>();
        hdrs.put("bookVersion",book.getVersion());
        libraryProxy.saveLastRead(Settings2.currentBookId,positionInfo,true,hdrs);
        if(readerActivity.isCreated()) {
            readerActivity.setReadingSessionActive(false);
            sendXapiEvent(1);
            sendXapiEvent(3);
            readerActivity.clearXapiId();
        }

    }

    /**
     * Pops the latest history entry. When at most one entry remains the back control is hidden.
     * The entry's "anchor" and "spineId" are copied under the AppConstants.anchorKey and "spine"
     * keys the page expects; if either is missing the navigation is skipped and the error logged.
     */
    @Override
    public void goBackInHistory() {
        JSONObject item = null;
        try {
            String entry = readingSession.pop();
            if(entry != null) {
                item = new JSONObject(entry);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        if(readingSession.size() <= 1) {
            setReaderPanelVisible(false);
        }
        if(item != null) {
            try {
                item.put(AppConstants.anchorKey, item.getString("anchor"));
                item.put("spine", item.getString("spineId"));
                Log.d("reader", "navigate:" + JSONObjectInstrumentation.toString(item));
                webInterface.navigateToBackHistory(JSONObjectInstrumentation.toString(item));
            } catch(Exception e) {
                e.printStackTrace();
            }
            Log.d("JSLogs", "item:" + item);
        }
    }

    @Override
    public void sendSearchText(JSONObject message) {
      sendNotification("searchTextInDB",message);
    }

    @Override
    public void onTtsReset() {
        readerActivity.runOnUiThread(new Runnable(){
            public void run() {
                readerActivity.resetTtsPlayIcon();
            }
        });
    }

    /**
     * Stores the enrichments screen so that asset status changes can update it.
     */
    @Override
    public void startActivity2(Activity act) {
        enrichmentsActivity = (EnrichmentsActivity)act;
    }

    @Override
    public String getPagesCountText() {
        // Requires setupPageViews to have found the counter view.
        return (String) pagesCountView.getText();
    }

    /**
     * Serialises the enrichment and forwards it to the page as "openEnrichmentFromNative".
     */
    @Override
    public void openEnrichment(JSONObject enrichment) {
        String eData = "";
        if(enrichment instanceof JSONObject)
            eData = JSONObjectInstrumentation.toString(enrichment);
        else
            eData = enrichment.toString();

        notifyWebInterface("openEnrichmentFromNative",eData);
    }

    /**
     * Reads "asset" and "bookId" from the data. If they cannot be read, the asset stays an empty
     * object and the book id stays empty. Action 4 starts a download, actions 5 and 6 both set the
     * asset status, and other actions are ignored.
     */
    @Override
    public void handleAction(int action,JSONObject data,Activity act) {
        JSONObject oAsset = new JSONObject();
        String aBid = "";
        String aSrc = "";
        try {
            oAsset = data.getJSONObject("asset");
            aBid = data.getString("bookId");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        switch(action) {
            case 4:
                aSrc = oAsset instanceof JSONObject?JSONObjectInstrumentation.toString(oAsset):oAsset.toString();
                startAssetDownload(aSrc,act);
                break;
            case 5:
                aSrc = oAsset instanceof JSONObject?JSONObjectInstrumentation.toString(oAsset):oAsset.toString();
                downloadProxy.setAssetStatus(aSrc,aBid);
                break;
            case 6:
                aSrc = oAsset instanceof JSONObject?JSONObjectInstrumentation.toString(oAsset):oAsset.toString();
                downloadProxy.setAssetStatus(aSrc,aBid);
                break;
        }
    }

    @Override
    public String getStyle() {
        return style;
    }

    /**
     * The two values are sent to the page as spacer heights; nothing happens before attachWebView.
     */
    @Override
    public void setCookie(String cookieName,String cValue) {
        Log.i("Spacer Height",cookieName);
        if(webInterface!=null) webInterface.setSpacerHeight(cookieName,cValue);
    }

    /**
     * Messages for other books are ignored. The raw progress goes to the page first, then the
     * enrichment model is updated.
     */
    public void handleAssetProgress(String data) {
        if(isCurrentBook(data)) {
            webInterface.notifyJSObservers("assetDownloadProgressChanged", data);
            try {
                JSONObject assetInfo = new JSONObject(data);
                updateAssetProgress(assetInfo.getString("assetId"), assetInfo.getInt("progress"), "assetDownloadProgressChanged");
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the raw status goes to the page, updateAssetProgress sets downloadTracker, whose index
     * in the book's enrichments is sent to the open screens. Status 0 is sent only with
     * "isAssetDeleted" true, and status 3 always; indexOf gives -1 if the tracker is not in the
     * list.
     */
    public void handleAssetStatus(String data) {
        if(isCurrentBook(data)) {
            webInterface.notifyJSObservers("assetDownloadStatusChanged", data);
            try {
                JSONObject assetInfo = new JSONObject(data);
                String assetId = assetInfo.getString("assetId");
                Integer status = assetInfo.getInt("status");
                updateAssetProgress(assetId, status, "assetDownloadStatusChanged");
                if(status == 0 && assetInfo.has("isAssetDeleted") && assetInfo.getBoolean("isAssetDeleted")) {
                    notifyAssetStatus(book.getEnrichments().indexOf(downloadTracker), 0);
                } else if(status == 3) {
                    notifyAssetStatus(book.getEnrichments().indexOf(downloadTracker), 3);
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void swipeToPreviousPage() {
        webInterface.swipeLeft();
    }

    @Override
    public void pause() {
        if(readerActivity.isCreated()) {
            readerActivity.setReadingSessionActive(false);
            sendXapiEvent(1);
            sendXapiEvent(3);
            readerActivity.clearXapiId();
        }
    }

    // 1: end of page read, 2: start of page read, 3: end of reading session
    @Override
    public void sendXapiEvent(int eventType) {
        boolean sendGa = readerActivity.getResources().getBoolean(R.bool.isToSendGACallRequest);
        if(!readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest) && !sendGa) {
            return;
        }
        String xapiData = readerActivity.getSharedPreferences("bookId", Context.MODE_PRIVATE).getString("xapi_data_id", null);
        if(xapiData == null) {
            return;
        }
        try {
            JSONObject dataObj = new JSONObject(xapiData);
            if(eventType == 1) {
                if(readerActivity.getResources().getBoolean(R.bool.isToSendSourceInXAPI) && (Settings2.sessionId.equals("bookshelf")
                        || Settings2.sessionId.equals("overview") || Settings2.sessionId.equals("deeplink")) && dataObj.has("source")) {
                    dataObj.put("source", "bookshelf");
                }
                dataObj.put("event", "end_read_page");
            } else if(eventType == 2) {
                dataObj.put("event", "start_read_page");
                dataObj.put("time", AppUtils.currentTimestamp());
            } else if(eventType == 3) {
                try {
                    if(readerActivity.getResources().getBoolean(R.bool.isToSendSourceInXAPI) && dataObj.has("source")) {
                        dataObj.remove("source");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                dataObj.put("event", "end_reading_session");
            }
            notifyWebInterface("nativeXapiEventReceived", JSONObjectInstrumentation.toString(dataObj));
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before the history methods, because readingSession comes from the application
     * mediator's back history.
     */
    @Override
    public void setupApplicationMediator() {
        ApplicationMediator appMediator = (ApplicationMediator)mediatorRegistry.getEventStrict("ApplicationMediator");
        appMediator.setActivity(readerActivity);
        readingSession = appMediator.getBackHistory();
    }

    @Override
    public void requestSelectedText() {
        webInterface.notifyJSObservers("getSelectedText",null);
    }

    @Override
    public void onBookmarkSelected(String data) {
        webInterface.moveToBookmark(data);
    }

    /**
     * Synchronous counterpart of fetchEolQuizSections: online it fetches and stores the sections
     * with the first subscription id, and offline it returns the database copy.
     */
    @Override
    public String getEolSections(String chapId) {
        if(ConnectivityReceiver.isConnected(readerActivity)) {
            String sId = book.getSubscriptions().get(0).getId();
            return readerProxy.fetchAndStore(chapId,book.getBookId(),sId);
        } else {
           return settings.getEolSections(chapId);
        }
    }

    /**
     * A message with a body has that body's string as msgData, and one without gets "". For
     * BOOKDETAIL_FETCHED, the cached detail file is deleted only after handleBookDetailFetched has
     * used it. PUBLISH_BOOK_ERROR and SHOW_TOAST cast the body to String, and the message type is
     * used as the book name.
     */
    @Override
    public void handleMessage(BridgeMessage msg) {
        String msgName = msg.getName();
        String msgData = "";
        if(msg.getBody() != null) {
          msgData = msg.getBody().toString();
        }
       if(msgName.equals("BOOKDETAIL_FETCHED")) {
           handleBookDetailFetched();
           deleteBookFile(book.getBookId());
           invalidateMenu();
       } else if(msgName.equals("SET_ANNOTATIONS_VISIBLE")){
           libraryProxy.setSetting("showAnnotations",true);
       } else if(msgName.equals("syncUnsuccessful")) {
           webInterface.notifyJSObservers("syncUnsuccessful", null);
       }else if(msgName.equals("assetDownloadProgressChanged")) {
           handleAssetProgress(msgData);
       } else if(msgName.equals("assetDownloadStatusChanged")) {
           handleAssetStatus(msgData);
       } else if(msgName.equals("updateBookmarksTab")) {
           if(overviewActivity!=null) overviewActivity.onSearchCleared();
       } else if(msgName.equals("PUBLISH_BOOK_ERROR")) {
           showPublishError((String)msg.getBody(),msg.getType());
       } else if(msgName.equals("NETWORK_CONNECTIVITY_CHANGE")) {
           if(webviewActivity != null) webviewActivity.showAssessmentDialog();
       } else if(msgName.equals("SHOW_TOAST")) {
           showToast((String)msg.getBody(),readerActivity);
        } else if(msgName.equals("personalAssessmentDetailsFetched")) {
           openAssessmentAttempt();
       } else if(msgName.equals("renderPSPRemediations")) {
           pspRendered = true;
           readerActivity.markPspAvailable();
           webInterface.notifyJSObservers("renderPSPRemediations",msgData);
       } else if(msgName.equals("hidePspButton")) {
         readerActivity.resetPspFlag();
       } else if(msgName.equals("personalAssessmentDetailsFetchedResume")) {
              showIncompleteAttemptDialog();
       } else if(msgName.equalsIgnoreCase("eolQuizSectionsFetched")) {
          webInterface.notifyJSObservers("eolQuizSectionsFetched",msgData);
       }
    }

    @Override
    public Book getReaderOptions() {
        return book;
    }

    @Override
    public boolean isGlossaryEnabled() {
        return book!=null? book.isGlossaryDefined():false;
    }

    @Override
    public void sendTrackingData(String verb,String statementId) {
        analytics.recordStatement(verb,statementId);
    }

    /**
     * Builds, but does not show, a dialog that cannot be cancelled. Its single button finishes the
     * activity when the context is a ReaderActivity; for any other context the button only closes
     * the dialog.
     */
    public Dialog buildErrorDialog(Context context,String title,String message) {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
        errorBuilder.setTitle(title)
        .setMessage(message)
        .setCancelable(false);
        errorBuilder.setPositiveButton(context.getResources().getString(R.string.back_to_bookshelf), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
               ReaderActivity act = null;
               if(context instanceof ReaderActivity) act = (ReaderActivity) context;
               if(act!=null) act.finish();
            }
        });
        return errorBuilder.create();
    }

}
