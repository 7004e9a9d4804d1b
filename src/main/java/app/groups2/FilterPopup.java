/*
 * Shows a full-screen popup that lists the three status filters as check boxes, backed by
 * FilterAdapter and a selection list shared with the calling edit screen. The constructor must
 * create the popup before binding views, because bindViews looks up the list and buttons inside
 * the inflated content. Cancel only dismisses. Apply hands the selection list to the activity's
 * setFilterList and then dismisses. Because check-box toggles edit the shared list directly, those
 * edits stay in it even after Cancel.
 */
package app.groups2;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tordenex.groups.MyGroupEditActivity;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class FilterPopup extends PopupWindow {


    /**
     * The class extends PopupWindow but displays this separate inner popup, so show and dismiss
     * act on this field rather than on the object itself.
     */
    private PopupWindow popup;
    private ListView listView;
    private Button cancelButton, applyButton;

    private LayoutInflater inflater;
    private ViewGroup contentView;
    private ArrayList<String> selected;
    private MyGroupEditActivity activity;

    public FilterPopup(MyGroupEditActivity activity, ArrayList<String> selected) {

        this.selected = selected;
        this.activity = activity;
        // createPopup must run first, because bindViews reads the contentView that it sets.
        createPopup();
        bindViews();

        cancelButton.setOnClickListener(clickListener);
        applyButton.setOnClickListener(clickListener);

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                case R.id.btn_cancel:
                    popup.dismiss();
                    break;
                case R.id.btn_apply:
                    applyFilter();
                    break;
            }

        }
    };


    private void addStatuses(ArrayList<String> statuses){
        // These keys must match the cases in FilterAdapter.getLabel, or their rows get no label.
        statuses.add("pending");
        statuses.add("joined");
        statuses.add("rejected");
    }

    private void createPopup() {

        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = (ViewGroup) inflater.inflate(R.layout.my_group_filter, null);

        // -1 is MATCH_PARENT for both width and height, so the popup fills the window.
        popup = new PopupWindow(contentView, -1, -1);
        popup.setContentView(contentView);

    }

    private void bindViews() {
        listView = (ListView) contentView.findViewById(R.id.listview_filter);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        applyButton = (Button) contentView.findViewById(R.id.btn_apply);

        ArrayList<String> statuses = new ArrayList<>();
        addStatuses(statuses);

        FilterAdapter filterAdapter = new FilterAdapter(activity, statuses, selected);
        listView.setAdapter(filterAdapter);
    }


    private void applyFilter() {


        // Passes the same list object that the adapter has been editing, not a copy.
        activity.setFilterList(selected);
        popup.dismiss();

    }


    public void show(View parent) {
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);

    }


}
