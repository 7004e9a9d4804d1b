/*
 * Base for converting values of type T to and from JSON streams. Subclasses supply write and read.
 * toJsonElement runs write against an in-memory tree writer to build a JsonElement, and turns any
 * IOException into an unchecked JsonIOException. nullSafe wraps an adapter so JSON null is handled
 * before delegating.
 */
package serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public abstract class TypeAdapter<T> {

    public abstract void write(JsonWriter out, T value) throws IOException;
    
    public abstract T read(JsonReader in) throws IOException;
    
	final public JsonElement toJsonElement(T src) {
    	try {
    		// keeps the IOException catch below compilable
    		if (false) {
    			throw (IOException) null;
    		}
        	JsonTreeWriter jsonWriter = new JsonTreeWriter();
			write(jsonWriter, src);
	    	return jsonWriter.get();
		}
		catch (IOException e) {
			throw new JsonIOException(e);
		}
    }

    /**
     * Null never reaches the wrapped adapter: writing null emits a JSON null, and a NULL token is
     * consumed and read back as null.
     */
    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
          @Override public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
              out.nullValue();
              return;
            }
            TypeAdapter.this.write(out, value);
          }
          @Override public T read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
              reader.nextNull();
              return null;
            }
            return TypeAdapter.this.read(reader);
          }
        };
      }
}
