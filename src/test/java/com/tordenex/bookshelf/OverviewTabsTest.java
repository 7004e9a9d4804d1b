package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordenex.reader.ReaderActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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

import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import fragments.ContentsFragment;
import fragments.EnrichmentsFragment;

/** The overview's tabs as the book, the subscription and the user's role allow them, and what the tabs list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class OverviewTabsTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The overview of bk-1001 after its read button has downloaded the book and its contents were read. */
    private static Activity downloaded(BookshelfActivity shelf) throws Exception {
        Activity overview = OverviewTest.overview(shelf, "bk-1001").get();
        overview.findViewById(R.id.btn_read).performClick();
        BookDownloadTest.runDownload(overview);
        AppDriver.waitFor(() -> BookDownloadTest.book(shelf, "bk-1001").getDownloadStatus() == 1
                && !BookDownloadTest.book(shelf, "bk-1001").getEnrichments().isEmpty(), 15000);
        return overview;
    }

    /** Shows the tab at the index and returns the rows its fragment lists. */
    static List<String> rows(Activity screen, int tab, Class<? extends Fragment> kind) throws Exception {
        if (tab >= 0) {
            ((TabHost) screen.findViewById(R.id.tabhost)).setCurrentTab(tab);
        }
        ListView[] list = new ListView[1];
        AppDriver.waitFor(() -> {
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                if (kind.isInstance(f) && f.getView() != null) {
                    list[0] = (ListView) f.getView();
                }
            }
            return list[0] != null;
        }, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list[0].getCount(); i++) {
            out.add(list[0].getAdapter().getItem(i).toString());
        }
        return out;
    }

    static ListView list(Activity screen, Class<? extends Fragment> kind) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f) && f.getView() != null) {
                return (ListView) f.getView();
            }
        }
        return null;
    }

    @Test
    public void theTabsFollowTheSubscriptionsEnrichmentFlagAndTheDownload() throws Exception {
        for (Map<String, Object> subscription : server.server.data().subscriptionsOf("u1001")) {
            if ("bk-1001".equals(subscription.get("bookId"))) {
                subscription.put("enrichmentEnabled", false);
            }
        }
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity overview = OverviewTest.overview(shelf, "bk-1001").get();
        assertEquals(Arrays.asList("overview", "contents", "quizzes"), Arrays.asList(overview.getIntent().getStringArrayExtra("tabsList")));
        TabWidget tabs = ((TabHost) overview.findViewById(R.id.tabhost)).getTabWidget();
        assertEquals(3, tabs.getTabCount());
        assertFalse("contents of a book not downloaded", tabs.getChildTabViewAt(1).isEnabled());
        overview.findViewById(R.id.btn_read).performClick();
        BookDownloadTest.runDownload(overview);
        AppDriver.waitFor(() -> tabs.getChildTabViewAt(1).isEnabled() && tabs.getChildTabViewAt(2).isEnabled(), 15000);
        assertTrue("contents once downloaded", tabs.getChildTabViewAt(1).isEnabled());
        assertTrue("quizzes once downloaded", tabs.getChildTabViewAt(2).isEnabled());
    }

    @Test
    public void theContentsTabListsChaptersWithTheirTopicsAndOpensTheReaderAtOne() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity overview = downloaded(shelf);
        List<String> rows = rows(overview, 1, ContentsFragment.class);
        assertEquals(9, rows.size());
        assertEquals("Where Rivers Begin", rows.get(0));
        assertEquals("Streams in the hills", rows.get(1).trim());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = shelf.getComponentName(); // a device lists the app's own task
        shadowOf((ActivityManager) shelf.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        ListView list = list(overview, ContentsFragment.class);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(overview.isFinishing());
        JSONObject result = new JSONObject(shadowOf(overview).getResultIntent().getStringExtra("data"));
        assertEquals("ch1.xhtml#streams", result.getString("href"));
        assertEquals("spine-1", result.getString("idref"));
        shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
                shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        Intent reader = null;
        for (long end = System.currentTimeMillis() + 10000; reader == null && System.currentTimeMillis() < end; ) {
            AppDriver.waitFor(() -> true, 50);
            reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("ch1.xhtml#streams", reader.getStringExtra("href"));
    }

    @Test
    public void aStudentIsNotListedTheTeacherLevelEnrichments() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "student1", "pass1234");
        Activity overview = downloaded(shelf);
        assertEquals(Arrays.asList("overview", "contents", "enrichments", "quizzes"), Arrays.asList(overview.getIntent().getStringArrayExtra("tabsList")));
        List<String> rows = rows(overview, 2, EnrichmentsFragment.class);
        assertEquals(4, rows.size());
        assertFalse(String.join(";", rows).contains("Teacher notes"));
    }

    @Test
    public void aTeacherIsListedTheTeacherLevelEnrichments() throws Exception {
        BookshelfActivity shelf = new BookshelfTest().shelfAt(server, "teacher1", "teach1234");
        List<String> rows = rows(downloaded(shelf), 2, EnrichmentsFragment.class);
        assertEquals(5, rows.size());
        assertTrue(String.join(";", rows).contains("Teacher notes"));
    }
}
