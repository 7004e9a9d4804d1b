/*
 * Adds the note's text to the base Highlight JSON under noteText and reads it back. When the key
 * is absent, the current text is kept, which is empty on a new object.
 */
package app.annotations2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "note" annotation: a Highlight with the note's text.
 */
public class Note extends Highlight {

    private String noteText = "";

    @Override
    public JSONObject toJson() {
        JSONObject data = super.toJson();
        try {
            // Written even when empty.
            data.put("noteText", noteText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJson(JSONObject data) {
        super.fromJson(data);
        try {
            if (data.has("noteText")) noteText = data.getString("noteText");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNoteText() {
        return noteText;
    }
}
