/*
 * Re-exports the app's generated styleable array and attribute indices as constants, so code that
 * reads styled attributes refers to them through one class. Each index constant is an offset into
 * the TextAppearance array. A TypedArray obtained with that array is read by passing one of these
 * indices to its getter. The ExpandableTextView array is built here from a single attribute id and
 * is not taken from R.styleable.
 */
package resources;

import org.cambridge.he.spiral.R;

/** Attribute arrays and indices read with obtainStyledAttributes, matching the app's R.styleable. */
public final class StyleableIds {

    /** Text appearance attributes (the TextAppearance styleable of the app's resources). */
    public static final int[] TextAppearance = R.styleable.TextAppearance;
    /**
     * These indices only mean something against the TextAppearance array above; using them with
     * any other TypedArray reads the wrong attribute.
     */
    public static final int TextAppearance_android_textSize = R.styleable.TextAppearance_android_textSize;
    public static final int TextAppearance_android_typeface = R.styleable.TextAppearance_android_typeface;
    public static final int TextAppearance_android_textStyle = R.styleable.TextAppearance_android_textStyle;
    public static final int TextAppearance_android_textColor = R.styleable.TextAppearance_android_textColor;
    public static final int TextAppearance_android_textColorHint = R.styleable.TextAppearance_android_textColorHint;
    public static final int TextAppearance_android_textColorLink = R.styleable.TextAppearance_android_textColorLink;
    public static final int TextAppearance_android_shadowColor = R.styleable.TextAppearance_android_shadowColor;
    public static final int TextAppearance_android_shadowDx = R.styleable.TextAppearance_android_shadowDx;
    public static final int TextAppearance_android_shadowDy = R.styleable.TextAppearance_android_shadowDy;
    public static final int TextAppearance_android_shadowRadius = R.styleable.TextAppearance_android_shadowRadius;
    public static final int TextAppearance_android_fontFamily = R.styleable.TextAppearance_android_fontFamily;
    /**
     * This is the app-namespace font family, kept apart from the android-namespace one above; each
     * has its own index.
     */
    public static final int TextAppearance_fontFamily = R.styleable.TextAppearance_fontFamily;
    public static final int TextAppearance_textAllCaps = R.styleable.TextAppearance_textAllCaps;

    /** ExpandableTextView's one attribute, at index 0: trimLength, the length the collapsed text is cut to. */
    public static final int[] ExpandableTextView = { R.attr.trimLength };
}
