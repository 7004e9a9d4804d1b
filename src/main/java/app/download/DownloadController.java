/*
 * Contract for a component that queues, cancels and deletes downloads identified by JSON strings
 * and annotation ids, and reports changes to registered observers.
 */
package app.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

public interface DownloadController {
    public void addObserver(Observer observer);
    public void enqueue(String downloadString);
    public void cancel(String downloadString);
    public void setQueue(ArrayList<JSONObject> queue);
    public void setContext(Context context);
    public void init();
    public void deleteDownload(String annotationId);
}
