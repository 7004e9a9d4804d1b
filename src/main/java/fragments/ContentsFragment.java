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
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;
import events.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** Overview "contents" tab: the current book's chapters, each followed by its topics; a tapped one opens the reader there (when the book is downloaded and not blocked). */
public class ContentsFragment extends Fragment implements Observer {

    private final ArrayList<String[]> entries = new ArrayList<String[]>(); // {spine id, href} of each row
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
                Bundle args = getArguments();
                String bookStatus = args != null ? args.getString("bookStatus", "") : "";
                if (book == null || book.getDownloadStatus() != 1 || !bookStatus.equals("")
                        || !(getActivity() instanceof SearchCallbacks)) {
                    return;
                }
                String[] entry = entries.get(position);
                try {
                    JSONObject idref = new JSONObject();
                    idref.put("spineId", entry[0]);
                    JSONObject data = new JSONObject();
                    data.put("key", book.getBookId());
                    data.put("href", entry[1]);
                    data.put("frmTocClick", true);
                    data.put("idref", idref.toString());
                    data.put("readerLaunchOrigin", 1);
                    ((SearchCallbacks) getActivity()).onSearchResponse(data);
                } catch (JSONException e) {
                    e.printStackTrace();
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

    /** The book's contents are read once it is downloaded. */
    @Override
    public void update(Observable observable, Object data) {
        if (((DataEvent) data).name.equals("tocDataPopulated") && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    private void reload() {
        entries.clear();
        titles.clear();
        for (BookOutline chapter : book != null ? book.getTocItems() : new ArrayList<BookOutline>()) {
            ArrayList<String> spines = chapter.getSpineList();
            entries.add(new String[] {spines != null && !spines.isEmpty() ? spines.get(0) : chapter.getId(), chapter.getUrl()});
            titles.add(chapter.getTitle());
            for (BookOutline.OutlineTopic topic : chapter.getTopics()) {
                String[] topicSpines = topic.getSpines();
                entries.add(new String[] {topicSpines != null && topicSpines.length > 0 ? topicSpines[0] : chapter.getId(), topic.getUrl()});
                titles.add("    " + topic.getTitle());
            }
        }
        adapter.notifyDataSetChanged();
    }
}
