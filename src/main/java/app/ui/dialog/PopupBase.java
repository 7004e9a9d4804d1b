package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import org.cambridge.he.spiral.R;

/**
 * Wraps a PopupWindow. Content must be set before show(), which subclasses call before placing the
 * window.
 */
public class PopupBase {
	protected Context context;
	protected View contentView;
	protected PopupWindow popup;
	protected Drawable background = null;
	protected WindowManager windowManager;

	public PopupBase(Context context) {
		this.context = context;
		popup = new PopupWindow(context);
		// An outside touch clears the share layout background and dismisses. Returning false lets
		// the window handle the event too.
		popup.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if ((event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
					clearShareBackground();
					popup.dismiss();
				}

				return false;
			}
		});

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	public void dismiss() {
		popup.dismiss();
	}

	protected void onPrepare() {

	}


	protected void show() {
		// show() needs content from setContentView or setContentLayout.
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		// Hook runs before window settings are applied.
		onPrepare();
		if (background == null) {
			// A background is always set. PopupWindow needs one for outside touches and back to
			// dismiss it on older Android versions.
			popup.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popup.setBackgroundDrawable(background);
		}

		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setContentView(contentView);
		popup.setFocusable(true);
	}

	/**
	 * Set popup window content from layout resource. The resource will be
	 * inflated, adding all top-level views to the screen.
	 * 
	 * @param layoutResID
	 *            Resource ID to be inflated.
	 */
	public void setContentLayout(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the root's layout attributes are dropped.
		setContentView(inflator.inflate(layoutResID, null));
	}

	/**
	 * Set popup window content from a view. The view should not have a parent.
	 * 
	 * @param root
	 *            View to use
	 */
	public void setContentView(View root) {
		contentView = root;
		popup.setContentView(root);
		popup.setFocusable(true);
	}

	/**
	 * Sets listener that shall be executed on dismiss the window
	 * 
	 * @param listener
	 *            OnDismissListener listener that will be executed on dismiss
	 *            the window
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popup.setOnDismissListener(listener);
	}
	private void clearShareBackground() {
		// Throws ClassCastException unless context is an Activity; a missing view is ignored.
		RelativeLayout v= (RelativeLayout)((Activity)context).findViewById(R.id.shareRelativeLayout);
		if(v!=null)
			v.setBackgroundColor(Color.TRANSPARENT);
	}
}
