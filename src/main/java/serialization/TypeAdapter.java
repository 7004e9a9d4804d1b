package serialization;

import tree.ElementWriter;

import java.io.IOException;

import stream.TokenReader;
import stream.TokenType;
import stream.TokenWriter;

public abstract class TypeAdapter<T> {

    public abstract void write(TokenWriter out, T value);
    
    public abstract T read(TokenReader in);
    
	final public JsonNode toJsonElement(T src) {
    	try {
    		// keeps the IOException catch below compilable
    		if (false) {
    			throw (IOException) null;
    		}
        	ElementWriter jsonWriter = new ElementWriter();
			write(jsonWriter, src);
	    	return jsonWriter.get();
		}
		catch (IOException e) {
			throw new SerializeException(e);
		}
    }

    /**
     * Returns a wrapper that writes a null value as a JSON null and reads a NULL token as null;
     * every other value or token goes to this adapter.
     */
    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
          @Override public void write(TokenWriter out, T value) {
            if (value == null) {
              out.nullValue();
              return;
            }
            TypeAdapter.this.write(out, value);
          }
          @Override public T read(TokenReader reader)  {
            // The NULL token is consumed so the reader sits past it when null is returned.
            if (reader.peek() == TokenType.NULL) {
              reader.nextNull();
              return null;
            }
            return TypeAdapter.this.read(reader);
          }
        };
      }
}
