/*
 * Callbacks a mediator implements so the annotation popup can report menu picks, bookmark actions
 * and dismissal, and so callers can reach the annotation object.
 */
package app.annotation5;

import app.core.Mediator;

import android.view.View;

import app.annotation2.Annotation;

public interface AnnotationActionListener extends Mediator {

    void onMenuItemClick(String id, String color, String clickAction);

    void onBookmarkSelected(String currentBookmarkId);

    void onBookmarkAction(String action,String text);

    void performMenuAction(String key, String color, View view);

    Annotation getAnnotationManager();

    void onPopupDismissed();


}
