package app.annotations2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "highlight" annotation: a Highlight with the css class of its colour (op_highlightBlue, ...).
 */
public class Highlight2 extends Highlight {

    private String cssClass;

    @Override
    public JSONObject toJson() {
        JSONObject data = super.toJson();
        try {
            // Left out while unknown, as the database copies it only when present.
            if (cssClass != null) data.put("cssClass", cssClass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJson(JSONObject data) {
        super.fromJson(data);
        try {
            if (data.has("cssClass")) cssClass = data.getString("cssClass");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCssClass() {
        return cssClass;
    }
}
