/*
 * Renders annotation feed items (notes, web links, book links, highlights and voice notes) into
 * view holders and runs one shared MediaPlayer for voice-note playback. populateItem inflates a
 * layout for the item type, bindItemViews finds that layout's views, and a populate method fills
 * them; for voice notes the play icon leads to togglePlayback, then handlePlaybackRequest or
 * startPlayer. Each holder observes its bound Highlight, and the adapter reports playback through
 * the model's notifyChange: a Timer sends "playingStatusChanged" once a second, and pause, start
 * and stop send their own events. A paused position is kept on the model in retryCount, with
 * flagged marking it as paused. initialize must run before getInstance, and the Activity is a
 * static field shared by the adapter and every holder.
 */
package app.feeds;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldatra.customviews.ExpandableTextView;
import com.taldatra.customviews.ProgressButton;

import app.annotations2.AudioDownload;
import app.annotations2.BookLink;
import app.annotations2.Highlight;
import app.annotations2.Highlight2;
import app.annotations2.Note;
import app.annotations2.WebLink;
import app.book.reader.AppUtils;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.util2.StorageLocations;

import events.DataEvent;

import app.book.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered by startPlayer as the seek bar listener of the holder that is playing, so dragging
 * that bar seeks the shared player.
 */
public class FeedsAdapter implements SeekBar.OnSeekBarChangeListener {

    // static fields
    private static Activity activity;

    // instance fields
    private ArrayList<Group> items;
    /**
     * Null whenever nothing is prepared; startPlayer creates it, and stopVoicePlayback and the
     * failure path of startPlayer release it and set it back to null.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Recording path of the item last started; handlePlaybackRequest compares it with the tapped
     * item's path to choose between pause, resume and switch. It starts empty, so it matches no
     * built path before the first start.
     */
    private String currentPath = "";
    /**
     * Model of the item last started; it receives timer ticks and saved pause positions. It is
     * null until startPlayer runs, and it is assigned together with currentHolder.
     */
    private AudioDownload currentVoice;
    private FeedsViewHolder currentHolder;
    /**
     * Null means no timer is running; startProgressTimer creates a timer only when this is null,
     * which is why cancelProgressTimer resets it.
     */
    private Timer progressTimer = null;
    private static FeedsAdapter instance;
    /**
     * The first id that resolveMatch looks for in an item's group list.
     */
    private String ownerId;

    /**
     * Builds the shared instance as an anonymous subclass; getInstance returns null until this has
     * run, and each call replaces the stored Activity as well.
     */
    public static void initialize(Activity activity, ArrayList<Group> items, String ownerId) {
        instance = new FeedsAdapter(activity, items, ownerId) {};
    }

    public static FeedsAdapter getInstance() {
        return instance;
    }

    // constructor
    public FeedsAdapter(Activity a, ArrayList<Group> item, String ownerId) {
        // Static, so building any adapter swaps the Activity used by every existing adapter and
        // holder.
        activity = a;
        this.items = item;
        this.ownerId = ownerId;
    }

    /**
     * Holds the views of one feed row; which fields are set depends on the item type bound by
     * bindItemViews. It observes the bound Highlight, and its update handlers only touch the
     * voice-note views.
     */
    protected static class FeedsViewHolder implements Observer {

        protected Highlight boundItem;

        //item header
        protected TextView headerView;

        // note views
        protected ExpandableTextView noteContent;

        // highlight views
        protected TextView highlightText;
        protected ImageView highlightBar;


        // item container
        protected RelativeLayout rootLayout, contentLayout;
        protected LinearLayout itemContainer;
        protected TextView labelView, subtitleView, dateView, infoView, authorView, pageView;
        protected ImageView leftIcon, roleIcon, thumbIcon, statusIcon;
        protected RelativeLayout footerLayout;
        protected ImageView actionIcon, menuIcon;
        protected View dividerView;
        protected RadioButton selectRadio;

        //Hyperlink specific views
        protected TextView hyperlinkChapter, hyperlinkLabel, hyperlinkBook;
        protected ImageView itemImage;

        // weblink views
        protected TextView weblinkLabel, weblinkUrl;

        // voice note views
        protected SeekBar voiceSeekBar;
        protected TextView sliderInfo;
        protected TextView voiceAnnotationText;
        protected ImageView downloadIcon;
        protected ImageView playIcon;
        protected ProgressButton downloadProgress;
        protected RelativeLayout progressLayout;

        /**
         * Rounds half up to whole seconds, e.g. 1,499 ms gives 1 and 1,500 ms gives 2.
         */
        private int toSeconds(int millis) {
            return (int) Math.round(millis / 1000.0);
        }

        /**
         * Shows minutes within the hour and seconds within the minute, dropping hours: 3,725,000
         * ms is 62 minutes minus 60, then 3,725 s minus 3,720 s, giving "02:05".
         */
        private String formatTimeLabel(int duration) {

            Locale userLocale;
            // Right-to-left layouts format with an English locale so the digits stay Latin;
            // otherwise the device locale's digits are used.
            if (!AppUtils.getInstance().isRtl(activity)) {
                // LTR
                userLocale = Locale.getDefault();
            } else {
                // RTL
                userLocale = new Locale("en");
            }

            String text = String.format(userLocale,"%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) duration)),
                    TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))
            );

            return text;
        }

        private void showTimeLabel(final String text) {
            // Posted to the UI thread because update can be reached from the progress Timer's
            // thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    sliderInfo.setVisibility(View.VISIBLE);
                    sliderInfo.setText(text);
                }
            });
        }

        /**
         * Only acts while the progress button is visible, and a value of 0 or below is logged but
         * not applied; a null value fails when unboxed.
         */
        private void updateDownloadProgress(final Integer progress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (downloadProgress.getVisibility() == View.VISIBLE) {
                        Log.d("JSLogs", "updateProgress:"+String.valueOf(progress));

                        if (progress > 0) {
                            downloadProgress.setProgress(progress);
                        }
                    }
                }
            });
        }

        /**
         * The view changes are posted to the UI thread, while a throwaway player is prepared on
         * the calling thread just to read the recording's length for the label and seek bar.
         */
        private void showDownloaded() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.setEnabled(true);
                    downloadIcon.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    playIcon.setImageResource(R.drawable.play_white);
                }
            });
            MediaPlayer player = new MediaPlayer();

            String extension = AppConstants.mp4Extension;
            String assetReference = String.valueOf(boundItem.getId());
            String chapterId = Settings2.currentBookId;
            String path = StorageLocations.getInstance().getFolderPath(chapterId) + "/recordings/" + assetReference + extension;

            try {
                player.setDataSource(path);
                player.prepare();
            } catch (IOException e) {
                // A failed prepare is only printed; the method carries on to read the duration.
                e.printStackTrace();
            }

            // E.g. 65,400 ms rounds to 65 s, giving the label "00:00/01:05".
            int duration = (int) Math.round((double)player.getDuration()/1000); // duration in seconds

            showTimeLabel(formatTimeLabel(0) + "/" + formatTimeLabel(duration * 1000));
            // Max is the length rounded to whole seconds, in ms (65,000 here), matching the
            // whole-second progress values that the timer sends.
            voiceSeekBar.setMax(toSeconds(player.getDuration()) * 1000);
            player.release();
        }

        private void showAssetInProgress() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.setEnabled(false);
                    playIcon.setImageResource(R.drawable.disabled);
                    Log.d("JSLogs", "ASSET_IN_PROGRESS");
                    voiceSeekBar.setEnabled(false);
                    downloadIcon.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.VISIBLE);
                }
            });
        }

        private void showDownloadingState() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.setEnabled(false);
                    playIcon.setEnabled(false);
                    voiceSeekBar.setEnabled(false);
                    playIcon.setImageResource(R.drawable.disabled);
                    downloadIcon.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.VISIBLE);
                }
            });
        }
        /**
         * Codes 0 to 3 map to the four states below; any other value changes nothing, and a null
         * status fails when unboxed.
         */
        protected void onDownloadStatusChanged(Integer assetStatus) {
            int status = assetStatus;

            switch(status) {

                // not downloaded
                case 0:
                    // Not downloaded: show the download icon and keep playback disabled until the
                    // file exists.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadIcon.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                            downloadProgress.setVisibility(View.GONE);
                            playIcon.setEnabled(false);
                            voiceSeekBar.setEnabled(false);
                            playIcon.setImageResource(R.drawable.disabled);
                        }
                    });
                    break;

                // downloading
                case 1:
                    showDownloadingState();
                    break;

                // in progress
                case 2:
                    showAssetInProgress();
                    break;

                // downloaded
                case 3:
                    Log.d("JSLogs", "ASSET_DOWNLOADED");
                    showDownloaded();
                    break;
            }
        }

        /**
         * Moves the observer registration from the old item to the new one, so a reused holder
         * only reacts to events of its current item; b must not be null.
         */
        public void bindItem(Highlight b) {
            if (boundItem != null) {
                boundItem.deleteObserver(this);
            }

            boundItem = b;
            boundItem.addObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            // Every notification is expected to carry a DataEvent; anything else fails this cast.
            DataEvent event = (DataEvent)data;
            String eventName = event.name;
            Log.i("eventName feeds", eventName);
            // Sent by resetPlayback with the formatted total length as data, e.g. "01:05".
            if (eventName.equals("stopPlayback"))       {
                String totalDuration = event.data.toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playIcon.setImageResource(R.drawable.play_white);
                    }
                });

                // The seek bar calls run on the notifying thread, not posted like the icon change.
                voiceSeekBar.setProgress(0);
                showTimeLabel(formatTimeLabel(0) + "/" + totalDuration);
                voiceSeekBar.setEnabled(false);
            } else if (eventName.equals("playingStatusChanged"))       {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playIcon.setImageResource(R.drawable.pause);
                    }
                });
                int time = 0;
                String totalDuration = "";
                JSONObject payload = (JSONObject)event.data;
                try {
                    time = payload.getInt("progress");
                    totalDuration = payload.getString("totalDuration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A position beyond the seek bar's max is ignored, leaving bar and label as they
                // were.
                if (time <= voiceSeekBar.getMax()) {
                    voiceSeekBar.setProgress(time);
                    // The position is already whole seconds, so 12,000 stays 12,000 and shows
                    // "00:12/01:05".
                    showTimeLabel(formatTimeLabel((int)Math.ceil((double)time/1000) * 1000) + "/" + totalDuration);
                }
            } else if (eventName.equals("pausePlayback")) {
                // Unlike the branches above, this touches views directly, so "pausePlayback" and
                // "startPlayback" must be sent from the UI thread.
                playIcon.setImageResource(R.drawable.play_white);
                voiceSeekBar.setEnabled(false);
            } else if (eventName.equals("startPlayback")) {
                playIcon.setImageResource(R.drawable.pause);
                voiceSeekBar.setEnabled(true);
            } else if (eventName.equals("downloadStatusChanged")) {
                // Data is the new status code as an Integer, handled by the same switch used while
                // binding.
                onDownloadStatusChanged((Integer)event.data);
            } else if (eventName.equals("assetDownloadProgressChanged")) {
                updateDownloadProgress((Integer)event.data);
            } else if (eventName.equals("assetDownloadProgressChanged")) {
                updateDownloadProgress((Integer)event.data);
            }
        }
    }

    /**
     * Items whose owner equals Settings2.currentUserId are never locked; others are locked
     * unless resolveMatch finds a match.
     */
    public boolean isLocked(Highlight model) {
        // The owner's own items stay unlocked; for others the answer comes from resolveMatch,
        // whose result may be cached on the model.
        boolean locked = false;

        if (!model.getOwner().equals(Settings2.currentUserId)) {
            locked = resolveMatch(model.getGroups(), model) == false;
        }

        return locked;
    }

    /**
     * Returns "student" only when the owner equals the current user and currentRole is not "2";
     * e.g. own item with role "1" gives "student", with role "2" gives "teacher", and anyone
     * else's item gives "teacher".
     */
    protected String getUserRole(Highlight m) {
        String role = "teacher";
        if (isTeacher(m) && (!Settings2.currentRole.equals("2"))) {
            role = "student";
        }

        return role;
    }

    /**
     * A value cached on the model by an earlier call is returned at once. Otherwise ownerId is
     * checked, then each group id in items in order. The first match caches true; with no match,
     * false is cached, which includes an empty items list.
     */
    protected Boolean resolveMatch(JSONArray ids, Highlight model) {

        if (model.getHighlighted() != null) {
            return model.getHighlighted();
        }

        // A match on ownerId returns without caching, so this check runs again on the next call.
        Boolean matchFound = containsId(ids, this.ownerId);
        if (matchFound == true) {
            return matchFound;
        }

        for(int i = 0; i < items.size(); i++) {
            Group group = items.get(i);
            String id = group.getId();
            matchFound = containsId(ids, id);
            if (matchFound == true) {
                model.setHighlighted(matchFound);
                return true;
            }
        }

        model.setHighlighted(matchFound);
        return matchFound;
    }

    /**
     * Linear scan that stops at the first equal string; an empty array gives false.
     */
    protected Boolean containsId(JSONArray ids, String id) {
        Boolean result = false;
        String strId = "";
        for(int i = 0; i < ids.length(); i++) {
            try {
                strId = ids.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (strId.equals(id)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Only compares the owner with Settings2.currentUserId.
     */
    protected boolean isTeacher(Highlight m) {
        if (m.getOwner().equals(Settings2.currentUserId)) {
            return true;
        }

        return false;
    }

    protected void showTeacherIcon(FeedsViewHolder v) {
        // teacherIcon
        if (v.roleIcon != null) {
            v.roleIcon.setImageResource(R.drawable.ic_teacher);
        }
    }

    protected void showStudentIcon(FeedsViewHolder v) {
        // studentIcon
        if (v.roleIcon != null) {
            v.roleIcon.setImageResource(R.drawable.ic_student);
        }
    }

    /**
     * Any role other than "teacher" shows the student icon.
     */
    protected void bindRoleIcon(FeedsViewHolder v, Highlight m) {

        String role = getUserRole(m);

        if (role.equals("teacher")) {
            showTeacherIcon(v);
        } else {
            showStudentIcon(v);
        }
    }

    /**
     * Types not listed here, such as "file", get an empty label.
     */
    protected String getAnnotationLabel(String type) {

        String label = "";

        if (type.equals("voice")) {
            label = activity.getResources().getString(R.string.FEEDS_VOICE_ANNOTATION);
        } else if (type.equals("note")) {
            label = activity.getResources().getString(R.string.FEEDS_NOTE);
        } else if (type.equals("hyperlink")) {
            label = activity.getResources().getString(R.string.FEEDS_HYPERLINK);
        } else if (type.equals("weblink")) {
            label = activity.getResources().getString(R.string.FEEDS_WEBLINK);
        } else if (type.equals("highlight")) {
            label = activity.getResources().getString(R.string.FEEDS_HIGHLIGHT);
        }

        return label;
    }

    protected Spanned buildHeader(String name, String type) {

        // The header is the name in bold black_grey, then the "created a" text and the type label
        // in dark_grey, built as markup and parsed by Html.fromHtml.
        String postfixStr = activity.getResources().getString(R.string.FEEDS_CREATED_A);
        int grayLight = activity.getResources().getColor(R.color.dark_grey);
        int black = activity.getResources().getColor(R.color.black_grey);
        String labelString = getAnnotationLabel(type);

        String headerString = "<b><font COLOR="+black+">"+name+" </font></b>" + "<font COLOR="+grayLight+">"+postfixStr + " " +labelString+"</font>";
        if (type.equals("hyperlink")) {
            labelString = activity.getResources().getString(R.string.FEEDS_HYPERLINK);
            headerString = "<b><font COLOR="+black+">"+name+" </font></b>" + "<font COLOR="+grayLight+">"+postfixStr + " " +labelString+"</font>";
        }

        return Html.fromHtml(headerString);
    }

    /**
     * The relative method puts the icon at the end side, which is the left in right-to-left
     * layouts; it needs API 17.
     */
    @TargetApi(17)
    protected void applyLabelIcon(FeedsViewHolder v, String type) {

        int drawableId = AppUtils.getInstance().getIconResourceForType(type);

        v.labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    /**
     * The bar defaults to yellow; only the three css classes below change it, so null or any other
     * class stays yellow.
     */
    protected void populateHighlight(FeedsViewHolder v, Highlight2 model) {

        String quote = model.getSelectedText();
        v.highlightText.setText(quote);
        int color = activity.getResources().getColor(R.color.highlight_yellow);

        String cssClass = model.getCssClass();

        if (cssClass != null && cssClass.equals("op_highlightBlue")) {
            color = activity.getResources().getColor(R.color.highlight_blue);
        } else if (cssClass != null && cssClass.equals("op_highlightGreen"))  {
            color = activity.getResources().getColor(R.color.highlight_green);
        } else if (cssClass != null && cssClass.equals("op_highlightPink"))  {
            color = activity.getResources().getColor(R.color.highlight_pink);
        }

        if (v.highlightBar != null) {
            v.highlightBar.setBackgroundColor(color);
        }
    }

    /**
     * Loads the book cover scaled to the list image dimensions with a placeholder; any exception
     * returns null, which leaves the ImageView empty.
     */
    protected BitmapDrawable loadThumbnail(String bookId) {
        try {
            String path = StorageLocations.getInstance().getCoverImagePath(bookId);
            int width = activity.getResources().getDimensionPixelSize(R.dimen.width_image_listview);
            int height = activity.getResources().getDimensionPixelSize(R.dimen.height_image_listview);

            Bitmap bitmap = AppUtils.getInstance().loadScaledBitmap(path, activity, R.drawable.ic_placeholder, width, height);
            return new BitmapDrawable(activity.getResources(), bitmap);
        } catch (Exception ex) {
            return null;
        }
    }

    protected void populateHyperlink(FeedsViewHolder v, BookLink model) {
        v.hyperlinkLabel.setText(model.getLabel());
        v.hyperlinkBook.setText(model.getLinkedBookTitle());
        v.itemImage.setImageDrawable(loadThumbnail(model.getLinkedBookId()));

        if (v.hyperlinkChapter != null) {
            // ORs in the underline flag so the other paint flags stay as they were.
            v.hyperlinkChapter.setPaintFlags(v.hyperlinkChapter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            v.hyperlinkChapter.setText(model.getLinkedChapterTitle());
        }
    }

    protected void populateNote(FeedsViewHolder v, Note model) {
        if (v.noteContent != null) {
            // Each tab, newline or carriage return becomes one space, so "a\r\nb" becomes "a  b"
            // with two spaces.
            String strippedContent = model.getNoteText().replaceAll("[\\t\\n\\r]"," ");
            v.noteContent.setText(strippedContent);
        }
    }

    /**
     * Resets the field after cancelling so that startProgressTimer can schedule a new timer later.
     */
    public void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Saves the position and marks the item paused, but sends no event, so the row's icon is not
     * changed here. It relies on currentVoice being set whenever currentHolder is, as startPlayer
     * assigns both together.
     */
    public void pauseOnExit() {

        if (currentHolder != null) {
            currentVoice.setFlagged(true);

            // store the current position, then pause the player
            if (mediaPlayer != null) {
                try {
                    currentVoice.setRetryCount(mediaPlayer.getCurrentPosition());
                    mediaPlayer.pause();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        cancelProgressTimer();
    }

    public void pausePlayback() {
        if (currentVoice == null) {
            return;
        }

        currentVoice.setFlagged(true);
        // Notified before the pause so the row shows the play icon; the timer is cancelled only if
        // the pause call itself succeeds.
        currentVoice.notifyChange("pausePlayback", "");

        // store the current position, then pause the player
        if (mediaPlayer != null) {
            try {
                currentVoice.setRetryCount(mediaPlayer.getCurrentPosition());
                mediaPlayer.pause();
                cancelProgressTimer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Acts only on a voice item that is the one last started: true pauses and keeps the player,
     * false stops and releases it.
     */
    public void onVoiceToggled(Highlight m, boolean isPausePlayback) {
        if (currentHolder == null)
            return;

        if(m.getType().equals("voice") ) {
            if (currentVoice.getId().equals(m.getId()) && isPausePlayback) {
                pausePlayback();
            }else if (currentVoice.getId().equals(m.getId()) && !isPausePlayback) {
                cancelProgressTimer();
                stopVoicePlayback();
            }
        }
    }

    /**
     * Runs on the UI thread; pauseOnExit saves the position first, so the next startPlayer for
     * that item resumes there through its flagged state.
     */
    public void stopVoicePlayback() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pauseOnExit();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
    }

    /**
     * Half alpha shows the view as disabled.
     */
    protected void disableView(View v) {
        v.setEnabled(false);
        v.setAlpha(0.5f);
    }

    protected void enableView(View v) {
        v.setEnabled(true);
        v.setAlpha(1f);
    }

    /**
     * Same as the holder's label helper, but writes to the given holder.
     */
    private void showTimeLabel(final String text, final FeedsViewHolder holder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.sliderInfo.setVisibility(View.VISIBLE);
                holder.sliderInfo.setText(text);
            }
        });
    }

    /**
     * Same formatting as the holder's version: minutes and seconds within the hour, with Latin
     * digits in right-to-left layouts.
     */
    private String formatTimeLabel(int duration) {

        Locale userLocale;
        if (!AppUtils.getInstance().isRtl(activity)) {
            // LTR
            userLocale = Locale.getDefault();
        } else {
            // RTL
            userLocale = new Locale("en");
        }

        String text = String.format(userLocale,"%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) duration)),
                TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))
        );

        return text;
    }

    private int toSeconds(int millis) {
        return (int) Math.round(millis / 1000.0);
    }

    /**
     * Reflects the item's download status, the label, a saved pause position and live playback,
     * then wires the play icon. Status 3 means the recording is on disk and its length can be
     * read.
     */
    protected void populateVoice(final FeedsViewHolder v, final AudioDownload model) {

        Log.d("reader", "populatevoiceannotation");

        int downloadStatus = model.getDownloadStatus();
        // Applying the status first sets the icon and progress views before the branches below
        // refine them.
        v.onDownloadStatusChanged(downloadStatus);

        // set text
        v.voiceAnnotationText.setText(model.getLabel());
        // Starts disabled; only the live-playback branch below enables it again.
        v.voiceSeekBar.setEnabled(false);

        // display state based on download progress
        if (downloadStatus == 3) {

            try {
                MediaPlayer player = new MediaPlayer();

                String extension = AppConstants.mp4Extension;
                String assetReference = String.valueOf(model.getId());
                String chapterId = Settings2.currentBookId;
                String path = StorageLocations.getInstance().getFolderPath(chapterId) + "/recordings/" + assetReference + extension;

                // A failed prepare releases the temporary player and rethrows to the outer catch,
                // which only prints, so the views keep the state set so far.
                try {
                    player.setDataSource(path);
                    player.prepare();
                } catch (Exception e) {
                    player.release();
                    throw e;
                }

                int duration = (int) Math.round((double)player.getDuration()/1000); // duration in seconds

                v.voiceSeekBar.setMax(toSeconds(player.getDuration()) * 1000);
                player.release();

                v.downloadIcon.setVisibility(View.GONE);
                v.downloadProgress.setVisibility(View.GONE);
                v.progressLayout.setVisibility(View.GONE);

                // Flagged means paused, with the position in retryCount; e.g. 12,600 ms rounds to
                // 13,000 and shows "00:13/01:05".
                if (model.getFlagged()) {
                    // display pause state
                    Log.d("reader", "populateVoiceAnnotation, voiceModel isPaused");
                    int time = toSeconds(model.getRetryCount()) * 1000;
                    showTimeLabel(formatTimeLabel(time) + "/"  + formatTimeLabel(duration * 1000), v);
                    v.voiceSeekBar.setProgress(time);
                }

                // Only when the shared player is playing this very recording; this overrides the
                // paused display with the live position and the pause icon.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && path.equals(currentPath)) {
                    // display playing state
                    Log.d("reader", "populateVoiceAnnotation, mPlayer isPlaying");
                    int progress = toSeconds(mediaPlayer.getCurrentPosition()) * 1000;
                    duration = toSeconds(mediaPlayer.getDuration()) * 1000;
                    showTimeLabel(formatTimeLabel(progress) + "/" + formatTimeLabel(duration), v);
                    v.voiceSeekBar.setMax(duration);
                    v.voiceSeekBar.setProgress(progress);
                    v.voiceSeekBar.setEnabled(true);

                    v.playIcon.setImageResource(R.drawable.pause);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

        } else if (downloadStatus == 2) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    v.showAssetInProgress();
                }
            });
        } else if (downloadStatus == 1) {
            v.showDownloadingState();
        } else {
            // Status 0 or an unknown code shows "00:00/00:00".
            showTimeLabel(formatTimeLabel(0) + "/"  + formatTimeLabel(0), v);
        }

        // Replaced on each bind so a reused row toggles the model it is bound to now.
        v.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                togglePlayback(v, model);
            }
        });
    }

    /**
     * With no player, startPlayer creates one. With a playing player, handlePlaybackRequest pauses
     * it or switches items. With a paused player, it resumes or switches, and then start() is
     * called.
     */
    private void togglePlayback(final FeedsViewHolder viewHolder, final AudioDownload model) {

        if (mediaPlayer != null) {

            viewHolder.voiceSeekBar.setEnabled(true);

            // player was initialized
            if (mediaPlayer.isPlaying()) {

                // pause player
                viewHolder.voiceSeekBar.setEnabled(true);

                // The timer is stopped before handlePlaybackRequest pauses the same item or starts
                // another one.
                cancelProgressTimer();
                handlePlaybackRequest(viewHolder, model);
            } else {

                // start play back
                viewHolder.playIcon.setImageResource(R.drawable.pause);
                handlePlaybackRequest(viewHolder, model);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        } else {

            Log.d("reader", "mPlayer is null");

            // player was never initialized
            startPlayer(viewHolder, model);
            if (mediaPlayer != null) {
                viewHolder.voiceSeekBar.setEnabled(true);
                viewHolder.playIcon.setImageResource(R.drawable.pause);
            }
        }
    }

    /**
     * Requires mediaPlayer, currentVoice and currentHolder to be set; the only caller checks
     * mediaPlayer first. The path is built the same way as in startPlayer, so it can be compared
     * with currentPath.
     */
    private void handlePlaybackRequest(final FeedsViewHolder holder, final AudioDownload model) {
        String extension = AppConstants.mp4Extension;
        String assetReference = String.valueOf(model.getId());
        String chapterId = Settings2.currentBookId;
        String path = StorageLocations.getInstance().getFolderPath(chapterId) + "/recordings/" + assetReference + extension;
        Log.d("reader", path.equals(currentPath) + "createPlayer:path" + mediaPlayer.isPlaying() );
        // same annotation is playing: pause it
        if (path.equals(currentPath) && mediaPlayer.isPlaying()) {
            // store pausePlayback details
            Log.d("reader", mediaPlayer.getCurrentPosition() + "pause status saved");
            // Same item playing: save the position and flag it paused, so that a later startPlayer
            // can resume it.
            currentVoice.setFlagged(true);
            currentVoice.setRetryCount(mediaPlayer.getCurrentPosition());
            currentHolder.voiceSeekBar.setEnabled(false);
            mediaPlayer.pause();

            currentVoice.notifyChange("pausePlayback", "");

            Log.d("reader", "player paused");

        } else if (path.equals(currentPath)) {

            Log.d("reader", "if player is not playing");
            // clear the paused state and restart the progress timer
            currentVoice.setFlagged(false);
            currentVoice.setRetryCount(0);
            startProgressTimer(toSeconds(mediaPlayer.getDuration()) * 1000);

        } else if (!path.equals(currentPath)) {

            Log.d("reader", "if path doesnot match ");
            // mark the previous annotation as paused, then play the new one
            currentVoice.setFlagged(true);
            // store pausePlayback details
            Log.d("JSLogs","Media Player:"+ mediaPlayer.getCurrentPosition());
            if (mediaPlayer != null) {
                currentVoice.setRetryCount(mediaPlayer.getCurrentPosition());
            }
            currentVoice.notifyChange("pausePlayback", "");

            startPlayer(holder, model);
        }
    }

    /**
     * Ticks on the Timer's own thread right away and then every 1000 ms. The total label is
     * formatted once per timer, and nothing happens if a timer already runs.
     */
    private void startProgressTimer(final int duration) {
        if (progressTimer == null) {
            progressTimer = new Timer();
            final String totalDuration = formatTimeLabel(duration);
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int time = 0;
                    // Read into a local so each tick uses one player reference; an
                    // IllegalStateException from that player reports position 0.
                    MediaPlayer player = mediaPlayer;
                    try {
                        if (player != null && player.isPlaying()) {
                            time = toSeconds(player.getCurrentPosition()) * 1000;
                        }
                    } catch (IllegalStateException e) {
                        time = 0;
                    }
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("progress", time);
                        obj.put("totalDuration", totalDuration);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Goes to whichever item is current at tick time, so after a switch the ticks
                    // reach the new item's row.
                    currentVoice.notifyChange("playingStatusChanged", obj);
                }
            }, 0, 1000);
        }
    }

    /**
     * The current voice, path and holder are replaced before the file is prepared, so they point
     * at the new item even if preparing fails. On any exception the player is released.
     */
    private void startPlayer(final FeedsViewHolder holder, final AudioDownload model) {

        // Any failure in this block releases the player, cancels the timer and tells the item to
        // show its paused state.
        try {
            String extension = AppConstants.mp4Extension;
            String assetReference = String.valueOf(model.getId());
            String chapterId = Settings2.currentBookId;
            String path = StorageLocations.getInstance().getFolderPath(chapterId) + "/recordings/" + assetReference + extension;

            Log.d("reader", "createPlayer:path" + path);
            Log.d("reader", "createPlayer:previous" + currentPath);

            currentVoice = model;
            currentPath = path;
            currentHolder = holder;

            // notify playback start
            model.notifyChange("startPlayback", "");

            // Makes this adapter the listener for the playing row's bar, so user drags seek the
            // shared player.
            currentHolder.voiceSeekBar.setOnSeekBarChangeListener(this);

            // Only one player exists at a time; the previous one is released before the new file
            // is opened.
            if (mediaPlayer != null) {
                // release player if it exists
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setLooping(false);

            mediaPlayer.prepare();

            // E.g. 65,400 ms rounds to 65 s, so the timer's total label is "01:05".
            int duration = (int) Math.round((double)mediaPlayer.getDuration()/1000);
            startProgressTimer(duration * 1000);

            if (model.getFlagged() == true) {
                // start playback from currently saved value
                mediaPlayer.seekTo(toSeconds(model.getRetryCount()) *1000);
                model.setFlagged(false);
                model.setRetryCount(mediaPlayer.getCurrentPosition());

                Log.d("reader", "createPlayer:seekTo");
            }

            // bind listener to media player
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the file the item is reset to the start instead of being
                    // released.
                    resetPlayback();
                }
            });

            mediaPlayer.start();
        } catch(Exception ex) {
            ex.printStackTrace();
            cancelProgressTimer();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Tells the row to show the play icon, since nothing is playing after the failure.
            model.notifyChange("pausePlayback", "");
        }

    }

    /**
     * Clears the saved pause state, sends "stopPlayback" with the total label, stops the timer and
     * rewinds. The player stays prepared, so the next tap takes the resume path.
     */
    private void resetPlayback() {
        this.currentVoice.setFlagged(false);
        this.currentVoice.setRetryCount(0);
        String totalDuration = formatTimeLabel(toSeconds(mediaPlayer.getDuration()) * 1000);
        this.currentVoice.notifyChange("stopPlayback", totalDuration);
        cancelProgressTimer();
        this.mediaPlayer.seekTo(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the setProgress call below comes back here with fromUser false, so
        // it does not loop.
        if (mediaPlayer != null) {
            if (fromUser) {
                Log.d("JSLogs", "onProgressChanged");
                // Snaps to whole seconds, half up: 12,499 gives 12,000 and 12,500 gives 13,000.
                int val = (int) Math.round((double)progress/1000) * 1000;
                mediaPlayer.seekTo(val);
                seekBar.setProgress(val);
            }
        }
    }

    /**
     * Required by the listener interface; touch start needs no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Required by the listener interface; seeking already happens in onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Looks up the views of the just-inflated layout for the given type and casts contents to the
     * matching model; a type string that doesn't match the model's class throws
     * ClassCastException. Other types, such as "file", bind nothing.
     */
    protected void bindItemViews(FeedsViewHolder v, View view, String type, Highlight contents) {

        // views for hyperlink annotations
        if (type.equals("hyperlink")) {
            v.hyperlinkChapter = (TextView) view.findViewById(R.id.hyperlink_chapter_title);
            v.hyperlinkLabel = (TextView) view.findViewById(R.id.hyperlink_label);
            v.hyperlinkBook = (TextView) view.findViewById(R.id.hyperlink_book_title);
            v.itemImage = (ImageView) view.findViewById(R.id.item_image);
            BookLink model = (BookLink)contents;
            populateHyperlink(v, model);
        }

        // views for weblink annotations
        else if (type.equals("weblink")) {
            v.weblinkLabel = (TextView) view.findViewById(R.id.weblink_label);
            v.weblinkUrl = (TextView) view.findViewById(R.id.weblink_url);
            WebLink model = (WebLink)contents;
            populateWeblink(v, model);
        }

        // views for note annotations
        else if (type.equals("note")) {
            Note model = (Note)contents;
            v.noteContent = (ExpandableTextView) view.findViewById(R.id.txt_content);
            populateNote(v, model);
        }

        // views for highlight annotations
        else if (type.equals("highlight")) {
            Highlight2 model = (Highlight2)contents;
            v.highlightText = (TextView) view.findViewById(R.id.txt_content);
            populateHighlight(v, model);
        }

        // views for voice annotations
        else if (type.equals("voice")) {
            AudioDownload model = (AudioDownload)contents;

            v.voiceSeekBar = (SeekBar) view.findViewById(R.id.seekbar_voice_annotation);
            v.sliderInfo = (TextView) view.findViewById(R.id.sliderInfo);
            v.voiceAnnotationText = (TextView) view.findViewById(R.id.voiceAnnotationText);
            v.downloadIcon = (ImageView) view.findViewById(R.id.img_voice_download);
            v.playIcon = (ImageView) view.findViewById(R.id.voice_note_play_icon);
            v.progressLayout  = (RelativeLayout) view.findViewById(R.id.progressBarLayout);
            v.downloadProgress = (ProgressButton) view.findViewById(R.id.progressBarListView);
            // Tags the progress layout with the item id.
            v.progressLayout.setTag(model.getId());

            Log.d("JSLogs", "populate Voice Annotation");
            populateVoice(v, model);
        }
    }

    protected void populateWeblink(FeedsViewHolder v, WebLink model) {
        v.weblinkLabel.setText(model.getLabel());
        v.weblinkUrl.setText(model.getUrl());
    }

    /**
     * Each listed type clears the container and chooses its layout. Any other type keeps the old
     * children and gets the note layout added to them; "file" clears the container and then gets
     * the note layout.
     */
    protected void populateItem(FeedsViewHolder v, String type, Highlight contents) {

        int layoutId = R.layout.feeds_note_container;
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (type.equals("note"))     {
            v.itemContainer.removeAllViews();
            layoutId = R.layout.feeds_note_container;
        } else if (type.equals("weblink")) {
            v.itemContainer.removeAllViews();
            layoutId = R.layout.feeds_weblink_container;
        } else if (type.equals("hyperlink")) {
            v.itemContainer.removeAllViews();
            layoutId = R.layout.feeds_hyperlink_container;
        } else if (type.equals("voice")) {
            v.itemContainer.removeAllViews();
            layoutId = R.layout.feeds_voicenote_container;
        } else if(type.equals("highlight")) {
            v.itemContainer.removeAllViews();
            layoutId = R.layout.feeds_highlight_container;
        }else if(type.equals("file")) {
            v.itemContainer.removeAllViews();
        }

        // Attaching to the container returns the container itself, so bindItemViews searches all
        // of its children.
        View view = inflater.inflate(layoutId, v.itemContainer, true);
        bindItemViews(v, view, type, contents);     }
}
