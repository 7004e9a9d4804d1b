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

import app.annotation2.Annotation;
import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/** Overview "bookmarks" tab: the current book's bookmarks (title and page); a tapped one opens the reader there. */
public class BookmarksFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        final Book book = library != null ? library.getCurrentBook() : null;
        final ArrayList<Annotation> bookmarks = new ArrayList<Annotation>();
        ArrayList<String> labels = new ArrayList<String>();
        if (book != null) {
            for (Annotation bookmark : book.getSpineItems()) {
                if (bookmark.getDeleted() != null && bookmark.getDeleted()) {
                    continue;
                }
                bookmarks.add(bookmark);
                String page = bookmark.getPageNo();
                labels.add(bookmark.getTitle() + (page != null && !page.equals("") ? "  (" + page + ")" : ""));
            }
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (book == null || book.getDownloadStatus() != 1 || !(getActivity() instanceof SearchCallbacks)) {
                    return;
                }
                Annotation bookmark = bookmarks.get(position);
                try {
                    JSONObject idref = new JSONObject();
                    idref.put("spineId", bookmark.getChapterId());
                    JSONObject data = new JSONObject();
                    data.put("key", book.getBookId());
                    data.put("href", "#" + bookmark.getId());
                    data.put("idref", idref.toString());
                    data.put("readerLaunchOrigin", 1);
                    ((SearchCallbacks) getActivity()).onSearchResponse(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return listView;
    }
}
