package flashcards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordenex.reader.flashcard.FlashCardActivity;
import com.tordenex.reader.flashcard.FlashCardFilterActivity;
import com.tordenex.reader.flashcard.FlashCardMediator;
import com.tordenex.reader.flashcard.FlashCardPlayAllActivity;

import app.annotation.AnnotationFeedView;
import app.annotations2.Highlight;
import app.book.Book;
import app.book.Group;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.feeds2.FeedsViewMediator;
import app.flashcard.ui.FlashcardAdapter;
import app.storage.Settings2;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

/**
 * Base of the flashcard tabs: a list of flashcards, with "play all" and filter buttons when the
 * feeds mediator that those screens read is registered, and in the flashcard list a button to the
 * tabbed card screen.
 */
public abstract class CardListFragment extends Fragment {

    private ArrayList<Highlight> cards = new ArrayList<>();
    private boolean filtered = false;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /** String resource of this tab's title; it also names the list the play-all screen shows. */
    protected abstract int getTitleId();

    /** The cards the host holds when the view is built, or null when the host holds none. */
    protected abstract ArrayList<Highlight> getHostCards(Activity host, FeedsViewMediator feeds);

    /** Shows a copy of the given cards, which a later load rebuilds; filtered tells whether a filter chose them. */
    protected void showCards(ArrayList<Highlight> list, boolean filtered) {
        this.cards = list != null ? new ArrayList<Highlight>(list) : new ArrayList<Highlight>();
        this.filtered = filtered;
        if (recyclerView != null) {
            bindCards();
        }
    }

    /** The tab title given in the "NativeLogs" argument, else this tab's own title. */
    private String getCardType() {
        Bundle args = getArguments();
        if (args != null && args.getString("NativeLogs") != null) {
            return args.getString("NativeLogs");
        }
        return getString(getTitleId());
    }

    private FeedsViewMediator getFeedsMediator() {
        ServiceLocator facade = ServiceLocator.getInstance();
        return facade.hasEvent("FeedsViewMediator")
                ? (FeedsViewMediator) facade.getEventStrict("FeedsViewMediator") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flashcards, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.flashcards_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (TextView) view.findViewById(R.id.txt_flashcards_empty);

        View playAll = view.findViewById(R.id.btn_flashcards_play_all);
        View filter = view.findViewById(R.id.btn_flashcards_filter);
        // Both screens read their cards and filter from the feeds mediator.
        int visibility = getFeedsMediator() != null ? View.VISIBLE : View.GONE;
        playAll.setVisibility(visibility);
        filter.setVisibility(visibility);
        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cards.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), FlashCardPlayAllActivity.class);
                intent.putExtra("type", getCardType());
                startActivity(intent);
            }
        });
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FlashCardFilterActivity.class));
            }
        });
        // The flashcard list opens the tabbed card screen (all cards, key facts, revision cards).
        View tabs = view.findViewById(R.id.btn_flashcards_tabs);
        tabs.setVisibility(getActivity() instanceof FlashCardActivity ? View.GONE : View.VISIBLE);
        tabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FlashCardActivity.class));
            }
        });

        // The card screen's tabs are built after its first load, so its mediator loads again and
        // hands each tab its list.
        if (getActivity() instanceof FlashCardActivity) {
            ((FlashCardMediator) ServiceLocator.getInstance().getEventStrict("FlashCardMediator")).loadAnnotations();
        }
        ArrayList<Highlight> hostCards = getHostCards(getActivity(), getFeedsMediator());
        if (hostCards != null) {
            cards = new ArrayList<Highlight>(hostCards);
        }
        bindCards();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        emptyView = null;
    }

    private void bindCards() {
        final Activity host = getActivity();
        if (host == null) {
            return;
        }
        ArrayList<Group> groups = null;
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        if (book != null) {
            groups = book.getItems();
        }
        if (groups == null) {
            groups = new ArrayList<>();
        }
        recyclerView.setAdapter(new FlashcardAdapter(host, cards, false, groups, Settings2.currentBookId) {
            @Override
            public void onItemClick(View view) {
                onCardAction(host, view);
            }
        });

        boolean noContent = host instanceof FlashCardActivity && !((FlashCardActivity) host).hasContent();
        if (cards.isEmpty() || noContent) {
            emptyView.setText(filtered ? R.string.FLASHCARDS_NO_MATCH : R.string.FLASHCARDS_EMPTY);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page label (tagged with the card id) opens the card's place in the book; the options
     * icon (tagged with the card) opens the annotation menu of a feeds host.
     */
    private void onCardAction(Activity host, View view) {
        Object tag = view.getTag();
        if (view.getId() == R.id.page_number_txt && tag instanceof String) {
            if (host instanceof FlashCardActivity) {
                ((FlashCardActivity) host).finishWithType((String) tag);
            } else {
                FeedsViewMediator feeds = getFeedsMediator();
                if (feeds != null) {
                    host.finish();
                    feeds.launchAnnotation((String) tag);
                }
            }
        } else if (tag instanceof Highlight && host instanceof AnnotationFeedView) {
            ((AnnotationFeedView) host).showAnnotationMenu((Highlight) tag, view);
        }
    }
}
