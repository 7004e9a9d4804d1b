/*
 * Declares listener hooks for search matches and hits, JSON search and annotation responses, and a
 * cleared search.
 */
package app.search.view;

import app.book.data.AssetItem;
import app.book.data.ContentItem;

import org.json.JSONObject;

public interface SearchCallbacks
{
	public void onSearchMatch( int matchCount, ContentItem item );
	public void onSearchHit( int pagNo, AssetItem item );
	public void onSearchResponse( JSONObject data );
	public void onAnnotationsLoaded( JSONObject data );
	public void onSearchCleared();
}
