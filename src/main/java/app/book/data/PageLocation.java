/*
 * Holds where a page number falls within a spine, with optional start range, end range and id,
 * read from JSON by populate.
 */
package app.book.data;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class PageLocation implements Serializable{
    private String pageNumber;
    private String spineId;
    private int startRange;
    private int endRange;
    private int id;

    public void populate(JSONObject jsonObject){
        try{
            // pageNumber and spineId are required. If either is missing, the catch runs and the
            // optional fields after it are not read, so they keep 0 on a new object.
            pageNumber = jsonObject.getString("pageNumber");
            spineId = jsonObject.getString("spineId");
            if(jsonObject.has("startRange"))
                startRange = jsonObject.getInt("startRange");
            if(jsonObject.has("endRange"))
                endRange = jsonObject.getInt("endRange");
            if(jsonObject.has("id"))
                id = jsonObject.getInt("id");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
