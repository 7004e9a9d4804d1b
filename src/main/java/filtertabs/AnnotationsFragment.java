/*
 * Builds a multiple-choice list of type names and keeps the filter model's staged choice in step
 * with the ticks. onCreateView reads the model and the teacher flag from the arguments, fills the
 * rows through collectTypes and ticks the rows that currentSelection names. After that, every tap
 * rewrites the whole staged list through stageSelection. Rows are matched to values by position
 * only, so types must not change while the view is shown.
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

import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.data.ContentItem;
import app.core.ServiceLocator;
import app.model.AnnotationModel;
import app.search.view.SearchResults;
import app.util2.AppConstants;

/** Filter tab listing annotation types (feed filter) or the book's enrichment types (resource filter) as check boxes; ticked ones are staged on the filter model passed in under AppConstants.feedsModelKey. */
public class AnnotationsFragment extends Fragment {

    /**
     * These are the row labels and the staged values at once: row i shows and stages types.get(i).
     */
    private final ArrayList<String> types = new ArrayList<String>();
    private Serializable filterModel;
    /**
     * Read only for a SearchResults model with no staged note results: true picks the topic
     * results, false the annotation results.
     */
    private boolean teacherFilter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        filterModel = args != null ? args.getSerializable(AppConstants.feedsModelKey) : null;
        teacherFilter = args != null && args.getBoolean("launchTeacherResourceFilter", false);
        collectTypes();

        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, types));
        // A null selection ticks nothing. Selected values that are not among the rows are skipped
        // here, but they stay in the model until the next tap replaces the list.
        ArrayList<String> selected = currentSelection();
        for (int i = 0; i < types.size(); i++) {
            listView.setItemChecked(i, selected != null && selected.contains(types.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stageSelection();
            }
        });
        return listView;
    }

    /** The feed screen's annotation types, or the distinct types of the current book's enrichments. */
    private void collectTypes() {
        types.clear();
        if (getActivity() instanceof FeedsFilterActivity) {
            ArrayList<String> tags = ((FeedsFilterActivity) getActivity()).getTags();
            if (tags != null) {
                types.addAll(tags);
            }
            return;
        }
        BookshelfPresenter library = (BookshelfPresenter) ServiceLocator.getInstance().getModelStrict("LIBRARY_PROXY");
        Book book = library != null ? library.getCurrentBook() : null;
        if (book == null) {
            return;
        }
        for (ContentItem item : book.getEnrichments()) {
            String type = item.getType();
            // Keeps the first occurrence of each non-empty type, in enrichment order: types video,
            // empty, quiz, video give the rows video, quiz.
            if (type != null && !type.equals("") && !types.contains(type)) {
                types.add(type);
            }
        }
    }

    /** The staged choice if there is one, else the applied one. */
    private ArrayList<String> currentSelection() {
        if (filterModel instanceof AnnotationModel) {
            AnnotationModel model = (AnnotationModel) filterModel;
            return model.getPendingTagTypes() != null ? model.getPendingTagTypes() : model.getTypeFilters();
        } else if (filterModel instanceof SearchResults) {
            SearchResults results = (SearchResults) filterModel;
            // Note results are where stageSelection stores this tab's choice, so a staged choice
            // wins over the applied one.
            if (results.getNoteResults() != null) {
                return results.getNoteResults();
            }
            return teacherFilter ? results.getTopicResults() : results.getAnnotationResults();
        }
        return null;
    }

    /**
     * Collects the ticked types in row order, e.g. rows video, quiz, audio with rows 0 and 2
     * ticked give [video, audio]. Nothing ticked stages an empty list, not null, so the applied
     * choice is no longer shown. A model of any other type stores nothing.
     */
    private void stageSelection() {
        ArrayList<String> chosen = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < types.size(); i++) {
            if (checked.get(i)) {
                chosen.add(types.get(i));
            }
        }
        if (filterModel instanceof AnnotationModel) {
            ((AnnotationModel) filterModel).setPendingTagTypes(chosen);
        } else if (filterModel instanceof SearchResults) {
            ((SearchResults) filterModel).setNoteResults(chosen);
        }
    }
}
