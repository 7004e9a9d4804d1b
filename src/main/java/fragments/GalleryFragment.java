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

/** Reader "gallery" screen: the current book's image enrichments; a tapped one is handed to the host (action 4: download or open). */
public class GalleryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        final ArrayList<ContentItem> images = book != null ? book.getImageEnrichments() : new ArrayList<ContentItem>();
        ArrayList<String> titles = new ArrayList<String>();
        for (ContentItem image : images) {
            titles.add(image.getTitle());
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof SearchCallbacks) {
                    ((SearchCallbacks) getActivity()).onSearchMatch(4, images.get(position));
                }
            }
        });
        return listView;
    }
}
