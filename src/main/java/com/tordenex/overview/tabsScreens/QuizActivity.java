package com.tordenex.overview.tabsScreens;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tordenex.overview.BaseOverviewClass;

import app.mediator.ApplicationMediator;

import locator.ServiceLocator;

import fragments.QuizFragment;

import org.cambridge.he.spiral.R;

public class QuizActivity extends BaseOverviewClass {

	/**
	 * Shows QuizFragment with quiz launching allowed and the not-from-bookshelf flag, then sets up
	 * the toolbar. Both need the views from activity_menuitem, so this runs after setContentView.
	 */
	private void showQuizFragment() {
		 
		Bundle args = new Bundle();
		args.putBoolean("canLaunchQuiz", true);
		args.putBoolean("isLaunchedFromBookshelf", false);
		FragmentTransaction transactionObj = J().a();

		Fragment quizFragment = new QuizFragment();
		quizFragment.d1(args);
		transactionObj.k(R.id.dynamic_fragment_frame_layout,
				quizFragment);

		transactionObj.f();

		setupToolbar();
	}

	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.a0(toolbar);
		this.U().E(R.string.COMMON_TAB_QUIZZES);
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
		// The data handler becomes the result sink, not the mediator itself.
		super.setResultSink(appMediator.getDataHandler());

		setContentView(R.layout.activity_menuitem);

		showQuizFragment();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Only home is handled, and it closes the screen. Any other item also returns true.
		 switch (item.getItemId()) {
		 
		 	case android.R.id.home:
		 		finish();
		 		
		 		return true;
		 }
		return true;
	}

}
