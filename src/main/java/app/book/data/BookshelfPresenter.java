/*
 * Keeps the user's bookshelf as an in-memory list of Book objects and keeps that list in step with
 * a local book database and a bookshelf web service. Database results come back through update(),
 * which turns DataEvent names into books, memberships, shelves and notifications. Server responses
 * come back through background tasks whose onPostExecute merges books, memberships and annotation
 * changes into the list and the database. Shelves (portal, library, organization, eReader 1.0) are
 * rebuilt from memberships by matching each book's subscription type, and can then be narrowed by
 * search text. initialize() must run before any database or download call, and many methods act on
 * currentBook, which selectBook or setCurrentBook must set first.
 */
package app.book.data;

import android.util.Log;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.tordenex.download.proxy.DownloadManagerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.annotation2.Annotation;
import app.core.BasePresenter;
import app.book.Book;
import app.book.Subscription;
import app.book.UserEntitlement;
import app.book.reader.AppUtils;
import app.book.reader.EncryptedBookLoader;
import app.book.reader.ImageCache;
import app.book.reader.MediaDownloader;
import config.ServerConfig;
import data.DataManager;
import app.events.Facade;
import app.navigation.TracedTask;
import app.core.ServiceLocator;
import app.storage.AppConfig;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import app.webservice.WebServiceClient;
import events.DataEvent;

/**
 * The presenter observes three kinds of source: the book database, the media downloader and every
 * Book it creates. All of them report to update(), which dispatches on DataEvent.name.
 */
@Instrumented
public class BookshelfPresenter extends BasePresenter implements Observer{

    /**
     * Master list of every loaded book, eReader 1.0 books included. Shelf lists are built from it,
     * and findBookById searches it by id, ignoring case.
     */
    private ArrayList<Book> books = new ArrayList<Book>();
    /**
     * Assigned in initialize(). It stays null until then, so any database call before initialize()
     * fails.
     */
    private BookDatabaseHelper dataStore;
    /**
     * Cover image downloader. Its completion events come back to update() under the event name
     * passed to downloadAsync.
     */
    private MediaDownloader eventSource;
    /**
     * The book being read, set by selectBook or setCurrentBook. removeBook sets it back to null
     * when that book is removed.
     */
    private Book currentBook;
    /**
     * Set by selectBook to true when the same id is selected again. loadBookDetail reads it when
     * it decides whether to reopen the page reader for a book whose parts are already loaded.
     */
    boolean isCurrentBookOpen;
    /**
     * Set to true on BOOKDETAIL_NO_DATA. It is sent in the next BOOKDETAIL_FETCHED payload and
     * then set back to false.
     */
    private Boolean fetchedFromServer = false;
    private JSONObject plan = null;
    /**
     * Stays null until the first membership is added or loaded. rebuildShelves returns early while
     * it is null, and refreshSubscriptionStatus skips memberships.
     */
    private ArrayList<UserEntitlement> memberships = null;
    /**
     * Each shelf list stays null until rebuildShelves meets a membership of that type.
     * bookshelfState, sorting and filtering all accept null shelves.
     */
    private ArrayList<Book> portalBooks = null;

    private ArrayList<Book> libraryBooks = null;
    private ArrayList<Book> organizationBooks = null;
    private ArrayList<Book> eReaderBooks = null;
    /**
     * Written by the sort methods before each shelf is sorted, so that the comparator in
     * sortShelvesByTime reads the subscription type of the shelf being sorted.
     */
    private String shelfName;
    private UserInfo user = null;
    /**
     * An empty string means no filter, and refreshFilteredShelves then returns at once.
     */
    private String searchText = "";
    /**
     * Set when setSearchTextAndReset clears the search. It makes the next bookshelf response
     * rebuild the shelves even when that response has no books, and it is cleared there.
     */
    private Boolean forceRefresh = false;
    /**
     * When true, applyMemberships creates default portal, library and eReader memberships. When
     * false, it creates a single organization membership if the server sends none.
     */
    private Boolean showDefaultShelves = true;
    /**
     * Index of the last entry in libraryBooks. That count includes the placeholder book "0".
     */
    private int lastBookIndex = 0;
    private boolean isOffline = false;
    /**
     * When true, books whose subscription is expired are removed from the shelf, both in
     * refreshSubscriptionStatus and in checkExpiry.
     */
    private boolean isExpiryEnabled=false;
    /**
     * Book ids of the shared plan. findBooksByProduct keeps only these ids, and only while both
     * isFilterByList and isFilterEnabled are set.
     */
    private ArrayList<String> listOfBooks=new ArrayList<String>();
    private boolean isFilterByList=false;
    private boolean isFilterEnabled=false;
    private String planId = "";
    private String subjectName = "";
    /**
     * When true, books of type eReader 1.0 are handled as a separate set that each bookshelf
     * response replaces in full.
     */
    private Boolean isEReaderSupported=false;
    /**
     * Set by setProductFilter. matchesProduct reads it when default shelves are on, so it must be
     * set before memberships are applied in that mode.
     */
    private String[] productNames;
    private boolean isFetchingBookDetail=false;
    /**
     * Chooses how applyBookDelta treats annotations on updated spines. Sync on removes highlights
     * and resets ranges; sync off deletes the annotations.
     */
    private boolean isSyncEnabled=true;
    private ArrayList<JSONObject> bookJsonList;
    /**
     * One dirty flag shared by all bookmark code. It is saved next to the bookmarks of whichever
     * book is saved, so the last writer wins.
     */
    private Boolean isBookmarksDirty=false;
    /**
     * Opened by loadBookDetail. loadTocData, loadEnrichments, loadQuizzes and loadPageNumbers read
     * from it and need it open.
     */
    private EncryptedBookLoader pageReader;
    private StorageLocations storagePaths = null;
    /**
     * The service locator instance. It is used both to send error and status events and to look up
     * models such as DOWNLOAD_PROXY and USER_PROXY.
     */
    private Facade errorHandler;
    public BookshelfPresenter(String name) {
        // The name goes to the base presenter. The database and downloader are not bound here;
        // initialize() binds them.
        super(name);
        storagePaths = StorageLocations.getInstance();
        bookJsonList=new ArrayList<JSONObject>();
        errorHandler =  ServiceLocator.getInstance();
    }

    /**
     * Makes the book read as not downloaded. Download and search status are zeroed both on the
     * Book and in the database, and the loaded TOC, index, enrichment and glossary lists are
     * emptied so the next open reloads them from the new file.
     */
    private void resetBookState(Book book) {
        String id = book.getBookId();
        book.setPageDirection(0);
        book.setSortIndex(0);
        book.setDownloadStatus(0);
        dataStore.updateDownloadStatus(0, id);
        book.setSearchDbStatus(0);
        dataStore.updateSearchDownloadStatus(0, id);
        book.getTocItems().clear();
        book.getTocIndex().clear();
        book.getEnrichments().clear();
        book.getGlossaryTerms().clear();
    }

    // Returns the first differing version part (1 major, 2 medium, 3 minor) or -1 when no update is required.
    private int compareVersions(String legacyVersion, String serverVersion, int updateType) {
        // Versions are dot-separated with at least three parts, compared part by part as strings.
        // Example: "1.2.3" against "1.2.4" with updateType 0 passes the first two checks and
        // returns 3. An empty server version returns -1 before any part is compared.
        String[] splits = legacyVersion.split("\\.");
        String[] splits2 = serverVersion.split("\\.");

        if (serverVersion.length() <= 0) {
            return -1;
        }

        // A forced updateType only sets a floor on the result. Type 1 always gives 1, while type 2
        // still gives 1 when the major parts differ.
        if (updateType == 1 || !splits[0].equals(splits2[0])) {
            return 1;
        } else if (updateType == 2 || !splits[1].equals(splits2[1])) {
            return 2;
        } else if (!splits[2].equals(splits2[2])) {
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Rewrites a book's stored bookmarks without those whose spineId is listed in deletedSpines,
     * and returns whether any were dropped. The dirty flag starts from the stored isDirty and
     * turns true if any kept bookmark is dirty or deleted.
     */
    private boolean pruneBookmarks(JSONArray deletedSpines, String id) {
        JSONObject bookmarksData = dataStore.getBookmarks(id);

        JSONArray legacyBookMarksJson = null;
        boolean isRemoved = false;
        boolean isResetBookmarks = false;
        try {
            isResetBookmarks = bookmarksData.has("isDirty") ? bookmarksData.getBoolean("isDirty") : false;
            if (bookmarksData.has("bookmarksData"))
                legacyBookMarksJson = bookmarksData.getJSONArray("bookmarksData");
            else
                legacyBookMarksJson = new JSONArray();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            JSONArray jsonArray = new JSONArray();
            isRemoved = false;
            for (int i = 0; i < legacyBookMarksJson.length(); i++) {
                JSONObject json = legacyBookMarksJson.getJSONObject(i);
                String spineId = json.getString("spineId");
                Boolean shouldRemove = Boolean.valueOf(false);
                for (int j = 0; j < deletedSpines.length(); j++) {
                    // Each deletedSpines entry is compared as an object with the spineId string,
                    // so it matches only when the entry is a string equal to it.
                    if (spineId.equals(deletedSpines.get(j))) {
                        shouldRemove = true;
                        isRemoved = true;
                        break;
                    }
                }
                if (!shouldRemove) {
                    jsonArray.put(json);
                    if (json.getBoolean("isDirty") || json.getBoolean("isDeleted"))
                        isResetBookmarks = true;
                }
            }
            // The shared dirty flag is overwritten with this book's result before saving, so the
            // saved flag and later isBookmarksDirty() reads agree.
            setBookmarksDirty(isResetBookmarks);
            dataStore.saveBookmarks(jsonArray, id, isBookmarksDirty());

        } catch (Exception e) {
            e.printStackTrace();
        }
     return isRemoved;
    }

    private void deleteBookFile(String id) {
        // Deletes the stored cover image for the id, so the next cover load fetches the new one.
        // The result of delete() is ignored, and a missing file is not an error.
        String bookFilePath = StorageLocations.getInstance().getCoverImagePath(id);
        File file = new File(bookFilePath);
        file.delete();
    }

    private void handleDownloadResponse(String response, final String id) {
        // Handles the server's update answer for a book. An error key or a parse failure keeps the
        // current version as oldVersion. Otherwise the changed and deleted spine lists go to the
        // database and the Book, and an update download is started.
        final Book book = findBookById(id);
        // An empty or null response returns before any download status is reported.
        if (response == null || response.equals(""))
            return;
        boolean isSuccess = false;
        JSONObject downloadResponseJson;
        try {
            downloadResponseJson = new JSONObject(response);
            if (downloadResponseJson.has("error")) {
                applyOldVersion(book);
            } else {
                JSONArray changedSpines = null;
                JSONArray deletedSpines = null;
                if (downloadResponseJson.has("changedSpines"))
                    changedSpines = downloadResponseJson.getJSONArray("changedSpines");
                if (downloadResponseJson.has("deletedSpines"))
                    deletedSpines = downloadResponseJson.getJSONArray("deletedSpines");
                // Success is reported whenever the response parsed without an error key, even if
                // startBookUpdate then declines and the old version is kept.
                isSuccess = true;
                dataStore.applyLibraryLayout(id, changedSpines, deletedSpines);
                book.setChangedSpines(changedSpines);
                book.setDeletedSpines(deletedSpines);
                // The download proxy is looked up from the service locator each time it is needed;
                // none is kept in a field.
                DownloadManagerProxy dms = (DownloadManagerProxy) errorHandler.getModelStrict("DOWNLOAD_PROXY");
                boolean isDownlodReady = dms.startBookUpdate(book);
                if (!isDownlodReady)
                    applyOldVersion(book);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            applyOldVersion(book);
        }

        notifyDownloadStatus(id, isSuccess);
    }

    private void clearSpineChanges(Book book) {
        // Runs at the end of a sync, after the spine delta has been applied, so the same changed
        // and deleted spines are not applied again on the next sync.
        String id = book.getBookId();
        dataStore.applyLibraryLayout(id, null, null);
        book.setChangedSpines(null);
        book.setDeletedSpines(null);
    }

    private void populateBookDetail(DataEvent event) {
        // The event data is the detail JSON. currentBook must be set, since the detail is parsed
        // straight into it.
        JSONObject bookJson = (JSONObject) event.data;
        currentBook.fromJson(bookJson, isOffline);
    }

    private ArrayList<Book> toBookList(ArrayList<JSONObject> bookJsons) {
        // Builds a fresh Book for each database row and makes the presenter observe it. Rows with
        // no subscriptions get the default organization subscription written into their JSON, so
        // they land on the organization shelf.
        ArrayList<Book> books = new ArrayList<Book>();
        for (int i = 0; i < bookJsons.size(); i++) {
            JSONObject bookJson = bookJsons.get(i);
            Book book = new Book();
            if (!bookJson.has("subscriptions")) {
                try {
                    bookJson.put("subscriptions", createDefaultSubscriptions());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            book.fromJson(bookJson, isOffline);
            books.add(book);
            book.addObserver(this);
        }
        return books;
    }

    private void resetAudioDownload(JSONObject json) {
        // When the server's audioId differs from the stored one, the item's download status is set
        // to 0 and saved, so the audio is fetched again. Matching ids leave the stored row as it
        // is.
        try {
            String id = json.getString("id");
            String currentAudioId = json.getString("audioId");
            String dbAudioId = getAudioId(id);
            if (!currentAudioId.equals(dbAudioId)) {
                json.put("downloadStatus", 0);
                dataStore.saveAnnotationDownload(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleBookJson(String json, final String id) {
        // Applies a server annotation that is stored locally and not dirty. Voice items may reset
        // their audio download, file items re-register their files, and then the annotation row is
        // updated from the server copy.
        JSONObject downloadedJson = null;
        Boolean isAudio = false;
        try {
            downloadedJson = new JSONObject(json);
            String type = "";
            if (downloadedJson.has("type"))
                type = downloadedJson.getString("type");
            if (type.equals("voice")) {
                resetAudioDownload(downloadedJson);
            }
            if (type.equals("file")) {
                insertBookFiles(JSONObjectInstrumentation.toString(downloadedJson), id);
                // insertBookFiles has already worked on its own string copy of the JSON, so this
                // downloadStatus only affects the annotation row saved below.
                downloadedJson.put("downloadStatus", 0);
            }
            dataStore.updateAnnotation(downloadedJson, isAudio, isAudio);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void insertBook(JSONObject bookJson) {
        // Adds a book that is new to this device. Its current version is recorded as oldVersion
        // and its urls are normalized before it is saved with "insert". The new Book is then
        // appended to books and observed.
        if (bookJson != null) {
            try {
                String oldVersion = bookJson.getString("version");
                bookJson.put("oldVersion", oldVersion);
                normalizeUrls(bookJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dataStore.saveBook(bookJson, "insert", null);
        Book updatedBook = new Book();
        updatedBook.fromJson(bookJson, isOffline);
        books.add(updatedBook);
        updatedBook.addObserver(this);
    }


    private void applyBookDelta(Book book, JSONObject bookJson) {
        // Runs before server annotations are merged, and removes local data tied to spines the
        // update changed or deleted. Example: deleted [s1] and changed [s2] give [s1, s2];
        // bookmarks on both are pruned.
        String id = book.getBookId();
        JSONArray deletedSpines = book.getDeletedSpines();
        JSONArray changedSpines = book.getChangedSpines();
        JSONArray bookAnnotations = null;
        try {
            bookAnnotations = mergeJsonArrays(deletedSpines, changedSpines);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (bookAnnotations != null && bookAnnotations.length() > 0) {
            pruneBookmarks(bookAnnotations, id);
            // With sync on, highlights are deleted and session ranges reset. Deleted spines are
            // reset with no content, changed spines against the new bookJson. With sync off, the
            // affected annotations are deleted outright.
            if (isSyncEnabled) {
                dataStore.deleteHighlights(bookAnnotations, id);
                if (deletedSpines != null && deletedSpines.length() > 0) {
                    dataStore.resetSessionAnnotationRanges(deletedSpines, id, null);
                }
                if (changedSpines != null && changedSpines.length() > 0) {
                    dataStore.resetSessionAnnotationRanges(changedSpines, id, bookJson);
                }
            } else {
                if (bookAnnotations.length() > 0) {
                    dataStore.deleteBookAnnotations(bookAnnotations, id);
                }
            }
        }
    }

    private boolean hasLocalBookFile() {
        // Tells refreshBookshelf whether currentBook's detail JSON is already on disk. currentBook
        // must be set.
        String bookFileLocation = storagePaths.getBookDetailJsonPath(currentBook.getBookId());
        File bookFile = new File(bookFileLocation);
        if (bookFile.exists()) {
            return true;
        }else{
            return false;
        }
    }


    private void syncAnnotations(JSONArray annotations, final String bookId) {
        // Merges server annotations inside one database transaction. isDirty returns null for an
        // annotation not stored yet; that annotation is inserted with downloadStatus 0. A stored
        // clean one is overwritten from the server, and a dirty one keeps its local content and
        // gets only its range updated.
        dataStore.openDatabase();//transaction
        for (Integer i = 0; i < annotations.length(); i++) {
            try {
                JSONObject annotation = annotations.getJSONObject(i);
                String id = annotation.getString("id");
                
                Boolean isAnnotationDirty = isDirty(id);
                if(isAnnotationDirty == null){//new
                    annotation.put("downloadStatus", 0);
                    insertNewBookItem(annotation,bookId);
                }else if(!isAnnotationDirty){//not dirty
                    handleBookJson(JSONObjectInstrumentation.toString(annotation),bookId);
                }else{//dirty
                    dataStore.updateAnnotationRange(id, annotation);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each entry's JSONException is caught inside the loop, so the transaction is finished and
        // the database closed even when some entries fail to parse.
        dataStore.finishTransaction();//transaction
        dataStore.closeDatabase();//transaction
    }


    private boolean containsId(String lookForId, JSONArray json) {
        // Linear search by the "id" key. Entries that are not objects or have no id are logged and
        // skipped, not treated as a match.
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject spine = json.getJSONObject(i);
                String id = spine.getString("id");
                if (id.equals(lookForId))
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void notifyDownloadStatus(String id, boolean isSuccess) {
        // The database status is updated first; on failure that step deletes the book's content.
        // The download proxy is told afterwards.
        DownloadManagerProxy dms = (DownloadManagerProxy) errorHandler.getModelStrict("DOWNLOAD_PROXY");
        markBookDownloaded(id, isSuccess);
        dms.updateDownloadStatus(id, isSuccess);
    }


    private boolean matchesProduct(String product) {
        // Substring match: a configured name such as "portal-plus" matches the product "portal".
        // productNames must have been set through setProductFilter.
        for (int i = 0; i < productNames.length; i++) {
            if ((productNames[i]).contains(product)) {
                return true;
            }
        }
        return false;
    }

    private void updateBook(JSONObject bookJson) {
        // Applies a server entry for a book already on the shelf. compareVersions sets the
        // updateRequiredOnType stored with the book. Example: stored "1.0.0", server "1.1.0", type
        // 0 gives 2. Any required update drops the cover file and its cached bitmap so the new
        // cover url is fetched.
        String id = "";
        Book book = null;
        try {
            id = bookJson.getString("id");
            book = findBookById(id);
            String oldVersion = book.getVersion();
            String newVersion = bookJson.getString("version");
            int updateRequiredType = book.getUpdateRequiredType();
            int result = compareVersions(oldVersion, newVersion, updateRequiredType);
            bookJson.put("updateRequiredOnType", result);
            if (result != -1) {
                deleteBookFile(id);
                String cover = bookJson.getString("cover");
                book.setCoverUrl(cover);
                ImageCache.bitmapCache.remove(ImageCache.buildCacheKey(StorageLocations.getInstance().getCoverImagePath(id)));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // oldVersion is taken back from the database instead of the new version. The stored old
        // version therefore survives this save, and a pending content update stays pending until
        // applyOldVersion runs.
        String oldVersion = dataStore.getOldVersion(id);
        try {
            normalizeUrls(bookJson);
            bookJson.put("oldVersion", oldVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.saveBook(bookJson, "update", book);
        book.fromJson(bookJson, isOffline);
    }

    public void setFilterEnabled(boolean isFilterEnabled){
        this.isFilterEnabled=isFilterEnabled;
    }

    private void loadCurrentBookDetails() {
        // Reads currentBook's detail file off the main thread, trying decryption first and falling
        // back to plain text. On the main thread, parsed JSON is normalized and saved as details
        // and assessment data. Without JSON, the book is marked opened and its detail is requested
        // from the database.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, Void>() {
            private JSONObject json = null;
            @Override
            protected Void doInBackground(Void... params) {
                final String metaDataPath = storagePaths.getBookDetailJsonPath(currentBook.getBookId());
                try {
                    String bookmetaData = AppUtils.getInstance().decryptFile(metaDataPath);
                    json = new JSONObject(bookmetaData);
                } catch (Exception e) {
                    String bookmetaData = AppUtils.getInstance().readFileText(metaDataPath);
                    try {
                        json = new JSONObject(bookmetaData);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (json != null) {
                    // Observing starts before the saves, so any events the database posts for them
                    // reach update().
                    dataStore.addObserver(BookshelfPresenter.this);
                    normalizeUrls(json);
                    dataStore.saveBookDetails(json, currentBook.getBookId());
                    dataStore.saveAssessment2(json, currentBook.getBookId());
                    try {
                        if (json.has("chaptersAssessmentMapping")) {
                            final JSONArray chaptersAssessmentMapping = json.getJSONArray("chaptersAssessmentMapping");
                            currentBook.setChaptersAssessmentMapping(chaptersAssessmentMapping);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {//when book detail json is not available locally
                    // Reached when the local detail file is missing or unparsable. Outside the
                    // isReady path, the detail status for Settings2.currentBookId is reset first.
                    if(Settings2.isReady){
                        setBookReadStatus(AppConstants.readStatusOpened);
                        fetchBookDetail();
                    }else{
                        setBookDetailStatus(Settings2.currentBookId, 1, 1);
                        setBookReadStatus(AppConstants.readStatusOpened);

                        fetchBookDetail();
                    }
                }
                super.onPostExecute(result);
            }
        }, new Void[0]);
    }

    private void loadEnrichments(Book book) {
        // Fills the enrichment list once, in this order. First it reuses a list already loaded by
        // another book with the same isbn. Next it uses the database copy, reapplying appearances
        // from the file first when the book's appearance flag is set. Last it parses the
        // enrichments file from the open page reader and stores it.
        boolean isbnEncrypted = book.isEnrichmentSecured();
        if (book.getEnrichments().size() < 1) {
            ArrayList<ContentItem> chapters = findChaptersForBook(book.getIsbn());
            if (chapters != null) {
                book.setEnrichmentList(chapters);
            } else {
                JSONArray enrichmentJson = dataStore.getEnrichments(book.getIsbn());
                String enrichmentDataPath = resolveRelativePath("enrichments.json", book);
                if (enrichmentJson != null && enrichmentJson.length() > 0) {
                    if (book.isAppearanceUpdated()) {
                        applyAppearances(enrichmentDataPath);
                        dataStore.clearEnrichmentUpdateFlag(book.getBookId());
                        book.setAppearanceUpdated(false);
                        enrichmentJson = dataStore.getEnrichments(book.getIsbn());
                    }
                    book.parseEnrichments(enrichmentJson, book.getBookId(), isbnEncrypted);
                } else {
                    String enrichmentJsonString = pageReader.readText(enrichmentDataPath);
                    if (!enrichmentJsonString.equals("")) {
                        try {
                            enrichmentJson = new JSONArray(enrichmentJsonString);
                            dataStore.insertEnrichments(enrichmentJson, book.getIsbn(), book.getBookId(), isbnEncrypted);
                            book.parseEnrichments(enrichmentJson, book.getBookId(), isbnEncrypted);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }


    private void applyBookmarkList(String bookmarkList, String id, boolean isEncrypted) {
        // Adds each bookmark inside one transaction. isDirty true is passed so that addBookmark
        // skips its own save per item, and the single refreshBookmarks at the end saves the whole
        // list.
        JSONArray legacyBookmarks = null;
        try {
            legacyBookmarks = new JSONArray(bookmarkList);
            dataStore.openDatabase();
            for (Integer i = 0; i < legacyBookmarks.length(); i++) {
                JSONObject legacyBookmark = legacyBookmarks.getJSONObject(i);
                String legacyBookmarkStr;
                if (!(legacyBookmark instanceof JSONObject)) {
                    legacyBookmarkStr = legacyBookmark.toString();
                } else {
                    legacyBookmarkStr = JSONObjectInstrumentation.toString(legacyBookmark);
                }
                addBookmark(legacyBookmarkStr, Boolean.valueOf(true), id, isEncrypted);
            }
            dataStore.finishTransaction();
            dataStore.closeDatabase();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // For unencrypted lists, the dirty flag that the additions may have set is cleared before
        // the final save.
        if (!isEncrypted) {
            setBookmarksDirty(false);
        }

        refreshBookmarks(id);
    }

    private void applyBookshelfData(JSONObject response) {
        // Applies a full bookshelf answer. Memberships are applied first, then the whole book
        // array is handed to the database with the organization subscription as default. eReader
        // rows are cleared first when eReader is supported.
        JSONArray bookResponseJsons = response.optJSONArray("books");
        JSONArray userEntitlements = response.optJSONArray("membership");
        applyMemberships(userEntitlements);

        dataStore.addObserver(BookshelfPresenter.this);
        if (isEReaderSupported) {
            dataStore.clearOp1Library();
        }
        dataStore.saveBookshelf(bookResponseJsons, isEReaderSupported, createOrganizationSubscriptions());
    }

    private void loadQuizzes(Book book) {
        // Parses quizs.json into the glossary list, but only while that list is empty. The page
        // reader must be open.
        if (book.getGlossaryTerms().size() < 1) {
            String quizzesDataPath = resolveRelativePath("quizs.json", book);
            String quizzesJsonString = pageReader.readText(quizzesDataPath);
            if (!quizzesJsonString.equals("")) {
                book.parseGlossary(quizzesJsonString);
            }
        }
    }

    private void applyMemberships(JSONArray userEntitlements) {
        // With default shelves on, missing portal and library memberships are created only for
        // configured products, and a missing eReader 1.0 membership is created unconditionally.
        // Without default shelves, an empty or null server list yields one organization membership
        // and the method returns. Example: defaults off and a null list give organization only.
        if (showDefaultShelves) {
            if (findMembershipByType("portal") == null && matchesProduct("portal"))
                addDefaultMembership("portal", "-1", "active");
            if (findMembershipByType("library") == null && matchesProduct("library"))
                addDefaultMembership("library", "-1", "active");
            if (findMembershipByType("eReader 1.0") == null) {
                addDefaultMembership("eReader 1.0", "-1", "active");
            }

        } else if (userEntitlements == null || userEntitlements.length() <= 0) {
            addDefaultMembership("organization", "-1", "active");
            return;
        }
        if (userEntitlements == null) {
            return;
        }

        try {
            for (int i = 0; i < userEntitlements.length(); i++) {
                JSONObject userEntitlement = (JSONObject) userEntitlements.get(i);
                final String productName = (String) userEntitlement.get("type");
                final UserEntitlement userMembership = findMembershipByType(productName);
                // Each server entitlement is stamped with the user id and given
                // drmMobileEnabledKey true when absent. It then updates the membership of the same
                // type in place, or is inserted as a new one.
                userEntitlement.put("userId", user.getUserId());
                if (!userEntitlement.has(AppConstants.drmMobileEnabledKey)) {
                    userEntitlement.put(AppConstants.drmMobileEnabledKey, true);
                }
                if (userMembership != null) {
                    dataStore.saveMembership(userEntitlement, "update");
                    userMembership.fromJson(userEntitlement);
                } else {
                    dataStore.saveMembership(userEntitlement, "insert");
                    addMembership(userEntitlement);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyBookshelfResponse(String response) {
        // Merges an incremental bookshelf answer. When eReader is supported, eReader books are
        // collected and then replace the existing eReader set in one step. Other books are updated
        // when known and inserted when new. UPDATED_BOOKSHELF is sent at the end in every case.
        JSONArray bookResponseJsons = null;
        try {
            final JSONObject bookShelfResponse = new JSONObject(response);
            bookResponseJsons = bookShelfResponse.optJSONArray("books");
            JSONArray userEntitlements = bookShelfResponse.optJSONArray("membership");
            applyMembershipsSafely(userEntitlements);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONArray eReaderBooksJson = new JSONArray();
        // Stops the second rebuild below from running when the first one already did.
        boolean shouldRebuildShelves = true;
        if (bookResponseJsons != null) {
            boolean isNewBookDataFetched = false;
            for (int i = 0; i < bookResponseJsons.length(); i++) {
                try {
                    JSONObject bookJson = (JSONObject) bookResponseJsons.get(i);
                    String id = bookJson.getString("id");
                    String bookType = bookJson.optString("type");
                    if (isEReaderSupported && bookType.equals("eReader 1.0")) {
                        eReaderBooksJson.put(bookJson);
                    } else {
                        // For a known book with a version, assessment state is saved when present.
                        // bookStatus then triggers a full update; otherwise only pending invites
                        // and the last read location are applied. Every known book is checked for
                        // expiry, version or not.
                        Book existingBook = findBookById(id);
                        if (existingBook != null) {
                            if (bookJson.has("version")) {
                                if (bookJson.has("userState")) {
                                    final String bookISBN = existingBook.getBookId();
                                    dataStore.saveAssessment(bookJson, bookISBN);
                                }
                                if (bookJson.has("bookStatus")) {
                                    updateBook(bookJson);
                                } else {
                                    if (bookJson.has("pendingInvites")) {
                                        applyPendingInvites(existingBook, bookJson);
                                    }
                                    if (bookJson.has(AppConstants.lastReadLocationKey)) {
                                        final String timestamp = bookJson.getString(AppConstants.lastReadLocationKey);
                                        saveLastReadLocation(existingBook, timestamp);
                                    }
                                }
                            }
                            checkExpiry(bookJson);
                        } else {
                            isNewBookDataFetched = true;
                            insertBook(bookJson);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With list filtering on, a newly inserted book whose id is not yet in listOfBooks
            // would be left off every shelf, so the plan's book list is fetched again. The empty
            // argument makes the stored planId be used.
            if (isNewBookDataFetched && isFilterEnabled && isFilterByList) {
                fetchSharedPlan(new JSONObject());
            }
        }
        if (isEReaderSupported) {
            this.replaceEReaderBooks(eReaderBooksJson);
        }
        // A forced refresh rebuilds the shelves even when the answer has no books, and the force
        // flag is used up here.
        if ((bookResponseJsons != null && bookResponseJsons.length() > 0) || forceRefresh) {
            Log.d("reader", "bookshelflist updated::");
            forceRefresh = false;
            rebuildShelves();
            updateLastIndex();
            refreshFilteredShelves();
            shouldRebuildShelves = false;
        }
        // A default shelf that was never built is built now, unless the rebuild above has already
        // run.
        if ((portalBooks == null || libraryBooks == null) && showDefaultShelves) {
            if (shouldRebuildShelves) {
                rebuildShelves();
                updateLastIndex();
            }
        }
        sendNotification("UPDATED_BOOKSHELF", bookshelfState());
    }

    private void setMemberships(JSONArray userEntitlements) {
        // Replaces the whole membership list with the entries loaded from the database. Unlike
        // applyMemberships, nothing is written back.
        memberships = new ArrayList<UserEntitlement>();
        try {
            for (int i = 0; i < userEntitlements.length(); i++) {
                JSONObject userEntitlement = (JSONObject) userEntitlements.get(i);
                addMembership(userEntitlement);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    private void refreshSubscriptionStatus() {
        // Runs when the network check fails. Each subscription status is recomputed from its
        // expiry against now and saved; with expiry enabled, books with an expired subscription
        // are removed. Membership statuses are recomputed afterwards, and UPDATED_BOOKSHELF is
        // sent once at the end.
        final AppUtils appUtils = AppUtils.getInstance();
        for (int i = 0; i < books.size(); i++) {
            final Book book = books.get(i);
            final ArrayList<Subscription> bookSubscriptions = book.getSubscriptions();
            final String id = book.getBookId();
            for (int j = 0; j < bookSubscriptions.size(); j++) {
                final Subscription bookSubscription = bookSubscriptions.get(j);
                String oldStatus = bookSubscription.getStatus();
                if (isExpiryEnabled && oldStatus.equals("expired")) {
                    removeBook(id, false, true);
                    // removeBook takes the book out of books, which shifts the later books down
                    // one place. Stepping i back makes the loop visit the book that moved into
                    // this slot.
                    i--;
                    break;
                } else {
                    if (!oldStatus.equals("expired")) {
                        final String expiry = bookSubscription.getExpiry();
                        String newStatus;
                        if (expiry != null && !expiry.equals("")) {//check for valid expiry date
                            // An expiry that compareWithNow reports as "isLesser" marks the
                            // subscription expired. A null or empty expiry counts as active.
                            if (appUtils.compareWithNow(appUtils.toMillis(expiry)).equals("isLesser")) {
                                bookSubscription.setStatus("expired");
                            } else {
                                bookSubscription.setStatus("active");
                            }
                        } else {
                            bookSubscription.setStatus("active");
                        }
                        newStatus = bookSubscription.getStatus();
                        //update data store
                        final JSONArray subscriptions = book.getSubscriptionArray(false, false);
                        JSONObject subscriptionsJson = new JSONObject();
                        try {
                            subscriptionsJson.put("subscriptions", subscriptions);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dataStore.updateLibraryExtras(book.getBookId(), "subscriptions", subscriptionsJson);
                        if (isExpiryEnabled && newStatus.equals("expired")) {
                            removeBook(id, false, true);
                            i--;
                            break;
                        }
                    }
                }
            }
        }

        if (memberships == null)
            return;

        for (int j = 0; j < memberships.size(); j++) {
            final UserEntitlement userEntitlement = memberships.get(j);

            final String oldStatus = userEntitlement.getStatus();
            final String expiry = userEntitlement.getExpiry();
            // Already expired memberships are not revived. An expiry of "-1", the value every
            // default membership gets, is never recomputed.
            if (!oldStatus.equals("expired") && !expiry.equals("-1")) {
                if (appUtils.compareWithNow(appUtils.toMillis(expiry)).equals("isLesser")) {
                    userEntitlement.setStatus("expired");
                } else {
                    userEntitlement.setStatus("active");
                }
                dataStore.saveMembership(userEntitlement.toJson(), "update");
            }
        }

        sendNotification("UPDATED_BOOKSHELF", bookshelfState());
    }

    private void addMembership(JSONObject userMembership) {
        // Creates the list on first use. A userId already present in the JSON is kept; otherwise
        // the current user's id is added.
        if (memberships == null)
            memberships = new ArrayList<UserEntitlement>();
        if (!userMembership.has("userId")) {
            try {
                userMembership.put("userId", user.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final UserEntitlement anUserEntitlement = new UserEntitlement();
        anUserEntitlement.fromJson(userMembership);
        memberships.add(anUserEntitlement);
    }

    private void onCoverLoaded(String coverPath) {
        // The book id is the last path segment before AppConstants.pngExtension. For a path ending
        // in "123" plus that extension, the id is "123". Observers of that book then get
        // coverImageDownloaded.
        String[] sub = coverPath.split(File.separator);
        final String isbn = sub[sub.length - 1].split(AppConstants.pngExtension)[0];
        final Book cBook = findBookById(isbn);
        if (cBook != null) {
            cBook.setCoverUrl(coverPath);
            cBook.notifyChange("coverImageDownloaded", null);
        }
    }

    private void loadTocData(Book book, Boolean force) {
        // Runs only while the TOC is empty, unless force is set, and needs an open page reader.
        // TOCDataRange.json is preferred unless range TOC is disabled, with TOCData.json read when
        // the first read comes back empty. Dual-layout books also read the fixed-layout
        // TOCData.json for the secondary TOC and index.
        if (book.getTocItems().size() < 1 || force) {
            String jsonData = "";
            if (!book.isTocRangeDisabled()) {
                String rangeTocDataPath = resolveRelativePath("TOCDataRange.json", book);
                jsonData = pageReader.readText(rangeTocDataPath);
            }
            if (jsonData.equals("")) {
                String tocDataPath = resolveRelativePath("TOCData.json", book);
                jsonData = pageReader.readText(tocDataPath);
            }
            if (!jsonData.equals("")) {
                book.parseToc(jsonData);
            }
            if (book.isDualLayout()) {
                String indexListDataPath = resolveFxlPath("TOCData.json", book);
                if (indexListDataPath != null) {
                    String indexListJsonData = pageReader.readText(indexListDataPath);
                    if (indexListJsonData.length() > 0) {
                        book.parseSecondaryToc(indexListJsonData);
                        book.parseTocIndex(indexListJsonData);
                    }
                }
            }
        }
    }

    private void onRedeemCoverLoaded(String coverPath, Book redeemBook) {
        // Works like onCoverLoaded, but updates the given book directly, so that book need not be
        // in the books list.
        String[] sub = coverPath.split(File.separator);
        final String isbn = sub[sub.length - 1].split(AppConstants.pngExtension)[0];
        redeemBook.setCoverUrl(coverPath);
        redeemBook.notifyChange("coverImageDownloaded", null);
    }

    private void applyListOfBooks(JSONObject bookShelfJson) {
        // Replaces the filter list with the ids in listOfBooks and updates planId and subjectName.
        // When listOfBooks is missing, getJSONArray throws after the list was cleared, so the list
        // stays empty and both plan fields keep their old values.
        try {
            if (!listOfBooks.isEmpty()) {
                listOfBooks.clear();
            }
            if (bookShelfJson != null && !bookShelfJson.equals("")) {

                JSONArray listOfBooksJson = bookShelfJson.getJSONArray("listOfBooks");
                for (int x = 0; x < listOfBooksJson.length(); x++) {
                    final Object item = listOfBooksJson.get(x);
                    listOfBooks.add(item.toString());
                }
                planId = bookShelfJson.optString("planId");
                subjectName = bookShelfJson.optString("subjectName");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void insertBookFiles(String bookJson, String bookId) {
        // Registers each file of a file-type annotation as its own upload and download row. fileId
        // keeps the file's id, id becomes the annotation id and bookId the book. Rows not found
        // get status 3, isDirty false and downloadStatus 0.
        JSONObject json = null;
        try {
            json = new JSONObject(bookJson);
            final String isbnId = json.getString("id");
            final JSONArray bookFiles = json.getJSONArray("files");
            final int size = bookFiles.length();
            for (int l = 0; l < size; l++) {
                final JSONObject fileJson = bookFiles.getJSONObject(l);
                final String fileId = fileJson.getString("id");
                fileJson.put("fileId", fileId);
                fileJson.put("id", isbnId);
                fileJson.put("bookId", bookId);
                JSONObject file = findFileById(fileId);
                if (file == null) {
                    fileJson.put("status", 3);
                    fileJson.put("isDirty", false);
                    fileJson.put("downloadStatus", 0);
                    dataStore.insertAnnotationUpload(fileJson);
                    dataStore.insertAnnotationDownload(fileJson);
                } else {
                    json.put("downloadStatus", 0);
                    dataStore.saveAnnotationDownload(fileJson);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void fetchTocFromServer(String url, String bookId, boolean isReferer) {

        // Downloads a TOC with GET. A JSON object with an error key is reported. A body that fails
        // to parse as a JSON object, such as a JSON array, is parsed as the current book's TOC.
        // TOC_DATA_FETCHED is sent in every case, empty responses included.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchRemoteText(url, isReferer);
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                Log.d("JSLogs", "fetchTOCDataFromServer");
                if (response != null && !response.equals("")) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        if (json.has("error")) {
                            String errorStatus = json.optString("error");
                            String textMessage = json.optString("message");
                            errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, textMessage);
                        }
                    } catch (JSONException e) {
                        getCurrentBook().parseToc(response);
                    }
                }
                sendNotification("TOC_DATA_FETCHED");
            }
        }, new Void[0]);

    }
    /*
     * Return generic details in json format. This includes books, memberships etc
     */

    private JSONObject bookshelfState() {
        // The shelf lists are put as objects, so receivers see the same lists the presenter keeps
        // changing. A null shelf passed to JSONObject.put removes that key instead of storing
        // null.
        JSONObject json = new JSONObject();
        try {
            json.put("membership", memberships);
            json.put("portal", portalBooks);
            json.put("library", libraryBooks);
            json.put("organization", organizationBooks);
            json.put("eReader 1.0", eReaderBooks);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void saveLastReadLocation(Book book, final String timestamp) {
        // Updates the Book and the database row together, so both keep the same last read
        // location.
        book.setLastReadLocation(timestamp);
        dataStore.updateLibraryField(book.getBookId(), "lastReadLocation", timestamp);
    }

    private void addDefaultMembership(String name, String expiry, String status) {
        // Creates and saves a synthetic membership. Callers pass expiry "-1", which
        // refreshSubscriptionStatus never recomputes, so such memberships keep their status.
        JSONObject membershipJson = new JSONObject();
        try {
            membershipJson.put("type", name);
            membershipJson.put("expiry", expiry);
            membershipJson.put("userId", user.getUserId());
            membershipJson.put("status", status);
            membershipJson.put(AppConstants.drmMobileEnabledKey, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.saveMembership(membershipJson, "insert");
        addMembership(membershipJson);
    }

    private void fetchBookData(String id, String version) {
        // GETs the update description for this book and version off the main thread.
        // handleDownloadResponse applies it on the main thread.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                return wsc.get(ServerConfig.getBookUpdateUrl(id, version));
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                handleDownloadResponse(response, id);
            }

        }, new Void[0]);
    }

    private void applyMembershipsSafely(JSONArray userEntitlements) {
        applyMemberships(userEntitlements);
    }

    /*
     * Apply eReader Appearances on existing annotations
     */
    private void applyAppearances(String enrichmentDataPath) {
        // Only the appearance field is copied from the file to the enrichment row with the same
        // id. Entries with an empty or missing appearance are skipped.
        String enrichmentJsonString = pageReader.readText(enrichmentDataPath);
        if (!enrichmentJsonString.equals("")) {
            try {
                JSONArray legacyAnnotations = new JSONArray(enrichmentJsonString);
                int length = legacyAnnotations.length();
                for (int i = 0; i < length; i++) {
                    JSONObject legacyAnnotation = legacyAnnotations.getJSONObject(i);
                    String appearance = legacyAnnotation.optString("appearance", "");
                    if (appearance.length() > 0) {
                        JSONObject change = new JSONObject();
                        change.put("appearance", appearance);
                        dataStore.updateEnrichmentParams(change, legacyAnnotation.optString("id"));
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void applyPendingInvites(Book book, JSONObject bookJson) {
        // A missing pendingInvites key counts as 0. The whole book JSON is stored as the extras
        // value for pendingInvites.
        int pendingInvites = bookJson.optInt("pendingInvites");
        book.setPendingInviteCount(pendingInvites);
        dataStore.updateLibraryExtras(book.getBookId(), "pendingInvites", bookJson);
    }

    private void applyOldVersion(Book book) {
        // Makes oldVersion equal the current version, both in the database and on the Book. It
        // runs after a completed sync and whenever an update response cannot be applied.
        String bookVersion = book.getVersion();
        String bookId = book.getBookId();
        JSONObject oldVersionJson = new JSONObject();
        try {
            oldVersionJson.put("oldVersion", bookVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.updateLibraryExtras(bookId, "oldVersion", oldVersionJson);
        book.setOldVersion(bookVersion);
    }

    private JSONArray createDefaultSubscriptions() {
        // Default subscription for database rows that have none: type organization, status active,
        // fixed start and expiry strings, and CAN_SHARE_TO_SERVER false.
        JSONArray subscriptions = new JSONArray();
        JSONObject subscription = new JSONObject();
        try {
            subscription.put("type", "organization");
            subscription.put("id", "");
            subscription.put("status", "active");
            subscription.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
            subscription.put("startDate", "Fri Nov 13 2015 00:01:00.000 IST");
            subscription.put("CAN_SHARE_TO_SERVER", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        subscriptions.put(subscription);
        return subscriptions;
    }

    private JSONArray createOrganizationSubscriptions() {
        // The same organization subscription without CAN_SHARE_TO_SERVER. It is given to every
        // eReader book and used as the default in saveBookshelf.
        JSONArray subscriptions = new JSONArray();
        JSONObject subscription = new JSONObject();
        try {
            subscription.put("type", "organization");
            subscription.put("id", "");
            subscription.put("status", "active");
            subscription.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
            subscription.put("startDate", "Fri Nov 13 2015 00:01:00.000 IST");
        } catch (Exception e) {
            e.printStackTrace();
        }
        subscriptions.put(subscription);
        return subscriptions;
    }

    private void removeFromLibrary(String isbn) {
        // Removes only the first matching entry and then recomputes the last index. libraryBooks
        // must not be null.
        for (int i = 0; i < libraryBooks.size(); i++) {
            if (libraryBooks.get(i).getBookId().equals(isbn)) {
                libraryBooks.remove(i);
                break;
            }
        }
        updateLastIndex();
    }

    private void replaceEReaderBooks(JSONArray bookResponseJsons) {
        // Drops every eReader 1.0 book from books, stepping i back after each removal, and clears
        // the eReader shelf and its database table. Each entry is then re-added with the
        // organization subscription, a local cover path when its png exists, and an observer.
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            if (book.getType().equals("eReader 1.0")) {
                books.remove(book);
                i--;
            }
        }
        if (eReaderBooks != null)
            eReaderBooks.clear();
        dataStore.clearOp1Library();
        if (bookResponseJsons != null) {
            for (int i = 0; i < bookResponseJsons.length(); i++) {
                try {
                    JSONObject bookJson = bookResponseJsons.getJSONObject(i);
                    bookJson.put("subscriptions", createOrganizationSubscriptions());
                    dataStore.saveOp1Library(bookJson);
                    Book book = new Book();
                    book.fromJson(bookJson, isOffline);
                    updateCoverPath(book);
                    books.add(book);
                    book.addObserver(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private String getAudioId(String id) {
        String audioId = dataStore.getAudioId(id);

        return audioId;
    }

    private void insertNewBookItem(JSONObject annotation,final String bookId) {
        // Stores a server annotation not yet known locally, tagged with bookId. Voice items also
        // get upload and download rows, and file items get one row per file through saveBookFiles.
        try {
            annotation.put("bookId", bookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.insertAnnotation(annotation);
        try {
            String type = annotation.getString("type");
            if (type.equals("voice")) {
                saveVoiceItem(annotation);
            } else if (type.equals("file")) {
                saveBookFiles(JSONObjectInstrumentation.toString(annotation));
                annotation.put("isDirty", false);
                annotation.put("downloadStatus", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyTocData(String tocDATAString, JSONObject chapter, Book book) {
        // Follow-up to loadBookContent. When a TOC body arrived, its first chapter locates the
        // spine, the sync is applied and the book download restarted. An empty body only cancels
        // the download notification. A TOC that cannot be parsed makes parseChapterInfo cancel the
        // download and return null, so no sync runs.
        if (tocDATAString != null && !tocDATAString.equals("")) {
            JSONObject chapterIds = parseChapterInfo(tocDATAString, book);
            if (chapterIds != null) {
                applyBookSync(chapter, book, chapterIds);
                DownloadManagerProxy dms = (DownloadManagerProxy) errorHandler.getModelStrict("DOWNLOAD_PROXY");
                if (dms != null) {
                    dms.startDownloadService(book);
                }
            }
            return;
        }
        cancelDownloadNotification(book);
    }

    private ArrayList<Book> findBooksByProduct(String productName) {
        // Collects the books that hold a subscription of this type, keeping only listed ids while
        // list filtering is on. A book with two matching subscriptions is added twice.
        ArrayList<Book> memberBooks = new ArrayList<Book>();
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            ArrayList<Subscription> bookSubscriptions = book.getSubscriptions();
            if (bookSubscriptions != null) {
                for (int j = 0; j < bookSubscriptions.size(); j++) {
                    Subscription bookSubscription = bookSubscriptions.get(j);
                    if (bookSubscription.getType().equals(productName)) {
                        if (isFilterByList && isFilterEnabled) {
                            if(listOfBooks.contains(book.getBookId())){
                                memberBooks.add(book);
                            }
                        } else {
                            memberBooks.add(book);
                        }
                    }
                }
            }
        }
        return memberBooks;
    }

    private void writeBookFile(Book book, String data, String path) {
        // Writes the data, encoded with the platform default charset, into the book's folder and
        // replaces any existing file. Failures are only logged.
        String isbnId = book.getBookId();
        try {
            String bookPath = storagePaths.getFolderPath(isbnId);
            File targetLocation = new File(bookPath, path);
            FileOutputStream stream = new FileOutputStream(targetLocation);
            stream.write(data.getBytes());
            stream.flush();
            stream.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncBookmarks(JSONArray legacyBookMarksJson, String isbn) {
        // Merges server bookmarks with stored ones. Server entries whose id is not stored come
        // first, then every stored entry. The dirty flag starts from the stored isDirty, is
        // cleared by any new server entry, and is set again by any stored entry that is dirty or
        // deleted.
        JSONObject bookmarksData =  dataStore.getBookmarks(isbn);
        boolean isResetBookmarks = false;
        JSONArray currentBookMarksJson = null;
        try {
            isResetBookmarks = bookmarksData.has("isDirty") ? bookmarksData.getBoolean("isDirty") : false;
            if (bookmarksData.has("bookmarksData"))
                currentBookMarksJson = bookmarksData.getJSONArray("bookmarksData");
            else
                currentBookMarksJson = new JSONArray();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        // An empty server list changes nothing. With nothing stored, the server list is saved as
        // is and marked clean.
        if ((legacyBookMarksJson.length()) > 0) {

            if (currentBookMarksJson.length() > 0) {
                try {
                    for (int i = 0; i < legacyBookMarksJson.length(); i++) {
                        JSONObject json = legacyBookMarksJson.getJSONObject(i);
                        if (!containsId(json.getString("id"), currentBookMarksJson)) {
                            jsonArray.put(json);
                            isResetBookmarks = false;
                        }
                    }

                    for (int i = 0; i < currentBookMarksJson.length(); i++) {
                        JSONObject json = currentBookMarksJson.getJSONObject(i);
                        jsonArray.put(json);
                        if (json.getBoolean("isDirty") || json.getBoolean("isDeleted"))
                            isResetBookmarks = true;
                    }

                    setBookmarksDirty(isResetBookmarks);
                    dataStore.saveBookmarks(jsonArray, isbn, isResetBookmarks);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Boolean isDirty = false;
                setBookmarksDirty(isDirty);
                dataStore.saveBookmarks(legacyBookMarksJson, isbn, isDirty);
            }
        }
    }

    private void saveBookFiles(String bookJson) {
        // Works like insertBookFiles, but reads bookId from the JSON itself and inserts every file
        // without looking for an existing row.
        JSONObject json = null;
        try {
            json = new JSONObject(bookJson);
            final String isbnId = json.getString("id");
            final String bookId = json.getString("bookId");
            final JSONArray bookFiles = json.getJSONArray("files");
            final int size = bookFiles.length();
            for (int l = 0; l < size; l++) {
                final JSONObject fileJson = bookFiles.getJSONObject(l);
                final String fileId = fileJson.getString("id");
                fileJson.put("fileId", fileId);
                fileJson.put("id", isbnId);
                fileJson.put("bookId", bookId); 
                try {
                    fileJson.put("status", 3);
                    fileJson.put("isDirty", false);
                    fileJson.put("downloadStatus", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataStore.insertAnnotationUpload(fileJson);
                dataStore.insertAnnotationDownload(fileJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject buildBookshelfJson(Boolean force) {
        // Builds the POST body for the bookshelf call: a books array describing local state, plus
        // the subscription filter added by addLibraryFilters.
        JSONObject bookShelfJson = new JSONObject();
        JSONArray bookJson = new JSONArray();
        try {
            if (this.books != null && this.books.size() > 0) {
                for (int i = 0; i < this.books.size(); i++) {
                    Book book = this.books.get(i);
                    // The request lists local state for every non-eReader book. The timestamp
                    // object goes under the AppConstants.lastReadLocationKey key only when it has
                    // "timestamp". userState is sent only if a state or attempt id exists.
                    if (!book.getType().equals("eReader 1.0")) {
                        JSONObject json = new JSONObject();
                        json.put("id", book.getBookId());
                        json.put("bookStatus", book.getBookStatus());
                        // AppConfig.isPremium is passed through, so which subscriptions are
                        // reported as active can depend on the premium setting.
                        json.put("subscriptions", book.getActiveSubscriptions(AppConfig.isPremium, true));
                        json.put("version", book.getVersion());
                        json.put("pendingInvites", book.getPendingInviteCount());
                        String timestampData = book.getTimestampData();
                        JSONObject timestampJson = parseTimestampJson(timestampData);
                        if (timestampJson != null && timestampJson.has("timestamp")) {
                            json.put(AppConstants.lastReadLocationKey, timestampJson);
                        }
                        JSONObject userStateJson = new JSONObject();
                        String userState = book.getUserState();
                        if (userState != null) {
                            userStateJson.put("state", userState);
                        }
                        String attemptId = book.getAttemptId();
                        if (attemptId != null) {
                            userStateJson.put("attemptId", attemptId);
                        }
                        if (attemptId != null || userState != null) {
                            json.put("userState", userStateJson);
                        }
                        bookJson.put(json);
                    }
                }
            }
            bookShelfJson.put("books", bookJson);
            addLibraryFilters(bookShelfJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookShelfJson;
    }

    private void saveVoiceItem(JSONObject json) {
        // Marks a voice item with status 3, not dirty and not downloaded, then adds both an upload
        // row and a download row for it.
        try {
            json.put("status", 3);
            json.put("isDirty", false);
            json.put("downloadStatus", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.insertAnnotationUpload(json);
        dataStore.insertAnnotationDownload(json);
    }

    private void postReadingProgress(String localProgress, final String isbn, Map<String, String> accessToken) {
        // POSTs the last read location with the given headers. An error answer is reported; any
        // other answer is ignored.
        final String progress = localProgress;
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                final String readerProgreesUrl = ServerConfig.getReaderProgressUrl(isbn);
                return wsc.postWithHeaders(readerProgreesUrl, progress, null, accessToken);
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (response != null && !response.equals("")) {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        if (json.has("error")) {
                            int errorStatus = json.getInt("error");
                            String textMessage = json.optString("message");
                            errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, textMessage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Void[0]);
    }

    // Prefixes scheme-relative urls with "https:".
    private void normalizeUrls(JSONObject bookJson) {
        // A missing field reads as "" and is written back as "https:", so all four keys are
        // present afterwards. A url containing "http" anywhere, https included, is left unchanged.
        String download_url, cover, opcr_url, src_url;
        if (bookJson != null) {
            try {
                download_url = bookJson.optString("download_url");
                cover = bookJson.optString("cover");
                opcr_url = bookJson.optString("opcr_url");
                src_url = bookJson.optString("src_url");
                if (!download_url.contains("http")) {
                    download_url = "https:" + download_url;
                }
                if (!cover.contains("http")) {
                    cover = "https:" + cover;
                }
                if (!opcr_url.contains("http")) {
                    opcr_url = "https:" + opcr_url;
                }
                if (!src_url.contains("http")) {
                    src_url = "https:" + src_url;
                }
                bookJson.put("download_url", download_url);
                bookJson.put("cover", cover);
                bookJson.put("opcr_url", opcr_url);
                bookJson.put("src_url", src_url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshBookmarks(String isbn) {
        // Saves the bookmarks under isbn. They come from the current book, or from the book with
        // that id when no book is current.
        Book currentBook = this.currentBook;
        if (currentBook == null) {
            currentBook = findBookById(isbn);
        }
        JSONArray bookmarks = currentBook.toSpineJson(false);
        dataStore.saveBookmarks(bookmarks, isbn, isBookmarksDirty());
    }

    private void addLibraryFilters(JSONObject bookShelfJson) {
        // Adds a tPSubscription filter with AppConfig.label only when AppConfig.hasFeature is set.
        // Otherwise the body has no filters key.
        Log.d("", "inside of Library proxy **************************************************");
        if (AppConfig.hasFeature) {
            JSONObject filter = new JSONObject();
            JSONArray filters = new JSONArray();
            try {
                filter.put("type", "tPSubscription");
                filter.put("value", AppConfig.label);
                filters.put(filter);
                bookShelfJson.put("filters", filters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getLastSyncTime(String id) {
        Book book = findBookById(id);
        return book.getLastSyncTime();
    }

    private ArrayList<ContentItem> findChaptersForBook(String external_id) {
        // Reuse only applies when more than one book shares the isbn. The first non-empty
        // enrichment list among them is returned, and that may be the asking book's own list.
        ArrayList<String> isbns = dataStore.getBookIdsByIsbn(external_id);
        int size = isbns.size();
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                String id = isbns.get(i);
                final Book book = findBookById(id);
                final ArrayList<ContentItem> contents = book.getEnrichments();
                if (contents.size() > 0) {
                    return (contents);
                }
            }
        }
        return null;
    }

    private void cancelDownloadNotification(Book book) {
        final DownloadManagerProxy dms = (DownloadManagerProxy) errorHandler.getModelStrict("DOWNLOAD_PROXY");
        dms.cancelDownload(book);
    }

    private JSONObject findFileById(String fileId) {
        return null;
    }

    private void updateLastIndex() {
        // libraryBooks includes the placeholder book "0" that rebuildShelves appends. Two real
        // books make three entries, which gives an index of 2.
        ArrayList<Book> libraryBooks = this.libraryBooks;
        if (libraryBooks == null) {
            return;
        }
        lastBookIndex = libraryBooks.size() - 1;
    }

    private void fetchBookshelfFromServer(Boolean force) {
        // Sends local shelf state to the server. removeSwipeRefreshListener is sent first in every
        // case. Error answers go to the exception handler, answers that do not parse send
        // bookshelfUpdateFailed, and other answers are merged.
        JSONObject bookShelfJson = buildBookshelfJson(force);
        final String postData = !(bookShelfJson instanceof JSONObject) ? bookShelfJson.toString()
                : JSONObjectInstrumentation.toString(bookShelfJson);
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                return wsc.post(ServerConfig.getBookshelfUrl(), postData, null);
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                sendNotification("removeSwipeRefreshListener");
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("error")) {
                            String errorStatus = json.optString("error");
                            errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, json.optString("message"));
                        } else {
                            dataStore.addObserver(BookshelfPresenter.this);
                            applyBookshelfResponse(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendNotification("bookshelfUpdateFailed");
                    }
                }
            }
        }, new Void[0]);
    }

    private void updateCoverPath(Book book) {
        // Points the cover url at the local file only when the png exists in the book's folder.
        // Otherwise the server url from the JSON is kept.
        if (book != null) {
            String id = book.getBookId();
            String bookDirectory = storagePaths.getFolderPath(id);
            String filename = id + AppConstants.pngExtension;
            if (new File(bookDirectory, filename).exists()) {
                book.setCoverUrl(storagePaths.getCoverImagePath(id));
            }
        }
    }

    private Boolean isDirty(String id) {
        // Three results: null when the annotation is not stored, otherwise its dirty flag.
        // syncAnnotations chooses insert, overwrite or range update from it.
        return dataStore.isAnnotationDirty(id);
    }

    // Filters a shelf by the current search text; the placeholder book with id "0" is always kept.
    private ArrayList<Book> filterBooks(ArrayList<Book> shelfBooks) {
        // Matching is a case-insensitive substring test on isbn, author, title or description.
        // Example: the query "tol" keeps a book whose author is "Tolstoy". An empty query keeps
        // every book, because every string contains "".
        String query = searchText.toLowerCase();
        if (shelfBooks == null) {
            return null;
        }
        ArrayList<Book> result = new ArrayList<Book>();
        for (int i = 0; i < shelfBooks.size(); i++) {
            Book book = shelfBooks.get(i);
            if (book.getBookId().equals("0")) {
                result.add(book);
            } else {
                String description = "";
                String externalId = book.getIsbn().toLowerCase();
                String author = book.getAuthor().toLowerCase();
                String title = book.getTitle().toLowerCase();
                if (book.getDescription() != null) {
                    description = book.getDescription().toLowerCase();
                }
                if (externalId.contains(query) || author.contains(query) || title.contains(query) || description.contains(query)) {
                    result.add(book);
                }
            }
        }
        return result;
    }

    private JSONArray mergeJsonArrays(JSONArray... arrays) throws JSONException {
        JSONArray merged = new JSONArray();
        for (JSONArray array : arrays) {
            // A null array (no pending update) adds nothing. Elements keep their order, all of the
            // first array and then the next. Example: [a] and [b,c] give [a,b,c].
            for (int i = 0; array != null && i < array.length(); i++) {
                merged.put(array.get(i));
            }
        }
        return merged;
    }

    private JSONObject parseTimestampJson(String timestampData) {
        // Returns null for null, empty or malformed text, so callers check for null before reading
        // the timestamp.
        JSONObject timestampJson = null;
        if (timestampData != null) {
            try {
                if (!timestampData.equals("")) {
                    timestampJson = new JSONObject(timestampData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return timestampJson;
    }

    private void deleteAnnotations(JSONArray deletedAnnotations) {
        dataStore.deleteAnnotations(deletedAnnotations);
    }

    private String getTimestamp(Book book) {
        // Returns "" when there is no timestamp or it cannot be read. sortShelves passes that
        // value on to toMillisWithZone.
        String timestampData = book.getTimestampData();
        String timestamp = "";
        if (timestampData != null) {
            try {
                if (!timestampData.equals("")) {
                    JSONObject timestampJson = new JSONObject(timestampData);
                    if (timestampJson.has("timestamp")) {
                        timestamp = timestampJson.getString("timestamp");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return timestamp;
    }

    public void setBookDetailReady(String id, Boolean status) {
        // false clears both detail flags and deletes the book's data. true sets save-sync to 1 and
        // leaves the detail flag at 0.
        if (status == false) {
            setBookDetailStatus(id, 0, 0);
            dataStore.deleteBookData(id, status);
        } else {
            setBookDetailStatus(id, 0, 1);
        }
    }

    protected String buildTocDataPath(Book book) {
        // Joins the package folder and TOCData.json onto the source url. Example: a package path
        // "OPS/content.opf" gives the src url followed by "OPS/TOCData.json". The double slash is
        // collapsed only in the folder part, never in the src url.
        final String chapterPath = book.getPackageDocPath();
        String realChapterPath = chapterPath;
        if (chapterPath.contains("/")) {
            final int index = chapterPath.lastIndexOf('/');
            realChapterPath = realChapterPath.substring(0, index + 1);
        }
        realChapterPath += "/TOCData.json";
        realChapterPath = realChapterPath.replace("//", "/");
        final String baseUrlForBooks = book.getSrcUrl();
        return baseUrlForBooks + realChapterPath;
    }

    public void setSyncEnabled(boolean isSyncEnabled) {
        this.isSyncEnabled = isSyncEnabled;
    }

    public void markBookDownloaded(String bookId, Boolean status) {
        // Same flags as setBookDetailReady, but a failure deletes only the book's content, not all
        // of its data.
        if (status == false) {
            setBookDetailStatus(bookId, 0, 0);
            dataStore.deleteBookContent(bookId);
        } else {
            setBookDetailStatus(bookId, 0, 1);
        }
    }

    public void setFilterByList(boolean isFilterByList){
        this.isFilterByList=isFilterByList;
    }

    public void removeLibraryMembership(String bookId) {
        // With more than one subscription, only the first library subscription is dropped and the
        // book stays in books with its active subscriptions saved. With one or none, the book
        // leaves the library shelf and books, and its downloads are stopped and removed and its
        // data deleted.
        Book book = findBookById(bookId);
        ArrayList<Subscription> subscriptions = book.getSubscriptions();
        int size = subscriptions.size();
        if(size > 1){
            for (int i = 0; i < size; i++) {
                Subscription subscription = subscriptions.get(i);
                if(subscription.getType().equals("library")){
                    subscriptions.remove(i);
                    break;
                }
            }
            final JSONArray subscriptionsJson = book.getActiveSubscriptions(false, false);
            JSONObject json = new JSONObject();
            try {
                json.put("subscriptions", subscriptionsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataStore.updateLibraryExtras(book.getBookId(), "subscriptions", json);
            removeFromLibrary(bookId);	
        } else{
            removeFromLibrary(bookId);
            DownloadManagerProxy dms = (DownloadManagerProxy) ServiceLocator.getInstance()
                    .getModelStrict("DOWNLOAD_PROXY");
            dms.stopDownload(bookId, false);
            dms.removeBookDownloads(bookId);
            dataStore.deleteBookData(bookId, false);           
            books.remove(book);
        }
    }

    public void setProductFilter(Boolean showDefaultShelves, String[] productNames) {
        this.showDefaultShelves = showDefaultShelves;
        this.productNames = productNames;
    }

    protected boolean handleRedeemCodeResult(String response, boolean isFromResdeem) {

        JSONObject json = null;
        if (response != null && response.trim().length() > 0) {
            try {
                json = new JSONObject(response);

                if (json.has("error")) {
                    String errorStatus = json.optString("error");
                    String textMessage = json.optString("message");
                    errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, textMessage);
                    return false;
                } else {
                    if(isFromResdeem)
                        errorHandler.sendEvent("checkNetworkStatusForBookshelfUpdate", "isFromRedeemScreen");
                    else
                        errorHandler.sendEvent("checkNetworkStatusForBookshelfUpdate");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    public void sortShelves() {
        // Sorts every non-null shelf by last read time, newest first. A book whose timestamp
        // cannot be converted makes that comparison return 0.
        Object[] lists = {libraryBooks, portalBooks, organizationBooks,eReaderBooks};
        String[] shelfNames = {"library", "portal", "organization","eReader 1.0"};// shelf priority
        for (int i = 0; i < lists.length; i++) {
            final ArrayList<Book> books = (ArrayList<Book>) lists[i];
            if (books != null) {
                shelfName = shelfNames[i];// select the correct shelf to get the corresponding subscription 
                try {
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            try {
                                final String lhsTime = getTimestamp(lhs);
                                final String rhsTime = getTimestamp(rhs);
                                Long lhsEpoch = AppUtils.getInstance().toMillisWithZone(lhsTime);
                                Long rhsEpoch = AppUtils.getInstance().toMillisWithZone(rhsTime);
                                return rhsEpoch.compareTo(lhsEpoch);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void deleteBookData(String external_id) {
        // Deletes the stored assets for an isbn, shared by every book with that isbn.
        dataStore.deleteBookAssets(external_id);
    }

    public int sortShelvesByTime() {
        // Orders each shelf by the start date of the subscription matching that shelf's type,
        // newest first. A missing subscription or a zero epoch makes a pair compare equal. The
        // comparator reads the shelfName field, which is set right before each sort. The result is
        // 0 in every case.
        Object[] lists = {libraryBooks, portalBooks,organizationBooks,eReaderBooks};
        String[] shelfNames = {"library", "portal", "organization","eReader 1.0"};// shelf priority
        for (int i = 0; i < lists.length; i++) {
            final ArrayList<Book> books = (ArrayList<Book>) lists[i];
            if (books != null) {
                shelfName = shelfNames[i];// select the correct shelf to get the corresponding subscription 
                try {
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            try {
                                Subscription s1 = lhs.findSubscription(shelfName);
                                Subscription s2 = rhs.findSubscription(shelfName);
                                if(s1 != null && s2 != null){
                                    final String lhsTime = s1.getStartDate();
                                    final String rhsTime = s2.getStartDate();

                                    AppUtils au = AppUtils.getInstance();

                                    Long lhsEpoch = au.toMillis(lhsTime);
                                    Long rhsEpoch = au.toMillis(rhsTime);
                                    if(lhsEpoch != 0 && rhsEpoch != 0)
                                        return rhsEpoch.compareTo(lhsEpoch);
                                    else
                                        return 0;
                                }else
                                    return 0;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    protected boolean handleAccessCodeResult(String response, boolean isFromResdeem) {
        // Hides the progress view, then checks the answer as handleRedeemCodeResult does. From the
        // redeem screen the answer JSON goes out with verifyAccessCodeSuccessFul; otherwise
        // addProductSuccessFul is sent.
        DataManager dm = DataManager.getInstance();
        if (dm != null) {
            dm.hideProgress();
        }
        JSONObject json = null;
        if (response != null && response.trim().length() > 0) {
            try {
                json = new JSONObject(response);

                if (json.has("error")) {
                    String errorStatus = json.optString("error");
                    String textMessage = json.optString("message");
                    errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, textMessage);
                    return false;
                } else {
                    if (isFromResdeem)
                        errorHandler.sendEvent("verifyAccessCodeSuccessFul", json);
                    else
                        errorHandler.sendEvent("addProductSuccessFul", "isFromRedeemScreen");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    public void refreshBookshelf(boolean fromServer) {
        // Reloads the current book's detail, not the shelf. Locally, an existing detail file is
        // read with isReady false; without one, the database detail is fetched with isReady true.
        // From the server, BookRefreshTask downloads the detail file first.
        if(!fromServer){
            boolean isBookFileAvailable = hasLocalBookFile();
            if (isBookFileAvailable) {
                Settings2.isReady = false;
                loadCurrentBookDetails();
            } else {
                Settings2.isReady = true;
                fetchBookDetail();
            }
        }else{      
            final String id = currentBook.getBookId();
            AsyncTaskInstrumentation.execute(new BookRefreshTask(this, id), new Void[0]);
        }
      
    }

    protected boolean handleRedeemResult(String response, boolean isFromResdeem) {
        // Same handling as handleAccessCodeResult: progress is hidden, errors are reported and
        // return false, and the success event depends on isFromResdeem.
        DataManager dm = DataManager.getInstance();
        if (dm != null) {
            dm.hideProgress();
        }
        JSONObject json = null;
        if (response != null && response.trim().length() > 0) {
            try {
                json = new JSONObject(response);

                if (json.has("error")) {
                    String errorStatus = json.optString("error");
                    String textMessage = json.optString("message");
                    errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, textMessage);
                    return false;
                } else {
                    if (isFromResdeem)
                        errorHandler.sendEvent("verifyAccessCodeSuccessFul", json);
                    else
                        errorHandler.sendEvent("addProductSuccessFul", "isFromRedeemScreen");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    public void resetBook(String id) {
        // Stops the download and deletes the files and data for the book's isbn, then resets every
        // book that shares that isbn. Formats with update type 1 fetch update data again, using
        // the selected book's version. Others get a failed download status.
        if (id == null || id.equals(""))
            return;
        final Book book = findBookById(id);
        if (book != null) {
            ArrayList<String> isbns = dataStore.getBookIdsByIsbn(book.getIsbn());
            if (isbns != null) {
                int size = isbns.size();
                DownloadManagerProxy dms = (DownloadManagerProxy) errorHandler
                        .getModelStrict("DOWNLOAD_PROXY");
                dms.stopDownload(book.getBookId(), false);
                dms.deleteBookFiles(book.getIsbn());
                deleteBookData(book.getIsbn());
                JSONObject bookDetailStatusJson = new JSONObject();
                try {
                    bookDetailStatusJson.put("isBookDetailPopulated", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                book.setDetailPopulated(0);
                dataStore.updateLibraryExtras(id, "isBookDetailPopulated", bookDetailStatusJson);
                for (int i = 0; i < size; i++) {
                    String isbn = isbns.get(i);
                    final Book formatBook = findBookById(isbn);
                    int resetPopup = formatBook.getUpdateRequiredType();
                    resetBookState(formatBook);
                    if (resetPopup == 1) {
                        String version = book.getVersion();
                        fetchBookData(formatBook.getBookId(), version);
                    } else {
                        dms.updateDownloadStatus(formatBook.getBookId(), false);
                    }
                }
            }
        }
    }

    public void loadBookDetail(Book book, String parts, Boolean force) {
        // When TOC, enrichments and glossary are all loaded, the page reader is only reopened, and
        // only if a different book was selected and a reader is open. Otherwise the book file is
        // opened and the TOC is loaded, plus either all parts or only the page numbers. A missing
        // book file returns without loading anything.
        int tocLength = book.getTocItems().size();
        int indexListLength = book.getEnrichments().size();
        int quizzesLength = book.getGlossaryTerms().size();
        if (tocLength >= 1 && indexListLength >= 1 && quizzesLength >= 1) {//toc, index, quizzes are already loaded.
            if(!isCurrentBookOpen){
                if(pageReader.isOpen()){
                    pageReader.close();
                    final String filePath = storagePaths.getVideoPath(book.getIsbn());
                    final File bookFile = new File(filePath);
                    if (!bookFile.exists())
                        return;
                    pageReader = new EncryptedBookLoader();
                    String encrptKey = book.getEncryptionKey();
                    String unwrapKey = "";
                    // The stored encryption key is unwrapped with AppConstants.rawKeyBytes before
                    // the reader opens, and only when the book has a key.
                    if (encrptKey != null && !encrptKey.equals("")) {
                        unwrapKey = AppUtils.decodeBase64Xor(encrptKey, AppConstants.rawKeyBytes);
                    }
                    pageReader.open(filePath, unwrapKey);
                }
            }

        } else {
            final String filePath = storagePaths.getVideoPath(book.getIsbn());
            final File bookFile = new File(filePath);
            if (!bookFile.exists())
                return;
            pageReader = new EncryptedBookLoader();
            String encrptKey = book.getEncryptionKey();
            String unwrapKey = "";
            if (encrptKey != null && !encrptKey.equals("")) {
                unwrapKey = AppUtils.decodeBase64Xor(encrptKey, AppConstants.rawKeyBytes);
            }
            pageReader.open(filePath, unwrapKey);
            final boolean isDataFileReady = pageReader.isOpen();
            if (isDataFileReady) {
                loadTocData(book, force);
                if (parts.equals("all")) {
                    loadPageNumbers(book);
                    loadEnrichments(book);
                    loadQuizzes(book);
                }
                if (parts.equals("pageNumber")) {
                    loadPageNumbers(book);
                }
            }
        }
    }

    public void loadRedeemCover(String id, final String coverPath) {
        // Downloads the cover into the book's folder as id plus pngExtension. update() receives
        // successLoadingCoverImageForRedeem and sets it on the current book.
        final String filename = id + AppConstants.pngExtension;
        final String path = storagePaths.getFolderPath(id);
        eventSource.downloadAsync(coverPath, path, filename, "successLoadingCoverImageForRedeem");
    }

    public void fetchBookDetail() {
        // Asks the database for currentBook's detail and passes the stored detail-populated flag.
        // currentBook must be in books, and the result arrives in update().
        dataStore.addObserver(this);
        dataStore.fetchBookDetail(currentBook.getBookId(), findBookById(currentBook.getBookId()).getDetailPopulated());
    }

    public void loadBookshelf() {
        // The first call, with books empty, loads memberships and the library from the database,
        // and the results arrive in update(). Later calls only ask for a network check. The user
        // loaded here is needed by the membership code.
        final UserProxy up = (UserProxy) errorHandler.getModelStrict("USER_PROXY");
        user = up.getUserData();
        if (books.isEmpty()) {
            dataStore.addObserver(this);
            dataStore.fetchMemberships(user.getUserId());
            dataStore.loadLibrary(isEReaderSupported);
        } else {

            sendNotification("checkNetworkStatusForBookshelfUpdate");
        }
    }

    public void fetchBookmarks(String book) {
        // Observes the database, which then reports BOOKMARKS_FETCHED to update().
        dataStore.addObserver(this);
        dataStore.fetchBookmarks(book);
    }

    public void fetchFullBookshelf(Boolean fromServer) {
        // POSTs an empty books array, plus filters, so the server returns the full shelf rather
        // than changes. Progress is shown before the request and hidden after it.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            final private DataManager dm = DataManager.getInstance();
            private JSONArray json = null;
            private JSONObject bookShelfJson = null;

            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                JSONObject bookShelfJson = new JSONObject();
                try {
                    bookShelfJson.put("books", new JSONArray());
                    addLibraryFilters(bookShelfJson);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return wsc.post(ServerConfig.getBookshelfUrl(), JSONObjectInstrumentation.toString(bookShelfJson), null);
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                dm.hideProgress();
                if (response != null && !response.equals("")) {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        if (json.has("error")) {
                            String errorStatus = json.optString("error");
                            String textMessage = json.optString("message");
                            errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, textMessage);
                        }else{
                            // isFetchingBookDetail is set before the shelf is applied, and
                            // onBookshelfRefreshed clears it again.
                            isFetchingBookDetail = true;
                            applyBookshelfData(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dm.showProgress("Loading...", "", false);
            }
        }, new Void[0]);
    }

    public void setBookDetailStatus(String isbn, int bookDetailPopulated, int isSaveSyncPopulated) {
        // Writes both flags together under bookDetailAndSaveSync and mirrors them on the Book. The
        // book must be in books.
        Book book = findBookById(isbn);
        JSONObject bookDetailStatusJson = new JSONObject();
        try {
            bookDetailStatusJson.put("isSaveSyncPopulated", isSaveSyncPopulated);
            bookDetailStatusJson.put("isBookDetailPopulated", bookDetailPopulated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.updateLibraryExtras(isbn, "bookDetailAndSaveSync", bookDetailStatusJson);
        book.setDetailPopulated(bookDetailPopulated);
        book.setSaveSyncPopulated(isSaveSyncPopulated);
    }

    public void removeBookmark(String id) {
        // Online, or when the bookmark is still dirty, the bookmark is removed. Offline, a clean
        // bookmark is kept and marked dirty and deleted, so getSubscriptionLists can report its id
        // as a deletion.
        boolean onlineMode = Settings2.onlineMode;
        // Bookmarks are saved under Settings2.currentBookId, which is expected to be the current
        // book's id.
        String isbn = Settings2.currentBookId;
        JSONArray bookmarks = null;
        ArrayList<Annotation> spineData = currentBook.getSpineItems();
        for (Integer i = 0; i < spineData.size(); i++) {
            final Annotation bookmark = spineData.get(i);
            if (bookmark.getId().equals(id)) {
                final Boolean dirty = bookmark.getDirty();
                if (onlineMode || dirty) {
                    spineData.remove(bookmark);
                } else {
                    final Boolean isDeleted = true;
                    bookmark.setDirty(isDeleted);
                    bookmark.setDeleted(isDeleted);
                }
                final Boolean isDirty = true;
                setBookmarksDirty(isDirty);
                break;
            }
        }
        bookmarks = currentBook.toSpineJson(false); // all bookmarks
        // With no bookmarks left the dirty flag is cleared, and the empty list is saved.
        if (bookmarks == null || bookmarks.length() <= 0) {
            setBookmarksDirty(false);
        }
        dataStore.saveBookmarks(bookmarks, isbn, isBookmarksDirty());
        if (bookmarks.length() < 1 && onlineMode) // no bookmarks saved/ remaining
            sendNotification("updateBookmarksTab");
    }

    /**
     * Clears the loaded content of a book.
     */
    public void clearBookData(String id) {
        // Database data shared by the isbn is kept while another downloaded book still uses that
        // isbn.
        Book book = findBookById(id);
        book.getTocItems().clear();
        book.getTocIndex().clear();
        book.getEnrichments().clear();
        book.getGlossaryTerms().clear();
        if (!dataStore.hasOtherBookDownloaded(book.getIsbn(), id)) {
            dataStore.deleteEnrichments(book.getIsbn());
            dataStore.deleteAssetDownloads(book.getIsbn());
        }
    }

    /**
     * Load page numbers and set testMode
     *
     * @param book
     */
    public void loadPageNumbers(Book book) {
        // testMode becomes false when the page list is missing or reading fails. It becomes true
        // only when page numbers were already loaded and have refs. A fresh successful parse
        // leaves it unchanged.
        try {
            if (book.getPageNumbersBySpine().size() < 1) {//not loaded
                String pageNumbersStringPath = resolveRelativePath("pagelistnav.json", book);
                String pageNumbersString = pageReader.readText(pageNumbersStringPath);
                if (!pageNumbersString.equals("")) {
                    book.parsePageNumbers(pageNumbersString);
                } else {
                    Settings2.testMode = false;
                }
            } else {//already loaded
                if (book.getPageRefs().length() > 0) {
                    Settings2.testMode = true;
                }
            }
        } catch (Exception e) {
            Settings2.testMode = false;
            e.printStackTrace();
        }
    }

    public void onBookshelfRefreshed(Boolean success, Boolean forceFetch) {
        // Outcome of the network check. Success sends local shelf state to the server, and failure
        // recomputes expiries locally.
        if (success) {
            fetchBookshelfFromServer(forceFetch);
        } else {
            refreshSubscriptionStatus();
            sendNotification("removeSwipeRefreshListener");
        }
        isFetchingBookDetail = false;
    }

    public void fetchSharedPlan(JSONObject bookShelfJson) {
        // A planId in the argument replaces the stored one before the request. The plan's
        // listOfBooks is copied into the argument, applied as the filter list and forwarded in
        // populateSharedPrefernce.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                if(bookShelfJson.has("planId")){
                    planId =  bookShelfJson.optString("planId");
                }
                final String viewPlansUrl = ServerConfig.getViewPlansUrl() + planId;
                return wsc.get(viewPlansUrl);
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (response != null && !response.equals("")) {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        if (json.has("error")) {
                            int errorStatus = json.getInt("error");
                            String textMessage = json.optString("message");
                            errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER", errorStatus, textMessage);
                        } else {
                            if(json.has("listOfBooks")){
                                JSONArray listOfBooks = json.getJSONArray("listOfBooks");
                                bookShelfJson.put("listOfBooks",listOfBooks);
                            }
                            applyListOfBooks(bookShelfJson);
                            sendNotification("populateSharedPrefernce", bookShelfJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Void[0]);
    }

    public void reactivateCode(String reActivationCode, String activationCode, final boolean isFromResdeem) {
        // POSTs the reactivation code together with the original code. isInfoOnly carries
        // isFromResdeem, and handleRedeemResult handles the answer.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            private JSONArray json = null;
            private JSONObject accessCodeJson = null;

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                handleRedeemResult(response, isFromResdeem);
            }

            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                final JSONObject accessCodeJson = new JSONObject();
                try {
                    accessCodeJson.put("reactivationCode", reActivationCode);
                    accessCodeJson.put("originalCode", activationCode);
                    accessCodeJson.put("isInfoOnly", isFromResdeem);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return wsc.post(ServerConfig.getReactivationUrl(), JSONObjectInstrumentation.toString(accessCodeJson), null);
            }

        }, new Void[0]);

    }

    public void loadCurrentTableOfContents(Boolean force, boolean isShelfBook) {
        // Books at support level 1 or 2 never fetch here. Other books fetch only when forced and
        // with no TOC loaded. Every other case reports TOC_DATA_FETCHED at once.
        final Book book = getCurrentBook();
        if (book.getSupportLevel() != 2 && book.getSupportLevel() != 1 && force && book.getTocItems().size() < 1) {
            final String url = buildTocDataPath(book);
            fetchTocFromServer(url, book.getBookId(), isShelfBook);
        }
        else {
            sendNotification("TOC_DATA_FETCHED");
        }
    }


    public void rebuildShelves() {
        // Each membership type rebuilds its shelf from books. Unknown types are ignored, and
        // shelves without a membership keep their previous list. Any search filter is lost until
        // refreshFilteredShelves runs again.
        try {
            if (memberships == null) {
                return;
            }

            for (int i = 0; i < memberships.size(); i++) {
                UserEntitlement userMembership = memberships.get(i);
                final String productName = userMembership.getType();
                final ArrayList<Book> memberBooks = findBooksByProduct(productName);
                if (productName.equals("portal")) {
                    portalBooks = new ArrayList<Book>();
                    portalBooks = memberBooks;
                } else if (productName.equals("library")) {
                    libraryBooks = new ArrayList<Book>();
                    libraryBooks = memberBooks;
                    Book nextBook = new Book();
                    nextBook.setBookId("0");
                    // The library shelf gets a placeholder book with id "0" at its end.
                    // filterBooks always keeps it, and lastBookIndex counts it.
                    libraryBooks.add(nextBook);
                } else if (productName.equals("organization")) {
                    organizationBooks = new ArrayList<Book>();
                    organizationBooks = memberBooks;
                } else if (productName.equals("eReader 1.0")) {
                    eReaderBooks = new ArrayList<Book>();
                    eReaderBooks = memberBooks;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadBookContent(JSONObject json, Book book) {
        // With sync on and changed spines pending, the full TOC is fetched first, so session
        // ranges can be reset against it in applyTocData. In every other case the sync is applied
        // at once with no content.
        if (!isSyncEnabled) {
            applyBookSync(json, book, null);
            return;
        }
        JSONArray changedSpines = book.getChangedSpines();
        if (changedSpines != null && changedSpines.length() > 0) {
            //get full toc
            AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.d("JSLogs", "fetchTOCDataFromServer");
                    applyTocData(result, json, book);
                }

                @Override
                protected String doInBackground(Void... params) {
                    return fetchRemoteText(buildTocDataPath(book), true);
                }

            }, new Void[0]);
        } else {
            applyBookSync(json, book, null);
        }
    }

    public int sortBooks(String order) {
        // Title sort, ascending for "ascending" and descending for any other value. A pair where
        // either title is empty compares equal. The result is 0 in every case.
        final String sortOrder = order;
        ArrayList<ArrayList<Book>> bookLists = new ArrayList<ArrayList<Book>>();
        bookLists.add(libraryBooks);
        bookLists.add(portalBooks);
        bookLists.add(organizationBooks);
        bookLists.add(eReaderBooks);
        for (ArrayList<Book> books : bookLists) {
            if (books != null) {
                try {
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            final String lhsTitle = lhs.getTitle().trim().toLowerCase();
                            final String rhsTitle = rhs.getTitle().trim().toLowerCase();
                            if (!(lhsTitle.equals("")) && !(rhsTitle.equals(""))) {
                                if (sortOrder.equals("ascending")) {
                                    return lhsTitle.compareTo(rhsTitle);
                                } else {
                                    return rhsTitle.compareTo(lhsTitle);
                                }
                            }
                            return 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    protected String fetchRemoteText(String url, boolean isReferer) {
        // Returns the body with its lines joined without newlines, or "" on any IO failure. That
        // includes HTTP error statuses, which make getInputStream throw. isReferer adds the
        // AppConstants.refererKey header.
        String toc_data;
        HttpURLConnection connection = null;
        BufferedReader rd = null;
        try {
            connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(url)
                    .openConnection());
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            if (isReferer) {
                connection.setRequestProperty(AppConstants.refererKey, "http://publisher.example");
            }
            StringBuffer response = new StringBuffer();
            rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            toc_data = response.toString();
            rd.close();
        }  catch (IOException e) {
            e.printStackTrace();
            toc_data = "";
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return toc_data;

    }

    public void updateLastSyncTime(String isbn, String timestamp) {
        // An unknown id does nothing. Otherwise the Book and the database row get the same
        // lastSyncTime.
        Book book = findBookById(isbn);
        if (book != null) {
            book.setLastSyncTime(timestamp);
            JSONObject lastSyncTimeJson = new JSONObject();
            try {
                lastSyncTimeJson.put("lastSyncTime", timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataStore.updateAnnotation(isbn, "lastSyncTime", lastSyncTimeJson);
        }
    }

    @Override
    protected void initialize(String b) {
        // Must run before any other method, since it binds the database and downloader singletons.
        // The presenter starts observing the downloader here, but not the database.
        super.initialize(b);
        dataStore = BookDatabaseHelper.getInstance();
        eventSource = MediaDownloader.getInstance();
        if (eventSource != null)
            eventSource.addObserver(this);
    }

    protected JSONObject parseChapterInfo(String response, Book book) {
        // Reads the first entry of a TOC array. chapterId comes from its id, spineId from its
        // first spine (an object with spineId or a bare string), and topicId from its first topic,
        // but only when that topic starts at the same spine.
        JSONObject bookInfoJson = null;
        JSONObject chapterJson = null;
        String chapterId = "";
        try {
            bookInfoJson = new JSONArray(response).getJSONObject(0);
            String id = bookInfoJson.optString("id", "");
            String spineId = "";
            JSONArray spinesJson = bookInfoJson.optJSONArray("spines");
            if (spinesJson != null && spinesJson.length() > 0) {
                try {
                    final JSONObject json = spinesJson.getJSONObject(0);
                    spineId = json.getString("spineId");
                } catch (JSONException e) {
                    spineId = spinesJson.getString(0);
                }

            }
            if (bookInfoJson.has("topics")) {
                JSONArray topics = bookInfoJson.getJSONArray("topics");

                if (topics != null) {
                    JSONObject topic = topics.getJSONObject(0);
                    JSONArray fragments = topic.getJSONArray("spines");
                    if (fragments != null && fragments.length() > 0) {
                        String topicSpineId = "";
                        try {
                            final JSONObject json = fragments.getJSONObject(0);
                            topicSpineId = json.getString("spineId");
                        } catch (JSONException e) {
                            topicSpineId = fragments.getString(0);
                        }

                        if (spineId.equals(topicSpineId)) {
                            chapterId = topic.getString("id");
                        }
                    }
                }
            }
            // Example: [{"id":"c1","spines":["s1"],"topics":[{"id":"t1","spines":["s1"]}]}] gives
            // chapterId c1, topicId t1, spineId s1. Any JSONException cancels the download and
            // returns null.
            chapterJson = new JSONObject();
            chapterJson.put("chapterId", id);
            chapterJson.put("topicId", chapterId);
            chapterJson.put("spineId", spineId);
        } catch (JSONException e1) {
            e1.printStackTrace();
            cancelDownloadNotification(book);
        }
        return chapterJson;
    }

    public String getBookMetadata(String isbn) {
        // Returns the user state stored for the book id.
        return dataStore.getUserState(isbn);
    }

    public void loadTocFromFile(Book book, String tocPath,Boolean force) {
        // Opens its own reader and closes it afterwards, so the shared pageReader is left
        // untouched. The TOC file choice is the same as in loadTocData.
        final String filePath = storagePaths.getVideoPath(book.getIsbn());
        final File bookFile = new File(filePath);
        if (!bookFile.exists())
            return;
        final EncryptedBookLoader pageReader = new EncryptedBookLoader();
        String encrptKey = book.getEncryptionKey();
        String unwrapKey = "";
        if (encrptKey != null && !encrptKey.equals("")) {
            unwrapKey = AppUtils.decodeBase64Xor(encrptKey, AppConstants.rawKeyBytes);
        }
        pageReader.open(filePath, unwrapKey);
        final boolean isDataFileReady = pageReader.isOpen();
        if (isDataFileReady) {
            int tocLength = book.getTocItems().size();
            if (tocLength < 1 || force) {
                String jsonData = "";
                if (!book.isTocRangeDisabled()) {
                    String rangeTocDataPath = resolveRelativePath("TOCDataRange.json", book);
                    jsonData = pageReader.readText(rangeTocDataPath);
                }
                if (jsonData.equals("")) {
                    String tocDataPath = resolveRelativePath("TOCData.json", book);
                    jsonData = pageReader.readText(tocDataPath);
                }
                if (!jsonData.equals("")) {
                    book.parseToc(jsonData);
                }
            }
            pageReader.close();

        }
    }

    /**
     * Redeem the access code
     *
     * @param accessCode String
     */
    public void redeemAccessCode(String accessCode, boolean isFromResdeem, String bookId) {
        // POSTs the code, and the book id when given, to the access code url.
        // handleRedeemCodeResult handles the answer.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            private JSONArray json = null;
            private JSONObject accessCodeJson = null;

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                handleRedeemCodeResult(response,isFromResdeem);
            }

            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                final JSONObject accessCodeJson = new JSONObject();
                try {
                    accessCodeJson.put("code", accessCode);
                    if (bookId != null)
                        accessCodeJson.put("bookId", bookId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return wsc.post(ServerConfig.getAccessCodeUrl(), JSONObjectInstrumentation.toString(accessCodeJson), null);
            }

        }, new Void[0]);
    }

    public void unsubscribeFromEvents() {
        // Stops both database and downloader events. Books created earlier still hold the
        // presenter as an observer.
        dataStore.removeObserver(this);
        eventSource.deleteObserver(this);
    }

    public void setBookReadStatus(int completion) {
        // Does nothing when the status is unchanged. Otherwise the Book, the database and
        // READ_STATUS_CHANGED observers are updated together.
        if (currentBook.getReadStatus() != completion) {
            currentBook.setReadStatus(completion);
            JSONObject json = new JSONObject();
            try {
                json.put("bookReadStatus", completion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataStore.updateLibraryExtras(currentBook.getBookId(), "bookReadStatus", json);
            currentBook.notifyChange("READ_STATUS_CHANGED", completion);
        }
    }

    public void removeBook(String bookISBN, boolean isFromBookshelfFetch, boolean isRemoveBook) {

        // isFromBookshelfFetch skips the shelf rebuild, because applyBookshelfResponse rebuilds
        // after its loop. isRemoveBook suppresses UPDATED_BOOKSHELF, because
        // refreshSubscriptionStatus sends one at its end.
        final Book removeBook = findBookById(bookISBN);
        final DownloadManagerProxy dms = (DownloadManagerProxy) ServiceLocator.getInstance()
                .getModelStrict("DOWNLOAD_PROXY");
        dms.stopDownload(bookISBN, false);
        dms.removeBookDownloads(bookISBN);
        setBookDetailReady(bookISBN, false);
        books.remove(removeBook);
        if (!isFromBookshelfFetch) {
            rebuildShelves();
            updateLastIndex();
            JSONObject bookshelfState = bookshelfState();
            if (!isRemoveBook)
                sendNotification("UPDATED_BOOKSHELF", bookshelfState);
        }
        if (currentBook != null) {
            final String isbn = currentBook.getBookId();
            if (isbn.equals(bookISBN)) {
                currentBook = null;
            }
        }
    }

    public void setSetting(String setting, boolean value) {
        // Changes one boolean in the current book's settings and saves them under
        // Settings2.currentBookId. Without a settings object, nothing happens.
        JSONObject settings = currentBook.getSettingsObject();
        if (settings != null) {
            try {
                settings.put(setting, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveSettings(Settings2.currentBookId, settings);
        }
    }

    public Book getCurrentBook() {
        return currentBook;
    }

    public void applyBookSync(JSONObject bookJson, Book book, JSONObject bookContent) {
        // Order matters here. The spine delta is applied before server annotations and bookmarks
        // are merged. Spine changes and oldVersion are cleared only after every step. A
        // JSONException, such as a missing lastSyncTime, skips the rest and leaves the update
        // pending.
        final String id = book.getBookId();
        applyBookDelta(book, bookContent);
        String lastSyncTime = null;
        try {
            lastSyncTime = bookJson.getString("lastSyncTime");
            // The time is stored for Settings2.currentBookId, not for book.getBookId().
            updateLastSyncTime(Settings2.currentBookId, lastSyncTime);
            JSONArray legacyAnnotationsJson = new JSONArray();
            JSONArray legacyBookmarksJson = new JSONArray();
            JSONArray deletedSpines = new JSONArray();
            if (bookJson.has("annotations")) {
                legacyAnnotationsJson = bookJson.getJSONArray("annotations");
                if (legacyAnnotationsJson.length() > 0) {
                    syncAnnotations(legacyAnnotationsJson, id);
                }
            }
            if (bookJson.has("bookmarks")) {
                legacyBookmarksJson = bookJson.getJSONArray("bookmarks");
                syncBookmarks(legacyBookmarksJson, id);
            }
            if (bookJson.has("deletedAnnotations")) {
                deletedSpines = bookJson.getJSONArray("deletedAnnotations");
                deleteAnnotations(deletedSpines);
            }
            clearSpineChanges(book);
            applyOldVersion(book);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String performApiCall(String currentCallName) {
        // Turns a bridged call name into a server request. The text after "ajax" is the path, and
        // a "QuizService" segment switches to the quiz base url. Example: "…ajax/savePOST:%7B%7D"
        // POSTs the decoded body "{}" to ajaxBaseUrl plus "/save". Without "POST" the path is
        // fetched with GET.
        String conRef = ServerConfig.ajaxBaseUrl;
        boolean isPostCall = false;
        String[] splits = currentCallName.split("ajax");
        String reqPath = splits[1];
        if (reqPath.contains("QuizService")) {
            splits = reqPath.split("QuizService");
            reqPath = splits[1];
            conRef = ServerConfig.quizServiceBaseUrl;
        }
        int postFrameIndex = reqPath.indexOf("POST");
        JSONObject postData = null;
        if (postFrameIndex != -1) {
            isPostCall = true;
            splits = reqPath.split("POST:");
            reqPath = splits[0];
            final String postReqPath = splits[1];
            try {
                String decodedRequestPath = URLDecoder.decode(postReqPath, "UTF-8");
                postData = new JSONObject(decodedRequestPath);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String convertedUrl = conRef + reqPath;
        String response = "";
        WebServiceClient wsc = new WebServiceClient();
        if (isPostCall) {
            // A POST whose body could not be decoded or parsed returns "" without making any
            // request.
            if (postData == null) {
                return response;
            }
            String postDataString;
            if (!(postData instanceof JSONObject)) {
                postDataString = postData.toString();
            } else {
                postDataString = JSONObjectInstrumentation.toString(postData);
            }
            response = wsc.post(convertedUrl, postDataString, null);
        } else {
            response = wsc.get(convertedUrl);
        }
        return response;
    }

    public EncryptedBookLoader getPageReader() {
        return this.pageReader;
    }

    public void setBookmarks(JSONArray bookmarksJson, String id, boolean isEncrypted) {
        // Uses the current book, or the book with that id when none is current. Unencrypted lists
        // replace the existing bookmarks; encrypted lists are added to them.
        Book book = this.currentBook;
        if (book == null) {
            book = findBookById(id);
        }
        if (!isEncrypted) {
            book.getSpineItems().clear();// removed all trailing/old bookmarks
        }
        String bookmarksText;
        if (!(bookmarksJson instanceof JSONArray)) {
            bookmarksText = bookmarksJson.toString();
        } else {
            bookmarksText = JSONArrayInstrumentation.toString(bookmarksJson);
        }
        applyBookmarkList(bookmarksText, id, isEncrypted);
    }

    public void addBookmark(String id, Boolean isDirty, String isbn, boolean isEncrypted) {
        // The first argument is the bookmark's JSON text, which goes to addSpineItem. A successful
        // add marks bookmarks dirty unless the list is encrypted, and isDirty false saves at once.
        Book book = this.currentBook;
        if (book == null) {
            book = findBookById(isbn);
        }

        final Boolean added = book.addSpineItem(id);
        if (added && !isEncrypted) {
            setBookmarksDirty(true);
        }
        if (isDirty.equals(false))
            refreshBookmarks(isbn);
    }

    public String resolveRelativePath(String fileName, Book book) {
        String relativePath = book.getPackageDocPath();
        // A leading slash is dropped, and fileName replaces the last path segment. Example:
        // "/OPS/text/ch1.xhtml" gives "OPS/text/" + fileName, while "ch1.xhtml" gives just fileName.
        if (relativePath.indexOf("/") == 0) {
            relativePath = relativePath.substring(1, relativePath.length());
        }
        if (relativePath.contains("/")) {
            final int index = relativePath.lastIndexOf('/');
            relativePath = relativePath.substring(0, index + 1);
            relativePath = relativePath + fileName;
        } else {
            relativePath = fileName;
        }
        return relativePath;
    }

    public String resolveFxlPath(String fileName, Book book) {
        // Applies the same rule as resolveRelativePath to the fixed-layout package path. It
        // returns null when the book has none, and loadTocData then skips the secondary TOC.
        String relativePath = book.getPackageDocPathFxl();
        if (relativePath == null) {
            return null;
        }
        if (relativePath.indexOf("/") == 0) {
            relativePath = relativePath.substring(1, relativePath.length());

        }
        if (relativePath.contains("/")) {
            final int index = relativePath.lastIndexOf('/');
            relativePath = relativePath.substring(0, index + 1);
            relativePath = relativePath + fileName;
        } else {
            relativePath = fileName;
        }
        return relativePath;
    }

    public JSONObject getSettings() {
        return currentBook.getSettingsObject();
    }

    public String getChaptersJson() {
        // Serializes the current book's enrichment list as a JSON array string. An item whose JSON
        // cannot be parsed is logged and left out.
        JSONArray json = new JSONArray();
        final ArrayList<ContentItem> chapters = getCurrentBook().getEnrichments();
        final int size = chapters.size();
        for (int i = 0; i < size; i++) {
            final ContentItem chapter = chapters.get(i);
            try {
                json.put(new JSONObject(chapter.toJson()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return JSONArrayInstrumentation.toString(json);
    }

    public void saveLastRead(String isbn, String timestamp, boolean isAuthenticated, Map<String, String> accessToken) {
        // The location is always stored locally. It is posted to the server only when
        // authenticated and AppConfig.isDebug is set.
        try {
            currentBook.setLastReadLocation(timestamp);
            dataStore.updateLibraryField(isbn, "lastReadLocation", timestamp);
            if (isAuthenticated) {
                if (AppConfig.isDebug) {
                    postReadingProgress(timestamp, isbn, accessToken);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveSettings(String isbn, JSONObject settings) {
        // The settings are stored as a JSON string under the settings key. The object is set on
        // the current book whatever isbn is given.
        JSONObject json = new JSONObject();
        try {
            String settingsJsonString;
            if (!(settings instanceof JSONObject)) {
                settingsJsonString = settings.toString();
            } else {
                settingsJsonString = JSONObjectInstrumentation.toString(settings);
            }
            json.put("settings", settingsJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.updateLibraryExtras(isbn, "settings", json);
        currentBook.setSettingsObject(settings);
    }

    public boolean hasOrganizationBooks() {
        return (organizationBooks != null && organizationBooks.size() > 0);
    }

    public Book findBookByTitle(String title) {
        // Compares the given text with each book's isbn, ignoring case, and returns the first
        // match or null.
        final int size = books.size();
        for (int i = 0; i < size; i++) {
            final Book book = books.get(i);
            if (book.getIsbn().equalsIgnoreCase(title)) {
                return book;
            }
        }
        return null;
    }

    // Returns Book object associated with given id
    public Book findBookById(String isbn) {
        // Returns the first match, ignoring case, or null when no book has that id.
        final int size = books.size();
        for (int i = 0; i < size; i++) {
            final Book book = books.get(i);
            final String bookIsbn = book.getBookId();
            if (bookIsbn.equalsIgnoreCase(isbn)) {
                return book;
            }
        }
        return null;
    }

    public void loadCover(String isbn) {
        // Books not in the list are skipped. The cover is saved as id plus pngExtension, and
        // update() receives successLoadingCoverImage.
        final String path = storagePaths.getFolderPath(isbn);
        final String filename = isbn + AppConstants.pngExtension;
        final Book book = findBookById(isbn);
        if (book != null) {
            final String coverImage = book.getCoverUrl();
            eventSource.downloadAsync(coverImage, path, filename, "successLoadingCoverImage");
        }
    }


    public ArrayList<Book> getBooks() {
        return books;
    }

    public void syncCurrentBookmarks() {
        // Saves the current book's full bookmark list together with the shared dirty flag.
        JSONArray bookmarks = currentBook.toSpineJson(false);
        dataStore.saveBookmarks(bookmarks, currentBook.getBookId(), isBookmarksDirty());
    }

    public void checkAccessCode(String accessCode, boolean isFromResdeem) {
        // POSTs the code with isInfoOnly set to isFromResdeem, and handleAccessCodeResult handles
        // the answer.
        AsyncTaskInstrumentation.execute(new TracedTask<Void, Void, String>() {
            private JSONArray json = null;
            private JSONObject accessCodeJson = null;

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                handleAccessCodeResult(response, isFromResdeem);
            }

            @Override
            protected String doInBackground(Void... params) {
                final WebServiceClient wsc = new WebServiceClient();
                final JSONObject accessCodeJson = new JSONObject();
                try {
                    accessCodeJson.put("code", accessCode);
                    accessCodeJson.put("isInfoOnly", isFromResdeem);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return wsc.post(ServerConfig.getAccessCodeUrl(), JSONObjectInstrumentation.toString(accessCodeJson), null);
            }

        }, new Void[0]);

    }

    public Annotation findBookmarkById(String id) {
        // Searches the current book's bookmarks by id, and returns null when none matches.
        ArrayList<Annotation> bookmarks = currentBook.getSpineItems();
        for (Integer i = 0; i < bookmarks.size(); i++) {
            final Annotation bookmark = bookmarks.get(i);
            if (bookmark.getId().equals(id)) {
                return bookmark;
            }
        }
        return null;
    }

    public void resetSearch() {
        // Clears the filter and rebuilds the shelves from books before the search notification is
        // sent.
        searchText = "";
        rebuildShelves();
        updateLastIndex();
        sendNotification("bookshelfSearchActionPerformed", bookshelfState());
    }

    public void search(String lCase) {
        // A new query has to start from unfiltered shelves, so they are rebuilt first. Repeating
        // the same query filters the already filtered shelves again, which leaves them the same.
        if (!searchText.equals(lCase)) {
            rebuildShelves();
        }
        searchText = lCase;
        refreshFilteredShelves();
        sendNotification("bookshelfSearchActionPerformed", bookshelfState());
    }

    public JSONObject getBookshelfState() {
        return bookshelfState();
    }

    public void selectBook(String isbn) {
        // The selected id must exist in books. Only books at support level 1 load their detail
        // here.
        if (currentBook != null) {
            isCurrentBookOpen = currentBook.getBookId().equals(isbn);
        }
        if (currentBook == null || !currentBook.getBookId().equals(isbn)) {
            currentBook = findBookById(isbn);
        }
        if (currentBook.getSupportLevel() == 1) {
            loadBookDetail(currentBook, "all", true);
        }
    }

    public String getSearchText() {
        return searchText;
    }

    public void setCurrentBook(Book book) {
        // Unlike selectBook, this neither updates isCurrentBookOpen nor loads any detail.
        currentBook = book;
    }

    public JSONArray getBookmarksIfEnabled() {
        // Returns toSpineJson(true) of the current book only while the dirty flag is set, and an
        // empty array otherwise.
        JSONArray bookmarks = new JSONArray();
        Boolean syncEnabled = isBookmarksDirty();
        if (syncEnabled) {
            bookmarks = currentBook.toSpineJson(true);
        }
        return bookmarks;
    }

    public void setSyncFlag(Boolean isSyncEnabled) {
        currentBook.setSyncEnabled(isSyncEnabled);
    }

    @Override
    public void setFacadeName(String name) {
        facadeName = name;
    }

    /**
     * Set user role for the book
     */
    public void setRoleForBook(String isbn) {
        // Only users with role "3" are changed. An INSTRUCTOR access level sets
        // Settings2.currentRole to "2", any other level to "1". An empty isbn uses the book's
        // first subscription.
        final UserProxy up = (UserProxy) errorHandler.getModelStrict("USER_PROXY");

        UserInfo currentUser = up.getUserData();
        if (currentUser.getRole().equals("3")) {
            String userRole = null;
            if (isbn == null || isbn.equals("")) {
                ArrayList<Subscription> subscriptions = currentBook.getSubscriptions();
                userRole = subscriptions.get(0).getAccessLevel();
            } else {
                userRole = currentBook.findSubscription(isbn).getAccessLevel();
            }
            if (userRole.equalsIgnoreCase("INSTRUCTOR")) {
                Settings2.currentRole = "2";
            } else {
                Settings2.currentRole = "1";
            }
        }
    }

    public void refreshFilteredShelves() {
        // Filters all four shelves by the current search text. It filters whatever the shelves
        // hold now, so a fresh rebuild has to come first for a new query.
        if (searchText.equals(""))
            return;
        portalBooks = filterBooks(portalBooks);
        libraryBooks = filterBooks(libraryBooks);
        organizationBooks = filterBooks(organizationBooks);
        eReaderBooks = filterBooks(eReaderBooks);
    }

    /**
     * Returns the offline books from DataStore
     *
     * @return JSONArray
     */
    public JSONArray getOfflineBooks() {
        // Returns the ids of annotations the database holds as not yet synced.
        return dataStore.getUnsyncedAnnotationIds();
    }

    public void setSearchTextAndReset(String searchText) {
        // Clearing the search sets forceRefresh, so the next bookshelf answer rebuilds the shelves
        // without the filter.
        this.searchText = searchText;
        if (searchText.equals(""))
            this.forceRefresh = true;
    }

    public UserEntitlement findMembershipByType(String userMembershipType) {
        // Returns the first membership of that type, or null when there is none or memberships is
        // still null.
        if (memberships == null)
            return null;
        for (int i = 0; i < memberships.size(); i++) {
            UserEntitlement userMembership = memberships.get(i);
            final String membershipType = userMembership.getType();
            if (membershipType.equals(userMembershipType))
                return userMembership;
        }
        return null;
    }

    public boolean hasEReaderBooks() {
        return !(eReaderBooks == null || eReaderBooks.size() <= 0);
    }

    /*
     * Returns the dirty bookmarks as two lists: changed bookmarks and ids of deleted bookmarks.
     */
    public ArrayList<JSONArray> getSubscriptionLists() {
        // Index 0 holds changed bookmarks as JSON and index 1 the ids of deleted ones. Clean
        // bookmarks are left out.
        ArrayList<JSONArray> finalData = new ArrayList<JSONArray>();
        JSONArray operations = new JSONArray();
        JSONArray deletedOperations = new JSONArray();
        ArrayList<Annotation> bookmarks = currentBook.getSpineItems();
        int size = bookmarks.size();
        for (Integer i = 0; i < size; i++) {
            final Annotation bookmark = bookmarks.get(i);
            final Boolean dirty = bookmark.getDirty();
            if (dirty) {
                final Boolean isDeleted = bookmark.getDeleted();
                if (isDeleted) {
                    deletedOperations.put(bookmark.getId());
                } else {
                    operations.put(bookmark.toJson(true));
                }
            }
        }
        finalData.add(operations);
        finalData.add(deletedOperations);
        return finalData;
    }

    @Override
    public void update(Observable o, Object data) {
        // Database events stop the one-shot observation with removeObserver before handling, with
        // two exceptions. BOOKSHELF_DATA_FETCHED stays subscribed, and cover and membership events
        // come from other requests.
        final DataEvent event = (DataEvent) data;
        final String key = event.name;
        if ((key).equals("BOOKSHELF_NO_DATA")) {
            dataStore.removeObserver(this);
            final Boolean isFetchDownloadRequest = (Boolean) event.data;
            sendNotification("fetchBookshelfData", isFetchDownloadRequest);
        } else if ((key).equals("BOOKSHELF_DATA_FETCHED")) {
            try {
                DataManager dm = DataManager.getInstance();
                dm.hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The whole book list is replaced by the database rows. Memberships that never loaded
            // but have books get the default memberships before the shelves are built.
            bookJsonList = (ArrayList<JSONObject>) event.data;
            books = toBookList(bookJsonList);
            if (memberships == null && books.size() > 0) {
                applyMemberships(null);
            }
            this.rebuildShelves();
            updateLastIndex();
            sendNotification("BOOKSHELF_DATA_FETCHED", bookshelfState());
            sendNotification("checkNetworkStatusForBookshelfUpdate");
        } else if ((key).equals("BOOKDETAIL_NO_DATA")) {
            dataStore.removeObserver(this);
            if (currentBook != null) {
                loadCurrentBookDetails();
            }
            // Recorded so that the next BOOKDETAIL_FETCHED payload reports the detail as coming
            // from the server, not the database.
            fetchedFromServer = true;
        } else if ((key).equals("BOOKDETAIL_DATA_FETCHED")) {
            dataStore.removeObserver(this);
            populateBookDetail(event);
            JSONObject bookShelfJson = new JSONObject();
            try {
                bookShelfJson.put("fetchedFromServer", fetchedFromServer);
                bookShelfJson.put("booksList", books);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            sendNotification("BOOKDETAIL_FETCHED", JSONObjectInstrumentation.toString(bookShelfJson));
            fetchedFromServer = false;
        } else if (event.name.equals("BOOKMARKS_FETCHED")) {
            dataStore.removeObserver(this);
            JSONObject bookmarkDetailJson = (JSONObject) event.data;
            JSONArray legacyBookmarks = null;
            try {
                if (bookmarkDetailJson.has("isDirty")) {
                    final Boolean isSyncEnabled = bookmarkDetailJson.getBoolean("isDirty");
                    setBookmarksDirty(isSyncEnabled);
                }
                if (bookmarkDetailJson.has("bookmarksData"))
                    legacyBookmarks = bookmarkDetailJson.getJSONArray("bookmarksData");
                else
                    legacyBookmarks = new JSONArray();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            // The bookmarks are parsed into the current book only when one is set.
            // BOOKMARKS_FETCHED is sent with the text either way.
            if (currentBook != null) {
                String bookmarksText;
                if (!(legacyBookmarks instanceof JSONArray)) {
                    bookmarksText = legacyBookmarks.toString();
                } else {
                    bookmarksText = JSONArrayInstrumentation.toString(legacyBookmarks);
                }
                currentBook.parseSpineItems(bookmarksText);
            }
            String bookmarksText;
            if (!(legacyBookmarks instanceof JSONArray)) {
                bookmarksText = legacyBookmarks.toString();
            } else {
                bookmarksText = JSONArrayInstrumentation.toString(legacyBookmarks);
            }
            sendNotification("BOOKMARKS_FETCHED", bookmarksText);
        } else if (key.equals("successLoadingCoverImage")) {
            final String coverPath = (String) event.data;
            onCoverLoaded(coverPath);
        } else if (key.equals("successLoadingCoverImageForRedeem")) {
            final String coverPath = (String) event.data;
            onRedeemCoverLoaded(coverPath, getCurrentBook());
        } else if (key.equals("failedToLoadFile")) {
            //Sending COVER FAILED_TO_LOAD
            final String bookId = (String) event.data;
            sendNotification("FAILED_LOADING_COVER", bookId);
            Log.i("eventName", "FAILED_TO_LOAD_FILE");
        } else if (key.equals("MEMBERSHIP_INFO_FETCHED")) {
            final String response = (String) event.data;
            JSONArray userEntitlements = null;
            try {
                userEntitlements = new JSONArray(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The membership list is replaced from the stored JSON without any default
            // memberships.
            setMemberships(userEntitlements);
        }
    }

    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public void checkExpiry(JSONObject bookResponseJson) {
        // Only the first subscription is checked. An expired book is removed without a rebuild,
        // because applyBookshelfResponse rebuilds after its loop.
        String bookISBN = "";
        JSONArray bookSubscriptions = null;
        try {
            if (bookResponseJson != null) {
                bookISBN = bookResponseJson.optString("id");
                bookSubscriptions = bookResponseJson.getJSONArray("subscriptions");
            }
            if (bookSubscriptions == null)
                return;
            final JSONObject bookSubscription = (JSONObject) bookSubscriptions.get(0);
            final String oldStatus = bookSubscription.getString("status");
            if (isExpiryEnabled && oldStatus.equals("expired")) {
                removeBook(bookISBN, true, false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getPlan() {
        return plan;
    }

    public void setExpiryEnabled(boolean isExpireEnabled) {
        this.isExpiryEnabled = isExpireEnabled;
    }

    public int getLastIndex() {
        return lastBookIndex;
    }

    public void refreshShelves() {
        // Rebuilds all shelves from books, which also drops any search filter, then recomputes the
        // last index and broadcasts the shelves.
        rebuildShelves();
        updateLastIndex();
        sendNotification("UPDATED_BOOKSHELF", bookshelfState());
    }

    public Boolean isBookmarksDirty() {
        return isBookmarksDirty;
    }

    public void setEReaderSupported(Boolean isEreaderSupported) {
        this.isEReaderSupported = isEreaderSupported;
    }

    public void applyPlan(JSONObject bookShelfJson) {
        // Applies a stored plan's listOfBooks, planId and subjectName without any request.
        applyListOfBooks(bookShelfJson);
    }

    public void setPlan(JSONObject plan) {
        this.plan = plan;
    }

    public void setBookmarksDirty(Boolean isBookmarksDirty) {
        this.isBookmarksDirty = isBookmarksDirty;
    }

    /** True while the shelf is filtered (a subject / plan filter is on). */
    public boolean isFilterApplied() {
        return isFilterEnabled;
    }

    /**
     * Fetches the open book's detail from the server again (GET, its detail URL for its version),
     * stores it as the book's detail file and loads it; without an answer the stored detail is used.
     */
    private static class BookRefreshTask extends AsyncTask<Void, Void, String> {
        private final BookshelfPresenter presenter;
        private final String bookId;

        BookRefreshTask(BookshelfPresenter presenter, String bookId) {
            this.presenter = presenter;
            this.bookId = bookId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The book version is read on the background thread. A missing book sends an empty
            // version in the update url.
            Book book = presenter.findBookById(bookId);
            String version = book != null ? book.getVersion() : "";
            return new WebServiceClient().get(ServerConfig.getBookUpdateUrl(bookId, version));
        }

        @Override
        protected void onPostExecute(String response) {
            // Any failure falls back to the stored detail through fetchBookDetail. That covers a
            // null response, JSON that does not parse and a failed write.
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("error")) {
                    presenter.errorHandler.sendEvent("INITIALIZE_EXCEPTION_HANLDER",
                            json.optString("error"), json.optString("message"));
                    presenter.fetchBookDetail();
                    return;
                }
                AppUtils.getInstance().writeFileText(presenter.storagePaths.getBookDetailJsonPath(bookId), response);
            } catch (Exception e) {
                presenter.fetchBookDetail();
                return;
            }
            // isReady true makes loadCurrentBookDetails skip its detail status reset if the file
            // just written fails to load.
            Settings2.isReady = true;
            presenter.loadCurrentBookDetails();
        }
    }
}
