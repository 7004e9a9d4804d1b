package archiveio;

import java.io.FilterInputStream;
import java.io.InputStream;

/** Stream over the bytes of one archive entry. */
public class ResourceStream extends FilterInputStream {

    public ResourceStream(InputStream in) {
        super(in);
    }
}
