/*
 * Shows one reusable PopupWindow over an anchor view in three forms: a highlight menu built from
 * JSON items, a bookmark menu, and a full-screen dialog for naming or renaming a bookmark. Each
 * show method inflates its layout, sets it as the content view, wires clicks back to this class or
 * to the adapter, and positions the window from a JSON offset. User choices go out through the
 * AnnotationActionListener, which must be set before any click or dismissal. Dismissal nulls the
 * window and notifies the listener, so the next show call builds a fresh window through initPopup.
 */
package app.annotation5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bookshelf.HighlightAdapter;
import app.storage.Settings2;

import com.google.android.material.snackbar.Snackbar;
import com.tordenex.reader.feeds.FeedsActivity;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationPopup implements View.OnClickListener {

    private Activity activity;
    private PopupWindow popupWindow;
    private AnnotationActionListener listener;
    private View anchorView;
    /**
     * Captured by showBookmarkMenu and sent with the delete action.
     */
    private String bookmarkId;
    /**
     * Baseline for the rename dialog; the save button stays disabled while the trimmed input
     * equals it.
     */
    private String originalText;
    private Resources resources;
    private LayoutInflater inflater;
    /**
     * Set by bindTitleAndText; bindClickListeners attaches the watcher to it, and a save click
     * reads it.
     */
    private EditText editText;

    public AnnotationPopup(Activity activity,View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
        resources = activity.getResources();
        initPopup();
    }

    /**
     * Default setup with a fixed menu width and content height; the show methods override these as
     * needed. The background is transparent, so the inflated layout draws its own frame.
     */
    private void initPopup() {
        popupWindow = new PopupWindow(activity);
        popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.annotation_merge_menu_width));
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // Clearing the field on dismissal drops the window; each show method creates it again when
        // null, and dismissPopup and showAtAdjustedOffset check for null.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
                onMenuDismissed();
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setFocusable(true);
    }

    /**
     * Re-checks the save button on each edit; only onTextChanged is used.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Save is enabled only for non-empty trimmed text that differs from originalText. For example,
     * with original "Notes", the input " Notes " trims to "Notes" and disables save, while "Notes
     * 2" enables it. The views are read from the current content view, so this only works while
     * the rename layout is shown.
     */
    private void updateSaveButtonState() {
        View view = popupWindow.getContentView();
        EditText editText = (EditText) view.findViewById(R.id.bookmark_txt);
        Button saveButton = (Button) view.findViewById(R.id.btn_save);
        String text = editText.getText().toString().trim();
        if (!originalText.equals(text) && text.length() > 0) {
            enableSaveButton(saveButton);
        } else {
            disableSaveButton(saveButton);
        }
    }


    /**
     * Splits a view tag into an action key and a color. For example, "highlight_yellow" gives key
     * "highlight" and color "yellow". A tag with no underscore, such as "note", gives "note" for
     * both, because nothing is removed.
     */
    private void invokeAction(String tag, View view) {
        String split[] = tag.split("_");
        String key = split[0];
        String color = tag.replace(key + "_", "");
        listener.performMenuAction(key, color, view);
    }

    private void onMenuDismissed() {
        listener.onPopupDismissed();
    }

    /**
     * Used for both the bookmark menu and the rename layout; any view missing from the inflated
     * layout is skipped. editText must already be assigned for the watcher to attach.
     */
    private void bindClickListeners(View view) {
        Button bookmarkSaveButton = (Button) view.findViewById(R.id.btn_save);
        if (bookmarkSaveButton != null) {
            bookmarkSaveButton.setOnClickListener(this);
        }
        Button bookmarkCancelButton = (Button) view.findViewById(R.id.btn_cancel);
        if (bookmarkCancelButton != null) {
            bookmarkCancelButton.setOnClickListener(this);
        }
        if (editText != null) {
            editText.addTextChangedListener(textWatcher);
        }
        RelativeLayout renameLayout = (RelativeLayout) view.findViewById(R.id.rename_bookmark_layout);
        if (renameLayout != null) {
            renameLayout.setOnClickListener(this);
        }
        RelativeLayout deleteLayout = (RelativeLayout) view.findViewById(R.id.delete_bookmark_layout);
        if (deleteLayout != null) {
            deleteLayout.setOnClickListener(this);
        }
    }

    /**
     * Scales the JSON coordinates; for example, x=120 at scale 1.5 gives 180. A parse failure
     * leaves any coordinate not yet read at 0.
     */
    private void showAtOffset(JSONObject offset, float scale) {
        int xOffset = 0;
        int yOffset = 0;
        try {
            xOffset = (int) (offset.getInt("x") * scale);
            yOffset = (int) (offset.getInt("y") * scale);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /**
     * With isAdjusted, the coordinates are used unscaled and shifted by fixed dimension offsets;
     * otherwise they are scaled. Nothing is shown once the window has been dismissed and nulled.
     */
    private void showAtAdjustedOffset(JSONObject offset, float scale, boolean isAdjusted) {
        int xOffset = 0;
        int yOffset = 0;
        try {
            xOffset = offset.getInt("x");
            yOffset = offset.getInt("y");
            if (isAdjusted) {
                xOffset = xOffset - resources.getDimensionPixelSize(R.dimen.offset_value_width);
                yOffset = yOffset - resources.getDimensionPixelSize(R.dimen.offset_value_height);
            } else {
                xOffset = (int) (xOffset * scale);
                yOffset = (int) (yOffset * scale);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (popupWindow != null && anchorView != null) {
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xOffset, yOffset);
        }
    }

    /**
     * Non-empty text means renaming, so the rename title shows and the field is prefilled. Empty
     * text shows the naming title and a hint only.
     */
    private void bindTitleAndText(View view, String text) {
        RelativeLayout renameBookmarkPopup = (RelativeLayout) view.findViewById(R.id.edit_bookmark);
        renameBookmarkPopup.setAlpha(0.7F);
        editText = (EditText) view.findViewById(R.id.bookmark_txt);
        TextView title = (TextView) view.findViewById(R.id.txt_title);
        if (text.length() > 0) {
            title.setText(activity.getResources().getString(R.string.OVERVIEW_RENAME_BOOKMARK));
            editText.setText(text);
        } else {
            title.setText(activity.getResources().getString(R.string.READER_NAME_BOOKMARK));
            editText.setHint(activity.getResources().getString(R.string.READER_HINT_EDIT_BOOKMARK));
        }
    }

    public void setListener(AnnotationActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callable from any thread, because the check and the dismissal run on the UI thread.
     * Dismissal fires the listener set in initPopup.
     */
    public void dismissPopup(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            }
        });
    }

    public void disableSaveButton(View view) {
        view.setAlpha(0.5F);
        view.setEnabled(false);
    }

    public void enableSaveButton(View view) {
        view.setAlpha(1.0F);
        view.setEnabled(true);
    }

    /**
     * originalText is set first because updateSaveButtonState compares against it. The title must
     * be bound before the click listeners so that editText exists when the watcher attaches.
     */
    public void showRenameBookmark(final String text) {
        originalText = text;
        if (popupWindow == null) {
            initPopup();
        }
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        View view = inflater.inflate(R.layout.edit_bookmark_popup, null);
        popupWindow.setContentView(view);
        popupWindow.setFocusable(true);
        bindTitleAndText(view, text);
        bindClickListeners(view);
        // The show is posted to the anchor's queue rather than run inline, and 17 is
        // Gravity.CENTER. Once the dialog is shown, the cursor moves to the end of the prefilled
        // text.
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(anchorView, 17, 0, 0);
                editText.setSelection(text.length());
            }
        });
        // Sets the initial state, which is normally disabled because the field holds originalText
        // or nothing.
        updateSaveButtonState();
    }

    /**
     * Each branch except a rejected save ends by dismissing the popup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                String text = editText.getEditableText().toString().trim();
                // Names containing any of + < > & \ / " ' : ; = or an underscore are rejected. The
                // return keeps the dialog open after the snackbar.
                String invalidPattern = ".*[\\+\\<\\>\\&\\\\\\/\\\"\\'\\:\\;\\=\\_].*";
                if (text.matches(invalidPattern)) {
                    String message = activity.getResources().getString(R.string.READER_INVALID_BOOKMARK_TEXT);
                    Snackbar.make(activity.findViewById(android.R.id.content), message,Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // The listener tells actions apart by these exact strings, including the capital C
                // of "Cancel"; only save and delete pass a value.
                listener.onBookmarkAction("save",text);
                break;
            case R.id.btn_cancel:
                listener.onBookmarkAction("Cancel",null);
                break;
            case R.id.rename_bookmark_layout:
                listener.onBookmarkAction("edit",null);
                break;
            case R.id.delete_bookmark_layout:
                listener.onBookmarkAction("delete",bookmarkId);
                break;
        }
        dismissPopup();
    }

    /**
     * The menu items come from objectList through a HighlightAdapter subclass whose callbacks
     * route back here. The FeedsActivity check runs after the highlight width is set, so its width
     * wins.
     */
    public void showAnnotationMenu(final ArrayList<JSONObject> objectList, JSONObject offset, float scale, final boolean hasHighlight, boolean isAdjusted, final int currentMode, final boolean readOnly) {
        if (popupWindow == null) {
            initPopup();
        }
        View annotationMenuView = inflater.inflate(R.layout.annotation_menu_popupwindow, null);
        annotationMenuView.setPadding(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.contextMenuPaddingRight), activity.getResources().getDimensionPixelSize(R.dimen.contextMenuPaddingRight));
        popupWindow.setContentView(annotationMenuView);
        ListView listViewPopup = (ListView) popupWindow.getContentView().findViewById(R.id.listViewPopupWindow);
        ImageView arrowDrawable = (ImageView) popupWindow.getContentView().findViewById(R.id.arrow);
        // The arrow is hidden by default and shown only for FeedsActivity below.
        arrowDrawable.setVisibility(View.GONE);
        HighlightAdapter adapter = new HighlightAdapter(activity, R.layout.annotation_menu_item, objectList, currentMode, readOnly) {
            @Override
            public void onHighlightAction(String id, String color, String clickAction) {
                popupWindow.dismiss();
                listener.onMenuItemClick(id,color,clickAction);
            }

            @Override
            public void onActionClick(View view) {
                String tag = (String) view.getTag();
                String split[] = tag.split("_");
                String key = split[0];
                // delete and share keep the menu open
                if (!key.equals("delete") && !key.equals("share")) {
                    popupWindow.dismiss();
                }
                invokeAction(tag, view);
            }
        };

        if (hasHighlight) {
            boolean canShare = activity.getResources().getBoolean(R.bool.canShareHighlight);
            String selectedCourse = Settings2.currentRole;
            int width;
            // The full width is used only for role "2" with sharing enabled and not read-only.
            // Otherwise one color icon and its margin are removed from the width, for example 300
            // - (40 + 10) = 250.
            if (selectedCourse.equals("2") && canShare && !readOnly) {
                width = resources.getDimensionPixelSize(R.dimen.highlight_annotation_width);
            } else {
                width = resources.getDimensionPixelSize(R.dimen.highlight_annotation_width) - (resources.getDimensionPixelSize(R.dimen.editmode_highlight_coloricon_size) + resources.getDimensionPixelSize(R.dimen.delete_margin_right));
            }

            popupWindow.setWidth(width);
        }
        if(activity instanceof FeedsActivity){
            popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.annotation_menu_width)
                    - resources.getDimensionPixelSize(R.dimen.cut_annotation_menu_width));
            adapter.setEditable(false);
            arrowDrawable.setVisibility(View.VISIBLE);
        }
        listViewPopup.setAdapter(adapter);
        showAtAdjustedOffset(offset, scale, isAdjusted);
    }

    /**
     * The id comes from params "id" and becomes empty when absent. The window is shown before its
     * labels are filled in. An empty name shows the generic bookmark title with the naming label;
     * otherwise the name shows with the rename label.
     */
    public void showBookmarkMenu(JSONObject params, float scale, String name) {
        bookmarkId = params.optString("id");
        if (popupWindow == null) {
            initPopup();
        }
        popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.annotation_menu_width));
        View view = inflater.inflate(R.layout.bookmark_popup, null);
        popupWindow.setContentView(view);
        bindClickListeners(view);
        JSONObject offset = params.optJSONObject("offset");
        showAtOffset(offset, scale);
        TextView title = (TextView) view.findViewById(R.id.txt_title);
        TextView renameBookmarkText = (TextView) view.findViewById(R.id.txt_rename_bookmark);
        String text;
        if (name.length() > 0) {
            text = name;
            renameBookmarkText.setText(activity.getString(R.string.READER_RENAME_BOOKMARK));
        } else {
            text = activity.getResources().getString(R.string.COMMON_BOOKMARK);
            renameBookmarkText.setText(activity.getString(R.string.READER_NAME_BOOKMARK));
        }
        title.setText(text);
    }
}
