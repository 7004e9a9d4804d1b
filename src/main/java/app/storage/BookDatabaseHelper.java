/*
 * Keeps the app's local data in one SQLCipher database: the user login, library books, annotations
 * and their texts, bookmarks, downloads, enrichments, memberships, analytics and assessments. The
 * database is reached through a single helper that createInstance2 builds and getInstance returns.
 * The constructor opens the database, retrying through openEncryptedDatabase, and that first open
 * runs onCreate or onUpgrade to build or migrate the schema. Synchronous methods query or write on
 * the calling thread and return a value. Asynchronous ones start a ContextTask whose
 * doInBackground fills a cursor and whose onPostExecute turns rows into JSON and hands them to
 * postEvent, which notifies the observers added through addObserver. Annotation loading is a chain
 * over the shared annotations field: loadAnnotations fills it, then fetchAnnotationAt and
 * loadAnnotationsText walk it entry by entry until ANNOTATION_DATA_FETCHED is posted.
 */
package app.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import config.FeatureFlags;
import constants.Keys;
import events.DataEvent;
import app.book.Book;
import app.book.reader.AppUtils;
import app.util2.AppConstants;
import app.util2.DownloadConstants;
import app.util2.StorageLocations;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open helper over a SQLCipher database. Each database call checks whether the object is a
 * framework SQLiteDatabase and passes it to SQLiteInstrumentation if so; otherwise it calls the
 * SQLCipher method directly.
 * <p>
 * Reads and writes book, annotation, bookmark, download and assessment rows through the SQLCipher
 * database. Many methods catch and print JSON and database errors instead of throwing them to the
 * caller.
 * <p>
 * Reads and writes the Library, Assessment, Membership and AnnotationUpload tables, and reports
 * async results as DataEvents through the observable. Every method prints and swallows its
 * exceptions, so callers get no error signal.
 * <p>
 * Keeps tables for users, books, annotations, downloads and assessments in a SQLCipher database.
 * Each query checks whether the database object is also a platform SQLiteDatabase. Only then does
 * it go through SQLiteInstrumentation; otherwise the SQLCipher method is called with the same
 * arguments.
 * <p>
 * Local SQLCipher database for the library, downloads, assessments, annotations and login data.
 * <p>
 * Queries run on a background {@link ContextTask} and post their results as a {@link DataEvent},
 * while writes call {@code insert}/{@code update} directly.
 * <p>
 * Data access over a SQLCipher-backed SQLiteOpenHelper. Every method works on the single database
 * field. Several name constants share a value: "bookId" for BOOK_ID_FIELD and TUTORIAL_BOOK_ID,
 * and "id" for ANNOTATION_ROW_ID_FIELD and ENRICHMENT_COLUMN_ID.
 */
// Database reads and writes for the user, the library, annotations and assessments.
// Wrapper class to deal with DB calls asynchronously.
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {

    /**
     * Column name read by isAnnotationDirty. It is the only name constant here with package
     * access; the others are private except the public BOOKMARKS_TABLE.
     */
    final static String ANNOTATION_DIRTY_FIELD = "dirty";
    /**
     * Table name used by deleteBookContent and deleteAllTables. saveBookmarks, fetchBookmarks,
     * getBookmarks and deleteBookData spell "Bookmarks" out as a literal, so renaming the table
     * means changing both kinds of use.
     */
    public final static String BOOKMARKS_TABLE = "Bookmarks";
    /**
     * Key column that several later methods concatenate into "bookId = ?" filters, for example
     * updateDownloadStatus, deleteDownload and deleteHighlights. Those SQL strings follow this
     * constant; the literal "bookId=?" clauses elsewhere do not.
     */
    private final static String BOOK_ID_FIELD = "bookId";
    /**
     * Only deleteBookAssets uses this. It matches the value it is given against the isbn column of
     * AssetDownload, Enrichments and Download.
     */
    private final static String BOOK_ISBN_FIELD = "isbn";
    private final static String EXTRAPARAMS = "extraParams";
    private final static String ANNOTATION_FILE_ID_FIELD = "fileId";
    private final static String ANNOTATION_ID_FIELD = "annotationId";
    /**
     * Primary key of Annotations. AnnotationsText rows point back to it through their annotationId
     * column, and deleteBookContent's subquery relies on that link.
     */
    private final static String ANNOTATION_ROW_ID_FIELD = "id";
    private final static String ANNOTATION_IS_DIRTY_FIELD = "isDirty";
    private final static String ANNOTATION_STATUS_FIELD = "status";
    private final static String ANNOTATION_SPINE_ID_FIELD = "spineId";
    private final static String ANNOTATION_TYPE_FIELD = "type";
    private final static String ANNOTATION_TABLE = "Annotations";
    private final static String ANNOTATION_TEXT_TABLE = "AnnotationsText";
    private final static String ANNOTATION_UPLOAD_TABLE = "AnnotationUpload";
    private final static String ENRICHMENT_TABLE = "Enrichments";
    private final static String ENRICHMENT_COLUMN_ID = "id";
    private final static String ANALYTICSDATA_TABLE = "AnalyticsData";
    private final static String DOWNLOAD_TABLE_FOR_ASSET = "AssetDownload";
    private final static String DOWNLOAD_TABLE = "Download";
    private final static String USERINFO_TABLE = "UserInfo";
    private final static String LIBRARY_BOOKS_TABLE = "Library";
    private final static String ASSESSMENT_TABLE = "Assessment";
    private final static String UPDATE_ENRICHMENT_FOR_APPEARANCE = "updateEnrichmentForAppearance";
    private static final String ASSESSMENT_PSP_DATA_FIELD = "pspData";
    private final static String MEMBERSHIP_TABLE = "Membership";
    private final static String ANNOTATION_DOWNLOAD_TABLE = "AnnotationDownload";
    private final static String EOL_ASSESSMENT_TABLE = "EolAssessment";
    private final static String OP1LIBRARY_TABLE = "OP1Library";
    /**
     * Same statement that onCreate runs for OP1Library. deleteAllTables executes it when deleting
     * from that table throws, so the two copies must be kept alike.
     */
    private final static String OP1LIBRARY_TABLE_CREATE = "create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );";
    /**
     * Used by insertEolAssessment as the bookId column name of EolAssessment. It holds the same
     * text as BOOK_ID_FIELD.
     */
    private final static String TUTORIAL_BOOK_ID = "bookId";
    private final static String EOL_ASSESSMENT_TEST_ID = "testId";
    private final static String EOL_ASSESSMENT_SECTIONS = "sections";
    // Zetetic Integration
    private SQLiteDatabase database;
    /**
     * Process-wide helper, set once by createInstance2 and never reset in this class. getInstance
     * returns null until createInstance2 has run.
     */
    private static BookDatabaseHelper instance;
    /**
     * Handed to every ContextTask through setContext. Also used for resource lookups in
     * createAssessmentTables and loadLibrary, and for the Activity casts.
     */
    private Context context;
    /**
     * Created at the end of the constructor, after both open attempts, so postEvent has an
     * observable whether or not the database opened.
     */
    private ChangeNotifier observable;
    /**
     * Set from context when context is an Activity: in the constructor's last fallback, in
     * onCreate and after each onUpgrade step. A ClassCastException from those casts is caught and
     * printed, and the field keeps its previous value.
     */
    private Activity activity;
    /**
     * Password for openEncryptedDatabase in the constructor's fallback: the Android ID when
     * FeatureFlags.enabled is set, otherwise an empty string. The helper's own opens always use
     * the Android ID passed to super.
     */
    private String name;
    /**
     * Schema version handed to the helper. Opening a file stored at a lower version makes
     * onUpgrade run each step up to this number, so a new step needs both a higher value here and
     * a new case there. A fresh file gets the full schema from onCreate instead.
     */
    private static final int DATABASE_VERSION = 15;


    /**
     * Observable keeps setChanged and clearChanged protected. Widening them lets the helper set
     * the changed flag, which notifyObservers requires before it calls any observer.
     * <p>
     * Observable's setChanged and clearChanged are protected, so they are overridden as public to
     * let this helper mark a change before notifying observers.
     */
    class ChangeNotifier extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public void clearChanged() {
            super.clearChanged();
        }
    }


    private SQLiteDatabase openEncryptedDatabase(String dbName, String dbKey) {
        return SQLiteDatabase.openOrCreateDatabase(dbName, dbKey, null, null, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteConnection connection) {
            }


            @Override
            public void postKey(SQLiteConnection sqLiteConnection) {
                // cipher_migrate upgrades a file written in an older SQLCipher format to the
                // current one. The constructor's fallback relies on this before it reopens the
                // file through the helper.
                sqLiteConnection.execute("PRAGMA cipher_migrate;", null, null);
            }
        });
    }

    /**
     * Shared state of the annotation-loading chain. loadAnnotations replaces it, fetchAnnotationAt
     * reads entries by index, and loadAnnotationsText adds text fields to the same objects in
     * place. A second loadAnnotations started while a chain is still running replaces the array
     * the running chain indexes into.
     */
    private JSONArray annotations;

    public BookDatabaseHelper(Context context, String path) {
        // Arguments to the helper: the Android ID as password, DATABASE_VERSION as the schema
        // version, no factory, error handler or hook, and write-ahead logging off.
        super(context, path, AppUtils.getInstance().getAndroidId(context), null, DATABASE_VERSION, 1, null, null, false);
        this.context = context;
        AppUtils.initInstance();
        // Chooses the key for the fallback open through openEncryptedDatabase. With the flag off,
        // this key differs from the Android ID that the helper itself uses.
        if (FeatureFlags.enabled) {
            name = AppUtils.getInstance().getAndroidId(context);
        } else {
            name = "";
        }

        try {
            // getReadableDatabase is the call that creates or upgrades the file, running onCreate
            // or onUpgrade. The field then keeps the writable handle from the next line, and every
            // other method uses that handle.
            database = getReadableDatabase();
            database = getWritableDatabase();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                // retry after migrating the cipher of an older database file
                database = openEncryptedDatabase(path, name);
                // Keeps the directly opened handle so it can be closed once the helper holds its
                // own. The helper's reopen below therefore sees the file after cipher_migrate has
                // run on it.
                SQLiteDatabase migrated = database;
                database = getReadableDatabase();
                // Closed only after getReadableDatabase has returned. This way the helper opens
                // the file after the migration, and the separate handle is not left open.
                migrated.close();
                database = getWritableDatabase();

            } catch (Exception exception) {
                // Reached when the migrated open or the helper's reopen also failed. database
                // keeps whatever was last assigned to it, which is null when nothing opened, so
                // later calls have no working handle to use.
                try {
                    activity = (Activity) context;
                } catch (Exception ce) {
                    ce.printStackTrace();
                }

            }
        }

        observable = new ChangeNotifier();
    }

    /**
     * Returns the string for key, or an empty string when the key is absent or holds JSON null.
     * getString turns numbers and booleans into text, so {"n":5} gives "5". Most text columns
     * written below go through this, so a missing key is stored as an empty string rather than
     * NULL.
     */
    private String getStringOrEmpty(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            return jsonObject.getString(key);
        }
        return "";
    }

    /**
     * Returns false only when the key is absent. A present key must hold a boolean or the text
     * "true"/"false"; anything else, JSON null included, makes getBoolean throw JSONException to
     * the caller.
     */
    private boolean getBooleanOrFalse(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key)) {
            return jsonObject.getBoolean(key);
        }
        return false;
    }

    /**
     * Returns -1 when the key is absent; otherwise uses getInt, which accepts numbers and numeric
     * strings such as "12" and throws JSONException for anything else. The -1 default reaches
     * columns such as startRange, where hasPlaceholderAnnotation looks for it.
     */
    private int getIntOrDefault(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key)) {
            return jsonObject.getInt(key);
        }
        return -1;
    }

    /**
     * The cache starts as null, and getCache returns this same map rather than a copy.
     * setParams stores the caller's map itself, so later changes to that map are seen here.
     */
    String placeholder = "";
    /**
     * groupBooksByIsbn fills it during the upgrade to version 12, with one entry per ISBN mapped
     * to the comma-joined ids of the books that share it, for example X -> "b1,b2". It stays null
     * in any run where that step and setParams did not execute.
     */
    HashMap<String, String> cache = null;

    /**
     * Parses param as the stored UserInfo JSON, sets key to value and writes the result back. The
     * update has no where clause, so every UserInfo row gets the same extraParams.
     * loadAltServiceUrl passes the first row's JSON here.
     */
    private void updateUserInfoParam(String param, String key, String value) {
        ContentValues values = new ContentValues();
        JSONObject extraParams = null;
        try {
            extraParams = new JSONObject(param);
            extraParams.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("extraParams", !(extraParams instanceof JSONObject) ? extraParams.toString() : JSONObjectInstrumentation.toString(extraParams));

        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.update("UserInfo", values, null, null);
        } else {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "UserInfo", values, null, null);
        }
    }

    /**
     * Builds the singleton on the first call only. Later calls return without touching instance,
     * so the context and path of the first call stay in effect for the whole process.
     */
    public static void createInstance2(Context context) {
        if (instance == null) {
            try {
                // Loads the native SQLCipher library before any database is opened. A failure here
                // is an UnsatisfiedLinkError, which is an Error, so the catch below for Exception
                // does not take it.
                System.loadLibrary("sqlcipher");

                StorageLocations locations = StorageLocations.getInstance();
                // StorageLocations is initialised here when no root is set yet, because the
                // database path below is built from that root.
                if (locations.getStorageRoot() == null) {
                    locations.initialize(context);
                }

                // The file lives directly under the storage root: a root R gives
                // R/OpenPageDatabase.db.
                String path = locations.getStorageRoot() + File.separator + "OpenPageDatabase.db";
                instance = new BookDatabaseHelper(context, path);

            } catch (Exception e) {
                Log.d("exception", "in DataManger.java->createInstance()......" + e.toString());
                // Fallback when anything above throws an Exception: the helper is built with the
                // bare file name instead of a path under the storage root.
                instance = new BookDatabaseHelper(context, "OpenPageDatabase.db");
            }
        }
    }

    /**
     * Returns null until createInstance2 has run once.
     */
    public static BookDatabaseHelper getInstance() {
        return instance;
    }


    /**
     * Removes every AnnotationsText row of one annotation. The public deleteAnnotation calls it
     * only after the Annotations row itself was deleted. String.valueOf turns a null id into the
     * text "null".
     */
    private void deleteAnnotation(String annID) {
        String table = "AnnotationsText";
        String whereClause = "annotationId= ?";
        String[] whereArgs = {String.valueOf(annID)};
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.delete(table, whereClause, whereArgs);
        } else {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, table, whereClause, whereArgs);
        }
    }

    /**
     * Adds each listed key that the JSON lacks, with its default, then writes the whole object
     * back as the Library row's extraParams. Keys already present keep their values:
     * {"version":"3"} keeps "3" and gains totalGroups "", pendingInvites -1, glossaryDefined true
     * and the other defaults. Both migrateLibraryParams and mergeLibraryParams end here.
     */
    private void fillLibraryDefaults(JSONObject dddd, String bookId) {
        try {
            if (!dddd.has("totalGroups")) {
                dddd.put("totalGroups", "");
            }
            if (!dddd.has("bookStatus")) {
                dddd.put("bookStatus", "");
            }
            if (!dddd.has("version")) {
                dddd.put("version", "");
            }
            if (!dddd.has("subscriptions")) {
                dddd.put("subscriptions", null);
            }
            if (!dddd.has("revokeMessage")) {
                dddd.put("revokeMessage", "");
            }
            if (!dddd.has("updateRequiredOnType")) {
                dddd.put("updateRequiredOnType", -1);
            }
            if (!dddd.has("lastSyncTime")) {
                dddd.put("lastSyncTime", "");
            }
            if (!dddd.has("settings")) {
                dddd.put("settings", "");
            }
            if (!dddd.has("glossaryDefined")) {
                dddd.put("glossaryDefined", true);
            }
            if (!dddd.has("pendingInvites")) {
                dddd.put("pendingInvites", -1);
            }
            if (!dddd.has("isSearchDBEncrypted")) {
                dddd.put("isSearchDBEncrypted", false);
            }
            if (!dddd.has("groupSuppression")) {
                dddd.put("groupSuppression", false);
            }
            if (!dddd.has("ttsEnabled")) {
                dddd.put("ttsEnabled", false);
            }
            // The update runs only when every put above succeeded. A JSONException skips the write
            // entirely and is only printed.
            ContentValues values = new ContentValues();
            values.put("extraParams", JSONObjectInstrumentation.toString(dddd));
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.update("Library", values, "bookId=?", new String[]{bookId});
            } else {
                SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", values, "bookId=?", new String[]{bookId});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the array in order and returns the tpSubscriptionId of the first element that has one.
     * An element that is not an object is printed and skipped. Returns null when no element has
     * the key, and saveBook then falls back to the Book's own subscription id.
     */
    private String findSubscriptionId(JSONArray subscriptions) {
        for (int i = 0; i < subscriptions.length(); i++) {
            try {
                JSONObject object = subscriptions.getJSONObject(i);
                if (object.has("tpSubscriptionId")) {
                    return object.getString("tpSubscriptionId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Upgrade step 15 removes every flashcard annotation. saveAnnotationFields creates no
     * AnnotationsText rows for flashcards, so there are no text rows to delete with them.
     */
    private void deleteFlashcardAnnotations(SQLiteDatabase database) {
        String table = "Annotations";
        String whereClause = "type= 'flashcard'";
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.delete(table, whereClause, null);
        } else {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, table, whereClause, null);
        }
    }

    /**
     * Upgrade step 15. Reads every Library row's id and extraParams on a background thread, then
     * in onPostExecute sets lastSyncTime to "0" in each JSON that has the key and writes it back.
     * Rows without the key are left as they are. It works on the db passed by onUpgrade and
     * finishes after onUpgrade has returned.
     */
    private void resetLastSyncTimes(SQLiteDatabase db) {
        AsyncTask task = new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;

            @Override
            protected Void doInBackground(Void... voids) {
                String LibraryQuery = "select bookId , extraParams from Library";
                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = db.rawQuery(LibraryQuery, null);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, LibraryQuery, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (cursor != null && cursor.getCount() != 0) {
                    try {
                        cursor.moveToFirst();
                        do {
                            String bookId = cursor.getString(0);
                            String extraParams = cursor.getString(1);
                            JSONObject json = new JSONObject(extraParams);
                            if (json.has("lastSyncTime")) {
                                json.put("lastSyncTime", "0");
                                ContentValues values = new ContentValues();
                                values.put("extraParams", JSONObjectInstrumentation.toString(json));
                                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                                    db.update("Library", values, "bookId=?", new String[]{bookId});
                                } else {
                                    SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "Library", values, "bookId=?", new String[]{bookId});
                                }
                            }
                        } while (cursor.moveToNext());

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }


                }
                super.onPostExecute(aVoid);
                cursor.close();
            }
        }.setContext(context);

        Void[] params = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute(task, params);
        }
    }

    /**
     * Copies one named value from object into the book's parsed extraParams and writes the result
     * back to its Library row. field selects the key and how it is read: most values are copied as
     * read, "settings" is parsed from a string into a JSON object, and "bookDetailAndSaveSync"
     * copies two flags at once. An unknown field writes the stored JSON back unchanged.
     * updateLibraryExtras calls this after reading the stored JSON in the background.
     */
    private void updateLibraryField(String param, String bookId, String field, JSONObject object) {
        JSONObject extraParams = null;
        try {
            extraParams = new JSONObject(param);
            if (field.equals("lastSyncTime")) {
                // A JSONException from any getter below skips the remaining branches, and
                // extraParams keeps whatever was put before the failure. The write after the catch
                // still runs.
                String lastSyncTime = object.getString("lastSyncTime");
                extraParams.put(field, lastSyncTime);
            } else if (field.equals("settings")) {
                // settings arrives as JSON text and is stored as a nested object:
                // {"settings":"{\"a\":1}"} makes extraParams.settings the object {"a":1}, not the
                // string.
                String settings = object.getString("settings");
                JSONObject jsonSettings = new JSONObject(settings);
                extraParams.put(field, jsonSettings);
            } else if (field.equals("updateRequiredOnType")) {
                int update = object.getInt("updateRequiredOnType");
                extraParams.put("updateRequiredOnType", update);
            } else if (field.equals("bookDetailAndSaveSync")) {
                // Both flags are read before either is written, so if isSaveSyncPopulated is
                // missing, neither value changes.
                int isBookDetailPopulated = object.getInt("isBookDetailPopulated");
                int isSaveSyncPopulated = object.getInt("isSaveSyncPopulated");
                extraParams.put("isBookDetailPopulated", isBookDetailPopulated);
                extraParams.put("isSaveSyncPopulated", isSaveSyncPopulated);
            } else if (field.equals("subscriptions")) {
                JSONArray subscriptions = object.getJSONArray("subscriptions");
                extraParams.put(field, subscriptions);
            } else if (field.equals("bookReadStatus")) {
                extraParams.put("bookReadStatus", object.getInt("bookReadStatus"));
            } else if (field.equals("isBookDetailPopulated")) {
                extraParams.put("isBookDetailPopulated", object.getInt("isBookDetailPopulated"));
            } else if (field.equals("pendingInvites")) {
                extraParams.put("pendingInvites", object.getInt("pendingInvites"));
            } else if (field.equals("oldVersion")) {
                extraParams.put("oldVersion", object.getString("oldVersion"));
            } else if (field.equals("isSearchDBEncrypted")) {
                extraParams.put("isSearchDBEncrypted", object.getBoolean("isSearchDBEncrypted"));
            } else if (field.equals("requireCustomSelection")) {
                extraParams.put("requireCustomSelection", object.getBoolean("requireCustomSelection"));
            } else if (field.equals("isEnrichmentSecured")) {
                extraParams.put("isEnrichmentSecured", object.getBoolean("isEnrichmentSecured"));
            } else if (field.equals(AppConstants.courseCodeKey)) {
                String courseCode = object.getString(AppConstants.courseCodeKey);
                extraParams.put(AppConstants.courseCodeKey, courseCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Library row is rewritten with the JSON built above whether or not a branch matched
        // or succeeded.
        ContentValues values = new ContentValues();
        values.put("extraParams", !(extraParams instanceof JSONObject) ? extraParams.toString() : JSONObjectInstrumentation.toString(extraParams));
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.update("Library", values, "bookId=?", new String[]{bookId});
        } else {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", values, "bookId=?", new String[]{bookId});
        }
    }

    /**
     * Adds one AnnotationsText row for an annotation. type names the kind of text ("text", "label"
     * or "url"), and SQLite assigns the autoincrement id. updateAnnotationText later finds the row
     * by the same annotationId and type.
     */
    private void insertAnnotationText(String content, String type, String id) {
        ContentValues values1 = new ContentValues();
        values1.put("type", type);
        values1.put("annotationId", id);
        values1.put("text", content);
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.insert("AnnotationsText", null, values1);
        } else {
            SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) database, "AnnotationsText", null, values1);
        }
    }

    /**
     * Puts the two arrays into the book's extraParams as changedSpines and deletedSpines,
     * replacing any earlier values, and writes the JSON back. applyLibraryLayout passes its
     * topToolbar as changedKeys and its bottomToolbar as deletedKeys.
     */
    private void updateSpines(String extraParamsString, String bookId, JSONArray changedKeys, JSONArray deletedKeys) {
        JSONObject extraParams = null;
        try {
            extraParams = new JSONObject(extraParamsString);
            extraParams.put("changedSpines", changedKeys);
            extraParams.put("deletedSpines", deletedKeys);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put("extraParams", !(extraParams instanceof JSONObject) ? extraParams.toString() : JSONObjectInstrumentation.toString(extraParams));
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.update("Library", values, "bookId=?", new String[]{bookId});
        } else {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", values, "bookId=?", new String[]{bookId});
        }

    }

    /**
     * Merges an edited annotation's type-specific fields into its stored extraParams. The id is
     * read at once, so a missing id throws JSONException to updateAnnotation before any task
     * starts. The stored JSON is then read in the background, and updateAnnotationExtras writes
     * the merge in onPostExecute, after updateAnnotation has returned.
     */
    private void applyAnnotationsById(JSONObject annotation) throws JSONException {
        String id = annotation.getString("id");
        AsyncTask task = new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;

            @Override
            protected Void doInBackground(Void... voids) {
                String LibraryQuery = "select extraParams from Annotations where id = ?";
                String[] queryArgs = {id};
                // Reads the live field rather than a parameter, so the query uses whatever handle
                // the helper holds when the task runs.
                SQLiteDatabase database = BookDatabaseHelper.this.database;
                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = database.rawQuery(LibraryQuery, queryArgs);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, LibraryQuery, queryArgs);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        do {
                            String extraParams = cursor.getString(0);
                            // id is the Annotations primary key, so at most one row comes back;
                            // the loop still merges every row it receives.
                            updateAnnotationExtras(extraParams, annotation);

                        } while (cursor.moveToNext());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    super.onPostExecute(aVoid);
                }
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }

        }.setContext(context);
        Void[] params = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute(task, params);
        }
    }

    /**
     * Upgrade step 11, reached through createMembershipTable. Reads every Library row's
     * extraParams and id in the background, then in onPostExecute passes each parsed JSON to
     * fillLibraryDefaults, which fills missing keys and rewrites the row. A row whose JSON does
     * not parse ends the loop for all later rows, and the error is printed.
     */
    private void migrateLibraryParams(SQLiteDatabase database) {

        AsyncTask task = new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;

            @Override
            protected Void doInBackground(Void... voids) {
                String LibraryQuery = "SELECT extraParams , bookId FROM Library";
                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = database.rawQuery(LibraryQuery, null);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, LibraryQuery, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        Log.d("", "cursor " + cursor.getCount());
                        cursor.moveToFirst();
                        do {
                            String extraParams = cursor.getString(0);
                            String bookId = cursor.getString(1);
                            JSONObject json = new JSONObject(extraParams);
                            fillLibraryDefaults(json, bookId);
                        } while (cursor.moveToNext());
                    } else {
                        Log.d("", "cursor " + cursor.getCount());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    super.onPostExecute(aVoid);
                }
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }

        }.setContext(context);
        Void[] params = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute(task, params);
        }

    }

    /**
     * For each ISBN in the map, splits its comma-joined book ids and sets that ISBN on the
     * matching rows of Enrichments, Download and AssetDownload. Example: X -> "b1,b2" becomes the
     * filter "bookId IN ( ?,? )" with args b1 and b2, and isbn X is written in each table. Does
     * nothing for a null or empty map.
     */
    private void updateIsbnForBooks(HashMap<String, String> isbnBooks, SQLiteDatabase database) {
        if (isbnBooks != null && isbnBooks.size() > 0) {
            for (Map.Entry<String, String> entry : isbnBooks.entrySet()) {
                String bookIds = entry.getValue();
                // The -1 limit keeps trailing empty pieces, so "b1," gives ["b1", ""]. The
                // placeholder count below then still equals the number of arguments.
                String[] bookIdArgs = bookIds.split(",", -1);
                String whereClause = "bookId IN ( " + buildPlaceholders(bookIdArgs.length) + " )";
                ContentValues values = new ContentValues();
                values.put("isbn", entry.getKey().toString());

                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    database.update("Enrichments", values, whereClause, bookIdArgs);
                } else {
                    SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Enrichments", values, whereClause, bookIdArgs);
                }

                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    database.update("Download", values, whereClause, bookIdArgs);
                } else {
                    SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Download", values, whereClause, bookIdArgs);
                }

                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    database.update("AssetDownload", values, whereClause, bookIdArgs);
                } else {
                    SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "AssetDownload", values, whereClause, bookIdArgs);
                }
            }
        }
    }

    /**
     * Returns count question marks joined by commas: 3 gives "?,?,?" and 1 gives "?". split above
     * always yields at least one piece, so count is never 0 here.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    private void groupBooksByIsbn(SQLiteDatabase database) {

        // GROUP BY lib1.bookId collapses the self-join to one row per Library book with its isbn,
        // so each book id is added to the map once. A book whose isbn is NULL goes under the null
        // key.
        String query = "SELECT lib1.bookId as bookId, lib1.isbn as isbn FROM Library as lib1 LEFT JOIN Library as lib2 ON lib1.isbn = lib2.isbn GROUP BY lib1.bookId;";

        Cursor cursor = null;
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = database.rawQuery(query, null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, query, null);
        }

        HashMap<String, String> isbnBooks = new HashMap<>();
        // The map is built on this thread during the upgrade, after addIsbnColumns has added the
        // isbn columns that updateIsbnForBooks writes.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String isbn = cursor.getString(cursor.getColumnIndex("isbn"));
                String bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                // Appends to an existing entry: rows (b1,X), (b2,X), (b3,Y) give X -> "b1,b2" and
                // Y -> "b3".
                if (isbnBooks.containsKey(isbn)) {
                    String s = isbnBooks.get(isbn);
                    s = s + "," + bookId;
                    isbnBooks.put(isbn, s);

                } else {
                    isbnBooks.put(isbn, bookId);
                }
            }
            cursor.close();
            updateIsbnForBooks(isbnBooks, database);
            // This same map object becomes the cache that getCache returns.
            setParams(isbnBooks);
        }
    }

    /**
     * Upgrade step 11. IF NOT EXISTS lets the statement succeed when onCreate already made the
     * table. Afterwards it queues migrateLibraryParams to fill default keys into every book's
     * extraParams.
     */
    private void createMembershipTable(SQLiteDatabase database) {
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
        } else {
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, "CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
        }
        migrateLibraryParams(database);
    }


	/**
	 * Upgrade step 6. It has no catch of its own, so if the ALTER fails, for example because the
	 * column already exists, the exception reaches onUpgrade, which ends its loop of steps.
	 */
	private void addCopyrightColumn(SQLiteDatabase db){
		if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
			db.execSQL( "ALTER TABLE Library ADD copyright VARCHAR ;");
		}else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE Library ADD copyright VARCHAR ;");
		}
	}

	/**
	 * Upgrade step 13. Unlike addCopyrightColumn, it catches its own failure, so a column that
	 * already exists does not stop the steps after it.
	 */
	private void addStartRangeColumn(SQLiteDatabase db){
		try {
			if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
				db.execSQL( "ALTER TABLE Enrichments ADD startRange INTEGER ;");
			}else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE Enrichments ADD startRange INTEGER ;");
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Upgrade step 12. Adds isbn to Enrichments, AssetDownload and Download, then copies each
	 * book's ISBN into those rows. An ALTER that throws skips the later ALTERs and the copy, and
	 * ends onUpgrade's loop.
	 */
	private void addIsbnColumns(SQLiteDatabase db){
		if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
			db.execSQL( "ALTER TABLE Enrichments ADD isbn VARCHAR ;");
		}else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE Enrichments ADD isbn VARCHAR ;");
		}
		if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
			db.execSQL( "ALTER TABLE AssetDownload ADD isbn VARCHAR ;");
		}else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE AssetDownload ADD isbn VARCHAR ;");
		}
		if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
			db.execSQL( "ALTER TABLE Download ADD isbn VARCHAR ;");
		}else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE Download ADD isbn VARCHAR ;");
		}
		// Must come after the three ALTERs, because updateIsbnForBooks writes the isbn column they
		// add.
		groupBooksByIsbn(db);
	}

	/**
	 * Upgrade step 14, guarded by the isToDownloadUpdatedBookDetail resource. When the flag is
	 * true, it queues resetBookDetailFlags and creates Assessment and EolAssessment with the same
	 * definitions onCreate uses; when it is false, this step changes nothing. A plain create table
	 * throws when the table already exists; that is caught and printed here, so the next steps
	 * still run.
	 */
	private void createAssessmentTables(SQLiteDatabase db) {
		try {
			if (context.getResources().getBoolean(R.bool.isToDownloadUpdatedBookDetail)) {
				resetBookDetailFlags(db);
				if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
					db.execSQL(
							"create table Assessment( bookId VARCHAR primary key , attemptId VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled " +
									"INTEGER, " +
									"pspData VARCHAR , userState VARCHAR , " +
									"chapterList VARCHAR );");
				}else {
					SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Assessment( bookId VARCHAR primary key , attemptId " +
							"VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled INTEGER, " +
							"pspData VARCHAR , userState VARCHAR , " +
							"chapterList VARCHAR );");
				}
				if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
					db.execSQL(
							"create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");
				}else {
					SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY " +
							"ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Puts one AnnotationsText value into an annotation's JSON according to the annotation's type.
	 * For a note, every stored text becomes noteText whatever key it was saved under. Weblinks
	 * take label and url; hyperlink, voice and file take only label; highlight and flashcard take
	 * nothing. Example: a note with the row ("text", "hello") gets noteText "hello".
	 */
	private void putAnnotationField(JSONObject annot, String key, String val)
			throws JSONException {
		String type = annot.getString("type");

		// These fields get saved in the "text" column in the "AnnotationsText" table
		if (type.equals("note")) {
			annot.put("noteText", val);
		} else if (type.equals("weblink")) {
			if (key.equals("label")) {
				annot.put("label", val);
			} else if (key.equals("url")) {
				annot.put("url", val);
			}
		} else if (type.equals("hyperlink") || type.equals("voice") || type.equals("file")) {
			if (key.equals("label")) {
				annot.put("label", val);
			}
		}
	}

	/**
	 * Changes the text of the AnnotationsText row that matches both the annotation id and key. It
	 * never inserts, so a key without a row from saveAnnotationFields stays without text.
	 */
	private void updateAnnotationText(String text, String key,
									  String annid) {

		ContentValues cv = new ContentValues();
		cv.put("text", text);
		String where = "annotationId=?" + " AND " + "type=?";
		String[] whereArgs = { String.valueOf(annid), String.valueOf(key) };

		if((Object) database instanceof android.database.sqlite.SQLiteDatabase == false){
			database.update( "AnnotationsText", cv, where, whereArgs);
		}else {
			SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "AnnotationsText", cv, where, whereArgs);
		}
	}

	/**
	 * Copies the fields that belong to from's type into to. The type is read from from, so callers
	 * must make sure from carries it; loadAnnotations puts it in first. The hyperlink branch reads
	 * the linked book, title, chapter title and spine keys with get, which throws when any of them
	 * is absent. The voice branch fills missing numbers with -1 and missing strings with an empty
	 * string, and the file branch falls back to an empty array.
	 */
	private void copyAnnotationFields(JSONObject to, JSONObject from)
			throws JSONException {
		String type = from.getString("type");
		if (type.equals("hyperlink")) {
			to.put("linkedBookId", from.get("linkedBookId"));
			to.put("linkedBookTitle", from.get("linkedBookTitle"));
			to.put("linkedChapterTitle", from.get("linkedChapterTitle"));
			to.put("chapterId", this.getStringOrEmpty("chapterId", from));
			to.put("linkedSpineId", from.get("linkedSpineId"));
			if(from.has("linkedTopicId")){
				to.put("linkedTopicId", from.get("linkedTopicId"));
			}
		} else if (type.equals("voice")) {
			to.put("length", this.getIntOrDefault("length", from));
			to.put("size", this.getIntOrDefault("size", from));
			to.put("audioId", this.getStringOrEmpty("audioId", from));
			to.put("downloadUrl", this.getStringOrEmpty("downloadUrl", from));
		} else if (type.equals("highlight")) {
			if (from.has("cssClass"))
				to.put("cssClass", this.getStringOrEmpty("cssClass", from));
		} else if (type.equals("file")) {
			JSONArray files = new JSONArray();
			to.put("files", from.has("files") ? from.getJSONArray("files")
					: files);
		} else if (type.equals("flashcard")) {
			to.put("sideA", this.getStringOrEmpty("sideA", from));
			to.put("sideB", this.getStringOrEmpty("sideB", from));
		}

		// selectedText and pageNo are copied only when to lacks them, so a value already in to
		// wins. getStringOrEmpty stores them as text, so pageNo 12 becomes "12".
		if (from.has("selectedText") && !to.has("selectedText"))
			to.put("selectedText", this.getStringOrEmpty("selectedText", from));
		if (from.has("pageNo") && !to.has("pageNo"))
			to.put("pageNo", this.getStringOrEmpty("pageNo", from));
	}

	/**
	 * Copies each listed key that from has into to, reading it with a typed getter. One value of
	 * the wrong type, such as isPublished "yes", throws and the catch ends the copy: keys earlier
	 * in this list were copied, later ones are missing from to. settings uses opt, so a value of
	 * any type passes through.
	 */
	private void copyBookFields(JSONObject to, JSONObject from) {
		try {
			if (from.has("tpSubscriptionId"))
				to.put("tpSubscriptionId",
						from.getString("tpSubscriptionId"));
			if (from.has("totalGroups"))
				to.put("totalGroups",
						from.getString("totalGroups"));
			if (from.has("isPublished"))
				to.put("isPublished",
						from.getBoolean("isPublished"));
			if (from.has("subscriptions"))
				to.put("subscriptions",
						from.getJSONArray("subscriptions"));
			if (from.has("bookStatus"))
				to.put("bookStatus",
						from.getString("bookStatus"));
			if (from.has("version"))
				to.put("version",
						from.getString("version"));
			if (from.has("oldVersion"))
				to.put("oldVersion",
						from.getString("oldVersion"));
			if (from.has("updateRequiredOnType"))
				to.put("updateRequiredOnType",
						from.getInt("updateRequiredOnType"));
			if (from.has("revokeMessage"))
				to.put("revokeMessage",
						from.getString("revokeMessage"));
			if (from.has("lastSyncTime"))
				to.put("lastSyncTime",
						from.getString("lastSyncTime"));
			if (from.has("bookReadStatus"))
				to.put("bookReadStatus",
						from.getInt("bookReadStatus"));
			if (from.has("isBookDetailPopulated"))
				to.put("isBookDetailPopulated",
						from.getInt("isBookDetailPopulated"));
			if (from.has("isSaveSyncPopulated"))
				to.put("isSaveSyncPopulated",
						from.getInt("isSaveSyncPopulated"));
			if (from.has(AppConstants.pagesKey))
				to.put(AppConstants.pagesKey,
						from.getInt(AppConstants.pagesKey));

			if (from.has("glossaryDefined"))
				to.put("glossaryDefined",
						from.getBoolean("glossaryDefined"));
			if (from.has("pendingInvites"))
				to.put("pendingInvites",
						from.getInt("pendingInvites"));
			if (from.has("isSearchDBEncrypted"))
				to.put("isSearchDBEncrypted",
						from.getBoolean("isSearchDBEncrypted"));
			if (from.has("requireCustomSelection"))
				to.put("requireCustomSelection",
						from.getBoolean("requireCustomSelection"));
			if (from.has("isEnrichmentSecured"))
				to.put("isEnrichmentSecured",
						from.getBoolean("isEnrichmentSecured"));
			if (from.has(AppConstants.courseCodeKey))
				to.put(AppConstants.courseCodeKey,
						from.getString(AppConstants.courseCodeKey));

			if (from.has("groupSuppression"))
				to.put("groupSuppression",
						from.getBoolean("groupSuppression"));
			if (from.has("ttsEnabled"))
				to.put("ttsEnabled",
						from.getBoolean("ttsEnabled"));
			if (from.has("settings"))
				to.put("settings", from.opt("settings"));
			if (from.has("updateEnrichmentForAppearance"))
				to.put("updateEnrichmentForAppearance",
						from.getBoolean("updateEnrichmentForAppearance"));
			if (from.has("package_doc_path_fxl"))
				to.put("package_doc_path_fxl", from.getString("package_doc_path_fxl"));

			if (from.has("bookType"))
				to.put("bookType", from.getString("bookType"));

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Upgrade step 14, run only when the resource flag is set. Reads every Library row in the
	 * background, then in onPostExecute sets isBookDetailPopulated to 0 in each extraParams where
	 * it is present and non-zero, rewriting only those rows. A row with unparsable JSON ends the
	 * loop for the rows after it.
	 */
	private void resetBookDetailFlags(final SQLiteDatabase db){
		final AsyncTask<Void, Void, Void> task = new ContextTask<Void, Void, Void>() {

			Cursor cursor = null;
			@Override
			protected Void doInBackground(Void... params) {

				cursor = (Object) db instanceof android.database.sqlite.SQLiteDatabase == false ? db.rawQuery(
						"select bookId , downloadStatus , extraParams from Library", null) :
						SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, "select bookId , downloadStatus , extraParams from Library", null);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (cursor != null && cursor.getCount() != 0) {
					try {
						cursor.moveToFirst();
						do {
						String bookId = cursor.getString(0);
						cursor.getInt(1);
						String strExtra = cursor.getString(2);
						JSONObject jsonExtra = new JSONObject(strExtra);
						// Rows already at 0, or without the key, are skipped and not rewritten.
						if ((jsonExtra.has("isBookDetailPopulated")) && jsonExtra.getInt("isBookDetailPopulated") != 0 ) {
							jsonExtra.put("isBookDetailPopulated", 0);
							ContentValues CV = new ContentValues();
							CV.put("extraParams", JSONObjectInstrumentation.toString(jsonExtra));
							if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
								db.update("Library", CV,
										"bookId=?",
										new String[]{bookId});
							}else {
								SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "Library", CV, "bookId=?", new String[]{bookId});
							}
						}
						} while (cursor.moveToNext());
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						cursor.close();
					}
				}
				super.onPostExecute(result);
				cursor.close();
			}
		}.setContext(context);
		if(!(task instanceof AsyncTask)){
			task.execute();
		}else {
			AsyncTaskInstrumentation.execute(task);
		}
	}

	/**
	 * Upgrade step 15. Deletes all flashcard annotations, then queues resetLastSyncTimes. If the
	 * delete throws, the exception is printed and resetLastSyncTimes is not queued.
	 */
	private void createTables(SQLiteDatabase db) {

		try {
			deleteFlashcardAnnotations(db);
			resetLastSyncTimes(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves an edited annotation. First the AnnotationsText rows for its type are updated, and for
	 * note, hyperlink, voice, file, highlight and flashcard an async extraParams merge is queued.
	 * Then the Annotations row is updated from the columns below. groups and lastModifiedTime are
	 * required: if either is missing, the JSONException reaches the caller after the text updates
	 * have run and the merge task has started.
	 */
	public void updateAnnotation(JSONObject json, Boolean dirty,
								 Boolean inSession) throws JSONException {
		ContentValues CV = new ContentValues();

		String id = json.getString("id");
		String type = json.getString("type");

		if (type.equals("note")) {
			updateAnnotationText(json.getString("noteText"), "text", id);
			applyAnnotationsById(json);
		} else if (type.equals("weblink")) {
			updateAnnotationText(json.getString("label"), "label", id);
			updateAnnotationText(json.getString("url"), "url", id);
		} else if (type.equals("hyperlink")) {
			updateAnnotationText(json.getString("label"), "label", id);
			applyAnnotationsById(json);
		} else if (type.equals("voice")) {
			updateAnnotationText(json.getString("label"), "label", id);
			applyAnnotationsById(json);
		} else if (type.equals("file")) {
			updateAnnotationText(json.getString("label"), "label", id);
			applyAnnotationsById(json);
		} else if (type.equals("highlight")) {
			applyAnnotationsById(json);
		} else if (type.equals("flashcard")) {
			applyAnnotationsById(json);
		}

		// A null inSession or dirty leaves that column as stored; any other value replaces it.
		if (inSession != null) {
			CV.put("inSession", inSession);
		}

		// For every type except weblink, the merge queued through applyAnnotationsById writes
		// dirty again in its onPostExecute. It uses the JSON's isDirty key, or false when that key
		// is absent, and that write lands after this synchronous update.
		if (dirty != null) {
			CV.put("dirty", dirty);
		}
		// startRange and endRange are stored with optString; the INTEGER affinity of these columns
		// turns numeric text such as "42" back into the integer 42. Each of these five columns is
		// written only when its key is present.
		if(json.has("startRange"))
			CV.put("startRange",json.optString("startRange"));

		if(json.has("endRange"))
			CV.put("endRange",json.optString("endRange"));

		if(json.has("spineId"))
			CV.put("spineId",json.optString("spineId"));

		if(json.has("chapterId"))
			CV.put("chapterId",json.optString("chapterId"));

		if(json.has("topicId"))
			CV.put("topicId",json.optString("topicId"));

		// getString throws when groups is missing, so the row is not updated in that case.
		CV.put("groups", json.getString("groups"));

		CV.put("lastModifiedTime", json.getString("lastModifiedTime"));

		String[] whereArgs = { id };
		if((Object) database instanceof android.database.sqlite.SQLiteDatabase == false){
			database.update("Annotations", CV, "id=?", whereArgs);
		}else {
			SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Annotations", CV, "id=?", whereArgs);
		}
	}

	/**
	 * Removes every OP1Library row. A failure, such as a missing table, is printed and not
	 * rethrown.
	 */
	public void clearOp1Library(){
		try {
			if((Object) database instanceof android.database.sqlite.SQLiteDatabase == false) {
				database.delete("OP1Library", null, null);
			}else {
				SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, "OP1Library", null,
						null);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the ids of all Library books with this ISBN, in the order the query yields them, or
	 * an empty list when none match.
	 */
	public ArrayList<String> getBookIdsByIsbn(String isbn) {
		ArrayList<String> map = new ArrayList<>();
		String query = "Select bookId from Library where isbn = ?";
		String[] selectionArgs = { String.valueOf(isbn) };
		Cursor cursor = (Object) database instanceof android.database.sqlite.SQLiteDatabase == false ? database.rawQuery(query,
				selectionArgs) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, query, selectionArgs);
		try {
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					map.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Throwable e) {
			// a failed read returns the ids collected so far
		} finally {
			cursor.close();
		}
		return map;
	}

	/**
	 * Returns the downloadId of the first Download row with this ISBN whose downloadId is not 0,
	 * or 0 when there is none. The query has no ORDER BY, so with several such rows SQLite decides
	 * which one comes first.
	 */
	public int getDownloadIdByIsbn(String isbn){
		String query = "SELECT downloadId FROM Download WHERE isbn = ? AND downloadId <> 0 ";
		String[] selectionArgs = { String.valueOf(isbn) };
		Log.d("","query :: " + query);
		Cursor cursor = (Object) database instanceof android.database.sqlite.SQLiteDatabase == false ? database.rawQuery(query,
				selectionArgs) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, query, selectionArgs);
		int downLoadId=0;
		if(null!=cursor) {
			try {
				if (cursor.moveToFirst()) {
					downLoadId = cursor.getInt(cursor.getColumnIndex("downloadId"));
					Log.d("","query downloadId :: " + downLoadId);
				}
			} finally {
				cursor.close();
			}
		}
		cursor.close();
		return downLoadId;
	}

	/**
	 * Begins a transaction on database. saveBookshelf and insertEnrichments call it before their
	 * write loops, finishTransaction marks the transaction successful and closeDatabase ends it.
	 */
	public void openDatabase() {
		database.beginTransaction();
	}

	/**
	 * Ends the transaction begun by openDatabase. The per-item catch blocks of saveBookshelf and
	 * insertEnrichments call it too, so it does nothing when no transaction is open.
	 */
	public void closeDatabase() {
		if (database.inTransaction()) {
			database.endTransaction();
		}
	}

	/**
	 * Acts only when isTab is true. For a widget-audio URL every ".mp3" is replaced by ".zip", and
	 * for a widget-video URL every ".mp4"; the type match ignores case. Example: "a/clip.mp3" with
	 * widget-audio gives "a/clip.zip". insertEnrichments passes its secure flag as isTab.
	 */
	private String replaceMediaExtension(boolean isTab, String url, String type) {
		if (isTab) {
			if (url.contains(".mp3") && type.equalsIgnoreCase("widget-audio")) {
				url = url.replace(".mp3", ".zip");
			} else if (url.contains(".mp4") && type.equalsIgnoreCase("widget-video")) {
				url = url.replace(".mp4", ".zip");
			}
		}
		return url;
	}

	private void fixUrlScheme(JSONObject book) {
		if (book != null){
			try {
				String downloadUrl = book.optString("download_url");
				String cover = book.optString("cover");
				String downloadCoverUrl = book.optString("opcr_url");
				String downloadSeriesCoverUrl = book.optString("src_url");

				if (!downloadUrl.contains("http")) {
					downloadUrl = "https:" + downloadUrl;
				}
				if (!cover.contains("http")) {
					cover = "https:" + cover;
				}
				if (!downloadCoverUrl.contains("http")) {
					downloadCoverUrl = "https:" + downloadCoverUrl;
				}
				if (!downloadSeriesCoverUrl.contains("http")) {
					downloadSeriesCoverUrl = "https:" + downloadSeriesCoverUrl;
				}

				book.put("download_url",downloadUrl);
				book.put("cover",cover);
				book.put("opcr_url",downloadCoverUrl);
				book.put("src_url",downloadSeriesCoverUrl);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}


    // Resets the range of the book's in-session annotations in the given spines and,
    // when a location is given, moves them to that chapter, topic and spine.
    public void resetSessionAnnotationRanges(JSONArray spineIds, String bookId, JSONObject location){
        String params = "?";
        String idParams = "?";
        final String[] strs = new String[spineIds.length()];

        for (int i = 0; i < spineIds.length(); i++) {
            params += ",?";
            try {
                strs[i] = spineIds.getString(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // group_concat makes this an aggregate query, so SQLite returns one row even when nothing
        // matches. That row's value is then NULL, which the null check on aids below handles.
        final String query = "select group_concat(id, ',') from annotations where bookId = ? and spineId IN ("+params+") and inSession = 1";
        Log.d("199C", "query -- " + query);
        final String[] args = new String[strs.length + 1];
        args[0] = String.valueOf(bookId);
        System.arraycopy(strs, 0, args, 1, strs.length);
        final Cursor cursor = database.rawQuery(query, args);
        String aids;
        if ((cursor != null) && (cursor.getCount() != 0)) {
            cursor.moveToFirst();
            aids = cursor.getString(0);
        } else {
            aids = "";
        }
        if(cursor != null){
            cursor.close();
        }

        String[] ids = null;
        if(aids != null && !aids.equals("")){
            ids = aids.split(",");
        }
        if(ids != null && ids.length > 0){
            for(int i=0;i<ids.length;i++){
                idParams += ",?";
            }
        }
        final String where = "id IN ("+idParams+")";
        final ContentValues cv = new ContentValues();
        // -1 marks a range that is not set. hasPlaceholderAnnotation looks for startRange -1, so
        // these annotations then count as placeholders.
        cv.put("startRange", -1);
        cv.put("endRange", -1);
        // With a null location only the range is reset, and the chapter, topic and spine columns
        // keep their values. A location missing one of its keys still writes the keys read before
        // it.
        if(location != null){
            try {
                cv.put("chapterId", location.getString("chapterId"));
                cv.put("topicId", location.getString("topicId"));
                cv.put("spineId", location.getString("spineId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The number of updated rows is only logged.
        Log.d("LOG_DB", "" + database.update("Annotations", cv, where, ids));
    }

    /**
     * Deletes an annotation and its texts, or only flags it as deleted. Flagged rows are excluded
     * by loadAnnotations, searchAnnotations and hasPlaceholderAnnotation and returned by
     * fetchDeletedAnnotations. An id that matches no row at all changes nothing on either path,
     * because the flagging update also matches by id.
     */
    public void deleteAnnotation(String annotationId, Boolean bulkMode){
        final String where;
        final String[] whereArgs = {annotationId};
        // When bulkMode is true, the annotation is deleted whatever its inSession value. When
        // it is false, it is deleted only while in session. A null Boolean throws on unboxing.
        if(bulkMode){
            where = "id= ?";
        } else {
            where = "inSession = '" + 1 + "' AND id= ?";
        }
        // delete returns the number of removed rows; the AnnotationsText cleanup runs only when
        // that number is above zero.
        if (database.delete("Annotations", where, whereArgs) > 0) {
            deleteAnnotation(annotationId);
        } else {
            final ContentValues cv = new ContentValues();
            // not deleted here, so it is only flagged as deleted
            cv.put("deleted", true);
            database.update("Annotations", cv, "id=?", new String[]{annotationId});
        }
    }

    /**
     * Returns the cache field itself: null unless the version-12 upgrade or setParams has filled
     * it.
     */
    public HashMap<String, String> getCache() {
        return cache;
    }
    /**
     * Updates the AnnotationDownload row for one annotation file. downloadStatus is required: if
     * it is missing, the exception is printed and nothing is written. downloadId is written only
     * when present.
     */
    public void updateAnnotationDownload(String annotationId, JSONObject download, String fileId){
        final String where = "annotationId = ? AND fileId= ?";
        final ContentValues cv = new ContentValues();

        try{
            if(download.has("downloadId")){
                cv.put("downloadId", download.getInt("downloadId"));
            }
            cv.put("status", download.getInt("downloadStatus"));
            database.update("AnnotationDownload", cv, where, new String[]{annotationId, fileId});
        } catch(JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Deletes the given annotations and, if any row went, their AnnotationsText rows. The two
     * statements run without a transaction.
     */
    public void deleteAnnotations(JSONArray annotationIds){
        String params = "?";
        String where = "";
        long delete;
        final String[] strs = new String[annotationIds.length()];

        for (int i=0; i < annotationIds.length(); i++) {
            try {
                strs[i] = annotationIds.getString(i);
                params += ",?";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // drop the extra placeholder so there is one per id
        if(params.contains(",")){
            // params starts with one "?" and gains ",?" per id, so it has one too many. Cutting
            // the last two characters evens this out: ids a, b and c give "?,?,?,?", trimmed to
            // "?,?,?".
            params = params.substring(0, params.length()-2);
        }

        Log.d("QuestionMark", "QuestionMark--"+params);

        where = "id IN ("+params+")";
        delete = database.delete("Annotations", where, strs);

        Log.d("DeletedAnnotations", "DeletedAnnotations--" + delete);

        // Texts are removed only when the Annotations delete removed something, using the same
        // placeholders and ids.
        if (delete > 0) {
            where = "annotationId IN (" + params + ")";
            database.delete("AnnotationsText", where, strs);
        }
    }
    /**
     * Updates the status and URL of one annotation file's AnnotationDownload row. Keys are read in
     * the order id, downloadStatus, downloadUrl, fileId. A missing key stops the reads there; the
     * rest keep their defaults of 0 or an empty string, and the update still runs with those
     * values.
     */
    public void saveAnnotationDownload(JSONObject download){
        int status = 0;
        String aid = "", url = "", fileId = "";
        try{
            aid = download.getString("id");
            status = download.getInt("downloadStatus");
            url = download.getString("downloadUrl");
            if(download.has("fileId")){
                fileId = download.getString("fileId");
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        final String where = "annotationId = ? AND fileId= ?";
        final ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("downloadURL", url);
        database.update("AnnotationDownload", cv, where, new String[]{aid, fileId});
    }

    /**
     * Returns the number of rows removed, or 0 when the delete throws.
     */
    public int deleteAnnotationDownload(String annotationId){
        int ret = 0;
        try{
            final String where = "annotationId = ?";
            ret = database.delete("AnnotationDownload", where, new String[]{annotationId});
        } catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the stored pspData of the book's Assessment row, or null when there is no row, the
     * column is NULL or the query fails.
     */
    public String getPspData(String bookId){
        String pspData = null;
        Cursor cursor = null;

        try{
            cursor = database.rawQuery("select pspData from Assessment where bookId = ?", new String[]{String.valueOf(bookId)});
            if ((cursor != null) && (cursor.getCount() != 0)) {
                cursor.moveToFirst();
                pspData = cursor.getString(0);
            }

        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null){cursor.close();}
        }
        return pspData;
    }

    /**
     * Parses the stored extraParams, overlays the given annotation's type-specific fields through
     * copyAnnotationFields, and writes the JSON and a dirty flag back. dirty comes from the
     * annotation's isDirty key and is false when that key is absent. If the stored JSON does not
     * parse, id is still empty, so the update targets only a row whose id is the empty string and
     * writes just dirty.
     */
    protected void updateAnnotationExtras(String storedExtras, JSONObject annotation){
        final ContentValues cv = new ContentValues();
        JSONObject jsonObject = null;
        String id = "";
        Boolean flag = false;

        try{
            jsonObject = new JSONObject(storedExtras);
            copyAnnotationFields(jsonObject, annotation);
            cv.put("extraParams", jsonObject.toString());
            id = annotation.getString("id");
            if(annotation.has("isDirty")){
                flag = annotation.getBoolean("isDirty");
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        cv.put("dirty", flag);
        String where= "id=?";
        database.update("Annotations", cv, where , new String[]{id});
    }
    /**
     * The two deletes run without a transaction, so a failure in the text delete leaves the
     * Annotations rows already removed.
     */
    public void deleteBookAnnotations(JSONArray spineIds, String bookId){

        long delete;
        String params = "?";
        String where = null;
        final String[] strs = new String[spineIds.length()];
        // fetch the ids of the book's annotations in the given spines, then delete those
        // annotations from Annotations and, if any were deleted, their texts from AnnotationsText

        for (int i = 0; i < spineIds.length(); i++) {
            params += ",?";
            try {
                strs[i] = spineIds.getString(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Cursor cursor = null;
        String aids = "";
        // As in resetSessionAnnotationRanges, this aggregate returns one row whose value is NULL
        // when no annotation of the book sits in those spines.
        String query = "select group_concat(id, ',') from annotations where bookId = ? and spineId IN ("+params+")";
        final String[] args = new String[strs.length + 1];
        args[0] = String.valueOf(bookId);
        System.arraycopy(strs, 0, args, 1, strs.length);
        cursor = database.rawQuery(query, args);
        if ((cursor != null) && (cursor.getCount() != 0)) {
            cursor.moveToFirst();
            aids = cursor.getString(0);
        }
        if(cursor != null){
            cursor.close();
        }

        String[] ids = null;
        if(aids != null && !aids.equals("")){
            ids = aids.split(",");
        }
        // params is reset here so the id list gets its own placeholders, separate from the spine
        // list built above.
        params = "?";
        if(ids != null && ids.length > 0){
            for(int i=0;i<ids.length;i++){
                params += ",?";
            }
        }
        where = "id IN ("+params+")";
        delete = database.delete("Annotations", where, ids);

        if (delete > 0) {
            where = "annotationId IN (" + params + ")";
            database.delete("AnnotationsText", where, ids);
        }
    }

    /**
     * Sets status on the AssetDownload rows that match both isbn and assetId.
     */
    public void updateAssetDownload(String isbn, String assetId, int status, long downloadId){
        final String where = "isbn = ? AND assetId= ?";
        final ContentValues cv = new ContentValues();
        cv.put("status", status);
        // A zero downloadId leaves the stored downloadId unchanged.
        if(downloadId != 0){
            cv.put("downloadId", downloadId);
        }
        database.update("AssetDownload", cv, where, new String[]{isbn, assetId});
    }

    /**
     * Sets attemptId on the book's Assessment row; bookId is written with the value it already
     * has. Without a row nothing changes; only saveAssessment, saveAssessment2 and saveBook create
     * Assessment rows.
     */
    public void updateAssessmentAttempt(String bookId, String attemptId){
        final String where = "bookId = ?";

        final ContentValues cv = new ContentValues();
        cv.put("bookId", bookId);
        cv.put("attemptId", attemptId);

        database.update("Assessment", cv, where, new String[]{bookId});
    }

    /**
     * Arguments are bound isbn first and then assetId, following the where clause rather than the
     * parameter order. Returns the number of rows removed, or 0 on failure.
     */
    public int deleteAssetDownload(String assetId, String isbn){
        int ret = 0;
        try{
            final String where = "isbn = ? AND assetId= ?";
            ret = database.delete("AssetDownload", where, new String[]{isbn, assetId});
        } catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Removes a book's bookmarks, annotations, and annotation upload and download rows. When
     * resetPage is false it also removes the book's Library and Download rows. Unlike
     * deleteBookContent, it leaves AnnotationsText rows alone. A null resetPage throws on unboxing
     * inside the try, so nothing is deleted and the exception is only printed.
     */
    public void deleteBookData(String bookId, Boolean resetPage){
        try{
            final String where = "bookId = ?";
            final String[] whereArgs = {bookId};
            if(! resetPage){
                database.delete("Library", where, whereArgs);
                database.delete("Download", where, whereArgs);
            }
            database.delete("Bookmarks", where, whereArgs);
            database.delete("Annotations", where, whereArgs);
            database.delete("AnnotationUpload", where, whereArgs);
            database.delete("AnnotationDownload", where, whereArgs);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the book's bookmarks as one JSON text in the parameters column. Bookmarks has no key
     * column, so this updates first and inserts only when no row matched, keeping one row per
     * book. A null array stores NULL.
     */
    public void saveBookmarks(JSONArray bookmarks, String bookId, Boolean dirty){
        String json = null;

        if(bookmarks != null){
            json = bookmarks.toString();
        }
        final ContentValues cv = new ContentValues();
        cv.put("parameters", json);
        cv.put("dirty", dirty);
        final String[] strs = new String[1];

        strs[0] = bookId;
        if (database.update("Bookmarks", cv, "bookId=?", strs) < 1) {
            cv.put("bookId", bookId);
            database.insert("Bookmarks", null, cv);
        }
    }

    /**
     * Removes every AssetDownload row with this ISBN; failures are printed.
     */
    public void deleteAssetDownloads(String isbn){
        try{
            final String where = "isbn = ?";
            database.delete("AssetDownload", where, new String[]{isbn});
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns the book's stored userState. With no row, moveToFirst fails, getString then throws,
     * and the catch leaves the result as an empty string. A row whose userState is NULL gives
     * null. getUserState2 returns null in both cases.
     */
    public String getUserState(String bookId){
        Cursor c = database.rawQuery("SELECT userState FROM Assessment where bookId = ?", new String[]{String.valueOf(bookId)});
        String state = "";
        if (c != null) {
            c.moveToFirst();
            try{
                state = c.getString(0);
            } catch(Exception e){
                e.printStackTrace();
            }
            c.close();
        }
        return state;
    }
    /**
     * Updates the range and location of a single annotation.
     */
    public void updateAnnotationRange(String annotationId, JSONObject json){
        // Writes the range and location of one annotation. Keys are read in the order startRange,
        // endRange, chapterId, topicId, spineId. A missing key stops the reads there, but the
        // columns read before it are still written: with no topicId, only startRange, endRange and
        // chapterId change.
        final ContentValues values = new ContentValues();
        try {
            values.put("startRange", json.getInt("startRange"));
            values.put("endRange", json.getInt("endRange"));

            values.put("chapterId", json.getString("chapterId"));
            values.put("topicId", json.getString("topicId"));
            values.put("spineId", json.getString("spineId"));

        } catch (JSONException e) {
           e.printStackTrace();
        }

        final String[] whereArgs = {annotationId};
        database.update("Annotations", values, "id=?", whereArgs);
    }
    /**
     * Removes every Enrichments row with this ISBN; failures are printed.
     */
    public void deleteEnrichments(String isbn){
        try {
            final String where = "isbn = ?";
            database.delete("Enrichments", where, new String[]{isbn});
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sets status 1 and isDirty false on every AnnotationUpload row of the annotation, whatever
     * its fileId. fetchAnnotationUploads lists only rows with isDirty 1, so these rows drop out of
     * its list. resetAnnotationUpload and markAnnotationUploadDirty set them back.
     */
    public void markAnnotationUploadPending(String annotationId){
        final String where = "annotationId = ?";
        final ContentValues cv = new ContentValues();
        final int status = 1;
        final boolean isDirty = false;

        cv.put("status", status);
        cv.put("isDirty", isDirty);
        database.update("AnnotationUpload", cv, where, new String[]{annotationId});
    }

    /**
     * Updates the UserInfo row for the given userId from a login-style JSON, then posts
     * LOGIN_DATA_FETCHED with the input. It never inserts: when no row has that userId nothing is
     * stored, but the event is still posted; saveLoginInfo is the inserting variant. The keys
     * cross over: the JSON's userName goes to extraParams.name, its name to the userName column,
     * and its orgId to organization.
     */
    public void saveUserInfo(JSONObject jsonObject) {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("deviceId", getStringOrEmpty("deviceId", jsonObject));
            userInfo.put("name", getStringOrEmpty("userName", jsonObject));
            userInfo.put("organizationCode", getStringOrEmpty("organizationCode", jsonObject));
            userInfo.put("role", getStringOrEmpty("role", jsonObject));
            userInfo.put("email", getStringOrEmpty("email", jsonObject));
            userInfo.put("imageUrl", getStringOrEmpty("imageUrl", jsonObject));
            userInfo.put("altServiceURL", getStringOrEmpty("altServiceURL", jsonObject));
            // rapplesModelType must be an int when present. Otherwise getInt throws, and neither
            // the update nor the event happens.
            if(jsonObject.has("rapplesModelType")){
                userInfo.put("rapplesModelType", jsonObject.getInt("rapplesModelType"));
            }
            if(jsonObject.has("userReference")){
                userInfo.put("userReference", getStringOrEmpty("userReference", jsonObject));
            }
            String extraParams = JSONObjectInstrumentation.toString(userInfo);
            String userId = getStringOrEmpty("userId", jsonObject);
            ContentValues cv = new ContentValues();
            cv.put("userName", getStringOrEmpty("name", jsonObject));
            cv.put("userId", userId);
            cv.put("organization", getStringOrEmpty("orgId", jsonObject));
            cv.put("loggedIn", getBooleanOrFalse("loggedIn", jsonObject));
            cv.put("extraParams", extraParams);
            cv.put("accessToken", getStringOrEmpty("accessToken", jsonObject));
            String whereClause = "userId = ?";
            String[] whereArgs = new String[]{userId};
            SQLiteDatabase db = database;
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.update("UserInfo", cv, whereClause, whereArgs);
            }else{
                SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "UserInfo", cv, whereClause, whereArgs);
            }
            DataEvent dataEvent = new DataEvent("LOGIN_DATA_FETCHED", jsonObject);
            postEvent(dataEvent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns every AnalyticsData row of type "analytics" as {id, data, type}, where id is the
     * keyId that deleteAnalyticsData takes. Columns are read by position from select *, in the
     * order onCreate defines them.
     */
    public ArrayList<JSONObject> getAnalyticsData() {
        ArrayList<JSONObject> analyticsList = new ArrayList<JSONObject>();
        SQLiteDatabase db = database;
        String query = "select * from AnalyticsData where type = 'analytics'";
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, null);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, null);
        }

        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    JSONObject analyticsData = new JSONObject();
                    analyticsData.put("id", cursor.getInt(0));
                    analyticsData.put("data", cursor.getString(1));
                    analyticsData.put("type", cursor.getString(2));
                    analyticsList.add(analyticsData);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return analyticsList;
    }

    /**
     * True only when the book's attemptIdResults is neither NULL nor empty. With no row,
     * moveToFirst fails, getString throws, and the catch leaves the result false.
     */
    public boolean hasAttemptResults(String bookId) {
        SQLiteDatabase db = database;
        String query = "SELECT attemptIdResults FROM Assessment where bookId = ?";
        String[] args = new String[]{bookId};
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, args);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
        }
        boolean hasAttemptResults = false;
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                String attemptResults = cursor.getString(0);
                if (!(attemptResults == null) && !attemptResults.equals("")) {
                    hasAttemptResults = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        return hasAttemptResults;
    }

    /**
     * Stores altServiceURL in the user's extraParams. The first UserInfo row's JSON is read in the
     * background; then updateUserInfoParam sets the key and writes that JSON to every UserInfo
     * row.
     */
    public void loadAltServiceUrl(final String altServiceURL){
        AsyncTask<Void, Void, Void> task = new ContextTask<Void, Void, Void>() {

            Cursor cursor = null;
            @Override
            protected void onPreExecute(){

            }
            @Override
            protected Void doInBackground(Void... params) {

                if(BookDatabaseHelper.this.database==null)
                    BookDatabaseHelper.createInstance2(this.context);


                SQLiteDatabase db = BookDatabaseHelper.this.database;
                String query = "select extraParams from UserInfo";
                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = db.rawQuery(query, null);
                }else{
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, null);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                if (cursor != null && cursor.getCount() != 0) {
                    try{
                       cursor.moveToFirst();
                        String extraParams = cursor.getString(0);
                        updateUserInfoParam(extraParams,"altServiceURL",altServiceURL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        cursor.close();
                    }
                }
                super.onPostExecute(result);
                cursor.close();
            }
        }.setContext(context);

        Void[] params = {};

        if (!(task instanceof AsyncTask)){
            task.execute(params);
        }else {
            AsyncTaskInstrumentation.execute(task,params);
        }
    }

    /**
     * True when at least one other book with the same ISBN has downloadStatus 1 or more. Example:
     * b1 and b2 share an ISBN and only b2 has status 1; the call for b1 returns true, and the call
     * for b2 returns false.
     */
    public Boolean hasOtherBookDownloaded(String isbn, String bookId) {

        int count = 0;
        String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND bookId <> ? AND downloadStatus >= 1";
        String[] args = new String[]{isbn, bookId};
        Log.d("", "query :: " + query);

        SQLiteDatabase db = database;
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, args);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
        }
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                Log.d("", "query count :: " + count);
            }
        } finally {
            cursor.close();
        }

        if (count == 0)
            return false;
        else
            return true;
    }

    /**
     * Writes searchDBDownloadStatus on the book's Library row; isSearchDownloaded treats the value
     * 1 as downloaded.
     */
    public void updateSearchDownloadStatus(Integer status, String bookId) {

        String whereClause = "bookId = ?";
        String[] whereArgs = new String[]{bookId};
        ContentValues cv = new ContentValues();
        cv.put("searchDBDownloadStatus", status);

        SQLiteDatabase db = database;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            db.update("Library", cv, whereClause, whereArgs);
        }else{
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "Library", cv, whereClause, whereArgs);
        }

    }

    /**
     * True when any book with this ISBN has downloadStatus exactly 1. countDownloadingBooks counts
     * statuses 1 to 3 and hasOtherBookDownloaded counts 1 and above, so a status of 2 or 3 counts
     * in those methods but not here.
     */
    public boolean isBookDownloaded(String isbn) {

        int count = 0;
        String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND downloadStatus = 1";
        String[] args = new String[]{isbn};
        Log.d("", "query :: " + query);

        SQLiteDatabase db = database;
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, args);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
        }
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                Log.d("", "query count :: " + count);
            }
        } finally {
            cursor.close();
        }

        if (count == 0)
            return false;
        else
            return true;

    }

    /**
     * Returns the audioId from the annotation's extraParams, or an empty string when there is no
     * row, no audioId, or JSON that does not parse. insertAnnotation and the voice branch of
     * copyAnnotationFields store that key.
     */
    public String getAudioId(String annotationId) {
        SQLiteDatabase db = database;
        String query = "select extraParams from Annotations where id = ?";
        String[] args = new String[]{annotationId};
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, args);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
        }
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    String extraParams = cursor.getString(0);
                    JSONObject annotationExtra = new JSONObject(extraParams);
                    if (annotationExtra.has("audioId")) {
                        return annotationExtra.getString("audioId");

                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Returns the number of Download rows whose isbn matches, read from COUNT(*), not an id from
     * any column: two books sharing the ISBN give 2, none gives 0.
     */
    public int getDownloadId(String isbn) {

        int downloadId=0;
        String query = "SELECT COUNT(*) FROM Download WHERE isbn = ?";
        String[] args = new String[]{isbn};
        Log.d("", "query :: " + query);

        SQLiteDatabase db = database;
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, args);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
        }
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                downloadId = cursor.getInt(0);
                Log.d("", "query downloadId :: " + downloadId);
            }
        } finally {
            cursor.close();
        }
        return downloadId;

    }

    /**
     * Loads a book's non-deleted annotations as JSON in onPostExecute, after a background query.
     * It stores the array in annotations and starts fetchAnnotationAt(0), which later posts
     * ANNOTATION_DATA_FETCHED. No rows posts ANNOTATION_NO_DATA. A row that fails to parse stops
     * the load, and no event is posted.
     */
    public void loadAnnotations(final String bookId) {
        AsyncTask<Void, Void, Void> task = new ContextTask<Void, Void, Void>() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute(){
                cursor = null;
            }
            @Override
            protected Void doInBackground(Void... params) {
                Integer deleted = 0;
                SQLiteDatabase db = BookDatabaseHelper.this.database;
                // deleted is compared with the text '0'. The column's NUMERIC affinity converts
                // that text before the comparison, so rows stored with 0 match.
                String query = "SELECT Annotations.id, Annotations.type, Annotations.groups, Annotations.startRange, Annotations.endRange, " +
                        "Annotations.chapterId, Annotations.topicId, Annotations.spineId, Annotations.bookId, Annotations.dirty, Annotations.extraParams, Annotations.deleted, Annotations.inSession, Annotations.lastModifiedTime " +
                        "FROM Annotations WHERE Annotations.bookId  = ? AND deleted= '" + deleted + "' ";
                String[] args = new String[]{bookId};
                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = db.rawQuery(query, args);
                }else{
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        JSONArray annotationsSyncArray = new JSONArray();
                        cursor.moveToFirst();
                        do {
                            JSONObject annotationObject = new JSONObject();
                            annotationObject.put("id", cursor.getString(0));
                            String annotationType = cursor.getString(1);
                            annotationObject.put("type", annotationType);
                            String annotationGroups = cursor.getString(2);
                            // groups is stored as JSON array text; a value that is not an array
                            // makes the JSONArray constructor throw, which ends the whole load.
                            JSONArray annotationGroupsArray = new JSONArray(annotationGroups);
                            annotationObject.put("groups", annotationGroupsArray);
                            annotationObject.put("startRange", cursor.getInt(3));
                            annotationObject.put("endRange", cursor.getInt(4));
                            annotationObject.put("chapterId", cursor.getString(5));
                            annotationObject.put("topicId", cursor.getString(6));
                            annotationObject.put("spineId", cursor.getString(7));
                            annotationObject.put("bookId", cursor.getString(8));
                            // BOOLEAN columns come back as integers; any value above 0 reads as
                            // true.
                            Boolean isDirty = cursor.getInt(9) > 0;
                            annotationObject.put("isDirty", isDirty);

                            String annotationExtra = cursor.getString(10);
                            JSONObject annotationExtraData = new JSONObject(annotationExtra);
                            if (annotationExtraData.has("userId")) {
                                annotationObject.put("userId", annotationExtraData.getString("userId"));
                            }
                            if (annotationExtraData.has("rangyId")) {
                                annotationObject.put("rangyId", annotationExtraData.getInt("rangyId"));
                            }
                            // owner is required: getString throws when the stored JSON lacks it.
                            // insertAnnotation always writes an owner key, possibly as an empty
                            // string.
                            annotationObject.put("owner", annotationExtraData.getString("owner"));

                            if (annotationType.equals("hyperlink") || annotationType.equals("voice") || annotationType.equals("file") ||
                                    annotationType.equals("highlight") || annotationType.equals("note") || annotationType.equals("flashcard")) {
                                // copyAnnotationFields branches on from's type, and the stored
                                // extraParams carries no type key, so the column value is put in
                                // first. Notes match no branch there and only gain selectedText
                                // and pageNo.
                                annotationExtraData.put("type", annotationType);
                                copyAnnotationFields(annotationObject, annotationExtraData);
                            }
                            Boolean isDeleted = cursor.getInt(11) > 0;
                            annotationObject.put("deleted", isDeleted);
                            Boolean inSession = cursor.getInt(12) > 0;
                            annotationObject.put("inSession", inSession);

                            annotationObject.put("lastModifiedTime", cursor.getString(13));

                            annotationsSyncArray.put(annotationObject);
                        } while (cursor.moveToNext());
                        // The array is published before the chain starts; fetchAnnotationAt and
                        // loadAnnotationsText then complete each entry in place.
                        BookDatabaseHelper.this.annotations = annotationsSyncArray;
                        Integer annotationIndex = 0;
                        fetchAnnotationAt(annotationIndex);

                    }else{
                        DataEvent dataEvent = new DataEvent("ANNOTATION_NO_DATA", null);
                        postEvent(dataEvent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if(cursor != null){
                        cursor.close();
                    }
                }
                super.onPostExecute(result);
            }
        }.setContext(context);

        Void[] params = {};

        if (!(task instanceof AsyncTask)){
            task.execute(params);
        }else {
            AsyncTaskInstrumentation.execute(task,params);
        }
    }

    /**
     * True when any non-deleted annotation of the book has startRange -1. That is the value
     * resetSessionAnnotationRanges sets and the value insertAnnotation stores when startRange is
     * absent.
     */
    public boolean hasPlaceholderAnnotation(String bookId) {

        SQLiteDatabase db = database;
        String query = "select id from Annotations where bookId = ? and startRange =  -1 and deleted= 0";
        String[] args = new String[]{bookId};
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, args);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
        }

        boolean hasPlaceholder = cursor.getCount() > 0;

        cursor.close();
        return hasPlaceholder;

    }

    /**
     * Makes sure an Assessment row exists, then writes attemptId and userState to it. Inserting
     * the bare row fails when the book already has one, since bookId is the primary key. Whether
     * or not that failure throws, the update below runs and fills the row.
     */
    public void saveAssessment(JSONObject jsonObject, String bookId) {
        ContentValues cv = new ContentValues();
        cv.put("bookId", bookId);
        try {
            // A JSONException here leaves cv with bookId and whatever was read before the failure;
            // the insert and update below still run.
            cv.put("attemptId", getStringOrEmpty("attemptId", jsonObject));
            cv.put("userState", getStringOrEmpty("userState", jsonObject));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            ContentValues cv2 = new ContentValues();
            cv2.put("bookId", bookId);
            SQLiteDatabase db = database;
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.insert("Assessment", null, cv2);
            }else{
                SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, "Assessment", null, cv2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SQLiteDatabase db2 = database;
        String[] args = new String[]{bookId};
        if (!((Object) db2 instanceof android.database.sqlite.SQLiteDatabase)) {
            db2.update("Assessment", cv, "bookId=?", args);
        } else {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db2, "Assessment", cv, "bookId=?", args);
        }
    }

    /**
     * Finds non-deleted annotations whose label or text row contains searchText, then posts
     * annotationsSearchResultsFetched with a list of {id} objects, empty when nothing matches. url
     * rows are not searched. SQLite's LIKE ignores case for ASCII letters, and a % or _ inside
     * searchText acts as a wildcard.
     */
    public void searchAnnotations(final String searchText) {
        AsyncTask<Void, Void, Void> task = new ContextTask<Void, Void, Void>() {

            Cursor cursor = null;
            @Override
            protected void onPreExecute(){
                cursor = null;
            }
            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase db = BookDatabaseHelper.this.database;
                String query = "select id from Annotations where id In (select annotationId from AnnotationsText where text like ? AND (type = 'label' OR type = 'text' )) AND deleted = 0";
                String[] args = new String[]{"%" + searchText + "%"};

                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = db.rawQuery(query, args);
                }else{
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        ArrayList<JSONObject> resultAnnotations = new ArrayList<JSONObject>();
                        cursor.moveToFirst();
                        do {
                            JSONObject ObjectItem = new JSONObject();
                            ObjectItem.put("id", cursor.getString(0));
                            resultAnnotations.add(ObjectItem);
                        } while (cursor.moveToNext());
                        DataEvent dataEvent = new DataEvent("annotationsSearchResultsFetched", resultAnnotations);
                        postEvent(dataEvent);
                    } else {
                        DataEvent dataEvent = new DataEvent("annotationsSearchResultsFetched", new ArrayList<JSONObject>());
                        postEvent(dataEvent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(cursor != null)
                        cursor.close();
                }
                super.onPostExecute(result);
            }
        }.setContext(context);

        Void[] params = {};

        if (!(task instanceof AsyncTask)){
            task.execute(params);
        }else {
            AsyncTaskInstrumentation.execute(task,params);
        }
    }

    /**
     * True when any book with this ISBN has searchDBDownloadStatus 1, the value written through
     * updateSearchDownloadStatus.
     */
    public Boolean isSearchDownloaded(String isbn) {
        int count = 0;
        String query = "SELECT count(*) FROM Library WHERE isbn = ? AND searchDBDownloadStatus = 1 ";
        String[] args = new String[]{isbn};
        Log.d("", "query :: " + query);
        SQLiteDatabase db = database;
        Cursor cursor;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(query, args);
        }else{
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, args);
        }
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                Log.d("", "query count :: " + count);
            }
        } finally {
            cursor.close();
        }
        if (count > 0)
            return true;
        else
            return false;

    }

    /**
     * Records finished results: copies the current attemptId into attemptIdResults and stores the
     * given userState. Example: attemptId "a7" makes attemptIdResults "a7", and hasAttemptResults
     * then returns true. A book without an Assessment row gets a null attemptId, and the update
     * changes nothing.
     */
    public void saveAssessmentResults(String bookId, String userStateJsonString) {
        String attemptId = getAttemptId(bookId);
        ContentValues cv = new ContentValues();
        cv.put("userState", userStateJsonString);
        cv.put("attemptIdResults", attemptId);
        SQLiteDatabase db = database;
        String[] args = new String[]{bookId};
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            db.update("Assessment", cv, "bookId=?", args);
        }else{
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "Assessment", cv, "bookId=?", args);
        }
    }

    /**
     * StringPairListener callback: stores the second string as the Library groups of the book
     * named by the first.
     */
    @Override
    public void onPair(String bookId, String groups) {
        String whereClause = "bookId = ?";
        String[] whereArgs = new String[]{bookId};
        ContentValues cv = new ContentValues();
        cv.put("groups", groups);

        SQLiteDatabase db = database;
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            db.update("Library", cv, whereClause, whereArgs);
        }else{
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "Library", cv, whereClause, whereArgs);
        }
    }

    /**
     * Adds a userState object {state, attemptId} to jsonObject when the book's Assessment row has
     * a non-empty userState; otherwise jsonObject is left unchanged. loadLibrary calls this once
     * per book, so each book costs one extra query on the thread running its onPostExecute.
     */
    public void addUserState(String bookId, JSONObject jsonObject) {
        Cursor c = null;

        try {
            String selectQuery = "select * from Assessment where bookId = ?";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                c = database.rawQuery(selectQuery, selectionArgs);
            } else {
                c = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, selectQuery, selectionArgs);
            }
            String state = "";
            String attemptId = "";
            if ((c == null) || (c.getCount() == 0)) {
            } else {
                c.moveToFirst();

                // select * returns Assessment's columns in onCreate's order, so index 5 is
                // userState and index 1 is attemptId. A table with a different column order would
                // change these positions.
                state = c.getString(5);
                attemptId = c.getString(1);
                JSONObject userStateJSONObject = new JSONObject();

                if ((state != null) && (!state.equalsIgnoreCase(""))) {
                    userStateJSONObject.put("state", state);
                    userStateJSONObject.put("attemptId", attemptId);
                    jsonObject.put("userState", userStateJSONObject);
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Marks the observable changed, then notifies every observer with the event on the calling
     * thread. java.util.Observable skips the notification unless the changed flag is set, which is
     * why setChanged comes first. Being synchronized, two threads posting at once cannot
     * interleave these three steps. Many callers run in onPostExecute, so their observers run on
     * the main thread.
     */
    public synchronized void postEvent(DataEvent event){
        try
        {
            observable.setChanged();
            observable.notifyObservers(event);
            observable.clearChanged();
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Returns the book's attemptId, or null when there is no row, the column is NULL or the query
     * fails.
     */
    public String getAttemptId(String bookId){
            String attemptId = null;
            Cursor c = null;

            try{
                String selectQuery = "select attemptId from Assessment where bookId = ?";
                String[] selectionArgs = new String[]{String.valueOf(bookId)};
                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    c = database.rawQuery(selectQuery, selectionArgs);
                } else {
                    c = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, selectQuery, selectionArgs);
                }
                if((c == null) || (c.getCount() == 0)){
                }
                else{
                    c.moveToFirst();
                    attemptId = c.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                if (c!=null)
                    c.close();
            }
            return attemptId;

    }

   /**
    * Writes one membership from a JSON object. State "insert" adds a row, and "update" rewrites
    * the row with the same type, which is the primary key; any other state writes nothing.
    * maxBooksAllowed is read under AppConstants.maxActiveBorrowsKey and is -1 when absent. A null
    * state throws inside the try and is only printed.
    */
   public void saveMembership(JSONObject jsonObject, String state) {
       try {
           ContentValues values = new ContentValues();

           String type = getStringOrEmpty("type", jsonObject);
           values.put("type", type);
           values.put("name", getStringOrEmpty("name", jsonObject));
           values.put("userId", getStringOrEmpty("userId", jsonObject));
           values.put("expiry", getStringOrEmpty("expiry", jsonObject));
           values.put("status", getStringOrEmpty("status", jsonObject));
           values.put("drmMobileEnabled", getBooleanOrFalse("drmMobileEnabled", jsonObject));
           values.put("maxBooksAllowed", getIntOrDefault(AppConstants.maxActiveBorrowsKey, jsonObject));
           if (state.equals("insert")) {
               if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                   database.insert("Membership", null, values);
               } else {
                   SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) database, "Membership", null, values);
               }
           } else if (state.equals("update")) {
               if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                   database.update("Membership", values, "type=?", new String[]{type});
               } else {
                   SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Membership", values, "type=?", new String[]{type});
               }
           }
       }catch(Exception e){
           e.printStackTrace();
       }


   }
   /**
    * Returns the book's attemptIdResults, or null when there is no row, the column is NULL or the
    * query fails.
    */
   public String getAttemptIdResults(String bookId){
       String attemptIdResults = null;
       Cursor c = null;
       try{
           String selectQuery = "select attemptIdResults from Assessment where bookId = ?";
           String[] selectionArgs = new String[]{String.valueOf(bookId)};

           if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
               c = database.rawQuery(selectQuery, selectionArgs);
           } else {
               c = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, selectQuery, selectionArgs);
           }
           if((c == null) || (c.getCount() == 0)){
           }
           else{
               c.moveToFirst();
               attemptIdResults = c.getString(0);
           }
       } catch (Exception e) {
           e.printStackTrace();
       }finally{
           if (c!=null)
               c.close();
       }

       return attemptIdResults;
   }

   /**
    * Posts BOOK_UPLOAD_ANNOTATIONS_FETCHED with the book's upload rows whose isDirty is 1. When
    * there are none, no event is posted. isDirty is read as a string, so it arrives as "1", while
    * status arrives as an int.
    */
   public void fetchAnnotationUploads(String bookId) {
       AsyncTask t = new ContextTask() {

           Cursor c;

           @Override
           protected void onPreExecute() {
               c = null;
           }

           protected Void runQuery(Void... param) {
               SQLiteDatabase lSDB = BookDatabaseHelper.this.database;
               String selectQuery = "select * from AnnotationUpload where bookId = ? and isDirty = 1";
               String[] selectionArgs = new String[]{String.valueOf(bookId)};
               if (!((Object) lSDB instanceof android.database.sqlite.SQLiteDatabase)) {
                   c = lSDB.rawQuery(selectQuery, selectionArgs);
               } else {
                   c = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) lSDB, selectQuery, selectionArgs);
               }
               return null;
           }

           protected void handleResult(Void aVoid) {
               try {
                   if ((c == null) || (c.getCount() == 0)) {

                   } else {
                       JSONArray jsonArray = new JSONArray();
                       c.moveToFirst();
                       do {
                           JSONObject jsonObject = new JSONObject();
                           jsonObject.put("bookId", c.getString(c.getColumnIndex("bookId")));
                           jsonObject.put("annotationId", c.getString(c.getColumnIndex("annotationId")));
                           jsonObject.put("status", c.getInt(c.getColumnIndex("status")));
                           jsonObject.put("isDirty", c.getString(c.getColumnIndex("isDirty")));
                           jsonObject.put("url", c.getString(c.getColumnIndex("url")));
                           jsonObject.put("fileId", c.getString(c.getColumnIndex("fileId")));
                           jsonArray.put(jsonObject);
                       } while (c.moveToNext());
                       DataEvent event = new DataEvent("BOOK_UPLOAD_ANNOTATIONS_FETCHED", jsonArray);
                       postEvent(event);
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               } finally {
                   if (c != null) {
                       c.close();
                   }
               }
               super.onPostExecute(aVoid);
           }

           // The raw task entry points forward to the typed methods above.
           @Override
           protected Object doInBackground(Object[] params) {
               // execute is given a Void[] array, so this cast of the Object[] parameter succeeds
               // at runtime.
               return runQuery((Void[]) params);
           }

           @Override
           protected void onPostExecute(Object result) {
               handleResult((Void) result);
           }
       }.setContext(context);

       Void[] params = new Void[0];
       if (!(t instanceof AsyncTask))
           t.execute(params);
       else
           AsyncTaskInstrumentation.execute(t, params);
   }
    /**
     * Posts BOOKDETAIL_DATA_FETCHED with one book's Library row as JSON. When emptyValue is 0 and
     * Settings2.isReady is false, it posts BOOKDETAIL_NO_DATA instead and does not read the row. A
     * missing row makes the first getString throw, so no event is posted.
     */
    public void fetchBookDetail(final String bookId, final int emptyValue) {
        AsyncTask t = new ContextTask() {
            Cursor c = null;

            @Override
            protected void onPreExecute() {
                c = null;
            }

            protected Void runQuery(Void... param) {
                SQLiteDatabase lSDB = BookDatabaseHelper.this.database;
                String selectQuery = "select * from Library where bookId = ?";
                String[] selectionArgs = new String[]{String.valueOf(bookId)};
                if (!((Object) lSDB instanceof android.database.sqlite.SQLiteDatabase)) {
                    c = lSDB.rawQuery(selectQuery, selectionArgs);
                } else {
                    c = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) lSDB, selectQuery, selectionArgs);
                }
                return null;
            }

            protected void handleResult(Void aVoid) {
                try {
                    if (c != null) {
                        c.moveToFirst();
                        if ((emptyValue == 0) && (!Settings2.isReady)){
                            DataEvent event = new DataEvent("BOOKDETAIL_NO_DATA", null);
                            postEvent(event);
                        } else {
                            ArrayList<JSONObject> jsonArray = new ArrayList<>();
                            c.moveToFirst();
                            JSONObject jsonObject = new JSONObject();
                            // Columns are read by position from select *, in onCreate's Library
                            // order: 12 is lastReadLocation, 13 groups, 14 extraParams, 15
                            // downloadStatus, 16 opcr_url and 17 searchDBDownloadStatus. Position
                            // 11, encryptionKey, is not read here, although loadLibrary includes
                            // it.
                            jsonObject.put("id", c.getString(0));
                            jsonObject.put("title", c.getString(1));
                            jsonObject.put("cover", c.getString(2));
                            jsonObject.put("isbn", c.getString(3));
                            jsonObject.put("author", c.getString(4));
                            jsonObject.put("expiry", c.getString(5));
                            jsonObject.put("publisher", c.getString(6));
                            jsonObject.put("description", c.getString(7));
                            jsonObject.put("src_url", c.getString(8));
                            jsonObject.put("package_doc_path", c.getString(9));
                            jsonObject.put("download_url", c.getString(10));
                            jsonObject.put(AppConstants.lastReadLocationKey, c.getString(12));
                            jsonObject.put("groups", c.getString(13));
                            JSONObject extraParam = new JSONObject(c.getString(14));
                            // The stored extraParams must parse; otherwise the catch skips the
                            // event. Its known keys are copied into the book JSON through
                            // copyBookFields.
                            copyBookFields(jsonObject, extraParam);
                            jsonObject.put("downloadStatus", c.getInt(15));
                            jsonObject.put("opcr_url", c.getString(16));
                            jsonObject.put("searchDBDownloadStatus", c.getString(17));
                            String copyright = "";
                            if (!c.isNull(c.getColumnIndex("copyright"))) {
                                copyright = c.getString(c.getColumnIndex("copyright"));
                            }
                            jsonObject.put("copyright", copyright);
                            jsonArray.add(jsonObject);
                            DataEvent event = new DataEvent("BOOKDETAIL_DATA_FETCHED", jsonObject);
                            postEvent(event);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null)
                        c.close();
                }
                super.onPostExecute(aVoid);
            }

            // The raw task entry points forward to the typed methods above.
            @Override
            protected Object doInBackground(Object[] params) {
                return runQuery((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Void) result);
            }
        }.setContext(context);
        Void[] params = new Void[0];
        // Runs on the thread-pool executor, so this query does not wait behind tasks started with
        // plain execute, which AsyncTask runs one at a time.
        if (!(t instanceof AsyncTask))
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            AsyncTaskInstrumentation.executeOnExecutor(t, AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
   /**
    * Builds a book's Library row and Assessment row from a server JSON and writes both: state
    * "insert" inserts, "update" updates, and any other state writes nothing. extraParams is
    * assembled from JSON keys with defaults. glossaryDefined, requireCustomSelection and
    * groupSuppression come from b when the JSON lacks them. subscriptions is required: without it
    * getJSONArray throws, and neither row is written.
    */
   public void saveBook(JSONObject jsonObject, String state, Book b) {

       String subscriptionId = null;

       //Adding some default extra parameters
       JSONObject extraParams = new JSONObject();
       try {
           // With a null b, glossaryDefined and groupSuppression are left out, and
           // tpSubscriptionId can come only from the subscriptions array.
           if (b != null) {
               subscriptionId = b.getFirstSubscriptionId();
               if (!jsonObject.has("glossaryDefined")) {
                   extraParams.put("glossaryDefined", b.isGlossaryDefined());
               }else{
                   extraParams.put("glossaryDefined", jsonObject.get("glossaryDefined"));
               }

               if (!jsonObject.has("requireCustomSelection") && b.getRequireCustomSelection() != null) {
                   extraParams.put("requireCustomSelection", b.getRequireCustomSelection());
               }else if (jsonObject.has("requireCustomSelection")){
                   extraParams.put("requireCustomSelection", jsonObject.get("requireCustomSelection"));
               }

               if (!jsonObject.has("groupSuppression")) {
                   extraParams.put("groupSuppression", b.isGroupSuppression());
               }else{
                   extraParams.put("groupSuppression", jsonObject.get("groupSuppression"));
               }

           }
       } catch (JSONException e) {
           e.printStackTrace();
       }

       try {
           extraParams.put("ttsEnabled", getBooleanOrFalse("ttsEnabled", jsonObject));
           extraParams.put("totalGroups", getStringOrEmpty("totalGroups", jsonObject));
           extraParams.put("bookStatus", getStringOrEmpty("bookStatus", jsonObject));
           extraParams.put("version", getStringOrEmpty("version", jsonObject));
           if (jsonObject.has("oldVersion")){
               extraParams.put("oldVersion", getStringOrEmpty("oldVersion", jsonObject));
           }
           JSONArray subscriptionArray = jsonObject.getJSONArray("subscriptions");
           extraParams.put("subscriptions", subscriptionArray);
           extraParams.put("revokeMessage", getStringOrEmpty("revokeMessage", jsonObject));
           extraParams.put("updateRequiredOnType", getIntOrDefault("updateRequiredOnType", jsonObject));
           extraParams.put(AppConstants.pagesKey, getIntOrDefault(AppConstants.pagesKey, jsonObject));
           extraParams.put("pendingInvites", getIntOrDefault("pendingInvites", jsonObject));
           extraParams.put("isSearchDBEncrypted", getBooleanOrFalse("isSearchDBEncrypted", jsonObject));
           // When the JSON has requireCustomSelection, this replaces the value set above with
           // getBoolean's result, so the text "true" is stored as true.
           if (jsonObject.has("requireCustomSelection")) {
               extraParams.put("requireCustomSelection", getBooleanOrFalse("requireCustomSelection", jsonObject));
           }
           if (jsonObject.has("isEnrichmentSecured")) {
               extraParams.put("isEnrichmentSecured", getBooleanOrFalse("isEnrichmentSecured", jsonObject));
           }
           // The first subscription carrying tpSubscriptionId wins; b's first subscription id is
           // used only when none does.
           String tpSubsId = findSubscriptionId(subscriptionArray);
           if (tpSubsId != null) {
               extraParams.put("tpSubscriptionId", tpSubsId);
           } else if (subscriptionId != null) {
               extraParams.put("tpSubscriptionId", subscriptionId);
           }
           if (jsonObject.has("isPublished"))
               extraParams.put("isPublished", getBooleanOrFalse("isPublished", jsonObject));
           if (jsonObject.has(AppConstants.courseCodeKey))
               extraParams.put(AppConstants.courseCodeKey, getStringOrEmpty(AppConstants.courseCodeKey, jsonObject));
           if (jsonObject.has("bookType"))
               extraParams.put("bookType", getStringOrEmpty("bookType", jsonObject));
           if (jsonObject.has("package_doc_path_fxl"))
               extraParams.put("package_doc_path_fxl", getStringOrEmpty("package_doc_path_fxl", jsonObject));
           ContentValues values = new ContentValues();
           ContentValues assessmentvalues = new ContentValues();

           String bookId = getStringOrEmpty("id", jsonObject);
           values.put("bookId", bookId);
           values.put("bookTitle", getStringOrEmpty("title", jsonObject));
           values.put("cover", getStringOrEmpty("cover", jsonObject));
           values.put("isbn", getStringOrEmpty("isbn", jsonObject));
           values.put("author", getStringOrEmpty("author", jsonObject));
           values.put("expiry", getStringOrEmpty("expiry", jsonObject));
           values.put("publisher", getStringOrEmpty("publisher", jsonObject));
           values.put("description", getStringOrEmpty("description", jsonObject));
           values.put("url", getStringOrEmpty("src_url", jsonObject));
           values.put("packageDocumentPath", getStringOrEmpty("package_doc_path", jsonObject));
           values.put("downloadURL", getStringOrEmpty("download_url", jsonObject));

           values.put("encryptionKey", getStringOrEmpty("encryptionKey", jsonObject));

           values.put("lastReadLocation", getStringOrEmpty(AppConstants.lastReadLocationKey, jsonObject));

           // This serialised copy is what an update writes; the insert branch below adds three
           // flags to extraParams and serialises it again. On update the stored extraParams is
           // replaced as a whole, so keys held only in the old JSON, such as bookReadStatus, are
           // not carried over.
           values.put("extraParams", JSONObjectInstrumentation.toString(extraParams));
           values.put("opcr_url", getStringOrEmpty("opcr_url", jsonObject));
           // The assessment row is written from here too.

           assessmentvalues.put("bookId", bookId);
           // optString turns each missing key into an empty string. Without userState the
           // Assessment values hold only bookId: an update then leaves the row as it was, and an
           // insert creates a bare row.
           if (jsonObject.has("userState")){
               JSONObject userStateJSONObject = jsonObject.getJSONObject("userState");
               String attemptId = userStateJSONObject.optString("inProgressAttemptId");
               String attemptIdResults = userStateJSONObject.optString("lastFinishedAttemptId");
               String usState = userStateJSONObject.optString("state");

               assessmentvalues.put("attemptIdResults", attemptIdResults);
               assessmentvalues.put("attemptId", attemptId);
               assessmentvalues.put("userState", usState);
           }

           // The Assessment row is written before the Library row, so a failure in the Library
           // write leaves the assessment already saved.
           if (state.equals("update")) {
               if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                   database.update("Assessment", assessmentvalues,  "bookId=?", new String[]{bookId});
               } else {
                   SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Assessment", assessmentvalues, "bookId=?", new String[]{bookId});
               }

           }else if (state.equals("insert")){
               if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                   database.insert("Assessment", null,  assessmentvalues);
               } else {
                   SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) database, "Assessment", null, assessmentvalues);
               }
           }

           values.put("copyright", getStringOrEmpty("copyright", jsonObject));
           if (state.equals("update")) {
               if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                   database.update("Library", values,  "bookId=?", new String[]{bookId});
               } else {
                   SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", values, "bookId=?", new String[]{bookId});
               }
           } else if (state.equals("insert")) {
               // New books start with their reading and population flags at 0 and both download
               // statuses at 0. An update keeps the stored downloadStatus, searchDBDownloadStatus
               // and groups, because values holds none of them.
               extraParams.put("bookReadStatus", 0);
               extraParams.put("isBookDetailPopulated", 0);
               extraParams.put("isSaveSyncPopulated", 0);
               values.put("downloadStatus", 0);
               values.put("searchDBDownloadStatus", 0);
               values.put("groups", getStringOrEmpty("groups", jsonObject));
               values.put("extraParams", JSONObjectInstrumentation.toString(extraParams));
               if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                   database.insert("Library", null,  values);
               } else {
                   SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", null, values);
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
   }


    /**
     * Posts one BOOKMARKS_FETCHED per stored row with {bookmarksData, isDirty}, then, in finally,
     * one more BOOKMARKS_FETCHED with an empty object. A book with one row yields two events, the
     * data first and the empty object last; a book with none yields only the empty one.
     */
    public void fetchBookmarks(String bookId) {
        AsyncTask task = new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;

            @Override
            protected void onPreExecute() {
                cursor = null;
            }

            protected Void doInBackground(Void... params) {
                SQLiteDatabase database = BookDatabaseHelper.this.database;
                String query = "select * from Bookmarks where bookId = ?";
                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = database.rawQuery(query, new String[]{bookId});
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database,
                            query, new String[]{bookId});
                }
                return null;
            }

            protected void onPostExecute(Void result) {

                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        do {
                            JSONObject jsonData = new JSONObject();
                            // Column 1 is parameters and column 2 is dirty, per the Bookmarks
                            // definition in onCreate.
                            String bookmaraString = cursor.getString(1);
                            JSONArray bookmarks = new JSONArray(bookmaraString);
                            jsonData.put("bookmarksData", bookmarks);
                            jsonData.put("isDirty", cursor.getInt(2) > 0 ? true : false);
                            DataEvent dataEvent = new DataEvent("BOOKMARKS_FETCHED", jsonData);
                            postEvent(dataEvent);

                        } while (cursor.moveToNext());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) cursor.close();
                    DataEvent dataEvent = new DataEvent("BOOKMARKS_FETCHED", new JSONObject());
                    postEvent(dataEvent);
                    super.onPostExecute(result);
                }
            }
        }.setContext(context);
        Void[] taskParams = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.execute(taskParams);
        } else {
            AsyncTaskInstrumentation.execute(task, taskParams);
        }
    }

    /**
     * To save the book details for the particular book.
     *
     * @param jsonObject bookDetails in json format.
     * @param bookId     id of the particular book to which details has to be stored.
     */
    public void saveBookDetails(JSONObject jsonObject, String bookId) {
        try {
            String description = "";
            String groupsString = "";
            // lastReadLocation must be a JSON object when present. Anything else throws, the
            // Library update is skipped, and only the event in finally is posted.
            if (jsonObject.has(AppConstants.lastReadLocationKey)) {
                JSONObject descriptionJson = jsonObject.getJSONObject(AppConstants.lastReadLocationKey);
                description = descriptionJson instanceof JSONObject ? JSONObjectInstrumentation.toString(descriptionJson) : descriptionJson.toString();
            }
            if (jsonObject.has("groups")) {
                JSONArray groups = jsonObject.getJSONArray("groups");
                groupsString = groups instanceof JSONArray ? JSONArrayInstrumentation.toString(groups) : groups.toString();
            }

            ContentValues values = new ContentValues();
            values.put("url", getStringOrEmpty("src_url", jsonObject));
            values.put("packageDocumentPath", getStringOrEmpty("package_doc_path", jsonObject));
            values.put("downloadURL", getStringOrEmpty("download_url", jsonObject));
            values.put("lastReadLocation", "");
            values.put("groups", groupsString);
            values.put("opcr_url", getStringOrEmpty("opcr_url", jsonObject));

            // Which row to update, based on the ID
            String selection = "bookId=?";
            String[] selectionArgs = {bookId};

            SQLiteDatabase db;
            db = database;
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.update("Library", values,
                        selection,
                        selectionArgs);
            } else {
                SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db,
                        "Library",
                        values,
                        selection,
                        selectionArgs);
            }
            // Queued after the synchronous update; its write to extraParams lands after the event
            // below has been posted.
            mergeLibraryParams(bookId, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posted from finally, so observers receive the input JSON even when the update above
            // failed.
            postEvent(new DataEvent("BOOKDETAIL_DATA_FETCHED", jsonObject));
        }
    }

    /**
     * To get the book marks for the particular book.
     *
     * @param bookId id of the particular book.
     * @return JSONObject includes bookMarks for the particular book.
     */
    public JSONObject getBookmarks(String bookId) {

        // Returns an empty object when the book has no Bookmarks row. Otherwise only the first row
        // is read, which is the one row saveBookmarks keeps per book.
        JSONObject jsonData = new JSONObject();
        SQLiteDatabase database1 = database;
        String query = "select * from Bookmarks where bookId = ?";
        Cursor cursor = null;
        if (!((Object) database1 instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = database1.rawQuery(query, new String[]{bookId});
        } else {
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database1, query,
                    new String[]{bookId});
        }
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String bookmaraString = cursor.getString(1);
                JSONArray bookmarks = new JSONArray(bookmaraString);
                jsonData.put("bookmarksData", bookmarks);
                jsonData.put("isDirty", cursor.getInt(2) > 0 ? true : false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return jsonData;
    }

    /**
     * Saves a downloaded bookshelf inside one transaction and posts BOOKSHELF_DATA_FETCHED with
     * the processed books. With op1Enabled, books of type "eReader 1.0" get the given
     * subscriptions and go to OP1Library instead of Library. Every other book gets oldVersion and
     * https-prefixed URLs and is inserted through saveBook. saveBook and saveOp1Library print
     * their own failures, so the catch here sees only errors outside them, such as an array
     * element that is not an object.
     */
    public void saveBookshelf(JSONArray array, Boolean op1Enabled, JSONArray subscriptions) {
        JSONObject bookObj = null;

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        openDatabase();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    bookObj = array.getJSONObject(i);
                    if (op1Enabled && bookObj.optString("type").equals("eReader 1.0")) {
                        bookObj.put("subscriptions", subscriptions);
                        saveOp1Library(bookObj);
                        list.add(bookObj);
                        continue;
                    } else if (bookObj != null) {
                        // oldVersion records the version at save time, or "1.0.0" when the JSON
                        // has none; getOldVersion reads it back.
                        String bookVersion = "1.0.0";
                        if (bookObj.has("version"))
                            bookVersion = bookObj.getString("version");
                        bookObj.put("oldVersion", bookVersion);
                        fixUrlScheme(bookObj);
                    }
                    saveBook(bookObj, "insert", null);
                    list.add(bookObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure commits the books saved so far and ends the transaction, but the
                    // loop continues with the next element.
                    finishTransaction();
                    closeDatabase();
                }
            }
        }
        // Commits and ends the transaction if it is still open. If an earlier per-item failure
        // already ended it, both calls find no transaction and do nothing.
        finishTransaction();
        closeDatabase();
        // Posted even when array is null, in which case the list is empty. The list holds OP1 and
        // library books in array order.
        postEvent(new DataEvent("BOOKSHELF_DATA_FETCHED", list));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pb is computed once, since the same handle serves every statement below.
        boolean pb = (Object) db instanceof android.database.sqlite.SQLiteDatabase;
        if (!pb) {
            db.execSQL("create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );");

        } else {
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );");
        }

        if (!pb)
            db.execSQL("create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,searchDBDownloadStatus INTEGER,copyright NVARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,searchDBDownloadStatus INTEGER,copyright NVARCHAR );");

        if (!pb)
            db.execSQL("create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );");

        // The integer id autoincrements; rows are found by annotationId and type, never by this
        // id.
        if (!pb)
            db.execSQL("create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR );");

        if (!pb)
            db.execSQL("create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");

        if (!pb)
            db.execSQL("create table TeacherResources( id VARCHAR, type VARCHAR, title VARCHAR , assetPath VARCHAR , resourceType VARCHAR , bookId VARCHAR , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadURL VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table TeacherResources( id VARCHAR, type VARCHAR, title VARCHAR , assetPath VARCHAR , resourceType VARCHAR , bookId VARCHAR , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadURL VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");


        // There is no key column, so the schema allows several rows per book; saveBookmarks keeps
        // one by updating before it inserts.
        if (!pb) db.execSQL("create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );");

        // bookId is the primary key, so a second insertDownloadRecord for the same book is
        // refused.
        if (!pb) db.execSQL("create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );");

        if (!pb) db.execSQL("create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );");

        if (!pb) db.execSQL("create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);");
        if (!pb) db.execSQL("create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);");
        // keyId autoincrements. getAnalyticsData and getQuizAnalytics return it as id, and
        // deleteAnalyticsData deletes by it.
        if (!pb) db.execSQL("create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);");

        if (!pb)
            db.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");


        if (!pb)
            db.execSQL("create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");

        if (!pb)
            db.execSQL("create table Assessment( bookId VARCHAR primary key , attemptId VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled INTEGER, pspData VARCHAR , userState VARCHAR , chapterList VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Assessment( bookId VARCHAR primary key , attemptId VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled INTEGER, pspData VARCHAR , userState VARCHAR , chapterList VARCHAR );");

        // ON CONFLICT REPLACE makes an insert with an existing testId replace that row, so
        // insertEolAssessment also works as an update.
        if (!pb)
            db.execSQL("create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");

        // The cast throws ClassCastException for a context that is not an Activity; the exception
        // is printed and activity keeps its previous value.
        try {
            activity = ((Activity) context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the whole {@code Library} table and publishes the result.
     * <p>
     * When {@code deliverList} is false the rows are posted as a {@code "BOOKSHELF_DATA_FETCHED"}
     * event; otherwise they are handed to {@link #fetchBookshelf}. An empty table posts
     * {@code "BOOKSHELF_NO_DATA"} with the subscription-support flag. The {@link Cursor} is closed
     * in every case.
     *
     * @param deliverList whether rows go to {@link #fetchBookshelf} instead of an event.
     */
    public void loadLibrary(Boolean deliverList) {
        // Started with plain execute, unlike the earlier tasks that go through
        // AsyncTaskInstrumentation.
        new ContextTask<Void, Void, Void>() {
            Cursor cursor;

            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = BookDatabaseHelper.this.database;
                cursor = db.rawQuery("select * from Library", null);
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    if (cursor == null || cursor.getCount() == 0) {
                        // This event carries the tpSubscriptionSupport resource flag instead of
                        // book data.
                        DataEvent event = new DataEvent("BOOKSHELF_NO_DATA", context.getResources().getBoolean(R.bool.tpSubscriptionSupport));
                        postEvent(event);
                    } else {
                        ArrayList<JSONObject> result = new ArrayList<>();
                        cursor.moveToFirst();
                        while (cursor.isAfterLast() == false) {
                            JSONObject map = new JSONObject();
                            map.put("id", cursor.getString(0));
                            map.put("title", cursor.getString(1));
                            map.put("cover", cursor.getString(2));
                            map.put("isbn", cursor.getString(3));
                            map.put("author", cursor.getString(4));
                            map.put("expiry", cursor.getString(5));
                            // addUserState runs its own Assessment query here, once per book, on
                            // the thread running onPostExecute.
                            addUserState(cursor.getString(0), map);
                            // A row whose extraParams does not parse ends the loop. The catch then
                            // skips both the event and fetchBookshelf, so observers receive
                            // nothing.
                            JSONObject bookExtraData = new JSONObject(cursor.getString(14));
                            copyBookFields(map, bookExtraData);
                            map.put("publisher", cursor.getString(6));
                            map.put("description", cursor.getString(7));
                            map.put("src_url", cursor.getString(8));
                            map.put("package_doc_path", cursor.getString(9));
                            map.put("download_url", cursor.getString(10));
                            map.put("encryptionKey", cursor.getString(11));
                            map.put(AppConstants.lastReadLocationKey, cursor.getString(12));
                            map.put("groups", cursor.getString(13));
                            map.put("downloadStatus", cursor.getInt(15));
                            map.put("opcr_url", cursor.getString(16));
                            map.put("searchDBDownloadStatus", cursor.getString(17));
                            String copyrightValue = cursor.isNull(cursor.getColumnIndex("copyright")) ? "" : cursor.getString(cursor.getColumnIndex("copyright"));
                            map.put("copyright", copyrightValue);
                            result.add(map);
                            cursor.moveToNext();
                        }
                        if (!deliverList) {
                            DataEvent event = new DataEvent("BOOKSHELF_DATA_FETCHED", result);
                            postEvent(event);
                        } else {
                            // fetchBookshelf appends the OP1Library books to this same list and
                            // then posts BOOKSHELF_DATA_FETCHED itself.
                            fetchBookshelf(result);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                super.onPostExecute(voids);
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }
        }.setContext(context).execute();
    }

    /**
     * Inserts a fresh {@code Download} row for a book with all download-id columns initialized to
     * {@code 0}.
     *
     * @param bookId the book being downloaded.
     * @param isbn   the book's ISBN, stored alongside the download ids.
     */
    public void insertDownloadRecord(String bookId, String isbn) {
        try {
            ContentValues newValues = new ContentValues();
            newValues.put("bookId", bookId);
            newValues.put("downloadId", 0);
            newValues.put("bookDetailDownloadId", 0);
            newValues.put("isbn", isbn);
            newValues.put("saveSyncDownloadId", 0);
            newValues.put("searchDownloadId", 0);
            // Download's bookId is the primary key, so no second record is added for a book that
            // already has one. updateDownloadLong later fills in the ids of the row created here.
            database.insert("Download", null, newValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored chapter list for a book as a {@link JSONArray}, parsed from the
     * {@code Assessment.chapterList} JSON column.
     *
     * @param bookId the book to look up.
     * @return the chapter {@link JSONArray}, or {@code null} when no row exists or it cannot be read.
     */
    public JSONArray getChapterList(String bookId) {
        Cursor cursor = null;
        JSONArray chapterList = null;
        try {
            SQLiteDatabase db = database;
            String query = "select chapterList from Assessment where bookId = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(bookId)});
            if (!(cursor == null || cursor.getCount() == 0)) {
                cursor.moveToFirst();
                String listString = cursor.getString(0);
                // The column must hold a JSON array as written by saveAssessment2; a NULL or any
                // other text throws, and null is returned.
                chapterList = new JSONArray(listString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chapterList;
    }

    /**
     * Persists a successful login and posts {@code "LOGIN_DATA_FETCHED"}, or
     * {@code "LOGIN_FAILED"} if the response carries an {@code error}.
     * <p>
     * Optional keys ({@code userReference}, {@code rapplesModelType}) are only copied into the
     * {@code extraParams} blob when present.
     *
     * @param jsonObject the login response; {@code error} is checked before other keys.
     */
    public void saveLoginInfo(JSONObject jsonObject) {
        String extraParams;
        try {
            // An error key takes precedence: LOGIN_FAILED is posted with its text, and nothing is
            // stored.
            if (jsonObject.has("error")) {
                String error = jsonObject.optString("error");
                DataEvent event = new DataEvent("LOGIN_FAILED", error);
                postEvent(event);
            } else {
                JSONObject extraJSON = new JSONObject();
                extraJSON.put("deviceId", getStringOrEmpty("deviceId", jsonObject));
                extraJSON.put("name", getStringOrEmpty("userName", jsonObject));
                extraJSON.put("organizationCode", getStringOrEmpty("organizationCode", jsonObject));
                extraJSON.put("role", getStringOrEmpty("role", jsonObject));
                extraJSON.put("email", getStringOrEmpty("email", jsonObject));
                extraJSON.put("imageUrl", getStringOrEmpty("imageUrl", jsonObject));
                extraJSON.put("altServiceURL", getStringOrEmpty("altServiceURL", jsonObject));
                if (jsonObject.has("userReference")) {
                    extraJSON.put("userReference", getStringOrEmpty("userReference", jsonObject));
                }
                if (jsonObject.has("rapplesModelType")) {
                    extraJSON.put("rapplesModelType", jsonObject.getInt("rapplesModelType"));
                }

                extraParams = extraJSON.toString();

                ContentValues newValues = new ContentValues();
                newValues.put("userName", getStringOrEmpty("name", jsonObject));
                newValues.put("userId", getStringOrEmpty("userId", jsonObject));
                newValues.put("organization", getStringOrEmpty("orgId", jsonObject));
                newValues.put("loggedIn", getBooleanOrFalse("loggedIn", jsonObject));
                newValues.put("extraParams", extraParams);
                newValues.put("accessToken", getStringOrEmpty("accessToken", jsonObject));
                // userId is UserInfo's primary key, so saving a second login with the same userId
                // conflicts with the existing row; saveUserInfo updates an existing row instead.
                // The event below is posted unless the insert throws.
                database.insert("UserInfo", null, newValues);

                DataEvent event = new DataEvent("LOGIN_DATA_FETCHED", jsonObject);
                postEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries annotation ids flagged {@code deleted = '1'} and posts
     * {@code "deletedAnnotationsFetched"} with an {@link ArrayList} of the ids.
     */
    public void fetchDeletedAnnotations() {
        new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;

            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = BookDatabaseHelper.this.database;
                // The text '1' is converted by the column's NUMERIC affinity, so rows flagged by
                // deleteAnnotation's soft delete match. The event is posted even when the list is
                // empty.
                cursor = db.rawQuery("select id from Annotations where deleted = '1'", null);
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    ArrayList<String> idList = new ArrayList<>();
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        do {
                            idList.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                    DataEvent event = new DataEvent("deletedAnnotationsFetched", idList);
                    postEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                super.onPostExecute(voids);
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }
        }.setContext(context).execute();
    }

    /**
     * Inserts one OP1-library entry into the {@code OP1Library} table, storing the title's
     * {@code subscriptions} array in the {@code extraParams} JSON column.
     *
     * @param book the OP1-library JSON object to store.
     */
    public void saveOp1Library(JSONObject book) {
        JSONObject extraParams = new JSONObject();
        ContentValues newValues = new ContentValues();
        try {
            // saveBookshelf puts subscriptions into book before calling this. Without that key,
            // getJSONArray throws and no row is written.
            JSONArray subscriptions = book.getJSONArray("subscriptions");
            extraParams.put("subscriptions", subscriptions);
            newValues.put("bookId", getStringOrEmpty("id", book));
            newValues.put("bookTitle", getStringOrEmpty("title", book));
            newValues.put("cover", getStringOrEmpty("cover", book));
            newValues.put("isbn", getStringOrEmpty("isbn", book));
            newValues.put("author", getStringOrEmpty("author", book));
            newValues.put("extraParams", extraParams.toString());
            newValues.put("type", getStringOrEmpty("type", book));
            database.insert("OP1Library", null, newValues);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs each schema migration step from {@code oldVersion + 1} through {@code newVersion},
     * dispatching to the matching helper and stopping at the first step that fails.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order from oldVersion + 1; for example, going from 12 to 15 runs
        // 13, 14 and 15. Numbers without a case, such as 7 to 10, do nothing. Case 6 sits last in
        // the switch only in source order.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            try {
                switch (i) {
                    case 11:
                        createMembershipTable(db);
                        break;
                    case 12:
                        addIsbnColumns(db);
                        break;
                    case 13:
                        addStartRangeColumn(db);
                        break;
                    case 14:
                        createAssessmentTables(db);
                        break;
                    case 15:
                        createTables(db);
                        break;
                    case 6:
                        addCopyrightColumn(db);
                        break;
                    default:
                        break;
                }
                // the context is kept as activity only when it is one
                if (context instanceof Activity) {
                    activity = (Activity) context;
                }
            } catch (Exception e) {
                try {
                    activity = (Activity) context;
                } catch (Exception er) {
                    er.printStackTrace();
                }
                // A failing step's exception ends the loop, so the later steps are skipped. Once
                // onUpgrade returns normally the helper records newVersion as the file's version,
                // so skipped steps are not tried again on the next open.
                break;
            }
        }
    }

    /**
     * Reads every row of the {@code Download} table joined with {@code Library} and builds one
     * {@link JSONObject} per download, posting the list as {@code "DOWNLOAD_DATA_FETCHED"}.
     *
     * @param isListView not used by this method.
     */
    public void loadDownloads(final boolean isListView) {
        new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;
            ArrayList<JSONObject> downloadList = new ArrayList<JSONObject>();

            protected Void doInBackground(Void... voids) {
                // Without an open database the cursor stays null, and the event is posted with an
                // empty list.
                if (BookDatabaseHelper.this.database != null) {
                    SQLiteDatabase db = BookDatabaseHelper.this.database;
                    // LEFT OUTER JOIN keeps Download rows that have no Library book. For those
                    // rows bookTitle and cover are NULL, and JSONObject.put with a null value
                    // leaves the keys out. Download's columns come first in select *, which is why
                    // positions 0 to 5 are the download fields.
                    cursor = db.rawQuery("SELECT * FROM Download LEFT OUTER JOIN Library ON Download.bookId = Library.bookId", null);
                }
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        while (cursor.isAfterLast() == false) {
                            JSONObject map = new JSONObject();
                            map.put(DownloadConstants.bookIdKey, cursor.getString(0));
                            map.put(DownloadConstants.downloadIdKey, cursor.getLong(1));
                            map.put(DownloadConstants.bookDetailDownloadIdKey, cursor.getLong(2));
                            map.put(DownloadConstants.saveSyncDownloadIdKey, cursor.getLong(3));
                            map.put(DownloadConstants.searchDownloadIdKey, cursor.getLong(4));
                            map.put(DownloadConstants.isbnKey, cursor.getString(5));
                            map.put(DownloadConstants.bookTitleKey, cursor.getString(cursor.getColumnIndexOrThrow("bookTitle")));
                            map.put(DownloadConstants.bookCoverKey, cursor.getString(cursor.getColumnIndexOrThrow("cover")));
                            downloadList.add(map);
                            cursor.moveToNext();
                        }
                    }
                    DataEvent event = new DataEvent("DOWNLOAD_DATA_FETCHED", downloadList);
                    postEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    super.onPostExecute(voids);
                }
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }
        }.setContext(context).execute();
    }

    /**
     * Saves a book's assessment data, inserting an {@code Assessment} row if absent and then
     * updating it with the chapter list and assessment-enabled flag.
     *
     * @param assessmentInfo response containing {@code chaptersAssessmentMapping}.
     * @param bookId         the book the assessment belongs to.
     */
    public void saveAssessment2(JSONObject assessmentInfo, String bookId) {
        ContentValues values = new ContentValues();
        int isAssessmentEnabled = 0;
        if (assessmentInfo.has("chaptersAssessmentMapping")) {
            try {
                JSONArray chaptersAssessmentMapping = assessmentInfo.getJSONArray("chaptersAssessmentMapping");
                // An empty mapping array leaves isAssessmentEnabled at 0 and does not write
                // chapterList, so a stored list stays in place.
                if (chaptersAssessmentMapping.length() > 0) {
                    isAssessmentEnabled = 1;
                    values.put("chapterList", chaptersAssessmentMapping.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        values.put("bookId", bookId);
        values.put("isAssessmentEnabled", isAssessmentEnabled);
        try {
            ContentValues values1 = new ContentValues();
            values1.put("bookId", bookId);
            database.insert("Assessment", null, values1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The insert above only makes sure a row exists. This update then writes bookId,
        // isAssessmentEnabled and, when present, chapterList.
        database.update("Assessment", values, "bookId=?", new String[]{bookId});
    }

    /**
     * Reads the {@code AnnotationDownload} rows for a book and posts each as a {@link JSONObject}
     * via {@code "DOWNLOAD_STATUS_FETCHED"}.
     *
     * @param bookID the book whose annotation downloads to fetch.
     */
    public void fetchDownloadStatus(final String bookID) {
        new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;

            //doInBackground -- Works on background thread
            protected Void doInBackground(Void... voids) {

                SQLiteDatabase db = BookDatabaseHelper.this.database;
                String query = "select annotationId, status, fileId from AnnotationDownload where bookId = ?";
                // No event is posted when the book has no rows, so observers waiting for
                // DOWNLOAD_STATUS_FETCHED receive nothing in that case.
                cursor = db.rawQuery(query, new String[]{String.valueOf(bookID)});
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        ArrayList<JSONObject> data = new ArrayList<>();
                        do {
                            JSONObject map = new JSONObject();
                            map.put("annotationId", cursor.getString(cursor.getColumnIndex("annotationId")));
                            map.put("status", cursor.getInt(cursor.getColumnIndex("status")));
                            map.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
                            data.add(map);
                        } while (cursor.moveToNext());
                        DataEvent event = new DataEvent("DOWNLOAD_STATUS_FETCHED", data);
                        postEvent(event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    super.onPostExecute(voids);
                }
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }
        }.setContext(context).execute();
    }

    /**
     * Loads annotation-download rows marked {@code status = '1'} or {@code '2'} and posts them as
     * {@code "DOWNLOADABLE_RECORDINGS_FETCHED"}.
     */
    public void fetchDownloadableRecordings() {
        new ContextTask<Void, Void, Void>() {
            Cursor cursor = null;

            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = BookDatabaseHelper.this.database;
                // Columns are read by position in AnnotationDownload's order: bookId, annotationId
                // (sent as id), downloadId, status, downloadURL and fileId. Nothing is posted when
                // no row has status 1 or 2.
                cursor = db.rawQuery("select * from AnnotationDownload where status = '2' or status = '1'", null);
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        ArrayList<JSONObject> list = new ArrayList<>();
                        do {
                            JSONObject map = new JSONObject();
                            map.put("bookId", cursor.getString(0));
                            map.put("id", cursor.getString(1));
                            map.put("downloadId", cursor.getInt(2));
                            map.put("status", cursor.getInt(3));
                            map.put("download_url", cursor.getString(4));
                            map.put("fileId", cursor.getString(5));
                            list.add(map);
                        } while (cursor.moveToNext());
                        DataEvent event = new DataEvent("DOWNLOADABLE_RECORDINGS_FETCHED", list);
                        postEvent(event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    super.onPostExecute(voids);
                }
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }
        }.setContext(context).execute();
    }

    /**
     * Posts DOWNLOADABLE_ASSETS_FETCHED with every AssetDownload row whose status is 1 or 2, and
     * nothing when there is none. insertAssetDownload creates rows at status 1, so new assets
     * appear here until updateAssetDownload gives them another status.
     */
    public void fetchPendingDownloads() {
        new ContextTask<Void, Void, Void>() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.this.database;

                String qry = "select * from AssetDownload where status = '2' or status = '1'";
                cursor = database.rawQuery(qry, null);


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                try {


                    if (cursor != null && cursor.getCount() != 0) {

                        cursor.moveToFirst();

                        ArrayList<JSONObject> pendingDownloads = new ArrayList<>();

                        do {

                            JSONObject item = new JSONObject();
                            item.put("bookId", cursor.getString(0));
                            item.put("downloadId", cursor.getInt(1));
                            item.put("id", cursor.getString(2));
                            item.put("type", cursor.getString(3));
                            item.put("title", cursor.getString(4));
                            // status is read as a string, so downloadStatus arrives as "1" or "2"
                            // rather than a number. Positions follow AssetDownload's definition in
                            // onCreate.
                            item.put("downloadStatus", cursor.getString(5));
                            item.put("fileSize", cursor.getInt(6));
                            item.put("downloadUrl", cursor.getString(7));
                            item.put("widgetId", cursor.getString(8));
                            item.put("isbn", cursor.getString(9));
                            pendingDownloads.add(item);

                        } while (cursor.moveToNext());

                        DataEvent pendingDownloadsFetchedEvent = new DataEvent("DOWNLOADABLE_ASSETS_FETCHED", pendingDownloads);
                        BookDatabaseHelper.this.postEvent(pendingDownloadsFetchedEvent);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    if (cursor != null)
                        cursor.close();

                    super.onPostExecute(aVoid);
                }
            }


        }.setContext(context).execute();
    }

    /**
     * Inserts the AnnotationsText rows for a new annotation: a note's noteText under "text", a
     * weblink's label and url, and the label of a hyperlink, voice or file annotation. Highlights
     * and flashcards get none. Keys read with getString are required; a missing one stops further
     * inserts, and rows already added stay.
     */
    public void saveAnnotationFields(JSONObject response) {
        try {
            String type = response.getString("type");
            String id = response.getString("id");
            if (type.equals("note")) {
                insertAnnotationText(response.getString("noteText"), "text", id);
            } else if (type.equals("weblink")) {
                insertAnnotationText(response.getString("label"), "label", id);
                insertAnnotationText(response.getString("url"), "url", id);
            } else if (type.equals("hyperlink") || type.equals("voice")|| type.equals("file")) {
                insertAnnotationText(response.getString("label"), "label", id);
            }

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the ids of annotations whose inSession is 0, including ones flagged as deleted, or
     * an empty JSONArray when there are none.
     */
    public JSONArray getUnsyncedAnnotationIds() {
        Cursor cursor;
        SQLiteDatabase database = this.database;
        String qry = "select id from Annotations where inSession = 0";
        cursor = database.rawQuery(qry, null);

        ArrayList<String> unsyncedAnnotationIds = new ArrayList<>();

        try {
            if (cursor != null) {

                if (cursor.getCount() != 0) {

                    cursor.moveToFirst();
                    do {

                        unsyncedAnnotationIds.add(cursor.getString(0));

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null)
                cursor.close();
        }

        return new JSONArray(unsyncedAnnotationIds);
    }

    /**
     * The int is formatted straight into the where clause; id is the keyId that getAnalyticsData
     * or getQuizAnalytics returned. The deleted count is only logged.
     */
    public void deleteAnalyticsData(int id) {

        String whereTxt = "keyId = " + id;
        int result;
        SQLiteDatabase database = this.database;
        result = database.delete("AnalyticsData", whereTxt, null);
        Log.d("reader", "result" + result);
    }

    /**
     * Posts LOGIN_DATA_FETCHED with the first UserInfo row rebuilt as a user JSON, or
     * LOGIN_NO_DATA when the table is empty. role is required in extraParams: without it getString
     * throws, and neither event is posted. organization is sent twice, as organization and as
     * orgId, and is an empty string when NULL.
     */
    public void fetchLoginData() {

        new ContextTask<Void, Void, Void>() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.this.database;

                String qry = "select * from UserInfo";
                cursor = database.rawQuery(qry, null);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                try {


                    if (cursor != null && cursor.getCount() != 0) {

                        cursor.moveToFirst();
                        String userId = cursor.getString(0);
                        String name = cursor.getString(1);
                        String organization = cursor.getString(2);
                        if (organization == null)
                            organization = "";
                        // loggedIn is stored as a boolean integer; any value above 0 reads as
                        // true.
                        Boolean isLoggedIn = cursor.getInt(3) > 0;
                        JSONObject userInfo = new JSONObject(cursor.getString(4));
                        JSONObject user = new JSONObject();
                        String role = userInfo.getString("role");
                        String email = "";
                        if(userInfo.has("email"))
                            email = userInfo.getString("email");
                        String profilePicUrl = "";
                        String userRef = "";
                        if(userInfo.has("userReference"))
                            userRef = userInfo.getString("userReference");
                        if(userInfo.has("imageUrl"))
                            profilePicUrl = userInfo.getString("imageUrl");

                        if(userInfo.has("altServiceURL")){

                            user.put("altServiceURL", userInfo.getString("altServiceURL"));

                        }
                        if(userInfo.has("rapplesModelType")){

                            user.put("rapplesModelType", userInfo.getInt("rapplesModelType"));

                        }

                        String accessToken = cursor.getString(5);

                        user.put("name", name);
                        user.put("userId", userId);
                        user.put("loggedIn", isLoggedIn);
                        user.put("organization", organization);
                        user.put("role", role);
                        user.put("email", email);
                        user.put("imageUrl", profilePicUrl);
                        user.put("accessToken", accessToken);
                        user.put("userReference", userRef);
                        user.put("orgId", organization);

                        DataEvent userInfoFetchedEvent = new DataEvent("LOGIN_DATA_FETCHED", user);
                        BookDatabaseHelper.this.postEvent(userInfoFetchedEvent);

                    } else {
                        DataEvent noDataEvent = new DataEvent("LOGIN_NO_DATA", null);
                        BookDatabaseHelper.this.postEvent(noDataEvent);
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    if (cursor != null)
                        cursor.close();

                }

                super.onPostExecute(aVoid);

            }


        }.setContext(context).execute();
    }


    /**
     * Removes every AnnotationUpload row of the annotation and returns the count, or 0 on failure.
     */
    public int deleteAnnotationUpload(String annotationId) {
        int i = 0;

        try {
            String whereTxt = "annotationId = ?";

            SQLiteDatabase database = this.database;
            i = database.delete("AnnotationUpload", whereTxt, new String[]{String.valueOf(annotationId)});
        } catch (Exception e) {

            e.printStackTrace();
        }
        return i;

    }
    /**
     * Posts MEMBERSHIP_INFO_FETCHED with the user's memberships serialised as one JSON array
     * string, not a JSONArray. Nothing is posted when the user has none.
     */
    public void fetchMemberships(String userId) {

        new ContextTask<Void, Void, Void>() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.this.database;

                String qry = "select * from Membership where userId = ?";
                cursor = database.rawQuery(qry, new String[]{String.valueOf(userId)});

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        JSONArray memberships = new JSONArray();

                        cursor.moveToFirst();

                        do {

                            JSONObject membershipInfo = new JSONObject();

                            membershipInfo.put("type", cursor.getString(0));
                            membershipInfo.put("userId", cursor.getString(1));
                            membershipInfo.put("name", cursor.getString(2));
                            membershipInfo.put("expiry", cursor.getString(3));
                            membershipInfo.put("status", cursor.getString(4));
                            // Positions follow Membership's columns: 5 is drmMobileEnabled, sent
                            // as a boolean under Keys.MEMBERSHIP_FLAG, and 6 is maxBooksAllowed,
                            // sent under Keys.MEMBERSHIP_VALUE.
                            membershipInfo.put(Keys.MEMBERSHIP_FLAG, cursor.getInt(5) > 0);
                            membershipInfo.put(Keys.MEMBERSHIP_VALUE, cursor.getInt(6));
                            memberships.put(membershipInfo);

                        } while (cursor.moveToNext());

                        DataEvent membershipDataEvent = new DataEvent("MEMBERSHIP_INFO_FETCHED", JSONArrayInstrumentation.toString(memberships));
                        BookDatabaseHelper.this.postEvent(membershipDataEvent);
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    if (cursor != null)
                        cursor.close();

                    super.onPostExecute(aVoid);
                }

            }


        }.setContext(context).execute();
    }


    /**
     * Appends every OP1Library book to the caller's list, changing that list, and posts
     * BOOKSHELF_DATA_FETCHED with it from finally. The event therefore goes out even when a row
     * fails partway through.
     */
    public void fetchBookshelf(ArrayList<JSONObject> books) {

        new ContextTask<Void, Void, Void>() {

            Cursor cursor;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.this.database;

                String qry = "select * from OP1Library";
                cursor = database.rawQuery(qry, null);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        cursor.moveToFirst();

                        do {

                            JSONObject book = new JSONObject();

                            book.put("id", cursor.getString(0));
                            book.put("title", cursor.getString(1));
                            book.put("cover", cursor.getString(2));
                            book.put("isbn", cursor.getString(3));
                            book.put("author", cursor.getString(4));
                            // type is column 6 and the extraParams JSON is column 5, per
                            // OP1Library's definition.
                            book.put("type", cursor.getString(6));

                            JSONObject bookData = new JSONObject(cursor.getString(5));

                            if(bookData.has("subscriptions"))
                                book.put("subscriptions", bookData.getJSONArray("subscriptions"));

                            books.add(book);

                        } while (cursor.moveToNext());
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    DataEvent bookshelfFetchedEvent = new DataEvent("BOOKSHELF_DATA_FETCHED", books);
                    BookDatabaseHelper.this.postEvent(bookshelfFetchedEvent);

                    if (cursor != null)
                        cursor.close();

                }

                super.onPostExecute(aVoid);

            }


        }.setContext(context).execute();
    }

    /**
     * Stores a new annotation row and its texts. extraParams gets userId, rangyId (-1 when absent)
     * and owner, plus type-specific fields. Hyperlink, highlight and note go through
     * copyAnnotationFields, where a note only gains selectedText and pageNo; voice, file and
     * flashcard fields are filled here. After the Annotations insert, saveAnnotationFields adds
     * the text rows.
     */
    public void insertAnnotation(JSONObject response) {
        String extraParams = "";

        try {

            String type = getStringOrEmpty("type", response);

            JSONObject addMoreInfo = new JSONObject();
            addMoreInfo.put("userId", this.getStringOrEmpty("userId", response));
            addMoreInfo.put("rangyId", getIntOrDefault("rangyId", response));
            addMoreInfo.put("owner", getStringOrEmpty("owner", response));
            if (type.equals("hyperlink") || type.equals("highlight") || type.equals("note")) {
                copyAnnotationFields(addMoreInfo, response);
            } else if (type.equals("voice")) {
                addMoreInfo.put("length", getIntOrDefault("length", response));
                addMoreInfo.put("size", getIntOrDefault("size", response));
                addMoreInfo.put("audioId", this.getStringOrEmpty("audioId", response));
                addMoreInfo.put("downloadUrl", this.getStringOrEmpty("downloadUrl", response));
            } else if (type.equals("file")) {
                JSONArray files = new JSONArray();
                files = response.has("files") ? response.getJSONArray("files") : files;
                addMoreInfo.put("files", files);
            } else if (type.equals("flashcard")) {
                addMoreInfo.put("sideA", getStringOrEmpty("sideA", response));
                addMoreInfo.put("sideB", getStringOrEmpty("sideB", response));
            }

            extraParams = JSONObjectInstrumentation.toString(addMoreInfo);

            ContentValues insertValues = new ContentValues();
            insertValues.put("id", getStringOrEmpty("id", response));
            insertValues.put("type", getStringOrEmpty("type", response));
            insertValues.put("groups", getStringOrEmpty("groups", response));
            // An absent startRange or endRange is stored as -1, and hasPlaceholderAnnotation
            // reports such a startRange.
            insertValues.put("startRange", getIntOrDefault("startRange", response));
            insertValues.put("endRange", getIntOrDefault("endRange", response));
            insertValues.put("chapterId", getStringOrEmpty("chapterId", response));
            insertValues.put("topicId", getStringOrEmpty("topicId", response));
            insertValues.put("spineId", getStringOrEmpty("spineId", response));
            insertValues.put("bookId", getStringOrEmpty("bookId", response));
            insertValues.put("dirty", getBooleanOrFalse("isDirty", response));
            insertValues.put("extraParams", extraParams);
            // New rows start not deleted; inSession and dirty are false when the JSON lacks
            // inSession or isDirty.
            insertValues.put("deleted", false);
            insertValues.put("lastModifiedTime", getStringOrEmpty("lastModifiedTime", response));
            insertValues.put("inSession", getBooleanOrFalse("inSession", response));

            SQLiteDatabase database = this.database;

            database.insert("Annotations", null, insertValues);

            // Called whatever the insert returned; only an exception from the insert stops it.
            saveAnnotationFields(response);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the book's extraParams.oldVersion, or an empty string when there is no row, no such
     * key, or JSON that does not parse.
     */
    public String getOldVersion(String bookId) {

        SQLiteDatabase database = this.database;
        String qry = "SELECT extraParams FROM Library where bookId = ?";
        Cursor cursor = database.rawQuery(qry, new String[]{String.valueOf(bookId)});
        String oldVersion = "";

        if (cursor != null) {

            // a book without a Library row keeps the empty version
            if (cursor.moveToFirst()) {

                String extraParams = cursor.getString(0);

                try {
                    JSONObject object = new JSONObject(extraParams);

                    if (object.has("oldVersion"))
                        oldVersion = object.getString("oldVersion");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();

        }

        return oldVersion;
    }

    /**
     * Forwards to updateLibraryExtras with id as the Library bookId to read and bookId as the
     * field name that updateLibraryField switches on; response supplies the value.
     */
    public void updateAnnotation(String id, String bookId, JSONObject response) {

        updateLibraryExtras(id, bookId, response);

    }

    /**
     * Same as getAnalyticsData, but for rows of type "quiz".
     */
    public ArrayList<JSONObject> getQuizAnalytics() {

        ArrayList<JSONObject> quizData = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase database = this.database;
        String qry = "select * from AnalyticsData where type = 'quiz'";
        cursor = database.rawQuery(qry, null);
        try {
            if (cursor != null) {

                if (cursor.getCount() != 0) {

                    cursor.moveToFirst();
                    do {

                        JSONObject item = new JSONObject();
                        item.put("id", cursor.getInt(0));
                        item.put("data", cursor.getString(1));
                        item.put("type", cursor.getString(2));
                        quizData.add(item);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null)
                cursor.close();
        }

        return quizData;

    }

    /**
     * Adds an AnnotationDownload row with downloadId 0 and empty extraParams;
     * updateAnnotationDownload fills in downloadId later. bookId, id and downloadStatus are
     * required; fileId and downloadUrl default to empty strings.
     */
    public void insertAnnotationDownload(JSONObject response) {
        try {
            ContentValues insertValues = new ContentValues();
            insertValues.put("bookId", response.getString("bookId"));
            insertValues.put("annotationId", response.getString("id"));
            insertValues.put("status", response.getInt("downloadStatus"));
            insertValues.put("downloadId", 0);
            insertValues.put("fileId", response.has("fileId") ? response.getString("fileId") : "");
            insertValues.put("downloadURL", response.has("downloadUrl") ? response.getString("downloadUrl") : "");
            insertValues.put("extraParams", "");
            SQLiteDatabase database = this.database;
            database.insert("AnnotationDownload", null, insertValues);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the sections text stored for testId, or null when there is none or the query fails.
     */
    public String getEolSections(String testId) {
        Cursor cursor = null;
        String sections = null;

        try {

            SQLiteDatabase database = this.database;
            String qry = "select sections from EolAssessment where testId = ?";
            cursor = database.rawQuery(qry, new String[]{String.valueOf(testId)});

            if(cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                sections   = cursor.getString(0);
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if(cursor != null)
                cursor.close();

        }

        return sections;
    }

	
	/**
	 * isbn is bound to the Library bookId column, and modelContent reaches updateLibraryField as
	 * the field name.
	 */
	public void updateLibraryExtras(final String isbn, final String modelContent,
            final JSONObject extras) {
    // Reads the book's extra params and hands them on together with the given values.
        AsyncTask<Void, Void, Void> subTask = new ContextTask<Void, Void, Void>() {
    	    Cursor cursor = null;
            
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				SQLiteDatabase db = BookDatabaseHelper.this.database;
				String sql = "select extraParams from Library where bookId = ?";
				String[] args = new String[]{String.valueOf(isbn)};
			    // Casting through Object lets the instanceof check and cast compile across the two
			    // SQLiteDatabase types. Only a framework database goes through
			    // SQLiteInstrumentation; any other handle is queried with rawQuery using the same sql
			    // and args.
			    cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)
						? db.rawQuery(sql, args)
						: SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
			    return null;
			}
			
			@Override 
		    protected void onPostExecute(Void result) {
				// A book without a Library row has nothing to merge, so the task ends here.
				if(cursor == null || cursor.getCount() == 0) {
				    cursor.close();
					super.onPostExecute(result);
					return;
				}
				
				try {
					cursor.moveToFirst();
					String extraParams = cursor.getString(0);
					updateLibraryField(extraParams, isbn, modelContent, extras);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					cursor.close();
				}
				
				super.onPostExecute(result);
			}
		}.setContext(context);
		AsyncTaskInstrumentation.execute(subTask, new Void[0]);
	}
	
	/**
	 * Inserts an annotation upload record
	 */
	public void insertAnnotationUpload(final JSONObject upload) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", upload.getString("bookId"));
			values.put("annotationId", upload.getString("id"));
			// status is read as a string and stored in an INTEGER column, whose affinity turns "1"
			// into 1; isDirty must be a boolean. A missing required key skips the insert.
			values.put("status", upload.getString("status"));
			values.put("isDirty", upload.getBoolean("isDirty"));
			values.put("url", getStringOrEmpty("downloadUrl", upload));
			values.put("fileId", getStringOrEmpty("fileId", upload));
			values.put("extraParams", "");
			SQLiteDatabase db = database;
				
			if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase))
				(db).insert( "AnnotationUpload", null, values);
			else
				SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, "AnnotationUpload", null, values);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One step of the annotation chain. Reads the annotation's AnnotationsText rows in the
	 * background, writes them into the same JSON object held in annotations, then calls
	 * fetchAnnotationAt(index + 1). An exception here ends the chain, and ANNOTATION_DATA_FETCHED
	 * is then not posted.
	 */
	public void loadAnnotationsText(final JSONObject annotation, final Integer index) {
		final Integer nextIndex = index + 1;
		AsyncTask<Void, Void, Void> subTask = new ContextTask<Void, Void, Void>() {
    	    Cursor cursor = null;
            
			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String annotationId = "";
				try {
					annotationId = annotation.getString("id");
				}
				catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				SQLiteDatabase db = BookDatabaseHelper.this.database;

				String sql = "select * from AnnotationsText where annotationId = ?";
				String[] args = new String[]{annotationId};
			    cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)
						? db.rawQuery(sql, args)
						: SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
			    return null;
			}
			
			@Override 
		    protected void onPostExecute(Void result) {
				try {
					if(cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							// Column 1 is the text's type and column 3 is the text, per
							// AnnotationsText's definition.
							String field = cursor.getString(1);
							String value = cursor.getString(3);
							putAnnotationField(annotation, field, value);
						} while (cursor.moveToNext());
						
						// The next step starts from this callback rather than from a loop, so each
						// annotation with texts costs one task, and the chain moves on only after
						// this annotation's texts are in place.
						fetchAnnotationAt(nextIndex);
					}
					else {
						fetchAnnotationAt(nextIndex);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					if(null != cursor)
					    cursor.close();
				}
				
				super.onPostExecute(result);
			}
		}.setContext(context);
		AsyncTaskInstrumentation.execute(subTask, new Void[0]);
	}
	
	/**
	 * Merges the supplied data into the stored extra params of the given book
	 */
	public void mergeLibraryParams(final String isbn, final JSONObject json) {
        AsyncTask<Void, Void, Cursor> subTask = new ContextTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				SQLiteDatabase db = BookDatabaseHelper.this.database;
				String sql = "select extraParams from Library where bookId = ?";
				String[] args = new String[]{String.valueOf(isbn)};
			    return (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)
				    	? db.rawQuery(sql, args)
					    : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
			}
			
			@Override 
		    protected void onPostExecute(Cursor cursor) {
				if(cursor != null && cursor.getCount() != 0) {
					try {
						cursor.moveToFirst();
						JSONObject extraParams = new JSONObject(cursor.getString(0));
						
						if(json.has("glossaryDefined")) {
							// optBoolean reads a value that is not a boolean as false, so
							// "glossaryDefined":"yes" stores false, while the text "true" stores
							// true.
							extraParams.put("glossaryDefined", json.optBoolean("glossaryDefined"));
						}
						else {
							extraParams.put("glossaryDefined", true);
						}
						
						if(json.has("requireCustomSelection")) {
							extraParams.put("requireCustomSelection", json.optBoolean("requireCustomSelection"));
						}
						
						if(json.has("groupSuppression")) {
							extraParams.put("groupSuppression", json.optBoolean("groupSuppression"));
						}
						else {
							extraParams.put("groupSuppression", false);
						}
						
						if(json.has("ttsEnabled")) {
							extraParams.put("ttsEnabled", json.optBoolean("ttsEnabled"));
						}
						else {
							extraParams.put("ttsEnabled", false);
						}
						
						if(json.has("package_doc_path_fxl")) {
							extraParams.put("package_doc_path_fxl", json.optString("package_doc_path_fxl"));
						}
						
						if(json.has("bookType")) {
							extraParams.put("bookType", json.optString("bookType"));
						}
						
						if(json.has("subscriptions")) {
							JSONArray nasties = json.getJSONArray("subscriptions");
							// only the first subscription with a tpSubscriptionId is kept
							for(int i = 0; i < nasties.length(); i++) {
								JSONObject sub = nasties.getJSONObject(i);
								if(sub.has("tpSubscriptionId")) {
									extraParams.put("tpSubscriptionId", sub.getString("tpSubscriptionId"));
									break;
								}
							}
						}
						
						fillLibraryDefaults(extraParams, isbn);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					finally {
						cursor.close();
					}
				}
				
				super.onPostExecute(cursor);
				cursor.close();
			}
		}.setContext(context);
		AsyncTaskInstrumentation.execute(subTask, new Void[0]);
	}
	
	/**
	 * Inserts an asset's details into the download table
	 */
	public void insertAssetDownload(final JSONObject assetDownload) {
		// New asset rows start at status 1 with downloadId 0, which puts them in
		// fetchPendingDownloads's list. Every key read here is required; one missing key skips the
		// insert.
		try {
			ContentValues values = new ContentValues();
			values.put("isbn", assetDownload.getString("isbn"));
			values.put("downloadId", 0);
			values.put("assetId", assetDownload.getString("id"));
			values.put("type", assetDownload.getString("type"));
			values.put("title", assetDownload.getString("title"));
			values.put("status", 1);
			values.put("size", assetDownload.getInt("fileSize"));
			values.put("downloadURL", assetDownload.getString("downloadUrl"));
			values.put("widgetId", assetDownload.getString("widgetId"));
			values.put("bookId", assetDownload.getString("bookId"));
			SQLiteDatabase db = database;
				
			if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase))
				(db).insert( "AssetDownload", null, values);
			else
				SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, "AssetDownload", null, values);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the user state stored in the Assessment table for the book
	 * @param bookId The book id
	 */
	public String getUserState2(String bookId) {
	    Cursor cursor = null;
		String state = null;
		
		try {
			SQLiteDatabase db = this.database;
			String sql = "select userState from Assessment where bookId = ?";
			String[] args = new String[]{String.valueOf(bookId)};
		    cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)
					? db.rawQuery(sql, args)
					: SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
		    
			if(cursor != null && cursor.getCount() == 0)
				return state;
		    
		    if(cursor != null) {
			    cursor.moveToFirst();
			    state = cursor.getString(0);
		    }
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return state;
	}
	
	/**
	 * Stores the two arrays in the book's extraParams through updateSpines, topToolbar as
	 * changedSpines and bottomToolbar as deletedSpines. A book without a Library row is left
	 * alone.
	 */
	public void applyLibraryLayout(final String isbn, final JSONArray topToolbar, final JSONArray bottomToolbar) {
        AsyncTask<Void, Void, Void> subTask = new ContextTask<Void, Void, Void>() {
    	    Cursor cursor = null;
            
			@Override
			protected Void doInBackground(Void... params) {
				SQLiteDatabase db = BookDatabaseHelper.this.database;
				String sql = "select extraParams from Library where bookId = ?";
				String[] args = new String[]{String.valueOf(isbn)};
			    cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)
						? db.rawQuery(sql, args)
						: SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
			    return null;
			}
			
			@Override 
		    protected void onPostExecute(Void result) {
				if(cursor == null || cursor.getCount() == 0) {
					super.onPostExecute(result);
				    cursor.close();
					return;
				}
				
				try {
					cursor.moveToFirst();
					String extraParams = cursor.getString(0);

					updateSpines(extraParams, isbn, topToolbar, bottomToolbar);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					cursor.close();
				}
				
				super.onPostExecute(result);
			}
		}.setContext(context);
		AsyncTaskInstrumentation.execute(subTask, new Void[0]);
	}
	
	/**
	 * Inserts the list of a book's enrichments into the database
	 */
	public void insertEnrichments(final JSONArray enrichments, final String isbn, final String bookId, boolean secure) {
		openDatabase();
		int size = enrichments.length();
		for(int i = 0; i < size; ++i) {
			try {
				JSONObject enrichment = enrichments.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", getStringOrEmpty("id", enrichment));
				values.put("type", getStringOrEmpty("type", enrichment));
				values.put("widgetId", getStringOrEmpty("widgetId", enrichment));
				values.put("title", getStringOrEmpty("title", enrichment));
				values.put("url", getStringOrEmpty("url", enrichment));
				values.put("thumb", getStringOrEmpty("thumb", enrichment));
				values.put("chapterId", getStringOrEmpty("chapterId", enrichment));
				values.put("topicId", getStringOrEmpty("topicId", enrichment));
				values.put("spineId", getStringOrEmpty("spineId", enrichment));
				values.put("isbn", isbn);
				values.put("widgetType", getStringOrEmpty("widgetType", enrichment));
				values.put("data_url", getStringOrEmpty("data_url", enrichment));
				values.put("fileSize", getIntOrDefault("fileSize", enrichment));
				// downloadable is stored as text: a JSON true becomes "true" through getString,
				// and a missing key becomes an empty string, which getEnrichments leaves out of
				// its output.
				values.put("downloadable", getStringOrEmpty("downloadable", enrichment));
				values.put("level", getIntOrDefault("level", enrichment));
				values.put("launchFile", getStringOrEmpty("launchFile", enrichment));
				String downloadUrl = replaceMediaExtension(secure, getStringOrEmpty("downloadUrl", enrichment), getStringOrEmpty("widgetType", enrichment));
				values.put("downloadUrl", downloadUrl);				
				JSONObject extraParams = new JSONObject();
				// appearance is always written, as an empty string when missing. accessLevel and
				// reflowMode are written only when present, with reflowMode as an int that is 0
				// when the value is not numeric.
				extraParams.put("appearance", enrichment.optString("appearance", ""));
			    if (enrichment.has("accessLevel")) {
			    	extraParams.put("accessLevel", enrichment.optString("accessLevel", ""));
			    }
			    if (enrichment.has("reflowMode")) {
			    	extraParams.put("reflowMode", enrichment.optInt("reflowMode"));
			    }				
				values.put("extraParams", extraParams.toString());
				values.put("startRange", getIntOrDefault("startRange", enrichment));
				values.put("bookId", bookId);
				SQLiteDatabase db = database;
										
				if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase))
					(db).insert( "Enrichments", null, values);
				else
					SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase) (Object) db, "Enrichments", null, values);
			}
			catch (Exception e) {
				e.printStackTrace();
				finishTransaction();
				closeDatabase();
			}
		}
		finishTransaction();
		closeDatabase();
	}
	
	/**
	 * Recursive method that finds annotations and requests the extra data they need
	 * @param index
	 * @throws JSONException
	 */
	public void fetchAnnotationAt(Integer index) throws JSONException {
		if(index > annotations.length()-1) {
			postEvent(new DataEvent("ANNOTATION_DATA_FETCHED", annotations));
			return;
		}
		
		JSONObject annotation = annotations.getJSONObject(index);
		
		// Consecutive highlights recurse on the same stack, one frame per highlight, until a
		// non-highlight or the end is reached.
		if(!annotation.getString("type").equals("highlight"))
			loadAnnotationsText(annotation, index);
		else
			fetchAnnotationAt(index+1);
	}
	
	/**
	 * Sets the parameter map
	 * @param params
	 */
	public void setParams(HashMap<String, String> params) {
		cache = params;
	}
	
	/**
	 * Adds an observer
	 * @param o The observer
	 */
	public void addObserver(Observer o) {
		observable.addObserver(o);
	}
	
	/**
	 * Counts the books with this ISBN whose downloadStatus is 1, 2 or 3.
	 */
	public int countDownloadingBooks(String isbn) {
		String sql = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND downloadStatus >= 1 AND downloadStatus < 4";
		String[] args = new String[]{String.valueOf(isbn)};
		Log.d("", "query :: " + sql);
		
		Cursor c = null;
		SQLiteDatabase db = this.database;
		
		int count = 0;
		c = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? db.rawQuery(sql, args) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
		
		try {
			if (c != null)
			{
				c.moveToFirst();
				count = c.getInt(0);
				Log.d("", "query count :: " + count);
			}
		}
		finally {
			c.close();
		}
		
		return count;
	}
	
	public void finishTransaction() {
		// Marks the transaction begun by openDatabase as successful. A per-item closeDatabase may
		// already have ended it, and setTransactionSuccessful then has no transaction to mark.
		if (database.inTransaction()) {
			database.setTransactionSuccessful();
		}
	}
	
	/**
	 * Gets the enrichments for the ISBN
	 * @param isbn The ISBN
	 * @return A list of the book's enrichments
	 */
	public JSONArray getEnrichments(String isbn) {
		Cursor cursor = null;
		SQLiteDatabase db = database;
		String sql = "SELECT " +
				"Enrichments.id, " +
				"Enrichments.type, " +
				"Enrichments.widgetId, " +
				"Enrichments.title, " +
				"Enrichments.url, " +
				"Enrichments.thumb, " +
				"Enrichments.chapterId, " +
				"Enrichments.topicId, " +
				"Enrichments.spineId, " +
				"Enrichments.isbn, " +
				"Enrichments.widgetType, " +
				"Enrichments.data_url, " +
				"Enrichments.fileSize, " +
				"Enrichments.downloadable, " +
				"Enrichments.level, " +
				"Enrichments.launchFile, " +
				"Enrichments.downloadUrl, " +
				"Enrichments.extraParams, " +
				"Enrichments.startRange, " +
				"AssetDownload.status, " +
				"AssetDownload.downloadId, " +
				"Enrichments.bookId " +
				"FROM Enrichments AS Enrichments " +
				"LEFT OUTER JOIN AssetDownload " +
				"ON Enrichments.isbn = AssetDownload.isbn AND Enrichments.id = AssetDownload.assetId " +
				"WHERE Enrichments.isbn  = ?";
		String[] args = new String[]{String.valueOf(isbn)};
		cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? (db).rawQuery(sql, args) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) (db), sql, args));
		
		JSONArray enrichments = null;
		try {
			if (cursor != null && cursor.getCount() != 0) {
				enrichments = new JSONArray();
				cursor.moveToFirst();
				
				do {
					JSONObject enrichment = new JSONObject();
					
					enrichment.put("id", cursor.getString(0));
					enrichment.put("type", cursor.getString(1));
					enrichment.put("widgetId", cursor.getString(2));
					enrichment.put("title", cursor.getString(3));
					enrichment.put("url", cursor.getString(4));
					enrichment.put("thumb", cursor.getString(5));
					enrichment.put("chapterId", cursor.getString(6));
					enrichment.put("topicId", cursor.getString(7));
					enrichment.put("spineId", cursor.getString(8));
					enrichment.put("isbn", cursor.getString(9));
					enrichment.put("widgetType", cursor.getString(10));
					enrichment.put("data_url", cursor.getString(11));
					enrichment.put("fileSize", cursor.getInt(12));
					// Boolean.parseBoolean gives true only for "true" in any letter case, so any
					// other text reads as false; an empty string leaves the key out.
					String downloadableString = cursor.getString(13);

                    if(!downloadableString.equals("")) {
                        enrichment.put("downloadable", Boolean.parseBoolean(downloadableString));
                    }

					enrichment.put("level", cursor.getInt(14));
					enrichment.put("launchFile", cursor.getString(15));
					String dlUrl = cursor.getString(16);
					enrichment.put("downloadUrl", dlUrl);
					String extraParamsRaw = cursor.getString(17);
					enrichment.put("extraParams", extraParamsRaw);
					// reflowMode is also copied from extraParams to the top level; a parse failure
					// skips only that copy.
					try {
						JSONObject extraParams = new JSONObject(extraParamsRaw);
						if (extraParams.has("reflowMode")) {
							enrichment.put("reflowMode", extraParams.optInt("reflowMode"));
						}
					}catch(Exception e){}
					enrichment.put("startRange", cursor.getInt(18));
					// A stored -1 is reported as 0, as is NULL through getInt.
					enrichment.put("downloadStatus", ((cursor.getInt(19) == -1) ? 0 : cursor.getInt(19)));
					enrichment.put("downloadId", ((cursor.getInt(20) == -1)?0:cursor.getInt(20)));
					enrichment.put("bookId", cursor.getString(21));
					enrichments.put(enrichment);
				} while (cursor!= null && cursor.moveToNext());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return enrichments;
	}

	/**
	 * Stores the user's logged in state and notifies the observers
	 * @param loggedIn The user's logged in state
	 */
	public void setUserLoggedIn(Boolean loggedIn) {
		Log.d("Logout", "setUserLoggedInStatus");
		ContentValues contentValues = new ContentValues();
		contentValues.put("loggedIn", loggedIn);
		SQLiteDatabase db = database;
				
		if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase))
			(db).update( "UserInfo", contentValues, null, null);
		else
			SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "UserInfo", contentValues, null, null);
		
		postEvent(new DataEvent("LOGIN_STATE_FETCHED", loggedIn)); 
		Log.d("Logout", "setUserLoggedInStatus ends");
	}


    /**
     * Writes downloadStatus on the book's Library row. isBookDownloaded, hasOtherBookDownloaded
     * and countDownloadingBooks read this column.
     */
    public void updateDownloadStatus(Integer status, String bookId) {

        String strFilter = BOOK_ID_FIELD + " = ?";
        String[] filterArgs = {bookId};
        ContentValues args = new ContentValues();
        args.put("downloadStatus", status);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", args, strFilter, filterArgs);
        } else {
            database.update("Library", args, strFilter, filterArgs);
        }
    }

    /**
     * Deletes the book's rows from Bookmarks, AnnotationsText, Annotations, AnnotationUpload and
     * AnnotationDownload, in that order, without a transaction. If one delete throws, the later
     * ones are skipped, the earlier ones stay done, and the exception is only printed.
     */
    public void deleteBookContent(String bookId) {
        try {
            String strFilter = BOOK_ID_FIELD + " = ?";
            String[] filterArgs = {bookId};
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, BookDatabaseHelper.BOOKMARKS_TABLE, strFilter, filterArgs);
            } else {
                database.delete(BookDatabaseHelper.BOOKMARKS_TABLE, strFilter, filterArgs);
            }
            // Selects the book's annotation ids through a subquery on Annotations, so this delete
            // has to run before Annotations is cleared below. The single bookId argument fills the
            // subquery's placeholder.
            String textFilter = ANNOTATION_ID_FIELD + " IN (SELECT " + ANNOTATION_ROW_ID_FIELD + " FROM " + ANNOTATION_TABLE + " WHERE " + strFilter + ")";
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_TEXT_TABLE, textFilter, filterArgs);
            } else {
                database.delete(ANNOTATION_TEXT_TABLE, textFilter, filterArgs);
            }
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_TABLE, strFilter, filterArgs);
            } else {
                database.delete(ANNOTATION_TABLE, strFilter, filterArgs);
            }

            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_UPLOAD_TABLE, strFilter, filterArgs);
            } else {
                database.delete(ANNOTATION_UPLOAD_TABLE, strFilter, filterArgs);
            }
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_DOWNLOAD_TABLE, strFilter, filterArgs);
            } else {
                database.delete(ANNOTATION_DOWNLOAD_TABLE, strFilter, filterArgs);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets isDirty to true and status to 0 on every AnnotationUpload row of the annotation, so
     * fetchAnnotationUploads lists them again. markAnnotationUploadDirty makes the same change for
     * one fileId only.
     */
    public void resetAnnotationUpload(String annotationId) {
        String strFilter = ANNOTATION_ID_FIELD + " = ?";
        String[] filterArgs = {annotationId};
        ContentValues args = new ContentValues();
        args.put(ANNOTATION_IS_DIRTY_FIELD, true);
        args.put(ANNOTATION_STATUS_FIELD, 0);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, BookDatabaseHelper.ANNOTATION_UPLOAD_TABLE, args, strFilter, filterArgs);
        } else {
            database.update(BookDatabaseHelper.ANNOTATION_UPLOAD_TABLE, args, strFilter, filterArgs);
        }
    }

    /**
     * Writes value into columnName of the book's Download row. The caller chooses the column, for
     * example downloadId or searchDownloadId, and it must be one of Download's columns.
     */
    public void updateDownloadLong(String bookId, String columnName, long value) {
        String strFilter = BOOK_ID_FIELD + " = ?";
        String[] filterArgs = {bookId};
        ContentValues args = new ContentValues();
        args.put(columnName, value);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Download", args, strFilter, filterArgs);
        } else {
            database.update("Download", args, strFilter, filterArgs);
        }
    }

    /**
     * Posts DOWNLOAD_ROW_DELETED with the number of rows removed, 0 when none matched or the
     * delete threw, and returns the same number.
     */
    public int deleteDownload(String bookId) {
        int rows = 0;
        try {
            String strFilter = BOOK_ID_FIELD + " = ?";
            String[] filterArgs = {bookId};
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                rows= SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, "Download", strFilter, filterArgs);
            } else {
                rows=database.delete("Download", strFilter, filterArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        postEvent(new DataEvent("DOWNLOAD_ROW_DELETED", rows));

        return rows;

    }

    /**
     * Sets status on the upload row that matches annotationId and fileId; the argument named
     * userID is the one bound to fileId.
     */
    public void updateAnnotationUploadStatus(String annotationId, int status, String userID) {
        String strFilter = ANNOTATION_ID_FIELD + " = ? AND " + ANNOTATION_FILE_ID_FIELD + "= ?";
        String[] filterArgs = {annotationId, userID};
        ContentValues args = new ContentValues();
        args.put(ANNOTATION_STATUS_FIELD, status);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_UPLOAD_TABLE, args, strFilter, filterArgs);
        } else {
            database.update(ANNOTATION_UPLOAD_TABLE, args, strFilter, filterArgs);
        }
    }


    /**
     * Replaces extraParams with the given JSON on every Enrichments row whose id matches. id is
     * not a key of that table, so rows of several books with the same id all change. Failures are
     * dropped without printing.
     */
    public void updateEnrichmentParams(JSONObject enrich, String enrichmentId) {

        try {
            ContentValues cv = new ContentValues();
            cv.put(EXTRAPARAMS, (enrich instanceof JSONObject) ? JSONObjectInstrumentation.toString(enrich) : enrich.toString());
            String whereClause = ENRICHMENT_COLUMN_ID
                    + "=?";
            String[] whereArgs = {enrichmentId};
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, ENRICHMENT_TABLE, cv, whereClause, whereArgs);
            } else {
                database.update(ENRICHMENT_TABLE, cv, whereClause, whereArgs);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Same change as resetAnnotationUpload, but only on the row whose fileId equals userID.
     */
    public void markAnnotationUploadDirty(String annotationId, String userID) {
        String strFilter = ANNOTATION_ID_FIELD + " = ? AND " + ANNOTATION_FILE_ID_FIELD + "= ?";
        String[] filterArgs = {annotationId, userID};
        ContentValues args = new ContentValues();
        args.put(ANNOTATION_STATUS_FIELD, 0);
        args.put(ANNOTATION_IS_DIRTY_FIELD, true);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, BookDatabaseHelper.ANNOTATION_UPLOAD_TABLE, args, strFilter, filterArgs);
        } else {
            database.update(ANNOTATION_UPLOAD_TABLE, args, strFilter, filterArgs);
        }
    }

    public boolean deleteHighlights(JSONArray spineList, String bookId) {

        int size = spineList.length();

        // the book id comes first, the spine ids follow
        String[] selectionArgs = new String[size + 1];
        selectionArgs[0] = bookId;
        String idPlaceholders = "?";
        String placeholders = "?";

        for (int i = 0; i < spineList.length(); i++) {
            placeholders += ",?";
            try {
                selectionArgs[i + 1] = spineList.getString(i);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // group_concat returns one row, NULL when no highlight matches; the null check below then
        // leaves the id array null.
        String selectQuery = "select group_concat(" + ANNOTATION_ROW_ID_FIELD + ", ',') from annotations where " + BOOK_ID_FIELD + " = ? and " + ANNOTATION_SPINE_ID_FIELD + " IN (" + placeholders + ") and " + ANNOTATION_TYPE_FIELD + "= 'highlight'";

        Log.d("199C", "query -- " + selectQuery);

        Cursor cursor = null;
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, selectQuery, selectionArgs);
        } else {
            cursor = database.rawQuery(selectQuery, selectionArgs);
        }
        String stringAnnotationList = "";
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            stringAnnotationList = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        String[] annotationListToArr = null;
        if (stringAnnotationList != null && !stringAnnotationList.equals("")) {
            annotationListToArr = stringAnnotationList.split(",");
        }

        if (annotationListToArr != null && annotationListToArr.length > 0) {
            for (int i = 0; i < annotationListToArr.length; i++) {
                idPlaceholders += ",?";
            }
        }

        String strFilter = ANNOTATION_ROW_ID_FIELD + " IN (" + idPlaceholders + ")";

        long rows = 0;
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            rows = SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_TABLE, strFilter, annotationListToArr);
        } else {
            rows = database.delete(ANNOTATION_TABLE, strFilter, annotationListToArr);
        }

        // True when at least one Annotations row was deleted. Highlights have no AnnotationsText
        // rows, so no text rows are removed.
        if (rows > 0) return true;
        return false;
    }

    /**
     * Appends one AnalyticsData row, with keyId assigned by SQLite. Rows of type "analytics" and
     * "quiz" are read back by getAnalyticsData and getQuizAnalytics.
     */
    public void insertAnalyticsData(String type, String data) {
        try {
            ContentValues vals = new ContentValues();
            vals.put("data", data);
            vals.put("type", type);
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) database, ANALYTICSDATA_TABLE, null, vals);
            } else {
                database.insert(ANALYTICSDATA_TABLE, null, vals);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the AssetDownload, Enrichments and Download rows whose isbn equals the given value,
     * in that order and without a transaction. Only the Enrichments count is logged, and
     * exceptions reach the caller.
     */
    public void deleteBookAssets(String bookId) {
        String strFilter = BOOK_ISBN_FIELD + " = ?";
        String[] filterArgs = {bookId};
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, DOWNLOAD_TABLE_FOR_ASSET, strFilter, filterArgs);
        } else {
            database.delete(DOWNLOAD_TABLE_FOR_ASSET, strFilter, filterArgs);
        }
        long t = 0;
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            t = SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ENRICHMENT_TABLE, strFilter, filterArgs);
        } else {
            t = database.delete(ENRICHMENT_TABLE, strFilter, filterArgs);
        }
        Log.d("reader", bookId + "success" + t);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, DOWNLOAD_TABLE, strFilter, filterArgs);
        } else {
            database.delete(DOWNLOAD_TABLE, strFilter, filterArgs);
        }
    }


    /**
     * Synchronized like postEvent, so removing an observer cannot overlap a notification running
     * through postEvent.
     */
    public synchronized void removeObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    /**
     * Adds an EolAssessment row for testId. The table's ON CONFLICT REPLACE makes a repeated
     * testId replace the older row. userData and extraParams stay NULL.
     */
    public void insertEolAssessment(String bookId, String sections, String testId) {
        ContentValues cv = new ContentValues();
        cv.put(TUTORIAL_BOOK_ID, bookId);
        cv.put(EOL_ASSESSMENT_TEST_ID, testId);
        cv.put(EOL_ASSESSMENT_SECTIONS, sections);

        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) database, EOL_ASSESSMENT_TABLE, null, cv);
        } else {
            database.insert(EOL_ASSESSMENT_TABLE, null, cv);
        }
    }

    /**
     * Public overload that writes one Library column directly, unlike the private four-argument
     * form, which edits a key inside extraParams.
     */
    public void updateLibraryField(String bookId, String column, String value) {
        String strFilter = BOOK_ID_FIELD + " = ?";
        String[] filterArgs = {bookId};
        ContentValues args = new ContentValues();
        args.put(column, value);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", args, strFilter, filterArgs);
        } else {
            database.update("Library", args, strFilter, filterArgs);
        }
    }

    /**
     * Empties tables without dropping them. Library, Annotations, AnnotationsText, Bookmarks,
     * Download, Enrichments, AssetDownload, AnnotationUpload, AnnotationDownload, AnalyticsData,
     * Assessment, EolAssessment and OP1Library are cleared on every call, and UserInfo and
     * Membership only when deleteUserData is true. TeacherResources is not cleared. Only the
     * OP1Library delete is guarded; an exception from an earlier delete reaches the caller and
     * leaves the later tables untouched.
     */
    public void deleteAllTables(boolean deleteUserData) {
        Log.d("", "inside of deleteTablesContents...................................");

        if (deleteUserData) {
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, USERINFO_TABLE, null, null);
            } else {
                database.delete(USERINFO_TABLE, null, null);
            }
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, MEMBERSHIP_TABLE, null, null);
            } else {
                database.delete(MEMBERSHIP_TABLE, null, null);
            }

        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, LIBRARY_BOOKS_TABLE, null, null);
        } else {
            database.delete(LIBRARY_BOOKS_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_TABLE, null, null);
        } else {
            database.delete(ANNOTATION_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_TEXT_TABLE, null, null);
        } else {
            database.delete(ANNOTATION_TEXT_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, BOOKMARKS_TABLE, null, null);
        } else {
            database.delete(BOOKMARKS_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, DOWNLOAD_TABLE, null, null);
        } else {
            database.delete(DOWNLOAD_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ENRICHMENT_TABLE, null, null);
        } else {
            database.delete(ENRICHMENT_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, DOWNLOAD_TABLE_FOR_ASSET, null, null);
        } else {
            database.delete(DOWNLOAD_TABLE_FOR_ASSET, null, null);
        }


        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_UPLOAD_TABLE, null, null);
        } else {
            database.delete(ANNOTATION_UPLOAD_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_DOWNLOAD_TABLE, null, null);
        } else {
            database.delete(ANNOTATION_DOWNLOAD_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANALYTICSDATA_TABLE, null, null);
        } else {
            database.delete(ANALYTICSDATA_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ASSESSMENT_TABLE, null, null);
        } else {
            database.delete(ASSESSMENT_TABLE, null, null);
        }
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, EOL_ASSESSMENT_TABLE, null, null);
        } else {
            database.delete(EOL_ASSESSMENT_TABLE, null, null);
        }


        try {
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, OP1LIBRARY_TABLE, null, null);
            } else {
                database.delete(OP1LIBRARY_TABLE, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // the OP1Library table may not exist yet, so create it
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, OP1LIBRARY_TABLE_CREATE);
            } else {
                database.execSQL(OP1LIBRARY_TABLE_CREATE);
            }
        }

    }


    /**
     * Writes pspData on the book's existing Assessment row; without a row nothing changes.
     */
    public void updateAssessmentPspData(String bookId, String pspData) {
        String strFilter = BOOK_ID_FIELD + " = ?";
        String[] filterArgs = {bookId};
        ContentValues args = new ContentValues();
        args.put(BOOK_ID_FIELD, bookId);
        args.put(ASSESSMENT_PSP_DATA_FIELD, pspData);
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, BookDatabaseHelper.ASSESSMENT_TABLE, args, strFilter, filterArgs);
        } else {
            database.update(BookDatabaseHelper.ASSESSMENT_TABLE, args, strFilter, filterArgs);
        }

    }

    /**
     * Sets updateEnrichmentForAppearance to false in the book's extraParams: the JSON is read in
     * the background and rewritten in onPostExecute. copyBookFields later copies that key into the
     * book JSON built by loadLibrary and fetchBookDetail.
     */
    public void clearEnrichmentUpdateFlag(final String bookId) {
        AsyncTask<Void, Void, Void> updateService = new ContextTask() {

            private Cursor cursor = null;

            protected Void queryAltServiceUrl(Void... params) {
                SQLiteDatabase db = BookDatabaseHelper.this.database;
                String query = "SELECT " + EXTRAPARAMS + " FROM " + LIBRARY_BOOKS_TABLE + " WHERE " + BOOK_ID_FIELD + " = ?";
                String[] queryArgs = {bookId};

                if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, queryArgs);
                } else {
                    cursor = db.rawQuery(query, queryArgs);
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                cursor = null;

            }

            protected void applyAltServiceUrl(Void aVoid) {

                try {
                    if (cursor != null && cursor.getCount() != 0) {
                        Log.d("", "cursor " + cursor.getCount());

                        cursor.moveToFirst();


                        String extraParamsStr = cursor.getString(0);
                        JSONObject extraParams = new JSONObject(extraParamsStr);
                        extraParams.put(UPDATE_ENRICHMENT_FOR_APPEARANCE, false);

                        ContentValues cv = new ContentValues();
                        cv.put(EXTRAPARAMS, JSONObjectInstrumentation.toString(extraParams));

                        SQLiteDatabase db = BookDatabaseHelper.this.database;

                        String whereClause = BOOK_ID_FIELD + "=?";
                        String[] whereArgs = {bookId};
                        if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
                            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, LIBRARY_BOOKS_TABLE, cv, whereClause, whereArgs);
                        } else {
                            db.update(LIBRARY_BOOKS_TABLE, cv, whereClause, whereArgs);
                        }

                    } else {
                        Log.d("", "cursor " + cursor.getCount());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    super.onPostExecute(aVoid);
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // execute is given a Void[] array, so this cast succeeds; queryAltServiceUrl and
                // applyAltServiceUrl hold the query and the write.
                return queryAltServiceUrl((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyAltServiceUrl((Void) result);
            }
        }.setContext(context);
        Void[] params = new Void[0];
        if (updateService instanceof AsyncTask) {
            AsyncTaskInstrumentation.execute(updateService, params);
        } else {
            updateService.execute(params);
        }

    }

    /**
     * Returns true when the annotation's dirty column is non-zero and false when it is 0.
     */
    public Boolean isAnnotationDirty(String annotationExternalId) {
        Boolean isDirty = null;
        SQLiteDatabase db = database;
        String query = "select " + ANNOTATION_DIRTY_FIELD + " from Annotations where " + ANNOTATION_ROW_ID_FIELD + " = ?";
        String[] queryArgs = {annotationExternalId};

        Cursor cursor = null;
        if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, query, queryArgs);
        } else {
            cursor = db.rawQuery(query, queryArgs);
        }

        try {
            cursor.moveToFirst();
            if (cursor.getInt(0) == 0) {
                isDirty = false;
            } else {
                isDirty = true;
            }
        } catch (Exception e) {
            // no row for this id: the result stays null
        } finally {
            cursor.close();
        }
        return isDirty;
    }

}
