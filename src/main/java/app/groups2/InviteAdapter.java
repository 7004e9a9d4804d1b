/*
 * Builds one row per MemberInfo in a group's member list, showing name, email, capitalised status,
 * and resend and remove actions. getView reuses rows through an InviteHolder. bindTexts fills the
 * texts and tags the action buttons with the member. updateVisibility decides what shows from the
 * role, the status, and whether the member id matches Settings2.currentUserId. updateActions greys
 * out resend or remove once the member's resent or removed flag is set. On tablets, rows alternate
 * between white and groupListColor backgrounds and the last row gets bottom padding; row and
 * button clicks go to onClick, which hands the view to onRowClick.
 */
package app.groups2;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang.WordUtils;
import org.cambridge.he.spiral.R;

import app.storage.Settings2;

public class InviteAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    private ArrayList<MemberInfo> members;

    private String currentEmail;
    private boolean isTablet;

    public InviteAdapter(Activity activity, ArrayList<MemberInfo> list) {
        members = list;
        this.activity = activity;
        // Read once at construction, so later changes to Settings2.currentUserId do not reach this
        // adapter.
        currentEmail = Settings2.currentUserId;
        isTablet = activity.getResources().getBoolean(R.bool.isTablet);

    }

    /**
     * A disabled view stops receiving clicks and is also drawn at half opacity, so its state can
     * be seen.
     */
    private void setEnabledAlpha(View view, boolean enabled) {

        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1 : 0.5f);

    }

    private void updateActions(InviteHolder holder, MemberInfo member){

        Drawable rDrawableCompoundLeft;

        // Resend and remove are handled independently, so a member can have either, both or
        // neither greyed out.
        if (member.isResent()) {

            rDrawableCompoundLeft = activity.getResources().getDrawable(R.drawable.grp_resend_disable_icon);
            setEnabledAlpha(holder.resendButton, false);

        } else {

            rDrawableCompoundLeft = activity.getResources().getDrawable(R.drawable.grp_resend_enable_icon);
            setEnabledAlpha(holder.resendButton, true);

        }

        // The icon goes on the left, and passing null for the other sides clears any drawables
        // there.
        holder.resendButton.setCompoundDrawablesWithIntrinsicBounds(rDrawableCompoundLeft, null, null, null);

        if (member.isRemoved()) {

            rDrawableCompoundLeft = activity.getResources().getDrawable(R.drawable.grp_remove_disable_icon);
            setEnabledAlpha(holder.removeButton, false);

        } else {

            rDrawableCompoundLeft = activity.getResources().getDrawable(R.drawable.grp_remove_enable_icon);
            setEnabledAlpha(holder.removeButton, true);

        }

        holder.removeButton.setCompoundDrawablesWithIntrinsicBounds(rDrawableCompoundLeft, null, null, null);

    }

    private void bindTexts(InviteHolder holder, MemberInfo member){

        holder.nameView.setText(member.getName());
        holder.emailView.setText(member.getEmail());
        holder.statusView.setText(WordUtils.capitalize(member.getStatus()));
        holder.removeButton.setOnClickListener(this);
        holder.resendButton.setOnClickListener(this);
        // Tagging the buttons with the MemberInfo itself lets a click handler reach that member's
        // flags directly.
        holder.removeButton.setTag(member);
        holder.resendButton.setTag(member);

    }

    private void updateVisibility(InviteHolder holder, MemberInfo member) {

        // Members with role "owners" get a crown and never show resend or remove. For an owner
        // whose id matches the current user, the status is hidden as well: INVISIBLE on tablets
        // keeps its space, while GONE on phones frees it.
        if (member.getRole().equals("owners")) {
            if (holder.crownView != null) {
                holder.crownView.setVisibility(View.VISIBLE);
            }
            if (currentEmail.equals(member.getId())) {
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.statusView.setVisibility(isTablet ? View.INVISIBLE : View.GONE);
            }
            holder.resendButton.setVisibility(View.INVISIBLE);
            holder.removeButton.setVisibility(View.INVISIBLE);
        } else {
            holder.statusView.setVisibility(View.VISIBLE);
            // Clears any compound drawables on the name for non-owners, so a recycled row shows
            // none.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.removeButton.setVisibility(View.VISIBLE);
            // Only pending members show resend, and their status uses groupCodeColor; every other
            // status uses groupInfoColor.
            if (member.getStatus().equals("pending")) {
                holder.resendButton.setVisibility(View.VISIBLE);
                holder.statusView.setTextColor(activity.getResources().getColor(R.color.groupCodeColor));
            } else {
                holder.statusView.setTextColor(activity.getResources().getColor(R.color.groupInfoColor));
                holder.resendButton.setVisibility(View.INVISIBLE);
            }
            if (holder.crownView != null) {
                holder.crownView.setVisibility(View.INVISIBLE);
            }
        }
        // This relies on bindTexts having already set the name, so an empty name hides the view;
        // tablets keep its space with INVISIBLE.
        if (holder.nameView.getText().length() > 0) {
            holder.nameView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setVisibility(isTablet ? View.INVISIBLE : View.GONE);
        }

    }

    public void onRowClick(View view){

    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int arg0) {
        return members.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        InviteHolder mHolder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.my_groups_invites_adapter,
                    parent, false);

            mHolder = new InviteHolder();
            mHolder.nameView = (TextView) convertView.findViewById(R.id.user_name);
            mHolder.emailView = (TextView) convertView.findViewById(R.id.user_emailId);
            mHolder.statusView = (TextView) convertView.findViewById(R.id.user_status);
            mHolder.crownView = (android.widget.ImageView) convertView.findViewById(R.id.img_crown);
            mHolder.removeButton = (TextView) convertView.findViewById(R.id.user_remove);
            mHolder.resendButton = (TextView) convertView.findViewById(R.id.user_resend);

            if (isTablet) {
                mHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.my_group_list_item_layout);
                mHolder.rowMainLayout = (RelativeLayout) convertView.findViewById(R.id.my_group_list_item_layout_main);
            }

            convertView.setOnClickListener(this);
            convertView.setTag(mHolder);

        } else {

            mHolder = (InviteHolder) convertView.getTag();

        }

        MemberInfo member = (MemberInfo) getItem(position);

        // bindTexts must run before updateVisibility, which tests the name text it sets.
        // updateActions runs last and sets enabled state and icons after visibility is decided.
        bindTexts(mHolder, member);
        updateVisibility(mHolder, member);
        updateActions(mHolder, member);

        if (isTablet) {

            // Even positions are white and odd positions groupListColor, which stripes the rows;
            // position 3, for example, gets groupListColor.
            if(position % 2 == 0) {
                mHolder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            } else {
                mHolder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.groupListColor));
            }
            int paddingDp = activity.getResources().getDimensionPixelSize(R.dimen.dividerHeightSmall);
            // Only the last row gets bottom padding, which closes the padded block; no row here
            // gets top padding.
            if(position == getCount() - 1) {
                mHolder.rowMainLayout.setPadding(paddingDp, 0, paddingDp, paddingDp);
            } else {
                mHolder.rowMainLayout.setPadding(paddingDp, 0, paddingDp, 0);
            }

        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        onRowClick(v);
    }

    /**
     * rowLayout and rowMainLayout are looked up only on tablets and stay null on phones. crownView
     * is null-checked before use.
     */
    static class InviteHolder {
        TextView nameView;
        TextView emailView;
        TextView statusView;
        TextView removeButton;
        TextView resendButton;
        android.widget.ImageView crownView;
        LinearLayout rowLayout;
        RelativeLayout rowMainLayout;
    }




}
