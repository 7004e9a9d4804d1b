/*
 * Builds one row per Group in a groups list, showing the title and group code. For a group whose
 * status is pending, the row also shows an acceptance notice and offers join and reject in place
 * of edit, delete or leave. getView inflates a row once and caches its views in a GroupHolder;
 * bindInfo then fills texts and colours, and bindActions wires listeners and tags and has
 * setButtonVisibility choose the actions. On tablets, rows also get a divider and padding that
 * depend on whether the row is first, last or both. Clicks on the row, the popup icon and the
 * action buttons are all forwarded to onItemClick, and a long press on the code copies it to the
 * clipboard.
 */
package app.groups2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

import app.book.Group;
import app.book.reader.AppUtils;

public class GroupAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<Group> groups;
    private Activity activity;
    private boolean isTablet;
    /**
     * Compared with "2" in setButtonVisibility, where that value shows edit and delete for every
     * group that is not pending.
     */
    private String viewMode;

    public GroupAdapter(Activity activity, ArrayList<Group> list, String viewMode) {

        this.activity = activity;
        groups = list;
        // Read once from a boolean resource. The tablet-only views in GroupHolder are looked up
        // and used only when it is true.
        isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        this.viewMode = viewMode;

    }

    public void onItemClick(View view) {
        throw null;
    }


    /**
     * A pending group shows only join and reject. Any other group shows edit and delete when it is
     * flagged or viewMode is "2", and leave otherwise. Each branch sets every button explicitly,
     * so recycled rows never keep an earlier row's visibility. For example, flagged false with
     * viewMode "1" shows leave only.
     */
    private void setButtonVisibility(boolean isInvitedStatus, boolean isGroupFlagged, GroupHolder holder) {

        if(isInvitedStatus) {
            holder.editButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.leaveButton.setVisibility(View.GONE);
            holder.joinButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setVisibility(View.VISIBLE);
        } else {
            if(isGroupFlagged || viewMode.equals("2")) {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.leaveButton.setVisibility(View.GONE);
            } else {
                holder.leaveButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }
            holder.joinButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.GONE);
        }

    }

    private void bindActions(boolean isInvitedStatus, GroupHolder holder, Group group) {

        // Only joinButton is tested here; the other buttons and groupCode are expected to be
        // present whenever it is.
        if(holder.joinButton != null) {
            holder.joinButton.setOnClickListener(this);
            holder.rejectButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
            holder.leaveButton.setOnClickListener(this);
            // A new listener is made on each bind. It reads the code from the view's tag, which
            // bindInfo sets, so it copies the code of the group currently shown in the row.
            holder.groupCode.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", (String) view.getTag()));
                    AppUtils.showSnackbar(activity, activity.getString(R.string.MYGROUP_CODE_COPIED), 0);
                    return true;
                }
            });
            // The tag packs the pending state and the id, for example "true_42" for a pending
            // group with id 42, so a click handler can recover both from the button alone.
            String btnTag = isInvitedStatus + "_" + group.getId();
            holder.joinButton.setTag(btnTag);
            holder.rejectButton.setTag(btnTag);
            holder.editButton.setTag(btnTag);
            holder.deleteButton.setTag(btnTag);
            holder.leaveButton.setTag(btnTag);
            setButtonVisibility(isInvitedStatus, group.isFlagged(), holder);
        }

    }

    private void bindInfo(boolean isInvitedStatus, Group group, GroupHolder holder) {

        String groupTitle = group.getTitle();

        if (groupTitle != null && groupTitle.length() > 0) {
            holder.groupName.setVisibility(View.VISIBLE);
            holder.groupName.setText(groupTitle);
        } else {
            holder.groupName.setVisibility(View.GONE);
        }

        String groupCode = group.getGroupCode().trim();

        if (groupCode != null && groupCode.length() > 0) {
            holder.groupCode.setVisibility(View.VISIBLE);
            holder.groupCode.setTag(groupCode);
            // The bare code goes in the tag, apart from the formatted display text, so a
            // long-press copy takes just the code.
            holder.groupCode.setText(activity.getString(R.string.MYGROUP_CODE, groupCode));
        } else {
            holder.groupCode.setVisibility(View.GONE);
        }

        if (isInvitedStatus) {
            holder.groupStatus.setVisibility(View.VISIBLE);
            holder.groupStatus
                    .setText(activity.getResources().getString(R.string.MYGROUP_ACCEPTANCE_PENDING));
        } else {
            holder.groupStatus.setVisibility(View.GONE);
        }
        // Pending groups colour both name and code with groupCodeColor. Other groups use
        // overviewTitleColor for the name and groupInfoColor for the code.
        int colorCode = isInvitedStatus ? R.color.groupCodeColor
                : R.color.overviewTitleColor;
        // colorCode now holds the resolved colour value in place of the resource id.
        colorCode = activity.getResources().getColor(colorCode);
        holder.groupName.setTextColor(colorCode);
        holder.groupCode.setTextColor(isInvitedStatus ? colorCode : activity
                .getResources().getColor(R.color.groupInfoColor));

    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int arg0) {
        return groups.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        GroupHolder mHolder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.my_groups_adapter, parent,
                    false);

            mHolder = new GroupHolder();
            mHolder.popupIcon = (android.widget.ImageView) rowView
                    .findViewById(R.id.img_popupwindow);
            mHolder.groupName = (TextView) rowView.findViewById(R.id.group_name);
            mHolder.groupCode = (TextView) rowView.findViewById(R.id.group_code);
            mHolder.groupStatus = (TextView) rowView
                    .findViewById(R.id.group_status);
            mHolder.joinButton = (TextView) rowView.findViewById(R.id.txt_joinGroup_btn);
            mHolder.rejectButton = (TextView) rowView.findViewById(R.id.txt_reject_btn);
            mHolder.editButton = (TextView) rowView.findViewById(R.id.txt_edit_btn);
            mHolder.deleteButton = (TextView) rowView.findViewById(R.id.txt_delete_btn);
            mHolder.leaveButton = (TextView) rowView.findViewById(R.id.txt_leave_btn);

            // These views are looked up only on tablets and stay null on phones, so the later
            // block that uses them is also guarded by isTablet.
            if (isTablet) {
                mHolder.dividerView = rowView.findViewById(R.id.mygroup_divider);
                mHolder.rowLayout = (RelativeLayout) rowView.findViewById(R.id.my_group_list_item_layout);
                mHolder.rowMainLayout = (RelativeLayout) rowView.findViewById(R.id.my_group_list_item_layout_main);
            }

            rowView.setOnClickListener(this);
            rowView.setTag(mHolder);

        } else {

            mHolder = (GroupHolder) rowView.getTag();

        }

        Group group = (Group) getItem(position);
        boolean isInvitedStatus = group.isStatusPending();
        bindInfo(isInvitedStatus, group, mHolder);
        // popupIcon may be absent from the layout. When it is present, it gets the same pending_id
        // tag as the action buttons.
        if (mHolder.popupIcon != null) {
            mHolder.popupIcon.setOnClickListener(this);
            String tag = isInvitedStatus + "_" + group.getId();
            mHolder.popupIcon.setTag(tag);
        }
        bindActions(isInvitedStatus, mHolder, group);

        if (isTablet) {

            // The divider is reset to visible first, because a recycled row may have been the last
            // row before.
            mHolder.dividerView.setVisibility(View.VISIBLE);

            // getDimensionPixelSize returns a rounded pixel size, so this value is in pixels.
            int paddingDp = activity.getResources().getDimensionPixelSize(R.dimen.dividerHeightSmall);

            // A lone row (one group, at position 0) gets padding on every side and no divider. The
            // last row gets bottom padding and no divider, the first row gets top padding, and
            // middle rows get side padding only, so the rows together form one padded block. With
            // 3 groups: position 0 gets top padding, 1 gets sides only, and 2 gets bottom padding.
            if(position == getCount() - 1 && position == 0) {
                mHolder.dividerView.setVisibility(View.INVISIBLE);
                mHolder.rowMainLayout.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
            } else if(position == getCount() - 1) {
                mHolder.dividerView.setVisibility(View.INVISIBLE);
                mHolder.rowMainLayout.setPadding(paddingDp, 0, paddingDp, paddingDp);
            } else if(position == 0) {
                mHolder.rowMainLayout.setPadding(paddingDp, paddingDp, paddingDp, 0);
            } else {
                mHolder.rowMainLayout.setPadding(paddingDp, 0, paddingDp, 0);
            }

        }

        return rowView;
    }

    @Override
    public void onClick(View v) {
        // Every registered click, from the row, the popup icon or an action button, arrives here
        // and is passed on unchanged.
        onItemClick(v);
    }


    /**
     * Caches the view lookups for each row. The last three fields are filled only on tablets, and
     * popupIcon may be null when the layout lacks it.
     */
    static class GroupHolder {
        TextView groupName;
        TextView groupCode;
        TextView groupStatus;
        TextView joinButton;
        TextView rejectButton;
        TextView editButton;
        TextView deleteButton;
        TextView leaveButton;
        ImageView popupIcon;
        View dividerView;
        RelativeLayout rowLayout;
        RelativeLayout rowMainLayout;
    }

}
