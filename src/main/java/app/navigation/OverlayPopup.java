/*
 * Shows a message in a popup that matches its parent's size, centred over an anchor view, and
 * keeps at most one popup in the popup field. showOverlay rebuilds the window through createPopup,
 * which dismisses any earlier one, then defers the actual show to the anchor's message queue.
 * dismissPopup and the dismiss listener both clear the field, so a later call always starts fresh.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.cambridge.he.spiral.R;

/**
 * Full-screen overlay that shows a message.
 */
public class OverlayPopup {
    private PopupWindow popup;
    private Resources resources;
    private Activity activity;
    private LayoutInflater inflater;
    private View anchorView;

    public OverlayPopup(Activity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.resources = activity.getResources();
    }

    /**
     * Dismissing first keeps only one live window. The listener clears the field only if it still
     * holds this window, so a late dismissal of an older popup cannot drop a newer one.
     */
    private void createPopup() {
        dismissPopup();
        final PopupWindow window = new PopupWindow(activity);
        popup = window;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (getPopup(OverlayPopup.this) == window) {
                    setPopup(OverlayPopup.this, null);
                }
            }
        });
        popup.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Dismisses the overlay if it is showing.
     */
    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Shows the overlay with the given message.
     * @param message Text shown in the overlay.
     */
    public void showOverlay(String message) {
        // Width and height are set again here, so the content view fills the window in both
        // directions.
        createPopup();
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        View layout = inflater.inflate(R.layout.full_screen_bookshelf_overlay, null);
        TextView text = (TextView) layout.findViewById(R.id.txt_message);
        text.setText(message);
        popup.setContentView(layout);
        // The posted show goes ahead only if the popup was not dismissed or replaced in the
        // meantime. For example, if dismissPopup runs between showOverlay and the post, popup is
        // null and nothing appears.
        final PopupWindow shown = popup;
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                if (popup == shown) {
                    shown.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                }
            }
        });
    }

    /**
     * Static accessors give the anonymous dismiss listener access to the instance's fields.
     */
    static View getAnchorView(OverlayPopup overlayPopup) {
        return overlayPopup.anchorView;
    }

    static PopupWindow getPopup(OverlayPopup overlayPopup) {
        return overlayPopup.popup;
    }

    static void setPopup(OverlayPopup overlayPopup, PopupWindow popup) {
        overlayPopup.popup = popup;
    }
}
