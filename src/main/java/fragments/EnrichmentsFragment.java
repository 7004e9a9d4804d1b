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

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

/** Overview/reader "enrichments" tab: the current book's enrichments with their download state; a tapped one is handed to the host (action 4: download or open). */
public class EnrichmentsFragment extends Fragment {

    private final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    private final ArrayList<String> labels = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof SearchCallbacks) {
                    ((SearchCallbacks) getActivity()).onSearchMatch(4, items.get(position));
                }
            }
        });
        reload();
        return listView;
    }

    /** Re-reads the list after a download action (from = where it came from, action = its code). */
    public void refresh(int from, int action) {
        reload();
    }

    /** A media player moved (player id, position in ms); the rows are redrawn. */
    public void updateProgress(int playerId, int currentPos) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void reload() {
        if (adapter == null) {
            return;
        }
        items.clear();
        labels.clear();
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        if (book != null) {
            for (ContentItem item : book.getEnrichments()) {
                items.add(item);
                labels.add(item.getTitle() + (item.getDownloadStatus() == 1 ? "" : "  \u2193"));
            }
        }
        adapter.notifyDataSetChanged();
    }
}
