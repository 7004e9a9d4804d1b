/*
 * Hosts the quizzes list. onCreate makes the application mediator's data handler the result sink,
 * inflates activity_menuitem, then adds a QuizFragment that is told it may launch quizzes and was
 * not opened from the bookshelf. The toolbar is titled with the quizzes string and shows a close
 * icon that finishes the activity.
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

import fragments.QuizFragment;

import org.cambridge.he.spiral.R;

public class QuizActivity extends BaseOverviewClass {

	/**
	 * The toolbar is set up while the transaction is only scheduled; this works because it uses
	 * views from the activity layout inflated in onCreate.
	 */
	private void showQuizFragment() {
		 
		Bundle args = new Bundle();
		args.putBoolean("canLaunchQuiz", true);
		args.putBoolean("isLaunchedFromBookshelf", false);
		FragmentTransaction transactionObj = getSupportFragmentManager().beginTransaction();

		Fragment quizFragment = new QuizFragment();
		quizFragment.setArguments(args);
		transactionObj.replace(R.id.dynamic_fragment_frame_layout,
				quizFragment);

		transactionObj.commit();

		setupToolbar();
	}

	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setTitle(R.string.COMMON_TAB_QUIZZES);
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

		showQuizFragment();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Every item is reported as handled, but only home does anything, by closing the screen.
		 switch (item.getItemId()) {
		 
		 	case android.R.id.home:
		 		finish();
		 		
		 		return true;
		 }
		return true;
	}

}
