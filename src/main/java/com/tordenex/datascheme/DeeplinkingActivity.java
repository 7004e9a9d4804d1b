/*
 * Shows a full-screen splash for a deeplink launch, then after a 2000 ms delay initTask prepares
 * storage, the book database and the media downloader, and passes the activity to a
 * DeeplinkHandler through the service locator. The pending task is removed in onDestroy so it does
 * not run for a destroyed activity.
 */
package com.tordenex.datascheme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import app.events.Facade;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.main.BaseActivity;

import app.storage.BookDatabaseHelper;
import app.storage.ItemCallback;
import app.book.reader.MediaDownloader;
import app.core.ServiceLocator;
import app.deeplink.DeeplinkHandler;
import app.core.Mediator;
import app.util2.AppState;

import org.cambridge.he.spiral.R;

import app.util2.StorageLocations;

/**
 * This class launches when deeplinking occurs with deeplinking url.
 */
public class DeeplinkingActivity extends BaseActivity implements ItemCallback {
	Activity activity = null;
	boolean fromHistory = false;
	private Handler h = null;


	Runnable initTask = new Runnable() {
		@Override
		public void run() {

			StorageLocations.getInstance().initialize(activity);

			// Created only when absent, so a repeat run of this task reuses the existing database
			// and downloader instances.
			if (BookDatabaseHelper.getInstance() == null) {
				BookDatabaseHelper.createInstance2(activity);
			}

			if (MediaDownloader.getInstance() == null) {
				MediaDownloader.init(activity);
			}

			Facade facade = ServiceLocator.getInstance();
			// The handler is registered under the same key the next line sends, and before it.
			facade.putCache("INITIALIZE_DATA_SCHEME", new DeeplinkHandler());
			facade.sendEvent("INITIALIZE_DATA_SCHEME", activity);

		}
	};


	public boolean isLaunchedFromHistory() {
		return fromHistory;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		// requestWindowFeature has to come before setContentView, which Android enforces by
		// throwing an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

		this.activity = this;

		AppState.getInstance().setEnabled(true);

		// Relaunched from recents: drop the old deeplink data
		Intent intent = getIntent();
		// A launch from recents replays the intent that first opened the activity; clearing its
		// data means the activity passed on in initTask carries no link.
		if((intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
			fromHistory = true;
			intent.setData(null);
		}


		h = new android.os.Handler();
		h.postDelayed(initTask, 2000);
	}

	@Override
	protected void onDestroy() {
		if (h != null) {
			h.removeCallbacks(initTask);
		}
		super.onDestroy();
	}

	@Override
	public void onItem(Mediator mediator) {

	}

}
