package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfTest;
import com.tordenex.bookshelf.OverviewTest;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import com.tordenex.bookshelf.BookDownloadTest;
import jsbridge.ReaderJsBridge;

/**
 * The reader's jobs on a book downloaded from the server. Robolectric's WebView runs no JavaScript, so
 * each test speaks for web/reader.html through the bridge it uses (webViewInterface) and reads what the
 * app sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class ReaderTest {
    @Rule
    public final TestServer server = new TestServer();
    private Activity reader;
    private WebView page;
    private ReaderJsBridge bridge;
    private BookshelfActivity shelf;
    /** The shelf's request that started the reader shown, for handing its result back. */
    private Intent readerStart;

    /** Logs in, downloads bk-1001 from its overview and opens it: the reader with its page loading. */
    private void open() throws Exception {
        shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        reader = OverviewTest.reader(shelf);
        attach();
    }

    /** The reader's page and its bridge, once the reader has made them (a reader that could not open the book has none). */
    private void attach() throws Exception {
        readerStart = shadowOf(shelf).getNextStartedActivityForResult().intent;
        page = (WebView) reader.findViewById(R.id.webView);
        if (page == null) {
            return;
        }
        AppDriver.waitFor(() -> shadowOf(page).getJavascriptInterface("webViewInterface") != null, 10000);
        bridge = (ReaderJsBridge) shadowOf(page).getJavascriptInterface("webViewInterface");
    }

    /** Leaves the reader and opens the downloaded book again from the shelf, through its overview. */
    private void reopen() throws Exception {
        shadowOf(reader).clickMenuItem(android.R.id.home); // the reader's back arrow: nothing to sync, it closes
        assertTrue(reader.isFinishing());
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(reader);
        host.callActivityOnStop(reader);
        host.callActivityOnDestroy(reader);
        host.callActivityOnResume(shelf); // back on the shelf
        BookshelfTest.grid(shelf).findViewWithTag("bk-1001").performClick();
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = AppDriver.next(5000);
        Activity overview = screen.get();
        overview.findViewById(R.id.btn_read).performClick();
        shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        reader = AppDriver.next(10000).get();
        screen.pause().stop().destroy();
        attach();
    }

    /** What the reader's WebView gets for a URL the page asks for (its WebViewClient serves the book). */
    private String fetch(String url) throws Exception {
        WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url);
        InputStream in = response.getData();
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The page's start: the book's details and spine, the page list it reports, then the place the app names. */
    private JSONObject start() throws Exception {
        JSONObject book = new JSONObject(bridge.getBookDetails());
        String opf = fetch(book.getString("src_url") + book.getString("package_doc_path"));
        assertTrue(opf.contains("<itemref idref=\"spine-1\"/>"));
        bridge.updateProperties("{\"dataType\":6,\"stringParams\":\"spine-1,spine-2,spine-3\"}");
        bridge.updateProperties("{\"dataType\":9,\"stringParams\":\"{\\\"isFixedLayout\\\":false}\"}");
        bridge.getData("{\"dataType\":7,\"id\":\"cb1\"}");
        AppDriver.waitFor(() -> false, 200);
        return book;
    }

    /** What the app last sent to the page with this event (notifyJSObservers), as ReaderJsBridge logs it; null if nothing. */
    private static String sent(String event) {
        String prefix = "inside of notifytoJs.....eventName=" + event + " ...data==";
        String data = null;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("JSObserver")) {
            if (item.msg.startsWith(prefix)) {
                data = item.msg.substring(prefix.length());
            }
        }
        return data;
    }

    /** The JavaScript the app last sent to the page. */
    private String lastSent() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void aDownloadedBookOpensOnItsFirstPage() throws Exception {
        open();
        JSONObject book = start();
        // no saved place: no spine named, the page shows the first one
        assertEquals("javascript:handleGetDataCallBack('cb1', '{\\\"spineId\\\":\\\"\\\"}');", lastSent());
        String chapter = fetch(book.getString("src_url") + "/OPS/ch1.xhtml");
        assertTrue(chapter, chapter.contains("Where Rivers Begin"));
        bridge.updateData("{\"actionType\":111,\"stringParams\":\"{\\\"currentPage\\\":0}\"}");
        bridge.performAction("{\"actionType\":138,\"stringParams\":\"{}\"}");
        AppDriver.waitFor(() -> false, 200);
        android.widget.SeekBar slider = (android.widget.SeekBar) reader.findViewById(R.id.seekBarPages);
        assertEquals(2, slider.getMax());
        assertEquals(0, slider.getProgress());
        assertTrue(!reader.isFinishing());
        // the open book, a Serializable model, writes to an object stream
        new java.io.ObjectOutputStream(new ByteArrayOutputStream()).writeObject(((app.book.data.BookshelfPresenter)
                app.core.ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY")).getCurrentBook());
    }

    /** The local proxy answers the page's requests for the book's files from the decrypted archive. */
    @Test
    public void theProxyServesTheChaptersFromTheArchive() throws Exception {
        open();
        String base = app.media.MediaProxy.getInstance().getBaseUrl();
        HttpURLConnection request = (HttpURLConnection) new URL(base + "/OPS/ch2.xhtml").openConnection();
        request.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(base + "/")); // the cookie loadReader sets
        assertEquals(200, request.getResponseCode());
        String chapter = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(chapter, chapter.contains("<h1>Meanders and Floodplains</h1>"));
    }

    /** The arrows and a swipe turn the page: the app tells the page to go on or back. */
    @Test
    public void theArrowsAndASwipeTurnThePage() throws Exception {
        open();
        start();
        reader.findViewById(R.id.rightSwipeArrow).performClick();
        assertEquals("javascript:notifyJSObservers('swipeRight', '{\\\"swipeByArrow\\\":true}');", lastSent());
        reader.findViewById(R.id.leftSwipeArrow).performClick();
        assertEquals("javascript:notifyJSObservers('swipeLeft', '{\\\"swipeByArrow\\\":true}');", lastSent());
        long t = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 302, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 304, 0));
        assertEquals("javascript:notifyJSObservers('swipeLeft', '');", lastSent());
    }

    /** The places the page reports make the back history; the back button returns to the one before. */
    @Test
    public void theBackButtonReturnsToThePlaceBeforeAJump() throws Exception {
        open();
        start();
        bridge.performAction("{\"actionType\":115,\"stringParams\":\"{\\\"spineId\\\":\\\"spine-1\\\",\\\"anchor\\\":\\\"pos_0\\\",\\\"isReplacing\\\":false}\"}");
        bridge.performAction("{\"actionType\":115,\"stringParams\":\"{\\\"spineId\\\":\\\"spine-1\\\",\\\"anchor\\\":\\\"pos_30\\\",\\\"isReplacing\\\":true}\"}");
        bridge.performAction("{\"actionType\":115,\"stringParams\":\"{\\\"spineId\\\":\\\"spine-3\\\",\\\"anchor\\\":\\\"pos_0\\\",\\\"isReplacing\\\":false}\"}");
        AppDriver.waitFor(() -> false, 200);
        android.view.View back = reader.findViewById(R.id.hyperlink_back);
        assertTrue(back.isEnabled());
        back.performClick();
        AppDriver.waitFor(() -> false, 200);
        JSONObject place = new JSONObject(lastSent().replaceAll("^.*navigateBackHistory', '(.*)'\\);$", "$1").replace("\\\"", "\""));
        assertEquals("spine-1", place.getString("spineId"));
        assertEquals("pos_30", place.getString("anchor"));
        assertTrue(!back.isEnabled());
    }

    /** Go to page: the dialog and the slider both send the page asked for. */
    @Test
    public void theDialogAndTheSliderGoToAPage() throws Exception {
        open();
        start();
        reader.findViewById(R.id.img_reader_context_menu).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_page_number)).setText("3");
        dialog.findViewById(R.id.btn_done).performClick();
        assertEquals("javascript:notifyJSObservers('jumpToPage', '3');", lastSent());
        SeekBar slider = (SeekBar) reader.findViewById(R.id.seekBarPages);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 1, true);
        assertEquals("javascript:notifyJSObservers('jumpToPage', '{\\\"pageNumber\\\":\\\"2\\\",\\\"noCallBAck\\\":true}');", lastSent());
    }

    /** An HTML5 widget the page opens (124) is loaded at its own address. */
    @Test
    public void aWidgetOpensAtItsOwnAddress() throws Exception {
        open();
        start();
        bridge.performAction(new JSONObject().put("actionType", 124).put("stringParams", new JSONObject()
                .put("launchUrl", "https://widgets.example/map/index.html").put("title", "Map").toString()).toString());
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals("https://widgets.example/map/index.html", web.getStringExtra("url"));
    }

    /** Switching to the fixed layout warns once; ticking the box keeps the warning away. */
    @Test
    public void theLayoutSwitchShowsTheRestrictionDialogUntilDismissedForGood() throws Exception {
        open();
        start();
        shadowOf(reader).clickMenuItem(R.id.item_toggleLayout);
        assertTrue(sent("SWITCH_LAYOUT"), sent("SWITCH_LAYOUT").startsWith("{\"currentState\":\"fxl\""));
        assertTrue(app.storage.Settings2.isBusy);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ((android.widget.CheckBox) warning.findViewById(R.id.checkbox)).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> !warning.isShowing(), 2000);
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(reader).clickMenuItem(R.id.item_toggleLayout);
        assertTrue(sent("SWITCH_LAYOUT").startsWith("{\"currentState\":\"reflow\""));
        assertTrue(!app.storage.Settings2.isBusy);
        shadowOf(reader).clickMenuItem(R.id.item_toggleLayout);
        assertTrue(app.storage.Settings2.isBusy);
        assertEquals(ShadowDialog.getShownDialogs().toString(), shown, ShadowDialog.getShownDialogs().size());
    }

    /** Full screen hides the bars; the exit button brings them back. */
    @Test
    public void fullScreenHidesTheBarsUntilLeft() throws Exception {
        open();
        start();
        androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) reader).getSupportActionBar();
        shadowOf(reader).clickMenuItem(R.id.item_fullscreen);
        AppDriver.waitFor(() -> !bar.isShowing(), 2000);
        assertTrue(!bar.isShowing());
        reader.findViewById(R.id.exitFullScreen).performClick();
        AppDriver.waitFor(() -> false, 300);
        assertTrue(bar.isShowing());
    }

    /** The settings the page saves come back to it when the book is opened again. */
    @Test
    public void readerSettingsAreSavedAndRestored() throws Exception {
        open();
        start();
        shadowOf(reader).clickMenuItem(R.id.item_setting);
        assertTrue(lastSent(), lastSent().startsWith("javascript:notifyJSObservers('openSettings'"));
        bridge.updateData("{\"actionType\":104,\"dataType\":11,\"stringParams\":\"{\\\"fontSize\\\":130}\"}");
        reopen();
        start();
        assertEquals("{\"fontSize\":130}", sent("applySettings"));
    }

    /** The place the page reports is kept, and the book opens there next time. */
    @Test
    public void theBookReopensWhereTheReaderLeftIt() throws Exception {
        open();
        start();
        bridge.updateData("{\"actionType\":122,\"dataType\":17,\"stringParams\":\"{\\\"spineId\\\":\\\"spine-2\\\",\\\"positionPercent\\\":\\\"40\\\",\\\"timestamp\\\":\\\"1765000000000\\\"}\"}");
        reopen();
        bridge.getData("{\"dataType\":7,\"id\":\"cb2\"}");
        AppDriver.waitFor(() -> false, 200);
        assertEquals("javascript:handleGetDataCallBack('cb2', '{\\\"spineId\\\":\\\"spine-2\\\",\\\"anchor\\\":\\\"pos_40\\\"}');", lastSent());
    }

    /** The place is kept across a restart of the app, and the book opens there. */
    @Test
    public void theBookReopensWhereTheReaderLeftItAfterARestart() throws Exception {
        open();
        start();
        bridge.updateData("{\"actionType\":122,\"dataType\":17,\"stringParams\":\"{\\\"spineId\\\":\\\"spine-3\\\",\\\"positionPercent\\\":\\\"60\\\",\\\"timestamp\\\":\\\"1765000000000\\\"}\"}");
        AppDriver.launch(); // the app starts again, on its shelf
        shelf = (BookshelfActivity) AppDriver.next(15000).get();
        assertTrue(AppDriver.waitFor(() -> {
            shelf.getTabHostView().setCurrentTabByTag("organization");
            return BookshelfTest.grid(shelf) != null && BookshelfTest.grid(shelf).findViewWithTag("bk-1001") != null;
        }, 15000));
        BookshelfTest.grid(shelf).findViewWithTag("bk-1001").performClick();
        Activity overview = AppDriver.next(5000).get();
        overview.findViewById(R.id.btn_read).performClick(); // the typed server address cleared the downloads at the start
        BookDownloadTest.runDownload(overview);
        AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() == 1, 15000);
        overview.findViewById(R.id.btn_read).performClick();
        shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        // the reader is started at the place
        assertTrue(AppDriver.waitFor(() -> shadowOf(shelf).peekNextStartedActivityForResult() != null, 10000));
        Intent place = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals("spine-3 #pos_60", place.getStringExtra("idref") + " " + place.getStringExtra("href"));
    }

    /** A book whose key does not open its archive leaves the reader, and the shelf offers to download it again. */
    @Test
    public void aBookThatWillNotDecryptIsOfferedForDownloadAgain() throws Exception {
        open();
        BookDownloadTest.book(shelf, "bk-1001").fromJson(new JSONObject().put("id", "bk-1001").put("encryptionKey", "bm90LXRoZS1rZXk="), false);
        reopen();
        assertTrue(reader.isFinishing());
        assertEquals(2, shadowOf(reader).getResultCode());
        shadowOf(shelf).receiveResult(readerStart, 2, shadowOf(reader).getResultIntent());
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(shelf, shelf.getString(R.string.REDOWNLOAD_TEXT)), 5000));
    }
}
