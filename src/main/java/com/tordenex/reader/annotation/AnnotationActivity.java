/*
 * Shows one annotation on a screen that switches between preview, edit, create and read-only
 * modes, using a ViewFlipper to slide between a preview page and an edit page. onCreate reads the
 * mode and the annotation JSON from the intent or saved state and parses it into fields. It then
 * registers an AnnotationsHandler with the ServiceLocator and sends that event with this activity,
 * while the presenter is supplied through onItem. setupUi binds views and listeners and applies
 * the mode, and updateViews fills the owner, time and group labels and decides whether sharing is
 * offered. Delete and cancel finish with a result intent and detach from the presenter, and the
 * share picker's choice is merged through the presenter.
 */
package com.tordenex.reader.annotation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordenex.main.BaseActivity;

import app.annotation4.AnnotationUploadManager;
import app.annotations.AnnotationsHandler;
import app.book.Group;
import app.book.reader.AppUtils;
import app.bookshelf.TopicCheckAdapter;
import app.norvelia.AssetListener;
import app.norvelia.GroupsDialog;
import app.core.Mediator;
import app.core.ServiceLocator;
import app.storage.Settings2;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationActivity extends BaseActivity implements View.OnClickListener, AssetListener {

    /**
     * Holds "create", "preview", "edit" or "readOnly", as dispatched by applyMode. setupEditMode
     * and setupPreviewMode change it only after flipping pages. Any other value matches no branch
     * anywhere in this class.
     */
    public String                  mode;
    public String                  ownerName;
    protected Boolean              createPreview;
    public Bundle                  extras;
    public RelativeLayout          editWrapper;
    public ViewFlipper             viewFlipper;
    public TextView                titleView;
    public TextView                titleEditView;
    protected Boolean              readOnly        = false;
    /**
     * The annotation's group entries. loadAnnotationData and the share picker replace them, and
     * finishWithResult sets them to null.
     */
    protected JSONArray            groups          = new JSONArray();
    /**
     * The parsed annotation, which stays null until loadAnnotationData parses a string.
     * confirmDelete reads its type and id, and the share code passes it to the presenter.
     */
    protected JSONObject           annotation      = null;
    protected Boolean              changed         = false;
    protected Boolean              launchedFromPage = false;
    /**
     * Only onItem assigns it in this class. updateViews calls it unguarded through getUploadQueue
     * and canShareAnnotation, so it must be attached before setupUi runs.
     */
    public AnnotationUploadManager presenter;
    public View                    saveButton;
    public View                    cancelButton;
    /**
     * Copy of the launch mode. onCreate sets it, and nothing else in this class changes it.
     */
    public String                  lastMode        = "";

    private TopicCheckAdapter      session;
    /**
     * updateViews fills this from the presenter's upload queue. canShareAnnotation reads its size,
     * so updateViews must run before any sharing check.
     */
    private ArrayList<Group>       availableGroups;
    /**
     * Set while the share picker is open, and cleared when the picker reports its selection.
     */
    private GroupsDialog           groupPicker;
    private ServiceLocator         mediatorController;

    private ImageButton            deleteButton;
    private ImageView              editButton;
    private ImageView              shareButton;
    private ImageView              userImage;
    private ImageView              userImageEdit;
    private RelativeLayout         noteLayout;

    private TextView               userNameView;
    private TextView               creationTimeView;
    private TextView               groupsView;
    private View                   userInfoEditView;
    private TextView               userNameEditView;
    private TextView               creationTimeEditView;
    private TextView               groupsEditView;
    private Button                 cancelEditButton;

    /**
     * All five conditions must hold: role "2", the canShareAnnotation resource set to true,
     * presenter.isUploadEnabled() false, at least one entry in availableGroups, and
     * hasPendingUpload true for this annotation's id. With no annotation or no "id", sync stays
     * false and sharing is off.
     */
    private boolean canShareAnnotation() {
        boolean sync = false;
        if (this.annotation != null) {
            try {
                sync = this.presenter.hasPendingUpload(this.annotation.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Settings2.currentRole.equals("2")
            && this.getResources().getBoolean(R.bool.canShareAnnotation)
            && !this.presenter.isUploadEnabled()
            && this.availableGroups.size() > 0
            && sync;
    }

    /**
     * null leaves every field as it was. Each key is optional, and a missing key keeps the field's
     * current value, so with no "readOnly" key readOnly stays false. For text that is not valid
     * JSON the constructor throws before the assignment, so annotation keeps its earlier value and
     * the error is only logged.
     */
    private void loadAnnotationData(String data) {
        if (data == null) {
            return;
        }

        try {
            this.annotation = new JSONObject(data);

            if (this.annotation.has("groups")) {
                this.groups = this.annotation.getJSONArray("groups");
            }

            if (this.annotation.has("readOnly")) {
                this.readOnly = this.annotation.getBoolean("readOnly");
            }

            if (this.annotation.has("launchedFromPage")) {
                this.launchedFromPage = this.annotation.getBoolean("launchedFromPage");
            }

            if (this.annotation.has("ownerName")) {
                this.ownerName = this.annotation.getString("ownerName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same text to the preview and edit labels. Without an annotation or a
     * lastModifiedTime, the time part is empty, so only a space and the "ago" word are shown.
     */
    private void updateTimestamp() {
        String timestamp = "";

        try {
            if (this.annotation != null) {
                timestamp = AppUtils.timeAgo(this.annotation.getString("lastModifiedTime"), this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String ago = this.getResources().getString(R.string.COMMON_AGO);
        this.creationTimeView.setText(timestamp + " " + ago);
        this.creationTimeEditView.setText(timestamp + " " + ago);
    }

    /**
     * Refreshes the header views of both pages from the current fields. bindEditViews must have
     * run first, or the edit-page views are null.
     */
    private void updateViews() {
        String created = this.getResources().getString(R.string.ANNOTATION_COMMON_CREATED_BY);
        String ownerText = "<font COLOR=" + this.getResources().getColor(R.color.dark_grey) + ">"
            + created
            + " </font><font COLOR="
            + this.getResources().getColor(R.color.black_grey)
            + "><b>" + this.ownerName + "</b></font>";

        // When isElevateGo is false, the label becomes two colored font runs with the owner name
        // in bold. Otherwise only the plain "created by" string is shown, without the name.
        if (!this.getResources().getBoolean(R.bool.isElevateGo)) {
            created = ownerText;
        }

        this.userNameView.setText(Html.fromHtml(created));
        this.userNameEditView.setText(Html.fromHtml(created));
        this.titleView.setTextColor(this.getResources().getColor(R.color.annotationTextolor));
        // Must be loaded before the canShareAnnotation call below, which reads the size of
        // availableGroups.
        this.availableGroups = this.presenter.getUploadQueue();

        int count = this.groups.length() - 1;
        String groupText = this.getResources().getString(R.string.COMMON_GROUP);
        this.groupsView.setText(count + " " + groupText);
        this.groupsEditView.setText(count + " " + groupText);

        // The share button and both group labels are hidden or shown together, so the two pages
        // stay consistent.
        if (!this.canShareAnnotation()) {
            this.shareButton.setVisibility(View.GONE);
            this.groupsView.setVisibility(View.GONE);
            this.groupsEditView.setVisibility(View.GONE);
        } else {
            this.shareButton.setVisibility(View.VISIBLE);
            this.groupsView.setVisibility(View.VISIBLE);
            this.groupsEditView.setVisibility(View.VISIBLE);
        }

        this.updateTimestamp();

        if (Settings2.currentRole.equals("2")) {
            this.setAvatarImage(R.drawable.avatar);
        } else {
            this.setAvatarImage(R.drawable.avatar_1);
        }

        // INVISIBLE still keeps the views in the layout, so their width is also cut to 1 pixel to
        // take almost no space.
        if (!this.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
            this.userImage.setVisibility(View.INVISIBLE);
            this.userImage.getLayoutParams().width = 1;
            this.userImage.requestLayout();
            this.userImageEdit.setVisibility(View.INVISIBLE);
            this.userImageEdit.getLayoutParams().width = 1;
            this.userImageEdit.requestLayout();
        }
    }

    private void setAvatarImage(int drawableId) {
        this.userImage.setImageResource(drawableId);
        this.userImageEdit.setImageResource(drawableId);
    }

    /**
     * The confirmation message has its generic "annotation" word replaced by a label for the
     * annotation's type. "voice" becomes COMMON_VOICE_ANNOTATION, and "hyperlink" becomes
     * COMMON_HYPERLINK unless crossBookHyperlink is true. Any other type is inserted as is, and so
     * is "" when the type can't be read.
     */
    private void confirmDelete() {
        String message = this.getResources().getString(R.string.ANNOTATION_DELETE_MESSAGE);
        String type = "";

        try {
            type = this.annotation.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String typeLabel = type;
        if (type.equals("hyperlink") && !this.getResources().getBoolean(R.bool.crossBookHyperlink)) {
            typeLabel = this.getString(R.string.COMMON_HYPERLINK);
        }
        if (type.equals("voice")) {
            typeLabel = this.getString(R.string.COMMON_VOICE_ANNOTATION);
        }

        String replacement = this.getResources().getString(R.string.COMMON_ANNOTATION_SMALL);
        message = message.replace(replacement, typeLabel);

        new AlertDialog.Builder(this).setMessage(message)
            .setTitle(this.getResources().getString(R.string.COMMON_DELETE_TITLE))
            .setPositiveButton(R.string.ANNOTATION_BTN_DELETE,
                new DialogInterface.OnClickListener() {
                    // The result carries the id and actionType "delete". finishWithResult runs
                    // before queueAnnotation, but it clears groups and not annotation, so the
                    // annotation can still be queued.
                    public void onClick(DialogInterface confirm, int button) {
                        Intent intent = new Intent();
                        String id = "";

                        try {
                            id = AnnotationActivity.this.annotation.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        intent.putExtra("data", id);
                        intent.putExtra("actionType", "delete");
                        AnnotationActivity.this.finishWithResult(intent);
                        AnnotationActivity.this.presenter.queueAnnotation(AnnotationActivity.this.annotation);
                        AnnotationActivity.this.presenter.attachActivity(null);
                    }
                })
            .setNegativeButton(R.string.COMMON_CANCEL,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface confirm, int button) {
                        confirm.cancel();
                    }
                })
            .show();
    }

    /**
     * Slides the edit page up over the preview page. setupEditMode calls it only while mode is
     * "preview", so showNext moves from preview to edit.
     */
    private void showEditPage() {
        this.viewFlipper.setInAnimation(this, R.anim.slide_up);
        this.viewFlipper.setOutAnimation(this, R.anim.no_slide);
        this.viewFlipper.showNext();
    }



    /**
     * Forwards the picked groups to the private onGroupsSelected. The GroupsDialog subclass built
     * in openSharePicker calls it from saveGroups.
     */
    static void applyGroups(AnnotationActivity activity, JSONArray groupData) {
        activity.onGroupsSelected(groupData);
    }

    /**
     * Converts groups to strings for the picker. An entry that getString rejects is logged and
     * skipped, so the list can be shorter than the array.
     */
    private ArrayList<String> groupNames() {
        ArrayList<String> names = new ArrayList<>();

        for (int i = 0; i < this.groups.length(); i++) {
            try {
                names.add(this.groups.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return names;
    }

    private void startEdit() {
        this.setupEditMode();
    }

    /**
     * Replaces groups with the picker's selection and writes both count labels the same way
     * updateViews does. It then hands the annotation and the new groups to the presenter to merge.
     */
    private void onGroupsSelected(JSONArray selectedGroups) {
        this.groupPicker = null;
        this.groups = selectedGroups;

        int count = selectedGroups.length() - 1;
        String groupText = this.getResources().getString(R.string.COMMON_GROUP);
        this.groupsView.setText(count + " " + groupText);
        this.groupsEditView.setText(count + " " + groupText);

        this.presenter.mergeAnnotations(this.annotation, this.groups);
    }

    /**
     * The picker receives the current group names and availableGroups. Its saveGroups override
     * routes the selection back through applyGroups.
     */
    private void openSharePicker() {
        this.groupPicker = new GroupsDialog(this, this.shareButton, this.groupNames(), this.availableGroups) {
            @Override
            public void saveGroups(JSONArray selectedGroups) {
                AnnotationActivity.applyGroups(AnnotationActivity.this, selectedGroups);
            }
        };
        this.groupPicker.showAt(null, 56);
    }

    /**
     * saveButton and cancelButton are used without a null check, so the layout must contain both.
     * The delete, edit and share buttons are optional here.
     */
    private void bindClickListeners() {
        if (this.deleteButton != null) {
            this.deleteButton.setOnClickListener(this);
        }

        this.saveButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        if (this.editButton != null) {
            this.editButton.setOnClickListener(this);
        }

        if (this.shareButton != null) {
            this.shareButton.setOnClickListener(this);
        }
    }

    /**
     * Puts an AnnotationsHandler in the cache under INITIALIZE_ANNOTATION_VIEW, then sends that
     * event with this activity. onDestroy removes the same cache key.
     */
    private void initMediator() {
        this.mediatorController = ServiceLocator.getInstance();
        this.mediatorController.putCache("INITIALIZE_ANNOTATION_VIEW", new AnnotationsHandler());
        this.mediatorController.sendEvent("INITIALIZE_ANNOTATION_VIEW", this);
    }

    /**
     * The edit-page views are bound before updateViews, because updateViews writes to both pages.
     */
    private void bindViews() {
        this.saveButton = this.findViewById(R.id.btn_save);
        this.cancelButton = this.findViewById(R.id.btn_cancel);
        this.titleView = (TextView) this.findViewById(R.id.txt_title);
        this.titleEditView = (TextView) this.findViewById(R.id.txt_title_edt);
        this.shareButton = (ImageView) this.findViewById(R.id.btnShare);
        this.editButton = (ImageView) this.findViewById(R.id.btnEdit);
        this.deleteButton = (ImageButton) this.findViewById(R.id.btnDeleteAnnotation);
        this.userInfoEditView = this.findViewById(R.id.userInfo_edt);
        this.noteLayout = (RelativeLayout) this.findViewById(R.id.rl_note);

        this.userNameView = (TextView) this.findViewById(R.id.txtUserName);
        this.creationTimeView = (TextView) this.findViewById(R.id.txtCreationTime);
        this.groupsView = (TextView) this.findViewById(R.id.txtGroups);
        this.userImage = (ImageView) this.findViewById(R.id.userImg);

        this.bindEditViews();
        this.updateViews();
    }

    /**
     * The order matters. The views must exist before listeners are set and the save button is
     * disabled, and the setup methods that applyMode calls touch those views.
     */
    public void setupUi() {
        this.bindViews();
        this.bindClickListeners();
        this.disableView(this.saveButton);
        this.applyMode();
    }

    /**
     * Only actionType "save" parses the data extra and reads its type. Any other action reaches
     * handleRequest with an empty type and an empty object. If the data is not valid JSON or has
     * no type, the exception is logged and handleRequest is not called.
     */
    public void saveFromIntent(Intent intent) {
        Bundle intentData = intent.getExtras();
        String actionType = intentData.getString("actionType");
        JSONObject data = new JSONObject();

        try {
            String type = "";
            if (actionType.equals("save")) {
                data = new JSONObject(intentData.getString("data"));
                type = data.getString("type");
            }

            this.presenter.handleRequest(type, data, "create");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook that confirmDiscard calls after edits are discarded.
     */
    public void onEditStarted() {
    }

    public void updateAnnotation(String id, JSONObject data) {
        this.presenter.saveUploadRequest(id, data, "update");
    }

    /**
     * Empty hook that each setup method calls with the name of its mode.
     */
    protected void onModeChanged(String newMode) {
    }

    /**
     * Cancel only closes the dialog and hides the keyboard. Discard reads mode first: "create"
     * finishes with a Cancel result, "edit" returns to preview through discardChanges and then
     * calls onEditStarted, and any other mode just closes the dialog.
     */
    public void confirmDiscard() {
        String message = this.getResources().getString(R.string.ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION);
        String title = this.getResources().getString(R.string.ANNOTATION_HYPERLINK_DISCARD_CHANGES);

        new AlertDialog.Builder(this).setMessage(message)
            .setTitle(title)
            .setNegativeButton(R.string.COMMON_CANCEL,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.cancel();
                        AnnotationActivity.this.hideKeyboard();
                    }
                })
            .setPositiveButton(R.string.ANNOTATION_COMMON_DISCARD,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        String services = AnnotationActivity.this.mode;
                        dialog.cancel();

                        if (services.equals("create")) {
                            AnnotationActivity.this.cancelAndFinish();
                        } else if (services.equals("edit")) {
                            AnnotationActivity.this.discardChanges();
                            AnnotationActivity.this.onEditStarted();
                        }
                    }
                })
            .show();
    }

    /**
     * The reverse of showEditPage: the edit page slides down and the flipper steps back one child.
     */
    public void showPreviewPage() {
        this.viewFlipper.setInAnimation(this, R.anim.no_slide);
        this.viewFlipper.setOutAnimation(this, R.anim.slide_down);
        this.viewFlipper.showPrevious();
    }

    /**
     * Receives the mediator as the presenter and attaches this activity to it. cancelAndFinish,
     * the delete confirmation and onDestroy later attach null.
     */
    @Override
    public void onItem(Mediator mediator) {
        this.presenter = (AnnotationUploadManager) mediator;
        this.presenter.attachActivity(this);
    }

    /**
     * The save button starts disabled this way in setupUi and setupEditMode, with half alpha as
     * the visual cue.
     */
    public void disableView(View view) {
        view.setAlpha(0.5F);
        view.setEnabled(false);
    }

    /**
     * Re-parses the data, refreshes the labels and switches to preview, flipping back to the
     * preview page if mode was "edit" or "create".
     */
    public void onAnnotationLoaded(String data) {
        this.loadAnnotationData(data);
        this.updateViews();
        this.setupPreviewMode();
    }

    public void enableView(View view) {
        view.setAlpha(1.0F);
        view.setEnabled(true);
    }

    /**
     * Finishes with actionType "Cancel", then detaches from the presenter so it no longer holds
     * this activity.
     */
    public void cancelAndFinish() {
        Intent intent = new Intent();
        intent.putExtra("actionType", "Cancel");
        this.finishWithResult(intent);
        this.presenter.attachActivity(null);
    }

    /**
     * Always sets RESULT_CANCELED, so callers tell outcomes apart by the actionType extra,
     * "Cancel" or "delete". session and groups are cleared before finishing.
     */
    public void finishWithResult(Intent intent) {
        this.session = null;
        this.groups = null;
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    public void onSaveStarted() {
    }

    /**
     * In edit or create, back goes to the onSaveStarted hook, which is empty here, instead of
     * closing. In preview or readOnly it finishes with a Cancel result, and in any other mode it
     * does nothing.
     */
    public void handleBack() {
        if (this.mode.equals("edit") || this.mode.equals("create")) {
            this.onSaveStarted();
        } else if (this.mode.equals("preview") || this.mode.equals("readOnly")) {
            this.cancelAndFinish();
        }
    }

    /**
     * Clears the changed flag and returns to preview through setupPreviewMode, which flips the
     * page when mode is "edit" or "create".
     */
    public void discardChanges() {
        this.changed = false;
        this.setupPreviewMode();
    }

    public void setupCreateMode() {
        this.userInfoEditView.setVisibility(View.GONE);
        this.onModeChanged("create");
    }

    public void deleteAnnotation() {
        this.confirmDelete();
    }

    /**
     * Flips to the edit page only when coming from preview, so a launch directly in edit mode
     * stays on the flipper's current page. The save button starts disabled. Group labels are
     * hidden when the role isn't "2", sharing is off in resources, or uploads are enabled.
     */
    public void setupEditMode() {
        if (this.mode.equals("preview")) {
            this.showEditPage();
            this.mode = "edit";
        }

        this.userInfoEditView.setVisibility(View.VISIBLE);
        this.disableView(this.saveButton);
        this.onModeChanged("edit");

        if (!Settings2.currentRole.equals("2")
            || !this.getResources().getBoolean(R.bool.canShareAnnotation)
            || this.presenter.isUploadEnabled()) {
            this.groupsView.setVisibility(View.GONE);
            this.groupsEditView.setVisibility(View.GONE);
        }
    }

    public void onBackPressed() {
        this.handleBack();
    }

    /**
     * Both cancel buttons share back handling, so cancel in edit mode reaches onSaveStarted just
     * as the back key does.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
            case R.id.btn_cancel_edt:
                this.handleBack();
                break;

            case R.id.btnDeleteAnnotation:
                this.deleteAnnotation();
                break;

            case R.id.btnEdit:
                this.startEdit();
                break;

            case R.id.btnShare:
                this.openSharePicker();
                break;

            case R.id.btn_save:
                this.onSave();
        }
    }

    /**
     * Any exception during setup, such as missing intent extras, is logged and the activity
     * finishes.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setFinishOnTouchOutside(false);
            this.viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
            this.editWrapper = (RelativeLayout) this.findViewById(R.id.editWraper);
            this.viewFlipper.setMeasureAllChildren(false);
            this.extras = this.getIntent().getExtras();
            // mode and lastMode both start as the launch mode.
            this.lastMode = this.mode = this.extras.getString("mode");
            this.createPreview = this.getResources().getBoolean(R.bool.annotationCreatePreview);
            // On recreation, the saved state's data wins over the original intent when present.
            String data = savedInstanceState != null
                ? savedInstanceState.getString("data", this.extras.getString("data"))
                : this.extras.getString("data");

            this.loadAnnotationData(data);
            this.initMediator();
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Detaches from the presenter only when the locator reports an AnnotationsMediator event and a
     * presenter was received. It then removes the cache entry that initMediator added.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (this.mediatorController != null && this.mediatorController.hasEvent("AnnotationsMediator") && this.presenter != null) {
            this.presenter.attachActivity(null);
        }

        if (this.mediatorController != null && this.mediatorController.hasCache("INITIALIZE_ANNOTATION_VIEW")) {
            this.mediatorController.removeCache("INITIALIZE_ANNOTATION_VIEW");
        }

    }

    /**
     * Dispatches on mode, and a value outside the four known ones sets nothing up.
     */
    public void applyMode() {
        if (this.mode.equals("create")) {
            this.setupCreateMode();
        } else if (this.mode.equals("preview")) {
            this.setupPreviewMode();
        } else if (this.mode.equals("edit")) {
            this.setupEditMode();
        } else if (this.mode.equals("readOnly")) {
            this.setupReadOnlyMode();
        }
    }

    /**
     * Hides the keyboard, and when coming from edit or create slides back to the preview page and
     * sets mode to "preview". Delete and edit become visible. Share and the preview group label
     * are hidden when sharing isn't allowed, but they are not made visible here otherwise.
     */
    public void setupPreviewMode() {
        this.hideKeyboard();
        if (this.mode.equals("edit") || this.mode.equals("create")) {
            this.showPreviewPage();
            this.mode = "preview";
        }

        this.deleteButton.setVisibility(View.VISIBLE);
        if (!this.canShareAnnotation()) {
            this.shareButton.setVisibility(View.GONE);
            this.groupsView.setVisibility(View.GONE);
        }

        this.editButton.setVisibility(View.VISIBLE);
        this.onModeChanged("preview");
    }

    /**
     * Hides every action button and the preview group label, and always uses the avatar drawable
     * whatever the role.
     */
    public void setupReadOnlyMode() {
        this.deleteButton.setVisibility(View.GONE);
        this.shareButton.setVisibility(View.GONE);
        this.editButton.setVisibility(View.GONE);
        this.onModeChanged("readOnly");
        this.groupsView.setVisibility(View.GONE);
        this.setAvatarImage(R.drawable.avatar);
    }

    public void onSave() {
    }

    /**
     * Needs a focused view for its window token, so with nothing focused the keyboard is left as
     * it is.
     */
    public void hideKeyboard() {
        View currentFocus = this.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 2);
        }
    }

    /**
     * Also wires the edit-page cancel button, which onClick handles the same way as btn_cancel.
     */
    public void bindEditViews() {
        this.userNameEditView = (TextView) this.findViewById(R.id.txtUserNameEdt);
        this.creationTimeEditView = (TextView) this.findViewById(R.id.txtCreationTimeEdt);
        this.groupsEditView = (TextView) this.findViewById(R.id.txtGroupsEdt);
        this.cancelEditButton = (Button) this.findViewById(R.id.btn_cancel_edt);
        this.userImageEdit = (ImageView) this.findViewById(R.id.userImgEdt);
        this.cancelEditButton.setOnClickListener(this);
    }
}
