/*
 * Static helpers that each forward to one AccessibilityRecord setter: the source view with a
 * virtual descendant id, and the maximum horizontal and vertical scroll offsets.
 */
package app.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public class RecordCompat {
    /**
     * The record is changed in place; a null record throws NullPointerException.
     */
    public static void setRecordSource(AccessibilityRecord record, View root, int virtualDescendantId) {
        record.setSource(root, virtualDescendantId);
    }

    public static void setRecordMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        record.setMaxScrollX(maxScrollX);
    }

    public static void setRecordMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        record.setMaxScrollY(maxScrollY);
    }
}
