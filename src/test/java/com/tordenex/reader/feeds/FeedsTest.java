/*
 * Tests the annotation feed that the reader's menu opens, with a book whose groups and annotations
 * are handed to the app as a sync would. readerWithAnnotations builds that state, and the other
 * test classes reuse it together with feeds, row, timeTab and ids. Each test reads the time tab's
 * adapter rows or the contents tab's grouped list. It then taps controls in a row (play, jump to,
 * web link, re-tag help) and checks the activity, media player, dialog or JavaScript that results.
 * Voice tests reach the adapter's private media player by reflection.
 */
package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.taldatra.customviews.ExpandableTextView;
import com.tordenex.bookshelf.BookshelfTest;
import com.tordenex.bookshelf.OverviewTest;
import com.tordenex.webview.WebviewActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.annotations2.AnnotationManager;
import app.annotations2.AudioDownload;
import app.annotations2.Highlight;
import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.feeds.FeedsAdapter;
import app.storage.Settings2;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import app.util2.StorageLocations;

/** The annotation feed opened from the reader's menu, with the user's annotations and one a group member shared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class FeedsTest {
    // Serves the URLs the web link and voice annotations carry.
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Opens bk-1001 in the reader and hands the app, as its sync does, the book's groups (the user's private group
     * and a class group) and annotations: the user's note, web link, voice note, highlight and two flashcards, and a
     * note the other user shared with the class group.
     */
    public static Activity readerWithAnnotations(TestServer server, String user, String password, String userId,
            String otherId) throws Exception {
        // Opens the reader on the shelf that BookshelfTest sets up for this user, so the current
        // book exists before groups and annotations are parsed into it.
        Activity reader = OverviewTest.reader(new BookshelfTest().shelfAt(server, user, password));
        ServiceLocator facade = ServiceLocator.getInstance();
        Book book = ((BookshelfPresenter) facade.getModelStrict("LIBRARY_PROXY")).getCurrentBook();
        // Both groups are built by group(), which sets one owner. The class group's second put of
        // "owners" replaces that list with two owners, one of them u1002, whose name the feed row
        // shows for s-1.
        book.parseGroups(new JSONArray()
                .put(group("g-private", "Me", "private", userId, "Me"))
                .put(group("g-class", "Class 7A", "teacher", "u1002", "Tessa Teacher")
                        .put("owners", new JSONArray().put(owner("u1001", "Sam Student")).put(owner("u1002", "Tessa Teacher"))))
                .toString(), false);
        // The first two TOC entries give the chapter ids; the contents tab later groups rows by
        // them.
        String chapter = book.getTocItems().get(0).getId();
        String other = book.getTocItems().get(1).getId();
        // Eight annotations, each overriding fields from annotation(). The feed lists n-1, w-1,
        // v-1, s-1 in ascending lastModifiedTime, with o-1, the earliest of all, last. The
        // highlight and the two flashcards never appear in the feed.
        JSONArray sync = new JSONArray()
                .put(annotation("n-1", "note", userId, chapter, "Mon Dec 14 2026 10:00:00 GMT", "g-private")
                        .put("noteText", "Rivers carve valleys"))
                .put(annotation("w-1", "weblink", userId, other, "Mon Dec 14 2026 11:00:00 GMT", "g-private")
                        .put("label", "River atlas").put("url", server.url() + "/atlas"))
                .put(annotation("v-1", "voice", userId, chapter, "Mon Dec 14 2026 12:00:00 GMT", "g-private")
                        .put("label", "Estuary").put("downloadUrl", server.url() + "/v-1.mp4"))
                .put(annotation("h-1", "highlight", userId, chapter, "Mon Dec 14 2026 12:30:00 GMT", "g-private"))
                .put(annotation("s-1", "note", otherId, other, "Mon Dec 14 2026 13:00:00 GMT", "g-other")
                        .put("groups", new JSONArray().put("g-other").put("g-class")).put("noteText", "Read this for Friday"))
                .put(annotation("o-1", "note", userId, other, "Mon Dec 14 2026 09:00:00 GMT", "g-private")
                        .put("startRange", -1).put("endRange", -1).put("noteText", "Its place left the book"))
                .put(annotation("f-1", "flashcard", userId, chapter, "Mon Dec 14 2026 14:00:00 GMT", "g-private")
                        .put("sideA", "Delta").put("sideB", "Where a river splits before the sea"))
                .put(annotation("f-2", "flashcard", userId, other, "Mon Dec 14 2026 15:00:00 GMT", "g-private")
                        .put("sideA", "Spit").put("sideB", "A ridge of sand from the shore"));
        ((AnnotationManager) facade.getModelStrict("ANNOTATION_PROXY")).syncAnnotations(sync);
        // The annotations are synced into the annotation manager before the reader is returned, so
        // a feed opened afterwards lists them.
        return reader;
    }

    // One owner entry, shaped as group() and the class group's owner list use it.
    private static JSONObject owner(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    // A group carrying exactly one owner. Callers can replace the owner list with put.
    private static JSONObject group(String id, String title, String type, String ownerId, String ownerName) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("groupType", type)
                .put("owners", new JSONArray().put(owner(ownerId, ownerName)));
    }

    // Every field the tests don't vary is set to a fixed value: a 10 to 20 range, empty topic and
    // spine ids, page "3" and one group. Both "owner" and "userId" carry the owner id.
    private static JSONObject annotation(String id, String type, String owner, String chapter, String time, String group)
            throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("owner", owner).put("userId", owner)
                .put("chapterId", chapter).put("topicId", "").put("spineId", "").put("startRange", 10).put("endRange", 20)
                .put("lastModifiedTime", time).put("deleted", false).put("selectedText", "text of " + id)
                .put("pageNo", "3").put("groups", new JSONArray().put(group));
    }

    /** The feed of student1, whose class group teacher1 shared a note with. */
    private Activity studentReader() throws Exception {
        // The student is u1001, so the shared s-1 is owned by u1002, the class group's owner.
        return readerWithAnnotations(server, "student1", "pass1234", "u1001", "u1002");
    }

    /** The feed the reader's menu opens. */
    static FeedsActivity feeds(Activity reader) throws Exception {
        // Returns the started activity itself, unlike FeedsFilterTest's helper, which keeps the
        // controller.
        shadowOf(reader).clickMenuItem(R.id.item_feed);
        return (FeedsActivity) AppDriver.next(5000).get();
    }

    /** The row the feed's time tab shows for an annotation, made by the tab's adapter. */
    static View row(FeedsActivity feeds, String id) throws Exception {
        // Builds the row with getView and a null convertView, so its child views can be clicked
        // without scrolling the list.
        ListView list = timeTab(feeds);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Highlight) list.getAdapter().getItem(i)).getId().equals(id)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Reached when no adapter item has the id.
        throw new AssertionError("no row for " + id);
    }

    static ListView timeTab(FeedsActivity feeds) throws Exception {
        // The feed model's view is the time tab's ListView, and this waits for it to exist.
        AppDriver.waitFor(() -> feeds.getFeedModel().getView() != null, 5000);
        return (ListView) feeds.getFeedModel().getView();
    }

    /** The ids of the annotations the time tab lists, in order. */
    static String ids(FeedsActivity feeds) throws Exception {
        // Ids are joined by single spaces in adapter order; an empty list gives an empty string.
        ListView list = timeTab(feeds);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(out.length() > 0 ? " " : "").append(((Highlight) list.getAdapter().getItem(i)).getId());
        }
        return out.toString();
    }

    @Test
    public void theFeedShowsTheUsersAndTheSharedAnnotationsByTimeAndByContents() throws Exception {
        FeedsActivity feeds = feeds(studentReader());
        assertEquals("n-1 w-1 v-1 s-1 o-1", ids(feeds));
        TextView shared = (TextView) row(feeds, "s-1").findViewById(R.id.user);
        // The shared row's user line starts with the name the class group gives u1002.
        assertTrue(shared.getText().toString().startsWith("Tessa Teacher"));
        ((TabHost) feeds.findViewById(R.id.tabhost)).setCurrentTabByTag("contents");
        AppDriver.waitFor(() -> feeds.getFeedStore().getView() != null, 5000);
        ExpandableListView byContents = (ExpandableListView) feeds.getFeedStore().getView();
        // Two chapter groups. Group 0 holds n-1 and v-1, and group 1 holds w-1, s-1 and o-1, the
        // same five rows as the time tab.
        assertEquals(2, byContents.getExpandableListAdapter().getGroupCount());
        assertEquals(2, byContents.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(3, byContents.getExpandableListAdapter().getChildrenCount(1));
    }

    /** A downloaded voice note plays from the book's recordings folder when its play button is tapped. */
    @Test
    public void aVoiceNotePlaysFromTheFeed() throws Exception {
        FeedsActivity feeds = feeds(studentReader());
        AudioDownload voice = (AudioDownload) ((AnnotationManager) ServiceLocator.getInstance()
                .getModelStrict("ANNOTATION_PROXY")).findAnnotationById("v-1");
        // The recording sits in the current book's folder, under recordings, named after the
        // annotation id.
        File file = new File(StorageLocations.getInstance().getFolderPath(Settings2.currentBookId) + "/recordings/v-1.mp4");
        file.getParentFile().mkdirs();
        // One byte is enough for the file to exist.
        Files.write(file.toPath(), new byte[] {0});
        // Registers a 4000 ms duration and no preparation delay for this source with Robolectric's
        // media player shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        voice.setDownloadStatus(3); // as the voice download leaves it
        row(feeds, "v-1").findViewById(R.id.voice_note_play_icon).performClick();
        // The player is private to the FeedsAdapter singleton, so reflection reads it.
        Field field = FeedsAdapter.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(FeedsAdapter.getInstance());
        // The player has started and its data source is the file written above.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
    }

    /** A voice note whose recording is gone when its play button is tapped does not show as playing. */
    @Test
    public void aVoiceNoteWithoutItsRecordingDoesNotShowAsPlaying() throws Exception {
        FeedsActivity feeds = feeds(studentReader());
        AudioDownload voice = (AudioDownload) ((AnnotationManager) ServiceLocator.getInstance()
                .getModelStrict("ANNOTATION_PROXY")).findAnnotationById("v-1");
        // No file is written here; only the source is registered.
        String recording = StorageLocations.getInstance().getFolderPath(Settings2.currentBookId) + "/recordings/v-1.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(4000, 0));
        voice.setDownloadStatus(3);
        ImageView play = (ImageView) row(feeds, "v-1").findViewById(R.id.voice_note_play_icon);
        // Robolectric makes setDataSource throw this IOException for the source, as if the file
        // had been removed after the row was built.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording), new IOException("no such file")); // removed since
        play.performClick();
        // Passes only when the icon's drawable was not created from the pause resource.
        assertTrue("shows as playing", shadowOf(play.getDrawable()).getCreatedFromResId() != R.drawable.pause);
    }

    /** Jumping to an annotation closes the feed and moves the reader's page to it. */
    @Test
    public void anAnnotationOpensInTheReader() throws Exception {
        Activity reader = studentReader();
        FeedsActivity feeds = feeds(reader);
        // Jump-to closes the feed.
        row(feeds, "n-1").findViewById(R.id.img_jumpto).performClick();
        assertTrue(feeds.isFinishing());
        WebView page = (WebView) reader.findViewById(R.id.webView);
        // The reader evaluates a moveToAnnotationNative call on its WebView, which is waited for,
        // and the call names n-1 in quotes.
        AppDriver.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("moveToAnnotationNative"), 5000);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("'n-1'"));
    }

    /** A note's text view: text its layout gives starts collapsed, and one tapped open takes no text. */
    @Test
    public void theNoteTextStartsCollapsedAndTakesNoText() {
        ExpandableTextView text = new ExpandableTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Rivers carve valleys").build());
        // Collapsed, the view keeps the first 11 characters of the text and appends a "Read more"
        // suffix.
        assertEquals("Rivers carv Read more", text.getText().toString());
        text.performClick();
        // After the view is expanded, a null text is shown as empty.
        text.setText(null);
        assertEquals("", text.getText().toString());
    }

    /** A web link's address opens in the app's web view. */
    @Test
    public void aWebLinkOpensFromTheFeed() throws Exception {
        Activity reader = studentReader();
        FeedsActivity feeds = feeds(reader);
        row(feeds, "w-1").findViewById(R.id.weblink_url).performClick();
        // The web view is started from the reader, so its shadow records the intent.
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "/atlas", web.getStringExtra("url"));
    }

    /** With an annotation whose place left the book, the feed offers the re-tag row and its help. */
    @Test
    public void theRetagHelpOpensFromTheFeed() throws Exception {
        FeedsActivity feeds = feeds(studentReader());
        // The row is visible because o-1 has ranges of -1.
        assertEquals(View.VISIBLE, feeds.findViewById(R.id.retag_annotation_view).getVisibility());
        feeds.findViewById(R.id.txt_how_to_retag).performClick();
        // Robolectric records the last alert dialog shown, which is the help.
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(feeds.getString(R.string.FEEDS_RETAG_HELP_MESSAGE), shadowOf(help).getMessage().toString());
        ((CheckBox) feeds.findViewById(R.id.chkbox_tagged_annotations)).setChecked(true);
        assertEquals("o-1", ids(feeds));
    }
}
