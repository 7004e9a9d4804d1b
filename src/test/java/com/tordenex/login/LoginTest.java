/*
 * Login screen tests plus static helpers that the other test classes reuse. loginScreen launches
 * the app, expects LoginActivity and types the stub server's address. acceptTermsBefore stores the
 * accepted-terms flag so that submit goes straight on without the terms screen. The tests cover
 * first login through the terms screen, a wrong password, an empty field and two back presses.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.tordenex.bookshelf.BookshelfActivity;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.testing.AppDriver;
import app.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server; the
     * static helpers take a server as an argument instead.
     */
    @Rule
    public final TestServer server = new TestServer();

    /** The login screen the app reaches from its launcher, with the stub server's address typed in. */
    public static Activity loginScreen(TestServer server) throws Exception {
        // With no saved session, the first activity the launch reaches must be the login screen.
        AppDriver.launch();
        Activity login = AppDriver.next(15000).get();
        assertEquals(LoginActivity.class, login.getClass());
        // The click shows the server address field that the next line fills.
        login.findViewById(R.id.altServiceURLSetting).performClick();
        type(login, R.id.edt_server_add, server.url());
        return login;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void submit(Activity login, String user, String password) {
        type(login, R.id.edt_username, user);
        type(login, R.id.edt_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    public static void acceptTermsBefore(Activity login) {
        // Mode 0 is a private preference file. commit writes synchronously, so the flag is already
        // stored when submit runs.
        login.getSharedPreferences("TermsOfService", 0).edit().putBoolean("TermsOfService", true).commit();
    }

    @Test
    public void aNewUserAcceptsTheTermsAndLogsInToTheBookshelf() throws Exception {
        Activity login = loginScreen(server);
        submit(login, "student1", "pass1234");

        // Without the stored flag, a login first opens the terms screen.
        Activity terms = AppDriver.next(5000).get();
        assertEquals(TermsOfUseActivity.class, terms.getClass());
        terms.findViewById(R.id.btn_accept_terms).performClick();
        // Robolectric does not deliver activity results by itself, so the terms screen's result
        // code is handed back to the login screen with the intent it started for a result.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(terms).getResultCode(), null);

        // Only once the result arrives does login go on to the shelf.
        ActivityController<? extends Activity> next = AppDriver.next(15000);
        assertNotNull("login opened nothing", next);
        assertEquals(BookshelfActivity.class, next.get().getClass());
    }

    @Test
    public void aWrongPasswordGetsTheAppsMessage() throws Exception {
        Activity login = loginScreen(server);
        acceptTermsBefore(login);
        submit(login, "student1", "wrong-password");

        // ProgressDialog is an AlertDialog too, so the test waits until the latest alert is no
        // longer the login progress.
        assertTrue(AppDriver.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD),
                shadowOf(alert).getMessage().toString());
        // A refused login opens no further activity.
        assertEquals(null, shadowOf(login.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        Activity login = loginScreen(server);
        acceptTermsBefore(login);
        submit(login, "student1", "");

        // The refusal is a toast, shown without waiting on the server.
        assertTrue(AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(login.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPressedTwiceLeavesTheLoginScreenWithoutACrash() throws Exception {
        Activity login = loginScreen(server);
        // Two back presses in a row must finish the login screen.
        login.onBackPressed();
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
