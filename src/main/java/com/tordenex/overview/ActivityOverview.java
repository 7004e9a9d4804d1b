/*
 * Runs a book detail screen: cover image, title, author, description, ISBN and subscription text,
 * a status banner, a tab strip of fragments, and one read/download button whose label and progress
 * views follow the book's download status. onCreate takes the current book from the
 * "LIBRARY_PROXY" model, registers as its observer, binds views, fills the text, builds tabs,
 * toolbar and initial button, then gets the controller from the ApplicationMediator and loads the
 * cover. getBookStatus reduces the book to "revokedBook", "expired", "outdated" or "", and that
 * string drives cover dimming, button labels, tab enabling and the banner. Download status changes
 * arrive later through update() and are applied on the UI thread. Clicks are sent to the
 * controller as numeric codes together with the book id.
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

import app.bookshelf.TabPagerAdapter;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import app.events.Facade;
import app.book.data.AssetItem;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.ui.dialog.AccessCodeDialog;
import events.DataEvent;
import fragments.BookmarksFragment;
import fragments.ContentsFragment;
import fragments.EnrichmentsFragment;
import fragments.OverviewFragment;
import fragments.QuizzesFragment;
import fragments.TeacherSupportFragment;
import app.mediator.ApplicationMediator;
import app.book.Book;
import app.book.Subscription;
import app.core.ServiceLocator;
import app.storage.Settings2;
import app.search.view.ReaderCallbacks;
import app.search.view.TabIndicatorFactory;
import app.book.reader.AppUtils;
import app.book.reader.ImageCache;
import app.book.reader.NetworkUtils;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the current Book and reacts to its download status changes. It also handles search and
 * annotation callbacks by wrapping the data as JSON and passing it to the controller taken from
 * the ApplicationMediator.
 */
@Instrumented
public class ActivityOverview extends BaseOverviewClass{

    private ViewPager pager;
    private TabHost tabHost;
    private TabPagerAdapter tabAdapter;
    private TextView titleText,authorText,descriptionText,isbnText,subscriptionText;
    private NetworkImageView coverImage ;
    private Button readButton;
    private ProgressBar overviewProgressBar,loaderProgressBar;
    private StorageLocations dataManager;
    private ImageView downloadIcon,cancelImage;
    private TextView statusText;
    private RelativeLayout progressLayout;
    /**
     * Scratch output of resolveTabFragment, read right after each call in the setupTabs loop.
     */
    private  String tabTitle;
    /**
     * Tab identifiers from the intent's "tabsList" extra. Position i in this array is also tab i
     * in the TabWidget, which is how the tab helpers index tabs.
     */
    private String[] tabNames;
    private ImageCache imageHelper;
    private ImageLoader imageLoader;
    private Facade appContainer;
    /**
     * Set together with tabTitle by resolveTabFragment. It stays null for an unknown tab name.
     */
    private Class <?> tabFragmentClass;
    private TabIndicatorFactory buttonStyler;
    private Book book;
    /**
     * Set in setupTabs, so setupTabs must run before setupInitialButton reads it.
     */
    private boolean isLaunchedFromBookshelf;
    /**
     * Null until the middle of onCreate, so click and search handlers depend on onCreate having
     * reached that point.
     */
    private ReaderCallbacks overviewController;
    /**
     * Taken from the "isRedeemScreen" intent extra and false when the extra is absent. When true,
     * the read button opens the access-code dialog instead of reading or downloading.
     */
    private boolean isRedeemScreen;

    /**
     * One listener shared by the cover, the read button and the cancel image. Tapping the cover
     * does exactly what the read button does.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.img_book_cover:
                case R.id.btn_read:
                    onReadButtonClicked();
                    break;
                case R.id.imgBtnCancel:
                    cancelDownload();
                    break;
                case R.id.img_btn_cross:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds one tab per name in tabNames, then styles it and enables or disables it. The intent
     * must carry both "isLaunchedFromBookshelf" and "tabsList", or the null array throws here and
     * onCreate's catch closes the screen. The same extras Bundle instance is passed to every
     * addTab call.
     */
    private void setupTabs() {

        Bundle bundle = getIntent().getExtras();
        isLaunchedFromBookshelf = bundle.getBoolean("isLaunchedFromBookshelf");
        String statusType = getBookStatus();
        // True only when the book is not revoked, expired or outdated. Example: for an outdated
        // book this is false, so updateTabEnabled disables every tab except overview, and contents
        // when it has more than one TOC item.
        Boolean isTabEnabled = statusType.equals("");
        tabNames = bundle.getStringArray("tabsList");

        // Quizzes may be launched when the resource flag allows it, or whenever the screen was not
        // opened from the bookshelf.
        Boolean canLaunchQuiz = getResources().getBoolean(R.bool.canLaunchQuizFromBookShelfOverview) || !isLaunchedFromBookshelf;

        Bundle extras = new Bundle();
        extras.putBoolean("canLaunchQuiz", canLaunchQuiz);
        extras.putBoolean("isLaunchedFromBookshelf", isLaunchedFromBookshelf);

        int tabCount = tabNames.length;
        for (int i = 0; i < tabCount; i++) {

            String tabName = tabNames[i];
            // Sets tabTitle and tabFragmentClass for this name. An unrecognised name gives an
            // empty title and a null fragment class.
            resolveTabFragment(tabName);

            if (tabName.equals("overview") || tabName.equals("contents")){
                extras.putString("bookStatus", statusType);
            }
            // Uses the styled view from TabIndicatorFactory when there is one, and falls back to
            // the plain title text.
            View indicator = createTabIndicator(tabTitle);
            if (indicator != null) {
                tabAdapter.addTab(tabHost.newTabSpec(tabNames[i]).
                        setIndicator(indicator), tabFragmentClass, extras);
            } else {
                tabAdapter.addTab(tabHost.newTabSpec(tabNames[i]).
                        setIndicator(tabTitle), tabFragmentClass, extras);
            }
            // Relies on the tab just added being TabWidget child i, so tabs must be added in array
            // order.
            styleTabTitle(i);
            updateTabEnabled(i, tabNames[i], isTabEnabled);
        }
    }

    /**
     * setSupportActionBar must come first, so that getSupportActionBar returns this toolbar's
     * action bar for the calls below.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Window window = getWindow();
        window.getDecorView().setBackgroundColor(Color.WHITE);
        getSupportActionBar().setTitle(getResources().getString(R.string.OVERVIEW_TITLE_BOOK_INFO));
        getSupportActionBar().setLogo(R.drawable.blank_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_toolbar);
        getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.BACK));
        getSupportActionBar().show();
    }

    /**
     * Shows the cover at full opacity only when download status is 1 and the book is not revoked,
     * expired or outdated. In every other case it is dimmed to 0.2. Example: downloaded (1) but
     * expired gives 0.2, and downloaded with status "" gives 1.0.
     */
    private void updateCoverAlpha() {
        boolean isBookPublished = book.getDownloadStatus() == 1 ;
        if (isBookPublished) {
            String mBookstatus = getBookStatus();
            if (mBookstatus.equals("revokedBook") || mBookstatus.equals("expired") || mBookstatus.equals("outdated")) {
                coverImage.setAlpha((float) 0.2);
            } else {
                coverImage.setAlpha((float) 1.0);
            }
        }else{
            coverImage.setAlpha((float) 0.2);

        }

    }

    /**
     * Both outputs are reset first so that a name matching no branch does not inherit the previous
     * tab's class and title.
     */
    private void resolveTabFragment(String tabName){
        tabFragmentClass = null;
        tabTitle = "";

        if(tabName.equals("overview")){
            tabFragmentClass = OverviewFragment.class;
            tabTitle = getString(R.string.OVERVIEW);
        }
        else if(tabName.equals("contents")){
            tabFragmentClass = ContentsFragment.class;
            tabTitle = getString(R.string.COMMON_TAB_CONTENT);
        }
        else if(tabName.equals("enrichments")){
            tabFragmentClass = EnrichmentsFragment.class;
            tabTitle = getString(R.string.COMMON_TAB_ENRICHMENT);
        }
        else if(tabName.equals("quizzes")){
            tabFragmentClass = QuizzesFragment.class;
            tabTitle = getString(R.string.COMMON_TAB_QUIZZES);
        }
        else if(tabName.equals("bookmarks")){
            tabFragmentClass = BookmarksFragment.class;
            tabTitle = getString(R.string.OVERVIEW_BOOKMARKS);
        }
        else if (tabName.equals("teacherSupport")) {
            tabFragmentClass = TeacherSupportFragment.class;
            tabTitle = getString(R.string.OVERVIEW_TEACHER_SUPPORT);
        }
    }


    /**
     * button is a View visibility constant for the progress layout, and readButtonState is one of
     * the states handled by updateProgressVisibility. The cover is dimmed to 0.2 while the layout
     * is visible and restored to 1.0 otherwise. runOnUiThread runs the action at once on the UI
     * thread and queues it from any other thread.
     */
    private void showProgressState(Integer button, final Integer readButtonState) {
        progressLayout.getVisibility();
        cancelImage.getVisibility();
        final Integer visibility = button;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(visibility);
                updateProgressVisibility(readButtonState);
                coverImage.setAlpha((float) 1.0);
                if (visibility == View.VISIBLE) {
                    coverImage.setAlpha((float) 0.2);
                }
            }
        });

    }

    /**
     * States -1, 0, 1 and 4 hide all three views. State 2 shows only the loader bar. State 3 shows
     * the progress bar with its cancel image. Any other value leaves the views unchanged.
     */
    private void updateProgressVisibility(int viewState) {
        int visibilityState = View.GONE;
        switch (viewState) {
            case -1:
            case 0:
            case 1:
            case 4:
                overviewProgressBar.setVisibility(visibilityState);
                cancelImage.setVisibility(visibilityState);
                loaderProgressBar.setVisibility(visibilityState);
                break;
            case 2:
                overviewProgressBar.setVisibility(View.GONE);
                cancelImage.setVisibility(View.GONE);
                loaderProgressBar.setVisibility(View.VISIBLE);
                break;
            case 3:
                overviewProgressBar.setVisibility(View.VISIBLE);
                cancelImage.setVisibility(View.VISIBLE);
                loaderProgressBar.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * Despite the name, this builds a reader launch request and hands it to onSearchResponse, with
     * readerLaunchOrigin fixed at 1. org.json's put removes the key when the value is null, so a
     * null readerHref leaves "href" out.
     */
    private void logReaderLaunch(String readerLink,String readerHref,String readerIdref){
        JSONObject data = new JSONObject();
        try {
            data.put("key", readerLink);
            data.put("href", readerHref);
            data.put("idref", readerIdref);
            data.put("readerLaunchOrigin", 1);
            onSearchResponse(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Author text becomes "<COMMON_BY> <author>" when an author is present. For example, author
     * "X" shows the localized "by" string, a space and "X". Otherwise the null or empty author is
     * set as it is.
     */
    private void populateBookInfo() {

        String description = book.getDescription();
        titleText.setText(book.getTitle());
        String author = book.getAuthor();
        String readerByText = "";
        if (author != null && !author.equals("")){
            String res = getResources().getString(R.string.COMMON_BY);
            readerByText+= res + " ";
            readerByText+= author;
        }else{
            readerByText= author;
        }

        authorText.setText(readerByText);
        // A null or blank description is replaced by the default description string before
        // trimming.
        if (description == null || description.trim().isEmpty()) {
            description = getString(R.string.OVERVIEW_DESCRIPTION_TEXT);
        }
        descriptionText.setText(description.trim());
        // ISBN and subscription lines are shown only when the default bookshelf features flag is
        // false. The ISBN label is made bold through Html.fromHtml.
        if (!getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
            /* Setup ISBN */
            String isbnTitle = getResources().getString(R.string.OVERVIEW_ISBN);
            String isbnStr = "<b>" + isbnTitle + "</b> ";
            isbnStr += book.getIsbn();
            isbnText.setText(Html.fromHtml(isbnStr));
            /* Setup subscriptionText */
            updateSubscriptionText();
        }else {
            isbnText.setVisibility(View.GONE);
            subscriptionText.setVisibility(View.GONE);
        }

        // The teacher-support layout hides everything but the title. Course "2" selects the
        // teacher edition title, and Settings2.currentRole must not be null here.
        if (getResources().getBoolean(R.bool.showTeachersSupportTab)) {
            authorText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            isbnText.setVisibility(View.GONE);
            subscriptionText.setVisibility(View.GONE);
            if (Settings2.currentRole.equalsIgnoreCase("2")) {
               titleText.setText(R.string.OVERVIEW_TEACHER_EDITION);
            } else {
                titleText.setText(R.string.OVERVIEW_STUDENT_EDITION);
            }
        }
    }

    /**
     * The banner appears only when there are no tabs at all. With any tab present it is hidden.
     * bindViews sets tabNames before calling this. A revoked book shows the banner but keeps the
     * existing text when the revoke message is empty. Expired uses an orange background.
     */
    private void updateStatusMessage() {
        if(tabNames.length <= 0) {
            String mBookstatus = getBookStatus();
            int updateRequired = book.getUpdateRequiredType();
            if (mBookstatus.equals("revokedBook")) {
                statusText.setVisibility(View.VISIBLE);
                String revokedMsg = book.getRevokeMessage();
                if (!revokedMsg.equals(""))
                    statusText.setText(revokedMsg);
            } else if (mBookstatus.equals("expired")) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.COMMON_EXPIRED_MSG);
                statusText.setBackgroundColor(getResources().getColor(R.color.orange));
            } else if (mBookstatus.equals("outdated")) {
                // getBookStatus returns "outdated" only for update types 1 or 2, so this test
                // passes for those values.
                if (updateRequired != -1) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.COMMON_OUTDATED_VERSION_MSG);
                    statusText.setBackgroundColor(Color.rgb(187, 53, 106));
                }
            }
        }else{
            statusText.setVisibility(View.GONE);
        }
    }
    /**
     * The book must have an "organization" subscription here, or getStartDate throws. formatDate
     * already adds a leading space and one more is added here. A date that fails to parse leaves
     * just a single space in the text.
     */
    private void updateSubscriptionText() {
        String firstMsg = getResources().getString(R.string.OVERVIEW_SUBSCRIPTION_MESSAGE);
        Subscription organizationSubscription = book.findSubscription("organization");
        String sub_date = organizationSubscription.getStartDate();
        sub_date = " " + formatDate(sub_date);
        String secondMsg = " " + getResources().getString(R.string.OVERVIEW_SUBSCRIPTION_MESSAGE2);
        String expiryDate = organizationSubscription.getExpiry();
        expiryDate = " " + formatDate(expiryDate);
        String displayString = firstMsg + sub_date + secondMsg + expiryDate;
        subscriptionText.setText(displayString);

    }
    /**
     * The title view is looked up on the calling thread. The enabled flag and the text colour are
     * applied inside the UI-thread runnable.
     */
    private void setTabEnabled(int index , Boolean status) {
        TextView title = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
        final Boolean isTabEnabled = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabHost.getTabWidget().getChildTabViewAt(index).setEnabled(isTabEnabled);
                if (isTabEnabled) {
                    title.setTextColor(getResources().getColor(R.color.overviewTitleColor));
                } else {
                    title.setTextColor(getResources().getColor(R.color.tabbing_disable));
                }
            }

        });
    }

    /**
     * Works out an item count per tab. When the enrichment filter flag is set, enrichments,
     * teacherSupport and quizzes count 1 if downloaded (status 1) and 0 otherwise. Otherwise they
     * use enrichment or glossary sizes. The overview tab is never touched, and unknown names count
     * 0.
     */
    private void updateTabEnabled(int tabPosition, String tabName, Boolean isContentAvailable) {
        int itemCount;
        Boolean isTabEnabled ;
        if(tabName.equals("overview")){
            return;
        } else if (tabName.equals("contents")) {
            itemCount = book.getTocItems().size();
        } else if (tabName.equals("enrichments")) {
            if(!getResources().getBoolean(R.bool.isToEnableEnrichmentFilter)) {
                itemCount = book.getEnrichments().size();
            }else{
                if(book.getDownloadStatus() == 1)
                    itemCount = 1;
                else
                    itemCount = 0;
            }
        }else if (tabName.equals("teacherSupport")) {
            if(!getResources().getBoolean(R.bool.isToEnableEnrichmentFilter)) {
                itemCount = book.getEnrichments().size();
            }else{
                if(book.getDownloadStatus() == 1)
                    itemCount = 1;
                else
                    itemCount = 0;
            }
        }
        else if(tabName.equals("quizzes")){
            if(!getResources().getBoolean(R.bool.isToEnableEnrichmentFilter)) {
                itemCount = book.getGlossaryTerms().size();
            }else {
                if (book.getDownloadStatus() == 1)
                    itemCount = 1;
                else
                    itemCount = 0;
            }
        } else if(tabName.equals("bookmarks")){
            itemCount = book.getSpineItems().size();
        }else{
            itemCount = 0;
        }

        // Base rule: disabled when there are no items or content is unavailable.
        if(itemCount < 1 || !isContentAvailable){
            isTabEnabled = false;
        }else{
            isTabEnabled = true;
        }
        // Contents overrides the base rule when it has more than one TOC item. Example: 3 TOC
        // items on an expired book first gives false, then true here. With exactly 1 item the base
        // rule stands.
        if(tabName.equals("contents")){
            if(itemCount > 1){
                isTabEnabled = true;
            }
        }
        /*Teacher support tab is always disabled*/
        if(tabName.equals("teacherSupport")){
            isTabEnabled = false;
        }
        setTabEnabled(tabPosition, isTabEnabled);
    }

    /**
     * The local tabTitle shadows the field of the same name. Index i must already exist in the
     * TabWidget.
     */
    private void styleTabTitle(int index) {
        TextView tabTitle = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tabTitle.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
        tabTitle.setTypeface(null, Typeface.BOLD);
        tabTitle.setAllCaps(false);
    }

    /**
     * Switches to progress state 3, with the progress bar and cancel image visible and the cover
     * dimmed, then sets the bar to the given value on the UI thread.
     */
    private void setProgress2(final Integer progress) {
        showProgressState(View.VISIBLE, 3);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overviewProgressBar.setProgress(progress);
            }
        });
    }


    /**
     * Priority order: revoked first, then any expired subscription, then update type 1 or 2 as
     * "outdated", else "". Example: a revoked book with an expired subscription still returns
     * "revokedBook". An update type of 0 or -1 gives "".
     */
    private String getBookStatus() {
        // status 3 marks a revoked book
        if (book.getBookStatus() == 3) {
            return "revokedBook";
        } else {
            ArrayList<Subscription> listSubscription = book.getSubscriptions();
            // The first subscription with status "expired" decides the result. Other subscriptions
            // are not checked after it.
            for (int i = 0; i < listSubscription.size(); i++) {
                Subscription sbs = listSubscription.get(i);

                if (sbs.getStatus().equals("expired")) {
                    return "expired";
                }
            }
            int updateReq = book.getUpdateRequiredType();
            if (updateReq == 1 || updateReq == 2) {
                return "outdated";
            } else {
                return "";
            }
        }


    }

    /**
     * Returns "" when parsing fails. Otherwise it returns a space followed by "dd MMM yyyy":
     * two-digit day, abbreviated month, four-digit year. Right-to-left layouts force English month
     * names, and other layouts use the default locale.
     */
    private String formatDate(String dateStr2Parse){
        String formattedDate = "";

        Date parsedDate = AppUtils.getInstance().parseDate(dateStr2Parse);
        if(parsedDate !=null){
            Locale localeInUse = null;
            if(AppUtils.getInstance().isRtl(this)){
                localeInUse = Locale.ENGLISH;
            }else {
                localeInUse = Locale.getDefault();
            }
            DateFormat df = new SimpleDateFormat("dd MMM yyyy", localeInUse);
            formattedDate = df.format(parsedDate);
            formattedDate = " " + formattedDate;
        }


        return formattedDate;
    }

    private View createTabIndicator(String tabTitle) {
        return buttonStyler.createTabView(tabTitle);
    }

    /**
     * Used for books that are not stored locally (-1, 0, 4). setProgress2 posts progress state 3
     * and the following call posts GONE with state 0. Because runnables run in posting order, the
     * progress views end up hidden. Expired or revoked books get a disabled, faded button and a
     * non-clickable cover. Outdated books show "update" and all others show "download".
     */
    private void updateReadButtonState() {
        Boolean isBookPublished = book.isPublished();
        setProgress2(book.getPageDirection());
        showProgressState(View.GONE, 0);
        String mBookstatus = getBookStatus();
        // isPublished returns a Boolean that may be null, so null is checked before unboxing.
        if (isBookPublished != null) {
            if (isBookPublished) {
                downloadIcon.setVisibility(View.VISIBLE);
            }
        }
        if (mBookstatus.equals("expired") || mBookstatus.equals("revokedBook")) {
            readButton.setEnabled(false);
            readButton.setAlpha((float) 0.4);
            downloadIcon.setVisibility(View.GONE);
            coverImage.setEnabled(false);
        } else if (mBookstatus.equals("outdated")) {
            buttonStyler.setTabButton(readButton, this,
                    getString(R.string.COMMON_UPDATE), R.drawable.selected_read_btn);
        } else {
            buttonStyler.setTabButton(readButton, this,
                    getString(R.string.OVERVIEW_BTN_DOWNLOAD), R.drawable.selected_read_btn);
        }
        updateCoverAlpha();
    }

    /**
     * Status 3, the start of a download: hides the download icon, shows the downloading label and
     * puts up the determinate progress state through setProgress2.
     */
    private void showStartingDownload() {
        downloadIcon.setVisibility(View.GONE);
        buttonStyler.setTabButton(readButton, this, getString(R.string.OVERVIEW_BTN_DOWNLOADING), R.drawable.btn_downloading_overview);
        setProgress2(book.getPageDirection());
        updateCoverAlpha();

    }

    /**
     * isInitialized is true on first display (setupInitialButton) and false for updates from
     * update(). When false, the status checks are skipped and the button always reads "read now",
     * even for an expired or revoked book.
     */
    private void showReadyState(boolean isInitialized) {
        setProgress2(book.getPageDirection());
        showProgressState(View.GONE, 1);
        String bookStatus = getBookStatus();
        updateCoverAlpha();
        downloadIcon.setVisibility(View.GONE);

        if (isInitialized) {
            if (bookStatus.equals("expired") || bookStatus.equals("revokedBook")) {
                readButton.setEnabled(false);
                readButton.setAlpha((float) 0.4);
                updateCoverAlpha();
            } else if (bookStatus.equals("outdated")) {
                downloadIcon.setVisibility(View.VISIBLE);
                buttonStyler.setTabButton(readButton, this,
                        getString(R.string.COMMON_UPDATE), R.drawable.selected_read_btn);
                updateCoverAlpha();
            } else {
                buttonStyler.setTabButton(readButton, this,
                        getString(R.string.OVERVIEW_BTN_READ_NOW), R.drawable.selected_read_btn);
            }
        } else {
            buttonStyler.setTabButton(readButton, this,
                    getString(R.string.OVERVIEW_BTN_READ_NOW), R.drawable.selected_read_btn);
        }
    }

    /**
     * Status 2: progress layout visible with only the loader bar (state 2), plus the downloading
     * label.
     */
    private void showDownloadingState() {
        showProgressState(View.VISIBLE, 2);
        downloadIcon.setVisibility(View.GONE);
        buttonStyler.setTabButton(readButton, this, getString(R.string.OVERVIEW_BTN_DOWNLOADING), R.drawable.btn_downloading_overview);
        updateCoverAlpha();
    }

    /**
     * A status outside -1 to 4 changes nothing. The Integer is unboxed by the switch, so null
     * would throw.
     */
    private void updateButtonForStatus(Integer status, boolean isInitialized) {
        // download status: 1 downloaded, 2 downloading, 3 starting, -1/0/4 not available locally
        switch (status) {
            case -1:
            case 0:
                updateReadButtonState();
                break;

            case 1:
                showReadyState(isInitialized);
                break;

            case 2:
                showDownloadingState();
                break;
            case 3:
                showStartingDownload();
                break;

            case 4:
                updateReadButtonState();
                break;
        }
    }

    /**
     * Passes true for content availability, so after a download each tab is enabled by its item
     * counts alone.
     */
    private void refreshTabs() {
        int tabCount = tabNames.length;
        for(int i = 0 ; i < tabCount; i++){
            updateTabEnabled(i, tabNames[i], true);
        }
    }

    /**
     * Must run after book is set, because hasActivePortal is read here. It must also run before
     * the TabPagerAdapter is created and before setupTabs, which need tabHost, pager and
     * buttonStyler. TabHost.setup() is required before tabs can be added when TabHost is used
     * outside a TabActivity.
     */
    private void bindViews() {
        Bundle bundle = getIntent().getExtras();
        tabNames = bundle.getStringArray("tabsList");
        dataManager = StorageLocations.getInstance();
        pager = findViewById(R.id.pager);
        tabHost = findViewById(R.id.tabhost);
        tabHost.setup();

        tabHost.getTabWidget().setStripEnabled(false);
        tabHost.getTabWidget().setFocusableInTouchMode(false);
        coverImage =  findViewById(R.id.img_book_cover);
        readButton = findViewById(R.id.btn_read);
        overviewProgressBar = findViewById(R.id.progressBarOverview);
        loaderProgressBar = findViewById(R.id.progressBarLoader);
        cancelImage = findViewById(R.id.imgBtnCancel);
        titleText = findViewById(R.id.txt_book_title_overview);
        authorText = findViewById(R.id.txt_book_author_overview);
        descriptionText =  findViewById(R.id.txtdesctitle);
        isbnText =  findViewById(R.id.txt_book_ISBN);
        subscriptionText = findViewById(R.id.txtSubscriptionDate);
        statusText = findViewById(R.id.txt_book_status);
        downloadIcon = findViewById(R.id.imgStartDownload);
        progressLayout = findViewById(R.id.progressBarLayout);
        ImageView isSampleBookTag = findViewById(R.id.sample_book_tag);
        Boolean isSampleBook = book.hasActivePortal();
        // The sample tag view may be missing from the layout, and it is shown only when the book
        // has an active portal.
        if(isSampleBookTag != null) {
            if (isSampleBook) {
                isSampleBookTag.setVisibility(View.VISIBLE);
            }
        }
        if (readButton != null) {
            readButton.setOnClickListener(clickListener);
        }
        buttonStyler = new TabIndicatorFactory(this);
        cancelImage.setOnClickListener(clickListener);

        updateStatusMessage();
        coverImage.setOnClickListener(clickListener);
    }

    /**
     * Reads "positionPercent" and "spineId" from the book's timestamp JSON. Example:
     * positionPercent "42" gives href "#pos_42". With no stored data, href stays null and spineId
     * "". If spineId is missing, the exception leaves the position already set and spineId "".
     */
    private void openReaderAt(String bookid) {
        Settings2.sessionId = "overview";
        String position = null;
        String layoutJson = book.getTimestampData();
        String spineId = "";
        if (layoutJson!=null && !layoutJson.equals("")){
            try {
                final JSONObject layoutObject = new JSONObject(layoutJson);
                position = layoutObject.getString("positionPercent");
                position = "#pos_" + position;
                spineId = layoutObject.getString("spineId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        logReaderLaunch(bookid,position,spineId);

    }

    /**
     * setForced(true) is applied to the access-code dialog built for this book id and the
     * controller.
     */
    private void showRegisterDialog() {
        AccessCodeDialog dlgCode = new AccessCodeDialog(this,
                R.layout.dialog_register_access, overviewController, book.getBookId());
        dlgCode.setForced(true);
    }

    /**
     * Entry types 7 and above go straight to the controller's dialog with only the book id, and
     * the asset is not read. Lower types send {"asset": <asset JSON>, "bookId": id} to
     * handleAction.
     */
    @Override
    public void onSearchHit(int entryType, AssetItem asset) {
        if(entryType >= 7){
            String bid = book.getBookId();
            overviewController.showDialog(entryType, bid, this);
            return;
        }

        String strAsset = asset.toJson();
        try {
            JSONObject jAsset = new JSONObject(strAsset);
            JSONObject jReturn = new JSONObject();
            jReturn.put("asset", jAsset);
            jReturn.put("bookId", book.getBookId());
            overviewController.handleAction(entryType, jReturn, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 101 with the book id to the controller.
     */
    public void cancelDownload() {
        overviewController.onError(101, book.getBookId());
    }

    /**
     * Same as onSearchHit, except the content item's JSON is placed under the same "asset" key.
     */
    @Override
    public void onSearchMatch(int entryType, ContentItem item) {
        if(entryType >= 7){
            String bid = book.getBookId();
            overviewController.showDialog(entryType, bid, this);
            return;
        }
        String strItem = item.toJson();
        try {
            JSONObject jItem = new JSONObject(strItem);
            JSONObject jReturn = new JSONObject();
            jReturn.put("asset", jItem);
            jReturn.put("bookId", book.getBookId());
            overviewController.handleAction(entryType, jReturn, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order of checks: redeem screen, then any update type other than -1, then download status.
     * Example: update type 0 is not "outdated" for getBookStatus, yet here it still takes the
     * update path. Statuses 2 and 3, download in progress, do nothing. A network state below 1
     * counts as offline and only shows a snackbar.
     */
    public void onReadButtonClicked() {

        if(isRedeemScreen){
            showRegisterDialog();
            return;
        }

        int dwnldStatus = book.getDownloadStatus();

        if (book.getUpdateRequiredType() != -1) {
            if (NetworkUtils.getNetworkState(this) < 1) {
                AppUtils.showSnackbar(this, getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), -1);

            } else {
                // Observers get a "cleartoc" notification before code 100 is sent for the update.
                book.notifyChange("cleartoc", "");
                overviewController.onError(100, book.getBookId());
            }
        } else {
            if (dwnldStatus == 1) {
                openReaderAt(book.getBookId());

            } else if (dwnldStatus == 4 || dwnldStatus == -1 || dwnldStatus == 0) {
                if (NetworkUtils.getNetworkState(this) < 1) {
                    AppUtils.showSnackbar(this, getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), -1);
                } else {
                    overviewController.onError(100, book.getBookId());
                }
            }
        }

    }

    /**
     * The cover URL must be non-null. For a remote URL, a local copy at <book
     * folder>/<bookId><pngExtension> is tried first. If it decodes, the book's cover URL is
     * switched to that path and observers are notified. The bitmap is also stored in the shared
     * cache under the key built for that path, so the loader can serve it from there. imageLoader
     * and imageHelper must be set before this runs.
     */
    public void loadCoverImage(NetworkImageView imgView) {


        String url = book.getCoverUrl();
        Log.d("ActivityOverview","CoverImagePath*****"+url);

        if (url.indexOf("http://") != -1 || url.indexOf("https://") != -1){
            StorageLocations dataManager = StorageLocations.getInstance();
            String bookBasePath = dataManager.getFolderPath(book.getBookId());
            String coverImagePath = book.getBookId() + AppConstants.pngExtension;
            bookBasePath += ("/" + coverImagePath);

            Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(bookBasePath);
            if(bitmap != null){
                url = bookBasePath;
                book.setCoverUrl(url); // cover image path changes here
                book.notifyChange("coverImageDownloaded",null);
                ImageCache.bitmapCache.put(ImageCache.buildCacheKey(url), bitmap);
            }
        }

        imageLoader.get(url,
                imageHelper.createImageListener(imgView, R.drawable.placeholder, R.drawable.book_cover_default_large, book.getBookId()));
        imgView.setImageUrl(url, imageLoader);
    }

    /**
     * Must run after setupTabs, which sets isLaunchedFromBookshelf. Off the bookshelf the button
     * is hidden. On the redeem screen the label is overridden last, whatever the status set.
     */
    public void setupInitialButton(){
        if (isLaunchedFromBookshelf){
            updateButtonForStatus(book.getDownloadStatus(),true);
        }else{
            readButton.setVisibility(View.GONE);
        }
        if (isRedeemScreen){
            buttonStyler.setTabButton(readButton, this,
                    getString(R.string.BOOKSHELF_REDEEM_ACCESS_TITLE), R.drawable.selected_read_btn);
        }
    }

    /**
     * Only acts when the visible fragment is an EnrichmentsFragment. Otherwise the call is
     * ignored.
     */
    public void refreshEnrichmentFragment(int from, int action){
        Fragment activeFragment = tabAdapter.getCurrentFragment();
        if (activeFragment instanceof EnrichmentsFragment) {
            EnrichmentsFragment enrichmentFragment = (EnrichmentsFragment) activeFragment;
            enrichmentFragment.refresh(from,action);
        }
    }

    /**
     * Returns the book's title, not a spine identifier.
     */
    @Override
    public String getSpineId(){
        return book.getTitle();
    }

    public String getBookId(){
        return book.getBookId();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * requestWindowFeature must come before setContentView, or Android throws. Any exception
     * during setup prints its stack trace and closes the activity, so a partly built screen is
     * never left open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_overview);
        try{
            appContainer = ServiceLocator.getInstance();
            BookshelfPresenter bookshelfProxy = (BookshelfPresenter)appContainer.getModelStrict("LIBRARY_PROXY");
            book = bookshelfProxy.getCurrentBook();
            super.setContentSource(book);
            if (getIntent().hasExtra("isRedeemScreen")) {
                // The redeem flag is read only when the extra exists, and then a redeem snackbar
                // is shown.
                isRedeemScreen = getIntent().getBooleanExtra("isRedeemScreen", false);
                AppUtils.showSnackbar(this, getString(R.string.MYGROUP_REDEEM_MESSAGE), 0);
            }
            book.addObserver(this);
            bindViews();

            // Needs tabHost and pager from bindViews, and must exist before setupTabs adds tabs.
            tabAdapter = new TabPagerAdapter(this, tabHost, pager);
            populateBookInfo();
            setupTabs();
            setupToolbar();
            setupInitialButton();

            ApplicationMediator mediator = (ApplicationMediator)appContainer.getEventStrict("ApplicationMediator");
            overviewController = mediator.getDataHandler();
            overviewController.onViewReady(this);
            super.setResultSink(overviewController);
            // imageHelper and imageLoader are set here, just before loadCoverImage needs them.
            imageHelper = ImageCache.getInstance(getApplicationContext());
            imageLoader = imageHelper.getImageLoader();
            // On the redeem screen the controller is given the book id and cover URL instead of
            // loading the cover locally.
            if (isRedeemScreen) {
                overviewController.openUrl(book.getBookId(), book.getCoverUrl());
            } else {
                loadCoverImage(coverImage);
            }
        }catch(Exception ex){
                ex.printStackTrace();
                finish();
        }
    }

    /**
     * Each step is null-checked because onCreate may have finished early after an exception.
     * Removing the observer stops the book from calling update() on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (book != null) {
            book.deleteObserver(this);
        }
        if (appContainer != null) {
            appContainer.removeCache("INITIALIZE_BOOKDETAIL");
            appContainer.removeCache("INITIALIZE_ANNOTATION");
        }
        if (overviewController != null) {
            overviewController.onBackPressed();
        }
    }


    /**
     * Home closes the screen. true is returned for every item, so no item reaches the superclass
     * handler.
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A constant key/value pair is added to the saved state before the superclass writes its own
     * entries.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Forwards the serialized annotation JSON to the controller with code 103.
     */
    @Override
    public void onAnnotationsLoaded(JSONObject data) {
        overviewController.onError(103, JSONObjectInstrumentation.toString(data));

    }

    /**
     * Every notification from the book must carry a DataEvent, or this cast throws. Only
     * "downloadStatusChanged" is handled, and its payload must be an Integer.
     */
    @Override
    public void update(Observable observable, Object data) {
        DataEvent e = (DataEvent) data;
        if (e.name.equals("downloadStatusChanged")) {
            final Integer dwnldStatus = (Integer) e.data;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateButtonForStatus(dwnldStatus,false);
                }
            });
            // Status 1, downloaded: sends code 104 and re-enables tabs. refreshTabs runs on this
            // thread but each tab change is posted to the UI thread. The banner is hidden, and
            // when the overview-enrichment flag is set and OverviewFragment is the current
            // fragment, its enrichments are refreshed and its status hidden.
            if (dwnldStatus == 1) {
                overviewController.onError(104, book.getBookId());
                refreshTabs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setVisibility(View.GONE);
                        if (getResources().getBoolean(R.bool.showEnrichmentInOverview)){
                            Fragment activeFragment = tabAdapter.getCurrentFragment();
                            if (activeFragment instanceof OverviewFragment) {
                                OverviewFragment overviewFragment = (OverviewFragment) activeFragment;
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
     * Disables only the first tab named "bookmarks" and stops. Nothing happens when no such tab
     * exists.
     */
    @Override
    public void onSearchCleared() {
        int count = tabNames.length;
        for (int i=0; i<count; i++){
            if (tabNames[i].equals("bookmarks")){
                setTabEnabled(i, Boolean.FALSE);
                break;
            }
        }
    }
}
