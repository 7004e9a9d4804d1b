/*
 * Callbacks an annotation feed view supplies: access to the annotation model, feed cache and
 * store, collections and library books, plus actions to show menus and toasts, open, delete and
 * scroll to annotations.
 */
package app.annotation;

import android.view.View;

import java.util.ArrayList;

import app.annotations2.Highlight;
import app.book.Group;
import app.book.data.BookOutline;
import app.model.AnnotationModel;
import app.feed.FeedCache;
import app.feed.FeedStore;

public interface AnnotationFeedView {
    AnnotationModel getAnnotationModelView();
    void deleteAnnotationView(Highlight model);
    void showAnnotationMenu(Highlight annotation, View anchor);
    void showToast(String message);
    void openAnnotation(String uuid);
    Group getCurrentCollection();
    ArrayList<Group> getCollections();
    ArrayList<BookOutline> getLibraryBooks();
    void scrollToAnnotation(String oid, int pos);

    FeedCache getFeedModel();

    FeedStore getFeedStore();

    void setHighlightAnchor(View v);
}
