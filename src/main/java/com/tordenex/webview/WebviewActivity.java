/*
 * Shows one page in a WebView, named by the launching Intent's extras: either network content or
 * local book content served under the media proxy's base URL. onCreate reads the extras, links the
 * shared JsBridge to the proxy and reader mediator, may open an encrypted zip of the content, and
 * then calls loadContent, which picks one load mode from the flags it read. While the page runs,
 * CustomWebViewClient answers requests under the proxy base URL with streams from device storage,
 * app assets or the open zip archive, and refreshes the back button after navigation. The back
 * key, the header buttons and the finish paths all blank the WebView before the activity closes.
 */
package com.tordenex.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordenex.main.BaseActivity;

import app.util2.AppConstants;
import app.events.Facade;
import app.core.ServiceLocator;
import app.media.MediaProxy;
import proxy.WebviewProxy;
import app.reader.ReaderViewMediator;
import app.book.reader.AppUtils;
import app.book.reader.EncryptedBookLoader;
import app.book.reader.NetworkUtils;
import app.webbridge.JsBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.util.EncodingUtils;
import org.cambridge.he.spiral.R;

public class WebviewActivity extends BaseActivity {

    private WebView webView = null;
    private ReaderViewMediator readerViewMediator;
    private ImageView backButton;
    private ImageView popoutButton;
    private ProgressBar progressBar;
    private String url;
    /**
     * Starts true. onCreate turns it off when the launch URL does not contain the proxy base URL,
     * and from then on shouldInterceptRequest passes every request to the default handling.
     */
    private boolean interceptEnabled = true;
    /**
     * Archive that the interceptor reads pages from. It is either opened by extractZipPath for
     * secured content or taken from the reader mediator; it can stay null, and then zip lookups
     * are skipped.
     */
    private EncryptedBookLoader zipArchive;
    private String isbn = "";
    private boolean mediaProxyEnabled;
    private JsBridge webViewBridge;
    private String initData;
    private WebviewProxy webViewProxy;
    private String type;
    private boolean htmlPopout;
    private boolean navigationDisabled;
    private RelativeLayout headerLayout;
    private String title;
    private TextView titleView;
    private String onlineHtmlUrl;
    private AlertDialog alertDialog;
    private String htmlData;
    /**
     * This flag, postUrlLaunch and assessment each select a load mode in loadContent, read from
     * the Intent extras in onCreate.
     */
    private boolean raiseTicketHtml = false;
    private boolean postUrlLaunch = false;
    private boolean assessment = false;
    private String subscriptionId;
    private String bookId;
    private String accessToken;
    private boolean directLaunchFile = false;
    /**
     * Pending file chooser callback from the page. At most one is held at a time, and
     * onActivityResult hands it the chosen files under request code 100.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set once assessment credentials have been posted. After that updateBackButton never makes
     * the back button visible.
     */
    private boolean tokenPosted;

    /**
     * Used only for the access-code screen: the title is centred vertically with a 20 pixel left
     * margin and shown in normal weight and dark grey.
     */
    private void styleTitleView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(20, 0, 0, 0);
        titleView.setLayoutParams(params);
        titleView.setTypeface(null, Typeface.NORMAL);
        titleView.setTextColor(getResources().getColor(R.color.more_dark_grey));
    }

    /**
     * Load webview then call the URL
     */
    private void loadContent(final String url) {
        try {
            final WebSettings settings;
            settings = webView.getSettings();
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // resumeTimers acts on every WebView in the process, so timers paused elsewhere start
            // running again before this page loads.
            webView.resumeTimers();
            // The progress bar stays up until the WebView draws its first picture.
            webView.setPictureListener(new PictureHideListener());
            webView.setWebViewClient(new CustomWebViewClient());
            // The help page gets a chrome client that can show video full screen. Every other page
            // gets one that answers file inputs with an image picker.
            if (title.equals(getString(R.string.COMMON_HELP))) {
                webView.setWebChromeClient(new FullscreenChromeClient());
            } else {
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                     FileChooserParams fileChooserParams) {
                        // The WebView expects each callback to receive exactly one value, so a
                        // chooser that is still pending is completed with null before the new one
                        // replaces it.
                        if (WebviewActivity.this.filePathCallback != null) {
                            WebviewActivity.this.filePathCallback.onReceiveValue(null);
                            WebviewActivity.this.filePathCallback = null;
                        }
                        WebviewActivity.this.filePathCallback = filePathCallback;
                        // Set up the intent to get an existing image
                        Intent intent = fileChooserParams.createIntent();
                        intent.setType("image/*");
                        try {
                            // Request code 100 is the value onActivityResult checks for.
                            startActivityForResult(intent, 100);
                        } catch (ActivityNotFoundException e) {
                            // The callback is dropped and false is returned, which tells the
                            // WebView that no chooser was shown.
                            WebviewActivity.this.filePathCallback = null;
                            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        return true;
                    }
                });
            }
            // Remote inspection of the page is allowed only in builds flagged debuggable.
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            // Office and PDF links are wrapped for the online viewer. The raise-ticket and
            // assessment branches below use this.url rather than this wrapped value.
            String buffer = wrapOfficeUrl(url);
            // Only the first true flag in this chain applies, in the order: post launch, raise
            // ticket, media proxy, assessment, then plain load.
            if (this.postUrlLaunch) {
                webView.postUrl("", EncodingUtils.getBytes(buffer, "utf-8"));
            } else if (this.raiseTicketHtml) {
                webView.loadUrl(this.url + this.htmlData);
            } else if (this.mediaProxyEnabled) {
                // Requests in media proxy mode carry a Referer header.
                HashMap<String, String> headers = new HashMap<>();
                headers.put(AppConstants.REFERER, "http://publisher.example");
                webView.loadUrl(buffer, headers);
            } else if (this.assessment) {
                // Set before the post so that the back button stays hidden on the assessment
                // pages.
                this.tokenPosted = true;
                // Both values are percent-encoded. For example, accessToken "a b" and
                // subscriptionId "s1" give "accessToken=a%20b&subscriptionId=s1".
                String postData = "accessToken=" + Uri.encode(accessToken) + "&subscriptionId="
                        + Uri.encode(subscriptionId);
                webView.postUrl(this.url, EncodingUtils.getBytes(postData, "utf-8"));
            } else {
                // A directly launched file gets the Referer header only when both
                // ENABLE_MEDIA_PROXY and addRefererHeader are true; in every other case it loads
                // plainly.
                if (directLaunchFile) {
                    if (getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY)) {
                        if (getResources().getBoolean(R.bool.addRefererHeader)) {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put(AppConstants.REFERER, "http://publisher.example");
                            webView.loadUrl(buffer, headers);
                        } else {
                            webView.loadUrl(buffer);
                        }
                    } else {
                        webView.loadUrl(buffer);
                    }
                } else {
                    webView.loadUrl(buffer);
                }
            }

            // The shared bridge is exposed to page scripts under the name "webViewInterface".
            webView.addJavascriptInterface(webViewBridge, "webViewInterface");

        } catch (Exception exception) {
            // Any failure here is only logged, so the activity stays open with whatever the
            // WebView holds.
            Log.e("JSLog", "error ***  " + exception.toString());
        }
    }

    /**
     * Back is shown only when the WebView has history. Even then it stays hidden on the
     * access-code screen and when navigation is disabled. With a popout or a posted token, the
     * current visibility is left as it is, which starts as GONE.
     */
    private void updateBackButton() {
        if (webView.canGoBack()) {
            if (title.equals(getResources().getString(
                    R.string.BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
                backButton.setVisibility(View.GONE);
            } else if (navigationDisabled) {
                backButton.setVisibility(View.GONE);
            } else if (!htmlPopout && !this.tokenPosted) {
                backButton.setVisibility(View.VISIBLE);
            }
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    private class PictureHideListener implements WebView.PictureListener {
        @Override
        public void onNewPicture(WebView webView, Picture picture) {
            // Runs on each new picture. Hiding a view that is already gone changes nothing.
            progressBar.setVisibility(View.GONE);
        }
    }

    public class CustomWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.i("WEB_VIEW_TEST", "shouldIntercept call:" + url);

            // With no media proxy, nothing is intercepted.
            if (MediaProxy.getInstance() == null) {
                return null;
            }

            if (!interceptEnabled) {
                return super.shouldInterceptRequest(view, url);
            }

            String baseUrl = MediaProxy.getInstance().getBaseUrl();

            // Inline data URLs need no local lookup.
            if (url.indexOf("data:") == 0) {
                return super.shouldInterceptRequest(view, url);
            }

            if (url.indexOf("http") == 0 && url.indexOf(baseUrl) == -1) {
                return super.shouldInterceptRequest(view, url);
            }

            InputStream atr = null;
            // The query and the fragment are removed so that the suffix and path checks see only
            // the path.
            String localUrl = stripUrlParams(url);

            if (localUrl.indexOf(baseUrl) != -1) {
                // Looks at the last four characters. For example, "<base>/clip.mp4?t=1" is
                // stripped to "<base>/clip.mp4" and gives ".mp4". Media is not streamed here: the
                // proxy gets the archive and the default load fetches the file through it.
                String extension = localUrl.substring(localUrl.length() - 4, localUrl.length());
                if (extension.toLowerCase().equals(".mp4") || extension.toLowerCase().equals(".mp3")) {
                    MediaProxy.getInstance().setFileStore(zipArchive);
                    return super.shouldInterceptRequest(view, localUrl);
                }

                if (localUrl.contains("/storage")) {
                    // Removing the base plus its slash leaves a path without a leading slash. For
                    // example, "<base>/storage/x/p.html" becomes "storage/x/p.html".
                    String filePath = localUrl.replace(baseUrl + "/", "");
                    Log.d("JSLogs", "filePath" + filePath);
                    atr = openFileStream(filePath);
                } else if (localUrl.indexOf("android_asset/") != -1) {
                    atr = openAssetStream(localUrl);
                } else {
                    if (zipArchive != null) {
                        // For example, "<base>//OPS/my%20page.html" becomes "/OPS/my%20page.html",
                        // then "/OPS/my page.html", then "OPS/my page.html", which is the zip
                        // entry name.
                        String fileName = localUrl.replace(baseUrl, "").replace("//", "/");
                        fileName = fileName.replaceAll("%20", " ");
                        if (fileName.indexOf("/") == 0) {
                            fileName = fileName.substring(1, fileName.length());
                        }
                        atr = zipArchive.openStream(fileName);
                    }
                }
            } else if (localUrl.indexOf("file://") != -1) {
                atr = openFileStream(localUrl);
            }

            // When no source matched or the open failed, atr stays null and the response is
            // returned with no data.
            String contentType = null;
            String html = "text/html";
            String xhtml = "application/xhtml+xml";
            String svg = "image/svg+xml";
            String mp3 = "audio/mp3";

            // "xhtml" is tested before "html" because an .xhtml path also ends in "html". Suffixes
            // not listed here leave the content type null.
            if (localUrl.endsWith("xhtml")) {
                contentType = xhtml;
            } else if (localUrl.endsWith("html") || localUrl.endsWith("htm")) {
                contentType = html;
            } else if (localUrl.endsWith("svg")) {
                contentType = svg;
            } else if (localUrl.endsWith("mp3")) {
                contentType = mp3;
            } else if (localUrl.endsWith("png")) {
                contentType = "image/png";
            } else if (localUrl.endsWith("jpg")) {
                contentType = "image/jpeg";
            }

            return new WebResourceResponse(contentType, "utf-8", atr);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is reloaded by this code and true is returned, so the WebView does
            // not load the URL a second time. This keeps the Referer header on each link in media
            // proxy mode.
            Log.d("url issue", "issuee============== " + url);

            if (mediaProxyEnabled) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put(AppConstants.REFERER, "http://publisher.example");
                view.loadUrl(url, headers);
            } else {
                view.loadUrl(url);
            }
            // History may not have changed yet at this point. onPageFinished updates the button
            // again once the page is done.
            updateBackButton();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);
            updateBackButton();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
    }

    /**
     * Turns "<base>/android_asset/x//y.css" into the asset name "x/y.css". It returns null if the
     * asset cannot be opened.
     */
    private InputStream openAssetStream(String fileUrl) {
        String internalPart = MediaProxy.getInstance().getBaseUrl() + "/android_asset/";
        String assetName = fileUrl.replace(internalPart, "");

        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open((assetName.replace("//", "/")));
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;

    }

    private InputStream openFileStream(String fileUrl) {
        fileUrl = fileUrl.replace("file://", "").replace("%20", " ");
        InputStream stream = null;
        File file = new File(fileUrl);
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        return stream;
    }

    /**
     * Expects url to contain isbn followed by at least two path segments; otherwise the split
     * indexing throws. Example with "<base>/storage/ISBN/units/u1/index.html": the tail after the
     * ISBN is "units/u1/index.html", the zip file becomes "/storage/ISBN/units/u1.zip", and the
     * result is "<base>/u1/index.html". Pages under that result are read from the opened zip by
     * shouldInterceptRequest. The supplied key goes through AppUtils.decodeBase64Xor before the
     * archive is opened.
     */
    private String extractZipPath(String url, String key) {
        String output;
        String tempsplitStrng = url.substring(url.indexOf(isbn) + isbn.length() + 1, url.length());
        String[] splitString = tempsplitStrng.split("/");
        String subOutput = splitString[0] + "/" + splitString[1];
        output = url.replace(subOutput, subOutput + ".zip");
        String tempUrl = output.substring(output.indexOf(subOutput + ".zip") + (subOutput + ".zip")
                .length(), output.length());
        String zipFile = (output.replace(tempUrl, "")).replace(MediaProxy.getInstance().getBaseUrl(), "");
        zipArchive = new EncryptedBookLoader();
        String oKey = AppUtils.decodeBase64Xor(key, AppConstants.ENCRYPTION_SECRET);
        zipArchive.open(zipFile, oKey);
        Log.d("tempSplitstring", output);
        return MediaProxy.getInstance().getBaseUrl() + tempsplitStrng.substring(tempsplitStrng.indexOf("/"),
                tempsplitStrng.length());
    }

    /**
     * Shows page video full screen by laying the custom view over the whole window. It saves the
     * window's UI visibility and the requested orientation so that hiding the video can restore
     * them.
     */
    public class FullscreenChromeClient extends WebChromeClient {

        private View customView;
        private CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalSystemUiVisibility;

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (WebviewActivity.this == null) {
                return null;
            }
            return BitmapFactory.decodeResource(WebviewActivity.this.getApplicationContext().getResources(),
                    R.drawable.generic_app_icon);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) WebviewActivity.this.getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            WebviewActivity.this.getWindow().getDecorView().setSystemUiVisibility(this
                    .originalSystemUiVisibility);
            //noinspection ResourceType
            WebviewActivity.this.setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is already showing closes the current view and does
            // not show the new one.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            this.originalSystemUiVisibility = WebviewActivity.this.getWindow().getDecorView()
                    .getSystemUiVisibility();
            this.originalOrientation = WebviewActivity.this.getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) WebviewActivity.this.getWindow().getDecorView()).addView(this.customView,
                    new FrameLayout.LayoutParams(-1, -1));
            WebviewActivity.this.getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    // back button: skip WebView history if it goes to html and needs to be popped out
    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * On the access-code screen back is ignored and the activity stays open. A popout closes.
     * Otherwise the WebView steps back one page, and with no history nothing happens.
     */
    private void handleBackNavigation() {
        if (title.equals(getResources().getString(
                R.string.BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
            //do nothing
        } else if (htmlPopout) {
            clearAndFinish();
        } else if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * For example, "a/b.html?x=1#y" gives "a/b.html". Taking the first token drops everything from
     * the first "?" and then from the first "#".
     */
    private String stripUrlParams(String url) {
        // Strip any url params
        String stripped = url;

        if (url.indexOf("?") != -1) {
            StringTokenizer tokens = new StringTokenizer(url, "?");
            stripped = tokens.nextToken();
        }

        if (stripped.indexOf("#") != -1) {
            StringTokenizer tokens = new StringTokenizer(stripped, "#");
            stripped = tokens.nextToken();
        }

        return stripped;
    }

    /**
     * Matching is on exact lower-case extensions, and a URL with no extension gives "" and falls
     * to the default. For example, ".../notes.pdf" becomes the viewer prefix followed by the URL,
     * which is not encoded.
     */
    private String wrapOfficeUrl(String url) {
        String wrapperBaseUrl = "http://docs.google.com/gview?embedded=true&url=";
        String wrappedUrl;

        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        switch (ext) {
            case "pdf":
            case "ppt":
            case "doc":
            case "xls":
            case "docx":
            case "pptx":
            case "xlsx":
                wrappedUrl = wrapperBaseUrl + url;
                break;
            default:
                wrappedUrl = url;
                break;
        }

        return wrappedUrl;
    }

    private void navigateBack() {
        // Used by the header back button, so it acts the same as the system back key.
        handleBackNavigation();
    }

    private void openInExternalBrowser() {
        if (AppUtils.getInstance().isNetworkConnected(this)) {
            String onlineHtmlUrl1;
            // onlineHtmlUrl defaults to "" in onCreate, and then the launch URL is opened instead.
            // Offline, only a snackbar is shown.
            if (!this.onlineHtmlUrl.equals("")) {
                onlineHtmlUrl1 = this.onlineHtmlUrl;
            } else {
                onlineHtmlUrl1 = this.url;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(onlineHtmlUrl1));
            startActivity(intent);
        } else {
            AppUtils.showSnackbar(this, this.getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET), Toast
                    .LENGTH_LONG);
        }
    }

    /**
     * Acts only on assessment URLs or on testType OP_AL. A network state below 1 counts as
     * offline. The null check means only one dialog exists at a time. Once the network is back,
     * the dialog is dismissed and cleared so that a later loss can show it again.
     */
    public void showAssessmentDialog() {
        Uri getUriDetail = Uri.parse(this.url);
        String testType = getUriDetail.getQueryParameter("testType");

        String INTERNET_CONNECTION_DIALOG_TXT = getResources().getString(R.string.ALWIDGET_DIALOG_TXT_MSG);
        String INTERNET_CONNECTION_DIALOG_TXT_ERROR = getResources().getString(R.string.ALWIDGET_DIALOG_TXT_ERROR);

        if (this.url.contains("assessment") || (testType != null && testType.equals("OP_AL"))) {
            if (NetworkUtils.getNetworkState(this) < 1) {
                if (alertDialog == null) {
                    alertDialog = new AlertDialog.Builder(WebviewActivity.this)
                            .setCancelable(false)
                            .setMessage(INTERNET_CONNECTION_DIALOG_TXT)
                            .setTitle(INTERNET_CONNECTION_DIALOG_TXT_ERROR)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    WebviewActivity.this.finish();
                                    clearAndFinish();
                                }
                            })
                            .show();
                }
            } else {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;

                }
            }
        }
    }

    @Override
    public void finish() {
        // Every finishing path goes through here. The shared bridge is reset and the page is
        // blanked before the activity closes.
        if (JsBridge.getInstance() != null) {
            JsBridge.getInstance().reset();
        }
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        Log.d("reader", "unload webview:");
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            //100 value pass as constant to start an activity for result from the Intent
            if (null == filePathCallback) return;
            // parseResult turns the chooser's result code and Intent into the Uri array the page
            // is waiting for. The callback is then cleared so that the next chooser starts fresh.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Needs extras with at least "url", since the bundle and url are used without null checks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        url = bundle.getString("url");
        mediaProxyEnabled = bundle.getBoolean("mediaproxy_enble_url", false);
        htmlPopout = bundle.getBoolean("isHtmlPopout", false);
        navigationDisabled = bundle.getBoolean("disableNavigation", false);
        onlineHtmlUrl = bundle.getString("onlineHTMLURL", "");
        htmlData = bundle.getString("data", "");
        raiseTicketHtml = bundle.getBoolean("launchRaiseTicketHTML", false);
        isbn = bundle.getString("isbn");
        title = bundle.getString("title", "");
        type = bundle.getString("type");
        directLaunchFile = bundle.getBoolean("isDirectLaunchFile", false);
        //Make orientation setting based on device type: tablets keep the default, phones are set to portrait
        if (bundle.getBoolean("enableOrientation", false)) {
            // Sensor (4): the orientation follows the physical rotation of the device.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Without enableOrientation, phones are held in portrait and tablets keep their
            // default orientation.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        webView = (WebView) findViewById(R.id.browser);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        headerLayout = (RelativeLayout) findViewById(R.id.headerid);
        titleView = (TextView) findViewById(R.id.titleWebview);
        headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
        assessment = bundle.getBoolean("assessment", false);
        subscriptionId = bundle.getString("subscriptionId");
        accessToken = bundle.getString("accessToken");
        bookId = bundle.getString("bookId");
        backButton = (ImageView) findViewById(R.id.back);
        popoutButton = (ImageView) findViewById(R.id.htmlPopout);
        popoutButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);

        ImageView closeButton = (ImageView) findViewById(R.id.btn_dismiss);
        backButton.setImageResource(R.drawable.back);

        titleView.setText(Html.fromHtml(title));

        backButton.setOnClickListener(onClickListener);
        popoutButton.setOnClickListener(onClickListener);
        closeButton.setOnClickListener(onClickListener);
        postUrlLaunch = bundle.getBoolean("launchPostURL", false);
        // Uses the URL before %20 is replaced. Interception stays on only for URLs under the proxy
        // base.
        if (MediaProxy.getInstance() != null) {
            String baseUrl = MediaProxy.getInstance().getBaseUrl();
            if (url.indexOf(baseUrl) == -1) {
                interceptEnabled = false;
            }
        }

        if (htmlPopout && getResources().getBoolean(R.bool.html5WidgetModalWindow)) {
            popoutButton.setVisibility(View.VISIBLE);
        }

        // The access-code screen never shows the back button, and handleBackNavigation ignores
        // back there.
        if (title.equals(getResources().getString(
                R.string.BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
            backButton.setVisibility(View.GONE);
            styleTitleView();
        }

        if (navigationDisabled) {
            backButton.setVisibility(View.GONE);
        }

        // The mediator is optional. When absent, the bridge gets null and no zip archive comes
        // from it.
        Facade facade = ServiceLocator.getInstance();
        if (facade.hasEvent("ReaderViewMediator")) {
            readerViewMediator = (ReaderViewMediator) facade.getEventStrict
                    ("ReaderViewMediator");
        }
        // The initial data for the bridge comes from "initData" for INIT_DATA_TYPE and from
        // "hdlData" otherwise.
        if ((type != null) && (type.equals(AppConstants.INIT_DATA_TYPE))) {
            initData = bundle.getString("initData");
        } else {
            initData = bundle.getString("hdlData");
        }
        // An existing registered proxy is reused, so its state carries across launches.
        if (facade.hasModel("WEBVIEW_PROXY")) {
            // then get a reference to it
            webViewProxy = (WebviewProxy) facade.getModelStrict
                    ("WEBVIEW_PROXY");
        } else {
            // else create a new one
            webViewProxy = new WebviewProxy("WEBVIEW_PROXY");
        }
        webViewProxy.setActivity(this);

        // init must come before getInstance. The bridge is set up here, before loadContent
        // registers it on the WebView.
        JsBridge.init(webView, this);
        webViewBridge = JsBridge.getInstance();
        webViewBridge.setData(initData);
        webViewBridge.setDataHandler(webViewProxy);
        webViewBridge.setReaderView(readerViewMediator);
        webViewBridge.setBookInfo(bookId, subscriptionId);
        // Spaces are restored before the secured check below and before the URL is loaded.
        url = url.replaceAll("%20", " ");
        // Secured storage content, other than the help and about pages, is read from an encrypted
        // zip, and this orientation overrides the choice made above. The zip is opened before
        // loading so that the interceptor can read from it on the first request.
        if (bundle.getBoolean("isEnrichmentSecured") && url.contains("storage/")
                && !title.equals(getString(R.string.COMMON_HELP)) &&
                !title.equals(getString(R.string.COMMON_ABOUT_US))) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            Bundle extras = intent.getExtras();
            String key = extras.getString("encryptionKey");
            String buffer = extractZipPath(url, key);
            loadContent(buffer);
        } else {
            if (readerViewMediator != null) {
                zipArchive = readerViewMediator.getSettings();
            }
            loadContent(url);
        }
        if (readerViewMediator != null) {
            readerViewMediator.setWebviewActivity(this);
        }
    }

    @Override
    public void onDestroy() {
        // release the zip file reference held by MediaProxy
        if (MediaProxy.getInstance() != null) {
            // Clears the archive handed to the proxy for media, so the proxy stops reading from
            // this screen's zip.
            MediaProxy.getInstance().setFileStore(null);
        }
        if (readerViewMediator != null) {
            readerViewMediator.clearWebviewActivity();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the activity does not close through the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackNavigation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void clearAndFinish() {
        // Posted to the UI thread because WebView calls must run there, which lets other threads
        // call this. The mediator is told the widget closed only for OP_AL tests.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                Uri getUriDetail = Uri.parse(url);
                String testType = getUriDetail.getQueryParameter("testType");

                if ((testType != null && testType.equals("OP_AL")) && readerViewMediator != null) {
                    readerViewMediator.notifyAlWidgetClosed();
                }
                WebviewActivity.this.finish();
            }
        });
    }

    /**
     * The same teardown without the close notice; it makes the reader menu visible again instead.
     */
    public void clearAndFinishSilently() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                if (readerViewMediator != null) {
                    readerViewMediator.setReaderMenuVisible(true);
                }
                WebviewActivity.this.finish();
            }
        });
    }

    /**
     * One listener serves all three header buttons and picks the action by view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {


                case R.id.back:
                    navigateBack();
                    break;

                case R.id.btn_dismiss:
                    clearAndFinish();
                    break;
                case R.id.htmlPopout:
                    openInExternalBrowser();
                    break;

                default:
                    break;
            }

        }
    };
}
