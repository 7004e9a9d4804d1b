package fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.content.res.ResourcesCompat;

/** Loads font resources (res/font) synchronously or asynchronously, through androidx ResourcesCompat. */
public class FontLoader {

    /** Told when an asynchronous load ends. */
    public abstract static class FontCallback {
        public abstract void onFontLoaded(Typeface typeface);

        /** reason: a FontsContractCompat.FontRequestCallback failure code. */
        public abstract void onFontFailed(int reason);
    }

    /** The font of this resource id; Resources.NotFoundException when there is none. */
    public static Typeface loadFont(Context context, int resId) {
        return ResourcesCompat.getFont(context, resId);
    }

    /** Loads the font and calls back on the handler's thread (the main thread when handler is null). */
    public static void loadFontAsync(Context context, int resId, final FontCallback callback, Handler handler) {
        ResourcesCompat.getFont(context, resId, new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                callback.onFontLoaded(typeface);
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
                callback.onFontFailed(reason);
            }
        }, handler);
    }
}
