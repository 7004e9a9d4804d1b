/*
 * Tests in-book search from the reader's menu. setUp opens the reader on the student's shelf.
 * search starts the search screen, types the term, clicks the tab whose label equals the scope and
 * waits for the results adapter; hits counts the rows under group 0. Tests check hit counts for
 * each scope and the empty message. Tapping a hit finishes the search screen, and its result is
 * passed to the reader, which evaluates a moveToSearchNative or moveToAnnotationNative call on its
 * WebView.
 */
package com.tordenex.reader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfTest;
import com.tordenex.bookshelf.OverviewTest;

import org.cambridge.he.spiral.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;

/** In-book search from the reader's menu: each scope searches the book's search database (or the annotations), a hit opens its place. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class SearchTest {
    @Rule
    public final TestServer server = new TestServer();
    // Set in setUp before every test, and used both to open search and to receive its result.
    private Activity reader;

    @Before
    public void setUp() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        reader = OverviewTest.reader(shelf);
    }

    /** Opens the search screen from the reader's menu and searches one scope for the term. */
    private SearchActivity search(String scope, String term) throws Exception {
        // Each call opens a new search screen from the reader.
        shadowOf(reader).clickMenuItem(R.id.item_search);
        SearchActivity search = (SearchActivity) AppDriver.next(5000).get();
        ((EditText) search.findViewById(R.id.search_text)).setText(term);
        android.view.ViewGroup tabs = (android.view.ViewGroup) search.findViewById(R.id.search_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            android.widget.Button tab = (android.widget.Button) tabs.getChildAt(i);
            // A scope that matches no tab label clicks nothing and leaves the default tab.
            if (tab.getText().toString().equals(scope)) tab.performClick();
        }
        ExpandableListView list = (ExpandableListView) search.findViewById(R.id.search_results);
        // Allows 10000 here, twice the other waits.
        AppDriver.waitFor(() -> list.getAdapter() != null, 10000);
        return search;
    }

    private static int hits(SearchActivity search) {
        ExpandableListView list = (ExpandableListView) search.findViewById(R.id.search_results);
        // Only group 0 is counted, so hits in any later group are ignored.
        return list.getExpandableListAdapter().getChildrenCount(0);
    }

    /** A hit in the book's text returns to the reader, which moves its page there. */
    @Test
    public void aBookTextHitOpensItsPlaceInTheReader() throws Exception {
        SearchActivity search = search("booktext", "pebbles");
        assertEquals(1, hits(search));
        ExpandableListView list = (ExpandableListView) search.findViewById(R.id.search_results);
        // Child 0 is the group header, so view 1 with position 1 is the first hit.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(search.isFinishing());
        ShadowActivity shadow = shadowOf(search);
        // Robolectric doesn't return results itself, so the search's result code and intent are
        // handed back to the reader against the intent it started for result.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        WebView page = (WebView) reader.findViewById(R.id.webView);
        AppDriver.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("moveToSearchNative"), 5000);
        // The call names spine-1, the spine of the hit.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("spine-1"));
    }

    /** A search that finds nothing says so under its header. */
    @Test
    public void aSearchWithNoHitsSaysSo() throws Exception {
        android.widget.TextView empty = (android.widget.TextView) search("booktext", "volcano").findViewById(R.id.search_empty);
        // The empty view is shown with this fixed text.
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());
        assertEquals("No results found.", empty.getText().toString());
    }

    /** Enrichments, quizzes and the user's annotations are each searched in their own scope; an annotation hit opens that annotation. */
    @Test
    public void eachScopeFindsItsOwnHits() throws Exception {
        assertEquals(1, hits(search("enrichments", "floodplain")));
        assertEquals(0, hits(search("enrichments", "meander"))); // whole words only: "meandering" is no hit (allowPartialSearch false)
        assertEquals(1, hits(search("quiz", "floodplains")));
        app.annotations2.AnnotationManager annotations = (app.annotations2.AnnotationManager)
                app.core.ServiceLocator.getInstance().getModelStrict("ANNOTATION_PROXY");
        // The note goes into the current book's private group. Its text starts with "Silt", and
        // the lowercase term below still finds it.
        annotations.addAnnotation(new org.json.JSONObject().put("id", "note-7").put("type", "note")
                .put("noteText", "Silt settles where the estuary widens").put("spineId", "spine-3").put("chapterId", "toc-spine-3").put("topicId", "topic-estuary").put("startRange", 10).put("endRange", 14)
                .put("groups", new org.json.JSONArray().put(((app.book.data.BookshelfPresenter) app.core.ServiceLocator.getInstance()
                        .getModelStrict("LIBRARY_PROXY")).getCurrentBook().getPrivateItem().getId())));
        SearchActivity search = search("annotations", "silt");
        assertEquals(1, hits(search));
        ExpandableListView list = (ExpandableListView) search.findViewById(R.id.search_results);
        // Same tap and result hand-off as the book text hit, but the reader moves to the
        // annotation by its id.
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        WebView page = (WebView) reader.findViewById(R.id.webView);
        AppDriver.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("moveToAnnotationNative"), 5000);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("note-7"));
    }
}
