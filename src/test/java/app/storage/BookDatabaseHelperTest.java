/*
 * Runs BookDatabaseHelper against a database file in the Robolectric app's files directory. The
 * tests cover login data stored and read back after a reopen, the download id of an unknown ISBN,
 * and removal of annotation uploads together with a book's content. Login results come as
 * DataEvent objects through the helper's observer list, not as return values.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import events.DataEvent;

@RunWith(RobolectricTestRunner.class)
public class BookDatabaseHelperTest {

    private static DataEvent fetchLogin(BookDatabaseHelper helper) throws Exception {
        final List<DataEvent> events = new ArrayList<>();
        // Each call adds a new observer, so the list only collects events from this fetch.
        helper.addObserver((observable, data) -> events.add((DataEvent) data));
        helper.fetchLoginData();
        // Polls at most 500 times with a 10 ms sleep each, about 5 seconds, idling the main looper
        // on each pass so results posted there are delivered; if none arrives, get(0) throws and
        // the test fails.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.get(0);
    }

    @Test
    public void aStoredLoginIsReadBackAfterTheDatabaseIsReopened() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(context.getFilesDir(), "test.db").getPath();

        BookDatabaseHelper first = new BookDatabaseHelper(context, path);
        // On a fresh file no login is stored, so the first fetch reports LOGIN_NO_DATA.
        assertEquals("LOGIN_NO_DATA", fetchLogin(first).name);
        first.saveLoginInfo(new JSONObject().put("userId", "u1").put("name", "Student One")
                .put("role", "student").put("loggedIn", true).put("accessToken", "tok"));
        // Closing first makes the second helper, opened on the same path, read what reached the
        // file.
        first.close();

        DataEvent event = fetchLogin(new BookDatabaseHelper(context, path));
        assertEquals("LOGIN_DATA_FETCHED", event.name);
        // The event's data carries the stored user as a JSONObject; role is saved but not checked.
        JSONObject user = (JSONObject) event.data;
        assertNotNull(user);
        assertEquals("u1", user.getString("userId"));
        assertEquals("Student One", user.getString("name"));
        assertEquals(true, user.getBoolean("loggedIn"));
        assertEquals("tok", user.getString("accessToken"));
    }

    /** A book with no download yet has download id 0. */
    @Test
    public void anIsbnWithoutADownloadHasDownloadIdZero() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BookDatabaseHelper helper = new BookDatabaseHelper(context, new File(context.getFilesDir(), "test.db").getPath());
        // No row is ever inserted for this ISBN, so 0 is the not-found result.
        assertEquals(0, helper.getDownloadIdByIsbn("9780000000001"));
    }

    /** Deleting a book's content also drops its annotation uploads. */
    @Test
    public void deletingABooksContentDropsItsAnnotationUploads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BookDatabaseHelper helper = new BookDatabaseHelper(context, new File(context.getFilesDir(), "test.db").getPath());
        // status is stored as the string "0" and isDirty as a boolean.
        helper.insertAnnotationUpload(new JSONObject().put("bookId", "bk-1").put("id", "note-1").put("status", "0").put("isDirty", true));
        helper.deleteBookContent("bk-1");
        // The table is queried directly by bookId rather than through the helper, so the count
        // covers every row left for that book.
        Cursor rows = helper.getReadableDatabase().rawQuery("select * from AnnotationUpload where bookId = ?", new String[]{"bk-1"});
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
