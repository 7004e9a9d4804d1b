/*
 * Binds a list of Highlight cards into RecyclerView rows that show side A on a front container and
 * side B on a back container, plus a page label, an info line and an options button.
 * onBindViewHolder fills the text, resets the row to its front face and sets visibility by tablet
 * mode, then performFlip adds a click listener to the front container. A click starts a two-stage
 * flip: flipViews turns the visible face edge-on, FlipAnimationListener posts a FlipRunnable when
 * that ends, and the runnable swaps faces and turns the other face in.
 */
package app.flashcard.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.annotations2.Highlight;
import app.book.Group;
import app.feeds.FeedsAdapter;
import app.storage.Settings2;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class FlashcardAdapter extends RecyclerView.Adapter<FlashcardAdapter.FlashcardViewHolder> {

    private Context context;
    private ArrayList<Highlight> cards;
    private boolean isTablet;
    /**
     * Used with deckId only to build the FeedsAdapter that decides whether a card is locked.
     */
    private ArrayList<Group> extras;
    private String deckId;

    public FlashcardAdapter(Context context, ArrayList<Highlight> cards, boolean isTablet, ArrayList<Group> extras, String deckId) {
        this.cards = cards;
        this.context = context;
        this.isTablet = isTablet;
        this.extras = extras;
        this.deckId = deckId;
    }

    /**
     * Leaves extras and deckId null, and those nulls are what reach FeedsAdapter when binding in
     * non-tablet mode.
     */
    public FlashcardAdapter(Context context,ArrayList<Highlight> cards, boolean isTablet) {
        this.cards = cards;
        this.context = context;
        this.isTablet = isTablet;
    }

    /**
     * The page-label and options-button listeners both call this, and it takes no action in this
     * class.
     */
    public void onItemClick(View view) {
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public void onBindViewHolder(FlashcardViewHolder holder, int position) {

        Highlight flashcard = cards.get(position);

        holder.frontText.setText(flashcard.getSideA());
        holder.backText.setText(flashcard.getSideB());

        String pageNumber = flashcard.getPageNo();

        // An empty page number shows a single space, and its content description becomes the
        // jump-to-page text instead of a page description.
        if(pageNumber.isEmpty()){
            holder.pageNumberText.setText(" ");
            holder.pageNumberText.setContentDescription(context.getResources().getString(R.string.READER_JUMP_TO_PAGE_BTN_TEXT));
        }else {
            holder.pageNumberText.setText(context.getString(R.string.READER_FLASHCARDS_PAGE_NO) + " " + pageNumber);
            holder.pageNumberText.setContentDescription(context.getString(R.string.READER_FLASHCARDS_PAGE_NO_DESC)  + " "  + pageNumber);
        }

        // The card id rides on the label so a click handler can tell which card it came from.
        holder.pageNumberText.setTag(flashcard.getId());

        // When restricted and busy, the label is dimmed and any click listener from an earlier
        // bind is cleared.
        if(Settings2.isRestricted && Settings2.isBusy) {
            holder.pageNumberText.setOnClickListener(null);
            holder.pageNumberText.setAlpha(0.5f);
        } else {
            holder.pageNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view);

                }
            });
            holder.pageNumberText.setAlpha(1f);
        }

        // The info line is shown only on the first row, or on every row in tablet mode.
        if(position == 0 || isTablet)
            holder.infoText.setVisibility(View.VISIBLE);
        else
            holder.infoText.setVisibility(View.GONE);

        if(isTablet){
            holder.pageNumberText.setVisibility(View.GONE);
            if(holder.moreOptions != null)
                holder.moreOptions.setVisibility(View.GONE);

            // The isTablet flag picks tablet mode, while the R.bool.isTablet resource reports the
            // real device; with the flag on but the resource false, both faces get the same fixed
            // size, centred.
            if(!context.getResources().getBoolean(R.bool.isTablet)){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.flashcard_weight), context.getResources().getDimensionPixelSize(R.dimen.flash_ht));
                // -1 is the value RelativeLayout uses for true in addRule.
                params.addRule(RelativeLayout.CENTER_IN_PARENT , -1);

                holder.backContainer.setLayoutParams(params);
                holder.frontContainer.setLayoutParams(params);
            }
        }else {
            holder.pageNumberText.setVisibility(View.VISIBLE);
        }

        // Recycled rows may have been left showing their back, so every bind returns the row to
        // the front face with the forward tag.
        holder.frontContainer.setTag(true);
        holder.backContainer.setTag(false);

        holder.backContainer.setVisibility(View.GONE);
        holder.frontContainer.setVisibility(View.VISIBLE);

        // Non-tablet mode assumes the layout has a more_options view, since moreOptions is used
        // here without a null check.
        if(!isTablet){
            holder.moreOptions.setTag(flashcard);

            holder.moreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(holder.moreOptions);
                }
            });
        }

        // The flip listener is attached again on every bind, so it always captures the holder now
        // shown.
        performFlip(holder);

        if(!isTablet) {
            // A new FeedsAdapter is made on each bind only to ask whether this card is locked.
            FeedsAdapter fa = new FeedsAdapter((Activity)context, extras, deckId);

            // Locked cards hide the options button unless currentRole is "2".
            if(fa.isLocked(flashcard) && !Settings2.currentRole.equals("2"))
                holder.moreOptions.setVisibility(View.GONE);
            else
                holder.moreOptions.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public FlashcardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RelativeLayout cardLayout;
        // The large layout is used only when both the tablet flag and the tablet resource are
        // true.
        if(isTablet && context.getResources().getBoolean(R.bool.isTablet))
            cardLayout = (RelativeLayout) inflater.inflate(R.layout.large_flashcard_item, parent, false);
        else
            cardLayout = (RelativeLayout) inflater.inflate(R.layout.flashcard_item, parent, false);

        FlashcardViewHolder cardviewholder = new FlashcardViewHolder(cardLayout);

        // This tag must be a Boolean before any click, because the flip listener casts it without
        // a check.
        cardviewholder.frontContainer.setTag(true);
        cardviewholder.frontContainer.setVisibility(View.VISIBLE);
        cardviewholder.backContainer.setVisibility(View.GONE);

        return cardviewholder;
    }

    /**
     * The front container handles clicks for both directions, and its tag records which way the
     * next flip goes.
     */
    private void performFlip(final FlashcardViewHolder holder){
        holder.frontContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isForward = (boolean)view.getTag();

                if(isForward) {
                    // Forward: turns the front from 0 to 90 degrees and disables the page label
                    // and options while the back is showing.
                    flipViews(0, 90, holder.frontContainer, holder.backContainer, isForward, holder.cardLayout);
                    isForward = !isForward;
                    holder.pageNumberText.setEnabled(false);
                    if(holder.moreOptions != null)
                        holder.moreOptions.setEnabled(false);
                } else {
                    // Backward: turns the back from 0 to -90 degrees, then enables the page label
                    // and options again.
                    flipViews(0, -90, holder.frontContainer, holder.backContainer, isForward, holder.cardLayout);
                    isForward = !isForward;
                    holder.pageNumberText.setEnabled(true);
                    if(holder.moreOptions != null)
                        holder.moreOptions.setEnabled(true);
                }
                // Saves the toggled direction, so true becomes false after a forward flip and the
                // next click goes back.
                view.setTag(isForward);
            }
        });
    }

    /**
     * Runs only the first half of the flip; the second half starts when FlipAnimationListener sees
     * this animation end.
     */
    private void flipViews(float fromDegree, float toDegree, View front, View back, boolean isForward, View mainLayout) {
        // The pivot comes from the front view's size; e.g. a 300 by 400 px card turns about (150,
        // 200).
        float centerX = front.getWidth() / 2.0f;
        float centerY = front.getHeight() / 2.0f;

        Animation rotation = new Rotate3DAnimation(fromDegree, toDegree, centerX, centerY);
        // Fill after holds the face edge-on at 90 degrees until the runnable hides it.
        rotation.setFillAfter(true);
        rotation.setDuration(200);
        rotation.setFillBefore(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipAnimationListener(isForward, front, back));

        if (isForward) {
            front.startAnimation(rotation);
        } else {
            back.startAnimation(rotation);
        }
    }


    /**
     * Caches the row's child views once per inflated layout; moreOptions may be null, which the
     * flip code checks.
     */
    public class FlashcardViewHolder extends RecyclerView.ViewHolder {
        private TextView frontText;
        private TextView backText;
        private View frontContainer;
        private View backContainer;
        private TextView pageNumberText;
        private RelativeLayout cardLayout;
        private TextView infoText;
        private ImageView moreOptions;

        public FlashcardViewHolder(View itemView) {
            super(itemView);

            frontText = (TextView) itemView.findViewById(R.id.item_tx_front);
            backText = (TextView) itemView.findViewById(R.id.item_tx_back);
            frontContainer = itemView.findViewById(R.id.card_container_front);
            backContainer = itemView.findViewById(R.id.card_container_back);
            pageNumberText = (TextView) itemView.findViewById(R.id.page_number_txt);
            infoText = (TextView)itemView.findViewById(R.id.txt_info);
            cardLayout = (RelativeLayout)itemView.findViewById(R.id.card_layout);

            moreOptions = (ImageView) itemView.findViewById(R.id.more_options);
        }
    }
}
