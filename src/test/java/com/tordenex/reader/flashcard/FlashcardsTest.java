/*
 * Tests flashcards opened from the reader's menu, on the annotations that
 * FeedsTest.readerWithAnnotations syncs: f-1 (Delta, chapter 0) and f-2 (Spit, chapter 1, newer).
 * cards opens the feed screen in flashcard mode. fragment waits for a tab's fragment to have a
 * view, and fronts reads card texts by binding fresh view holders. From the list, tests start the
 * tabbed card screen, play all and the card filter, and check counts, order, the flip and the
 * filtered list. One test adds a card through the reader's JavaScript bridge and reopens the list.
 */
package com.tordenex.reader.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.FeedsTest;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.testing.AppDriver;
import app.testing.HostDownloadManager;
import app.testing.TestServer;
import filtertabs.ChapterTopicFragment;
import flashcards.AllCardsFragment;
import flashcards.CardListFragment;
import flashcards.KeyFactsFragment;
import flashcards.RevisionCardsFragment;
import jsbridge.ReaderJsBridge;

/** Flashcards from the reader's menu: the list, the card tabs, play all with the flip, and the card filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDownloadManager.class})
public class FlashcardsTest {
    // Passed to readerWithAnnotations for the shelf and annotation URLs.
    @Rule
    public final TestServer server = new TestServer();

    /** The flashcard list the reader's menu opens (the feed screen in flashcard mode). */
    private FeedsActivity cards() throws Exception {
        // The flashcards menu item, not the feed item, starts the same FeedsActivity.
        Activity reader = FeedsTest.readerWithAnnotations(server, "student1", "pass1234", "u1001", "u1002");
        shadowOf(reader).clickMenuItem(R.id.item_flashCards);
        return (FeedsActivity) AppDriver.next(5000).get();
    }

    private static <T extends Fragment> T fragment(FragmentActivity host, Class<T> cls) throws Exception {
        // Waits for, and then returns, the first fragment of the class with a created view.
        AppDriver.waitFor(() -> find(host, cls) != null, 5000);
        return find(host, cls);
    }

    // Null when no fragment of the class has a view yet; the cast is safe because isInstance was
    // checked.
    private static <T extends Fragment> T find(FragmentActivity host, Class<T> cls) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** The front sides of the cards a tab shows, in order, once the list has loaded. */
    private static String fronts(CardListFragment tab) throws Exception {
        // Waits for a non-empty adapter, so a tab with no cards would time out here.
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.flashcards_recycler_view);
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        return fronts(list);
    }

    // Binds each position into a new holder of view type 0. A card shows its front text, or its
    // back when the front is empty, and texts are joined by " | ".
    private static String fronts(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            TextView front = (TextView) holder.itemView.findViewById(R.id.item_tx_front);
            TextView back = (TextView) holder.itemView.findViewById(R.id.item_tx_back);
            out.append(out.length() > 0 ? " | " : "").append(front.getText().length() > 0 ? front.getText() : back.getText());
        }
        return out.toString();
    }

    @Test
    public void theReaderMenuListsTheFlashcardsNewestFirst() throws Exception {
        FeedsActivity cards = cards();
        // f-2 was modified after f-1, so Spit comes before Delta.
        assertEquals("Spit | Delta", fronts(fragment(cards, AllCardsFragment.class)));
    }

    /** A card the page stores after the list was first shown is in the list the next time it opens. */
    @Test
    public void aNewCardShowsWhenTheListOpensAgain() throws Exception {
        Activity reader = FeedsTest.readerWithAnnotations(server, "student1", "pass1234", "u1001", "u1002");
        shadowOf(reader).clickMenuItem(R.id.item_flashCards);
        FeedsActivity first = (FeedsActivity) AppDriver.next(5000).get();
        // The first list is loaded before the screen is finished, so the reopened list is a new
        // load.
        fronts(fragment(first, AllCardsFragment.class));
        first.finish();
        ((ReaderJsBridge) shadowOf((WebView) reader.findViewById(R.id.webView)).getJavascriptInterface("webViewInterface"))
                .updateData(new JSONObject().put("actionType", 104).put("dataType", 3).put("stringParams", new JSONObject()
                        .put("id", "f-3").put("type", "flashcard").put("sideA", "Estuary").put("sideB", "Where a river meets the sea")
                        .put("spineId", "ch1").put("startRange", 10).put("endRange", 20).put("selectedText", "estuary")
                        .put("lastModifiedTime", "Mon Dec 14 2026 16:00:00 GMT").put("isDirty", true).toString()).toString());
        shadowOf(reader).clickMenuItem(R.id.item_flashCards);
        FeedsActivity again = (FeedsActivity) AppDriver.next(5000).get();
        // The new card leads the list on reopening.
        assertEquals("Estuary | Spit | Delta", fronts(fragment(again, AllCardsFragment.class)));
    }

    /** The tabbed card screen: all cards (notes and highlights with text), key facts (highlights), revision (notes). */
    @Test
    public void theCardTabsShowAllCardsKeyFactsAndRevisionCards() throws Exception {
        FeedsActivity cards = cards();
        // The tabs button of the list starts the tabbed FlashCardActivity.
        fragment(cards, AllCardsFragment.class).getView().findViewById(R.id.btn_flashcards_tabs).performClick();
        FlashCardActivity tabs = (FlashCardActivity) AppDriver.next(5000).get();
        AllCardsFragment all = fragment(tabs, AllCardsFragment.class);
        // Waited for before asserting, because the list fills after the fragment's view exists.
        AppDriver.waitFor(() -> ((RecyclerView) all.getView().findViewById(R.id.flashcards_recycler_view))
                .getAdapter().getItemCount() == 3, 5000);
        assertEquals(3, ((RecyclerView) all.getView().findViewById(R.id.flashcards_recycler_view)).getAdapter().getItemCount());
        TabHost host = (TabHost) tabs.findViewById(R.id.tabhost);
        // Selecting tab 1 creates the key facts fragment, which fragment() waits for.
        host.setCurrentTab(1);
        assertEquals(1, ((RecyclerView) fragment(tabs, KeyFactsFragment.class).getView()
                .findViewById(R.id.flashcards_recycler_view)).getAdapter().getItemCount());
        host.setCurrentTab(2);
        // Revision holds 2 cards and key facts 1, together the 3 of the all cards tab.
        assertEquals(2, ((RecyclerView) fragment(tabs, RevisionCardsFragment.class).getView()
                .findViewById(R.id.flashcards_recycler_view)).getAdapter().getItemCount());
    }

    /** Play all pages through the cards with a position counter; tapping a card turns it to its back. */
    @Test
    public void playAllShowsEachCardAndFlipsIt() throws Exception {
        FeedsActivity cards = cards();
        AllCardsFragment all = fragment(cards, AllCardsFragment.class);
        // Waits for the cards to load before play all is opened.
        fronts(all);
        all.getView().findViewById(R.id.btn_flashcards_play_all).performClick();
        FlashCardPlayAllActivity play = (FlashCardPlayAllActivity) AppDriver.next(5000).get();
        // The counter shows position 1 of 2 cards.
        assertEquals("1/2", ((TextView) play.findViewById(R.id.flashcard_number_txt)).getText().toString());
        RecyclerView pager = (RecyclerView) play.findViewById(R.id.playall_recycler_view);
        AppDriver.waitFor(() -> pager.getChildCount() > 0, 5000);
        View card = pager.getChildAt(0);
        // The first page is the newest card, as in the list.
        assertEquals("Spit", ((TextView) card.findViewById(R.id.item_tx_front)).getText().toString());
        card.findViewById(R.id.card_container_front).performClick();
        View back = card.findViewById(R.id.card_container_back);
        // The back is waited for, not read at once, after the front is tapped.
        AppDriver.waitFor(() -> back.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, card.findViewById(R.id.card_container_front).getVisibility());
        assertEquals("A ridge of sand from the shore", ((TextView) card.findViewById(R.id.item_tx_back)).getText().toString());
    }

    /** The card filter keeps the cards of the chapters ticked. */
    @Test
    public void theCardFilterKeepsTheCardsOfAChapter() throws Exception {
        FeedsActivity cards = cards();
        AllCardsFragment all = fragment(cards, AllCardsFragment.class);
        fronts(all);
        all.getView().findViewById(R.id.btn_flashcards_filter).performClick();
        FlashCardFilterActivity filter = (FlashCardFilterActivity) AppDriver.next(5000).get();
        // The card filter uses the same chapter tab class as the feed filter.
        ListView chapters = (ListView) fragment(filter, ChapterTopicFragment.class).getView();
        String first = ((BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY"))
                .getCurrentBook().getTocItems().get(0).getTitle();
        for (int i = 0; i < chapters.getAdapter().getCount(); i++) {
            // Items are compared without trim, and every match is clicked, since there is no early
            // return.
            if (chapters.getAdapter().getItem(i).equals(first)) {
                chapters.performItemClick(chapters.getAdapter().getView(i, null, chapters), i, i);
            }
        }
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertTrue(filter.isFinishing());
        // The fragment from before the filter opened now shows only Delta, the card in chapter 0.
        assertEquals("Delta", fronts((RecyclerView) all.getView().findViewById(R.id.flashcards_recycler_view)));
    }
}
