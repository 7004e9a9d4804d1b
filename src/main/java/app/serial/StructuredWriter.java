package app.serial;

import java.io.IOException;

/**
 * Writes named values to an output.
 */
public interface StructuredWriter {

    /**
     * The StructuredWriter return type lets calls be chained.
     */
    StructuredWriter putBoolean(String key, boolean v) throws IOException;

    StructuredWriter putLong(String key, long v) throws IOException;
    StructuredWriter add(String key, int v) throws IOException;

    // values of any type
    StructuredWriter putValue(String key, Object v) throws IOException;

}
