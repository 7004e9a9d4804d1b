/*
 * Runs attached-file and voice-recording downloads one at a time through the Android
 * DownloadManager, using a queue of JSON entries whose head is the active download. enqueue stamps
 * an entry with the current book, marks it queued and starts it if nothing else is running.
 * startNextDownload builds the destination path, hands the request to DownloadManager, persists
 * the returned id and starts a 100 ms progress timer. The timer calls getProgress, which detects
 * success or failure and drives onDownloadComplete or onDownloadFailed; both pop the head and
 * start the next entry. init, setContext and setLibrary must run before queueing.
 */
package app.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.annotations2.AnnotationManager;
import app.annotations2.AttachedFile;
import app.annotations2.AudioDownload;
import app.annotations2.FileAnnotation;
import app.annotations2.Highlight;
import app.book.reader.AppUtils;
import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.util2.StorageLocations;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status values as used here: 1 is set when an entry is queued, 2 when it is handed to
 * DownloadManager, 3 on completion, and 0 after failure, cancel or delete; each change is written
 * to the database and pushed to the annotation object through notifyChange.
 */
public class DownloadQueueManager extends Observable implements DownloadController  {

    /**
     * Single shared instance, created on the first getInstance call; the private constructor makes
     * all callers share one queue and one timer.
     */
    private static DownloadQueueManager instance = null;

    private DownloadQueueManager() {
    }

    private BookDatabaseHelper api;
    private StorageLocations storage;
    private DownloadManager downloadManager;
    private Timer progressTimer;
    /**
     * Pending downloads in order, with index 0 as the active download. Each entry carries id, type
     * ("file" or "voice"), fileId, url, label, bookId and, once started, downloadId.
     */
    private ArrayList<JSONObject> queue;
    /**
     * Whichever of currentFile and currentVoice startNextDownload set last receives the timer's
     * progress updates; that method clears the other one.
     */
    private AttachedFile currentFile;
    AudioDownload currentVoice;

    private Context context;
    private AnnotationManager library;

    /**
     * Set from the DownloadManager reason before onDownloadFailed runs; 1006 makes the failure
     * message append the insufficient-storage text, and -1 adds nothing.
     */
    private int failureCode = -1;

    /**
     * Runs on the progress timer thread: queries the head's DownloadManager row and returns
     * percent complete, or 0 if the row is missing, no bytes have arrived or anything throws. As a
     * side effect it calls onDownloadFailed or onDownloadComplete when the row reports those
     * states, which pops the head and starts the next download. Example: 512 of 2048 bytes gives
     * 512*100/2048 = 25; multiplying by 100L first keeps the integer division from truncating to
     * 0.
     */
    private synchronized int getProgress() {
        Cursor cursor = null;
        try {
            String downloadId = queue.get(0).getLong("downloadId") + "";
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(Long.parseLong(downloadId));

            cursor = downloadManager.query(query);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                if(status == DownloadManager.STATUS_FAILED) {
                    Log.i("JSLogs", "Reason for downloading failed: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    // Only this reason is remembered; any other failure reason resets failureCode,
                    // so no storage hint is added.
                    if(reason == 1006) {
                        failureCode = 1006;
                    } else {
                        failureCode = -1;
                    }
                    onDownloadFailed();
                }

                // Success is only acted on when bytes_downloaded is above zero.
                if (bytes_downloaded > 0) {
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        onDownloadComplete();
                    }

                    int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                    return dl_progress;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            // The finally block closes the cursor on every path, including the early returns and
            // caught exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reconciles the head entry after setQueue supplies a restored queue. A finished download is
     * completed, a failed one is started again from scratch, and a paused or running one gets the
     * progress timer back. A pending row, or no row for the stored id, leaves things unchanged.
     * Requires a non-empty queue, since it reads index 0.
     */
    private void checkDownloadStatus() {
        JSONObject download = queue.get(0);

        DownloadManager.Query query = new DownloadManager.Query();
        try {
            query.setFilterById(download.getLong("downloadId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                onDownloadComplete();
            } else if (status == DownloadManager.STATUS_FAILED) {
                Log.i("JSLogs", "Reason for downloading failed: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                // Restart the download at the head of the queue.
                startNextDownload();
            } else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING) {
                //Set progress timer
                startProgressTimer();
            }
        }
        cursor.close();
    }

    /**
     * Undoes the local side of a download. For status 1 or 2 it deletes any partial file and
     * writes status 0 and id 0 to the database. For status 3 it only deletes the finished file and
     * leaves the stored record as it is. Status 0 does nothing.
     */
    private void resetDownload(String annotationId, String fileId, int downloadStatus, String filename) {
        if (downloadStatus == 2 || downloadStatus == 1) {
            //Delete file if exists
            deleteFile(filename);

            JSONObject jsonP = new JSONObject();
            try {
                jsonP.put("downloadStatus", 0);
                jsonP.put("downloadId", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            api.updateAnnotationDownload(annotationId, jsonP, fileId);
        } else if (downloadStatus == 3) {
            //Delete file if exists
            deleteFile(filename);
        }
    }

    /**
     * Removes the file only if present, so it serves both to clear stale output before a download
     * and to remove results on cancel or delete.
     */
    private void deleteFile(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Resolves an attached file through its parent annotation and returns null when the annotation
     * id is unknown. The cast assumes the id belongs to a file annotation.
     */
    private AttachedFile findFile(String annotationId, String fileId) {
        FileAnnotation annotation = (FileAnnotation) library.findAnnotationById(annotationId);
        if (annotation != null) {
            return annotation.findFileById(fileId);
        }

        return null;
    }

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static DownloadQueueManager getInstance() {
        if (instance == null) {
            instance = new DownloadQueueManager();
        }
        return instance;
    }


    /**
     * Marks the head entry finished (status 3) in the database and on its annotation object, pops
     * it and starts the next entry. The database write happens only when a library is set. The
     * timer is cancelled and nulled before startNextDownload, because startProgressTimer only
     * creates a timer when progressTimer is null.
     */
    private void onDownloadComplete() {
        JSONObject download = queue.get(0);
        JSONObject jsonP = new JSONObject();
        try {
            String annotationId = download.getString("id");
            String downloadType = download.getString("type");
            String fileId = download.getString("fileId");
            if (library != null) {
                jsonP.put("downloadStatus", 3);
                api.updateAnnotationDownload(annotationId, jsonP, fileId);
                if (downloadType.equals("voice")) {
                    AudioDownload voiceAnno = (AudioDownload) library.findAnnotationById(annotationId);
                    if (voiceAnno != null) {
                        voiceAnno.setDownloadStatus(3);
                        voiceAnno.notifyChange("downloadStatusChanged", 3);
                    }
                } else if (downloadType.equals("file")) {
                    AttachedFile file = findFile(annotationId, fileId);
                    if (file != null) {
                        file.setDownloadStatus(3);
                        file.notifyChange("downloadStatusChanged", 3);
                    }
                }
            }

            queue.remove(0);

            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }

            // An empty queue leaves the manager idle until enqueue adds an entry and starts it.
            if (queue.size() > 0) {
                startNextDownload();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a failed or unstartable head entry: stops polling, writes status 0 and id 0, resets
     * the annotation object, pops the entry, shows a message and moves on. A missing JSON key
     * leaves the matching field empty rather than aborting.
     */
    private void onDownloadFailed() {
        JSONObject download = queue.get(0);
        String annotationId = "";
        String annotationTitle = "";
        String fileId = "";
        String downloadType = "";

        try {
            annotationId = download.getString("id");
            annotationTitle = download.getString("label");
            fileId = download.getString("fileId");
            downloadType = download.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        JSONObject jsonP = new JSONObject();
        try {
            jsonP.put("downloadStatus", 0);
            jsonP.put("downloadId", 0);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        api.updateAnnotationDownload(annotationId, jsonP, fileId);

        String message = "";

        // Without a library no object is reset and the message stays empty, yet the snackbar is
        // still shown.
        if (library != null) {
            if (downloadType.equals("file")) {
                AttachedFile file = findFile(annotationId, fileId);
                if (file != null) {
                    file.setDownloadStatus(0);
                    file.notifyChange("downloadStatusChanged", 0);
                }
                message = context.getString(R.string.ANNOTATION_FILE_UNABLE_TO_DOWNLOAD_FILE) + " " + annotationTitle;
            } else if (downloadType.equals("voice")) {
                AudioDownload voiceAnno = (AudioDownload) library.findAnnotationById(annotationId);
                if (voiceAnno != null) {
                    voiceAnno.setDownloadStatus(0);
                    voiceAnno.notifyChange("downloadStatusChanged", 0);
                }
                message = context.getString(R.string.ANNOTATION_VOICE_UNABLE_TO_DOWNLOAD) + " " + annotationTitle;
            }
        }

        // Popped before startNextDownload so that the next call reads the following entry, not
        // this one again.
        queue.remove(0);

        //Show Toast
        if(failureCode != -1 && failureCode == 1006) {
            message += "." + context.getString(R.string.INSUFFICIENT_STORAGE_NOTIFICATION_TXT);
        }
        showToast(message);

        if (queue.size() > 0) {
            startNextDownload();
        }
    }

    /**
     * Drops the first queue entry whose fileId matches. The loop stops right after removing
     * because the list has shifted and len is now one too large. Entries without a fileId are
     * logged and skipped.
     */
    private void removeByFileId(String fileId) {
        int len = queue.size();
        for (int i = 0; i < len; i++) {
            JSONObject download = queue.get(i);
            try {
                if (download.getString("fileId").equals(fileId)) {
                    queue.remove(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as removeByFileId but matches the annotation id, which is how voice entries are found.
     */
    private void removeById(String id) {
        int len = queue.size();
        for (int i = 0; i < len; i++) {
            JSONObject download = queue.get(i);
            try {
                if (download.getString("id").equals(id)) {
                    queue.remove(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the message to the UI thread because failures are detected on the timer thread;
     * context must be an Activity or the cast throws.
     */
    private void showToast(final String message) {
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showSnackbar(activity, message, 1);
            }
        });
    }

    /**
     * Builds a DownloadManager request titled with the entry label that writes straight to
     * savePath. It returns the id DownloadManager assigns, which is later used for queries and
     * removal.
     */
    private long enqueueDownload(String urlString, String title, String savePath) {
        Uri uri = Uri.parse(urlString);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle(title);
        // The referer header is added only when both resource flags are true.
        if(context.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY) &&
                context.getResources().getBoolean(R.bool.addRefererHeader)) {
            request.addRequestHeader(AppConstants.refererKey, "http://publisher.example");
        }
        request.setDestinationUri(Uri.fromFile(new File(savePath)));

        return downloadManager.enqueue(request);
    }

    /**
     * Starts polling only when the queue has entries and no timer exists, so repeated calls never
     * stack timers. The first run is immediate (delay 0), then one runs every 100 ms. Exceptions
     * in a run are printed so the timer keeps going.
     */
    private void startProgressTimer() {
        if (queue != null && queue.size() > 0 && progressTimer == null) {
            //Poll the download progress every 100 ms
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        int progress = getProgress();

                        if (currentFile != null) {
                            currentFile.notifyChange("assetDownloadProgressChanged", progress);
                        }
                        if (currentVoice != null) {
                            currentVoice.notifyChange("assetDownloadProgressChanged", progress);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 0, 100);
        }
    }

    /**
     * Starts the head entry. It computes the destination path, deletes any old file there and
     * enqueues the entry with DownloadManager. It then stores the returned id in the entry and the
     * database with status 2, updates the matching annotation object and starts polling. Example:
     * bookId b1, type file, fileId f7 and a url ending .pdf give <folder of b1>/files/f7.pdf. A
     * voice entry is saved as <folder of b1>/recordings/<id> plus AppConstants.mp4Extension. A
     * JSONException stops the start without popping the entry.
     */
    private void startNextDownload() {
        String filePath = "";
        String annotationId = "";
        String annotationTitle = "";
        String bookId = "";

        if (!queue.isEmpty()) {
            JSONObject download = queue.get(0);
            try {
                bookId = download.getString("bookId");
                String urlString = download.getString("url");
                // An empty url is marked as failed and the queue moves on to the next download.
                if(urlString.equals("")) {
                    failureCode = -1;
                    onDownloadFailed();
                    return;
                }
                annotationId = download.getString("id");
                annotationTitle = download.getString("label");
                String downloadType = download.getString("type");
                String fileId = download.getString("fileId");

                filePath = storage.getFolderPath(bookId) + "/";
                if (downloadType.equals("file")) {
                    // If the URL has no extension, MimeTypeMap returns an empty string and the
                    // file name ends in a dot.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
                    String filename = fileId + "." + extension;
                    filePath += "files/" + filename;
                } else if (downloadType.equals("voice")) {
                    String fileName = annotationId + AppConstants.mp4Extension;
                    String recordingsDirectory = filePath + "recordings";
                    File recordingsFolder = new File(recordingsDirectory);
                    // Created on demand so the destination folder exists before the download is
                    // enqueued.
                    if (!recordingsFolder.exists()) {
                        recordingsFolder.mkdirs();
                    }

                    filePath = recordingsDirectory + "/" + fileName;
                }

                //Clean the path before starting download
                deleteFile(filePath);

                long downloadId = enqueueDownload(urlString, annotationTitle, filePath);
                // Written back into the queue entry because getProgress and checkDownloadStatus
                // read the id from there.
                download.put("downloadId", downloadId);

                JSONObject jsonP = new JSONObject();
                jsonP.put("downloadStatus", 2);
                jsonP.put("downloadId", downloadId);
                api.updateAnnotationDownload(annotationId, jsonP, fileId);

                if (library != null) {
                    if (downloadType.equals("file")) {
                        AttachedFile file = findFile(annotationId, fileId);
                        if (file != null) {
                            file.setDownloadStatus(2);
                            // The DownloadManager id is kept on the file object through
                            // setProgress; cancel and deleteDownload read it back with
                            // getProgress.
                            file.setProgress(downloadId);
                            currentFile = file;
                            currentVoice = null;
                            file.notifyChange("downloadStatusChanged", 2);
                        }
                    } else if (downloadType.equals("voice")) {
                        AudioDownload voiceAnno = (AudioDownload) library.findAnnotationById(annotationId);
                        if (voiceAnno != null) {
                            voiceAnno.setDownloadStatus(2);
                            // For voice entries the id is kept through setPlaybackPosition and
                            // read back with getPlaybackPosition in cancel and deleteDownload.
                            voiceAnno.setPlaybackPosition(downloadId);
                            currentFile = null;
                            currentVoice = voiceAnno;
                            voiceAnno.notifyChange("downloadStatusChanged", 2);
                        }
                    }
                }
                startProgressTimer();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Cancels one download given its JSON string. It stops polling, reads the status and stored id
     * from the annotation object, rebuilds the same path startNextDownload used and removes the
     * entry from the queue. For status 2 it also removes the DownloadManager request; status 2 or
     * 3 deletes the file, and the database is reset to status 0 regardless. A cancelled running
     * entry starts the next one, and the finally block restarts polling when the queue is
     * non-empty and no timer exists.
     */
    @Override
    public synchronized void cancel(String downloadString) {
        try {
            stopProgressTimer();
            JSONObject download = new JSONObject(downloadString);
            String annotationId = download.getString("id");
            String bookId = download.getString("bookId");
            String downloadType = download.getString("type");
            String fileId = download.getString("fileId");
            String urlString = download.getString("url");

            String filePath = storage.getFolderPath(bookId) + "/";
            int downloadStatus = 0;
            long downloadId = 0;

            AudioDownload voiceAnno = null;
            AttachedFile file = null;

            // If the annotation is not found, status stays 0: nothing is removed from
            // DownloadManager and no file is deleted, but the database is still reset.
            if (downloadType.equals("voice")) {
                voiceAnno = (AudioDownload) library.findAnnotationById(annotationId);
                if (voiceAnno != null) {
                    downloadStatus = voiceAnno.getDownloadStatus();
                    downloadId = voiceAnno.getPlaybackPosition();
                    filePath += "recordings/" + annotationId + AppConstants.mp4Extension;
                }
                removeById(annotationId);
            } else if (downloadType.equals("file")) {
                file = findFile(annotationId, fileId);
                if (file != null) {
                    downloadStatus = file.getDownloadStatus();
                    downloadId = file.getProgress();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
                    String filename = fileId + "." + extension;
                    filePath += "files/" + filename;
                    removeByFileId(file.getId());
                }
            }

            if (downloadStatus == 2) {
                // Falls back to the id carried in the caller's JSON when the object has none
                // stored.
                if (downloadId == 0) {
                    downloadId = download.getInt("downloadId");
                }
                downloadManager.remove(downloadId);

                //Delete file if exists
                deleteFile(filePath);
            } else if (downloadStatus == 3) {
                //Delete file if exists
                deleteFile(filePath);
            }

            JSONObject jsonP = new JSONObject();
            try {
                jsonP.put("downloadStatus", 0);
                jsonP.put("downloadId", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            api.updateAnnotationDownload(annotationId, jsonP, fileId);

            if (downloadType.equals("file") && file != null) {
                file.setDownloadStatus(0);
                file.notifyChange("downloadStatusChanged", 0);
            } else if (downloadType.equals("voice") && voiceAnno != null) {
                voiceAnno.setDownloadStatus(0);
                voiceAnno.notifyChange("downloadStatusChanged", 0);
            }

            //If cancel button in between downloading is clicked then
            //Start next download
            if (downloadStatus == 2) {
                startNextDownload();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            startProgressTimer();
        }
    }

    /**
     * Adds an entry unless its annotation object already has a status above 0 (queued, running or
     * done), in which case the call is ignored. The entry is stamped with Settings2.currentBookId
     * so its files go to that book's folder. The new entry is started here only when it is the
     * sole item; otherwise the completion or failure of the running entry starts it in turn. The
     * annotation object must exist, as it is dereferenced without a null check.
     */
    @Override
    public synchronized void enqueue(String downloadString) {
        try {
            JSONObject download = new JSONObject(downloadString);
            String bookId = Settings2.currentBookId;
            download.put("bookId", bookId);

            String annotationId = download.getString("id");
            String downloadType = download.getString("type");
            String fileId = download.getString("fileId");

            if (downloadType.equals("voice")) {
                AudioDownload voiceAnno = (AudioDownload) library.findAnnotationById(annotationId);
                if (voiceAnno.getDownloadStatus() > 0) {
                    Log.d("reader", "Already added to list");
                    return;
                }

                voiceAnno.setDownloadStatus(1);
                voiceAnno.notifyChange("downloadStatusChanged", 1);
            } else if (downloadType.equals("file")) {
                AttachedFile file = findFile(annotationId, fileId);
                if (file.getDownloadStatus() > 0) {
                    Log.d("reader", "Already added to list");
                    return;
                }
                file.setDownloadStatus(1);
                file.notifyChange("downloadStatusChanged", 1);
            }

            queue.add(download);

            JSONObject jsonP = new JSONObject();
            jsonP.put("downloadStatus", 1);
            api.updateAnnotationDownload(annotationId, jsonP, fileId);

            //If queue is empty then pick immediately
            if (queue.size() == 1) {
                startNextDownload();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any download starts, since it supplies the DownloadManager and the context
     * used for strings and snackbars.
     */
    @Override
    public void setContext(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Replaces the queue with the given list itself, not a copy, then reconciles its head with
     * DownloadManager right away. An empty list makes checkDownloadStatus fail on index 0.
     */
    @Override
    public synchronized void setQueue(ArrayList<JSONObject> queue) {
        this.queue = queue;
        checkDownloadStatus();
    }

    /**
     * Must run before enqueue or setQueue. It fetches the database and storage helpers and creates
     * an empty queue, discarding any previous one.
     */
    @Override
    public void init() {
        this.api = BookDatabaseHelper.getInstance();
        this.storage = StorageLocations.getInstance();
        this.queue = new ArrayList<>();
    }

    /**
     * Removes all download state for an annotation: the single recording of a voice annotation, or
     * each attached file of a file annotation in turn. Each item is removed from DownloadManager
     * by its stored id and from the queue, and its file is deleted through resetDownload. Status 1
     * or 2 is then cleared on the object, and an item that was running stops the timer and starts
     * the next entry. Paths use Settings2.currentBookId, so they point at the currently open book.
     */
    @Override
    public synchronized void deleteDownload(String annotationId) {
        Highlight annotation = library.findAnnotationById(annotationId);
        String annotationType = annotation.getType();

        if (annotationType.equals("voice")) {
            AudioDownload voiceAnno = (AudioDownload) annotation;

            int downloadStatus = voiceAnno.getDownloadStatus();
            long downloadId = voiceAnno.getPlaybackPosition();

            // Removed from DownloadManager whatever the status, using the id stored on the object.
            downloadManager.remove(downloadId);
            removeById(annotationId);
            String filePath = storage.getFolderPath(Settings2.currentBookId) + "/recordings/" + annotationId + AppConstants.mp4Extension;

            // Voice entries have no file id, so an empty one is passed to the database update.
            resetDownload(annotationId, "", downloadStatus, filePath);

            if (downloadStatus == 2) {
                stopProgressTimer();
                startNextDownload();
            }

            if (downloadStatus == 2 || downloadStatus == 1) {
                voiceAnno.setDownloadStatus(0);
                voiceAnno.setPlaybackPosition(0);
            }

        } else if (annotationType.equals("file")) {
            FileAnnotation fileAnno = (FileAnnotation) annotation;
            ArrayList<AttachedFile> files = fileAnno.getFiles();
            int len = files.size();
            for (int i = 0; i < len; i++) {
                AttachedFile file = files.get(i);

                int downloadStatus = file.getDownloadStatus();
                long downloadId = file.getProgress();
                String urlString = file.getDownloadUrl();

                downloadManager.remove(downloadId);

                String fileId = file.getId();
                removeByFileId(fileId);

                String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
                String filename = fileId + "." + extension;
                String filePath = storage.getFolderPath(Settings2.currentBookId) + "/files/" + filename;

                resetDownload(annotationId, fileId, downloadStatus, filePath);

                if (downloadStatus == 2) {
                    stopProgressTimer();
                    startNextDownload();
                }

                if (downloadStatus == 2 || downloadStatus == 1) {
                    file.setDownloadStatus(0);
                    file.setProgress(0);
                }
            }
        }
    }

    /**
     * Supplies the annotation lookup used for status updates; enqueue, cancel and deleteDownload
     * dereference it, so it must be set before they are called.
     */
    public void setLibrary(AnnotationManager library) {
        this.library = library;
    }
}
