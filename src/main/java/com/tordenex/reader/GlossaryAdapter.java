/*
 * Backs a glossary list in which each row shows a term, an optional HTML description, an optional
 * image and an optional audio button, all read from one JSONObject per position. getView inflates
 * or recycles a row, and bindView fills it and makes this adapter the audio button's click
 * listener. A click flips the button's playing flag and opens the audio named in the button's tag
 * through the activity. playStream then copies that audio to a private temp file, which playFile
 * hands to a MediaPlayer. The player, the temp file and the one button that shows the stop icon
 * are shared state, and resetPlayingImage restores the icon and releases the player and file
 * before any new playback.
 */
package com.tordenex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;

class GlossaryAdapter extends BaseAdapter implements View.OnClickListener {
    private final ArrayList<JSONObject> items;
    private final GlossaryActivity activity;
    private MediaPlayer mediaPlayer;
    /**
     * The button that shows the stop icon, or null. onClick sets it, and only bindView clears it,
     * when that button's row is rebound to different audio.
     */
    private ImageView playingImage;
    /**
     * The copy of the last streamed audio. stopPlayback deletes it, so the adapter keeps at most
     * one copy at a time.
     */
    private File tempFile;
    /**
     * Keyed by upper-cased term, and findTermIndex looks terms up here. The map is held by
     * reference, as passed to the constructor.
     */
    private HashMap<String, Integer> termIndex;

    public GlossaryAdapter(GlossaryActivity activity, ArrayList<JSONObject> items, LinkedHashMap termIndex) {
        this.items = items;
        this.activity = activity;
        this.termIndex = termIndex;
    }

    private Bitmap loadBitmap(String filePath) {
        return this.activity.loadBitmap(filePath);
    }

    /**
     * Fills a new or recycled row from the item at position. A row with a description shows it
     * under a small black title. A row without one hides the description and uses a large title in
     * the base color.
     */
    private void bindView(ViewHolder holder, int position) {
        JSONObject item = this.getItem(position);
        holder.title.setText(Html.fromHtml(item.optString("term")));

        String description = item.optString("description", "");
        if (description.length() > 0) {
            holder.descriptionView.setText(Html.fromHtml(description));
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.title.setTextColor(activity.getResources().getColor(R.color.black));
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.TextSizeSmall));
        } else {
            holder.title.setTextColor(activity.getResources().getColor(R.color.base_color));
            holder.descriptionView.setVisibility(View.GONE);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.TextSizeLarge));
        }

        String audio = item.optString("audiofiles", "");
        // A recycled row may still be the button that shows the stop icon. Its untagged tag holds
        // the audio of the item it last showed, so a mismatch means the row now belongs to another
        // term. For example, a row that played "a.mp3" and is reused for an item with "b.mp3" gets
        // its play icon and flag back, and playingImage is dropped.
        if (holder.audioButton == this.playingImage && !audio.equals(holder.audioButton.getTag())) {
            holder.audioButton.setTag(R.string.OVERVIEW_AUDIO, false);
            holder.audioButton.setImageResource(R.drawable.glossary_control_play_button_selection);
            this.playingImage = null;
        }
        if (audio.length() > 0) {
            holder.audioButton.setVisibility(View.VISIBLE);
            holder.audioButton.setOnClickListener(this);
            // The untagged tag carries the audio name that onClick passes to openStream. The keyed
            // OVERVIEW_AUDIO tag is separate and holds the playing flag.
            holder.audioButton.setTag(item.optString("audiofiles"));
        } else {
            holder.audioButton.setVisibility(View.GONE);
        }

        String image = item.optString("imagefiles", "");
        if (image.length() > 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageBitmap(this.loadBitmap(item.optString("imagefiles")));
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Skips whichever of the player and temp file is already null, so it can run at any time,
     * including before any playback.
     */
    private void stopPlayback() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.tempFile != null) {
            this.tempFile.delete();
            this.tempFile = null;
        }
    }

    /**
     * Runs when setDataSource, prepare or start fails. The player is released without stop(), and
     * then resetPlayingImage restores the icon and, through stopPlayback, deletes the temp file.
     */
    private void releaseFailedPlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.resetPlayingImage();
    }

    public JSONObject getItem(int position) {
        return this.items.get(position);
    }

    /**
     * The lookup uses the upper-cased term, so "Osmosis" and "osmosis" both query "OSMOSIS". It
     * returns null when the term has no entry.
     */
    public Integer findTermIndex(String term) {
        String uppercased = term.toUpperCase();
        return this.termIndex.get(uppercased);
    }

    /**
     * Earlier playback is stopped first, so only one player and one temp file exist at a time. Any
     * failure while creating or filling the file is logged, and the button goes back to its play
     * state.
     */
    public void playStream(InputStream stream) {
        this.stopPlayback();

        try {
            // MediaPlayer needs a file path, so the stream is copied to a temp file first
            File temp = File.createTempFile("convertedFile", ".dat", this.activity.getDir("filez", Context.MODE_PRIVATE));
            this.tempFile = temp;
            FileOutputStream fos = new FileOutputStream(temp);

            int readLength;
            // The buffer is at least 8192 bytes, and available() only sizes it while the loop
            // reads until -1. With 0 bytes available the buffer is 8192; with 20000 available it
            // is 20000.
            byte[] bbuf = new byte[Math.max(stream.available(), 8192)];
            while ((readLength = stream.read(bbuf)) != -1) {
                fos.write(bbuf, 0, readLength);
            }

            fos.close();
            this.playFile(temp);
        } catch (Exception e) {
            Log.e("", e.toString());
            e.printStackTrace();
            this.resetPlayingImage();
        }
    }

    /**
     * prepare() blocks until the file is ready, and then playback starts. The player stays in
     * mediaPlayer so stopPlayback can end it later. Each failure path releases it and resets the
     * button.
     */
    public void playFile(File audioFile) {
        try {
            String path = audioFile.getAbsolutePath();
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(path);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            Log.e("", e.toString());
            e.printStackTrace();
            this.releaseFailedPlayer();
        } catch (IllegalStateException e) {
            Log.e("", e.toString());
            e.printStackTrace();
            this.releaseFailedPlayer();
        } catch (IOException e) {
            Log.e("", e.toString());
            e.printStackTrace();
            this.releaseFailedPlayer();
        }
    }

    /**
     * Puts the current button back to its play icon and flag, then stops playback. playingImage
     * still points at that button afterwards.
     */
    public void resetPlayingImage() {
        if (this.playingImage != null) {
            this.playingImage.setTag(R.string.OVERVIEW_AUDIO, false);
            this.playingImage.setImageResource(R.drawable.glossary_control_play_button_selection);
        }
        this.stopPlayback();
    }

    public int getCount() {
        return this.items.size();
    }

    public long getItemId(int position) {
        return this.getItem(position).optLong("id");
    }

    /**
     * A new row is inflated once, and its child views are cached in a ViewHolder stored as the
     * row's tag. A recycled row reuses that holder instead of looking the views up again.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.glossary_list_adapter, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.glossary_title);
            holder.audioButton = (ImageView) view.findViewById(R.id.glossary_audio);
            holder.imageView = (ImageView) view.findViewById(R.id.glossary_image);
            holder.descriptionView = (TextView) view.findViewById(R.id.glossary_description);
            holder.mainLayout = (RelativeLayout) view.findViewById(R.id.glossary_main_layout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        this.bindView(holder, position);
        return view;
    }

    /**
     * Toggles playback, and both branches reset any current playback first. When not playing, this
     * button becomes playingImage and shows the stop icon before the audio is opened. A failure to
     * open or copy the audio therefore resets this same button back to play.
     */
    public void onClick(View v) {
        // The OVERVIEW_AUDIO tag marks whether this button is currently playing
        Boolean isPlaying = (Boolean) (v.getTag(R.string.OVERVIEW_AUDIO) != null ? v.getTag(R.string.OVERVIEW_AUDIO) : false);
        if (isPlaying) {
            this.resetPlayingImage();
        } else {
            this.resetPlayingImage();
            this.playingImage = (ImageView) v;
            v.setTag(R.string.OVERVIEW_AUDIO, true);
            ((ImageView) v).setImageResource(R.drawable.stop_playing);

            try {
                InputStream stream = this.activity.openStream((String) v.getTag());
                this.playStream(stream);
                try {
                    // playStream has already copied the whole stream into the temp file before
                    // returning, so closing it here does not affect playback.
                    stream.close();
                } catch (IOException ignored) {
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.resetPlayingImage();
            }
        }
    }

    /**
     * Cached child views of one row, so bindView never repeats findViewById on a recycled row.
     */
    static class ViewHolder {
        TextView title;
        TextView descriptionView;
        ImageView audioButton;
        ImageView imageView;
        RelativeLayout mainLayout;
    }
}
