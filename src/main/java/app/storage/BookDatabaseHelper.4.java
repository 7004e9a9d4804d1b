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
import events.DataEvent;
import java.util.ArrayList;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Database reads and writes for the user, the library, annotations and assessments.
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener{

    private Context context;
    private SQLiteDatabase database;
    private BookObservable observable;
    private JSONArray annotations;

    /**
     * Copies selected fields into a JSON string stored as extraParams. The key names are crossed:
     * extraParams "name" comes from input "userName", while the userName column comes from input
     * "name".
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
            // rapplesModelType and userReference are added only when present. A non-numeric
            // rapplesModelType makes getInt throw, which skips the update and the event.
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
            // Only a platform database is passed to the instrumentation wrapper. The cipher
            // database is called directly. The same split is used for every query and write below.
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.update("UserInfo", cv, whereClause, whereArgs);
            }else{
                SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "UserInfo", cv, whereClause, whereArgs);
            }
            // The event carries the incoming object, not the stored row. It is posted only after
            // the update call returns.
            DataEvent dataEvent = new DataEvent("LOGIN_DATA_FETCHED", jsonObject);
            postEvent(dataEvent);

        } catch (JSONException e) {
            // A JSONException here means neither the update nor the event happened.
            e.printStackTrace();
        }
    }
    /**
     * Returns every AnalyticsData row of type 'analytics' as {id, data, type}. The result is an
     * empty list when there are none.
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
                    // Columns are read by position from "select *", so this depends on the table's
                    // column order being id, data, type.
                    analyticsData.put("id", cursor.getInt(0));
                    analyticsData.put("data", cursor.getString(1));
                    analyticsData.put("type", cursor.getString(2));
                    analyticsList.add(analyticsData);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway through returns the rows read so far.
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return analyticsList;
    }

    /**
     * Looks only at the first Assessment row for the book. A null or "" attemptIdResults counts as
     * no results.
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
                // With no matching row, the cursor cannot be positioned and getString throws. That
                // exception lands here, and the method returns false.
                e.printStackTrace();
            }
            cursor.close();
        }
        return hasAttemptResults;
    }

    /**
     * The query runs on the background thread, and the cursor is read in onPostExecute. The first
     * UserInfo row's extraParams is passed to applyStringFields together with the key and the new
     * URL.
     */
    public void loadAltServiceUrl(final String altServiceURL){
        AsyncTask<Void, Void, Void> task = new ContextTask<Void, Void, Void>() {

            Cursor cursor = null;
            @Override
            protected void onPreExecute(){

            }
            @Override
            protected Void doInBackground(Void... params) {

                // If no database is available yet, createInstance2 is called with the task's
                // context before the database is fetched again.
                if(getDatabase(BookDatabaseHelper.this)==null)
                    BookDatabaseHelper.createInstance2(this.context);


                SQLiteDatabase db = getDatabase(BookDatabaseHelper.this);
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
                        applyStringFields(BookDatabaseHelper.this,extraParams,"altServiceURL",altServiceURL);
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
     * Counts Library rows with the same isbn but a different bookId whose downloadStatus is 1 or
     * more.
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
     * Sets searchDBDownloadStatus on every Library row with this bookId.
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
     * Unlike hasOtherBookDownloaded, only downloadStatus exactly 1 counts. A row with status 2
     * returns false here but counts as downloaded there.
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
     * Returns the audioId from the first matching row whose extraParams has one. It returns ""
     * when there is none, or when extraParams is not valid JSON.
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
                        String audioId = annotationExtra.getString("audioId");
                        return audioId;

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
     * The value returned is the number of Download rows for the isbn, and 0 when there are none.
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
     * Loads non-deleted annotations for the book in the background. It then builds the sync array
     * on the main thread and starts fetching from index 0.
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
                SQLiteDatabase db = getDatabase(BookDatabaseHelper.this);
                // deleted is always 0 here, so the condition becomes deleted= '0'.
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

            // Each row needs groups to be JSON array text and extraParams to be a JSON object
            // containing "owner". If any row breaks this, the whole load stops in the catch, and
            // no array is set and no event is posted.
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
                            JSONArray annotationGroupsArray = new JSONArray(annotationGroups);
                            annotationObject.put("groups", annotationGroupsArray);
                            annotationObject.put("startRange", cursor.getInt(3));
                            annotationObject.put("endRange", cursor.getInt(4));
                            annotationObject.put("chapterId", cursor.getString(5));
                            annotationObject.put("topicId", cursor.getString(6));
                            annotationObject.put("spineId", cursor.getString(7));
                            annotationObject.put("bookId", cursor.getString(8));
                            // The integer flag columns map any value above 0 to true.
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
                            annotationObject.put("owner", annotationExtraData.getString("owner"));

                            // Only these six types get their extra data merged. The type is
                            // written into the extra object first. Other types keep just the base
                            // fields.
                            if (annotationType.equals("hyperlink") || annotationType.equals("voice") || annotationType.equals("file") ||
                                    annotationType.equals("highlight") || annotationType.equals("note") || annotationType.equals("flashcard")) {
                                annotationExtraData.put("type", annotationType);
                                applyAnnotationFields(BookDatabaseHelper.this,annotationObject, annotationExtraData);
                            }
                            Boolean isDeleted = cursor.getInt(11) > 0;
                            annotationObject.put("deleted", isDeleted);
                            Boolean inSession = cursor.getInt(12) > 0;
                            annotationObject.put("inSession", inSession);

                            annotationObject.put("lastModifiedTime", cursor.getString(13));

                            annotationsSyncArray.put(annotationObject);
                        } while (cursor.moveToNext());
                        // The full array is handed over before fetching starts at index 0.
                        setSyncArray(BookDatabaseHelper.this,annotationsSyncArray);
                        Integer annotationIndex = 0;
                        fetchAnnotationAt(annotationIndex);

                    }else{
                        // No matching rows gives ANNOTATION_NO_DATA instead of an empty array.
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
     * A non-deleted annotation with startRange -1 counts as a placeholder.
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
     * Inserts a row holding only bookId, then updates attemptId and userState by bookId. This way
     * the update has a row to change the first time.
     */
    public void saveAssessment(JSONObject jsonObject, String bookId) {
        ContentValues cv = new ContentValues();
        cv.put("bookId", bookId);
        try {
            cv.put("attemptId", getStringOrEmpty("attemptId", jsonObject));
            cv.put("userState", getStringOrEmpty("userState", jsonObject));

        } catch (JSONException e) {
            // If the JSON fields fail, cv still holds bookId, and the insert and update still run.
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
            // Insert errors are caught so the update below still runs.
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
     * The search text is wrapped in %...%, so it matches anywhere in the text. A % or _ inside
     * searchText also acts as a wildcard.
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

                SQLiteDatabase db = getDatabase(BookDatabaseHelper.this);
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
                    // A result event is posted with an empty list when nothing matches. If an
                    // exception occurs, no event is posted.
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
     * True only if some Library row for the isbn has searchDBDownloadStatus exactly 1.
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
     * Copies the book's current attemptId into attemptIdResults. hasAttemptResults then reports
     * true as long as that id is non-empty.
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
     * Writes the groups string to every Library row with this bookId.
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
}
