package app.search;

import java.util.ArrayList;

import app.book.data.BookOutline;

import app.search3.SearchResults;

import org.json.JSONObject;

/**
 * Model interface for search functionality.
 * 
 * This interface defines the contract for search model implementations: updating their state
 * from JSON and giving access to the search results.
 */
public interface SearchModel {

	/**
	 * Updates the model with the data contained in the specified JSON object.
	 * 
	 * @param json The JSON object containing the state data
	 */
	void setState(JSONObject json);

	/**
	 * Retrieves the current search results.
	 * 
	 * @return An ArrayList of BookOutline objects representing the search results
	 */
	ArrayList<BookOutline> getResults();
	
	/**
	 * Returns the SearchResults object paired with this model, separate from the BookOutline list
	 * that getResults() returns.
	 */
	SearchResults getPresenter();

}
