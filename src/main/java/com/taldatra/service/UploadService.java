/*
 * Runs as a foreground service that uploads queued files one at a time as multipart HTTP POSTs and
 * reports each outcome. onStart reads the job list and settings from the starting intent, loads or
 * creates a JSON status file, and queues the jobs; the head of pendingUploads is the job being
 * uploaded. startUpload posts that job on a new thread, notifySuccess or notifyFailure report it,
 * and finishCurrentJob drops it and starts the next until the queue empties and the service stops.
 * Outcomes are broadcast when the given package is on top, otherwise appended to the status file.
 */
package com.taldatra.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;

import app.util2.AppState;
import config.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class UploadService extends Service {
    /**
     * Upload root with a trailing slash added in onStart; it holds uploadStatus.txt and the
     * per-book subfolders.
     */
    private String dirPath;
    /**
     * In-memory copy of the status file: keys completed and failed each hold a comma-separated
     * string of annotationId:fileId ids.
     */
    private JSONObject statusJson;
    private String completedKey = "completed";
    private String failedKey = "failed";
    /**
     * Shared job queue; index 0 is the job being uploaded, so the reporting methods read it before
     * finishCurrentJob removes it. The synchronized methods change it under the service's lock.
     */
    private ArrayList<JSONObject> pendingUploads;
    private AppState session;
    private String bookVersion;
    private Notification notification;
    String packageName="";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);

        // A null intent carries no job list or settings, so it returns before going foreground.
        if(intent == null){
            return ;
        }

        String appName = intent.getStringExtra("appName");
        session = AppState.getInstance();

        // From API 26 a notification needs a channel id, so only this branch sets one; both
        // results go to startForeground so the uploads keep running as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(appName)
                    .setContentText("")
                    .setChannelId("channelId")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(appName)
                    .setContentText("")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .build();
        }
        startForeground(123, notification);

        fileExtension = intent.getStringExtra("extension");
        serverUrl = intent.getStringExtra("url");


        // The trailing slash lets later code append names directly, e.g. "/data/up" gives
        // "/data/up/uploadStatus.txt".
        dirPath = intent.getStringExtra("dirPath") + "/";
        packageName = intent.getStringExtra("packageName");
        bookVersion = intent.getStringExtra("bookVersion");

        // Status is loaded before jobs are queued, because an upload started by enqueueJobs can
        // reach recordStatus, which reads statusJson.
        loadUploadStatus();

        try {
            // A collection that is not a JSON array is logged and no job is queued.
            String serializedCollection = intent.getStringExtra("collection");
            JSONArray filesCollection = new JSONArray(serializedCollection);
            enqueueJobs(filesCollection);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created before the base call, which in turn invokes onStart, so the handler exists by
        // the time onStart runs.
        handler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the file if absent, resets statusJson to empty completed and failed strings and
     * writes it; recordStatus relies on this reset and restores its own copy around the call.
     */
    private void createStatusFile(File statusFile) {
        try {
            statusFile.createNewFile();
            statusJson = new JSONObject();
            statusJson.put(completedKey, "");
            statusJson.put(failedKey, "");
            writeFile(statusJson.toString(), statusFile);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file with one read into a buffer sized by its length and parses it as JSON;
     * an empty or missing file gets a fresh empty status via createStatusFile.
     */
    private void loadUploadStatus() {
        String filePath = dirPath + "uploadStatus.txt";
        File statusFile = new File(filePath);
        if (statusFile.exists()) {
            InputStream fin = null;

            try {
                fin = new FileInputStream(statusFile);
                byte[] buffer = new byte[(int) statusFile.length()];
                int bytesRead = fin.read(buffer);
                String fileContent = new String(buffer, 0, bytesRead, "UTF-8");
                if (!fileContent.equals("")) {
                    statusJson = new JSONObject(fileContent);
                } else {
                    createStatusFile(statusFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            createStatusFile(statusFile);
        }
    }

    /**
     * Appends parsed jobs (elements that are not objects are logged and skipped) and starts
     * uploading only when the batch lands in an empty queue: with 2 jobs queued and 3 arriving,
     * size 5 differs from 3, so the running chain picks them up rather than a second thread. An
     * empty batch onto an empty queue stops the service.
     */
    private synchronized void enqueueJobs(JSONArray filesCollection) {
        ArrayList<JSONObject> jobs = new ArrayList<JSONObject>();

        for (int i = 0; i < filesCollection.length(); i++) {
            try {
                jobs.add(filesCollection.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (pendingUploads != null) {
            pendingUploads.addAll(jobs);

        } else {
            pendingUploads = jobs;
        }

        if (filesCollection.length() > 0 && pendingUploads.size() == filesCollection.length()) {
            startUpload();
        } else if (pendingUploads.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Drops the finished head and chains the next upload; once the queue is empty the service
     * stops itself. It shares the lock with enqueueJobs, so an arriving batch sees a consistent
     * size.
     */
    private synchronized void finishCurrentJob() {
        pendingUploads.remove(0);
        if (pendingUploads.size() > 0) {
            startUpload();

        } else {
            stopSelf();
        }
    }

    /**
     * Returns the response's error field, or an empty string when it is absent or the body is not
     * a JSON object; startUpload treats the empty string as no error.
     */
    private String parseErrorMessage(String responseBody) {
        String errorMessage = "";

        try {
            JSONObject succeededResponse = new JSONObject(responseBody);
            if(succeededResponse.has("error")) {
                String error = succeededResponse.getString("error");
                errorMessage = error;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorMessage;
    }

    /**
     * Unlike parseErrorMessage, returns null rather than an empty string when there is no message
     * field or the body is not JSON.
     */
    private String parseMessage(String responseBody) {
        String message = null;
        try {
            JSONObject succeededResponse = new JSONObject(responseBody);
            if(succeededResponse.has("message")) {
                message = succeededResponse.getString("message");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Sends the head job as JSON under data with the numeric status (1 success, 0 failure); error
     * and message extras are added only for a non-empty body, so success broadcasts carry neither.
     */
    private void sendStatusBroadcast(int status, String responseBody) {
        try {
            Log.d("upload","send broadcast message");
            JSONObject item = pendingUploads.get(0);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.receiver.uploadReceiver");
            broadcastIntent.putExtra("status", status);
            broadcastIntent.putExtra("data", item.toString());
            if (responseBody != null && !responseBody.isEmpty()) {
                String errorMessage = parseErrorMessage(responseBody);
                String messageDetail = parseMessage(responseBody);
                broadcastIntent.putExtra("error",errorMessage);
                broadcastIntent.putExtra("message",messageDetail);
            }
            sendBroadcast(broadcastIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports the head job as done with id annotationId:fileId, e.g. a1:f9: a broadcast in the
     * foreground, otherwise a line in the status file. The job is then removed and the next
     * started, even when the id fields are missing.
     */
    private void notifySuccess() {
        JSONObject item = pendingUploads.get(0);
        try {
            String uid = item.getString("annotationId") + ":" + item.getString("fileId");
            Boolean isRunning = isAppInForeground(packageName);
            Log.d("update","is app running:"+isRunning);
            if(!isRunning) {
                recordStatus(1, uid);
            } else {
                sendStatusBroadcast(1, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishCurrentJob();
    }

    /**
     * Reports the head job as failed along with the last response body. It advances the queue only
     * when responseBody is non-null; startUpload resets it to an empty string before each attempt.
     */
    private void notifyFailure() {
        JSONObject item = pendingUploads.get(0);
        String uid = null;
        try {
            uid = item.getString("annotationId") + ":" + item.getString("fileId");
            Boolean isRunning = isAppInForeground(packageName);
            if(!isRunning) {
                recordStatus(0, uid);

            } else {
                sendStatusBroadcast(0, responseBody);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (responseBody != null) {
            finishCurrentJob();
        }
    }

    /**
     * Compares only the most recent task's top activity with the given package.
     */
    public boolean isAppInForeground(String packageName) {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
            ComponentName componentInfo = tasks.get(0).topActivity;
            if(componentInfo.getPackageName().equals(packageName))
            return  true;
            return  false;
    }
    /**
     * Status code and body of the last request, written by the upload thread and read by
     * notifyFailure.
     */
    int responseCode = 0;
    private String responseBody = "";
    /**
     * Resolves the head job's local path and URL into fields, then uploads on a new thread. The
     * path is dirPath/bookId/recordings/annotationId+extension, or dirPath/bookId/files/<item url>
     * when fileId is non-empty; e.g. dirPath "/d/", book b7, annotation a1, extension ".m4a" and
     * no fileId give "/d/b7/recordings/a1.m4a".
     */
    private void startUpload() {
        String annotationId = "";
        filePath = "";
        uploadUrl = "";
        String fileId = "";

        try {
            JSONObject item = pendingUploads.get(0);
            annotationId = item.getString("annotationId");
            String bookId = item.getString("bookId");
            uploadUrl = serverUrl;
            fileId = item.getString("fileId");
            String folderName = "recordings";
            String fileName = annotationId + fileExtension;
            if(!fileId.equals("")) {
                folderName = "files";
                fileName = item.getString("url");
            }
            filePath = dirPath + bookId + "/" + folderName + "/" + fileName;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Final copies let the anonymous thread read the ids, while filePath and uploadUrl are
        // read from fields.
        final String uploadAnnotationId = annotationId;
        final String uploadFileId = fileId;
        new Thread() {
            public void run() {
                responseBody = "";
                File sourceFile = new File(filePath);

                // A missing source file is reported as a failure without any request, and the
                // chain moves on to the next job.
                if (!sourceFile.isFile()) {
                    Log.d("uploadFile","Source File doesn't exist :");
                    notifyFailure();

                } else {
                    try {
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpPost postRequest = new HttpPost(uploadUrl);
                        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                        // In browser-compatible mode the file goes in a part named filename, with
                        // annotationId and, when present, fileId as text parts.
                        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                        FileBody bin1 = new FileBody(new File(filePath));
                        entity.addPart("filename", bin1);
                        entity.addTextBody("annotationId", uploadAnnotationId);
                        if(!uploadFileId.equals("")) {
                            entity.addTextBody("fileId", uploadFileId);
                        }
                        // Platform and app-version headers are sent only to URLs containing the
                        // configured host.
                        if(uploadUrl.contains(ServerConfig.host)){
                            postRequest.setHeader("platform", "ar");
                            postRequest.setHeader("app-version", "1.0.297.1");
                        }
                        if (session.isEnabled()) {
                            postRequest.setHeader("accessToken", session.getMessage());
                        }
                        if (bookVersion != null){
                            postRequest.setHeader("bookVersion", bookVersion);
                        }
                        postRequest.setEntity(entity.build());
                        HttpResponse response = httpClient.execute(postRequest); //Throws IOException
                        responseCode = response.getStatusLine().getStatusCode();
                        HttpEntity respEntity = response.getEntity();
                        responseBody = EntityUtils.toString(respEntity);
                        String errorCode = parseErrorMessage(responseBody);

                        // Success needs status 200 and no error field in the body; a 200 that
                        // carries an error counts as a failure.
                        if (responseCode == 200 && errorCode.equals("")) {
                            notifySuccess();

                        } else {
                            // For error 119 or 120 every queued job after the head is dropped
                            // under the service lock, so notifyFailure's finishCurrentJob empties
                            // the queue and no further upload starts.
                            if (errorCode.equals("119") || errorCode.equals("120")) {
                                synchronized (UploadService.this) {
                                    pendingUploads.subList(1, pendingUploads.size()).clear();
                                    notifyFailure();
                                }
                                stopSelf();

                            } else {
                                notifyFailure();
                            }
                        }

                    } catch (MalformedURLException ex) {
                        notifyFailure();
                        ex.printStackTrace();
                        Log.e("Upload file to server", "error: " + ex.getMessage(), ex);

                    } catch (Exception e) {
                        notifyFailure();
                        e.printStackTrace();
                        Log.e("Upload file to server", "Exception: " + e.getMessage(), e);
                    }
                }

            }
        }.start();
    }

    /**
     * Appends the id to completed for status 1 or to failed otherwise: an empty value becomes
     * "a1:f9", then adding b2:f3 gives "a1:f9,b2:f3". The whole file is then rewritten.
     */
    private void recordStatus(int status, String uid) {
        try {
            if (status == 1) {
                String completed = statusJson.getString(completedKey);
                completed += (!completed.equals("")) ? "," + uid : uid;
                statusJson.put(completedKey, completed);

            } else {
                String failed = statusJson.getString(failedKey);
                failed += (!failed.equals("")) ? "," + uid : uid;
                statusJson.put(failedKey, failed);
            }
            File statusFile = new File(dirPath + "uploadStatus.txt");
            if (statusFile.exists()) {
                writeFile(statusJson.toString(), statusFile);

            } else {
                // createStatusFile resets statusJson to empty, so the updated object is kept aside
                // and restored before the write.
                JSONObject currentStatus = statusJson;
                createStatusFile(statusFile);
                statusJson = currentStatus;
                writeFile(statusJson.toString(), statusFile);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with the content encoded in the platform default charset and closes the
     * stream even after a write error.
     */
    private void writeFile(String content, File statusFile) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(statusFile);
            fos.write(content.getBytes());

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private Handler handler;
    /**
     * Runs startUpload for the current head job each time it is run.
     */
    Runnable uploadRunnable = new Runnable() {
        @Override public void run() {
            startUpload();
        }
    };
    private String fileExtension;
    private String serverUrl;
    private String uploadUrl;
    private String filePath;

}
