/*
 * Filter popup for annotation feeds. It picks its mediator from the service locator using a launch
 * flag and takes that mediator's model as filterModel. It then builds up to three tabs, and every
 * tab fragment gets the model in one shared Bundle. Tab choices are staged in the model's pending
 * lists. Apply commits them and asks the mediator to refresh, while Back, Cancel or Close drops
 * them.
 */
package com.tordenex.reader.feeds.Filter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import app.model.AnnotationModel;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.main.BaseActivity;

import app.storage.ItemCallback;
import app.storage.Settings2;

import app.feeds2.FeedsView;
import app.feeds2.FeedsViewBase;
import app.feeds2.ReTagMediator;

import app.events.Facade;
import app.core.ServiceLocator;
import app.core.Mediator;
import app.book.Group;

import app.book.data.BookOutline;
import app.bookshelf.TabPagerAdapter;
import app.search.view.TabIndicatorFactory;

import filtertabs.AnnotationsFragment;
import filtertabs.ChapterTopicFragment;
import filtertabs.GroupsFragment;

import app.util2.AppConstants;

import java.util.ArrayList;
import java.util.List;

import org.cambridge.he.spiral.R;

public class FeedsFilterActivity extends BaseActivity implements ItemCallback {

	private TabIndicatorFactory tabIndicatorFactory;
	private TabHost tabHost;
	private TabPagerAdapter tabAdapter;

	/**
	 * These two fields are the outputs of selectTabContent, and setupTabs reads them straight
	 * after each call. They hold only the last tab handled.
	 */
	private String currentTabTitle;
	private Class<?> currentTabClass;
	private AnnotationModel filterModel;
	private FeedsViewBase mediator;
	private ImageView closeButton;
	private Button cancelButton, applyButton;
	/**
	 * Read from the launchFromFeeds intent extra: true selects the feeds mediator and false the
	 * re-tag mediator.
	 */
	private boolean launchedFromFeeds;
	private NonSwipeableViewPager filterPager;
	/**
	 * Set in onCreate from the current role before setupTabs runs, because getFilterTabNames reads
	 * it.
	 */
	private boolean sharingEnabled;


	private View createTabIndicator(String title) {
		return tabIndicatorFactory.createTabView(title);
	}

	/**
	 * Returns tab keys in display order, and selectTabContent matches on these keys rather than on
	 * localized titles. For example, with sharing on, the resource flag true and three groups, all
	 * three keys are returned; with zero groups only the first two are.
	 */
	private String[] getFilterTabNames () {
		List<String> tabNames  = new ArrayList<String>() ;
		tabNames.add("Chapter/Topic");
		tabNames.add("Annotations");
		tabNames.add("Groups");

		// Hide the "Groups" tab unless sharing is enabled, annotation sharing is allowed and at least one group exists
		if(!sharingEnabled || !getResources().getBoolean(R.bool.canShareAnnotation) || (sharingEnabled && getGroups().size()==Integer.valueOf(0)) ) {
			tabNames.remove("Groups");
		}

		return tabNames.toArray(new String[tabNames.size()]);
	}

	/**
	 * Must run before setupTabs, because the Bundle built there carries the filterModel taken from
	 * the mediator here.
	 */
	private void initMediators() {
		Facade facade = ServiceLocator.getInstance();
		if(!launchedFromFeeds){
			mediator = (ReTagMediator)facade.getEventStrict("ReTagViewMediator");				
		}else{
			mediator = (FeedsView)facade.getEventStrict("FeedsViewMediator");				
		}

		filterModel=mediator.getModel();

	}

	private void initViews() {
		filterPager = (NonSwipeableViewPager) findViewById(R.id.filter_pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() is required before adding tabs to a TabHost that is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		closeButton = (ImageView) findViewById(R.id.close_btn);
		closeButton.setOnClickListener(clickListener);
		cancelButton = (Button)findViewById(R.id.btnCancelFilter);
		cancelButton.setOnClickListener(clickListener);
		applyButton = (Button)findViewById(R.id.btnApplyFilter);
		applyButton.setOnClickListener(clickListener);
		tabIndicatorFactory = new TabIndicatorFactory(this);
	}

	/**
	 * For each key, selectTabContent fills currentTabClass and currentTabTitle. A tab is then
	 * added with the factory's custom indicator, or with a plain text indicator when the factory
	 * returns null.
	 */
	private void setupTabs(){
		String[] tabNames = getFilterTabNames();
		int tabCount = tabNames.length;
		Bundle extras = new Bundle();
		extras.putSerializable(AppConstants.feedsModelKey, this.filterModel);

		for (int j = 0; j < tabCount; j++) {
			selectTabContent(tabNames[j]);
			View createTabIndicator = createTabIndicator(currentTabTitle);
			if (createTabIndicator != null) {
				tabAdapter.addTab(tabHost.newTabSpec(tabNames[j]).setIndicator(createTabIndicator), currentTabClass, extras);
			} else {
				tabAdapter.addTab(tabHost.newTabSpec(tabNames[j]).setIndicator(currentTabTitle), currentTabClass, extras);
			}
			// Runs after addTab so the tab widget already has a child at index j.
			styleTabTitle(j);
		}
	}

	/**
	 * Unknown keys leave the class null and the title empty. The reset at the top keeps a previous
	 * tab's values from carrying over.
	 */
	private void selectTabContent(String tabTextId) {

		currentTabClass = null;
		currentTabTitle = "";

		if (tabTextId.equals("Chapter/Topic")) {
			// get topic tab content
			currentTabClass = ChapterTopicFragment.class;
			currentTabTitle = getString(R.string.COMMON_FILTER_TOPIC_CHAPTER);
		}else if(tabTextId.equals("Annotations")){
			currentTabClass = AnnotationsFragment.class;
			currentTabTitle = getString(R.string.COMMON_ANNOTATION);					
		}else if(tabTextId.equals("Groups")){
			currentTabClass = GroupsFragment.class;
			currentTabTitle = getString(R.string.FEEDS_FILTER_GROUPS);					
		}

	}

	private void styleTabTitle(int tag) {
		View tabView = tabHost.getTabWidget().getChildAt(tag);
		TextView textView = (TextView) tabView.findViewById(android.R.id.title);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
		textView.setTypeface(null, Typeface.BOLD);
		textView.setAllCaps(false);
	}


	/**
	 * On tablets the window becomes a centred, half-dimmed popup. In landscape it is full height
	 * with a resource width; in portrait it is full width with a resource height. On other devices
	 * the current attributes are reapplied with only the dim flag added. onConfigurationChanged
	 * calls this again so a rotation recomputes the size.
	 */
	public static void applyPopupLayout(Activity activity) {
		
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		WindowManager.LayoutParams params;
		Resources res = activity.getResources();
		
		if (activity.getResources().getBoolean(R.bool.isTablet)) {
			int screenOrientation = activity.getResources().getConfiguration().orientation;
			params = activity.getWindow().getAttributes(); 
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.gravity = Gravity.CENTER;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.width = res.getDimensionPixelSize(R.dimen.filer_popup_width);
			}else {
				params.gravity = Gravity.CENTER;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = res.getDimensionPixelSize(R.dimen.filer_popup_height);
			}
		}else {
			params = activity.getWindow().getAttributes();
		}
		
		activity.getWindow().setAttributes(params);
	}

	/**
	 * These accessors forward to whichever mediator initMediators or onItem last set.
	 */
	public ArrayList<Group> getItems() {
		return mediator.getAllHighlights();
	}

	@Override
	public void onItem(Mediator item) {
		mediator = (FeedsView) item;
	}


	public ArrayList<String> getTags() {
		return mediator.getFilterTypes();
	}

	public ArrayList<Group> getGroups() {
		return mediator.getHighlightList();
	}

	public ArrayList<BookOutline> getTopics() {
		return mediator.getGroups();
	}


	/**
	 * Apply marks the filter as applied, then moves each non-null pending list into its committed
	 * field and clears it. A null pending list leaves the committed value untouched. The activity
	 * finishes before the mediator refreshes.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.close_btn:
			case R.id.btnCancelFilter:
				onBackPressed();
				break;
			case R.id.btnApplyFilter:
				filterModel.setFilterApplied(true);
				ArrayList<String> tagsFilter = filterModel.getPendingTags();
				if (tagsFilter != null) {
					filterModel.setTags(tagsFilter);
					filterModel.setPendingTags(null);
				}
				
				ArrayList<String> tagFilterNames = filterModel.getPendingTagNames();
				if (tagFilterNames != null) {
					filterModel.setSelectedCollections(tagFilterNames);
					filterModel.setPendingTagNames(null);
				}
				
				ArrayList<String> tagFilterTypes = filterModel.getPendingTagTypes();
				if (tagFilterTypes != null) {
					filterModel.setTagTypes(tagFilterTypes);
					filterModel.setPendingTagTypes(null);					
				}
				finish();
				mediator.refreshAll();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Discards all three pending lists so a cancelled session leaves the committed filter
	 * unchanged.
	 */
	@Override
	public void onBackPressed() {
		this.filterModel.setPendingTags(null);
		this.filterModel.setPendingTagNames(null);
		this.filterModel.setPendingTagTypes(null);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyPopupLayout(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.MyTheme);
		// The theme and the no-title feature are set before setContentView, as
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		applyPopupLayout(this);
		setContentView(R.layout.activity_filters);
		getSupportActionBar().hide();
		launchedFromFeeds = getIntent().getBooleanExtra("launchFromFeeds" , false);
		initMediators();
		initViews();
		
		sharingEnabled = Settings2.currentRole.equals("2");
		
		// The adapter needs tabHost and filterPager from initViews, and setupTabs adds every tab
		// through it.
		tabAdapter = new TabPagerAdapter(this, tabHost, filterPager);
		setupTabs();
	}

}
