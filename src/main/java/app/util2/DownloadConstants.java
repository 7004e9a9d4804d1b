package app.util2;

/** Keys of the download records (download-queue JSON and the download table's maps) and the book-detail file name. */
public class DownloadConstants {

    // keys DownloadService reads from the download rows (loadDownloads): the link is the ISBN, and the ids fill the model
    // fields that NotificationModel(Book) fills from them; the rows hold no total size
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_BOOK_NAME = "bookTitle";
    public static final String KEY_DOWNLOAD_ID = "downloadId";
    public static final String KEY_DOWNLOAD_URL = "isbn";
    public static final String KEY_DOWNLOADED_SIZE = "saveSyncDownloadId";
    public static final String KEY_LAST_UPDATED = "bookDetailDownloadId";
    public static final String KEY_TOTAL_SIZE = "totalSize";

    // keys of a download row's map (BookDatabaseHelper, DownloadManagerProxy)
    public static final String bookIdKey = "bookId";
    public static final String downloadIdKey = "downloadId";
    public static final String bookDetailDownloadIdKey = "bookDetailDownloadId";
    public static final String searchDownloadIdKey = "searchDownloadId";
    public static final String saveSyncDownloadIdKey = "saveSyncDownloadId";
    public static final String isbnKey = "isbn";
    public static final String bookTitleKey = "bookTitle";
    public static final String bookCoverKey = "cover";

    /** File name of a book's detail JSON in its book-id folder. */
    public static final String bookDetailJsonFileName = "BookDetail.json";
}
