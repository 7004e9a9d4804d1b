/*
 * Runs a popup for choosing groups: show or showAt loads the dialog layout, finds its views, wires
 * clicks and builds the check-list adapter once, then places the popup and dims the share layout
 * behind it. The list starts from the given selected ids, which are also kept as savedGroups. Save
 * reads the adapter's selection, closes the popup and hands the selection to saveGroups when it
 * does not equal savedGroups; cancel only closes it. A Select all box and the adapter's selection
 * callback keep each other in step.
 */
package app.norvelia;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.book.Group;
import app.bookshelf.TopicCheckAdapter;
import app.ui.dialog.AnnotationMenuPopup;
import app.ui.dialog.PopupBase;

import java.util.ArrayList;
import java.util.Observable;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsDialog extends Observable implements View.OnClickListener {

    ListView groupList;
    CheckBox selectAllBox;
    private Button saveButton;
    private Button cancelButton;

    TopicCheckAdapter groupAdapter;
    /**
     * Groups offered in the list; their ids are what selections are matched against.
     */
    ArrayList<Group> groups;
    ArrayList<String> groupNames;

    /**
     * Snapshot of the ids selected when the dialog was built, used to decide whether Save passes
     * anything on.
     */
    JSONArray savedGroups;

    private boolean isTablet = true;

    /**
     * Holds the last selected id that matched no group, so Select all toggles keep it selected.
     */
    private String lastGroupName = "";

    /**
     * caller activity.
     */
    private Activity activity;
    private AnnotationMenuPopup dialog;

    private JSONObject dialogData;
    private View container;

    /**
     * @param activity
     * @param container
     * @param inputGroupNames selected group ids.
     * @param groups          available groups.
     */
    public GroupsDialog(Activity activity, View container,
                        ArrayList<String> inputGroupNames, ArrayList<Group> groups) {
        this.activity = activity;
        this.dialog = new AnnotationMenuPopup(activity);
        this.container = container;
        this.groupNames = inputGroupNames;

        this.groups = groups;
        savedGroups = new JSONArray(inputGroupNames);
        // Resource flag that chooses between tablet and phone placement in positionDialog.
        isTablet = activity.getResources().getBoolean(R.bool.isTablet);

    }

    public PopupBase getDialog() {
        return this.dialog;
    }

    private void initList() {
        // The adapter is created once; later calls keep it and its current selection.
        if (groupAdapter == null) {

            groupAdapter = new TopicCheckAdapter(activity, groups, groupNames) {
                /**
                 * Keeps the "Select all" check box in sync with the selection.
                 */
                @Override
                public void onSelectionChanged() {
                    updateSelectAllState();
                }
            };
            groupList.setAdapter(groupAdapter);
            groupList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

    }

    private void bindListeners() {
        // The layout may omit the cancel button, while save and Select all are required.
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        selectAllBox.setOnClickListener(this);

    }


    private void setupDialog() {
        bindListeners();
        initList();


    }

    /**
     * A y of -1 centres the popup on tablets; otherwise tablets anchor at the top end and phones
     * at the bottom, both offset by y.
     */
    private void positionDialog(int y) {

        if (isTablet) {
            if (y == -1) {
                dialog.showCentered(container, 0, 0);
            } else {
                dialog.showAtTopEnd(container, 0, y);
            }
        } else {
            dialog.showAtBottom(container, 0, y);
        }

    }

    /**
     * Implement by Caller to perform appropriate actions after groups selection ended.
     */
    public void saveGroups(JSONArray selection) {
    }

    private void saveSelection() {

        JSONArray selection = groupAdapter.toJsonArray();
        dismiss();
        if (!savedGroups.equals(selection))
            saveGroups(selection);
    }

    /**
     * For each selected id every group is scanned and matches are added; ids matching no group end
     * in lastGroupName, the last one winning. With groups a and b and selection [a, x], the result
     * is [a] and lastGroupName is x.
     */
    private JSONArray collectSelected(JSONArray selection) {
        JSONArray selected = new JSONArray();
        if (groups == null)
            return selected;

        String gid = "";
        // selected ids that match no group are remembered in lastGroupName.
        for (int i = 0; i < selection.length(); i++) {
            Boolean mine = false;
            for (int j = 0; j < groups.size(); j++) {
                String groupName = groups.get(j).getId();
                try {
                    gid = (String) selection.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (groupName.equals(gid)) {
                    selected.put(groupName);
                    mine = true;
                }
            }
            if (mine == false)
                lastGroupName = gid;
        }

        return selected;
    }

    /**
     * Clearing Select all leaves only lastGroupName selected, so an unmatched id survives the
     * toggle.
     */
    private void unselectGroup() {
        if (groupAdapter != null) {
            ArrayList<String> ids = new ArrayList<String>();

            ids.add(lastGroupName);
            groupAdapter.setSelectedIds(ids);
        }

    }

    private void selectGroups() {
        if (groupAdapter != null) {
            ArrayList<String> ids = new ArrayList<String>();
            for(int i= 0 ; i < groups.size(); i++){
                try{
                 ids.add(groups.get(i).getId());
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // All group ids plus lastGroupName, so selecting all also keeps the unmatched id.
            ids.add(lastGroupName);
            groupAdapter.setSelectedIds(ids);
        }
    }

    private void onSelectAllToggled(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            selectGroups();
        } else {
            unselectGroup();
        }
    }

    public void uncheckSelectAll() {
        if (selectAllBox != null)
            selectAllBox.setChecked(false);
    }

    public void checkSelectAll() {
        if (selectAllBox != null)
            selectAllBox.setChecked(true);
    }

    /**
     * Select all is checked only when the count of selected ids matching groups equals the number
     * of groups; with three groups and two matches it is cleared.
     */
    public void updateSelectAllState() {
        JSONArray items = groupAdapter.toJsonArray();
        int size = collectSelected(items).length();
        if (size == groups.size()) {
            checkSelectAll();
        } else {
            uncheckSelectAll();
        }
    }

    /**
     * Undoes the dimming set by show and showAt before closing the popup.
     */
    public void dismiss() {
        setDimmed(false);
        dialog.dismiss();
    }

    private void setDimmed(boolean dimmed) {
        // If the current activity has no shareRelativeLayout, nothing is dimmed.
        LinearLayout parent = (LinearLayout) activity.findViewById(R.id.shareRelativeLayout);
        if (parent != null) {
            if (dimmed) {
                parent.setBackgroundColor(activity.getResources().getColor(R.color.light_grey));
            } else {
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void initViews() {

        cancelButton = (Button) dialog.findItemView(R.id.cancelGroups);
        saveButton = (Button) dialog.findItemView(R.id.saveGroups);
        groupList = (ListView) dialog.findItemView(R.id.listView_groups);
        selectAllBox = (CheckBox) dialog.findItemView(R.id.chkBoxSelectAll);
        setupDialog();
    }

    public void show(JSONObject data) 
    {
        this.dialogData = data;
        dialog.setContentLayout(R.layout.dialog_groups);
        initViews();
        positionDialog(-1);
        setDimmed(true);
    }

    public void showAt(JSONObject data, int y) {
        this.dialogData = data;
        dialog.setContentLayout(R.layout.dialog_groups);
        initViews();
        positionDialog(y);
        setDimmed(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks are told apart by view id; the Select all box reaches here as a click, so its
        // isChecked already holds the new state.
        switch (id) {
            case R.id.saveGroups:
                saveSelection();
                break;

            case R.id.cancelGroups:
                dismiss();
                break;

            case R.id.chkBoxSelectAll:
                onSelectAllToggled(v);
                break;
        }
    }
}
