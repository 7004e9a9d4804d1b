/*
 * Flashcard screen with three tabs (all cards, key facts and revision cards) in a non-swipeable
 * pager. initMediators registers a handler and sends it this activity, and onItem must have stored
 * the FlashCardMediator before the next line uses it. The activity then asks the mediator to load
 * annotations and exposes the mediator's lists to the tab fragments. refreshFragments pushes new
 * lists into each attached tab fragment and decides whether content is shown.
 */
package com.tordenex.reader.flashcard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.main.BaseActivity;

import app.storage.ItemCallback;

import app.events.Facade;
import app.core.ServiceLocator;
import app.core.Mediator;
import app.annotations2.Highlight;
import app.bookshelf.TabPagerAdapter;
import app.search.view.TabIndicatorStub;

import flashcards.AllCardsFragment;
import flashcards.KeyFactsFragment;
import flashcards.RevisionCardsFragment;

import data.DataManager;

import java.util.ArrayList;
import java.util.List;

import org.cambridge.he.spiral.R;

public class FlashCardActivity extends BaseActivity implements ItemCallback {

	private TabIndicatorStub tabIndicatorFactory;
	private TabHost tabHost;
	private TabPagerAdapter tabAdapter;
	private NonSwipeableViewPager viewPager;
	private FlashCardMediator flashcardMediator;
	private Facade mediatorRegistry;
	/**
	 * Starts true, is changed by refreshFragments and setShowContent, and is read through
	 * hasContent.
	 */
	private boolean showContent=true;

	/**
	 * Returns a raw two-item list. Index 0 holds the fragment class for the localized tab title,
	 * or null when the title matches none, and index 1 holds the title itself.
	 */
	private ArrayList getTabEntries(String type) {
		Class targetFragmentClass = null;
		if(type.equals(getString(R.string.READER_FLASHCARDS_ALL_CARDS))){
			targetFragmentClass = AllCardsFragment.class;
		}else if(type.equals(getString(R.string.READER_FLASHCARDS_KEYFACTS))){
			targetFragmentClass = KeyFactsFragment.class;
		}else if(type.equals(getString(R.string.READER_FLASHCARDS_REVISION_CARDS))){
			targetFragmentClass = RevisionCardsFragment.class;
		}
		ArrayList tabData = new ArrayList();
		tabData.add(targetFragmentClass);
		tabData.add(type);
		return tabData;
	}


	private View createTabIndicator(String title) {
		return tabIndicatorFactory.createTabView(title);
	}

	/**
	 * flashcardMediator is assigned only in onItem, so the event sent here has to lead to onItem
	 * being called before setActivity runs.
	 */
	private void initMediators() {
		mediatorRegistry = ServiceLocator.getInstance();
		mediatorRegistry.putCache("initializeFlashcard", new FlashCardMediatorHandler());
		mediatorRegistry.sendEvent("initializeFlashcard", this);
		flashcardMediator.setActivity(this);
	}



	private void initTabs(){
		tabIndicatorFactory = new TabIndicatorStub(this);
		viewPager = (NonSwipeableViewPager)findViewById(R.id.pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.getTabWidget().setFocusableInTouchMode(false);
		tabAdapter = new TabPagerAdapter(this,tabHost, viewPager);
        // A limit of 3 keeps all three tab fragments alive, so refreshFragments can find each of
        // them in the fragment manager.
        viewPager.setOffscreenPageLimit(3);
	}

	/**
	 * Adds the flashcard tabs to the tab host.
	 */
	private void addTabs(){

     	// Tab keys are localized strings, and getTabEntries compares against the same resources.
     	// Each tab gets its own Bundle with its title under "NativeLogs", and a null indicator
     	// from the factory falls back to a text indicator.
     	String[] tabTexts = {getString(R.string.READER_FLASHCARDS_ALL_CARDS), getString(R.string.READER_FLASHCARDS_KEYFACTS),getString(R.string.READER_FLASHCARDS_REVISION_CARDS)};
		int tabSize = tabTexts.length;
		ArrayList tabEntries = null;
		Class targetFragmentClass = null;
		String indicatorTitle =null;
		Bundle mBundle;


		for(int tabIndex=0;tabIndex<tabSize;tabIndex++){

			tabEntries = getTabEntries(tabTexts[tabIndex]);
			targetFragmentClass = (Class) tabEntries.get(0);
			indicatorTitle = (String) tabEntries.get(1);
			View createTabIndicator = createTabIndicator(indicatorTitle);
			mBundle = new Bundle();
			mBundle.putString("NativeLogs", tabTexts[tabIndex]);

			if(createTabIndicator!=null){
				tabAdapter.addTab(tabHost.newTabSpec(tabTexts[tabIndex]).setIndicator(createTabIndicator), targetFragmentClass, mBundle);
			}else{
				tabAdapter.addTab(tabHost.newTabSpec(tabTexts[tabIndex]).setIndicator(indicatorTitle), targetFragmentClass, mBundle);

			}

			// Called after addTab so the widget has a child at tabIndex.
			styleTabTitle(tabIndex);
		}
	}

	private void setupToolbar() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		getSupportActionBar().setTitle(getResources().getString(R.string.READER_FLASHCARDS));
		getSupportActionBar().setLogo(R.drawable.blank_logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_flashcard_back);
		getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.BACK));		
		getSupportActionBar().show();
	}

	private void styleTabTitle(int tag) {
		View tabView = tabHost.getTabWidget().getChildAt(tag);
        TextView textView = (TextView) tabView.findViewById(android.R.id.title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setAllCaps(false);
    }

	@Override
	public void onItem(Mediator item) {
		flashcardMediator = (FlashCardMediator)item;				
	}

	public ArrayList<Highlight> getAllCards() {
		return flashcardMediator.getHighlights();
	}

	public boolean hasContent(){
		return showContent;
	}
	
	public ArrayList<Highlight> getKeyFacts() {
		return flashcardMediator.getNotes();
	}

	/**
	 * Closes this screen first, then passes the note type to the mediator's
	 * launchAnnotationFromFeeds.
	 */
	public void finishWithType(String defaultNoteType) {
		finish();
		flashcardMediator.launchAnnotationFromFeeds(defaultNoteType);
	}
	
	/**
	 * showContent becomes true when allCards is non-empty or status is true. Otherwise it becomes
	 * false only if the mediator exists and its filter is not searching, and it keeps its old
	 * value in the remaining cases. For example, empty allCards with status false during a search
	 * leaves showContent unchanged. Each attached tab fragment then receives its own list and the
	 * status.
	 */
	public void refreshFragments(ArrayList<Highlight> allCards, ArrayList<Highlight> keyFacts,
			ArrayList<Highlight> revisionCards, boolean status) {
		
		if(allCards.size()>0 || status){
			showContent=true;
		}else{
			if(flashcardMediator!=null){
				if (!flashcardMediator.getFilter().isSearching()) {
					showContent=false;
				}
		  }
		}
		
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (fragment instanceof AllCardsFragment) {
				((AllCardsFragment) fragment).updateAllCards(allCards,null, status);
			} else if (fragment instanceof KeyFactsFragment) {
				((KeyFactsFragment) fragment).updateList(keyFacts,status);
			} else if (fragment instanceof RevisionCardsFragment) {
				((RevisionCardsFragment) fragment).updateList(revisionCards,status);
			}
		}
	}

	public void setShowContent(boolean bloadCheck) {
		this.showContent = bloadCheck;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flashcard_activity);
        // Progress is shown here and hidden in onDestroy. initMediators must come before
        // loadAnnotations, which uses the mediator it obtains.
        DataManager.getInstance().showProgress(getString(R.string.READER_LOADING_CONTENT), "", Boolean.FALSE);
        initMediators();
        initTabs();
        flashcardMediator.loadAnnotations();
        addTabs();
        setupToolbar();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DataManager.getInstance().hideProgress();
		// Pairs with the setActivity call made in initMediators.
		flashcardMediator.clearActivity();
		mediatorRegistry.getEvent("FlashCardMediator");

	}


	/**
	 * Finishes on the Up button, and returns true for every item, so no selection reaches the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}


}
