/*
 * Hosts the table of contents. After making the application mediator's data handler the result
 * sink and inflating activity_menuitem, onCreate adds a TocFragment with canLaunchQuiz true and
 * isLaunchedFromBookshelf false. The toolbar is titled with the table-of-contents string, and its
 * close icon, announced with the back string, finishes the activity.
 */
package com.tordenex.overview.tabsScreens;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tordenex.overview.BaseOverviewClass;

import app.mediator.ApplicationMediator;

import app.core.ServiceLocator;

import fragments.TocFragment;

import org.cambridge.he.spiral.R;

public class TOCActivity extends BaseOverviewClass {

	/**
	 * setContentView must have run before this, since setupToolbar looks up the toolbar in that
	 * layout.
	 */
	private void showTocFragment() {
		 
		Bundle args = new Bundle();
		args.putBoolean("canLaunchQuiz", true);
		args.putBoolean("isLaunchedFromBookshelf", false);
		FragmentTransaction transactionObj = getSupportFragmentManager().beginTransaction();

		Fragment tocFragment = new TocFragment();
		tocFragment.setArguments(args);
		transactionObj.replace(R.id.dynamic_fragment_frame_layout,
				tocFragment);

		transactionObj.commit();

		setupToolbar();
	}

	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setTitle(getResources().getString(R.string.OVERVIEW_TABLE_OF_CONTENTS));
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

		showTocFragment();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Home finishes the activity; any other item falls through and is still reported as
		 // handled, so nothing else receives it.
		 switch (item.getItemId()) {
		 
		 	case android.R.id.home:
		 		finish();
		 		
		 		return true;
		 }
		return true;
	}

}
