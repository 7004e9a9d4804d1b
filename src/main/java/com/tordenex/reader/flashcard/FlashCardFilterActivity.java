/*
 * Popup filter for flashcards by chapter or topic. It takes the settings model from the feeds
 * mediator and shows a single ChapterTopicFragment, which gets that model as a serialized
 * argument, in the content area. Choices are staged in the model's book results. Apply marks the
 * model as searching, commits the staged results as enrichment results and refreshes the
 * mediator's annotations. Cancel, the close area and Back clear the staged results instead.
 */
package com.tordenex.reader.flashcard;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.main.BaseActivity;

import app.storage.ItemCallback;

import app.core.Mediator;
import app.events.Facade;
import app.core.ServiceLocator;
import app.feeds2.FeedsViewMediator;
import app.search.view.SearchResults;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.util2.AppConstants;
import filtertabs.ChapterTopicFragment;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class FlashCardFilterActivity extends BaseActivity implements ItemCallback {

	private TabHost tabHost;
	private SearchResults filterModel;
	private FeedsViewMediator mediator;
	private RelativeLayout closeLayout;
	private Button cancelButton, applyButton;
	private NonSwipeableViewPager pager;
	

	private void initMediator() {
		Facade facade = ServiceLocator.getInstance();
		mediator = (FeedsViewMediator) facade.getEventStrict("FeedsViewMediator");				
		// filterModel must be set before addFilterFragment, which puts it into the fragment's
		// arguments.
		filterModel=mediator.getSettingsModel();
	}

	private void initViews() {
		pager = (NonSwipeableViewPager) findViewById(R.id.filter_pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() is needed before a TabHost found by id can be used, although no tabs are added
		// here.
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		cancelButton = (Button)findViewById(R.id.btnCancelFilter);
		cancelButton.setOnClickListener(clickListener);
		applyButton = (Button)findViewById(R.id.btnApplyFilter);
		applyButton.setOnClickListener(clickListener);
		closeLayout =(RelativeLayout) findViewById(R.id.closeLayout);
		closeLayout.setOnClickListener(clickListener);
	}
	
	
	/**
	 * Uses the same sizing as the feeds filter popup. On tablets it is a centred, dimmed window:
	 * full height with a resource width in landscape, or full width with a resource height in
	 * portrait. On phones the current attributes are reapplied. It runs again on every
	 * configuration change.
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
	 * Passes the model under the same key the feeds filter tabs use, so ChapterTopicFragment reads
	 * it the same way.
	 */
	private void addFilterFragment() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(AppConstants.feedsModelKey, this.filterModel);
		
		Fragment filterFragment = new ChapterTopicFragment();
		filterFragment.setArguments(bundle);
				
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.tabcontent2, filterFragment);
		
		fragmentTransaction.commit();
		
	}


	/**
	 * Left empty, because the mediator here comes from initMediator rather than from a callback.
	 */
	@Override
	public void onItem(Mediator item) {
		
	}


	/**
	 * Returns the table-of-contents items of the current book held by the LIBRARY_PROXY model.
	 */
	public ArrayList<BookOutline> getSourceItems() {
		return ((BookshelfPresenter)ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY")).getCurrentBook().getTocItems();
	}


	/**
	 * Apply moves a non-null book result list into the enrichment results and clears it, while
	 * null leaves the enrichment results as they were. The activity finishes before the
	 * annotations refresh.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.closeLayout:
			case R.id.btnCancelFilter:
				onBackPressed();
				break;
			case R.id.btnApplyFilter:
				filterModel.setSearching(true);
				ArrayList<String> enrichmentFilter = filterModel.getBookResults();
				if (enrichmentFilter != null) {
					filterModel.setEnrichmentResults(enrichmentFilter);
					filterModel.setBookResults(null);
				}
				finish();
				mediator.refreshAnnotations();
				break;
			}
		}
	};

	/**
	 * Clears the staged book and note results, so backing out leaves the committed enrichment
	 * results untouched.
	 */
	@Override
	public void onBackPressed() {
		this.filterModel.setBookResults(null);
		this.filterModel.setNoteResults(null);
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
		
		// The theme and the no-title feature are set before setContentView, as
		// requestWindowFeature requires, and the action bar is then hidden.
		setTheme(R.style.MyTheme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		applyPopupLayout(this);
		setContentView(R.layout.activity_filters);
		getSupportActionBar().hide();

		initMediator();
		initViews();
		addFilterFragment();
	}

}
