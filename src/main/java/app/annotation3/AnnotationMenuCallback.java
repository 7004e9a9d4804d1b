/*
 * Runs an action mode whose toolbar is an inflated custom view of annotation buttons, and turns
 * each button click or menu item into a type string passed to notifyAnnotation. onCreateActionMode
 * inflates the layout, reads from the reader activity whether re-tagging is supported, then sets
 * visibility before binding listeners. The actionTaken flag is shared by both click paths and
 * onDestroyActionMode; it records whether a choice was made, so closing the mode without one
 * reports "done" instead. The context is cast to ReaderActivity throughout and must be one.
 */
package app.annotation3;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tordenex.reader.ReaderActivity;

import java.util.Observable;

import org.cambridge.he.spiral.R;

public class AnnotationMenuCallback extends Observable implements ActionMode.Callback, AnnotationActionMode {

    private ActionMode actionMode;
    private Context context;
    private Boolean actionTaken = false;
    public boolean updated = false;
    private boolean hasReTag = false;

    public AnnotationMenuCallback(Context context) {
        this.context = context;
    }

    /**
     * Maps the clicked view's id to an annotation type; any id not listed, such as the note
     * button, keeps the default "note". The flag is set before notifying so that the later destroy
     * callback does not also report "done".
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String s = "note";
            actionTaken = true;
            switch (v.getId()) {
                case R.id.file_annotation:
                    s = "file";
                    break;
                case R.id.highlight_annotation:
                    s = "highlight";
                    break;
                case R.id.hyperlink_annotation:
                    s = "hyperlink";
                    break;
                case R.id.weblink_annotation:
                    s = "weblink";
                    break;
                case R.id.voice_annotation:
                    s = "voice";
                    break;
                case R.id.re_tag_annotation:
                    s = "reTag";
                    break;
            }
            notifyAnnotation(s);
            ((ReaderActivity) context).setFullScreen(false);
        }

    };

    /**
     * Voice and re-tag buttons get listeners only when their feature is on, which matches
     * configureVisibility; the file button is never bound here, and configureVisibility always
     * hides it.
     */
    private void bindClickListeners(View view) {
        view.findViewById(R.id.note_annotation).setOnClickListener(clickListener);
        view.findViewById(R.id.highlight_annotation).setOnClickListener(clickListener);
        view.findViewById(R.id.weblink_annotation).setOnClickListener(clickListener);
        view.findViewById(R.id.hyperlink_annotation).setOnClickListener(clickListener);
        if (context.getResources().getBoolean(R.bool.voiceNoteAnnotation)) {
            view.findViewById(R.id.voice_annotation).setOnClickListener(clickListener);
        }
        context.getResources().getBoolean(R.bool.fileAnnotation);
        // hasReTag must already be read from the activity, as onCreateActionMode does, or the
        // re-tag button stays unbound.
        if (hasReTag) {
            view.findViewById(R.id.re_tag_annotation).setOnClickListener(clickListener);
        }
    }


    /**
     * The file button is hidden every time and hyperlink is forced visible. Voice is hidden only
     * when its resource flag is false, and re-tag is shown or hidden to match hasReTag.
     */
    private void configureVisibility(View view) {
        context.getResources().getBoolean(R.bool.fileAnnotation);
        view.findViewById(R.id.file_annotation).setVisibility(View.GONE);
        if (!context.getResources().getBoolean(R.bool.voiceNoteAnnotation)) {
            view.findViewById(R.id.voice_annotation).setVisibility(View.GONE);
        }
        view.findViewById(R.id.hyperlink_annotation).setVisibility(View.VISIBLE);
        if (hasReTag) {
            view.findViewById(R.id.re_tag_annotation).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.re_tag_annotation).setVisibility(View.GONE);
        }
    }

    @Override
    public void setSelectionMode(boolean updated) {
        this.updated = updated;
    }

    @Override
    public void finish() {
        if (null != actionMode) {
            ((ReaderActivity) context).setFullScreen(false);
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Same id-to-type mapping as the click listener, but any unknown item id falls through the
        // default branch to "note". Returning true tells the framework the item was handled.
        actionTaken = true;
        String s;
        switch (item.getItemId()) {
            case R.id.file_annotation:
                s = "file";
                break;
            case R.id.highlight_annotation:
                s = "highlight";
                break;
            case R.id.hyperlink_annotation:
                s = "hyperlink";
                break;
            case R.id.re_tag_annotation:
                s = "reTag";
                break;
            case R.id.voice_annotation:
                s = "voice";
                break;
            case R.id.weblink_annotation:
                s = "weblink";
                break;
            default:
                s = "note";
                break;
        }
        notifyAnnotation(s);
        ((ReaderActivity) context).setFullScreen(false);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        View v = LayoutInflater.from(context).inflate(R.layout.action_mode, null);
        this.actionMode = actionMode;
        actionMode.setCustomView(v);
        // Order matters: hasReTag is set before configureVisibility and bindClickListeners,
        // because both branch on it.
        hasReTag = ((ReaderActivity) context).hasAnnotationSupport();
        View getCustomView = this.actionMode.getCustomView();
        configureVisibility(getCustomView);
        bindClickListeners(getCustomView);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Closing with no action chosen reports "done".
        if (!actionTaken) {
            notifyAnnotation("done");
            ((ReaderActivity) context).setFullScreen(false);
        }
        // Reset so that the next mode starts with no action recorded.
        actionTaken = false;
        if (updated) {
            updated = false;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    public void notifyAnnotation(String type) {
        // Not meant to be called on this class itself.
        throw null;
    }
}
