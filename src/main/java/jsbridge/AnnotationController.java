package jsbridge;

import app.core.Mediator;

import org.json.JSONObject;

/**
 * What the reader's JavaScript bridge asks of the annotations mediator: storing, updating and
 * deleting annotations and bookmarks, opening them, and the annotation menu.
 */
public interface AnnotationController extends Mediator {

    /** Stores a new annotation (data type 3) sent by the page. */
    void saveNote(String annotation);

    /** Stores a new bookmark (data type 4) sent by the page. */
    void saveHighlight(String bookmark);

    /** Updates a stored annotation (data type 3). */
    void updateNote(String annotation);

    /** Updates the selected bookmark (data type 4). */
    void updateHighlight(String bookmark);

    /** Deletes a bookmark (data type 4). */
    void onHighlightDataChanged(String bookmark);

    /** Answers the page's request for the synced data under its callback id. */
    void selectAnnotation(String callbackId);

    /** Closes the feeds screen. */
    void selectAllAnnotations();

    /** Adds a bookmark, asking for its name when bookmarks are named. */
    void addAnnotation(JSONObject bookmark);

    /** Asks to delete the annotation with the given id. */
    void sendMessage(JSONObject annotation);

    /** Opens a hyperlink annotation, in this book or another. */
    void markAnnotation(JSONObject annotation);

    /** Opens the file of a file annotation. */
    void toggleAnnotation(JSONObject annotation);

    /** Shows the menu or the annotation for the annotations tapped on the page. */
    void showAnnotationMenu(JSONObject annotations);
}
