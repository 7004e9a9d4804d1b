package app.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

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
import app.book.Book;
import app.util2.AppConstants;

/**
 * Reads and writes the Library, Assessment, Membership and AnnotationUpload tables, and reports
 * async results as DataEvents through the observable. Every method prints and swallows its
 * exceptions, so callers get no error signal.
 */
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {

   private Context context;
   private SQLiteDatabase database;
   private Activity activity;
   private BookObservable observable;

    public void addUserState(String bookId, JSONObject jsonObject) {
        Cursor c = null;

        try {
            String selectQuery = "select * from Assessment where bookId = ?";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            // The instrumentation wrapper accepts only the platform SQLiteDatabase type, so any
            // other database object is queried directly.
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                c = database.rawQuery(selectQuery, selectionArgs);
            } else {
                c = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, selectQuery, selectionArgs);
            }
            String state = "";
            String attemptId = "";
            // With no row, jsonObject is left unchanged.
            if ((c == null) || (c.getCount() == 0)) {
            } else {
                c.moveToFirst();

                // Positions 5 and 1 depend on the Assessment column order under "select *". Only
                // the first matching row is used.
                state = c.getString(5);
                attemptId = c.getString(1);
                JSONObject userStateJSONObject = new JSONObject();

                // userState is added only for a non-empty state; attemptId may still be null.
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
     * Synchronized so that the set, notify and clear steps of concurrent callers cannot
     * interleave.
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
     * Returns the first matching row's attemptId, or null when there is no row or the query fails.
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
    * state "insert" adds a row and "update" rewrites the rows with the same type. Any other value
    * writes nothing, and a null state throws inside the try.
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
    * Returns the first matching row's attemptIdResults, or null when there is no row or the query
    * fails.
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
    * The cursor is opened on the background thread and kept in a field. It is read and closed in
    * onPostExecute, which AsyncTask runs on the main thread.
    */
   public void fetchAnnotationUploads(String bookId) {
       AsyncTask t = new ContextTask() {

           Cursor c;

           @Override
           protected void onPreExecute() {
               c = null;
           }

           protected Void runQuery(Void... param) {
               SQLiteDatabase lSDB = getDatabase(BookDatabaseHelper.this);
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
                   // No event is posted when there are no dirty rows.
                   if ((c == null) || (c.getCount() == 0)) {

                   } else {
                       JSONArray jsonArray = new JSONArray();
                       c.moveToFirst();
                       do {
                           JSONObject jsonObject = new JSONObject();
                           jsonObject.put("bookId", c.getString(c.getColumnIndex("bookId")));
                           jsonObject.put("annotationId", c.getString(c.getColumnIndex("annotationId")));
                           // status is read as an int while isDirty is read as a string.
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
               // The array passed in is the Void[] created below, so this cast holds.
               return runQuery((Void[]) params);
           }

           @Override
           protected void onPostExecute(Object result) {
               handleResult((Void) result);
           }
       }.setContext(context);

       Void[] params = new Void[0];
       // t is declared as an AsyncTask, so the instrumented call is the branch taken.
       if (!(t instanceof AsyncTask))
           t.execute(params);
       else
           AsyncTaskInstrumentation.execute(t, params);
   }
    /**
     * Runs on THREAD_POOL_EXECUTOR, so it can overlap other tasks instead of queueing behind them.
     */
    public void fetchBookDetail(final String bookId, final int emptyValue) {
        AsyncTask t = new ContextTask() {
            Cursor c = null;

            @Override
            protected void onPreExecute() {
                c = null;
            }

            protected Void runQuery(Void... param) {
                SQLiteDatabase lSDB = getDatabase(BookDatabaseHelper.this);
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
                        // On an empty cursor moveToFirst fails and the first getString throws. The
                        // catch then ends the task without posting any event.
                        c.moveToFirst();
                        // With emptyValue 0 and Settings2.isReady false, the row is not read and
                        // only BOOKDETAIL_NO_DATA is posted.
                        if ((emptyValue == 0) && (!Settings2.isReady)){
                            DataEvent event = new DataEvent("BOOKDETAIL_NO_DATA", null);
                            postEvent(event);
                        } else {
                            ArrayList<JSONObject> jsonArray = new ArrayList<>();
                            c.moveToFirst();
                            JSONObject jsonObject = new JSONObject();
                            // Positions 0–17 follow the column order of "select *" on Library,
                            // with index 11 skipped. Changing the table's column order shifts
                            // every field.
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
                            jsonObject.put(AppConstants.emptyValue, c.getString(12));
                            jsonObject.put("groups", c.getString(13));
                            // Column 14 must hold valid JSON text; otherwise the JSONException
                            // ends the task before any event is posted.
                            JSONObject extraParam = new JSONObject(c.getString(14));
                            applyBookFields(BookDatabaseHelper.this, jsonObject, extraParam);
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
        if (!(t instanceof AsyncTask))
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            AsyncTaskInstrumentation.executeOnExecutor(t, AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
   /**
    * state must be "insert" or "update". Any other value writes nothing, and a null state throws
    * inside the try, so nothing is written then either.
    */
   public void saveBook(JSONObject jsonObject, String state, Book b) {

       String subscriptionId = null;

       //Adding some default extra parameters
       JSONObject extraParams = new JSONObject();
       try {
           if (b != null) {
               subscriptionId = b.getFirstSubscriptionId();
               // A value in the incoming JSON wins over the Book's own. With a null Book these
               // keys come only from the JSON below, and subscriptionId stays null.
               if (!jsonObject.has("glossaryDefined")) {
                   extraParams.put("glossaryDefined", b.isGlossaryDefined());
               }else{
                   extraParams.put("glossaryDefined", jsonObject.get("glossaryDefined"));
               }

               // The key is left out when the JSON lacks it and the Book returns null.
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
           // getJSONArray throws if "subscriptions" is missing or not an array. The catch below
           // then ends the save before either the Assessment or the Library row is written.
           JSONArray subscriptionArray = jsonObject.getJSONArray("subscriptions");
           extraParams.put("subscriptions", subscriptionArray);
           extraParams.put("revokeMessage", getStringOrEmpty("revokeMessage", jsonObject));
           extraParams.put("updateRequiredOnType", getIntOrDefault("updateRequiredOnType", jsonObject));
           extraParams.put(AppConstants.pagesKey, getIntOrDefault(AppConstants.pagesKey, jsonObject));
           extraParams.put("pendingInvites", getIntOrDefault("pendingInvites", jsonObject));
           extraParams.put("isSearchDBEncrypted", getBooleanOrFalse("isSearchDBEncrypted", jsonObject));
           // Overwrites the raw value copied from the JSON earlier with the getBooleanOrFalse
           // form.
           if (jsonObject.has("requireCustomSelection")) {
               extraParams.put("requireCustomSelection", getBooleanOrFalse("requireCustomSelection", jsonObject));
           }
           if (jsonObject.has("isEnrichmentSecured")) {
               extraParams.put("isEnrichmentSecured", getBooleanOrFalse("isEnrichmentSecured", jsonObject));
           }
           // Prefers the id found in the subscriptions array and falls back to the Book's first
           // subscription. The key is omitted when both are null.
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

           // The same bookId keys both the Assessment and the Library row.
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

           values.put("lastReadLocation", getStringOrEmpty(AppConstants.emptyValue, jsonObject));

           // On update the stored extraParams is replaced entirely by this object, which never
           // carries the three insert-only flags set further down.
           values.put("extraParams", JSONObjectInstrumentation.toString(extraParams));
           values.put("opcr_url", getStringOrEmpty("opcr_url", jsonObject));
           // The assessment row is written from here too.

           assessmentvalues.put("bookId", bookId);
           // Without "userState", an update changes nothing but bookId and an insert creates a row
           // holding only bookId. optString yields "" for any missing key.
           if (jsonObject.has("userState")){
               JSONObject userStateJSONObject = jsonObject.getJSONObject("userState");
               String attemptId = userStateJSONObject.optString("inProgressAttemptId");
               String attemptIdResults = userStateJSONObject.optString("lastFinishedAttemptId");
               String usState = userStateJSONObject.optString("state");

               assessmentvalues.put("attemptIdResults", attemptIdResults);
               assessmentvalues.put("attemptId", attemptId);
               assessmentvalues.put("userState", usState);
           }

           // Assessment is written before Library with no transaction around them, so a failure in
           // the Library write leaves the Assessment change in place.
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
               // Only an insert sets these defaults and "groups", so an update leaves groups and
               // both download statuses as they were.
               extraParams.put("bookReadStatus", 0);
               extraParams.put("isBookDetailPopulated", 0);
               extraParams.put("isSaveSyncPopulated", 0);
               values.put("downloadStatus", 0);
               values.put("searchDBDownloadStatus", 0);
               values.put("groups", getStringOrEmpty("groups", jsonObject));
               // Re-serialized because the string put above is a snapshot taken before the
               // insert-only flags were added.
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

}
