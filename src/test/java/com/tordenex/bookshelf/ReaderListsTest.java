/*
 * Drives the reader's list screens under Robolectric against the test server. Each test opens the
 * reader through OverviewTest.reader, picks a reader menu item or starts a screen directly, then
 * checks the rows that screen's fragment builds from the server's book data. A tap on a row should
 * close the screen with a result. answer hands that result back to the reader the way Android
 * would, then waits until the reader has evaluated JavaScript naming the expected event on its
 * page. All helpers act through the shared reader field, which the teacher test replaces partway
 * through.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.EnrichmentsFilterActivity;
import com.tordenex.overview.ResourcesActivity;
import com.tordenex.overview.tabsScreens.BookmarksActivity;
import com.tordenex.overview.tabsScreens.EnrichmentsActivity;
import com.tordenex.overview.tabsScreens.GalleryActivity;
import com.tordenex.overview.tabsScreens.QuizActivity;
import com.tordenex.overview.tabsScreens.TOCActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.book.Book;
import app.book.data.ChapterEntry;
import app.book.data.BookshelfPresenter;
import app.bookshelf.BookmarkChapterAdapter;
import app.core.ServiceLocator;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import app.util2.StorageLocations;
import fragments.BookmarksFragment;
import fragments.ContentsFragment;
import fragments.EnrichmentsFragment;
import fragments.GalleryFragment;
import fragments.QuizFragment;
import fragments.TocFragment;

/** The list screens the reader's menu opens, each with the server's book data, and what a tap on a row does in the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class ReaderListsTest {
    // Supplies the server that every test signs in against; the titles and ids asserted below come
    // from its book data.
    @Rule
    public final TestServer server = new TestServer();
    // Set before each test and read by page, menu, answer and optionsMenu, so reassigning it moves
    // all later helper calls to the new reader.
    private Activity reader;

    @Before
    public void setUp() throws Exception {
        // Signs in as student1 and carries bk-1001 from the shelf through its overview into the
        // reader.
        reader = OverviewTest.reader(new BookshelfTest().shelfAt(server, "student1", "pass1234"));
        // Waits until the page has the webViewInterface JavaScript interface, so the reader's page
        // is set up before any test expects JavaScript to be evaluated on it.
        AppDriver.waitFor(() -> shadowOf(page()).getJavascriptInterface("webViewInterface") != null, 10000);
    }

    private WebView page() {
        // Looked up on each call rather than cached, so it follows the reader field when a test
        // replaces it.
        return (WebView) reader.findViewById(R.id.webView);
    }

    private static Book book() {
        // Fetched on each call, so the polling conditions in the enrichment test read the book's
        // current download status rather than a stale copy.
        return ((BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY")).getCurrentBook();
    }

    /** Picks the reader's menu item and returns the screen it starts. */
    private Activity menu(int item, Class<? extends Activity> expected) throws Exception {
        // The screen that the menu item starts is taken from AppDriver within 5 seconds, and its
        // class is checked so a wrong item fails here instead of later.
        shadowOf(reader).clickMenuItem(item);
        Activity screen = AppDriver.next(5000).get();
        assertEquals(expected, screen.getClass());
        return screen;
    }

    private static void tap(ListView list, int position) {
        // The row is built from the adapter rather than found among the list's children, so no
        // layout pass is needed; the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The screen has closed with its answer; the reader gets it as Android would hand it on, and tells its page. */
    private String answer(Activity screen, String jsEvent) throws Exception {
        // A screen that is not finishing has not closed yet, so it has no answer to hand on.
        assertTrue(screen.isFinishing());
        // The data extra is read before the result is passed on and returned to the test, which
        // parses it as the chosen row's JSON.
        String data = shadowOf(screen).getResultIntent().getStringExtra("data");
        // Pairs the screen's result code and intent with the reader's most recent
        // start-for-result, so the reader's own result handling runs as it would on a device.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // waitFor's boolean is asserted, so a page that never gets the event fails with the
        // event's name in the message instead of timing out silently.
        assertTrue("page told " + jsEvent, AppDriver.waitFor(() -> String.valueOf(shadowOf(page()).getLastEvaluatedJavascript()).contains(jsEvent), 5000));
        return data;
    }

    @Test
    public void theBookmarksScreenListsThemByChapterDeletesOneAndJumpsToAnother() throws Exception {
        // Two bookmarks are added straight through the presenter, each in a different chapter, so
        // the screen has two groups to show.
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        // The format fills chapterId, spineId, topicId, title, pageNo and id, in that order; the
        // first call below yields chapterId toc-spine-3, spineId spine-3, title Estuaries, pageNo
        // 3 and id bm-2.
        String base = "{\"chapterId\":\"%s\",\"spineId\":\"%s\",\"topicId\":\"%s\",\"rangeIndex\":0,\"timeStamp\":\"1765870000000\",\"title\":\"%s\",\"pageNo\":\"%s\",\"id\":\"%s\"}";
        // bm-2 goes in first, and the assertions below expect its chapter to be group 0 and bm-1's
        // chapter to be group 1.
        library.addBookmark(String.format(base, "toc-spine-3", "spine-3", "", "Estuaries", "3", "bm-2"), false, "bk-1001", false);
        library.addBookmark(String.format(base, "toc-spine-1", "spine-1", "topic-streams", "Streams", "1", "bm-1"), false, "bk-1001", false);
        Activity screen = menu(R.id.item_my_bookmarks, BookmarksActivity.class);
        // The fragment builds its list after the screen starts, so the test waits for the list
        // before reading it.
        AppDriver.waitFor(() -> OverviewTabsTest.list(screen, BookmarksFragment.class) != null, 5000);
        ExpandableListView list = (ExpandableListView) OverviewTabsTest.list(screen, BookmarksFragment.class);
        BookmarkChapterAdapter chapters = (BookmarkChapterAdapter) list.getExpandableListAdapter();
        assertEquals(2, chapters.getGroupCount());
        assertEquals("Where the River Meets the Sea", ((Map<?, ?>) chapters.getGroup(0)).get("chapName"));
        assertEquals("Where Rivers Begin", ((Map<?, ?>) chapters.getGroup(1)).get("chapName"));
        // Group 1's only topic takes its name from bm-1's topicId, and it is read through the
        // adapter as a map keyed topicName.
        assertEquals("Streams in the hills", ((Map<?, ?>) chapters.getChild(1, 0)).get("topicName"));

        // The inner call builds group 1's row for Streams; passing that row as the recycled view
        // to group 0 checks that the adapter rebinds it to the Estuaries bookmark.
        View estuaries = bookmarkRow(chapters, list, 0, bookmarkRow(chapters, list, 1, null)); // a recycled row
        assertEquals("Estuaries", ((TextView) estuaries.findViewById(R.id.txt_listcontent)).getText().toString());
        // One delete click must both tell the page to delete bm-2 and drop the now-empty chapter
        // group from the adapter.
        estuaries.findViewById(R.id.delete_btn).performClick();
        assertTrue(AppDriver.waitFor(() -> String.valueOf(shadowOf(page()).getLastEvaluatedJavascript()).contains("deleteBookmark"), 5000));
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("'deleteBookmark', 'bm-2'"));
        // With bm-2 gone, only bm-1's chapter is left, and it has moved up to group 0.
        assertEquals(1, chapters.getGroupCount());

        // Tapping bm-1's row closes the screen with bm-1's JSON, which the reader passes to its
        // page through moveToBookmarkNative.
        ListView streams = (ListView) chapters.getChildView(0, 0, false, null, list).findViewById(R.id.listview_);
        streams.performItemClick(streams.getAdapter().getView(0, null, streams), 0, 0);
        assertEquals("bm-1", new JSONObject(answer(screen, "moveToBookmarkNative")).getString("id"));
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("bm-1"));
    }

    /** The first bookmark row of the chapter group (its first topic's list), bound into the given row if any. */
    private static View bookmarkRow(BookmarkChapterAdapter chapters, ExpandableListView list, int group, View row) {
        // The group's child view holds a nested ListView, listview_, with that topic's bookmarks;
        // row 0 of it is built, rebinding the given view when one is passed.
        ListView bookmarks = (ListView) chapters.getChildView(group, 0, false, null, list).findViewById(R.id.listview_);
        return bookmarks.getAdapter().getView(0, row, bookmarks);
    }

    @Test
    public void theReadersContentsTabOpensTheBookAtATopic() throws Exception {
        // Under this menu item the contents open in the overview screen, started with four tabs
        // named in its tabsList extra.
        Activity overview = menu(R.id.item_toc, ActivityOverview.class);
        assertEquals(Arrays.asList("contents", "bookmarks", "enrichments", "quizzes"), Arrays.asList(overview.getIntent().getStringArrayExtra("tabsList")));
        ExpandableListView contents = (ExpandableListView) OverviewTabsTest.shown(overview, 0, ContentsFragment.class);
        // After group 1 is expanded, flat position 2 is expected to be its first topic, Meanders,
        // after the two chapter headers at positions 0 and 1.
        contents.expandGroup(1);
        assertEquals("Meanders", contents.getAdapter().getItem(2));
        tap(contents, 2);
        // The topic's answer must reach the page as navigateToTopic, pointing at the topic's file
        // and anchor.
        answer(overview, "navigateToTopic");
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("ch2.xhtml#meanders"));
    }

    @Test
    public void theTocScreenOpensTheBookAtAChapter() throws Exception {
        // Started for a result from the reader itself, so answer finds it as the reader's next
        // start-for-result.
        reader.startActivityForResult(new Intent(reader, TOCActivity.class), 1); // the contents item under the new theme
        Activity screen = AppDriver.next(5000).get();
        ExpandableListView contents = (ExpandableListView) OverviewTabsTest.shown(screen, -1, TocFragment.class);
        // Three chapters; the third header is expected at flat position 2, and tapping it opens
        // ch3.xhtml.
        assertEquals(3, contents.getExpandableListAdapter().getGroupCount());
        assertEquals("Where the River Meets the Sea", contents.getAdapter().getItem(2));
        tap(contents, 2);
        answer(screen, "navigateToTopic");
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("ch3.xhtml"));
    }

    @Test
    public void theEnrichmentsScreenFiltersByTypeDownloadsDeletesAndOpensAnAsset() throws Exception {
        Activity screen = menu(R.id.item_enrichments, EnrichmentsActivity.class);
        // All four enrichments are listed before any filter is applied.
        assertEquals(4, OverviewTabsTest.enrichments(OverviewTabsTest.shown(screen, -1, EnrichmentsFragment.class)).size());

        screen.findViewById(R.id.filter_layout).performClick();
        Activity filter = AppDriver.next(5000).get();
        assertEquals(EnrichmentsFilterActivity.class, filter.getClass());
        ListView types = firstList(filter);
        // The audio type is expected at row 1 of the filter's list; the assertion checks this
        // before the row is clicked.
        int audio = 1;
        assertEquals("audio", types.getAdapter().getItem(audio));
        types.performItemClick(types.getAdapter().getView(audio, null, types), audio, audio);
        // Applying the filter must finish the filter screen, and the list that is already open is
        // polled until only en-2 remains.
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertTrue(filter.isFinishing());
        ListView list = OverviewTabsTest.list(screen, EnrichmentsFragment.class);
        AppDriver.waitFor(() -> OverviewTabsTest.enrichments(list).size() == 1, 5000);
        assertEquals("en-2", OverviewTabsTest.enrichments(list).get(0).getId());

        // The asset's path is the book's storage folder, found by its ISBN, plus
        // media/estuary.wav.
        File asset = new File(StorageLocations.getInstance().getFilePath(book().getIsbn()) + "/media/estuary.wav");
        // The same icon is clicked twice: the first click must raise the status to 3 and leave a
        // non-empty file, and the second must return the status to 0 and remove the file.
        OverviewTabsTest.enrichmentRow(list, "en-2").findViewById(R.id.img_enrichment_download).performClick();
        assertTrue("downloaded", AppDriver.waitFor(() -> book().findEnrichment("en-2").getDownloadStatus() == 3, 10000));
        assertTrue(asset.length() > 0);

        OverviewTabsTest.enrichmentRow(list, "en-2").findViewById(R.id.img_enrichment_download).performClick();
        assertTrue("deleted", AppDriver.waitFor(() -> book().findEnrichment("en-2").getDownloadStatus() == 0, 5000));
        assertFalse(asset.exists());

        // The filtered list is expandable; its first child's nested list holds en-2, and tapping
        // it closes the screen with en-2's JSON.
        ListView rows = (ListView) ((ExpandableListView) list).getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.listview_);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("en-2", new JSONObject(answer(screen, "moveToBookmarkNative")).getString("id"));
    }

    /** The list of the filter tab the dialog shows. */
    private static ListView firstList(Activity screen) throws Exception {
        // A one-slot array lets the polling lambda hand back the list, because locals captured by
        // a lambda must be effectively final.
        ListView[] list = new ListView[1];
        AppDriver.waitFor(() -> {
            // Every fragment is scanned on each poll and the last one whose root view is a
            // ListView is kept; if none appears within 5 seconds, null is returned.
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                if (f.getView() instanceof ListView) {
                    list[0] = (ListView) f.getView();
                }
            }
            return list[0] != null;
        }, 5000);
        return list[0];
    }

    @Test
    public void theGalleryScreenFiltersByChapterAndOpensAnImage() throws Exception {
        Activity screen = menu(R.id.item_gallery, GalleryActivity.class);
        ListView list = OverviewTabsTest.shown(screen, -1, GalleryFragment.class);
        // The gallery lists en-3 before en-1 until a filter is applied.
        assertEquals(Arrays.asList("en-3", "en-1"), ids(OverviewTabsTest.enrichments(list)));

        screen.findViewById(R.id.filter_layout).performClick();
        Activity filter = AppDriver.next(5000).get();
        assertEquals(EnrichmentsFilterActivity.class, filter.getClass());
        ListView chapters = firstList(filter);
        // The chapter filter's row 3 is expected to read Meanders and Floodplains, and choosing it
        // leaves only en-1.
        assertEquals("Meanders and Floodplains", chapters.getAdapter().getItem(3));
        chapters.performItemClick(chapters.getAdapter().getView(3, null, chapters), 3, 3);
        filter.findViewById(R.id.btnApplyFilter).performClick();
        AppDriver.waitFor(() -> OverviewTabsTest.enrichments(list).size() == 1, 5000);
        assertEquals(Arrays.asList("en-1"), ids(OverviewTabsTest.enrichments(list)));

        ListView images = (ListView) ((ExpandableListView) list).getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.listview_);
        images.performItemClick(images.getAdapter().getView(0, null, images), 0, 0);
        assertEquals("en-1", new JSONObject(answer(screen, "moveToBookmarkNative")).getString("id"));
    }

    private static List<String> ids(List<app.book.data.ContentItem> items) {
        // Keeps the items' order, so the assertions check order as well as membership.
        List<String> out = new java.util.ArrayList<>();
        for (app.book.data.ContentItem item : items) {
            out.add(item.getId());
        }
        return out;
    }

    @Test
    public void theQuizScreenListsTheQuizzesAndOpensOne() throws Exception {
        Activity screen = menu(R.id.item_quizes, QuizActivity.class);
        ExpandableListView list = (ExpandableListView) OverviewTabsTest.shown(screen, -1, QuizFragment.class);
        ExpandableListAdapter chapters = list.getExpandableListAdapter();
        // Two chapter groups; the first topic of group 1, Floodplains, holds the quiz that opens
        // at ch2.xhtml#quiz-2.
        assertEquals(2, chapters.getGroupCount());
        assertEquals("Meanders and Floodplains", chapters.getGroup(1));
        assertEquals("Floodplains", ((Map<?, ?>) chapters.getChild(1, 0)).get("topicName"));
        ListView quizzes = (ListView) chapters.getChildView(1, 0, false, null, list).findViewById(R.id.listview_);
        assertEquals("Quiz: meanders and floodplains", ((ChapterEntry) quizzes.getAdapter().getItem(0)).getTitle());
        tap(quizzes, 0);
        answer(screen, "navigateToTopic");
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("ch2.xhtml#quiz-2"));
    }

    @Test
    public void aTeacherOpensTheBooksResourcesFromTheReadersMenuAndAStudentIsNotOfferedThem() throws Exception {
        assertFalse(optionsMenu().findItem(R.id.item_resources).isVisible()); // student1 owns no group of the book
        AnnotationTest.freshInstall();
        // The reader field is replaced, so optionsMenu and menu act on the teacher's reader from
        // here on.
        reader = OverviewTest.reader(new BookshelfTest().shelfAt(server, "teacher1", "teach1234"));
        assertTrue(optionsMenu().findItem(R.id.item_resources).isVisible());
        Activity screen = menu(R.id.item_resources, ResourcesActivity.class);
        assertFalse(screen.isFinishing());
        assertEquals("Rivers and Coasts", ((TextView) screen.findViewById(R.id.txt_book_title_overview)).getText().toString());
        // Tab 2 of the resources screen lists the book's enrichments, and en-5's row shows the
        // teacher-only label.
        ListView list = OverviewTabsTest.shown(screen, 2, EnrichmentsFragment.class);
        assertEquals(View.VISIBLE, OverviewTabsTest.enrichmentRow(list, "en-5").findViewById(R.id.txt_teacher_only).getVisibility());
    }

    /** The reader's options menu as it builds it. */
    private Menu optionsMenu() {
        // A PopupMenu anchored to the page supplies a fresh Menu for the reader's own
        // onCreateOptionsMenu to fill, so item visibility can be read without an action bar.
        Menu menu = new PopupMenu(reader, page()).getMenu();
        reader.onCreateOptionsMenu(menu);
        return menu;
    }

}
