/*
 * A StorageGateway that does nothing. Every log method discards its arguments, and the host and
 * path checks answer permissively: any host is allowed, none is blocked, and any path is
 * supported. getFileLocations returns one shared FileLocations whose getters all return null,
 * whatever version name is given, so callers must handle null directories.
 */
package app.storage2;

import java.io.File;

public final class NoOpStorageGateway implements StorageGateway {
    /**
     * One instance, created at class initialization, serves every call to getFileLocations.
     */
    private static final FileLocations NO_OP_FILE_LOCATIONS = new NoOpFileLocations();

    private static final class NoOpFileLocations implements FileLocations {
        @Override
        public File getFilesDir() {
            return null;
        }

        @Override
        public File getCacheDir() {
            return null;
        }

        @Override
        public File getDatabaseDir() {
            return null;
        }

        @Override
        public File getTempDir() {
            return null;
        }

        @Override
        public File getExternalDir() {
            return null;
        }

        @Override
        public File getLibDir() {
            return null;
        }

        @Override
        public File getNoBackupDir() {
            return null;
        }
    }

    @Override
    public void logRequest(String domain, int totalLength, String category, int id, long connectionDuration, long fileTransferDuration, boolean isFromCache, int failures, String errorString, String reason) {
    }

    @Override
    public void logEvent(String eventDescription, String elementType, String statusText, boolean isExpected) {
    }

    @Override
    public void logError(String className, String methodName, String message, String exceptionMessage, String screenDetails, int angle, String deviceTokenTimestamp) {
    }

    /**
     * Because of these permissive answers, nothing is filtered while this gateway is in use.
     */
    @Override
    public boolean isAllowedHost(String hostname) {
        return true;
    }

    @Override
    public boolean isBlocked(String hostname) {
        return false;
    }

    @Override
    public boolean isSupported(String path) {
        return true;
    }

    @Override
    public FileLocations getFileLocations(String versionName) {
        return NO_OP_FILE_LOCATIONS;
    }

    @Override
    public void logMetric(String category, String name, long value) {
    }
}
