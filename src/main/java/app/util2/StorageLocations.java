package app.util2;

import android.content.Context;

import java.io.File;

/** Where the app keeps its files: one storage root under the app's files dir, a folder per book id and per ISBN. */
public class StorageLocations {

    private static StorageLocations instance;

    /** Shared by every instance, so a StorageLocations made with new sees the root set by initialize. */
    private static String storageRoot;

    public static synchronized StorageLocations getInstance() {
        if (instance == null) {
            instance = new StorageLocations();
        }
        return instance;
    }

    /** Sets the storage root to the "storage" folder of the app's files dir, creating it (the media proxy serves paths containing "/storage"). */
    public void initialize(Context context) {
        File root = new File(context.getApplicationContext().getFilesDir(), "storage");
        root.mkdirs();
        storageRoot = root.getAbsolutePath();
    }

    /** The storage root, or null before initialize. */
    public String getStorageRoot() {
        return storageRoot;
    }

    /** The folder of a book id: cover, book-detail JSON, recordings/ and files/. */
    public String getFolderPath(String bookId) {
        return storageRoot + File.separator + bookId;
    }

    /** The folder of an ISBN: the book archive, its search databases and downloaded assets. */
    public String getFilePath(String isbn) {
        return storageRoot + File.separator + isbn;
    }

    /** The cover image of a book id. */
    public String getCoverImagePath(String bookId) {
        return getFolderPath(bookId) + File.separator + bookId + AppConstants.pngExtension;
    }

    /** The book-detail JSON of a book id. */
    public String getBookDetailJsonPath(String bookId) {
        return getFolderPath(bookId) + File.separator + DownloadConstants.bookDetailJsonFileName;
    }

    /** The signed-in user's picture. */
    public String getUserImagePath() {
        return storageRoot + File.separator + "user" + AppConstants.pngExtension;
    }

    /** The book archive of an ISBN. */
    public String getVideoPath(String isbn) {
        return getFilePath(isbn) + File.separator + isbn + ".epub";
    }

    /** Where the book archive is downloaded before it replaces getVideoPath. */
    public String getTempVideoPath(String isbn) {
        return getFilePath(isbn) + File.separator + isbn + ".epub.tmp";
    }

    /** The search database of an ISBN. */
    public String getDatabasePath(String isbn) {
        return getFilePath(isbn) + File.separator + isbn + AppConstants.dbExtension;
    }

    /** Where the search database is downloaded before it replaces getDatabasePath. */
    public String getTempDatabasePath(String isbn) {
        return getDatabasePath(isbn) + ".tmp";
    }

    /** The fixed-layout search database of a dual-layout book. */
    public String getFxlDatabasePath(String isbn) {
        return getFilePath(isbn) + File.separator + isbn + AppConstants.fxlDbSuffix;
    }

    /** Where the fixed-layout search database is downloaded before it replaces getFxlDatabasePath. */
    public String getTempFxlDatabasePath(String isbn) {
        return getFxlDatabasePath(isbn) + ".tmp";
    }
}
