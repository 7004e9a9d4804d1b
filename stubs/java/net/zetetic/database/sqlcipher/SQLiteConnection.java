package net.zetetic.database.sqlcipher;

import android.database.SQLException;
import android.os.CancellationSignal;
import android.util.Log;

import java.util.Locale;

/*
 * Stand-in for SQLCipher for Android's SQLiteConnection (net.zetetic:sqlcipher-android), as handed
 * to a SQLiteDatabaseHook. The served AAR's native library cannot load on the JVM, so statements
 * run on the android.database.sqlite.SQLiteDatabase underneath. There is no encryption: a PRAGMA
 * that plain SQLite does not know (key, cipher_migrate, ...) is a no-op there, and a PRAGMA that
 * fails is logged and ignored; any other failing statement throws as usual.
 */
public final class SQLiteConnection {
    private static final String TAG = "SQLiteConnection";

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Runs one statement that returns no rows, binding bindArgs when given. */
    public void execute(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }
        try {
            if (bindArgs == null || bindArgs.length == 0) {
                database.execSQL(sql);
            } else {
                database.execSQL(sql, bindArgs);
            }
        } catch (SQLException e) {
            if (!sql.trim().toUpperCase(Locale.ROOT).startsWith("PRAGMA")) {
                throw e;
            }
            Log.d(TAG, "ignored on plain SQLite: " + sql, e);
        }
    }
}
