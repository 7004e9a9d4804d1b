/*
 * Shows the feed filter screen's groups as a multiple-choice list and stages the ticked group ids
 * on the feed model. Rows are built once in onCreateView, and each tap rewrites the staged list.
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

import java.util.ArrayList;

import app.book.Group;
import app.model.AnnotationModel;
import app.util2.AppConstants;

/** Feed filter tab listing the book's groups as check boxes; ticked group ids are staged on the feed model passed in under AppConstants.feedsModelKey. */
public class GroupsFragment extends Fragment {

    private final ArrayList<String> ids = new ArrayList<String>();
    private final ArrayList<String> names = new ArrayList<String>();
    private AnnotationModel filterModel;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument must be an AnnotationModel or absent, because the cast accepts no other
        // type.
        filterModel = getArguments() != null ? (AnnotationModel) getArguments().getSerializable(AppConstants.feedsModelKey) : null;
        ids.clear();
        names.clear();
        // Groups come only from a FeedsFilterActivity host; any other host gets an empty list.
        if (getActivity() instanceof FeedsFilterActivity) {
            ArrayList<Group> groups = ((FeedsFilterActivity) getActivity()).getGroups();
            if (groups != null) {
                for (Group group : groups) {
                    ids.add(group.getId());
                    names.add(group.getTitle());
                }
            }
        }

        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        ArrayList<String> selected = null;
        if (filterModel != null) {
            // A staged choice wins over the applied collections; with no model, nothing is ticked.
            selected = filterModel.getPendingTagNames() != null ? filterModel.getPendingTagNames() : filterModel.getSelectedCollections();
        }
        for (int i = 0; i < ids.size(); i++) {
            listView.setItemChecked(i, selected != null && selected.contains(ids.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the whole choice on each tap from the ticked rows in group order. For
                // example, groups g1, g2, g3 with g1 and g3 ticked stage [g1, g3]. Nothing ticked
                // stages an empty list, not null.
                ArrayList<String> chosen = new ArrayList<String>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < ids.size(); i++) {
                    if (checked.get(i)) {
                        chosen.add(ids.get(i));
                    }
                }
                // Without a model, taps only change the ticks on screen.
                if (filterModel != null) {
                    filterModel.setPendingTagNames(chosen);
                }
            }
        });
        return listView;
    }
}
