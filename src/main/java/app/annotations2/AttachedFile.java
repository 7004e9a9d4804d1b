/*
 * Holds one attached file's metadata and transfer state. It is filled from JSON and written back
 * to JSON for upload, and as an Observable it can push DataEvents to whatever watches it.
 */
package app.annotations2;

import java.io.Serializable;
import java.util.Observable;

import events.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to an annotation.
 */
public class AttachedFile extends Observable implements Serializable {
    private String id = "";
    private String name = "";
    private int size = 0;
    private String downloadUrl = "";
    private String sourceUrl = "";
    /**
     * Changed only through setProgress; neither loadFromJson nor toJson touches it.
     */
    private long progress = 0;
    private int downloadStatus = 0;

    /**
     * Only keys present in data overwrite fields, so reloading an existing instance keeps old
     * values for missing keys. A wrong-typed value stops the load at that key and leaves the later
     * fields unchanged.
     */
    public void loadFromJson(JSONObject data){
        try {
            if(data.has("id")) id = data.getString("id");
            if(data.has("name")) name = data.getString("name");
            if(data.has("size")) size = data.getInt("size");
            if(data.has("downloadUrl")) downloadUrl = data.getString("downloadUrl");
            if(data.has("downloadStatus")) downloadStatus = data.getInt("downloadStatus");
            if(data.has("sourceUrl")) sourceUrl = data.getString("sourceUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void notifyChange(String event, Object message) {
        DataEvent m = new DataEvent(event, message);
        // setChanged is required, because Observable delivers nothing through notifyObservers
        // otherwise.
        setChanged();
        notifyObservers(m);
        clearChanged();
    }

    public long getProgress(){
        return progress;
    }

    public int getDownloadStatus() {return downloadStatus;}

    public String getDownloadUrl() {return downloadUrl; }

    public String getId(){
        return id;
    }

    public String getName() {return name; }

    public String getSourceUrl(){return sourceUrl;}

    public void setProgress(long p){
        progress = p;
    }

    public void setDownloadStatus(int s){
        downloadStatus = s;
    }

    /**
     * Returns this instance as a JSONObject. Does not include downloadStatus.
     */
    public JSONObject toJson(){
        // sourceUrl and progress are left out as well.
        JSONObject jsonFile = new JSONObject();
        try {
            jsonFile.put("id", id);
            jsonFile.put("name", name);
            jsonFile.put("size", size);
            jsonFile.put("downloadUrl", downloadUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonFile;
    }
}
