/*
 * Keeps a navigation history of reading positions (book, spine and anchor). push appends a
 * position, optionally replacing the newest, and trims from the oldest end. pop steps back one
 * position.
 */
package app.book.data;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class PageHistory {
    /**
     * 0 until setMaxSize is called.
     */
    private int maxSize;
    private ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
    public PageHistory(){
        // default constructor
    }

    /**
     * isReplacing, spineId and anchor are required; a missing one throws and nothing is added.
     */
    public void push(String bookId, JSONObject entry){
        JSONObject data = new JSONObject();
        try {
            Boolean isReplacing = entry.getBoolean("isReplacing");
            data.put("bookId", bookId);
            data.put("spineId", entry.getString("spineId"));
            data.put("anchor", entry.getString("anchor"));

            int size = entries.size();
            if(size == 0){
                entries.add(data);
            }else{
                // Trimming happens before the add and only when size exceeds maxSize, so the list
                // settles at maxSize + 1 entries. With maxSize 3 and 4 entries, a push drops the
                // oldest and appends, leaving 4.
                if(size > maxSize){
                    entries.remove(0);
                    size--;
                }
                if(isReplacing){
                    entries.remove(size - 1);
                }
                entries.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clear(){
        entries.clear();
        entries = new ArrayList<JSONObject>();
    }

    /**
     * Removes the newest entry and returns the one before it, now the current position, as JSON
     * text. With one or no entries it returns null and removes nothing.
     */
    public String pop(){
        int size = entries.size();
        if(size > 1) {
            JSONObject temp = entries.get(size - 2);
            String result = "";
            if (temp instanceof JSONObject)
                result = JSONObjectInstrumentation.toString(temp);
            else
                result = temp.toString();
            entries.remove(size - 1);
            return result;
        }else{
            return null;
        }
    }

    public int size(){
        return entries.size();
    }

    public void setMaxSize(int size){
        maxSize = size;
    }
}
