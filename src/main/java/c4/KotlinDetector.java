package c4;

public final class KotlinDetector {
  /**
   * Only NoClassDefFoundError is caught; any other failure still propagates.
   */
  public static String detectVersion() {
    // null when the version class is not on the classpath
    try { return kotlin.KotlinVersion.CURRENT.toString(); } catch (NoClassDefFoundError e) { return null; }
  }
}
