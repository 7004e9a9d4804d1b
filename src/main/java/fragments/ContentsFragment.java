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
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/** Overview "contents" tab: the current book's table of contents; a tapped chapter opens the reader there (when the book is downloaded and not blocked). */
public class ContentsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        final Book book = library != null ? library.getCurrentBook() : null;
        final ArrayList<BookOutline> chapters = book != null ? book.getTocItems() : new ArrayList<BookOutline>();
        ArrayList<String> titles = new ArrayList<String>();
        for (BookOutline chapter : chapters) {
            titles.add(chapter.getTitle());
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = getArguments();
                String bookStatus = args != null ? args.getString("bookStatus", "") : "";
                if (book == null || book.getDownloadStatus() != 1 || !bookStatus.equals("")
                        || !(getActivity() instanceof SearchCallbacks)) {
                    return;
                }
                BookOutline chapter = chapters.get(position);
                ArrayList<String> spines = chapter.getSpineList();
                try {
                    JSONObject idref = new JSONObject();
                    idref.put("spineId", spines != null && !spines.isEmpty() ? spines.get(0) : chapter.getId());
                    JSONObject data = new JSONObject();
                    data.put("key", book.getBookId());
                    data.put("href", chapter.getUrl());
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
