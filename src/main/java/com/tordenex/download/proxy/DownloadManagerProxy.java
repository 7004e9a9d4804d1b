/*
 * Coordinates book downloads for the bookshelf. Queued books are tracked in activeDownloads and
 * downloadsById, and each one goes through a detail fetch, a first sync or the package download.
 * Package and database files are queued on the platform DownloadManager to temporary paths and
 * renamed into place when the download service reports completion. Service results arrive through
 * the ResultReceiver that registerReceiver installs in ProcessHelper, and downloader and database
 * events arrive through Observer.update. initialize sets up the fields the other methods use, and
 * attachActivity has to run before a start, cancel or completion, since these need the activity
 * and the system DownloadManager.
 */
package com.tordenex.download.proxy;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.taldatra.service.DownloadService;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.bookshelf.model.NotificationModel;

import app.core.BasePresenter;

import app.storage.AppConfig;
import app.storage.BookDatabaseHelper;
import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.reader.AppUtils;
import app.download.AssetDownloader;
import app.download.DownloadController;
import app.download.DownloadQueueManager;
import app.download.DownloadService2;
import app.webservice.WebServiceClient;
import config.ServerConfig;
import app.util2.AppConstants;
import app.util2.DownloadConstants;
import app.util2.ProcessHelper;
import app.util2.StorageLocations;

import events.DataEvent;

import app.core.ServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the asset downloader, the recording queue and, after each addObserver call on it, the
 * book database; update casts every argument it receives to DataEvent.
 */
@Instrumented
public class DownloadManagerProxy extends BasePresenter implements Observer {
    /**
     * Set only by attachActivity; used for resources, snackbars and starting the download service.
     */
    private Activity activity;
    /**
     * Null until attachActivity runs; every enqueue and remove of a system download goes through
     * it.
     */
    private DownloadManager systemDownloadManager = null;

    private BookshelfPresenter libraryProxy;
    private DownloadService2 assetProxy;
    private ServiceLocator eventTracker;
    private BookDatabaseHelper bookStore;
    private DownloadController recordingProxy;
    private Timer timer = null;
    /**
     * Books with a download in progress; contains and remove compare with Book.equals, and a book
     * here is normally also in downloadsById.
     */
    private ArrayList<Book> activeDownloads;
    /**
     * Maps book id to Book so that service results, which carry the id as the NotificationModel's
     * title, can find their book.
     */
    private HashMap<String, Book> downloadsById;
    /**
     * Last busy value reported with a cancel or pause; while it is true, cancelOrQueue defers
     * cancels into pendingCancels instead of running them.
     */
    private boolean busyFlag = false;
    /**
     * Cancels deferred while busyFlag was set; they are run when the service sends result code
     * 124.
     */
    private ArrayList<Book> pendingCancels;
    private StorageLocations pathResolver = StorageLocations.getInstance();
    /**
     * Running detail tasks keyed by book id, kept so cancelTasks can stop them.
     */
    private HashMap<String, Object> detailTasks;
    /**
     * Running sync tasks (BookSyncTask) keyed by book id; a sync task removes its own entry when
     * it finishes.
     */
    private HashMap<String, Object> searchTasks;
    /**
     * Set by each startDownload; buildSyncPayload sends the existing annotations only when this is
     * true and the update type is 1.
     */
    private boolean syncRequested = false;

    public DownloadManagerProxy(String sessionKey) {
        super(sessionKey);
    }

    @Override
    public void initialize(String sessionKey) {
        super.initialize(sessionKey);
        this.bookStore = BookDatabaseHelper.getInstance();
        this.activeDownloads = new ArrayList<Book>();
        this.downloadsById = new HashMap<String, Book>();
        this.pendingCancels = new ArrayList<Book>();
        this.eventTracker = ServiceLocator.getInstance();
        // Books are looked up by id in the shelf presenter fetched here, so it has to be
        // registered under this name before initialize.
        this.libraryProxy = (BookshelfPresenter) eventTracker.getModelStrict("LIBRARY_PROXY");
        this.assetProxy = AssetDownloader.getInstance();
        this.assetProxy.setListener(libraryProxy);
        // Clearing the asset downloader's observers first leaves this instance as its only
        // observer, even when initialize runs again.
        this.assetProxy.deleteObservers();
        this.assetProxy.addObserver(this);
        this.recordingProxy = DownloadQueueManager.getInstance();
        this.recordingProxy.init();
        this.recordingProxy.addObserver(this);
        this.detailTasks = new HashMap<String, Object>();
        this.searchTasks = new HashMap<String, Object>();
        // Installs the receiver that routes download-service results back into this instance.
        registerReceiver();
    }

    public void updateDownloadsStatus(){
        // The database replies through update; a DOWNLOAD_DATA_FETCHED event there restores the
        // listed books into activeDownloads.
        bookStore.addObserver(this);
        bookStore.fetchPendingDownloads();
    }
    public void clearDownloads(){
        // The reply is handled in update, where DOWNLOADABLE_RECORDINGS_FETCHED hands the list to
        // the recording queue.
        bookStore.addObserver(this);
        bookStore.fetchDownloadableRecordings();
    }
    public void pauseAsset(String assetId) {
        this.assetProxy.pause(assetId);
    }
    public void setAssetStatus(String assetId, String status) {
        this.assetProxy.updateStatus(assetId, status);
    }
    public void removeAssetFiles(String isbn) {
        this.assetProxy.remove(isbn);
    }
    public void resumeAsset(String assetId) {
        this.assetProxy.resume(assetId);
    }
    public void cancelAsset(String assetId){
        this.assetProxy.cancel(assetId);
    }
    public void downloadRecording(String fileName) {
        this.recordingProxy.enqueue(fileName);
    }
    public void stopRecording(String fileName){
        this.recordingProxy.cancel(fileName);
    }
    public void updateRecordingState(String fileName) {
        // Removes the named recording's download from the recording queue; does nothing when the
        // queue was never set.
        if(this.recordingProxy != null){
            this.recordingProxy.deleteDownload(fileName);
        }
    }
    public void loadAsset(String url){
        this.assetProxy.enqueue(url);
    }

    @Override
    public void setFacadeName(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public void update(Observable obj, Object arg) {
        // Dispatches on the event name; names not listed below are ignored.
        DataEvent ev = (DataEvent) arg;
        // Rows of downloads that were in progress; restoreDownloads turns them back into queued
        // books.
        if(ev.name.equals("DOWNLOAD_DATA_FETCHED")){
            this.bookStore.addObserver(this);
            restoreDownloads((ArrayList<JSONObject>)ev.data);
        } else if(ev.name.equals("DOWNLOAD_ROW_DELETED")){
            // Only re-registers with the database; nothing else is done for a deleted row.
            this.bookStore.addObserver(this);

        } else if(ev.name.equals("DOWNLOADABLE_ASSETS_FETCHED")) {
            ArrayList<JSONObject> data = (ArrayList<JSONObject>)ev.data;
            this.assetProxy.setQueue(data);
        } else if(ev.name.equals("assetDownloadStatusChanged")) {
            // Status and progress from the asset downloader are forwarded unchanged as app events
            // of the same name.
            this.eventTracker.sendEvent("assetDownloadStatusChanged",ev.data);
        } else if(ev.name.equals("assetDownloadProgressChanged")){
            this.eventTracker.sendEvent("assetDownloadProgressChanged",ev.data);
        } else if(ev.name.equals("DOWNLOADABLE_RECORDINGS_FETCHED")){
            this.recordingProxy.setQueue((ArrayList<JSONObject>)ev.data);
        }
    }
    /**
     * For each row, looks up the book by its id and copies the four stored ids onto it before
     * queuing it: the downloadIdKey value into lastAccessTime, bookDetailDownloadIdKey into
     * lastSyncedTime, saveSyncDownloadIdKey into lastViewTime and searchDownloadIdKey into
     * syncTime. These are the same Book fields that the start and cancel paths read.
     */
    private void restoreDownloads(ArrayList<JSONObject> data){
        int size = data.size();
        for(int i = 0; i < size;i++){
            try{
                String key = data.get(i).getString(DownloadConstants.bookIdKey);
                Book downloadableBook = libraryProxy.findBookById(key);
                JSONObject rawData = data.get(i);
                downloadableBook.setLastAccessTime(rawData.getLong(DownloadConstants.downloadIdKey));
                downloadableBook.setLastSyncedTime(rawData.getLong(DownloadConstants.bookDetailDownloadIdKey));
                downloadableBook.setLastViewTime(rawData.getLong(DownloadConstants.saveSyncDownloadIdKey));
                downloadableBook.setSyncTime(rawData.getLong(DownloadConstants.searchDownloadIdKey));
                this.activeDownloads.add(downloadableBook);
            } catch (JSONException e){
                // A row missing a key is skipped and not queued, though setters that ran before
                // the missing key have already changed its book; the other rows are still
                // restored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts every shelf book into downloadsById without replacing existing entries, so service
     * results can resolve books restored by restoreDownloads, which only fills activeDownloads.
     */
    public void syncDownloadsFromLibrary(){
        if(libraryProxy != null){
            for(Book book:libraryProxy.getBooks()){
                if(!downloadsById.containsKey(book.getBookId())){
                    downloadsById.put(book.getBookId(),book);
                }
            }
        }
    }

    public void stopSync() {
        this.bookStore.addObserver(this);
        this.bookStore.loadDownloads(false);
    }

    public boolean isQueued(Book book) {
        // False before initialize has created the list.
        return (this.activeDownloads != null && this.activeDownloads.contains(book)) ? true : false;
    }

    /**
     * Cancels a book's download and resets it to status 0. The ISBN folder and asset files are
     * deleted only when no other book id with the same ISBN is downloaded, since all books of one
     * ISBN use the same ISBN folder.
     */
    public void cancelDownload(Book book) {
        String key = book.getBookId();
        String isbn = book.getIsbn();
        long fileId = book.getLastAccessTime();
        long searchDbFileId = book.getSyncTime();
        Boolean hasOtherBooks = bookStore.hasOtherBookDownloaded(isbn,key);
        if(!hasOtherBooks){
            deleteBookFiles(isbn);
        }
        // lastAccessTime holds the package's system download id and syncTime the search
        // database's; both are taken off the system queue, which needs attachActivity to have run.
        this.systemDownloadManager.remove(fileId);
        this.systemDownloadManager.remove(searchDbFileId);
        // pageDirection holds the download percentage written by dispatchProgressUpdate, so it is
        // cleared with the status fields.
        book.setPageDirection(0);
        book.setDownloadStatus(0);
        book.setSortIndex(0);
        bookStore.updateDownloadStatus(0,key);
        notifyStatusChanged(book,0);
        book.setSearchDbStatus(0);
        bookStore.updateSearchDownloadStatus(0,key);
        if(!hasOtherBooks){
            removeAssetFiles(isbn);
        }
        // Finally lets the shelf drop its stored data for this id.
        this.libraryProxy.clearBookData(key);
    }
    /**
     * Deletes every file in the book id's folder except the cover named id plus the png extension,
     * e.g. key B1 keeps only B1 with that extension; with removeFiles true nothing is deleted, and
     * cancelTasks passes false.
     */
    public void deleteStaleFiles(String key,Boolean removeFiles){
        String fileName = key + AppConstants.pngExtension;
        String directoryName = pathResolver.getFolderPath(key);
        File cover = new File(directoryName);
        File[] fileList = cover.listFiles();
        // listFiles returns null when the folder is missing or unreadable, leaving nothing to
        // delete.
        if(fileList == null){
            return;
        }
        int size = fileList.length;
        for(int i = 0;i < size;i++) {
            if(!fileList[i].getName().equals(fileName) && !removeFiles) {
                fileList[i].delete();
            }
        }
    }
    /**
     * Deletes the entries directly in the ISBN folder; a nested folder goes only if it is empty,
     * since File.delete does not recurse.
     */
    public void deleteBookFiles(String isbn){
        String fileDirectory = pathResolver.getFilePath(isbn);
        File directory = new File(fileDirectory);
        File[] fileList = directory.listFiles();
        if(fileList == null){
            return;
        }
        int size = fileList.length;
        for(int i = 0;i < size;i++) {
            fileList[i].delete();
        }
    }

    /**
     * Parses the reply of fetchBookDetails and reports it as events. Returns true only for a JSON
     * object without an error key; a null, blank or unparseable reply sends no event and returns
     * false.
     */
    protected boolean handleBookDetailResponse(String bookDetail) {
        boolean isSuccess=false;
        if(bookDetail != null && bookDetail.trim().length()>0){
            try {
                JSONObject tempBookDetailData = new JSONObject(bookDetail);
                if(tempBookDetailData.has("error")){
                    String error_code = tempBookDetailData.optString("error");
                    String error_description= tempBookDetailData.optString("message");
                    // The error code and message go to the exception handler event before the
                    // not-fetched event.
                    this.eventTracker.sendEvent("INITIALIZE_EXCEPTION_HANLDER", error_code,error_description);
                    this.eventTracker.sendEvent("BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION");
                } else {
                    this.eventTracker.sendEvent("BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION", tempBookDetailData);
                    isSuccess=true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    public void subscribeUpdates(){
        this.bookStore.addObserver(this);
    }
    public void removeBookDownloads(String id){
        // The id has to be on the shelf, since the book found is used directly. Files are removed
        // only when no other book id with this ISBN is still downloaded.
        Book book = libraryProxy.findBookById(id);
        String isbn =book.getIsbn();
        if(!this.bookStore.hasOtherBookDownloaded(isbn,id)){
            this.bookStore.deleteBookAssets(isbn);
            removeAssetFiles(isbn);
            deleteBookFiles(isbn);
        }
    }

    public void fetchBookDetails(String bookId) {
        // The fetch runs on a background task; its reply is handled on the main thread by
        // handleBookDetailResponse.
        AsyncTaskInstrumentation.execute(new BookDetailFetchTask(this, bookId), new Void[0]);
    }

    public void registerReceiver() {


        // Replaces ProcessHelper's uiReceiver, so only the instance that registered last gets
        // service results. The Handler binds to the calling thread's looper, so results run on
        // that thread, which must have a looper.
        ProcessHelper.getInstance().uiReceiver = new ResultReceiver(new Handler()){

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Each result code runs one handler and other codes are ignored; handlers find the
                // book by the parcelled NotificationModel's title.
                switch (resultCode) {
                    case 121:
                        NotificationModel statusModel = resultData.getParcelable("NotificationModel");
                        dispatchStatusUpdate(statusModel);
                        break;
                    case 122:
                        NotificationModel progressModel = resultData.getParcelable("NotificationModel");
                        dispatchProgressUpdate(progressModel);
                        break;
                    case 123:
                        NotificationModel completedModel = resultData.getParcelable("NotificationModel");
                        dispatchDownloadCompleted(completedModel);
                        break;
                    case 124:
                        // Runs the cancels that were deferred while the service was busy.
                        processPendingCancels();
                        break;
                    case 125:
                        NotificationModel cancelModel = resultData.getParcelable("NotificationModel");
                        // The busy flag is stored with the cancel; when the DOWNLOAD_FAILED string
                        // matches, a failure notification goes out before the cancel is processed.
                        boolean busyJobFlag = resultData.getBoolean("busy_flag");
                        String failure = resultData.getString("DOWNLOAD_FAILED");
                        if(failure.equals("DOWNLOAD_FAILED")){
                            sendNotification("DOWNLOAD_FAILED");
                        }
                        dispatchCancelRequest(cancelModel, busyJobFlag);
                        break;
                    case 127:
                        // A pause result takes the same cancel path as a cancel result.
                        NotificationModel pauseModel = resultData.getParcelable("NotificationModel");
                        boolean flag = resultData.getBoolean("busy_flag");
                        dispatchPause(pauseModel, flag);
                        break;
                    case 129:
                        removeCompletedDownloads();
                        break;
                }
            }

        };
    }

    private void notifyStatusChanged(Book book,int status){
        // Sends the new status to the book's own listeners as downloadStatusChanged.
        book.notifyChange("downloadStatusChanged",status);
    }
    private void startDownloadTask(Book book, long downloadTime) {
        final String bookId = book.getBookId();
        // The update type is later read by buildSyncPayload to decide whether existing annotations
        // are sent.
        int downLoadStatus = book.getUpdateRequiredType();
        // Runs on the shared thread pool so several books' syncs can run in parallel; the task is
        // kept under the book id so cancelTasks can stop it.
        AsyncTask downloadTask = AsyncTaskInstrumentation.executeOnExecutor(
                new BookSyncTask(this, bookId, book, downloadTime, downLoadStatus),
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        searchTasks.put(bookId, downloadTask);
    }
    private void startDetailDownloadTask(Book book, long downloadTime) {
        final String bookId = book.getBookId();
        // downloadTime is not passed to the detail task; the task is stored in detailTasks for
        // cancelTasks.
        AsyncTask downloadTask = AsyncTaskInstrumentation.executeOnExecutor(
                new BookDetailTask(this, book, bookId),
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        detailTasks.put(bookId, downloadTask);
    }

    public void refreshAssets() {
        this.assetProxy.refresh();
    }
    private void renameBookFiles(String isbn){
        // Moves the temporary video file to its final video path inside the ISBN folder.
        String folderPath = pathResolver.getFilePath(isbn);
        String tempVideoDBPath = pathResolver.getTempVideoPath(isbn);
        String videoPath = pathResolver.getVideoPath(isbn);
        renameFile(folderPath, tempVideoDBPath, videoPath);
    }
    private void renameSearchFiles(String isbn){

        // Same move for the Fxl database pair fetched by scheduleSearchDbDownload.
        String folderPath = pathResolver.getFilePath(isbn);
        String tempFxlDBPath = pathResolver.getTempFxlDatabasePath(isbn);
        String fxlPath = pathResolver.getFxlDatabasePath(isbn);
        renameFile(folderPath, tempFxlDBPath, fxlPath);
    }
    private void renameAssetFiles(String isbn){
        // Same move for the database fetched by enqueueSearchDbDownload.
        String folderPath = pathResolver.getFilePath(isbn);
        String tempDBPath = pathResolver.getTempDatabasePath(isbn);
        String filePath = pathResolver.getDatabasePath(isbn);
        renameFile(folderPath, tempDBPath, filePath);

    }


    public void attachActivity(Activity context) {
        // Start, cancel and completion all use the activity and the system DownloadManager fetched
        // here.
        this.activity = context;
        systemDownloadManager=(DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Both downloaders get the same activity as their context.
        this.assetProxy.setContext(this.activity);
        this.recordingProxy.setContext(this.activity);
    }



    /**
     * Builds the body of the first sync request; the filter lists annotations, settings and
     * bookmarks. With update type 1 and syncRequested set it sends the stored last sync time and
     * the offline books with empty annotation and bookmark lists; otherwise lastSyncTime is the
     * string 0. A JSONException returns whatever was built so far.
     */
    private JSONObject buildSyncPayload(int currentUpdate,String key) {
        JSONArray array = new JSONArray();
        array.put("annotations");
        array.put("settings");
        array.put("bookmarks");
        JSONObject syncObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        JSONArray temp = new JSONArray();
        try {
            if(currentUpdate == 1&& syncRequested){
                syncObject.put("lastSyncTime",libraryProxy.getLastSyncTime(key));
                syncObject.put("existingAnnotations",libraryProxy.getOfflineBooks());
                // The same empty array is put under both keys.
                syncObject.put("annotations",temp);
                syncObject.put("bookmarks",temp);
            } else {
                syncObject.put("lastSyncTime","0");
            }
            syncObject.put("syncFilter",array);
            // Premium builds send the object as a string under syncData; others send the object
            // itself.
            if(AppConfig.isPremium){
                requestObject.put("syncData",JSONObjectInstrumentation.toString(syncObject));
            } else {
                requestObject = syncObject;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }
    /**
     * Queues one file on the system DownloadManager and returns its id. An old file at the target
     * is deleted first because the request writes to that exact path, and the download shows no
     * system notification.
     */
    private long enqueueSystemDownload(String url,String title,String saveLocation) {
        long downloadId;
        File file = new File(saveLocation);
        if(file.exists()){
            file.delete();
        }
        Uri newurl = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(newurl);
        request.setTitle(title);
        // The referer header is added only when both boolean resources are true.
        if(activity.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY) && activity.getResources().getBoolean(R.bool.addRefererHeader) ){
            request.addRequestHeader(AppConstants.refererKey,"http://publisher.example");
        }
        request.setDestinationUri(Uri.fromFile(new File(saveLocation)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        downloadId = this.systemDownloadManager.enqueue(request);
        return downloadId;
    }
    /**
     * Creates the book id folder and the ISBN folder, one level each; mkdir makes no missing
     * parents, and its result is not checked.
     */
    private void ensureDirectories(String key,String isbn){
        String directoryName = pathResolver.getFolderPath(key);
        String fileDirectory = pathResolver.getFilePath(isbn);
        File cover = new File(directoryName);
        if(!cover.exists()){
            cover.mkdir();
        }
        File file = new File(fileDirectory);
        if(!file.exists()){
            file.mkdir();
        }
    }

    /**
     * A null or empty id does nothing; a URL that is missing, the text null, or not http(s) sends
     * DOWNLOAD_URL_NOT_FOUND; a book already in activeDownloads is left as it is.
     */
    public void startDownload(String bookId, boolean syncRequested) {
        // Stored before any check, so a later BookSyncTask reads it through buildSyncPayload.
        this.syncRequested = syncRequested;
        if(bookId != null && !bookId.equalsIgnoreCase("")){
            // The id has to belong to a shelf book, since the book found is used directly.
            Book book = libraryProxy.findBookById(bookId);
            String url = book.getDownloadUrl();
            if(url != null && !url.equals("") && !url.equals("null")
                    && (url.startsWith("https://") || url.startsWith("http://"))){
                if(!activeDownloads.contains(book)){
                    book.setDownloadStatus(2);
                    notifyStatusChanged(book,2);
                    Activity context = this.activity;
                    AppUtils.showSnackbar(context, String.format(
                            context.getResources().getString(
                                    R.string.DOWNLOAD_STARTED_MESSAGE), book.getTitle()),0);
                    activeDownloads.add(book);
                    if(!downloadsById.containsKey(book.getBookId())){
                        downloadsById.put(book.getBookId(),book);
                    }
                    // The database row and the folders are set up before any path starts, since
                    // later steps write ids and files into them.
                    bookStore.insertDownloadRecord(bookId, book.getIsbn());
                    ensureDirectories(bookId, book.getIsbn());
                    boolean extraContentExists = hasExtraContent(book);
                    // With no detail stored yet, the detail is fetched first. With a saved sync
                    // and either an update type other than 1 or no highlights and notes, the
                    // package download starts at once; otherwise the sync runs first. Example:
                    // update type 1, sync saved and two highlights lead to the sync path.
                    if(book.getDetailPopulated() == 0){
                        startNewDownload(book);
                    } else if(book.getSaveSyncPopulated() != 0
                            && (book.getUpdateRequiredType() != 1 || !extraContentExists)){
                        startDownloadService(book);
                    } else {
                        startFallbackDownload(book);
                    }
                }
            } else {
                sendNotification("DOWNLOAD_URL_NOT_FOUND");
            }
        }
    }

    /**
     * The number of books already downloading for the ISBN decides. At zero, system downloads are
     * queued for the package and its database (and the Fxl database for dual-layout books) and the
     * download service is started. Otherwise an ISBN that is already downloaded completes the book
     * at once, and one still downloading makes the book share the running download's id.
     */
    public void startDownloadService(Book book) {
        int downloadingCount = bookStore.countDownloadingBooks(book.getIsbn());

        Integer action = 2;
        if(downloadingCount == 0){
            String key = book.getBookId();
            String videoPath = pathResolver.getVideoPath(book.getIsbn());
            String tempVideoDBPath = pathResolver.getTempVideoPath(book.getIsbn());
            Log.d("launchBookIssueLog", tempVideoDBPath);
            File file = new File(videoPath);
            // Removes the final package file so that only the new download is renamed into place
            // at completion.
            if(file.exists()){
                file.delete();
            }
            long downloadId = enqueueSystemDownload(book.getDownloadUrl(),book.getTitle(), tempVideoDBPath);
            // lastAccessTime keeps the package's download id, which cancel and restore read back.
            book.setLastAccessTime(downloadId);
            book.setSearchDbStatus(2);
            bookStore.updateDownloadStatus(action, key);
            bookStore.updateDownloadLong(key, "downloadId", downloadId);
            long searchDbDownloadId = enqueueSearchDbDownload(book);
            book.setSyncTime(searchDbDownloadId);
            book.setSearchDbStatus(2);
            if(book.isDualLayout()){
                scheduleSearchDbDownload(book);
            }
            // The service gets the book as a NotificationModel with the start action; its results
            // come back to the receiver set by registerReceiver.
            activity.startService(new Intent(activity, DownloadService.class)
                    .putExtra("NotificationModel",new NotificationModel(book))
                    .setAction("com.taldatra.openpage.action_start_download"));
        } else if(bookStore.isBookDownloaded(book.getIsbn())){
            // Another book with this ISBN already holds the files, so this one is completed and
            // dropped from both queue collections.
            completeDownload(book);
            activeDownloads.remove(book);
            downloadsById.remove(book.getBookId());
        } else {
            String key = book.getBookId();
            // Shares the running download: the id the database holds for the ISBN, widened from
            // int, becomes this book's downloadId, so a cancel of either book finds the same
            // system download.
            int count = bookStore.getDownloadIdByIsbn(book.getIsbn());
            book.setSearchDbStatus(2);
            long id = count;
            book.setLastAccessTime(id);
            bookStore.updateDownloadStatus(action, key);
            bookStore.updateDownloadLong(key, "downloadId", id);
        }
    }


    private void scheduleSearchDbDownload(Book book) {
        // The URL is the package URL with every .epub replaced by the Fxl suffix, e.g. a URL
        // ending b.epub ends in b plus that suffix; the returned download id is discarded.
        String url = book.getDownloadUrl().replace(".epub", AppConstants.fxlDbSuffix);
        String key = book.getBookId();
        String fxlDatabasePath = pathResolver.getFxlDatabasePath(book.getIsbn());
        String tempFxlSearchDb = pathResolver.getTempFxlDatabasePath(book.getIsbn());
        Log.d("launchBookIssueLog", "Storage path for SearchDB=" + tempFxlSearchDb);
        File fxlDbFile = new File(fxlDatabasePath);
        // Deletes the final Fxl file before the new download goes to the temporary path.
        fxlDbFile.delete();
        enqueueSystemDownload(url, key + " db", tempFxlSearchDb);

    }

    private long enqueueSearchDbDownload(Book book) {
        long downloadId;
        // Same rewrite with the database extension; the id and status 2 are stored so cancel and
        // restore can find this download.
        String url = book.getDownloadUrl().replace(".epub", AppConstants.dbExtension);
        String key = book.getBookId();
        String storagePath = pathResolver.getDatabasePath(book.getIsbn());
        String tempStoragePath = pathResolver.getTempDatabasePath(book.getIsbn());
        Log.d("launchBookIssueLog", "StoragePth for searchDB,DMP316="+storagePath);
        File dir = new File(storagePath);
        // Deletes the final database file before downloading to the temporary path.
        dir.delete();
        downloadId = enqueueSystemDownload(url, key + " db", tempStoragePath);
        bookStore.updateDownloadLong(key, "searchDownloadId", downloadId);
        bookStore.updateSearchDownloadStatus(2, key);
        return downloadId;
    }

    private long startFallbackDownload(Book book) {
        final String bookId = book.getBookId();
        // The sync request has no system download, so a random long serves as its id; it is kept
        // in lastViewTime and passed to the sync task.
        long downloadTime = new Random().nextLong();
        book.setLastViewTime(downloadTime);
        this.startDownloadTask(book, downloadTime);
        return downloadTime;
    }

    private long startNewDownload(Book book) {
        final String bookId = book.getBookId();
        // Same for the detail fetch: the random id goes into lastSyncedTime and, unlike the sync
        // path, is saved at once as bookDetailDownloadId.
        long downloadTime = new Random().nextLong();
        book.setLastSyncedTime(downloadTime);
        this.startDetailDownloadTask(book, downloadTime);
        bookStore.updateDownloadLong(bookId, "bookDetailDownloadId", downloadTime);
        return downloadTime;
    }

    /**
     * Removes the first book with sortIndex 1 and a search status other than 2, then starts over
     * until none is left; the break and restart keep the loop from reading past the list after a
     * removal shrinks it.
     */
    private void removeCompletedDownloads() {
        int length = activeDownloads.size();
        boolean flag = false;
        for (int i = 0; i < length; i++) {
            Book book = activeDownloads.get(i);
            Log.i("Called remove :", "is complete "+book.getSortIndex()+"getSearchDBDownloadStatus  "+book.getSearchDbStatus());
            if( 1 == book.getSortIndex() && book.getSearchDbStatus() != 2){
                activeDownloads.remove(book);
                downloadsById.remove(book.getBookId());
                Log.i("Called remove :", "is complete "+book.getSortIndex());
                flag = true;
                break;

            }
        }
        if (flag)
            removeCompletedDownloads();
    }

    /**
     * Cancels the first deferred book and repeats; performCancel takes the book out of
     * pendingCancels, so the list shrinks each round.
     */
    private void processPendingCancels() {
        int length = pendingCancels.size();
        boolean flag = false;
        if(length > 0){
            performCancel(pendingCancels.get(0));
            flag = true;
        }
        if(flag){
            processPendingCancels();
        }
    }
    /**
     * Writes the text into the book id's folder in the platform default charset, replacing any
     * existing file; failures are only logged, and the caller goes on.
     */
    private void writeJsonFile(Book book,String bookDetail,String fileName){
        String key = book.getBookId();
        try {
            String directoryName = pathResolver.getFolderPath(key);
            File file = new File(directoryName,fileName);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bookDetail.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Moves the file only when both the folder and the source exist; the renameTo result is not
     * checked.
     */
    private void renameFile(String folderPath,String fromFileName,String toFileName) {
        Log.d("rename", "remane in DownloadManageProxy " + fromFileName + " toFileName =" + toFileName);
        File dir = new File(folderPath);

        synchronized (dir) {
            if (dir.exists()) {
                File from = new File(fromFileName);
                File to = new File(toFileName);
                if (from.exists()) {
                    Log.d("rename", "renamed in DownloadManageProxy ");
                    from.renameTo(to);
                }
            }
        }
    }
    /**
     * Moves the package into place, sets sortIndex and status 1, clears the stored download ids
     * and the pending update type, and moves the database files when the search database is done.
     * Every other queued book with the same ISBN is finished the same way, since they share one
     * download.
     */
    private void completeDownload(Book book){
        String isbn = book.getIsbn();
        renameBookFiles(isbn);
        Integer action = 1;
        book.setSortIndex(1);
        bookStore.updateDownloadStatus(action, book.getBookId());
        book.setDownloadStatus(1);
        // Deletes the download row only if the search status is no longer 2.
        notifyIfComplete(book);
        book.setLastAccessTime(0L);
        book.setSyncTime(0L);
        // BOOK_UPDATED is sent only for a book that had an update pending, that is a type other
        // than -1, before the type is reset.
        if(book.getUpdateRequiredType() != -1){
            sendNotification("BOOK_UPDATED",book.getBookId());
        }
        book.setUpdateRequiredType(-1);
        JSONObject settings = new JSONObject();
        try {
            settings.put("updateRequiredOnType", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bookStore.updateLibraryExtras(book.getBookId(), "updateRequiredOnType", settings);
        notifyStatusChanged(book,1);
        Boolean hasSearch = bookStore.isSearchDownloaded(isbn);
        if (hasSearch) {
            renameAssetFiles(isbn);
            // A failure moving the Fxl database is logged and does not stop the status update.
            try{
                renameSearchFiles(isbn);
            }catch(Exception e) {
                e.printStackTrace();
            }

            book.setSearchDbStatus(1);
            bookStore.updateSearchDownloadStatus(action, book.getBookId());
        }
        // Books sharing the ISBN stay in activeDownloads; removeCompletedDownloads later drops
        // those with sortIndex 1 and a search status other than 2.
        for (int i = 0; i < activeDownloads.size(); i++) {
            Book tempBook = activeDownloads.get(i);
            if (isbn.equals(tempBook.getIsbn())) {
                renameBookFiles(tempBook.getIsbn());
                tempBook.setSortIndex(1);
                bookStore.updateDownloadStatus(action, tempBook.getBookId());
                if (hasSearch) {
                    renameAssetFiles(tempBook.getIsbn());
                    try{
                        renameSearchFiles(tempBook.getIsbn());
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    tempBook.setSearchDbStatus(1);
                    bookStore.updateSearchDownloadStatus(action, tempBook.getBookId());
                }
                tempBook.setDownloadStatus(1);
                if(tempBook.getUpdateRequiredType() != -1){
                    sendNotification("BOOK_UPDATED",tempBook.getBookId());
                }
                tempBook.setUpdateRequiredType(-1);
                tempBook.setLastAccessTime(0L);
                tempBook.setSyncTime(0L);
                JSONObject temp = new JSONObject();
                try {
                    temp.put("updateRequiredOnType", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bookStore.updateLibraryExtras(tempBook.getBookId(), "updateRequiredOnType", temp);
                notifyStatusChanged(tempBook,1);
            }
        }
        Activity context = this.activity;
        AppUtils.showSnackbar(context, String.format(
                context.getResources().getString(
                        R.string.DOWNLOAD_FINISHED_MESSAGE), book.getTitle()),0);
    }

    /**
     * A book counts as finished when its status is 1 and its search status is not 2. Both
     * completion and dispatchStatusUpdate call this, so whichever of the package and the search
     * database finishes last triggers it.
     */
    private void notifyIfComplete(Book book){
        if(book.getDownloadStatus() == 1 && book.getSearchDbStatus() != 2){
            this.bookStore.deleteDownload(book.getBookId());
            notifyStatusChanged(book,1);
        }
    }

    private void dispatchCancelRequest(NotificationModel model, boolean BusyFlag) {
        // The busy value is stored before cancelOrQueue reads it; ids not in downloadsById are
        // ignored.
        Book book = downloadsById.get(model.getTitle());
        busyFlag = BusyFlag;
        if (book != null) {
            cancelOrQueue(book);
        }
    }

    private void dispatchPause(NotificationModel model, boolean BusyFlag) {
        Book book = downloadsById.get(model.getTitle());
        busyFlag = BusyFlag;
        if (book != null) {
            cancelDownloadNotification(book);
        }
    }

    private void dispatchProgressUpdate(NotificationModel model) {
        Book book = downloadsById.get(model.getTitle());
        // The percentage is stored in pageDirection, but listeners get status 3 only strictly
        // between 0 and 100, e.g. 50 notifies while 0 and 100 only update the field.
        int progress = model.getStatus();
        if (book != null) {
            book.setPageDirection(progress);
            if(progress > 0 && progress < 100){
                notifyStatusChanged(book,3);
            }
        }
    }
    private  void dispatchStatusUpdate(NotificationModel model){
        Book book = downloadsById.get(model.getTitle());
        if (book != null) {
            int count = model.getCount();
            // The model's count becomes the search status, e.g. a count of 1 on a book with status
            // 1 completes it.
            book.setSearchDbStatus(count);
            notifyIfComplete(book);
        }
    }
    private void dispatchDownloadCompleted(NotificationModel model) {
        Book book = downloadsById.get(model.getTitle());
        if (book != null) {
            completeDownload(book);
        }
    }

    private void cancelOrQueue(Book book) {
        Log.i("cancel download", "busyFlag"+busyFlag);
        // Cancels at once when the service is not busy; otherwise the book is deferred, at most
        // once.
        if (!busyFlag) {
            performCancel(book);
        } else {
            if (!pendingCancels.contains(book))
                pendingCancels.add(book);
        }
    }
    private void performCancel(Book book) {
        // With no update pending (type -1), only this book is cancelled, and the system download,
        // broadcast and file cleanup run only when the database returns 0 for the ISBN's download
        // id after this book's row is deleted. A book with a pending update cancels every queued
        // book of its ISBN. Errors are logged, and cancelTasks runs in every case.
        String key = book.getBookId();
        try {
            if (book.getUpdateRequiredType() == -1) {
                activeDownloads.remove(book);
                downloadsById.remove(key);
                book.setPageDirection(0);
                book.setDownloadStatus(4);
                book.setSortIndex(0);
                notifyStatusChanged(book,4);
                bookStore.updateDownloadStatus(0, key);
                long id = book.getLastAccessTime();
                Log.i("cancel download",
                        "called performCancel & book name:" + book.getTitle()
                                + " & ID:" + book.getLastAccessTime());
                // Re-registers so the database's deletion event reaches update.
                this.bookStore.addObserver(this);
                this.bookStore.deleteDownload(key);
                if (bookStore.getDownloadId(book.getIsbn()) == 0) {
                    Log.i("cncl dwnld if condtion", "called performCancel & book name:"
                            + book.getTitle() + " & ID:" + book.getLastAccessTime());
                    this.systemDownloadManager.remove(id);
                    sendDownloadBroadcast(book);
                    deleteDownloadFile(book);
                }
                if (pendingCancels.contains(book))
                    pendingCancels.remove(book);
            } else {
                cancelDownloadsForIsbn(book);
                if (pendingCancels.contains(book))
                    pendingCancels.remove(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cancelTasks(key);
        }
    }
    // Cancels every queued download that shares the given book's ISBN.
    private void cancelDownloadsForIsbn(Book book) {
        // Compares by ISBN, so the given book and every other queued book sharing its files are
        // cancelled together.
        String isbn = book.getIsbn();
        int size = activeDownloads.size();
        for (int i = 0; i < size; i++) {
            Book queuedBook = activeDownloads.get(i);
            if (queuedBook.getIsbn().equals(isbn)) {
                String key = queuedBook.getBookId();
                activeDownloads.remove(queuedBook);
                downloadsById.remove(queuedBook.getBookId());
                queuedBook.setPageDirection(0);
                // Removal shifts the next book down to index i, so i and size both step back; e.g.
                // removing index 2 of 5 revisits index 2 with size 4.
                i--;
                size--;
                queuedBook.setDownloadStatus(4);
                queuedBook.setSortIndex(0);
                notifyStatusChanged(queuedBook,4);
                bookStore.updateDownloadStatus(0, key);
                long id = queuedBook.getLastAccessTime();
                this.bookStore.addObserver(this);
                this.bookStore.deleteDownload(key);
                // Cleanup errors are logged per book, so the loop goes on with the rest.
                try {
                    deleteDownloadFile(queuedBook);
                    this.systemDownloadManager.remove(id);
                    sendDownloadBroadcast(queuedBook);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cancelTasks(key);
            }
        }
    }
    private void deleteDownloadFile(Book book){
        String key = book.getBookId();
        // With the search database still at status 2, its system download, whose id is in
        // syncTime, is removed; otherwise the temporary database file is deleted.
        if(book.getSearchDbStatus() == 2){
            long searchDbFileId = book.getSyncTime();
            this.systemDownloadManager.remove(searchDbFileId);
        } else {
            String tempStoragePath = pathResolver.getTempDatabasePath(book.getIsbn());
            new File(tempStoragePath).delete();
        }
        // Either way the search status is reset to 0 in memory and in the database.
        book.setSearchDbStatus(0);
        bookStore.updateSearchDownloadStatus(0, key);
    }
    private void sendDownloadBroadcast(Book book){
        // Tells the secondary receiver about the cancel with code 128; nothing is sent when none
        // is set.
        if(ProcessHelper.getInstance().secondaryReceiver != null){
            Bundle bundle = new Bundle();
            bundle.putParcelable("NotificationModel",new NotificationModel(book));
            ProcessHelper.getInstance().secondaryReceiver.send(128,bundle);
        }
    }
    public void cancelDownloadNotification(Book book) {
        // Cancel from the notification; cancelOrQueue obeys the current busyFlag.
        Log.i("cancel download", "called cancelDownloadNotification & book name:"
                + book.getTitle() + " & ID:" + book.getLastAccessTime());
        cancelOrQueue(book);
    }
    private void cancelTasks(String key){
        // Cancels and forgets any detail or sync task for the id; cancel(true) may interrupt a
        // request in progress.
        if(detailTasks.containsKey(key)){
            AsyncTask task = (AsyncTask)detailTasks.get(key);
            if(task != null){
                task.cancel(true);
                detailTasks.remove(key);
            }
        }
        if(searchTasks.containsKey(key)){
            AsyncTask task = (AsyncTask)searchTasks.get(key);
            if(task != null){
                task.cancel(true);
                searchTasks.remove(key);
            }
        }
        // Then deletes the id folder's files except the cover.
        deleteStaleFiles(key,Boolean.FALSE);
    }

    private void callHandleResponse(String response,Book book,final String key) throws JSONException {
        // A null reply is ignored and leaves the task in detailTasks. An error reply cancels the
        // download and reports the error. Otherwise, if the book is still queued, the detail is
        // saved and the same choice as in startDownload picks the package download or the sync
        // first. Invalid JSON throws to the caller, which cancels.
        if(response != null) {
            detailTasks.remove(key);
            JSONObject bookDetailData = new JSONObject(response);
            if (bookDetailData.has("error")) {
                performCancel(book);
                String error_code = bookDetailData.optString("error");
                String error_description = bookDetailData.optString("message");
                this.eventTracker.sendEvent("INITIALIZE_EXCEPTION_HANLDER", error_code, error_description);
            } else if(activeDownloads.contains(book)){
                writeJsonFile(book, response, DownloadConstants.bookDetailJsonFileName);
                boolean extraContentExists = hasExtraContent(book);
                if (book.getSaveSyncPopulated() != 0
                        && (book.getUpdateRequiredType() != 1 || !extraContentExists)) {

                    startDownloadService(book);

                } else {
                    startFallbackDownload(book);
                }
            }
        }
    }

    public boolean hasExtraContent(Book book) {
        // True when the book has at least one highlight or note; null arrays count as empty.
        JSONArray highlightArray = book.getHighlightsArray();
        JSONArray notesArray = book.getNotesArray();
        if((highlightArray != null && highlightArray.length() > 0) || (notesArray != null && notesArray.length() > 0)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts downloading the new version of an updated book (its spine changes are stored). The
     * sync of the update carries the existing annotations. False when the book cannot be
     * downloaded now (no activity attached or no package URL).
     */
    public boolean startBookUpdate(Book book) {
        String url = book.getDownloadUrl();
        if (activity == null || url == null
                || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return false;
        }
        // syncRequested true makes a later sync with update type 1 send the existing annotations.
        startDownload(book.getBookId(), true);
        return true;
    }

    /**
     * The outcome of a book's update check. When no update download was started the book is left
     * not downloaded (status 0), so its download button shows again.
     */
    public void updateDownloadStatus(String bookId, boolean updateStarted) {
        Book book = libraryProxy.findBookById(bookId);
        // A book still queued keeps its status, as does an unknown id.
        if (book == null || updateStarted || activeDownloads.contains(book)) {
            return;
        }
        book.setDownloadStatus(0);
        bookStore.updateDownloadStatus(0, bookId);
        notifyStatusChanged(book, 0);
    }

    /**
     * Stops the book's running download, if any, before the book leaves the shelf. With busy true
     * the cancel waits until the download service is free, as for a cancel from the notification.
     */
    public void stopDownload(String bookId, boolean busy) {
        // The book must be both in downloadsById and in activeDownloads; the busy value stays in
        // busyFlag for later cancels too.
        Book book = downloadsById.get(bookId);
        if (book != null && activeDownloads.contains(book)) {
            busyFlag = busy;
            cancelOrQueue(book);
        }
    }

    /**
     * These static accessors let the nested static task classes reach the proxy's private state
     * and methods.
     */
    static HashMap<String, Object> getSearchTasks(DownloadManagerProxy proxy) {
        return proxy.searchTasks;
    }

    static HashMap<String, Object> getDetailTasks(DownloadManagerProxy proxy) {
        return proxy.detailTasks;
    }

    static BookDatabaseHelper getBookStore(DownloadManagerProxy proxy) {
        return proxy.bookStore;
    }

    static ArrayList<Book> getActiveDownloads(DownloadManagerProxy proxy) {
        return proxy.activeDownloads;
    }

    static ServiceLocator getEventTracker(DownloadManagerProxy proxy) {
        return proxy.eventTracker;
    }

    static boolean isSyncRequested(DownloadManagerProxy proxy) {
        return proxy.syncRequested;
    }

    static BookshelfPresenter getLibraryProxy(DownloadManagerProxy proxy) {
        return proxy.libraryProxy;
    }

    static void callHandleResponse(DownloadManagerProxy proxy, String response, Book book, String key) throws JSONException {
        proxy.callHandleResponse(response, book, key);
    }

    static JSONObject buildSyncPayload(DownloadManagerProxy proxy, int currentUpdate, String key) {
        return proxy.buildSyncPayload(currentUpdate, key);
    }

    static void performCancel(DownloadManagerProxy proxy, Book book) {
        proxy.performCancel(book);
    }

    static void writeJsonFile(DownloadManagerProxy proxy, Book book, String bookDetail, String fileName) {
        proxy.writeJsonFile(book, bookDetail, fileName);
    }


    /**
     * Fetches a book's detail (GET, the book's detail/update URL for its version) before its
     * package is downloaded; callHandleResponse stores it and goes on with the sync or download.
     */
    private static class BookDetailTask extends AsyncTask<Void, Void, String> {
        private final DownloadManagerProxy proxy;
        private final Book book;
        private final String bookId;

        BookDetailTask(DownloadManagerProxy proxy, Book book, String bookId) {
            this.proxy = proxy;
            this.book = book;
            this.bookId = bookId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; the URL is built from the id and the book's version.
            return new WebServiceClient().get(ServerConfig.getBookUpdateUrl(bookId, book.getVersion()));
        }

        @Override
        protected void onPostExecute(String response) {
            // A task stopped by cancelTasks does nothing with its reply.
            if (isCancelled()) {
                return;
            }
            try {
                callHandleResponse(proxy, response, book, bookId);
            } catch (JSONException e) {
                // Unparseable JSON cancels the download.
                e.printStackTrace();
                performCancel(proxy, book);
            }
        }
    }

    /**
     * Fetches a book's detail for a book not yet on the shelf (deep-link redeem); the answer goes
     * out as BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION or its failure events.
     */
    private static class BookDetailFetchTask extends AsyncTask<Void, Void, String> {
        private final DownloadManagerProxy proxy;
        private final String bookId;

        BookDetailFetchTask(DownloadManagerProxy proxy, String bookId) {
            this.proxy = proxy;
            this.bookId = bookId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Passes an empty version string with the id.
            return new WebServiceClient().get(ServerConfig.getBookUpdateUrl(bookId, ""));
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs even for a cancelled task; the boolean result is not used.
            proxy.handleBookDetailResponse(response);
        }
    }

    /**
     * The first sync of a book being downloaded (POST buildSyncPayload). The reply is kept as
     * SaveSync.json and applied to the book (annotations, bookmarks, spine changes); then the
     * package download starts. An error reply cancels the download.
     */
    private static class BookSyncTask extends AsyncTask<Void, Void, String> {
        private final DownloadManagerProxy proxy;
        private final String bookId;
        private final Book book;
        private final long downloadTime;
        private final int updateType;

        BookSyncTask(DownloadManagerProxy proxy, String bookId, Book book, long downloadTime, int updateType) {
            this.proxy = proxy;
            this.bookId = bookId;
            this.book = book;
            this.downloadTime = downloadTime;
            this.updateType = updateType;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The payload is built on the background thread, so it reads syncRequested when the
            // task runs, not when it was started.
            JSONObject payload = buildSyncPayload(proxy, updateType, bookId);
            return new WebServiceClient().post(ServerConfig.getBookSyncUrl(bookId), payload.toString(), null);
        }

        @Override
        protected void onPostExecute(String response) {
            // The entry is removed first so that a cancelled or dropped task does not stay in
            // searchTasks.
            getSearchTasks(proxy).remove(bookId);
            // Stops when the task was cancelled or the book left activeDownloads meanwhile.
            if (isCancelled() || !getActiveDownloads(proxy).contains(book)) {
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                // An unparseable reply cancels the download.
                performCancel(proxy, book);
                return;
            }
            if (json.has("error")) {
                performCancel(proxy, book);
                getEventTracker(proxy).sendEvent("INITIALIZE_EXCEPTION_HANLDER",
                        json.optString("error"), json.optString("message"));
                return;
            }
            writeJsonFile(proxy, book, response, "SaveSync.json");
            // The random id from startFallbackDownload is saved as the saveSync id only now, after
            // the reply has been written.
            getBookStore(proxy).updateDownloadLong(bookId, DownloadConstants.saveSyncDownloadIdKey, downloadTime);
            BookshelfPresenter library = getLibraryProxy(proxy);
            library.loadBookContent(json, book);
            // Marks the book's detail status, then the package download starts through
            // startDownloadService.
            library.setBookDetailStatus(bookId, 1, 1);
            proxy.startDownloadService(book);
        }
    }
}
