package app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Drives the app as Android would under Robolectric: starts the launcher activity, lets the main
 * looper and the background tasks run, and starts each activity the app asks for.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** Singletons that hold a context, a database or the facade, dropped so each test starts the app anew. */
    private static final String[] SINGLETONS = {
        "app.storage.BookDatabaseHelper", "app.search.BookDatabase", "app.util2.StorageLocations",
        "app.util2.AppState", "app.util2.ProcessHelper", "data.DataManager", "app.common.AlertHelper",
        "app.book.reader.ImageCache", "app.book.reader.MediaDownloader", "app.book.reader.AppUtils",
        "app.media.MediaProxy", "app.webbridge.JsBridge", "jsbridge.ReaderJsBridge", "app.feeds.FeedsAdapter",
        "app.download.AssetDownloader", "app.download.DownloadQueueManager", "app.bookshelf.TabPagerAdapter",
    };

    /** Drops the app's static state left by an earlier test in this JVM. */
    public static void reset() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens an earlier run asked for are not this run's
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #")) {
                thread.interrupt(); // ends an earlier run's user-status refresh loop, which sleeps for hours
            }
        }
        app.core.ServiceLocator.reset();
        for (String name : SINGLETONS) {
            for (java.lang.reflect.Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof android.util.LruCache) {
                        ((android.util.LruCache<?, ?>) field.get(null)).evictAll(); // made once with the class
                        continue;
                    }
                    field.set(null, null);
                }
            }
        }
    }

    /** The MAIN/LAUNCHER activity of the manifest, created, started and resumed, on a fresh app state. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        reset();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent.setClassName(app, cls.getName())).setup();
    }

    /**
     * Runs the main looper (and, by waiting, the app's threads) until the app starts another
     * activity, then builds that one; null when nothing is started within the time given.
     */
    public static ActivityController<? extends Activity> next(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, started).create();
                // an activity that finishes in onCreate is never started (as on a device)
                return screen.get().isFinishing() ? screen : screen.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        return null;
    }

    /** Runs the main looper (and, by waiting, the app's threads) until the condition holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        return false;
    }

    /** Writes what the activity shows to a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
