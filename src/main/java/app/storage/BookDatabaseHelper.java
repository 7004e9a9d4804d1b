package app.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import config.FeatureFlags;
import app.book.reader.AppUtils;
import app.util2.AppConstants;
import app.util2.StorageLocations;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {
    private SQLiteDatabase database;
    private static BookDatabaseHelper instance;
    private Context context;
    private ChangeNotifier observable;
    private Activity activity;
    private String name;
    /**
     * Passed to the superclass. Raising it makes SQLiteOpenHelper run its upgrade path on the next
     * open of an existing file.
     */
    private static final int DATABASE_VERSION = 15;


    /**
     * Observable keeps setChanged and clearChanged protected. Widening them lets the helper set
     * the changed flag, which notifyObservers requires before it calls any observer.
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
        return SQLiteDatabase.q0(dbName, dbKey, null, null, new SQLiteDatabaseHook() {
            @Override
            public void a(SQLiteConnection connection) {
            }


            @Override
            public void b(SQLiteConnection sqLiteConnection) {
                // cipher_migrate upgrades a database file written in an older SQLCipher format so
                // the current library can open it. The other hook callback is left empty.
                sqLiteConnection.t("PRAGMA cipher_migrate;", null, null);
            }
        });
    }

    private JSONArray annotations;

    public BookDatabaseHelper(Context context, String path) {
        super(context, path, AppUtils.getInstance().getAndroidId(context), null, DATABASE_VERSION, 1, null, null, false);
        this.context = context;
        AppUtils.initInstance();
        // The name passed on retry is the Android ID only when the flag is on.
        if (FeatureFlags.enabled) {
            name = AppUtils.getInstance().getAndroidId(context);
        } else {
            name = "";
        }

        try {
            database = e();
            database = d();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                // retry after migrating the cipher of an older database file
                database = openEncryptedDatabase(path, name);
                database = e();
                database = d();

            } catch (Exception exception) {
                // If the retry also fails, construction still completes. database keeps the last
                // value assigned, which may be null, and the context is kept as activity only when
                // it is an Activity.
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
     * A missing key and an explicit JSON null both come back as an empty string.
     */
    private String getStringOrEmpty(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            return jsonObject.getString(key);
        }
        return "";
    }

    /**
     * Unlike getStringOrEmpty, an explicit JSON null is not treated as missing, and getBoolean
     * then throws JSONException.
     */
    private boolean getBooleanOrFalse(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key)) {
            return jsonObject.getBoolean(key);
        }
        return false;
    }

    /**
     * -1 stands for a missing key, so a caller cannot tell it apart from a stored -1.
     */
    private int getIntOrDefault(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key)) {
            return jsonObject.getInt(key);
        }
        return -1;
    }

    String placeholder = "";
    HashMap<String, String> cache = null;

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
            // With a null where clause, the update applies to every UserInfo row.
            database.update("UserInfo", values, null, null);
        } else {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "UserInfo", values, null, null);
        }
    }

    public static void createInstance2(Context context) {
        // Only the first call builds the helper. Later calls keep the existing instance, even with
        // another context.
        if (instance == null) {
            try {
                // The sqlcipher native library is loaded before any database object is created.
                System.loadLibrary("sqlcipher");

                StorageLocations locations = StorageLocations.getInstance();
                // The storage root is set up lazily, by the first call that finds it unset.
                if (locations.getStorageRoot() == null) {
                    locations.initialize(context);
                }

                String path = locations.getStorageRoot() + File.separator + "OpenPageDatabase.db";
                instance = new BookDatabaseHelper(context, path);

            } catch (Exception e) {
                // Any exception in the steps above falls back to the bare file name, without the
                // storage root.
                Log.d("exception", "in DataManger.java->createInstance()......" + e.toString());
                instance = new BookDatabaseHelper(context, "OpenPageDatabase.db");
            }
        }
    }

    /**
     * Returns null until createInstance2 has run.
     */
    public static BookDatabaseHelper getInstance() {
        return instance;
    }


    /**
     * Removes all AnnotationsText rows with that annotationId, whatever their type.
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
     * Adds each listed key only when it is missing, so values already present are never
     * overwritten. The whole object is then written back to the Library row for bookId. On a
     * JSONException nothing is written.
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
                // In org.json a null value removes the key, so subscriptions stays absent here
                // rather than being stored as JSON null.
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
     * Returns the first tpSubscriptionId found. Entries that are not objects are logged and
     * skipped, and an empty array or no match gives null.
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
     * Deletes every flashcard annotation in the database passed in, which need not be the field of
     * the same name.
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

    private void resetLastSyncTimes(SQLiteDatabase db) {
        // The query runs in doInBackground, and the rows are rewritten in onPostExecute on the
        // thread AsyncTask posts results to.
        AsyncTask task = new ContextTask() {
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
                        // A row whose extraParams is not valid JSON throws and ends the loop, so
                        // rows after it keep their old lastSyncTime.
                        do {
                            String bookId = cursor.getString(0);
                            String extraParams = cursor.getString(1);
                            JSONObject json = new JSONObject(extraParams);
                            // Only rows that already have lastSyncTime are changed. It is set to
                            // the string "0", not a number, and other keys are kept.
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
        // task is declared as an AsyncTask, so this check is always false and the instrumented
        // execute path is the one taken.
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute(task, params);
        }
    }

    /**
     * Merges only the named field from object into the row's extraParams and keeps the other keys.
     * An unknown field name, or a JSONException after param is parsed, still rewrites the row with
     * extraParams unchanged.
     */
    private void updateLibraryField(String param, String bookId, String field, JSONObject object) {
        JSONObject extraParams = null;
        try {
            extraParams = new JSONObject(param);
            if (field.equals("lastSyncTime")) {
                String lastSyncTime = object.getString("lastSyncTime");
                extraParams.put(field, lastSyncTime);
            } else if (field.equals("settings")) {
                String settings = object.getString("settings");
                // settings arrives as a string and is stored as a nested object, not as text.
                JSONObject jsonSettings = new JSONObject(settings);
                extraParams.put(field, jsonSettings);
            } else if (field.equals("updateRequiredOnType")) {
                int update = object.getInt("updateRequiredOnType");
                extraParams.put("updateRequiredOnType", update);
            } else if (field.equals("bookDetailAndSaveSync")) {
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

        ContentValues values = new ContentValues();
        values.put("extraParams", !(extraParams instanceof JSONObject) ? extraParams.toString() : JSONObjectInstrumentation.toString(extraParams));
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            database.update("Library", values, "bookId=?", new String[]{bookId});
        } else {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", values, "bookId=?", new String[]{bookId});
        }
    }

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
     * Both spine lists are replaced outright, not merged with the ones already stored.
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
     * Reads id synchronously, so a missing id throws JSONException to the caller before any task
     * starts.
     */
    private void applyAnnotationsById(JSONObject annotation) throws JSONException {
        String id = annotation.getString("id");
        AsyncTask task = new ContextTask() {
            Cursor cursor = null;

            @Override
            protected Void doInBackground(Void... voids) {
                String LibraryQuery = "select extraParams from Annotations where id = ?";
                String[] queryArgs = {id};
                SQLiteDatabase database = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);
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
                            // Each matching Annotations row's extraParams is passed along with the
                            // same annotation object.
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
     * Runs asynchronously: the method returns before any Library row is processed, and the rows
     * are handled in onPostExecute.
     */
    private void migrateLibraryParams(SQLiteDatabase database) {

        AsyncTask task = new ContextTask() {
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
                        // An exception on one row ends the loop, so later rows are not passed to
                        // applyJsonField.
                        do {
                            String extraParams = cursor.getString(0);
                            String bookId = cursor.getString(1);
                            JSONObject json = new JSONObject(extraParams);
                            applyJsonField(BookDatabaseHelper.this, json, bookId);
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

    private void updateIsbnForBooks(HashMap<String, String> isbnBooks, SQLiteDatabase database) {
        if (isbnBooks != null && isbnBooks.size() > 0) {
            for (Map.Entry<String, String> entry : isbnBooks.entrySet()) {
                String bookIds = entry.getValue();
                // Limit -1 keeps trailing empty strings, so the argument count is always the comma
                // count plus one and matches the placeholders built next. "A,B" yields two args
                // and "bookId IN ( ?,? )".
                String[] bookIdArgs = bookIds.split(",", -1);
                String whereClause = "bookId IN ( " + buildPlaceholders(bookIdArgs.length) + " )";
                ContentValues values = new ContentValues();
                // The same isbn is written to every row of the three tables whose bookId is in the
                // group. Rows of other books are not touched.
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
     * Returns count question marks joined by commas: 3 gives "?,?,?" and 0 gives an empty string.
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

        // The self-join only multiplies rows before GROUP BY lib1.bookId collapses them again, so
        // each bookId comes back once with its own isbn.
        String query = "SELECT lib1.bookId as bookId, lib1.isbn as isbn FROM Library as lib1 LEFT JOIN Library as lib2 ON lib1.isbn = lib2.isbn GROUP BY lib1.bookId;";

        Cursor cursor = null;
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = database.rawQuery(query, null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, query, null);
        }

        HashMap<String, String> isbnBooks = new HashMap<>();
        if (cursor != null) {
            cursor.moveToFirst();
            // Builds a map from isbn to comma-joined bookIds. Books A and B with isbn X give X ->
            // "A,B", and a third book C with X gives "A,B,C".
            do {
                String isbn = cursor.getString(cursor.getColumnIndex("isbn"));
                String bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                if (isbnBooks.containsKey(isbn)) {
                    String s = isbnBooks.get(isbn);
                    s = s + "," + bookId;
                    isbnBooks.put(isbn, s);

                } else {
                    isbnBooks.put(isbn, bookId);
                }
            } while (cursor.moveToNext());
            cursor.close();
            updateIsbnForBooks(isbnBooks, database);
            setParams(isbnBooks);
        }
    }

    private void createMembershipTable(SQLiteDatabase database) {
        if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
            // IF NOT EXISTS makes repeated calls harmless. type is the primary key, so there is
            // one Membership row per type.
            database.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
        } else {
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, "CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
        }
        // The table is created before the Library migration task starts, and that task finishes
        // after this method returns.
        migrateLibraryParams(database);
    }

}
