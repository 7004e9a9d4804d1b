package font;

/** Holds the app's default font: the font asset name and the attribute that names a view's own font. */
public class FontManager {

    private static String defaultFont;
    private static int fontAttrId;

    /** Sets the default font asset and the attribute (e.g. R.attr.fontPath) that overrides it per view. */
    public static void setDefaultFont(String fontName, int attrId) {
        defaultFont = fontName;
        fontAttrId = attrId;
    }
}
