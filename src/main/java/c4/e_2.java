package c4;

public final class e_2 {
  /**
   * Only NoClassDefFoundError is caught; any other failure still propagates.
   */
  public static String a() {
    // null when the version class is not on the classpath
    try { return kotlin.KotlinVersion.CURRENT.toString(); } catch (NoClassDefFoundError e) { return null; }
  }
}
