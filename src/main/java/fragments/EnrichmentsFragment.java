package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;
import app.search.view.SearchResults;
import events.DataEvent;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview/reader "enrichments" tab: the current book's enrichments, narrowed by the filter applied in
 * EnrichmentsFilterActivity (chapters/topics and types), with their download state. A tap hands the item to the host:
 * action 4 downloads it, 5 stops its download; a downloaded (or not downloadable) one is opened in the reader. A long
 * press on a downloaded one deletes it (action 6).
 */
public class EnrichmentsFragment extends Fragment implements Observer {

    private final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    private final ArrayList<String> labels = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private Book book;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        book = library != null ? library.getCurrentBook() : null;
        if (book != null) {
            book.addObserver(this);
        }
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!(getActivity() instanceof SearchCallbacks)) {
                    return;
                }
                ContentItem item = items.get(position);
                int status = item.getDownloadStatus();
                if (item.isDownloadable() && status == 0) {
                    ((SearchCallbacks) getActivity()).onSearchMatch(4, item);
                } else if (item.isDownloadable() && status < 3) {
                    ((SearchCallbacks) getActivity()).onSearchMatch(5, item);
                } else if (getArguments() == null || !getArguments().getBoolean("isLaunchedFromBookshelf")) {
                    try {
                        ((SearchCallbacks) getActivity()).onSearchResponse(new JSONObject(item.toJson()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ContentItem item = items.get(position);
                if (item.getDownloadStatus() != 3 || !(getActivity() instanceof SearchCallbacks)) {
                    return false;
                }
                ((SearchCallbacks) getActivity()).onSearchMatch(6, item);
                return true;
            }
        });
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

    /** Download states change on the downloader's thread; the rows are rebuilt on the UI thread. */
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
        items.clear();
        labels.clear();
        if (book != null) {
            SearchResults filter = book.getEnrichment();
            ArrayList<String> places = filter.isSearching() ? filter.getEnrichmentResults() : null;
            ArrayList<String> types = filter.isSearching() ? filter.getAnnotationResults() : null;
            for (ContentItem item : book.getEnrichments()) {
                if (places != null && !places.isEmpty() && !places.contains(item.getChapterId()) && !places.contains(item.getTopicId())) {
                    continue;
                }
                if (types != null && !types.isEmpty() && !types.contains(item.getType())) {
                    continue;
                }
                items.add(item);
                String state = "";
                if (item.isDownloadable() && item.getDownloadStatus() == 0) {
                    state = "  (" + getString(R.string.COMMON_DOWNLOAD) + ")";
                } else if (item.isDownloadable() && item.getDownloadStatus() < 3) {
                    state = "  (" + getString(R.string.OVERVIEW_BTN_DOWNLOADING) + ")";
                }
                labels.add(item.getTitle() + state);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
