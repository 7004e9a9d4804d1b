/*
 * Drives the reader as a user and its web page would. open logs in through BookshelfTest and
 * OverviewTest and waits for the page's JavaScript bridge. The test then plays the page: page()
 * sends bridge messages, and sentToPage and createdByPage read the app's requests back from the
 * last evaluated script. sync taps save/sync and polls the stub server's stored records.
 * freshInstall clears preferences and files, so a second open() plays a new device that must pull
 * from the server. A test's helpers must run in order: select, screen, result, then createdByPage.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.tordenex.reader.ReaderActivity;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import app.annotations2.AnnotationManager;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import jsbridge.ReaderJsBridge;

/** Annotations made in the reader (the test speaks for its page), synced to the server and back to a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class, app.testing.HostAbsSpinner.class})
public class AnnotationTest {
    // Each test gets its own StubServer and outbox, started before the test and stopped after it.
    @Rule
    public final TestServer server = new TestServer();

    /** The reader with bk-1001 open, for student1. */
    private static ReaderActivity open(TestServer server) throws Exception {
        // The default account, which the tests read back on the server as u1001.
        return open(server, "student1", "pass1234");
    }

    private static ReaderActivity open(TestServer server, String user, String password) throws Exception {
        // Logs in on the shelf and opens the book through the other tests' helpers.
        ReaderActivity reader = (ReaderActivity) OverviewTest.reader(new BookshelfTest().shelfAt(server, user, password));
        // The bridge is null until the reader registers it on the WebView, so open waits for it,
        // for up to 10 s.
        AppDriver.waitFor(() -> bridge(reader) != null, 10000);
        // actionType 122 is also used below to store changes; here dataType 27 carries the
        // settings.
        page(bridge(reader), "updateData", 122, 27, new JSONObject().put("bodyFontSize", "100")); // the page's first settings
        // Asks, as the page does on load, for data type 8 and names the callback "cb-1".
        bridge(reader).getData(new JSONObject().put("dataType", 8).put("id", "cb-1").toString()); // and its annotations and bookmarks
        // The app answers by evaluating handleGetDataCallBack('cb-1', ...); this waits for that
        // script, which is the sign that the reader has finished loading.
        AppDriver.waitFor(() -> lastScript(reader) != null && lastScript(reader).contains("handleGetDataCallBack('cb-1'"), 10000);
        return reader;
    }

    /** A second device: the app's state and data gone, as after a fresh install. */
    static void freshInstall() throws Exception {
        AppDriver.reset();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // list() gives null when the folder does not exist yet; the loop then runs over an empty
        // array.
        String[] prefs = new java.io.File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) {
            // The preference name is the file name without ".xml". commit() writes synchronously,
            // so the next open sees the cleared values.
            app.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
        }
        // Files.walk lists the folder before its contents.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(app.getFilesDir().toPath())) {
            // Reverse order puts each child before its parent, because File.delete removes no
            // folder that still holds files. The files folder itself comes last.
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(java.io.File::delete);
        }
    }

    static ReaderJsBridge bridge(ReaderActivity reader) {
        // Robolectric keeps each object added with addJavascriptInterface under its name. The
        // result is null until the reader adds "webViewInterface".
        return (ReaderJsBridge) shadowOf((WebView) reader.findViewById(R.id.webView)).getJavascriptInterface("webViewInterface");
    }

    static String lastScript(ReaderActivity reader) {
        // Only the most recent script is kept, so callers read it straight after the action that
        // caused it.
        return shadowOf((WebView) reader.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    static AnnotationManager annotations() {
        // Looked up on each call rather than kept, so a check after freshInstall sees whatever the
        // locator holds then.
        return (AnnotationManager) app.core.ServiceLocator.getInstance().getModelStrict("ANNOTATION_PROXY");
    }

    /** The menu the reader puts on the action mode Android starts for a text selection in the page. */
    static Menu selectionMenu(ReaderActivity reader) {
        Menu menu = new android.widget.PopupMenu(reader, reader.findViewById(R.id.webView)).getMenu();
        // ActionMode is abstract. Only getMenu and getMenuInflater return something real; every
        // other method does nothing.
        ActionMode mode = new ActionMode() {
            public void setTitle(CharSequence title) { }
            public void setTitle(int resId) { }
            public void setSubtitle(CharSequence subtitle) { }
            public void setSubtitle(int resId) { }
            public void setCustomView(android.view.View view) { }
            public void invalidate() { }
            public void finish() { }
            public Menu getMenu() { return menu; }
            public CharSequence getTitle() { return null; }
            public CharSequence getSubtitle() { return null; }
            public android.view.View getCustomView() { return null; }
            public android.view.MenuInflater getMenuInflater() { return reader.getMenuInflater(); }
        };
        // The reader is handed the mode as Android hands one over for a text selection. The
        // returned menu then holds the reader's items, with their visibility.
        reader.onActionModeStarted(mode);
        return menu;
    }

    /** What the page sends through the bridge. */
    static void page(ReaderJsBridge bridge, String call, int actionType, int dataType, Object params) throws Exception {
        // params goes in as JSON text. For example, select sends actionType 101, dataType 0 and
        // stringParams {"isSelectionOverlapped":false}.
        JSONObject m = new JSONObject().put("actionType", actionType).put("dataType", dataType).put("stringParams", params.toString());
        // Any call name other than "performAction" goes to updateData.
        if (call.equals("performAction")) bridge.performAction(m.toString());
        else bridge.updateData(m.toString());
    }

    /** The page's tap on a stored highlight: the app shows its menu (colours, share, delete); returns the menu's row. */
    static android.view.View tapHighlight(ReaderActivity reader, String id) throws Exception {
        // actionType 100 names the tapped annotation ids and gives a tap point of (20, 40).
        page(bridge(reader), "performAction", 100, 0, new JSONObject().put("annotations", new org.json.JSONArray().put(id))
                .put("launchedFromPage", true).put("offset", new JSONObject().put("x", 20).put("y", 40)));
        // The condition never holds, so this only lets 200 ms pass while the app shows its popup.
        AppDriver.waitFor(() -> false, 200);
        // lastWindow must be the popup this tap opened; its list holds the menu.
        android.widget.ListView rows = lastWindow(reader).findViewById(R.id.listViewPopupWindow);
        // The row is built again from the adapter at position 0, not taken from the laid-out list.
        return rows.getAdapter().getView(0, null, rows);
    }

    /** The popup the app showed last over the reader. */
    static android.view.View lastWindow(ReaderActivity reader) {
        // Robolectric's window manager keeps added views in the order they were added. An empty
        // list makes get(-1) throw.
        List<android.view.View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                reader.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        // The newest popup or dialog.
        return shown.get(shown.size() - 1);
    }

    /** What the app last asked the page to do with an annotation: {type, action, data}. */
    static JSONObject sentToPage(ReaderActivity reader) throws Exception {
        // The last script must be a processAnnotation call.
        String script = lastScript(reader);
        // The JSON starts after the 22 characters of "'processAnnotation', '" and ends before the
        // final quote. It arrives JavaScript-escaped, so \" becomes " before it is parsed.
        return new JSONObject(org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(
                script.substring(script.indexOf("'processAnnotation', '") + 22, script.lastIndexOf("'"))));
    }

    @Test
    public void aHighlightSharedWithAGroupReachesAnotherMemberAfterSync() throws Exception {
        // Sharing is checked with this account, whose records the server keeps under u1002.
        ReaderActivity reader = open(server, "teacher1", "teach1234");
        select(reader, R.id.highlight_annotation1);
        createdByPage(reader, "hl-shared");
        // The share row must be shown for this account before it is tapped.
        android.view.View share = tapHighlight(reader, "hl-shared").findViewById(R.id.share_highlight);
        assertEquals(android.view.View.VISIBLE, share.getVisibility());
        share.performClick();
        android.view.View dialog = lastWindow(reader);
        android.widget.ListView groups = dialog.findViewById(R.id.listView_groups);
        // The group rows are built from the adapter, and the checkbox is ticked on the row
        // labelled "Coasts study group".
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            android.view.View row = groups.getAdapter().getView(i, null, groups);
            if (((android.widget.TextView) row.findViewById(R.id.groups)).getText().toString().equals("Coasts study group")) {
                row.findViewById(R.id.checkbox).performClick();
            }
        }
        // Saving the groups makes the app ask the page to update the highlight, with g-2001 among
        // its groups.
        dialog.findViewById(R.id.saveGroups).performClick();
        JSONObject update = sentToPage(reader);
        assertEquals("update", update.getString("action"));
        assertTrue(update.getJSONObject("data").getJSONArray("groups").toString().contains("g-2001"));
        // The app's own request is sent back, marked dirty, as the page would store it.
        page(bridge(reader), "updateData", 122, 3, update.getJSONObject("data").put("isDirty", true)); // the page stores it
        // The false flag is used for annotations throughout this class, and true for bookmarks.
        sync(reader, () -> String.valueOf(server.server.reading().synced("u1002", "bk-1001", false)).contains("g-2001"));

        freshInstall();
        open(server); // student1, a member of the group
        // student1 never made this highlight, so it can only come from the server sync.
        assertTrue(AppDriver.waitFor(() -> annotations().findAnnotationById("hl-shared") != null, 10000));
    }

    @Test
    public void aNoteThatLostItsPlaceIsReTaggedOnTheSelection() throws Exception {
        ReaderActivity reader = open(server);
        // A range of -1 to -1 is how the page reports an annotation it could not place.
        JSONObject lost = note(reader).put("startRange", -1).put("endRange", -1);
        page(bridge(reader), "updateData", 122, 3, lost); // the page found no place for it in the text
        // The re-tag item is shown only when the reader holds such a note.
        assertTrue(selectionMenu(reader).findItem(R.id.re_tag_annotation).isVisible());
        select(reader, R.id.re_tag_annotation);
        android.app.Activity retag = AppDriver.next(5000).get();
        android.widget.ListView list = retag.findViewById(R.id.retag_annotation_list);
        // The list fills asynchronously; it must end with exactly one row, for the lost note.
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        // The row's view tagged "note-1" is the one tapped.
        list.getAdapter().getView(0, null, list).findViewWithTag("note-1").performClick();
        retag.findViewById(R.id.btn_save_retag).performClick();
        JSONObject update = sentToPage(reader);
        assertEquals("note", update.getString("type"));
        assertEquals("update", update.getString("action"));
        assertEquals("note-1", update.getJSONObject("data").getString("id"));
        // Saving closes the re-tag screen.
        assertTrue(retag.isFinishing());
        // put changes the same object and returns it, so the note is sent again with a range of 30
        // to 42.
        page(bridge(reader), "updateData", 122, 3, lost.put("startRange", 30).put("endRange", 42)); // placed on the selection
        // The server's records print as maps, so the new range shows as "startRange=30".
        sync(reader, () -> String.valueOf(server.server.reading().synced("u1001", "bk-1001", false)).contains("startRange=30"));
    }

    @Test
    public void highlightsInFourColoursAreRecolouredDeletedAndSyncedToAFreshInstall() throws Exception {
        ReaderActivity reader = open(server);
        // Menu items and expected CSS classes pair up by index, so item 1 must give
        // op_highlightYellow.
        int[] items = {R.id.highlight_annotation1, R.id.highlight_annotation2, R.id.highlight_annotation3, R.id.highlight_annotation4};
        String[] colours = {"op_highlightYellow", "op_highlightGreen", "op_highlightPink", "op_highlightBlue"};
        for (int i = 0; i < 4; i++) {
            select(reader, items[i]);
            // Each new highlight takes the id hl-0 to hl-3 unless the app sent one.
            assertEquals(colours[i], createdByPage(reader, "hl-" + i).getString("cssClass"));
        }
        // All four highlights must reach the server before any is changed.
        sync(reader, () -> server.server.reading().synced("u1001", "bk-1001", false).size() == 4);

        tapHighlight(reader, "hl-0").findViewById(R.id.btnColor3layout).performClick(); // yellow becomes pink
        // Parsed the same way as in sentToPage.
        String script = lastScript(reader);
        JSONObject update = new JSONObject(org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(
                script.substring(script.indexOf("'processAnnotation', '") + 22, script.lastIndexOf("'"))));
        assertEquals("update", update.getString("action"));
        assertEquals("op_highlightPink", update.getJSONObject("data").getString("cssClass"));
        // The app's stored copy is round-tripped through its JSON text into a new object, then
        // given the new colour and marked dirty.
        JSONObject changed = new JSONObject(annotations().findAnnotationById("hl-0").toJson().toString())
                .put("cssClass", "op_highlightPink").put("isDirty", true);
        page(bridge(reader), "updateData", 122, 3, changed); // the page stores the new colour

        android.view.View row = tapHighlight(reader, "hl-1");
        // A tag on deleteAnnotation selects that button; otherwise the trash button is used.
        android.view.View delete = row.findViewById(R.id.deleteAnnotation).getTag() != null
                ? row.findViewById(R.id.deleteAnnotation) : row.findViewById(R.id.deleteAnnotation_trash); // the one shown
        delete.performClick();
        // Deletion asks for confirmation; the positive button confirms it.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main thread before the deleted ids are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(annotations().getDeletedIds().toString().contains("hl-1")); // kept for the sync to tell the server
        // One of the four highlights is gone, and the pink change must have arrived too.
        sync(reader, () -> server.server.reading().synced("u1001", "bk-1001", false).size() == 3
                && String.valueOf(server.server.reading().synced("u1001", "bk-1001", false)).contains("op_highlightPink"));

        freshInstall();
        ReaderActivity again = open(server);
        // hl-3 appearing shows that the pulled data has arrived, before hl-0 and hl-1 are checked.
        assertTrue(AppDriver.waitFor(() -> annotations().findAnnotationById("hl-3") != null, 10000));
        assertEquals("op_highlightPink", annotations().findAnnotationById("hl-0").toJson().getString("cssClass"));
        assertEquals(null, annotations().findAnnotationById("hl-1"));
    }

    /** Selects text, picks the menu item and, as the page, finds no overlap with another annotation. */
    static void select(ReaderActivity reader, int item) throws Exception {
        // The menu item must come before the page's answer; 101 with no overlap lets the app carry
        // on with the item.
        selectionMenu(reader).performIdentifierAction(item, 0);
        page(bridge(reader), "performAction", 101, 0, new JSONObject().put("isSelectionOverlapped", false));
    }

    /** The annotation the app last asked the page to create, as the page stores it back (with its id and range). */
    static JSONObject createdByPage(ReaderActivity reader, String id) throws Exception {
        // Waits for up to 5 s for the app's create request.
        AppDriver.waitFor(() -> lastScript(reader) != null && lastScript(reader).contains("processAnnotation"), 5000);
        String script = lastScript(reader);
        JSONObject sent = new JSONObject(org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(
                script.substring(script.indexOf("'processAnnotation', '") + 22, script.lastIndexOf("'"))));
        // A request with no data object starts from an empty one.
        JSONObject data = sent.optJSONObject("data") == null ? new JSONObject() : sent.getJSONObject("data");
        // An id the app sent is kept; otherwise the test's id is used. This is why recordVoiceNote
        // can pass "unused" and still get the app's id. The place is fixed: spine ch1, range 10 to
        // 20, text "river". The time is the current time in milliseconds, as a string.
        JSONObject a = data.put("id", data.optString("id").isEmpty() ? id : data.getString("id")).put("type", sent.getString("type")).put("spineId", "ch1")
                .put("startRange", 10).put("endRange", 20).put("selectedText", "river").put("isDirty", true).put("inSession", true)
                .put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
        // 104 is sent for new annotations and bookmarks, 105 for removed bookmarks and 122 for
        // changes to stored annotations.
        page(bridge(reader), "updateData", 104, 3, a);
        // The same object that was sent is returned, so callers can read fields the app chose,
        // such as noteText or cssClass.
        return a;
    }

    /** The reader's save/sync item, until the server holds what the test waits for. */
    static void sync(ReaderActivity reader, java.util.function.BooleanSupplier until) throws Exception {
        // A single tap on save/sync.
        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        // Fails with "not synced" if the condition still does not hold after 10 s.
        assertTrue("not synced", AppDriver.waitFor(until, 10000));
        AppDriver.waitFor(() -> !data.DataManager.getInstance().isShowing(), 10000); // the app has the answer, before a fresh install drops its state
    }

    /** A note written on the selection, saved, and made by the page as "note-1". */
    static JSONObject note(ReaderActivity reader) throws Exception {
        select(reader, R.id.note_annotation);
        // The note screen the reader started.
        Activity note = screen(reader);
        ((android.widget.EditText) note.findViewById(R.id.note_text)).setText("Tides come twice a day");
        note.findViewById(R.id.btn_save).performClick();
        // Hands the saved note back to the reader, which then asks the page to create it.
        result(reader, note);
        return createdByPage(reader, "note-1");
    }

    @Test
    public void aNoteOnASelectionReachesTheServer() throws Exception {
        ReaderActivity reader = open(server);
        JSONObject created = note(reader);
        // The text came from the app's create request, which createdByPage keeps.
        assertEquals("Tides come twice a day", created.getString("noteText"));
        sync(reader, () -> !server.server.reading().synced("u1001", "bk-1001", false).isEmpty());
        assertEquals("Tides come twice a day", server.server.reading().synced("u1001", "bk-1001", false).get(0).get("noteText"));
    }

    /** A note's screen made again with its saved state (as after a rotation) still shows the note. */
    @Test
    public void aNoteScreenRecreatedStillShowsTheNote() throws Exception {
        ReaderActivity reader = open(server);
        select(reader, R.id.note_annotation);
        // The controller is kept so the screen can be destroyed after its result is handed over.
        ActivityController<? extends Activity> made = AppDriver.next(5000);
        ((EditText) made.get().findViewById(R.id.note_text)).setText("Tides come twice a day");
        made.get().findViewById(R.id.btn_save).performClick();
        result(reader, made.get());
        made.pause().stop().destroy(); // the screen that wrote it is gone
        createdByPage(reader, "note-1");
        tapHighlight(reader, "note-1").findViewById(R.id.overlappingRelativeLayout).performClick(); // the page's tap, then the menu row
        // recreate() runs the save and restore of instance state, as a rotation would.
        Activity note = AppDriver.next(5000).recreate().get();
        // The restored screen must show the note's text in its label.
        assertEquals("Tides come twice a day", ((TextView) note.findViewById(R.id.txtLabel)).getText().toString());
    }

    /** A bookmark as the page saves it for the page shown. */
    static JSONObject bookmark(String id, String spine, String title) throws Exception {
        // The chapter id is "toc-" plus the spine, and the time stamp is fixed.
        return new JSONObject().put("id", id).put("spineId", spine).put("chapterId", "toc-" + spine).put("topicId", "")
                .put("rangeIndex", 0).put("title", title).put("timeStamp", "1765000000").put("isDirty", true);
    }

    @Test
    public void bookmarksAddedAndRemovedFromTheMenuReachAFreshInstall() throws Exception {
        ReaderActivity reader = open(server);
        ReaderJsBridge bridge = bridge(reader);
        // The first tap asks the page to render a bookmark; the page answers by storing bm-1.
        shadowOf(reader).clickMenuItem(R.id.item_bookmark);
        assertTrue(lastScript(reader).contains("renderBookmark"));
        page(bridge, "updateData", 104, 4, bookmark("bm-1", "ch1", "Estuaries"));
        shadowOf(reader).clickMenuItem(R.id.item_bookmark);
        page(bridge, "updateData", 104, 4, bookmark("bm-2", "ch2", "Deltas"));
        // Both bookmarks must be on the server before one is removed.
        sync(reader, () -> server.server.reading().synced("u1001", "bk-1001", true).size() == 2);
        shadowOf(reader).clickMenuItem(R.id.item_bookmark); // on a bookmarked page the page removes it
        // The page reports the removal with actionType 105, naming only the bookmark's id.
        page(bridge, "updateData", 105, 4, new JSONObject().put("bookmarkId", "bm-2"));
        sync(reader, () -> server.server.reading().synced("u1001", "bk-1001", true).size() == 1);

        freshInstall();
        ReaderActivity again = open(server);
        // Bookmarks are looked up through the shelf model, not the annotation model.
        app.book.data.BookshelfPresenter shelf = (app.book.data.BookshelfPresenter) app.core.ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        assertTrue(AppDriver.waitFor(() -> shelf.findBookmarkById("bm-1") != null, 10000));
        // The removal reached the server, so the new install never sees bm-2.
        assertEquals(null, shelf.findBookmarkById("bm-2"));
    }

    /** A reader who changed no setting: the first sync sends a note and a bookmark, and a fresh install lists them. */
    @Test
    public void aFirstSyncWithNoSettingChangeReachesTheListsOfAFreshInstall() throws Exception {
        ReaderActivity reader = open(server);
        note(reader);
        shadowOf(reader).clickMenuItem(R.id.item_bookmark);
        page(bridge(reader), "updateData", 104, 4, bookmark("bm-1", "spine-1", "Streams"));
        // One annotation and one bookmark on the server.
        sync(reader, () -> server.server.reading().synced("u1001", "bk-1001", false).size() == 1
                && server.server.reading().synced("u1001", "bk-1001", true).size() == 1);

        freshInstall();
        ReaderActivity again = open(server);
        // The reopened reader passes both the note and the bookmark to the page in its latest
        // script.
        assertTrue(lastScript(again).contains("note-1") && lastScript(again).contains("bm-1")); // handed to the page
        shadowOf(again).clickMenuItem(R.id.item_feed);
        // The feed screen lists the notes.
        com.tordenex.reader.feeds.FeedsActivity feeds = (com.tordenex.reader.feeds.FeedsActivity) AppDriver.next(5000).get();
        AppDriver.waitFor(() -> feeds.getFeedModel().getView() != null, 5000);
        android.widget.ListView notes = (android.widget.ListView) feeds.getFeedModel().getView();
        // The first list item is the synced note.
        assertEquals("note-1", ((app.annotations2.Highlight) notes.getAdapter().getItem(0)).getId());
        // Closed before the bookmarks screen opens, so AppDriver.next picks up the bookmarks
        // screen next.
        feeds.finish();
        shadowOf(again).clickMenuItem(R.id.item_my_bookmarks);
        android.app.Activity marks = AppDriver.next(5000).get();
        // Waits until the bookmarks fragment's list exists.
        AppDriver.waitFor(() -> OverviewTabsTest.list(marks, fragments.BookmarksFragment.class) != null, 5000);
        android.widget.ExpandableListView chapters = (android.widget.ExpandableListView) OverviewTabsTest.list(marks, fragments.BookmarksFragment.class);
        // The single bookmark gives a single chapter group.
        assertEquals(1, chapters.getExpandableListAdapter().getGroupCount());
    }

    /** The screen the reader started for a result, and its result handed back to the reader. */
    static android.app.Activity screen(ReaderActivity reader) throws Exception {
        return AppDriver.next(5000).get();
    }

    static void result(ReaderActivity reader, android.app.Activity screen) {
        // Takes the intent the reader started for a result, which Robolectric then drops from its
        // record. It hands the screen's result code and data to the reader, as Android does when a
        // screen finishes.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the service the app started, as Android would. */
    static android.app.Service runService() {
        // Robolectric records started services; this takes the oldest one, and null means the app
        // started none.
        android.content.Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", started);
        // Creates UploadService with that intent and calls onStartCommand with flags 0 and start
        // id 1.
        return org.robolectric.Robolectric.buildService(com.taldatra.service.UploadService.class, started).create().startCommand(0, 1).get();
    }

    /** Records a voice note on a selection, plays it back, saves it and, as the page, stores it; returns it. */
    static JSONObject recordVoiceNote(ReaderActivity reader) throws Exception {
        // Granted before recording is started.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        select(reader, R.id.voice_annotation);
        android.app.Activity voice = screen(reader);
        voice.findViewById(R.id.btn_record).performClick();
        // The screen keeps its recording path in the private field filePath, read here by
        // reflection.
        java.lang.reflect.Field take = voice.getClass().getDeclaredField("filePath");
        take.setAccessible(true);
        java.io.File file = new java.io.File((String) take.get(voice)); // where the recorder was told to write
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3, 4}); // what the microphone gave (Robolectric's recorder writes nothing)
        // Registers a 3000 ms length, with no delay to prepare, so that Robolectric's player can
        // play the file.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Stops recording before playing back, the order the screen offers.
        voice.findViewById(R.id.btn_stop_edt).performClick();
        voice.findViewById(R.id.btn_play_edt).performClick();
        ((android.widget.EditText) voice.findViewById(R.id.edt_voice_annotation)).setText("Estuary sounds");
        voice.findViewById(R.id.btn_save).performClick();
        result(reader, voice);
        // A voice note carries the id the app gave it, so "unused" is never applied.
        JSONObject created = createdByPage(reader, "unused");
        assertEquals("voice", created.getString("type"));
        // The recording's file name is the note's id plus ".mp4".
        assertEquals(file.getName(), created.getString("id") + ".mp4");
        return created;
    }

    @Test
    public void aVoiceNoteIsRecordedPlayedAndUploadedThroughTheUploadService() throws Exception {
        ReaderActivity reader = open(server);
        recordVoiceNote(reader);
        sync(reader, () -> !server.server.reading().synced("u1001", "bk-1001", false).isEmpty());
        // Gives the app time to start the upload service after the sync.
        AppDriver.waitFor(() -> false, 500);
        runService();
        // The record gains a download address once the service has uploaded the file.
        assertTrue(AppDriver.waitFor(() -> !String.valueOf(server.server.reading().synced("u1001", "bk-1001", false).get(0).get("downloadUrl")).isEmpty(), 10000));
        AppDriver.waitFor(() -> false, 500); // the receiver hands the result to the app: the upload is done
        // runService took the only recorded start, so this sync must start no further upload.
        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        AppDriver.waitFor(() -> false, 1500);
        // A null here means the uploaded note was not queued again.
        assertEquals(null, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());

        // The id the server stored, for lookup on the new install.
        String id = String.valueOf(server.server.reading().synced("u1001", "bk-1001", false).get(0).get("id"));
        freshInstall();
        ReaderActivity again = open(server);
        assertTrue(AppDriver.waitFor(() -> annotations().findAnnotationById(id) != null, 10000));
        tapHighlight(again, id).findViewById(R.id.overlappingRelativeLayout).performClick(); // the page's tap, then the menu row
        android.app.Activity voice = screen(again);
        // The new install has no local recording, so it fetches one through HostDownloadManager.
        voice.findViewById(R.id.btn_download_edt).performClick();
        // The download lands in the book's folder, at recordings/<id>.mp4.
        java.io.File take = new java.io.File(app.util2.StorageLocations.getInstance().getFolderPath("bk-1001"), "recordings/" + id + ".mp4");
        assertTrue("not downloaded", AppDriver.waitFor(take::isFile, 10000));
        // The 4 bytes written as the recording.
        assertEquals(4, take.length());
    }

    @Test
    public void theServersOutdatedBookCodeStopsTheUpload() throws Exception {
        ReaderActivity reader = open(server);
        recordVoiceNote(reader);
        sync(reader, () -> !server.server.reading().synced("u1001", "bk-1001", false).isEmpty());
        AppDriver.waitFor(() -> false, 500);
        // Changes the book's version on the server after the sync, before the upload runs.
        server.server.data().book("bk-1001").put("version", "1.2.0");
        android.app.Service upload = runService();
        // The upload service ends itself rather than uploading.
        assertTrue(AppDriver.waitFor(() -> shadowOf(upload).isStoppedBySelf(), 10000));
        // getOrDefault gives "" when the record has no downloadUrl.
        assertEquals("", String.valueOf(server.server.reading().synced("u1001", "bk-1001", false).get(0).getOrDefault("downloadUrl", "")));
    }

    /** Walks the file explorer from its root down to the file and picks it. */
    static void pick(android.app.Activity explorer, java.nio.file.Path file) {
        android.widget.ListView list = explorer.findViewById(R.id.listViewFile);
        // A Path iterates over its name parts, without the root; for example /tmp/picked/coast.png
        // gives tmp, picked and coast.png.
        for (java.nio.file.Path part : file) {
            int at = -1;
            // Finds the row whose name matches the part, stopping at the first match.
            for (int i = 0; i < list.getAdapter().getCount() && at < 0; i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                if (((android.widget.TextView) row.findViewById(R.id.txtFileName)).getText().toString().equals(part.toString())) at = i;
            }
            // The test fails if a part has no row.
            assertTrue("no row " + part, at >= 0);
            // The same list is searched again for the next part, so a click on a folder must bring
            // up that folder's entries.
            list.performItemClick(null, at, at);
        }
    }

    @Test
    public void aFileFromTheFileExplorerIsAttachedAndUploaded() throws Exception {
        ReaderActivity reader = open(server);
        assertTrue(!selectionMenu(reader).findItem(R.id.file_annotation).isVisible()); // the code hides the item
        select(reader, R.id.file_annotation);
        android.app.Activity attach = screen(reader);
        // A three-byte file in a new temporary folder.
        java.nio.file.Path picked = java.nio.file.Files.createTempDirectory("picked").resolve("coast.png");
        java.nio.file.Files.write(picked, new byte[] {9, 8, 7});
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        attach.findViewById(R.id.btnBrowse).performClick();
        android.app.Activity explorer = AppDriver.next(5000).get();
        pick(explorer, picked);
        // The explorer's result goes back to the attach screen, the same way result() passes a
        // result to the reader.
        shadowOf(attach).receiveResult(shadowOf(attach).getNextStartedActivityForResult().intent,
                shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        ((android.widget.EditText) attach.findViewById(R.id.edt_file_annotation)).setText("Coast map");
        attach.findViewById(R.id.btn_save).performClick();
        result(reader, attach);
        JSONObject created = createdByPage(reader, "file-1");
        // The attached file keeps its name.
        assertEquals("coast.png", created.getJSONArray("files").getJSONObject(0).getString("name"));
        sync(reader, () -> !server.server.reading().synced("u1001", "bk-1001", false).isEmpty());
        AppDriver.waitFor(() -> false, 500);
        runService();
        // Once uploaded, the server's record points the file at an attachment address.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(server.server.reading().synced("u1001", "bk-1001", false).get(0).get("files"))
                .contains("/server/attachment/"), 10000));
    }

    @Test
    public void aWebLinkIsSavedOnlyWithAValidUrl() throws Exception {
        ReaderActivity reader = open(server);
        select(reader, R.id.weblink_annotation);
        android.app.Activity link = screen(reader);
        ((android.widget.EditText) link.findViewById(R.id.edt_weblink)).setText("Tide tables");
        ((android.widget.EditText) link.findViewById(R.id.edt_weblinkURL)).setText("tides at the coast");
        // Text that is not a web address leaves save disabled.
        assertTrue(!link.findViewById(R.id.btn_save).isEnabled());
        ((android.widget.EditText) link.findViewById(R.id.edt_weblinkURL)).setText(server.url() + "/server/status");
        link.findViewById(R.id.edt_weblinkURL).requestFocus();
        link.findViewById(R.id.edt_weblink).requestFocus(); // leaving the address asks for its preview
        // Waits for up to 10 s for the preview image.
        assertTrue("no preview", AppDriver.waitFor(() -> ((android.widget.ImageView) link.findViewById(R.id.imgLinkURL_edt)).getDrawable() != null, 10000));
        ((android.widget.EditText) link.findViewById(R.id.edt_weblinkURL)).setText("https://tides.example.org/today");
        // Any valid address enables save, whether or not it has a preview.
        assertTrue(link.findViewById(R.id.btn_save).isEnabled());
        link.findViewById(R.id.btn_save).performClick();
        result(reader, link);
        JSONObject created = createdByPage(reader, "web-1");
        assertEquals("https://tides.example.org/today", created.getString("url"));
        sync(reader, () -> !server.server.reading().synced("u1001", "bk-1001", false).isEmpty());
        // The name is stored on the server as the label.
        assertEquals("Tide tables", server.server.reading().synced("u1001", "bk-1001", false).get(0).get("label"));
    }

    @Test
    public void aLinkToAChapterIsSavedAndJumpsThereButNotToABookNotDownloaded() throws Exception {
        ReaderActivity reader = open(server);
        select(reader, R.id.hyperlink_annotation);
        android.app.Activity link = screen(reader);
        android.widget.Spinner books = link.findViewById(R.id.spinnerBooks_edt);
        books.setSelection(1); // the books list: this book (the only one downloaded)
        // The chapter list fills only after a book is chosen, so this waits for more than two
        // entries.
        AppDriver.waitFor(() -> ((android.widget.Spinner) link.findViewById(R.id.spinnerChapter_edt)).getCount() > 2, 5000);
        android.widget.Spinner chapters = link.findViewById(R.id.spinnerChapter_edt);
        for (int i = 0; i < chapters.getCount(); i++) {
            // Chooses the entry whose text holds the quoted id "toc-spine-2"; if several match,
            // the last one wins.
            if (String.valueOf(chapters.getItemAtPosition(i)).contains("\"toc-spine-2\"")) chapters.setSelection(i); // chapter 2, not a topic
        }
        // Lets 200 ms pass so the spinner can report its selection to the screen.
        AppDriver.waitFor(() -> false, 200);
        ((android.widget.EditText) link.findViewById(R.id.edtLabel_edt)).setText("See chapter 2");
        link.findViewById(R.id.btn_save).performClick();
        result(reader, link);
        JSONObject created = createdByPage(reader, "link-1");
        assertEquals("bk-1001", created.getString("linkedBookId"));
        assertEquals("spine-2", created.getString("linkedSpineId")); // chapter 2 of the book's contents

        // actionType 129 is the page's tap on a link annotation; this one points to bk-1002.
        page(bridge(reader), "performAction", 129, 0, new JSONObject().put("id", "link-elsewhere").put("linkedBookId", "bk-1002")
                .put("linkedBookTitle", "Numbers at Work").put("linkedSpineId", "ch1")); // a link to a book not downloaded
        // A book not on the device makes the reader show a dialog and stay open.
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(!reader.isFinishing());
        // A tap on the saved link names only its id; the app finds the rest itself.
        page(bridge(reader), "performAction", 129, 0, new JSONObject().put("id", "link-1"));
        assertTrue(reader.isFinishing()); // the reader reopens the book at the linked chapter
    }

    @Test
    public void aFlashcardIsMadeFromTheSelection() throws Exception {
        ReaderActivity reader = open(server);
        // A flashcard needs the selected text from the page first.
        selectionMenu(reader).performIdentifierAction(R.id.flashcard_annotation, 0);
        // actionType 160 carries the selected text, and is sent before the overlap answer at 101.
        page(bridge(reader), "performAction", 160, 0, new JSONObject().put("selectedText", "estuary"));
        page(bridge(reader), "performAction", 101, 0, new JSONObject().put("isSelectionOverlapped", false));
        android.app.Activity card = screen(reader);
        // The card's front starts with the selected text.
        assertEquals("estuary", ((android.widget.EditText) card.findViewById(R.id.et_edit_front)).getText().toString());
        ((android.widget.EditText) card.findViewById(R.id.et_edit_back)).setText("Where a river meets the sea");
        card.findViewById(R.id.btn_save).performClick();
        result(reader, card);
        JSONObject created = createdByPage(reader, "card-1");
        // The card's two sides are stored as sideA and sideB.
        assertEquals("estuary", created.getString("sideA"));
        assertEquals("Where a river meets the sea", created.getString("sideB"));
        sync(reader, () -> !server.server.reading().synced("u1001", "bk-1001", false).isEmpty());
    }
}
