package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import constants.Keys;
import events.DataEvent;
import java.util.ArrayList;
import java.util.HashMap;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {
    HashMap<String, String> cache = null;
    private Context context;
    private SQLiteDatabase database;
    private static BookDatabaseHelper instance;
    /**
     * The query runs in doInBackground, but the cursor is only read and closed in onPostExecute.
     * Nothing is posted when no download has status 1 or 2.
     */
    public void fetchPendingDownloads() {
        new ContextTask() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);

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
                            // The fields are read by column position from select *, so this
                            // mapping depends on the AssetDownload column order.
                            item.put("bookId", cursor.getString(0));
                            item.put("downloadId", cursor.getInt(1));
                            item.put("id", cursor.getString(2));
                            item.put("type", cursor.getString(3));
                            item.put("title", cursor.getString(4));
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
     * Types other than note, weblink, hyperlink, voice and file store no text. A missing key
     * throws and is caught here. For a weblink without "url", the label row has already been
     * written by then.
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

    public JSONArray getUnsyncedAnnotationIds() {
        Cursor cursor;
        // The synchronous methods use the database field directly on the calling thread, unlike
        // the async fetches, which go through getDatabase.
        SQLiteDatabase database = this.database;
        // Returns the ids of annotations whose inSession flag is 0. With no such rows the result
        // is an empty JSONArray.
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

    public void deleteAnalyticsData(int id) {

        // id is an int, so concatenating it can only produce a numeric where clause.
        String whereTxt = "keyId = " + id;
        int result;
        SQLiteDatabase database = this.database;
        result = database.delete("AnalyticsData", whereTxt, null);
        // Logs the number of deleted rows, which is 0 when no row has this keyId.
        Log.d("reader", "result" + result);
    }

    public void fetchLoginData() {

        new ContextTask() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);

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
                        Boolean isLoggedIn = cursor.getInt(3) > 0;
                        // Column 4 must be JSON containing "role". If it is missing or the text is
                        // malformed, the exception is caught and no login event is posted at all.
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

                        // Only the first UserInfo row is used; any further rows are ignored.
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
                        // orgId carries the same value as organization, which is "" when the
                        // stored column is null.
                        user.put("orgId", organization);

                        DataEvent userInfoFetchedEvent = new DataEvent("LOGIN_DATA_FETCHED", user);
                        BookDatabaseHelper.this.postEvent(userInfoFetchedEvent);

                    } else {
                        // Only this task posts an explicit empty-result event. A parse failure in
                        // the row branch is caught and posts neither event.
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


    public int deleteAnnotationUpload(String annotationId) {
        int i = 0;

        try {
            String whereTxt = "annotationId = ?";

            SQLiteDatabase database = this.database;
            i = database.delete("AnnotationUpload", whereTxt, new String[]{String.valueOf(annotationId)});
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Returns the number of rows deleted, which is 0 both when nothing matched and when the
        // delete threw.
        return i;

    }
    public void fetchMemberships(String userId) {

        new ContextTask() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);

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
                            // Column 5 is stored as an integer and exposed as a boolean: any value
                            // above 0 means true.
                            membershipInfo.put(Keys.MEMBERSHIP_FLAG, cursor.getInt(5) > 0);
                            membershipInfo.put(Keys.MEMBERSHIP_VALUE, cursor.getInt(6));
                            memberships.put(membershipInfo);

                        } while (cursor.moveToNext());

                        // Unlike the other fetch events, the payload here is the array serialized
                        // to a string, not the JSONArray itself.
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
     * Fills the caller's list in place and then posts that same list as the event payload, so the
     * caller must not clear or reuse it while the task runs.
     */
    public void fetchBookshelf(ArrayList<JSONObject> books) {

        new ContextTask() {

            Cursor cursor;

            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                SQLiteDatabase database = BookDatabaseHelper.getDatabase(BookDatabaseHelper.this);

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
                            book.put("type", cursor.getString(6));

                            // Column 5 must hold JSON text. A null or malformed value throws,
                            // which ends the loop for all remaining rows.
                            JSONObject bookData = new JSONObject(cursor.getString(5));

                            if(bookData.has("subscriptions"))
                                book.put("subscriptions", bookData.getJSONArray("subscriptions"));

                            books.add(book);

                        } while (cursor.moveToNext());
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    // The bookshelf event is posted from the finally block, so it always fires:
                    // with an empty list when there are no rows, and with only the books added so
                    // far if a row fails to parse.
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
     * Columns shared by all types go into their own fields. The type-specific fields are
     * serialized into extraParams, and an unknown type gets only userId, rangyId and owner.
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
                // A "file" annotation without "files" stores an empty array, so readers never see
                // the key missing.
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
            insertValues.put("startRange", getIntOrDefault("startRange", response));
            insertValues.put("endRange", getIntOrDefault("endRange", response));
            insertValues.put("chapterId", getStringOrEmpty("chapterId", response));
            insertValues.put("topicId", getStringOrEmpty("topicId", response));
            insertValues.put("spineId", getStringOrEmpty("spineId", response));
            insertValues.put("bookId", getStringOrEmpty("bookId", response));
            // The input key is "isDirty" but the column is "dirty". New rows always start with
            // deleted false.
            insertValues.put("dirty", getBooleanOrFalse("isDirty", response));
            insertValues.put("extraParams", extraParams);
            insertValues.put("deleted", false);
            insertValues.put("lastModifiedTime", getStringOrEmpty("lastModifiedTime", response));
            insertValues.put("inSession", getBooleanOrFalse("inSession", response));

            SQLiteDatabase database = this.database;

            database.insert("Annotations", null, insertValues);

            // Runs after the insert, so the per-type text rows are written even when the
            // Annotations row was not.
            saveAnnotationFields(response);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns "" when the book has no Library row, when extraParams lacks "oldVersion", or when it
     * is not valid JSON.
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
     * Forwards all arguments unchanged to updateLibraryExtras.
     */
    public void updateAnnotation(String id, String bookId, JSONObject response) {

        updateLibraryExtras(id, bookId, response);

    }

    /**
     * Returns an empty list when there are no quiz rows or the first read fails. Column 1 stays a
     * raw string and is not parsed as JSON.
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
     * bookId, id and downloadStatus are required, and if any is missing nothing is inserted.
     * downloadId always starts at 0, and fileId and downloadURL fall back to "".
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
     * Returns null when the test has no row or the query throws. Callers must tell this apart from
     * an empty sections value.
     */
    public String getEolSections(String testId) {
        Cursor cursor = null;
        String sections = null;

        try {

            SQLiteDatabase database = this.database;
            String qry = "select sections from EolAssessment where testId = ?";
            cursor = database.rawQuery(qry, new String[]{String.valueOf(testId)});

            if(cursor != null && cursor.getCount() != 0) {
                // Only the first matching row is used if testId is not unique.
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

}
