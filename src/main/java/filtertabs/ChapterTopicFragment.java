/*
 * Shows the current book's outline as a flat multiple-choice list and stages the ticked ids on the
 * filter model. collectChapters fills two parallel lists, currentSelection ticks the rows already
 * chosen, and each tap rewrites the staged list through stageSelection. With no library model or
 * no current book, the list stays empty.
 */
package filtertabs;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.Book;
import app.book.data.BookOutline;
import app.book.data.BookshelfPresenter;
import app.core.ServiceLocator;
import app.model.AnnotationModel;
import app.search.view.SearchResults;
import app.util2.AppConstants;

/** Filter tab listing the current book's chapters and topics as check boxes; ticked ids are staged on the filter model passed in under AppConstants.feedsModelKey. */
public class ChapterTopicFragment extends Fragment {

    /**
     * Parallel to labels: row i shows labels.get(i) and stages ids.get(i), so both lists must grow
     * together.
     */
    private final ArrayList<String> ids = new ArrayList<String>();
    private final ArrayList<String> labels = new ArrayList<String>();
    private Serializable filterModel;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        filterModel = getArguments() != null ? getArguments().getSerializable(AppConstants.feedsModelKey) : null;
        collectChapters();

        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        ArrayList<String> selected = currentSelection();
        for (int i = 0; i < ids.size(); i++) {
            // Rows are ticked by id, not by label, so two rows with the same title are still told
            // apart when their ids differ.
            listView.setItemChecked(i, selected != null && selected.contains(ids.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stageSelection();
            }
        });
        return listView;
    }

    /** Every chapter of the book's table of contents, each followed by its topics (indented). */
    private void collectChapters() {
        ids.clear();
        labels.clear();
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        if (book == null) {
            return;
        }
        for (BookOutline chapter : book.getTocItems()) {
            ids.add(chapter.getId());
            labels.add(chapter.getTitle());
            if (chapter.getTopics() != null) {
                for (BookOutline.OutlineTopic topic : chapter.getTopics()) {
                    ids.add(topic.getId());
                    // The indent lives only in the label; the id is stored as it is. A chapter c1
                    // with topics t1 and t2, then a chapter c2, gives the ids [c1, t1, t2, c2].
                    labels.add("    " + topic.getTitle());
                }
            }
        }
    }

    /** The staged choice if there is one, else the applied one. */
    private ArrayList<String> currentSelection() {
        if (filterModel instanceof AnnotationModel) {
            AnnotationModel model = (AnnotationModel) filterModel;
            return model.getPendingTags() != null ? model.getPendingTags() : model.getChapterIds();
        } else if (filterModel instanceof SearchResults) {
            SearchResults results = (SearchResults) filterModel;
            // bookResults is where stageSelection stores this tab's choice, so a staged choice
            // wins over the enrichment results.
            return results.getBookResults() != null ? results.getBookResults() : results.getEnrichmentResults();
        }
        return null;
    }

    /**
     * Gathers the ids of the ticked rows in outline order, so a ticked topic is staged by itself,
     * without its chapter. Nothing ticked stages an empty list, which still wins over the applied
     * ids. Models of other types store nothing.
     */
    private void stageSelection() {
        ArrayList<String> chosen = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < ids.size(); i++) {
            if (checked.get(i)) {
                chosen.add(ids.get(i));
            }
        }
        if (filterModel instanceof AnnotationModel) {
            ((AnnotationModel) filterModel).setPendingTags(chosen);
        } else if (filterModel instanceof SearchResults) {
            ((SearchResults) filterModel).setBookResults(chosen);
        }
    }
}
