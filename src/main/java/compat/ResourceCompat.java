package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Resource helpers that work on every API level. */
public class ResourceCompat {

    /** The color of a color resource, for the context's theme. */
    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
