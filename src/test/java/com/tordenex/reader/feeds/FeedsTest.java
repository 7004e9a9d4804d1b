package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.tordenex.bookshelf.BookshelfTest;
import com.tordenex.bookshelf.OverviewTest;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.annotations2.AnnotationManager;
import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;

/** The annotation feed opened from the reader's menu, with the user's annotations and one a group member shared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class FeedsTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens bk-1001 in the reader as student1 and hands the app, as its sync does, the book's groups (the user's
     * private group and a class group with teacher1) and annotations: the user's note, web link, voice note and two
     * flashcards, and a note teacher1 shared with the class group.
     */
    static Activity readerWithAnnotations(TestServer server) throws Exception {
        Activity reader = OverviewTest.reader(new BookshelfTest().shelfAt(server, "student1", "pass1234"));
        ServiceLocator facade = ServiceLocator.getInstance();
        Book book = ((BookshelfPresenter) facade.getModelStrict("LIBRARY_PROXY")).getCurrentBook();
        book.parseGroups(new JSONArray()
                .put(group("g-private", "Me", "private", "u1001", "Sam Student"))
                .put(group("g-class", "Class 7A", "teacher", "u1002", "Tessa Teacher")).toString(), false);
        String chapter = book.getTocItems().get(0).getId();
        String other = book.getTocItems().get(1).getId();
        JSONArray sync = new JSONArray()
                .put(annotation("n-1", "note", "u1001", chapter, "Mon Dec 14 2026 10:00:00 GMT", "g-private")
                        .put("noteText", "Rivers carve valleys"))
                .put(annotation("w-1", "weblink", "u1001", other, "Mon Dec 14 2026 11:00:00 GMT", "g-private")
                        .put("label", "River atlas").put("url", server.url() + "/atlas"))
                .put(annotation("v-1", "voice", "u1001", chapter, "Mon Dec 14 2026 12:00:00 GMT", "g-private")
                        .put("label", "Estuary").put("downloadUrl", server.url() + "/v-1.mp3"))
                .put(annotation("s-1", "note", "u1002", other, "Mon Dec 14 2026 13:00:00 GMT", "g-class")
                        .put("noteText", "Read this for Friday"))
                .put(annotation("f-1", "flashcard", "u1001", chapter, "Mon Dec 14 2026 14:00:00 GMT", "g-private")
                        .put("sideA", "Delta").put("sideB", "Where a river splits before the sea"))
                .put(annotation("f-2", "flashcard", "u1001", other, "Mon Dec 14 2026 15:00:00 GMT", "g-private")
                        .put("sideA", "Spit").put("sideB", "A ridge of sand from the shore"));
        ((AnnotationManager) facade.getModelStrict("ANNOTATION_PROXY")).syncAnnotations(sync);
        return reader;
    }

    private static JSONObject group(String id, String title, String type, String ownerId, String ownerName) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("groupType", type)
                .put("owners", new JSONArray().put(new JSONObject().put("id", ownerId).put("name", ownerName)));
    }

    private static JSONObject annotation(String id, String type, String owner, String chapter, String time, String group)
            throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("owner", owner).put("userId", owner)
                .put("chapterId", chapter).put("topicId", "").put("spineId", "").put("startRange", -1).put("endRange", -1)
                .put("lastModifiedTime", time).put("deleted", false).put("selectedText", "text of " + id)
                .put("groups", new JSONArray().put(group));
    }

    /** The feed the reader's menu opens. */
    static FeedsActivity feeds(Activity reader) throws Exception {
        shadowOf(reader).clickMenuItem(R.id.item_feed);
        return (FeedsActivity) AppDriver.next(5000).get();
    }

    @Test
    public void theFeedShowsTheUsersAndTheSharedAnnotationsByTimeAndByContents() throws Exception {
        FeedsActivity feeds = feeds(readerWithAnnotations(server));
        TabHost tabs = (TabHost) feeds.findViewById(R.id.tabhost);
        AppDriver.waitFor(() -> feeds.getFeedModel().getView() != null, 5000);
        ListView byTime = (ListView) feeds.getFeedModel().getView();
        assertEquals(4, byTime.getAdapter().getCount());
        tabs.setCurrentTabByTag("contents");
        AppDriver.waitFor(() -> feeds.getFeedStore().getView() != null, 5000);
        ExpandableListView byContents = (ExpandableListView) feeds.getFeedStore().getView();
        assertEquals(2, byContents.getExpandableListAdapter().getGroupCount());
    }
}
