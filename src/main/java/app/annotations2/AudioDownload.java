/*
 * Holds a voice annotation's recording details and adds them to the base Highlight JSON. toJson
 * adds label, audioId, length, size and downloadUrl to the base object, and fromJson reads those
 * plus downloadStatus. The playback position, flagged value and retry count are never part of the
 * JSON, so they exist only in memory and change only through their setters.
 */
package app.annotations2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "voice" annotation: a Highlight with a recorded audio file, its download state and the state
 * of its playback in the feeds list.
 */
public class AudioDownload extends Highlight {

    private String label = "";
    private String audioId = "";
    private int length = 0;
    private int size = 0;
    private String downloadUrl = "";
    /**
     * 0 not downloaded, 1 queued, 2 downloading, 3 downloaded.
     */
    private int downloadStatus = 0;
    /**
     * While downloading, the DownloadManager id of the download.
     */
    private long playbackPosition = 0;
    /**
     * True while playback is paused.
     */
    private boolean flagged = false;
    /**
     * The paused playback position in ms.
     */
    private int retryCount = 0;

    @Override
    public JSONObject toJson() {
        // Starts from the base Highlight's object so the common fields are included. A failed put
        // is only printed, and the object is returned with whatever was added before it.
        JSONObject data = super.toJson();
        try {
            data.put("label", label);
            data.put("audioId", audioId);
            data.put("length", length);
            data.put("size", size);
            data.put("downloadUrl", downloadUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJson(JSONObject data) {
        super.fromJson(data);
        try {
            // Each key is read only when present, so a missing key keeps the current value, for
            // example "" for label on a new object. A value that cannot be read as the field's
            // type throws at that key: the fields before it take their new values, the rest keep
            // their old ones, and the error is only printed.
            if (data.has("label")) label = data.getString("label");
            if (data.has("audioId")) audioId = data.getString("audioId");
            if (data.has("length")) length = data.getInt("length");
            if (data.has("size")) size = data.getInt("size");
            if (data.has("downloadUrl")) downloadUrl = data.getString("downloadUrl");
            // downloadStatus comes back from JSON when present, though toJson does not write it.
            if (data.has("downloadStatus")) downloadStatus = data.getInt("downloadStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLabel() {
        return label;
    }

    public String getAudioId() {
        return audioId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int status) {
        downloadStatus = status;
    }

    public long getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(long position) {
        playbackPosition = position;
    }

    public boolean getFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }
}
