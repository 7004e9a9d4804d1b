package app.util2;

/** Keys of the download records (download-queue JSON and the download table's maps) and the book-detail file name. */
public class DownloadConstants {

    // keys of a download row's map (BookDatabaseHelper, DownloadManagerProxy)
    public static final String bookIdKey = "bookId";
    public static final String downloadIdKey = "downloadId";
    public static final String bookDetailDownloadIdKey = "bookDetailDownloadId";
    public static final String searchDownloadIdKey = "searchDownloadId";
    public static final String saveSyncDownloadIdKey = "saveSyncDownloadId";
    public static final String isbnKey = "isbn";
    public static final String bookTitleKey = "bookTitle";
    public static final String bookCoverKey = "cover";

    // the same row keys, by the model fields DownloadService fills from them: the link is the ISBN, and the ids fill the
    // fields that NotificationModel(Book) fills from them; the rows hold no total size
    public static final String KEY_BOOK_ID = bookIdKey;
    public static final String KEY_BOOK_NAME = bookTitleKey;
    public static final String KEY_DOWNLOAD_ID = downloadIdKey;
    public static final String KEY_DOWNLOAD_URL = isbnKey;
    public static final String KEY_DOWNLOADED_SIZE = saveSyncDownloadIdKey;
    public static final String KEY_LAST_UPDATED = bookDetailDownloadIdKey;
    public static final String KEY_TOTAL_SIZE = "totalSize";

    /** File name of a book's detail JSON in its book-id folder. */
    public static final String bookDetailJsonFileName = "BookDetail.json";
}
