package config;

/** Build-time switches. */
public class FeatureFlags {
    /** Debug build: the splash screen shows the debug build number. */
    public static boolean debugEnabled = false;
    /** The database retry after a failed open (cipher_migrate) uses the Android ID as password, not "". */
    public static boolean enabled = true;
}
