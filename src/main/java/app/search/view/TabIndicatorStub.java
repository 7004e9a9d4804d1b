/*
 * A tab view factory with the same constructor, but createTabView always returns null.
 */
package app.search.view;

import android.app.Activity;
import android.view.View;

public class TabIndicatorStub 
{
	private Activity activity;

	public TabIndicatorStub(Activity activity) {
		this.activity = activity;
	}

	public View createTabView(String tabTitle) {

		return null;
	}
}
