package app.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import app.storage.ContextTask;

import com.newrelic.agent.android.instrumentation.Instrumented;

import events.DataEvent;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * Database class for managing book content, enrichments, and quiz information.
 * Provides asynchronous search functionality and observable notifications for data changes.
 */
@Instrumented
public class BookDatabase extends SQLiteOpenHelper {

    /**
     * ChangeNotifier class for observer pattern implementation.
     * Extends Observable to allow setting changed state from outside the class.
     */
	class ChangeNotifier extends Observable {
        /**
         * Clears the changed state of the observable.
         * After this call hasChanged() returns false.
         */
		@Override
		public void clearChanged() {
			super.clearChanged();
		}

        /**
         * Marks the observable as changed.
         * This makes hasChanged() return true until clearChanged() is called.
         * Observers can then be notified via notifyObservers().
         */
		@Override
		public void setChanged() {
			super.setChanged();
		}


    }
    /** Singleton instance reference */
    private static BookDatabase instance;
    /** Application context for database operations */
    private static Context appContext;
    /** Name of the SQLite database file */
    private static String databaseName = "";
    /** Password for database encryption */
    private static String password = "";
    /** Secondary key supplied at initialization */
    private static String secondaryKey = "";
    
    /** SQLite database instance for queries */
    private SQLiteDatabase database;
    /** Change notifier for observer pattern */
    private ChangeNotifier notifier;
    /** Name of the main book content table */
    private String bookTable = "book";
    /** Name of the enrichments table */
    private String enrichmentsTable = "enrichments";
    /** Name of the quiz table */
    private String quizTable = "quizs";
    /** Default table identifier */
    private String tableLabel = "table";
    /** Field name identifier */
    private String nameLabel = "name";
    /** Field type identifier */
    private String typeLabel = "type";
    /** Flag indicating if database initialization was successful */
    private Boolean initialized = true;

    /**
     * Returns the book content table name
     * @param db The current BookDatabase instance
     * @return String representing the book table name
     */
    static String getBookTable(BookDatabase db) {
    	return db.bookTable;
    }

    /**
     * Returns the enrichments table name
     * @param db The current BookDatabase instance
     * @return String representing the enrichments table name
     */
    static String getEnrichmentsTable(BookDatabase db) {
    	return db.enrichmentsTable;
    }

    /**
     * Returns the quiz table name
     * @param db The current BookDatabase instance
     * @return String representing the quiz table name
     */
    static String getQuizTable(BookDatabase db){
    	return db.quizTable;
    }

    /**
     * Returns the SQLite database instance
     * @param db The current BookDatabase instance
     * @return SQLiteDatabase instance
     */
    static SQLiteDatabase getOpenDatabase(BookDatabase db){
    	return db.database;
    }

    /**
     * Closes the SQLite database and releases its resources
     */
    private void closeDatabase() {
    	if (database != null && database.isOpen()) {
			database.close();
		}
		// The reference is cleared even when the database was already closed.
		database = null;
    }

    /**
     * Opens the SQLCipher encrypted database with the configured name and password.
     * The open is tried twice; if both attempts fail, the database is migrated to the
     * current SQLCipher format and opened again. If that fails too, the database is
     * marked as not initialized.
     * 
     * @param context Application context
     */
	public BookDatabase(Context context) {
		// Use SQLCipher version of the database.
		super(context, databaseName, password, null, 15, 1, null, null, false);
		// First try the SQLCipher open.
		try {
			// A failed first open is retried once before falling back to migration.
			database = getWritableDatabase();
		} catch (final Exception e) {
			// Retry the open once.
			try {
				database = getWritableDatabase();
			} catch (final Exception w) {
				w.printStackTrace();
				try {
					// Migrate the database to the current SQLCipher format, then reopen it.
					database = openEncrypted(databaseName, password);
					database.close();

					database = getReadableDatabase();
					database = getWritableDatabase();
				} catch (final Exception r) {
					// Callers should check isInitialized() before searching; database may be left
					// null on this path.
					initialized = false;
					r.printStackTrace();
				}
			}
		}
	
		// Created even if the open failed, so observers can be added and postResult works
		// regardless.
		notifier = new ChangeNotifier();
	}

    /**
     * Initializes the BookDatabase singleton with the provided parameters.
     * If an instance already exists with the same database name, no changes are made.
     * 
     * @param context Application context
     * @param dbName Database name
     * @param password Database password
     * @param secondaryKey Secondary key
     */
	public static void init(Context context, String dbName, String password, String secondaryKey) {

		// A new instance is built only when none exists or the name changes; calling again with
		// the same name but another password keeps the old one. dbName must not be null.
		if (instance == null || !dbName.equals(databaseName)) {
			release();
			// These statics must be set before the constructor runs, because its super call reads
			// databaseName and password to open the file.
			appContext = context;
			databaseName = dbName;
			BookDatabase.password = password;
			BookDatabase.secondaryKey = secondaryKey;
			try {
				// The native library is loaded before construction because the constructor opens
				// the database.
				System.loadLibrary("sqlcipher");
				instance = new BookDatabase(appContext);
			} catch (Exception e){
				e.printStackTrace();
			}

		}

	}

    /**
     * Releases the singleton instance and its resources
     */
	public static void release() {
		if (instance != null) {
			instance.closeDatabase();
		}
		// After release, getInstance returns null until init runs again, which then builds a new
		// instance.
		instance = null;
	}

    /**
     * Opens the encrypted database with a hook that runs SQLCipher's cipher migration
     *
     * @param filePath Path to the encrypted database file
     * @param password Password used to encrypt the database
     * @return SQLiteDatabase instance
     */
    private SQLiteDatabase openEncrypted(String filePath, String password){

        return SQLiteDatabase.openOrCreateDatabase(filePath, password, null,null, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteConnection sqliteConnection) {

            }
            @Override
            public void postKey(SQLiteConnection sqliteConnection) {
                // Upgrade a database created with an older SQLCipher format.
                sqliteConnection.execute("PRAGMA cipher_migrate;", null,null);
            }
        });
    }

    /**
     * Returns the singleton instance of BookDatabase
     * @return BookDatabase instance
     */
	public static BookDatabase getInstance() {
		// Null before init, after release, or if construction in init threw.
		return instance;
	}

    /**
     * Posts search results to all registered observers and clears the change state
     * @param event The DataEvent containing search results
     */
	public synchronized void postResult(DataEvent event) {
		try {
			// Observable.notifyObservers does nothing unless the changed flag is set first, so
			// this order must stay.
			notifier.setChanged();
			notifier.notifyObservers(event);
			notifier.clearChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


    /**
     * Adds an observer to be notified of search results
     * @param obs The Observer to add
     */
    public void addObserver(Observer obs) {
		this.notifier.addObserver(obs);
	}

    /**
     * Removes an observer from the notification list
     * @param obs The Observer to remove
     */
    public synchronized void removeObserver(Observer obs) {
		this.notifier.deleteObserver(obs);
	}

    /**
     * Performs an asynchronous search in the book content table
     * @param query Search text to find in book content
     */
    public void searchBooks(final String query) {

		// Uses the context stored by init; an AsyncTask runs only once, so each search builds a
		// new task.
		AsyncTask search = new ContextTask() {
			Cursor cursor;

			protected Void runQuery(Void... voids) {
				try {

					String q = "select * from " + BookDatabase.getBookTable(BookDatabase.this) + " where text_chapter like ?";
					SQLiteDatabase db = BookDatabase.getOpenDatabase(BookDatabase.this);
					// The text is bound as a parameter and wrapped for a substring match, so a
					// query of cell becomes %cell%. Any % or _ in the query also act as LIKE
					// wildcards.
					cursor = db.rawQuery(q, new String[] {"%" + query + "%"});
                } catch (SQLiteException e) {
					// Only SQLiteException is caught; the cursor then stays null and the event is
					// posted with a null list.
					e.printStackTrace();
				}
				return null;
			}

			protected void deliverResult(Void data) {

				try {
					// A failed or empty query posts the event with a null list, not an empty one,
					// so observers must handle null.
					if (cursor != null && cursor.getCount() != 0) {
						ArrayList<JSONObject> list = new ArrayList<>();

						cursor.moveToFirst();

						do {
							JSONObject item = new JSONObject();
							// Keys depend on the column order from select *: column 0 is read as
							// spineId and column 1 as text.
							item.put("spineId", cursor.getString(0));
							item.put("text", cursor.getString(1));
							list.add(item);

						} while (cursor.moveToNext());
						DataEvent event = new DataEvent("bookSearchDataFetched", list);
						postResult(event);

					} else {
						DataEvent event = new DataEvent("bookSearchDataFetched", null);
						postResult(event);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closed in finally so the cursor is released even when building the JSON
					// fails; in that case no event is posted.
					if (cursor != null) {
						cursor.close();
					}
				}

				super.onPostExecute(data);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// Runs on the AsyncTask background thread; onPostExecute then delivers the result
				// on the main thread.
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverResult((Void) result);
			}

			@Override
			protected void onPreExecute(){
				cursor = null;
			}


		}.setContext(appContext);
		// The empty array only satisfies the raw AsyncTask signature; runQuery ignores its
		// arguments.
		search.execute(new Void[0]);

    }

    /**
     * Performs an asynchronous search in the enrichments table
     * @param query Search text to find in enrichment content
     */
    public void searchEnrichments(final String query) {

		AsyncTask search = new ContextTask() {
			Cursor cursor;

			protected Void runQuery(Void... voids) {
				try {

					String q = "select * from " + BookDatabase.getEnrichmentsTable(BookDatabase.this) + " where description like ?";
					SQLiteDatabase db = BookDatabase.getOpenDatabase(BookDatabase.this);
					cursor = db.rawQuery(q, new String[] {"%" + query + "%"});
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void deliverResult(Void data) {

				try {
					if (cursor != null && cursor.getCount() != 0) {
						ArrayList<JSONObject> list = new ArrayList<>();

						cursor.moveToFirst();

						do {
							JSONObject item = new JSONObject();
							// Column order from select * is read as id, title, description;
							// reordering the table's columns changes these values.
							item.put("id", cursor.getString(0));
							item.put("title", cursor.getString(1));
							item.put("description", cursor.getString(2));
							list.add(item);

						} while (cursor.moveToNext());
						DataEvent event = new DataEvent("enrichmentsSearchDataFetched", list);
						postResult(event);

					} else {
						DataEvent event = new DataEvent("enrichmentsSearchDataFetched", null);
						postResult(event);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				super.onPostExecute(data);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverResult((Void) result);
			}

			@Override
			protected void onPreExecute(){
				cursor = null;
			}


		}.setContext(appContext);
		search.execute(new Void[0]);

	}

    /**
     * Performs an asynchronous search in the quiz table
     * @param query Search text to find in quiz content
     */
    public void searchQuizzes(final String query) {

		AsyncTask search = new ContextTask() {
			Cursor cursor;

			protected Void runQuery(Void... voids) {
				try {

					String q = "select * from " + BookDatabase.getQuizTable(BookDatabase.this) + " where description like ?";
					SQLiteDatabase db = BookDatabase.getOpenDatabase(BookDatabase.this);
					cursor = db.rawQuery(q, new String[] {"%" + query + "%"});
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void deliverResult(Void data) {

				try {
					if (cursor != null && cursor.getCount() != 0) {
						ArrayList<JSONObject> list = new ArrayList<>();

						cursor.moveToFirst();

						do {
							JSONObject item = new JSONObject();
							// Same column order as the enrichments search: id, title, description.
							item.put("id", cursor.getString(0));
							item.put("title", cursor.getString(1));
							item.put("description", cursor.getString(2));
							list.add(item);

						} while (cursor.moveToNext());
						DataEvent event = new DataEvent("quizSearchDataFetched", list);
						postResult(event);

					} else {
						DataEvent event = new DataEvent("quizSearchDataFetched", null);
						postResult(event);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				super.onPostExecute(data);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverResult((Void) result);
			}

			@Override
			protected void onPreExecute(){
				cursor = null;
			}


		}.setContext(appContext);
		search.execute(new Void[0]);

	}

    /**
     * Returns the initialization status of the database
     * @return Boolean indicating if the database was successfully initialized
     */
    public Boolean isInitialized() {
		// Starts true; only a failed migration and reopen in the constructor sets it false.
		return initialized;
	}
}
