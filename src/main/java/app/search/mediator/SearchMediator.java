/*
 * Declares what a search mediator offers: starting and clearing searches, reading the result store
 * and query, snippets for a result key, table of contents items and checks that gate what content
 * may be shown.
 */
package app.search.mediator;

import app.core.Mediator;

import app.search3.SearchResults;
import app.book.data.BookOutline;

import java.util.ArrayList;

public interface SearchMediator extends Mediator
{
	public void performSearch( String type, String key );
	public void setActivity( Object activity );
	public String getSearchSnippet( String type, String key );
	public boolean hasResults();
	public boolean isComplete();
	public boolean canShowEnrichments();
	public SearchResults getResultsStore();
	public void clearSearch();
	public ArrayList<BookOutline> getResultsList();
	public String getSearchContext();
}
