/*
 * Holds a hyperlink annotation's target (book id and title, chapter title, spine id, topic id) and
 * its label, added to the base Highlight JSON. toJson writes all six strings, empty ones included.
 * fromJson reads each one only when its key is present.
 */
package app.annotations2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "hyperlink" annotation: a Highlight linking to a chapter or topic of this or another book.
 */
public class BookLink extends Highlight {

    private String label = "";
    private String linkedBookId = "";
    private String linkedBookTitle = "";
    private String linkedChapterTitle = "";
    private String linkedSpineId = "";
    private String linkedTopicId = "";

    @Override
    public JSONObject toJson() {
        // Empty strings are written, not skipped, so a round trip gives back "" rather than a
        // missing key.
        JSONObject data = super.toJson();
        try {
            data.put("label", label);
            data.put("linkedBookId", linkedBookId);
            data.put("linkedBookTitle", linkedBookTitle);
            data.put("linkedChapterTitle", linkedChapterTitle);
            data.put("linkedSpineId", linkedSpineId);
            data.put("linkedTopicId", linkedTopicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJson(JSONObject data) {
        // The base fields are read first. Each key below keeps its current value, "" on a new
        // object, when absent. A value that cannot be read as a string stops reading at that key,
        // leaving later fields unchanged, and the error is only printed.
        super.fromJson(data);
        try {
            if (data.has("label")) label = data.getString("label");
            if (data.has("linkedBookId")) linkedBookId = data.getString("linkedBookId");
            if (data.has("linkedBookTitle")) linkedBookTitle = data.getString("linkedBookTitle");
            if (data.has("linkedChapterTitle")) linkedChapterTitle = data.getString("linkedChapterTitle");
            // linkedSpineId may hold JSON text wrapping "spineId"; it is kept as given.
            if (data.has("linkedSpineId")) linkedSpineId = data.getString("linkedSpineId");
            if (data.has("linkedTopicId")) linkedTopicId = data.getString("linkedTopicId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLabel() {
        return label;
    }

    public String getLinkedBookId() {
        return linkedBookId;
    }

    public String getLinkedBookTitle() {
        return linkedBookTitle;
    }

    public String getLinkedChapterTitle() {
        return linkedChapterTitle;
    }

    public String getLinkedTopicId() {
        return linkedTopicId;
    }
}
