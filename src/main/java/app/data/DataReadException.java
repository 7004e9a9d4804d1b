package app.data;

import java.io.IOException;

/** An I/O failure while reading or writing downloaded data. */
public class DataReadException extends IOException {

    public DataReadException(Throwable cause) {
        super(cause);
    }
}
