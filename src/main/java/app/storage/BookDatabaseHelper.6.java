package app.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import events.DataEvent;
import java.util.ArrayList;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import app.util2.AppConstants;

/**
 * Keeps tables for users, books, annotations, downloads and assessments in a SQLCipher database.
 * Each query checks whether the database object is also a platform SQLiteDatabase. Only then does
 * it go through SQLiteInstrumentation; otherwise the SQLCipher method is called with the same
 * arguments.
 */
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {

    private Context context;
    private SQLiteDatabase database;
    private Activity activity;

    /**
     * Loads every Bookmarks row for bookId off the main thread. It posts one BOOKMARKS_FETCHED
     * event per row, then always a final one with an empty object, even when there are no rows or
     * reading fails.
     */
    public void fetchBookmarks(String bookId) {
        AsyncTask task = new ContextTask() {
            Cursor cursor = null;

            @Override
            protected void onPreExecute() {
                cursor = null;
            }

            protected Void doInBackground(Void... params) {
                SQLiteDatabase database = getDatabase(BookDatabaseHelper.this);
                String query = "select * from Bookmarks where bookId = ?";
                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = database.r0(query, new String[]{bookId});
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database,
                            query, new String[]{bookId});
                }
                return null;
            }

            protected void onPostExecute(Void result) {

                try {
                    // The indexes below rely on the column order that "select *" returns from
                    // Bookmarks (bookId, parameters, dirty), so reordering that table breaks them.
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        do {
                            JSONObject jsonData = new JSONObject();
                            String bookmaraString = cursor.getString(1);
                            // A parameters value that is not a JSON array throws here. Rows
                            // already posted stay posted and the remaining rows are skipped.
                            JSONArray bookmarks = new JSONArray(bookmaraString);
                            jsonData.put("bookmarksData", bookmarks);
                            // dirty is declared BOOLEAN, so it is read back as an integer, and any
                            // value above zero counts as dirty.
                            jsonData.put("isDirty", cursor.getInt(2) > 0 ? true : false);
                            DataEvent dataEvent = new DataEvent("BOOKMARKS_FETCHED", jsonData);
                            postEvent(dataEvent);

                        } while (cursor.moveToNext());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every outcome, so the empty BOOKMARKS_FETCHED event is always the
                    // last one posted for a fetch.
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
            if (jsonObject.has(AppConstants.emptyValue)) {
                JSONObject descriptionJson = jsonObject.getJSONObject(AppConstants.emptyValue);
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
            // Every save clears lastReadLocation.
            values.put("lastReadLocation", "");
            // A missing "groups" key stores an empty string, not null.
            values.put("groups", groupsString);
            values.put("opcr_url", getStringOrEmpty("opcr_url", jsonObject));

            // Which row to update, based on the ID
            String selection = "bookId=?";
            String[] selectionArgs = {bookId};

            SQLiteDatabase db;
            // Uses the database field directly, so it must already be open. A null field throws,
            // the exception is caught below, and mergeLibraryParams is skipped.
            db = database;
            // An UPDATE never inserts: if there is no Library row for bookId, no columns change.
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.x0("Library", values,
                        selection,
                        selectionArgs);
            } else {
                SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db,
                        "Library",
                        values,
                        selection,
                        selectionArgs);
            }
            // Runs only if the update did not throw.
            mergeLibraryParams(bookId, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posted on success and failure alike, carrying the input object.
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

        // Stays empty when there is no row, when the parameters column is not a JSON array, or
        // when reading fails.
        JSONObject jsonData = new JSONObject();
        SQLiteDatabase database1 = database;
        String query = "select * from Bookmarks where bookId = ?";
        Cursor cursor = null;
        // This query runs outside the try, so an exception from it reaches the caller.
        if (!((Object) database1 instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = database1.r0(query, new String[]{bookId});
        } else {
            cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database1, query,
                    new String[]{bookId});
        }
        try {
            if (cursor != null && cursor.getCount() != 0) {
                // Bookmarks has no primary key, so several rows may match. Only the first is read
                // here, whereas fetchBookmarks posts every row.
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
     * Saves each book in array and posts BOOKSHELF_DATA_FETCHED listing, in input order, the ones
     * saved without an exception. A null array still posts an empty list.
     */
    public void saveBookshelf(JSONArray array, Boolean op1Enabled, JSONArray subscriptions) {
        JSONObject bookObj = null;

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        close();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    bookObj = array.getJSONObject(i);
                    // A null op1Enabled throws on unboxing for every element, so each exception is
                    // caught and no book is saved.
                    if (op1Enabled && bookObj.optString("type").equals("eReader 1.0")) {
                        // Books of type "eReader 1.0" go to saveOp1Library with the subscriptions
                        // attached. They skip saveBook and the version handling below.
                        bookObj.put("subscriptions", subscriptions);
                        saveOp1Library(bookObj);
                        list.add(bookObj);
                        continue;
                    } else if (bookObj != null) {
                        String bookVersion = "1.0.0";
                        if (bookObj.has("version"))
                            bookVersion = bookObj.getString("version");
                        // oldVersion defaults to "1.0.0" when the book has no version.
                        bookObj.put("oldVersion", bookVersion);
                        fixUrlScheme(bookObj);
                    }
                    saveBook(bookObj, "insert", null);
                    // The same objects go out in the event, so they include the fields added
                    // above.
                    list.add(bookObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure closes the database, but the loop continues with the next element.
                    closeDatabase();
                }
            }
        }
        finishTransaction();
        closeDatabase();
        postEvent(new DataEvent("BOOKSHELF_DATA_FETCHED", list));
    }

    @Override
    public void h(SQLiteDatabase db) {
        // Decided once and reused for every statement below.
        boolean pb = (Object) db instanceof android.database.sqlite.SQLiteDatabase;
        if (!pb) {
            // Most tables here are created without IF NOT EXISTS. On a database that already holds
            // UserInfo this first statement throws, and no later table is created.
            db.P("create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );");

        } else {
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );");
        }

        if (!pb)
            db.P("create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,searchDBDownloadStatus INTEGER,copyright NVARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,searchDBDownloadStatus INTEGER,copyright NVARCHAR );");

        if (!pb)
            db.P("create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );");

        if (!pb)
            db.P("create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR );");

        // Enrichments and TeacherResources have no primary key, so duplicate rows are accepted.
        if (!pb)
            db.P("create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");

        if (!pb)
            db.P("create table TeacherResources( id VARCHAR, type VARCHAR, title VARCHAR , assetPath VARCHAR , resourceType VARCHAR , bookId VARCHAR , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadURL VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table TeacherResources( id VARCHAR, type VARCHAR, title VARCHAR , assetPath VARCHAR , resourceType VARCHAR , bookId VARCHAR , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadURL VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");


        // No primary key, so several rows may share a bookId. The cursor indexes in fetchBookmarks
        // and getBookmarks depend on the column order bookId, parameters, dirty.
        if (!pb) db.P("create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );");

        if (!pb) db.P("create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );");

        if (!pb) db.P("create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );");

        if (!pb) db.P("create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);");
        if (!pb) db.P("create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);");
        if (!pb) db.P("create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);");

        if (!pb)
            db.P("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");


        if (!pb)
            db.P("create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");

        if (!pb)
            db.P("create table Assessment( bookId VARCHAR primary key , attemptId VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled INTEGER, pspData VARCHAR , userState VARCHAR , chapterList VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table Assessment( bookId VARCHAR primary key , attemptId VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled INTEGER, pspData VARCHAR , userState VARCHAR , chapterList VARCHAR );");

        // ON CONFLICT REPLACE makes an insert with an existing testId replace the old row instead
        // of failing.
        if (!pb)
            db.P("create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");
        else
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");

        try {
            // If context is not an Activity, the cast throws, the exception is caught, and
            // activity is left unchanged. A null context simply yields null.
            activity = ((Activity) context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
