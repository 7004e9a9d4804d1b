package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.app.Dialog;
import android.os.Looper;
import org.robolectric.shadows.ShadowDialog;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.book.Book;
import com.tordenex.webview.WebviewActivity;
import com.tordenex.main.OnBoardingActivity;
import android.widget.EditText;
import android.widget.GridView;

import org.cambridge.he.spiral.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import app.testing.AppDriver;
import app.testing.TestServer;

import static org.robolectric.Shadows.shadowOf;

/** The bookshelf jobs, run after a login at the stub server as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookshelfTest {
    private TestServer server;
    /** The onboarding the shelf started on its first load, if any. */
    private Intent onboarding;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in through the login screen and returns the bookshelf, once its books are shown. */
    private BookshelfActivity shelf(String user, String password) throws Exception {
        return shelfAt(server, user, password);
    }

    BookshelfActivity shelfAt(TestServer server, String user, String password) throws Exception {
        AppDriver.launch();
        Activity login = AppDriver.next(15000).get();
        login.findViewById(R.id.altServiceURLSetting).performClick();
        ((EditText) login.findViewById(R.id.edt_server_add)).setText(server.url());
        login.getSharedPreferences("TermsOfService", 0).edit().putBoolean("TermsOfService", true).commit();
        ((EditText) login.findViewById(R.id.edt_username)).setText(user);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        ActivityController<? extends Activity> next = AppDriver.next(15000);
        BookshelfActivity shelf = (BookshelfActivity) next.get();
        waitFor(() -> grid(shelf) != null && grid(shelf).getCount() > 0, 15000);
        Intent first = shadowOf(shelf).peekNextStartedActivity();
        if (first != null && first.getComponent().getClassName().equals(OnBoardingActivity.class.getName())) {
            onboarding = shadowOf(shelf).getNextStartedActivity();
        }
        return shelf;
    }

    static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.bookshelf_grid);
    }

    static void waitFor(java.util.function.BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void theShelfListsTheUsersBooks() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        AppDriver.screenshot(shelf, new File("target/screens/shelf-list.png"));
        assertTrue(grid(shelf).getCount() >= 2);
        assertNotNull("no onboarding on the first load", onboarding);
    }

    static String titles(Activity a) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid(a).getCount(); i++) {
            out.append(((Book) grid(a).getAdapter().getItem(i)).getTitle()).append(';');
        }
        return out.toString();
    }

    @Test
    public void theShelfSwitchesBetweenGridAndList() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        shadowOf(shelf).clickMenuItem(R.id.bookshelf_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid(shelf).getNumColumns());
        shadowOf(shelf).clickMenuItem(R.id.bookshelf_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid(shelf).getNumColumns() > 1);
    }

    @Test
    public void eachSortOrderReordersTheShelf() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        String[] orders = shelf.getResources().getStringArray(R.array.sortby);
        String[] expected = {"Plants in Spring;Rivers and Coasts;", "Rivers and Coasts;Plants in Spring;"};
        for (int i = 0; i < 2; i++) {
            shelf.openSortDialog(null);
            Activity sort = AppDriver.next(5000).get();
            assertEquals(SortByView.class, sort.getClass());
            ListView options = (ListView) sort.findViewById(R.id.listView_language);
            options.performItemClick(null, i, i);
            shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                    shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
            shelf.onResume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(orders[i], expected[i], titles(shelf));
        }
    }

    @Test
    public void searchKeepsTheBooksThatMatch() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        Toolbar bar = (Toolbar) shelf.findViewById(R.id.toolbar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("rivers", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rivers and Coasts;", titles(shelf));
    }

    @Test
    public void drawerItemsOpenTheirPages() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            String key = String.valueOf(shelf.getTabAdapter().getItem(i));
            drawer.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(shelf).getNextStartedActivity();
            assertTrue(key + " opened nothing", started != null);
            if (key.equals("Help Overlay")) {
                assertEquals(OnBoardingActivity.class.getName(), started.getComponent().getClassName());
            } else if (key.equals("language")) {
                assertEquals(LanguageSetting.class.getName(), started.getComponent().getClassName());
            } else if (key.equals("Logout")) {
                assertEquals(com.tordenex.login.LoginActivity.class.getName(), started.getComponent().getClassName());
            } else if (key.equals("Support")) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            } else {
                assertEquals(key, WebviewActivity.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    /** Whether the screen shows this text, e.g. in a snackbar. */
    static boolean shows(Activity a, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void anAccessCodeIsCheckedThenRefusedByTheServer() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        shadowOf(shelf).clickMenuItem(R.id.register_code);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = (EditText) dialog.findViewById(R.id.edt_code);
        code.setText("   ");
        assertTrue(!dialog.findViewById(R.id.btn_done).isEnabled());
        code.setText("ABCD-1234");
        dialog.findViewById(R.id.btn_done).performClick();
        waitFor(() -> shows(shelf, "This access code is not valid."), 10000);
        assertTrue(shows(shelf, "This access code is not valid."));
    }

    @Test
    public void anExpiredBookOpensItsOverviewNotTheReader() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        grid(shelf).findViewWithTag("bk-1003").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(com.tordenex.overview.ActivityOverview.class.getName(), started.getComponent().getClassName());
        assertEquals("expired", started.getStringExtra("bookStatus"));
    }

    @Test
    public void buyingABookOpensTheStoreInTheBrowser() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        grid(shelf).findViewWithTag("moreBtn_bk-1001").performClick();
        android.widget.PopupMenu more = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(4));
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://store.example/books/9780000010011", started.getDataString());
    }

    @Test
    public void aLanguagePickedInTheDrawerIsApplied() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (shelf.getTabAdapter().getItem(i).equals("language")) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity picker = AppDriver.next(5000).get();
        ((ListView) picker.findViewById(R.id.listView_language)).performItemClick(null, 1, 1);
        shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("vi", shelf.getSharedPreferences("languageSelected", 0).getString("languageSelected", ""));
        assertEquals("vi", shelf.getResources().getConfiguration().locale.getLanguage());
    }

    /** The update rule: a newer major or minor version on the server makes the book outdated (overview, not reader); a patch does not. */
    @Test
    public void aNewerMajorOrMinorServerVersionMakesTheBookOutdated() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        String[][] cases = {{"1.1.5", ""}, {"1.2.0", "outdated"}};
        for (String[] c : cases) {
            server.server.data().book("bk-1001").put("version", c[0]);
            shelf.onResume();
            waitFor(() -> c[0].equals(BookDownloadTest.book(shelf, "bk-1001").getVersion()), 10000);
            grid(shelf).findViewWithTag("bk-1001").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(shelf).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getStringExtra("bookStatus"));
        }
    }
}
