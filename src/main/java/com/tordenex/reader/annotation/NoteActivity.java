/*
 * Shows, creates and edits one text note annotation with an optional flashcard flag, building on
 * AnnotationActivity's mode handling. onCreate inflates the layout, runs the base setup, moves to
 * the editor page in create and edit modes, then binds views and fills them from the annotation
 * JSON. savedNote holds the last saved text: each keystroke compares the trimmed text with it to
 * enable or disable save, and onSaveStarted uses the same test to choose between confirming a
 * discard and discarding directly. Saving updates the annotation in place in edit mode, or else
 * hands JSON back through a result intent.
 */
package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taldatra.customviews.CustomLayoutKeyboardListener;
import com.taldatra.customviews.CustomLayoutKeyboardListener.SoftKeyboardListener;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteActivity extends AnnotationActivity {
    private EditText noteText;
    private TextView labelView;
    /**
     * Last saved note text, used for change detection and for restoring the editor.
     */
    private String savedNote;
    private CheckBox flashCardCheckBox;
    private CustomLayoutKeyboardListener keyboardLayout;

    @Override
    public void onEditStarted() {
        noteText.setText(savedNote);
        noteText.setSelection(savedNote.length());

    }

    @Override
    protected void onModeChanged(String mode) {
        // Create and edit modes write the title to titleEditView; other modes write it to
        // titleView.
        TextView view = titleView;
        if (mode.equals("edit") || mode.equals("create")) {
            view = titleEditView;
        }


        String existingNoteTitle = getString(R.string.ANNOTATION_NOTE_EDIT);
        String newNoteTitle = getString(R.string.COMMON_NOTE);

        String txtToSet = existingNoteTitle;

        // Only edit mode gets the edit title, and read-only always shows the plain note title.
        if (mode.equals("edit")) {
            txtToSet = existingNoteTitle;
        } else {
            txtToSet = newNoteTitle;
        }

        if (readOnly) {
            txtToSet = getString(R.string.COMMON_NOTE);
        }

        view.setText(txtToSet);
    }

    @Override
    public void showPreviewPage() {
        super.showPreviewPage();
    }

    /**
     * The base handler processes the JSON string before the note views are refilled from
     * annotation.
     */
    public void reloadNote(String jsonString) {
        super.onAnnotationLoaded(jsonString);
        loadNoteFromJson();
    }

    public void updateSaveButton() {

        String note = noteText.getText().toString().trim();

        // Empty text always disables save; otherwise save is enabled when the trimmed text differs
        // from savedNote or the changed flag is set, e.g. savedNote "abc" with "abc  " typed trims
        // to "abc" and stays disabled unless changed.
        if ((!note.equals("") && !note.equals(savedNote)) || (changed && !note.equals(""))) {
            enableView(saveButton);
        } else {
            disableView(saveButton);
        }
    }

    private void setupLayout() {
        setContentView(R.layout.annotation_note);

        keyboardLayout = (CustomLayoutKeyboardListener) findViewById(R.id.note_view);

        // The keyboard listener is attached only on tablets, so phones keep the layout's line
        // count.
        if (getResources().getBoolean(R.bool.isTablet)) {

            keyboardLayout.setOnSoftKeyboardListener(keyboardListener);

        }
    }

    /**
     * Shrinks the editor to 2 lines while the soft keyboard is shown and restores 8 when it hides.
     */
    SoftKeyboardListener keyboardListener = new SoftKeyboardListener(){

        @Override
        public void onKeyboardShown() {
            noteText.setLines(2);
        }

        @Override
        public void onKeyboardHidden() {
            noteText.setLines(8);
        }
    };

    @Override
    public void onSaveStarted() {
        super.onSaveStarted();
        // In create mode an empty note finishes without asking; any text asks before discarding.
        if (mode.equals("create")) {
            if (noteText.getText().toString().trim().equals("")) {
                cancelAndFinish();
            } else {
                confirmDiscard();
            }
        } else if (mode.equals("edit")) {
            String note = noteText.getText().toString().trim();
            // Unchanged text in edit mode discards at once and puts savedNote back in the editor.
            if ((!note.equals("") && !note.equals(savedNote)) || changed) {
                confirmDiscard();
            } else {
                discardChanges();
                if (noteText != null)
                    noteText.setText(savedNote);
            }
        }
    }

    private void bindViews4() {
        noteText = (EditText) findViewById(R.id.note_text);
        labelView = (TextView) findViewById(R.id.txtLabel);
        flashCardCheckBox = (CheckBox) findViewById(R.id.isFlashCardCB);
        // Loading the note before adding the watcher keeps setText from triggering
        // updateSaveButton.
        loadNoteFromJson();
        noteText.addTextChangedListener(textWatcher);

        // Keeps the parent from intercepting touches while the note is being scrolled
        noteText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.getId() == R.id.note_text) {
                    // Disallows interception on every touch and allows it again on ACTION_UP;
                    // returning false lets the EditText still handle the event.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                return false;
            }
        });
        setupUi();
    }

    TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Save button state is rechecked after every text change.
            updateSaveButton();

        }
    };

    private String buildResultJson() {
        JSONObject resultJson = new JSONObject();
        String noteText1 = noteText.getText().toString().trim();
        try {
            resultJson.put("noteText", noteText1);
            resultJson.put("groups", groups);
            resultJson.put("type", "note");
            resultJson.put("isFlashcard", flashCardCheckBox.isChecked());
            if (annotation != null) {
                // An id is copied only for an existing annotation that has one, so new notes go
                // out without an id.
                if (annotation.has("id")) {
                    resultJson.put("id", annotation.getString("id"));
                }
            }
        } catch (JSONException e) {
            // On a JSON error the object is returned with whatever fields were already put.
            e.printStackTrace();
        }
        return resultJson.toString();
    }

    private void loadNoteFromJson() {
        if (annotation != null) {
            try {
                // A missing "isFlashcard" keeps the checkbox's current state.
                flashCardCheckBox.setChecked(annotation.optBoolean("isFlashcard", flashCardCheckBox.isChecked()));
                // getString throws if "noteText" is missing, which leaves savedNote and the editor
                // unchanged.
                savedNote = annotation.getString("noteText");
                noteText.setText(savedNote);
                noteText.setSelection(savedNote.length());
                labelView.setText(savedNote);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveNoteToJson() {
        String noteTextVal = noteText.getText().toString().trim();
        try {
            annotation.put("noteText", noteTextVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        labelView.setText(noteTextVal);
        // Updating savedNote makes later save-button checks compare against the newly saved text.
        savedNote = noteTextVal;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the text anchored to the top-start corner after rotation or another configuration
        // change.
        noteText.setGravity(Gravity.TOP | Gravity.START);
        noteText.requestLayout();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, and the note views are bound only after
        // the base setup and any page flip.
        setupLayout();
        super.onCreate(savedInstanceState);
        if (this.mode.equals("create") || this.mode.equals("edit")) {
            this.viewFlipper.showNext();
        }
        bindViews4();

    }

    @Override
    public void setupCreateMode() {
        super.setupCreateMode();
    }

    @Override
    public void setupEditMode() {
        super.setupEditMode();
        // The flashcard checkbox is hidden while editing an existing note.
        flashCardCheckBox.setVisibility(View.GONE);
    }

    @Override
    public void setupPreviewMode() {
        super.setupPreviewMode();
    }

    @Override
    public void setupReadOnlyMode() {
        super.setupReadOnlyMode();
        noteText.setEnabled(false);
    }

    @Override
    public void onSave() {
        String resultJson = buildResultJson();
        if (mode.equals("edit")) {
            try {
                // The result JSON is reparsed for updateAnnotation; the local copy, label and
                // savedNote are then updated before returning to preview.
                updateAnnotation("note", new JSONObject(resultJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveNoteToJson();
            hideKeyboard();
            setupPreviewMode();
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("actionType", "save");
            resultIntent.putExtra("data", resultJson);
            // createPreview chooses between saveFromIntent and finishing with the result intent.
            if (createPreview) {
                saveFromIntent(resultIntent);
            } else {
                finishWithResult(resultIntent);
            }
        }
    }

    @Override
    public void handleBack() {
        super.handleBack();
    }

    @Override
    public void onAnnotationLoaded(final String jsonString) {
        // View updates are posted to the UI thread whichever thread delivers the loaded
        // annotation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadNote(jsonString);
            }
        });

    }

}
