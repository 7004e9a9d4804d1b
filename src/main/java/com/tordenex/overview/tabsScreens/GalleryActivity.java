/*
 * Hosts the gallery. onCreate makes the mediator's data handler the result sink, inflates
 * activity_gallery, then adds a GalleryFragment with canLaunchQuiz true and
 * isLaunchedFromBookshelf false. The title goes into a bold txtTitle text view rather than the
 * action bar title. A visible filter row opens EnrichmentsFilterActivity in gallery filter mode,
 * and loadImage is a public pass-through to the data handler.
 */
package com.tordenex.overview.tabsScreens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tordenex.overview.BaseOverviewClass;
import com.tordenex.overview.EnrichmentsFilterActivity;

import app.mediator.ApplicationMediator;
import app.search.view.ReaderCallbacks;

import app.core.ServiceLocator;

import fragments.GalleryFragment;

import org.cambridge.he.spiral.R;

public class GalleryActivity extends BaseOverviewClass {

	/**
	 * Found in setupToolbar; showGalleryFragment attaches the click listener right after that
	 * call, so setupToolbar must run first or this field is still null.
	 */
	private RelativeLayout filterLayout;
	private TextView titleView;

	private ReaderCallbacks appMediator;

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

	private void showGalleryFragment() {
		Bundle args = new Bundle();
		args.putBoolean("canLaunchQuiz", true);
		args.putBoolean("isLaunchedFromBookshelf", false);
		FragmentTransaction transactionObj = getSupportFragmentManager().beginTransaction();

		Fragment galleryFragment = new GalleryFragment();
		galleryFragment.setArguments(args);
		transactionObj.replace(R.id.dynamic_fragment_frame_layout,
				galleryFragment);

		transactionObj.commit();
		setupToolbar();
		filterLayout.setOnClickListener(filterClickListener);
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
		filterLayout.setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(R.id.txtTitle);
		this.setSupportActionBar(toolbar);
		// Keeps the current typeface and only adds bold to it.
		titleView.setText(R.string.COMMON_TAB_GALLERY);
		titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_toolbar);
		this.getSupportActionBar().show();
	}

	/**
	 * Hands the uri and the target view to the data handler and returns whatever bitmap it gives
	 * back.
	 */
	public Bitmap loadImage(String uri, ImageView view) {

		return appMediator.loadImage(uri,
				view);
	}

	public void openFilterScreen() {

		Intent intent = new Intent(this,
				EnrichmentsFilterActivity.class);

		intent.putExtra("launchGalleryFilter",
				true);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appMediator = ((ApplicationMediator) ServiceLocator.getInstance()
				.getEventStrict("ApplicationMediator"))
				.getDataHandler();
		super.setResultSink(appMediator);
		setContentView(R.layout.activity_gallery);

		showGalleryFragment();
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
