package app.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import app.util2.AppConstants;
import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open helper over a SQLCipher database. Each database call checks whether the object is a
 * framework SQLiteDatabase and passes it to SQLiteInstrumentation if so; otherwise it calls the
 * SQLCipher method directly.
 */
@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements
		StringPairListener {

	String placeholder = "";

	HashMap<String,String> cache = null;

	private Context context;
	private BookObservable observable;
	private Activity activity;

	private JSONArray annotations;

	// Zetetic Integration
	private SQLiteDatabase database;

	private String name;

	private void addCopyrightColumn(SQLiteDatabase db){
		// A SQLCipher SQLiteDatabase is not a framework SQLiteDatabase, so this branch runs for
		// it. The check is cast through Object so that it compiles.
		if((Object) db instanceof android.database.sqlite.SQLiteDatabase == false){
			// SQLite rejects adding a column that already exists. This method lets that exception
			// reach the caller.
			db.execSQL( "ALTER TABLE Library ADD copyright VARCHAR ;");
		}else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE Library ADD copyright VARCHAR ;");
		}
	}

	/**
	 * Unlike the other column adders, a failure here is printed and ignored. Running it again when
	 * startRange already exists does not stop the caller.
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
		// This runs only after isbn exists on all three tables above.
		groupBooksByIsbn(db);
	}

	private void createAssessmentTables(SQLiteDatabase db) {
		try {
			// Nothing is created unless the resource flag is set. The flags are reset before the
			// tables are created.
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
				// ON CONFLICT REPLACE makes a second row with the same testId overwrite the first.
				// The Assessment table has no such clause, so a duplicate bookId fails there.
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
	 * A note stores val as noteText whatever the key. Weblinks accept only label and url. Types
	 * not listed here, and unmatched keys, are ignored.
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

	private void updateAnnotationText(String text, String key,
									  String annid) {

		ContentValues cv = new ContentValues();
		cv.put("text", text);
		// The key goes into the type column. A note's text is stored under the type "text", as
		// updateAnnotation passes it.
		String where = "annotationId=?" + " AND " + "type=?";
		String[] whereArgs = { String.valueOf(annid), String.valueOf(key) };

		if((Object) database instanceof android.database.sqlite.SQLiteDatabase == false){
			// If no AnnotationsText row matches, this changes nothing. It never inserts a row.
			database.update( "AnnotationsText", cv, where, whereArgs);
		}else {
			SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "AnnotationsText", cv, where, whereArgs);
		}
	}

	private void copyAnnotationFields(JSONObject to, JSONObject from)
			throws JSONException {
		String type = from.getString("type");
		if (type.equals("hyperlink")) {
			// For hyperlinks, JSONObject.get throws JSONException when one of these keys is
			// missing. Only linkedTopicId is optional.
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
			// A file annotation with no files key gets an empty array.
			to.put("files", from.has("files") ? from.getJSONArray("files")
					: files);
		} else if (type.equals("flashcard")) {
			to.put("sideA", this.getStringOrEmpty("sideA", from));
			to.put("sideB", this.getStringOrEmpty("sideB", from));
		}

		// Values already on the target are kept. selectedText and pageNo are copied only when the
		// target lacks them.
		if (from.has("selectedText") && !to.has("selectedText"))
			to.put("selectedText", this.getStringOrEmpty("selectedText", from));
		if (from.has("pageNo") && !to.has("pageNo"))
			to.put("pageNo", this.getStringOrEmpty("pageNo", from));
	}

	private void copyBookFields(JSONObject to, JSONObject from) {
		// Only keys present in the source are copied. A wrongly typed value ends the copy at that
		// field, and the fields copied before it stay on the target.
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

	private void resetBookDetailFlags(final SQLiteDatabase db){
		final AsyncTask<Void, Void, Void> task = new ContextTask<Void, Void, Void>() {

			Cursor cursor = null;
			@Override
			protected Void doInBackground(Void... params) {

				// The query runs off the main thread. The cursor is read and the update is applied
				// in onPostExecute.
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
						String bookId = cursor.getString(0);
						cursor.getInt(1);
						String strExtra = cursor.getString(2);
						JSONObject jsonExtra = new JSONObject(strExtra);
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
		// task is declared as an AsyncTask, so this test is false and the instrumented execute is
		// the path that runs.
		if(!(task instanceof AsyncTask)){
			task.execute();
		}else {
			AsyncTaskInstrumentation.execute(task);
		}
	}

	private void createTables(SQLiteDatabase db) {

		// Flashcard annotations are deleted before sync times are reset. If the delete throws, the
		// reset is skipped.
		try {
			deleteFlashcardAnnotations(db);
			resetLastSyncTimes(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateAnnotation(JSONObject json, Boolean dirty,
								 Boolean inSession) throws JSONException {
		ContentValues CV = new ContentValues();

		String id = json.getString("id");
		String type = json.getString("type");

		// Text fields are written to AnnotationsText before the Annotations row. If a later
		// getString throws, the text changes are already saved.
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

		// A null flag leaves that column unchanged instead of clearing it.
		if (inSession != null) {
			CV.put("inSession", inSession);
		}

		if (dirty != null) {
			CV.put("dirty", dirty);
		}
		// Range, spine, chapter and topic values are optional and are stored as strings.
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

		// groups and lastModifiedTime are required. getString throws JSONException when either is
		// missing.
		CV.put("groups", json.getString("groups"));

		CV.put("lastModifiedTime", json.getString("lastModifiedTime"));

		String[] whereArgs = { id };
		if((Object) database instanceof android.database.sqlite.SQLiteDatabase == false){
			database.update("Annotations", CV, "id=?", whereArgs);
		}else {
			SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) database, "Annotations", CV, "id=?", whereArgs);
		}
	}

	public void clearOp1Library(){
		try {
			if((Object) database instanceof android.database.sqlite.SQLiteDatabase == false) {
				// A null where clause deletes every row in OP1Library.
				database.delete("OP1Library", null, null);
			}else {
				SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) database, "OP1Library", null,
						null);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public ArrayList<String> getBookIdsByIsbn(String isbn) {
		ArrayList<String> map = new ArrayList<>();
		String query = "Select bookId from Library where isbn = ?";
		// String.valueOf turns a null isbn into the text "null", which is then matched literally.
		String[] selectionArgs = { String.valueOf(isbn) };
		Cursor cursor = (Object) database instanceof android.database.sqlite.SQLiteDatabase == false ? database.rawQuery(query,
				selectionArgs) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, query, selectionArgs);
		try {
			// An ISBN with no matching book returns an empty list.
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

	public int getDownloadIdByIsbn(String isbn){
		// Rows with downloadId 0 are excluded. When several rows match, the first one's id is
		// returned.
		String query = "SELECT downloadId FROM Download WHERE isbn = ? AND downloadId <> 0 ";
		String[] selectionArgs = { String.valueOf(isbn) };
		Log.d("","query :: " + query);
		Cursor cursor = (Object) database instanceof android.database.sqlite.SQLiteDatabase == false ? database.rawQuery(query,
				selectionArgs) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, query, selectionArgs);
		int downLoadId=0;
		if(null!=cursor) {
			try {
				cursor.moveToFirst();
				downLoadId = cursor.getInt(cursor.getColumnIndex("downloadId"));
				Log.d("","query downloadId :: " + downLoadId);
			} finally {
				cursor.close();
			}
		}
		cursor.close();
		return downLoadId;
	}

	public void closeDatabase() {
		database.d();
	}

	private String replaceMediaExtension(boolean isTab, String url, String type) {
		// The extension is swapped only on tablets and only for the matching widget type. The type
		// is compared ignoring case. For example, "clip.mp3" with "WIDGET-AUDIO" becomes
		// "clip.zip".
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

}
