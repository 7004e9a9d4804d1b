package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import app.book.Book;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.bookshelf.EnrichmentAdapter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;
import app.search.view.SearchResults;
import events.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview/reader "enrichments" tab: the current book's enrichments by chapter and topic (EnrichmentAdapter), narrowed
 * by the filter applied in EnrichmentsFilterActivity (chapters/topics and types). Its rows hand their download actions
 * (4 download, 5 delete, 6 stop) to the host; a tapped row is opened in the reader.
 */
public class EnrichmentsFragment extends Fragment implements Observer {

    private final ArrayList<HashMap<String, Object>> chapters = new ArrayList<HashMap<String, Object>>();
    private EnrichmentAdapter adapter;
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
        adapter = new EnrichmentAdapter(getActivity(), chapters) {
            @Override
            public void onEnrichmentClick(String url, String spineId) {
                boolean fromShelf = getArguments() != null && getArguments().getBoolean("isLaunchedFromBookshelf");
                for (ContentItem item : book.getEnrichments()) {
                    if (!fromShelf && item.getUrl().equals(url) && item.getSpineId().equals(spineId)) {
                        try {
                            ((SearchCallbacks) getActivity()).onSearchResponse(new JSONObject(item.toJson()));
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

    /** The filter was applied or the enrichments were read again. */
    @Override
    public void update(Observable observable, Object data) {
        String name = ((DataEvent) data).name;
        if (name.equals("enrichmentFilterApplied") || name.equals("enrichmentDataPopulated")) {
            reloadOnUiThread();
        }
    }

    /** Re-reads the list after a download action (from = where it came from, action = its code). */
    public void refresh(int from, int action) {
        reloadOnUiThread();
    }

    /** A media player moved (player id, position in ms); the rows are redrawn. */
    public void updateProgress(int playerId, int currentPos) {
        reloadOnUiThread();
    }

    private void reloadOnUiThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    private void reload() {
        if (adapter == null) {
            return;
        }
        chapters.clear();
        if (book != null) {
            SearchResults filter = book.getEnrichment();
            ArrayList<String> places = filter.isSearching() ? filter.getEnrichmentResults() : null;
            ArrayList<String> types = filter.isSearching() ? filter.getAnnotationResults() : null;
            ArrayList<ContentItem> shown = new ArrayList<ContentItem>();
            for (ContentItem item : book.getEnrichments()) {
                if ((places == null || places.isEmpty() || places.contains(item.getChapterId()) || places.contains(item.getTopicId()))
                        && (types == null || types.isEmpty() || types.contains(item.getType()))) {
                    shown.add(item);
                }
            }
            chapters.addAll(byChapter(book, shown));
        }
        adapter.notifyDataSetChanged();
        for (int i = 0; i < chapters.size(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * One group per chapter of the contents that has some of the items (chapName, isSample: readable in a sample,
     * topics), each with a row for the chapter's own items (topicName "") and one per topic that has some
     * (topicName, list_enrichment).
     */
    static ArrayList<HashMap<String, Object>> byChapter(Book book, ArrayList<ContentItem> shown) {
        ArrayList<HashMap<String, Object>> chapters = new ArrayList<HashMap<String, Object>>();
        for (BookOutline chapter : book.getTocItems()) {
            ArrayList<HashMap<String, Object>> topics = new ArrayList<HashMap<String, Object>>();
            ArrayList<String> topicIds = new ArrayList<String>();
            for (BookOutline.OutlineTopic topic : chapter.getTopics()) {
                topicIds.add(topic.getId());
            }
            addTopic(topics, "", "", chapter.getId(), topicIds, shown);
            for (BookOutline.OutlineTopic topic : chapter.getTopics()) {
                addTopic(topics, topic.getId(), topic.getTitle(), chapter.getId(), topicIds, shown);
            }
            if (!topics.isEmpty()) {
                HashMap<String, Object> group = new HashMap<String, Object>();
                group.put("chapName", chapter.getTitle());
                group.put("isSample", !Boolean.TRUE.equals(book.hasActivePortal()) || chapter.getForSample());
                group.put("topics", topics);
                chapters.add(group);
            }
        }
        return chapters;
    }

    /** The chapter's own row (topicId "") takes the items of no known topic of the chapter. */
    private static void addTopic(ArrayList<HashMap<String, Object>> topics, String topicId, String topicName, String chapterId,
                                 ArrayList<String> topicIds, ArrayList<ContentItem> shown) {
        ArrayList<ContentItem> list = new ArrayList<ContentItem>();
        for (ContentItem item : shown) {
            boolean ownTopic = topicId.equals("") ? !topicIds.contains(item.getTopicId()) : topicId.equals(item.getTopicId());
            if (chapterId.equals(item.getChapterId()) && ownTopic) {
                list.add(item);
            }
        }
        if (!list.isEmpty()) {
            HashMap<String, Object> topic = new HashMap<String, Object>();
            topic.put("topicName", topicName);
            topic.put("list_enrichment", list);
            topics.add(topic);
        }
    }
}
