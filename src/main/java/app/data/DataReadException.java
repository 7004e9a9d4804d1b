/** An I/O failure while reading or writing downloaded data. */
package app.data;

import java.io.IOException;

public class DataReadException extends IOException {

    public DataReadException(Throwable cause) {
        super(cause);
    }
}
