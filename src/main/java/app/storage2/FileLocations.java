/*
 * Supplies the directories the app stores data in, one getter per kind of location.
 */
package app.storage2;

import java.io.File;

public interface FileLocations {
    File getCacheDir();

    File getDatabaseDir();

    File getExternalDir();

    File getFilesDir();

    File getLibDir();

    File getNoBackupDir();

    File getTempDir();
}
