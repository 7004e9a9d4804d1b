/*
 * Shows one book's details screen: the cover, title, author, description, ISBN and subscription
 * dates, a read/download button with progress views, and a row of tabs whose fragments are chosen
 * from tab ids passed in the launching intent. onCreate gets the current Book from the service
 * locator's library model and registers as its observer. It then builds, in order, the views, the
 * tab pager, the book text, the tabs, the toolbar and the button, and only after that gets the
 * presenter and loads the cover. A derived status string (revoked, expired, outdated or empty)
 * decides cover dimming, button labels, the status banner and which tabs are enabled.
 * Download-status changes reported by the book redraw the button and progress views through
 * updateDownloadUi, and user actions are passed to the presenter as numeric codes.
 */
package com.tordenex.overview;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

import app.book.Book;
import app.book.Subscription;
import app.bookshelf.TabPagerAdapter;
import app.core.ServiceLocator;
import app.ui.dialog.AccessCodeDialog;
import events.DataEvent;
import app.events.Facade;
import fragments.BookmarksFragment;
import fragments.ContentsFragment;
import fragments.EnrichmentsFragment;
import fragments.OverviewFragment;
import fragments.QuizzesFragment;
import app.book.data.AssetItem;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.mediator.ApplicationMediator;
import app.search.view.ReaderCallbacks;
import app.search.view.TabIndicatorFactory;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import app.book.reader.AppUtils;
import app.book.reader.ImageCache;
import app.book.reader.NetworkUtils;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Activity to show the Overview by tabbing
 *
 */
@Instrumented
public class ResourcesActivity extends BaseOverviewClass {

	private ProgressBar overviewProgressBar;
	private TabHost tabHost;
	private ViewPager pager;
	private TabPagerAdapter tabManager;
	/**
	 * Read from the intent in setupTabs; it decides whether initReadButton shows the button and
	 * whether quizzes may be launched.
	 */
	private boolean launchedFromBookshelf;
	private StorageLocations cacheManager;
	private TextView bookTitleView, bookAuthorView, descriptionView, isbnView, subscriptionView, statusView;
	private NetworkImageView coverImage;
	private Book bookData;
	private ImageLoader imageLoader;
	private ProgressBar loaderProgressBar;
	private ImageCache imageCacheProvider;
	private Facade serviceLocator;
	/**
	 * tabTitle and tabFragmentClass are scratch outputs of resolveTabInfo, read straight away by
	 * the setupTabs loop for the same tab id.
	 */
	private String tabTitle;
	private Class<?> tabFragmentClass;
	private Button readButton;
	private ImageView cancelImage, startDownloadImage;
	/**
	 * Tab ids from the intent's tabsList extra; an id's index here is also its child index in the
	 * TabWidget, which setTabEnabled and styleTabTitle rely on.
	 */
	private String[] tabNames;
	private RelativeLayout progressLayout;
	/**
	 * Set only when the intent carries isRedeemScreen; it turns the read button into a redeem
	 * action that opens the access-code dialog.
	 */
	private boolean isRedeemScreen;
	/**
	 * Assigned in onCreate only after views, tabs and the read button are set up, so code run
	 * before that point sees null.
	 */
	private ReaderCallbacks presenter;
	private TabIndicatorFactory buttonHelper;

	/**
	 * One listener is shared by the read button, the cover image and the cancel image, and it
	 * tells them apart by view id; the cover behaves like the read button.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_btn_cross:
				finish();
				break;
			case R.id.btn_read:
			case R.id.img_book_cover:
				onReadClicked();
				break;
			case R.id.imgBtnCancel:
				onCancelClicked();
				break;
			}
		}
	};

	/**
	 * Adds tab details for all the tabs
	 */
	private void setupTabs() {
		// The same Bundle object is passed to every addTab call, and bookStatus is put into it
		// once an overview or contents tab is reached.
		final Bundle intent = getIntent().getExtras();
		launchedFromBookshelf = intent.getBoolean("isLaunchedFromBookshelf");

		String bookStatus = getBookStatus();
		// A book counts as readable only when getBookStatus returns the empty string, that is when
		// it is not revoked, expired or outdated.
		Boolean isBookReadable = bookStatus.equals("");

		tabNames = intent.getStringArray("tabsList");
		Boolean canLaunchQuiz = true;
		// Quizzes are blocked only when the resource flag forbids them and the screen was opened
		// from the bookshelf; every other case allows them.
		if (!getResources().getBoolean(R.bool.canLaunchQuizFromBookShelfOverview) && launchedFromBookshelf) {
			canLaunchQuiz = false;
		}

		final Bundle bundle = new Bundle();
		bundle.putBoolean("canLaunchQuiz", canLaunchQuiz);
		bundle.putBoolean("isLaunchedFromBookshelf", launchedFromBookshelf);

		for (int i = 0, length = tabNames.length; i < length; i++) {

			String tabId = tabNames[i];
			resolveTabInfo(tabId);

			if (tabId.equals("overview")
					|| tabId.equals("contents")) {
				bundle.putString("bookStatus", bookStatus);
			}
			// If the factory returns no custom indicator view, the tab falls back to a plain text
			// indicator with the same title.
			View tabIndicator = createTabIndicator(tabTitle);
			if (tabIndicator!=null) {
				tabManager.addTab(
						tabHost.newTabSpec(tabNames[i])
								.setIndicator(tabIndicator),
						tabFragmentClass, bundle);
			} else {
				tabManager.addTab(
						tabHost.newTabSpec(tabNames[i])
								.setIndicator(tabTitle),
						tabFragmentClass, bundle);
			}

			// Both calls look up the TabWidget child at index i, so they must run after addTab has
			// created it; updateTabState may then recolour the title that styleTabTitle set.
			styleTabTitle(i);
			updateTabState(i, tabNames[i], isBookReadable);

		}
	}

	private void setupToolbar() {

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		getSupportActionBar().setTitle(getResources().getString(R.string.OVERVIEW_TITLE_BOOK_INFO));
		getSupportActionBar().setLogo(R.drawable.blank_logo);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_toolbar);
		getSupportActionBar().show();
	}

	/**
	 * The cover is fully opaque only when download status is 1 and the book is not revoked,
	 * expired or outdated; otherwise it is dimmed to 0.2, e.g. status 2 gives 0.2 and status 1
	 * with an expired subscription also gives 0.2.
	 */
	private void updateCoverAlpha() {

		if (bookData.getDownloadStatus()==1) {
			String bookStatus = getBookStatus();
			if (bookStatus.equals("revokedBook")
					|| bookStatus.equals("expired")
					|| bookStatus.equals("outdated")) {
				coverImage.setAlpha((float) 0.2);
			} else {
				coverImage.setAlpha((float) 1.0);
			}
		} else {
			coverImage.setAlpha((float) 0.2);
		}
	}

	/**
	 * Both outputs are reset first, so an unknown id leaves a null fragment class and an empty
	 * title rather than the values from the previous tab.
	 */
	private void resolveTabInfo(String tabId) {
		this.tabFragmentClass = null;
		this.tabTitle = "";

		if (tabId.equals("overview")) {
			this.tabFragmentClass = OverviewFragment.class;
			this.tabTitle = this.getString(R.string.OVERVIEW);
		} else if (tabId.equals("contents")) {
			this.tabFragmentClass = ContentsFragment.class;
			this.tabTitle = getString(R.string.COMMON_TAB_CONTENT);
		} else if (tabId.equals("enrichments")) {
			this.tabFragmentClass = EnrichmentsFragment.class;
			this.tabTitle = getString(R.string.COMMON_TAB_ENRICHMENT);
		} else if (tabId.equals("quizzes")) {
			this.tabFragmentClass = QuizzesFragment.class;
			this.tabTitle = getString(R.string.COMMON_TAB_QUIZZES);
		} else if (tabId.equals("bookmarks")) {
			this.tabFragmentClass = BookmarksFragment.class;
			this.tabTitle = getString(R.string.OVERVIEW_BOOKMARKS);
		}
	}

	/**
	 * The work is posted to the UI thread so download events from other threads can call this.
	 * progressState is mapped by updateProgressVisibility, and the cover is dimmed to 0.2 whenever
	 * the progress layout is made visible.
	 */
	private void setDownloadState(final Integer layoutVisibility, final Integer progressState) {

		int layoutVisible = progressLayout.getVisibility();
		int cancelVisible = cancelImage.getVisibility();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressLayout.setVisibility(layoutVisibility);
				updateProgressVisibility(progressState);
				coverImage.setAlpha((float) 1.0);
				if (layoutVisibility == View.VISIBLE) {
					coverImage.setAlpha((float) 0.2);
				}
			}
		});
	}

	/**
	 * State 3 shows the progress bar and the cancel button, state 2 shows only the loader bar, and
	 * -1, 0, 1 and 4 hide all three; any other value leaves them unchanged.
	 */
	private void updateProgressVisibility(int i) {
		if (i == -1
				|| i == 0
				|| i == 4) {
			overviewProgressBar.setVisibility(View.GONE);
			cancelImage.setVisibility(View.GONE);
			loaderProgressBar.setVisibility(View.GONE);
		} else if (i == 2) {
			overviewProgressBar.setVisibility(View.GONE);
			cancelImage.setVisibility(View.GONE);
			loaderProgressBar.setVisibility(View.VISIBLE);
		} else if (i == 3) {
			overviewProgressBar.setVisibility(View.VISIBLE);
			cancelImage.setVisibility(View.VISIBLE);
			loaderProgressBar.setVisibility(View.GONE);
		} else if (i == 1) {
			overviewProgressBar.setVisibility(View.GONE);
			cancelImage.setVisibility(View.GONE);
			loaderProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Packs the reader launch data into JSON with a fixed launch origin of 1 and passes it to
	 * onSearchResponse; with org.json, putting a null href leaves the href key out.
	 */
	private void launchReader(String key, String positionHref, String spineIds) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", key);
			jsonObject.put("href", positionHref);
			jsonObject.put("idref", spineIds);
			jsonObject.put("readerLaunchOrigin", 1);

			onSearchResponse(jsonObject);
		} catch (JSONException jse) {
			jse.printStackTrace();
		}
	}

	/**
	 * The author gets the localized "by" prefix only when it is non-empty, and a null or blank
	 * description falls back to the default description string.
	 */
	private void bindBookInfo() {

		String description = bookData.getDescription();
		bookTitleView.setText(bookData.getTitle());
		String authorName = bookData.getAuthor();

		if (authorName != null && !authorName.equals("")) {
			authorName = getResources().getString(R.string.COMMON_BY) + " " + authorName;
		}
		bookAuthorView.setText(authorName);

		if(description==null || description.trim().isEmpty()){
			description=getString(R.string.OVERVIEW_DESCRIPTION_TEXT);
		}
		descriptionView.setText(description.trim());

		// ISBN and subscription dates are shown only when the default bookshelf features flag is
		// off; otherwise both views are hidden.
		if (!getResources().getBoolean(
				R.bool.isDefaultBookshelfFeaturesAvailable)) {

			String isbn = "<b>"
					+ getResources().getString(R.string.OVERVIEW_ISBN) + "</b>"
					+ " " + bookData.getIsbn();
			isbnView.setText(Html.fromHtml(isbn));

			bindSubscriptionText();
		} else {
			isbnView.setVisibility(View.GONE);
			subscriptionView.setVisibility(View.GONE);
		}
	}

	/**
	 * The banner is hidden whenever any tab exists and is shown only on a tab-less screen. There a
	 * revoked book shows its own message, kept only when non-empty, and expired and outdated books
	 * show fixed messages with their own background colours.
	 */
	private void updateStatusMessage() {

		if (tabNames.length > 0) {
			statusView.setVisibility(View.GONE);
		} else {
			String bookStatus = getBookStatus();
			int updateRequiredType = bookData.getUpdateRequiredType();

			if (bookStatus.equals("revokedBook")) {
				statusView.setVisibility(View.VISIBLE);
				String message = bookData.getRevokeMessage();
				if (!message.equals("")) {
					statusView.setText(message);
				}
			} else if (bookStatus.equals("expired")) {
				statusView.setVisibility(View.VISIBLE);
				statusView.setText(R.string.COMMON_EXPIRED_MSG);
				statusView.setBackgroundColor(getResources().getColor(
						R.color.orange));
			} else if (bookStatus.equals("outdated")) {
				if (updateRequiredType != -1) {
					statusView.setVisibility(View.VISIBLE);
					statusView
							.setText(R.string.COMMON_OUTDATED_VERSION_MSG);
					statusView.setBackgroundColor(Color
							.rgb(187, 53, 106));
				}
			}
		}
	}

	/**
	 * Uses the organization subscription. formatDate already returns a leading space, or an empty
	 * string when the date won't parse, and another space is added here, so an unparseable start
	 * date becomes a single space between the two labels.
	 */
	private void bindSubscriptionText() {

		String leftText = getResources().getString(
				R.string.OVERVIEW_SUBSCRIPTION_MESSAGE);
		Subscription subscription = bookData
				.findSubscription("organization");

		String date1 = formatDate(subscription.getStartDate());
		String middleText = getResources().getString(
				R.string.OVERVIEW_SUBSCRIPTION_MESSAGE2);
		String date2 = formatDate(subscription.getExpiry());

		date1 = " " + date1;
		middleText = " " + middleText;
		date2 = " " + date2;
		subscriptionView.setText(leftText + date1 + middleText + date2);
	}

	/**
	 * The title view is found on the calling thread, while enabling the tab and recolouring its
	 * title run on the UI thread, so this can be called from observer callbacks.
	 */
	private void setTabEnabled(int index, Boolean isEnabled) {
		final int constIndex = index;
		final TextView tabTitle;
		tabTitle = (TextView) tabHost.getTabWidget().getChildAt(index)
				.findViewById(android.R.id.title);
		final Boolean isTabEnabled = isEnabled;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tabHost.getTabWidget().getChildTabViewAt(constIndex)
						.setEnabled(isTabEnabled);
				if (isTabEnabled) {
					tabTitle.setTextColor(getResources().getColor(
							R.color.overviewTitleColor));
				} else {
					tabTitle.setTextColor(getResources().getColor(
							R.color.tabbing_disable));
				}

			}
		});
	}

	/**
	 * Works out an item count per tab and enables the tab from it. The overview tab returns early
	 * and is never disabled here. When the enrichment filter flag is on, the enrichments and
	 * quizzes tabs count 1 if the book is downloaded (status 1) and 0 otherwise, instead of
	 * counting their lists.
	 */
	private void updateTabState(int position, String tabkey,
			Boolean isReadable) {
		Boolean enableState;
		int itemCount = 0;

		if (tabkey.equals("overview")) {
			return;
		} else if (tabkey.equals("contents")) {
			itemCount = bookData.getSpineItems().size();
		} else if (tabkey.equals("enrichments")) {
			if (!getResources().getBoolean(R.bool.isToEnableEnrichmentFilter)) {
				itemCount = bookData.getEnrichments().size();
			} else {
				if (bookData.getDownloadStatus()!=1) {
					itemCount = 0;
				} else {
					itemCount = 1;
				}
			}
		} else if (tabkey.equals("quizzes")) {
			if (!getResources().getBoolean(R.bool.isToEnableEnrichmentFilter)) {
				itemCount = bookData.getGlossaryTerms().size();
			} else {
				if (bookData.getDownloadStatus()!=1) {
					itemCount = 0;
				} else {
					itemCount = 1;
				}
			}
		}

		else if (tabkey.equals("bookmarks")) {
			itemCount = bookData.getBookmarks().size();
		}
		// A tab is enabled only with at least one item and a readable book, e.g. 2 bookmarks on an
		// expired book leaves the bookmarks tab disabled.
		enableState = (itemCount >= 1 && isReadable) ? true : false;

		// Contents with more than one item stays enabled even for an unreadable book: 3 spine
		// items on an expired book is enabled, but 1 item is not.
		if (tabkey.equals("contents")
				&& itemCount > 1) {
			enableState = true;
		}

		setTabEnabled(position, enableState);
	}

	/**
	 * Fixed tab title style of 14sp bold with case kept as written, set once per tab at creation
	 * time.
	 */
	private void styleTabTitle(int index) {
		TextView tabTitle;
		tabTitle = (TextView) tabHost.getTabWidget().getChildAt(index)
				.findViewById(android.R.id.title);
		tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tabTitle.setTextColor(getResources().getColor(
				R.color.bookshelfTabColor));
		tabTitle.setTypeface(null, Typeface.BOLD);
		tabTitle.setAllCaps(false);
	}

	/**
	 * Shows the progress layout in state 3 (progress bar and cancel visible) and then sets the
	 * bar's value on the UI thread.
	 */
	private void showDownloadProgress(final Integer pageProgress) {

		setDownloadState(View.VISIBLE, 3);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overviewProgressBar.setProgress(pageProgress);
			}
		});

	}

	/**
	 * Precedence is revoked (book status 3) first, then any expired subscription, then update type
	 * 1 or 2 as outdated, else the empty string; e.g. a revoked book with an expired subscription
	 * returns revokedBook.
	 */
	private String getBookStatus() {

		if (bookData.getBookStatus()==3) {
			return "revokedBook";
		} else {
			ArrayList<Subscription> subscriptions = bookData.getSubscriptions();
			Subscription subCurrent;

			for (int i = 0; i < subscriptions.size(); i++) {
				subCurrent = subscriptions.get(i);
				if (subCurrent.getStatus().equals("expired")) {
					return "expired";
				}
			}

			int updateRequiredType = bookData.getUpdateRequiredType();
			if ((updateRequiredType == 1)
					|| (updateRequiredType == 2)) {
				return "outdated";
			}
		}
		return "";
	}

	/**
	 * Returns an empty string when the date can't be parsed. Otherwise it returns a space followed
	 * by a day, abbreviated month and year; right-to-left layouts format in English, other layouts
	 * in the device locale.
	 */
	private String formatDate(String d) {
		String formattedDate = "";

		Date parsedDate = AppUtils.getInstance().parseDate(d);
		if(parsedDate != null) {
			Locale locale = AppUtils.getInstance().isRtl(this) ? Locale.ENGLISH : Locale.getDefault();
			formattedDate = new SimpleDateFormat("dd MMM yyyy", locale).format(parsedDate);
			formattedDate = " " + formattedDate;
		}
		return formattedDate;
	}

	private View createTabIndicator(String title) {
		return buttonHelper.createTabView(title);
	}

	/**
	 * Handles the not-downloaded states. The progress layout is first shown and then hidden with
	 * state 0, which hides every bar, and the start-download icon is shown only for published
	 * books. Expired or revoked books then get a disabled, faded button and no icon, outdated
	 * books get the update label, and all others get the download label.
	 */
	private void updateReadButton() {
		Boolean isPublished = bookData.isPublished();
		showDownloadProgress(bookData.getPageDirection());
		setDownloadState(View.GONE, 0);
		String bookStatus = getBookStatus();

		if (isPublished != null && isPublished) {
			startDownloadImage.setVisibility(View.VISIBLE);
		}

		if (bookStatus.equals("expired") || bookStatus.equals("revokedBook")) {
			readButton.setEnabled(false);
			readButton.setAlpha((float) 0.4);
			startDownloadImage.setVisibility(View.GONE);
		} else if (bookStatus.equals("outdated")) {
			buttonHelper.setTabButton(readButton,
					this, getString(R.string.COMMON_UPDATE),
					R.drawable.selected_read_btn);
		} else {
			buttonHelper.setTabButton(readButton,
					ResourcesActivity.this, getString(R.string.OVERVIEW_BTN_DOWNLOAD),
					R.drawable.selected_read_btn);
		}
		updateCoverAlpha();
	}

	/**
	 * Status 3: hides the start icon, switches the button to its downloading look and shows the
	 * progress bar with the cancel button.
	 */
	private void showDownloadStarting() {
		startDownloadImage.setVisibility(View.GONE);
		buttonHelper.setTabButton(readButton,
				ResourcesActivity.this,
				getString(R.string.OVERVIEW_BTN_DOWNLOADING),
				R.drawable.btn_downloading_overview);
		showDownloadProgress(bookData.getPageDirection());
		updateCoverAlpha();
	}

	/**
	 * Status 1: the progress layout ends up hidden. From the bookshelf, expired or revoked books
	 * get a disabled button, outdated ones an update label with the start icon, and others a
	 * read-now label; opened from elsewhere, the label is always read-now.
	 */
	private void showReadState(boolean isFromBookshelf) {
		showDownloadProgress(bookData.getPageDirection());
		setDownloadState(View.GONE, 1);
		String bookStatus = getBookStatus();
		updateCoverAlpha();
		startDownloadImage.setVisibility(View.GONE);
		if (isFromBookshelf) {
			if (bookStatus.equals("expired")
					|| bookStatus.equals("revokedBook")) {
				readButton.setEnabled(false);
				readButton.setAlpha((float) 0.4);
				updateCoverAlpha();
			} else if (bookStatus.equals("outdated")) {
				startDownloadImage.setVisibility(View.VISIBLE);
				buttonHelper.setTabButton(readButton,
						this, getString(R.string.COMMON_UPDATE),
						R.drawable.selected_read_btn);
				updateCoverAlpha();
			} else {
				buttonHelper.setTabButton(readButton,
						this, getString(R.string.OVERVIEW_BTN_READ_NOW),
						R.drawable.selected_read_btn);
			}
		} else {
			buttonHelper.setTabButton(readButton,
					ResourcesActivity.this, getString(R.string.OVERVIEW_BTN_READ_NOW),
					R.drawable.selected_read_btn);
		}
	}

	/**
	 * Status 2: shows the progress layout with only the loader bar, hides the start icon and uses
	 * the downloading button look.
	 */
	private void showDownloadInProgress() {
		setDownloadState(View.VISIBLE, 2);
		startDownloadImage.setVisibility(View.GONE);
		buttonHelper.setTabButton(readButton,
				ResourcesActivity.this,
				getString(R.string.OVERVIEW_BTN_DOWNLOADING),
				R.drawable.btn_downloading_overview);
		updateCoverAlpha();
	}

	/**
	 * Maps the download status to a screen state: 1 is downloaded, 2 is in progress, 3 is
	 * starting, and -1, 0 and 4 are not downloaded; other values change nothing.
	 */
	private void updateDownloadUi(Integer downloadStatus, boolean isFromBookshelf) {
		switch (downloadStatus) {

		case 1:
			showReadState(isFromBookshelf);
			break;
		case 2:
			showDownloadInProgress();
			break;
		case 3:
			showDownloadStarting();
			break;
		case -1:
		case 0:
		case 4:
			updateReadButton();
			break;
		}
	}

	/**
	 * Passes readable as true for every tab, so after a download only the per-tab item counts
	 * decide which tabs are enabled.
	 */
	private void updateAllTabStates() {
		Boolean tabState = true;
		for (int index = 0, length = tabNames.length; index < length; index++) {
			updateTabState(index, tabNames[index], tabState);
		}
	}

	/**
	 * Needs bookData already set, since hasActivePortal is read here, and it fills tabNames before
	 * updateStatusMessage reads its length. tabHost.setup() must run before the TabWidget is used
	 * or tabs are added.
	 */
	private void initViews() {

		Bundle intent = getIntent().getExtras();
		tabNames = intent.getStringArray("tabsList");
		cacheManager = StorageLocations.getInstance();

		pager = (ViewPager) findViewById(R.id.pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setStripEnabled(false);
		tabWidget.setFocusableInTouchMode(false);

		coverImage = (NetworkImageView) findViewById(R.id.img_book_cover);
		readButton = (Button) findViewById(R.id.btn_read);
		overviewProgressBar = (ProgressBar) findViewById(R.id.progressBarOverview);
		loaderProgressBar = (ProgressBar) findViewById(R.id.progressBarLoader);
		cancelImage = (ImageView) findViewById(R.id.imgBtnCancel);
		bookTitleView = (TextView) findViewById(R.id.txt_book_title_overview);
		bookAuthorView = (TextView) findViewById(R.id.txt_book_author_overview);
		descriptionView = (TextView) findViewById(R.id.txtdesctitle);
		isbnView = (TextView) findViewById(R.id.txt_book_ISBN);
		subscriptionView = (TextView) findViewById(R.id.txtSubscriptionDate);
		statusView = (TextView) findViewById(R.id.txt_book_status);
		startDownloadImage = (ImageView) findViewById(R.id.imgStartDownload);
		progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
		ImageView mAccountActivity = (ImageView) findViewById(R.id.sample_book_tag);
		Boolean activePortal=bookData.hasActivePortal();
		if(mAccountActivity!=null && activePortal ){
			mAccountActivity.setVisibility(View.VISIBLE);
		}

		// The cancel image and the cover get the listener without a null check; only the read
		// button is optional in the layout.
		if (readButton != null) { // play button may be there or not
			readButton.setOnClickListener(clickListener);
		}

		// Created here because setupTabs and the button state methods later in onCreate rely on
		// it.
		buttonHelper = new TabIndicatorFactory(this);
		cancelImage.setOnClickListener(clickListener);
		updateStatusMessage();
		coverImage.setOnClickListener(clickListener);
	}

	/**
	 * Reads the saved reading position from the book's timestamp JSON, e.g. positionPercent 42
	 * gives href #pos_42. If parsing fails after the href is set, the spine id stays empty; with
	 * no saved data, the href is null.
	 */
	private void openReaderAtPosition(String key) {
		String positionHref = null;
		String layoutJson = bookData.getTimestampData();
		String spineId = "";

		if (layoutJson != null && !layoutJson.equals("")) {
			try {
				JSONObject layoutObj = new JSONObject(layoutJson);
				String pos = layoutObj.getString("positionPercent");
				positionHref = "#pos_" + pos;
				spineId = layoutObj.getString("spineId");
			} catch (JSONException jse) {
				jse.printStackTrace();
			}
		}
		launchReader(key, positionHref, spineId);
	}

	/**
	 * The dialog is bound to this book's id and the presenter, and it is marked forced.
	 */
	private void showRegisterDialog() {
		AccessCodeDialog accessCodeDialog = new AccessCodeDialog(this,
				R.layout.dialog_register_access,
				presenter, bookData.getBookId());
		accessCodeDialog.setForced(true);
	}

	@Override
	public void onSearchHit(int idx, AssetItem assetItem) {}

	/**
	 * Method to handle read now action
	 */
	public void onReadClicked() {
		// The redeem screen always opens the access-code dialog. Otherwise any required update
		// (type not -1) takes priority over download status: offline shows a snackbar, and online
		// clears the table of contents and sends code 100 to the presenter.
		if(isRedeemScreen) {
			showRegisterDialog();
		}else {
			int status = bookData.getDownloadStatus();
			int requiredUpdateType = bookData.getUpdateRequiredType();
			if (requiredUpdateType != -1) {
				if(NetworkUtils.getNetworkState(this) < 1){
					AppUtils.showSnackbar(this, (
							this.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE)),
							-1);
				}else {
					bookData.notifyChange("cleartoc","");
					presenter.onError(100, bookData.getBookId());
				}
				return;
			}
			// status 1: the book is downloaded and can be opened
			if (status == 1) {
				openReaderAtPosition(bookData.getBookId());
			} else if (status == 4
					|| status == -1
					|| status == 0) {
				// A network state below 1 is treated as offline here and above.
				if (NetworkUtils.getNetworkState(this) < 1) {
					AppUtils.showSnackbar(
							this,
							(this.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE)),
							-1);
				} else {
					presenter.onError(100, bookData.getBookId());
				}
			}
		}
	}

	/**
	 * Indexes of 7 and up open a presenter dialog for the book. Lower indexes wrap the item's JSON
	 * under asset together with the book id and pass it to the presenter.
	 */
	@Override
	public void onSearchMatch(int idx, ContentItem matchItem) {
		if (idx >= 7) {
			final String bookId = bookData.getBookId();
			presenter.showDialog(idx, bookId, this);
		} else {
			String val = matchItem.toJson();
			JSONObject container;
			try {
				container = new JSONObject(val);
				JSONObject content = new JSONObject();
				content.put("asset", container);
				content.put("bookId", bookData.getBookId());
				presenter.handleAction(idx, content, this);
			} catch (JSONException jse) {
				jse.printStackTrace();
			}

		}
	}

	/**
	 * For a web URL (http or https), the cover is first looked for as a PNG named after the book
	 * id in the book's storage folder. If that file decodes, the book's cover URL is switched to
	 * the local path, observers are notified and the bitmap cache is seeded, so the loader below
	 * reads the local file.
	 */
	public void loadCoverImage(NetworkImageView imageView) {

		String coverImageUrl = bookData.getCoverUrl();
		Log.d("Morgan", "CoverImagePath*****" + coverImageUrl);

		if (!(coverImageUrl.indexOf("http://") == -1)
				|| !(coverImageUrl.indexOf("https://") == -1)) {

			String cacheFolder = StorageLocations.getInstance().getFolderPath(bookData.getBookId());
			String imageName = bookData.getBookId() + AppConstants.pngExtension;
			String localCoverPath = cacheFolder + '/' + imageName;
			Bitmap bmp = BitmapFactoryInstrumentation.decodeFile(localCoverPath);
			if (bmp != null) {
				bookData.setCoverUrl(localCoverPath);
				bookData.notifyChange("coverImageDownloaded", null);
				String key = ImageCache.buildCacheKey(localCoverPath);
				ImageCache.bitmapCache.put(key, bmp);
				coverImageUrl = localCoverPath;
			}
		}
		// The listener supplies the placeholder and fallback images, and setImageUrl then binds
		// the same URL to the view.
		imageLoader.get(coverImageUrl, imageCacheProvider.createImageListener(
				imageView, R.drawable.placeholder,
				R.drawable.book_cover_default_large,
				bookData.getBookId()));
		imageView.setImageUrl(coverImageUrl, imageLoader);
	}

	/**
	 * The button reflects the current download status only when opened from the bookshelf and is
	 * hidden otherwise; the redeem label is applied afterwards, so it overrides any status label.
	 */
	public void initReadButton() {

		if (launchedFromBookshelf) {
			updateDownloadUi(bookData.getDownloadStatus(), true);
		}else{
			readButton.setVisibility(View.GONE);
		}

		if (isRedeemScreen) {
			buttonHelper.setTabButton(readButton,
					this, getString(R.string.BOOKSHELF_REDEEM_ACCESS_TITLE),
					R.drawable.selected_read_btn);
		}
	}

	@Override
	public String getSpineId() {
		return bookData.getTitle();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Order matters here: bookData must exist before initViews, initViews must create tabHost,
	 * pager and buttonHelper before the adapter and setupTabs, and the presenter is fetched only
	 * at the end. Any exception prints its stack trace and closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_overview);
		try {
			serviceLocator = ServiceLocator.getInstance();
			BookshelfPresenter bookshelfModel = (BookshelfPresenter) serviceLocator.getModelStrict("LIBRARY_PROXY");

			bookData = bookshelfModel.getCurrentBook();
			super.setContentSource(bookData);
			if (getIntent().hasExtra("isRedeemScreen")) {
				isRedeemScreen = getIntent().getBooleanExtra(
						"isRedeemScreen", false);
				AppUtils.showSnackbar(this,
						(this.getString(R.string.MYGROUP_REDEEM_MESSAGE)),
						0);
			}
			bookData.addObserver(this);
			initViews();
			tabManager = new TabPagerAdapter(this, tabHost, pager);
			bindBookInfo();
			setupTabs();
			setupToolbar();
			initReadButton();

			ApplicationMediator applicationMediator = (ApplicationMediator) serviceLocator
					.getEventStrict("ApplicationMediator");
			presenter = applicationMediator.getDataHandler();
			presenter.onViewReady(this);
			super.setResultSink(presenter);

			imageCacheProvider = ImageCache.getInstance(getApplicationContext());
			imageLoader = imageCacheProvider.getImageLoader();
			if (isRedeemScreen) {
				presenter.openUrl(bookData.getBookId(), bookData.getCoverUrl());
			} else {
				loadCoverImage(coverImage);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			finish();
		}
	}

	/**
	 * Stops observing the book, drops two cached entries from the service locator and tells the
	 * presenter the screen is going away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bookData != null) {
			bookData.deleteObserver(this);
		}
		serviceLocator.removeCache("INITIALIZE_BOOKDETAIL");
		serviceLocator.removeCache("INITIALIZE_ANNOTATION");
		if (presenter != null) {
			presenter.onBackPressed();
		}
	}

	/**
	 * Only the toolbar's home (close) item is handled, and it finishes the screen; true is
	 * returned for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			this.finish();
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// dummy entry stored in the saved state
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAnnotationsLoaded(JSONObject spineItemsArray) {
		presenter.onError(103,
				spineItemsArray instanceof JSONObject ? JSONObjectInstrumentation.toString(spineItemsArray) : spineItemsArray.toString());
	}

	/**
	 * Every notification is assumed to carry a DataEvent, and only downloadStatusChanged is acted
	 * on. The button update is posted to the UI thread. When status reaches 1, the presenter gets
	 * code 104, tabs are re-evaluated, the status banner is hidden, and the overview fragment, if
	 * showing and enabled by the resource flag, refreshes its enrichments.
	 */
	@Override
	public void update(Observable observable, Object data) {
		DataEvent event = (DataEvent) data;

		if(event.name.equals("downloadStatusChanged")) {
			final Integer downloadStatus = (Integer) event.data;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateDownloadUi(downloadStatus, false);
				}
			});
			if (downloadStatus == 1)  {
				presenter.onError(104,bookData.getBookId());
				updateAllTabStates();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusView.setVisibility(View.GONE);
						if (getResources().getBoolean(R.bool.showEnrichmentInOverview)) {
							Fragment currentFragment = tabManager.getCurrentFragment();
							if (currentFragment instanceof OverviewFragment) {
								OverviewFragment overviewFragment = (OverviewFragment) currentFragment;
								overviewFragment.refreshEnrichments();
								overviewFragment.setStatusVisibility(View.GONE);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Only the first tab whose id is bookmarks is disabled, after which the loop stops.
	 */
	@Override
	public void onSearchCleared() {
		for (int index = 0, length = tabNames.length; index < length; index++) {
			String tabName = tabNames[index];
			if (tabName.equals("bookmarks")) {
				setTabEnabled(index, false);
				break;
			}
		}
	}

	/**
	 * Passes the book id to the presenter with code 101; the click listener calls this for the
	 * cancel image.
	 */
	public void onCancelClicked() {
		presenter.onError(101, bookData.getBookId());
	}
}
