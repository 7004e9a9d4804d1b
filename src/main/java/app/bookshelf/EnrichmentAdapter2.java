/*
 * Shows content items as list rows with a type icon, title, size, teacher label and a download
 * control, and keeps each row's control current by observing its item. getView sets the shared
 * field current to the item at the requested position. The row methods populate, updateStatus and
 * isHtml read that field rather than the row's own item, so they are only correct straight after
 * getView sets it. When clickable is true, taps are traced back to an item through the view tag
 * and turned into onAction codes.
 */
package app.bookshelf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.customviews.ProgressButton;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.cambridge.he.spiral.R;

import app.book.data.ContentItem;
import app.book.reader.AppUtils;
import events.DataEvent;

public class EnrichmentAdapter2 extends BaseAdapter {

    ArrayList<ContentItem> items;
    /**
     * Item being bound right now, written by getView and read by EnrichmentRow's onAttach,
     * findViews, populate and updateStatus; those calls must follow getView's assignment for the
     * same position.
     */
    ContentItem current = null;
    private Context context;
    private int layoutId;
    private String prefix;
    private Boolean clickable;
    /**
     * isHtml looks for these anywhere in the title, not only at its end.
     */
    String[] htmlExtensions = { ".html" };

    public EnrichmentAdapter2(Context context, int layoutId, ArrayList<ContentItem> items, String prefix, Boolean clickable) {
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        this.prefix = prefix;
        this.clickable = clickable;
    }

    /**
     * The tag compared here is the item id that findViews stores on the status icon and progress
     * area. Resetting item to null after each miss makes the result null when no id matches,
     * instead of the last item in the list.
     */
    private ContentItem findItem(View view) {
        ContentItem item = null;

        for (int index=0; index < items.size(); index++) {
            item = items.get(index);
            if (view.getTag().equals(item.getId())) {
                break;
            }
            item = null;
        }

        return item;
    }

    /**
     * Status 0 sends code 4, status 3 sends code 5, and status 1 opens the item through
     * onItemOpen, which sends code 6. Any other status, such as 2 while progress shows, and every
     * non-downloadable item produce no call.
     */
    private void dispatchAction(ContentItem item) {
        int downloadStatus = item.getDownloadStatus();

        if(item.isDownloadable()) {
            if(downloadStatus == 0) {
                onAction(4, item);
            }
            else if(downloadStatus == 3) {
                onAction(5, item);
            }
            else if(downloadStatus == 1) {
                onItemOpen(item);
            }
        }
    }

    /**
     * The listeners resolve the item from the view tag at click time instead of capturing
     * position, so a recycled row reports whichever item it was last attached to.
     */
    private void bindView(final EnrichmentRow row, final int position) {
        current = items.get(position);
        if (clickable) {
            row.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContentItem item = findItem(view);

                    if (item != null)
                        dispatchAction(item);
                }
            });

            row.progressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentItem item = findItem(v);
                    onItemOpen(item);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The cast assumes every recycled view passed back was created by this adapter.
        EnrichmentRow row = (EnrichmentRow)view;

        current = items.get(position);

        String id = current.getId();
        // A new row is created and attached. A recycled row tagged with another item's id stops
        // observing that item and is attached again, repopulating its views; for example, a row
        // tagged "a" reused for "b" detaches from "a" and observes "b". A row already showing this
        // item keeps its observer and contents.
        if (row == null) {
            row = new EnrichmentRow(context, parent);
            row.onAttach();
        }
        else if (!id.equals(row.getTag())) {
            row.detachObserver();
            row.onAttach();
        }

        // Update state of resource
        row.updateStatus();
        bindView(row, position);

        return row;
    }

    /**
     * Inflates the adapter's layout into itself and observes one ContentItem, kept in observed so
     * it can be unregistered when the row is reused.
     */
    class EnrichmentRow extends RelativeLayout implements Observer {
        ImageView icon;
        TextView title;
        ImageView statusIcon;
        ProgressButton progressButton;
        RelativeLayout progressLayout;
        TextView cancelText,txtDownloadSize, teacherText;
        private ContentItem observed;
        /**
         * Padding as first inflated, captured once per row so populate can restore it before
         * applying the prefix and level indent, keeping indents from adding up across rebinds.
         */
        private int[] iconPadding;

        public EnrichmentRow(Context context, final ViewGroup parent) {
            super(context);

            LayoutInflater inflator = ((Activity)context).getLayoutInflater();
            inflator.inflate(layoutId, this);

            detachObserver();
        }

        /**
         * Registration comes first so observed is the item the views are about to show. The
         * updateIcon call hides both controls to clear any status left from a previous item before
         * getView calls updateStatus, and the tag set last is what getView compares on the next
         * reuse.
         */
        private void onAttach() {
            current.addObserver(this);
            observed = current;

            // Cache views
            findViews();
            populate();

            updateIcon(View.GONE,View.GONE,0,"");

            setTag(current.getId());
        }

        private void findViews() {
            icon = (ImageView)findViewById(R.id.img_book_enrichment);
            if (iconPadding == null) {
                iconPadding = new int[] { icon.getPaddingLeft(), icon.getPaddingTop(), icon.getPaddingRight(), icon.getPaddingBottom() };
            }
            title = (TextView)findViewById(R.id.txt_enrichment_listcontent);
            statusIcon = (ImageView)findViewById(R.id.img_enrichment_download);
            // Set the item id for identifying current clicked content
            statusIcon.setTag(current.getId());

            progressButton = (ProgressButton) findViewById(R.id.progressBarEnrichment);
            progressLayout = (RelativeLayout)findViewById(R.id.progressBarLayout);

            // Set the item id for identifying current clicked content
            progressLayout.setTag(current.getId());
            cancelText = (TextView) findViewById(R.id.txtProgressCancel);
            txtDownloadSize = (TextView) findViewById(R.id.txt_download_size);
            teacherText = (TextView) findViewById(R.id.txt_teacher_only);
        }

        /**
         * Downloadable items get the control for their status. Items with reflow mode 2 whose
         * title passes isHtml then get the reflow image with both controls hidden and the size
         * label hidden. Non-downloadable items always end with both controls hidden, whichever
         * branch runs.
         */
        private void updateStatus() {
            if (current.isDownloadable()) {
                int status = current.getDownloadStatus();
                showDownloadState(status);
                if(current.getReflowMode() == 2 && isHtml()){
                    updateIcon(View.GONE,View.GONE,R.drawable.resource_reflow,"");
                    txtDownloadSize.setVisibility(View.GONE);
                }

            } else {
                if(current.getReflowMode() == 2 && isHtml()){
                    updateIcon(View.GONE,View.GONE,R.drawable.resource_reflow,"");
                    txtDownloadSize.setVisibility(View.GONE);
                }else{
                    updateIcon(View.GONE,View.GONE,R.drawable.resource_reflow,"");
                }

            }


        }

        /**
         * Only positive levels indent: left padding grows by the paddingEnrichmentLevel dimension,
         * top becomes 20 and right and bottom 0; a left of 8 plus a dimension of 16 gives 24.
         * populate sets the teacher label again right after this call, so the access level decides
         * its final visibility.
         */
        private void applyLevelIndent(final int level) {
            // Apply indent by level
            if (level > 0) {
                int indentPadding = icon.getPaddingLeft() +
                        getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentLevel);
                icon.setPadding(indentPadding, 20, 0, 0);
                teacherText.setVisibility(View.GONE);
            }
        }

        /**
         * html splits on downloadable into a book or web icon, and any unlisted type gets the
         * generic icon. populate rewrites html items to integralresource or casioresource based on
         * their appearance.
         */
        private void setTypeIcon(final String type, final boolean downloadable) {
            if (type.equals("image")) {
                icon.setImageResource(R.drawable.image);
            } else if (type.equals("audio")) {
                icon.setImageResource(R.drawable.resource_audio);
            } else if (type.equals("video")) {
                icon.setImageResource(R.drawable.video);
            } else if (type.equals("tip")) {
                icon.setImageResource(R.drawable.tip_icon);
            } else if (type.equals("quiz")) {
                icon.setImageResource(R.drawable.puzzle_icon);
            } else if (type.equals("gallery")) {
                icon.setImageResource(R.drawable.gallary);
            } else if (type.equals("html") && downloadable) {
                icon.setImageResource(R.drawable.resource_icon_book);
            } else if (type.equals("html") && !downloadable){
                icon.setImageResource(R.drawable.resource_icon_web);
            } else if (type.equals("file")) {
                icon.setImageResource(R.drawable.resource_download);
            } else if (type.equals("doc")) {
                icon.setImageResource(R.drawable.doc);
            } else if (type.equals("pdf")) {
                icon.setImageResource(R.drawable.pdf);
            } else if (type.equals("spreadsheet")) {
                icon.setImageResource(R.drawable.xls);
            } else if (type.equals("compressed")) {
                icon.setImageResource(R.drawable.resource_icon_zipfile);
            } else if (type.equals("text")) {
                icon.setImageResource(R.drawable.resource_icon_textfile);
            } else if (type.equals("integralresource")) {
                icon.setImageResource(R.drawable.resource_integral);
            } else if (type.equals("casioresource")) {
                icon.setImageResource(R.drawable.casio_icon);
            } else {
                icon.setImageResource(R.drawable.content_generic);
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void populate() {
            String type = current.getType();
            String subType = current.getAppearance();
            final String titleString = current.getTitle();
            final int contentLevel = current.getLevel();
            final int fileSize = current.getFileSize();

            // Set the list items
            title.setText(titleString);

            // For html content the appearance selects a more specific icon
            if (type.equals("html")) {
                if (subType.equals("integralresource")) {
                    type = "integralresource";
                } else if (subType.equals("casioresource")) {
                    type = "casioresource";
                }
            }

            // Set the correct icon for the type
            setTypeIcon(type, current.isDownloadable());

            // Restoring the captured padding first stops a recycled row from keeping the previous
            // item's indent or zeroed left padding.
            icon.setPadding(iconPadding[0], iconPadding[1], iconPadding[2], iconPadding[3]);
            if (prefix.equals("")) {
                int left = 0;
                int top = icon.getPaddingTop();
                int right = icon.getPaddingRight();
                int bottom = icon.getPaddingBottom();
                icon.setPadding(left,top,right,bottom);
            }

            // A size of zero or less hides the label; otherwise AppUtils formats it for display.
            if(fileSize <= 0){
                txtDownloadSize.setVisibility(View.GONE);
            } else {
                String prettyFileSize = AppUtils.getInstance().formatFileSize(fileSize,context);
                txtDownloadSize.setText(prettyFileSize + "");
                txtDownloadSize.setVisibility(View.VISIBLE);
            }

            // Apply any content level indent
            applyLevelIndent(contentLevel);

            // Show the teacher-only label for content with teacher access level
            if(current.getAccessLevel().equalsIgnoreCase("teacher")){
                teacherText.setVisibility(View.VISIBLE);
            } else {
                teacherText.setVisibility(View.GONE);
            }
        }

        /**
         * 0 shows the download icon, 1 the pause icon, 2 hides the icon and shows the progress
         * area, 3 the reload icon; other values change nothing. In cases 0 and 3 the progress
         * reset is queued before updateIcon hides the bar, because setProgressValue only writes to
         * a visible button.
         */
        private void showDownloadState(final Integer status) {
            switch (status) {
                case 0:
                    setProgressValue(0);
                    updateIcon(View.VISIBLE,View.GONE,R.drawable.download,context.getString(R.string.COMMON_DOWNLOAD));
                    break;
                case 1:
                    updateIcon(View.VISIBLE,View.GONE,R.drawable.pause,context.getString(R.string.COMMON_IN_QUE));
                    break;
                case 2:
                    updateIcon(View.GONE,View.VISIBLE,R.drawable.download,context.getString(R.string.COMMON_IN_PROGRESS));
                    break;
                case 3:
                    setProgressValue(0);
                    updateIcon(View.VISIBLE,View.GONE,R.drawable.reload,context.getString(R.string.COMMON_DELETE));
                    break;
                default:
                    break;
            }
        }

        private void showProgress(final int progress) {
            // Show progress
            setProgressValue(progress);
        }

        /**
         * Posted through runOnUiThread because the value can come from update, which runs on
         * whatever thread notifies the item; runOnUiThread runs at once on the UI thread and
         * queues in order otherwise.
         */
        private void setProgressValue(final Integer value) {
            // do GUI update in UI thread
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressButton.getVisibility()== View.VISIBLE) {
                        progressButton.setProgress(value);
                    }
                }
            });
        }

        private boolean isHtml() {
            for (String  word: htmlExtensions) {
                if (current.getTitle().contains(word)) return true;
            }
            return false;
        }

        /**
         * The progress layout and button are shown or hidden together and the status icon
         * separately, each written only when it differs from its current visibility.
         */
        private void updateIcon(final Integer iconstatus, final Integer statuslayout, final int image, final String contentdesc){
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusIcon.setImageResource(image);
                    statusIcon.setContentDescription(contentdesc);
                    if(progressLayout.getVisibility() != statuslayout ) {
                        progressLayout.setVisibility(statuslayout);
                        progressButton.setVisibility(statuslayout);
                    }
                    if( statusIcon.getVisibility() != iconstatus ){
                        statusIcon.setVisibility(iconstatus);
                    }
                }
            });
        }

        /**
         * observed is not cleared here; onAttach replaces it on the next attach.
         */
        public void detachObserver() {
            if (observed != null) {
                observed.deleteObserver(this);
            }
        }

        @Override
        public void update(Observable observable, Object object) {
            DataEvent event = (DataEvent)object;
            String type = event.name;

            if (type.equals("assetDownloadStatusChanged")) {
                showDownloadState((Integer)event.data);
            } else if (type.equals("assetDownloadProgressChanged")) {
                showProgress((Integer)event.data);
            }
        }
    }

    /**
     * The body is empty, so codes 4, 5 and 6 sent by dispatchAction and onItemOpen have no effect
     * unless this method is overridden.
     */
    public void onAction(final int code, final ContentItem item) {
    }

    public void onItemOpen(final ContentItem item) {
        onAction(6, item);
    }

}
