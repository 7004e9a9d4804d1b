/*
 * Downloads files to disk and reports results to java.util.Observable observers as DataEvent
 * objects, each carrying an event type and a body. downloadAsync starts a FileDownloadTask on the
 * shared thread pool. That task updates the pending-URL list, calls downloadToFile on a worker
 * thread and reports success through notifyListeners. init creates a process-wide instance,
 * getInstance reads it and reset clears it.
 */
package app.book.reader;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.newrelic.agent.android.tracing.Trace;

import app.util2.AppConstants;
import events.DataEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Observable;

import org.apache.http.util.ByteArrayBuffer;
import org.cambridge.he.spiral.R;

@Instrumented
public class MediaDownloader extends Observable {
    private static MediaDownloader instance;
    private Context context;
    private ArrayList<String> pendingUrls = new ArrayList<String>();

    public MediaDownloader(Context theContext) {
        this.context = theContext;
    }

    // Accessors used by FileDownloadTask
    static ArrayList getPendingUrls(MediaDownloader downloader) {
        return downloader.pendingUrls;
    }

    static void notifyListeners(MediaDownloader downloader, String type, Object body) {
        downloader.notifyEvent(type, body);
    }

    static boolean downloadFileOf(MediaDownloader downloader, String url, File file, String type) {
        return downloader.downloadToFile(url, file, type);
    }

    public static void init(Context theContext) {
        // Later calls are ignored, so the first context stays in use until reset.
        if (instance == null) {
            instance = new MediaDownloader(theContext);
        }
    }

    private void notifyEvent(String type, Object body) {
        DataEvent event = new DataEvent(type, body);
        // Observable notifies only after setChanged, so each event is flagged first; observers run
        // synchronously on the calling thread.
        setChanged();
        notifyObservers(event);
        clearChanged();
    }

    public static MediaDownloader getInstance() {
        return instance;
    }

    private boolean downloadToFile(String url, File file, String type) {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        boolean success = false;
        try {
            URL realUrl = new URL(url);
            URLConnection connection = URLConnectionInstrumentation.openConnection(realUrl.openConnection());
            Resources resource = context.getResources();
            // Both resource flags must be true, and only the cover-image and user-image types get
            // the Referer header.
            if (resource.getBoolean(R.bool.ENABLE_MEDIA_PROXY) && resource.getBoolean(R.bool.addRefererHeader)) {
                if(type.equals("successLoadingCoverImage") || type.equals("successLoadingUserImage")) {
                    connection.addRequestProperty(AppConstants.refererKey, "http://publisher.example");
                }
            }
            inputStream = connection.getInputStream();
            BufferedInputStream is = new BufferedInputStream(inputStream);
            // The whole body is read into memory one byte at a time; the buffer starts at 5000
            // bytes and grows as needed. The file is opened only after the read completes, so a
            // failed read leaves no file behind.
            ByteArrayBuffer baf = new ByteArrayBuffer(5000);
            int currentByte = is.read();
            while (currentByte != -1) {
                baf.append((byte) currentByte);
                currentByte = is.read();
            }
            outputStream = new FileOutputStream(file);
            outputStream.write(baf.toByteArray());
            outputStream.flush();
            outputStream.close();
            // Nulling the stream after the explicit close stops the finally block from closing it
            // a second time.
            outputStream = null;
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failure removes the URL from the pending list and sends "failedToLoadFile" with
            // the URL; this runs on the download thread, not the UI thread.
            pendingUrls.remove(url);
            notifyEvent("failedToLoadFile", url);
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return success;
    }

    public void reset() {
        instance = null;
    }

    public void downloadAsync(String url, String downloadDirectory, String fileName, String type) {
        // The thread-pool executor lets several downloads run in parallel rather than one after
        // another on AsyncTask's serial default.
        new FileDownloadTask(this, url, type, downloadDirectory, fileName).withContext(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * This is an inner, non-static class, so each task needs an owning MediaDownloader, which
     * FileDownloadTask supplies through downloader.super(); the task also holds a context and the
     * instrumentation trace.
     */
    @Instrumented
    public abstract class ContextAsyncTask extends AsyncTask implements TraceFieldInterface {
        public Context context;
        public Trace trace;

        public ContextAsyncTask withContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public void _nr_setTrace(Trace trace) {
            try {
                this.trace = trace;
            } catch (Exception e) {
            }
        }
    }
}
