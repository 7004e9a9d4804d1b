/*
 * Adapter that turns a list of Book objects into row views, where each row is a BookItemView that
 * inflates the given layout into itself, observes its Book and sets progress bars, badges, cover
 * dimming and expiry text from download status and subscription state. getView reuses a row's
 * holder through a keyed tag, detaches it from its previous book, resets shared widgets, then
 * binds the new book and applies its current download status. Later Observable events from the
 * book run the same state methods again. A book id of "0" gets a placeholder "borrow books" row
 * instead. Subclasses supply the click and download-status callbacks. Most widget changes are
 * posted through the context cast to Activity, so the context passed in must be an Activity.
 */
package app.bookshelf;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.cambridge.he.spiral.R;

import app.book.Book;
import app.book.Subscription;
import app.book.reader.AppUtils;
import app.book.reader.ImageCache;
import app.util2.AppConstants;
import app.util2.StorageLocations;
import events.DataEvent;

public abstract class BookshelfAdapter extends BaseAdapter {


    /**
     * Compared with Subscription.getType() to pick this list's subscription; the values "library",
     * "portal", "organization" and "eReader 1.0" also switch expiry and sample-badge behaviour
     * further down.
     */
    private String listType = "";
    /**
     * Key under which each row stores its BookItemView holder; getView writes and reads it with
     * the same key, so the holder's plain tag stays free for the book id.
     */
    private int tagKey =-1;
    /**
     * Shared by the borrow-books text and the more, cancel and download buttons; it hands every
     * click to the subclass's onItemClick, which can tell them apart by the tags set in bind and
     * showEmptyRow.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onItemClick(v);
        }
    };
    private Context context;
    private AppUtils dateUtils;
    /**
     * Process-wide image cache taken from the application context; its ImageLoader and image
     * listeners are used by loadCover.
     */
    private ImageCache bookManager;
    private ImageLoader imageLoader;
    /**
     * Read directly by every row lookup; only getCount treats null as an empty list.
     */
    private ArrayList<Book> items;
    private int layoutResId;

    public BookshelfAdapter(Context context, int layoutResId, ArrayList<Book> items, String listType) {
        this.layoutResId = layoutResId;
        this.context = context;
        this.items = items;
        dateUtils = AppUtils.getInstance();
        this.listType = listType;
        // The application context is passed here, while the constructor's own context is kept for
        // inflation, resources and runOnUiThread.
        bookManager = ImageCache.getInstance(context.getApplicationContext());
        imageLoader = bookManager.getImageLoader();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the framework never asks getView for a position.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // The book is fetched before the row is prepared because its id decides further down
        // whether a download status is applied.
        Book book = items.get(position);
        String id = book.getBookId();
        BookItemView holder;
        if (row == null) {
            holder = new AdapterBookItemView(this, context);
            // Inflating with the holder as root attaches the layout's views to the holder and
            // returns the holder, so row and holder are the same object from here on.
            row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, holder);
            // bindViews has to follow inflation because it looks up child views inside the holder.
            holder.bindViews();
            row.setTag(tagKey,holder);
        }else {
            holder = (BookItemView) row.getTag(tagKey);
            // Stops the recycled row from reacting to events of the book it showed before.
            holder.unbindObserver();
            holder.progressLayout.setVisibility(View.GONE);
            // Puts the placeholder back so the previous book's cover is not shown while the new
            // one loads.
            holder.coverImage.setImageResource(R.drawable.placeholder);
            holder.loadingProgress.setVisibility(View.GONE);
            // These resets undo what showEmptyRow hides or shows, so a row that was used as the
            // placeholder row can hold a real book again.
            holder.coverImage.setVisibility(View.VISIBLE);
            if (holder.titleText != null)
                holder.titleText.setVisibility(View.VISIBLE);
            if (holder.authorText != null)
                holder.authorText.setVisibility(View.VISIBLE);
            holder.borrowBooksText.setVisibility(View.GONE);
            holder.subscriptionTag.setVisibility(View.VISIBLE);
        }
        holder.bind(book);
        // Placeholder rows with id "0" have no download state to show.
        if (!id.equals("0")) {
            holder.dispatchStatus(book.getDownloadStatus());
        }

        // A new listener replaces the old one on every call; clicks on the row body go to
        // onViewClick, separate from the button clicks that go to onItemClick.
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClick(v);
            }
        });

        return row;

    }

    /**
     * Called when the row itself is clicked.
     */
    public abstract void onViewClick(View v);

    /**
     * Called by AdapterBookItemView each time the observed book reports a new download status,
     * after the row has already updated its own widgets.
     */
    public abstract void onDownloadStatus(Integer newValue);

    /**
     * Non-static inner class, so each row reads the adapter's context, listType, dateUtils,
     * imageLoader and clickListener. It inflates its layout into itself, keeps one observed Book,
     * and recomputes its widgets from that book's status.
     */
    @Instrumented
    class BookItemView extends RelativeLayout implements Observer {

        private Book book;
        private TextView titleText;
        private TextView authorText;
        private ProgressBar listProgress;
        private ProgressBar loadingProgress;
        private RelativeLayout progressLayout;
        private ImageButton cancelButton;
        private NetworkImageView coverImage;
        private ImageView downloadButton;
        private View backgroundView;
        private TextView expiryText;
        private TextView upcomingTitleText;
        private ImageView moreButton;
        private TextView bookIdText;
        private RelativeLayout pendingInvitesLayout;
        private TextView pendingListText;
        private TextView pendingGridText;
        private ImageView subscriptionTag;
        private ImageView sampleTag;
        private ImageView tagImage;
        private TextView borrowBooksText;

        private FrameLayout imageLayout = null;
        private RelativeLayout morePopupLayout= null;
        private RelativeLayout listLayout= null;
        private RelativeLayout gridLayout= null;

        public BookItemView(Context context) {
            super(context);
        }


        /**
         * Checks run in priority order: book status 3 gives "revokedBook"; otherwise an "expired"
         * subscription of this list's type gives "expired"; otherwise update-required type 1 or 2
         * gives "outdated"; anything else gives "". A book with null subscriptions returns ""
         * before the outdated check is reached.
         */
        private String getBookState() {
            if(book.getBookStatus() == 3)
            {
                return  "revokedBook";
            }
            ArrayList<Subscription> subscriptions = book.getSubscriptions();
            if (subscriptions == null) {
                return "";
            }
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                if (subscription.getType().equals(listType) && subscription.getStatus().equals("expired")) {
                    return "expired";
                }
            }
            if (book.getUpdateRequiredType() == 1 || book.getUpdateRequiredType() == 2) {
                return "outdated";
            } else {
                return "";
            }
        }

        /**
         * Returns the expiry of the first subscription whose type matches listType, or "" when
         * there are no subscriptions or no match.
         */
        private String findExpiryDate() {
            ArrayList<Subscription> subscriptions = book.getSubscriptions();
            if (subscriptions == null) {
                return "";
            }
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                if (subscription.getType().equals(listType)) {
                    return subscription.getExpiry();
                }
            }
            return "";
        }

        private String getCoverUrl() {
            return book.getCoverUrl();
        }

        /**
         * A date before now gets the "expired on" label, any other gets "expires on". In
         * right-to-left locales the date uses English month names, elsewhere the default locale,
         * in the pattern dd MMM yyyy.
         */
        private String formatExpiryLabel(Date date) {
            Boolean isExpired = date.before(new Date());
            String txt = isExpired ? getResources().getString(R.string.BOOKSHELF_EXPIRED_ON) : getResources().getString(R.string.BOOKSHELF_EXPIRES_ON);
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", dateUtils.isRtl(context) ? Locale.ENGLISH : Locale.getDefault());
            String dateStr = format.format(date);
            txt += " " + dateStr;
            return txt;
        }

        //////////////////////////////////
        // Refresh views based on state //
        //////////////////////////////////
        private void showOwned() {
            // animateProgress shows the progress layout in list state 3; the applyLayoutState call
            // right after overrides that with state 2, leaving only the loading spinner.
            // refreshState runs before the download button is hidden, so the button stays hidden
            // even for outdated books.
            animateProgress(book.getPageDirection());
            applyLayoutState(View.VISIBLE, 2);
            updateCoverAlpha();
            refreshState();
            downloadButton.setVisibility(View.GONE);
        }

        private void showDownloadable() {
            Boolean published = book.isPublished();
            // The button is shown only when published is a non-null true and the type is not
            // "eReader 1.0"; refreshState below may still hide it for revoked or expired books or
            // show it for outdated ones.
            if (published!=null && published &&  !book.getType().equals("eReader 1.0")) {
                downloadButton.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.GONE);
            }
            animateProgress(book.getPageDirection());
            applyLayoutState(View.GONE, 0);
            updateCoverAlpha();
            refreshState();
        }

        /**
         * No applyLayoutState or refreshState follows, so the list-state 3 set by animateProgress
         * stands: the list progress bar and the cancel button stay visible and the badges are left
         * unchanged.
         */
        private void showLoading() {
            downloadButton.setVisibility(View.GONE);
            animateProgress(book.getPageDirection());
            updateCoverAlpha();
        }

        private void showPending() {
            downloadButton.setVisibility(View.GONE);
            animateProgress(book.getPageDirection());
            // List state 1 hides all three progress widgets, and the layout that holds them is
            // hidden as well.
            applyLayoutState(View.GONE, 1);
            updateCoverAlpha();
            refreshState();
        }

        /**
         * newValue must not be null because the switch unboxes it. Statuses 0, 4 and -1 show the
         * downloadable row, 1 pending, 2 owned and 3 loading; any other value leaves the row
         * unchanged.
         */
        private void dispatchStatus(Integer newValue) {
            switch (newValue) {
                case 1: {
                    showPending();
                    break;
                }
                case 0: {
                    showDownloadable();
                    break;
                }
                case 3: {
                    showLoading();
                    break;
                }
                case 2: {
                    showOwned();
                    break;
                }
                case 4:
                case -1:{
                    showDownloadable();
                    break;
                }
            }

        }

        /**
         * Every view dereferenced without a null check here or in the state methods must exist in
         * each layout the adapter is built with; the title, author, expiry, pending and layout
         * views are null-checked in the methods that use them.
         */
        private void bindViews() {

            coverImage = (NetworkImageView) findViewById(R.id.item_image);
            // Starts each newly inflated row at the placeholder, fully opaque, before any book is
            // bound.
            coverImage.setImageResource(R.drawable.placeholder);
            coverImage.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            coverImage.setAlpha((float) 1.0);
            titleText = (TextView) findViewById(R.id.txtbookname);
            authorText = (TextView) findViewById(R.id.txtbookauthor);
            expiryText = (TextView) findViewById(R.id.txtExpiryDate);
            upcomingTitleText = (TextView) findViewById(R.id.txt_upcoming_book_title);
            pendingInvitesLayout = (RelativeLayout) findViewById(R.id.pendingInvitesLayout);
            pendingListText = (TextView) findViewById(R.id.txtPendingInvitesInListView);
            pendingGridText = (TextView) findViewById(R.id.txtPendingInvitesInGridView);
            moreButton = (ImageView) findViewById(R.id.img_popupwindow);
            moreButton.bringToFront();
            bookIdText = (TextView) findViewById(R.id.txt_grid_bookid);
            listProgress = (ProgressBar) findViewById(R.id.progressBarListView);
            listProgress.bringToFront();
            loadingProgress = (ProgressBar) findViewById(R.id.progressBarLoader);
            progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
            progressLayout.bringToFront();
            downloadButton = (ImageView) findViewById(R.id.imgStartDownload);
            downloadButton.bringToFront();
            backgroundView = findViewById(R.id.viewBackground);
            cancelButton = (ImageButton) findViewById(R.id.imgBtnCancel);
            tagImage = (ImageView) findViewById(R.id.img_tag);
            tagImage.bringToFront();
            sampleTag = (ImageView) findViewById(R.id.sample_book_tag);
            subscriptionTag = (ImageView) findViewById(R.id.subscription_tag);
            subscriptionTag.bringToFront();
            borrowBooksText=(TextView)findViewById(R.id.txtBorrowBooks);

            imageLayout = (FrameLayout)findViewById(R.id.item_image_layout);
            morePopupLayout = (RelativeLayout) findViewById(R.id.layout_more_popup);
            listLayout =(RelativeLayout)findViewById(R.id.rl_list_adapter);
            gridLayout=(RelativeLayout)findViewById(R.id.grid_layout);
            context.getResources();
            sampleTag.setVisibility(View.GONE);

            // Raised a second time after the other bringToFront calls so the progress layout ends
            // up above them.
            progressLayout.bringToFront();
            onViewsBound();

        }

        @TargetApi(17)
        private void onViewsBound() {
        }

        /**
         * Only status 1 can show a fully opaque cover, and only while the book is not revoked,
         * expired or outdated. Every other status dims the cover to 0.2 and shows the background
         * view; for example status 2 gives a dimmed cover.
         */
        private void updateCoverAlpha() {
            if(book.getDownloadStatus() == 1)
            {
                String bookState = getBookState();
                if(bookState.equals("revokedBook") || bookState.equals("expired") || bookState.equals("outdated"))
                {
                    backgroundView.setVisibility(View.VISIBLE);
                    coverImage.setAlpha((float) 0.2);
                }
                else
                {
                    backgroundView.setVisibility(View.GONE);
                    coverImage.setAlpha((float) 1.0);
                }
            }
            else
            {
                backgroundView.setVisibility(View.VISIBLE);
                coverImage.setAlpha((float) 0.2);
            }

        }


        private void refreshState() {
            Integer downloadable = book.getDownloadStatus();
            context.getResources();
            Boolean published = book.isPublished();
            if ((downloadable != 0 && downloadable != 4) || published == null || !published) {
                downloadable.intValue();
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {

                    if(!book.getType().equals("eReader 1.0"))
                    {
                        tagImage.setVisibility(View.VISIBLE);

                    }
                    tagImage.setImageDrawable(null);
                }
            });
            updateBadges();
        }

        /**
         * The badge follows getBookState: revoked and expired hide the download button, outdated
         * shows it, and a clean state leaves it as it was. A non-null badge also dims the cover,
         * overriding updateCoverAlpha when it runs afterwards.
         */
        private void updateBadges() {
            Drawable badge = null;
            String bookState = getBookState();
            Resources res = context.getResources();
            if (bookState.equals("revokedBook"))
            {
                badge = res.getDrawable(R.drawable.revoked_badge);
                downloadButton.setVisibility(View.GONE);
            }
            else if (bookState.equals("expired"))
            {
                badge = res.getDrawable(R.drawable.expired_badge);
                downloadButton.setVisibility(View.GONE);
            }
            else if (bookState.equals("outdated"))
            {
                badge = res.getDrawable(R.drawable.badge_outdated);
                downloadButton.setVisibility(View.VISIBLE);
            }
            else
            {
                badge = null;
            }
            final Drawable finalBadge = badge;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    subscriptionTag.setImageDrawable(finalBadge);
                    if (finalBadge != null) {
                        backgroundView.setVisibility(View.VISIBLE);
                        coverImage.setAlpha((float) 0.2);
                    }
                }
            });
            // The sample badge appears only in the "portal" list and only for a book with an
            // active portal; in every other case it is hidden.
            if (listType.equals("portal") && book.hasActivePortal()) {
                sampleTag.setVisibility(View.VISIBLE);
                final Drawable sampleDrawable = res.getDrawable(R.drawable.badge_sample);

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        sampleTag.setImageDrawable(sampleDrawable);
                    }
                });

            } else {
                sampleTag.setVisibility(View.GONE);
            }

        }

        /**
         * Builds the placeholder row for book id "0": content views are hidden, the grey
         * borrow-books text is shown, and the row gets a light grey background and a dotted
         * border.
         */
        private void showEmptyRow() {

            // Unboxing isPublished here requires the placeholder book to report a non-null value.
            final boolean published = book.isPublished();
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(coverImage!=null)
                    {
                        coverImage.setVisibility(View.GONE);
                    }

                    if (published) {
                        upcomingTitleText.setVisibility(View.GONE);
                        upcomingTitleText.setText("");
                    } else {
                        upcomingTitleText.setVisibility(View.VISIBLE);
                    }
                    if (pendingInvitesLayout != null)
                    {
                        if (book.getPendingInviteCount() > 0) {
                            pendingInvitesLayout.setVisibility(View.VISIBLE);
                        } else {
                            pendingInvitesLayout.setVisibility(View.GONE);
                        }
                    }

                    if (authorText != null)
                    {
                        authorText.setVisibility(View.GONE);
                    }

                    if (expiryText != null)
                    {
                        expiryText.setVisibility(View.INVISIBLE);
                    }

                    if (moreButton != null)
                    {
                        moreButton.setVisibility(View.INVISIBLE);
                    }

                    if (listProgress != null)
                        listProgress.setVisibility(View.GONE);
                    if (loadingProgress != null)
                        loadingProgress.setVisibility(View.GONE);
                    if (subscriptionTag != null)
                        subscriptionTag.setVisibility(View.GONE);
                    if (progressLayout != null)
                        progressLayout.setVisibility(View.GONE);
                    if (cancelButton != null)
                        cancelButton.setVisibility(View.GONE);
                    if (tagImage != null)
                        tagImage.setVisibility(View.GONE);
                    if (titleText != null)
                        titleText.setVisibility(View.GONE);

                    borrowBooksText.setVisibility(View.VISIBLE);
                    borrowBooksText.setOnClickListener(clickListener);
                    // The book id as tag lets onItemClick identify the placeholder row that was
                    // clicked.
                    borrowBooksText.setTag(book.getBookId());

                    borrowBooksText.setTextColor(Color.rgb(126, 126, 127));
                    if(imageLayout!=null && morePopupLayout!=null) {
                        imageLayout.setBackgroundColor(Color.rgb(234, 234, 234));
                        morePopupLayout.setBackgroundColor(Color.rgb(234, 234, 234));
                        gridLayout.setBackgroundColor(Color.rgb(234, 234, 234));
                    }
                    if(listLayout!=null ) {
                        listLayout.setBackgroundColor(Color.rgb(234, 234, 234));
                        listLayout.setBackgroundResource(R.drawable.dotted_border);
                    }
                    if(gridLayout!=null)
                    {
                        gridLayout.setBackgroundResource(R.drawable.dotted_border);
                    }
                }
            });
        }


        /**
         * layoutState is a View visibility constant for the progress layout; listState chooses
         * which progress widgets inside it are visible.
         */
        private void applyLayoutState(final Integer layoutState, final Integer listState) {
            progressLayout.getVisibility();
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    progressLayout.setVisibility(layoutState);
                    setProgressState(listState);

                }
            });
        }

        /**
         * States -1, 0, 1 and 4 hide the list bar, cancel button and spinner; 2 shows only the
         * spinner; 3 shows the list bar and the cancel button. Any other value leaves the widgets
         * as they were.
         */
        private void setProgressState(int listState) {
            if (listState == -1 || listState == 0 || listState == 1 || listState == 4) {
                listProgress.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
            } else if (listState == 2) {
                listProgress.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
            } else if (listState == 3) {
                listProgress.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
            }
        }

        private void bindBook(Book book) {
            // Book values are read on the calling thread and captured as finals for the runnable
            // that updates the widgets.
            final Boolean published = book.isPublished();
            final String bookId = book.getBookId();
            final String title = book.getTitle();
            final String author = book.getAuthor();
            final int pendingInviteCount = book.getPendingInviteCount();
            Subscription subscription = book.findSubscription(listType);
            final int startYear;
            if (subscription != null) {
                String startDate = subscription.getStartDate();
                Date date = AppUtils.getInstance().parseDate(startDate);
                // Date.getYear counts years from 1900; only the difference is used further down,
                // so the offset cancels. Without a subscription for this list, startYear stays 0.
                startYear = date.getYear();
            } else {
                startYear = 0;
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    moreButton.setVisibility(View.VISIBLE);
                    if (upcomingTitleText != null) {
                        if (published) {
                            upcomingTitleText.setVisibility(View.GONE);
                            upcomingTitleText.setText("");
                        } else {
                            upcomingTitleText.setVisibility(View.VISIBLE);
                            upcomingTitleText.setText(title);
                        }
                    }

                    if (titleText != null)
                        titleText.setText(title);
                    if (pendingInviteCount > 0 && pendingInvitesLayout != null) {
                        if (pendingListText != null) {
                            pendingInvitesLayout.setVisibility(View.VISIBLE);
                            pendingListText.setText(pendingInviteCount + " " + getResources().getString(R.string.BOOKSHELF_PENDING_INVITES));
                        }
                        if (pendingGridText != null) {
                            pendingInvitesLayout.setVisibility(View.VISIBLE);
                            String pendingCount = "" + pendingInviteCount;
                            pendingGridText.setText(pendingCount);
                        }
                    } else if (pendingInvitesLayout != null) {
                        pendingInvitesLayout.setVisibility(View.GONE);
                    }
                    if (authorText != null)
                        authorText.setText(author);
                    // The "library" list never touches the expiry view, so it keeps whatever
                    // visibility it had before.
                    if (expiryText != null && !listType.equals("library")) {
                        String expiry = findExpiryDate();
                        if (!expiry.equals("")) {
                            Date expiryDate = AppUtils.getInstance().parseDate(expiry);
                            String expiryTxt = formatExpiryLabel(expiryDate);
                            // With no subscription, startYear is 0, so an expiry whose getYear is
                            // 130 gives 130 minus 0 = 130, more than 50, and the line is hidden in
                            // "organization" and "eReader 1.0" lists. Elsewhere, a label
                            // containing 2599 is also hidden.
                            if (expiryDate.getYear() - startYear > 50 && (listType.equals("organization") || listType.equals("eReader 1.0"))) {
                                expiryText.setVisibility(View.GONE);
                            } else {
                                if(!expiryTxt.contains("2599")) {
                                    expiryText.setVisibility(View.VISIBLE);
                                    expiryText.setText(expiryTxt);
                                }
                                else
                                {
                                    expiryText.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            expiryText.setVisibility(View.GONE);
                        }
                    }
                    // Runs after the other settings in this runnable, so "eReader 1.0" books
                    // always lose the more button and the tag image.
                    if(book.getType().equals("eReader 1.0")){
                        moreButton.setVisibility(View.INVISIBLE);
                        tagImage.setVisibility(View.GONE);
                    }
                    if (bookIdText != null) {
                        bookIdText.setText(title);
                    }
                }
            });
            // These listeners and tags are set directly on the calling thread, not in the posted
            // runnable.
            moreButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            downloadButton.setOnClickListener(clickListener);
            coverImage.setTag(bookId);
            coverImage.setContentDescription(book.getTitle());

        }

        private void animateProgress(final Integer percentage) {
            // Forces the progress layout into list state 3 before the bar animates, so callers
            // that want another state must call applyLayoutState afterwards.
            applyLayoutState(View.VISIBLE, 3);
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Animates the list bar's progress property from its current value to the
                    // given value over 100 ms, slowing down toward the end.
                    ObjectAnimator animation = ObjectAnimator.ofInt(listProgress, "progress", percentage);
                    animation.setDuration(100);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                }
            });
        }

        /**
         * The cover URL must not be null, since indexOf is called on it.
         */
        public void loadCover() {
            coverImage.setImageResource(0);
            coverImage.setDefaultImageResId(R.drawable.placeholder);
            String url = this.getCoverUrl();
            // For a remote cover URL, a PNG named after the book id in the book's storage folder
            // is used instead when it decodes.
            if ((url.indexOf("http://") != -1) || (url.indexOf("https://") != -1)) {
                StorageLocations storageLocations = StorageLocations.getInstance();
                String path = storageLocations.getFolderPath(book.getBookId());
                String fileName = book.getBookId() + AppConstants.pngExtension;
                String coverPath = path + "/" + fileName;
                Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(coverPath);
                if (bitmap != null) {
                    // The book's cover URL is switched to the local path and observers are
                    // notified. The bitmap is put into the shared cache under the key built from
                    // that path, so the image loader can use it without reading the file again.
                    // Later calls skip this block because the URL no longer contains a scheme.
                    book.setCoverUrl(coverPath);
                    book.notifyChange("coverImageDownloaded", null);
                    LruCache<String, Bitmap> cache = ImageCache.bitmapCache;
                    String validUri = ImageCache.buildCacheKey(coverPath);
                    cache.put(validUri, bitmap);
                    url = coverPath;
                }
            }
            coverImage.setTag(book.getBookId());
            // The request goes through the adapter's image listener with placeholder and error
            // drawables, and setImageUrl attaches the same URL to the view.
            imageLoader.get(url, bookManager.createImageListener(coverImage, R.drawable.placeholder, R.drawable.cover_error, book.getBookId()));
            coverImage.setImageUrl(url, imageLoader);
        }


        /**
         * Empty in this class; update calls it after dispatchStatus, and AdapterBookItemView
         * overrides it to notify the adapter.
         */
        public void onStatusChanged(Integer newValue) {
        }

        /**
         * Does nothing until a book has been bound.
         */
        public void unbindObserver() {
            if (book != null) {
                book.deleteObserver(this);

            }
        }

        public void bind(Book book) {

            this.book = book;
            final String id = book.getBookId();
            // The holder's plain tag holds the book id; the adapter keeps the holder itself under
            // the separate tagKey.
            this.setTag(id);

            if (moreButton != null) {
                moreButton.setTag("moreBtn_" + id);
            }
            // Prefixed tags let the shared click listener tell which button was clicked and for
            // which book.
            cancelButton.setTag("cancelBtn_" + id);
            downloadButton.setTag("downloadBtn_" + id);

            if (id.equals("0")) {

                showEmptyRow();
            }

            else {
                if (this.book != null) {
                    // Removing before adding leaves this view registered exactly once even when
                    // the same book is bound again.
                    this.book.deleteObserver(this);
                    this.book.addObserver(this);
                    bindBook(this.book);
                }
                // Resets the progress widgets to hidden before the cover loads; getView then
                // applies the book's real download status.
                applyLayoutState(View.GONE, 0);
                loadCover();
                refreshState();
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // data must be a DataEvent; events with any other name are ignored.
            DataEvent event = (DataEvent) data;
            String eventName = event.name;
            if (eventName.equals("downloadStatusChanged")) {
                // A status change updates this row's widgets first, and only then the
                // onStatusChanged hook is called.
                Integer newValue = (Integer) event.data;
                dispatchStatus(newValue);
                onStatusChanged(newValue);
            } else if (eventName.equals("READ_STATUS_CHANGED")) {
                refreshState();
            }

        }

    }

    public abstract void onItemClick(View v);

    /**
     * Replaces the list without notifying the adapter, so callers must call notifyDataSetChanged
     * for rows to redraw.
     */
    public void setItems(ArrayList<Book> items) {
        this.items = items;
    }
}
