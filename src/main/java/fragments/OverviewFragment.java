package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

import org.cambridge.he.spiral.R;

/** Overview "overview" tab: a status line (shown until the book is downloaded) over the current book's enrichments. */
public class OverviewFragment extends Fragment {

    private final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    private final ArrayList<String> labels = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(getActivity());
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        statusView.setPadding(padding, padding, padding, padding);
        statusView.setText(R.string.OVERVIEW_DOWNLOAD_TO_VIEW_ENRICHMENTS);
        layout.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        refreshEnrichments();
        return layout;
    }

    /** Re-reads the book: its enrichments, and the status line shown while it is not downloaded. */
    public void refreshEnrichments() {
        if (adapter == null) {
            return;
        }
        items.clear();
        labels.clear();
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        if (book != null) {
            items.addAll(book.getEnrichments());
            for (ContentItem item : items) {
                labels.add(item.getTitle());
            }
            setStatusVisibility(book.getDownloadStatus() == 1 ? View.GONE : View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    public void setStatusVisibility(int visibility) {
        if (statusView != null) {
            statusView.setVisibility(visibility);
        }
    }
}
