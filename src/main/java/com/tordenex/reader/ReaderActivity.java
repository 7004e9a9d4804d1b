/*
 * Runs a book reader inside an ExtendedWebView. The page loaded is a reader HTML file that sits
 * under the media proxy base URL. Every request the page makes goes through ReaderWebViewClient,
 * which answers it from the presenter, the EncryptedBookLoader, local files or app assets. The
 * activity also runs the native chrome (action bar, bottom bar, chapter title) and shifts the web
 * view down by their height. Annotation selections go through separate annotation activities, and
 * their results return to annotationPresenter through onActivityResult. presenter and
 * annotationPresenter are assigned only through onItem and bindView, which initMediator triggers,
 * so onCreate must call initMediator before setupWebView. Static flags in Settings2 (isBusy,
 * debugMode, hasSynced, offlineMode) are read and written across many of these methods.
 */
package com.tordenex.reader;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.HelpOverlay;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.ResourcesActivity;
import com.tordenex.overview.tabsScreens.BookmarksActivity;
import com.tordenex.overview.tabsScreens.EnrichmentsActivity;
import com.tordenex.overview.tabsScreens.GalleryActivity;
import com.tordenex.overview.tabsScreens.QuizActivity;
import com.tordenex.overview.tabsScreens.TOCActivity;
import com.tordenex.reader.annotation.CreateFlashcardActivity;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.webview.WebviewActivity;

import command.InitReaderCommand;
import compat.ResourceCompat;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import app.util2.TypefaceCache;
import data.DataManager;
import app.ui.dialog.AnnotationMenuPopup;
import events.DataEvent;
import jsbridge.ReaderJsBridge;
import app.media.MediaProxy;
import app.core.Mediator;
import app.core.ServiceLocator;
import app.storage.Settings2;
import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.book.reader.EncryptedBookLoader;
import app.book.reader.NetworkUtils;
import app.book.reader.SwipeGestureListener;
import app.web.ReaderBridge;
import app.web.ReaderView;
import app.web.ViewBinder;

import org.cambridge.he.spiral.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ViewBinder so the mediator can hand this activity its presenters through onItem and
 * bindView, and Observer so events raised by the web view reach update().
 */
@Instrumented
public class ReaderActivity extends BaseActivity implements ViewBinder, Observer {
    private static final String TAG = "reader";
    /**
     * Book key from the intent extra "key". onTrimMemory saves it to preferences and
     * releaseResources clears it.
     */
    private String readerKey = "";
    private Resources resources;

    private Typeface mediumTypeface, regularTypeface;
    /**
     * Boxed so it stays null until onCreate reads the resource flag. initViews unboxes it, so that
     * read must come first; onDestroy checks it for null before comparing.
     */
    private Boolean useNativeComponents;
    /**
     * Assigned only by bindView. It receives annotation create, update and delete requests and
     * supplies page URLs for hyperlinks.
     */
    private ReaderBridge annotationPresenter;
    /**
     * True while the bars should be restored. onCreate sets it in native mode, a delayed hide
     * clears it, a show sets it again, and onConfigurationChanged reads it.
     */
    private boolean needsRestore;
    private TextView bookTitleText;
    private FrameLayout mainReaderFrame;
    private TextView chapterTitleText;
    private AppUtils settingsHelper;
    private FrameLayout bottomBar;
    private ImageButton hyperlinkBackButton;
    private ImageButton contextMenuButton;
    private View viewBeforeContext;
    public ExtendedWebView webView;
    /**
     * Set while the web view shows a full-screen custom view. onHideCustomView uses it to tell the
     * web view the view was dismissed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private FrameLayout mainContent;
    private FrameLayout targetView;
    private RelativeLayout chapterTitleLayout;
    private ReaderChromeClient chromeClient;
    /**
     * Last requested bar state. The delayed runnables in setNavBarVisibility compare against it,
     * so a hide that is overtaken by a show within 100 ms does nothing.
     */
    private boolean barsVisible;

    Animation slideUpAnimation = null;
    Animation slideDownAnimation = null;

    View decorView;
    private Context context;
    private ReaderView presenter;
    private ServiceLocator mediator;
    private StorageLocations dataManager;
    /**
     * Decides whether back goes to presenter.handleBackPress or to closeAnnotations;
     * shouldInterceptRequest sets it to true.
     */
    private Boolean popupVisible = false;
    /**
     * Device pixels per dp, filled by readDisplayDensity. It stays 0 until that runs, and every dp
     * conversion divides by it.
     */
    private float density;
    private boolean fullScreen;
    private boolean created;
    private View bottomBarView;
    private String annotationType;
    private String highlightColor;
    AnnotationMenuPopup activePopup;
    private String annotationId;
    private String annotationMode;
    private String annotationKind;
    /**
     * Set before opening another screen. The next onPause consumes it and then skips
     * presenter.pause once.
     */
    private boolean launchingActivity;
    /**
     * Comes from the "readerLaunchOrigin" extra, default 0. Origins 3 and 4 suppress the automatic
     * help overlay in setContextMenuVisible.
     */
    private int launchOrigin = 0;
    /**
     * Activity class chosen by openAnnotationActivity for the annotation type being opened.
     */
    Class<?> pendingActivityClass = null;
    private RelativeLayout ttsPlayer;
    private ImageButton ttsHandButton, ttsPlayPauseButton, ttsCancelButton, ttsInfoButton;
    /**
     * True while the TTS play icon shows pause. toggleTtsPlayback reads it to pick play or pause.
     */
    private boolean ttsPlaying = false;
    /**
     * Lets the TTS hand hint run only once per playback start; setTtsPlayingIcons resets it.
     */
    private boolean handIconShown = false;
    private String selectedText = "";
    /**
     * UI flags that setNavBarVisibility builds and later applies to decorView. The hide path adds
     * FULLSCREEN and LOW_PROFILE after posting its delayed runnable.
     */
    int systemUiFlags;
    private RelativeLayout backToResultsLayout;
    private TextView backToResultsText;
    private ImageView closeImage;
    private int actionIconWidth;
    private int actionIconHeight;
    int defaultRequestCode = 106;

    /**
     * While true, toggleChrome returns at once. setBackToResults, hideTtsView and the close button
     * set or clear it.
     */
    private boolean suppressChrome;

    public float getDensity(){
        return  this.density;
    }
    /**
     * Animates the web view down by the TTS player height over 500 ms, then sends that offset in
     * dp and the top spacer to the presenter cookie. Example: a 120 px player at density 2.0 gives
     * the string "60.0", because the division is done in float.
     */
    private void slideWebViewDown(){

        // Height is read when this runs. showTtsPlayer posts this call 100 ms after making the
        // player visible, so the player can be measured first.
        int offset = ttsPlayer.getHeight();
        ObjectAnimator animation = ObjectAnimator.ofFloat(webView, "translationY", 0, offset);
        animation.setDuration(500);
        animation.start();
        float dp = offset/getDensity();
        presenter.setCookie("" + dp, "" + getSpacerDp());

    }

    /**
     * The heights computed here only go to the log. The animation moves the web view from 0 down
     * to getBottomOffset(), which is the action bar plus the chapter title, over 500 ms.
     */
    private void shiftWebViewForBars(){
        int actionBarHeight = getActionBarSize();
        int totalHeight = actionBarHeight + getStatusBarHeight();
        int bottomHeight = getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        Log.d("actionBarHeight ", actionBarHeight + " totalHeight " + totalHeight + " bottomheight " + bottomHeight);

        ObjectAnimator animation = ObjectAnimator.ofFloat(webView, "translationY", 0, getBottomOffset());
        animation.setDuration(500);
        animation.start();
    }

    /**
     * Animates from getBottomOffset() back to 0 over 400 ms. The animation always starts at that
     * offset, so a web view already at 0 first jumps down and then slides back.
     */
    private void restoreWebViewPosition(){
        ObjectAnimator animation = ObjectAnimator.ofFloat(webView, "translationY", getBottomOffset(), 0);
        animation.setDuration(400);
        animation.start();
    }
    /**
     * Web view client for the reader page. It keeps link navigation inside this web view and
     * serves book content from local sources.
     */
    public final class ReaderWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Processing webview url click..." + url);
            // Loads every clicked URL in this same web view and reports it handled, so no other
            // app is asked to open links.
            view.loadUrl(url);

            return true;
        }

        /**
         * Returning null or the superclass result lets the web view fetch the URL normally.
         * Otherwise a response is built from whatever stream the branches below produce. The web
         * view calls this off the UI thread.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url){
            popupVisible = true;

            MediaProxy mp = MediaProxy.getInstance();
            // With no MediaProxy instance there is no base URL to map against, so every request
            // falls back to normal loading.
            if(mp == null) return null;

            String BASE_URL = mp.getBaseUrl();

            WebResourceResponse response = null;
            InputStream responseStream = null;

            // Checked before anything else, so any URL containing "ajax", even an external one, is
            // answered by presenter.performApiCall. A null result leaves the stream null.
            if(url.indexOf("ajax") != -1) {
                Log.d("JSLogs" , "AJAXAJAXAJAXAJAXshouldInterceptRequest" + url);
                String masterResponse = presenter.performApiCall(url);
                if(masterResponse != null) {
                    responseStream = new ByteArrayInputStream(masterResponse.getBytes());
                }
            } else {
                // data: URIs, text-to-speech URLs and http URLs outside the base URL are passed
                // through untouched, in that order.
                if( url.indexOf("data:") == 0 ) {
                    return super.shouldInterceptRequest(view, url);
                } else if( url.indexOf("http") == 0 && url.contains("/TEXT_TO_SPEECH/")) {
                    return super.shouldInterceptRequest(view, url);
                } else if( url.indexOf("http") == 0 && url.indexOf(BASE_URL) == -1) {
                    return super.shouldInterceptRequest(view, url);
                } else if(url.contains("enrichments.json")) {
                    String enrJSon = presenter.getChaptersJson();
                    responseStream = new ByteArrayInputStream(enrJSon.getBytes());
                } else {
                    // Query and fragment are dropped before path mapping and before the MIME
                    // suffix check further down.
                    url = stripUrlQueryAndFragment(url);

                    // Falls back to a fresh loader when the presenter has none, so tcr is never
                    // null below.
                    EncryptedBookLoader tcr = presenter.getSettings();
                    if (tcr == null) {
                        tcr = new EncryptedBookLoader();
                    }

                    if (url.indexOf(BASE_URL) != -1) {
                        // Takes the last four characters; for example "clip.MP4" gives ".MP4",
                        // which matches once lowercased. Audio and video then stream through
                        // normal loading.
                        String extension = url.substring(url.length() - 4, url.length());
                        if (extension.toLowerCase().equals(".mp4") || extension.toLowerCase().equals(".mp3")) {
                            return super.shouldInterceptRequest(view, url);
                        } else if (url.contains("/storage")) {
                            // Removes the base URL and the slash after it, and opens the rest as a
                            // file path.
                            String filePath = url.replace(BASE_URL + "/", "");
                            Log.d("JSLogs","filePath" + filePath);
                            responseStream = openFileStreamByPath(filePath);
                        } else if (url.indexOf("android_asset/") != -1) {
                            responseStream = openAssetStreamByPath(url);
                        } else {
                            // Builds a path relative to the book. Example: base +
                            // "/OEBPS//ch1.xhtml" becomes "/OEBPS/ch1.xhtml" after removing the
                            // base and collapsing the double slash, then "OEBPS/ch1.xhtml" once
                            // the leading slash is stripped.
                            String resourcePath = url.replace(BASE_URL, "").replace("//", "/");
                            if (resourcePath.indexOf("/") == 0) resourcePath = resourcePath.substring(1, resourcePath.length());

                            if (url.contains(".html") || url.contains(".xhtml")) {
                                String fxlStyle = presenter.getStyle();
                                // Settings2.isBusy is true after switchLayoutMode chose "fxl". In
                                // that case, with a non-empty presenter style, HTML pages are
                                // rewritten so their body carries that style.
                                if (Settings2.isBusy && !fxlStyle.equals("")) {
                                    responseStream = readHtmlWithStyle(resourcePath, tcr, fxlStyle);
                                } else {
                                    responseStream = tcr.openStream(resourcePath);
                                }
                            } else {
                                responseStream = tcr.openStream(resourcePath);
                            }
                        }
                    } else if (url.indexOf("file://") != -1) {
                        responseStream = openFileStreamByPath(url.substring(url.indexOf("file://") + 7));
                    }
                }
            }

            // The MIME type comes from the URL suffix. "xhtml" is tested first because it also
            // ends in "html". Other suffixes such as png or js leave the type null.
            String mimeType = null;
            if(url.endsWith("xhtml")) {
                mimeType = "application/xhtml+xml";
            } else if(url.endsWith("html") || url.endsWith("htm")) {
                mimeType = "text/html";
            } else if(url.endsWith("svg")) {
                mimeType = "image/svg+xml";
            } else if(url.endsWith("mp3")) {
                mimeType = "audio/mp3";
            } else if(url.endsWith("mp4")) {
                mimeType = "video/mp4";
            } else if(url.endsWith("css")) {
                mimeType = "text/css";
            }

            // Returned even when the stream is null, for example a missing file or asset. Such a
            // request then gets an empty response rather than a network fetch.
            response = new WebResourceResponse(mimeType, "utf-8", responseStream);
            Log.d("JSLogs_url reopnse","JSLogs response for url " + url );
            return response;
        }
    }

    /**
     * Swaps the reader for a full-screen custom view, such as HTML5 video, and back, and sends
     * page console output to the log.
     */
    public final class ReaderChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Kept so onHideCustomView can report the dismissal back to the web view.
            customViewCallback = callback;

            // The custom view goes into targetView while mainContent is hidden, so only one of the
            // two is visible at a time.
            targetView.addView(view);
            customView = view;
            mainContent.setVisibility(View.GONE);
            targetView.setVisibility(View.VISIBLE);
            targetView.bringToFront();
        }

        @Override
        public void onHideCustomView() {
            // Nothing to undo when no custom view is showing. onBackPressed checks the same field
            // before calling this.
            if (customView == null)
                return;

            customView.setVisibility(View.GONE);
            targetView.removeView(customView);
            customView = null;

            targetView.setVisibility(View.GONE);
            // Tells the web view its custom view is gone, and only then shows the reader content
            // again.
            customViewCallback.onCustomViewHidden();
            mainContent.setVisibility(View.VISIBLE);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            // The older three-argument overload sends the view through the two-argument version,
            // so both paths do the same swap.
            super.onShowCustomView(view, requestedOrientation, callback);
            onShowCustomView(view, callback);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("console", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId() );
            // Returning true marks the message as handled, so this log line is its only record.
            return true;
        }
    }

    /**
     * Cuts at the first "?" and then at the first "#". Example: "a/ch1.html?x=1#p3" becomes
     * "a/ch1.html". StringTokenizer skips leading delimiters, so "?x" yields "x".
     */
    private String stripUrlQueryAndFragment(String url) {
        //get rid of query parameters
        StringTokenizer tokenizer;
        if(url.indexOf("?") != -1){
            tokenizer = new StringTokenizer(url,"?");
            url = tokenizer.nextToken();
        }

        if(url.indexOf("#") != -1){
            tokenizer = new StringTokenizer(url,"#");
            url = tokenizer.nextToken();
        }
        return url;
    }

    private InputStream openAssetStreamByPath(String fileName) {
        // Turns base + "/android_asset/web/reader.html" into "web/reader.html", the path
        // AssetManager expects. A missing asset is printed and null is returned.
        String asset = fileName.replace(MediaProxy.getInstance().getBaseUrl() + "/android_asset/", "");
        AssetManager assetManager = getAssets();
        InputStream input = null;
        try {
            input = assetManager.open(asset);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Opens the path as given. A missing file is printed and null is returned, which the caller
     * turns into an empty response.
     */
    private InputStream openFileStreamByPath(String fileName) {
        String file = fileName;
        File tempFile = new File(file);
        InputStream input = null;
        try {
            input = new FileInputStream(tempFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        return input;
    }

    private void showTtsPlayer(){
        // Fades the player in and brings it to the front before the delayed slide, so the web view
        // moves only after the player is showing.
        Animation in = AnimationUtils.loadAnimation(this, R.anim.fadein);
        ttsPlayer.startAnimation(in);
        ttsPlayer.setVisibility(View.VISIBLE);
        ttsPlayer.bringToFront();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slideWebViewDown();
            }
        },100);

        // Settings2.debugMode marks the player as shown. setTtsVisibility, onPause and the web
        // view long-click handler all read it.
        Settings2.debugMode = true;
    }

    /**
     * Builds the tab names passed as the "tabsList" extra. It starts with contents, bookmarks,
     * enrichments and quizzes, and drops tabs whose resource flag is off. Enrichments is also
     * dropped when the presenter reports it disabled. Order is kept; for example, with only the
     * quiz flag off the result is contents, bookmarks, enrichments.
     */
    private String[] buildTabList()
    {

        List<String> tabs = new ArrayList<String>();
        tabs.add("contents");
        tabs.add("bookmarks");
        tabs.add("enrichments");
        tabs.add("quizzes");


        if(!getResources().getBoolean(R.bool.showOverviewTab))
            tabs.remove("overview");

        if(!getResources().getBoolean(R.bool.showQuizTab))
        {
            tabs.remove("quizzes");
        }
        if(!getResources().getBoolean(R.bool.showEnrichmentInOverview))
        {
            tabs.remove("enrichments");
        }
        if(!presenter.isEnrichmentEnabled()) {
            tabs.remove("enrichments");
        }
        if(!getResources().getBoolean(R.bool.showBookmarkTab))
        {
            tabs.remove("bookmarks");
        }
        return tabs.toArray(new String[tabs.size()]);
    }

    /**
     * Returns the x of the item's centre relative to the toolbar's left edge, in window
     * coordinates. Example: item at 900 with width 96 and toolbar at 0 gives 948. An item not in
     * the layout throws when its view is read.
     */
    private int getItemCenterX(Toolbar toolbar, int itemId) {
        View itemView = findViewById(itemId);
        int[] itemPos = new int[2];
        itemView.getLocationInWindow(itemPos);
        int[] toolbarPos = new int[2];
        toolbar.getLocationInWindow(toolbarPos);
        return itemPos[0] - toolbarPos[0] + itemView.getWidth() / 2;
    }
    /**
     * The x value is added before the name. If the lookup throws, neither list grows and the two
     * stay aligned index by index.
     */
    private void addToolbarAction(Toolbar toolbar, List<String> names, List<Integer> xs, String name, int itemId) {
        try {
            xs.add(getItemCenterX(toolbar, itemId));
            names.add(name);
        } catch (Exception e) {
            Log.e("Error", "" + e.getMessage());
        }
    }
    private void setupActionBar(){
        // Installs the layout toolbar as the action bar with a blank title and logo and a back
        // arrow. The back arrow arrives as android.R.id.home, which calls closeAnnotations.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Sets the window decor background to white.
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        getSupportActionBar().setTitle(" ");
        getSupportActionBar().setLogo(R.drawable.blank_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.ACCESSIBILITY_BACK_TO_BOOKSHELF));
        getSupportActionBar().show();

    }
    public boolean isFullScreen(){
        return fullScreen;
    }
    public boolean isCreated(){ return created;}
    /**
     * Sets annotationMode to "create" before anything else, even when there is no presenter.
     * "done" only clears the selection. Any other action is stored in annotationType for
     * onSelectionValidated, and the presenter is asked to check the selection for overlap.
     */
    private void dispatchAnnotationAction(String action)
    {
        annotationMode = "create";
        if(presenter == null) return;

        if(action.equals("done")){
            presenter.clearSelection();
            return;
        }

        annotationType = action;
        presenter.checkSelectionOverlap();
    }

    public void setupListeners() {
        // The slide-up listener makes the bar visible as the animation starts, and the slide-down
        // listener hides it only when the animation ends, so the bar is on screen during both.
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) { }
            @Override
            public void onAnimationStart(Animation arg0) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        });

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                bottomBar.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation arg0) { }
            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });
        Log.d("animation-y", "" + (int)mainContent.getY());

        // One shared listener serves every control; it tells them apart by view id.
        hyperlinkBackButton.setOnClickListener(controlClickListener);
        contextMenuButton.setOnClickListener(controlClickListener);
        bottomBarView = findViewById(R.id.bottom_bar);
        // The bottom bar gets the listener but has no matching case, so the bar is clickable and
        // taps on it do nothing.
        bottomBarView.setOnClickListener(controlClickListener);
        ttsCancelButton.setOnClickListener(controlClickListener);
        ttsHandButton.setOnClickListener(controlClickListener);
        ttsInfoButton.setOnClickListener(controlClickListener);
        ttsPlayPauseButton.setOnClickListener(controlClickListener);
        backToResultsText.setOnClickListener(controlClickListener);
        closeImage.setOnClickListener(controlClickListener);
        findViewById(R.id.rightSwipeArrow).setOnClickListener(controlClickListener);
        findViewById(R.id.leftSwipeArrow).setOnClickListener(controlClickListener);
        findViewById(R.id.exitFullScreen).setOnClickListener(controlClickListener);

    }

    private void initViews() {

        // Order matters: the action bar is set up before the views, animations are loaded before
        // setupListeners runs, and useNativeComponents must already be set because it is unboxed
        // below.
        resources = getResources();

        mediumTypeface = TypefaceCache.getTypeface(this, "fonts/Roboto-Medium.ttf");
        regularTypeface = TypefaceCache.getTypeface(this, "fonts/Roboto-Regular.ttf");
        settingsHelper = AppUtils.getInstance();
        setupActionBar();

        chapterTitleText = (TextView) findViewById(R.id.txtChapterTitle);
        bookTitleText = (TextView) findViewById(R.id.txtBookTitle);
        bookTitleText.setTypeface(mediumTypeface);
        chapterTitleText.setTypeface(regularTypeface);

        bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);
        hyperlinkBackButton = (ImageButton) findViewById(R.id.hyperlink_back);
        // The hyperlink back button starts disabled and drawn at half opacity.
        setBackButtonEnabled(false);
        contextMenuButton = (ImageButton) findViewById(R.id.img_reader_context_menu);
        viewBeforeContext = findViewById(R.id.view_before_reader_context);
        mainContent = (FrameLayout) findViewById(R.id.main_content);
        targetView = (FrameLayout) findViewById(R.id.target_view);
        chapterTitleLayout = (RelativeLayout) findViewById(R.id.readerChapterTitle);

        ttsPlayer = (RelativeLayout)findViewById(R.id.ttsPlayer);
        ttsHandButton = (ImageButton) findViewById(R.id.imgBtnTTSHand);
        ttsPlayPauseButton =(ImageButton)findViewById(R.id.imgBtnTTSPlayPause);

        ttsCancelButton = (ImageButton) findViewById(R.id.imgBtnTTSCancel);
        ttsInfoButton = (ImageButton)findViewById(R.id.imgBtnTTSinfo);

        backToResultsLayout = (RelativeLayout)findViewById(R.id.backToResults);
        backToResultsText = (TextView)findViewById(R.id.back_to_results);
        closeImage = (ImageView)findViewById(R.id.close);
        // Settings2.debugMode is static and can still be true from earlier use. In that case this
        // hides the player and clears the flag; otherwise it does nothing.
        setTtsVisibility(View.GONE);

        mainReaderFrame = (FrameLayout) findViewById(R.id.main_reader);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);

        // Without native components the bars are hidden at once. presenter is still null here, so
        // setNavBarVisibility skips its presenter update.
        if (!useNativeComponents) {
            bottomBar.setVisibility(View.GONE);
            setNavBarVisibility(false);
        }

        setupListeners();
    }

    /**
     * (action bar + bottom bar dimension + chapter title height) / density, truncated. Example:
     * 112 + 112 + 96 px at density 2.0 gives 160 dp.
     */
    public int getBottomSpacerDp()
    {
        int bottomHeight = getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        return (int) ((getTopBarOffset() + bottomHeight + chapterTitleLayout.getHeight()) / getDensity());
    }
    /**
     * Only the action bar height; the status bar is not added.
     */
    public int getTopBarOffset()
    {
        return getActionBarSize();
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or 0 if the theme does not define
     * it.
     */
    private int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        return getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)
                ? TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics()) : 0;
    }


    /**
     * Looks up the platform "status_bar_height" dimension by name; 0 when the platform has none.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * (action bar + chapter title height) / density, truncated. Example: (112 + 96) / 2.0 gives
     * 104.
     */
    public int getSpacerDp()
    {
        int topBarHeight = getTopBarOffset();
        return (int) ((topBarHeight + chapterTitleLayout.getHeight()) / getDensity());
    }

    public void setChapterLabel(String title) {
        chapterTitleText.setText(title);
    }

    public void setBookTitle(String title) {
        bookTitleText.setText(title);
    }

    @Override
    public void bindView(Mediator jsBridge) {
        // The cast throws if the mediator passes anything other than a ReaderBridge.
        annotationPresenter = (ReaderBridge)jsBridge;
    }

    @Override
    public void onItem(Mediator presenter) {
        // The only place presenter is assigned. setupWebView, called later in onCreate, depends on
        // it.
        this.presenter = (ReaderView) presenter;
    }

    /**
     * Any exception from the call, including unboxing a null orientation, is printed and ignored.
     */
    public void setReaderOrientation(Integer orientation) {
        try {
            setRequestedOrientation(orientation);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setFullScreen(boolean isFullScreen) {
        this.fullScreen = isFullScreen;
    }

    /**
     * onResume sends the xAPI session events only while this flag is false.
     */
    public void setReadingSessionActive(boolean isCreated){
        this.created = isCreated;
    }

    /**
     * Opens "reader_" + theme + ".html" when the readerPathTheme string is "cup", otherwise
     * "reader.html", under base + "/android_asset/web/". The interceptor serves that path from
     * assets.
     */
    public void loadReader() {

        // Passing true also clears the disk cache, so no earlier copy of the page or book files is
        // reused.
        webView.clearCache(true);

        String urlReaderPath = "";
        String readerPath = getString(R.string.readerPathTheme);
        String readerSubPath = readerPath.equals("cup") ? "reader_" + getString(R.string.readerPathTheme) : "reader";
        urlReaderPath = MediaProxy.getInstance().getBaseUrl() + "/android_asset/web/" + readerSubPath + ".html";

        CookieManager cookieManager = CookieManager.getInstance();
        // Session cookies are removed, then only the authToken cookie is set for the base URL.
        // sync flushes it before the page load starts.
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(MediaProxy.getInstance().getBaseUrl()+ "/" , "authToken=" + MediaProxy.authToken);
        CookieSyncManager.getInstance().sync();

        Log.d("reader", "reader::::loadurl");

        webView.loadUrl(urlReaderPath);
    }

    public void openFlashcard(String selectedString)
    {
        // Stored for openAnnotationActivity, which puts it into the flashcard screen's bundle.
        selectedText = selectedString;
        dispatchAnnotationAction("flashcard");
    }

    public void clearXapiId() {
        SharedPreferences sharedPref = getSharedPreferences("bookId",Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        // Putting null removes the key. commit writes synchronously before returning.
        mEditor.putString("xapi_data_id", null);
        mEditor.commit();
    }

    /**
     * Mode: readOnly always wins. Otherwise "preview" applies when annotationUsability is on and
     * openInEdit is absent or false, and "edit" applies in every other case. Example: a note with
     * openInEdit true that is not read-only opens in edit. Highlights show an on-page overlay
     * instead of an activity, and other types get the readOnly flag added to their JSON. Any JSON
     * error is printed and nothing opens.
     */
    public void openAnnotation(JSONObject data, Boolean isReadOnly) {
        try{
            String type = data.getString("type");
            String mode;

            if(isReadOnly){
                mode = "readOnly";
            }else if(getResources().getBoolean(R.bool.annotationUsability) && (!data.has("openInEdit") || data.getBoolean("openInEdit") == false)){
                mode = "preview";
            }
            else{
                mode = "edit";
            }

            if(type.equals("hyperlink")) {
                String bookList = annotationPresenter.getPageUrl();
                openAnnotationActivity(type, mode, data.toString(), bookList);
            } else if (type.equals("highlight")){
                JSONObject offset = data.getJSONObject("offset");
                String documentUri = data.getString("id");
                showHighlightOverlay(offset,documentUri,type);
            } else {
                data.put("readOnly", isReadOnly);
                openAnnotationActivity(type, mode, data.toString(), null);
            }
        } catch(JSONException ex){
           ex.printStackTrace();
        }
    }

    public void openWebLink(JSONObject data) {
        String url = "";
        // A network state below 1 means no connection; the link is then not opened.
        if(NetworkUtils.getNetworkState(this) < 1) {
            showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
        } else {
            try {
                url = data.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, WebviewActivity.class);
            if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0){
                url = "http://" + url;
            }
            intent.putExtra("isEnrichmentSecured", false);
            intent.putExtra("url", url);
            if (data.has("disableNavigation"))
                try {
                    intent.putExtra("disableNavigation", data.getBoolean("disableNavigation"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            startActivity(intent);
        }
    }
    public void showAnnotationOverlay(final JSONObject query) {
        // Selection mode is started on the UI thread, and fullScreen is set once the overlay is
        // up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    webView.startSelectionMode(null,query);
                    fullScreen = true;
            }
        });
    }

    protected void saveAnnotation(String type,String uri,String data)
    {
        // Highlights send only {"id": uri} through the annotation bridge. Bookmarks send {"type",
        // "id"} to presenter.onError with code 103. Other types do nothing.
        if(type.equals("highlight"))
        {
            JSONObject query = new JSONObject();
            try {
                query.put("id",uri);
                annotationPresenter.sendMessage(query);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        else if(type.equals("bookmark"))
        {
            JSONObject query = new JSONObject();
            try {
                query.put("type",type);
                query.put("id",uri);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            presenter.onError(103, query.toString());

        }
    }


    /**
     * Annotation hits pass their "id" to annotationPresenter.setTitle3. Every other search type
     * hands the raw JSON string to presenter.onSearchNavigate. A missing "searchType" throws and
     * is printed.
     */
    private void handleSearchResult(String data) {
        try {
            JSONObject response = new JSONObject(data);

            String type = response.getString("searchType");

            if(type.equals("annotations")){
                    String bookId = response.getString("id");
                    annotationPresenter.setTitle3(bookId);

            }
            else
            {
                presenter.onSearchNavigate(data);
            }
        } catch(JSONException ex){
            ex.printStackTrace();

        }
    }

    private void openSearch() {
        // Reads the top activity of the current task and starts SearchActivity only when that name
        // differs. onActivityResult dispatches on the result code, not on request code 3.
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        ComponentName topActivity = runningTasks.get(0).topActivity;
        String shortClassName = topActivity.getShortClassName();
        Log.d("JSLog", "CURRENT Activity ::" + shortClassName);
        if (!shortClassName.equals(SearchActivity.class.getName())) {
            Log.d("JSLog", "launch search activity---");
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtras(new Bundle());
            startActivityForResult(intent, 3);
        }
    }

    /**
     * The selection JSON gets the stored annotationKind as its type. Outside preview or edit mode
     * it is saved as new, with id "" and mode "savePreview". Otherwise it updates annotationId
     * with mode "updatePreview". Example: mode "create" gives savePreview. A JSON error leaves
     * annotationMode unchanged.
     */
    private void savePreviewAnnotation(String selection) {
        JSONObject query = new JSONObject();
        try {
            query = new JSONObject(selection);
            query.put("type", annotationKind);
            if (!annotationMode.equals("preview") && !annotationMode.equals("edit")) {
                query.put("id", "");
                annotationMode = "savePreview";
            } else {
                query.put("id", annotationId);
                annotationMode = "updatePreview";
            }
            annotationPresenter.handleRequest(annotationKind, query, annotationMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openTableOfContents() {
        Intent intent;
        // The themed flag picks TOCActivity, otherwise ActivityOverview. Either is started with
        // request code 1, and a result code of 1 is handled by handleReturnIntent.
        if (getResources().getBoolean(R.bool.istoShowNewThemeMenuItem)) {
            intent = new Intent(this, TOCActivity.class);
        } else {
            intent = new Intent(this, ActivityOverview.class);
        }
        intent.putExtra("tabsList", buildTabList());
        intent.putExtra("isLaunchedFromBookshelf", false);
        intent.putExtra("bookStatus", "");
        startActivityForResult(intent, 1);
    }

    public void showHighlightOverlay(JSONObject coordinates, String data, String annotationType)
    {
        // Builds a zero-size rect at the point, scaled from page units to pixels. Example: x=100,
        // y=40 at density 3.0 gives left=right=300 and top=bottom=120. A JSON error leaves the
        // rect at 0,0.
        Rect coords = new Rect();

        try {
            coords.right = coords.left =(int) (coordinates.getInt("x") * density);
            coords.bottom = coords.top = (int) (coordinates.getInt("y") * density);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if(activePopup != null) {
            activePopup = null;
        }

        // Built on the calling thread and run on the UI thread.
        runOnUiThread(new RemoveAnnotationTask(ReaderActivity.this,annotationType,coords,data));
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the button at full or half opacity as its
     * enabled look, without changing the view's own alpha.
     */
    public void setBackButtonEnabled(boolean enabled){
        if(enabled){
            hyperlinkBackButton.setEnabled(true);
            AlphaAnimation buttonClick = new AlphaAnimation(1F, 1F);
            buttonClick.setDuration(0);
            buttonClick.setFillAfter(true);
            hyperlinkBackButton.startAnimation(buttonClick);
        } else {
            hyperlinkBackButton.setEnabled(false);
            AlphaAnimation buttonClick = new AlphaAnimation(0.5F, 0.5F);
            buttonClick.setDuration(0);
            buttonClick.setFillAfter(true);
            hyperlinkBackButton.startAnimation(buttonClick);
        }

    }

    public boolean hasAnnotationSupport(){
       // bindAnnotationMenu uses this to decide whether the reTag item is shown.
       return annotationPresenter.isOnline();
    }

    public int getBottomOffset(){
        // Same sum as the top spacer but in pixels; used as the web view's translation while the
        // bars are shown in reflow mode.
        return getTopBarOffset() + chapterTitleLayout.getHeight();
    }

    public void destroyWebView() {
        try {
            // Detaches the web view from its frame first, then clears its children, stops timers
            // and destroys it. pauseTimers affects all web views in the process, which is why
            // setupWebView resumes them.
            mainReaderFrame = (FrameLayout) findViewById(R.id.main_reader);
            mainReaderFrame.removeAllViews();

            //forcibly removing all the child views
            webView.removeAllViews();
            webView.pauseTimers();
            webView.destroy();
            // Nulling lets finish and onDestroy skip a second destroy. If an exception is thrown
            // earlier, the field keeps the old view.
            webView = null;
            mainReaderFrame = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initMediator() {
        // Registers the reader command and fires it with this activity. setupWebView, called right
        // after in onCreate, dereferences presenter and annotationPresenter, which only onItem and
        // bindView assign.
        mediator = ServiceLocator.getInstance();
        mediator.putCache("INITIALIZE_READER", new InitReaderCommand());
        mediator.sendEvent("INITIALIZE_READER", this);
    }

    private void readDisplayDensity() {
        // Runs after initViews and initMediator, so density is 0 during those two calls.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void setupWebView(String url, String uuid) {

        // Undoes the process-wide pauseTimers that an earlier destroyWebView may have left in
        // place.
        webView.resumeTimers();
        presenter.attachWebView(webView);
        annotationPresenter.reload();
        // href and idref from the launch intent choose where reading starts.
        presenter.setSpineData(url, uuid);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // File and universal access from file URLs let pages loaded from file paths read other
        // local files.
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // While the TTS player is shown (Settings2.debugMode), long presses are consumed so no
        // selection starts; otherwise they pass through.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (Settings2.debugMode){
                    return true;
                }else{
                    return false;
                }
            }
        });
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new ReaderWebViewClient());
        chromeClient = new ReaderChromeClient();
        webView.setWebChromeClient(chromeClient);

        webView.setLongClickable(true);
        // Swipe left goes to the previous page and swipe right to the next, as mapped here.
        webView.setOnTouchListener(new SwipeGestureListener(this) {
            @Override
            public void onSwipeLeft() {
                presenter.swipeToPreviousPage();
            }

            @Override
            public void onSwipeRight() {
                presenter.swipeToNextPage();
            }
        });
    }

    private void setChapterTitleVisible(boolean visible)
    {
        // The top margin equals the action bar height so the title sits just below the toolbar.
        // Showing fades it in on top; hiding fades it out and removes it from layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chapterTitleLayout.getLayoutParams();

        if(visible)
        {
            params.setMargins(0, getTopBarOffset(), 0, 0);
            chapterTitleLayout.setLayoutParams(params);
            Animation in = AnimationUtils.loadAnimation(this, R.anim.fadein);
            chapterTitleLayout.startAnimation(in);
            chapterTitleLayout.setVisibility(View.VISIBLE);
            chapterTitleLayout.bringToFront();
        }
        else
        {
            Animation out = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            chapterTitleLayout.startAnimation(out);
            chapterTitleLayout.setVisibility(View.GONE);
        }
    }

    // Names and x coordinates of the toolbar action icons, for the help overlay
    private List<Object> buildToolbarActionLists(){
        // Returns two parallel lists, names at index 0 and x coordinates at index 1, which
        // showHelpOverlay passes on. Items are included by flag: toggleLayout only when
        // restricted, fullscreen only with the accessibility toggle, and bookmark unless
        // restricted and busy together. Search, toc and more are always tried.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ArrayList<String> btnList = new ArrayList<String>();
        ArrayList<Integer> btnXCoordinateList = new ArrayList<Integer>();

        try{

            if(Settings2.isRestricted)
            {
                addToolbarAction(toolbar, btnList, btnXCoordinateList, "dual-layout", R.id.item_toggleLayout);
            }
            if(getResources().getBoolean(R.bool.READER_TOGGLE_ACCESSIBILITY_ENABLED)) {
                addToolbarAction(toolbar, btnList, btnXCoordinateList, "Fullscreen", R.id.item_fullscreen);
            }
            if(!Settings2.isRestricted || !Settings2.isBusy) {
                addToolbarAction(toolbar, btnList, btnXCoordinateList, "bookmark", R.id.item_bookmark);
            }
            addToolbarAction(toolbar, btnList, btnXCoordinateList, "searchItems", R.id.item_search);
            addToolbarAction(toolbar, btnList, btnXCoordinateList, "toc", R.id.item_toc);
            addToolbarAction(toolbar, btnList, btnXCoordinateList, "moreBtn", R.id.item_more);

        }catch(Exception e){
            Log.e("Error", "" + e.getMessage());
            // A button with no place on the toolbar (e.g. the web reader's own toolbar) gets no card.
            btnList.subList(btnXCoordinateList.size(), btnList.size()).clear();
        }
        List<Object> returnList = new ArrayList<Object>();
        returnList.add(btnList);
        returnList.add(btnXCoordinateList);
        return returnList;
    }
    private void setupActionBarMenuIconTitle(MenuItem mi ) {


        SpannableString sb = new SpannableString(" ");


        // Gives the item a one-space title whose span draws the item's icon, so the selection menu
        // shows icons where titles would go.
        Drawable myDrawable = mi.getIcon();

        if(myDrawable != null) {

            // Bounds must be set before the drawable goes into an ImageSpan, or it is drawn with
            // empty bounds.
            myDrawable.setBounds
                    (0,0,
                            myDrawable.getIntrinsicWidth(),
                            myDrawable.getIntrinsicHeight() );

            ImageSpan span= new ImageSpan( myDrawable  ,
                    ImageSpan.ALIGN_BOTTOM);

            sb.setSpan(span, 0, sb.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // ImageSpan content descriptions exist from API 30, so screen readers still get the
            // item's description there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                span.setContentDescription(mi.getContentDescription());
            }
        }


        mi.setTitle(sb);

    }
    /**
     * Called only from onCreateOptionsMenu in native mode, after each inflation. On tablets
     * bookmark is always shown in the bar and feed is moved to overflow.
     */
    private void configureOptionsMenu(Menu menu) {

        if(AppUtils.isTablet(this)) {
            menu.findItem(R.id.item_bookmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.item_feed).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        }

        // Without native search, the search item is hidden and save_sync takes the search icon
        // with an empty title. Its click calls annotationPresenter.showError.
        if(!getResources().getBoolean(R.bool.useNativeSearch)) {
            MenuItem subscribeItem = menu.findItem(R.id.item_search);
            subscribeItem.setVisible(false);

            MenuItem saveSyncItem = menu.findItem(R.id.item_save_sync);
            saveSyncItem.setTitle("");
            saveSyncItem.setIcon(R.drawable.abc_ic_search_api_mtrl_alpha);
            saveSyncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // hide help button if either of config flag is false
        if(!getResources().getBoolean(R.bool.useNativeHelpOverlay) || !getResources().getBoolean(R.bool.showHelpOverlayButton)){
            menu.findItem(R.id.item_help).setVisible(false);
        }
        //hide glossary if flag is false
        if (getResources().getBoolean(R.bool.showGlossary )){
            if(presenter !=null && !presenter.isGlossaryEnabled()){
                menu.findItem(R.id.item_glossary).setVisible(false);
            }
        }
        else{
            menu.findItem(R.id.item_glossary).setVisible(false);
        }
        if (!getResources().getBoolean(R.bool.TEXT_TO_SPEECH_ENABLE) || !presenter.getReaderOptions().isTtsEnabled() || Settings2.isRestricted && Settings2.isBusy) {
            menu.findItem(R.id.item_tts).setVisible(false);
        }
        menu.findItem(R.id.item_tts).setVisible(false);
        menu.findItem(R.id.item_media_overlay).setVisible(false);

        if (!getResources().getBoolean(R.bool.useNativeXAPIReportInBookshelf)) {
            menu.findItem(R.id.item_report_xapi).setVisible(false);
        }

        // Kept in a field so onPrepareOptionsMenu can hide it again when pspEnabled is false.
        pspMenuItem = menu.findItem(R.id.item_psp);
        pspMenuItem.setVisible(false); // Initially set invisible

        // Shows "resume" with its icon when an attempt id exists, otherwise "generate".
        // onOptionsItemSelected compares the title against the resume string to choose which call
        // to make.
        generateAssessmentItem  = menu.findItem(R.id.item_generate_assessment);
        if (presenter!=null && presenter.canGeneratePersonalAssessment()) {
            generateAssessmentItem.setIcon(R.drawable.generating_personal_assessment);
            generateAssessmentItem.setTitle(getResources().getString(R.string.generate_personal_assessment));
            if (presenter!=null && presenter.getReaderOptions().getAttemptId() != null)  {
                generateAssessmentItem.setIcon(R.drawable.resume_personal_assessment);
                generateAssessmentItem.setTitle(getResources().getString(R.string.resume_personal_assessment));
            }
        } else {
            // If not generating personal assessment then hide the icon
            generateAssessmentItem.setVisible(false);
        }

        // Hidden only when the presenter exists and reports the page not loaded.
        personalResultsItem = menu.findItem(R.id.item_personal_assessment_results);
        if(presenter!=null && !presenter.isPageLoaded()){
            personalResultsItem.setVisible(false);
        }else{
            personalResultsItem.setVisible(true);
        }

        // The layout toggle is hidden unless Settings2.isRestricted. onPrepareOptionsMenu later
        // sets its icon from isBusy.
        toggleLayoutItem  = menu.findItem(R.id.item_toggleLayout);
        if(!Settings2.isRestricted && toggleLayoutItem != null) {
            toggleLayoutItem.setVisible(false);
        }

        // In dual layout while isBusy, bookmark, bookmarks, glossary and TTS are hidden, and on
        // phones settings is hidden too.
        if(presenter != null && presenter.getReaderOptions().isDualLayout() && Settings2.isBusy) {
            menu.findItem(R.id.item_bookmark).setVisible(false);
            menu.findItem(R.id.item_my_bookmarks).setVisible(false);
            menu.findItem(R.id.item_glossary).setVisible(false);
            menu.findItem(R.id.item_tts).setVisible(false);
            if(!AppUtils.isTablet(this)){
                menu.findItem(R.id.item_setting).setVisible(false);
            }
        }

        // if gallery, resources, enrichments or quizzes aren't available, they are not to be shown
        MenuItem galleryMenuItem = menu.findItem(R.id.item_gallery);
        if(presenter.hasGallery())
        {
            galleryMenuItem.setVisible(true);
        } else {
            galleryMenuItem.setVisible(false);
        }

        MenuItem resourcesMenuItem = menu.findItem(R.id.item_resources);
        if(presenter.hasResources()) {
            resourcesMenuItem.setVisible(true);
        } else {
            resourcesMenuItem.setVisible(false);
        }

        MenuItem enrichmentsMenuItem = menu.findItem(R.id.item_enrichments);
        if(presenter.hasEnrichments()) {
            enrichmentsMenuItem.setVisible(true);
        } else {
            enrichmentsMenuItem.setVisible(false);
        }

        MenuItem flashCardsMenuItem = menu.findItem(R.id.item_flashCards);
        if(getResources().getBoolean(R.bool.isToShowFlashcard)){
            flashCardsMenuItem.setVisible(true);
        } else {
            flashCardsMenuItem.setVisible(false);
        }

        MenuItem quizesMenuItem = menu.findItem(R.id.item_quizes);
        // Quizzes visibility follows presenter.hasGlossary().
        if(presenter.hasGlossary()) {
            quizesMenuItem.setVisible(true);
        } else {
            quizesMenuItem.setVisible(false);
        }

        // The fullscreen item appears only when the accessibility toggle flag is on.
        if (!getResources().getBoolean(R.bool.READER_TOGGLE_ACCESSIBILITY_ENABLED)) {
            menu.findItem(R.id.item_fullscreen).setVisible(false);
        }

    }

    // Puts the fixed-layout style into the style attribute of the page's body tag
    private InputStream readHtmlWithStyle(String url, EncryptedBookLoader tcr, String styleData){

        String html = tcr.readText(url);
        // Finds the first "<body ...>" tag. Within it, it looks for a quoted style attribute. When
        // found, every copy of that exact attribute text in the page is replaced with styleData,
        // so styleData must be a whole attribute such as style="...". Otherwise styleData is
        // inserted after each "<body". Example: <body class="a" style="x"> becomes <body class="a"
        // ` + styleData + `>. With no body tag, the page is unchanged.
        Matcher bodyMatcher = Pattern.compile("<body([\\s\\S])+?>").matcher(html);
        String bodyTag = bodyMatcher.find() ? bodyMatcher.group() : "";
        Matcher styleMatcher = Pattern.compile("style=('|\")([\\s\\S])+?('|\")").matcher(bodyTag);
        String updatedHtml;
        if (styleMatcher.find()) {
            updatedHtml = html.replace(styleMatcher.group(), styleData);
            Log.d(TAG, "matches:");
        } else {
            updatedHtml = html.replace("<body", "<body " + styleData);
            Log.d(TAG, "not matches:");
        }

        InputStream responseStream;
        try {
            // Encoded as UTF-8 to match the "utf-8" charset in the response built by the
            // interceptor.
            responseStream = new ByteArrayInputStream(updatedHtml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            responseStream = null;
        }
        return responseStream;
    }

    public void setBackToResults(boolean visible) {
        // toggleChrome(false) is called before suppressChrome is set, because toggleChrome returns
        // early while it is set. Its hide is posted before the suppression takes effect, so it
        // still runs.
        if (visible){
            toggleChrome(false);
            suppressChrome = true;
        } else {
            suppressChrome = false;
        }
        // When showing, the bar appears and the TTS player is hidden. When hiding, the bar goes
        // and toggleChrome(null) brings the bars back according to the current flags.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if (visible) {
                    backToResultsLayout.setVisibility(View.VISIBLE);
                    hideTtsPlayer();
                } else {
                    backToResultsLayout.setVisibility(View.GONE);
                    toggleChrome(null);
                }
            }
        });
    }

    private void showFxlRestrictionDialog(){
        // Ticking the checkbox before Continue stores false under "fxlRestriction", and
        // checkFxlRestriction stops showing this dialog from then on. The dialog reads the context
        // field set in onCreate.
        View checkBoxView = View.inflate(this, R.layout.fxl_restrict_alert, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        new AlertDialog.Builder(this)
                .setView(checkBoxView)
                .setCancelable(true)
                .setPositiveButton(R.string.CONTINUE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked()){
                            SharedPreferences.Editor prefEditor = context.getSharedPreferences("fxlRestriction", MODE_PRIVATE).edit();
                            prefEditor.putBoolean("fxlRestriction", false);
                            prefEditor.commit();
                        }
                        dialog.cancel();
                    }
                }).show();

    }

    private void handleReturnIntent(Intent data) {
        // The "data" extra holds JSON. Type "HDLReports" opens a widget, any other type jumps to
        // the bookmark with that id, and an "href" navigates with frmTocClick (false when absent).
        // Any exception, including a missing extra, is printed and ignored.
        Bundle extras = data.getExtras();

        try {
            JSONObject query = new JSONObject(extras.getString("data"));
            if (query.has("type") && query.getString("type").equals("HDLReports")) {
                presenter.openWidget(query);
            } else if(query.has("type"))
                presenter.onBookmarkSelected(query.getString("id"));
            else if (query.has("href")) {
                String anchor = query.getString("href");
                boolean frmTocClick = query.optBoolean("frmTocClick");
                presenter.setFlag(anchor, frmTocClick);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearWebViewCache() {
        // Runs on the UI thread and does nothing once destroyWebView has nulled the view.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(webView != null){
                    webView.finishCallback();
                }
            }
        });

    }

    private void openAnnotationActivity(String type, String mode, String data, String bookList) {
        Bundle bundle = new Bundle();

        // The type picks the activity. Flashcards also carry the selected text stored by
        // openFlashcard.
        if (type.equals("note")) {
            pendingActivityClass = NoteActivity.class;
        } else if (type.equals("weblink")) {
            pendingActivityClass = WeblinkActivity.class;
        } else if (type.equals("hyperlink")) {
            pendingActivityClass = HyperLinkActivity.class;
        } else if (type.equals("voice")) {
            pendingActivityClass = VoiceAnnotationActivity.class;
        }else if(type.equals("file")) {
            pendingActivityClass = FileAnnotationActivity.class;
        }else if(type.equals("reTag")) {
            pendingActivityClass = ReTagAnnotationActivity.class;
        }else if (type.equals("flashcard")){
            pendingActivityClass = CreateFlashcardActivity.class;
            bundle.putString("selectedText",selectedText);
        }
        Intent intent = new Intent(ReaderActivity.this, pendingActivityClass);

        bundle.putString("type", type);
        bundle.putString("mode", mode);
        // "data" starts as null and is replaced below only when JSON is given.
        bundle.putString("data", null);

        // Mode, kind and id are remembered here because onActivityResult needs them to build the
        // follow-up request.
        annotationMode = mode;
        annotationKind = type;

        try {
            if(data != null) {
                bundle.putString("data", data);
                JSONObject dataJSON = new JSONObject(data);
                // If the JSON has no "id", getString throws. The bundle already holds the data,
                // but booksList is then never added.
                annotationId = dataJSON.getString("id");
            }

            if(bookList != "" && bookList != null) {
                bundle.putString("booksList", bookList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Keeps the coming onPause from pausing the presenter.
        launchingActivity = true;
        intent.putExtras(bundle);
        // reTag is started without a result; every other type uses request code 0 and is handled
        // by onActivityResult's result code 0 branch.
        if (type.equals("reTag")) {
            startActivity(intent);
        }else{
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Hides the back-to-results bar and lets the chrome toggle again
     */
    public void hideTtsView () {
        // Runs on the UI thread and does not call toggleChrome, unlike setBackToResults(false).
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                suppressChrome = false;
                backToResultsLayout.setVisibility(View.GONE);
            }
        });
    }

    public void toggleChrome(Boolean visibility) {
        // Checked on the calling thread before anything is posted.
        if(suppressChrome) {
            return;
        }

        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if (useNativeComponents) {
                    int visibility1 = decorView.getSystemUiVisibility();
                    // A null argument means toggle, read from LOW_PROFILE, which the hide path
                    // puts on decorView. Trace: bars hidden, so LOW_PROFILE is set, giving true
                    // and a show. Bars shown, so the flag is clear, giving false and a hide. false
                    // while already hidden returns at once; true always shows.
                    boolean currentVisibility = visibility != null ? visibility.booleanValue() : (visibility1 & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0;
                    Log.d("Toogle visibility", "Vis :: " + String.valueOf(visibility) + " Cur Vis :: " + visibility1 + " SYSTEM_UI_FLAG_LOW_PROFILE :: " + View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    if (!getSupportActionBar().isShowing() && (visibility != null && !visibility.booleanValue())) {
                        return;
                    }

                    if (getSupportActionBar().isShowing() || currentVisibility) {
                        setNavBarVisibility(currentVisibility);
                    } else {
                        setNavBarVisibility(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Feature requests must come before setContentView or the window rejects them. Any
        // exception in this block finishes the activity, and created is still set to true
        // afterwards.
        super.onCreate(savedInstanceState);
        context = this;
        Log.d("deeplinking", "-----onCreate reader:::: called of Reader Activity-----");
        try {

            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            Window window = getWindow();

            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourceCompat.getColor(this, R.color.colorPrimaryDark));

            decorView = window.getDecorView();
            setContentView(R.layout.activity_reader);

            useNativeComponents = getResources().getBoolean(R.bool.useNativeComponents);

            if (useNativeComponents) {
                // In native mode the bars start marked for restore, which onConfigurationChanged
                // reads.
                needsRestore = true;
            }

            DataManager.init(this);
            dataManager = StorageLocations.getInstance();
            String message = getString(R.string.READER_LOADING_CONTENT);
            //cancelable false means cannot use backKey to remove Progress loader
            DataManager.getInstance().showProgress(message, "", false);

            // The web view comes from the layout, so setContentView must run first.
            webView = (ExtendedWebView) findViewById(R.id.webView);
            dataManager = StorageLocations.getInstance();
            // update() receives this web view's DataEvents, such as annotation menu clicks.
            webView.addEventObserver(this);

            Bundle bundle = getIntent().getExtras();
            // A launch without extras throws here, and the catch below finishes the activity.
            readerKey = bundle.getString("key");
            launchOrigin = bundle.getInt("readerLaunchOrigin", 0);
            // initViews needs useNativeComponents, and setupWebView needs the presenters that
            // initMediator causes to be bound.
            initViews();
            initMediator();
            readDisplayDensity();

            // Read before schedulePspPrompt; setContextMenuVisible also reads it to skip the
            // first-run help overlay.
            showPsp = bundle.getBoolean("showPsp");
            String href = bundle.getString("href");
            String uuid = bundle.getString("idref");
            setupWebView(href, uuid);
            schedulePspPrompt();

        } catch (Exception ex){
            ex.printStackTrace();
            finish();
        }

        created = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.i("Menu called", "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();

        // Without native components nothing is inflated, yet true is returned, so the menu stays
        // empty.
        if(useNativeComponents) {
            if(getResources().getBoolean(R.bool.istoShowNewThemeMenuItem)) {
                menuInflater.inflate(R.menu.menu_reader_new_theme, menu);
            }else {
                menuInflater.inflate(R.menu.menu_reader, menu);
            }
            configureOptionsMenu(menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In offline mode every item except home shows a "not available" message and does nothing
        // else.
        if (Settings2.offlineMode && item.getItemId() != android.R.id.home) {
            showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
            return true;
        }

        switch (item.getItemId()) {
            case R.id.item_tts:
                presenter.toggleTts();
                break;
            case R.id.item_media_overlay:
                presenter.toggleTts();
                break;
            case R.id.item_bookmark:
                // Set before each action that opens another screen, so onPause leaves the
                // presenter running.
                launchingActivity = true;
                presenter.renderBookmarks();
                break;
            case R.id.item_my_bookmarks:
                launchingActivity = true;
                Intent intent = new Intent(ReaderActivity.this, BookmarksActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.item_generate_assessment:
                if (ConnectivityReceiver.isConnected(context)) {
                    // The title set in configureOptionsMenu or onPrepareOptionsMenu decides
                    // between resuming an attempt and starting a new one.
                    if(item.getTitle().equals(getResources().getString(R.string.resume_personal_assessment))) {
                        presenter.openAssessmentAttempt();
                    }else{
                        presenter.startAssessment();
                    }
                } else {
                    AppUtils.showSnackbar(this, getString(R.string.internet_messge_assessment), 0);
                }
                break;
            case R.id.item_help:
                launchingActivity = true;
                // Both branches do the same thing, so the overlay opens whenever
                // useNativeHelpOverlay is on, on tablet or phone.
                if (AppUtils.isTablet(this)
                        && getResources().getBoolean(R.bool.useNativeHelpOverlay)) {
                    showHelpOverlay(true);
                }
                else if(!AppUtils.isTablet(this) &&getResources().getBoolean(R.bool.useNativeHelpOverlay)){
                    showHelpOverlay(true);
                }
                break;
            case R.id.item_toc:
                launchingActivity = true;
                openTableOfContents();
                break;
            case R.id.item_fullscreen:
                toggleChrome(false);
                break;
            case R.id.item_gallery:
                launchingActivity = true;
                Intent galleryIntent = new Intent(ReaderActivity.this, GalleryActivity.class);
                startActivityForResult(galleryIntent, 1);
                break;
            case R.id.item_resources:
                launchingActivity = true;
                Intent resourcesIntent = new Intent(this, ResourcesActivity.class);
                resourcesIntent.putExtra("tabsList", buildTabList());
                startActivityForResult(resourcesIntent, 1);
                break;
            case R.id.item_setting:
                launchingActivity = true;
                presenter.initWebView();
                break;

            case R.id.item_glossary:
                launchingActivity = true;
                presenter.openGlossary();
                break;
            case R.id.item_quizes:
                launchingActivity = true;
                Intent quizIntent = new Intent(this, QuizActivity.class);
                startActivityForResult(quizIntent, 1);
                break;
            case R.id.item_enrichments:
                launchingActivity = true;
                Intent enrichIntent = new Intent(this, EnrichmentsActivity.class);
                startActivityForResult(enrichIntent, 1);
                break;
            case R.id.item_flashCards:
                // launchingActivity is not set here, so onPause pauses the presenter when the
                // flash cards screen opens.
                Intent flashCardIntent = new Intent(this, FeedsActivity.class);
                Bundle flashCardBundle = new Bundle();
                flashCardBundle.putBoolean("isFromFlashCard", true);
                flashCardIntent.putExtras(flashCardBundle);
                startActivityForResult(flashCardIntent, 1);
                break;
            case R.id.item_search:
                launchingActivity = true;
                openSearch();
                break;
            case R.id.item_save_sync:
                annotationPresenter.showError();
                break;
            case R.id.item_feed:
                launchingActivity = true;
                presenter.openFeeds();
                break;
            case R.id.item_report_xapi:
                launchingActivity = true;
                presenter.openXapiReport();
                break;
            case R.id.item_psp:
                presenter.openPspWithKey();
                break;
            case R.id.item_personal_assessment_results:
                if(ConnectivityReceiver.isConnected(context)){
                    presenter.openAssessmentResults();
                } else {
                    AppUtils.showSnackbar(this, getString(R.string.internet_messge_assessment), 0);
                }
                break;
            case R.id.item_toggleLayout:
                try {
                    JSONObject layoutQuery = new JSONObject();
                    // Names the layout being switched to. Example: in reflow (isBusy false) "fxl"
                    // is sent with the page count, and switchLayoutMode then sets isBusy to true.
                    String currentState = (Settings2.isBusy) ? "reflow" : "fxl";
                    layoutQuery.put("currentState", currentState);
                    layoutQuery.put("pageNum", presenter.getPagesCountText());
                    presenter.switchLayout(layoutQuery.toString());
                    switchLayoutMode(currentState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
                closeAnnotations();
                break;
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }


    private void switchLayoutMode(String query) {
        // isBusy becomes true only for "fxl". Fixed layout puts the web view back at 0 and reflow
        // shifts it below the bars. Only after the refresh may the one-time fixed-layout dialog
        // appear.
        Settings2.isBusy = query.equals("fxl");
        presenter.getReaderOptions().setFixedLayout(Settings2.isBusy);
        if (Settings2.isBusy) {
            restoreWebViewPosition();
        } else {
            shiftWebViewForBars();
        }
        presenter.refreshReaderView();
        checkFxlRestriction();
    }

    private void checkFxlRestriction(){
        if (Settings2.isBusy){
            SharedPreferences prefs = context.getSharedPreferences("fxlRestriction", MODE_PRIVATE);
            // Defaults to true, so the dialog keeps appearing on each switch to fixed layout until
            // the checkbox is ticked.
            Boolean fxlRestriction = prefs.getBoolean("fxlRestriction", true);

            if (fxlRestriction){
                showFxlRestrictionDialog();
            }
        }

    }

    private void showHelpOverlay(boolean isLaunchedFromOptionsMenu) {
        // hasSynced makes onResume keep the bars visible when returning from the overlay.
        Settings2.hasSynced = true;
        if (useNativeComponents) {
            setNavBarVisibility(true);
        }
        Handler handler = new Handler();
        // Runs 600 ms after the bars were shown, so the toolbar item positions are measured with
        // the bars on screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ReaderActivity.this, HelpOverlay.class);
                Bundle bundle = new Bundle();
                bundle.putInt("actionIconWidth", actionIconWidth);
                bundle.putInt("actionIconHeight", actionIconHeight);
                bundle.putInt("status_bar_height", getStatusBarHeight());
                bundle.putInt("action_bar_height", getActionBarSize());
                List<Object> actionLists = buildToolbarActionLists();
                // The two lists are parallel: each icon name at index i has its x coordinate at
                // the same index.
                bundle.putStringArrayList("actionIconList", (ArrayList<String>) actionLists.get(0));
                bundle.putIntegerArrayList("currentPosition", (ArrayList<Integer>) actionLists.get(1));
                intent.putExtra("Help Overlay", bundle);
                intent.putExtra("isLaunchedFromOptionItem", isLaunchedFromOptionsMenu);
                intent.putExtra("isLaunchedFromScanScreen",false);
                startActivity(intent);
            }
        },600);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Menu visibility is rebuilt on every resume, because presenter state such as TTS or
        // attempt id may have changed.
        invalidateOptionsMenu();
        presenter.setupApplicationMediator();

        // xAPI events 1 and 2 are sent only while created is false. When isToSendSourceInXAPI is
        // on, they also require the "focus" session id that onPause sets. The xAPI id is cleared
        // in every case.
        if(!created) {
            if (getResources().getBoolean(R.bool.isToSendSourceInXAPI)) {
                if (Settings2.sessionId.equals("focus")) {
                    presenter.sendXapiEvent(1);
                    presenter.sendXapiEvent(2);
                    clearXapiId();
                } else {
                    clearXapiId();
                }
            } else {
                presenter.sendXapiEvent(1);
                presenter.sendXapiEvent(2);
                clearXapiId();
            }
        }

        // In native mode the bars come back shown if help or sync set hasSynced, and hidden
        // otherwise.
        if(useNativeComponents) {
            if(Settings2.hasSynced) {
                setNavBarVisibility(true);
            } else {
                setNavBarVisibility(false);
            }
        }
    }

    @Override
    protected void onDestroy() {

        Log.d("deeplinking", "-----onDestroy called of reader activity------");
        // Static flag; resetting it means the next reader starts in reflow mode.
        Settings2.isBusy = false;

        ReaderJsBridge readerJsBridge = ReaderJsBridge.getInstance();
        if(readerJsBridge != null) {
            // Page media is stopped before the bridge is destroyed.
            readerJsBridge.notifyJSObservers("stopMedia","");
            readerJsBridge.destroy();
        }

        DataManager dm = DataManager.getInstance();
        if(dm != null) {
            dm.hideProgress();
        }

        if(presenter != null) {
            // The book loader is closed and the enrichment state reset before the presenter is
            // released.
            EncryptedBookLoader tcr = presenter.getSettings();
            if(tcr != null) {
                tcr.close();
            }
            presenter.getReaderOptions().getEnrichment().reset();
            presenter.release();
        }

        if (useNativeComponents != null && useNativeComponents == false) {
            mediator.getEvent("SearchViewMediator");
        }

        if(mediator != null) {
            mediator.getEvent("ReaderViewMediator");
            mediator.getEvent("AnnotationsMediator");
            mediator.getEvent("FeedsViewMediator");
            mediator.removeCache("INITIALIZE_READER");
            mediator.getModel("SEARCH_PROXY");
            mediator.removeCache("INITIALIZE_FEEDS_VIEW");
            mediator.getEvent("FeedsViewMediator");
            mediator.getModel("FEEDS_PROXY");
            mediator.removeCache("INITIALIZE_RETAG_VIEW");
            mediator.getEvent("ReTagViewMediator");
            mediator.getModel("RETAG_PROXY");
        }

        // Runs after the mediator calls above, because it nulls mediator.
        releaseResources();

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Blanks the book-related Crashlytics keys so later crash reports do not name this book.
        crashlytics.setCustomKey("bookTitle", "");
        crashlytics.setCustomKey("bookId", "");
        crashlytics.setCustomKey(AppConstants.bookIsbnKey, "");
        crashlytics.setCustomKey("bookId", "");
        crashlytics.setCustomKey(AppConstants.bookIsbnKey, "");



        // Only if finish() has not already destroyed the view.
        if(webView != null) {
            destroyWebView();
        }
        super.onDestroy();

    }

    private void releaseResources() {
        // Drops references to the presenters, mediator and custom view state. annotationPresenter
        // is released before its field is nulled.
        readerKey = null;

        if(presenter != null)
          mediator.getEvent("ReaderViewMediator");

        presenter = null;
        mediator = null;

        dataManager = null;
        annotationId = null;
        annotationMode = null;
        annotationKind = null;

        if(annotationPresenter != null)
            annotationPresenter.release();
        annotationPresenter = null;

        resources = null;

        settingsHelper = null;
        customViewCallback = null;
        customView = null;
        chromeClient = null;
    }

    @Override
    public void finish() {
        // Destroying here means the web view is gone before the activity finishes; onDestroy then
        // finds it null.
        if(webView != null) {
            destroyWebView();
        }
        super.finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Log.i("Menu called", "onPrepareOptionsMenu");
        // Runs every time the menu is about to show. Media overlay replaces TTS when
        // showMediaOverlay is on and the user is paid, and otherwise TTS follows
        // presenter.isTtsAvailable().
        if(presenter != null && useNativeComponents) {
            if ((getResources().getBoolean(R.bool.showMediaOverlay)) && Settings2.isPaid ) {
                menu.findItem(R.id.item_media_overlay).setVisible(true);
                menu.findItem(R.id.item_tts).setVisible(false);
            } else if(presenter!=null && !presenter.isTtsAvailable()) {
                menu.findItem(R.id.item_tts).setVisible(false);
            } else {
               menu.findItem(R.id.item_tts).setVisible(true);
            }

            // pspMenuItem is the item cached by configureOptionsMenu.
            if (pspEnabled) {
                menu.findItem(R.id.item_psp).setVisible(true);
            } else {
                pspMenuItem.setVisible(false);
            }

            // Items hidden in dual fixed layout are shown again otherwise. Glossary may then be
            // hidden again by the check at the end of this method.
            if(presenter != null && presenter.getReaderOptions().isDualLayout() && Settings2.isBusy) {
                menu.findItem(R.id.item_bookmark).setVisible(false);
                menu.findItem(R.id.item_my_bookmarks).setVisible(false);
                menu.findItem(R.id.item_glossary).setVisible(false);
                menu.findItem(R.id.item_tts).setVisible(false);
            } else {
                menu.findItem(R.id.item_bookmark).setVisible(true);
                menu.findItem(R.id.item_my_bookmarks).setVisible(true);
                menu.findItem(R.id.item_glossary).setVisible(true);
            }

            generateAssessmentItem  = menu.findItem(R.id.item_generate_assessment);
            if (presenter.canGeneratePersonalAssessment()) {
                generateAssessmentItem.setIcon(R.drawable.generating_personal_assessment);
                generateAssessmentItem.setTitle(getResources().getString(R.string.generate_personal_assessment));
                if (presenter.getReaderOptions().getAttemptId() != null) {
                    generateAssessmentItem.setIcon(R.drawable.resume_personal_assessment);
                    generateAssessmentItem.setTitle(getResources().getString(R.string.resume_personal_assessment));
                }
            } else {
                generateAssessmentItem.setVisible(false);
            }
            // A psp request forces the generate title and icon even when an attempt id exists.
            if(pspRequested) {
                generateAssessmentItem.setTitle(getResources().getString(R.string.generate_personal_assessment));
                generateAssessmentItem.setIcon(R.drawable.generating_personal_assessment);
            }

            personalResultsItem = menu.findItem(R.id.item_personal_assessment_results);
            if(presenter!=null && !presenter.isPageLoaded()){
                personalResultsItem.setVisible(false);
            }else{
                personalResultsItem.setVisible(true);
            }

            if(toggleLayoutItem!=null){
                if(!Settings2.isRestricted) {
                    toggleLayoutItem.setVisible(false);
                } else {
                    toggleLayoutItem.setVisible(true);
                    // In fixed layout the icon offers reflow; otherwise it shows the swap icon.
                    if (Settings2.isBusy) {
                        toggleLayoutItem.setIcon(R.drawable.ic_reflow);
                    } else {
                        toggleLayoutItem.setIcon(R.drawable.ic_swap_horiz_black_24dp);
                    }
                }
            }

            if(!getResources().getBoolean(R.bool.showGlossary )){
                menu.findItem(R.id.item_glossary).setVisible(false);
            }else if (!presenter.isGlossaryEnabled()){
                menu.findItem(R.id.item_glossary).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // onResume checks this value before sending xAPI events.
        Settings2.sessionId = "focus";
        // launchingActivity is consumed once: a pause caused by opening another screen leaves the
        // presenter running, and any other pause pauses it.
        if(launchingActivity) {
            launchingActivity = false;
        }
        else {
            if (presenter != null){
                presenter.pause();
            }
        }
        super.onPause();
        DataManager dm = DataManager.getInstance();
        if(dm != null) {
            dm.hideProgress();
        }
        ReaderJsBridge readerJsBridge = ReaderJsBridge.getInstance();
        if(readerJsBridge != null) {
            readerJsBridge.notifyJSObservers("stopMedia","");
        }
        // Pauses TTS only while the player is shown, as Settings2.debugMode marks.
        if(Settings2.debugMode){
            pauseTts();
        }


    }

    private void pauseTts(){

        // Switches the icon back to play and logs the pause event.
        resetTtsPlayIcon();
        presenter.logEvent("ttsaudiopause");
    }

    @Override
    public void onTrimMemory(int level) {
        // Only at TRIM_MEMORY_COMPLETE, the book key is written under "id" in the same "bookId"
        // preferences that clearXapiId edits. commit is synchronous.
        if (level == TRIM_MEMORY_COMPLETE) {

            SharedPreferences sharedPref = getSharedPreferences("bookId",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = sharedPref.edit();
            mEditor.putString("id", readerKey);
            mEditor.commit();

        }
        super.onTrimMemory(level);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Any selection and annotation error shown are cleared before the window changes size.
        if(annotationPresenter != null && presenter != null) {
            annotationPresenter.hideError();
            presenter.clearSelection();
        }

        // Reapplies the saved language, since a configuration change can reset it.
        settingsHelper.applySavedLanguage(this);

        // In reflow mode the bottom and top spacers are resent in dp for the new size.
        if(presenter != null && !Settings2.isBusy){
            Log.d("","inside of readerActivity ... goning to set spacer height.&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
            presenter.setCookie("" + getBottomSpacerDp(), "" + getSpacerDp());
        }

        if(useNativeComponents) {

            // Both branches rebuild the action bar and show the bars; together they cover
            // hasSynced, or needsRestore when not synced.
            if(Settings2.hasSynced) {
                setupActionBar();
                setNavBarVisibility(true);
            } else if(!Settings2.hasSynced && needsRestore) {
                setupActionBar();
                setNavBarVisibility(true);
            }
        }
        presenter.onWindowResized();

        // The annotation popup is dismissed because its position was computed for the old size.
        if(activePopup != null) {
            activePopup.dismiss();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // A full-screen custom view is closed first, and the back handling below still runs.
        if (customView != null) {
            chromeClient.onHideCustomView();
        }
        // popupVisible is set by shouldInterceptRequest. Back then goes to the presenter;
        // otherwise it calls closeAnnotations. super is never called, so back alone does not
        // finish this activity.
        if (popupVisible) {
            if (presenter != null) {
                presenter.handleBackPress();
            }
        } else {
            closeAnnotations();
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setNavBarVisibility(boolean visible) {
        Log.d(TAG, "setNavBarVisibility:" + visible);

        // Rebuilt on every call, so flags added by an earlier hide do not carry over into a show.
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;


        if(!visible) {
            // In reflow mode the web view slides back to 0 as the bars go.
            if(!Settings2.isBusy) {
                restoreWebViewPosition();
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // barsVisible is read 100 ms later. A show requested in between sets it true,
                    // and this hide is skipped.
                    if (!barsVisible) {
                        needsRestore = false;
                        bottomBar.startAnimation(slideDownAnimation);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        if(getSupportActionBar().isShowing()) getSupportActionBar().hide();
                        decorView.setSystemUiVisibility(systemUiFlags);
                    }
                }
            }, 100);

            setChapterTitleVisible(false);

            barsVisible = false;
            // Added after the runnable was posted. The runnable reads the field when it runs, so
            // decorView still gets FULLSCREEN and LOW_PROFILE, which toggleChrome later reads.
            systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            // Showing is immediate: the fullscreen flag is cleared, the bottom bar slides up and
            // the action bar appears.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(systemUiFlags);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(slideUpAnimation);

            barsVisible = true;

            getSupportActionBar().show();

            needsRestore = true;

            // Only reflow content is shifted below the bars; fixed layout stays in place.
            if(!presenter.getReaderOptions().isFixedLayout()) {
                shiftWebViewForBars();
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The chapter title appears 100 ms later, and only if no hide came in between.
                    if (barsVisible) {
                        setChapterTitleVisible(true);
                    }
                }
            }, 100);
        }

        if(presenter != null) {
            Log.d(TAG, "visible:" + visible);
            // Keeps the page informed of the chrome state after every change.
            presenter.setChromeVisible(visible);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on the result code, not the request code. 0 equals RESULT_CANCELED, so
        // backing out of a screen with no data does nothing, and 1 equals RESULT_FIRST_USER.
        switch(resultCode)
        {
            case 1:
                handleReturnIntent(data);
                break;
            case 0:
                if(data != null) {
                    Bundle extras = data.getExtras();
                    String handler = extras.getString("actionType");
                    JSONObject query = new JSONObject();

                    try {
                        if(handler.equals("save")) {
                            query = new JSONObject(extras.getString("data"));

                            // A save from preview mode becomes "update", using the stored id and
                            // kind. Other modes, such as "create" or "edit", are sent as they are.
                            if(annotationMode.equals("preview")) {
                                query.put("id", annotationId);
                                query.put("type", annotationKind);

                                annotationMode = "update";
                            }
                        }
                        else if(handler.equals("delete")){

                            // For a delete, the "data" extra is the annotation id itself, not
                            // JSON.
                            annotationId = extras.getString("data");
                            query.put("id", annotationId);

                            annotationMode = "delete";
                            annotationPresenter.setCategory(annotationId);
                        }
                        else if(handler.equals("preview")){
                            annotationMode = "preview";
                            query = new JSONObject(extras.getString("data"));
                        }
                        else if(handler.equals("Cancel")){
                            presenter.clearSelection();
                            // Cancel clears the selection and leaves the switch without sending a
                            // request.
                            break;
                        }
                        else if(handler.equals("savePreview")){
                            String selection = extras.getString("data");
                            // savePreviewAnnotation sends its own request, so the common send
                            // below is skipped.
                            savePreviewAnnotation(selection);
                            break;
                        }

                        // Sends the request built above with the kind and mode recorded by
                        // openAnnotationActivity.
                        annotationPresenter.handleRequest(annotationKind,query,annotationMode);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 3:
                String data1 = (String) data.getExtras().get("data");
                handleSearchResult(data1);
                break;
        }
    }

    public void onSelectionValidated(boolean isValid) {
        if (isValid) {
            // Highlights are created at once. The colour class from the last colour item tapped is
            // added only when showHighlightColor is on; otherwise the query is null.
            if (annotationType.equals("highlight")) {
                JSONObject query = null;
                if (getResources().getBoolean(R.bool.showHighlightColor)) {
                    query = new JSONObject();
                    try {
                        query.put("cssClass", highlightColor);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                annotationPresenter.handleRequest(annotationType, query, annotationMode);
            } else if (annotationType.equals("hyperlink")) {
                // Hyperlinks get the current page URL as their book list. Every other type opens
                // its activity with no data, as a new annotation.
                String bookList = annotationPresenter.getPageUrl();
                openAnnotationActivity(annotationType, annotationMode, null, bookList);
            } else {
                openAnnotationActivity(annotationType, annotationMode, null, null);
            }
        } else {
            // An overlapping selection only shows a message; nothing is created.
            showToast(getString(R.string.READER_SELECTION_OVERLAP_MESSAGE));
        }
    }

    public void setContextMenuVisible(boolean visible) {
        // Posted to the UI thread because callers may be on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    contextMenuButton.setVisibility(View.VISIBLE);
                    viewBeforeContext.setVisibility(View.VISIBLE);
                } else {
                    contextMenuButton.setVisibility(View.GONE);
                    viewBeforeContext.setVisibility(View.GONE);
                }
                // show the help overlay once, unless the reader was opened from origins 3 or 4 or with the psp prompt
                if (getResources().getBoolean(R.bool.useNativeHelpOverlay)
                        && !AppUtils.isHelpOverlayShown(ReaderActivity.this) && launchOrigin != 3
                        && launchOrigin != 4 && !showPsp) {
                    // Marks the coming pause as caused by another screen, and records the overlay
                    // as shown so it appears only once.
                    launchingActivity = true;
                    showHelpOverlay(false);
                    AppUtils.setHelpOverlayShown(ReaderActivity.this, true);
                }
            }
        });
    }

    public void closeAnnotations() {

        // Called from home and from back when no popup is marked visible.
        annotationPresenter.setLoading(true);
    }

    public void showToast (String message) {
        // Messages appear as a snackbar, not a Toast.
        AppUtils.showSnackbar(this, message, 0);
    }

    public void showTtsInfo() {
        presenter.logEvent("ttsaudioinfoicon");
        // The play icon and its description are set before the info dialog opens. The text depends
        // on Settings2.isPaid.
        ttsPlayPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        ttsPlayPauseButton.setContentDescription(getResources().getString(R.string.READER_TTS_PLAY_BUTTON));
        String message = "";
        if(Settings2.isPaid) {
            message = getResources().getString(R.string.READER_MEDIA_OVERLAY_INFO_ALERT_MSG);
        } else {
            message = getResources().getString(R.string.READER_TTS_INFO_ALERT_MSG);
        }

        showMessageDialog(getResources().getString(R.string.READER_MENU_TTS), message);
    }

    private void startTts() {
        // Without a connection only a message is shown, and the icons stay unchanged.
        if(NetworkUtils.getNetworkState(this) < 1) {
            showToast(getString(R.string.READER_TTS_NO_INTERNET_MSG));
        } else {
            setTtsPlayingIcons();
            presenter.logEvent("ttsaudioplay");
        }
    }

    public void setTtsPlayingIcons(){
        // Acts only when switching to playing. It also resets the hand hint so the next hand tap
        // shows it again.
        if (!ttsPlaying){
            handIconShown = false;
            ttsPlaying = true;
            ttsPlayPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);

            ttsPlayPauseButton.setContentDescription(getResources().getString(R.string.READER_TTS_PAUSE_BUTTON));
            ttsHandButton.setImageResource(R.drawable.ic_pan_tool_black_24dp);
        }
    }

    public void resetTtsPlayIcon(){
        // Acts only when leaving the playing state.
        if (ttsPlaying){
            ttsPlaying = false;
            ttsPlayPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            ttsPlayPauseButton.setContentDescription(getResources().getString(R.string.READER_TTS_PLAY_BUTTON));
        }
    }

    public void toggleTtsPlayback() {
        if (ttsPlaying) {
            pauseTts();
        } else {
            startTts();
        }
    }

    private void stopTtsAudio() {

        // Only logs the close event.
        presenter.logEvent("ttsaudioclose");
    }

    public void displayTtsPlayer() {
        showTtsPlayer();
    }

    public void enterTtsMode() {
        // Chrome is hidden first, so the player appears over the page without the bars.
        toggleChrome(false);
        displayTtsPlayer();
    }

    public void hideTtsPlayer(){
        if (presenter != null){
            // Tells the presenter the chrome is hidden at once. The player itself is hidden 300 ms
            // later.
            presenter.setChromeVisible(false);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ttsPlaying = false;
                // setTtsVisibility runs while Settings2.debugMode is still true, so it does the
                // hide branch before the flag is cleared on the next line.
                setTtsVisibility(View.GONE);
                Settings2.debugMode = false;
                toggleChrome(false);
            }
        }, 300);
    }

    public void onTtsHandClicked( ) {
        if(NetworkUtils.getNetworkState(this) < 1) {
            showToast(getString(R.string.READER_TTS_NO_INTERNET_MSG));
        } else{
            // Only the first tap after playback starts logs, shows the hint and swaps the icon.
            if (!handIconShown) {
                presenter.logEvent("ttsaudiohandicon");
                showToast(getString(R.string.READER_TTS_HAND_ICON));
                ttsHandButton.setImageResource(R.drawable.ic_pan_tool_black_24dp_comp);
                handIconShown = true;
            }
        }
    }

    public void showMessageDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Cannot be cancelled, so it closes only through its OK button.
        builder.setTitle(title).setMessage(message).setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.COMMON_OK_CAPS), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setTtsVisibility(int visibility) {

        // Acts only when the request differs from the current state, as Settings2.debugMode
        // records it. Example: VISIBLE while already shown, or GONE while already hidden, does
        // nothing.
        if (visibility == View.VISIBLE && !Settings2.debugMode) {
            // TTS player is hidden, so show it
            showTtsPlayer();
            setTtsPlayingIcons();
        } else if(visibility != View.VISIBLE && Settings2.debugMode) {

            //when TTS is already visible and we have to hide it.

            Animation out = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            ttsPlayer.startAnimation(out);

            ttsPlayer.setVisibility(View.GONE);
            // Moves the web view back to 0 as the player fades out, and clears the shown flag.
            restoreWebViewPosition();
            Settings2.debugMode = false;

            if(presenter != null && !Settings2.isBusy){
                // In reflow mode the spacers are resent now that the player no longer takes space.
                presenter.setCookie("" + getBottomSpacerDp(), "" + getSpacerDp());
            }
        }
    }


    @Override
    public void update(Observable arg0, final Object arg1) {
        // Only ANNOTATION_MENU_CLICKED events are handled, and their data must be the action name
        // as a String.
        DataEvent f = (DataEvent)arg1;

        if(f.name.equals("ANNOTATION_MENU_CLICKED")) {
            // Offline, annotation actions only show a "not available" message.
            if (Settings2.offlineMode) {
                showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
                return;
            }
            dispatchAnnotationAction((String)f.data);
        }
    }

    View.OnClickListener controlClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.hyperlink_back:
                    presenter.goBackInHistory();
                    break;
                case R.id.img_reader_context_menu:
                    presenter.showGotoPageDialog();
                    break;
                case R.id.rightSwipeArrow:
                    presenter.nextPage();
                    break;
                case R.id.leftSwipeArrow:
                    presenter.swipeLeftByArrow();
                    break;
                case R.id.imgBtnTTSPlayPause:
                    toggleTtsPlayback();
                    break;
                case R.id.imgBtnTTSCancel:
                    stopTtsAudio();
                    break;
                case R.id.imgBtnTTSinfo:
                    showTtsInfo();
                    break;
                case R.id.imgBtnTTSHand:
                    onTtsHandClicked();
                    break;
                case R.id.back_to_results:
                    // The assessment opens only with a connection. The bar is then hidden, which
                    // also lifts the chrome suppression.
                    if(NetworkUtils.getNetworkState(ReaderActivity.this)<1) {
                        showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
                    } else {
                        presenter.openAssessmentUrl();
                        setBackToResults(false);
                    }
                    break;
                case R.id.close:
                    // Does the same as hideTtsView and also brings the bars back to match the
                    // current flags.
                    backToResultsLayout.setVisibility(View.GONE);
                    suppressChrome = false;
                    toggleChrome(null);
                    break;
                case R.id.exitFullScreen:
                    // Shows the bars, the way back from the fullscreen menu item.
                    toggleChrome(true);
                    break;
            }
        }
    };

    private BitmapDrawable backgroundDrawable = null;

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Replaces the menu's own items with the annotation items and binds them, so text
        // selection shows only annotation actions.
        Menu internalMenu = mode.getMenu();
        internalMenu.clear();
        MenuInflater popupMenu = mode.getMenuInflater();
        popupMenu.inflate(R.menu.menu_annotations_new, internalMenu);
        bindAnnotationMenu(internalMenu);
        mode.invalidateContentRect();
        super.onActionModeStarted(mode);
    }

    MenuItem.OnMenuItemClickListener annotationMenuListener = new MenuItem.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem menuItem){
            // Defaults to "highlight", which the four colour items keep after storing their
            // colour. The note item and any item not listed fall to "note".
            String actionName = "highlight";
            switch (menuItem.getItemId()){
                case R.id.flashcard_annotation:
                    // Flashcards only ask the presenter for the selected text and return without
                    // dispatching; openFlashcard takes that text and dispatches "flashcard".
                    presenter.requestSelectedText();
                    return true;
                case R.id.voice_annotation:
                    actionName = "voice";
                    break;
                case R.id.hyperlink_annotation:
                    actionName = "hyperlink";
                    break;
                case R.id.file_annotation:
                    actionName = "file";
                    break;
                case R.id.weblink_annotation:
                    actionName = "weblink";
                    break;
                case R.id.highlight_annotation1:
                    highlightColor = "op_highlightYellow";
                    break;
                case R.id.highlight_annotation2:
                    highlightColor = "op_highlightGreen";
                    break;
                case R.id.highlight_annotation3:
                    highlightColor = "op_highlightPink";
                    break;
                case R.id.highlight_annotation4:
                    highlightColor = "op_highlightBlue";
                    break;
                case R.id.re_tag_annotation:
                    actionName = "reTag";
                    break;
                default:
                    actionName = "note";
                    break;
            }
            dispatchAnnotationAction(actionName);
            return true;
        }
    };

    private void bindAnnotationMenu(Menu menu) {
        // Every annotation item shares one listener, which tells them apart by item id.
        menu.findItem(R.id.note_annotation).setOnMenuItemClickListener(annotationMenuListener);
        menu.findItem(R.id.weblink_annotation).setOnMenuItemClickListener(annotationMenuListener);
        menu.findItem(R.id.hyperlink_annotation).setOnMenuItemClickListener(annotationMenuListener);
        MenuItem voiceMenuIitem = menu.findItem(R.id.voice_annotation).setOnMenuItemClickListener(annotationMenuListener);
        MenuItem fileMenuIitem = menu.findItem(R.id.file_annotation).setOnMenuItemClickListener(annotationMenuListener);
        MenuItem flashcardMenuIitem = menu.findItem(R.id.flashcard_annotation).setOnMenuItemClickListener(annotationMenuListener);
        menu.findItem(R.id.highlight_annotation1).setOnMenuItemClickListener(annotationMenuListener);
        menu.findItem(R.id.highlight_annotation2).setOnMenuItemClickListener(annotationMenuListener);
        menu.findItem(R.id.highlight_annotation3).setOnMenuItemClickListener(annotationMenuListener);
        menu.findItem(R.id.highlight_annotation4).setOnMenuItemClickListener(annotationMenuListener);

        MenuItem retagMenuItem = menu.findItem(R.id.re_tag_annotation).setOnMenuItemClickListener(annotationMenuListener);
        // Voice notes are hidden when their flag is off. The flashcard item is shown when its flag
        // is on. The file item is always hidden. reTag follows hasAnnotationSupport().
        boolean isToShowVoiceNote = getResources().getBoolean(R.bool.voiceNoteAnnotation);
        if(!isToShowVoiceNote)
            voiceMenuIitem.setVisible(false);

        if(getResources().getBoolean(R.bool.isToShowFlashcard))
            flashcardMenuIitem.setVisible(true);

        getResources().getBoolean(R.bool.fileAnnotation);
        fileMenuIitem.setVisible(false);

        if (hasAnnotationSupport())
            retagMenuItem.setVisible(true);
        else
            retagMenuItem.setVisible(false);

        // Below API 28 all titles are blanked. From API 28 each title is replaced by a span
        // drawing the item's icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            for (int i = 0; i < menu.size(); i ++) {
                menu.getItem(i).setTitle("");
            }

        } else {

            for (int i = 0; i < menu.size(); i ++) {
                setupActionBarMenuIconTitle(menu.getItem(i));
            }
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Ignores the incoming callback and type and always starts a primary action mode with the
        // web view's own callback.
        return super.onWindowStartingActionMode(webView.getCallback(), ActionMode.TYPE_PRIMARY);
    }

    @JavascriptInterface
    public void resize(float height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Set by markPspRequested. It makes onPrepareOptionsMenu show the generate title and icon.
     */
    private boolean pspRequested;
    /**
     * Toggled by markPspAvailable and resetPspFlag. onPrepareOptionsMenu reads it to show or hide
     * the psp item.
     */
    private boolean pspEnabled;
    MenuItem pspMenuItem;
    /**
     * The menu items below are cached by configureOptionsMenu and updated by onPrepareOptionsMenu.
     */
    private MenuItem generateAssessmentItem;
    private MenuItem personalResultsItem;
    private MenuItem toggleLayoutItem;

    public void markPspRequested() {
        pspRequested = true;
    }
    public void resetPspFlag () {
        pspEnabled = false;
    }
    public void markPspAvailable () {
        pspEnabled = true;
    }

    private boolean showPsp;
    public void schedulePspPrompt() {
        // Runs when the launch extra "showPsp" was true, opening psp one second after onCreate.
        if (showPsp) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.openPspWithKey();
                }
            }, 1000);
        }
    }
    public void refreshUi() {
        // In native mode both branches rebuild the action bar and show the bars, so hasSynced does
        // not change the outcome. Otherwise the bottom bar is removed and the bars are hidden.
        if(useNativeComponents) {
            if (Settings2.hasSynced) {
                setupActionBar();
                setNavBarVisibility(true);
            } else if (!Settings2.hasSynced) {
                setupActionBar();
                setNavBarVisibility(true);
            }
        }else{
            bottomBar.setVisibility(View.GONE);
            setNavBarVisibility(false);
        }
    }

}
