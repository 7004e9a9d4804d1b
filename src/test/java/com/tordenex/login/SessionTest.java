package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.tordenex.bookshelf.BookshelfActivity;

import org.cambridge.he.spiral.R;
import org.junit.After;
import org.junit.Before;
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
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLogoutFromTheDrawerMakesTheNextStartAskForALogin() throws Exception {
        Activity login = LoginTest.loginScreen(server);
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, "student1", "pass1234");
        BookshelfActivity shelf = (BookshelfActivity) AppDriver.next(15000).get();
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        assertTrue(AppDriver.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0, 15000));
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Logout".equals(shelf.getTabAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        assertTrue(shelf.isFinishing());
        assertTrue(AppDriver.waitFor(() ->
                !((UserProxy) ServiceLocator.getInstance().getModelStrict("USER_PROXY")).getUserData().getLoggedIn(), 15000));

        AppDriver.launch();
        assertEquals(LoginActivity.class, AppDriver.next(15000).get().getClass());
    }

    @Test
    public void aStartAfterALoginOpensTheShelfAndAnExpiredTokenLogsTheUserOut() throws Exception {
        Activity login = LoginTest.loginScreen(server);
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, "student1", "pass1234");
        assertEquals(BookshelfActivity.class, AppDriver.next(15000).get().getClass());

        server.server.data().endSessions("u1001");
        AppDriver.launch();
        assertEquals(BookshelfActivity.class, AppDriver.next(15000).get().getClass());
        assertTrue(AppDriver.waitFor(() ->
                !((UserProxy) ServiceLocator.getInstance().getModelStrict("USER_PROXY")).getUserData().getLoggedIn(), 15000));

        AppDriver.launch();
        assertEquals(LoginActivity.class, AppDriver.next(15000).get().getClass());
    }
}
