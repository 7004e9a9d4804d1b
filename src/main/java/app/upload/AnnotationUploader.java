/*
 * Sends a book's pending annotations to UploadService and records each outcome in the
 * BookDatabaseHelper singleton. initialize sets up the helpers and replays any upload results
 * saved in a status file. setContext must be called before any upload starts. startUpload then
 * registers this object as an observer and asks the helper to fetch the uploads, and update reacts
 * to the fetched event by marking each annotation pending and starting the service. Results come
 * back through handleServiceResult, which marks each annotation uploaded (status 3, with its file
 * id) or dirty.
 */
package app.upload;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import com.taldatra.service.UploadService;
import com.newrelic.agent.android.instrumentation.Instrumented;

import app.storage.BookDatabaseHelper;

import app.core.BasePresenter;

import config.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppConstants;
import app.util2.StorageLocations;
import events.DataEvent;

@Instrumented
public class AnnotationUploader extends BasePresenter implements Observer {
    private BookDatabaseHelper annotationManager;
    /**
     * Holds the most recently fetched batch, which is serialised whole into the service intent.
     */
    private JSONArray annotations;
    private Context context;
    /**
     * Set by startUpload and passed through to the service, so it reflects the latest startUpload
     * call.
     */
    private String bookVersion;
    private StorageLocations fLocations;

    public AnnotationUploader(String name) {
        super(name);
    }

    private void uploadAnnotations(JSONArray dataEventAnnotations) {
        markAnnotationsUploading(dataEventAnnotations);
        annotations = dataEventAnnotations;
        if (dataEventAnnotations.length() != annotations.length()) {
            return;
        }

        String annotationId = "";
        String bookID = "";
        String fileId = "";
        String filename = "";
        try {
            // Only the first annotation's ids and url become separate extras, while the full batch
            // goes in "collection". On an empty array or a missing key, the exception is caught
            // and the service still starts with the fields read so far.
            JSONObject obj = annotations.getJSONObject(0);
            annotationId = obj.getString("annotationId");
            bookID = obj.getString("bookId");
            fileId = obj.getString("fileId");
            filename = obj.getString("url");

        }
        catch(JSONException ex){
            ex.printStackTrace();
        }

        // Uses the context from setContext, so setContext must run first.
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("extension", AppConstants.FILE_EXTENSION);
        intent.putExtra("url", ServerConfig.getUploadUrl(bookID));
        intent.putExtra("filename", filename);
        intent.putExtra("annotationId",annotationId);
        intent.putExtra("fileId",fileId);
        intent.putExtra("dirPath",fLocations.getStorageRoot());
        intent.putExtra("collection", annotations.toString());
        intent.putExtra("packageName",context.getPackageName());
        intent.putExtra("appName", context.getString(R.string.APP_NAME));
        intent.putExtra("bookVersion",bookVersion);
        context.startService(intent);
    }

    private void loadUploadStatus(){
        String path = fLocations.getStorageRoot();
        // The file sits directly under the storage root, the same directory handed to the service
        // as "dirPath".
        String filepath = path+"/"+"uploadStatus.txt";
        File statusFile = new File(filepath);
        if(statusFile.exists()){
            InputStream fis = null;
            try {
                fis = new FileInputStream(statusFile);
                // Sizes the buffer to the whole file and reads it in a single call.
                byte[] buffer = new byte[(int) statusFile.length()];
                int read = fis.read(buffer);
                String buf = new String(buffer, 0, read, "UTF-8");
                applyUploadStatus(buf);
                // Deletion comes after applying, so a read or decode failure leaves the file in
                // place for the next initialize.
                statusFile.delete();
            }
            catch(Exception ed){
                ed.printStackTrace();
            }
            finally {
                if(fis != null){
                    try {
                        fis.close();
                    }
                    catch(Exception ec){
                        ec.printStackTrace();
                    }
                }
            }
        }
    }

    private void markAnnotationsUploading(JSONArray dataEventAnnotations){
        int alength = dataEventAnnotations.length();
        for(int i =0; i<alength; i++){
            try {
                JSONObject ann = dataEventAnnotations.getJSONObject(i);
                String annotationId= ann.getString("annotationId");
                // Every annotation in the batch is marked pending before the upload intent is
                // built, and a bad entry is skipped without stopping the loop.
                annotationManager.markAnnotationUploadPending(annotationId);
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    // Entries are comma-separated "annotationId:fileId" pairs
    private void applyUploadStatus(String  uploadStatus){

        if(!uploadStatus.equals("")){
            JSONObject statusObj = null;
            try{
                statusObj = new JSONObject(uploadStatus);
                // Both keys must exist: getString throws when "OP_READER" is missing, and then the
                // "failed" list is never processed.
                String successful = statusObj.getString("OP_READER");
                if(!successful.equals("")){
                    String[] successfulUploads = successful.split(",");
                    for(String upload : successfulUploads){
                        String result[] = upload.split(":");
                        // For "a1:f1,a2:f2", annotation a1 gets status 3 with file id f1, then a2
                        // with f2. An entry without a colon throws on result[1], and the generic
                        // catch abandons the remaining entries.
                        annotationManager.updateAnnotationUploadStatus(result[0], 3, result[1]);
                    }
                }
                String uploadFailed = statusObj.getString("failed");
                if(!uploadFailed.equals("")){
                    String[] failedUploads = uploadFailed.split(",");
                    for(String upload : failedUploads){
                        String result[] = upload.split(":");
                        annotationManager.markAnnotationUploadDirty(result[0], result[1]);
                    }
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    //Initialize the object
    @Override
    public void initialize(String name) {
        super.initialize(name);
        // Both helpers are singletons, so upload state is shared with the rest of the app.
        annotationManager = BookDatabaseHelper.getInstance();
        fLocations = StorageLocations.getInstance();
        annotations = new JSONArray();
        // Replays upload results written to the status file before this object existed.
        loadUploadStatus();
    }

    public void startUpload(String name, String bookVersion){
        // Registration must come before the fetch so the fetched event reaches update.
        annotationManager.addObserver(this);
        this.bookVersion =bookVersion;
        annotationManager.fetchAnnotationUploads(name);
    }

    public void handleServiceResult(Object b){
        BaseBundle extras = (Bundle)b;
        int sId = extras.getInt("status");
        // "data" carries a JSON string with annotationId and an optional fileId, which defaults to
        // empty.
        String annotationId = extras.getString("data");
        String error = extras.getString("error");
        String message = extras.getString("message");
        Log.d("upload", "on recieved from service "+"upload "+sId+" "+annotationId+" "+error);
        try {
            JSONObject responseObject = new JSONObject(annotationId);
            String annId = responseObject.getString("annotationId");
            String fileId = "";
            if(responseObject.has("fileId")){
                fileId = responseObject.getString("fileId");
            }
            // Status 1 marks the upload done as status 3 and status 0 marks it dirty, while any
            // other status changes nothing.
            if (sId == 1) {
                annotationManager.updateAnnotationUploadStatus(annId, 3, fileId);
            }
            else if (sId == 0) {
                annotationManager.markAnnotationUploadDirty(annId, fileId);
                if(error!=null){
                    // Only these two error codes raise the exception-handler notification,
                    // carrying the service's error and message.
                    if(error.equals("120")||error.equals("119")){

                            sendNotification("INITIALIZE_EXCEPTION_HANLDER",error,message);
                    }
                }
            }
        }
        catch(JSONException ex){
            ex.printStackTrace();
        }
    }

    public void setContext(Context c){
        this.context = c;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Assumes every notification from the observed helper carries a DataEvent.
        DataEvent dEvent = (DataEvent)arg;

        // Other event names fall through without action.
        if(dEvent.name.equals("BOOK_UPLOAD_ANNOTATIONS_FETCHED")){
            JSONArray dataEventAnnotations = (JSONArray)dEvent.data;
            uploadAnnotations(dataEventAnnotations);

        }
        else if(dEvent.name.equals("UPLOAD_ANNOTATIONS_FETCHED")){


        }
    }

}
