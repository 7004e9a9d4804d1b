package device;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** Finds the device's name for the login's device info: its market name made from android.os.Build. */
public class DeviceNameResolver {

    /** Receives the resolved details, or the exception that stopped it. */
    public interface Callback {
        void onResolved(Details details, Exception ex);
    }

    /** The device's names as resolved. */
    public static class Details {
        private final String name;

        Details(String name) {
            this.name = name;
        }

        /** The market name, e.g. "Google Pixel 7". */
        public String getName() {
            return name;
        }
    }

    /** Nothing to prepare: the name comes from android.os.Build. */
    public static void init(Context context) {
    }

    public static DeviceNameResolver from(Context context) {
        return new DeviceNameResolver();
    }

    /** Resolves the name and calls back on the calling thread's looper (the main looper if it has none). */
    public void request(final Callback callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Details details = new Details(getFallbackName());
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onResolved(details, null);
            }
        });
    }

    /** The name from Build: the model, prefixed by the manufacturer unless the model already starts with it. */
    public static String getFallbackName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
