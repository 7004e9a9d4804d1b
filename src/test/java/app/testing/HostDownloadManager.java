package app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The host's part of Android's DownloadManager, which Robolectric leaves out: each enqueued request
 * is fetched into its destination file, and the query cursor then reports STATUS_SUCCESSFUL with
 * its size (STATUS_FAILED when the server refuses). Use with @Config(shadows = HostDownloadManager.class).
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = shadowOf(request);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
            for (Pair<String, String> header : shadow.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            File destination = new File(shadow.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadow.setTotalSize(destination.length());
            shadow.setBytesSoFar(destination.length());
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            shadow.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }
}
