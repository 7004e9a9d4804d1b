package app.storage;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import java.util.Observer;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import events.DataEvent;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data access over a SQLCipher-backed SQLiteOpenHelper. Every method works on the single database
 * field. Several name constants share a value: "bookId" for BOOK_ID_FIELD and TUTORIAL_BOOK_ID,
 * and "id" for ANNOTATION_ROW_ID_FIELD and ENRICHMENT_COLUMN_ID.
 */
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {

    /**
     * This column belongs to the Annotations table. AnnotationUpload keeps its flag in
     * ANNOTATION_IS_DIRTY_FIELD ("isDirty") instead, so the two constants are not interchangeable.
     */
    final static String ANNOTATION_DIRTY_FIELD = "dirty";
    public final static String BOOKMARKS_TABLE = "Bookmarks";
    private final static String BOOK_ID_FIELD = "bookId";
    private final static String BOOK_ISBN_FIELD = "isbn";
    private final static String EXTRAPARAMS = "extraParams";
    private final static String ANNOTATION_FILE_ID_FIELD = "fileId";
    private final static String ANNOTATION_ID_FIELD = "annotationId";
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
     * Used only by deleteAllTables, when deleting from OP1Library fails. bookId is the primary
     * key, so the table holds at most one row per book.
     */
    private final static String OP1LIBRARY_TABLE_CREATE = "create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );";
    private final static String TUTORIAL_BOOK_ID = "bookId";
    private final static String EOL_ASSESSMENT_TEST_ID = "testId";
    private final static String EOL_ASSESSMENT_SECTIONS = "sections";
    private Context context;
    private SQLiteDatabase database;


    private BookObservable observable;


    /**
     * Sets Library.downloadStatus for one book, and a null status writes NULL. There is no catch
     * here, so database errors reach the caller.
     */
    public void updateDownloadStatus(Integer status, String bookId) {

        String strFilter = BOOK_ID_FIELD + " = ?";
        String[] filterArgs = {bookId};
        ContentValues args = new ContentValues();
        args.put("downloadStatus", status);
        // The static types of database and the platform SQLiteDatabase are unrelated classes, so
        // Java only accepts this instanceof test and the cast after widening to Object. When the
        // test passes, the call goes through SQLiteInstrumentation; otherwise it goes straight to
        // the SQLCipher handle. Both branches take the same arguments, and every such pair in this
        // class has to be edited together.
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Library", args, strFilter, filterArgs);
        } else {
            database.update("Library", args, strFilter, filterArgs);
        }
    }

    /**
     * Deletes the book's rows from Bookmarks, Annotations, AnnotationsText, AnnotationUpload and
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
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_TABLE, strFilter, filterArgs);
            } else {
                database.delete(ANNOTATION_TABLE, strFilter, filterArgs);
            }
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, ANNOTATION_TEXT_TABLE, strFilter, filterArgs);
            } else {
                database.delete(ANNOTATION_TEXT_TABLE, strFilter, filterArgs);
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
     * Matches every AnnotationUpload row with this annotationId, whatever its fileId. Both this
     * method and markAnnotationUploadDirty write the same values: status 0 and the dirty flag set.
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
     * columnName goes into the SQL as a column name, not as a bound argument, so it must be an
     * existing Download column. Only bookId is bound.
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
     * Returns the number of Download rows removed, which is 0 when none matched or when the delete
     * threw. The DOWNLOAD_ROW_DELETED event is posted in every case and carries that count.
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
     * The fileId column is compared with userID, so a row changes only when both values match. No
     * match changes nothing and raises no error.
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


    public void updateEnrichmentParams(JSONObject enrich, String enrichmentId) {

        try {
            ContentValues cv = new ContentValues();
            // For a non-null enrich this test always passes, so the instrumented toString is used.
            // A null enrich throws on the other branch, the empty catch below drops it, and no row
            // is written.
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
     * Same write as resetAnnotationUpload, but limited to the row whose fileId equals userID.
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

    /**
     * Deletes the book's highlight annotations in two steps: it first collects the row ids for the
     * listed spine ids, then deletes by those ids. It returns true only when at least one row was
     * removed. A spine entry that cannot be read as a string is printed, and its slot in
     * selectionArgs stays unset.
     */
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

        // group_concat folds every matching row id into one comma-separated string, so the cursor
        // holds a single row. When nothing matches, that value is NULL, and the null check below
        // turns it into no ids.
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
            // This splits on the same ',' separator that was passed to group_concat, so changing
            // one means changing the other.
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

        if (rows > 0) return true;
        return false;
    }

    /**
     * Insert failures are printed and not rethrown, so the caller gets no result either way.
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

    public void deleteBookAssets(String bookId) {
        // The parameter is named bookId but is matched against the isbn column in all three
        // tables, so the value passed must be what those tables store as isbn.
        String strFilter = BOOK_ISBN_FIELD + " = ?";
        String[] filterArgs = {bookId};
        if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, DOWNLOAD_TABLE_FOR_ASSET, strFilter, filterArgs);
        } else {
            database.delete(DOWNLOAD_TABLE_FOR_ASSET, strFilter, filterArgs);
        }
        // t holds the number of Enrichments rows removed. It is only logged.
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
     * Synchronized on this helper, so removing an observer is serialized with the other
     * synchronized methods of the same instance.
     */
    public synchronized void removeObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    /**
     * Adds a new row on each call; nothing here checks for an existing row with the same bookId
     * and testId.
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
     * column must name an existing Library column, because it is placed into the SQL as is. value
     * is bound as a string.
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
     * Clears rows but keeps the tables. UserInfo and Membership are cleared only when
     * deleteUserData is true. Apart from OP1Library, an exception from any delete reaches the
     * caller and leaves the following tables untouched.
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


        // This delete comes last, so a failure here cannot cause any other table to be skipped.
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
     * Updates only an existing Assessment row for bookId; nothing is inserted when no row exists.
     * Writing bookId back stores the same value it was matched on, so the key never changes.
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
     * The Library read runs in the task's background step, and the JSON rewrite and update run in
     * onPostExecute. The cursor field carries the query result between the two steps and is reset
     * in onPreExecute.
     */
    public void clearEnrichmentUpdateFlag(final String bookId) {
        AsyncTask<Void, Void, Void> updateService = new ContextTask() {

            private Cursor cursor = null;

            protected Void queryAltServiceUrl(Void... params) {
                SQLiteDatabase db = getDatabase(BookDatabaseHelper.this);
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
                        // A NULL or malformed extraParams value throws here. The catch below
                        // prints it and the row is left unchanged. All other keys in the object
                        // are kept, and only updateEnrichmentForAppearance is set to false.
                        JSONObject extraParams = new JSONObject(extraParamsStr);
                        extraParams.put(UPDATE_ENRICHMENT_FOR_APPEARANCE, false);

                        ContentValues cv = new ContentValues();
                        cv.put(EXTRAPARAMS, JSONObjectInstrumentation.toString(extraParams));

                        SQLiteDatabase db = getDatabase(BookDatabaseHelper.this);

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
                return queryAltServiceUrl((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyAltServiceUrl((Void) result);
            }
        }.setContext(context);
        Void[] params = new Void[0];
        // updateService is declared as an AsyncTask, so this test passes for any non-null task and
        // execution goes through AsyncTaskInstrumentation.
        if (updateService instanceof AsyncTask) {
            AsyncTaskInstrumentation.execute(updateService, params);
        } else {
            updateService.execute(params);
        }

    }

    public void closeDatabase() {

        database.I();
    }

    /**
     * Returns one of three results. It is null when no Annotations row has this id, false when the
     * stored flag is 0, and true for any other value.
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
