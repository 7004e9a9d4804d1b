package net.zetetic.database.sqlcipher;

/*
 * Stand-in for SQLCipher for Android's SQLiteDatabaseHook (net.zetetic:sqlcipher-android). The
 * served AAR needs its native library, which cannot load on the JVM, so this package replaces it
 * with plain android.database.sqlite underneath. The hook is called once when a database is
 * opened: preKey, then postKey (no key is applied in between; see SQLiteDatabase).
 */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
