/*
 * Holds a JSONArray in a transient field, so serialization drops it and getJsonArray returns null
 * after deserialization.
 */
package app.book.reader;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Serializable;

import org.json.JSONArray;

@Instrumented
public class SerializableJsonArray extends JSONArray implements Serializable {

    private transient JSONArray jsonArray;

    public SerializableJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }
}
