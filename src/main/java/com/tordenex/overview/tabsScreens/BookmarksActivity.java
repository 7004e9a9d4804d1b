/*
 * Shows the bookmarks screen by placing a BookmarksFragment in the frame of the activity_menuitem
 * layout and titling the toolbar, whose close button finishes the activity. onCreate first makes
 * the application mediator's data handler the result sink. It then inflates the layout and only
 * after that adds the fragment and sets up the toolbar, because the toolbar setup needs the
 * inflated layout to find its views.
 */
package com.tordenex.overview.tabsScreens;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.tordenex.overview.BaseOverviewClass;

import fragments.BookmarksFragment;

import app.mediator.ApplicationMediator;

import app.core.ServiceLocator;

import org.cambridge.he.spiral.R;

/**
 * The BookmarksActivity is a simple UI that shows the bookmarks for a title.
 */
public class BookmarksActivity extends BaseOverviewClass {

	
	/**
	 * Swaps the fragment into the frame; commit only schedules the change, so the toolbar setup
	 * that follows works on the activity's own views, not the fragment's.
	 */
	private void showBookmarksFragment() {
		FragmentTransaction transactionObj = getSupportFragmentManager().beginTransaction();

		BookmarksFragment bFragment = new BookmarksFragment();
		transactionObj.replace(R.id.dynamic_fragment_frame_layout,
				bFragment);

		transactionObj.commit();

		setupToolbar();
		
	}
	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setTitle(R.string.READER_MENU_MY_BOOKMARKS);
		this.getSupportActionBar().setLogo(R.drawable.blank_logo);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_toolbar);
		this.getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.BACK));
		this.getSupportActionBar().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationMediator appMediator = (ApplicationMediator) ServiceLocator
				.getInstance().getEventStrict(
						"ApplicationMediator");
		super.setResultSink(appMediator.getDataHandler());
		setContentView(R.layout.activity_menuitem);
	
		showBookmarksFragment();
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 
		 	// Home is the close icon set in setupToolbar; every other item is also reported as
		 	// handled by the final return true.
		 	case android.R.id.home:
		 		finish();
		 		
		 		return true;
		 }
		return true;
	}

	
}
