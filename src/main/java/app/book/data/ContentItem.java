/*
 * Models one downloadable content entry of a book and broadcasts changes to it as a
 * java.util.Observable. populate reads a JSON item leniently and fills defaults for absent keys.
 * It also normalises the download URL and resolves appearance and accessLevel from either the top
 * level or a nested "extraParams" JSON string. Setters record download progress and ownership,
 * notifyPropertyChanged pushes a DataEvent to observers, and toJson writes every field back so the
 * item can be stored and read again.
 */
package app.book.data;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import events.DataEvent;

@Instrumented
public class ContentItem extends Observable implements Serializable {
    private String title;
    private String id;
    private String type;
    private String url;
    private int startRange;
    private int downloadStatus = 0;
    private Boolean downloadable = false;
    private int fileSize = 0;
    private String downloadUrl = "";
    private int level = 0;
    private long downloadId = 0;
    private String bookId = "";
    private String isbn = "";
    private String widgetId,widgetType;
    private String launchFile;
    private String dataUrl;
    private String spineId;
    private String topicId;
    private String thumb,chapterId,appearance="";
    private String accessLevel="";
    private int reflowMode=0;
    private String getStringOrEmpty(String key, JSONObject jsonObject) throws JSONException {
        return jsonObject.has(key)?jsonObject.getString(key):"";
    }

    /**
     * Example: with the flag set, "/v/clip.mp4" with widget type "widget-video" gives
     * "/v/clip.zip". The widget type match ignores case, and the URL must contain the dotted
     * extension.
     */
    private String toZipUrl(boolean isToConvertToZip, String url, String widgetType) {

        if (isToConvertToZip) {
            if (url.contains(".mp3") && (widgetType.equalsIgnoreCase("widget-audio"))) {
                url = url.replace(".mp3", ".zip");
            } else if (url.contains(".mp4") && (widgetType.equalsIgnoreCase("widget-video"))) {
                url = url.replace(".mp4", ".zip");
            }
        }
        return url;
    }
    public void populate(JSONObject item, boolean isToConvertToZip){
        try {
            // optString yields "" for absent keys, so after a populate that completes, these
            // string fields are not null. Numeric fields fall back to 0 and downloadable to false.
            id = item.optString("id");
            accessLevel = item.optString("accessLevel");
            chapterId= item.optString("chapterId");
            spineId = item.optString("spineId");
            thumb = item.optString("thumb");
            title = item.optString("title");
            topicId = item.optString("topicId");
            type = item.optString("type");
            url = item.optString("url");
            if(item.has("startRange"))
                startRange = item.getInt("startRange");
            downloadable = item.has("downloadable")? item.getBoolean("downloadable") :false;
            fileSize = item.has("fileSize")? item.getInt("fileSize") : 0;
            level = item.has("level")? item.getInt("level") : 0;

            String fetchDownLoadUrl = getStringOrEmpty("downloadUrl",item);
            // A leading slash is added when missing: "files/a.zip" becomes "/files/a.zip", and an
            // absent downloadUrl becomes "/".
            if(fetchDownLoadUrl.indexOf("/") != 0){
                fetchDownLoadUrl = "/"+fetchDownLoadUrl;
            }

            widgetId=getStringOrEmpty("widgetId", item);
            String getWidgetType=getStringOrEmpty("widgetType", item);
            widgetType=getWidgetType;
            // Uses the raw widgetType read just above, so widgetType must be read before the URL
            // conversion.
            downloadUrl=toZipUrl(isToConvertToZip,fetchDownLoadUrl,getWidgetType);
            launchFile= getStringOrEmpty("launchFile", item);
            dataUrl=getStringOrEmpty("data_url", item);
            downloadStatus=item.has("downloadStatus")? item.getInt("downloadStatus") : 0;
            downloadId=item.has("downloadId")? item.getInt("downloadId") : 0;
            // A top-level appearance wins. Otherwise extraParams, a JSON object stored as a
            // string, is parsed and its appearance used, with "" when either is absent.
            if(item.has("appearance")){
                appearance=item.getString("appearance");

            }else{
                // Invalid JSON in extraParams throws here, and the catch leaves reflowMode and the
                // extraParams accessLevel unread.
                JSONObject extraParamsJson = new JSONObject(item.optString("extraParams", "{}"));
                appearance = extraParamsJson.optString("appearance", "");
            }

            if(item.has("reflowMode")){
                reflowMode = item.getInt("reflowMode");
            }
            // extraParams.accessLevel, when present, overrides the top-level accessLevel read at
            // the start. For example, top-level "free" with extraParams {"accessLevel":"paid"}
            // ends as "paid".
            JSONObject ep = new JSONObject(item.optString("extraParams", "{}"));
            if(ep.has("accessLevel")){
                accessLevel = ep.optString("accessLevel", "");
            }

        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * object is marked changed.
     */
    public void notifyPropertyChanged(String property, Object value){
        DataEvent evt = new DataEvent(property, value);
        setChanged();
        notifyObservers(evt);
        clearChanged();
    }

    public String getAccessLevel(){
        return accessLevel;
    }

    public String getAppearance(){
        return appearance;
    }

    public String getChapterId(){
        return chapterId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getReflowMode() {
        return reflowMode;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getSpineId(){
        return spineId;
    }

    public String getThumb(){
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public String getTopicId(){
        return topicId;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Boolean isDownloadable() {
        return downloadable;
    }

    public void setBookId(String _bookId){
        bookId = _bookId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadStatus(int _downloadStatus) {
        downloadStatus = _downloadStatus;
    }

    public void setIsbn(String _isbn){
        isbn = _isbn;
    }

    /**
     * Keys match those populate reads, plus isbn and bookId from the setters. downloadUrl is
     * stored already normalised, so reading it again adds no second slash.
     */
    public String toJson(){
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("id",id);
            jsonItem.put("chapterId",chapterId);
            jsonItem.put("spineId",spineId);
            jsonItem.put("thumb",thumb);
            jsonItem.put("title",title);
            jsonItem.put("topicId",topicId);
            jsonItem.put("type",type);
            jsonItem.put("url",url);
            jsonItem.put("downloadUrl", downloadUrl);
            jsonItem.put("fileSize", fileSize);
            jsonItem.put("level", level);
            jsonItem.put("downloadable", downloadable);
            jsonItem.put("widgetId", widgetId);
            jsonItem.put("widgetType", widgetType);
            jsonItem.put("launchFile", launchFile);
            jsonItem.put("data_url", dataUrl);
            jsonItem.put("downloadStatus", downloadStatus);
            jsonItem.put("downloadId", downloadId);
            jsonItem.put("isbn", isbn);
            jsonItem.put("bookId", bookId);
            jsonItem.put("startRange", startRange);
            jsonItem.put("appearance", appearance);
            jsonItem.put("accessLevel", accessLevel);
            jsonItem.put("reflowMode", reflowMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(jsonItem);
    }
}
