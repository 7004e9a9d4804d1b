/*
 * Holds one chapter or widget entry of a book. populate reads it from JSON and toJson writes it
 * back under the same keys, so toJson output can be passed to populate again.
 */
package app.book.data;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ChapterEntry implements Serializable {
    private String title = "";
    private String id = "";
    private String type = "";
    private String url = "";
    /**
     * Stays 0 unless the JSON carries startRange.
     */
    private int startRange;
    private String widgetType = "";
    private String dataUrl="";
    private String spineId = "";
    private String topicId = "";
    private String thumb="",chapterId="";

    public void populate(JSONObject item){
        try {
            // Every key except startRange is required and read in order. The first missing key
            // throws and the catch swallows it, so that field and all later ones keep their
            // previous values ("" on a fresh object).
            id = item.getString("id");
            chapterId= item.getString("chapterId");
            spineId = item.getString("spineId");
            thumb = item.getString("thumb");
            title = item.getString("title");
            topicId = item.getString("topicId");
            type = item.getString("type");
            url = item.getString("url");
            // The JSON key is data_url with an underscore, unlike the other camel-case keys.
            dataUrl=item.getString("data_url");
            widgetType=item.getString("widgetType");
            if(item.has("startRange"))
                startRange = item.getInt("startRange");
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    public String getChapterId(){
        return chapterId;
    }

    public String getId() {
        return id;
    }

    public String getSpineId(){
        return spineId;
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

    public String getWidgetType() {
        return widgetType;
    }

    /**
     * Writes all eleven fields, including startRange as 0 when none was read.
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
            jsonItem.put("widgetType", widgetType);
            jsonItem.put("data_url", dataUrl);
            jsonItem.put("startRange", startRange);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(jsonItem);
    }
}
