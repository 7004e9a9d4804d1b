package app.util2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/** Loads typefaces from the app's assets once and keeps them. */
public class TypefaceCache {

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /** The typeface of this asset path, or the default typeface when the asset cannot be read. */
    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT;
                }
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
