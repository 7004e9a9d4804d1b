package app.storage;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.newrelic.agent.android.instrumentation.Instrumented;
import java.util.HashMap;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes book, annotation, bookmark, download and assessment rows through the SQLCipher
 * database. Many methods catch and print JSON and database errors instead of throwing them to the
 * caller.
 */
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {
    /**
     * The cache starts as null, and getCache returns this same map rather than a copy.
     */
    HashMap<String, String> cache = null;
    private SQLiteDatabase database;

    // Resets the range of the book's in-session annotations in the given spines and,
    // when a location is given, moves them to that chapter, topic and spine.
    public void resetSessionAnnotationRanges(JSONArray paramJSONArray, String paramString, JSONObject paramJSONObject){
        String params = "?";
        String idParams = "?";
        final String[] strs = new String[paramJSONArray.length()];

        for (int i = 0; i < paramJSONArray.length(); i++) {
            params += ",?";
            try {
                strs[i] = paramJSONArray.getString(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This aggregate query always returns one row. When no annotation matches, group_concat
        // gives NULL, so aids can be null and is checked before it is split.
        final String query = "select group_concat(id, ',') from annotations where bookId = ? and spineId IN ("+params+") and inSession = 1";
        Log.d("199C", "query -- " + query);
        final String[] args = new String[strs.length + 1];
        args[0] = String.valueOf(paramString);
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
        cv.put("startRange", -1);
        cv.put("endRange", -1);
        // Without a location, only the range is reset, and chapter, topic and spine keep their
        // stored values. On a JSON error, the location fields put before it are still written.
        if(paramJSONObject != null){
            try {
                cv.put("chapterId", paramJSONObject.getString("chapterId"));
                cv.put("topicId", paramJSONObject.getString("topicId"));
                cv.put("spineId", paramJSONObject.getString("spineId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("LOG_DB", "" + database.update("Annotations", cv, where, ids));
    }

    public void deleteAnnotation(String paramAnnotation, Boolean paramBoolean){
        final String where;
        final String[] whereArgs = {paramAnnotation};
        // When paramBoolean is true, the annotation is deleted whatever its inSession value. When
        // it is false, it is deleted only while in session. A null Boolean throws on unboxing.
        if(paramBoolean){
            where = "id= ?";
        } else {
            where = "inSession = '" + 1 + "' AND id= ?";
        }
        // onAnnotationDeleted is called only when a row was actually removed.
        if (database.delete("Annotations", where, whereArgs) > 0) {
            onAnnotationDeleted(paramAnnotation);
        } else {
            final ContentValues cv = new ContentValues();
            // not deleted here, so it is only flagged as deleted
            cv.put("deleted", true);
            database.update("Annotations", cv, "id=?", new String[]{paramAnnotation});
        }
    }

    public HashMap<String, String> getCache() {
        return cache;
    }
    public void updateAnnotationDownload(String paramString1, JSONObject paramJSONObject, String paramString2){
        final String where = "annotationId = ? AND fileId= ?";
        final ContentValues cv = new ContentValues();

        // If downloadStatus is missing, the read throws before the update, so no column changes at
        // all, not even downloadId.
        try{
            if(paramJSONObject.has("downloadId")){
                cv.put("downloadId", paramJSONObject.getInt("downloadId"));
            }
            cv.put("status", paramJSONObject.getInt("downloadStatus"));
            database.update("AnnotationDownload", cv, where, new String[]{paramString1, paramString2});
        } catch(JSONException paramJSON){
            paramJSON.printStackTrace();
        }
    }
    public void deleteAnnotations(JSONArray paramJSONArray){
        String params = "?";
        String where = "";
        long delete;
        final String[] strs = new String[paramJSONArray.length()];

        for (int i=0; i < paramJSONArray.length(); i++) {
            try {
                strs[i] = paramJSONArray.getString(i);
                params += ",?";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // drop the extra placeholder so there is one per id
        if(params.contains(",")){
            params = params.substring(0, params.length()-2);
        }

        Log.d("QuestionMark", "QuestionMark--"+params);

        where = "id IN ("+params+")";
        delete = database.delete("Annotations", where, strs);

        Log.d("DeletedAnnotations", "DeletedAnnotations--" + delete);

        if (delete > 0) {
            where = "annotationId IN (" + params + ")";
            database.delete("AnnotationsText", where, strs);
        }
    }
    public void saveAnnotationDownload(JSONObject paramJSONObject){
        int status = 0;
        String aid = "", url = "", fileId = "";
        // A JSON error stops reading at the key that failed. The update below still runs with
        // whatever was read, and the other values keep their initial settings. fileId is optional.
        try{
            aid = paramJSONObject.getString("id");
            status = paramJSONObject.getInt("downloadStatus");
            url = paramJSONObject.getString("downloadUrl");
            if(paramJSONObject.has("fileId")){
                fileId = paramJSONObject.getString("fileId");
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
     * Returns the number of rows removed, or 0 if the delete throws.
     */
    public int deleteAnnotationDownload(String paramString){
        int ret = 0;
        try{
            final String where = "annotationId = ?";
            ret = database.delete("AnnotationDownload", where, new String[]{paramString});
        } catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public String getPspData(String paramString){
        String str = null;
        Cursor cursor = null;

        try{
            // Returns null when the book has no Assessment row or the query fails.
            cursor = database.rawQuery("select pspData from Assessment where bookId = ?", new String[]{String.valueOf(paramString)});
            if ((cursor != null) && (cursor.getCount() != 0)) {
                cursor.moveToFirst();
                str = cursor.getString(0);
            }

        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null){cursor.close();}
        }
        return str;
    }

    protected void updateAnnotationExtras(String paramString, JSONObject paramJSONObject){
        final ContentValues cv = new ContentValues();
        JSONObject jsonObject = null;
        String str = "";
        Boolean flag = false;

        // If the parse or the copy fails, extraParams may be left out of the update, but dirty is
        // still written.
        try{
            jsonObject = new JSONObject(paramString);
            copyAnnotationFields(jsonObject, paramJSONObject);
            cv.put("extraParams", jsonObject.toString());
            str = paramJSONObject.getString("id");
            if(paramJSONObject.has("isDirty")){
                flag = paramJSONObject.getBoolean("isDirty");
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        // dirty is false unless the incoming object carries an explicit isDirty.
        cv.put("dirty", flag);
        String where= "id=?";
        database.update("Annotations", cv, where , new String[]{str});
    }
    public void deleteBookAnnotations(JSONArray paramJSONArray, String paramString2){

        long delete;
        String params = "?";
        String where = null;
        final String[] strs = new String[paramJSONArray.length()];
        // fetch the ids of the book's annotations in the given spines, then delete those
        // annotations from Annotations and, if any were deleted, their texts from AnnotationsText

        for (int i = 0; i < paramJSONArray.length(); i++) {
            params += ",?";
            try {
                strs[i] = paramJSONArray.getString(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Cursor cursor = null;
        String aids = "";
        // As in resetSessionAnnotationRanges, this aggregate returns a single row, and aids is
        // null when the book has no annotations in these spines.
        String query = "select group_concat(id, ',') from annotations where bookId = ? and spineId IN ("+params+")";
        final String[] args = new String[strs.length + 1];
        args[0] = String.valueOf(paramString2);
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

    public void updateAssetDownload(String paramString1, String paramString2, int paramInt, long paramLong){
        final String where = "isbn = ? AND assetId= ?";
        final ContentValues cv = new ContentValues();
        cv.put("status", paramInt);
        // A zero paramLong leaves the stored downloadId unchanged.
        if(paramLong != 0){
            cv.put("downloadId", paramLong);
        }
        database.update("AssetDownload", cv, where, new String[]{paramString1, paramString2});
    }

    public void updateAssessmentAttempt(String paramString1, String paramString2){
        final String where = "bookId = ?";

        final ContentValues cv = new ContentValues();
        cv.put("bookId", paramString1);
        cv.put("attemptId", paramString2);

        // Only an existing Assessment row is changed. Nothing is inserted when the book has none.
        database.update("Assessment", cv, where, new String[]{paramString1});
    }

    public int deleteAssetDownload(String paramString1, String paramString2){
        int ret = 0;
        try{
            final String where = "isbn = ? AND assetId= ?";
            ret = database.delete("AssetDownload", where, new String[]{paramString2, paramString1});
        } catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public void deleteBookData(String paramString, Boolean resetPage){
        // These deletes do not run in a transaction. An exception stops at the table that failed,
        // and the tables before it stay cleared.
        try{
            final String where = "bookId = ?";
            final String[] whereArgs = {paramString};
            // With resetPage, the Library and Download rows are kept, and only the tables below
            // are cleared.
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

    public void saveBookmarks(JSONArray paramJSONArray, String paramString, Boolean paramBoolean){
        String str = null;

        // A null array stores NULL in parameters.
        if(paramJSONArray != null){
            str = paramJSONArray.toString();
        }
        final ContentValues cv = new ContentValues();
        cv.put("parameters", str);
        cv.put("dirty", paramBoolean);
        final String[] strs = new String[1];

        strs[0] = paramString;
        // The row is updated first and inserted only when none exists, so this path keeps at most
        // one Bookmarks row per book. bookId is added only for the insert, because the update
        // already matches on it.
        if (database.update("Bookmarks", cv, "bookId=?", strs) < 1) {
            cv.put("bookId", paramString);
            database.insert("Bookmarks", null, cv);
        }
    }

    public void deleteAssetDownloads(String paramString){
        try{
            final String where = "isbn = ?";
            database.delete("AssetDownload", where, new String[]{paramString});
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    public String getUserState(String paramString){
        Cursor c = database.rawQuery("SELECT userState FROM Assessment where bookId = ?", new String[]{String.valueOf(paramString)});
        String state = "";
        if (c != null) {
            // When no row matches, moveToFirst fails and getString throws. The catch then keeps
            // the result at "" instead of passing the error on.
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
    public void updateAnnotationRange(String paramString, JSONObject json){
        // Updates the range and location of one annotation. On a JSON error, the keys read before
        // it are still written, and the rest keep their stored values.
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

        final String[] whereArgs = {paramString};
        database.update("Annotations", values, "id=?", whereArgs);
    }
    public void deleteEnrichments(String paramStrings){
        try {
            final String where = "isbn = ?";
            database.delete("Enrichments", where, new String[]{paramStrings});
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    public void markAnnotationUploadPending(String paramString){
        final String where = "annotationId = ?";
        final ContentValues cv = new ContentValues();
        final int status = 1;
        final boolean isDirty = false;

        // Every upload row of the annotation gets status 1 and has isDirty cleared.
        cv.put("status", status);
        cv.put("isDirty", isDirty);
        database.update("AnnotationUpload", cv, where, new String[]{paramString});
    }
}
