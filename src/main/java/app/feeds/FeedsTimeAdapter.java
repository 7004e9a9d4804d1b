/*
 * Feeds a flat Android ListView with annotations in the order of the given list, one Highlight per
 * row. getView inflates or recycles a row and fills in the time, group count, chapter title and
 * style text. It hands header, role icon, type-specific content and enable or disable styling to
 * the FeedsAdapter helper. Control visibility follows the annotation type, lock state, current
 * role and resource flags. Every control click returns to onClick, which toggles voice through the
 * helper and dispatches by view id to per-action handlers.
 */
package app.feeds;

import android.app.Activity;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import org.cambridge.he.spiral.R;

/**
 * Jump, edit, delete and share controls here are all tagged with the Highlight; only voice
 * download and progress carry an id string.
 */
public class FeedsTimeAdapter extends BaseAdapter implements OnClickListener {

    private String bookId;
    /**
     * May be null, in which case getCount reports zero rows; getItem and getView index it
     * directly.
     */
    private ArrayList<Highlight> annotations;
    private ArrayList<Group> notes;
    private final Activity activity;
    private FeedsAdapter helper;
    private boolean canShareHighlight;

    /**
     * Calls FeedsAdapter.initialize every time with this adapter's activity, notes and book id,
     * then reads the instance back from getInstance.
     */
    public FeedsTimeAdapter(Activity activity, ArrayList<Highlight> items, ArrayList<Group> notes, String bookId) {

        FeedsAdapter.initialize(activity, notes, bookId);
        helper = FeedsAdapter.getInstance();
        this.activity = activity;
        this.annotations = items;
        this.notes = notes;
        this.bookId = bookId;
        canShareHighlight = activity.getResources().getBoolean(R.bool.canShareHighlight);
    }

    /**
     * When showAnnotationAvatar is false, hides the avatar and thumb icons and places the content
     * container with the configured left, top and right margins. On tablets a loaded annotation
     * gets a separate wrap-content params object, an unloaded one the margined params, and a null
     * annotation leaves the layout untouched. On phones the margined params are always used.
     */
    private void applyAvatarLayout(FeedsViewHolder holder, Highlight annotation) {
        if(activity.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
            if (holder.roleIcon != null) holder.roleIcon.setVisibility(View.VISIBLE);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int leftMargin = (int) activity.getResources().getDimension(R.dimen.common_elements_container_left_margin);
            int topMargin = (int) activity.getResources().getDimension(R.dimen.common_elements_container_top_margin);
            int rightMargin = (int) activity.getResources().getDimension(R.dimen.common_elements_container_right_margin);

            layoutParams.setMargins(leftMargin, topMargin, rightMargin, 0);
            if (holder.roleIcon != null) {
                holder.roleIcon.setVisibility(View.GONE);
                holder.thumbIcon.setVisibility(View.GONE);
            }
            boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                if (annotation != null) {
                    boolean isLoaded = annotation.isLoaded();
                    if (isLoaded) {
                        if (holder.contentLayout != null) {
                            ViewGroup.MarginLayoutParams layoutParamsItem = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(leftMargin, topMargin, rightMargin, 0);
                            holder.contentLayout.setLayoutParams(layoutParamsItem);
                        }
                    } else {
                        if (holder.contentLayout != null) holder.contentLayout.setLayoutParams(layoutParams);
                    }
                }
            } else {

                if (holder.contentLayout != null) holder.contentLayout.setLayoutParams(layoutParams);
            }
        }


    }

    @Override
    public Highlight getItem(int position) {
        return this.annotations.get(position);
    }

    @Override
    public int getCount() {

        if(this.annotations == null) return 0;
        return this.annotations.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The chapter title fills the chapter line, and the style fills the optional topic line
        // below it.
        final Highlight a = this.annotations.get(position);
        final String annotationId = a.getId();
        final String annotationType = a.getType();
        final String facet = a.getChapterTitle();
        final String topic = a.getStyle();
        /*
         format time
         */
        final String time = AppUtils.timeAgo(a.getLastModifiedTime(), activity);

        final FeedsViewHolder holder;
        View rowView;

        // Views are looked up once per inflated row and cached in the holder via setTag.
        // subtitleView and pageView both point at the same text view, and the time text goes
        // through pageView.
        if (convertView == null) {
            holder = new FeedsViewHolder();
            rowView = activity.getLayoutInflater().inflate(R.layout.adapter_feeds_time, null);
            holder.itemContainer = (LinearLayout) rowView.findViewById(R.id.annotation_container);
            holder.contentLayout = (RelativeLayout) rowView.findViewById(R.id.common_elements_container);
            holder.roleIcon = (ImageView) rowView.findViewById(R.id.img_user);
            holder.thumbIcon = (ImageView) rowView.findViewById(R.id.img_legend_orphan);
            holder.labelView = (TextView) rowView.findViewById(R.id.user);
            holder.subtitleView = (TextView) rowView.findViewById(R.id.txt_time_updated);
            holder.dateView = (TextView) rowView.findViewById(R.id.txt_groups_count);
            holder.infoView = (TextView) rowView.findViewById(R.id.txt_chapter);
            holder.authorView = (TextView) rowView.findViewById(R.id.txt_topic);
            holder.pageView = (TextView) rowView.findViewById(R.id.txt_time_updated);
            holder.leftIcon = (ImageView) rowView.findViewById(R.id.img_jumpto);
            holder.leftIcon.setContentDescription(activity.getResources().getString(R.string.READER_JUMP_TO_PAGE_BTN_TEXT));
            holder.statusIcon = (ImageView) rowView.findViewById(R.id.img_edit_annotation);
            holder.statusIcon.setContentDescription(activity.getResources().getString(R.string.ACCESSIBILITY_EDIT));
            holder.footerLayout = (RelativeLayout) rowView.findViewById(R.id.highlight_container);
            holder.actionIcon = (ImageView) rowView.findViewById(R.id.img_delete_annotation);
            holder.actionIcon.setContentDescription(activity.getResources().getString(R.string.COMMON_DELETE));
            holder.menuIcon = (ImageView) rowView.findViewById(R.id.img_share_annotation);
            holder.menuIcon.setContentDescription(activity.getResources().getString(R.string.ACCESSIBILITY_SHARE));
            holder.highlightBar = (ImageView) rowView.findViewById(R.id.img_highlight_color);
            rowView.setTag(holder);

        } else {
            rowView = convertView;
            holder = (FeedsViewHolder) rowView.getTag();
        }

        holder.bindItem(a);
        holder.thumbIcon.setVisibility(View.GONE);
        helper.populateItem(holder, annotationType, a);

        // The groups length minus one is shown only above zero; a length of 4 shows "3" with the
        // group label.
        int groupCount = a.getGroups().length() - 1;

        Spanned name = helper.buildHeader(a.getLocation(), annotationType);
        applyAvatarLayout(holder, a);
        helper.bindRoleIcon(holder, a);
        holder.labelView.setText(name);
        // Applied on every bind, so a recycled row always gets the icon for the current annotation
        // type.
        helper.applyLabelIcon(holder, annotationType);

        //format time ago
        String timeFormatted = time;
        // An empty timeAgo result becomes the zero-seconds string before the ago suffix is
        // appended.
        if (time.equals(""))
            timeFormatted = activity.getResources().getString(R.string.FEEDS_0_SECONDS);
        holder.pageView.setText(timeFormatted + " " + this.activity.getResources().getString(R.string.COMMON_AGO));
        holder.dateView.setVisibility(View.GONE);
        if (groupCount > 0) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(groupCount + " " + this.activity.getResources().getString(R.string.COMMON_GROUP));
        }

        //facet name
        holder.infoView.setText(facet);
        //topic
        holder.authorView.setVisibility(View.GONE);
        // The topic line is hidden first and shown only for a non-null, non-empty style, so
        // recycled rows do not keep a previous topic.
        if (topic != null && !topic.equals("")) {
            holder.authorView.setVisibility(View.VISIBLE);
            holder.authorView.setText(topic);
        }


        /*
         set icons
         */
        //jumpto
        holder.leftIcon.setTag(a);
        holder.leftIcon.setOnClickListener(this);
        // Reset before the loaded check so a recycled row does not keep a dimmed, disabled jump
        // control; a loaded annotation is then dimmed to half alpha and disabled, with the thumb
        // icon shown.
        holder.leftIcon.setAlpha(1);
        holder.leftIcon.setEnabled(true);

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
            holder.progressLayout.setTag(a.getId());
            holder.downloadIcon.setTag(a.getId());
            holder.progressLayout.setOnClickListener(this);
            holder.downloadIcon.setOnClickListener(this);
        }

        holder.menuIcon.setVisibility(View.VISIBLE);

        // Highlights swap the edit control for the highlight footer and lose share when
        // canShareHighlight is false; other types show edit and share and hide the footer. The
        // footer passes the tapped view itself to onHighlightClick.
        if (holder.footerLayout != null && holder.statusIcon != null) {
            holder.footerLayout.setTag(annotationId);

            if (annotationType.equals("highlight")) {
                holder.footerLayout.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);
                if(!canShareHighlight) holder.menuIcon.setVisibility(View.GONE);
            } else {
                holder.menuIcon.setVisibility(View.VISIBLE);
                holder.footerLayout.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
            holder.footerLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onHighlightClick(a, v);
                }
            });
        }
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

        //delete
        holder.actionIcon.setTag(a);
        // Delete is tagged with the Highlight, and onClick takes the id from it.
        holder.actionIcon.setOnClickListener(this);

        // Read before the sharing and enable blocks, both of which depend on it.
        boolean locked = helper.isLocked(a);

        // Share needs the current role to equal "2" and canShareAnnotation to be set; otherwise
        // share and the group count are hidden. With that role, an empty notes list or a locked
        // annotation hides both, and the listener is attached only when notes exist and the
        // annotation is unlocked.
        if (Settings2.currentRole.equals("2") && this.activity.getResources().getBoolean(R.bool.canShareAnnotation)) {
            if (this.notes.size() == 0 || locked) {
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

        // Locked rows disable delete, edit and the colour bar and drop the bar's listener;
        // unlocked rows re-enable them but keep the colour bar non-clickable.
        if(locked) {
            helper.disableView(holder.actionIcon);
            helper.disableView(holder.statusIcon);
            helper.disableView(holder.highlightBar);
            holder.highlightBar.setOnClickListener(null);
        } else {
            helper.enableView(holder.actionIcon);
            helper.enableView(holder.statusIcon);
            helper.enableView(holder.highlightBar);
            holder.highlightBar.setClickable(false);
        }

        /*
        Restrict actions while busy
         */
        if(Settings2.isRestricted && Settings2.isBusy) {
            // This busy check runs last so its disabling wins; its else branch re-enables only
            // share and the footer, leaving the rest as the lock and loaded checks set them.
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

    /**
     * Stops voice playback through the shared helper.
     */
    public void onDestroy() {
        Log.d("reader", "Time onDestroy");
        helper.stopVoicePlayback();
    }

    /**
     * Only pauses helper playback; the list data is left as it is.
     */
    public void reload() {
        helper.pausePlayback();
    }

    /*convenience methods*/
    public void setItems(ArrayList<Highlight> items) {
        // Replaces the reference only; call notifyDataSetChanged afterwards so the ListView
        // redraws.
        this.annotations = items;
    }

    public void setNotes(ArrayList<Group> items) {
        this.notes = items;
    }

    @Override
    public void onClick(View v) {

        // Every Highlight action calls the helper's onVoiceToggled: edit passes true, the others
        // false. Jump toggles after its handler runs, while edit, delete and share toggle before
        // theirs.
        switch (v.getId()){
            case R.id.img_jumpto:
                Highlight a = (Highlight) v.getTag();
                onJumpToClick(a);
                helper.onVoiceToggled(a, false);
                break;
            case R.id.img_edit_annotation:
                Highlight b = (Highlight) v.getTag();
                helper.onVoiceToggled(b, true);
                onEditClick(b);
                break;
            case R.id.img_delete_annotation:
                Highlight d = (Highlight) v.getTag();
                helper.onVoiceToggled(d, false);
                onDeleteClick(d.getId());
                break;
            case R.id.img_share_annotation:
                Highlight c = (Highlight) v.getTag();
                helper.onVoiceToggled(c, false);
                onShareClick(c, v);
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
    public void onProgressClick(String courseMaterialId) {
        throw null;
    }
}
