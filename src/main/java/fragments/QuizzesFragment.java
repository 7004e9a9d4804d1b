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
import app.book.data.ChapterEntry;
import app.core.ServiceLocator;
import app.search.view.SearchCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/** Overview "quizzes" tab: the current book's quizzes; a tapped quiz opens in the reader when "canLaunchQuiz" allows it. */
public class QuizzesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        final Book book = library != null ? library.getCurrentBook() : null;
        final ArrayList<ChapterEntry> quizzes = book != null ? book.getGlossaryTerms() : new ArrayList<ChapterEntry>();
        ArrayList<String> titles = new ArrayList<String>();
        for (ChapterEntry quiz : quizzes) {
            titles.add(quiz.getTitle());
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = getArguments();
                boolean canLaunchQuiz = args != null && args.getBoolean("canLaunchQuiz", false);
                if (!canLaunchQuiz || book == null || book.getDownloadStatus() != 1
                        || !(getActivity() instanceof SearchCallbacks)) {
                    return;
                }
                ChapterEntry quiz = quizzes.get(position);
                try {
                    JSONObject idref = new JSONObject();
                    idref.put("spineId", quiz.getSpineId());
                    JSONObject data = new JSONObject();
                    data.put("key", book.getBookId());
                    data.put("href", quiz.getUrl());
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
