/*
 * Process-wide switch selecting synchronous font loading in TextAppearance; defaults false.
 */
package app.text;

public class TextFontFlags {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }
}
