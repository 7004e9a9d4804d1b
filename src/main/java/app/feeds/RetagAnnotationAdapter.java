/*
 * Feeds a list view with one row per highlight, each with a radio button, and remembers a single
 * chosen row. Row content, the header label, the role icon and voice state are delegated to a
 * FeedsAdapter presenter that the constructor sets up with the activity, note refs and key. Row
 * buttons send their clicks to onClick, which tells them apart by view id and reads the highlight
 * or highlight id stored in the view's tag before calling the matching hook. Choosing a radio
 * stores its position, redraws the rows so only that one stays checked, and tells the activity
 * that a selection exists.
 */
package app.feeds;

import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

import app.annotations2.Highlight;
import app.book.reader.AppUtils;
import app.storage.Settings2;
import app.book.Group;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class RetagAnnotationAdapter extends BaseAdapter implements View.OnClickListener {
    private final ReTagAnnotationActivity activity;
    private ArrayList<Highlight> annotations;
    private ArrayList<Group> noteRefs;
    private String key;
    /**
     * Position of the chosen row, where -1 means none, so no radio is checked until the user picks
     * one.
     */
    private int selectedPosition = -1;
    private FeedsAdapter presenter;

    public RetagAnnotationAdapter(ReTagAnnotationActivity activity,ArrayList<Highlight> annotations,ArrayList<Group> noteRefs, String key) {
        this.activity = activity;
        this.annotations = annotations;
        this.noteRefs = noteRefs;
        this.key = key;
        // The presenter is taken from getInstance only after initialize has been given this
        // activity, the refs and the key.
        FeedsAdapter.initialize(activity,noteRefs,key);
        presenter = FeedsAdapter.getInstance();
    }

    public Highlight getItem(int position) {
        return annotations.get(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // A null list reports no rows, though getItem and getView index it without that check.
        return annotations==null? 0 : annotations.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onClick(View v) {
        // Edit, delete, jump and share buttons carry a Highlight tag, while the download icon and
        // progress layout carry the highlight id set in getView. Edit turns voice on for the
        // entry, and the others turn it off, with jump doing so after onJumpTo.
        switch (v.getId()) {
            case R.id.img_edit_annotation:
                Highlight annotationToEdit = (Highlight) v.getTag();
                presenter.onVoiceToggled(annotationToEdit, true);
                onAnnotationEdit(annotationToEdit);
                break;
            case R.id.img_delete_annotation:
                Highlight annotationToDelete = (Highlight) v.getTag();
                presenter.onVoiceToggled(annotationToDelete, false);
                onAnnotationDeleted(annotationToDelete.getId());
                break;
            case R.id.img_jumpto:
                Highlight annotationToJump = (Highlight) v.getTag();
                onJumpTo(annotationToJump);
                presenter.onVoiceToggled(annotationToJump, false);
                break;
            case R.id.img_voice_download:
                onVoiceDownload((String) v.getTag());
                break;
            case R.id.progressBarLayout:
                onProgressClick((String) v.getTag());
                break;
            case R.id.img_share_annotation:{
                Highlight annotationToJump2 = (Highlight) v.getTag();
                presenter.onVoiceToggled(annotationToJump2, false);
                onShare(annotationToJump2, v);
                break;
            }
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Highlight entry = annotations.get(position);
        String id = entry.getId();
        String type= entry.getType();
        String chapterTitle = entry.getChapterTitle();
        String author = entry.getStyle();
        String time =AppUtils.timeAgo(entry.getLastModifiedTime(), activity);

        FeedsAdapter.FeedsViewHolder holder = null;
        // A fresh row is inflated and its views are looked up once into a holder kept as the row's
        // tag. A recycled row reuses that holder, so every field set below must be reset for the
        // new entry.
        if (convertView == null) {
            holder = new FeedsAdapter.FeedsViewHolder();
            convertView = activity.getLayoutInflater().inflate( R.layout.adapter_retag_annotation, null);
            holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.annotation_container);
            holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.common_elements_container);
            holder.roleIcon = (ImageView) convertView.findViewById(R.id.img_user);
            holder.labelView = (TextView) convertView.findViewById(R.id.user);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.txt_time_updated);
            holder.infoView = (TextView) convertView.findViewById(R.id.txt_chapter);
            holder.authorView = (TextView) convertView.findViewById(R.id.txt_topic);
            holder.pageView = (TextView) convertView.findViewById(R.id.txt_time_updated);
            holder.selectRadio = (RadioButton) convertView.findViewById(R.id.rb_retag_annotation);
            holder.selectRadio.setChecked(false);
            convertView.setTag(holder);
        } else {
            holder = (FeedsAdapter.FeedsViewHolder) convertView.getTag();
        }

        holder.bindItem(entry);
        presenter.populateItem(holder, type, entry);
        entry.getGroups().length();
        Spanned labelData = presenter.buildHeader(entry.getLocation(), type);
        applyAvatarLayout(holder);
        presenter.bindRoleIcon(holder, entry);
        holder.labelView.setText(labelData);
        presenter.applyLabelIcon(holder, type);
        // An empty timeAgo result falls back to the zero-seconds string before the ago word is
        // appended after a space.
        if (time.equals("")) {
            time = activity.getResources().getString(R.string.FEEDS_0_SECONDS);
        }
        holder.pageView.setText(time + " " + activity.getResources().getString(R.string.COMMON_AGO));
        holder.infoView.setText(chapterTitle);
        // Hidden first so that a recycled row which showed an author does not keep it when this
        // entry has none.
        holder.authorView.setVisibility(View.GONE);

        if (author != null && !author.equals("")) {
            holder.authorView.setVisibility(View.VISIBLE);
            holder.authorView.setText(author);
        }

        // Download controls exist only in some row layouts, and when present they get the entry id
        // as their tag so onClick can pass it to the download and progress hooks.
        if (holder.downloadIcon != null) {
            holder.progressLayout.setTag(entry.getId());
            holder.downloadIcon.setTag(entry.getId());
            holder.progressLayout.setOnClickListener(this);
            holder.downloadIcon.setOnClickListener(this);
        }
        if (holder.hyperlinkChapter != null) {
            holder.hyperlinkChapter.setAlpha(0.5f);
        }

        if (holder.weblinkUrl != null) {
            holder.weblinkUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAnnotationClick(entry);
                }
            });
        }

        if(Settings2.currentRole.equals("2")) {
            activity.getResources().getBoolean(R.bool.canShareAnnotation);
        }

        // The radio's view id is replaced by the row position so its click listener can read which
        // row it belongs to.
        holder.selectRadio.setTag(entry.getId());
        holder.selectRadio.setChecked(false);
        // With selectedPosition 3, only the row at position 3 is checked, and every other row,
        // recycled or not, is cleared.
        holder.selectRadio.setChecked(position == selectedPosition);
        holder.selectRadio.setId(position);
        holder.selectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Storing the position and calling notifyDataSetChanged makes getView rebind the
                // visible rows, which unchecks the previous choice.
                selectedPosition = Integer.valueOf(v.getId());
                notifyDataSetChanged();
                activity.setSelectionMade(true);
            }
        });

        return convertView;
    }

    private void applyAvatarLayout(FeedsAdapter.FeedsViewHolder holder) {
        // When avatars are hidden, the content container gets wrap-content params with side
        // margins from the right-margin dimension, a top margin from the top-margin dimension and
        // no bottom margin.
        if (activity.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
            if (holder.roleIcon != null) {
                holder.roleIcon.setVisibility(ImageView.VISIBLE);
            }
        } else {
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            imgParams.setMargins(
                    (int) activity.getResources().getDimension(R.dimen.common_elements_container_right_margin),
                    (int) activity.getResources().getDimension(R.dimen.common_elements_container_top_margin),
                    (int) activity.getResources().getDimension(R.dimen.common_elements_container_right_margin),
                    0);
            if (holder.roleIcon != null) {
                holder.roleIcon.setVisibility(ImageView.GONE);
            }
            if (holder.contentLayout != null) {
                holder.contentLayout.setLayoutParams(imgParams);
            }
        }
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so rows on screen are not redrawn by
     * this call.
     */
    public void setAnnotations(ArrayList<Highlight> notes){
        this.annotations = notes;
    }
    public void setNoteRefs(ArrayList<Group> noteRefs) {
        this.noteRefs = noteRefs;
    }

    /**
     * Pauses presenter playback, and the rows are not redrawn here.
     */
    public void refresh() {
        presenter.pausePlayback();
    }
    public void onVoiceDownload(String key) {
        throw null;
    }

    public void onProgressClick(String key) {
        throw null;
    }

    /**
     * The edit, delete, jump and share hooks do nothing here unless overridden.
     */
    public void onAnnotationEdit(Highlight entry) {}
    public void onAnnotationDeleted(String id) {}
    public void onAnnotationClick(Highlight entry) {
        throw null;
    }
    public void onJumpTo(Highlight entry) {}
    public void onShare(Highlight entry, View view) {}
}
