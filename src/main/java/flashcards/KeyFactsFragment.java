/*
 * Gives CardListFragment the key-facts tab's title and cards. When the flashcard screen hosts the
 * tab, the cards come from that screen. Otherwise they come from the feeds mediator's
 * flashcard-notes list. updateList passes a new list and its filtered flag straight on to
 * showCards.
 */
package flashcards;

import android.app.Activity;

import com.tordenex.reader.flashcard.FlashCardActivity;

import app.annotations2.Highlight;
import app.feeds2.FeedsViewMediator;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

/**
 * The "key facts" flashcard tab.
 */
public class KeyFactsFragment extends CardListFragment {

    @Override
    protected int getTitleId() {
        return R.string.READER_FLASHCARDS_KEYFACTS;
    }

    @Override
    protected ArrayList<Highlight> getHostCards(Activity host, FeedsViewMediator feeds) {
        if (host instanceof FlashCardActivity) {
            return ((FlashCardActivity) host).getKeyFacts();
        }
        // Without a flashcard host and without a mediator, no cards are returned (null).
        return feeds != null ? feeds.getFlashcardNotesList() : null;
    }

    public void updateList(ArrayList<Highlight> keyFacts, boolean filtered) {
        showCards(keyFacts, filtered);
    }
}
