/*
 * Hosts the annotation feed screen of the reader, either as two tabs over a pager (a "time" list
 * and a "contents" list) or, when launched with the flash-card extra, as a single flash-card
 * fragment. onCreate builds the views, registers itself with a shared service registry, builds the
 * chosen content, and then aligns the tagged-only checkbox with the model. The feed view object
 * and the upload bridge reach the activity through the onItem and onFeedLoaded callbacks. The
 * activity forwards user actions such as filter badges, group edits, deletes and audio items to
 * them. Filter state lives in an AnnotationModel that is read when content is built, refreshed
 * into badges on resume and cleared on destroy.
 */
package com.tordenex.reader.feeds;

import app.feed.FeedCache;
import app.feed.FeedStore;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.main.BaseActivity;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;

import feedcontract.FeedFragment;
import app.annotation.FeedLoadListener;
import app.events.Facade;
import app.storage.Settings2;
import app.feeds2.FeedsView;
import app.book.data.BookOutline;
import app.book.Group;
import app.bookshelf.TabPagerAdapter;
import app.search.view.TabIndicatorFactory;
import app.norvelia.GroupsDialog;
import app.ui.dialog.PopupBase;
import app.annotation4.AnnotationUploadManager;
import app.book.reader.AppUtils;
import app.annotations2.Highlight;
import app.annotations2.AudioDownload;
import app.annotation.AnnotationFeedView;
import app.model.AnnotationModel;
import app.core.Mediator;
import reader.FeedsScreen;
import flashcards.AllCardsFragment;
import flashcards.KeyFactsFragment;
import flashcards.RevisionCardsFragment;
import app.core.ServiceLocator;
import retag.RetagHelpDialog;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the feed-load and feed-view callbacks, and is the click listener for the three
 * filter-badge cancel buttons.
 */
@Instrumented
public class FeedsActivity extends BaseActivity implements FeedLoadListener, AnnotationFeedView,
        View.OnClickListener {

    private ActionBar actionBar;
    private AnnotationUploadManager bridge;
    private RelativeLayout expandCollapseContainer;
    private TextView expandAllView, collapseAllView;
    private CheckBox taggedAnnotationsCheckBox;
    private RelativeLayout retagContainer, filterLayout;
    private FeedsView feedsView;
    private GroupsDialog selectorPopup;
    private PopupBase actionPopup;

    /**
     * Tab id of the visible tab, starting at "time". The tab-change listener updates it, and
     * setExpandCollapseVisibility reads it.
     */
    private String currentTab = "time";
    private TextView retagHelpView;
    private TextView  filtersView;

    private Facade feedsViewRegistry;
    /**
     * Holds the model's badge-refresh flag as read in the last onResume.
     */
    private boolean needsBadgeRefresh;
    /**
     * Filter and sync model, taken from feedsView when tabs or flash cards are built. Later badge,
     * checkbox and destroy code reads it.
     */
    private AnnotationModel bookData;
    private TextView chapterCountBadge, annotationCountBadge, groupCountBadge;
    private ImageView cancelChapterBadgeButton, cancelAnnotationBadgeButton, cancelGroupBadgeButton;
    private LinearLayout annotationSelector, chapterSelector, groupSelector;
    private FrameLayout feedsLayout;
    private TabHost tabHost;
    private View filterSelectorContainer;
    private TabPagerAdapter tabAdapter;
    private NonSwipeableViewPager feedsPager;
    private TabIndicatorFactory tabViewFactory;
    /**
     * Output slots written by configureTab and read right after by setupTabs. They are null and ""
     * for an unknown tab name.
     */
    private Class<?> currentTabClass;
    private String currentTabTitle;
    private View highlightAnchor;
    /**
     * Set once in onCreate from the "isFromFlashCard" intent extra. It selects the flash-card
     * layout, title and hidden filters.
     */
    private boolean isFlashcardMode = false;

    /**
     * Becomes false only when updateFragments gets no cards, no filtering and no active search.
     * setContentVisible can also change it.
     */
    private boolean contentVisible = true;

    /**
     * Shared handler for the expand-all, collapse-all, retag-help and filters views. Expand and
     * collapse act only when the pager's current fragment is a FeedStore; otherwise those clicks
     * do nothing.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FeedFragment currentFragment = (FeedFragment) tabAdapter.getCurrentFragment();
            FeedStore expandCollapseInterface = null;
            if (currentFragment instanceof FeedStore)
                expandCollapseInterface = (FeedStore) currentFragment;

            switch (v.getId()) {
                case R.id.txt_collapse_all:
                    if (expandCollapseInterface != null) {
                        // The two labels swap between the same two colours, so the label that is
                        // not the last action keeps the highlight colour.
                        expandAllView.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
                        collapseAllView.setTextColor(getResources().getColor(R.color.settingDialogText));
                        expandCollapseInterface.collapseAll();
                    }
                    break;
                case R.id.txt_expand_all:
                    if (expandCollapseInterface != null) {
                        expandAllView.setTextColor(getResources().getColor(R.color.settingDialogText));
                        collapseAllView.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
                        expandCollapseInterface.expandAll();
                    }
                    break;
                case R.id.txt_how_to_retag:
                    new RetagHelpDialog(FeedsActivity.this);
                    break;
                case R.id.txt_filters:
                    // The filter screen is started first. Then the time-tab fragment, if it
                    // exists, has its filters reset.
                    openFilters(FeedsActivity.this);
                    FeedCache fModel = getFeedModel();
                    if (fModel != null) {
                        fModel.resetFilters();
                    }
                    break;
            }
        }
    };


    /**
     * Called after each new popup is shown, because showAnnotationMenu replaces actionPopup every
     * time. On dismiss it brings the overlay dim back from 150 to 0.
     */
    private void setupPopupDismissListener() {
        actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                getActionPopup(FeedsActivity.this).dismiss();
                setOverlayAlpha(0);
            }
        });
    }

    /**
     * Flash-card path: it places a fresh AllCardsFragment into flashCardsLayout instead of
     * building tabs. It still captures the model and clears the pending flash-card flag.
     */
    private void showFlashCards() {
        bookData = feedsView.getModel();
        resetPendingFlag();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flashCardsLayout, new AllCardsFragment());
        transaction.commit();
    }

    /**
     * Builds one tab per name, with "time" at pager index 0 and "contents" at index 1.
     * getFeedModel and getFeedStore depend on that order. In flash-card mode only "flashcard" is
     * added.
     */
    private void setupTabs() {
        bookData = feedsView.getModel();
        resetPendingFlag();

        tabAdapter = new TabPagerAdapter(this, tabHost, feedsPager);
        String[] tabNames = {"time", "contents"};
        if (isFlashcardMode) {
            tabNames = new String[]{"flashcard"};
        }

        int tabCount = tabNames.length;

        // A single empty Bundle is passed to every tab.
        Bundle tabParams = new Bundle();
        for (int i = 0; i < tabCount; i++) {
            configureTab(tabNames[i]);

            // Uses the factory's custom indicator view when it returns one. Otherwise it falls
            // back to a plain text indicator with the same title.
            View tabIcon = getTabView(currentTabTitle);
            if (tabIcon != null) {
                tabAdapter.addTab(tabHost.newTabSpec(tabNames[i]).setIndicator(tabIcon), currentTabClass, tabParams);
            } else {
                tabAdapter.addTab(tabHost.newTabSpec(tabNames[i]).setIndicator(currentTabTitle), currentTabClass, tabParams);
            }

            // Must come after addTab, because it styles the tab widget child at the same index.
            styleTab(i);
        }
    }

    /**
     * Maps a tab name to its fragment class and localized title through the currentTabClass and
     * currentTabTitle fields, and returns nothing. The values are reset first, so an unmatched
     * name leaves null and "".
     */
    private void configureTab(String tabName) {
        currentTabClass = null;
        currentTabTitle = "";

        if (tabName.equals("time")) {
            currentTabClass = FeedCache.class;
            currentTabTitle = getString(R.string.FEEDS_TAB_TIME);
        } else if (tabName.equals("contents")) {
            currentTabClass = FeedStore.class;
            currentTabTitle = getString(R.string.COMMON_TAB_CONTENT);
        } else if (tabName.equals("flashcard")) {
            currentTabClass = AllCardsFragment.class;
            currentTabTitle = getString(R.string.READER_FLASHCARDS);
        }
    }

    /**
     * Dims the content by changing the alpha of the feeds layout's foreground drawable (0 to 255).
     * 0 clears the dim and 150 is used while a popup is open.
     */
    private void setOverlayAlpha(int value) {
        feedsLayout.getForeground().setAlpha(value);
    }

    private void setExpandCollapseListeners() {
        if (expandAllView != null) {
            expandAllView.setOnClickListener(tabClickListener);
        }
        if (collapseAllView != null) {
            collapseAllView.setOnClickListener(tabClickListener);
        }
    }

    /**
     * Shows one badge row per active filter kind, labelled with its count. For example, three
     * chapter ids show "3 " plus the chapter label. A count of zero hides the row.
     */
    private void updateBadges() {
        AnnotationModel model = bookData;

        int chapterBadgeCount = model.getChapterIds().size();
        int annotationBadgeCount = model.getTypeFilters().size();
        int groupBadgeCount = model.getSelectedCollections().size();

        if (chapterBadgeCount > 0) {
            chapterSelector.setVisibility(View.VISIBLE);
            String chapterLabel = getString(R.string.FEEDS_CHAPTER_BADGE);
            chapterCountBadge.setText(chapterBadgeCount + " " + chapterLabel);
        } else {
            chapterSelector.setVisibility(View.GONE);
        }

        if (annotationBadgeCount > 0) {
            annotationSelector.setVisibility(View.VISIBLE);
            String annotationLabel = getString(R.string.FEEDS_ANNOTAION_BADGE);
            annotationCountBadge.setText(annotationBadgeCount + " " + annotationLabel);
        } else {
            annotationSelector.setVisibility(View.GONE);
        }

        if (groupBadgeCount > 0) {
            groupSelector.setVisibility(View.VISIBLE);
            String groupLabel = getString(R.string.COMMON_GROUP);
            groupCountBadge.setText(groupBadgeCount + " " + groupLabel);
        } else {
            groupSelector.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title text of tab widget child number index to 14sp, bold, not all caps, in the tab
     * colour. In flash-card mode the title is hidden, so the single tab shows no label.
     */
    private void styleTab(int index) {
        TextView textView = (TextView) tabHost.getTabWidget().getChildAt(index)
                .findViewById(android.R.id.title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setAllCaps(false);

        if(isFlashcardMode)
            textView.setVisibility(View.GONE);
    }

    /**
     * Uses the layout's Toolbar as the action bar. The title is feeds, or flash cards in
     * flash-card mode. The up button uses a close icon that finish() handles in
     * onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.COMMON_FEEDS);
        if (isFlashcardMode)
            getSupportActionBar().setTitle(R.string.READER_FLASHCARDS);

        getSupportActionBar().setLogo(R.drawable.blank_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_toolbar);
        getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.BACK));
        getSupportActionBar().show();

    }

    /**
     * Static accessors that forward to private members. The anonymous listeners and the dialog
     * subclass in this class call them with FeedsActivity.this.
     */
    static TabPagerAdapter getTabAdapter(FeedsActivity feedsActivity) {
        return feedsActivity.tabAdapter;
    }

    static PopupBase getActionPopup(FeedsActivity feedsActivity) {
        return feedsActivity.actionPopup;
    }

    static TextView getCollapseAllView(FeedsActivity feedsActivity) {
        return feedsActivity.collapseAllView;
    }

    static TextView getExpandAllView(FeedsActivity feedsActivity) {
        return feedsActivity.expandAllView;
    }

    static void setCurrentTab(FeedsActivity feedsActivity, String string) {
        feedsActivity.currentTab = string;
    }

    static void applyPopupUpdate(FeedsActivity feedsActivity, JSONArray jSONArray, Highlight highlight) {
        feedsActivity.sendFeedsUpdate(jSONArray, highlight);
    }

    static void openFilters(FeedsActivity feedsActivity) {
        feedsActivity.openFeedsFilter();
    }

    static void setOverlayAlphaFor(FeedsActivity feedsActivity, int value) {
        feedsActivity.setOverlayAlpha(value);
    }

    static void bindExpandCollapse(FeedsActivity feedsActivity) {
        feedsActivity.setExpandCollapseListeners();
    }

    /**
     * Must run after bookData is set. If the model wants sync-only and feeds are loaded, checking
     * the box fires its listener, because initViews left it unchecked. That listener calls
     * setTaggedAnnotations(true), and then refreshAll runs again. Without loaded feeds, the retag
     * row is hidden and sync-only is turned off.
     */
    private void syncTaggedCheckbox() {
        boolean accountReady = feedsView.isFeedsLoaded();
        AnnotationModel model = bookData;
        if (model.isSyncOnly()) {
            if (accountReady) {
                taggedAnnotationsCheckBox.setChecked(true);
            } else {
                retagContainer.setVisibility(View.GONE);
                model.setSyncOnly(false);
            }
            feedsView.refreshAll();
        } else if (!accountReady) {
            retagContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the pending flash-card flag and refreshes the proxy only when the flag was set, so
     * repeat calls do nothing.
     */
    private void resetPendingFlag() {
        if (bookData.hasFlashCardPending()) {
            bookData.setFlashCardPending(false);
            feedsView.refreshProxy();
        }
    }

    /**
     * Copies each array element as a string. An element that throws JSONException is logged and
     * skipped, so the result can be shorter than the array.
     */
    private ArrayList<String> toStringList(JSONArray jsonArray) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                items.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    private View getTabView(String tabName) {
        return tabViewFactory.createTabView(tabName);
    }

    // Applies the selected groups to the highlight and sends it as an update.
    private void sendFeedsUpdate(JSONArray array, Highlight item) {
        // Drops the reference to the group dialog that produced this update.
        selectorPopup = null;
        JSONObject payload = new JSONObject();
        try {
            item.setGroups(array);
            // If setting groups or serializing throws, payload stays an empty object and is still
            // sent with the "update" action.
            payload = item.toJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bridge.handleRequest("", payload, "update");
    }

    /**
     * Registers a FeedsScreen under a fixed key in the singleton registry only if none is cached
     * yet, so later activity instances reuse it. It then sends this activity on that key.
     */
    private void initFeedsView() {
        feedsViewRegistry = ServiceLocator.getInstance();
        String key = "INITIALIZE_FEEDS_VIEW";
        if (!feedsViewRegistry.hasCache(key)) {
            feedsViewRegistry.putCache(key, new FeedsScreen());
        }
        feedsViewRegistry.sendEvent(key, this);
    }

    private void setupBadgeViews() {
        // On phones, the filter selector container is moved below the filters label with margins
        // from resources. Tablets keep the layout's own placement.
        if (!AppUtils.isTablet(this)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int left = (int) getResources().getDimension(R.dimen.filter_left_margin);
            int top = (int) getResources().getDimension(R.dimen.filter_top_margin);
            params.setMargins(left, top, 0, 0);
            params.addRule(RelativeLayout.BELOW, filtersView.getId());
            filterSelectorContainer.setLayoutParams(params);
        }

        chapterSelector = (LinearLayout) findViewById(R.id.chapter_topic_selector);
        annotationSelector = (LinearLayout) findViewById(R.id.annotation_selector);
        groupSelector = (LinearLayout) findViewById(R.id.group_selector);
        chapterCountBadge = (TextView) findViewById(R.id.chapter_count_badge);
        annotationCountBadge = (TextView) findViewById(R.id.annotation_count_badge);
        groupCountBadge = (TextView) findViewById(R.id.group_count_badge);
        cancelAnnotationBadgeButton = (ImageView) findViewById(R.id.btn_cancel_annotation_badge);
        cancelChapterBadgeButton = (ImageView) findViewById(R.id.btn_cancel_chapter_badge);
        cancelGroupBadgeButton = (ImageView) findViewById(R.id.btn_cancel_group_badge);
        // The cancel buttons use the activity's onClick, not tabClickListener.
        cancelChapterBadgeButton.setOnClickListener(this);
        cancelAnnotationBadgeButton.setOnClickListener(this);
        cancelGroupBadgeButton.setOnClickListener(this);
    }

    /**
     * Binds every view field, so it must run before the other setup steps. The retag row starts
     * visible and the checkbox starts unchecked. syncTaggedCheckbox then adjusts both.
     */
    private void initViews() {
        actionBar = getActionBar();
        feedsPager = (NonSwipeableViewPager) findViewById(R.id.feeds_pager);
        expandCollapseContainer = (RelativeLayout) findViewById(R.id.expand_collapse_container);
        expandAllView = (TextView) findViewById(R.id.txt_expand_all);
        collapseAllView = (TextView) findViewById(R.id.txt_collapse_all);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // Needed before tabs can be added to a TabHost that is not inside a TabActivity.
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(false);
        filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
        feedsLayout = (FrameLayout) findViewById(R.id.feedsLayout);
        filterSelectorContainer = findViewById(R.id.filter_selector_container);
        filtersView = (TextView) findViewById(R.id.txt_filters);
        taggedAnnotationsCheckBox = (CheckBox) findViewById(R.id.chkbox_tagged_annotations);
        retagHelpView = (TextView) findViewById(R.id.txt_how_to_retag);

        retagContainer = (RelativeLayout) findViewById(R.id.retag_annotation_view);
        retagContainer.setVisibility(View.VISIBLE);
        taggedAnnotationsCheckBox.setChecked(false);

        // Registered before syncTaggedCheckbox runs, so the checkbox changes made there also
        // update the model.
        taggedAnnotationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTaggedAnnotations(isChecked);
            }
        });

        tabViewFactory = new TabIndicatorFactory(this);
        setupBadgeViews();
        filtersView.setOnClickListener(tabClickListener);
        retagHelpView.setOnClickListener(tabClickListener);

        setupToolbar();

        // Flash-card mode has no filtering, so the untagged filter row and the filter layout are
        // hidden.
        if (isFlashcardMode) {
            ((RelativeLayout) findViewById(R.id.layout_filter_untagged)).setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
        }
    }

    private void openFeedsFilter() {
        Intent intent = new Intent(this, FeedsFilterActivity.class);
        // Marks the filter screen as opened from the feeds screen.
        intent.putExtra("launchFromFeeds", true);
        startActivity(intent);
    }

    @Override
    public ArrayList<BookOutline> getLibraryBooks() {
        return feedsView.getGroups();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It does nothing if the pager
     * has no current fragment yet.
     */
    public void refreshCurrentTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FeedFragment f = (FeedFragment) getTabAdapter(FeedsActivity.this).getCurrentFragment();
                if (f != null) {
                    f.refresh();
                }
            }
        });
    }

    /**
     * Records whether there is anything to show, then pushes each list to whichever flash-card
     * fragments are attached. For example, an empty cards list, no filtering and no active search
     * sets contentVisible to false. If feedsView is null, the flag is left as it was.
     */
    public void updateFragments(ArrayList<Highlight> applicationCards, ArrayList<Highlight> cards, ArrayList<Highlight> factsList, ArrayList<Highlight> revisionHighlights, boolean beFiltered) {
        if (cards.size() > 0 || beFiltered) {
            contentVisible = true;
        } else {
            if (feedsView != null) {
                if (!feedsView.getSettingsModel().isSearching()) {
                    contentVisible = false;
                }
            }
        }
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment requiredFragment = fragments.get(i);
            if (requiredFragment instanceof AllCardsFragment) {
                ((AllCardsFragment) requiredFragment).updateAllCards(applicationCards, cards, beFiltered);
            } else if (requiredFragment instanceof KeyFactsFragment) {
                ((KeyFactsFragment) requiredFragment).updateList(factsList, beFiltered);
            } else if (requiredFragment instanceof RevisionCardsFragment) {
                ((RevisionCardsFragment) requiredFragment).updateList(revisionHighlights, beFiltered);
            }
        }
    }

    @Override
    public FeedStore getFeedStore() {
        // Index 1 is the "contents" tab added by setupTabs.
        return (FeedStore) tabAdapter.getFragment(1);
    }

    /**
     * The argument is honoured only off the "time" tab. On "time" the expand/collapse row is
     * always hidden.
     */
    public void setExpandCollapseVisibility(int visibility) {
        if (!currentTab.equals("time")) {
            expandCollapseContainer.setVisibility(visibility);
        } else {
            expandCollapseContainer.setVisibility(View.GONE);
        }
    }

    public void setContentVisible(boolean contentVisibile) {
        this.contentVisible = contentVisibile;
    }
    
    /**
     * Looks up the item by id in the bridge and sends the bridge a JSON string with its id, the
     * current book id, its download URL, an empty file id and type "voice". If a put throws, the
     * partly filled object is still sent.
     */
    @Override
    public void showToast(String string) {
        AudioDownload detail = (AudioDownload) bridge.getBookById(string);
        JSONObject info = null;
        try {
            info = new JSONObject();
            info.put("id", string);
            info.put("bookId", Settings2.currentBookId);
            info.put("url", detail.getDownloadUrl());
            info.put("fileId", "");
            info.put("type", "voice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Serializes the object through the instrumentation helper instead of calling toString on
        // it directly.
        bridge.clearBook(JSONObjectInstrumentation.toString(info));
    }

    @Override
    public ArrayList<Group> getCollections() {
        return feedsView.getHighlightList();
    }

    /**
     * The registry callback delivers the feed view here. The cast throws if a different Mediator
     * type arrives.
     */
    @Override
    public void onItem(Mediator suite) {
        this.feedsView = (FeedsView) suite;
    }

    /**
     * Receives the upload bridge that the group, audio and delete paths use.
     */
    @Override
    public void onFeedLoaded(Mediator suite) {
        bridge = (AnnotationUploadManager) suite;
    }

    @Override
    public FeedCache getFeedModel() {
        // Index 0 is the "time" tab added by setupTabs.
        return (FeedCache) tabAdapter.getFragment(0);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public Group getCurrentCollection() {
        return feedsView.getCurrentItem();
    }

    /**
     * Same lookup and JSON as showToast, but with the item's label in place of the book id, and
     * passed to removeUpload.
     */
    @Override
    public void openAnnotation(String string) {
        AudioDownload detail = (AudioDownload) bridge.getBookById(string);
        JSONObject info = null;
        try {
            info = new JSONObject();
            info.put("id", string);
            info.put("label", detail.getLabel());
            info.put("url", detail.getDownloadUrl());
            info.put("fileId", "");
            info.put("type", "voice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bridge.removeUpload(JSONObjectInstrumentation.toString(info));
    }

    /**
     * Opens a group picker listing the highlight's current groups against all collections. Saving
     * routes through applyPopupUpdate to sendFeedsUpdate. The content is dimmed while the popup is
     * open.
     */
    @Override
    public void showAnnotationMenu(final Highlight highlight, View anchor) {
        selectorPopup = new GroupsDialog(this, anchor, toStringList(highlight.getGroups()), getCollections()) {
            @Override
            public void saveGroups(JSONArray selections) {
                applyPopupUpdate(FeedsActivity.this, selections, highlight);
            }
        };
        // actionPopup must be set before setupPopupDismissListener attaches to it.
        actionPopup = selectorPopup.getDialog();
        selectorPopup.show(null);
        setOverlayAlpha(150);
        setupPopupDismissListener();
    }

    public View getHighlightAnchor() {
        return this.highlightAnchor;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_feeds);

        if (getIntent().getExtras() != null)
            isFlashcardMode = getIntent().getBooleanExtra("isFromFlashCard", false);

        // initViews must run before setOverlayAlpha, which needs feedsLayout. Both content
        // builders read feedsView, which this class assigns only in onItem, and they run after
        // initFeedsView.
        initViews();
        setOverlayAlpha(0);

        initFeedsView();
        if (isFlashcardMode) {
            showFlashCards();
        } else {
            setupTabs();
        }

        syncTaggedCheckbox();

        // Keeps the pager and currentTab in step with the TabHost. Leaving "time" binds the
        // expand/collapse handlers, and the row shows only when the contents fragment has content.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                getTabAdapter(FeedsActivity.this).onTabChanged(tabId);
                setCurrentTab(FeedsActivity.this, tabId);
                if (tabId.equals("time")) {
                    setExpandCollapseVisibility(View.GONE);
                } else {
                    bindExpandCollapse(FeedsActivity.this);
                    FeedStore feedStore = getFeedStore();
                    if (feedStore.hasContent())
                        setExpandCollapseVisibility(View.VISIBLE);
                    else
                        setExpandCollapseVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Clears the model's flash-card and badge flags, detaches from the feed view by passing null,
     * and removes the model's observers before normal teardown.
     */
    @Override
    protected void onDestroy() {
        bookData.setFlashCardPending(false);
        bookData.setBadgeRefresh(false);
        feedsView.onActivityAttached(null);
        bookData.deleteObservers();
        super.onDestroy();
    }

    /**
     * Returns true for every item, so all menu selections are treated as handled. Only home, the
     * close icon, acts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Badges are rebuilt on each resume only when the model flags a refresh. For example, this
     * happens after returning from the filter screen with that flag set.
     */
    @Override
    protected void onResume() {
        super.onResume();

        needsBadgeRefresh = bookData.isBadgeRefreshNeeded();
        if (needsBadgeRefresh)
            updateBadges();

    }

    /**
     * Each cancel hides its own badge row and clears the matching selection in the feed view:
     * annotation types, chapters or groups.
     */
    @Override
    public void onClick(View view) {
        int buttonId = view.getId();

        switch (buttonId) {
            case R.id.btn_cancel_annotation_badge:
                annotationSelector.setVisibility(View.GONE);
                feedsView.clearAnnotations();
                break;
            case R.id.btn_cancel_chapter_badge:
                chapterSelector.setVisibility(View.GONE);
                feedsView.clearHighlights();
                break;
            case R.id.btn_cancel_group_badge:
                groupSelector.setVisibility(View.GONE);
                feedsView.clearVisibleHighlights();
                break;
        }
    }

    public boolean isContentVisible() {
        return contentVisible;
    }

    public ArrayList<Highlight> getSelectedItems() {
        return feedsView.getVisibleFeedList();
    }

    @Override
    public AnnotationModel getAnnotationModelView() {

        return feedsView.getModel();
    }

    @Override
    public void setHighlightAnchor(View view) {

        highlightAnchor = view;
    }

    /**
     * Stores the checkbox state as the model's sync-only flag and refreshes every feed list.
     */
    protected void setTaggedAnnotations(boolean isChecked) {

        bookData.setSyncOnly(isChecked);
        feedsView.refreshAll();
    }

    /**
     * Forwards the id and action code to the feed view. For code 105 it also closes this screen.
     */
    @Override
    public void scrollToAnnotation(String string, int i) {
        feedsView.onFeedAction(string, i);
        if (i == 105) {
            finish();
        }
    }

    @Override
    public void deleteAnnotationView(Highlight item) {
        // Sends the highlight's id with action code 107.
        feedsView.onFeedAction(item.getId(), 107);
    }

    /**
     * finish() only schedules closing, so feedsView can still launch the annotation afterwards.
     */
    public void openChapter(String id) {
        finish();
        feedsView.launchAnnotation(id);
    }
}
