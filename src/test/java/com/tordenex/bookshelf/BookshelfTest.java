/*
 * Exercises the bookshelf screen under Robolectric after a real login through the login screen
 * against the stub server. shelfAt is the shared entry point, which BookDownloadTest reuses: it
 * logs in, waits for BookshelfActivity, keeps selecting the organization tab until its grid has
 * rows, and consumes the tips overlay start so that tests see only their own starts. grid finds
 * the fragment currently shown, titles flattens its adapter into "title;" text, and shows searches
 * the window for a text. Tests drive menu items, drawer rows, popup menus and dialogs, idle the
 * main looper so posted work runs, then inspect recorded starts or adapter contents. Some tests
 * change the stub server's data first and then call onResume to make the shelf fetch again.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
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
import com.tordenex.main.UserInstructionOverlay;
import android.widget.EditText;
import android.widget.GridView;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import app.testing.AppDriver;
import com.tordenex.login.LoginTest;
import app.testing.TestServer;

import static org.robolectric.Shadows.shadowOf;

/** The bookshelf jobs, run after a login at the stub server as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookshelfTest {
    /**
     * Each test gets its own stub server, which shelf passes on to shelfAt.
     */
    @Rule
    public final TestServer server = new TestServer();

    /** Logs in through the login screen and returns the bookshelf, once its books are shown. */
    private BookshelfActivity shelf(String user, String password) throws Exception {
        return shelfAt(server, user, password);
    }

    /**
     * Public and non-static so other test classes can log in against their own TestServer.
     */
    public BookshelfActivity shelfAt(TestServer server, String user, String password) throws Exception {
        Activity login = LoginTest.loginScreen(server);
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, user, password);
        // AppDriver.next yields the screen the login opens; the cast fails with ClassCastException
        // if that screen is not the shelf.
        ActivityController<? extends Activity> next = AppDriver.next(15000);
        BookshelfActivity shelf = (BookshelfActivity) next.get();
        // The tab is selected again on every poll until its fragment exists and its grid has rows;
        // before that, grid returns null, which is why it is checked.
        AppDriver.waitFor(() -> {
            shelf.getTabHostView().setCurrentTabByTag("organization");
            return grid(shelf) != null && grid(shelf).getChildCount() > 0;
        }, 15000);
        // Peeks first and consumes the start only if it is the tips overlay, so any other start
        // stays queued for the test.
        Intent first = shadowOf(shelf).peekNextStartedActivity();
        if (first != null && first.getComponent().getClassName().equals(UserInstructionOverlay.class.getName())) {
            shadowOf(shelf).getNextStartedActivity(); // the shelf's tips, shown on its first load
        }
        return shelf;
    }

    /** The grid of the tab shown (the pager's primary page). */
    public static GridView grid(Activity a) {
        // The first fragment that is menu-visible and has a view counts as the shown tab, since
        // pager adapters mark only the primary page menu-visible; the result is null while no such
        // fragment has a view.
        for (androidx.fragment.app.Fragment f : ((BookshelfActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible() && f.getView() != null) {
                return (GridView) f.getView().findViewById(R.id.bookshelf_grid);
            }
        }
        return null;
    }

    @Test
    public void theShelfListsTheUsersBooks() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        AppDriver.screenshot(shelf, new File("target/screens/shelf-list.png"));
        assertTrue(grid(shelf).getCount() >= 2);
    }

    /** A new user's first shelf load shows the shelf's tips; the drawer's help item shows them again, on an empty tab too. */
    @Test
    public void theTipsShowOnTheFirstLoadAndFromTheDrawerOnAnEmptyTab() throws Exception {
        Activity login = LoginTest.loginScreen(server);
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, "reader1", "read1234");
        BookshelfActivity shelf = (BookshelfActivity) AppDriver.next(15000).get();
        // A second next() call picks up the overlay, which opens over the shelf on this user's
        // first load.
        Activity tips = AppDriver.next(15000).get(); // over the Bought tab and its one book
        // With books on the tab the overlay shows its search hint; on the empty tab below the same
        // view is GONE.
        assertEquals(android.view.View.VISIBLE, tips.findViewById(R.id.text_search_books).getVisibility());
        tips.findViewById(R.id.btn_gotit).performClick();
        // Got it has to finish the overlay and also record it as shown for this shelf.
        assertTrue(tips.isFinishing() && app.book.reader.AppUtils.isBookshelfHelpOverlayShown(shelf));

        shelf.getTabHostView().setCurrentTabByTag("organization"); // Assigned: no books
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        // The loop runs over the drawer's adapter but reads labels from getTabAdapter at the same
        // index, so the two lists must stay in step; the matching row is clicked by position.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (shelf.getTabAdapter().getItem(i).equals("Help Overlay")) {
                drawer.performItemClick(null, i, i);
            }
        }
        tips = AppDriver.next(5000).get();
        assertEquals(UserInstructionOverlay.class, tips.getClass());
        assertEquals(android.view.View.GONE, tips.findViewById(R.id.text_search_books).getVisibility());
    }

    /**
     * Appends each book's title followed by ';', so two books give "Plants in Spring;Rivers and
     * Coasts;"; a null title appends "null;", as the library tab's borrow slot shows.
     */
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
        // The same menu item toggles the view: the first click gives one column, the second more
        // than one; each click is followed by an idle so the relayout runs.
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
        // The sortby labels only serve as assertion messages; expected holds the title order for
        // the first two options.
        String[] orders = shelf.getResources().getStringArray(R.array.sortby);
        String[] expected = {"Plants in Spring;Rivers and Coasts;", "Rivers and Coasts;Plants in Spring;"};
        for (int i = 0; i < 2; i++) {
            // openSortDialog starts SortByView for a result, which Robolectric does not return on
            // its own, so the result is handed back with receiveResult before onResume refreshes
            // the shelf.
            shelf.openSortDialog(null);
            Activity sort = AppDriver.next(5000).get();
            assertEquals(SortByView.class, sort.getClass());
            ListView options = (ListView) sort.findViewById(R.id.listView_language);
            options.performItemClick(null, i, i);
            // getNextStartedActivityForResult consumes the request, so each pass pairs with its
            // own start.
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
        // Submitting (true) fires the query listener; "rivers" must match "Rivers and Coasts", so
        // the filter ignores case.
        search.setQuery("rivers", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rivers and Coasts;", titles(shelf));
    }

    @Test
    public void drawerItemsOpenTheirPages() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        // Every drawer row must start something: the label picks the expected target, and any
        // label not named here must open WebviewActivity, with the label as the assertion message.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            String key = String.valueOf(shelf.getTabAdapter().getItem(i));
            drawer.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            // The start is consumed here, so the next pass sees only the start from its own click.
            Intent started = shadowOf(shelf).getNextStartedActivity();
            assertTrue(key + " opened nothing", started != null);
            if (key.equals("Help Overlay")) {
                assertEquals(UserInstructionOverlay.class.getName(), started.getComponent().getClassName());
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

    /** Raise a ticket is in the drawer and opens the ticket page with the user's e-mail, app version, token and name. */
    @Test
    public void raiseATicketOpensTheTicketPageWithTheUsersData() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // The constant goes first, so a null item simply does not match.
            if ("Raise Tickets".equals(shelf.getTabAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity web = AppDriver.next(5000).get();
        assertEquals(WebviewActivity.class, web.getClass());
        // The expected URL is assembled from the user's profile data, the token that AppState
        // holds at this moment and the tenantCode resource, and is compared with the last URL the
        // WebView loaded.
        assertEquals("https://support.example/pages/contact-us?email=student1@school.example&appversion=1.0.297.1&accesstoken="
                + app.util2.AppState.getInstance().getMessage() + "&tenant_code=" + shelf.getString(R.string.tenantCode) + "&name=Sam Student",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.browser)).getLastLoadedUrl());
    }

    /** Whether the screen shows this text, e.g. in a snackbar. */
    public static boolean shows(Activity a, String text) {
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given string, ignoring
        // case, so part of a snackbar message is enough.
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
        // A code of only spaces must leave Done disabled; a well-formed code is sent, and the stub
        // server's refusal shows up as text.
        code.setText("   ");
        assertTrue(!dialog.findViewById(R.id.btn_done).isEnabled());
        code.setText("ABCD-1234");
        dialog.findViewById(R.id.btn_done).performClick();
        AppDriver.waitFor(() -> shows(shelf, "This access code is not valid."), 10000);
        assertTrue(shows(shelf, "This access code is not valid."));
    }

    @Test
    public void anExpiredBookOpensItsOverviewNotTheReader() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        // In the stub data bk-1003 is expired, so a tap opens the overview with "expired" rather
        // than the reader.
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
        // Menu item id 4 is the buy entry; it starts an ACTION_VIEW at the store address for this
        // book.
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
        // Each pair holds the server version and the expected bookStatus for a book at 1.1.x:
        // 1.1.5 is only a patch, so the status is ""; 1.2.0 raises the minor version, so it is
        // "outdated".
        String[][] cases = {{"1.1.5", ""}, {"1.2.0", "outdated"}};
        for (String[] c : cases) {
            // Changes the stub server's record, then onResume refetches, and the wait holds until
            // the adapter shows the new version so the tap acts on fresh data.
            server.server.data().book("bk-1001").put("version", c[0]);
            shelf.onResume();
            AppDriver.waitFor(() -> c[0].equals(BookDownloadTest.book(shelf, "bk-1001").getVersion()), 10000);
            grid(shelf).findViewWithTag("bk-1001").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(shelf).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getStringExtra("bookStatus"));
        }
    }

    @Test
    public void eachBookLandsOnTheTabOfItsMembership() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        // The organization tab shows these two books, in this order, by default.
        assertEquals("Rivers and Coasts;Plants in Spring;", titles(shelf));
        shelf.getTabHostView().setCurrentTabByTag("library");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Numbers at Work;null;", titles(shelf)); // the library shelf ends with its borrow slot
        assertEquals("no empty-shelf text under books", android.view.View.GONE, shelf.findViewById(R.id.txtNoResultFound).getVisibility());
        shelf.getTabHostView().setCurrentTabByTag("portal");
        shadowOf(Looper.getMainLooper()).idle();
        // The portal tab has no books, so titles is empty and the no-results text is shown.
        assertEquals("", titles(shelf));
        assertEquals(android.view.View.VISIBLE, shelf.findViewById(R.id.txtNoResultFound).getVisibility());
    }

    @Test
    public void theLibraryTabsBorrowAndExtendLinksOpenTheBrowser() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        shelf.getTabHostView().setCurrentTabByTag("library");
        // Two children means the one book plus the borrow slot at index 1.
        AppDriver.waitFor(() -> grid(shelf).getChildCount() == 2, 5000);
        grid(shelf).getChildAt(1).findViewById(R.id.txtBorrowBooks).performClick();
        assertEquals("https://library.example/borrow", shadowOf(shelf).getNextStartedActivity().getDataString());
        grid(shelf).findViewWithTag("moreBtn_bk-1002").performClick();
        android.widget.PopupMenu more = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 3 is the extend entry for the library book.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(3));
        assertEquals("https://store.example/extend/9780000010028", shadowOf(shelf).getNextStartedActivity().getDataString());
    }

    @Test
    public void pullingTheShelfDownFetchesItAgain() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        server.server.data().book("bk-1001").put("title", "Rivers and Coasts 2");
        // 200 dp is converted to pixels: at the xhdpi density of the @Config qualifier (2.0) that
        // is 400 px, so the finger goes down at y=1 and lifts at y=401 ten milliseconds later,
        // with no move events in between.
        float pull = 200 * shelf.getResources().getDisplayMetrics().density;
        grid(shelf).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 1, 0));
        grid(shelf).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 1 + pull, 0));
        AppDriver.waitFor(() -> titles(shelf).contains("Rivers and Coasts 2;"), 10000);
        assertTrue(titles(shelf), titles(shelf).contains("Rivers and Coasts 2;"));
    }

    /** What the shelf's xAPI page hands the app (Robolectric's WebView runs no JavaScript) reaches the server's LRS. */
    @Test
    public void aStatementFromTheShelfPageReachesTheLrsOfTheLoginServer() throws Exception {
        // the reader left a reading session, so the shelf opens its xAPI page
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("bookId", 0).edit()
                .putString("xapi_data_id", "{\"bookId\":\"bk-1001\"}").commit();
        // The shelf is built only after the preference is written, so its first load sees the
        // reading session.
        BookshelfActivity shelf = shelf("student1", "pass1234");
        android.webkit.WebView page = (android.webkit.WebView) shelf.findViewById(R.id.webview);
        // Robolectric's shadow returns the object registered as "webViewInterface", and the test
        // calls its updateData with the message the page would post; stringParams carries the
        // statement.
        jsbridge.WebViewJsBridge bridge = (jsbridge.WebViewJsBridge) shadowOf(page).getJavascriptInterface("webViewInterface");
        String statement = "{\"actor\":{\"mbox\":\"mailto:student1@school.example\"},"
                + "\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/experienced\"},\"object\":{\"id\":\"urn:book:bk-1001\"}}";
        bridge.updateData(new org.json.JSONObject().put("actionType", 104).put("dataType", 20).put("stringParams", statement).toString());
        // Polls the stub LRS until a statement arrives, then checks that its object id survived
        // the trip.
        AppDriver.waitFor(() -> !server.server.reading().statements().isEmpty(), 10000);
        assertEquals("urn:book:bk-1001", ((java.util.Map<?, ?>) server.server.reading().statements().get(0).get("object")).get("id"));
    }

    /** Without the host's DownloadManager the download stays in progress until the user cancels it. */
    @Test
    public void aDownloadInProgressIsCancelled() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        grid(shelf).findViewWithTag("downloadBtn_bk-1001").performClick();
        // The status stays at 2 for as long as the download runs, which lets the cancel button
        // appear.
        AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() == 2, 10000);
        grid(shelf).findViewWithTag("cancelBtn_bk-1001").performClick();
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus()); // downloadable again
        assertEquals(android.view.View.VISIBLE, grid(shelf).findViewWithTag("downloadBtn_bk-1001").getVisibility());
    }

    @Test
    public void aSubjectOrPlanLinkKeepsOnlyThePlansBooksOnTheShelf() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ebookreader://open?planId=plan-7&subjectName=Geography"));
        // The deep link activity stores its request in the ServiceLocator under DEEPLINKING_PROXY;
        // the wait ends once it is there, and onResume then applies it.
        org.robolectric.Robolectric.buildActivity(com.tordenex.datascheme.DeeplinkingActivity.class, link).setup();
        AppDriver.waitFor(() -> app.core.ServiceLocator.getInstance().hasModel("DEEPLINKING_PROXY"), 5000);
        shelf.onResume(); // the link brings the shelf to the front
        AppDriver.waitFor(() -> titles(shelf).equals("Rivers and Coasts;"), 10000);
        assertEquals("Rivers and Coasts;", titles(shelf));
        // The plan filter is saved in the "subjectFilter" preferences, which is why it still holds
        // after the relaunch below.
        assertEquals("plan-7", shelf.getSharedPreferences("subjectFilter", 0).getString("planId", ""));

        AppDriver.launch(); // the stored filter holds at the next start
        BookshelfActivity next = (BookshelfActivity) AppDriver.next(15000).get();
        AppDriver.waitFor(() -> {
            next.getTabHostView().setCurrentTabByTag("organization");
            return grid(next) != null && grid(next).getChildCount() > 0;
        }, 15000);
        assertEquals("Rivers and Coasts;", titles(next));
    }

    @Test
    public void aRevokedBookOpensItsOverviewNotTheReader() throws Exception {
        // The server data is changed before login, so the very first fetch already marks the book
        // revoked.
        server.server.data().book("bk-1001").put("revoked", true);
        BookshelfActivity shelf = shelf("student1", "pass1234");
        grid(shelf).findViewWithTag("bk-1001").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(com.tordenex.overview.ActivityOverview.class.getName(), started.getComponent().getClassName());
        assertEquals("revokedBook", started.getStringExtra("bookStatus"));
    }

    @Test
    public void theDownloadNotificationsCancelActionStopsTheDownload() throws Exception {
        BookshelfActivity shelf = shelf("student1", "pass1234");
        org.robolectric.android.controller.ServiceController<com.taldatra.service.DownloadService> service = BookDownloadTest.download(shelf, "bk-1001");
        android.app.NotificationManager nm = (android.app.NotificationManager) shelf.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // Sends the intent behind the first action of the first notification to the same service
        // as start id 2, as a tap on the notification's action would.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() != 2, 5000);
        assertEquals(4, BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus());
        // Only the progress notification has actions, so no notification with actions may remain.
        assertTrue("the progress notification is gone", shadowOf(nm).getAllNotifications().stream().noneMatch(n -> n.actions != null));
    }
}
