package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;

/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase (net.zetetic:sqlcipher-android 4.x). The
 * served AAR's native library cannot load on the JVM, so this class wraps a plain
 * android.database.sqlite.SQLiteDatabase and hands every call on to it. The password is accepted
 * and NOT used: the file is plain, unencrypted SQLite. The cursor factory and error handler
 * parameters take the android.database types (callers pass null).
 */
public final class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** The platform database this one hands its calls on to. */
    android.database.sqlite.SQLiteDatabase platform() {
        return database;
    }

    /**
     * Opens the database file at path, creating it if missing. The hook, if any, is given a
     * connection to the open database: preKey, then postKey. password is not used (no encryption).
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler,
            SQLiteDatabaseHook databaseHook) {
        android.database.sqlite.SQLiteDatabase platform = android.database.sqlite.SQLiteDatabase.openDatabase(
                path, factory, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
        if (databaseHook != null) {
            SQLiteConnection connection = new SQLiteConnection(platform);
            databaseHook.preKey(connection);
            databaseHook.postKey(connection);
        }
        return new SQLiteDatabase(platform);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
