/*
 * A filter screen shown as a dimmed, dialog-sized window over the current book, editing that
 * book's SearchResults. onCreate reads launch flags from the intent and resolves the current book
 * through the service locator. It then either adds one fragment or builds two tabs in a TabHost
 * paged by a NonSwipeableViewPager. Selections are staged in the book and note result lists. Apply
 * moves them into the applied lists and notifies the book, while Cancel, Back and the close icon
 * clear the staging before finishing.
 */
package com.tordenex.overview;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.main.BaseActivity;

import app.book.Book;
import app.bookshelf.TabPagerAdapter;
import app.core.ServiceLocator;
import app.core.Mediator;
import app.events.Facade;
import filtertabs.AnnotationsFragment;
import filtertabs.ChapterTopicFragment;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.mediator.ApplicationMediator;
import app.search.view.ReaderCallbacks;
import app.search.view.SearchResults;
import app.search.view.TabIndicatorFactory;
import app.storage.ItemCallback;
import app.util2.AppConstants;

import java.util.ArrayList;
import java.util.List;

import org.cambridge.he.spiral.R;

public class EnrichmentsFilterActivity extends BaseActivity implements ItemCallback {
    /**
     * Scratch values written by configureTab and read straight after in the setupTabs loop, so
     * they only ever hold the last tab configured.
     */
    private String currentTabTitle;
    private Class<?> currentFragmentClass;
    private NonSwipeableViewPager filterPager;
    private TabHost tabHost;
    private TabIndicatorFactory tabAdapter;
    private TabPagerAdapter pagerAdapter;
    private Button cancelButton;
    private Button applyButton;
    private Toolbar toolbar;
    private ImageView closeButton;
    private ReaderCallbacks enrichmentService;
    private Book filterHost;
    private SearchResults filterState;
    private AnnotationsFragment selectedState = null;
    /**
     * Set from intent extras in onCreate. At most one single-fragment mode is shown, checked in
     * the order resource, gallery, teacher; with none set, the two-tab layout is built.
     */
    private boolean launchResourceFilter = false;
    private boolean launchGalleryFilter = false;
    private boolean launchTeacherFilter = false;

    OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnCancelFilter:
                    // Cancel goes through onBackPressed so the staged lists are cleared the same
                    // way as for the system Back key.
                    onBackPressed();

                    break;
                case R.id.btnApplyFilter:

                    // Commit the pending selections before closing
                    filterState.setSearching(true);

                    // Staged book results become the applied enrichment results, and the staging
                    // slot is reset to null. A null staging list leaves the applied list
                    // untouched.
                    ArrayList<String> bookResults = filterState.getBookResults();
                    if (bookResults != null) {

                        filterState.setEnrichmentResults(bookResults);
                        filterState.setBookResults(null);

                    }

                    ArrayList<String> annotations = filterState.getNoteResults();
                    // Staged notes go to annotation results normally, or to topic results when
                    // launched as the teacher filter. The two conditions are exclusive, so exactly
                    // one branch runs whenever notes are staged.
                    if (annotations != null && !launchTeacherFilter) {

                        filterState.setAnnotationResults(annotations);
                        filterState.setNoteResults(null);

                    }

                    if (annotations != null && launchTeacherFilter) {

                        // Only runs when notes were staged, so applied topic results stay as they
                        // were otherwise.
                        filterState.setTopicResults(annotations);
                        filterState.setNoteResults(null);

                    }


                    // finish does not return from this method, so the book is still notified after
                    // the activity is marked to close.
                    finish();
                    filterHost.notifyChange("enrichmentFilterApplied", "");
                    break;

                default:
                    break;
            }

        }
    };


    private View getTabView(String title) {
        return tabAdapter.createTabView(title);
    }


    /**
     * Discards staged selections only. The applied enrichment, annotation and topic results keep
     * their previous values.
     */
    @Override
    public void onBackPressed() {
        filterState.setBookResults(null);
        filterState.setNoteResults(null);

        super.onBackPressed();
    }

    /**
     * Returns fixed keys, not display text. configureTab matches these exact strings to pick the
     * fragment and the localized title, and their order sets the tab index that styleTabTitle
     * uses.
     */
    private String[] getTabTitles() {

        List<String> array = new ArrayList<String>();

        array.add("Chapter/Topic");

        array.add("Enrichments");

        return array.toArray(new String[array.size()]);


    }

    @Override
    public void onItem(Mediator event) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On tablets the window size depends on orientation, so it is recomputed after a rotation
        // handled here.
        super.onConfigurationChanged(newConfig);
        configureDialogWindow(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Theme and window feature are set before setContentView, because Android rejects
        // requestWindowFeature once content has been added.
        setTheme(R.style.MyTheme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        configureDialogWindow(this);

        setContentView(R.layout.activity_filters);

        getSupportActionBar().hide();


        // getExtras returns null when the intent carries no extras, so the launcher must always
        // pass a bundle. Absent flags read as false.
        Bundle args = getIntent().getExtras();
        launchGalleryFilter = args.getBoolean("launchGalleryFilter");
        launchResourceFilter = args.getBoolean("launchResourceFilter");
        launchTeacherFilter = args.getBoolean("launchTeacherResourceFilter");
        // Must run before the fragment or tab setup below, which hands filterState to the
        // fragments. pagerAdapter needs tabHost and filterPager, so it waits for initViews.
        initServices();

        initViews();


        pagerAdapter = new TabPagerAdapter(this, tabHost, filterPager);

        // If several flags are true, only the first match in this chain is used. For example, with
        // resource and teacher both true, the plain enrichment fragment is shown without the
        // teacher flag.
        if (launchResourceFilter) {

            showEnrichmentFragment();

        }

        else if (launchGalleryFilter) {

            showChapterFragment();

        } else if (launchTeacherFilter) {
            showTeacherFragment();
        } else {

            setupTabs();
        }
    }

    /**
     * Keeps the current book, for the change notification and the selection getters, and its
     * enrichment state, which every button handler edits.
     */
    private void initServices() {

        Facade fs = ServiceLocator.getInstance();
        ApplicationMediator em = (ApplicationMediator) fs.getEventStrict("ApplicationMediator");
        enrichmentService = em.getDataHandler();

        BookshelfPresenter shelf = (BookshelfPresenter) fs.getModelStrict("LIBRARY_PROXY");

        filterHost = shelf.getCurrentBook();

        filterState = filterHost.getEnrichment();


    }

    private void initViews() {
        filterPager = (NonSwipeableViewPager) findViewById(R.id.filter_pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        closeButton = (ImageView) findViewById(R.id.close_btn);

        // This path skips onBackPressed, so staged book and note results are cleared here.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filterState.setBookResults(null);
                filterState.setNoteResults(null);
                finish();

            }
        });

        tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup must run before tabs are added, since this TabHost is not hosted by a TabActivity.
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(false);

        cancelButton = (Button) findViewById(R.id.btnCancelFilter);
        cancelButton.setOnClickListener(clickListener);
        applyButton = (Button) findViewById(R.id.btnApplyFilter);
        applyButton.setOnClickListener(clickListener);


        tabAdapter = new TabIndicatorFactory(this);

    }


    private void setupTabs() {
        // In two-tab mode the toolbar is hidden, and every tab receives the same argument bundle
        // carrying filterState.
        toolbar.setVisibility(View.GONE);
        String[] titles = getTabTitles();
        int len = titles.length;
        Bundle data = new Bundle();
        data.putSerializable(AppConstants.feedsModelKey, filterState);

        for (int i = 0; i < len; i++) {
            configureTab(titles[i]);

            // Uses the factory's custom indicator when it returns a view; otherwise it falls back
            // to a plain text indicator with the same localized title.
            View tabView = getTabView(currentTabTitle);
            if (tabView != null) {
                pagerAdapter.addTab(tabHost.newTabSpec(titles[i]).setIndicator(tabView), currentFragmentClass, data);
            } else {
                pagerAdapter.addTab(tabHost.newTabSpec(titles[i]).setIndicator(currentTabTitle), currentFragmentClass, data);
            }

            // Runs after addTab, because the tab widget child at index i exists only once that tab
            // has been added.
            styleTabTitle(i);

        }

    }

    private void configureTab(String title) {
        // Reset first so an unrecognized title yields a null fragment class and an empty title,
        // not the previous tab's values.
        currentFragmentClass = null;
        currentTabTitle = "";

        if (title.equals("Chapter/Topic")) {
            currentFragmentClass = ChapterTopicFragment.class;
            currentTabTitle = getString(R.string.COMMON_FILTER_TOPIC_CHAPTER);

        }

        else if (title.equals("Enrichments")) {
            currentFragmentClass = AnnotationsFragment.class;
            currentTabTitle = getString(R.string.COMMON_TAB_ENRICHMENT);

        }

    }

    private void styleTabTitle(int i) {
        TextView tv_title = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv_title.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
        tv_title.setTypeface(null, Typeface.BOLD);
        tv_title.setAllCaps(false);

    }

    /**
     * Static so any activity can apply the same sizing. Tablets get a 50% dim and a centered
     * window: in landscape, a fixed width from filer_popup_width with wrapped height; in portrait,
     * full width with a fixed height from filer_popup_height. On other devices the current
     * attributes are written back unchanged.
     */
    public static void configureDialogWindow(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Resources res = activity.getResources();
        WindowManager.LayoutParams params;

        boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {

            int orientation = activity.getResources().getConfiguration().orientation;
            params = activity.getWindow().getAttributes();
            params.alpha = 1.0f;

            params.dimAmount = 0.5f;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.gravity = Gravity.CENTER;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = res.getDimensionPixelSize(R.dimen.filer_popup_width);
            } else {
                params.gravity = Gravity.CENTER;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = res.getDimensionPixelSize(R.dimen.filer_popup_height);
            }
            activity.getWindow().setAttributes(params);
        } else {
            params = activity.getWindow().getAttributes();
            activity.getWindow().setAttributes(params);
        }

    }


    /**
     * Each single-fragment mode shows the toolbar and adds one fragment into tabcontent2, with
     * filterState under feedsModelKey. Only the teacher variant also passes the
     * launchTeacherResourceFilter flag to AnnotationsFragment.
     */
    private void showChapterFragment() {
        toolbar.setVisibility(View.VISIBLE);
        Bundle data = new Bundle();

        data.putSerializable(AppConstants.feedsModelKey, filterState);

        Fragment fragment = new ChapterTopicFragment();
        fragment.setArguments(data);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.tabcontent2, fragment);
        ft.commit();
    }

    private void showEnrichmentFragment() {
        toolbar.setVisibility(View.VISIBLE);
        Bundle data = new Bundle();

        data.putSerializable(AppConstants.feedsModelKey, filterState);
        Fragment fragment = new AnnotationsFragment();
        fragment.setArguments(data);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.tabcontent2, fragment);
        ft.commit();
    }

    private void showTeacherFragment() {
        toolbar.setVisibility(View.VISIBLE);
        Bundle data = new Bundle();

        data.putBoolean("launchTeacherResourceFilter", launchTeacherFilter);
        data.putSerializable(AppConstants.feedsModelKey, filterState);
        Fragment fragment = new AnnotationsFragment();
        fragment.setArguments(data);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.tabcontent2, fragment);
        ft.commit();
    }

    /**
     * Each getter rereads the current book's enrichment state, so it reflects changes made since
     * onCreate. Chapters come from the glossary results and topics from the quiz results.
     */
    public ArrayList<String> getSelectedChapters() {

        return filterHost.getEnrichment().getGlossaryResults();
    }

    public ArrayList<String> getSelectedTopics() {

        return filterHost.getEnrichment().getQuizResults();
    }


    public ArrayList<BookOutline> getSelectedEnrichments() {
        return filterHost.getTocItems();
    }



}
