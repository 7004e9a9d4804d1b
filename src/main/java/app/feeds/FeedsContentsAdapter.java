/*
 * Feeds an Android ExpandableListView with annotations grouped by chapter. Each group is a map
 * whose "chapName" and "topicName" entries label the header and whose "feedsItem" entry holds the
 * Highlight children. getChildView inflates or recycles a row, then hands shared drawing to the
 * FeedsAdapter helper: header text, role icon, type-specific content, and enable or disable
 * styling. It also sets the visibility of the jump, edit, delete, share and highlight controls
 * from the annotation type, lock state, current role and resource flags. Row controls route clicks
 * back to onClick, which dispatches by view id to the per-action handlers, and setItems and
 * setNotes swap the backing lists.
 */
package app.feeds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.annotations2.Highlight;
import app.book.reader.AppUtils;
import app.storage.Settings2;
import app.feeds.FeedsAdapter.FeedsViewHolder;
import app.book.Group;

import java.util.ArrayList;
import java.util.HashMap;

import org.cambridge.he.spiral.R;

/**
 * Tags differ by control: delete, voice download and progress carry the annotation id string,
 * while jump, edit and share carry the Highlight itself, and onClick casts each tag to match.
 */
public class FeedsContentsAdapter extends BaseExpandableListAdapter implements OnClickListener {
    /**
     * Each element is one group; the casts in getChild and getChildrenCount need its "feedsItem"
     * value to be an ArrayList of Highlight.
     */
    private ArrayList <HashMap <String, Object>> items;
    /**
     * When this list is empty, the share control and group count are hidden on the role-"2"
     * sharing path in getChildView.
     */
    private ArrayList<Group> notes;
    private Activity activity;
    private String bookId;
    private FeedsAdapter helper;
    /**
     * Read once from resources; when false, highlight rows hide the share control.
     */
    private boolean canShareHighlight;

    /**
     * Reuses whatever FeedsAdapter.getInstance returns and calls initialize with this adapter's
     * activity, notes and book id only when that is null, then reads the instance again.
     */
    public FeedsContentsAdapter(Activity activity, ArrayList<HashMap<String, Object>> items, ArrayList<Group> notes, String bookId)  {
        helper = FeedsAdapter.getInstance();
        if(helper == null) {
            FeedsAdapter.initialize(activity, notes, bookId);
            helper = FeedsAdapter.getInstance();
        }
        this.activity = activity;
        this.items = items;
        this.notes = notes;
        this.bookId = bookId;
        canShareHighlight = activity.getResources().getBoolean(R.bool.canShareHighlight);
    }

    /**
     * Maps the type string to a view type in 0..5 for row recycling, e.g. "voice" gives 4 and
     * "weblink" gives 2. Each test runs on its own, so an unrecognised type yields 0, the same as
     * "note"; a null type throws on equals.
     */
    private int getAnnotationType(Highlight annotation) {

        int insertValue = 0;
        String annotationType = annotation.getType();

        if (annotationType.equals("file"))
            insertValue = 5;
        if (annotationType.equals("note"))
            insertValue = 0;
        if (annotationType.equals("highlight"))
            insertValue = 1;
        if (annotationType.equals("hyperlink"))
            insertValue = 3;
        if (annotationType.equals("weblink"))
            insertValue = 2;
        if (annotationType.equals("voice"))
            insertValue = 4;

        return insertValue;
    }

    /**
     * Shows the avatar when showAnnotationAvatar is set. Otherwise it hides the avatar and gives
     * the row's root layout match-parent width with the configured left and top margins in its
     * place.
     */
    private void applyAvatarLayout(FeedsViewHolder holder) {
        if(activity.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
            if (holder.roleIcon != null) holder.roleIcon.setVisibility(View.VISIBLE);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int leftMargin = (int) activity.getResources().getDimension(R.dimen.content_common_elements_left_margin);
            int topMargin = (int) activity.getResources().getDimension(R.dimen.content_common_elements_without_avataar_top_margin);

            layoutParams.setMargins(leftMargin, topMargin, 0, 0);
            if (holder.roleIcon != null) {
                holder.roleIcon.setVisibility(View.GONE);
                holder.rootLayout.setLayoutParams(layoutParams);
            }
            holder.roleIcon.setLayoutParams(layoutParams);
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The value under "feedsItem" is read as an ArrayList of Highlight; any other value type
        // throws ClassCastException.
        ArrayList<Highlight> chList = (ArrayList<Highlight>) items.get(groupPosition).get("feedsItem");
        return chList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition * childPosition;
    }

    /**
     * The type returned here lets the list hand getChildView only recycled rows that were inflated
     * for the same type, so it must stay below getChildTypeCount.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Highlight a = (Highlight) this.getChild(groupPosition, childPosition);

        return getAnnotationType(a);
    }

    @Override
    public int getChildTypeCount() {
        // Must match the number of distinct values getAnnotationType can return (0 to 5); adding a
        // type means raising this count.
        return 6;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Highlight a = (Highlight) getChild(groupPosition, childPosition);
        final String annotation_id = a.getId();
        final String annotationType = a.getType();
        final FeedsViewHolder holder;
        View rowView;

        // Views and content descriptions are looked up once per inflated row and cached in the
        // holder via setTag; recycled rows reuse them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_feeds_contents_child, null);
            holder = new FeedsViewHolder();
            holder.itemContainer = (LinearLayout) rowView.findViewById(R.id.annotation_container);
            holder.labelView = (TextView) rowView.findViewById(R.id.user);
            holder.roleIcon = (ImageView) rowView.findViewById(R.id.img_user);
            holder.thumbIcon = (ImageView) rowView.findViewById(R.id.img_legend_orphan);
            holder.rootLayout = (RelativeLayout) rowView.findViewById(R.id.common_elements_container_parent);
            // The label icon is applied only when a row is first inflated, so a recycled row keeps
            // the icon for the type it was built for; getChildType keeps reuse within one type.
            if(helper != null) helper.applyLabelIcon(holder, annotationType);
            holder.dateView = (TextView) rowView.findViewById(R.id.txt_groups_count);
            holder.headerView = (TextView) rowView.findViewById(R.id.txt_time_updated);
            holder.leftIcon = (ImageView) rowView.findViewById(R.id.img_jumpto);
            holder.leftIcon.setContentDescription(activity.getResources().getString(R.string.READER_JUMP_TO_PAGE_BTN_TEXT));
            holder.statusIcon = (ImageView) rowView.findViewById(R.id.img_edit_annotation);
            holder.statusIcon.setContentDescription(activity.getResources().getString(R.string.ACCESSIBILITY_EDIT));
            holder.actionIcon = (ImageView) rowView.findViewById(R.id.img_delete_annotation);
            holder.actionIcon.setContentDescription(activity.getResources().getString(R.string.COMMON_DELETE));
            holder.menuIcon = (ImageView) rowView.findViewById(R.id.img_share_annotation);
            holder.menuIcon.setContentDescription(activity.getResources().getString(R.string.ACCESSIBILITY_SHARE));
            holder.footerLayout = (RelativeLayout) rowView.findViewById(R.id.highlight_container);

            holder.dividerView = rowView.findViewById(R.id.filter_border);
            holder.highlightBar = (ImageView) rowView.findViewById(R.id.img_highlight_color);
            rowView.setTag(holder);

        } else {
            holder = (FeedsViewHolder) convertView.getTag();
            rowView = convertView;
        }
        Boolean locked = helper.isLocked(a);
        Spanned name = helper.buildHeader(a.getLocation(), annotationType);
        String time = AppUtils.timeAgo(a.getLastModifiedTime(), activity);
        // The groups length minus one is shown as a count: a length of 3 shows "2" plus the group
        // label, while a length of 1 or less leaves the count hidden.
        int groupCount = a.getGroups().length() - 1;

        /*
         set icons
         */

        holder.bindItem(a);
        applyAvatarLayout(holder);
        holder.thumbIcon.setVisibility(View.GONE);
        helper.bindRoleIcon(holder, a);
        helper.populateItem(holder, annotationType, a);
        holder.labelView.setText(name);
        // An empty result from timeAgo is replaced by the zero-seconds string before the ago
        // suffix is appended.
        if (time.equals(""))
            time = activity.getResources().getString(R.string.FEEDS_0_SECONDS);
        holder.headerView.setText(time + " " + this.activity.getResources().getString(R.string.COMMON_AGO));
        holder.dateView.setVisibility(View.GONE);
        if (groupCount > 0) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(groupCount + " " + activity.getResources().getString(R.string.COMMON_GROUP));
        }
        //jumpto
        holder.actionIcon.setTag(a.getId());
        holder.actionIcon.setOnClickListener(this);
        holder.leftIcon.setTag(a);
        holder.leftIcon.setOnClickListener(this);

        // Alpha and enabled state are reset first because the row may be recycled from a loaded
        // annotation; without this, a dimmed, disabled jump control would carry over.
        holder.leftIcon.setAlpha(1);
        holder.leftIcon.setEnabled(true);

        // A loaded annotation's jump control is dimmed to half alpha and disabled, and the thumb
        // icon is shown.
        if(a.isLoaded()) {
            holder.leftIcon.setAlpha((float) 0.5);
            holder.leftIcon.setEnabled(false);
            holder.thumbIcon.setVisibility(View.VISIBLE);
        }

        //edit
        holder.statusIcon.setTag(a);
        holder.statusIcon.setOnClickListener(this);

        //download
        if(holder.downloadIcon != null) {
            // This method never assigns downloadIcon or progressLayout, so they are set, if at
            // all, by the helper calls above; both get the annotation id as tag for onClick.
            holder.progressLayout.setTag(a.getId());
            holder.downloadIcon.setTag(a.getId());
            holder.progressLayout.setOnClickListener(this);
            holder.downloadIcon.setOnClickListener(this);
        }

        //share
        holder.menuIcon.setVisibility(View.VISIBLE);


        // Highlights show the highlight footer instead of the edit control and drop share when
        // canShareHighlight is false; every other type shows edit and share and hides the footer.
        if (holder.footerLayout != null && holder.statusIcon != null) {
            holder.footerLayout.setTag(annotation_id);

            if (annotationType.equals("highlight")) {
                holder.footerLayout.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);
                if(!canShareHighlight) holder.menuIcon.setVisibility(View.GONE);
            } else {
                holder.footerLayout.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.menuIcon.setVisibility(View.VISIBLE);
            }
        }
        // Passes the highlight colour bar, not the tapped footer, as the view argument.
        holder.footerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighlightClick(a, holder.highlightBar);
            }
        });

        if (holder.hyperlinkChapter != null) {
            holder.hyperlinkChapter.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onNoteClick(a);
                }
            });
        }
        if (holder.weblinkUrl != null) {
            holder.weblinkUrl.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onNoteClick(a);
                }
            });
        }

        // Locked annotations have delete and edit disabled through the helper; unlocked ones are
        // re-enabled so a recycled row does not stay disabled.
        if(locked) {
            helper.disableView(holder.actionIcon);
            helper.disableView(holder.statusIcon);
        } else {
            helper.enableView(holder.actionIcon);
            helper.enableView(holder.statusIcon);
        }

        // Delete is tagged with the id string, which onClick casts back to String.
        holder.actionIcon.setTag(annotation_id);
        holder.actionIcon.setOnClickListener(this);

        // Sharing needs the current role to equal "2" and canShareAnnotation to be set; otherwise
        // share and the group count are hidden. With that role, an empty notes list or a locked
        // annotation also hides both, and the share listener is attached only when notes exist and
        // the annotation is unlocked.
        if (Settings2.currentRole.equals("2") && this.activity.getResources().getBoolean(R.bool.canShareAnnotation)) {
            if (notes.size() == 0 || locked) {
                holder.menuIcon.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
            } else if (this.notes != null && this.notes.size() > 0 && !locked) {
                holder.menuIcon.setTag(a);
                holder.menuIcon.setOnClickListener(this);
            } else if (!locked) {
                holder.menuIcon.setAlpha((float) 0.5);
            }

        } else {
            holder.menuIcon.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.GONE);
        }
        holder.dividerView.setVisibility(View.VISIBLE);
        // INVISIBLE hides the last child's divider while keeping its space.
        if (isLastChild)
            holder.dividerView.setVisibility(View.INVISIBLE);

        /*
        Restrict actions while busy
         */
        if(Settings2.isRestricted && Settings2.isBusy) {
            // This busy check runs after the lock and loaded checks so its disabling wins; its
            // else branch re-enables only share and footer, leaving jump, delete and edit as those
            // earlier checks set them.
            helper.disableView(holder.menuIcon);
            helper.disableView(holder.leftIcon);
            helper.disableView(holder.actionIcon);
            helper.disableView(holder.statusIcon);
            helper.disableView(holder.footerLayout);
        } else {
            helper.enableView(holder.menuIcon);
            helper.enableView(holder.footerLayout);
        }

        return rowView;
    }
    public void onProgressClick(String courseMaterialId) {
        throw null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Highlight> chList = (ArrayList<Highlight>) items.get(groupPosition).get("feedsItem");
        return chList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // "chapName" becomes the bold main line and "topicName" a second line shown only when
        // non-null.
        HashMap<String, Object> itemMap = (HashMap<String, Object>) this.getGroup(groupPosition);
        String name = (String) itemMap.get("topicName");
        String time = (String) itemMap.get("chapName");

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_feeds_contents_group, null);
        }

        TextView txtChapter = (TextView) convertView.findViewById(R.id.txt_chapter);
        TextView txtTopic = (TextView) convertView.findViewById(R.id.txt_topic);
        ImageView imgArrow = (ImageView)convertView.findViewById(R.id.img_arrow);
        txtChapter.setTypeface(null, Typeface.BOLD);
        txtChapter.setText(time);
        txtTopic.setVisibility(View.GONE);
        if (name != null) {
            txtTopic.setVisibility(View.VISIBLE);
            txtTopic.setText(name);
        }

        // Groups with children get a down chevron and selected background when expanded, or a
        // right chevron and selector background when collapsed; empty groups hide the arrow.
        if (isExpanded && this.getChildrenCount(groupPosition) != 0) {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.overviewListSelected));
            imgArrow.setVisibility(View.VISIBLE);
            imgArrow.setBackgroundResource(R.drawable.chevron_down);
            txtChapter.setTextColor(activity.getResources().getColor(R.color.dark_grey));
            txtTopic.setTextColor(activity.getResources().getColor(R.color.dark_grey));
        } else if (!isExpanded && this.getChildrenCount(groupPosition) != 0) {
            convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
            imgArrow.setVisibility(View.VISIBLE);
            imgArrow.setBackgroundResource(R.drawable.chevron_right);
            txtChapter.setTextColor(activity.getResources().getColor(R.color.dark_grey));
            txtTopic.setTextColor(activity.getResources().getColor(R.color.dark_grey));
        } else {
            imgArrow.setVisibility(View.GONE);
        }
        return convertView;
    }
    /**
     * Stops voice playback through the shared helper when the list is torn down.
     */
    public void onDestroy() {
        Log.d("reader", "Content onDestroy");
        helper.stopVoicePlayback();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they do not stay with an item across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /*convenience methods*/
    public void setItems(ArrayList<HashMap<String, Object>> items) {
        // Replaces the reference only; call notifyDataSetChanged afterwards for the list to
        // redraw.
        this.items = items;
    }

    public void setNotes(ArrayList<Group> items) {
        this.notes = items;
    }

    @Override
    public void onClick(View v) {
        // Each tag cast must match what getChildView stored: Highlight for jump, edit and share,
        // an id string for delete, voice download and progress.
        switch (v.getId()){
            case R.id.img_jumpto:
                onJumpToClick((Highlight) v.getTag());
                break;
            case R.id.img_edit_annotation:
                Highlight a = (Highlight) v.getTag();
                // The helper's voice toggle gets true before the annotation goes to onEditClick.
                helper.onVoiceToggled(a, true);
                onEditClick(a);
                break;
            case R.id.img_delete_annotation:
                onDeleteClick((String) v.getTag());
                break;
            case R.id.img_share_annotation:
                onShareClick((Highlight) v.getTag(), v);
                break;
            case R.id.img_voice_download:
                onVoiceDownloadClick((String) v.getTag());
                break;
            case R.id.progressBarLayout:
                onProgressClick((String) v.getTag());
                break;
        }

    }
    public void onDeleteClick(String annotationId) {
        throw null;
    }
    public void onEditClick(Highlight a) {
        throw null;
    }
    public void onJumpToClick(Highlight a) {
        throw null;
    }
    public void onShareClick(Highlight a, View v) {
        throw null;
    }
    public void onHighlightClick(Highlight a, View v) {
        throw null;
    }
    public void onVoiceDownloadClick(String voiceId) {
        throw null;
    }
    public void onNoteClick(Highlight a) {
        throw null;
    }
}
