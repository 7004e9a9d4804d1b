package app.compat;

/** String matching for the compatibility helpers. */
final class StringHelper {

    /**
     * Whether type occurs in reference at offset: anywhere from offset on when matchSubstring is set,
     * else as the whole rest of reference from offset. Null strings or an offset outside reference
     * never match. context is not used.
     */
    static boolean matches(String reference, String type, boolean matchSubstring, int offset, Object context) {
        if (reference == null || type == null || offset < 0 || offset > reference.length()) {
            return false;
        }
        if (matchSubstring) {
            return reference.indexOf(type, offset) >= 0;
        }
        return reference.substring(offset).equals(type);
    }
}
