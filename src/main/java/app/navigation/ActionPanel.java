package app.navigation;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

import app.bookshelf3.AddProductView;
import app.book.reader.AppUtils;
import app.ui.dialog.AnnotationMenuPopup;

/**
 * Holds the activity, root view, callback and data. setData keeps only the JSON and drops
 * pageNumber.
 */
public class ActionPanel {


	private JSONObject jsonData;
	private AddProductView callback;
	private Activity activity;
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

	}

	public void onMessage(String msg) {

	}


	View.OnClickListener clickListener = new View.OnClickListener() {


		@Override
		public void onClick(View view) {

			int viewId = view.getId();

			// Every view id reaches the empty default, so a click through this listener has no
			// effect.
			switch (viewId) {
			default:
			}

		}
	};
}
