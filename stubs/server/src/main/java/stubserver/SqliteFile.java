package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a small SQLite 3 database file (the documented file format, https://www.sqlite.org/fileformat.html)
 * with the JDK alone: each table is one leaf page of a table b-tree, page 1 holds the schema. The page
 * size is the smallest power of two (4096 .. 65536) in which every table fits one page; larger content is
 * refused. Values are text, long or null. Used for the books' search databases (the app's
 * app.search.BookDatabase opens them with android.database.sqlite).
 */
final class SqliteFile {
    private static final class Table {
        final String name;
        final String sql;
        final List<Object[]> rows = new ArrayList<>();

        Table(String name, String sql) {
            this.name = name;
            this.sql = sql;
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();
    private int userVersion;

    /** Adds a table: name and its column list, e.g. table("book", "spineId TEXT, text_chapter TEXT"). */
    SqliteFile table(String name, String columns) {
        tables.put(name, new Table(name, "CREATE TABLE " + name + " (" + columns + ")"));
        return this;
    }

    /** Adds a row (rowids count from 1 in insertion order). */
    SqliteFile row(String table, Object... values) {
        tables.get(table).rows.add(values);
        return this;
    }

    /** The database's user_version (SQLiteOpenHelper compares it with its own version). */
    SqliteFile userVersion(int v) {
        this.userVersion = v;
        return this;
    }

    byte[] toBytes() {
        List<byte[]> schemaCells = new ArrayList<>();
        int root = 2;
        for (Table t : tables.values()) {
            schemaCells.add(cell(schemaCells.size() + 1, new Object[] {"table", t.name, t.name, (long) root++, t.sql}));
        }
        List<List<byte[]>> tablePages = new ArrayList<>();
        for (Table t : tables.values()) {
            List<byte[]> cells = new ArrayList<>();
            for (int r = 0; r < t.rows.size(); r++) cells.add(cell(r + 1, t.rows.get(r)));
            tablePages.add(cells);
        }
        int pageSize = 4096;
        while (!allFit(schemaCells, tablePages, pageSize)) {
            if (pageSize == 65536) throw new IllegalArgumentException("search database content too large for one page per table");
            pageSize *= 2;
        }
        int pages = 1 + tablePages.size();
        byte[] file = new byte[pageSize * pages];
        header(file, pageSize, pages);
        leaf(file, 0, 100, pageSize, schemaCells);
        for (int k = 0; k < tablePages.size(); k++) leaf(file, (k + 1) * pageSize, 0, pageSize, tablePages.get(k));
        return file;
    }

    private static boolean allFit(List<byte[]> schemaCells, List<List<byte[]>> tablePages, int pageSize) {
        if (!fits(schemaCells, 100, pageSize)) return false;
        for (List<byte[]> cells : tablePages) if (!fits(cells, 0, pageSize)) return false;
        return true;
    }

    /** True when the cells fit one leaf page and none needs an overflow page (payload <= usable - 35). */
    private static boolean fits(List<byte[]> cells, int headerStart, int pageSize) {
        int used = headerStart + 8;
        for (byte[] c : cells) {
            if (payloadLength(c) > pageSize - 35) return false;
            used += c.length + 2;
        }
        return used <= pageSize;
    }

    private static int payloadLength(byte[] cell) {
        long[] v = readVarint(cell, 0);
        return (int) v[0];
    }

    private void header(byte[] f, int pageSize, int pages) {
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, f, 0, 16);
        put16(f, 16, pageSize == 65536 ? 1 : pageSize);
        f[18] = 1; // file format write version (legacy)
        f[19] = 1; // read version
        f[20] = 0; // reserved bytes per page
        f[21] = 64;
        f[22] = 32;
        f[23] = 32;
        put32(f, 24, 1); // file change counter
        put32(f, 28, pages); // database size in pages
        put32(f, 40, 1); // schema cookie
        put32(f, 44, 4); // schema format number
        put32(f, 56, 1); // text encoding UTF-8
        put32(f, 60, userVersion);
        put32(f, 92, 1); // version-valid-for (= change counter)
        put32(f, 96, 3040001); // SQLITE_VERSION_NUMBER of the writer
    }

    /** A table b-tree leaf page at pageStart whose page header starts hdr bytes into the page. */
    private static void leaf(byte[] f, int pageStart, int hdr, int pageSize, List<byte[]> cells) {
        int at = pageStart + pageSize;
        int[] offsets = new int[cells.size()];
        for (int k = 0; k < cells.size(); k++) {
            byte[] c = cells.get(k);
            at -= c.length;
            System.arraycopy(c, 0, f, at, c.length);
            offsets[k] = at - pageStart;
        }
        int h = pageStart + hdr;
        f[h] = 0x0D;
        put16(f, h + 1, 0);
        put16(f, h + 3, cells.size());
        int contentStart = at - pageStart;
        put16(f, h + 5, contentStart == 65536 ? 0 : contentStart);
        f[h + 7] = 0;
        for (int k = 0; k < offsets.length; k++) put16(f, h + 8 + 2 * k, offsets[k]);
    }

    /** A table-leaf cell: payload length, rowid, record. */
    private static byte[] cell(long rowid, Object[] values) {
        byte[] record = record(values);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeVarint(b, record.length);
        writeVarint(b, rowid);
        b.writeBytes(record);
        return b.toByteArray();
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                writeVarint(types, 0);
            } else if (v instanceof Number) {
                long n = ((Number) v).longValue();
                if (n == 0) writeVarint(types, 8);
                else if (n == 1) writeVarint(types, 9);
                else if (n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE) { writeVarint(types, 1); body.write((int) n); }
                else if (n >= Short.MIN_VALUE && n <= Short.MAX_VALUE) { writeVarint(types, 2); body.write((int) (n >> 8)); body.write((int) n); }
                else if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) { writeVarint(types, 4); for (int s = 24; s >= 0; s -= 8) body.write((int) (n >> s)); }
                else { writeVarint(types, 6); for (int s = 56; s >= 0; s -= 8) body.write((int) (n >> s)); }
            } else {
                byte[] t = v.toString().getBytes(StandardCharsets.UTF_8);
                writeVarint(types, 2L * t.length + 13);
                body.writeBytes(t);
            }
        }
        // The header length counts itself; it is one byte while below 128.
        int headerLen = types.size() + 1;
        if (headerLen >= 128) headerLen = types.size() + 2;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        writeVarint(r, headerLen);
        r.writeBytes(types.toByteArray());
        r.writeBytes(body.toByteArray());
        return r.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, long v) {
        if (v < 0 || v >= (1L << 56)) throw new IllegalArgumentException("varint out of range: " + v);
        int n = 1;
        while (n < 8 && (v >>> (7 * n)) != 0) n++;
        for (int k = n - 1; k >= 0; k--) {
            int b = (int) ((v >>> (7 * k)) & 0x7F);
            out.write(k > 0 ? (b | 0x80) : b);
        }
    }

    private static long[] readVarint(byte[] b, int at) {
        long v = 0;
        int k = at;
        while (true) {
            int x = b[k++] & 0xFF;
            v = (v << 7) | (x & 0x7F);
            if ((x & 0x80) == 0) return new long[] {v, k - at};
        }
    }

    private static void put16(byte[] f, int at, int v) {
        f[at] = (byte) (v >> 8);
        f[at + 1] = (byte) v;
    }

    private static void put32(byte[] f, int at, int v) {
        f[at] = (byte) (v >>> 24);
        f[at + 1] = (byte) (v >>> 16);
        f[at + 2] = (byte) (v >>> 8);
        f[at + 3] = (byte) v;
    }
}
