/*
 * Hosts the enrichments list. onCreate takes the mediator's data handler, passes this activity to
 * its startActivity2, makes it the result sink, inflates activity_menuitem and reads the current
 * book from the library proxy model. It then adds an EnrichmentsFragment with canLaunchQuiz true
 * and isLaunchedFromBookshelf false. A filter row in the toolbar opens EnrichmentsFilterActivity
 * in resource filter mode. Search matches go to the data handler either as a dialog or as an
 * action carrying the asset and the book id, and player progress can be pushed into the fragment.
 */
package com.tordenex.overview.tabsScreens;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.tordenex.overview.BaseOverviewClass;
import com.tordenex.overview.EnrichmentsFilterActivity;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.mediator.ApplicationMediator;
import app.search.view.ReaderCallbacks;

import app.core.ServiceLocator;

import fragments.EnrichmentsFragment;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentsActivity extends BaseOverviewClass {
	
	/**
	 * The current book, read in onCreate; onSearchMatch reads its id, so it relies on onCreate
	 * having run.
	 */
	private Book libraryProxy;
	EnrichmentsFragment enrichmentsFragment;
	private ReaderCallbacks appMediator;

	/**
	 * Only the filter_layout view is handled; a click from any other view this listener is
	 * attached to does nothing.
	 */
	View.OnClickListener filterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.filter_layout:
				openFilterScreen();
				break;
			}
		}

	};

	private void showEnrichmentsFragment() {
		Bundle args = new Bundle();
		args.putBoolean("canLaunchQuiz", true);
		args.putBoolean("isLaunchedFromBookshelf", false);
		FragmentTransaction transactionObj = getSupportFragmentManager().beginTransaction();
		enrichmentsFragment = new EnrichmentsFragment();
		enrichmentsFragment.setArguments(args);
		transactionObj.replace(R.id.dynamic_fragment_frame_layout,
				enrichmentsFragment);

		transactionObj.commit();

		setupToolbar();
		// filter_layout belongs to the activity layout; on this screen it is made visible and
		// wired to open the filter screen.
		View filterLayout = findViewById(R.id.filter_layout);
		filterLayout.setVisibility(View.VISIBLE);
		filterLayout.setOnClickListener(filterClickListener);
	}

	private void openFilterScreen() {

		Intent intent = new Intent(this,
				EnrichmentsFilterActivity.class);

		intent.putExtra("launchResourceFilter",
				true);
		startActivity(intent);
	}

	private void setupToolbar() {

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setTitle(R.string.COMMON_TAB_ENRICHMENT);
		this.getSupportActionBar().setLogo(R.drawable.blank_logo);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_toolbar);
		this.getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.BACK));
		this.getSupportActionBar().show();
	}

	@Override
	public void onSearchMatch(int assetType, ContentItem item) {
		// Asset types 7 and above open a dialog keyed by the book id, and lower types become an
		// action. For type 3, params would be {"asset": item as a JSON object, "bookId": current
		// book id}.
		if (assetType >= 7) {

			String bookId = libraryProxy.getBookId();

			appMediator.showDialog(assetType, bookId, this);

		} else {
			String json = item.toJson();
			try {
				// The item's JSON text is parsed back into an object so that it nests inside
				// params as an object rather than as a quoted string; a parse error is printed and
				// no action is sent.
				JSONObject assetJSON = new JSONObject(json);

				JSONObject params = new JSONObject();
				params.put("asset", assetJSON);
				params.put("bookId", libraryProxy.getBookId());

				appMediator.handleAction(assetType, params,
						this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards a progress update to the enrichments fragment, if it is shown.
	 */
	public void updateFragment(int playerId, int currentPos) {

		// Set only in showEnrichmentsFragment; updates that arrive before that are dropped.
		if (enrichmentsFragment != null) {
			enrichmentsFragment.updateProgress(playerId, currentPos);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appMediator = ((ApplicationMediator) ServiceLocator.getInstance()
				.getEventStrict("ApplicationMediator"))
				.getDataHandler();
		appMediator.startActivity2(this);
		super.setResultSink(appMediator);
		setContentView(R.layout.activity_menuitem);

		libraryProxy = ((BookshelfPresenter) ServiceLocator.getInstance()
				.getModelStrict("LIBRARY_PROXY")).getCurrentBook();

		showEnrichmentsFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();

			return true;
		}
		return true;
	}

}
