/*
 * Builds and drives the bookshelf screen's navigation drawer, toolbar, tab badges and toolbar
 * search for one host activity. setupUi or setupUiWithProfile must run first. It inflates the
 * layout, binds the drawer views and the menu adapter from the arguments bundle, installs the
 * toolbar and creates the drawer toggle that closeDrawer, onConfigurationChanged,
 * onOptionsItemSelected and syncDrawerToggle depend on. Search state moves between saveState,
 * restoreState and setupSearch through searchQuery, searchPending and searchExpandedPending, so an
 * expanded search and its text can be rebuilt with the menu. Many methods cast the host to
 * BookshelfActivity and call back into it for tabs and for clearing search.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.bookshelf.DrawerMenuAdapter;
import app.util2.AppConstants;

import com.tordenex.bookshelf.BookshelfActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import androidx.core.view.MenuItemCompat;

import org.cambridge.he.spiral.R;

public class DrawerController implements SearchView.OnQueryTextListener {
    /**
     * Query text captured by saveState or restoreState and replayed into the search view by
     * setupSearch.
     */
    private String searchQuery;
    /**
     * When true, setupSearch replays the query even if it is empty. saveState and restoreState set
     * it, and setupSearch clears it once replayed.
     */
    private boolean searchPending;
    private AppCompatActivity activity;
    private RelativeLayout drawerContainer;
    /**
     * Built in setupNavList and stays null until setupUi has run.
     */
    public DrawerMenuAdapter adapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private Bundle arguments;
    private Toolbar toolbar;

    /**
     * Empty defaults mean findViews writes empty text rather than null when no profile was given.
     */
    private String username = "";
    private String userId = "";
    private android.widget.LinearLayout navList;
    /**
     * Shown by setProfile, so setProfileRole must be called before it for the role to appear.
     */
    private String profileRole = "";
    private String role;
    /**
     * Looked up lazily in onConfigurationChanged and cached for later changes.
     */
    private ImageView bottomBarImage;

    /**
     * The activity must be an AppCompatActivity or this cast throws ClassCastException. The tab,
     * search and badge methods further require it to be a BookshelfActivity.
     */
    public DrawerController(Activity activity) {
        this.activity = (AppCompatActivity) activity;
    }

    /**
     * Needs drawerLayout from setupLayout and toolbar from setupToolbar, so it must run after
     * both. The listener overrides only delegate to super.
     */
    private void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(
                activity, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toggle icon with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Must run after setContentView. The profile view gets username and the email view gets
     * userId, both stored before setupUi reaches here.
     */
    private void findViews() {
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        drawerList = (ListView) activity.findViewById(R.id.left_drawer_revamp);
        navList = (LinearLayout)activity.findViewById(R.id.navList);
        drawerContainer=(RelativeLayout)activity.findViewById(R.id.rl_drawer);


        TextView txt_profile = ((TextView) activity.findViewById(R.id.txt_profile));
        txt_profile.setText(username);

        TextView emailId = ((TextView) activity.findViewById(R.id.userEmail));
        emailId.setText(userId);
        Log.d("username==","username===="+username);
    }

    /**
     * The arguments bundle must hold an ArrayList under navigationList. The activity must
     * implement AdapterView.OnItemClickListener, otherwise the listener cast throws
     * ClassCastException.
     */
    private void setupNavList() {
        // Set the adapter for the list view
        ArrayList items = (ArrayList) arguments.getSerializable("navigationList");

        adapter = new DrawerMenuAdapter(activity, items);
        drawerList.setAdapter(adapter);

        // Set the list's click listener
        drawerList.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
    }

    /**
     * Order matters: the content view must exist before any lookup, and drawerList must be found
     * before its adapter is set.
     */
    private void setupLayout() {
        activity.setContentView(R.layout.activity_drawer_layout_customized_bookshelf);
        findViews();
        setupNavList();
    }

    /**
     * Needs the layout from setupLayout so the toolbar lookup finds a view. The title uses the
     * same base colour as the window background.
     */
    private void setupToolbar() {
        activity.getWindow().getDecorView().setBackgroundColor(activity.getResources().getColor(R.color.base_color));
        toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setTitle(activity.getString(R.string.BOOKSHELF_MY_LIBRARY));
        toolbar.setTitleTextColor(activity.getResources().getColor(R.color.base_color));
    }

    /**
     * Compares by identity, so only the exact exceptItem instance keeps its visibility. Passing
     * null changes every item.
     */
    private void setOtherItemsVisible(Menu menu, MenuItem exceptItem, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item != exceptItem) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * The badge shows orderCount. A count at or below zero gets the zero colour and any positive
     * count gets red, so 0 gives the zero colour and 3 gives red. The badge is visible only for
     * library tabs. The view is inflated without a parent.
     */
    public View createTabView(String text,int orderCount,boolean isLibrary) {
        View tabIndicator = LayoutInflater.from(activity).inflate(R.layout.tabs_badges, null);
        TextView title = (TextView) tabIndicator.findViewById(R.id.tabsText);
        title.setText(text);
        TextView orderCountLabel = (TextView) tabIndicator.findViewById(R.id.badgesText);
        orderCountLabel.setText(""+orderCount);
        if (orderCount<=0) {
            orderCountLabel.setBackgroundColor(activity.getResources().getColor(R.color.resultCountZeroTextColor));
        } else {
            orderCountLabel.setBackgroundColor(activity.getResources().getColor(R.color.red));
        }

        if (isLibrary) {
            orderCountLabel.setVisibility(View.VISIBLE);
        }else {
            orderCountLabel.setVisibility(View.GONE);
        }

        return tabIndicator;
    }
    
    /**
     * Stores arguments and username before setupLayout reads them. It then runs layout, toolbar
     * and toggle setup in dependency order and closes the drawer so the screen starts with it
     * shut.
     */
    public void setupUi(String username, Bundle arguments) {
        this.arguments = arguments;
        this.username = username;
        Log.d("in setUi()...","username=="+username);
        setupLayout();
        setupToolbar();
        setupDrawerToggle();
        this.drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Returning false lets the SearchView carry out its default submit behaviour; nothing is
     * handled here.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public void onSearchUpdate(String newText) {
    }

    /**
     * Assigns userId first because findViews, reached through setupUi, writes it into the email
     * view.
     */
    public void setupUiWithProfile(String username, String roleProfile, Bundle arguments) {

        this.userId = roleProfile;
        setupUi(username, arguments);

    }

    /**
     * Delegates tab creation entirely to the host BookshelfActivity.
     */
    public void showTab(String title,int selection,Bundle bundle,int icon,boolean setCount) {
       ((BookshelfActivity)this.activity).addTab(title,selection,bundle,icon,setCount);
    }

    /**
     * The badge text is always updated. The colour is set and the badge shown only for library
     * tabs; for other tabs the badge is just hidden. index must be an existing tab position, or
     * getChildAt returns null and the lookup throws.
     */
    public void setTabBadge(int index,int orderCount,boolean isLibrary) {
        TabHost tabHost=((BookshelfActivity)this.activity).getTabHostView();
        Resources resources = activity.getResources();

        TextView orderCountLabel = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(R.id.badgesText);
        orderCountLabel.setText(""+orderCount);
        if (isLibrary) {
            if (orderCount<=0) {
                orderCountLabel.setBackgroundColor(resources.getColor(R.color.resultCountZeroTextColor));
            } else {
                orderCountLabel.setBackgroundColor(resources.getColor(R.color.red));
            }
            orderCountLabel.setVisibility(View.VISIBLE);
        }else {
            orderCountLabel.setVisibility(View.GONE);
        }

    }

    /**
     * Renames the tab and shows or hides its badge without changing the count or colour.
     */
    public void setTabLabel(int index,boolean isLibrary,String tabName) {
        TabHost tabHost=((BookshelfActivity)this.activity).getTabHostView();
        TextView orderCountLabel = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(R.id.badgesText);
        TextView tabTextLabel = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(R.id.tabsText);
        tabTextLabel.setText(""+tabName);
        if (isLibrary) {
            orderCountLabel.setVisibility(View.VISIBLE);
        }else {
            orderCountLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the strip image on the chosen tab only. The others become INVISIBLE, so they keep
     * their layout space. With 3 tabs and index 1, tabs 0 and 2 hide their strip, and an index
     * outside the range hides all of them.
     */
    public void  selectTab(int index) {
        TabHost tabHost=((BookshelfActivity)this.activity).getTabHostView();

        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            ImageView orderCountLabel = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.imageViewTabStrip);
            if (i==index) {
                orderCountLabel.setVisibility(View.VISIBLE);
            }else {
                orderCountLabel.setVisibility(View.INVISIBLE);
            }
        }

    }

    public int getDefaultTabIndex() {
        return 0;
    }

    /**
     * The id and role views are made visible here. The role text comes from profileRole, not from
     * an argument.
     */
    public void setProfile(String profileName,String profileId) {
        TextView txt_profile = ((TextView) activity.findViewById(R.id.txt_profile));
        txt_profile.setText(profileName);
        TextView txt_profile_id = ((TextView) activity.findViewById(R.id.txt_profile_id));
        txt_profile_id.setVisibility(View.VISIBLE);
        txt_profile_id.setText(profileId);
        TextView txt_profile_role = ((TextView) activity.findViewById(R.id.txt_profile_role));
        txt_profile_role.setVisibility(View.VISIBLE);
        txt_profile_role.setText(profileRole);
    }
    public void setProfileName(String profile) {
        TextView txt_profile = ((TextView) activity.findViewById(R.id.txt_profile));
        txt_profile.setText(profile);
    }
    public void onDrawerReset() {

    }

    /**
     * Requires setupUi to have run, otherwise drawerLayout is null.
     */
    public void closeDrawer() {
        this.drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Does nothing until setupSearch or restoreSearch has found the search item.
     */
    public void collapseSearch() {
        if (searchItem!=null) {
            searchItem.collapseActionView();
        }
    }
    MenuItem searchMenuItem = null;
    Menu optionsMenu = null;

    private SearchView searchView = null;
    private MenuItem searchItem = null;
    /**
     * True while the search action view is expanded or after restoreState. It tells setupSearch to
     * rebuild the expanded state when the menu is created again.
     */
    private boolean searchExpandedPending;
    /**
     * Called with a newly built options menu and returns early if the menu has no search item. It
     * binds searchView and searchItem, which collapseSearch, clearSearchFocus and saveState then
     * use.
     */
    public void setupSearch(final Menu menu,String viewMode) {
        if (menu.findItem(R.id.action_search)== null)
            return;
        //initialize the search view
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Integer.MAX_VALUE lifts the width cap so the expanded field can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        //close button
        final EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        // The close button empties the field and asks the activity to clear its search results.
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
                ((BookshelfActivity)activity).clearSearch();
            }
        });

        // Sets the cursor drawable through a private TextView field. If the field is missing or
        // inaccessible, the exception is printed and the default cursor remains.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchText, R.drawable.cursor);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        searchItem = menu.findItem(R.id.action_search);

        if (searchExpandedPending) { // If the search was already expanded, we need to
            setOtherItemsVisible(menu, searchItem, false);

            if ((searchQuery != null && !searchQuery.isEmpty()) || searchPending) { // and we need to populate the query
                searchItem.expandActionView();
                // Passing true submits the restored query, then focus is dropped. searchPending is
                // reset so it no longer forces a replay on its own.
                searchView.setQuery(searchQuery, true);
                searchView.clearFocus();
                searchPending = false;
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);


                imm.toggleSoftInputFromWindow(searchView.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
            }
        }
        final BookshelfFragment contentFragment = (BookshelfFragment)activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Expanding hides the other items and marks the search expanded. Collapsing shows them
        // again, rebuilds the menu, clears the flag and schedules the search clear.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                setOtherItemsVisible(menu, searchItem, true);
                ((BookshelfActivity)activity).invalidateOptionsMenu();
                searchExpandedPending = false;
                // The clear runs 200 ms later on the view's message queue rather than inside the
                // collapse callback.
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((BookshelfActivity)activity).clearSearch();
                    }
                }, 200);
                return true; // Allow the collapse.
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setOtherItemsVisible(menu, searchItem, false);
                searchExpandedPending = true;
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 200);
                return true; // Allow the expand.
            }
        });
        searchView.clearFocus();
    }

    /**
     * Maps the two known menu ids to names; any other item yields an empty string.
     */
    public String getViewName(MenuItem item) {
        if(item.getItemId() == R.id.bookshelf_view) {
            return "bookshelfView";
        }
        if(item.getItemId() == R.id.userMenu) {
            return "userMenu";
        }
        return "";
    }

    /**
     * Does nothing until a search view has been bound.
     */
    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * savedInstanceState must be non-null. searchExpandedPending and searchPending make the next
     * setupSearch expand the search and restore the query even when it is empty.
     */
    public void restoreState(Bundle savedInstanceState) {
        searchExpandedPending = true;
        searchPending = true;
        searchQuery = savedInstanceState.getString("search");
    }

    /**
     * Requires setupUi first, because drawerToggle must exist. The bottom bar image is found once,
     * then reset to the full arrow and redrawn on every configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);

        if (bottomBarImage==null) {
            bottomBarImage=(ImageView)activity.findViewById(R.id.img_bottom_bar);
        }
        bottomBarImage.setImageResource(R.drawable.ic_arrow_full);
        bottomBarImage.invalidate();
    }

    /**
     * Lets the drawer toggle react to the home button; requires setupUi first.
     */
    public void onOptionsItemSelected(MenuItem item) {
        drawerToggle.onOptionsItemSelected(item);
    }

    public void syncDrawerToggle() {
        drawerToggle.syncState();
    }

    /**
     * Rebinds the search fields to a freshly created menu and re-enables its item with a fully
     * opaque icon (alpha 255). A pending query from the activity is placed without submitting
     * (false), then the field takes focus.
     */
    public void restoreSearch(Menu menu) {
        searchItem = menu.findItem(R.id.action_search);
        if(searchItem!=null){
            searchView = (SearchView) searchItem.getActionView();
            searchItem.getIcon().setAlpha(255);
            searchItem.setEnabled(true);

            if(((BookshelfActivity)activity).getPendingSearch()!=null){
                searchView.setQuery(((BookshelfActivity)activity).getPendingSearch(),
                        false);
            }
            searchView.requestFocus();
        }

    }

    /**
     * Needs searchView bound by setupSearch or restoreSearch, else getQuery throws
     * NullPointerException. Setting searchPending means that, together with searchExpandedPending,
     * a later setupSearch replays even an empty query.
     */
    public void saveState(Bundle outState) {
        searchPending = true;
        searchQuery=searchView.getQuery().toString();
        outState.putString("search", searchQuery);
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling; no filtering
     * happens here.
     */
    @Override
    public boolean onQueryTextChange(String arg1) {
        return false;
    }

    public void setProfileRole(String role) {
        this.profileRole = role;
    }

    /**
     * List mode gets the default search icon and any other mode the alternate one.
     * currentDisplayMode must not be null, since equals is called on it.
     */
    public void setSearchIcon(MenuItem item, String currentDisplayMode) {
        if(currentDisplayMode.equals(AppConstants.listViewMode)){
            item.setIcon(R.drawable.default_search_icon);
        }else {
            item.setIcon(R.drawable.search_icon2);
        }
    }
}
