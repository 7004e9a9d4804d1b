/*
 * Tests the reader's help tour. OverviewTest.reader opens a book in the reader, the reader
 * mediator opens the assessment page, and a JsBridge action with an attempt id acts as the quiz
 * page jumping back to its lesson. The next activity must then be HelpOverlay. Clicking the start
 * card shows the annotation card, and its next button finishes the tour.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tordenex.main.HelpOverlay;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.ServiceLocator;
import app.reader.ReaderViewMediator;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import app.webbridge.JsBridge;

/** The reader's help tour, shown the first time the reader's menu comes back after a quiz page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class OverlayTest {
    @Rule
    public final TestServer server = new TestServer();

    private static View find(Activity a, int id) {
        // Searches the whole window's decor view, so the tour's cards are found wherever they sit
        // in it.
        return a.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void theHelpTourRunsOnceFromItsStartCardToItsEnd() throws Exception {
        OverviewTest.reader(new BookshelfTest().shelfAt(server, "student1", "pass1234"));
        ((ReaderViewMediator) ServiceLocator.getInstance().getEventStrict("ReaderViewMediator")).openAssessmentUrl();
        // Whatever opening the assessment page starts is skipped.
        AppDriver.next(5000);
        // The attempt id is sent as a JSON string nested inside the stringParams field.
        String lesson = new org.json.JSONObject().put("attemptId", "a1").toString();
        JsBridge.getInstance().performAction(148, new org.json.JSONObject().put("stringParams", lesson).toString()); // the quiz page jumps to its lesson
        Activity tour = AppDriver.next(5000).get();
        assertEquals(HelpOverlay.class, tour.getClass());

        find(tour, R.id.card_start_btn).performClick();
        assertEquals(tour.getString(R.string.READER_HELP_ANNOTATION), ((TextView) find(tour, R.id.card_title)).getText().toString());
        find(tour, R.id.card_nxt_btn).performClick();
        assertTrue(tour.isFinishing());
    }
}
