/*
 * Contract for a download service driven by string ids: entries are queued from JSON strings and
 * can be paused, resumed, cancelled or removed, with changes reported to observers and a bookshelf
 * presenter listener.
 */
package app.download;

import android.content.Context;

import app.book.data.BookshelfPresenter;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

public interface DownloadService2 {
    public void enqueue(String downloadString);
    public void setQueue(ArrayList<JSONObject> queue);
    public void setContext(Context context);
    public void cancel(String downloadString);
    public void refresh();
    public void addObserver(Observer observer);
    public void deleteObservers();
    public void remove(String id);

    public void resume(String id);
    public void pause(String id);

    void setListener(BookshelfPresenter listener);

    void updateStatus(String id, final String mangoId);
}
