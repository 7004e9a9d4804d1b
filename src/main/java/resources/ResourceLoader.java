package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/** Loads color state lists and drawables by resource id on every API level; null when the resource cannot be loaded. */
public class ResourceLoader {

    public static ColorStateList getColorStateList(Context context, int resId) {
        try {
            return AppCompatResources.getColorStateList(context, resId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        try {
            return AppCompatResources.getDrawable(context, resId);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
