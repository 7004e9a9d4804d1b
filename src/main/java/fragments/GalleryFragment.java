/*
 * Lists the book's image enrichments, grouped by chapter and topic through
 * EnrichmentsFragment.byChapter. reload clears and refills the chapters list in place, notifies
 * the adapter and expands every group. The fragment observes the book from view creation to view
 * destruction and reloads on the UI thread when the enrichment filter is applied. A tapped row is
 * matched back to its image by url and spine id and sent to the host as JSON.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.tordenex.overview.tabsScreens.GalleryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.bookshelf.EnrichmentChapterAdapter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;
import app.search.view.SearchResults;
import events.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader "gallery" screen: the current book's image enrichments by chapter and topic (EnrichmentChapterAdapter), of
 * the chapters/topics chosen in the gallery filter; a tapped one is opened in the reader.
 */
public class GalleryFragment extends Fragment implements Observer {

    /**
     * The adapter is given this same list object, so it must be cleared and refilled, never
     * replaced.
     */
    private final ArrayList<HashMap<String, Object>> chapters = new ArrayList<HashMap<String, Object>>();
    private EnrichmentChapterAdapter adapter;
    private ExpandableListView listView;
    private Book book;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        book = library != null ? library.getCurrentBook() : null;
        if (book != null) {
            book.addObserver(this);
        }
        listView = new ExpandableListView(getActivity());
        // The cast requires a GalleryActivity host; any other activity throws ClassCastException
        // here.
        adapter = new EnrichmentChapterAdapter((GalleryActivity) getActivity(), chapters, true) {
            @Override
            public void openTopic(String url, String spineId) {
                for (ContentItem image : book.getImageEnrichments()) {
                    // The first image with the same url and the same spine id is sent; if none
                    // matches, nothing is sent.
                    if (image.getUrl().equals(url) && image.getSpineId().equals(spineId)) {
                        try {
                            ((SearchCallbacks) getActivity()).onSearchResponse(new JSONObject(image.toJson()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }
        };
        listView.setAdapter(adapter);
        reload();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (book != null) {
            book.deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (((DataEvent) data).name.equals("enrichmentFilterApplied") && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    private void reload() {
        chapters.clear();
        if (book != null) {
            SearchResults filter = book.getEnrichment();
            // Only the chapter/topic part of the filter is read here. When the filter is not
            // searching, places is null and every image passes.
            ArrayList<String> places = filter.isSearching() ? filter.getEnrichmentResults() : null;
            ArrayList<ContentItem> shown = new ArrayList<ContentItem>();
            for (ContentItem image : book.getImageEnrichments()) {
                // An image passes if the chosen places include its chapter id or its topic id; for
                // example, places [c2] keeps every image of chapter c2, whatever its topic.
                if (places == null || places.isEmpty() || places.contains(image.getChapterId()) || places.contains(image.getTopicId())) {
                    shown.add(image);
                }
            }
            // byChapter drops images whose chapter is not in the contents and gives no group to
            // chapters without images.
            chapters.addAll(EnrichmentsFragment.byChapter(book, shown));
        }
        adapter.notifyDataSetChanged();
        // Groups are expanded again after each reload, because the set of groups may have changed.
        for (int i = 0; i < chapters.size(); i++) {
            listView.expandGroup(i);
        }
    }
}
