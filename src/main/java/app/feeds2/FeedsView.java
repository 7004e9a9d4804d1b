/*
 * Extends the base feeds contract with per-annotation actions, launching by id, and access to
 * settings, load state and visible highlights.
 */
package app.feeds2;

import app.annotations2.Highlight;
import app.search.view.SearchResults;

import java.util.ArrayList;

public interface FeedsView extends FeedsViewBase 
{
	void onFeedAction(String annId, int action);
	void launchAnnotation(String uid);
	SearchResults getSettingsModel();	
	boolean isFeedsLoaded();
	ArrayList<Highlight> getVisibleFeedList();
}
