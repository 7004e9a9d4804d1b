/*
 * Runs the screen for creating, editing, previewing and viewing a hyperlink annotation that points
 * from the current book to a chapter or topic of a chosen book. A books spinner and a chapter
 * spinner fill the shared fields selectedBook and selectedChapter. Picking a book rebuilds the
 * chapter list through refreshChapterList and populateChapters, and each pick re-checks the save
 * button through isModified. The stored link ids (linkedBookId, linkedSpineId, linkedTopicId) are
 * read from the annotation JSON in initData, onEditStarted or onDataLoaded and compared with the
 * current picks to detect changes. buildResultJson merges the picks with the stored annotation
 * into the JSON that goes back in a result intent or to updateAnnotation.
 */
package com.tordenex.reader.annotation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.book.data.BookOutline;
import app.book.reader.AppUtils;
import app.bookshelf.TopicListAdapter;
import app.storage.Settings2;
import app.util2.StorageLocations;
import jsbridge.ReaderJsBridge;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.components.CustomisedSpinner;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as annotation, mode, extras, presenter, viewFlipper, saveButton, changed and groups
 * are not declared here and come from the superclass chain, as do the mode-setup callbacks
 * overridden below.
 */
@Instrumented
public class HyperLinkActivity extends AnnotationActivity {

    /**
     * One cover drawable shared by the preview and edit image views. showBookPreview and
     * bindBookViews rebuild it, and onSave reuses it in edit mode.
     */
    private BitmapDrawable bookDrawable;
    private ImageView editBookImageView;
    private ImageView bookImageView;
    private EditText labelEditText;
    private TextView labelView;
    private TextView chapterTitleView;
    private TextView bookNameView;
    private TextView booksLabelView;
    private TextView chapterNameView;// txtChapterName
    private ImageView linkBookImage;
    private FrameLayout bookLayout;
    private CustomisedSpinner booksSpinner;
    private CustomisedSpinner chapterSpinner;
    private RelativeLayout hyperlinkView; // hyperlink_view

    /**
     * Link ids as stored in the annotation. They start empty so the equals checks in isModified
     * and populateChapters work before any data loads. The books listener clears all three when a
     * book other than linkedBookId is picked.
     */
    private String linkedBookId = "";
    private String linkedSpineId = "";
    /**
     * Copied unchanged from the annotation into every record that buildResultJson and
     * writeDataToJson produce.
     */
    private String chapterId = "";
    private JSONObject selectedBook; //book that is highlighted in spinner
    private JSONObject selectedChapter; //chapter that is highlighted in spinner
    private String linkedTopicId = "";
    /**
     * Books from the booksList extra, with an empty JSONObject at index 0. Spinner position 0
     * therefore means no book is chosen, and real books start at index 1.
     */
    private ArrayList<JSONObject> booksList;
    /**
     * onCreate sets this to false and restoreState sets it to true. populateBooksSpinner reads it
     * to decide whether to select without animation.
     */
    private boolean dataFromSaveInstanceState;
    /**
     * Set by either spinner's listener and cleared when editing starts or data loads.
     * onSaveStarted uses it to decide whether to ask before discarding.
     */
    private boolean selectionChanged = false;
    /**
     * Created by the first populateChapterSpinner call and reused afterwards through setItems.
     * finish sets it back to null.
     */
    private TopicListAdapter chapterAdapter;
    /** Chapter spinner index restored from saved state; consumed by populateChapters. */
    private int pendingChapterIndex = -1;

    /**
     * Writes the current inputs into annotation first, so that populateViewsFromData then shows
     * the new label and titles. In the reverse order the preview would show the old values.
     */
    private void syncDataAndViews() {
        writeDataToJson();
        populateViewsFromData();
    }

    /**
     * The edit-page title view is used for edit and create, and the preview title view otherwise.
     * In read-only mode the plain hyperlink title is shown whatever the mode.
     */
    @Override
    protected void onModeChanged(final String mode) {
        final TextView title =
            mode.equals("edit") || mode.equals("create") ? titleEditView : titleView;
        final String titleText;
        if (mode.equals("edit")) {
            titleText = getString(R.string.ANNOTATION_HYPERLINK_EDIT);
        } else {
            titleText = getString(R.string.COMMON_HYPERLINK);
        }
        title.setText(readOnly ? getString(R.string.COMMON_HYPERLINK) : titleText);
    }

    /**
     * Binds the edit-page widgets. initData calls this before anything reads labelEditText or the
     * spinners.
     */
    private void bindViews3() {
        labelEditText = (EditText) findViewById(R.id.edtLabel_edt);
        chapterSpinner = (CustomisedSpinner) findViewById(R.id.spinnerChapter_edt);
        booksSpinner = (CustomisedSpinner) findViewById(R.id.spinnerBooks_edt);
        booksSpinner.setClickable(true);
        bookImageView = (ImageView) findViewById(R.id.imgHyperlinkBook);
        editBookImageView = (ImageView) findViewById(R.id.imgHyperlinkBook_edt);
        // Every label change re-checks the save button through textWatcher.
        labelEditText.addTextChangedListener(textWatcher);
        labelEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard();
                    }
                }
            });
        hyperlinkView = (RelativeLayout) findViewById(R.id.hyperlink_view);
    }

    /**
     * requestWindowFeature must come before setContentView. onCreate calls this before
     * super.onCreate, so the content view is in place when the superclass runs.
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.annotation_hyperlink);
    }

    /**
     * Reapplies the tab, mode, label and both spinner positions written by onSaveInstanceState.
     * The chapter index is also kept in pendingChapterIndex, because a later populateChapters
     * rebuilds the list and would otherwise select the linked entry instead of the user's pick.
     */
    private void restoreState(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 for a missing key, so absent positions fall back to the first
        // tab and the placeholder rows.
        final Integer saveCurrentTab = savedInstanceState.getInt("TAB_NUMBER");
        final String labelText = savedInstanceState.getString("labelText");
        final Integer bookSelection = savedInstanceState.getInt("bookSelection");
        final Integer chapterSelection = savedInstanceState.getInt("chapterSelection");

        viewFlipper.setDisplayedChild(saveCurrentTab);
        mode = savedInstanceState.getString("mode");
        dataFromSaveInstanceState = true;
        pendingChapterIndex = chapterSelection;
        labelEditText.setText(labelText);
        // Passing false turns off the selection animation.
        booksSpinner.setSelection(bookSelection, false);
        chapterSpinner.setSelection(chapterSelection);
        // The adapter exists only if the chapter list was already built. Otherwise
        // pendingChapterIndex alone carries the restored position.
        if (chapterAdapter != null) {
            chapterAdapter.setSelectedPosition(chapterSelection);
            chapterAdapter.setHighlightedPosition(chapterSelection);
            chapterAdapter.notifyDataSetChanged();
        }

        onModeChanged(mode);
    }
    /**
     * Copies the label and the current spinner picks into annotation. linkedSpineId is stored here
     * as the raw chapter spineId, without the unwrapping that buildResultJson does. Any exception,
     * including one from a null pick, is caught and printed, and the puts made before it stay
     * applied.
     */
    private void writeDataToJson() {
        try {
            final String label = labelEditText.getText().toString();

            annotation.put("label", label);
            annotation.put("linkedBookId", selectedBook.get("bookId"));
            annotation.put("linkedBookTitle", (String) selectedBook.get("title"));//title
            annotation.put("linkedChapterTitle", (String) selectedChapter.get("title"));
            annotation.put("linkedSpineId", selectedChapter.get("spineId"));
            annotation.put("linkedTopicId", selectedChapter.get("topicId"));
            annotation.put("groups", groups);
            annotation.put("chapterId", chapterId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports a change in any of these cases: the inherited changed flag is set, the trimmed label
     * differs from the stored one, the picked book id differs from linkedBookId, or the picked
     * chapter does not match the link. A chapter matches by topicId, or, when no topic id is
     * stored, by spine id after both sides pass through extractSpineId. Example: with
     * linkedTopicId empty, a stored linkedSpineId of {"spineId":"s3"} and a picked spineId of s3
     * count as the same chapter.
     */
    private Boolean isModified() {
        try {
            final String originalLabel = annotation != null ? annotation.getString("label").trim() : "";
            final String label = labelEditText.getText().toString().trim();
            final String selectedBookId = selectedBook != null && selectedBook.has("bookId")
                ? selectedBook.getString("bookId") : "";
            final String selectedSpineId = selectedChapter != null && selectedChapter.has("spineId")
                ? (String) selectedChapter.get("spineId") : "";
            final String selectedTopicId = selectedChapter != null && selectedChapter.has("topicId")
                ? (String) selectedChapter.get("topicId") : "";
            final String linkedSpineIdParsed = extractSpineId(linkedSpineId);
            final String selectedSpineIdParsed = extractSpineId(selectedSpineId);

            if (changed || !originalLabel.equals(label)
                || !selectedBookId.equals(linkedBookId)
                || !(selectedTopicId.equals(linkedTopicId)
                || (linkedTopicId.equals("") && linkedSpineIdParsed.equals(selectedSpineIdParsed)))) {
                return true;
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        // A JSONException, such as one from a stored annotation without a label key, ends here as
        // not modified.
        return false;
    }
    private void checkTabletLayout() {
        final int width = getResources().getDisplayMetrics().widthPixels;

        getResources().getBoolean(R.bool.isTablet);
    }

   
    /**
     * Loads the cover image for the given book and returns a BitmapDrawable sized
     * from resources. Returns null on failure.
     */
    private BitmapDrawable createBookDrawable(final String bookId) {
        try {
            final String fileName = StorageLocations.getInstance().getCoverImagePath(bookId);
            final int width = getResources().getDimensionPixelSize(R.dimen.hyperlinkImageWidth);
            final int height = getResources().getDimensionPixelSize(R.dimen.hyperlinkImageHeight);
            final int resId = R.drawable.defaultbookthumbnail;
            // Position 0 is the empty placeholder book. When cross-book links are on and nothing
            // is chosen yet, the bundled default thumbnail is decoded instead of a cover file.
            final boolean isDefaultBook =
                booksSpinner.getSelectedItemPosition() <= 0
                    && getResources().getBoolean(R.bool.crossBookHyperlink); //this is default book as index is 0
            final Bitmap bitmap = isDefaultBook
                ? BitmapFactoryInstrumentation.decodeResource(getResources(), resId)
                : AppUtils.getInstance().loadScaledBitmap(
                    fileName, this, resId, width, height);
            return new BitmapDrawable(getResources(), bitmap);
        } catch (final Exception e) {
            // Any exception yields null, which clears both image views when showBookPreview sets
            // it.
            return null;
        }
    }

    /**
     * Scans linearly for the first book whose bookId equals the given id. It returns 0, the
     * placeholder slot, when nothing matches. Example: searching for B in [placeholder, A, B]
     * returns 2. A list entry that throws is logged and skipped.
     */
    private Integer findBookIndex(final ArrayList<JSONObject> booksList2,
        final String bookId) {
        Integer bookToSelect = 0;
        for (int i = 0; i < booksList2.size(); i++) {

            final JSONObject bookJSON = booksList2.get(i);
            try {
                if (bookJSON.has("bookId")
                    && bookJSON.get("bookId").equals(bookId)) {
                    bookToSelect = i;
                    break;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return bookToSelect;
    }

    /** Extracts spineId string from a linked-spine JSON string for comparison. */
    private String extractSpineId(final String linkedSpineIdJson) {
        try {
            // Input that does not parse as a JSON object with a spineId string is returned
            // unchanged by the catch below. A plain id and its wrapped form therefore compare
            // equal.
            return new JSONObject(linkedSpineIdJson).getString("spineId");
        } catch (final JSONException e) {
            return linkedSpineIdJson;
        }
    }

    /**
     * Installs the books adapter and listeners, then selects bookToSelect. Selection changes reach
     * the item listener, which loads that book's chapters. selectedBook is reset to an empty
     * object first, so refreshChapterList sees no bookId until a pick is handled.
     */
    private void populateBooksSpinner(final ArrayList<JSONObject> booksList,
        final Integer bookToSelect) {
        final TopicListAdapter adapter = new TopicListAdapter(this, booksList);
        booksSpinner.setAdapter(adapter);
        Log.i("Called :: ", "populateBooksForHyperLink & "
            + "dataFromSaveInstanceState"
            + dataFromSaveInstanceState);
        //To disable chapter spinner until book is selected from booksSpinner
        if (bookToSelect == 0 && getResources().getBoolean(R.bool.crossBookHyperlink)) {
            chapterSpinner.setEnabled(false);
        } else {
            chapterSpinner.setEnabled(true);
        }
        selectedBook = new JSONObject();
        // Only move events report as consumed, and long clicks are swallowed. Dragging or
        // long-pressing the spinner therefore does nothing, while a plain tap still reaches the
        // normal handling.
        booksSpinner.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(final View v, final MotionEvent event) {
                    return event.getActionMasked() == MotionEvent.ACTION_MOVE;
                }
            });
        booksSpinner.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View v) {
                    return true;
                }
            });
        booksSpinner
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(final AdapterView<?> parent,
                        final View view, final int position, final long id) {
                        adapter.getItem(position);
                        // selectedBook is taken from booksList by position. The adapter was built
                        // from the same list, so positions line up.
                        selectedBook = booksList.get(position);
                        selectionChanged = true;
                        try {
                            final String bookId = getSelectedBook(HyperLinkActivity.this).getString("bookId");
                            showBookPreview(bookId);
                            // Choosing a book other than the linked one clears the stored link
                            // ids, so the old chapter link is not carried over to a different
                            // book.
                            if(!bookId.equals(getLinkedBookId(HyperLinkActivity.this))){
                                setLinkedBookId(HyperLinkActivity.this, "");
                                setLinkedTopicId(HyperLinkActivity.this, "");
                                setLinkedSpineId(HyperLinkActivity.this, "");
                            }
                            // Only a real book enables the chapter spinner. Position 0 leaves it
                            // as populateBooksSpinner set it.
                            if(position>0) {
                                getChapterSpinner(HyperLinkActivity.this).setEnabled(true);
                            }
                            getBooksSpinner(HyperLinkActivity.this).setSelection(position);
                            adapter.setSelectedPosition(position);
                            adapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i("Called :: ", " booksList.setOnItemSelectedListener ");

                        // The chapter list is rebuilt for the new book before the save button and
                        // link image are re-evaluated, since both read the chapter spinner and
                        // book position.
                        refreshChapterList();
                        updateSaveButtonState();
                        updateBookImageVisibility();
                    }

                    public void onNothingSelected(final AdapterView<?> parent) {
                    }
                });
        booksSpinner.setCustomAdapter(adapter);
        booksSpinner.setSpinnerType(1);
        // Restored state selects without animation. A fresh start uses the animated overload.
        if(dataFromSaveInstanceState) {
            booksSpinner.setSelection(bookToSelect,false);
        } else {
            booksSpinner.setSelection(bookToSelect);
        }

    }

    /**
     * Builds the chapter and topic list of the given book and selects the linked entry.
     */
    private void populateChapters(final String bookid) {
        final ArrayList<BookOutline> book_structure = presenter.getAnnotationsForBook(bookid);
        final ArrayList<JSONObject> chapters_topics = new ArrayList<JSONObject>();

        // Row 0 is an empty placeholder, so chapter position 0 means no chapter.
        // handleSaveOrPreview and updateSaveButtonState both reject it.
        chapters_topics.add(new JSONObject());
        // While syncing is in progress, only outline entries marked for sample are listed. The
        // continue below skips the others before any JSON is built.
        final boolean mObserver = presenter.isSyncing();
        int indexOfSelectedChapterTopic = 0;

        for (int i = 0; i < book_structure.size(); i++) {

            try {
                final JSONObject chapter = new JSONObject();
                final BookOutline subchapter = book_structure.get(i);
                String spineIdString = "";
                try{
                    if (mObserver && !subchapter.getForSample()) {
                        continue;
                    }
                    // Only the first spine of a chapter is used. An exception here, for example
                    // from an empty spine array, is caught and leaves spineIdString empty, and the
                    // chapter is still listed.
                    if (subchapter.getSpines() != null && subchapter.getSpines()[0] != null) {
                        spineIdString = subchapter.getSpines()[0];
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                chapter.put("spineId", spineIdString);
                String chapterId = subchapter.getId();
                chapter.put("topicId", chapterId);
                chapter.put("title", subchapter.getTitle());
                chapter.put("isChapter", true);
                chapters_topics.add(chapter);
                
                String spineFromLinkedSpineId = extractSpineId(linkedSpineId);
                String spineFromChapterJson = extractSpineId(spineIdString);

                // A chapter is the linked entry when its id equals linkedTopicId, or, with no
                // topic id stored, when its spine matches. Later matches overwrite earlier ones,
                // so the last matching row wins.
                boolean matchTopicId = linkedTopicId.equals(chapterId);
                if (matchTopicId || (linkedTopicId.equals("") && spineFromLinkedSpineId.equals(spineFromChapterJson))) {
                    indexOfSelectedChapterTopic = chapters_topics.size() - 1;
                }

                // Topics are added directly after their chapter, flagged isChapter false and
                // carrying their level. Example: chapters C1 with topics T1 and T2, then C2, give
                // [placeholder, C1, T1, T2, C2], and a link to T2 selects index 3.
                final ArrayList<BookOutline.OutlineTopic> topics = subchapter
                    .getTopics();
                for (int u = 0; u < topics.size(); u++) {
                    final JSONObject topic = new JSONObject();
                    final BookOutline.OutlineTopic subtopic = topics
                        .get(u);
                    final String[] spines = subtopic.getSpines();
                    // A topic without spines keeps the spineIdString of its chapter or of the
                    // previous topic.
                    if (spines != null) {
                        spineIdString = spines[0];
                    }
                    topic.put("spineId", spineIdString);
                    // This local chapterId shadows the field of the same name, which stays
                    // untouched here.
                    chapterId = subtopic.getId();
                    topic.put("topicId", chapterId);
                    topic.put("title", subtopic.getTitle());
                    topic.put("isChapter", false);
                    topic.put("level", subtopic.getLevel());
                    chapters_topics.add(topic);
                    String spineFromJson = extractSpineId(spineIdString);
                    if (linkedTopicId.equals(chapterId)
                        || (linkedTopicId.equals("") && spineFromLinkedSpineId.equals(spineFromJson))) {
                        indexOfSelectedChapterTopic = chapters_topics.size() - 1;
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        // A restored spinner index wins once and is then reset to -1, so later rebuilds select by
        // link again.
        if (pendingChapterIndex != -1) {
            populateChapterSpinner(chapters_topics, pendingChapterIndex);
            pendingChapterIndex = -1;
        } else {
            populateChapterSpinner(chapters_topics, indexOfSelectedChapterTopic);
        }
    }

    /**
     * Copies the stored label and titles into the preview text views, each only when its key
     * exists, and refreshes linkedBookId. Nothing happens when annotation is null, and a
     * JSONException stops the remaining keys.
     */
    private void populateViewsFromData() {
        if (annotation != null) {
            try {
                if (annotation.has("label")) {
                    final String label = annotation.getString("label");
                    labelView.setText(label);
                }
                if (annotation.has("linkedBookTitle")) {
                    final String linkedBookTitle = annotation
                        .getString("linkedBookTitle");
                    bookNameView.setText(linkedBookTitle);
                }
                if (annotation.has("linkedChapterTitle")) {
                    final String linkedChapterTitle = annotation
                        .getString("linkedChapterTitle");
                    chapterTitleView.setText(linkedChapterTitle);
                }
                if (annotation.has("linkedBookId")) {
                    linkedBookId = (String) annotation.get("linkedBookId");
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sets up the screen from the annotation and the booksList extra: it binds views, reads the
     * link ids and label, builds the book list, selects the linked book and shows its cover.
     * onCreate calls it after super.onCreate and after restoring mode, and it reads mode, extras
     * and annotation.
     */
    private void initData() {
        bindViews3();
        selectionChanged = false;
        linkedTopicId = "";
        String label = ""; 
        if (annotation != null) {
            try {
                // linkedBookId, linkedSpineId and label are read with getString. A missing key
                // throws, skips the reads after it and leaves label empty.
                linkedBookId = annotation.getString("linkedBookId");
                linkedSpineId = annotation.getString("linkedSpineId");
                if (annotation.has("chapterId"))
                    chapterId = annotation.getString("chapterId");
                if (annotation.has("linkedTopicId")) {
                    linkedTopicId = annotation.getString("linkedTopicId");
                }
                label = annotation.getString("label");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
           
            labelEditText.setText(label);
            labelEditText.setSelection(label.length());
        }
        setupUi();
        populateViewsFromData();
        booksList = loadBooksList();
        Integer bookToSelect = 0;
        // In create mode the placeholder stays selected, so no book is preselected.
        if (!mode.equals("create")) {
            bookToSelect = findBookIndex(booksList, linkedBookId);
        }
        if (getResources().getBoolean(R.bool.crossBookHyperlink)) {
            populateBooksSpinner(booksList, bookToSelect);
        }

        // selectedBook has a bookId only after a pick has been handled. Otherwise the cover of the
        // stored linkedBookId is shown.
        try {
            if (selectedBook!= null && selectedBook.has("bookId"))
                showBookPreview(selectedBook.getString("bookId"));
            else showBookPreview(linkedBookId);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        // Without cross-book links the books row is hidden. The first real book at index 1, just
        // past the placeholder, is used directly and its chapters are loaded.
        if (!getResources().getBoolean(R.bool.crossBookHyperlink)) {
            booksLabelView.setVisibility(View.GONE);
            booksSpinner.setVisibility(View.GONE);
            selectedBook = booksList.get(1);
            refreshChapterList();
            try {
                showBookPreview(selectedBook.getString("bookId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * Parses the booksList extra as a JSON array and puts the empty placeholder in front. It
     * returns null when the extra is missing or does not parse as a JSON array.
     */
    private ArrayList<JSONObject> loadBooksList() {
        final String abooksList_ = extras.getString("booksList");
        JSONArray books = new JSONArray();
        ArrayList<JSONObject> booksList2 = null;
        if (abooksList_ != null) {
            try {
                books = new JSONArray((abooksList_));
                booksList2 = new ArrayList<JSONObject>();
                booksList2.add(new JSONObject());
                for (int i = 0; i < books.length(); i++) {
                    final JSONObject book_ = (JSONObject) books.get(i);
                    booksList2.add(book_);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return booksList2;
    }

    /**
     * Builds the serialized hyperlink record that is returned to the caller. Each part comes from
     * the current pick when its JSON object is non-empty, and from the stored annotation
     * otherwise, so an untouched spinner keeps the saved link. It throws JSONException when a
     * needed stored key is missing.
     */
    private String buildResultJson() throws JSONException {
        final JSONObject rs = new JSONObject();
        String label = "";
        label = labelEditText.getText().toString();

        final String linkedBookId_;
        final String booksTitle;
        String linkedSpineId_;
        String linkedChapterTitle;
        String linkedTopicId_ = "";
        
        if (selectedBook != null && selectedBook.length()>0){
            linkedBookId_ = (String) selectedBook.get("bookId");
            booksTitle = selectedBook.getString("title");
        }else{
            linkedBookId_ = annotation.getString("linkedBookId");
            booksTitle = annotation.getString("linkedBookTitle");
        }
        if (selectedChapter != null && selectedChapter.length()>0){
            linkedChapterTitle = selectedChapter.getString("title");
            linkedSpineId_ = selectedChapter.getString("spineId");
            linkedTopicId_ = selectedChapter.getString("topicId");
        }else{
            linkedChapterTitle = annotation.getString("linkedChapterTitle");
            linkedSpineId_ = annotation.getString("linkedSpineId");
            if(annotation.has("linkedTopicId"))
                linkedTopicId_ = annotation.getString("linkedTopicId");
        }
        // A spine id in wrapped JSON form is unwrapped to its plain value. A plain id fails to
        // parse and is kept as it is. Example: {"spineId":"s3"} becomes s3.
        if (linkedSpineId_ != null && linkedSpineId_.length()>0){
            try {
                JSONObject chapterObject = new JSONObject(linkedSpineId_);
                linkedSpineId_ = chapterObject.getString("spineId");
            } catch (JSONException e) {
            }
        }
        
        rs.put("label", label);
        rs.put("linkedBookId", linkedBookId_);
        rs.put("linkedBookTitle", booksTitle);
        rs.put("linkedChapterTitle", linkedChapterTitle);
        rs.put("linkedSpineId", linkedSpineId_);
        rs.put("linkedTopicId", linkedTopicId_);
        rs.put("groups", groups);
        rs.put("chapterId", chapterId);
        rs.put("type", "hyperlink");
        // The id is copied only when an annotation exists, so a new link goes out without one.
        if (annotation != null) {
            rs.put("id", annotation.getString("id"));
        }
        return JSONObjectInstrumentation.toString(rs);
    }

    /**
     * Returns an intent holding actionType and the built JSON. If building fails, data is left out
     * and the screen still finishes. When the isToSendSourceInXAPI flag is on, the session id is
     * set and JS observers are notified first. Pending uploads are flushed after the result is
     * set.
     */
    private void finishWithActionType(final String actionType) {
        if (getResources().getBoolean(R.bool.isToSendSourceInXAPI)) {
            Settings2.sessionId = "annotation";
            ReaderJsBridge readerJsBridge = ReaderJsBridge.getInstance();
            if (readerJsBridge != null) {
                readerJsBridge.notifyJSObservers("pageChangeSource", Settings2.sessionId);
            }
        }
        final Intent intent = new Intent();
       intent.putExtra("actionType", actionType);
        try {
            intent.putExtra("data", buildResultJson());
        } catch (final JSONException e) {
            e.printStackTrace();
        }
         
        finishWithResult(intent);
       presenter.flushPendingUploads();
    }
    /**
     * Preview and read-only modes, and edits with no change, simply finish with a preview result.
     * A modified entry must pass the input check, then a confirm dialog whose save button finishes
     * with savePreview.
     */
    private void handleSaveOrPreview() {
        final Boolean modified = isModified();
        if (mode.equals("preview") || mode.equals("readOnly")) {
            finishWithActionType("preview");
        } else if (!modified) {
            finishWithActionType("preview");
        } else {
            // Label and chapter are required before saving
            if (TextUtils.isEmpty(labelEditText.getText().toString().trim()) || chapterSpinner.getSelectedItemPosition() < 1) {
                showMessage(getResources().getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
            } else {
                showConfirmDialog("Alert",
                        getString(R.string.ANNOTATION_HYPERLINK_SAVE_MESSAGE));
            }
        }
    }
    /**
     * The first call creates the adapter and listeners. Later calls only swap the items and set
     * selectedChapter directly from the chosen row, because a spinner does not report a selection
     * that stays at the same position. selectedChapter is reset first, so until a row is handled
     * buildResultJson falls back to the stored chapter.
     */
    private void populateChapterSpinner(final ArrayList<JSONObject> chapterTopicsList, final Integer selectedChapterTopic) {
        selectedChapter = new JSONObject();
        if(chapterAdapter==null) {
            chapterAdapter = new TopicListAdapter(this,chapterTopicsList);
            chapterSpinner.setAdapter(chapterAdapter);
            chapterSpinner.setSelection(selectedChapterTopic);
            chapterSpinner.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(final View v, final MotionEvent event) {
                    return event.getActionMasked() == MotionEvent.ACTION_MOVE;
                }
            });
            chapterSpinner.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View v) {
                    return true;
                }
            });
            chapterSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(final AdapterView<?> parent,
                        final View view, final int position, final long id) {
                        // The picked row may be the empty placeholder at position 0, in which case
                        // selectedChapter has no keys.
                        selectedChapter = (JSONObject) chapterAdapter.getItem(position);
                        selectionChanged = true;
                        chapterSpinner
                            .setSelection(position);
                        chapterAdapter.setHighlightedPosition(position);
                        chapterAdapter.notifyDataSetChanged();

                        updateSaveButtonState();
                    }

                    public void onNothingSelected(final AdapterView<?> parent) {
                        Log.d("JSLog",
                            "onNothingSelected---- "
                                + parent);
                    }
                });
        }else{
            chapterAdapter.setItems(chapterTopicsList);
            chapterAdapter.notifyDataSetChanged();
            chapterSpinner.setSelection(selectedChapterTopic,true);
            selectedChapter = (JSONObject)chapterAdapter.getItem(selectedChapterTopic);
        }

        chapterSpinner.setCustomAdapter(chapterAdapter);
        chapterSpinner.setSpinnerType(2);
    }
    /**
     * Makes the book frame visible and puts one cover drawable into both image views. bookLayout
     * must already be bound by bindBookViews, setupCreateMode or setupEditMode.
     */
    private void showBookPreview(final String bookId)
    {
        bookLayout.setVisibility(View.VISIBLE);
        bookDrawable = createBookDrawable(bookId);
        editBookImageView.setImageDrawable(bookDrawable);
        bookImageView.setImageDrawable(bookDrawable);
        checkTabletLayout();
    }
    /**
     * Loads the cover of the stored linkedBookId into both image views. It binds the preview-page
     * link image, chapter name and book frame, and routes clicks on them to onClick.
     */
    private void bindBookViews() {
        bookDrawable = createBookDrawable(linkedBookId);
        bookImageView.setImageDrawable(bookDrawable);
        editBookImageView.setImageDrawable(bookDrawable);
        linkBookImage = (ImageView) findViewById(R.id.imgLinkHyperlinkBook);
        linkBookImage.setOnClickListener(this);
        chapterNameView = (TextView) findViewById(R.id.txtChapterName);
        chapterNameView.setOnClickListener(this);
        bookLayout = (FrameLayout) findViewById(R.id.bookLayout);
        checkTabletLayout();
    }

    /**
     * The positive button saves through finishWithActionType. The negative button only closes the
     * dialog and leaves the screen open.
     */
    private void showConfirmDialog(final String title, final String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.COMMON_BTN_SAVE, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog,
                    final int which) {
                    dialog.dismiss();
                    finishWithActionType("savePreview");
                }
            }).setNegativeButton(R.string.COMMON_CANCEL, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog,
                    final int which) {
                    dialog.dismiss();
                }
            }).create().show();
    }

    private void showMessage(final String message) {
        AppUtils.showSnackbar(this, message, 1);
    }

    /**
     * With a picked book, that book's outline is loaded. With none, the chapter spinner gets a
     * single blank row, so position 0 is the only choice. selectedBook must not be null here.
     */
    protected void refreshChapterList() {
        try {
            if(selectedBook.has("bookId")) {
                populateChapters((String) selectedBook.get("bookId"));
            } else {
                final ArrayList<JSONObject> chaptersList =  new ArrayList<JSONObject>();
                final JSONObject defaultValueObj = new JSONObject();
                defaultValueObj.put("title", "");
                chaptersList.add(defaultValueObj);
                populateChapterSpinner(chaptersList,0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets change tracking and reloads the label and link ids from annotation. It then reselects
     * the linked book, rebuilds its chapters and shows its cover. A missing linkedTopicId key is
     * caught and leaves the earlier value in place.
     */
    @Override
    public void onEditStarted() {
        // Update UI with annotation data
        selectionChanged = false;
        changed = false;
        String label = "";
        try {
            label = annotation.getString("label");
            linkedBookId = annotation.getString("linkedBookId");
            linkedTopicId = annotation.getString("linkedTopicId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //for edit hyperlink
        labelEditText.setText(label);
        Integer bookToSelect = findBookIndex(booksList, linkedBookId);
        booksSpinner.setSelection(bookToSelect);
        populateChapters(linkedBookId);
        showBookPreview(linkedBookId);
    }

    @Override
    public void onAnnotationLoaded(final String data) {
        runOnUiThread(new Runnable() {
            public void run() {
                onDataLoaded(data);
            }
        });
    }
    @Override
    public void finish() {
        super.finish();
        chapterAdapter =null;
    }
    @Override
    public void onSaveStarted(){
        super.onSaveStarted();
        final String label = labelEditText.getText().toString().trim();

        if(mode.equals("create")) {
            if (!label.equals("") && selectionChanged) {
                confirmDiscard();
            } else {
                cancelAndFinish();
            }
        } else if (mode.equals("edit")) {
            hideKeyboard();
            String existingLabel = annotation != null ? annotation.optString("label").trim() : "";
            if ((!label.equals("") && isModified() && selectionChanged) || (!label.equals(existingLabel))) {
                confirmDiscard();
            } else {
                discardChanges();
            }
        }
    }
    /**
     * The superclass takes the data first, then the views are filled, the cover views bound and
     * chapterId read. The change flags are cleared last.
     */
    public void onDataLoaded(final String data) {
        super.onAnnotationLoaded(data);
        populateViewsFromData();
        bindBookViews();
        try {
            chapterId = annotation.getString("chapterId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selectionChanged = false;
        changed = false;
    }
    @Override
    public void handleBack(){
        super.handleBack();
    }
    /**
     * Enables save only for a non-blank label, a detected change and a chapter past the
     * placeholder. saveButton may still be null when the first label change arrives.
     */
    public void updateSaveButtonState() {
        final String label = labelEditText.getText().toString().trim();
        if (!label.equals("") && isModified() && chapterSpinner.getSelectedItemPosition() > 0) {
            if (saveButton != null)
                enableView(saveButton);
        } else {
            if (saveButton != null)
                disableView(saveButton);
        }
    }
    /**
     * INVISIBLE hides the link image but keeps its space while cross-book links are on and no book
     * is picked.
     */
    public void updateBookImageVisibility(){
        if (booksSpinner.getSelectedItemPosition()<=0 && getResources().getBoolean(R.bool.crossBookHyperlink)) {//no book is selected from booksSpinner
            if (linkBookImage != null)
                linkBookImage.setVisibility(View.INVISIBLE);
        } else {
            if (linkBookImage != null)
                linkBookImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the edit-page link image and book frame. The frame is hidden, then
     * showBookPreview makes it visible again with the stored book's cover.
     */
    @Override
    public void setupCreateMode() {
        super.setupCreateMode();
        linkBookImage = (ImageView) findViewById(R.id.imgLinkHyperlinkBook_edt);
        linkBookImage.setOnClickListener(this);
        bookLayout = (FrameLayout) findViewById(R.id.bookLayout_edt);
        bookLayout.setVisibility(View.GONE);
        showBookPreview(linkedBookId);
        updateBookImageVisibility();
    }
    @Override
    public void setupEditMode(){
        super.setupEditMode();
        selectionChanged = false;
        changed = false;
        linkBookImage = (ImageView) findViewById(R.id.imgLinkHyperlinkBook_edt);
        linkBookImage.setOnClickListener(this);
        bookLayout = (FrameLayout) findViewById(R.id.bookLayout_edt);
        bookLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The link image on either page and the chapter name all lead to handleSaveOrPreview. Other
     * ids only reach the superclass.
     */
    @Override
    public void onClick(final View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.imgLinkHyperlinkBook_edt:
            case R.id.imgLinkHyperlinkBook:
            case R.id.txtChapterName:
                handleSaveOrPreview();
                break;
            default:
                break;
        }
    }
    /**
     * setupWindow runs before super.onCreate. A saved mode replaces the current one before
     * initData reads it, and create and edit then flip to the edit page.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setupWindow();

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mode = savedInstanceState.getString("mode");
        }
        dataFromSaveInstanceState = false;
        initData();
        if (mode.equals("create") ||  mode.equals("edit")) {
            viewFlipper.showNext();
        }
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // State is applied before the superclass call.
        if(savedInstanceState!=null){
            restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        final Integer saveCurrentTab = viewFlipper.getDisplayedChild(); // Selected tab
        final String labelText = labelEditText.getText().toString();
        final Integer bookSelection = booksSpinner.getSelectedItemPosition();
        final Integer chapterSelection = chapterSpinner.getSelectedItemPosition();

        outState.putInt("TAB_NUMBER", saveCurrentTab);
        outState.putString("labelText", labelText);
        outState.putString("mode", mode);
        outState.putInt("bookSelection", bookSelection);
        outState.putInt("chapterSelection", chapterSelection);
        if(annotation!=null)
            outState.putString("data", (annotation instanceof JSONObject) ? JSONObjectInstrumentation.toString(annotation) : annotation.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupPreviewMode() {
        super.setupPreviewMode();
        bindBookViews();
        showBookPreview(linkedBookId);
    }

    @Override
    public void setupReadOnlyMode() {
        super.setupReadOnlyMode();
        labelEditText.setEnabled(false);
        booksSpinner.setEnabled(false);
        chapterSpinner.setEnabled(false);
        bindBookViews();
    }

    /**
     * Called when save/preview is triggered. In edit mode: updates UI and goes to preview.
     * Otherwise hands the current JSON data on through an intent.
     */
    @Override
    public void onSave() {
        try {
            // Building first means a missing stored key aborts the whole save through the outer
            // catch, before any state changes.
            String data = buildResultJson();
            if (this.mode.equals("edit")) {
                try {
                    if (bookDrawable != null) {
                        editBookImageView.setImageDrawable(bookDrawable);
                    }
                    // Edit mode stores the record through updateAnnotation, writes the picks back
                    // into annotation, refreshes the preview views and then switches to preview.
                    updateAnnotation("hyperlink", new JSONObject(data));
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                syncDataAndViews();
                hideKeyboard();
                setupPreviewMode();
            } else {
                final Intent intent = new Intent();
                intent.putExtra("actionType", "save");
                try {
                    // The JSON is built a second time for the intent. createPreview decides
                    // whether it is saved here or returned as the result.
                    intent.putExtra("data", buildResultJson());
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                if (createPreview) {
                    saveFromIntent(intent);
                } else {
                    finishWithResult(intent);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void bindEditViews() {
        super.bindEditViews();
        labelView = (TextView) findViewById(R.id.txtLabel);
        chapterTitleView = (TextView) findViewById(R.id.txtChapterName);
        bookNameView = (TextView) findViewById(R.id.txtBookName);
        booksLabelView = (TextView) findViewById(R.id.txtBooksSpinnerLabel_edt);
    }

    /**
     * These static helpers read or write the given instance's fields. The books spinner listener
     * goes through several of them.
     */
    static TopicListAdapter getChapterAdapter(HyperLinkActivity instance) {
        return instance.chapterAdapter;
    }

    static CustomisedSpinner getBooksSpinner(HyperLinkActivity instance) {
        return instance.booksSpinner;
    }

    static CustomisedSpinner getChapterSpinner(HyperLinkActivity instance) {
        return instance.chapterSpinner;
    }

    static String getLinkedBookId(HyperLinkActivity instance) {
        return instance.linkedBookId;
    }

    static JSONObject getSelectedBook(HyperLinkActivity instance) {
        return instance.selectedBook;
    }

    static void setSelectionChanged(HyperLinkActivity instance, boolean selectionChanged) {
        instance.selectionChanged = selectionChanged;
    }

    static void setLinkedBookId(HyperLinkActivity instance, String string) {
        instance.linkedBookId = string;
    }

    static void setLinkedTopicId(HyperLinkActivity instance, String string) {
        instance.linkedTopicId = string;
    }

    static void setLinkedSpineId(HyperLinkActivity instance, String string) {
        instance.linkedSpineId = string;
    }

    static void setSelectedBook(HyperLinkActivity instance, JSONObject jSONObject) {
        instance.selectedBook = jSONObject;
    }

    static void setSelectedChapter(HyperLinkActivity instance, JSONObject jSONObject) {
        instance.selectedChapter = jSONObject;
    }

    static void finishWithAction(HyperLinkActivity instance, String string) {
        instance.finishWithActionType(string);
    }

    static void showBookPreviewFor(HyperLinkActivity instance, String string) {
        instance.showBookPreview(string);
    }
    
    // Re-evaluates the save button whenever the label changes
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {
 
        }
    };

}
