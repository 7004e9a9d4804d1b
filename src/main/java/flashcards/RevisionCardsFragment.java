/*
 * Gives CardListFragment the revision-cards tab's title and cards. Outside the flashcard screen,
 * the cards come from the feeds mediator's notes list. updateList passes whatever list it is
 * given, with its filtered flag, to showCards.
 */
package flashcards;

import android.app.Activity;

import com.tordenex.reader.flashcard.FlashCardActivity;

import app.annotations2.Highlight;
import app.feeds2.FeedsViewMediator;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

/**
 * The "revision cards" flashcard tab.
 */
public class RevisionCardsFragment extends CardListFragment {

    @Override
    protected int getTitleId() {
        return R.string.READER_FLASHCARDS_REVISION_CARDS;
    }

    /** The flashcard screen hands these cards over through updateList only. */
    @Override
    protected ArrayList<Highlight> getHostCards(Activity host, FeedsViewMediator feeds) {
        if (host instanceof FlashCardActivity) {
            return null;
        }
        // Outside the flashcard screen the notes list is used; with no mediator the result is
        // null.
        return feeds != null ? feeds.getNotesList() : null;
    }

    public void updateList(ArrayList<Highlight> revisionCards, boolean filtered) {
        showCards(revisionCards, filtered);
    }
}
