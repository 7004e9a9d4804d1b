package app.search;

import org.json.JSONArray;

/**
 * Callback interface for search result operations
 * 
 * This interface defines methods for handling search results and search completion events.
 */
public interface SearchCallback {

	/**
	 * Handles search results received.
	 * 
	 * @param results The list of search results
	 * @param searchText The search text used for this search
	 */
	void onSearchResults(JSONArray results, String searchText);
	
	/**
	 * Called when the search operation is finished.
	 */
	void onSearchFinished();
}
