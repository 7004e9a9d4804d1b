package app.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.newrelic.agent.android.instrumentation.Instrumented;
import app.util2.AppConstants;
import app.util2.DownloadConstants;
import events.DataEvent;
import java.util.ArrayList;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local SQLCipher database for the library, downloads, assessments, annotations and login data.
 * <p>
 * Queries run on a background {@link ContextTask} and post their results as a {@link DataEvent},
 * while writes call {@code insert}/{@code update} directly.
 */
// Wrapper class to deal with DB calls asynchronously.
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {
    private Context context;
    private SQLiteDatabase database;
    private Activity activity;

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
        new ContextTask() {
            Cursor cursor;

            // The cursor is only opened here. Its rows are read, and the cursor is closed, in
            // onPostExecute.
            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);
                cursor = db.rawQuery("select * from Library", null);
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    if (cursor == null || cursor.getCount() == 0) {
                        // R.bool.tpSubscriptionSupport is read from resources each time the table
                        // is empty, and its value is sent with the event.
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
                            addUserState(cursor.getString(0), map);
                            // Column 14 must hold valid JSON text. A NULL or malformed value
                            // throws here, the catch block ends the whole read, and no event is
                            // posted for any row.
                            JSONObject bookExtraData = new JSONObject(cursor.getString(14));
                            BookDatabaseHelper.applyBookFields(BookDatabaseHelper.this, map, bookExtraData);
                            map.put("publisher", cursor.getString(6));
                            map.put("description", cursor.getString(7));
                            map.put("src_url", cursor.getString(8));
                            map.put("package_doc_path", cursor.getString(9));
                            map.put("download_url", cursor.getString(10));
                            map.put("encryptionKey", cursor.getString(11));
                            map.put(AppConstants.trackingIdKey, cursor.getString(12));
                            map.put("groups", cursor.getString(13));
                            map.put("downloadStatus", cursor.getInt(15));
                            map.put("opcr_url", cursor.getString(16));
                            map.put("searchDBDownloadStatus", cursor.getString(17));
                            String copyrightValue = cursor.isNull(cursor.getColumnIndex("copyright")) ? "" : cursor.getString(cursor.getColumnIndex("copyright"));
                            map.put("copyright", copyrightValue);
                            result.add(map);
                            cursor.moveToNext();
                        }
                        // deliverList is a boxed Boolean. A null value throws on unboxing, which
                        // lands in the catch, so neither an event nor fetchBookshelf is reached.
                        if (!deliverList) {
                            DataEvent event = new DataEvent("BOOKSHELF_DATA_FETCHED", result);
                            postEvent(event);
                        } else {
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
                // This runs after the finally block, so it is reached whether or not reading the
                // rows threw.
                super.onPostExecute(voids);
            }

            @Override
            protected void onPreExecute() {
                // Resetting the cursor first means a run whose background query never assigns it
                // is treated as having no data.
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
            // The four download ids start at 0 for a new row.
            newValues.put("downloadId", 0);
            newValues.put("bookDetailDownloadId", 0);
            newValues.put("isbn", isbn);
            newValues.put("saveSyncDownloadId", 0);
            newValues.put("searchDownloadId", 0);
            // Exceptions are printed and swallowed, so callers get no signal that the row was not
            // written.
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
            // String.valueOf turns a null bookId into the text "null". The query then matches rows
            // holding that text and never binds NULL.
            cursor = db.rawQuery(query, new String[]{String.valueOf(bookId)});
            // Only the first matching row is read when several rows share the bookId.
            if (!(cursor == null || cursor.getCount() == 0)) {
                cursor.moveToFirst();
                String listString = cursor.getString(0);
                // Unparseable JSON is caught, leaving chapterList null, so callers see the same
                // result as when no row exists.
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
            // Because error is checked first, a response that has both error and user fields is
            // never stored.
            if (jsonObject.has("error")) {
                String error = jsonObject.optString("error");
                DataEvent event = new DataEvent("LOGIN_FAILED", error);
                postEvent(event);
            } else {
                JSONObject extraJSON = new JSONObject();
                // The blob's "name" comes from the response's userName, while the userName column
                // below comes from the response's name. The two keys cross over between the blob
                // and the column.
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
                    // getInt throws when rapplesModelType is not numeric. The catch then skips the
                    // insert and posts neither LOGIN_DATA_FETCHED nor LOGIN_FAILED.
                    extraJSON.put("rapplesModelType", jsonObject.getInt("rapplesModelType"));
                }

                // Optional keys that are absent are left out of the blob entirely rather than
                // stored as empty strings.
                extraParams = extraJSON.toString();

                ContentValues newValues = new ContentValues();
                newValues.put("userName", getStringOrEmpty("name", jsonObject));
                newValues.put("userId", getStringOrEmpty("userId", jsonObject));
                newValues.put("organization", getStringOrEmpty("orgId", jsonObject));
                // A missing loggedIn key is stored as false.
                newValues.put("loggedIn", getBooleanOrFalse("loggedIn", jsonObject));
                newValues.put("extraParams", extraParams);
                newValues.put("accessToken", getStringOrEmpty("accessToken", jsonObject));
                // Each successful login adds a row. This method never deletes or replaces earlier
                // UserInfo rows.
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
        new ContextTask() {
            Cursor cursor = null;

            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);
                cursor = db.rawQuery("select id from Annotations where deleted = '1'", null);
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    ArrayList<String> idList = new ArrayList<>();
                    // A null or empty cursor still posts deletedAnnotationsFetched, carrying an
                    // empty list.
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        // The do/while is entered only after the cursor is known to be non-empty,
                        // so moveToFirst always lands on a row.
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
            // getJSONArray throws when subscriptions is absent or not an array, so such a book is
            // never inserted.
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
        // Steps run once each, in ascending order. For example, upgrading from 12 to 15 runs steps
        // 13, 14 and 15. When oldVersion equals newVersion the body never runs.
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
                // the helper's context is expected to be the hosting activity
                activity = (Activity) context;
            } catch (Exception e) {
                try {
                    activity = (Activity) context;
                } catch (Exception er) {
                    er.printStackTrace();
                }
                // No later step is attempted after an exception, so every step after the failing
                // one stays unapplied.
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
        new ContextTask() {
            Cursor cursor = null;
            ArrayList<JSONObject> downloadList = new ArrayList<JSONObject>();

            protected Void doInBackground(Void... voids) {
                // If getDatabase returns null, the cursor stays null and onPostExecute still posts
                // an empty list.
                if (BookDatabaseHelper.getDatabase(BookDatabaseHelper.this) != null) {
                    SQLiteDatabase db = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);
                    // With SELECT * over the join, the Download columns come first, so positions 0
                    // to 5 follow the Download table's column order. Title and cover are looked up
                    // by name instead. For a download with no matching Library row they come back
                    // null.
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
                    // Calling super in finally means it runs even when building the list throws.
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
        // isAssessmentEnabled stays 0 when the mapping is missing, empty or not an array. In those
        // cases chapterList is not put into values, so the update leaves any stored chapter list
        // as it was.
        if (assessmentInfo.has("chaptersAssessmentMapping")) {
            try {
                JSONArray chaptersAssessmentMapping = assessmentInfo.getJSONArray("chaptersAssessmentMapping");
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
        // This insert with only bookId makes sure the update below has a row to change. Its result
        // is ignored, and whether a repeated call adds a second row depends on the table's
        // constraints.
        try {
            ContentValues values1 = new ContentValues();
            values1.put("bookId", bookId);
            database.insert("Assessment", null, values1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This update sits outside any try block, so an exception from it reaches the caller. The
        // update also touches every row with this bookId.
        database.update("Assessment", values, "bookId=?", new String[]{bookId});
    }

    /**
     * Reads the {@code AnnotationDownload} rows for a book and posts each as a {@link JSONObject}
     * via {@code "DOWNLOAD_STATUS_FETCHED"}.
     *
     * @param bookID the book whose annotation downloads to fetch.
     */
    public void fetchDownloadStatus(final String bookID) {
        new ContextTask() {
            Cursor cursor = null;

            //doInBackground -- Works on background thread
            protected Void doInBackground(Void... voids) {

                SQLiteDatabase db = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);
                String query = "select annotationId, status, fileId from AnnotationDownload where bookId = ?";
                // As in getChapterList, a null bookID is bound as the text "null".
                cursor = db.rawQuery(query, new String[]{String.valueOf(bookID)});
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    // When the book has no rows, no event is posted at all, not even one with an
                    // empty list.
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
        new ContextTask() {
            Cursor cursor = null;

            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);
                cursor = db.rawQuery("select * from AnnotationDownload where status = '2' or status = '1'", null);
                return null;
            }

            protected void onPostExecute(Void voids) {
                try {
                    // An empty result posts nothing, so subscribers cannot tell "no recordings"
                    // apart from "not yet fetched".
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        ArrayList<JSONObject> list = new ArrayList<>();
                        do {
                            JSONObject map = new JSONObject();
                            // Positions 0 to 5 rely on the AnnotationDownload column order:
                            // bookId, id, downloadId, status, download_url, fileId.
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

}
