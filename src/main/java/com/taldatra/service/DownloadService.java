/*
 * Tracks book downloads handed to the Android DownloadManager. It polls their state on a timer and
 * mirrors it in per-download notifications, in the app database and in result codes sent to a UI
 * receiver held by ProcessHelper. Work arrives as start or cancel intents through onStartCommand.
 * A null intent, the reboot action or an intent with no action instead reloads saved download
 * records from the database, and that result comes back through the Observer callback. Each model
 * lives in downloadQueue and in modelsById under its createdAt value, which also serves as the
 * DownloadManager id and the notification id. The entry points and the 100 ms timer pass
 * synchronize on the service instance, and the service stops itself once the queue is found empty.
 */
package com.taldatra.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.tordenex.bookshelf.model.NotificationModel;

import app.book.reader.AppUtils;
import app.storage.BookDatabaseHelper;
import app.util2.AppConstants;
import app.util2.DownloadConstants;
import app.util2.NotificationHelper;
import app.util2.ProcessHelper;
import app.util2.StorageLocations;
import events.DataEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class DownloadService extends Service implements Observer {
    private final String tag = getClass().getName();
    /**
     * Models the timer polls on each pass; entries are added at most once through contains checks,
     * and the service stops when this list is found empty.
     */
    private ArrayList<NotificationModel> downloadQueue;
    /**
     * Same models keyed by createdAt, the DownloadManager id; cancelDownloadNotification looks
     * models up here so a parcelled copy from an intent resolves to the tracked instance.
     */
    private HashMap<Long, NotificationModel> modelsById;
    /**
     * Models cancelled in the background while a timer pass had busy set; finishDeferredModels
     * processes them at the end of that pass.
     */
    private ArrayList<NotificationModel> deferredModels;
    private Timer progressTimer = null;
    /**
     * Milliseconds counted by the timer, 100 per pass; reset to 0 only when the timer is
     * cancelled.
     */
    private int progress;
    private DownloadManager downloadManager;
    private BookDatabaseHelper databaseHelper;
    private AppUtils cacheManager;
    private ProcessHelper serviceConnector;
    private NotificationHelper notificationHelper;
    /**
     * True only inside the synchronized timer pass, so it is seen set only by cancels reached from
     * within that pass, such as a failure found while polling.
     */
    private boolean busy = false;
    private Notification notification;
    private Notification.Builder notificationBuilder;
    /**
     * Progress builders keyed by the int-cast DownloadManager id; a missing entry makes milestone
     * progress updates a no-op for that download.
     */
    private HashMap<Integer, Notification.Builder> notificationBuilders;
    /**
     * Incremented for each foreground download so each cancel PendingIntent gets its own request
     * code and keeps its own model extra under FLAG_UPDATE_CURRENT.
     */
    private int requestCounter = 0;
    /**
     * Set by onDownloadFailed and checked by cancelDownloadNotification to decide whether a
     * failure notification follows the cancel.
     */
    private String failureReason = null;
    /**
     * Shared by all downloads and overwritten by each getDownloadProgress call, so notification
     * text reflects the most recently polled download.
     */
    private int failureCode = -1;
    private StorageLocations storagePaths;

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; callers talk to it through intents and the ProcessHelper receivers.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloadQueue = new ArrayList<>();
        modelsById = new HashMap<>();
        deferredModels = new ArrayList<>();
        notificationBuilders = new HashMap<>();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The database helper is a process-wide singleton, created here with this service as
        // context if nothing created it earlier.
        if (BookDatabaseHelper.getInstance() == null) {
            BookDatabaseHelper.createInstance2(this);
            databaseHelper = BookDatabaseHelper.getInstance();
        }
        else {
            databaseHelper = BookDatabaseHelper.getInstance();
        }
        cacheManager = AppUtils.getInstance();
        serviceConnector = ProcessHelper.getInstance();
        notificationHelper = new NotificationHelper(this);

        storagePaths = StorageLocations.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, an empty notification with id 1 is posted as the foreground
            // notification at creation, before any download-specific one replaces it.
            startForeground(1, new Notification.Builder(getApplicationContext(), "channelId").build());
        }
        // Registers the receiver the UI uses to send cancel commands 128 and 130 back to this
        // service.
        initResultReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY makes the system recreate the service with a null intent after it is
        // killed, which handleIntent answers by reloading downloads from the database.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (cacheManager != null) {
            // Clears the UI receiver, so every later isReceiverBound check fails and results take
            // the background branches that write to the database directly.
            serviceConnector.reset();
            serviceConnector.uiReceiver = null;
        }
    }

    //Download observer
    @Override
    public synchronized void update(Observable o, Object arg) {
        // Events come from the database helper after initDatabase registered this observer; other
        // event names are ignored.
        DataEvent event = (DataEvent) arg;
        if (event.name.equals("DOWNLOAD_DATA_FETCHED")) {
            // Unregisters at once so each loadDownloads call is handled only once.
            databaseHelper.removeObserver(this);
            ArrayList<JSONObject> downloadList = (ArrayList<JSONObject>) event.data;
            if (downloadList != null && downloadList.size() > 0) {
                createModelsFromJson(downloadList);
            }
            else {
                // Nothing saved to resume, so the service ends.
                stopSelf();
            }
        }
    }

    private void createModelsFromJson(ArrayList<JSONObject> downloadList) {
        // Each record is rebuilt into a model and checked against DownloadManager; only records
        // whose download is still active, or failed, end up queued.
        int count = downloadList.size();
        for (int i = 0; i < count; i++) {
            try {
                // A record missing a required key throws and is skipped. A missing book name
                // becomes an empty string through optString, and a missing total size 0.
                String uuid = downloadList.get(i).getString(DownloadConstants.KEY_BOOK_ID);
                NotificationModel newModel = new NotificationModel();
                JSONObject object = downloadList.get(i);
                newModel.setTitle(uuid);
                // Field mapping as the code sets it: the title holds the book id, createdAt the
                // DownloadManager id, coverUrl the book name, link the download URL and message
                // the cover image path.
                newModel.setExpiresAt(object.getLong(DownloadConstants.KEY_DOWNLOADED_SIZE));
                newModel.setCoverUrl(object.optString(DownloadConstants.KEY_BOOK_NAME));
                newModel.setCreatedAt(object.getLong(DownloadConstants.KEY_DOWNLOAD_ID));
                newModel.setTotalSize(object.optLong(DownloadConstants.KEY_TOTAL_SIZE));
                newModel.setUpdatedAt(object.getLong(DownloadConstants.KEY_LAST_UPDATED));
                newModel.setLink(object.getString(DownloadConstants.KEY_DOWNLOAD_URL));
                newModel.setMessage(storagePaths.getCoverImagePath(uuid));
                checkDownloadStatus(newModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkDownloadStatus(NotificationModel updatedModel) {
        DownloadManager.Query query = new DownloadManager.Query();
        // Looks the download up by its DownloadManager id, which is stored in createdAt.
        query.setFilterById(updatedModel.getCreatedAt());

        Cursor cursor = downloadManager.query(query);
        // An id the manager no longer knows, or a status not handled below such as pending, leaves
        // the model unqueued.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // A finished download with no search database download pending (count other than 2) is
            // completed right away.
            if (status == DownloadManager.STATUS_SUCCESSFUL && updatedModel.getCount() != 2) {
                onDownloadComplete(updatedModel);
            }
            else if (status == DownloadManager.STATUS_FAILED) {
                // A failed download is queued and mapped first so the later cancel path in
                // onDownloadFailed can find it through modelsById.
                if (!downloadQueue.contains(updatedModel)) {
                    downloadQueue.add(updatedModel);
                }

                if (!modelsById.containsKey(updatedModel.getCreatedAt())) {
                    modelsById.put(updatedModel.getCreatedAt(), updatedModel);
                }
                onDownloadFailed(updatedModel, "DOWNLOAD_FAILED");
            }
            else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_SUCCESSFUL) {
                // A paused or running download, or a type 2 one whose book part succeeded, is
                // marked with state 3, queued once, and shown again as a foreground download.
                updatedModel.setPriority(3);

                if (!downloadQueue.contains(updatedModel)) {
                    downloadQueue.add(updatedModel);
                }

                if (!modelsById.containsKey(updatedModel.getCreatedAt())) {
                    modelsById.put(updatedModel.getCreatedAt(), updatedModel);
                }
                // The pre-increment gives this cancel intent a request code not used before in
                // this service instance.
                startForegroundDownload(updatedModel, ++requestCounter);
            }
        }
    }

    private void startForegroundDownload(NotificationModel model, int requestCode) {
        if (model != null) {
            if (!downloadQueue.contains(model)) {
                downloadQueue.add(model);
            }
            // The long DownloadManager id is cast to int and used as the notification id, so
            // progress, success and cancel all address the same notification.
            final int notificationId = (int) model.getCreatedAt();
            notificationBuilder = notificationHelper.createBuilder
                    (model.getTitle(),
                            loadNotificationIcon(model.getMessage()),
                            model.getCoverUrl());
            notificationBuilder.setContentText(getResources().getString(R.string.DOWNLOADING_NOTIFICATION_TXT));
            // The cancel button sends this action back to the service itself, where handleIntent
            // routes it to cancelDownloadNotification with code 127.
            Intent intent = new Intent("com.taldatra.openpage.action_cancel_download");
            intent.setClass(this, DownloadService.class);
            intent.putExtra("NotificationModel", model);
            PendingIntent stopIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_close_icon, getResources().getString(R.string.CANCEL_CAPS), stopIntent);
            notification = notificationBuilder.build();
            // The newest download's notification becomes the foreground one; the extra notify call
            // below posts it as an ordinary notification too.
            startForeground(notificationId, notification);
            notificationHelper.getNotificationManager().notify(notificationId, notification);
            // Stored so updateProgressNotification can later change this notification's progress
            // bar without rebuilding it.
            notificationBuilders.put(notificationId, notificationBuilder);
            modelsById.put(model.getCreatedAt(), model);
            // Starts polling only if no timer is running yet; further downloads join the existing
            // timer.
            startProgressTimer();
        }
    }

    private void startProgressTimer() {
        // The null check on progressTimer means at most one timer per service instance, and the
        // queue check keeps it from starting with nothing to poll.
        if (downloadQueue != null && downloadQueue.size() > 0 && progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The pass holds the service's lock, which the main thread's start and cancel
                    // intents, receiver results and database results also take.
                    synchronized (DownloadService.this) {
                        progress += 100;
                        busy = true;
                        // progress grows by 100 each 100 ms tick, so it is a multiple of 1000 once
                        // every ten ticks; for example 900 becomes 1000 on the tenth tick and
                        // gives true, so notifications refresh about once a second.
                        boolean timeForUpdate = progress % 1000 == 0;
                        Log.d("timertask", "time:" + timeForUpdate);
                        // Busy is set around the polling step so that cancels reached from inside
                        // it are deferred instead of changing the queue mid-loop.
                        showDownloadProgress(timeForUpdate);
                        busy = false;
                        // Deferred cancels run first, then models marked complete are dropped;
                        // either step may stop the service if the queue empties.
                        finishDeferredModels();
                        removeCompletedModel();
                    }
                }
            }, 0, 100);
        }
    }

    private void stopTimerAndService() {
        // Resetting progress restarts the milestone count for a timer created later in this
        // instance.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
            progress = 0;
        }
        if (deferredModels != null) {
            deferredModels.clear();
        }
        // Deferred models are cleared before stopping, so pending cancels that were not yet
        // processed are dropped.
        stopSelf();
    }

    private void showDownloadProgress(boolean timeForUpdate) {
        // The size is read once, so models added during the loop wait for the next pass.
        int downloadQueueSize = downloadQueue.size();
        Log.i(tag, "called showDownloadProgress size:"+downloadQueue.size());
        if (downloadQueueSize > 0) {
            for (int i = 0; i < downloadQueueSize; i++) {
                try {
                    NotificationModel model = downloadQueue.get(i);
                    if (model != null) {
                        Log.i(tag, "called showDownloadProgress & book name:"+model.getCoverUrl() + ": id :"+(int) model.getCreatedAt()+" Size of list "+downloadQueue.size());
                        // A count of 2 marks a search database download that runs beside the book
                        // download, so its state is refreshed before the book progress is read.
                        if (model.getCount() == 2) {
                            syncDownloadStatus(model);
                        }
                        // The result is 0 when the size is unknown, the download failed or the
                        // manager has no row, and then no branch below runs.
                        int currentProgress = getDownloadProgress(model);
                        model.setStatus(currentProgress);
                        if (currentProgress > 0 && currentProgress < 100) {
                            updateProgressNotification(model, currentProgress, timeForUpdate);
                        }
                        else if (currentProgress >= 100 && model.getCount() != 2) {
                            onDownloadComplete(model);
                        }
                        else if (currentProgress >= 100) {
                            updateProgressNotification(model, currentProgress, timeForUpdate);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void syncDownloadStatus(NotificationModel model) {
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            // The search database download has its own DownloadManager id, stored in the duration
            // field.
            query.setFilterById(model.getDuration());
            cursor = downloadManager.query(query);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Failure resets count to 0 and success sets it to 1; both are saved and reported,
                // while a running download leaves count at 2.
                if (status == DownloadManager.STATUS_FAILED) {
                    model.setCount(0);
                    databaseHelper.updateSearchDownloadStatus(0, model.getTitle());
                    sendModelUpdate(model);
                }
                else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    model.setCount(1);
                    databaseHelper.updateSearchDownloadStatus(1, model.getTitle());
                    sendModelUpdate(model);
                }
            }
            else if (model.getCount() == 2) {
                model.setCount(0);
                databaseHelper.updateSearchDownloadStatus(0, model.getTitle());
                sendModelUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private int getDownloadProgress(NotificationModel model) {
        Cursor cursor = null;
        // Local progress shadows the timer's counter field of the same name.
        int progress = 0;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(model.getCreatedAt());
            cursor = downloadManager.query(query);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                long downloadProgress = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long fileSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                if (status == DownloadManager.STATUS_FAILED) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Reason for downloading failed:" + reason));
                    // Only reason 1006 is kept in failureCode; showDownloadFailed later compares
                    // failureCode with ERROR_INSUFFICIENT_SPACE to add the storage text.
                    if (reason == 1006) {
                        failureCode = 1006;
                    }
                    else {
                        failureCode = -1;
                    }
                    // Runs during a timer pass with busy set, so a background cancel that follows
                    // is deferred to finishDeferredModels.
                    onDownloadFailed(model, "DOWNLOAD_FAILED");
                }
                else if (fileSize > 0) {
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        if (status == DownloadManager.STATUS_PAUSED) {
                            // Paused while waiting for network or for a retry sets failureCode 1,
                            // which switches the notification text to waiting for internet.
                            if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK ||
                                    reason == DownloadManager.PAUSED_WAITING_TO_RETRY) {
                                failureCode = 1;
                            }
                            else {
                                failureCode = -1;
                            }
                        }
                        else {
                            failureCode = -1;
                        }
                    }
                    // Multiplying as long before dividing keeps large sizes exact; for example
                    // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25 percent.
                    progress = (int) ((downloadProgress * 100L) / fileSize);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return progress;
    }

    private void updateProgressNotification(NotificationModel model, int progress, boolean timeForUpdate) {
        // Models already removed from the queue, for example by a cancel earlier in the pass, get
        // no further updates.
        if (downloadQueue.contains(model)) {
            if (serviceConnector.isAppInForeground(this) && isReceiverBound()) {
                //deliver update progress to screen if it is activated
                Bundle bundle = new Bundle();
                bundle.putParcelable("NotificationModel", model);
                // The UI gets the model on every 100 ms tick, while the notification below changes
                // only at one-second milestones.
                sendToReceiver(bundle, 122);
            }
            //update notification progress only at milestone
            if (timeForUpdate) {
                updateProgressNotification(notificationBuilders.get((int) model.getCreatedAt()), progress,
                        (int) model.getCreatedAt());
            }
        }
    }

    private void updateProgressNotification(Notification.Builder builder, int progress, int id) {
        // No builder exists after success or cancel removed it, so late progress calls do nothing.
        if (builder != null) {
            builder.setProgress(100, progress, false);
            builder.setContentInfo(progress + "%");
            builder.setOngoing(true);
            // failure code 1 marks a download paused while waiting for the network
            if (failureCode != -1 && failureCode == 1) {
                builder.setContentText(getResources().getString(R.string.WAITING_FOR_INTERNET));
            }
            else {
                builder.setContentText(getResources().getString(R.string.DOWNLOADING_NOTIFICATION_TXT));
            }
            notification = builder.build();
            notificationHelper.getNotificationManager().notify(id, notification);
        }
    }

    private void showDownloadSuccess(NotificationModel model) {
        if (model != null) {
            final int id = (int) model.getCreatedAt();
            notificationBuilder = notificationHelper.createBuilder
                    (model.getTitle(),
                            loadNotificationIcon(model.getMessage()),
                            model.getCoverUrl());
            notificationBuilder.setContentText(getResources().getString(R.string.DOWNLOAD_SUCCESS_NOTIFICATION_TXT));

            notification = notificationBuilder.build();
            notificationHelper.getNotificationManager().notify(id, notification);
            // Dropping the builder stops further progress updates from overwriting the success
            // message.
            notificationBuilders.remove(id);
            //Auto cancel notification
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationHelper.getNotificationManager().cancel(id);
                }
            }, 1000);
        }
    }

    private void onDownloadFailed(NotificationModel model, String reason) {
        // Kept so the cancel step that follows, here or in the UI, posts a failure notification.
        failureReason = reason;
        if (serviceConnector.isAppInForeground(this) && isReceiverBound()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("NotificationModel", model);
            bundle.putString("DOWNLOAD_FAILED", reason);
            // The UI gets the busy flag along with failure code 125.
            bundle.putBoolean("busy_flag", busy);
            sendToReceiver(bundle, 125);
        }
        else {
            // In the background the failed download is cancelled at once, through the same path as
            // a cancel button press.
            cancelDownloadNotification(model, 127);
        }
    }

    private void showDownloadFailed(NotificationModel model) {
        if (model != null) {
            notificationBuilder = notificationHelper.createBuilder
                    (model.getTitle(),
                            loadNotificationIcon(model.getMessage()),
                            model.getCoverUrl());

            // The insufficient space text is added only when getDownloadProgress kept reason 1006
            // in failureCode.
            if (failureCode != -1 && failureCode == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                notificationBuilder.setContentText(getResources().getString(R.string.DOWNLOAD_FAILED_NOTIFICATION_TXT) +
                        getResources().getString(R.string.INSUFFICIENT_STORAGE_NOTIFICATION_TXT));
            }
            else {
                notificationBuilder.setContentText(getResources().getString(R.string.DOWNLOAD_FAILED_NOTIFICATION_TXT));
            }
            notification = notificationBuilder.build();
            // A fixed id means failure notifications share one slot, so each new failure replaces
            // the previous notice.
            int id = 12345;
            notificationHelper.getNotificationManager().notify(id, notification);
        }
    }

    private void onDownloadComplete(NotificationModel model) {
        showDownloadSuccess(model);

        // When the UI is showing and bound it handles the completed download with code 123, and
        // the service only stops tracking it.
        if (serviceConnector.isAppInForeground(this) && isReceiverBound()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("NotificationModel", model);
            sendToReceiver(bundle, 123);
            downloadQueue.remove(model);
            modelsById.remove(model.getCreatedAt());
        }
        else {
            // In the background the service finishes the book itself: it moves the temporary file
            // into place, sets type and priority to 1 and saves the status.
            renameBookFile(model.getLink());
            model.setType(1);
            databaseHelper.updateDownloadStatus(1, model.getTitle());
            model.setPriority(1);
            sendModelUpdate(model);
            model.setExpiresAt(0);
            model.setUpdatedAt(0);
            // recordId -1 tells finishModel that a later cancel of this model only needs
            // single-model cleanup.
            model.setRecordId(-1);
            JSONObject object = new JSONObject();
            try {
                object.put("updateRequiredOnType", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            databaseHelper.updateLibraryExtras(model.getTitle(), "updateRequiredOnType", object);
            String downloadUrl = model.getLink();
            boolean isSearchDatabaseDownloaded = databaseHelper.isSearchDownloaded(downloadUrl);
            // If the search database was downloaded too, both of its temporary files are moved
            // into place as well, and the search status becomes 1.
            if (isSearchDatabaseDownloaded) {
                archiveBookFile(downloadUrl);
                try {
                    restoreBookFile(downloadUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                model.setCount(1);
                databaseHelper.updateSearchDownloadStatus(1, model.getTitle());
            }
            // Other queued models with the same download URL share the file just finished, so they
            // are marked downloaded the same way; removeCompletedModel then drops them because
            // their type is 1.
            for (int i = 0; i < downloadQueue.size(); i++) {
                NotificationModel updateModel = downloadQueue.get(i);
                if (downloadUrl.equals(updateModel.getLink())) {
                    updateModel.setType(1);
                    databaseHelper.updateDownloadStatus(1, updateModel.getTitle());
                    if (isSearchDatabaseDownloaded) {
                        updateModel.setCount(1);
                        databaseHelper.updateSearchDownloadStatus(1, updateModel.getTitle());
                    }
                    updateModel.setPriority(1);
                    updateModel.setRecordId(-1);
                    updateModel.setExpiresAt(0);
                    updateModel.setUpdatedAt(0);
                    JSONObject object1 = new JSONObject();
                    try {
                        object1.put("updateRequiredOnType", -1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    databaseHelper.updateLibraryExtras(updateModel.getTitle(), "updateRequiredOnType", object1);
                }
            }
        }
    }

    private void sendModelUpdate(NotificationModel model) {
        if (serviceConnector.isAppInForeground(this) && isReceiverBound()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("NotificationModel", model);
            sendToReceiver(bundle, 121);
        }
        else {
            // In the background, a model at priority 1 with no search database download pending
            // has its download record deleted from the database.
            if (model.getPriority() == 1 && model.getCount() != 2) {
                final String bookId = model.getTitle();
                databaseHelper.deleteDownload(bookId);
            }
        }
    }

    private void removeCompletedModel() {
        if (serviceConnector.isAppInForeground(this) && isReceiverBound()) {
            // Code 129 goes to the UI on every pass, whether or not anything is removed.
            sendToReceiver(new Bundle(), 129);
        }
        boolean again = false;
        // At most one model is removed per call, with the loop stopped by break; recursion repeats
        // the scan, so three completed models take three nested calls.
        int queueSize = downloadQueue.size();
        for (int i = 0; i < queueSize; i++) {
            NotificationModel model = downloadQueue.get(i);
            // Models with a search database download still pending (count 2) stay queued even when
            // their type is 1.
            if (model != null && 1 == model.getType() && model.getCount() != 2) {
                downloadQueue.remove(model);
                modelsById.remove(model.getCreatedAt());
                again = true;
                break;
            }
        }
        // May stop the timer and the service when the queue has emptied.
        pruneEmptyEntries();
        if (again) {
            removeCompletedModel();
        }
    }

    private void finishDeferredModels() {
        // Code 124 goes to the UI on every call, before any deferred model is handled.
        if (serviceConnector.isAppInForeground(this) && isReceiverBound()) {
            Bundle bundle = new Bundle();
            sendToReceiver(bundle, 124);
        }
        boolean again = false;
        if (deferredModels != null && deferredModels.size() > 0) {
            // Always takes the head of the list; finishModel removes it from deferredModels, which
            // moves the next one to the head for the recursive call.
            NotificationModel deferred = deferredModels.get(0);
            if (deferred != null) {
                finishModel(deferred);
                again = true;
            }
        }
        pruneEmptyEntries();
        if (again) {
            finishDeferredModels();
        }
    }

    private void finishModel(NotificationModel model) {
        String fileName = model.getTitle();
        try {
            // recordId -1 is set by onDownloadComplete; such a model is removed and its database
            // record deleted by itself.
            if (model.getRecordId() == -1) {
                downloadQueue.remove(model);
                modelsById.remove(model.getCreatedAt());
                databaseHelper.updateDownloadStatus(0, fileName);
                long downloadManagerId = model.getCreatedAt();
                databaseHelper.deleteDownload(fileName);

                // A download id of 0 for this URL in the database is taken to mean no other record
                // uses the download, so the DownloadManager entry and its search files are
                // removed.
                if (databaseHelper.getDownloadId(model.getLink()) == 0) {
                    downloadManager.remove(downloadManagerId);
                    cleanUpModel(model);
                }
                //Remove from deferred list
                if (deferredModels.contains(model)) {
                    deferredModels.remove(model);
                }
            }
            else {
                // Otherwise every queued model sharing the same URL is cancelled together.
                cancelByUrl(model);
                //Remove from deferred list
                if (deferredModels.contains(model)) {
                    deferredModels.remove(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, clearing the book folder of everything but its cover
            // image.
            deleteOldFiles(fileName, false);
        }
    }

    private void pruneEmptyEntries() {
        int size = downloadQueue.size();
        // A queue holding just one null entry is emptied, but size was read before the removal, so
        // the service only stops on a later call.
        if (size == 1 && downloadQueue.get(0) == null) {
            downloadQueue.removeAll(Collections.singleton(null));
        }
        // An empty queue ends polling and stops the service.
        if (size < 1) {
            stopTimerAndService();
        }
    }

    private void cancelByUrl(NotificationModel toBeCancelledModel) {
        String url = toBeCancelledModel.getLink();
        int size = downloadQueue.size();
        for (int i = 0; i < size; i++) {
            NotificationModel model = downloadQueue.get(i);
            if (model.getLink().equals(url)) {
                String fileName = model.getTitle();
                downloadQueue.remove(model);
                modelsById.remove(model.getCreatedAt());
                // Stepping back one index re-checks the slot that the next model moved into after
                // the removal.
                i = i - 1;
                databaseHelper.updateDownloadStatus(0, fileName);
                long downloadManagerId = model.getCreatedAt();
                databaseHelper.deleteDownload(fileName);
                try {
                    // Search database cleanup runs before the DownloadManager entry is removed,
                    // and a failure in either is logged without stopping the loop.
                    cleanUpModel(model);
                    downloadManager.remove(downloadManagerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteOldFiles(fileName, false);
            }
        }
    }

    private void cleanUpModel(NotificationModel model) {
        model.getTitle();
        // A search database download still pending has its own DownloadManager entry, under the
        // duration id, and that entry is removed; otherwise only its temporary file is deleted.
        if (model.getCount() == 2) {
            long downloadManagerId = model.getDuration();
            downloadManager.remove(downloadManagerId);
        }
        else {
            String fileName = storagePaths.getTempDatabasePath(model.getLink());
            Log.d("launchBookIssueLog", "Storage path in download service for search DB="+fileName);
            File file = new File(fileName);
            file.delete();
        }
        // Either way the search status drops to 0 in both the model and the database.
        model.setCount(0);
        databaseHelper.updateSearchDownloadStatus(0, model.getTitle());
    }

    private synchronized void cancelAllQueued() {
        boolean again = false;
        if (downloadQueue != null && downloadQueue.size() > 0) {
            // Takes the head each time; each cancel removes it from the queue before the recursive
            // call.
            NotificationModel obj = downloadQueue.get(0);
            if (obj != null) {
                // Uses code 127, so each model follows the same foreground or background cancel
                // path as a button press.
                cancelDownloadNotification(obj, 127);
                again = true;
            }
        }
        pruneEmptyEntries();
        if (again) {
            cancelAllQueued();
        }
    }

    private synchronized void cancelDownloadNotification(NotificationModel canceledNotificationModel, int fromWhere) {
        if (canceledNotificationModel != null) {
            // The argument may be a parcelled copy from an intent, so the tracked instance is
            // looked up by DownloadManager id.
            NotificationModel model = modelsById.get(canceledNotificationModel.getCreatedAt());
            if (model != null) {
                // Code 128 comes from the UI, which has handled the cancel itself, so the service
                // only stops tracking the model.
                if (fromWhere != 128) {
                    if (serviceConnector.isAppInForeground(this) && isReceiverBound()) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("NotificationModel", model);
                        sendToReceiver(bundle, 127);
                        downloadQueue.remove(model);
                        modelsById.remove(model.getCreatedAt());
                    }
                    else {
                        // busy is true only inside the timer pass, so a cancel reached from within
                        // it is queued for finishDeferredModels instead of changing the queue
                        // mid-loop.
                        if (!busy) {
                            finishModel(model);
                        }
                        else if (!deferredModels.contains(model)) {
                            deferredModels.add(model);
                        }
                    }
                }
                else {
                    downloadQueue.remove(model);
                    modelsById.remove(model.getCreatedAt());
                }
            }
            // The notification is removed even when the model was no longer tracked.
            final int id = (int) canceledNotificationModel.getCreatedAt();
            Log.i(tag, "called cancelDownloadNotification & book name:" + canceledNotificationModel.getCoverUrl() + " & ID:" + id + " Size of list " + downloadQueue.size());
            notificationBuilders.remove(id);
            Log.i(tag, "called cancelDownloadNotification after stop foreground & book name:" +
                    canceledNotificationModel.getCoverUrl() + " & ID:" + id + " Size of list " + downloadQueue.size());
            notificationHelper.getNotificationManager().cancel(id);
            // After a failure the cancel is followed by a failure notice, because failureReason
            // was set in onDownloadFailed.
            if (failureReason != null && failureReason.equals("DOWNLOAD_FAILED")) {
                showDownloadFailed(canceledNotificationModel);
            }
        }
    }

    private void deleteOldFiles(String fileName, Boolean isEPUB) {
        String outerPngFileName = fileName + AppConstants.pngExtension;
        String bookStorageDirPath = storagePaths.getFolderPath(fileName);
        File dir = new File(bookStorageDirPath);
        File[] patchedFiles = dir.listFiles();
        // listFiles returns null when the folder does not exist, so there is nothing to delete.
        if (patchedFiles == null) {
            return;
        }

        for (int i = 0; i < patchedFiles.length; i++) {
            // Deletes every entry except the book's cover image, named the book id plus the png
            // extension, and deletes nothing when isEPUB is true.
            if (!(patchedFiles[i].getName().equals(outerPngFileName)) && !isEPUB) {
                patchedFiles[i].delete();
            }
        }
    }

    private void sendToReceiver(Bundle bundle, int resultCode) {
        // Callers check isReceiverBound first, because uiReceiver can be null.
        serviceConnector.uiReceiver.send(resultCode, bundle);
    }

    private void initResultReceiver() {
        // The Handler is made on the thread running onCreate, the main thread, so commands from
        // the UI arrive there and wait for the service lock like any other entry point.
        serviceConnector.secondaryReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 128:
                        NotificationModel model = resultData.getParcelable("NotificationModel");
                        // The UI sends a model, which is matched to the queued one by book id; if
                        // none is queued, the null result makes the cancel a no-op.
                        NotificationModel mappedModel = findModelByKey(model.getTitle());
                        cancelDownloadNotification(mappedModel, 128);
                        break;
                    case 130:
                        // Code 130 cancels every queued download.
                        cancelAllQueued();
                        break;
                }
            }
        };
    }

    public synchronized NotificationModel findModelByKey(String bookId) {
        // Linear search by book id; the first queued match is returned, or null if there is none.
        for (int i = 0; i < downloadQueue.size(); i++) {
            NotificationModel model = downloadQueue.get(i);
            if (bookId.equals(model.getTitle())) {
                return model;
            }
        }
        return null;
    }

    private boolean isReceiverBound() {
        return serviceConnector != null && serviceConnector.uiReceiver != null;
    }

    private void renameBookFile(String downloadURI) {
        // Moves the temporary book file to its final path, but only if the downloaded file already
        // exists at the check path.
        renameFile(storagePaths.getFilePath(downloadURI), storagePaths.getTempVideoPath(downloadURI),
                storagePaths.getVideoPath(downloadURI));
    }

    private void archiveBookFile(String downloadURI) {
        renameFile(storagePaths.getFilePath(downloadURI), storagePaths.getTempDatabasePath(downloadURI),
                storagePaths.getDatabasePath(downloadURI));
    }

    private void restoreBookFile(String downloadURI) {
        renameFile(storagePaths.getFilePath(downloadURI), storagePaths.getTempFxlDatabasePath(downloadURI),
                storagePaths.getFxlDatabasePath(downloadURI));
    }

    private void renameFile(String downloadedBookCheckPath, String oldFileName, String newFileName) {
        Log.d("rename", "remane in DownloadService "+oldFileName+ " toFileName="+newFileName);
        File oldFile = new File(downloadedBookCheckPath);
        // Both the check path and the temporary file must exist, or nothing is renamed.
        if (oldFile.exists()) {
            File file = new File(oldFileName);
            File newFile = new File(newFileName);
            if (file.exists()) {
                file.renameTo(newFile);
            }
        }
    }

    private Bitmap loadNotificationIcon(String localURL) {
        if (localURL != null) {
            // The file is decoded twice; if decoding fails, the no_thumb drawable is used, and a
            // null path gives no icon.
            return BitmapFactoryInstrumentation.decodeFile(localURL) != null ?
                    BitmapFactoryInstrumentation.decodeFile(localURL) : BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.no_thumb);
        }
        else {
            return null;
        }
    }

    private synchronized void handleIntent(Intent intent) {
        // A null intent is the sticky restart case, so saved downloads are reloaded from the
        // database.
        if (intent == null) {
            initDatabase();
        }
        else {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.taldatra.openpage.action_start_download_reboot":
                        initDatabase();
                        break;
                    case "com.taldatra.openpage.action_start_download":
                        NotificationModel model = intent.getParcelableExtra("NotificationModel");
                        if (model != null) {
                            // A start request shows the foreground notification and joins the
                            // polling timer.
                            startForegroundDownload(model, ++requestCounter);
                        }
                        break;
                    case "com.taldatra.openpage.action_cancel_download":
                        // Code 127 marks a cancel from the notification button, as opposed to 128
                        // from the UI.
                        cancelDownloadNotification((NotificationModel) intent.getParcelableExtra("NotificationModel"),
                                127);
                        break;
                }
            }
            else {
                initDatabase();
            }
        }
    }

    private void initDatabase() {
        // The observer is registered before loading so the DOWNLOAD_DATA_FETCHED event reaches
        // update, which unregisters it again.
        databaseHelper.addObserver(this);
        databaseHelper.loadDownloads(true);
    }
}
