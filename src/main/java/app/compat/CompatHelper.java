/*
 * Passes a string match request with all five arguments unchanged to StringHelper.matches.
 */
package app.compat;

public final class CompatHelper extends BaseHelper {
    public static boolean matches(String reference, String type, boolean matchSubstring, int offset, Object context) {
        return StringHelper.matches(reference, type, matchSubstring, offset, context);
    }

}
