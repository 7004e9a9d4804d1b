/*
 * Queues book enrichment assets as JSON objects and downloads them one at a time through the
 * Android DownloadManager. Index 0 of the queue is the only active download. enqueue appends an
 * asset and starts it when the queue was empty. startNextDownload hands the head to the system,
 * records its download id in the asset, the database and the ContentItem, and starts a 100 ms
 * polling timer. queryProgress and checkDownloadStatus pass a finished head to onDownloadSuccess
 * and a failed one to onDownloadFailed; both remove the head and start the next asset, and
 * observers receive progress and status changes as DataEvent objects. setListener and setContext
 * must run before anything else, since they create the queue and supply the helpers and the
 * DownloadManager.
 */
package app.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import archive.BookArchive;
import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.book.reader.AppUtils;
import app.data.DataReadException;
import app.storage.BookDatabaseHelper;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import events.DataEvent;
import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetDownloader extends Observable implements DownloadService2 {
    /**
     * Shared instance returned by getInstance, created on its first call.
     */
    static AssetDownloader instance;
    BookshelfPresenter bookStore;
    DownloadManager downloadManager;
    private Context context;
    /**
     * Pending assets in order; index 0 is the one being downloaded, and its JSON gains a
     * downloadId entry once it is handed to the DownloadManager. setListener and setQueue replace
     * the whole list.
     */
    private ArrayList<JSONObject> queue;
    private BookDatabaseHelper settings;
    private StorageLocations storage;
    /**
     * Reason for the latest failure, read by onDownloadFailed to choose the message; any reason
     * other than 1006 resets it to -1.
     */
    private int failReason = -1;
    /**
     * Polling timer, null while no polling runs; startTimer checks it so that only one timer runs
     * at a time.
     */
    private Timer timer;

    private AssetDownloader() {
    }

    /**
     * Builds a request that writes to the local destination file and returns the system's download
     * id, which the rest of the class uses to query and remove the download.
     */
    private long enqueueDownload(String downloadUrl, String title, String destination) {
        Uri downloadUri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(title);
        // The referer header is added only when both boolean resources are true.
        if ((this.context.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY)) &&
        this.context.getResources().getBoolean(R.bool.addRefererHeader)){
        request.addRequestHeader(AppConstants.refererKey, "http://publisher.example");
        }
        request.setDestinationUri(Uri.fromFile(new File(destination)));
        return this.downloadManager.enqueue(request);
    }

    private void startTimer() {
        Log.d("reader", this.timer + "starttimer:" + this.queue.size());
        // Polling starts only for a non-empty queue with no running timer; cancelTimer sets the
        // field back to null so a later call can restart it.
        if ((this.queue != null) && (this.queue.size() > 0) && (this.timer == null)) {
            this.timer = new Timer();
            // Polls the head of the queue and reports its progress every 100 ms
            this.timer.schedule(new TimerTask() {
                public void run() {
                    // Locks on the downloader so a poll doesn't interleave with the synchronized
                    // public methods that change the queue.
                    synchronized (AssetDownloader.this) {
                    try {
                        // An empty queue or a head without downloadId throws here; the catch below
                        // prints it and this tick is skipped.
                        JSONObject asset = AssetDownloader.this.queue.get(0);

                        long downloadId = asset.getLong("downloadId");

                        int progress = queryProgress(downloadId);

                        // Only values strictly between 0 and 100 are reported; failure and
                        // completion are handled inside queryProgress, and 0 or 100 produce no
                        // progress event.
                        if ((progress > 0) && (progress < 100)) {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("assetId", asset.getString("id"));
                                data.put("widgetId", asset.getString("widgetId"));
                                data.put("progress", progress);
                                data.put("bookId", asset.getString("bookId"));
                                data.put("isbn", asset.getString("isbn"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            notifyEvent("assetDownloadProgressChanged", data);
                        }
                     } catch (Exception e) {
                         e.printStackTrace();
                    }
                    }
                 }
            }, 0L, 100);
        }
    }

    /**
     * Starts the head of the queue: resolves its URL, prepares the destination file, hands it to
     * DownloadManager and marks it with status 2 in the database, the ContentItem and for
     * listeners.
     */
    private void startNextDownload() {
        if (!this.queue.isEmpty()) {
            JSONObject asset = this.queue.get(0);
            try {
                String bookId = asset.getString("bookId");

                String isbn = asset.getString("isbn");

                Book book = this.bookStore.findBookById(bookId);

                String downloadUrl = asset.getString("downloadUrl");
                asset.put("downloadUrl", downloadUrl);

                String parentPath = book.getOpcrUrl();
                // Joins the base and relative URL without a doubled slash, e.g. base "base/" and
                // "/img/a.zip" give "base/img/a.zip". Only the base's trailing slash is trimmed,
                // so a base without one and a URL without a leading one are joined as they are.
                if ((parentPath.endsWith("/")) && (downloadUrl.startsWith("/"))) {
                    parentPath = parentPath.substring(0, parentPath.length() - 1);
                }
                downloadUrl = parentPath + downloadUrl;

                String assetId = asset.getString("id");
                String title = asset.getString("title");
                // The destination is built from the relative downloadUrl, not the joined URL, so
                // files mirror the server path under the book's folder. assetPath throws if the
                // path leaves that folder, which sends this asset down the failure path below.
                String destination = assetPath(isbn, asset.getString("downloadUrl"));

                ensureDirectory(destination);
                // Removes any earlier copy at the destination so the new download starts with no
                // existing file.
                deleteFile(destination);

                long downloadId = enqueueDownload(downloadUrl, title, destination);
                asset.put("downloadId", downloadId);

                this.settings.updateAssetDownload(isbn, assetId, 2, downloadId);

                book = this.bookStore.findBookById(bookId);

                ContentItem enrichment;
                // Assets that carry resourceType are looked up with findEnrichmentType, others
                // with findEnrichment; enqueue, updateStatus, onDownloadSuccess and
                // onDownloadFailed make the same choice and must agree.
                if(asset.has("resourceType"))
                {
                    enrichment = book.findEnrichmentType(assetId);
                }
                else
                {
                    enrichment = book.findEnrichment(assetId);
                }

                if (enrichment != null) {
                    enrichment.setDownloadStatus(2);
                    enrichment.setDownloadId(downloadId);
                }

                // startTimer does nothing if polling is already running.
                startTimer();
                if(asset.has("widgetId")) {
                    sendStatus(assetId, asset.getString("widgetId"), 2, bookId, Boolean.valueOf(false));
                }

            }catch (JSONException e) {
                e.printStackTrace();
                // A malformed asset or a destination outside the book folder counts as a generic
                // failure: the error message has no storage note, the asset is removed and the
                // next one starts.
                this.failReason = -1;
                onDownloadFailed();
            }
        }
    }

    private void cancelTimer() {
        Log.d("reader", "cancel asset  timer 368");
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Reconciles the head of a restored queue with DownloadManager: success completes it, and a
     * paused or running download resumes polling.
     */
    private void checkDownloadStatus() {
        JSONObject asset = this.queue.get(0);

        DownloadManager.Query query = new DownloadManager.Query();
        try {
            query.setFilterById(asset.getLong("downloadId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Cursor cursor = this.downloadManager.query(query);
        // If the system has no record for the id, nothing is started and the queue stays idle.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            // 8 = successful, 16 = failed, 4 = paused, 2 = running
            if (status == 8) {
                onDownloadSuccess();
            } else if (status == 16) {
                int reason = cursor.getInt(cursor.getColumnIndex("reason"));
                Log.i("JSLogs", "Reason for downloading failed: " + reason);
                // The failed head is not removed first, so startNextDownload enqueues that same
                // head again.
                startNextDownload();
            } else if ((status == 4) || (status == 2)) {
                startTimer();
            }
        }
        cursor.close();
    }

    /**
     * Creates every missing parent folder of destination, taken from parentPath's split on '/'.
     */
    private void ensureDirectory(String destination) {
        String parentFolder = parentPath(destination);
        File parentDir = new File(parentFolder);
        if (!parentDir.exists()) {
            try {
                parentDir.mkdirs();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    private void deleteFile(String destination) {
        new File(destination).delete();
    }

    /**
     * Puts downloadUrl under the book's storage folder and rejects any path whose canonical form
     * leaves it, e.g. base "/data/b1" with "/../b2/x" becomes "/data/b2/x" and fails. Appending
     * the separator to the prefix stops a sibling such as "/data/b10" from matching "/data/b1".
     * The path returned is the joined, non-canonical one.
     */
    private String assetPath(String isbn, String downloadUrl) throws JSONException {
        String base = this.storage.getFilePath(isbn);
        String path = base + downloadUrl;
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
                throw new JSONException("downloadUrl outside book folder: " + downloadUrl);
            }
        } catch (IOException e) {
            // I/O errors from canonicalization are rethrown as JSONException, so callers handle
            // them through their JSON error path.
            throw new JSONException(String.valueOf(e.getMessage()));
        }
        return path;
    }

    /**
     * Deletes a file or folder tree depth-first, children before their folder; exceptions are
     * printed and leave that entry in place.
     */
    private void deleteRecursively(File fileOrDirectory) {
        this.bookStore.getCurrentBook();
        if (fileOrDirectory != null) {
            try {
                if (fileOrDirectory.isDirectory()) {
                    String[] children = fileOrDirectory.list();
                    if (children.length == 0) {

                        fileOrDirectory.delete();
                    }
                    for (int i = 0; i < children.length; i++) {
                        deleteRecursively(new File(fileOrDirectory, children[i]));
                    }
                    fileOrDirectory.delete();
                } else {
                    fileOrDirectory.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Observable only delivers after setChanged, so each event is wrapped in setChanged and
     * clearChanged; observers run on the calling thread, which is the timer thread for progress
     * events.
     */
    private void notifyEvent(String eventName, JSONObject data) {
        DataEvent event = new DataEvent(eventName, data);
        setChanged();
        notifyObservers(event);
        clearChanged();
    }

    /**
     * Returns bytes_so_far as a percentage of total_size, e.g. 2500 of 10000 bytes gives 25. A
     * failed status runs onDownloadFailed and returns 0; a successful one runs onDownloadSuccess
     * and then still returns the percentage.
     */
    private int queryProgress(long downloadId) {
        Cursor cursor = null;
        int progress = 0;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = this.downloadManager.query(query);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                long currentBytes = cursor.getLong(cursor.getColumnIndex("bytes_so_far"));
                long totalBytes = cursor.getLong(cursor.getColumnIndex("total_size"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                int reason = cursor.getInt(cursor.getColumnIndex("reason"));

                // This failure handling runs on the timer thread while it holds the lock, so the
                // head is gone before the next tick polls.
                if (status == 16) {

                    int r = cursor.getInt(cursor.getColumnIndex("reason"));
                    Log.i("JSLogs", "Reason for downloading failed: " + r);
                    // 1006 = insufficient storage space
                    if (reason == 1006) {
                        this.failReason = 1006;
                    } else {
                        this.failReason = -1;
                    }
                    onDownloadFailed();
                    return 0;
                }

                if (currentBytes > 0L) {
                    if (status == 8) {
                        onDownloadSuccess();
                    }
                    // Multiplying by 100 before the division keeps integer precision: 999 of 1000
                    // bytes gives 99 rather than 0.
                    progress = (int) (currentBytes * 100L / totalBytes);
                }
            } else {
                Log.d("reader", "cursor count is Zero" + downloadId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            cursor.close();
        }
        return progress;
    }

    /**
     * Creates the shared instance on first use; setListener and setContext must still be called on
     * it.
     */
    public static AssetDownloader getInstance() {
        if (instance == null) {
            instance = new AssetDownloader();
        }
        return instance;
    }

    /**
     * Returns path without its last '/'-separated segment, ending in '/'. For example,
     * "/a/b/c.zip" splits into "", "a", "b" and "c.zip" and gives "/a/b/", and a path with no '/'
     * gives an empty string.
     */
    private String parentPath(String path) {
        String[] parts = path.split("/");
        ArrayList<String> _parts = new ArrayList(Arrays.asList(parts));
        _parts.remove(parts.length - 1);
        String parentPath = "";
        for (int i = 0; i < _parts.size(); i++) {
            parentPath = parentPath + _parts.get(i) + "/";
        }
        return parentPath;
    }

    /**
     * Completes the head: gives it status 3 in the database and the ContentItem, removes it,
     * unpacks HTML packages, stops polling, notifies listeners and starts the next asset. A JSON
     * error leaves the affected fields as empty strings, and processing goes on.
     */
    private void onDownloadSuccess() {
        JSONObject asset = this.queue.get(0);
        String assetId = "";
        String bookId = "";
        String type = "";

        String isbn = "";
        String filePath = "";
        try {
            isbn = asset.getString("isbn");
            bookId = asset.getString("bookId");
            assetId = asset.getString("id");
            type = asset.getString("type");

            filePath = assetPath(isbn, asset.getString("downloadUrl"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.settings.updateAssetDownload(isbn, assetId, 3, 0L);

        Book book = this.bookStore.findBookById(bookId);

        ContentItem enrichment;
        if(asset.has("resourceType"))
        {
            enrichment = book.findEnrichmentType(assetId);
        }
        else
        {
            enrichment = book.findEnrichment(assetId);
        }
        if (enrichment != null) {
            enrichment.setDownloadStatus(3);
        }
        this.queue.remove(0);
        // Unpack downloaded HTML packages next to the archive
        if (type.equals("html") && !book.isEnrichmentSecured()) {
            try {
                BookArchive bookArchive = new BookArchive(filePath);
                // Extracts into the archive path with ".zip" removed, e.g. "x/pack.zip" goes into
                // "x/pack".
                bookArchive.extractAll(filePath.replace(".zip", ""));
            } catch (DataReadException e) {
                e.printStackTrace();
            }

        }
        // Polling stops here; startNextDownload starts it again when another asset follows.
        cancelTimer();
        try {
            sendStatus(assetId, asset.getString("widgetId"), 3, bookId, Boolean.valueOf(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.queue.size() > 0) {
            startNextDownload();
        }
    }

    /**
     * Drops the head after a failure and shows a message, adding the storage note when failReason
     * is 1006. It then deletes the asset's database row, resets the ContentItem to status 0,
     * notifies listeners and starts the next asset.
     */
    private void onDownloadFailed() {
        Log.d("reader", "downloading failed");
        JSONObject asset = (JSONObject) this.queue.get(0);
        String assetId = "";
        String bookId = "";
        String assetTitle = "";
        String isbn = "";
        try {
            isbn = asset.getString("isbn");
            assetId = asset.getString("id");
            bookId = asset.getString("bookId");
            assetTitle = asset.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cancelTimer();
        if (this.queue.size() > 0) {
            this.queue.remove(0);
        }

        String completeString = this.context.getString(R.string.COMMON_UNABLE_TO_DOWNLOAD_ASSET) + " " +
                assetTitle;
        if ((this.failReason != -1) && (this.failReason == 1006)) {
            completeString += "." + this.context.getString(R.string.INSUFFICIENT_STORAGE_NOTIFICATION_TXT);
        }
        showToast(completeString);
        this.settings.deleteAssetDownload(assetId, isbn);

        Book book = this.bookStore.findBookById(bookId);
        ContentItem enrichment = asset.has("resourceType") ? book.findEnrichmentType(assetId) : book.findEnrichment(assetId);
        if (enrichment != null) {
            enrichment.setDownloadStatus(0);
        }
        try {
            sendStatus(assetId, asset.getString("widgetId"), 0, bookId, Boolean.valueOf(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // startNextDownload does nothing once the queue is empty.
        startNextDownload();
    }

    /**
     * Removes the first queued entry whose asset id and book id both match; returning right after
     * the removal keeps the loop from reading past the shortened list.
     */
    private void removeFromQueue(String assetId, String bookId)
    {
        int i;
        int n = this.queue.size();
    for (i = 0; i < n; i++) {
        JSONObject asset = (JSONObject) this.queue.get(i);
        try {
        if (asset.getString("id").equals(assetId))
        {
        if (asset.getString("bookId").equals(bookId)) {
            this.queue.remove(i);
            return;
        }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

    /**
     * Publishes assetDownloadStatusChanged with the status numbers used across the class: 1 when
     * queued behind others, 2 when started, 3 when downloaded, 0 when failed or cancelled.
     */
    private void sendStatus(String assetId, String widgetId, int status, String bookId, Boolean isAssetDeleted) {
        JSONObject data = new JSONObject();
        try {
            data.put("assetId", assetId);
            data.put("widgetId", widgetId);
            data.put("status", status);
            data.put("bookId", bookId);

            data.put("isAssetDeleted", isAssetDeleted);
        } catch (JSONException e) {

            e.printStackTrace();
    }
        notifyEvent("assetDownloadStatusChanged", data);
}

    /**
     * Casts the stored context to Activity, so setContext needs an Activity. The snackbar is
     * posted to the UI thread because failures are reported from the timer thread.
     */
    private void showToast(final String message) {

        final Activity activity = (Activity) this.context;

        activity.runOnUiThread(new Runnable() {
        public void run() {
            AppUtils.showSnackbar(activity, message, 0);
        }
    });
}
    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
    }

    @Override
    public synchronized void enqueue(String assetData) {
        try {
            JSONObject asset = new JSONObject(assetData);
            Book book = this.bookStore.getCurrentBook();

            String bookId = book.getBookId();
            String id = asset.getString("id");
            book.getOpcrUrl();
            // getString throws when downloadUrl is missing, so such an asset is rejected before
            // anything is stored.
            asset.getString("downloadUrl");

            ContentItem enrichment;
            if(asset.has("resourceType"))
            {
                enrichment = book.findEnrichmentType(id);
            }
            else
            {
                enrichment = book.findEnrichment(id);
            }

            if (enrichment.getDownloadStatus() > 0) {
                Log.d("reader", "Already added to list");
                return;
            }
            asset.put("isbn", book.getIsbn());
            asset.put("bookId", bookId);

            enrichment.setDownloadStatus(1);

            this.settings.insertAssetDownload(asset);

            this.queue.add(asset);
            if (this.queue.size() == 1) {
                startNextDownload();
            } else if(asset.has("widgetId")) {
                sendStatus(id, asset.getString("widgetId"), 1, bookId, Boolean.valueOf(false));

            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context;

        // Every method that enqueues, queries or removes downloads uses the DownloadManager taken
        // from this context.
        this.downloadManager = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Override
    public synchronized void setQueue(ArrayList<JSONObject> queue) {
        this.queue = queue;
        checkDownloadStatus();
    }

    @Override
    public void deleteObservers() {
        super.deleteObservers();
    }

    @Override
    public synchronized void updateStatus(String assetData, String bookId) {
        try {
            // Polling stops here and restarts in finally, so it resumes for whatever head remains,
            // even after an exception.
            cancelTimer();
            JSONObject asset = new JSONObject(assetData);
            Book book;
            if (bookId.equals("")) {
                book = this.bookStore.getCurrentBook();
            } else {
                book = this.bookStore.findBookById(bookId);
            }

            String currentBookId = book.getBookId();
            String isbn = book.getIsbn();
            String id = asset.getString("id");
            ContentItem enrichment = asset.has("resourceType") ? book.findEnrichmentType(id) : book.findEnrichment(id);
            int previousDownloadStatus = enrichment.getDownloadStatus();
            String filePath = assetPath(isbn, asset.getString("downloadUrl"));
            Boolean isAssetDeleted = Boolean.valueOf(false);

            switch (previousDownloadStatus) {
                case 2:
                    long downloadId;

                    // Prefers the id stored on the ContentItem and falls back to the JSON's
                    // downloadId.
                    if (enrichment.getDownloadId() != 0L) {
                        downloadId = enrichment.getDownloadId();
                    } else {
                        downloadId = asset.getInt("downloadId");
                    }
                    this.downloadManager.remove(downloadId);
                    deleteFile(filePath);
                    break;
                case 3:

                    deleteFile(filePath);
                    isAssetDeleted = Boolean.valueOf(true);
            }
            removeFromQueue(id, currentBookId);
            this.settings.deleteAssetDownload(id, isbn);
            enrichment.setDownloadStatus(0);
            sendStatus(id, asset.getString("widgetId"), 0, currentBookId, isAssetDeleted);
            // Only cancelling an active download frees the single download slot, so only then does
            // the next asset start.
            if (previousDownloadStatus == 2) {

                startNextDownload();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            startTimer();
        }

    }

    @Override
    public void setListener(BookshelfPresenter bookStore) {
        this.bookStore = bookStore;
        this.settings =BookDatabaseHelper.getInstance();
        this.storage = StorageLocations.getInstance();
        this.queue = new ArrayList();
    }

    @Override
    public void pause(String bookId) {
        ArrayList<ContentItem> enrichments = this.bookStore.findBookById(bookId).getEnrichments();

        int n = enrichments.size();
        for (int i = 0; i < n; i++) {
            ContentItem enrichment = enrichments.get(i);
            if ((!enrichment.isDownloadable()) || (enrichment.getDownloadStatus() <= 0)) {
                continue;
            }
            updateStatus(enrichment.toJson(), bookId);
        }
    }

    @Override
    public void resume(String bookId) {
        ArrayList<ContentItem> enrichments = this.bookStore.findBookById(bookId).getEnrichments();

        int n = enrichments.size();
        for (int i = 0; i < n; i++) {
            ContentItem enrichment = enrichments.get(i);
            if ((enrichment.isDownloadable()) && (enrichment.getDownloadStatus() > 0) && (enrichment.getDownloadStatus() < 3)) {
                Log.d("reader", "cancelDownload:" + enrichment.getId());
                updateStatus(enrichment.toJson(), bookId);
            }
        }
    }

    @Override
    public void cancel(String bookId) {
        Book book = this.bookStore.findBookById(bookId);
        ArrayList<ContentItem> enrichments = book.getEnrichments();

        int n = enrichments.size();
        for (int i = 0; i < n; i++) {
            ContentItem enrichment = enrichments.get(i);
            if ((!enrichment.isDownloadable()) || (enrichment.getDownloadStatus() != 0)) {
                continue;
            }
            if ((book.hasActivePortal()) && (!book.findTocItem(enrichment.getChapterId()).getForSample())) {
                continue;
            }
            enqueue(enrichment.toJson());
        }
    }

    @Override
    public synchronized void refresh() {
        cancelTimer();
        this.queue.clear();
    }

    @Override
    public synchronized void remove(String isbn) {
        cancelTimer();
        Boolean shouldStartEnqueue = Boolean.valueOf(false);
        JSONObject asset;

        for (int i = 0; i < this.queue.size(); i++) {
            asset = this.queue.get(i);
            try {
                if (asset.getString("isbn").equals(isbn)) {
                    if ((asset.has("downloadId")) && (asset.getLong("downloadId") != -1L) && (asset.getLong("downloadId") != 0L)) {

                        this.downloadManager.remove(asset.getLong("downloadId"));
                        shouldStartEnqueue = Boolean.valueOf(true);
                    }
                    this.queue.remove(i);
                    // Stepping i back after the removal keeps the element that moved into this
                    // index from being skipped.
                    i--;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        deleteRecursively(new File(this.storage.getFilePath(isbn)));
        if (shouldStartEnqueue.booleanValue()) {
            startNextDownload();
        }
        startTimer();
    }
}
