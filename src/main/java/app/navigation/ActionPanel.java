/*
 * Builds a three-item popup menu from a JSON user record and shows it at the top end of the root
 * view. The third item, Logout, notifies the registered callback and then finishes the activity.
 * onMessage later puts a picture decoded from a file into the icon view of whichever popup setData
 * last built, or the constructor's empty one if setData has not run. setCallback has to run before
 * a Logout click, because the click handler calls the callback directly.
 */
package app.navigation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

import app.bookshelf3.AddProductView;
import app.book.reader.AppUtils;
import app.ui.dialog.AnnotationMenuPopup;
import app.ui.dialog.MenuItem2;

import org.cambridge.he.spiral.R;

/**
 * The user menu: setData shows the user's picture and name, e-mail and logout in a popup below the
 * action bar, pageNumber being its vertical offset.
 */
public class ActionPanel {


	private JSONObject jsonData;
	private AddProductView callback;
	private Activity activity;
	/**
	 * Replaced on every setData call, so onMessage always works on the menu built most recently.
	 */
	private AnnotationMenuPopup pageStore;
	private AppUtils preferences;
	private View rootView;

	public ActionPanel(Activity activityContext, View rootView) {

		activity = activityContext;

		pageStore = new AnnotationMenuPopup(activity);
		this.rootView = rootView;
		preferences = AppUtils.getInstance();

	}

	public void setCallback(AddProductView activityCallback) {

		callback = activityCallback;

	}

	public void setData(JSONObject data, int pageNumber) {

		jsonData = data;
		// A new popup on each call means each menu starts with only the three items added below.
		pageStore = new AnnotationMenuPopup(activity);
		// The name falls back from "userName" to "name". If the imageUrl path does not decode,
		// this item is added with a null icon, and onMessage can fill it in later.
		pageStore.addItem(new MenuItem2(0, data.optString("userName", data.optString("name")), userImage(data.optString("imageUrl"))));
		pageStore.addItem(new MenuItem2(1, data.optString("email"), null));
		pageStore.addItem(new MenuItem2(2, activity.getString(R.string.COMMON_LOGOUT), null));
		// The items carry action ids 0, 1 and 2, and only id 2 reacts to a click.
		pageStore.setItemClickListener(new AnnotationMenuPopup.ItemClickListener() {
			@Override
			public void onItemClick(AnnotationMenuPopup source, int pos, int actionId) {
				// as the drawer's Logout
				if (actionId == 2) {
					// The callback must have been set with setCallback before a Logout click
					// reaches this line.
					callback.notifyChanged();
					activity.finish();
				}
			}
		});
		// The horizontal offset is 0 and pageNumber is the vertical offset.
		pageStore.showAtTopEnd(rootView, 0, pageNumber);

	}

	/**
	 * msg is the local file of the user's picture, downloaded after login: it shows in the open menu.
	 */
	public void onMessage(String msg) {
		// This is null when the open popup has no view with this id, and then nothing changes.
		ImageView image = (ImageView) pageStore.findItemView(R.id.annotation_icon);
		Drawable picture = userImage(msg);
		// A failed decode leaves whatever image is already shown untouched.
		if (image != null && picture != null) {
			image.setImageDrawable(picture);
			image.setVisibility(View.VISIBLE);
		}
	}

	private Drawable userImage(String path) {
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, and that null
		// passes through to the caller.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		return bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap);
	}


	View.OnClickListener clickListener = new View.OnClickListener() {


		@Override
		public void onClick(View view) {

			int viewId = view.getId();

			switch (viewId) {
			default:
			}

		}
	};
}
