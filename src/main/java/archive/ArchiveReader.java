package archive;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream over a whole book archive held in memory or on disk, with its known length. */
public class ArchiveReader extends FilterInputStream {

    private long length = -1;

    public ArchiveReader(InputStream in) {
        super(in);
    }

    /** Total length of the archive data in bytes. */
    public void setLength(long length) {
        this.length = length;
    }

    /** Reads exactly len bytes into the start of b. */
    public void readFully(byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = read(b, off, len - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
    }
}
