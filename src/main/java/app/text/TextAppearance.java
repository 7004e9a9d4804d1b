/*
 * Parses a text-appearance style into final fields and turns its font settings into a Typeface
 * applied to a TextPaint. The font is resolved once: getFont loads it synchronously and
 * getFontAsync through a callback, and both fall back to createDefaultTypeface. After that,
 * fontLoaded makes later calls reuse the cached typeface. applyToMeasure chooses between the two
 * paths using TextFontFlags, and applyToPaint adds colour and shadow for the paint's drawable
 * state.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import resources.StyleableIds;

import fonts.FontLoader;

public class TextAppearance {
    public final float textSize;
    public final ColorStateList textColor;
    public final ColorStateList textColorHint;
    public final ColorStateList textColorLink;
    public final int textStyle;
    public final int typefaceIndex;
    public final String fontFamily;
    public final boolean textAllCaps;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    /**
     * Zero when the font family attribute is not a resource reference.
     */
    private final int fontResId;
    /**
     * Set once loading has finished or failed over to a fallback. Until then, typeface may hold
     * only the fallback or nothing.
     */
    private boolean fontLoaded = false;
    private Typeface typeface;

    public TextAppearance(Context context, int id) {
        // Every attribute is read before recycle at the end; reading the array after recycling is
        // not allowed.
        TypedArray a = context.obtainStyledAttributes(id, StyleableIds.TextAppearance);
        this.textSize = a.getDimension( StyleableIds.TextAppearance_android_textSize, 0);
        this.textColor = ResourceAttrs.resolveColorStateList(context, a, StyleableIds.TextAppearance_android_textColor);
        this.textColorHint = ResourceAttrs.resolveColorStateList(context, a, StyleableIds.TextAppearance_android_textColorHint);
        this.textColorLink = ResourceAttrs.resolveColorStateList(context, a, StyleableIds.TextAppearance_android_textColorLink);
        this.textStyle = a.getInt(StyleableIds.TextAppearance_android_textStyle, Typeface.NORMAL);
        // The default 1 maps to sans-serif in createDefaultTypeface.
        this.typefaceIndex = a.getInt(StyleableIds.TextAppearance_android_typeface, 1);
        // The custom fontFamily attribute takes precedence over the android one. The chosen index
        // supplies both the resource id and the family name.
        int fontFamilyId = ResourceAttrs.pickAttrIndex(a, StyleableIds.TextAppearance_fontFamily, StyleableIds.TextAppearance_android_fontFamily);
        this.fontResId = a.getResourceId(fontFamilyId, 0);
        this.fontFamily = a.getString(fontFamilyId);
        this.textAllCaps = a.getBoolean( StyleableIds.TextAppearance_textAllCaps, false);
        this.shadowColor = ResourceAttrs.resolveColorStateList(context, a, StyleableIds.TextAppearance_android_shadowColor);
        this.shadowDx = a.getFloat(StyleableIds.TextAppearance_android_shadowDx, 0);
        this.shadowDy = a.getFloat(StyleableIds.TextAppearance_android_shadowDy, 0);
        this.shadowRadius = a.getFloat(StyleableIds.TextAppearance_android_shadowRadius, 0);
        a.recycle();
    }

    /**
     * Keeps an existing typeface. Otherwise it tries the family name with textStyle, then a
     * generic family chosen by typefaceIndex: 1 sans-serif, 2 serif, 3 monospace, anything else
     * the default. For example, index 0 gives DEFAULT restyled with textStyle.
     */
    private void createDefaultTypeface() {
        if (typeface == null) {
            typeface = Typeface.create(fontFamily, textStyle);
        }
        if (typeface == null) {
            // Fall back to the system typeface selected by the typeface attribute
            switch (typefaceIndex) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            if (typeface != null)
                typeface = Typeface.create(typeface, textStyle);
        }
    }

    public Typeface getFont(Context context) {
        if (fontLoaded)
            return typeface;
        // A restricted context skips loading and goes straight to the fallback.
        if (!context.isRestricted())
            try {
                typeface = FontLoader.loadFont(context, fontResId);
                if (typeface != null)
                    typeface = Typeface.create(typeface, textStyle);
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
                // ignored, the default typeface is used instead
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        // Fills typeface only when loading gave null or threw, because a loaded font is kept.
        createDefaultTypeface();
        // Set even after a failure, so the load is never retried by getFont.
        fontLoaded = true;
        return typeface;
    }

    public void getFontAsync(Context context, final TextPaint paint, final FontLoader.FontCallback callback) {
        if (fontLoaded) {
            applyTypeface(paint, typeface);
            return;
        }
        // Ask for a back-up font in case loading the preferred font fails
        createDefaultTypeface();
        // A restricted context settles on the fallback immediately and marks the font as resolved.
        if (context.isRestricted()) {
            fontLoaded = true;
            applyTypeface(paint, typeface);
            return;
        }
        // If loadFontAsync throws, fontLoaded stays false, so the next call tries again while the
        // fallback stays in typeface.
        try {
            FontLoader.loadFontAsync(context, fontResId,
                    new FontLoader.FontCallback() {
                        @Override
                        public void onFontLoaded(Typeface typeface) {
                            // Stores the loaded font with textStyle applied, for later calls that
                            // take the fontLoaded shortcut.
                            TextAppearance.this.typeface = Typeface.create(typeface, textStyle);
                            applyTypeface(paint, typeface);
                            fontLoaded = true;
                            callback.onFontLoaded(typeface);
                        }

                        @Override
                        public void onFontFailed(int reason) {
                            // Failure leaves the earlier fallback in place, since
                            // createDefaultTypeface keeps a non-null typeface.
                            createDefaultTypeface();
                            fontLoaded = true;
                            callback.onFontFailed(reason);
                        }
                    }, null);
        } catch (UnsupportedOperationException | Resources.NotFoundException e) {
            // ignored, the default typeface is used instead
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
        }
    }

    /**
     * Colour and shadow follow the paint's drawableState. With no text colour the paint is black,
     * and with no shadow colour the shadow is transparent.
     */
    public void applyToPaint(Context context, TextPaint textPaint, FontLoader.FontCallback fontCallback) {
        applyToMeasure(context, textPaint, fontCallback);
        textPaint.setColor(textColor != null ?
                textColor.getColorForState(textPaint.drawableState, textColor.getDefaultColor()) :
                Color.BLACK);
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor != null ?
                shadowColor.getColorForState(textPaint.drawableState,
                        shadowColor.getDefaultColor()) : Color.TRANSPARENT);
    }

    public void applyToMeasure(Context context, TextPaint textPaint, FontLoader.FontCallback fontCallback) {
        // Flag on: block until the font resolves. Flag off: start or reuse the async load and draw
        // with whatever is available now.
        if (TextFontFlags.isEnabled())
            applyTypeface(textPaint, getFont(context));
        else {
            getFontAsync(context, textPaint, fontCallback);
            // Apply the fallback typeface until the font has finished loading
            if (!fontLoaded) applyTypeface(textPaint, typeface);
        }
    }

    /**
     * Fakes the styles the typeface cannot provide, using fake = textStyle & ~typeface style. For
     * example, textStyle BOLD_ITALIC (3) with a bold-only typeface (1) gives 2: no fake bold, and
     * a -0.25 skew for italic. typeface must not be null. This also sets the text size.
     */
    public void applyTypeface(TextPaint textPaint, Typeface typeface) {
        textPaint.setTypeface(typeface);
        final int fake = textStyle & ~typeface.getStyle();
        textPaint.setFakeBoldText((fake & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0f);
        textPaint.setTextSize(this.textSize);
    }
}
