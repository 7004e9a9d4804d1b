/*
 * Static fields shared across the app, each holding its default until other code assigns it.
 */
package app.storage;

/**
 * Holds shared static values.
 */
public class AppConfig {

  public static String label;

  public static boolean hasFeature = false;
  public static boolean isPremium = false;

  public static boolean isDebug = false;
  public static boolean isOffline = false;

}
