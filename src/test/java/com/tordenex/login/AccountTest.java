/*
 * Three account flows started from the login screen, using LoginTest's helpers against a stub
 * server. Each test creates and starts its own server, and tearDown stops it after every test.
 * Sign-up fills the form, picks a date in the picker dialog and expects the registration-success
 * screen. Recovery reads the mail the server wrote to its outbox, pulls out the code and uses it
 * on the reset screen. The third copies the stub data to a temporary directory and raises the
 * minimum app version before logging in.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tordenex.bookshelf.BookshelfActivity;

import org.cambridge.he.spiral.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import app.testing.AppDriver;
import app.testing.TestServer;

/** Sign-up, password recovery and the server's refusal of an old app version, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Assigned by each test rather than held as a rule, since the last test builds its server over
     * a different data directory; every test must set it before tearDown calls stop.
     */
    private TestServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signUpRegistersANewUser() throws Exception {
        server = new TestServer().start();
        Activity login = LoginTest.loginScreen(server);
        login.findViewById(R.id.txtSignUp).performClick();
        Activity signUp = AppDriver.next(5000).get();
        assertEquals(SignUpActivity.class, signUp.getClass());

        LoginTest.type(signUp, R.id.edt_username, "Nora");
        LoginTest.type(signUp, R.id.edt_lastname, "Newcomer");
        LoginTest.type(signUp, R.id.edt_email, "nora@school.example");
        LoginTest.type(signUp, R.id.edt_password, "secret77");
        LoginTest.type(signUp, R.id.edt_confirm_password, "secret77");
        // The date field reacts to a touch-up event rather than a click; the picker it opens is
        // then the latest dialog.
        signUp.findViewById(R.id.edt_dob).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May: 17 May 2004.
        picker.updateDate(2004, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen date reaches the field asynchronously, so the test waits for any text to
        // appear.
        assertTrue(AppDriver.waitFor(() -> ((EditText) signUp.findViewById(R.id.edt_dob)).length() > 0, 2000));
        ((CheckBox) signUp.findViewById(R.id.cb_acceptance)).setChecked(true);
        signUp.findViewById(R.id.btn_signup).performClick();

        Activity done = AppDriver.next(15000).get();
        assertEquals(RegistrationSuccessfulActivity.class, done.getClass());
        // The registered address travels to the success screen as an intent extra.
        assertEquals("nora@school.example", done.getIntent().getStringExtra("email"));
    }

    @Test
    public void aRecoveryCodeFromTheEmailSetsTheNewPassword() throws Exception {
        server = new TestServer().start();
        Activity login = LoginTest.loginScreen(server);
        login.findViewById(R.id.txtForgotPassword).performClick();
        Activity forgot = AppDriver.next(5000).get();
        LoginTest.type(forgot, R.id.edtEmailAddress, "student1@school.example");
        forgot.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(EmailSentActivity.class, AppDriver.next(15000).get().getClass());

        String mail;
        // Takes the first file in the server's outbox, which this test expects to be the one
        // recovery mail.
        try (Stream<Path> files = Files.list(server.outbox)) {
            mail = Files.readString(files.findFirst().get());
        }
        // With (?s) the dots also match newlines, so the whole mail is replaced by the non-space
        // run after "recoveryCode=". For a mail containing "recoveryCode=abc123\nThanks", the
        // result is "abc123".
        String code = mail.replaceAll("(?s).*recoveryCode=(\\S+).*", "$1");
        // Opens the reset screen as the mail's link would, with the flag and the extracted code.
        Intent reset = new Intent(login, ForgotPasswordActivity.class)
                .putExtra("resetPassword", true).putExtra("recoveryCode", code);
        Activity resetScreen = Robolectric.buildActivity(ForgotPasswordActivity.class, reset).setup().get();
        LoginTest.type(resetScreen, R.id.edtNewPassword, "fresh-pass9");
        LoginTest.type(resetScreen, R.id.edtConfirmPassword, "fresh-pass9");
        resetScreen.findViewById(R.id.btnSaveNewPassword).performClick();
        Activity again = AppDriver.next(15000).get();
        assertEquals(LoginActivity.class, again.getClass());
        // The fresh login screen needs the server address and the terms flag set again before the
        // new password is tried.
        again.findViewById(R.id.altServiceURLSetting).performClick();
        LoginTest.type(again, R.id.edt_server_add, server.url());
        LoginTest.acceptTermsBefore(again);
        LoginTest.submit(again, "student1", "fresh-pass9");
        assertEquals(BookshelfActivity.class, AppDriver.next(15000).get().getClass());
    }

    @Test
    public void anAppVersionTheServerNoLongerTakesGetsTheUpgradePrompt() throws Exception {
        Path data = Files.createTempDirectory("data");
        try (Stream<Path> all = Files.walk(Paths.get("stubs/server/data"))) {
            // Natural path order puts each directory before its contents, so every target
            // directory exists before files are copied into it.
            for (Path p : (Iterable<Path>) all.sorted(Comparator.naturalOrder())::iterator) {
                // The relative path is resolved as a string, so the temporary copy keeps the stub
                // tree's layout.
                Path to = data.resolve(Paths.get("stubs/server/data").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        Path config = data.resolve("server.json");
        // Rewrites the minAppVersion value to "99.0", whatever spacing follows the colon.
        Files.writeString(config, Files.readString(config).replaceAll("\"minAppVersion\": *\"[^\"]*\"", "\"minAppVersion\": \"99.0\""));
        server = new TestServer(data).start();

        Activity login = LoginTest.loginScreen(server);
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, "student1", "pass1234");

        // ProgressDialog is an AlertDialog too, so the test waits until the latest alert is no
        // longer the login progress.
        assertTrue(AppDriver.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        // The upgrade prompt cannot be dismissed, which leaves the user at it.
        assertFalse(shadowOf(upgrade).isCancelable());
    }
}
