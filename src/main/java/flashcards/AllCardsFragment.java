package flashcards;

import android.app.Activity;

import com.tordenex.reader.flashcard.FlashCardActivity;

import app.annotations2.Highlight;
import app.feeds2.FeedsViewMediator;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

/**
 * The "all cards" flashcard tab.
 */
public class AllCardsFragment extends CardListFragment {

    @Override
    protected int getTitleId() {
        return R.string.READER_FLASHCARDS_ALL_CARDS;
    }

    @Override
    protected ArrayList<Highlight> getHostCards(Activity host, FeedsViewMediator feeds) {
        if (host instanceof FlashCardActivity) {
            return ((FlashCardActivity) host).getAllCards();
        }
        return feeds != null ? feeds.getVisibleFeedList() : null;
    }

    /**
     * Shows the visible cards. allCards, every flashcard before filtering, may be null; the
     * visible list alone decides what is shown.
     */
    public void updateAllCards(ArrayList<Highlight> visibleCards, ArrayList<Highlight> allCards, boolean filtered) {
        showCards(visibleCards, filtered);
    }
}
