package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;

/*
 * Stand-in for SQLCipher for Android's SQLiteOpenHelper (net.zetetic:sqlcipher-android 4.x). The
 * served AAR's native library cannot load on the JVM, so this helper hands on to Android's own
 * android.database.sqlite.SQLiteOpenHelper: it opens or creates the file at the given name
 * (relative to the context's database folder, or an absolute path) and calls onCreate/onUpgrade
 * by the file's user_version exactly as Android's helper does (a downgrade throws). The password
 * is accepted and NOT used: the file is plain, unencrypted SQLite. The hook, if any, is given a
 * connection each time the file is opened (preKey, then postKey). The cursor factory and error
 * handler parameters take the android.database types (callers pass null).
 */
public abstract class SQLiteOpenHelper {
    private final PlatformHelper platformHelper;
    private final SQLiteDatabaseHook databaseHook;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version, int minimumSupportedVersion,
            DatabaseErrorHandler errorHandler, SQLiteDatabaseHook databaseHook, boolean enableWriteAheadLogging) {
        this.databaseHook = databaseHook;
        this.platformHelper = new PlatformHelper(context, name, factory, version, minimumSupportedVersion,
                errorHandler);
        platformHelper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return wrap(platformHelper.getWritableDatabase());
        }
    }

    public SQLiteDatabase getReadableDatabase() {
        synchronized (this) {
            return wrap(platformHelper.getReadableDatabase());
        }
    }

    public synchronized void close() {
        platformHelper.close();
        wrapped = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** One wrapper per open platform database, so onCreate/onUpgrade and callers share it. */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase platform) {
        if (wrapped == null || wrapped.platform() != platform) {
            wrapped = new SQLiteDatabase(platform);
        }
        return wrapped;
    }

    private final class PlatformHelper extends android.database.sqlite.SQLiteOpenHelper {
        PlatformHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                int version, int minimumSupportedVersion, DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, minimumSupportedVersion, errorHandler);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            if (databaseHook != null) {
                SQLiteConnection connection = new SQLiteConnection(db);
                databaseHook.preKey(connection);
                databaseHook.postKey(connection);
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
