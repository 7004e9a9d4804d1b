/*
 * Shows the user's books in a tabbed bookshelf, with a navigation drawer, an options menu with
 * search, and a WebView that runs a local web page bridged to the presenter. onCreate sends
 * INITIALIZE_BOOKSHELF with this activity through the service locator. The presenter is assigned
 * only in onItem, and onCreate reads it right after that call. Later it builds either tabs or a
 * single fragment. Loaded data is a JSONObject whose tab-name keys hold book lists and whose
 * "membership" key lists the entitlements that decide which tabs exist. selectedTab and that data
 * decide which fragment gets which books and whether the empty-state views show. Observer events,
 * drawer clicks and menu clicks are mostly forwarded to the presenter.
 */
package com.tordenex.bookshelf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.webview.WebviewActivity;

import app.storage.ItemCallback;
import app.core.Mediator;
import app.core.ServiceLocator;
import data.DataManager;
import app.book.Book;
import app.book.UserEntitlement;
import app.book.reader.AppUtils;
import app.book.reader.DebugLog;
import app.book.reader.MediaDownloader;
import app.book.data.UserInfo;
import app.book.data.UserProxy;
import app.bookshelf.DrawerMenuAdapter;
import app.bookshelf.TabPagerAdapter;
import app.bookshelf2.BookshelfViewHandler;
import app.bookshelf3.AddProductView;
import app.bookshelf3.BookshelfMediator;
import app.navigation.BookshelfFragment;
import app.navigation.DrawerController;
import app.ui.dialog.AccessCodeDialog;
import app.media.MediaProxy;
import app.util2.AppConstants;
import app.util2.AppState;
import events.DataEvent;
import jsbridge.WebViewJsBridge;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.cambridge.he.spiral.R;

/**
 * The <code>BookshelfActivity</code> class is responsible for listing all the books that are downloaded and will be
 * downloaded by the current user.
 */
public class BookshelfActivity extends BaseActivity implements ItemCallback,
Observer, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	 /**
	  * Tab keys, first read from R.array.tabs, then extended with "organization" or rebuilt from
	  * the membership list. A key's index here is the tab position passed to showTab and addTab.
	  * It stays null when tabs are turned off.
	  */
	 private List<String> tabNames;
	private BookshelfFragment bookshelfFragment = null;
	private TabPagerAdapter tabHelper = null;
	/**
	 * Key used both for membershipData and for getMembership. Set by tab changes, and fixed to
	 * "organization" when tabs are off.
	 */
	private String selectedTab = "portal";
	/**
	 * Stays null until onMembershipLoaded or onBookshelfLoaded runs. getTabItems and
	 * refreshBookList return early while it is null.
	 */
	private JSONObject membershipData = null;
	private String isbn = "";
	private String bookId = "";
	private  NonSwipeableViewPager pager;
	/**
	 * Holds either AppConstants.listViewMode or gridViewMode. onCreate sets it from
	 * defaultBookshelfView and toggleViewMode flips it.
	 */
	public String viewMode = "";
	private ImageView noResultImage;
	private TextView noResultText;
	/**
	 * onCreate sets this to true, so the first resetLoadingTask after creation only clears it and
	 * does not refresh the list.
	 */
	private Boolean isLoading = false;
	/**
	 * Number of books in the selected tab. It is passed to the help overlay as "books_count".
	 */
	private int resultCount;
	private WebView webView;
	private Resources appResources;
	/**
	 * True only when both the showBookshelfTabs resource and the presenter's isEnabled allow tabs.
	 */
	private Boolean showTabs = true;
	private SearchView searchView = null;
	private MenuItem searchMenuItem;
	private DrawerController bookshelfHelper;
	private Class<?> fragmentClass;
	private ServiceLocator viewMediator;
	private AddProductView bookshelfPresenter;
	/**
	 * While true, onResume shows a redirecting message instead of hiding the loading state.
	 * hideLoadingState clears it.
	 */
	private boolean loadedFromDataScheme;
	private UserInfo user;
	private boolean isOffline;
	/**
	 * Read from resources only in onCreateOptionsMenu, so it stays false until the menu is built.
	 * showEmptyState shows the redeem layout only when it is true.
	 */
	boolean showRedeemAccessCode = false;
	/**
	 * onPrepareOptionsMenu uses this to show or hide the search item. showEmptyState sets it to
	 * true and clears it only in the organization branch that has no data.
	 */
	public boolean searchEnabled = false;
	/**
	 * Set by a successful sort result (request 6) and read and reset by the next onResume. The
	 * stored sort is reapplied there instead of calling release.
	 */
	private boolean sortApplied  = false;
	private LinearLayout redeemLayout;
	private TextView redeemText;
	private Button redeemButton;
	/**
	 * The last search text. An empty submit in onQueryTextSubmit falls back to it.
	 */
	private String searchQuery = "";
	private TabHost tabHost;
	JSONObject readerData = null;
	private AppUtils appUtils;

	/**
	 * Posted 1000 ms after each onResume. On the first resume after onCreate, isLoading is still
	 * true, so this only clears it. Later resumes find it false and ask the presenter to refresh
	 * the list.
	 */
	Runnable resetLoadingTask = new Runnable() {
		@Override
		public void run() {
			if(!isLoading && bookshelfPresenter!=null)
			bookshelfPresenter.refreshList();
			isLoading = false;
		}
	};
	
	/**
	 * Keeps links under the MediaProxy base URL inside the WebView and sends all other links to an
	 * ACTION_VIEW intent. It also serves android_asset paths straight from the app's assets.
	 */
	private class BookshelfWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MediaProxy mpInstance = MediaProxy.getInstance();
			String baseUrl = mpInstance != null ? mpInstance.getBaseUrl() : null;

			// With base URL B, "B/web/x.html" loads in place. "C/page", or anything when no base
			// URL is set, goes to the intent path. The trailing slash stops a host that only
			// shares B as a prefix from matching.
			if (url != null && baseUrl != null && url.startsWith(baseUrl + "/")) {
				view.loadUrl(url);
				return true;
			}

			// If no activity can handle the intent, the exception is caught and printed. The
			// method still returns true, so the WebView never does its own navigation.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			MediaProxy mpInstance = MediaProxy.getInstance();
			
			// Returning null lets the WebView load the request normally until MediaProxy has been
			// initialised in setupWebView.
			if (mpInstance == null)
				return null;
				
			// Without the query and fragment, the extension tests see "a.html" rather than
			// "a.html?v=1#top".
			String path = stripQueryAndFragment(url);
			
			// The match can be anywhere in the path, not only directly after the base URL.
			if (path.indexOf("android_asset/") != -1) {
            	InputStream is = openAssetStream (path);
            	// Any extension other than xhtml, html, htm or svg leaves the MIME type null.
            	// Because "xhtml" also ends in "html", it is tested first.
            	String mime = null;
            	if (path.endsWith("xhtml")) {
            		mime = "application/xhtml+xml";
            	} else if (path.endsWith("html") || path.endsWith("htm")) {
            		mime = "text/html";
            	} else if (path.endsWith("svg")) {
            		mime = "image/svg+xml";
            	}
            	
            	return new WebResourceResponse(mime, "utf-8", is);
            }
            // The stripped path is passed on, not the original URL.
            return super.shouldInterceptRequest(view, path);
        }
	}
	
	/**
	 * Keeps the text before the first "?" and then before the first "#". For example,
	 * "B/web/a.html?v=2#p3" becomes "B/web/a.html". A URL without either mark is returned
	 * unchanged.
	 */
	private String stripQueryAndFragment(String url) {
		if (url.indexOf("?") != -1) {
			StringTokenizer st = new StringTokenizer(url, "?");
			url = st.nextToken();
		} 	
		if (url.indexOf("#") != -1) {
			StringTokenizer st = new StringTokenizer (url, "#");
			url = st.nextToken();
		}	
		return url;
	
	}
	
	
	/**
	 * Removes every occurrence of the base URL plus "/android_asset/" to get an asset-relative
	 * path, such as "web/xapi_spa.html". If the asset cannot be opened, the error is printed and
	 * null is returned.
	 */
	private InputStream openAssetStream(String href) {
		InputStream is = null;
		String assetLocation = href.replace(MediaProxy.getInstance().getBaseUrl() + "/android_asset/","");
		AssetManager assets = getAssets();
			
		try {
			is = assets.open(assetLocation);
		} 
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		
		catch(IOException e) {
			e.printStackTrace();
		}
		

		return is;
	}


	/**
	 * For each tab whose getTabItems is not null, search mode sets a numeric badge and normal mode
	 * resets the plain title label. Tabs without visible items are skipped. In search mode the
	 * library count is reduced by one, so a library list of 5 shows a badge of 4.
	 */
	private void updateTabBadges(Boolean isSearch) {
		for (int i = 0; i < tabNames.size(); i++)
		{
			String tabName = tabNames.get(i);
			
			ArrayList<Book> books = getTabItems(tabName);
		
			if (books != null) {
				int size = books.size();
				String title = getTabTitle (tabName);
				
				if (isSearch) {
					if (tabName.equals("library"))
						size--;
					bookshelfHelper.setTabBadge(i, size, isSearch);
				} else {
					bookshelfHelper.setTabLabel(i, isSearch, title);
				}
			}
		}
	}

	
	/**
	 * Runs on the UI thread, because callers may be loading data elsewhere. It gives the selected
	 * tab's fragment this activity, its books and, in tab mode, its entitlement. It then calls
	 * showEmptyState, which hides the message again when that tab has items, except on the
	 * organization tab.
	 */
	private void refreshBookList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (membershipData == null)
					return;

				BookshelfFragment f1 = getTabFragment(selectedTab);
				ArrayList<Book> books = getTabItems(selectedTab);

				if (books != null) {
					resultCount = books.size();

					if (f1 != null) {
						f1.setActivity(BookshelfActivity.this);
						f1.attachActivity(BookshelfActivity.this);
						f1.setBooks(books);

						if (showTabs) {
							UserEntitlement membership = getMembership(selectedTab);
							f1.setEntitlement(membership);
						}
					}
				}

                    String msg = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE);
                    showEmptyState(msg, "");
			}
		});
	}
	
	
	
	/**
	 * Turns a tab key into its localised title. An unknown key gives an empty title.
	 */
	private String getTabTitle(String tabName) {
		String title = "";
		
		if (tabName.equals("portal"))
			title = getString(R.string.BOOKSHELF_TAB_BOUGHT);
		else if (tabName.equals("library"))
			title = getString(R.string.BOOKSHELF_TAB_BORROWED);
		else if (tabName.equals("organization"))
			title = getString(R.string.BOOKSHELF_TAB_ASSIGNED);
		else if (tabName.equals("eReader 1.0"))
			title = getString(R.string.BOOKSHELF_TAB_OP1);
		
		return title;
	}
	
	
	/**
	 * The handler is cached under the same name as the event that is sent next, so
	 * INITIALIZE_BOOKSHELF reaches it with this activity. The user is read last, from the
	 * USER_PROXY model.
	 */
	private void initViewMediator() {
		viewMediator = ServiceLocator.getInstance ();
		viewMediator.putCache("INITIALIZE_BOOKSHELF", new BookshelfViewHandler());
		viewMediator.sendEvent("INITIALIZE_BOOKSHELF", this);
		UserProxy proxy = (UserProxy) viewMediator.getModelStrict("USER_PROXY");
		user = proxy.getUserData();
	}
	
	
	/**
	 * Needs bookshelfPresenter to be set, because the JavaScript bridge is given it as its
	 * mediator before the page loads. The page's script reaches the bridge as "webViewInterface".
	 */
	private void setupWebView() {
		// init the javascript API
		webView = (WebView) findViewById(R.id.webview);
		webView.resumeTimers();
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setWebViewClient(new BookshelfWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true); // DOM storage API for localstorage
        // The bridge gets the presenter first and is then passed to showProduct and exposed to the
        // page. Calls from the page can therefore reach the presenter once the page loads.
        WebViewJsBridge jsBridge = new WebViewJsBridge(webView);
        jsBridge.setMediator(bookshelfPresenter);
        bookshelfPresenter.showProduct(jsBridge);
        webView.addJavascriptInterface(jsBridge, "webViewInterface");
		// MediaProxy must be initialised before the load URL is built from its base URL. Before
		// this point, the client's interception passes every request through.
		MediaProxy.init(this);
		webView.loadUrl(MediaProxy.getInstance().getBaseUrl() + "/android_asset/web/xapi_spa.html" );
		// Remote debugging of the page's contents is turned on only when the app's FLAG_DEBUGGABLE
		// bit is set in its flags.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
	
	
	/**
	 * Opens the About Us address inside the app's WebviewActivity, passing its URL, a localised
	 * title and isEnrichmentSecured set to false.
	 */
	private void openAboutUs() {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("url", getString(R.string.ABOUT_US_URL));
		intent.putExtra("isEnrichmentSecured", false);
		intent.putExtra("title", getString(R.string.COMMON_ABOUT_US));
		startActivity(intent);
	}
	
	/**
	 * Opens About Us in an external browser. Any failure to start, such as no browser being
	 * available, is ignored.
	 */
	private void openAboutUsInBrowser() {

		try {
			Intent myWebLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/highereducation/services/about"));
			 startActivity(myWebLink);
		}catch (Exception e){}
	}

	private void openSupport() {
		Intent intentSendMail = new Intent(Intent.ACTION_VIEW)
		.setData(Uri.parse(AppConstants.supportUrl));
		startActivity(intentSendMail);
	}

	/**
	 * Adds the current user to crash reports. The user id comes from AppState's message, and the
	 * email and name are stored as custom keys. Nothing happens when no user was loaded.
	 */
	private void reportCrashlyticsUser () {
		if (user == null) {
			return;
		}

		FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();

		crash.setUserId(AppState.getInstance().getMessage());
		crash.setCustomKey("USER_EMAIL", user.getEmail());
		crash.setCustomKey("USER_NAME", user.getName());
	}

	private void openAddProduct() {
		Intent intent = new Intent(this, AddProductActivity.class);
		startActivity(intent);
	}

	/**
	 * The cast requires the presenter to be a BookshelfMediator at runtime. Creating the dialog is
	 * the only step taken here.
	 */
	private void showRegisterAccessDialog() {
		new AccessCodeDialog(BookshelfActivity.this,R.layout.dialog_register_access,((BookshelfMediator)bookshelfPresenter));
	}
	
	/**
	 * fragmentClass is what addTab gives to the pager adapter, so it is set before any tab is
	 * shown. Each tab gets its list index as its position and a badge of 0, and all tabs share one
	 * Bundle.
	 */
	private void setupTabs() {
        Bundle arguments = new Bundle();

        int size = tabNames.size();
        fragmentClass =BookshelfFragment.class;
        for (int i = 0; i < size; i++) {
            String name = tabNames.get(i);
            String title = getTabTitle(name);
            int badge = 0;
            bookshelfHelper.showTab(title, i, arguments, badge, false);
        }
    }
	
	
	/**
	 * Called from onDestroy after super.onDestroy. Any later code that reads these fields finds
	 * null.
	 */
	private void releaseResources() {	
		bookshelfFragment = null;

		if (bookshelfPresenter != null) {
			viewMediator.getEvent("BookshelfViewMediator");
		}
		
		viewMediator = null;
		bookshelfPresenter = null;
		appUtils = null;
		appResources = null;
        tabHelper = null;
        tabHost = null;
        pager = null;
        tabNames = null;
        selectedTab = null;
        membershipData = null;
        isbn = null;
        viewMode = null;
        user = null;
        bookshelfHelper = null;
        fragmentClass = null;
	}
	
	/**
	 * Used only when tabs are off. FragmentTransaction.commit is asynchronous, so the lookup
	 * straight after it may still return null. getTabFragment therefore looks fragments up again
	 * on every call instead of using this field.
	 */
	private void setupFragment() {
		FragmentManager fm = getSupportFragmentManager();
	        bookshelfFragment = (BookshelfFragment) fm.findFragmentById(R.id.content_frame);
	        if (bookshelfFragment == null) {
	            FragmentTransaction ft = fm.beginTransaction();
	            ft.replace(R.id.content_frame, BookshelfFragment.newInstance());
	            ft.commit();
	            bookshelfFragment = (BookshelfFragment) fm.findFragmentById(R.id.content_frame);
	        }
	}
	
	
	/**
	 * appResources must already be set, because the tab names are read from it. The pager adapter
	 * is created before any tab is added, because addTab goes through tabHelper.
	 */
	private void setupTabHost() {
        pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(true);
        tabHost.getTabWidget().setFocusableInTouchMode(false);
        
        tabHelper = new TabPagerAdapter(this, tabHost, pager) {
        
            // A tab change records the new key, moves the drawer's selection to the same position
            // and then refreshes the book list for that tab.
            @Override
            public void onTabChanged(String tabName) {
                super.onTabChanged(tabName);
                selectedTab = tabName;
                
                int position = tabHost.getCurrentTab();
                bookshelfHelper.selectTab(position);
                refreshBookList();
            }
            
        };

        tabNames = new ArrayList<String>(Arrays.asList( appResources.getStringArray(R.array.tabs)));
        setupTabs();
    }

	/**
	 * Shows a 5000 ms snackbar of up to 8 centred lines. Its action dismisses the snackbar and
	 * passes the book id from the reader's "closeZip" result to the presenter's setPrice.
	 */
	private void showRedownloadSnackbar(final String id) {
		final Snackbar snackbar = Snackbar.make(findViewById(R.id.activityBookshelfLayout), getString(R.string.REDOWNLOAD_TEXT), 5000);
		TextView snakTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		snakTextView.setMaxLines(8);
		snakTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		snackbar.setAction(getString(R.string.redownload), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snackbar.dismiss();
				bookshelfPresenter.setPrice(id);
			}
		}).setActionTextColor(getResources().getColor(android.R.color.holo_red_light));

		snackbar.show();
	}

    /**
     * The WebView is built only when the presenter reports a connection. onPause destroys an
     * existing WebView when the connection is gone.
     */
    private void maybeSetupWebView() {
		if (bookshelfPresenter.isConnected()) {
			setupWebView();
		}
	}

	/**
	 * Runs only when a plan id exists and the sarasSubjectFilter resource is on. It sends the
	 * presenter a JSON object built from the three "subjectFilter" preferences.
	 */
	private void loadSubjectFilter() {
    	if (AppUtils.hasPlanId (this) && this.getResources().getBoolean(R.bool.sarasSubjectFilter)) {
    		JSONObject subjectFilter = new JSONObject();
    		SharedPreferences sp = getSharedPreferences("subjectFilter", MODE_PRIVATE);
    		String planId = sp.getString("planId", "");
    		String subjectName = sp.getString("subjectName", "");
    		String listOfBooks = sp.getString("listOfBooks", "");
    		JSONArray jsonArray = null;

    		// An empty or invalid stored list makes parsing fail and leaves jsonArray null. In
    		// org.json, putting a null value removes the key, so the filter then has no
    		// listOfBooks entry.
    		try {
    			jsonArray = new JSONArray(listOfBooks);
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}

	    	try {
				subjectFilter.put("planId", planId);
				subjectFilter.put("subjectName", subjectName);
				subjectFilter.put("listOfBooks", jsonArray);
			}
	    	catch(Exception e) {
				e.printStackTrace();
			}

	    	bookshelfPresenter.applyJson(subjectFilter);
		}
	}

	/**
	 * Uses the search-specific text when the presenter holds a search key. The key is passed on so
	 * that showEmptyState can put it in place of the "[]" mark.
	 */
	private void showNoBooksMessage() {
		String msg = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE);
		String searchKey = bookshelfPresenter.getCurrentKey();

		if(!searchKey.equals("")) {
			msg = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE_ON_SEARCH);
		}
		showEmptyState(msg, searchKey);
	}

	/**
	 * Adds an "organization" tab when the membership list has one that is not yet a tab and is not
	 * "expired". For example, tabs [portal, library] plus an active organization entry become 3
	 * tabs, which matches 3 memberships, so no rebuild happens. If the counts still differ, the
	 * tabs are rebuilt from the membership list.
	 */
	private void addOrganizationTabs(ArrayList<UserEntitlement> membership) {
		if (membership == null) {
			return;
		}

		for (int i = 0; i < membership.size(); i++) {
			UserEntitlement m = membership.get(i);
			String tabName = m.getType();
			
			if (tabNames.indexOf(tabName) == -1) {
                String title = getTabTitle (tabName);
				String status = m.getStatus();
				
				if (tabName.equals("organization") && !status.equals("expired")) {
 					tabNames.add(tabName);
					Bundle arguments = new Bundle();
					int badge = 0;
					// The position passed is the entry's index in the membership list, and addTab
					// reads tabNames at that index.
					bookshelfHelper.showTab(title, i, arguments, badge, false);
				} 				
			}
		}

		if (tabNames.size() != membership.size()) {
			rebuildTabs();			
		}
	}


	public void onRefreshRequested() {
		bookshelfPresenter.dismissDialog();
	}


	/**
	 * Expects a fragment for the selected tab. In tab mode the entitlement is set again after the
	 * reload.
	 */
	public void refreshCurrentTab() {
		BookshelfFragment fragment = getTabFragment(selectedTab);	
		fragment.reload();

		if (showTabs) {
			UserEntitlement membership = getMembership(selectedTab);
			fragment.setEntitlement(membership);
		}		
	}

	public void dismissOverlay() {
		bookshelfHelper.collapseSearch();
	}
	
	/**
	 * Does nothing until both the drawer controller and the user exist. The profile is set with
	 * the email only when the default bookshelf features resource is off.
	 */
	public void loadBookshelfFeatures() {
		if(bookshelfHelper != null  && user != null) {
			if(!getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
				bookshelfHelper.setProfile(user.getName(), user.getEmail());
			}
			else {
				bookshelfHelper.setProfileName(user.getName());
			}
		}
	}
	/**
	 * Each keystroke resets the drawer. Returning true marks the change as handled.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		bookshelfHelper.onDrawerReset();
		return true;
	}
	/**
	 * Returns null when there is no data, no entitlement for the tab, or when the entitlement's
	 * flag is not true. Otherwise it returns the list stored under the tab key, or an empty list
	 * when that key is missing or holds JSON null.
	 */
	public ArrayList<Book> getTabItems(String tabName) {
		if (membershipData == null)
			return null;

         UserEntitlement membership = getMembership(tabName);
		
		if (membership == null) {
			return null;
		}
		
		if (membership.getFlag() != true) {
			return null;
		}

		ArrayList<Book> items = new ArrayList<Book>();

		try {
			if (!membershipData.isNull(tabName)) 
				items = (ArrayList<Book>) membershipData.get(tabName);
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return items;
	}

	public int getBookCount() {
		return bookshelfPresenter.getRowCount();
	}
	
	public String getViewMode() {
		return viewMode;
	}
	
	public String getUserEmail() {
		if (user != null) {
			return user.getEmail();
		}
		return null;
	}

	public UserEntitlement getMembership(String tabName) {
		return	bookshelfPresenter.findEntry(tabName);
	}

	public DrawerMenuAdapter getTabAdapter() {
		return bookshelfHelper.adapter;
	}

	public String getSearchText() {
		return bookshelfPresenter.getCurrentKey();
	}

	public String getPendingSearch() {
		return searchQuery;
	}

	public String getSelectedTabName() {
		return selectedTab;
	}
	
	public TabHost getTabHostView() {
		return tabHost;
	}
	
	public List<String> getTabs() {
		return tabNames;
	}
	
	/**
	 * A list view becomes a grid, and any other value, grid included, becomes a list. If the
	 * selected tab has no fragment, the method returns and viewMode stays unchanged. The items
	 * passed may be null when the tab has none.
	 */
	public void toggleViewMode() {
		ArrayList<Book> items = getTabItems(selectedTab);
		BookshelfFragment fragment = getTabFragment(selectedTab);

		if (fragment == null) {
			return;
		}

		if (viewMode.equals(AppConstants.listViewMode)) {
			fragment.setViewMode(AppConstants.gridViewMode, items);
			viewMode = AppConstants.gridViewMode;
		} else {
			fragment.setViewMode(AppConstants.listViewMode, items);	
			viewMode = AppConstants.listViewMode;
		}
	}

    public Boolean isLoadedFromDataScheme() {
        return loadedFromDataScheme;
    }

    /**
     * Binds the no-result views on every call. The redeem views and their click handlers are bound
     * only once, the first time redeemButton is still null. A layout without txtNoResultFound
     * makes the method return early.
     */
    public void showEmptyState(String message, final String sear) {
		noResultText = (TextView) findViewById(R.id.txtNoResultFound);
		noResultImage = (ImageView) findViewById(R.id.imgNoResultFound);

		if (noResultText == null)
			return;

		if(redeemButton == null) {
			redeemText = (TextView) findViewById(R.id.txtRedeemNoBooksAvaible);
			redeemLayout = (LinearLayout) findViewById(R.id.layoutRedeemNoBooks);
			// The layout gets a click handler only when Add_Products is on. The button always gets
			// one and chooses between the add-product screen and the access-code dialog.
			if(appResources.getBoolean(R.bool.Add_Products)) {
				redeemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(appResources.getBoolean(R.bool.Add_Products)) {
							openAddProduct();
						}
					}
				});
			}
			redeemButton = (Button) findViewById(R.id.btnRedeem);
			redeemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(appResources.getBoolean(R.bool.Add_Products)) {
						openAddProduct();
					} else {
						showRegisterAccessDialog();
					}
				}
			});
		}

		BookshelfFragment fragment = getTabFragment(selectedTab);
		searchEnabled = true;

		// On the organization tab, the presenter's isEmpty2 decides the branch. When true, the
		// book grid shows (or, in the new theme, only the footer does), the message views hide and
		// search stays available. Otherwise the message replaces the grid.
		if (selectedTab.equals("organization"))
		{

            if (selectedTab.equals("organization") && bookshelfPresenter.isEmpty2()) {
            	if (fragment != null) {
					if(!getResources().getBoolean(R.bool.isToShowBookshelfNewTheme)){
						fragment.setGridVisibility(View.VISIBLE);
					}
					else {
						fragment.setGridVisibility(View.GONE);
						fragment.setFooterVisibility(View.VISIBLE);
					}
				}

				noResultImage.setVisibility(View.GONE);
            	
				redeemLayout.setVisibility(View.GONE);
				
				noResultText.setVisibility(View.GONE);

				if (this.searchMenuItem != null) {
					this.searchMenuItem.setVisible(true);
				}
			} else {
                searchEnabled = false;
				if (fragment != null) {
					fragment.setGridVisibility(View.GONE);
					fragment.setFooterVisibility(View.GONE);
				}

				noResultImage.setVisibility(View.VISIBLE);

				noResultText.setVisibility(View.VISIBLE);
				
				// A "[]" mark in the message is replaced by the search text. For example, "No
				// books match []" with "math" becomes "No books match math". Messages without the
				// mark show the redeem layout when allowed and hide search.
				if(message.contains("[]")){
					message = message.replace("[]", sear);
				}
				else {
					if(showRedeemAccessCode) {
						redeemLayout.setVisibility(View.VISIBLE);
					}
					if (this.searchMenuItem != null) {
						this.searchMenuItem.setVisible(false);
					}
				}
				noResultText.setText(Html.fromHtml(message));
			}
		} else if (getTabItems(selectedTab) != null && !getTabItems(selectedTab).isEmpty()) {
			noResultText.setVisibility(View.GONE);
			noResultImage.setVisibility(View.GONE);
		} else {
			noResultText.setText(Html.fromHtml(message));
			noResultText.setVisibility(View.VISIBLE);
			noResultImage.setVisibility(View.VISIBLE);
			redeemLayout.setVisibility(View.GONE);
		}
	}

	public void navigate(String key, String value) {
		bookshelfPresenter.showMessage(key, value);
	}

	/**
	 * The callback hands over the presenter. The cast requires it to be an AddProductView.
	 */
	@Override
	public void onItem(Mediator p_mediator) {
		bookshelfPresenter = (AddProductView) p_mediator;
	}

	public void syncBooks() {
		bookshelfPresenter.resetForm();
	}
	
	/**
	 * Stores the data and adds an organization tab when tabs are shown, then refreshes the
	 * selected tab. If the "membership" key is missing or null, the tab step is skipped but the
	 * refresh still runs.
	 */
	public void onMembershipLoaded (JSONObject obj_) {
		this.membershipData = obj_;
		ArrayList<UserEntitlement> membership = null;
		
		try {
			if (!membershipData.isNull("membership")) {
				membership = (ArrayList<UserEntitlement>) membershipData.get("membership");
				
				if (showTabs) {
					addOrganizationTabs(membership);
				}
			}

		    refreshBookList();
		} catch(JSONException e) {
			e.printStackTrace();
		}
		/* Check if the help overlay needs to be shown */
		if(getResources().getBoolean(R.bool.useNativeHelpOverlay) && getResources().getBoolean(R.bool.isToShowOnBoardingOption)) {
			boolean hasBookshelfHelpOverlayShown = AppUtils.isBookshelfHelpOverlayShown(this);

			if(!hasBookshelfHelpOverlayShown && bookshelfPresenter.isSaved()) {
				Intent overlayintent;
				ArrayList<Book> books = getTabItems(selectedTab);
				if (books == null) {
					resultCount = 0;
				} else {
					resultCount = books.size();
				}

				overlayintent = new Intent(this, UserInstructionOverlay.class);
				overlayintent.putExtra("books_count", resultCount);
				// The extra's key is the grid mode constant itself. Its value is true only when
				// the current view mode is grid.
				overlayintent.putExtra(AppConstants.gridViewMode, AppConstants.gridViewMode.equals(viewMode));
				overlayintent.putExtra("bookshelf_overlay_key", true);
				this.startActivity(overlayintent);
				AppUtils.setBookshelfHelpOverlayShown(this, true);
			}
		}
    }

	@Override
	public void finish() {
		super.finish();
		viewMediator.getEvent("BookshelfViewMediator");
	}

	/**
	 * Replaces every tab with one per membership entry, in membership order. It needs
	 * membershipData to hold a "membership" list. The current tab is moved to 0 before the tabs
	 * are cleared, and the tabs are shown again through setupTabs.
	 */
	public void rebuildTabs() {
		ArrayList<UserEntitlement> membership = null;

		try {
			membership = (ArrayList<UserEntitlement>) membershipData.get("membership");
		} catch(JSONException e) {
			e.printStackTrace();
		}

		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		tabNames.clear();

		for (int i=0; i < membership.size(); i++)
		{
			UserEntitlement d = membership.get(i);
			String type = d.getType();

				tabNames.add(type);
		}

		setupTabs();
	}
		
	/**
	 * A null view is ignored. Otherwise the keyboard is hidden using that view's window token.
	 */
	public void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public void reloadContent() {
		refreshBookList(); // shows the re-sorted shelf; a server refresh here came back to the sort and looped
	}	

	/**
	 * Stores the flag and the presenter's current key. invalidateOptionsMenu then makes
	 * onPrepareOptionsMenu apply the search item's visibility again.
	 */
	public void setSearchEnabled(boolean value) {
		this.searchEnabled = value;
		this.searchQuery = bookshelfPresenter.getCurrentKey();
        invalidateOptionsMenu();
	}

	public void resetCurrentTab() {
		BookshelfFragment fragment = getTabFragment(selectedTab);

		if (fragment != null) {
			fragment.reset();
		}
	}

	/**
	 * Needs an existing WebView. The field is cleared afterwards, so onPause's null check skips it
	 * later.
	 */
	public void destroyWebView() {
		webView.removeAllViews();
		webView.destroy();
		webView = null;
	}

    public void setSortOrder(String sortBy) {

        bookshelfPresenter.setDescription(sortBy);
	}

    /**
     * Handles results by request code. Code 1 binds the returned JSON. Code 2 handles reader
     * actions. Code 5 passes the "language" extra to setPath when the result is OK. Code 6 applies
     * the "sortData" extra and marks sortApplied when the result is OK. The JSON stays null when
     * there is no "data" extra or it cannot be parsed.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("readre","Bookshelf:: onActivityResultReader::");

		if (data != null){
			Bundle extras = data.getExtras();
			JSONObject json = null;
			try {
				if(extras.containsKey("data")) {
					json = new JSONObject(extras.getString("data"));
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (requestCode == 1) {
				bookshelfPresenter.bindJson(json);
			} else if (requestCode == 2) {
				String action = extras.getString("action");
				String bookId = "";

				if (extras.containsKey("bookId")) {
					bookId = extras.getString("bookId");
				}

				// "launchCrossBookHyperlink" binds the JSON, as code 1 does. "userLoggedOut"
				// notifies the presenter and closes the shelf. "closeZip" offers to download the
				// given book again, with an empty id when none was returned.
				if (action.equals("launchCrossBookHyperlink")) {
					bookshelfPresenter.bindJson(json);
				} else if (action.equals("userLoggedOut")) {
					bookshelfPresenter.notifyChanged();
					finish();
				} else if (action.equals("closeZip")) {
					showRedownloadSnackbar(bookId);
				}
			} else if(requestCode == 5) {
                if (resultCode == RESULT_OK) {
					String sortBy = data.getStringExtra("language");
					bookshelfPresenter.setPath(sortBy);
                }
            }
            else if(requestCode == 6) {
				if (resultCode == RESULT_OK) {
					sortApplied = true;
					String sortBy = data.getStringExtra("sortData");
					bookshelfPresenter.setDescription(sortBy);
				}
			}
		}
	}
	
	/**
	 * The drawer controller gets the new configuration first, and then the saved language is
	 * applied again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.debug("Configuration called","newConfig");
		bookshelfHelper.onConfigurationChanged(newConfig);

		appUtils.applySavedLanguage(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The platform accepts window features only before any content is added, so this request
		// comes first.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		Log.d("deeplinking","-----onCreate called of Bookshelf Activity-----");
		isLoading = true;
		AppUtils.initInstance();
		appUtils = AppUtils.getInstance();
		appResources = getResources();

		// The saved language is applied before super.onCreate runs and before any view lookup
		// below.
		if(appResources.getBoolean(R.bool.useLanguageOptionInBookshelf)) {
			appUtils.applySavedLanguage(this);
		}

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		loadedFromDataScheme = intent.getBooleanExtra("loadedFromDataScheme", false);

		// The isbn and bookId extras are read only for launches that are flagged as coming from a
		// data scheme link.
		if (loadedFromDataScheme) {
			if (intent.hasExtra("isbn")) {
				isbn = intent.getStringExtra("isbn"); 
			}
			if (intent.hasExtra("bookId")) {
				bookId = intent.getStringExtra("bookId");
			}	
		}
		
		MediaDownloader.init(this);
		// This call must come before the next lines, which read both user and bookshelfPresenter.
		// onItem is the only place shown that assigns the presenter.
		initViewMediator();
		bookshelfHelper = new DrawerController(this);
		
		// The drawer is set up from the presenter's saved state. The platform bundle is applied
		// separately through restoreState.
		Bundle savedInstance_ = bookshelfPresenter.getSavedState();
		
		if(!getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
			bookshelfHelper.setupUi(user.getName(), savedInstance_);
		}
		else {
			bookshelfHelper.setupUiWithProfile(user.getName(), user.getEmail(), savedInstance_);
		}

		// restore the drawer state
		if(null != savedInstanceState) {
			bookshelfHelper.restoreState(savedInstanceState);					
		}
			
		showTabs = getResources().getBoolean(R.bool.showBookshelfTabs);
		
		if (showTabs)
			showTabs = bookshelfPresenter.isEnabled();
		
		this.viewMode = this.appResources.getString(R.string.defaultBookshelfView);
		
		// Without tabs there is a single fragment, and the selected tab is fixed to
		// "organization", so showEmptyState uses its organization branch.
		if (showTabs) {
			setupTabHost();
		} else {
			setupFragment();
			this.selectedTab = "organization";
		}

		this.noResultText = (TextView) this.findViewById(R.id.txtNoResultFound);
		this.noResultImage = (ImageView) this.findViewById(R.id.imgNoResultFound);
		reportCrashlyticsUser();
		loadSubjectFilter();
		DebugLog.debug("called", "oncreate");
		// The WebView comes last, because its bridge needs the presenter and the tab or fragment
		// setup already done.
		maybeSetupWebView();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bookshelf, menu);
		bookshelfHelper.onSearchUpdate(this.viewMode);
		bookshelfHelper.setupSearch(menu, "");

		// additional menu customizations
		menu.findItem(R.id.register_code);

		// Kept so that showEmptyState can hide or show search directly.
		searchMenuItem = menu.findItem(R.id.action_search);
		showRedeemAccessCode = getResources().getBoolean(R.bool.showRedeemAccessCode);

		if(!showRedeemAccessCode) {
			menu.removeItem(R.id.register_code);
		}

		// When the default features are off, search and the view switch are removed. The new theme
		// also removes the view switch.
		if(!getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
			menu.removeItem(R.id.action_search);
			menu.removeItem(R.id.bookshelf_view);
		}

		if(getResources().getBoolean(R.bool.isToShowBookshelfNewTheme)){
			menu.removeItem(R.id.bookshelf_view);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	protected void onDestroy() {
		Log.d("deeplinking","-----onDestroy called of Bookshelf Activity-----");
		// Fields are released only after super.onDestroy returns.
		super.onDestroy();
		releaseResources();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The drawer adapter turns the clicked position into a key. Logout notifies the presenter
		// and then closes the activity. Most other keys close the drawer before acting, but
		// "Support" and "report" do not.
		String key = getTabAdapter().getItem(position);
		
		if (key.equals("Logout")) {
			bookshelfPresenter.notifyChanged();
			finish();
		} else if (key.equals("aboutUs")) {
			bookshelfHelper.closeDrawer();

			if(getResources().getBoolean(R.bool.isToOpenAboutUsInBrowser)) {
				openAboutUsInBrowser();
			}
			else {
				openAboutUs();
			}

		} else if (key.equals("language")) {
			bookshelfHelper.closeDrawer();
			bookshelfPresenter.finishEditing();
		} else if(key.equals("Help")) {
			bookshelfHelper.closeDrawer();
			bookshelfPresenter.clearList();
		} else if(key.equals("Support")) {
			openSupport();
		} else if (key.equals("report")) {
			bookshelfPresenter.onRetry();
		} else if(key.equals("Help Overlay")) {
			bookshelfHelper.closeDrawer();
			bookshelfPresenter.loadData();
		}
		else if(key.equals("Raise Tickets")) {
			bookshelfHelper.closeDrawer();
			bookshelfPresenter.clearFields();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer controller turns the item into a key, and register_code is matched by its id.
		// Every item is still passed to the controller, and true is always returned.
		String key = bookshelfHelper.getViewName(item);

		if (key.equals("userMenu")) {
			bookshelfHelper.clearSearchFocus();
			bookshelfPresenter.setCount(R.id.userMenu);
		} else if (key.equals("bookshelfView")) {
			toggleViewMode();
			bookshelfHelper.setSearchIcon(item, viewMode);
			bookshelfHelper.closeDrawer();
		} else if (item.getItemId() == R.id.register_code) {
			if(appResources.getBoolean(R.bool.Add_Products)) {
				openAddProduct();
			} else {
				showRegisterAccessDialog();
			}
		}


		bookshelfHelper.onOptionsItemSelected(item);
		return true;
	}

	
	@Override
	protected void onPause() {
		if (DataManager.getInstance() != null)
			DataManager.getInstance().hideProgress();
		
		
		if(webView != null) {
			// The WebView is destroyed only when the presenter reports no connection. A connected
			// WebView is kept while paused.
			if (!bookshelfPresenter.isConnected()) {
				destroyWebView();
			}
		}
	    super.onPause();
	}

	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// onPostCreate runs after state restoration, so the toggle is synced against the restored
		// drawer state.
		bookshelfHelper.syncDrawerToggle();
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		bookshelfHelper.restoreSearch(menu);

		MenuItem mItem = menu.findItem(R.id.action_search);
		// The search item is missing when onCreateOptionsMenu removed it. In that case the
		// visibility and listener steps are skipped.
		if (mItem == null) {
			return super.onPrepareOptionsMenu(menu);
		}

		if (this.searchEnabled) {
			mItem.setVisible(true);
		} else {
			mItem.setVisible(false);
		}
		
		if (mItem != null) {
			searchView = (SearchView) mItem.getActionView();
		}
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(this);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		Log.d("reader", "-----onResume called of Bookshelf: Activity-----");
		super.onResume();

		// A sort result just received (request 6) reapplies the stored sort type. Otherwise the
		// presenter's release runs. The flag is reset either way, so the sort is reapplied only
		// once.
		if(!sortApplied) {
			bookshelfPresenter.release();
		}
		else {
			String sortOption = AppUtils.getInstance().getSortType(this);
			if (sortOption != null && !sortOption.equals("")) {
				bookshelfPresenter.findPosition(sortOption);
			}
		}
		sortApplied = false;
		 
		new Handler().postDelayed(resetLoadingTask, 1000);
		AppUtils.trackEvent((OpenPageApplication) this.getApplication(),
				this.getResources().getString(R.string.GA_BOOKSHELF_SCREEN));

		BookshelfFragment fragment = getTabFragment(selectedTab);

		if (fragment != null) {
			fragment.resume();

			// A deep-link launch keeps a redirecting message on the fragment. A normal launch
			// clears the loading state at once.
			if (loadedFromDataScheme) {
				fragment.showMessage(getResources().getString(R.string.REDIRECTING));
			} else {
				hideLoadingState();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState_) {
		super.onSaveInstanceState(outState_);		
		// The drawer state saved here is read back in onCreate through restoreState.
		bookshelfHelper.saveState(outState_);
	}

	public void openSortDialog(View v) {
		this.bookshelfPresenter.onButtonClick(v);
	}

	/**
	 * Also clears loadedFromDataScheme, so later resumes stop showing the redirecting message.
	 */
	public void hideLoadingState() {
		loadedFromDataScheme  = false;
		BookshelfFragment fragment = getTabFragment(selectedTab);

		if (fragment != null) {
			fragment.hideStatus();
		}
	}

	public void setLoadedFromDataScheme(Boolean value) {
		loadedFromDataScheme = value;
	}

	public void setSearchQuery(String query) {
		searchQuery = query;
	}

	public void showTabMessage(String msg) {
		BookshelfFragment fragment = getTabFragment(selectedTab);

		if (fragment != null) {
			fragment.showMessage(msg);
		}
	}

	private BookshelfFragment getTabFragment(String tabName) {
		// Without tabs, tabNames is null, so position is 0 and the first fragment in the manager
		// is returned. With tabs, the argument is not used and the pager's current page is
		// returned.
		int position = (tabNames != null ? tabNames.indexOf(tabName) : 0);
		FragmentManager fm = getSupportFragmentManager();
		// The tab pages are the pager's: the one shown is the selected tab's (fragment order is not tab order).
		if (tabHelper != null)
			return (BookshelfFragment) tabHelper.getCurrentFragment();
		
		if (fm.getFragments() == null)
			return null;
		
		return (BookshelfFragment) fm.getFragments().get(position);
	}

	/**
	 * position must be a valid index in tabNames. That name becomes the tab's tag, which is the
	 * key later passed to onTabChanged.
	 */
	public void addTab(String title, int position, Bundle arguments, int unreadCount, boolean enabled) {
		View view = bookshelfHelper.createTabView(title, unreadCount, enabled);
		TabHost.TabSpec spec = tabHost.newTabSpec(tabNames.get(position)).setIndicator(view);
		tabHelper.addTab(spec, fragmentClass, arguments);

		tabHelper.notifyDataSetChanged();
	}
	
	
	@Override
	public void update(Observable view, Object data) {
		// Forwards the event to the presenter, chosen by the event's name. The data is turned into
		// a string, or "" when it is null. Unknown names are not forwarded, and every event, known
		// or not, ends with the empty-state views being refreshed.
		DataEvent event = (DataEvent) data;
		String msgType = event.name;
		String msgData = event.data != null ? event.data.toString() : "";
		if (msgType.equals("loadCoverImage"))
			bookshelfPresenter.showWarning(msgData);
		else if (msgType.equals("showOverview"))
			bookshelfPresenter.setCategory(msgData);
		else if (msgType.equals("addBookForDownload"))
			bookshelfPresenter.setStatus(msgData);
		else if (msgType.equals("deleteContent"))
			bookshelfPresenter.showError(msgData);
		else if (msgType.equals("myGroups"))
			bookshelfPresenter.setLoading(msgData, false);
		else if (msgType.equals("cancelAnnotationDownload"))
			bookshelfPresenter.addItem(msgData);
		else if (msgType.equals("showReader")) {
			// If the JSON cannot be parsed, readerData keeps its earlier value, and that value is
			// what gets bound.
			try {
				readerData = new JSONObject(msgData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bookshelfPresenter.bindJson(readerData);
		}
		else if (msgType.equals("reDownloadBook"))
			bookshelfPresenter.updateFlag(msgData, Boolean.TRUE);
		else if (msgType.equals("returnBook"))
			bookshelfPresenter.setSubtitle(msgData);
		else if (msgType.equals("buyBook"))
			bookshelfPresenter.showToast(msgData);
		else if (msgType.equals("extendBook"))
			bookshelfPresenter.setImage(msgData);
		else if (msgType.equals("launchExtendedMembership"))
			bookshelfPresenter.showMessage("extendMembership", "");
		else if (msgType.equals("borrowBook"))
			bookshelfPresenter.openScanner();
		else if (msgType.equals("removeBook"))
			bookshelfPresenter.setTitle(msgData);
		else if (msgType.equals("performBookshelfSearch"))
			bookshelfPresenter.showInfo(msgData);
		else if (msgType.equals("clearBookshelfSearch"))
			bookshelfPresenter.closeScreen();

		showEmptyState(getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE), "");
	}

	public void showToast(String text) {
		AppUtils.showSnackbar(this, text, -1);
	}

	public void updateBookshelfView() {
		bookshelfHelper.setProfileRole(bookshelfPresenter.getProductId());
	}

	public void handleDeepLink(String pageUrl) {
		bookshelfPresenter.findPosition(pageUrl);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A null query is ignored. Otherwise the trimmed text goes to the presenter. For example,
		// "  " with a stored "math" searches for "math". Returning true marks the submit as
		// handled.
		if(query!=null){
			query=query.trim();

			// an empty submit falls back to the last search text
			if((query.equals("")) && (searchQuery!=null) && (!searchQuery.equals(""))){
				query=searchQuery;
			}
			bookshelfPresenter.showInfo(query);
		}
		return true;
	}

	/**
	 * Stores the offline flag and the data. Organization tabs are added only when online and in
	 * tab mode. The fragment is looked up before the UI work is posted to the UI thread.
	 */
	public void onBookshelfLoaded(JSONObject membershipData, Boolean isOffline) {
		this.isOffline = isOffline;
			this.membershipData = membershipData;

		if (!isOffline) {
			ArrayList<UserEntitlement> membership = null;

			try {
				membership = (ArrayList<UserEntitlement>) membershipData.get("membership");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (showTabs) {
				addOrganizationTabs(membership);
			}
		}

		final	BookshelfFragment f1 = getTabFragment(selectedTab);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (f1 != null) {
					f1.setActivity(BookshelfActivity.this);
					f1.attachActivity(BookshelfActivity.this);
				}

				UserEntitlement membership = getMembership(selectedTab);
				// With no entitlement, force is false and the fragment is given null books.
				boolean force = membership != null ? membership.getFlag() : false;

				if (force && f1 != null) {
					// The library tab replaces its list through setBooks. Other tabs use
					// updateBooks.
					if (!selectedTab.equals("library")) {
						ArrayList<Book> books = getTabItems(selectedTab);
						f1.updateBooks(books);
					} else {
						ArrayList<Book> books = getTabItems(selectedTab);
						f1.setBooks(books);
					}
				} else {
					if (f1 != null)
						f1.setBooks(null);
				}

				if (f1 != null) {
					if (showTabs) {
						f1.setEntitlement(membership);
					}
				}
			}
		});

		// A stored sort type is reapplied after each load. The presenter's showLoading is called
		// next.
		String sortOption = AppUtils.getInstance().getSortType(this);

		if (sortOption != null && !sortOption.equals("")) {
			bookshelfPresenter.findPosition(sortOption);
		}

		bookshelfPresenter.showLoading();

		// Both branches need tabs. A non-empty search key shows count badges, and an empty one
		// restores plain labels.
		if (!getSearchText().equals("") && showTabs) {
			updateTabBadges(true);
		} else if (getSearchText().equals("") && showTabs) {
			updateTabBadges(false);
		}

		showNoBooksMessage();
	}

	/**
	 * Clears the stored query and, in tab mode, restores plain tab labels. It then calls
	 * closeScreen on the presenter and refreshes the empty-state views.
	 */
	public void clearSearch() {
		searchQuery = "";

		if (showTabs) {
			updateTabBadges(false);
		}

		bookshelfPresenter.closeScreen();
		showEmptyState(getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE), "");
	}

	/**
	 * Expects a fragment for the selected tab.
	 */
	public void refreshFragment() {
		BookshelfFragment fragment = getTabFragment(selectedTab);
		fragment.refresh();
	}

}//End of class
