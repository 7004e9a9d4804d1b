package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import events.DataEvent;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class BookDatabaseHelper extends SQLiteOpenHelper implements StringPairListener {

	private SQLiteDatabase database;
	private Context context;
	private String name;
	private ChangeNotifier observable;
	private JSONArray annotations;
	/**
	 * setParams stores the caller's map itself, so later changes to that map are seen here.
	 */
	HashMap<String, String> cache = null;
    String placeholder = "";
	
	/**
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
	
	/**
	 * Looks up the book's stored extraParams on a background thread, then calls applyCustomFields
	 * on the main thread. If the book has no Library row, nothing is applied.
	 */
	public void updateLibraryExtras(final String isbn, final String modelContent,
            final JSONObject extras) {
    // Reads the book's extra params and hands them on together with the given values.
        AsyncTask<Void, Void, Void> subTask = new ContextTask<Void, Void, Void>() {
    	    // The cursor is kept in a field because doInBackground returns nothing; onPostExecute
    	    // reads it after the query finishes.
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
			    // SQLiteInstrumentation; any other handle is queried with r0 using the same sql
			    // and args.
			    cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)
						? db.r0(sql, args)
						: SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
			    return null;
			}
			
			@Override 
		    protected void onPostExecute(Void result) {
				if(cursor == null || cursor.getCount() == 0) {
				    cursor.close();
					super.onPostExecute(result);
					return;
				}
				
				try {
					cursor.moveToFirst();
					String extraParams = cursor.getString(0);
					applyCustomFields(BookDatabaseHelper.this, extraParams, isbn, modelContent, extras);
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
		// bookId, id, status and isDirty are required; if any is missing, the exception is logged
		// and no row is inserted. downloadUrl and fileId fall back through getStringOrEmpty.
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", upload.getString("bookId"));
			values.put("annotationId", upload.getString("id"));
			values.put("status", upload.getString("status"));
			values.put("isDirty", upload.getBoolean("isDirty"));
			values.put("url", getStringOrEmpty("downloadUrl", upload));
			values.put("fileId", getStringOrEmpty("fileId", upload));
			values.put("extraParams", "");
			SQLiteDatabase db = database;
				
			if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase))
				(db).e0( "AnnotationUpload", null, values);
			else
				SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, "AnnotationUpload", null, values);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadAnnotationsText(final JSONObject annotation, final Integer index) {
		// The following index is fixed here so the callback can continue the chain. The chain runs
		// fetchAnnotationAt, then this query, then fetchAnnotationAt(index + 1), so annotations
		// are handled one at a time and in order.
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
					// A missing id is only logged, and the query still runs.
					annotationId = annotation.getString("id");
				}
				catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				SQLiteDatabase db = BookDatabaseHelper.this.database;

				String sql = "select * from AnnotationsText where annotationId = ?";
				String[] args = new String[]{annotationId};
			    cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)
						? db.r0(sql, args)
						: SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
			    return null;
			}
			
			@Override 
		    protected void onPostExecute(Void result) {
				try {
					// Both branches move on to the next index, so the chain continues whether or
					// not the annotation has text rows.
					if(cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							// Columns are read by position from select *, so this depends on the
							// AnnotationsText column order: column 1 is the field and column 3 is
							// its value.
							String field = cursor.getString(1);
							String value = cursor.getString(3);
							applyAnnotationField(BookDatabaseHelper.this, annotation, field, value);
						} while (cursor.moveToNext());
						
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
				    	? db.r0(sql, args)
					    : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
			}
			
			@Override 
		    protected void onPostExecute(Cursor cursor) {
				// With no Library row for the book, nothing is merged.
				if(cursor != null && cursor.getCount() != 0) {
					try {
						cursor.moveToFirst();
						// The stored extraParams must parse as a JSON object; otherwise the
						// exception is logged and nothing is merged.
						JSONObject extraParams = new JSONObject(cursor.getString(0));
						
						// When a key is absent, glossaryDefined becomes true and groupSuppression
						// and ttsEnabled become false. requireCustomSelection,
						// package_doc_path_fxl and bookType keep their stored values.
						if(json.has("glossaryDefined")) {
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
						
						// Receives the stored object with the supplied keys overlaid on it.
						applyJsonField(BookDatabaseHelper.this, extraParams, isbn);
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
		// Every field except the two constants is read with a throwing getter, so one missing key
		// skips the whole insert.
		try {
			ContentValues values = new ContentValues();
			values.put("isbn", assetDownload.getString("isbn"));
			// New download rows always start with downloadId 0 and status 1.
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
				(db).e0( "AssetDownload", null, values);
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
					? db.r0(sql, args)
					: SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
		    
			// The result is null when no Assessment row exists and also when the query fails.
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
	 * Same flow as updateLibraryExtras, but the stored extraParams go to applyArrayFields together
	 * with both toolbar arrays.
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
						? db.r0(sql, args)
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

					applyArrayFields(BookDatabaseHelper.this, extraParams, isbn, topToolbar, bottomToolbar);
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
		// Each element is inserted on its own. A failing element is logged and the loop moves on
		// to the next one.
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
				values.put("downloadable", getStringOrEmpty("downloadable", enrichment));
				values.put("level", getIntOrDefault("level", enrichment));
				values.put("launchFile", getStringOrEmpty("launchFile", enrichment));
				// The stored URL is the one rewritten by replaceMediaExtension for the secure flag
				// and widget type, not the raw downloadUrl.
				String downloadUrl = replaceMediaExtension(secure, getStringOrEmpty("downloadUrl", enrichment), getStringOrEmpty("widgetType", enrichment));
				values.put("downloadUrl", downloadUrl);				
				// appearance is always written, with an empty default. accessLevel and reflowMode
				// are written only when the source has them, so readers must check for these keys.
				JSONObject extraParams = new JSONObject();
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
					(db).e0( "Enrichments", null, values);
				else
					SQLiteInstrumentation.insert( (android.database.sqlite.SQLiteDatabase) (Object) db, "Enrichments", null, values);
			}
			catch (Exception e) {
				e.printStackTrace();
				closeDatabase();
			}
		}
		// Runs after the loop, so it happens once per batch rather than once per row.
		finishTransaction();
		closeDatabase();
	}
	
	/**
	 * Recursive method that finds annotations and requests the extra data they need
	 * @param index
	 * @throws JSONException
	 */
	public void fetchAnnotationAt(Integer index) throws JSONException {
		// Past the end, the whole array is posted, including any fields added by
		// applyAnnotationField. An empty array posts at once, because 0 > -1. For example,
		// [highlight, note, highlight] skips index 0, queries for index 1, skips index 2 and posts
		// at index 3.
		if(index > annotations.length()-1) {
			postEvent(new DataEvent("ANNOTATION_DATA_FETCHED", annotations));
			return;
		}
		
		JSONObject annotation = annotations.getJSONObject(index);
		
		// Highlights need no text, so they are skipped synchronously. A run of highlights recurses
		// on the current stack without starting a task.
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
	
	public int countDownloadingBooks(String isbn) {
		// Counts rows whose downloadStatus is 1, 2 or 3.
		String sql = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND downloadStatus >= 1 AND downloadStatus < 4";
		String[] args = new String[]{String.valueOf(isbn)};
		Log.d("", "query :: " + sql);
		
		Cursor c = null;
		SQLiteDatabase db = this.database;
		
		int count = 0;
		c = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? db.r0(sql, args) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) db, sql, args));
		
		try {
			if (c != null)
			{
				// COUNT(*) always returns exactly one row, so moveToFirst succeeds even when
				// nothing matches.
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
		database.u0();
	}
	
	/**
	 * Gets the enrichments for the ISBN
	 * @param isbn The ISBN
	 * @return A list of the book's enrichments
	 */
	public JSONArray getEnrichments(String isbn) {
		Cursor cursor = null;
		SQLiteDatabase db = database;
		// The LEFT OUTER JOIN keeps enrichments that have no AssetDownload row. The select order
		// must match the column indexes read below.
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
		cursor = (!((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? (db).r0(sql, args) : SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) (db), sql, args));
		
		JSONArray enrichments = null;
		try {
			// With no rows, the method returns null rather than an empty array.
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
					String downloadableString = cursor.getString(13);

                    // Stored as text by insertEnrichments. The key is set only for non-empty text,
                    // and any value other than "true", ignoring case, parses as false.
                    if(!downloadableString.equals("")) {
                        enrichment.put("downloadable", Boolean.parseBoolean(downloadableString));
                    }

					enrichment.put("level", cursor.getInt(14));
					enrichment.put("launchFile", cursor.getString(15));
					String dlUrl = cursor.getString(16);
					enrichment.put("downloadUrl", dlUrl);
					String extraParamsRaw = cursor.getString(17);
					enrichment.put("extraParams", extraParamsRaw);
					// reflowMode is lifted out of extraParams for convenience. Unparseable
					// extraParams are ignored here, and the raw string is still returned.
					try {
						JSONObject extraParams = new JSONObject(extraParamsRaw);
						if (extraParams.has("reflowMode")) {
							enrichment.put("reflowMode", extraParams.optInt("reflowMode"));
						}
					}catch(Exception e){}
					enrichment.put("startRange", cursor.getInt(18));
					// A stored value of -1 is reported as 0, for both status and downloadId.
					enrichment.put("downloadStatus", ((cursor.getInt(19) == -1) ? 0 : cursor.getInt(19)));
					enrichment.put("downloadId", ((cursor.getInt(20) == -1)?0:cursor.getInt(20)));
					enrichment.put("bookId", cursor.getInt(21));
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
		// The update has no where clause, so it changes every UserInfo row.
		contentValues.put("loggedIn", loggedIn);
		SQLiteDatabase db = database;
				
		if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase))
			(db).x0( "UserInfo", contentValues, null, null);
		else
			SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "UserInfo", contentValues, null, null);
		
		// Observers are notified only after the update call returns.
		postEvent(new DataEvent("LOGIN_STATE_FETCHED", loggedIn)); 
		Log.d("Logout", "setUserLoggedInStatus ends");
	}
}
