/*
 * Adds a web link's label and url to the base Highlight JSON and reads them back. Both are always
 * written. Each is read only when its key exists, so a missing key leaves the current value, which
 * is empty on a new object.
 */
package app.annotations2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "weblink" annotation: a Highlight with a label and the linked web address.
 */
public class WebLink extends Highlight {

    private String label = "";
    private String url = "";

    @Override
    public JSONObject toJson() {
        JSONObject data = super.toJson();
        try {
            data.put("label", label);
            data.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJson(JSONObject data) {
        super.fromJson(data);
        try {
            // A failure on label leaves url unread.
            if (data.has("label")) label = data.getString("label");
            if (data.has("url")) url = data.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
