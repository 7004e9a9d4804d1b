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
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview "bookmarks" tab and BookmarksActivity: the current book's bookmarks under their chapter titles. A tapped
 * bookmark is handed back to the reader ({"type":"bookmark","id"}), a long-pressed one is deleted there the same way.
 */
public class BookmarksFragment extends Fragment {

    private final ArrayList<Annotation> rows = new ArrayList<Annotation>(); // null for a chapter heading
    private final ArrayList<String> labels = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        ArrayList<String> chapters = new ArrayList<String>();
        if (book != null) {
            for (Annotation bookmark : book.getSpineItems()) {
                if (!(bookmark.getDeleted() != null && bookmark.getDeleted()) && !chapters.contains(bookmark.getChapterId())) {
                    chapters.add(bookmark.getChapterId());
                }
            }
            for (String chapterId : chapters) {
                BookOutline chapter = book.findTocItem(chapterId);
                rows.add(null);
                labels.add(chapter != null ? chapter.getTitle() : chapterId);
                for (Annotation bookmark : book.getSpineItems()) {
                    if (chapterId.equals(bookmark.getChapterId()) && !(bookmark.getDeleted() != null && bookmark.getDeleted())) {
                        String page = bookmark.getPageNo();
                        rows.add(bookmark);
                        labels.add("    " + bookmark.getTitle() + (page != null && !page.equals("") ? "  (" + page + ")" : ""));
                    }
                }
            }
        }
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (rows.get(position) != null && getActivity() instanceof SearchCallbacks) {
                    ((SearchCallbacks) getActivity()).onSearchResponse(message(rows.get(position)));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (rows.get(position) == null || !(getActivity() instanceof SearchCallbacks)) {
                    return false;
                }
                ((SearchCallbacks) getActivity()).onAnnotationsLoaded(message(rows.get(position)));
                rows.remove(position);
                labels.remove(position);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        return listView;
    }

    private static JSONObject message(Annotation bookmark) {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "bookmark");
            data.put("id", bookmark.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
