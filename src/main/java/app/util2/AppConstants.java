package app.util2;

import java.nio.charset.StandardCharsets;

/** App-wide constants: JSON and intent keys, file extensions, fixed URLs and the key bytes for encrypted book keys. */
public class AppConstants {

    /** How a request to the service is sent: on the main (login) connection or as the signed-in user. */
    public enum URLConnectionType {
        MAIN_CONNECTION,
        USER_CONNECTION
    }

    /**
     * XOR key for the base64 encryption keys the service sends (AppUtils.decodeBase64Xor). The stub
     * server encodes each book's password with the same bytes.
     */
    public static final byte[] rawKeyBytes = "tordenex.reader.key.v1".getBytes(StandardCharsets.US_ASCII);
    /** XOR key for the keys of encrypted enrichment (widget) archives; the same key as the books'. */
    public static final byte[] ENCRYPTION_SECRET = rawKeyBytes;

    /**
     * JSON key of a book's last-read location object. Assigned at start from R.string.lastReadLocation
     * (OpenPageApplication); this is its value until then.
     */
    public static String lastReadLocationKey = "lastReadLocation";

    // HTTP header
    public static final String REFERER = "Referer";
    public static final String refererKey = REFERER;

    // file extensions and suffixes
    public static final String pngExtension = ".png";
    public static final String mp4Extension = ".mp4";
    public static final String dbExtension = ".db";
    /** Suffix of a dual-layout book's fixed-layout search database (replaces ".epub" in the download URL). */
    public static final String fxlDbSuffix = "_fxl.db";
    /** Extension of an uploaded voice-note recording (annotationId + extension). */
    public static final String FILE_EXTENSION = mp4Extension;

    // widget types: an inline widget opens in WebviewActivity with its initData
    public static final String inlineWidgetType = "inline";
    public static final String INIT_DATA_TYPE = inlineWidgetType;

    /** Version the reader's JavaScript API must ask for to get a positive reply. */
    public static final String appVersion = "1.0";

    // JSON keys
    public static final String anchorKey = "anchorId";
    public static final String bookIsbnKey = "bookIsbn";
    public static final String bookKey = "bookKey";
    public static final String configKey = "config";
    public static final String courseCodeKey = "courseCode";
    public static final String drmMobileEnabledKey = "drmMobileEnabled";
    public static final String groupIdKey = "groupId";
    public static final String isLinkFromMergeMenuKey = "isLinkFromMergeMenu";
    public static final String isLinkKey = "isLink";
    public static final String isPageLinkKey = "isPageLink";
    public static final String isWeblinkKey = "isWeblink";
    public static final String jumpToAnnotationKey = "jumpToAnnotation";
    public static final String maxActiveBorrowsKey = "maxActiveBorrows";
    public static final String pagesKey = "pages";
    public static final String positionKey = "position";
    public static final String successKey = "success";
    public static final String supportLevelKey = "supportLevel";

    // intent and bundle keys
    public static final String feedsModelKey = "feedsModel";
    public static final String roleIdKey = "roleId";

    // bookshelf display modes
    public static final String gridViewMode = "grid";
    public static final String listViewMode = "list";

    // numbers
    /** Read status 1 (the book has been opened). */
    public static final int readStatusOpened = 1;
    /** Book limit used when the service reports no limit (-1). */
    public static final int defaultBookLimit = 5;

    // fixed external pages
    public static final String googleUrl = "https://www.google.com";
    public static final String wikipediaUrl = "https://en.wikipedia.org";
    public static final String supportUrl = "https://support.prod.example";
}
