/*
 * Checks what happens to the session after a login. shelf() logs student1 in with the terms
 * already accepted and returns the bookshelf. The tests log out through the drawer or the user
 * menu, or make the server drop the session. Each then checks that UserProxy's logged-in flag
 * clears and, where the app is relaunched, that it lands on the login screen.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordenex.bookshelf.BookshelfActivity;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.data.UserProxy;
import app.core.ServiceLocator;
import app.testing.AppDriver;
import app.testing.TestServer;

/** What a start finds after a login, and the forced logout when the server says the token expired. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server,
     * which the last test reaches into to end sessions.
     */
    @Rule
    public final TestServer server = new TestServer();

    /** student1 logged in from the login screen: the shelf. */
    private BookshelfActivity shelf() throws Exception {
        Activity login = LoginTest.loginScreen(server);
        // Storing the terms flag first makes the next activity the shelf itself, not the terms
        // screen.
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, "student1", "pass1234");
        return (BookshelfActivity) AppDriver.next(15000).get();
    }

    @Test
    public void aLogoutFromTheDrawerMakesTheNextStartAskForALogin() throws Exception {
        BookshelfActivity shelf = shelf();
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        // The drawer's adapter is filled after the shelf opens, so its rows are awaited before the
        // search.
        assertTrue(AppDriver.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0, 15000));
        // Titles are read from the tab adapter, and every row titled "Logout" is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Logout".equals(shelf.getTabAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        assertTrue(shelf.isFinishing());
        // The logged-in flag lives in the UserProxy model registered with ServiceLocator, and it
        // clears asynchronously.
        assertTrue(AppDriver.waitFor(() ->
                !((UserProxy) ServiceLocator.getInstance().getModelStrict("USER_PROXY")).getUserData().getLoggedIn(), 15000));

        // With the flag cleared, a fresh launch reaches the login screen.
        AppDriver.launch();
        assertEquals(LoginActivity.class, AppDriver.next(15000).get().getClass());
    }

    /** The action bar's user menu shows the user's picture from the server, name and e-mail; its logout ends the session. */
    @Test
    public void theUserMenuShowsTheUserWithTheirPictureAndLogsOut() throws Exception {
        BookshelfActivity shelf = shelf();
        // The user menu item appears only after the shelf has built its menu.
        assertTrue(AppDriver.waitFor(() -> shelf.findViewById(R.id.userMenu) != null, 10000));
        shadowOf(shelf).clickMenuItem(R.id.userMenu);
        PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Row 0 holds the name and picture, row 1 the e-mail and row 2 the logout.
        ViewGroup rows = (ViewGroup) menu.getContentView().findViewById(R.id.tracks);
        assertEquals("Sam Student", ((TextView) rows.getChildAt(0).findViewById(R.id.annotation_name)).getText().toString());
        assertEquals("student1@school.example", ((TextView) rows.getChildAt(1).findViewById(R.id.annotation_name)).getText().toString());
        ImageView picture = (ImageView) rows.getChildAt(0).findViewById(R.id.annotation_icon);
        // The picture arrives from the server after the menu shows, so the test waits for a bitmap
        // to be drawn.
        assertTrue("no picture", AppDriver.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable, 15000));

        rows.getChildAt(2).performClick();
        assertTrue(shelf.isFinishing());
        assertTrue(AppDriver.waitFor(() ->
                !((UserProxy) ServiceLocator.getInstance().getModelStrict("USER_PROXY")).getUserData().getLoggedIn(), 15000));
    }

    @Test
    public void aStartAfterALoginOpensTheShelfAndAnExpiredTokenLogsTheUserOut() throws Exception {
        shelf();

        // Ends the server's stored sessions for "u1001", so the token the app kept is refused on
        // its next request.
        server.server.data().endSessions("u1001");
        AppDriver.launch();
        // The launch still opens the shelf from the saved login; only the server's reply then logs
        // the user out.
        assertEquals(BookshelfActivity.class, AppDriver.next(15000).get().getClass());
        assertTrue(AppDriver.waitFor(() ->
                !((UserProxy) ServiceLocator.getInstance().getModelStrict("USER_PROXY")).getUserData().getLoggedIn(), 15000));

        // After that forced logout, the next launch asks for a login.
        AppDriver.launch();
        assertEquals(LoginActivity.class, AppDriver.next(15000).get().getClass());
    }
}
