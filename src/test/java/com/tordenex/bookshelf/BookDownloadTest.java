/*
 * Drives book downloads end to end under Robolectric, against the stub server that the TestServer
 * rule gives each test. Each test logs in through BookshelfTest.shelfAt and taps a grid button
 * tagged with the book id. Robolectric only records service starts, so startIntent picks up the
 * recorded start and runDownload builds DownloadService from it. Tests then poll the shelf's
 * adapter through book until the download status changes, and check the archive at the
 * StorageLocations path for the book's ISBN, the notifications, or the DownloadManager requests.
 * The tap must come before startIntent, which consumes the recorded start.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.model.NotificationModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import app.book.Book;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import app.util2.StorageLocations;

/** Downloading a book from the shelf: book detail, first sync, the archive and its search database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDownloadManager.class)
public class BookDownloadTest {
    /**
     * Each test gets its own stub server; shelfAt is handed this instance so the login goes to it.
     */
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Scans the adapter of the tab currently shown, so a book on another tab gives null, and
     * callers that chain a getter on the result then throw NullPointerException.
     */
    public static Book book(BookshelfActivity shelf, String id) {
        for (int i = 0; i < BookshelfTest.grid(shelf).getCount(); i++) {
            Book b = (Book) BookshelfTest.grid(shelf).getAdapter().getItem(i);
            if (b.getBookId().equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** Taps the book's download button and runs the download service the app starts. */
    static ServiceController<DownloadService> download(BookshelfActivity shelf, String id) throws Exception {
        // Download buttons carry the tag "downloadBtn_" plus the book id, which finds the right
        // row without knowing its position.
        View button = BookshelfTest.grid(shelf).findViewWithTag("downloadBtn_" + id);
        assertNotNull("no download button", button);
        button.performClick();
        return runDownload(shelf);
    }

    /** Runs the download service the app (here the given screen) has asked to start. */
    public static ServiceController<DownloadService> runDownload(android.app.Activity screen) throws Exception {
        // create and then startCommand with flags 0 and start id 1, as for a first start; the
        // controller is returned so a test can deliver later intents, such as a notification
        // action with start id 2.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, startIntent(screen)).create();
        service.startCommand(0, 1);
        return service;
    }

    /** The start the app (here the given screen) has asked of the download service. */
    static Intent startIntent(android.app.Activity screen) throws Exception {
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] start = new Intent[1];
        AppDriver.waitFor(() -> {
            // Each poll pops one recorded start, so starts with any other action are consumed and
            // dropped until the download start appears.
            Intent next = shadowOf(screen).getNextStartedService();
            if (next != null && "com.taldatra.openpage.action_start_download".equals(next.getAction())) {
                start[0] = next;
            }
            return start[0] != null;
        }, 10000);
        // If waitFor gives up, start[0] is still null and this assertion names the cause.
        assertNotNull("no download started", start[0]);
        return start[0];
    }

    @Test
    public void aDownloadedBookHasItsArchiveAndIsMarkedDownloaded() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        download(shelf, "bk-1001");
        // The service finishes asynchronously, so the test polls until the status becomes 1, the
        // value it treats as downloaded.
        AppDriver.waitFor(() -> book(shelf, "bk-1001").getDownloadStatus() == 1, 15000);
        Book book = book(shelf, "bk-1001");
        assertEquals(1, book.getDownloadStatus());
        // Requires a non-empty archive, not merely an existing file.
        assertTrue(new File(StorageLocations.getInstance().getVideoPath(book.getIsbn())).length() > 0);
        assertTrue(!shadowOf((NotificationManager) shelf.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aDownloadedBookOpensItsOverviewUnblocked() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        download(shelf, "bk-1001");
        AppDriver.waitFor(() -> book(shelf, "bk-1001").getDownloadStatus() == 1, 15000);
        BookshelfTest.grid(shelf).findViewWithTag("bk-1001").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent overview = shadowOf(shelf).getNextStartedActivity();
        assertEquals(com.tordenex.overview.ActivityOverview.class.getName(), overview.getComponent().getClassName());
        // An empty bookStatus means the overview is not blocked; BookshelfTest expects "expired",
        // "outdated" or "revokedBook" in the blocked cases.
        assertEquals("", overview.getStringExtra("bookStatus"));
    }

    /** A start with the alternative service address clears the downloaded books: the shelf offers the download again, and the book then opens. */
    @Test
    public void aBookClearedAtARestartDownloadsAgainAndOpens() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        download(shelf, "bk-1001");
        AppDriver.waitFor(() -> book(shelf, "bk-1001").getDownloadStatus() == 1, 15000);
        AppDriver.launch();
        BookshelfActivity next = (BookshelfActivity) AppDriver.next(15000).get();
        // Same wait as in shelfAt: reselect the organization tab on each poll until the new
        // shelf's grid has rows.
        AppDriver.waitFor(() -> {
            next.getTabHostView().setCurrentTabByTag("organization");
            return BookshelfTest.grid(next) != null && BookshelfTest.grid(next).getChildCount() > 0;
        }, 15000);
        assertEquals(View.VISIBLE, BookshelfTest.grid(next).findViewWithTag("downloadBtn_bk-1001").getVisibility());
        assertEquals(com.tordenex.reader.ReaderActivity.class, OverviewTest.reader(next).getClass());
    }

    /** Cancelled from its notification after the app is gone, a download whose search database is still coming removes that download too. */
    @Test
    public void aCancelledDownloadAlsoRemovesItsRunningSearchDatabaseDownload() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        BookshelfTest.grid(shelf).findViewWithTag("downloadBtn_bk-1001").performClick();
        // Only captures the start, without running the service, so the DownloadManager state can
        // be set up first.
        Intent start = startIntent(shelf);
        NotificationModel model = start.getParcelableExtra("NotificationModel");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) shelf.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        // Marks the request keyed by model.getDuration() as running, so the cancel finds a
        // download still in progress.
        shadowOf(downloads.getRequest(model.getDuration())).setStatus(DownloadManager.STATUS_RUNNING);
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        // onTaskRemoved runs before the cancel, which puts the service in the state of an app
        // whose task is gone.
        service.onTaskRemoved(null);
        // The cancel arrives as a second start (start id 2), carrying the same NotificationModel
        // as the first.
        service.onStartCommand(new Intent("com.taldatra.openpage.action_cancel_download").putExtra("NotificationModel", model), 0, 2);
        assertNull(downloads.getRequest(model.getDuration()));
    }

    /** Restarted by the system with no intent after the app's task is gone, the service picks the download up from the stored rows and completes it. */
    @Test
    public void aRestartedServiceResumesTheStoredDownload() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        BookshelfTest.grid(shelf).findViewWithTag("downloadBtn_bk-1001").performClick();
        startIntent(shelf);
        File archive = new File(StorageLocations.getInstance().getVideoPath(book(shelf, "bk-1001").getIsbn()));
        // The service is built with no intent, so the rows stored by the earlier tap are its only
        // source; onStartCommand(null, …) is how the system restarts a sticky service.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onTaskRemoved(null);
        service.onStartCommand(null, 0, 1);
        AppDriver.waitFor(archive::exists, 15000);
        assertTrue(archive.exists());
    }

    @Test
    public void deletingADownloadedBookRemovesItsArchive() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        download(shelf, "bk-1001");
        AppDriver.waitFor(() -> book(shelf, "bk-1001").getDownloadStatus() == 1, 15000);
        File archive = new File(StorageLocations.getInstance().getVideoPath(book(shelf, "bk-1001").getIsbn()));
        assertTrue(archive.exists());
        // Deletes through the more menu: item id 1, then the positive button of the confirmation
        // dialog, then an idle so the posted work runs.
        BookshelfTest.grid(shelf).findViewWithTag("moreBtn_bk-1001").performClick();
        android.widget.PopupMenu more = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(1));
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Status 0 and a missing archive together show that the deletion finished.
        assertEquals(0, book(shelf, "bk-1001").getDownloadStatus());
        assertTrue(!archive.exists());
    }
}
