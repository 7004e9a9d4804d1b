/*
 * Static helpers that read style attributes from a TypedArray. They prefer ResourceLoader's lookup
 * by resource id and fall back to the TypedArray's own value. TextAppearance calls them while
 * parsing a style.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import resources.ResourceLoader;

public class ResourceAttrs {

    public static ColorStateList resolveColorStateList(Context context, TypedArray attrs, int index) {
        // The loader is tried only when the attribute holds a non-zero resource id. A literal
        // colour, or a null from the loader, falls through to getColorStateList.
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = ResourceLoader.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return attrs.getColorStateList(index);
    }

    /**
     * Same resolution order as for colours: a loader result for a resource reference first,
     * otherwise the TypedArray's drawable.
     */
    public static Drawable resolveDrawable(Context context, TypedArray attrs, int index) {
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = ResourceLoader.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return attrs.getDrawable(index);
    }

    /**
     * A set custom attribute wins. Otherwise the android index is returned, even if that attribute
     * is also unset.
     */
    static int pickAttrIndex(TypedArray attrs, int customIndex, int androidIndex) {
        if (attrs.hasValue(customIndex)) {
            return customIndex;
        }
        return androidIndex;
    }

    /**
     * Returns null when the attribute is absent or is not a resource reference (id 0).
     */
    public static TextAppearance createTextAppearance(Context context, TypedArray attrs, int index) {
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }
}
