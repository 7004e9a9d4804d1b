package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.Button;

import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;

/** Opening a book from the shelf: the overview's read button leads to the reader only for a current book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class OverviewTest {
    @Rule
    public final TestServer server = new TestServer();

    /** Taps the book on the shelf and returns the overview it opens. */
    static ActivityController<? extends Activity> overview(BookshelfActivity shelf, String id) throws Exception {
        BookshelfTest.grid(shelf).findViewWithTag(id).performClick();
        ActivityController<? extends Activity> overview = AppDriver.next(5000);
        assertEquals(ActivityOverview.class, overview.get().getClass());
        return overview;
    }

    /** The overview downloads the book, reads its contents from the archive, then its read button opens the reader. */
    public static Activity reader(BookshelfActivity shelf) throws Exception {
        android.webkit.CookieSyncManager.createInstance(RuntimeEnvironment.getApplication()); // as a device's WebView allows
        ActivityController<? extends Activity> screen = overview(shelf, "bk-1001");
        Activity overview = screen.get();
        overview.findViewById(R.id.btn_read).performClick();
        BookDownloadTest.runDownload(overview);
        AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() == 1, 15000);
        assertTrue("no contents read from the archive", !BookDownloadTest.book(shelf, "bk-1001").getTocItems().isEmpty());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = shelf.getComponentName(); // a device lists the app's own task
        shadowOf((ActivityManager) shelf.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        overview.findViewById(R.id.btn_read).performClick();
        assertTrue(overview.isFinishing());
        shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        Activity reader = AppDriver.next(10000).get();
        screen.pause().stop().destroy(); // the finished overview goes, as on a device
        return reader;
    }

    @Test
    public void aBookDownloadedFromItsOverviewOpensTheReader() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity reader = reader(shelf);
        assertEquals(ReaderActivity.class, reader.getClass());
        assertTrue(!reader.isFinishing());
        android.webkit.WebView page = (android.webkit.WebView) reader.findViewById(R.id.webView);
        AppDriver.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/android_asset/web/reader.html"));
    }

    /** The position the reader's page reports (Robolectric runs no JavaScript, so the test speaks for it) reaches the server. */
    @Test
    public void theReadersPositionReachesTheServer() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity reader = reader(shelf);
        android.webkit.WebView page = (android.webkit.WebView) reader.findViewById(R.id.webView);
        AppDriver.waitFor(() -> shadowOf(page).getJavascriptInterface("webViewInterface") != null, 10000);
        jsbridge.ReaderJsBridge bridge = (jsbridge.ReaderJsBridge) shadowOf(page).getJavascriptInterface("webViewInterface");
        String position = "{\"spineId\":\"ch2\",\"cfi\":\"/4/2/6\"}";
        bridge.updateData(new org.json.JSONObject().put("actionType", 122).put("dataType", 17).put("stringParams", position).toString());
        AppDriver.waitFor(() -> server.server.bookshelf().progress("u1001", "bk-1001") != null, 10000);
        assertEquals(position, server.server.bookshelf().progress("u1001", "bk-1001"));
    }

    /** The overview's read button is disabled for an expired book and turns into "update" for an outdated one. */
    @Test
    public void theOverviewBlocksReadingAnExpiredOrOutdatedBook() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        ActivityController<? extends Activity> expired = overview(shelf, "bk-1003");
        assertTrue(!expired.get().findViewById(R.id.btn_read).isEnabled());
        expired.pause().stop().destroy(); // back on the shelf
        server.server.data().book("bk-1001").put("version", "1.2.0");
        shelf.onResume();
        AppDriver.waitFor(() -> "1.2.0".equals(BookDownloadTest.book(shelf, "bk-1001").getVersion()), 10000);
        Activity outdated = overview(shelf, "bk-1001").get();
        Button read = (Button) outdated.findViewById(R.id.btn_read);
        assertEquals(outdated.getString(R.string.COMMON_UPDATE), read.getText().toString());
        read.performClick();
        assertTrue(!outdated.isFinishing());
    }
}
