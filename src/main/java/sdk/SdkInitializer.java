package sdk;

import android.content.Context;

import app.util2.StorageLocations;

/** One-time set-up of the app-wide services that need a context, run from the Application and the splash screen. */
public class SdkInitializer {

    private static boolean initialized;

    /** Runs once per process: sets up the storage root so any entry point finds the app's files. */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        StorageLocations locations = StorageLocations.getInstance();
        if (locations.getStorageRoot() == null) {
            locations.initialize(context);
        }
        initialized = true;
    }
}
