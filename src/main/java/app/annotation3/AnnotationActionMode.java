/*
 * Extends the platform action-mode callback with a selection flag and a way to end the mode.
 */
package app.annotation3;

import android.view.ActionMode;

public interface AnnotationActionMode extends ActionMode.Callback {

    void setSelectionMode(boolean updated);

    void finish();
}
