package app.util2;

/** File-name helpers for the media proxy's encrypted media archives. */
public class FileUtils {

    /** The file name of a path or URL: its last segment, without query or fragment. */
    public static String normalizeFileName(String url) {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }

    /** The path with its file extension replaced by ext (added when the file name has none). */
    public static String renameExtension(String url, String ext) {
        String name = normalizeFileName(url);
        String dir = url.substring(0, url.lastIndexOf(name) < 0 ? 0 : url.lastIndexOf(name));
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return dir + base + "." + ext;
    }
}
