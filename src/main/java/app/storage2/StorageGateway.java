/*
 * Gathers host and path checks, per-version file locations, and logging of events, errors, metrics
 * and network requests behind one interface. Callers can then use a working backend or
 * NoOpStorageGateway, which allows everything and discards all logs.
 */
package app.storage2;

public interface StorageGateway {
    boolean isAllowedHost(String hostname);

    boolean isBlocked(String hostname);

    boolean isSupported(String path);

    FileLocations getFileLocations(String versionName);

    void logEvent(String eventDescription, String elementType, String statusText, boolean isExpected);

    void logError(String className, String methodName, String message, String exceptionMessage, String screenDetails, int angle, String deviceTokenTimestamp);

    void logMetric(String category, String name, long value);

    void logRequest(String domain, int totalLength, String category, int id, long connectionDuration, long fileTransferDuration, boolean isFromCache, int failures, String errorString, String reason);
}
