/*
 * Holds the JVM's file encoding and separator, read once at class initialisation.
 */
package app.util;

public interface SystemProperties {
    public static final String fileEncoding = System.getProperty("file.encoding");
    public static final String fileSeparator = System.getProperty("file.separator");
}
