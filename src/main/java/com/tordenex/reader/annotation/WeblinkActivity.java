/*
 * Lets the user create, edit, preview or read a web link annotation made of a URL and a label,
 * with a page thumbnail fetched through the presenter. onCreate sets the window before the base
 * setup, then binds both sets of views and the listeners. The mode setup methods fill the fields
 * from the annotation JSON and call showLinkPreview, and the preview ends in displayBitmap or
 * showLoadError, which stop the spinners. Typing re-evaluates the save button against originalUrl
 * and originalLabel. onSave either updates the annotation in place (edit) or returns the JSON in a
 * result Intent.
 */
package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldatra.customviews.CustomLayoutKeyboardListener;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.webview.WebviewActivity;

import java.util.regex.Pattern;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

import app.book.reader.AppUtils;
import app.book.reader.NetworkUtils;

@Instrumented
public class WeblinkActivity extends AnnotationActivity {

    /**
     * Views without the edit prefix serve preview and readOnly modes; the edit-prefixed ones serve
     * create and edit modes.
     */
    private ImageView urlImageView, linkButton, editUrlImageView, editLinkButton;
    private FrameLayout imageLayout, editImageLayout;
    private RelativeLayout editButtonsLayout;
    private EditText urlEditText, labelEditText;
    private TextView labelTextView, urlTextView;
    private ScrollView editScrollView;
    private ProgressBar progressBar, editProgressBar;
    CustomLayoutKeyboardListener keyboardListener;

    /**
     * Last preview image, kept so updateLayoutForScreen can redraw it after a rotation;
     * displayBitmap(null) resets it, so after a load error nothing is redrawn.
     */
    private Bitmap bitmap = null;

    /**
     * Must run before super.onCreate, since Android requires requestWindowFeature before any
     * content is set.
     */
    private void setupWindow(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.annotation_weblink);
    }

    private Boolean isValidUrl(String url){
        if(!Pattern.matches("^(https?|http)://.*", url))
            url = "http://" + url;

        return url.matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*");
    }

    /**
     * bindEditViews must already have run, since editLinkButton and urlTextView are only assigned
     * there and are used here and in bindViews5.
     */
    private void setupListeners(){
        // Attach button click listeners :
            bindViews5();
            // Create and edit modes advance viewFlipper by one view.
            if(mode.equals("create") || mode.equals("edit"))
                viewFlipper.showNext();
            // Both link buttons and the URL text all route to openLink.
            linkButton.setOnClickListener(clickListener);
            editLinkButton.setOnClickListener(clickListener);

            urlTextView.setOnClickListener(clickListener);

        updateLayoutForScreen(getResources().getConfiguration());
    }

    /**
     * One watcher serves both fields, so editing either re-checks the save button.
     */
    private void bindInputListeners(){
        // Setup text input change handling :
        urlEditText.addTextChangedListener(textWatcher);
        labelEditText.addTextChangedListener(textWatcher);

        urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // A preview is fetched when the URL field loses focus with non-blank text.
                if (!b) {
                    String link = urlEditText.getText().toString().trim();
                    if (!link.equals(""))
                        showLinkPreview(link);
                }
            }
        });
        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the Enter key-up is consumed and triggers a preview; key-down returns false
                // and passes through.
                if (KeyEvent.KEYCODE_ENTER == i && KeyEvent.ACTION_UP == keyEvent.getAction()) {
                    String link = urlEditText.getText().toString().trim();
                    if (!link.equals(""))
                        showLinkPreview(link);
                    return true;
                } else
                    return false;
            }
        });
    }
    private void launchWebview(){
        String link = originalUrl;
        if((mode.equals("create")) || (mode.equals("edit")) )
            link = urlEditText.getText().toString().trim();
        Intent intent = new Intent(WeblinkActivity.this, WebviewActivity.class);
        if(link.indexOf("http://") < 0 && link.indexOf("https://") < 0)
            link = "http://" + link;
        intent.putExtra("isEnrichmentSecured", false);
        intent.putExtra("url", link);
        startActivity(intent);
    }

    // Setup handlers:
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openLink();
        }
    };


    /**
     * Only onTextChanged does work; the other two callbacks are required by the interface.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonState();
        }
        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override public void afterTextChanged(Editable editable) {}
    };

    /**
     * Baseline for change detection and the URL opened outside create/edit. populateViewFields
     * sets it from the annotation and syncFields resets it after a save. originalLabel is set only
     * by populateEditFields.
     */
    private String originalUrl = "";
    private String originalLabel = "";

    private void populateEditFields(){
        if(annotation != null){
            // getString throws on a missing key, so a missing "url" leaves both edit fields unset.
            try{
                originalLabel = annotation.getString("label");
                String url = annotation.getString("url");
                urlEditText.setText(url);
                labelEditText.setText(originalLabel);
                // Puts the cursor at the end of the label.
                labelEditText.setSelection(originalLabel.length());
            }catch(JSONException jsonEx){
                jsonEx.printStackTrace();
            }
        }
    }

    /**
     * Uses has() checks, so a missing key leaves that view unchanged and no exception is thrown.
     */
    private void populateViewFields(){
        if(annotation != null){
            try{
                if(annotation.has("url")){
                    String url = annotation.getString("url");
                    urlTextView.setText(url);
                }
                if(annotation.has("label")){
                    String label = annotation.getString("label");
                    labelTextView.setText(label);
                }

                if(annotation != null && annotation.has("url")){
                    this.originalUrl = annotation.getString("url");
                }
            }catch(JSONException jsonEx){
                jsonEx.printStackTrace();
            }
        }
    }

    /**
     * Order: bind preview-side views, run setupUi, fill the text views, then attach input
     * listeners.
     */
    private void bindViews5() {
        this.urlEditText = (EditText) findViewById(R.id.edt_weblinkURL);
        this.labelEditText = (EditText) findViewById(R.id.edt_weblink);
        this.urlImageView = (ImageView) findViewById(R.id.imgLinkURL);
        this.imageLayout = (FrameLayout) findViewById(R.id.imgLayout);

        this.keyboardListener = (CustomLayoutKeyboardListener) findViewById(R.id.weblink_view);
        this.progressBar = (ProgressBar) findViewById(R.id.prgrss);
        this.linkButton = (ImageView) findViewById(R.id.btnLink);

        setupUi();

        populateViewFields();
        bindInputListeners();
    }

    @Override
    public void bindEditViews(){
        // Adds the edit-side views and the URL and label text views to the base bindings.
        super.bindEditViews();
        this.urlTextView = (TextView) findViewById(R.id.txtURL);
        this.labelTextView = (TextView) findViewById(R.id.txtLabel);
        this.editUrlImageView = (ImageView) findViewById(R.id.imgLinkURL_edt);
        this.editLinkButton = (ImageView) findViewById(R.id.btnLink_edt);
        this.editImageLayout = (FrameLayout) findViewById(R.id.imgLayout_edt);
        this.editButtonsLayout = (RelativeLayout) findViewById(R.id.layoutButtons_edt);
        this.editScrollView = (ScrollView) findViewById(R.id.scrollView_edt);
        this.editProgressBar = (ProgressBar) findViewById(R.id.edtPrgrss);
    }

    /**
     * Writes the fields into the existing annotation object, normalizing the URL the same way as
     * toJsonString. When an id is present, id and type are written back with their own values.
     */
    private void updateJsonFromFields(){
        // Fields are stored in json on save..
        String url = urlEditText.getText().toString().trim();
        if(!Pattern.matches("^(https?|http)://.*", url))
            url = "http://" + url;

        try{
            this.annotation.put("url", url);
            String label = labelEditText.getText().toString();
            this.annotation.put("label", label);
            this.annotation.put("groups", groups);

            if(this.annotation != null && this.annotation.has("id")){
                this.annotation.put("id", this.annotation.getString("id"));
                this.annotation.put("type", this.annotation.getString("type"));
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }
    }

    private String toJsonString(){
        JSONObject object = new JSONObject();

        String url = urlEditText.getText().toString().trim();
        if(!Pattern.matches("^(https?|http)://.*", url))
            url = "http://" + url;

        try{
            object.put("url", url);
            object.put("label", labelEditText.getText().toString());
            object.put("groups", groups);
            object.put("type", "weblink");

            if(this.annotation != null && this.annotation.has("id")){
                object.put("id", this.annotation.getString("id"));
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(object);
    }

    private void openLink(){
        // A network state below 1 shows a snackbar instead of opening the page.
        if(NetworkUtils.getNetworkState(this) < 1){
            AppUtils.showSnackbar(this, getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), -1);
        }else{
            launchWebview();
        }
    }
    private void showImage(FrameLayout frameLayout, ImageView imageView, Bitmap bmp){
        frameLayout.setBackground(getResources().getDrawable(R.drawable.textview_border));
        imageView.setImageBitmap(bmp);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        final FrameLayout.LayoutParams layParams;
        // Phones in landscape get a fixed 700 pixel width, since LayoutParams sizes are in pixels;
        // tablets and portrait fill the frame.
        if((getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) && (!AppUtils.isTablet(WeblinkActivity.this))) {
            layParams = new FrameLayout.LayoutParams(700, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layParams.gravity = Gravity.CENTER_HORIZONTAL  | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(layParams);
        // Hiding the keyboard uncovers the preview.
        hideKeyboard();
    }

    /**
     * The error art is centered at its own size instead of being stretched like a page preview.
     */
    private void showErrorImage(FrameLayout frameLayout, ImageView imageView){
        frameLayout.setBackground(getResources().getDrawable(R.drawable.weblink_errorpage_baground));
        imageView.setImageBitmap(BitmapFactoryInstrumentation.decodeResource(getResources(),
                R.drawable.weblink_errorpage));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        imageView.setLayoutParams(lp);
    }

    /**
     * The cached image is redrawn only when the smallest width is below 600 dp. Exactly 600 falls
     * into empty branches, and wider screens or other orientations do nothing.
     */
    private void updateLayoutForScreen(Configuration newConfig){
        int smallestWidth = newConfig.smallestScreenWidthDp;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape code
            if(smallestWidth == 600) {
                // Tablet, adaptive resource
            }else if(smallestWidth < 600){
                showImageForState();
            }
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // Portrait code
            if(smallestWidth == 600) {
                // Tablet, adapt logic code
            }else if (smallestWidth < 600){
                showImageForState();
            }
        }
    }

    /**
     * Redraws the cached bitmap into the layout for the current mode; with no bitmap, or for any
     * other mode string, nothing happens.
     */
    private void showImageForState(){
        if(bitmap != null){
            if((mode.equals("create")) || (mode.equals("edit"))){        // Edit  or create
                if(editImageLayout != null) {
                    editImageLayout.setVisibility(View.VISIBLE);
                    showImage(editImageLayout, editUrlImageView, bitmap);
                }
            }else if((mode.equals("preview")) || (mode.equals("readOnly"))){    // read only / preview
                if(imageLayout != null) {
                    imageLayout.setVisibility(View.VISIBLE);
                    showImage(imageLayout, urlImageView, bitmap);
                }
            }
        }
    }

    private void syncFields(){
        updateJsonFromFields();
        populateViewFields();
        originalUrl = urlEditText.getText().toString().trim();
    }

    @Override
    protected void onModeChanged(String mode) {
        // Create and edit write to titleEditView. Only edit gets the edit title, and the readOnly
        // flag restores the generic title whatever the mode.
        TextView textView = titleView;
        String title = getString(R.string.COMMON_WEBLINK);

        if(mode.equals("edit") || mode.equals("create")){
            textView = titleEditView;
        }
        if(mode.equals("edit")){
            title = getString(R.string.ANNOTATION_WEBLINK_EDIT);
        }
        if (readOnly)
            title = getString(R.string.COMMON_WEBLINK);
        textView.setText(title);
    }
    // UI Methods:

    // Weblink preview:
    public void showLinkPreview(String url){
        // Shows the spinner and hides the link buttons for the current mode, then requests the
        // preview in every case, even when the mode matches neither branch.
        if((mode.equals("create")) || (mode.equals("edit"))){        // Edit  or create
            if(editImageLayout != null) {
                editImageLayout.setVisibility(View.VISIBLE);
                // Start spinner
                if(editProgressBar.getVisibility() == View.GONE)
                    editProgressBar.setVisibility(View.VISIBLE);
                hideButtons();
                hideKeyboard();
            }
        }else if((mode.equals("preview")) || (mode.equals("readOnly"))){    // read only / preview
            if(imageLayout != null) {
                imageLayout.setVisibility(View.VISIBLE);
                // Start spinner
                if(progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                hideButtons();
            }
        }

        this.presenter.fetchPagePreview(url.trim());
    }

    public void hideButtons(){
        // INVISIBLE keeps the buttons' layout space. showButtons restores only INVISIBLE buttons,
        // so a GONE one stays hidden.
        if(linkButton.getVisibility() == View.VISIBLE)
            linkButton.setVisibility(View.INVISIBLE);

        if(editLinkButton.getVisibility() == View.VISIBLE)
            editLinkButton.setVisibility(View.INVISIBLE);
    }

    public void showButtons(){
        if(linkButton.getVisibility() == View.INVISIBLE)
            linkButton.setVisibility(View.VISIBLE);

        if(editLinkButton.getVisibility() == View.INVISIBLE)
            editLinkButton.setVisibility(View.VISIBLE);
    }

    public void refreshAfterUpdate(String data){
        // Runs the base load handling first so populateViewFields reads the refreshed annotation.
        super.onAnnotationLoaded(data);
        populateViewFields();
    }

    /**
     * Save is disabled when either field is blank, the URL fails isValidUrl, or both fields equal
     * the baseline while changed is false. With label "Docs", URL "example.com", the same
     * originals and changed false, it stays disabled. editLinkButton is only enabled here, never
     * disabled.
     */
    public void updateButtonState() {
        String label = labelEditText.getText().toString().trim();
        String url = urlEditText.getText().toString().trim();
        Boolean disabled = false;
        if (TextUtils.isEmpty(label) || TextUtils.isEmpty(url) || !isValidUrl(url)) {
            disabled = true;
        } else if (this.originalLabel.equals(label) && this.originalUrl.equals(url) && (changed == false)) {
            disabled = true;
        } else {
            // Enable save button
            enableView(saveButton);
            // Floating link button
            enableView(editLinkButton);
        }

        if (disabled)
            disableView(saveButton);
    }
    // Callback methods:
    @Override
    public void onAnnotationLoaded(String data){
        // View updates are posted to the UI thread with runOnUiThread, so this callback may arrive
        // from another thread.
        final String json = data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAfterUpdate(json);
            }
        });
    }

    @Override
    public void onSaveStarted() {
        super.onSaveStarted();
        // In create mode, an incomplete or invalid entry is cancelled outright, and anything else
        // asks before discarding.
        String label = labelEditText.getText().toString().trim();
        String url = urlEditText.getText().toString().trim();
        if(this.mode.equals("create")){
            if(TextUtils.isEmpty(label) || TextUtils.isEmpty(url) || !isValidUrl(url)){
                cancelAndFinish();
            }else{
                confirmDiscard();
            }
        }else if(this.mode.equals("edit")){
            // && binds before ||, so a changed URL or the changed flag asks for confirmation even
            // when a field is blank. A changed label counts only when both fields are filled:
            // clearing the label with the URL unchanged and changed false discards directly.
            if((!TextUtils.isEmpty(label) && !TextUtils.isEmpty(url) && !this.originalLabel.equals(label))
                    || !this.originalUrl.equals(url) || changed){
                confirmDiscard();
            }else{
                discardChanges();
            }
        }
    }

    @Override
    public void handleBack(){
        super.handleBack();
    }

    /**
     * Passing null clears the cached bitmap and shows the error art in place of a preview.
     */
    public void showLoadError(){
        AppUtils.showSnackbar(this, getString(R.string.ANNOTATION_WEBLINK_ERROR_LOADING_PAGE), 0);
        displayBitmap(null);
    }

    /**
     * Caches the image, stops both spinners, then shows either the image or the error art in the
     * current mode's layout.
     */
    public void displayBitmap(Bitmap bmp){
        this.bitmap = bmp;
        if(progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);
        if(editProgressBar.getVisibility() == View.VISIBLE)
            editProgressBar.setVisibility(View.GONE);

        if((mode.equals("create")) || (mode.equals("edit"))){        // Edit  or create
            if(editImageLayout != null) {
                editImageLayout.setVisibility(View.VISIBLE);
                if(bmp != null) {
                    showImage(editImageLayout, editUrlImageView, bmp);
                }else{
                    showErrorImage(editImageLayout, editUrlImageView);
                }
            }
        }else if((mode.equals("preview")) || (mode.equals("readOnly"))){    // read only / preview
            if(imageLayout != null) {
                imageLayout.setVisibility(View.VISIBLE);
                if(bmp != null) {
                    showImage(imageLayout, urlImageView, bmp);
                }else{
                    showErrorImage(imageLayout, urlImageView);
                }
            }
        }
    }

    // Activity methods:
    @Override
    public void setupCreateMode(){
        super.setupCreateMode();
    }
    @Override
    public void setupEditMode() {
        super.setupEditMode();
        populateEditFields();
        // If populateViewFields had not set originalUrl, it is read from the annotation here
        // before the preview is requested.
        if(this.originalUrl != null && this.originalUrl.equals("")){
            try {
                this.originalUrl = annotation.getString("url");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        showLinkPreview(this.originalUrl);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the cached preview for the new orientation, for example applying the 700 pixel
        // landscape width on phones.
        updateLayoutForScreen(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupWindow();
        super.onCreate(savedInstanceState);
        // Setup listeners:
        setupListeners();
    }

    @Override
    public void setupPreviewMode(){
        // Refreshing the view fields first sets originalUrl, which the preview then uses.
        super.setupPreviewMode();
        populateViewFields();
        showLinkPreview(originalUrl);
    }
    @Override
    public void setupReadOnlyMode(){
        super.setupReadOnlyMode();
        populateViewFields();
        showLinkPreview(originalUrl);
    }

    @Override
    public void onSave() {
        try{
            // In edit mode the annotation is updated, synced and the screen switches to preview.
            // Other modes return a result Intent with actionType "save", and createPreview chooses
            // whether it goes to saveFromIntent or finishWithResult. Any exception is printed and
            // swallowed.
            String result = toJsonString();
            if(this.mode.equals("edit")) {
                try{
                    updateAnnotation("weblink", new JSONObject(result));
                }catch(JSONException ex){
                    ex.printStackTrace();
                }
                syncFields();
                hideKeyboard();
                setupPreviewMode();
            }else{
                Intent data = new Intent();
                data.putExtra("actionType", "save");
                data.putExtra("data", toJsonString());
                if (createPreview) {
                    saveFromIntent(data);
                } else {
                    finishWithResult(data);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
