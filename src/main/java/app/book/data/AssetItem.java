/*
 * Represents a single media asset parsed from JSON, as a ContentItem subtype with its own set of
 * fields. populate fills only the subclass fields and never calls the base version. Getters this
 * class does not override (getUrl, getAccessLevel, getLevel and the rest) therefore return the
 * base defaults. Observers receive a DataEvent through notifyPropertyChanged, and toJson writes
 * the asset fields back out as JSON text.
 */
package app.book.data;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

import events.DataEvent;

@Instrumented
public class AssetItem extends ContentItem {

    private String assetId;
    private String title2;
    private String type2;
    private String mediaUrl;
    private int downloadStatus2 = 0;
    private String isbn2 = "";
    private String bookId2 = "";
    /**
     * Initialised to true and never reassigned, so isDownloadable always returns true for an
     * asset.
     */
    private Boolean downloadable2=true;
    private String resourceType;
    private String assetPath;
    private String localPath = "";


    /**
     * Returns "" for an absent key, so the slash prefixing and zip checks that follow never see
     * null.
     */
    private String getStringOrEmpty(String key, JSONObject jsonObject) throws JSONException {
        return jsonObject.has(key)?jsonObject.getString(key):"";
    }

    /**
     * Changes the extension only when the flag is set and the URL's media type matches the widget
     * type, which is compared ignoring case. For example "/media/song.mp3" with "Widget-Audio"
     * becomes "/media/song.zip", while an .mp3 URL with a video widget type is left unchanged.
     */
    private String toZipUrl(boolean isToConvertToZip, String url, String widgetType) {

        if (isToConvertToZip) {
            if (url.contains(".mp3") && (widgetType.equalsIgnoreCase("widget-audio"))) {
                url = url.replace("mp3", "zip");
            } else if (url.contains(".mp4") && (widgetType.equalsIgnoreCase("widget-video"))) {
                url = url.replace("mp4", "zip");
            }
        }
        return url;
    }
    @Override
    public void populate(JSONObject item, boolean isToConvertToZip){
        try {
            assetId=item.optString("id");
            title2=item.optString("title");
            type2=item.optString("type");
            resourceType=item.optString("resourceType");
            assetPath=item.optString("assetPath");
            String fetchMediaUrl = getStringOrEmpty("downloadURL",item);
            String checkDownloaUrl=fetchMediaUrl;
            // A missing or relative downloadURL gets a leading slash, so "media/a.mp3" becomes
            // "/media/a.mp3" and an absent key yields "/".
            if(checkDownloaUrl.indexOf("/") != 0){
                checkDownloaUrl = "/"+checkDownloaUrl;
            }
            mediaUrl=toZipUrl(isToConvertToZip,checkDownloaUrl,type2);
            localPath= assetPath;
            // Read last, so a non-numeric value loses only this field; everything above is already
            // set when the catch runs.
            downloadStatus2=item.has("downloadStatus")? item.getInt("downloadStatus") : 0;

        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void notifyPropertyChanged(String property, Object value){
        DataEvent evt = new DataEvent(property, value);
        setChanged();
        notifyObservers(evt);
        clearChanged();
    }

    @Override
    public int getDownloadStatus() {
        return downloadStatus2;
    }

    @Override
    public String getId() {
        return assetId;
    }

    @Override
    public String getTitle() {
        return title2;
    }

    @Override
    public String getType() {
        return type2;
    }

    @Override
    public Boolean isDownloadable() {
        return downloadable2;
    }

    @Override
    public void setBookId(String _bookId) {
        bookId2 = _bookId;
    }

    @Override
    public void setDownloadStatus(int _downloadStatus) {
        downloadStatus2 = _downloadStatus;
    }

    @Override
    public void setIsbn(String _isbn) {
        isbn2 = _isbn;
    }

    @Override
    public String toJson(){
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("id",assetId);
            jsonItem.put("title",title2);
            jsonItem.put("type",type2);
            jsonItem.put("downloadURL", mediaUrl);
            jsonItem.put("downloadUrl", assetPath);
            jsonItem.put("downloadStatus", downloadStatus2);
            jsonItem.put("resourceType", resourceType);
            jsonItem.put("assetPath", assetPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(jsonItem);
    }
    public String getResourceType(){
        return resourceType;
    }
}
