/*
 * Lists the files of a ZIP book archive and opens them for reading, either straight from a ZipFile
 * on disk or from byte arrays read into memory from a stream. Both constructors fill the same
 * entry list and skip directories. openEntry looks in the memory map first and falls back to the
 * ZipFile. extractAll copies every listed entry to disk through openEntry.
 */
package archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.data.DataReadException;
import archiveio.ResourceStream;
import archivemodel.BookEntry;

/** A book archive in ZIP format, opened from a file or read into memory from a decrypted stream. */
public class BookArchive {

    /**
     * Set only by the path constructor; stays null for an archive read from a stream.
     */
    private ZipFile zipFile;
    /**
     * Entry name to the entry's full bytes; filled only by the stream constructor.
     */
    private final Map<String, byte[]> memory = new HashMap<String, byte[]>();
    private final List<BookEntry> entries = new ArrayList<BookEntry>();

    /** Opens the ZIP file at path. */
    public BookArchive(String path) throws DataReadException {
        try {
            zipFile = new ZipFile(path);
            Enumeration<? extends ZipEntry> en = zipFile.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                // The size comes from the ZIP directory and is -1 when the archive does not record
                // it.
                if (!e.isDirectory()) entries.add(new BookEntry(e.getName(), e.getSize(), e.getTime()));
            }
        } catch (IOException e) {
            throw new DataReadException(e);
        }
    }

    /** Reads every entry of the archive data in reader; source is the file the data came from. */
    public BookArchive(ArchiveReader reader, File source) throws DataReadException {
        try {
            ZipInputStream zin = new ZipInputStream(reader);
            ZipEntry e;
            byte[] buf = new byte[8192];
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int n;
                while ((n = zin.read(buf)) > 0) bos.write(buf, 0, n);
                byte[] data = bos.toByteArray();
                memory.put(e.getName(), data);
                // An unset or zero entry time (getTime gives -1 when unset) falls back to the
                // source file's modified time, or 0 when there is no source.
                long time = e.getTime() > 0 ? e.getTime() : (source != null ? source.lastModified() : 0);
                entries.add(new BookEntry(e.getName(), data.length, time));
            }
            zin.close();
        } catch (IOException e) {
            throw new DataReadException(e);
        }
    }

    public List<BookEntry> getEntries() {
        return entries;
    }

    /** Opens entry for reading; null entry gives null. */
    public ResourceStream openEntry(BookEntry entry) throws DataReadException {
        if (entry == null) return null;
        byte[] data = memory.get(entry.getName());
        if (data != null) return new ResourceStream(new ByteArrayInputStream(data));
        try {
            ZipEntry ze = zipFile != null ? zipFile.getEntry(entry.getName()) : null;
            // A name found in neither place, including any lookup on an in-memory archive with no
            // ZipFile, is reported as a DataReadException wrapping FileNotFoundException.
            if (ze == null) throw new DataReadException(new java.io.FileNotFoundException(entry.getName()));
            return new ResourceStream(zipFile.getInputStream(ze));
        } catch (IOException e) {
            throw new DataReadException(e);
        }
    }

    /** Writes every entry under dir, keeping the archive's folder structure. */
    public void extractAll(String dir) throws DataReadException {
        File root = new File(dir);
        try {
            // The trailing separator makes the prefix test exact: for root /a/dir, an entry
            // "../dir2/x" resolves to /a/dir2/x, which does not start with "/a/dir/".
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            for (BookEntry entry : entries) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) continue; // no writes outside dir
                out.getParentFile().mkdirs();
                InputStream in = openEntry(entry);
                OutputStream os;
                try {
                    // If the output file cannot be opened, the entry stream is closed here before
                    // rethrowing, because the finally block below is not reached yet.
                    os = new FileOutputStream(out);
                } catch (IOException ex) {
                    in.close();
                    throw ex;
                }
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                } finally {
                    os.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            throw new DataReadException(e);
        }
    }
}
