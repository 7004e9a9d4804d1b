/*
 * Tests that deep links, sent to DeeplinkingActivity as ACTION_VIEW intents, reach the expected
 * screen with the expected extras, or are refused. A fresh TestServer backs each test. Most tests
 * first sign a user in with BookshelfTest.shelfAt, then call open and read the screens the app
 * starts, in order, through AppDriver.next. The parser test reads the parsed fields from the
 * SsoLoginPresenter the app registers in ServiceLocator under DEEPLINKING_PROXY. The one-time-code
 * tests first get a code from the server's /sso/code endpoint. Several tests call AppDriver.reset
 * so that no earlier sign-in carries over.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.LoginTest;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import app.core.ServiceLocator;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import sso.SsoLoginPresenter;

/** Deep links, handed to the app as a browser does, each routed to its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class DeeplinkTest {
    // A new server for each test; its url, data and outbox feed the helpers below.
    @Rule
    public final TestServer server = new TestServer();

    /** Opens the link in the app, as the browser does. */
    static Activity open(String link) {
        // A null link gives an intent with no data, which the empty-link case of the parser test
        // depends on.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        // setup runs create, start and resume, so the splash handles the intent as it would on a
        // real launch. The result is the splash itself, not the screen the link leads to.
        return Robolectric.buildActivity(DeeplinkingActivity.class, intent).setup().get();
    }

    /** With student1 signed in, opens the link and returns the screen it leads to past the shelf. */
    private Activity route(String link) throws Exception {
        // The sign-in and open shelf come first, so the link is handled for a signed-in student1.
        new BookshelfTest().shelfAt(server, "student1", "pass1234");
        open(link);
        // Waits up to ten seconds for the first activity the link starts.
        Activity shelf = AppDriver.next(10000).get();
        // the open shelf may pass the link on before the new shelf is drawn: the newest start comes first
        return shelf instanceof BookshelfActivity ? AppDriver.next(10000).get() : shelf;
    }

    /** A one-time code the portal that writes links gets from the server for a user (and a page). */
    private String code(String userId, String page) throws Exception {
        // code asks the server directly, not through the app, for a code bound to userId.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/sso/code").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // A new server-side session for userId supplies the accessToken, so the code belongs to
        // that user whoever is signed in on the app.
        c.setRequestProperty("accessToken", server.server.data().newSession(userId).token);
        // The page goes as the raw UTF-8 body. Callers pass a JSON object of book and spine, or
        // "{}" when the link itself names the screen.
        c.getOutputStream().write(page.getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request; the code is the oneTimePassCode field of the
        // JSON reply.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("oneTimePassCode");
    }

    /** Opens the link and returns what the app's parser read from it. */
    private static JSONObject parsed(String link) throws Exception {
        // Keeps the presenter from any earlier link, so the wait below passes only once this link
        // has registered a new one.
        Object before = proxy();
        open(link);
        AppDriver.waitFor(() -> proxy() != null && proxy() != before, 10000);
        // The waitFor result is not checked; whatever proxy() returns after the wait is cast and
        // read.
        return ((SsoLoginPresenter) proxy()).getSession().getJson();
    }

    // hasModel is checked first, so before any link is handled this returns null instead of
    // calling getModelStrict on an absent key.
    private static Object proxy() {
        return ServiceLocator.getInstance().hasModel("DEEPLINKING_PROXY") ? ServiceLocator.getInstance().getModelStrict("DEEPLINKING_PROXY") : null;
    }

    @Test
    public void theParserReadsTheFragmentAndQueryFormsAndRefusesAnEmptyLink() throws Exception {
        AppDriver.reset();
        // Fragment form: the first segment after '#' is screenName and the rest pair up as
        // key/value. Here book, then bookId=bk-1001 and spine=ch2, and the trailing pos has no
        // partner.
        JSONObject fragment = parsed("ebookreader://open?#book/bookId/bk-1001/spine/ch2/pos");
        assertEquals("book", fragment.getString("screenName"));
        assertEquals("bk-1001", fragment.getString("bookId"));
        assertEquals("ch2", fragment.getString("spine"));
        assertTrue("a key without a value is dropped", !fragment.has("pos"));

        // Query form: each parameter becomes a field of the same name, and an isbn link is given
        // screenName "book".
        JSONObject query = parsed("ebookreader://open?isbn=9780000010011&position=p7");
        assertEquals("book", query.getString("screenName"));
        assertEquals("9780000010011", query.getString("isbn"));
        assertEquals("p7", query.getString("position"));
        // A recoveryCode link maps to "regenerate" and a planId link to "bookshelf", with no
        // fragment needed.
        assertEquals("regenerate", parsed("ebookreader://open?recoveryCode=K7").getString("screenName"));
        assertEquals("bookshelf", parsed("ebookreader://open?planId=plan-7").getString("screenName"));

        // With no link at all, the splash itself must show the invalid-operation message within
        // five seconds.
        Activity empty = open(null);
        String message = empty.getString(R.string.DEEPLINKING_INVALID_OPERATION_MSG);
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(empty, message), 5000));
    }

    @Test
    public void anOverviewLinkOpensTheBooksOverview() throws Exception {
        Activity overview = route("ebookreader://open?#overview/bookId/bk-1001");
        assertEquals(ActivityOverview.class, overview.getClass());
        // The link's bookId reaches the overview as its "key" extra.
        assertEquals("bk-1001", overview.getIntent().getStringExtra("key"));
    }

    /** The link's id is a one-time code the server turns into the book and page. */
    @Test
    public void aPageLinkOpensTheReaderAtItsPage() throws Exception {
        // The code is issued for u1001, and its body carries the page the reader should open at.
        String id = code("u1001", "{\"book\":\"bk-1001\",\"spine\":\"ch2\"}");
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        // The book is downloaded first, and the test waits until its status reads 1.
        BookDownloadTest.download(shelf, "bk-1001");
        AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() == 1, 15000);
        open("ebookreader://open?#book/id/" + id);
        // The first activity started is skipped; the reader is expected second.
        AppDriver.next(10000);
        Activity reader = AppDriver.next(10000).get();
        assertEquals(ReaderActivity.class, reader.getClass());
        assertEquals("bk-1001", reader.getIntent().getStringExtra("key"));
        // The spine from the code's page arrives as the reader's idref extra.
        assertEquals("ch2", reader.getIntent().getStringExtra("idref"));
    }

    @Test
    public void aMyGroupsLinkOpensTheGroupsOfItsBook() throws Exception {
        Activity groups = route("ebookreader://open?#myGroupsActivity/bookId/bk-1001/groupId/g-2001");
        assertEquals(MyGroupsActivity.class, groups.getClass());
        // The groupId from the link's fragment is passed through unchanged.
        assertEquals("g-2001", groups.getIntent().getStringExtra("groupId"));
    }

    /** An invite for a book the user holds leads to the group; for one they don't, to redeeming it. */
    @Test
    public void anInviteLeadsToTheGroupOrToRedeemingItsBook() throws Exception {
        // For student1 the invite code resolves to group g-2001.
        Activity groups = route("ebookreader://open?#invite/invite/COASTS-2001");
        assertEquals(MyGroupsActivity.class, groups.getClass());
        assertEquals("g-2001", groups.getIntent().getStringExtra("groupId"));
    }

    @Test
    public void anInviteForABookNotHeldOpensTheRedeemScreen() throws Exception {
        // The same invite, for reader1, must lead to the overview in redeem mode rather than to
        // the group.
        new BookshelfTest().shelfAt(server, "reader1", "read1234");
        open("ebookreader://open?#invite/invite/COASTS-2001");
        AppDriver.next(10000);
        Activity redeem = AppDriver.next(10000).get();
        assertEquals(ActivityOverview.class, redeem.getClass());
        assertTrue(redeem.getIntent().getBooleanExtra("isRedeemScreen", false));
    }

    @Test
    public void aResetLinkOpensThePasswordScreenWithTheCodeFromTheEmail() throws Exception {
        AppDriver.reset();
        Activity login = LoginTest.loginScreen(server);
        login.findViewById(R.id.txtForgotPassword).performClick();
        Activity forgot = AppDriver.next(5000).get();
        LoginTest.type(forgot, R.id.edtEmailAddress, "student1@school.example");
        forgot.findViewById(R.id.btnForgotPassword).performClick();
        // Waits for whatever the forgot-password submit starts; the mail itself is then read from
        // the server's outbox.
        AppDriver.next(15000);
        String mail;
        try (Stream<Path> files = Files.list(server.outbox)) {
            // Takes the first file listed, so the outbox is expected to hold only this mail.
            mail = Files.readString(files.findFirst().get());
        }
        // (?s) lets .* span lines, and the greedy leading .* makes the capture the non-space run
        // after the last recoveryCode=. For example, "...?recoveryCode=K7 Thanks" gives "K7".
        String code = mail.replaceAll("(?s).*recoveryCode=(\\S+).*", "$1");

        // The captured code goes back in query form, the same form the parser test maps to
        // "regenerate".
        open("ebookreader://open?recoveryCode=" + code);
        Activity reset = AppDriver.next(10000).get();
        assertEquals(ForgotPasswordActivity.class, reset.getClass());
        assertEquals(code, reset.getIntent().getStringExtra("recoveryCode"));
        LoginTest.type(reset, R.id.edtNewPassword, "fresh-pass9");
        LoginTest.type(reset, R.id.edtConfirmPassword, "fresh-pass9");
        reset.findViewById(R.id.btnSaveNewPassword).performClick();
        // Saving the new password must lead back to the login screen.
        assertEquals(LoginActivity.class, AppDriver.next(15000).get().getClass());
    }

    @Test
    public void anActivationLinkOpensTheLoginScreenAsActivated() throws Exception {
        AppDriver.reset();
        // An activation link needs no signed-in user.
        open("ebookreader://open?activateSuccess=true");
        Activity login = AppDriver.next(10000).get();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.getIntent().getBooleanExtra("isFromDeeplinking", false));
        android.widget.TextView info = (android.widget.TextView) login.findViewById(R.id.acctActivateInfoText);
        // Both the info panel and its text show that the login was reached from an activation
        // link.
        assertEquals(android.view.View.VISIBLE, ((android.view.View) login.findViewById(R.id.accountActivateInfo)).getVisibility());
        assertEquals(login.getString(R.string.ACCOUNT_ACTIVATE_INFO), info.getText().toString());
    }

    /** Left within the splash's two seconds, the link is not acted on. */
    @Test
    public void aSplashLeftBeforeItsDelayOpensNothing() throws Exception {
        AppDriver.reset();
        // The splash is taken through pause, stop and destroy straight after setup, within its
        // delay.
        Robolectric.buildActivity(DeeplinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ebookreader://open?activateSuccess=true")))
                .setup().pause().stop().destroy();
        // AppDriver.next yields null when nothing starts within the wait.
        assertEquals(null, AppDriver.next(10000));
    }

    /** The link waits through the login; signed in as someone else, the shelf asks whether to go on. */
    @Test
    public void aLinkForAnotherUserGetsTheMismatchDialog() throws Exception {
        AppDriver.reset();
        // The link names u1002 while nobody is signed in, so the app must ask for a login first
        // and keep the link.
        open("ebookreader://open?#overview/bookId/bk-1001/user/u1002");
        Activity login = AppDriver.next(10000).get();
        assertEquals(LoginActivity.class, login.getClass());
        // Opens the server-address field so the login goes to the test server.
        login.findViewById(R.id.altServiceURLSetting).performClick();
        LoginTest.type(login, R.id.edt_server_add, server.url());
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, "student1", "pass1234");
        // After the login the shelf opens, and the kept link raises its dialog there.
        assertEquals(BookshelfActivity.class, AppDriver.next(15000).get().getClass());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text is the login_differnt_user string with its userName placeholder
        // replaced by the signed-in user's display name.
        assertEquals(login.getString(R.string.login_differnt_user).replace("userName", "Sam Student"), shadowOf(dialog).getMessage().toString());
    }

    /** A signed-out user's link with a one-time code signs that user in by SSO, opens their shelf and goes on to the link's screen. */
    @Test
    public void aLinkWithAOneTimeCodeSignsItsUserIn() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        android.widget.ListView drawer = (android.widget.ListView) shelf.findViewById(R.id.left_drawer_revamp);
        // Finds the Logout entry by the tab adapter's item text and clicks the drawer row at the
        // same index, so the two lists must share positions.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Logout".equals(shelf.getTabAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        // Continues only once the user proxy reports the session as signed out.
        assertTrue(AppDriver.waitFor(() -> !user().getUserData().getLoggedIn(), 15000));
        // A condition that never holds turns waitFor into a plain one-second pause.
        AppDriver.waitFor(() -> false, 1000);
        shadowOf(shelf.getApplication()).clearNextStartedActivities(); // the login screen the logout opened

        // The code for u1002 carries an empty page; the screen comes from the link's own fragment.
        open("ebookreader://open?#overview/bookId/bk-1001/user/u1002/oneTimePassCode/" + code("u1002", "{}"));
        assertEquals(BookshelfActivity.class, AppDriver.next(15000).get().getClass());
        // The shelf that opens must belong to the user the code was issued for.
        assertEquals("u1002", user().getUserData().getUserId());
        Activity overview = AppDriver.next(15000).get(); // and the link goes on to its screen
        assertEquals(ActivityOverview.class, overview.getClass());
        assertEquals("bk-1001", overview.getIntent().getStringExtra("key"));
    }

    /** A signed-in user's link with another user's one-time code: that user is signed in by SSO, their shelf opens and the link goes on to its screen. */
    @Test
    public void aLinkWithAnotherUsersCodeSwitchesToThatUser() throws Exception {
        Activity login = LoginTest.loginScreen(server);
        LoginTest.acceptTermsBefore(login);
        LoginTest.submit(login, "student1", "pass1234");
        // Closing the shelf leaves student1 signed in with no shelf open when the link arrives.
        AppDriver.next(15000).pause().stop().destroy(); // student1 leaves the shelf, still signed in
        shadowOf(login.getApplication()).clearNextStartedActivities(); // the shelf's onboarding
        open("ebookreader://open?#overview/bookId/bk-1001/user/u1002/oneTimePassCode/" + code("u1002", "{}"));
        assertEquals(BookshelfActivity.class, AppDriver.next(15000).get().getClass());
        Activity overview = AppDriver.next(15000).get();
        assertEquals(ActivityOverview.class, overview.getClass());
        assertEquals("bk-1001", overview.getIntent().getStringExtra("key"));
        // A login screen within three seconds would mean the status refresh after the switch
        // signed the new user out.
        assertEquals("no login screen after the status refresh the switch started", null, AppDriver.next(3000));
        assertEquals("u1002", user().getUserData().getUserId());
        assertTrue(user().getUserData().getLoggedIn());
    }

    // The user model registered under USER_PROXY, read fresh on each call.
    private static app.book.data.UserProxy user() {
        return (app.book.data.UserProxy) ServiceLocator.getInstance().getModelStrict("USER_PROXY");
    }
}
