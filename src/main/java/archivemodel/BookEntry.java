package archivemodel;

/** One file in a book archive: its path inside the archive, size and modification time. */
public class BookEntry {

    private final String name;
    private final long size;
    private final long modifiedTime;

    public BookEntry(String name, long size, long modifiedTime) {
        this.name = name;
        this.size = size;
        this.modifiedTime = modifiedTime;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
}
