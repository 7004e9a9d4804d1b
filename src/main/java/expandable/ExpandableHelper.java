/*
 * Holds the expanded flag and the expanded component id hint for an expandable widget's view,
 * saving them to a Bundle and restoring them from one under the keys "expanded" and
 * "expandedComponentIdHint". Restoring an expanded state asks a CoordinatorLayout parent to update
 * the views that depend on this one.
 */
package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {
    private final View view;

    private boolean expanded;
    private int expandedComponentIdHint;

    public ExpandableHelper(ExpandableWidget widget) {
        this.expanded = false;
        this.expandedComponentIdHint = 0;
        // The widget must also be a View, or this cast throws ClassCastException.
        this.view = (View)widget;
    }

    public int getExpandedComponentIdHint() {
        return this.expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    private void notifyCoordinator() {
        ViewParent parent = this.view.getParent();
        // Views under any other kind of parent get no notification.
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout coordinator = (CoordinatorLayout) parent;
            coordinator.dispatchDependentViewsChanged(this.view);
        }

    }

    public void restoreState(Bundle state) {
        // Missing keys fall back to collapsed and a hint of 0, and a collapsed restore sends no
        // notification.
        this.expanded = state.getBoolean("expanded", false);
        this.expandedComponentIdHint = state.getInt("expandedComponentIdHint", 0);
        if (this.expanded) {
            this.notifyCoordinator();
        }
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean("expanded", this.expanded);
        state.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
        return state;
    }

    public void setExpandedComponentIdHint(int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }
}
