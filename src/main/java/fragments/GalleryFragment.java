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

import org.json.JSONException;
import org.json.JSONObject;

/** Reader "gallery" screen: the current book's image enrichments of the chapters/topics chosen in the gallery filter; a tapped one is opened in the reader. */
public class GalleryFragment extends Fragment implements Observer {

    private final ArrayList<ContentItem> images = new ArrayList<ContentItem>();
    private final ArrayList<String> titles = new ArrayList<String>();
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
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof SearchCallbacks) {
                    try {
                        ((SearchCallbacks) getActivity()).onSearchResponse(new JSONObject(images.get(position).toJson()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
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
        images.clear();
        titles.clear();
        if (book != null) {
            SearchResults filter = book.getEnrichment();
            ArrayList<String> places = filter.isSearching() ? filter.getEnrichmentResults() : null;
            for (ContentItem image : book.getImageEnrichments()) {
                if (places == null || places.isEmpty() || places.contains(image.getChapterId()) || places.contains(image.getTopicId())) {
                    images.add(image);
                    titles.add(image.getTitle());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
