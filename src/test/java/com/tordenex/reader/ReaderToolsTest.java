/*
 * Robolectric tests for the reader's own tools, each starting from a book the test server serves
 * that is downloaded and already open. setUp logs in as a student, goes from the shelf through the
 * overview into the reader, and waits for the page's bridge, leaving the reader activity and its
 * WebView in fields for the test. Tests act for web/reader.html by calling the bridge with
 * numbered actionType/dataType messages, by asking the WebViewClient for URLs, or by picking menu
 * items. They then check the JavaScript the app evaluates back into the page, the activities it
 * starts, or what the server has stored.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfTest;
import com.tordenex.bookshelf.OverviewTest;
import com.tordenex.webview.WebviewActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import app.webservice.WebServiceClient;
import jsbridge.ReaderJsBridge;

/** The reader's own tools on a downloaded book: glossary, text-to-speech, assessments, the API relay and xAPI. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class ReaderToolsTest {
    // The server the shelf logs in to; the tests also query it directly, through url() and its
    // reading() store, to see what the app sent.
    @Rule
    public final TestServer server = new TestServer();
    private Activity reader;
    private WebView page;

    // Runs before each test, so every test begins in a freshly opened reader on bk-1001 with its
    // JavaScript interface registered.
    @Before
    public void setUp() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        reader = OverviewTest.reader(shelf);
        page = (WebView) reader.findViewById(R.id.webView);
        // The wait allows up to 10000 ms because the reader registers the interface only after it
        // has opened the book.
        AppDriver.waitFor(() -> shadowOf(page).getJavascriptInterface("webViewInterface") != null, 10000);
    }

    // The bridge is looked up from the WebView on each call instead of being cached in a field.
    private ReaderJsBridge bridge() {
        return (ReaderJsBridge) shadowOf(page).getJavascriptInterface("webViewInterface");
    }

    /** Waits until the app has told the page about the event. */
    private boolean pageTold(String event) throws Exception {
        // String.valueOf turns a null last script into "null", so the check keeps polling instead
        // of throwing. The quotes match the event as the app writes it, e.g. "'launchSection'"
        // inside notifyJSObservers('launchSection', ...).
        return AppDriver.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("'" + event + "'"), 5000);
    }

    // Returns whether the view consumed an ACTION_DOWN. The glossary index uses this to show which
    // letters react to a touch.
    private static boolean touch(View v) {
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The glossary lists the book's glossary.json terms under their letters; the A-Z index jumps only to letters with terms. */
    @Test
    public void theGlossaryListsTheBooksTermsByLetter() throws Exception {
        shadowOf(reader).clickMenuItem(R.id.item_glossary);
        Activity glossary = AppDriver.next(5000).get();
        assertEquals(GlossaryActivity.class, glossary.getClass());
        ListView list = (ListView) glossary.findViewById(R.id.item_glossary);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(((JSONObject) list.getAdapter().getItem(i)).optString("term")).append(',');
        }
        assertTrue(shown.toString(), shown.toString().contains("Estuary,") && shown.toString().contains("Floodplain,")
                && shown.toString().contains("Meander,"));
        LinearLayout index = (LinearLayout) glossary.findViewById(R.id.sideIndex);
        // The side index holds 27 child views, the count this test fixes.
        assertEquals(27, index.getChildCount());
        // Entries run from A at index 0, so 'M' - 'A' = 12 picks M's entry.
        TextView m = (TextView) index.getChildAt('M' - 'A');
        TextView a = (TextView) index.getChildAt(0);
        // M has a term (Meander), so it takes the base colour, while A, which this test expects to
        // have no terms, is light grey.
        assertEquals(glossary.getColor(R.color.base_color), m.getCurrentTextColor());
        assertEquals(glossary.getColor(R.color.light_grey), a.getCurrentTextColor());
        // Only a letter with terms consumes the touch; A's entry ignores it.
        assertTrue(touch(m));
        assertFalse(touch(a));
    }

    /** Text-to-speech: no network gives its message; the first use asks first, then the player starts, its buttons reach the page and the page's stop and end reset and hide it. */
    @Test
    public void textToSpeechAsksOnFirstUseThenItsPlayerDrivesThePage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved here so it can be put back once the offline case has been
        // checked.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(reader).clickMenuItem(R.id.item_tts);
        assertTrue(AppDriver.waitFor(() -> BookshelfTest.shows(reader, reader.getString(R.string.READER_TTS_NO_INTERNET_MSG)), 3000));
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, a first use shows a confirmation dialog instead of starting the
        // player.
        shadowOf(reader).clickMenuItem(R.id.item_tts);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog hands its click on through the main looper
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ttsPlayer).getVisibility());
        // The player starts out playing, so the first click sends pause and the second sends play.
        reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("'ttsaudiopause'"));
        reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("'ttsaudioplay'"));
        reader.findViewById(R.id.imgBtnTTSinfo).performClick();
        bridge().performAction(new JSONObject().put("actionType", 134).put("stringParams", "{}").toString()); // the page stops reading: play shows again
        // After the page's stop message (134), the button is back in its play state, so one click
        // sends play again.
        reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("'ttsaudioplay'"));
        reader.findViewById(R.id.imgBtnTTSCancel).performClick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("'ttsaudioclose'"));
        bridge().performAction(new JSONObject().put("actionType", 143).put("stringParams", "{}").toString()); // the page has stopped: the player goes
        assertTrue(AppDriver.waitFor(() -> reader.findViewById(R.id.ttsPlayer).getVisibility() == View.GONE, 3000));
        // The reference to the latest dialog before the third use lets the test check that no new
        // confirmation was created.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(reader).clickMenuItem(R.id.item_tts); // asked once only
        assertEquals(before, ShadowAlertDialog.getLatestDialog());
    }

    /** The page's ajax calls go through the app to the server: a POST saves, the quiz service path reaches the quiz attempts. */
    @Test
    public void thePagesAjaxCallsAreRelayedToTheServer() throws Exception {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The JSON to save is URL-encoded into the path after "savePOST:". The following read of
        // /ajax/user/data returns it, which shows the relay stored it on the server.
        String save = "http://127.0.0.1:9543/ajax/user/savePOST:" + java.net.URLEncoder.encode("{\"lastQuiz\":\"quiz-2\"}", "UTF-8");
        String saved = new String(client.shouldInterceptRequest(page, save).getData().readAllBytes(), "UTF-8");
        assertEquals("quiz-2", new JSONObject(saved).getString("lastQuiz"));
        String data = new String(client.shouldInterceptRequest(page, "http://127.0.0.1:9543/ajax/user/data").getData().readAllBytes(), "UTF-8");
        assertEquals("quiz-2", new JSONObject(data).getString("lastQuiz"));
        String quiz = new String(client.shouldInterceptRequest(page, "http://127.0.0.1:9543/ajax/QuizService/attempts/bk-1001").getData().readAllBytes(), "UTF-8");
        // The fresh server holds no quiz attempts for bk-1001 yet.
        assertEquals(0, new JSONObject(quiz).getJSONArray("attempts").length());
    }

    /** A statement and a quiz attempt the page records reach the LRS and the quiz service; the results page then lists the attempt. */
    @Test
    public void statementsAndQuizAttemptsReachTheServerAndTheResultsPage() throws Exception {
        String statement = "{\"actor\":{\"name\":\"Sam Student\"},\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/experienced\"},"
                + "\"object\":{\"id\":\"bk-1001/spine-2\"}}";
        // dataType 20 carries an xAPI statement, which the app forwards to the server's LRS store
        // asynchronously.
        bridge().updateData(new JSONObject().put("actionType", 104).put("dataType", 20).put("stringParams", statement).toString());
        // The wait's result is not checked here; the assertion on the next line decides the
        // outcome.
        AppDriver.waitFor(() -> server.server.reading().statements().stream().anyMatch(s -> String.valueOf(s).contains("bk-1001/spine-2")), 10000);
        assertTrue(server.server.reading().statements().stream().anyMatch(s -> String.valueOf(s).contains("bk-1001/spine-2")));

        String attempt = "{\"bookId\":\"bk-1001\",\"quizId\":\"quiz-2\",\"score\":3,\"maxScore\":4}";
        // dataType 21 carries a quiz attempt. The next wait polls the server's attempts endpoint
        // until quiz-2 appears.
        bridge().updateData(new JSONObject().put("actionType", 104).put("dataType", 21).put("stringParams", attempt).toString());
        WebServiceClient ws = new WebServiceClient();
        AppDriver.waitFor(() -> ws.get(server.url() + "/server/quiz/attempts/bk-1001").contains("quiz-2"), 10000);

        // The results menu item opens WebviewActivity with the assessment flag, a URL under the
        // server's assessment path for the book, and the credentials sent to it.
        shadowOf(reader).clickMenuItem(R.id.item_personal_assessment_results);
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("assessment", false));
        String url = open.getStringExtra("url");
        assertTrue(url, url.startsWith(server.url() + "/server/assessment/bk-1001"));
        // the page the web view's form POST gets
        String html = ws.post(url, "accessToken=" + open.getStringExtra("accessToken") + "&subscriptionId="
                + open.getStringExtra("subscriptionId"), "application/x-www-form-urlencoded");
        // "3 / 4" is the score and maximum from the attempt recorded above.
        assertTrue(html, html.contains("quiz-2: 3 / 4"));
    }

    /** A quiz scored below full marks puts its section in the study plan the server computes; the plan lists it and a pick opens it. */
    @Test
    public void theStudyPlanListsTheSectionOfAMissedQuiz() throws Exception {
        // A score of 1 out of 4 is below full marks, which is what puts the quiz's section into
        // the plan.
        String attempt = "{\"bookId\":\"bk-1001\",\"quizId\":\"quiz-2\",\"score\":1,\"maxScore\":4}";
        bridge().updateData(new JSONObject().put("actionType", 104).put("dataType", 21).put("stringParams", attempt).toString());
        WebServiceClient ws = new WebServiceClient();
        AppDriver.waitFor(() -> ws.get(server.url() + "/server/quiz/attempts/bk-1001").contains("quiz-2"), 10000);
        // The menu item is built by hand with the generate id and title and passed straight to the
        // reader's options handler.
        RoboMenuItem generate = new RoboMenuItem(R.id.item_generate_assessment);
        generate.setTitle(reader.getString(R.string.generate_personal_assessment));
        reader.onOptionsItemSelected(generate);
        // Waits until the plan stored locally for bk-1001 mentions quiz-2.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(app.storage.BookDatabaseHelper.getInstance().getPspData("bk-1001")).contains("quiz-2"), 10000));
        app.reader.ReaderViewMediator mediator = (app.reader.ReaderViewMediator)
                app.core.ServiceLocator.getInstance().getEventStrict("ReaderViewMediator");
        mediator.reportPspState(); // as the assessment page's bridge reports it (JsBridge 151)
        assertTrue(pageTold("renderPSPRemediations"));

        shadowOf(reader).clickMenuItem(R.id.item_psp);
        Activity psp = AppDriver.next(5000).get();
        assertEquals(PSPActivity.class, psp.getClass());
        ExpandableListView list = (ExpandableListView) psp.findViewById(R.id.list_contents);
        // A single missed quiz gives exactly one group.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Meanders and Floodplains", ((TextView) row.findViewById(R.id.txt_content)).getText().toString());
        // With group 0 expanded, its header sits at flat position 0 and its first child at 1, so
        // this clicks the section row.
        list.performItemClick(row, 1, 0);
        // Picking a section closes the plan and has the reader send launchSection to the page with
        // the section's spine id, spine-2.
        assertTrue(psp.isFinishing());
        assertTrue(pageTold("launchSection"));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("spine-2"));
    }
}
