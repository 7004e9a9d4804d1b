/*
 * Tests which tabs the book overview shows and what they list. Server data is changed before the
 * sign-in where a test needs it. downloaded opens bk-1001's overview, runs its download and waits
 * until its enrichments are read. shown switches to a tab and polls the support fragment manager
 * until the fragment of the given class has a view. enrichments and enrichmentRow walk the
 * ExpandableListView of chapters and the nested topic lists, one for the items and one for a
 * freshly drawn row view. The helpers are static so that other tests in the package can reuse
 * them.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordenex.reader.ReaderActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.book.data.ContentItem;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import fragments.ContentsFragment;
import fragments.EnrichmentsFragment;
import fragments.OverviewFragment;

/** The overview's tabs as the book, the subscription and the user's role allow them, and what the tabs list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class OverviewTabsTest {
    @Rule
    public final TestServer server = new TestServer();

    /** The overview of bk-1001 after its read button has downloaded the book and its contents were read. */
    private static Activity downloaded(BookshelfActivity shelf) throws Exception {
        // OverviewTest.overview returns a holder of the overview activity; get takes the activity.
        Activity overview = OverviewTest.overview(shelf, "bk-1001").get();
        overview.findViewById(R.id.btn_read).performClick();
        BookDownloadTest.runDownload(overview);
        // Waits for both a download status of 1 and a non-empty enrichment list, because the
        // enrichment tests read that list straight away.
        AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() == 1
                && !BookDownloadTest.book(shelf, "bk-1001").getEnrichments().isEmpty(), 15000);
        return overview;
    }

    /** Shows the tab at the index (-1: a screen without tabs) and returns the list its fragment shows. */
    static ListView shown(Activity screen, int tab, Class<? extends Fragment> kind) throws Exception {
        // A negative tab index skips switching, for screens that have no TabHost.
        if (tab >= 0) {
            ((TabHost) screen.findViewById(R.id.tabhost)).setCurrentTab(tab);
        }
        // The fragment's view may be attached some time after the tab switch, so this polls for up
        // to five seconds.
        AppDriver.waitFor(() -> list(screen, kind) != null, 5000);
        // Gives null if no matching view appeared within the wait.
        return list(screen, kind);
    }

    /** The rows the fragment's list shows. */
    static List<String> rows(Activity screen, int tab, Class<? extends Fragment> kind) throws Exception {
        ListView list = shown(screen, tab, kind);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is read through its item's toString.
            out.add(list.getAdapter().getItem(i).toString());
        }
        return out;
    }

    /** The enrichments an enrichments list shows: the rows of each chapter's topic lists. */
    @SuppressWarnings("unchecked")
    static List<ContentItem> enrichments(ListView list) {
        // The view is cast to ExpandableListView, whose groups are chapters. Each child is a map
        // whose list_enrichment entry holds that topic's ContentItems.
        ExpandableListAdapter chapters = ((ExpandableListView) list).getExpandableListAdapter();
        List<ContentItem> out = new ArrayList<>();
        for (int g = 0; g < chapters.getGroupCount(); g++) {
            for (int c = 0; c < chapters.getChildrenCount(g); c++) {
                out.addAll((List<ContentItem>) ((Map<?, ?>) chapters.getChild(g, c)).get("list_enrichment"));
            }
        }
        return out;
    }

    /** The row view of the enrichment in the list, as the list draws it. */
    static View enrichmentRow(ListView list, String id) {
        ExpandableListAdapter chapters = ((ExpandableListView) list).getExpandableListAdapter();
        for (int g = 0; g < chapters.getGroupCount(); g++) {
            for (int c = 0; c < chapters.getChildrenCount(g); c++) {
                // Each topic's child view is drawn fresh with no view to reuse, and its nested
                // list is found by R.id.listview_.
                ListView rows = (ListView) chapters.getChildView(g, c, false, null, list).findViewById(R.id.listview_);
                for (int i = 0; i < rows.getCount(); i++) {
                    if (((ContentItem) rows.getAdapter().getItem(i)).getId().equals(id)) {
                        // Returns a newly drawn row, so each call gives a separate view rather
                        // than one held by the list.
                        return rows.getAdapter().getView(i, null, rows);
                    }
                }
            }
        }
        // Gives null when no row has the id.
        return null;
    }

    static ListView list(Activity screen, Class<? extends Fragment> kind) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            // Fragments whose view is not yet created are skipped. The first match wins, and its
            // root view is cast to ListView.
            if (kind.isInstance(f) && f.getView() != null) {
                return (ListView) f.getView();
            }
        }
        return null;
    }

    @Test
    public void theTabsFollowTheSubscriptionsEnrichmentFlagAndTheDownload() throws Exception {
        // The subscription is changed on the server before the sign-in, so the shelf reads bk-1001
        // with enrichments turned off.
        for (Map<String, Object> subscription : server.server.data().subscriptionsOf("u1001")) {
            if ("bk-1001".equals(subscription.get("bookId"))) {
                subscription.put("enrichmentEnabled", false);
            }
        }
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity overview = OverviewTest.overview(shelf, "bk-1001").get();
        // With enrichments off, tabsList has three entries and no enrichments tab, so index 1 is
        // contents and index 2 is quizzes.
        assertEquals(Arrays.asList("overview", "contents", "quizzes"), Arrays.asList(overview.getIntent().getStringArrayExtra("tabsList")));
        TabWidget tabs = ((TabHost) overview.findViewById(R.id.tabhost)).getTabWidget();
        assertEquals(3, tabs.getTabCount());
        // The contents tab stays disabled until the book is downloaded.
        assertFalse("contents of a book not downloaded", tabs.getChildTabViewAt(1).isEnabled());
        overview.findViewById(R.id.btn_read).performClick();
        BookDownloadTest.runDownload(overview);
        // Polls until both tabs are enabled; the asserts below then state each case by name.
        AppDriver.waitFor(() -> tabs.getChildTabViewAt(1).isEnabled() && tabs.getChildTabViewAt(2).isEnabled(), 15000);
        assertTrue("contents once downloaded", tabs.getChildTabViewAt(1).isEnabled());
        assertTrue("quizzes once downloaded", tabs.getChildTabViewAt(2).isEnabled());
    }

    @Test
    public void theContentsTabListsChaptersWithTheirTopicsAndOpensTheReaderAtOne() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity overview = downloaded(shelf);
        ExpandableListView list = (ExpandableListView) shown(overview, 1, ContentsFragment.class);
        ExpandableListAdapter toc = list.getExpandableListAdapter();
        // bk-1001 has three chapters; the first, "Where Rivers Begin", has two topics.
        assertEquals(3, toc.getGroupCount());
        assertEquals("Where Rivers Begin", toc.getGroup(0));
        assertEquals(2, toc.getChildrenCount(0));
        assertEquals("Streams in the hills", toc.getChild(0, 0));
        // Expanding the first chapter puts its first topic at flat position 1, just after the
        // header.
        list.expandGroup(0);

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = shelf.getComponentName(); // a device lists the app's own task
        shadowOf((ActivityManager) shelf.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // Flat position 1 is the first topic of chapter one.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // the chapter's first topic
        assertTrue(overview.isFinishing());
        // The overview returns the topic as JSON in its "data" extra and finishes.
        JSONObject result = new JSONObject(shadowOf(overview).getResultIntent().getStringExtra("data"));
        assertEquals("ch1.xhtml#streams", result.getString("href"));
        assertEquals("spine-1", result.getString("idref"));
        // The result is handed to the shelf by hand, paired with the intent the shelf started the
        // overview with.
        shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        Intent reader = null;
        // Polls every 50 ms, for up to ten seconds, until the shelf starts the reader with the
        // topic's href.
        for (long end = System.currentTimeMillis() + 10000; reader == null && System.currentTimeMillis() < end; ) {
            AppDriver.waitFor(() -> true, 50);
            reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("ch1.xhtml#streams", reader.getStringExtra("href"));
    }

    /** The "overview" tab's view once the book's enrichments are read. */
    private static View overviewTab(Activity overview) throws Exception {
        // A one-slot array lets the lambda hand the found view out.
        View[] tab = new View[1];
        AppDriver.waitFor(() -> {
            for (Fragment f : ((FragmentActivity) overview).getSupportFragmentManager().getFragments()) {
                if (f instanceof OverviewFragment && f.getView() != null) {
                    tab[0] = f.getView();
                }
            }
            // Child 1 of the overview tab's root is the summary list. The wait ends only once it
            // has rows, that is, once the enrichments are read.
            return tab[0] != null && ((ListView) ((ViewGroup) tab[0]).getChildAt(1)).getCount() > 0;
        }, 5000);
        return tab[0];
    }

    @Test
    public void theOverviewTabSumsUpTheBookAndAStudentIsNotListedTheTeacherLevelEnrichments() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity overview = downloaded(shelf);
        assertEquals(Arrays.asList("overview", "contents", "enrichments", "quizzes"), Arrays.asList(overview.getIntent().getStringArrayExtra("tabsList")));
        ListView summary = (ListView) ((ViewGroup) overviewTab(overview)).getChildAt(1);
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < summary.getCount(); i++) {
            kinds.add(((TextView) summary.getAdapter().getView(i, null, summary).findViewById(R.id.txt_content)).getText().toString());
        }
        // One row per kind, each the count followed by the kind's label: 2 images, 1 audio, 1
        // file, 2 quizzes.
        assertEquals(Arrays.asList("2 " + overview.getString(R.string.OVERVIEW_IMAGES), "1 " + overview.getString(R.string.OVERVIEW_AUDIO),
                "1 " + overview.getString(R.string.OVERVIEW_FILE), "2 " + overview.getString(R.string.OVERVIEW_QUIZZES)), kinds);
        // Here tabsList has four entries, so index 2 is the enrichments tab.
        List<ContentItem> listed = enrichments(shown(overview, 2, EnrichmentsFragment.class));
        assertEquals(4, listed.size());
        // Of the book's enrichments, a student is listed four, and en-5 is not among them.
        assertTrue(listed.stream().noneMatch(e -> e.getId().equals("en-5")));
    }

    @Test
    public void anEnrichmentIsDownloadedAndDeletedFromTheShelfsOverview() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        ListView list = shown(downloaded(shelf), 2, EnrichmentsFragment.class);
        app.book.Book book = BookDownloadTest.book(shelf, "bk-1001");
        // The asset sits under the book's storage path, found by ISBN, in media/worksheet.txt.
        java.io.File asset = new java.io.File(app.util2.StorageLocations.getInstance().getFilePath(book.getIsbn()) + "/media/worksheet.txt");
        // The same button downloads the enrichment and then deletes it; enrichmentRow draws a
        // fresh row before each click.
        enrichmentRow(list, "en-4").findViewById(R.id.img_enrichment_download).performClick();
        // Status 3 is what this test labels downloaded, and the file must then have content.
        assertTrue("downloaded", AppDriver.waitFor(() -> book.findEnrichment("en-4").getDownloadStatus() == 3, 10000));
        assertTrue(asset.length() > 0);
        enrichmentRow(list, "en-4").findViewById(R.id.img_enrichment_download).performClick();
        // Status 0 follows the second click, and the file must be gone.
        assertTrue("deleted", AppDriver.waitFor(() -> book.findEnrichment("en-4").getDownloadStatus() == 0, 5000));
        assertFalse(asset.exists());
    }

    @Test
    public void aTeacherIsListedTheTeacherLevelEnrichmentsMarkedAsSuch() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "teacher1", "teach1234");
        ListView list = shown(downloaded(shelf), 2, EnrichmentsFragment.class);
        // A teacher is listed all five enrichments, en-5 included.
        assertEquals(5, enrichments(list).size());
        // Only the teacher-level enrichment shows the teacher-only label; en-4's label is gone.
        assertEquals(View.VISIBLE, enrichmentRow(list, "en-5").findViewById(R.id.txt_teacher_only).getVisibility());
        assertEquals(View.GONE, enrichmentRow(list, "en-4").findViewById(R.id.txt_teacher_only).getVisibility());
    }
}
