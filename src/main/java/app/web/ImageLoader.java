/*
 * Serves page bitmaps from a small in-memory cache backed by an encrypted book loader. getBitmap
 * checks the cache first, then loads from the source only while the source is open, and caches
 * only non-null results. loadInto shows any cached bitmap at once but still fetches again on a new
 * thread, then posts the result to the image view through a handler.
 */
package app.web;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import app.book.reader.EncryptedBookLoader;

public class ImageLoader {

    private final LruCache<String, Bitmap> cache;
    private EncryptedBookLoader source;

    public ImageLoader(EncryptedBookLoader source1) {
        source = source1;
        // LruCache with the default sizeOf counts entries, so at most 30 bitmaps are held and the
        // least recently used one is evicted first.
        cache = new LruCache<String, Bitmap>(30);
    }

    private Bitmap loadFromSource(String pageUrl) {
        if (source.isOpen()) {
            return source.loadBitmap(pageUrl);
        }
        return null;
    }

    public Bitmap getBitmap(String pageUrl) {
        Bitmap image = cache.get(pageUrl);
        if (image != null) {
            return image;
        }
        image = loadFromSource(pageUrl);
        if (image != null) {
            cache.put(pageUrl, image);
        }
        return image;
    }

    public void loadInto(final String pageUrl, final ImageView imageView) {
        final Bitmap cachedImage = cache.get(pageUrl);
        if (cachedImage != null) {
            imageView.setImageBitmap(cachedImage);
        }
        // The handler is created on the calling thread, so the view is set on that thread's looper
        // rather than on the worker; a null bitmap from a closed source is posted as well.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                imageView.setImageBitmap((Bitmap) msg.obj);
            }
        };
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmap(pageUrl);
                Message message = handler.obtainMessage(1, bitmap);
                handler.sendMessage(message);
            }
        }.start();
    }
}
