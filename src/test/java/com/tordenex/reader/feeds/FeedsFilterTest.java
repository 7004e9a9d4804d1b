/*
 * Tests the feed's filter screen in Robolectric. Each test syncs a set of annotations into an open
 * book, opens the feed from the reader's menu and then the filter screen from its Filters label.
 * It ticks entries in the filter tabs, presses Apply or Cancel, and compares the time tab's ids,
 * read through FeedsTest.ids. The first test keeps the feed's ActivityController so it can pause
 * and resume the feed once the filter finishes; the second reads the feed directly after each
 * button.
 */
package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;

import org.cambridge.he.spiral.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import filtertabs.AnnotationsFragment;
import filtertabs.ChapterTopicFragment;
import filtertabs.GroupsFragment;

/** The feed filter: the choices its tabs stage are applied to the feed only by Apply. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class FeedsFilterTest {
    // Passed to FeedsTest.readerWithAnnotations, which builds the book's shelf and the
    // annotations' URLs from it.
    @Rule
    public final TestServer server = new TestServer();

    /** The feed opened from the reader's menu, as its controller (so it can be resumed when the filter closes). */
    private static ActivityController<? extends Activity> feeds(Activity reader) throws Exception {
        // The value AppDriver.next returns is used as the controller of the activity this click
        // starts, with 5000 as its wait limit.
        shadowOf(reader).clickMenuItem(R.id.item_feed);
        return AppDriver.next(5000);
    }

    /** The filter screen the feed's "Filters" label opens. */
    private static FeedsFilterActivity filter(FeedsActivity feeds) throws Exception {
        feeds.findViewById(R.id.txt_filters).performClick();
        return (FeedsFilterActivity) AppDriver.next(5000).get();
    }

    /** Ticks the entry with the given label in the filter tab of the given class. */
    private static void tick(FragmentActivity filter, Class<? extends Fragment> tab, String label) throws Exception {
        // Polls until the tab has a fragment with a created view, because the next line casts that
        // view to a ListView.
        AppDriver.waitFor(() -> find(filter, tab) != null, 5000);
        ListView list = (ListView) find(filter, tab).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Labels are compared after trim. Only the first match is clicked, so a duplicate
            // label further down is never ticked.
            if (list.getAdapter().getItem(i).toString().trim().equals(label)) {
                // A fresh row from getView stands in for the tapped view, and position and id are
                // both i. A second tick on an entry that is already applied clears it, as the
                // third block of the second test relies on.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test, naming the label and tab, when no entry's text matches.
        throw new AssertionError("no " + label + " in " + tab.getSimpleName());
    }

    // Returns the first fragment of the class whose view exists, or null; tick's wait polls for a
    // non-null result.
    private static Fragment find(FragmentActivity filter, Class<? extends Fragment> tab) {
        for (Fragment f : filter.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    // TOC index 0 is the chapter FeedsTest puts n-1, v-1, h-1 and f-1 in; index 1 holds w-1, s-1,
    // o-1 and f-2.
    private static String chapterTitle(int index) {
        return ((BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY")).getCurrentBook()
                .getTocItems().get(index).getTitle();
    }

    @Test
    public void theFeedIsFilteredByTypeUntilTheBadgeIsCleared() throws Exception {
        ActivityController<? extends Activity> controller = feeds(FeedsTest.readerWithAnnotations(server, "student1", "pass1234", "u1001", "u1002"));
        FeedsActivity feeds = (FeedsActivity) controller.get();
        FeedsFilterActivity filter = filter(feeds);
        // Of the five annotations the feed lists, only w-1 has the weblink type.
        tick(filter, AnnotationsFragment.class, "weblink");
        filter.findViewById(R.id.btnApplyFilter).performClick();
        // Apply finishes the filter screen.
        assertTrue(filter.isFinishing());
        // Pausing and then resuming the feed mimics it coming back to the front after the filter
        // closes, before its list is read.
        controller.pause().resume();
        assertEquals("w-1", FeedsTest.ids(feeds));
        TextView badge = (TextView) feeds.findViewById(R.id.annotation_count_badge);
        assertTrue(badge.isShown());
        // The badge shows the count of the applied filter entries, 1 here, in front of a string
        // resource.
        assertEquals("1 " + feeds.getString(R.string.FEEDS_ANNOTAION_BADGE), badge.getText().toString());
        feeds.findViewById(R.id.btn_cancel_annotation_badge).performClick();
        // Clearing the badge restores the full unfiltered list that FeedsTest expects.
        assertEquals("n-1 w-1 v-1 s-1 o-1", FeedsTest.ids(feeds));
    }

    /**
     * A chapter keeps the annotations of that chapter; a group keeps only shared annotations (two or more groups)
     * with that group; Cancel drops what the tabs staged and keeps the filter applied before.
     */
    @Test
    public void theFilterRulesForChaptersGroupsAndCancel() throws Exception {
        // The user and other ids are swapped from the student's feed, so here s-1 is owned by
        // u1001.
        Activity reader = FeedsTest.readerWithAnnotations(server, "teacher1", "teach1234", "u1002", "u1001");
        FeedsActivity feeds = (FeedsActivity) feeds(reader).get();
        FeedsFilterActivity filter = filter(feeds);
        tick(filter, ChapterTopicFragment.class, chapterTitle(0));
        filter.findViewById(R.id.btnApplyFilter).performClick();
        // Chapter 0 keeps n-1 and v-1. h-1, although it is in that chapter, is not in the feed at
        // all.
        assertEquals("n-1 v-1", FeedsTest.ids(feeds));

        filter = filter(feeds);
        tick(filter, ChapterTopicFragment.class, chapterTitle(0));
        tick(filter, ChapterTopicFragment.class, chapterTitle(1));
        filter.findViewById(R.id.btnCancelFilter).performClick();
        // Cancel discards both staged ticks, so the list still shows the chapter 0 result.
        assertEquals("n-1 v-1", FeedsTest.ids(feeds));

        filter = filter(feeds);
        // Chapter 0 was applied already, so this tick clears it. That leaves only the group rule,
        // which lets s-1 from chapter 1 through.
        tick(filter, ChapterTopicFragment.class, chapterTitle(0));
        ((TabHost) filter.findViewById(R.id.tabhost)).setCurrentTabByTag("Groups");
        tick(filter, GroupsFragment.class, "Class 7A");
        filter.findViewById(R.id.btnApplyFilter).performClick();
        // s-1 is the only annotation with two groups, g-other and g-class, and g-class has the
        // title ticked.
        assertEquals("s-1", FeedsTest.ids(feeds));
    }
}
