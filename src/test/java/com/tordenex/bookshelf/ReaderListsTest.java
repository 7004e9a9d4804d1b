package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.EnrichmentsFilterActivity;
import com.tordenex.overview.tabsScreens.BookmarksActivity;
import com.tordenex.overview.tabsScreens.EnrichmentsActivity;
import com.tordenex.overview.tabsScreens.GalleryActivity;
import com.tordenex.overview.tabsScreens.QuizActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.book.Book;
import app.book.data.BookshelfPresenter;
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

/** The list screens the reader's menu opens, each with the server's book data, and what a tap on a row does in the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class ReaderListsTest {
    private TestServer server;
    private Activity reader;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        reader = OverviewTest.reader(new BookshelfTest().shelfAt(server, "student1", "pass1234"));
        AppDriver.waitFor(() -> shadowOf(page()).getJavascriptInterface("webViewInterface") != null, 10000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WebView page() {
        return (WebView) reader.findViewById(R.id.webView);
    }

    private static Book book() {
        return ((BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY")).getCurrentBook();
    }

    /** Picks the reader's menu item and returns the screen it starts. */
    private Activity menu(int item, Class<? extends Activity> expected) throws Exception {
        shadowOf(reader).clickMenuItem(item);
        Activity screen = AppDriver.next(5000).get();
        assertEquals(expected, screen.getClass());
        return screen;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The screen has closed with its answer; the reader gets it as Android would hand it on, and tells its page. */
    private String answer(Activity screen, String jsEvent) throws Exception {
        assertTrue(screen.isFinishing());
        String data = shadowOf(screen).getResultIntent().getStringExtra("data");
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue("page told " + jsEvent, AppDriver.waitFor(() -> String.valueOf(shadowOf(page()).getLastEvaluatedJavascript()).contains(jsEvent), 5000));
        return data;
    }

    @Test
    public void theBookmarksScreenListsThemByChapterJumpsToOneAndDeletesOne() throws Exception {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        String base = "{\"chapterId\":\"%s\",\"spineId\":\"%s\",\"topicId\":\"\",\"rangeIndex\":0,\"timeStamp\":\"1765870000000\",\"title\":\"%s\",\"pageNo\":\"%s\",\"id\":\"%s\"}";
        library.addBookmark(String.format(base, "toc-spine-3", "spine-3", "Estuaries", "3", "bm-2"), false, "bk-1001", false);
        library.addBookmark(String.format(base, "toc-spine-1", "spine-1", "Streams", "1", "bm-1"), false, "bk-1001", false);
        Activity screen = menu(R.id.item_my_bookmarks, BookmarksActivity.class);
        List<String> rows = OverviewTabsTest.rows(screen, -1, BookmarksFragment.class);
        assertEquals(Arrays.asList("Where the River Meets the Sea", "Estuaries  (3)", "Where Rivers Begin", "Streams  (1)"), trimmed(rows));

        ListView list = OverviewTabsTest.list(screen, BookmarksFragment.class);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AppDriver.waitFor(() -> String.valueOf(shadowOf(page()).getLastEvaluatedJavascript()).contains("deleteBookmark"), 5000);
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("'deleteBookmark', 'bm-2'"));
        assertEquals(3, list.getCount());

        tap(list, 2);
        assertEquals("bm-1", new JSONObject(answer(screen, "moveToBookmarkNative")).getString("id"));
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("bm-1"));
    }

    @Test
    public void theReadersContentsTabOpensTheBookAtATopic() throws Exception {
        Activity overview = menu(R.id.item_toc, ActivityOverview.class);
        assertEquals(Arrays.asList("contents", "bookmarks", "enrichments", "quizzes"), Arrays.asList(overview.getIntent().getStringArrayExtra("tabsList")));
        List<String> rows = OverviewTabsTest.rows(overview, 0, ContentsFragment.class);
        assertEquals("Meanders", rows.get(4).trim());
        tap(OverviewTabsTest.list(overview, ContentsFragment.class), 4);
        answer(overview, "navigateToTopic");
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("ch2.xhtml#meanders"));
    }

    @Test
    public void theEnrichmentsScreenFiltersByTypeDownloadsDeletesAndOpensAnAsset() throws Exception {
        Activity screen = menu(R.id.item_enrichments, EnrichmentsActivity.class);
        assertEquals(4, OverviewTabsTest.rows(screen, -1, EnrichmentsFragment.class).size());

        screen.findViewById(R.id.filter_layout).performClick();
        Activity filter = AppDriver.next(5000).get();
        assertEquals(EnrichmentsFilterActivity.class, filter.getClass());
        ListView types = firstList(filter);
        int audio = Arrays.asList("image", "audio", "file").indexOf("audio");
        assertEquals("audio", types.getAdapter().getItem(audio));
        types.performItemClick(types.getAdapter().getView(audio, null, types), audio, audio);
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertTrue(filter.isFinishing());
        AppDriver.waitFor(() -> OverviewTabsTest.list(screen, EnrichmentsFragment.class).getCount() == 1, 5000);
        ListView list = OverviewTabsTest.list(screen, EnrichmentsFragment.class);
        assertEquals(1, list.getCount());

        File asset = new File(StorageLocations.getInstance().getFilePath(book().getIsbn()) + "/media/estuary.wav");
        tap(list, 0);
        assertTrue("downloaded", AppDriver.waitFor(() -> book().findEnrichment("en-2").getDownloadStatus() == 3, 10000));
        assertTrue(asset.length() > 0);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue("deleted", AppDriver.waitFor(() -> book().findEnrichment("en-2").getDownloadStatus() == 0, 5000));
        assertFalse(asset.exists());

        tap(list, 0);
        AppDriver.waitFor(() -> book().findEnrichment("en-2").getDownloadStatus() == 3, 10000);
        tap(list, 0);
        assertEquals("en-2", new JSONObject(answer(screen, "moveToBookmarkNative")).getString("id"));
    }

    /** The list of the filter tab the dialog shows. */
    private static ListView firstList(Activity screen) throws Exception {
        ListView[] list = new ListView[1];
        AppDriver.waitFor(() -> {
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
        assertEquals(Arrays.asList("A river meander seen from above", "A mountain stream"), OverviewTabsTest.rows(screen, -1, GalleryFragment.class));

        screen.findViewById(R.id.filter_layout).performClick();
        Activity filter = AppDriver.next(5000).get();
        assertEquals(EnrichmentsFilterActivity.class, filter.getClass());
        ListView chapters = firstList(filter);
        assertEquals("Where Rivers Begin", chapters.getAdapter().getItem(0));
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        filter.findViewById(R.id.btnApplyFilter).performClick();
        AppDriver.waitFor(() -> OverviewTabsTest.list(screen, GalleryFragment.class).getCount() == 1, 5000);
        ListView list = OverviewTabsTest.list(screen, GalleryFragment.class);
        assertEquals("A mountain stream", list.getAdapter().getItem(0));

        tap(list, 0);
        assertEquals("en-3", new JSONObject(answer(screen, "moveToBookmarkNative")).getString("id"));
    }

    @Test
    public void theQuizScreenListsTheQuizzesAndOpensOne() throws Exception {
        Activity screen = menu(R.id.item_quizes, QuizActivity.class);
        assertEquals(Arrays.asList("Quiz: where rivers begin", "Quiz: meanders and floodplains"), OverviewTabsTest.rows(screen, -1, QuizFragment.class));
        tap(OverviewTabsTest.list(screen, QuizFragment.class), 1);
        answer(screen, "navigateToTopic");
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("ch2.xhtml#quiz-2"));
    }

    private static List<String> trimmed(List<String> rows) {
        rows.replaceAll(String::trim);
        return rows;
    }
}
