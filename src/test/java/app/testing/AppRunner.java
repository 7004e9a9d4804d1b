/*
 * Walks the app screen by screen under Robolectric: lets each screen settle, saves a picture of
 * it, and acts on it when it is one of the screens the walk handles. AppDriver supplies the
 * launch, the waiting and the next started activity. The locals login, shelf and book record which
 * steps are done, so each action happens once. They also let later screens reach back to earlier
 * activities and deliver results that Robolectric does not pass between them by itself.
 */
package app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.tordenex.bookshelf.BookDownloadTest;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfTest;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.overview.ActivityOverview;

import org.cambridge.he.spiral.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Runs the app from its launcher as far as it goes by itself and writes a PNG of each screen to
 * target/screens/. Given -Drunner.server=URL -Drunner.user=NAME -Drunner.password=PASSWORD, it logs in
 * at that server as a user would (accepting the terms of use), goes on to the bookshelf, then opens a book
 * (-Drunner.book=ID, else the first on the shelf) from its overview, downloading it first, in the reader.
 * Not part of the test run: start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class AppRunner {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("runner.server");
        ActivityController<? extends Activity> screen = AppDriver.launch();
        Activity login = null;
        BookshelfActivity shelf = null;
        String book = System.getProperty("runner.book");
        // Numbers the PNG files and caps the walk at ten screens.
        int index = 1;
        while (screen != null && index <= 10) {
            Activity activity = screen.get();
            // The condition never holds, so this always waits the full runner.settle time (1500 ms
            // by default) while running the looper and letting the app's threads work.
            AppDriver.waitFor(() -> false, Long.getLong("runner.settle", 1500));
            // Files are named by position and activity class, such as 3-BookshelfActivity.png.
            File png = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
            AppDriver.screenshot(activity, png);
            System.out.println("screen: " + png.getPath());
            if (server != null && activity instanceof LoginActivity && login == null) {
                login = activity;
                activity.findViewById(R.id.altServiceURLSetting).performClick();
                ((EditText) activity.findViewById(R.id.edt_server_add)).setText(server);
                ((EditText) activity.findViewById(R.id.edt_username)).setText(System.getProperty("runner.user"));
                ((EditText) activity.findViewById(R.id.edt_password)).setText(System.getProperty("runner.password"));
                activity.findViewById(R.id.btn_login).performClick();
            } else if (activity instanceof TermsOfUseActivity && login != null) {
                activity.findViewById(R.id.btn_accept_terms).performClick();
                // The login screen started the terms screen for a result, which Robolectric does
                // not return here by itself; the walk takes that started intent and hands the
                // login screen RESULT_OK with no data.
                shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                        Activity.RESULT_OK, null);
            } else if (activity instanceof BookshelfActivity && login != null && shelf == null) {
                shelf = (BookshelfActivity) activity;
                // Copies that are effectively final, so the lambdas below can read them while
                // shelf and book are reassigned.
                BookshelfActivity books = shelf;
                String wanted = book;
                android.widget.TabHost tabs = shelf.getTabHostView();
                for (int tab = 0; tab < tabs.getTabWidget().getTabCount(); tab++) { // the first tab with the book
                    tabs.setCurrentTab(tab);
                    // Waits up to 5 seconds per tab for the grid to have tiles and, when a book
                    // was asked for, the tile tagged with its id; on success the loop stays on
                    // that tab, otherwise the last tab is left selected.
                    if (AppDriver.waitFor(() -> BookshelfTest.grid(books) != null && BookshelfTest.grid(books).getChildCount() > 0
                            && (wanted == null || BookshelfTest.grid(books).findViewWithTag(wanted) != null), 5000)) {
                        break;
                    }
                }
                if (book == null) {
                    // With no id given, the first item of the current tab's grid adapter is
                    // chosen.
                    book = ((app.book.Book) BookshelfTest.grid(shelf).getAdapter().getItem(0)).getBookId();
                }
                // Tiles are tagged with their book id, so the tile is found by that tag.
                BookshelfTest.grid(shelf).findViewWithTag(book).performClick();
            } else if (activity instanceof ActivityOverview && shelf != null) {
                BookshelfActivity books = shelf;
                String id = book;
                // A status other than 1 starts a download through the read button, and the walk
                // waits up to 60 seconds for the status to become 1.
                if (BookDownloadTest.book(shelf, book).getDownloadStatus() != 1) {
                    activity.findViewById(R.id.btn_read).performClick();
                    BookDownloadTest.runDownload(activity);
                    AppDriver.waitFor(() -> BookDownloadTest.book(books, id).getDownloadStatus() == 1, 60000);
                }
                android.webkit.CookieSyncManager.createInstance(activity.getApplicationContext()); // as a device's WebView allows
                android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
                task.topActivity = shelf.getComponentName(); // a device lists the app's own task
                shadowOf((android.app.ActivityManager) shelf.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                        .setTasks(java.util.List.of(task));
                // The read button is clicked again now that the book is downloaded, and the
                // overview's result code and intent are forwarded to the shelf that started it.
                activity.findViewById(R.id.btn_read).performClick();
                shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // Waits up to runner.wait ms (15000 by default) for another started activity; null
            // ends the walk.
            screen = AppDriver.next(Long.getLong("runner.wait", 15000));
            index++;
        }
    }
}
