/*
 * Declares a mediator contract for per-book annotation handling: attaching an AnnotationActivity,
 * queuing and merging annotation JSON, saving or handling upload requests keyed by book id and
 * version, querying the upload queue, pending uploads and sync state, and clearing or removing a
 * book's entries. Only signatures appear, so behaviour and call order belong to implementations.
 */
package app.annotation4;

import app.core.Mediator;

import com.tordenex.reader.annotation.AnnotationActivity;

import java.util.ArrayList;

import app.book.Group;
import app.book.data.BookOutline;
import app.annotations2.Highlight;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AnnotationUploadManager extends Mediator {
    void attachActivity(AnnotationActivity activity);

    void clearBook(String bookId);

    void fetchPagePreview(String url);

    void flushPendingUploads();

    ArrayList<BookOutline> getAnnotationsForBook(String bookId);

    Highlight getBookById(String bookId);

    ArrayList<Group> getUploadQueue();

    /**
     * Takes the same three arguments as saveUploadRequest but reports a boolean result.
     */
    boolean handleRequest(String bookId, JSONObject request, String bookVersion);

    boolean hasPendingUpload(String bookId);

    boolean isSyncing();

    boolean isUploadEnabled();

    void mergeAnnotations(JSONObject book, JSONArray annotations);

    void queueAnnotation(JSONObject annotation);

    void saveUploadRequest(String bookId, JSONObject request, String bookVersion);

    void removeUpload(String bookId);
}
