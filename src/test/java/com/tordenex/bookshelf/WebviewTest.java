/*
 * Checks WebviewActivity under Robolectric, with HostWebView as the shadow of each WebView;
 * through it the tests read the loaded URL, the POST body, the history and go-back count, and
 * reach the page's clients. Some tests reach the screen through the app, from a drawer item or
 * from the reader's mediator, and then take the started activity with opened. Others build the
 * activity straight from an Intent after AppDriver.reset. Each test then asserts what was loaded
 * or posted, or calls the WebView's callbacks by hand and checks how the screen reacts.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordenex.webview.WebviewActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import app.core.ServiceLocator;
import app.reader.ReaderViewMediator;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.HostWebView;
import app.testing.TestServer;
import app.util2.AppState;

/** The in-app web view, opened from the places that open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class, HostWebView.class, HostWebView.FileChooser.class})
public class WebviewTest {
    // The server the tests sign in against; the assessment address is built from its url.
    @Rule
    public final TestServer server = new TestServer();

    private static WebView page(Activity web) {
        return (WebView) web.findViewById(R.id.browser);
    }

    private static HostWebView host(Activity web) {
        // Shadow.extract gives the HostWebView bound to that WebView, so each call reads the
        // current page's recorded state.
        return (HostWebView) Shadow.extract(page(web));
    }

    /** Opens what the app asked for, which must be the web view. */
    private static Activity opened() throws Exception {
        // Takes the next activity the app started, waiting up to 5 seconds, and fails unless it is
        // the web view screen.
        Activity web = AppDriver.next(5000).get();
        assertEquals(WebviewActivity.class, web.getClass());
        return web;
    }

    /** About, help and the xAPI report open from the drawer with their title and address; a followed link can be gone back from. */
    @Test
    public void drawerPagesShowTheirTitleAndAddressAndGoBackThroughFollowedLinks() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        ListView drawer = (ListView) shelf.findViewById(R.id.left_drawer_revamp);
        Activity web = null;
        // Each key is matched against the shelf's tab adapter item at each drawer position, and
        // that position is clicked.
        for (String key : new String[]{"aboutUs", "Help", "report"}) {
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                if (key.equals(shelf.getTabAdapter().getItem(i))) {
                    drawer.performItemClick(null, i, i);
                }
            }
            // Each screen's title and address must match the title and url extras it was started
            // with; when the loop ends, web holds the last screen opened, the report page.
            web = opened();
            assertEquals(web.getIntent().getStringExtra("title"), ((TextView) web.findViewById(R.id.titleWebview)).getText().toString());
            assertEquals(web.getIntent().getStringExtra("url"), host(web).getLastLoadedUrl());
        }
        // on the report page
        View back = web.findViewById(R.id.back);
        // The back button starts hidden, since the page has no history yet.
        assertEquals(View.GONE, back.getVisibility());
        String link = "https://www.publisher.example/help/more";
        // The link is followed by calling the client as the WebView would, and the history is
        // filled before onPageFinished, so the screen finds something to go back to when the page
        // finishes.
        host(web).getWebViewClient().shouldOverrideUrlLoading(page(web), link);
        host(web).pushEntryToHistory(web.getIntent().getStringExtra("url")); // the host's WebView has loaded both pages
        host(web).pushEntryToHistory(link);
        host(web).getWebViewClient().onPageFinished(page(web), link);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // A tap on back must call the WebView's goBack exactly once.
        assertEquals(1, host(web).getGoBackInvocations());
    }

    /** The reader's assessment page is opened by POSTing the user's token, and offers no way back into it. */
    @Test
    public void anAssessmentPostsTheUsersToken() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        // The reader is reached first; the mediator is then fetched from the service locator and
        // asked to open the assessment.
        OverviewTest.reader(shelf);
        ((ReaderViewMediator) ServiceLocator.getInstance().getEventStrict("ReaderViewMediator")).openAssessmentUrl();
        Activity web = opened();
        assertTrue(host(web).getLastLoadedUrl().startsWith(server.url() + "/server/assessment/bk-1001"));
        // The POST body pairs the signed-in user's token with the subscription id sub-501.
        assertEquals("accessToken=" + AppState.getInstance().getMessage() + "&subscriptionId=sub-501", host(web).getLastPostData());
        // Following a link inside the assessment still leaves back hidden.
        host(web).getWebViewClient().shouldOverrideUrlLoading(page(web), server.url() + "/server/assessment/bk-1001/next");
        assertEquals(View.GONE, web.findViewById(R.id.back).getVisibility());
    }

    /** A token with base64's plus, slash and padding reaches the assessment page form-encoded. */
    @Test
    public void anAssessmentTokenIsPostedFormEncoded() throws Exception {
        AppDriver.reset();
        Activity web = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", server.url() + "/server/assessment/bk-1001")
                .putExtra("assessment", true).putExtra("accessToken", "dG9r+ZW4/Pz8=").putExtra("subscriptionId", "sub-501")).setup().get();
        // The extras give the token directly; form encoding turns its plus, slash and equals into
        // %2B, %2F and %3D, so dG9r+ZW4/Pz8= is posted as dG9r%2BZW4%2FPz8%3D.
        assertEquals("accessToken=dG9r%2BZW4%2FPz8%3D&subscriptionId=sub-501", host(web).getLastPostData());
    }

    /** An HTML5 widget opens as a pop-out: its button hands the page to the browser, and back closes it. */
    @Test
    public void aWidgetPopsOutToTheBrowserAndBackClosesIt() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        OverviewTest.reader(shelf);
        ((ReaderViewMediator) ServiceLocator.getInstance().getEventStrict("ReaderViewMediator")).openHtml5Widget(
                new JSONObject().put("launchUrl", "https://widgets.example/map/index.html").put("title", "Map"));
        Activity web = opened();
        assertEquals("Map", ((TextView) web.findViewById(R.id.titleWebview)).getText().toString());
        // The pop-out button starts an ACTION_VIEW intent for the widget's launch URL.
        web.findViewById(R.id.htmlPopout).performClick();
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("widgets.example/map/index.html"));
        // Back closes the pop-out rather than staying on the page.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /** An office document opens through the online document viewer. */
    @Test
    public void anOfficeDocumentOpensInTheDocumentViewer() throws Exception {
        AppDriver.reset();
        String doc = "https://www.publisher.example/files/guide.pdf";
        Activity web = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", doc)).setup().get();
        // A .pdf address is not loaded directly: it is added unencoded after the document viewer's
        // embedded=true prefix.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + doc, host(web).getLastLoadedUrl());
    }

    /** A page's file input opens the picker, and the picked file goes back to the page. */
    @Test
    public void theFileChooserHandsThePickedFileToThePage() throws Exception {
        AppDriver.reset();
        Activity web = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", "https://support.example/pages/contact-us").putExtra("title", "Support")).setup().get();
        // A holder array lets the callback lambda store the Uri array the page receives.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> page = value -> picked[0] = value;
        // The minimum params: open mode, image types only, and a GET_CONTENT intent to start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // Returning true means the screen takes the callback; the chooser is then expected to be
        // started for a result with request code 100.
        assertTrue(host(web).getWebChromeClient().onShowFileChooser(page(web), page, params));
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Uri file = Uri.parse("content://media/external/images/7");
        // The picked Uri is sent back as the result's data and must reach the page's callback as
        // the first element.
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
    }

    /** Nothing in the app starts the raise-ticket screen; started, it POSTs the user's e-mail, app version and token to the ticket page. */
    @Test
    public void raiseTicketPostsTheUsersDetailsToTheTicketPage() throws Exception {
        // Signing in first gives the ticket screen a user, whose e-mail and token are expected in
        // the POST.
        new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity ticket = Robolectric.buildActivity(com.tordenex.main.RaiseTicketActivity.class).setup().get();
        HostWebView form = (HostWebView) Shadow.extract(ticket.findViewById(R.id.webview));
        // The form loads a fixed ticket page instead of an address from the Intent, which is empty
        // here.
        assertEquals("https://tickets.example/supportportal/feedback.php", form.getLastLoadedUrl());
        assertEquals("email=student1@school.example&appversion=1.0.297.1&accesstoken=" + AppState.getInstance().getMessage(),
                form.getLastPostData());
    }
}
