/*
 * Turns values into text, returned as a string or written out.
 */
package app.serial;

import java.io.IOException;
import java.io.Writer;

/**
 * Encodes values as text.
 */
public interface ValueEncoder {

    String encode(Object v);

    void write(Object v, Writer out) throws IOException;

}
