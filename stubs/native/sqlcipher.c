/*
 * Stand-in for SQLCipher's native library (libsqlcipher.so), which the app loads with
 * System.loadLibrary("sqlcipher") before it opens its database. The SQLCipher stand-in in
 * stubs/java hands every call on to Android's own SQLite, so there is nothing in here: the build
 * compiles this file into target/native so that the load succeeds on the JVM.
 */
