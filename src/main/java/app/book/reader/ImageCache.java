/*
 * Singleton that connects a Volley request queue, backed by a 10 MB disk cache, to an ImageLoader
 * whose in-memory layer is a shared LRU of decoded bitmaps. Local image paths are decoded straight
 * from disk into that LRU. Web images are fetched at full size; once an ImageViewListener receives
 * one, it saves a PNG copy in app storage, points the matching Book's cover at that file, and
 * caches the bitmap under the local path's key. getInstance must be called with a context before
 * the loader or queue is used.
 */
package app.book.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import app.core.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cambridge.he.spiral.R;

public class ImageCache {

    /**
     * Holds at most 30 bitmaps, because LruCache counts each entry as 1 unless sizeOf is
     * overridden; it is static, so it outlives clearCache and new instances.
     */
    public static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(30);
    private static ImageCache instance;
    private static Context appContext;
    private BookshelfPresenter libraryProxy;

    private RequestQueue requestQueue;

    private ImageLoader imageLoader;

    private ImageCache(Context context) {
        // The presenter is fetched only if it is registered; applyCoverImage repeats the lookup in
        // case it is registered after construction.
        if (ServiceLocator.getInstance().hasModel("LIBRARY_PROXY")) {
            if (libraryProxy == null) {
                libraryProxy =
                        (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
            }
        }
        // Must be set before getRequestQueue, which reads the cache directory from it.
        appContext = context;
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                // ImageLoader passes its cache key here, which is the URL prefixed with width,
                // height and scale markers.
                Bitmap ret = bitmapCache.get(url);
                if (ret == null) {
                    if (!(url.indexOf("http://") > -1) && !(url.indexOf("https://") > -1)) {
                        String path = url.substring(url.indexOf("/"));
                        Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(path);
                        if (bitmap != null) {
                            bitmapCache.put(url, bitmap);
                            return bitmap;
                        }
                    }
                }
                return bitmapCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                // Web bitmaps are not stored here; ImageViewListener caches them under the key of
                // their saved local copy instead.
                if (!(url.indexOf("http://") > -1) && !(url.indexOf("https://") > -1)) {
                    bitmapCache.put(url, bitmap);
                }
            }
        }) {
            @Override
            public ImageLoader.ImageContainer get(final String requestUrl, ImageLoader.ImageListener imageListener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
                // Forces both limits to 0, so every image decodes at full size and every cache key
                // carries W0 and H0, matching buildCacheKey.
                return super.get(requestUrl, imageListener, 0, 0, scaleType);
            }

            @Override
            protected Request<Bitmap> makeImageRequest(final String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
                // RGB_565 decoding uses two bytes per pixel and drops alpha; success and failure
                // are both reported back to the loader under the same cache key.
                Request<Bitmap> imageRequest =
                        new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                onGetImageSuccess(cacheKey, response);
                            }
                        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onGetImageError(cacheKey, error);
                            }
                        }) {

                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> params = new HashMap<String, String>();
                                // A Referer header is added only when both the media-proxy and
                                // referer resource flags are true; otherwise the request carries
                                // no extra headers.
                                if (getAppContext().getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY) && getAppContext().getResources().getBoolean(R.bool.addRefererHeader)) {
                                    params.put(AppConstants.refererKey, "http://publisher.example");
                                }
                                return params;
                            }
                        };

                // The first attempt times out after 5000 ms; the single retry gets 10000 ms,
                // because Volley adds timeout times multiplier.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
                return imageRequest;
            }
        };
    }

    /**
     * Puts fixed width, height and scale markers in front of the URL, so "/a.png" gives
     * "#W0#H0#S7/a.png"; getBitmap later strips everything before the first '/'.
     */
    public static String buildCacheKey(String requestUrl) {
        return new StringBuilder(requestUrl.length() + 12).append("#W").append("0")
                .append("#H").append("0").append("#S").append("7").append(requestUrl).toString();
    }

    /**
     * Returns null before the first getInstance call and after clearCache.
     */
    public static ImageCache getExistingInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context from the
     * first call is the one kept.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    static Context getAppContext() {
        return appContext;
    }

    /**
     * The file goes in the folder StorageLocations gives for the URL and is named after the URL
     * plus the PNG extension; the folder is created if it is missing.
     */
    private File getImageFile(String url) {
        String fullPath = StorageLocations.getInstance().getFolderPath(url);
        String fileName = url + AppConstants.pngExtension;
        File folder = new File(fullPath);
        folder.mkdirs();
        return new File(folder, fileName);
    }

    private void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream fileOutputStream = null;
        // A null bitmap writes nothing; write errors are printed rather than thrown, and the
        // stream is closed either way.
        if (bitmap == null) return;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses url as the Book id. Given a saved path, it points the book's cover at that local file,
     * fires "coverImageDownloaded" and returns the path's cache key; otherwise it returns uri.
     */
    private String applyCoverImage(String path, String url, String uri) {
        if (ServiceLocator.getInstance().hasModel("LIBRARY_PROXY")) {
            if (libraryProxy == null) {
                libraryProxy =
                        (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
            }
        }
        Book book = libraryProxy.findBookById(url);
        if (path != null) {
            if (book != null) {
                book.setCoverUrl(path);
                book.notifyChange("coverImageDownloaded", null);
            }
            return ImageCache.buildCacheKey(path);
        } else {
            return uri;
        }
    }

    public void clearCache() {
        // Empties the disk cache, stops the queue's threads and drops the singleton, so the next
        // getInstance builds a fresh queue and loader.
        requestQueue.getCache().clear();
        requestQueue.stop();
        instance = null;
    }

    public ImageLoader.ImageListener createImageListener(NetworkImageView view, int defaultImageResId, int errorImageResId, String url) {
        return new ImageViewListener(view, defaultImageResId, errorImageResId, url);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // 10485760 bytes is 10 MB in the app cache directory; the queue is started at once, so
            // requests are processed as soon as they are added.
            DiskBasedCache diskCache = new DiskBasedCache(appContext.getCacheDir(), 10485760);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(diskCache, network);
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Puts a loaded image into a NetworkImageView, shows the error or default resource when
     * needed, and saves web images locally.
     */
    @Instrumented
    class ImageViewListener implements ImageLoader.ImageListener {
        private NetworkImageView imageView;
        private int defaultImageResId;
        private int errorImageResId;
        private String url;

        public ImageViewListener(NetworkImageView view, int defaultImageResId, int errorImageResId, String url) {
            this.imageView = view;
            this.defaultImageResId = defaultImageResId;
            this.errorImageResId = errorImageResId;
            this.url = url;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A resource id of 0 means there is no error image, and the view is left as it is.
            if (errorImageResId != 0) {
                Bitmap imageBitmap = BitmapFactoryInstrumentation.decodeResource(getAppContext().getResources(), errorImageResId);
                imageView.setImageBitmap(imageBitmap);
                imageView.invalidate();
            }
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
            Bitmap bitmap = response.getBitmap();
            // On a cache miss Volley first calls onResponse with a null bitmap, so the default
            // image shows while the request is in flight.
            if (bitmap != null) {
                //set bitmap only if current loading url is the same as the one requested by this listener
                if (imageView.getTag() == null || imageView.getTag().equals(url)) {
                    imageView.setImageBitmap(bitmap);
                }
                String imageUrl = response.getRequestUrl();
                // Only web responses are saved; local-file responses were read from disk already.
                if (imageUrl != null && ((imageUrl.indexOf("http://") > -1 || imageUrl.indexOf("https://") > -1))) {
                    final File file = getImageFile(url);
                    // The PNG write runs on a separate thread while the cover update and caching
                    // below run at once, so the file may not exist yet when the book is notified.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveBitmap(bitmap, getImageFile(url));
                        }
                    }).start();
                    String cacheKey = applyCoverImage(file.getPath(), url, imageUrl);
                    // Caching under the local path's key lets a later request for that path be
                    // served from memory instead of decoding the file again.
                    bitmapCache.put(cacheKey, bitmap);
                }
            } else if (defaultImageResId != 0) {
                imageView.setDefaultImageResId(defaultImageResId);
            }
        }
    }
}
