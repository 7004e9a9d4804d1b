/*
 * Action-mode callback that places its floating toolbar over a fixed rectangle given at
 * construction and adds no menu items of its own. The mode created by the framework is kept so
 * that finish can end it once, leaving full-screen in the reader activity first. The context is
 * cast to ReaderActivity, so it must be one.
 */
package app.annotation3;

import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tordenex.reader.ReaderActivity;

public class AnnotationContentRectCallback extends ActionMode.Callback2 implements AnnotationActionMode {

    private ActionMode actionMode;
    private Context context;
    private Boolean actionTaken = false;
    private Rect contentRect;

    public AnnotationContentRectCallback(Context context, Rect contentRect) {
        this.context = context;
        this.contentRect = contentRect;
    }

    public boolean updated = false;

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        // Every call reports the same rectangle, whatever the view, so the toolbar always sits
        // over the area passed in.
        outRect.set(contentRect);
    }

    @Override
    public void setSelectionMode(boolean updated) {
        this.updated = updated;
    }

    @Override
    public void finish() {
        // This guard makes repeated calls harmless: the first call clears actionMode, and any
        // later call does nothing.
        if (null != actionMode) {
            ((ReaderActivity) context).setFullScreen(false);
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    private boolean hasReTag = false;

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Kept so that finish can end this mode later; returning true lets the mode start.
        this.actionMode = actionMode;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
