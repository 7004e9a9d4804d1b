/*
 * Connects the search screen and the JavaScript reader bridge to the book's search database and a
 * shared SearchManager. onAttach supplies the activity and its resources, and onRegister then
 * looks up the current book, opens the database when it is ready and fetches or creates the
 * SEARCH_PROXY model. After that, handleMessage routes bridge messages to performSearch,
 * handleResults or clearSearch. Each search passes canStartSearch, which opens the database once
 * and reports problems to the user. Results go to the SearchActivity or, for type all, to the
 * bridge as JSON; onRemove releases the database.
 */
package app.search.mediator;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.tordenex.reader.search.SearchActivity;

import app.core.BridgeMessage;

import app.book.Book;
import app.book.Subscription;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.reader.AppUtils;
import app.events.Facade;
import app.search.BookDatabase;
import app.search3.SearchManager;
import app.search3.SearchResults;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.util2.StorageLocations;

import app.core.ViewMediator;

import jsbridge.ReaderJsBridge;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class SearchViewMediator extends ViewMediator implements SearchMediator
{

	private Activity activity;
	private String bookId = "";
	private Facade facade;
	private Book book;
	private BookshelfPresenter bookshelfPresenter;
	private SearchManager searchManager;
	private String searchTerm;
	/**
	 * Set once the search database has been opened, so onRegister and canStartSearch between them
	 * open it at most once.
	 */
	private Boolean searchStarted = false;
	private Resources resources;
	/**
	 * Read from a resource in setActivity; showError uses it to choose between finishing the
	 * activity and closing the JavaScript search box.
	 */
	private Boolean useNativeComponents;

	
	public SearchViewMediator( Activity activity )
	{
		super("SearchViewMediator", activity );
	}


	/**
	 * A database status other than 1, or a manager that is not ready, shows an error and returns
	 * false. Otherwise the database is opened on the first call only, using the suffixed file when
	 * Settings2 reports both restricted and busy.
	 */
	private Boolean canStartSearch()
	{
		final String errorMsg = activity.getString(R.string.READER_SEARCH_MESSAGE);
		if( book.getSearchDbStatus() != 1 )
		{
			showError( errorMsg );
			return false;
		}

		if( !searchManager.isReady() )
		{
			showError( activity.getString( R.string.SEARCH_DB_IS_CORRUPTED ) );
			return false;
		}

		if( !searchStarted )
		{
			searchStarted = true;
			if( Settings2.isRestricted && Settings2.isBusy )
			{
				openSearchDbWithSuffix();
			}
			else
			{
				openSearchDb();
			}
		}

		return true;
	}


	/**
	 * Returns two entries: the decoded book key when the search database is encrypted and an empty
	 * string otherwise, then the decoded key in every case. BookDatabase.init receives them in
	 * that order.
	 */
	private String[] getDbPaths()
	{
		String privateKey = AppUtils.decodeBase64Xor( book.getEncryptionKey(), AppConstants.rawKeyBytes );
		String key = "";
		if( book.isSearchDbEncrypted() )
		{
			key = privateKey;
		}

		return new String[] { key, privateKey };
	}

	
	
	private void showError( String errorMsg )
	{
		AppUtils.showSnackbar( activity, errorMsg, -1 );

		// Native screens close the whole activity; otherwise only the web search box is closed
		// through the bridge.
		if( useNativeComponents )
		{
			activity.finish();
		}
		else
		{
			closeSearchBox();
		}
		
	}


	private void openSearchDb()
	{
		final String[] keys = getDbPaths();
		// The file sits in the book's storage folder and is named after the ISBN held in bookId,
		// as in folder/isbn.db.
		final String filename = StorageLocations.getInstance().getFilePath( bookId ) + "/" + bookId + ".db";
		BookDatabase.init( activity, filename, keys[0], keys[1] );
	}


	/**
	 * Picks the result list for the given type, and a null or unrecognised type leaves an empty
	 * array. Type all skips the activity and sends the whole result set to JavaScript as JSON. The
	 * activity must be a SearchActivity or the cast fails.
	 */
	private void handleResults( String type )
	{
		final SearchResults results = searchManager.getResults();
		JSONArray resultList = new JSONArray();
		
		
		if( type != null )
		{
			if( type.equals("booktext") )
			{
				resultList = results.getBooktextResults();
			}
			else if( type.equals("enrichments") )
			{
				resultList = results.getEnrichmentResults();
			}
			else if( type.equals("quiz") )
			{
				resultList = results.getQuizResults();
			}
			else if( type.equals("annotations") )
			{
				resultList = results.getAnnotationResults();
			}
			else if( type.equals("all") )
			{
				JSONObject json = results.toJson();
				notifyResultsFetched( json.toString() );
				return;
			}
		}
		
		
		if( activity != null )
		{
			SearchActivity searchActivity = (SearchActivity) activity;
			searchActivity.showSearchResults( resultList, type, results.getQuery() );
		}
	}

	
	

	@Override
	public void setActivity( Object activity )
	{
		// The argument must be an Activity. The resources and native-components flag cached here
		// are later used by onRegister and showError, so this must run before them.
		this.activity = (Activity) activity;
		this.resources = this.activity.getResources();
		this.useNativeComponents = this.resources.getBoolean( R.bool.useNativeComponents );
	}

	
	@Override
	public String getSearchSnippet( String type, String key )
	{
		// Only enrichments and quiz keys produce a snippet, the title of the matching enrichment
		// or glossary term; any other type gives an empty string.
		String snippet = "";
		
		if( type.equals("enrichments") )
		{
			snippet = book.findEnrichment(key).getTitle();
		}
		else if( type.equals("quiz") )
		{
			snippet = book.findGlossaryTerm(key).getTitle();
		}
		
		return snippet;
	}
	
	
	@Override
	public boolean hasResults()
	{
		// True only when a book is loaded and has at least one glossary term.
		return book != null && book.getGlossaryTerms() != null && book.getGlossaryTerms().size() > 0;
	}
	

	@Override
	public void onRemove() 
	{
		// The database is released before the base class teardown runs.
		BookDatabase.release();
		super.onRemove();
	}
	


	@Override
	public void performSearch( String type, String searchTerm )
	{

		if( !canStartSearch() )
			return;
		
		// Whether partial matches are allowed comes from a resource flag read on each search.
		final Boolean runPartialSearch = activity.getResources().getBoolean( R.bool.allowPartialSearch );	
		searchManager.search( type, searchTerm, runPartialSearch );

		// The manager has already received the original type. The renamed value (booktext to book,
		// quiz to quizzes) only goes into the term sent to the bridge, for example
		// {"term":"cell","type":"book"}.
		if( type.equals("booktext") )
			type = "book";
		else if( type.equals("quiz") )
			type = "quizzes";
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put( "term", searchTerm );
			jsonObj.put( "type", type );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		ReaderJsBridge.getInstance().updateSearchTerm( jsonObj.toString() );
	}


	@Override
	public void onAttach( String name, Object data )
	{
		super.onAttach( name, data );
		// The attach data is taken to be the activity.
		setActivity( data );
	}

	
	public void closeSearchBox()
	{
		ReaderJsBridge.getInstance().notifyJSObservers( "closeSearchBox", "" );
	}


	@Override
	public boolean isComplete() 
	{

		// Stays true when the book has no subscriptions or when reading them throws.
		boolean hasEnrichmentSubscription = true;
		
		try
		{
			// The last subscription in the list decides the result
			for( Subscription sub : book.getSubscriptions() ) 
			{
				hasEnrichmentSubscription = sub.isEnrichmentEnabled();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return hasEnrichmentSubscription;
	}
	
	
	
	public void openSearchDbWithSuffix()
	{
		final String[] keys = getDbPaths();
		// Same folder as openSearchDb, but the file name ends with the suffix from AppConstants
		// instead of .db.
		final String filename = StorageLocations.getInstance().getFilePath( bookId ) + "/" + bookId + AppConstants.fxlDbSuffix;
		BookDatabase.init( activity, filename, keys[0], keys[1] );
	}

	

	
	@Override
	public boolean canShowEnrichments()
	{
		final boolean enableEnrichments = activity.getResources().getBoolean( R.bool.isToShowEnrichments );
		// Needs both the resource flag and at least one enrichment in the book.
		return enableEnrichments && book.getEnrichments().size() > 0;
	}


	public void notifyResultsFetched( String results )
	{
		ReaderJsBridge.getInstance().notifyJSObservers( "searchResultsFetched", results );	
	}


	@Override
	public String getSearchContext()
	{
		return searchManager.getResults().getQuery();
	}


	@Override
	public String[] getMessageNames()
	{
		return new String[] 
		{
			"HANDLE_SEARCH_RESULTS",
			"searchTextInDB",
			"searchCleared",
		};
	}


	@Override
	public SearchResults getResultsStore()
	{
		return searchManager.getResults();
	}


	@Override
	public void onRegister()
	{
		try
		{
			facade = getFacade();
			bookshelfPresenter = (BookshelfPresenter) facade.getModelStrict( "LIBRARY_PROXY" );
			book = bookshelfPresenter.getCurrentBook();
			
			searchTerm = book.getBookId();
			bookId = book.getIsbn();
			

			// Opening the database here when its status is 1 also sets searchStarted, so
			// canStartSearch will not open it again.
			if( book.getSearchDbStatus() == 1 )
			{
				searchStarted = true;
				if( Settings2.isRestricted && Settings2.isBusy )
				{
					openSearchDbWithSuffix();
				}
				else
				{
					openSearchDb();
				}
			}


			// The manager is shared through the facade: the first mediator creates and registers
			// it, and later ones reuse it.
			if( !facade.hasModel( "SEARCH_PROXY" ) )
			{
				searchManager = new SearchManager( "SEARCH_PROXY" );
				facade.putModel( searchManager );
			}
			else
			{
				searchManager = (SearchManager) facade.getModelStrict( "SEARCH_PROXY" );
			}


			// The excerpt widths around each hit come from integer resources, and resources is
			// only set by setActivity. Any exception in this block is logged and leaves the
			// remaining setup undone.
			int precedingCharCount = resources.getInteger( R.integer.precedingExcerptsCharCount );
			int followingCharCount = resources.getInteger( R.integer.followingExcerptsCharCount );
			searchManager.setWordWindow( precedingCharCount, followingCharCount );
		}
		catch( Exception e )
		{
			Log.e("JSLogs", "Something went wrong in Search", e);
		}
		
		
		// Base registration runs even when the setup above failed.
		super.onRegister();
	}


	@Override
	public void clearSearch()
	{
		// Stored results are cleared before the JavaScript side is told to clear its view.
		searchManager.clearResults();
		ReaderJsBridge.getInstance().notifyJSObservers( "clearSearch", "" );		
	}


	@Override
	public ArrayList<BookOutline> getResultsList()
	{
		// The current book is fetched again on every call rather than using the cached field.
		return bookshelfPresenter.getCurrentBook().getTocItems();
	}


	@Override
	public void setFacadeName(String facadeName) {
		this.facadeName = facadeName;
	}







	@Override
	public void handleMessage( BridgeMessage message )
	{
		// HANDLE_SEARCH_RESULTS expects a String type as its body. searchTextInDB expects a
		// JSONObject with type and key; if either is missing, the error is printed and no search
		// runs.
		final String name = message.getName();
		
		if( name.equals( "HANDLE_SEARCH_RESULTS" ) )
		{
			handleResults( (String) message.getBody() );
		}
		else if( name.equals( "searchTextInDB" ) )
		{
			JSONObject jsonObj =  (JSONObject) message.getBody();
			
			try {
				performSearch( jsonObj.getString("type"), jsonObj.getString( "key" ) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if( name.equals( "searchCleared" ) )
		{
			clearSearch();
		}
	}



}
