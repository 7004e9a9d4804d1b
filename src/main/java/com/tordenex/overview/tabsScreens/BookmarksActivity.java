package com.tordenex.overview.tabsScreens;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.tordenex.overview.BaseOverviewClass;

import fragments.BookmarksFragment;

import app.mediator.ApplicationMediator;

import locator.ServiceLocator;

import org.cambridge.he.spiral.R;

/**
 * The BookmarksActivity is a simple UI that shows the bookmarks for a title.
 */
public class BookmarksActivity extends BaseOverviewClass {

	
	/**
	 * Creates a BookmarksFragment for the dynamic_fragment_frame_layout container, then sets up
	 * the toolbar. onCreate calls it only after setContentView, because both steps look up views
	 * in that layout.
	 */
	private void showBookmarksFragment() {
		FragmentTransaction transactionObj = J().a();

		BookmarksFragment bFragment = new BookmarksFragment();
		transactionObj.k(R.id.dynamic_fragment_frame_layout,
				bFragment);

		transactionObj.f();

		setupToolbar();
		
	}
	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.a0(toolbar);
		this.U().E(R.string.READER_MENU_MY_BOOKMARKS);
		this.U().B(R.drawable.blank_logo);
		this.U().u(true);
		this.U().y(2131231233);
		this.U().x(getResources().getString(R.string.BACK));
		this.U().H();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationMediator appMediator = (ApplicationMediator) ServiceLocator
				.getInstance().getMediator(
						"ApplicationMediator");
		super.setResultSink(appMediator.getDataHandler());
		// Must come before showBookmarksFragment, which needs R.id.toolbar and the fragment
		// container from this layout.
		setContentView(R.layout.activity_menuitem);
	
		showBookmarksFragment();
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Only the home button is handled, and it closes the screen. Any other item id also
		 // returns true.
		 switch (item.getItemId()) {
		 
		 	case android.R.id.home:
		 		finish();
		 		
		 		return true;
		 }
		return true;
	}

	
}
