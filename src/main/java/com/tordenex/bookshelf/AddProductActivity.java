/*
 * Screen for adding a book by access code, built as a four-page ViewFlipper: page 0 chooses
 * between activating and reactivating, page 1 takes a reactivation code plus an access code, page
 * 2 takes an access code, and page 3 shows the book found. On creation it asks ServiceLocator for
 * its presenter, which arrives through onItem. The verify buttons send the codes to that presenter
 * with true, showBookDetails fills page 3 from a JSON response, and the activate-book button sends
 * the same inputs again with false. pendingAction remembers which form led to page 3, so back
 * navigation returns there.
 */
package com.tordenex.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tordenex.main.BaseActivity;
import com.tordenex.webview.WebviewActivity;

import app.storage.ItemCallback;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;

import app.core.Mediator;
import app.bookshelf3.AddProductView;
import app.book.reader.AppUtils;
import app.book.reader.ImageCache;
import app.core.ServiceLocator;
import data.DataManager;

public class AddProductActivity extends BaseActivity implements View.OnClickListener, ItemCallback {

    private ViewFlipper viewFlipper;
    private AddProductView presenter;
    private Button activateBookButton;
    /**
     * Button text captured from the layout in onCreate, so the activate path can restore it after
     * the reactivate path replaces it with the REACTIVATE string.
     */
    private CharSequence activateBookLabel;
    private LinearLayout studentWarningLayout;
    private EditText activateAccessCodeField, reactivationCodeField, reactivateAccessCodeField;
    private TextView bookTitleText, validityText,
            titleText, bookLayoutTitle, forText, studentWarning;
    private NetworkImageView coverImage;
    /**
     * Holds R.id.verifyActivate or R.id.verifyReactivate for the form whose verify step led to
     * page 3, or 0 when there is none; backBook, onBackPressed and activateBook branch on it, and
     * any value other than verifyActivate counts as the reactivate path.
     */
    int pendingAction=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because the no-title feature must be requested and the phone
        // theme set before the layout is inflated; requesting a window feature after content has
        // been set throws.
        configureWindow();
        super.onCreate(savedInstanceState);

        RelativeLayout reactivateBtn = (RelativeLayout) findViewById(R.id.reactivateBtn);
        RelativeLayout activateBtn = (RelativeLayout) findViewById(R.id.activateBtn);
        Button backBtn = (Button) findViewById(R.id.back);
        Button backActivateBtn = (Button) findViewById(R.id.backActivate);
        Button verifyActivate = (Button) findViewById(R.id.verifyActivate);
        Button verifyReactivate = (Button) findViewById(R.id.verifyReactivate);
        Button backBook = (Button) findViewById(R.id.backBook);
        activateBookButton = (Button) findViewById(R.id.activateBook);
        activateBookLabel = activateBookButton.getText();
        studentWarning=(TextView)findViewById(R.id.studentWarning);
        studentWarningLayout=(LinearLayout)findViewById(R.id.studentWarningLayout);
        ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
        activateAccessCodeField = (EditText) findViewById(R.id.activateAccessCode);
        activateAccessCodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        activateAccessCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done on the soft keyboard, or Enter pressed down on a hardware keyboard, runs
                // the same path as tapping verify; event is null for plain IME actions, hence the
                // check, and returning true consumes the key while false lets other handlers see
                // it.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    onClick(findViewById(R.id.verifyActivate));
                    return true;
                } else {
                    return false;
                }
            }
        });
        reactivationCodeField = (EditText) findViewById(R.id.reactivationCodeEditText);
        reactivateAccessCodeField = (EditText) findViewById(R.id.reactivateAccessCodeEditText);
        reactivationCodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Same key handling as the activate field, routed to the reactivate verify button; only
        // the reactivation code field gets it, not the second access code field.
        reactivationCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    onClick(findViewById(R.id.verifyReactivate));

                    return true;
                } else {

                    return false;
                }
            }
        });
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        bookTitleText = (TextView) findViewById(R.id.bookTitle);
        validityText = (TextView) findViewById(R.id.validity);
        coverImage = (NetworkImageView) findViewById(R.id.bookImage);
        titleText = (TextView) findViewById(R.id.txt_title);
        bookLayoutTitle = (TextView) findViewById(R.id.titleBookLayout);
        forText=(TextView)findViewById(R.id.forText);

        // All clickable controls share this activity's onClick, which dispatches on view id.
        verifyActivate.setOnClickListener(this);
        activateBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        backActivateBtn.setOnClickListener(this);
        reactivateBtn.setOnClickListener(this);
        verifyReactivate.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        backBook.setOnClickListener(this);
        activateBookButton.setOnClickListener(this);

        // Requests the presenter, which is delivered to onItem; the verify and activate-book
        // branches of onClick call it, so they rely on that delivery having happened.
        ServiceLocator.getInstance().sendEvent("INITIALIZE_BOOKSHELF", this);
    }

    private void configureWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!getResources().getBoolean(R.bool.isTablet))
            setTheme(R.style.MyTheme_NoActionBar);
        setContentView(R.layout.activity_add_product);
    }


    @Override
    public void onItem(Mediator presenter) {
        // The cast means a presenter of any other type fails here with ClassCastException;
        // setActivity hands this activity back so the presenter can call showBookDetails and the
        // other public methods.
        this.presenter = (AddProductView) presenter;
        this.presenter.setActivity(this);
    }

    /**
     * Removes error markers and text from all three code fields, used when leaving a form for page
     * 0.
     */
    private void clearInputs() {
        activateAccessCodeField.setError(null);
        reactivationCodeField.setError(null);
        reactivateAccessCodeField.setError(null);
        activateAccessCodeField.setText("");
        reactivationCodeField.setText("");
        reactivateAccessCodeField.setText("");
    }

    /**
     * Clears the previous cover first so an old book's image does not linger while the new one
     * loads; cover_default shows meanwhile and cover_error on failure through the ImageCache
     * listener, while setImageUrl binds the view to the same URL and loader.
     */
    public void loadCover(String imageUrl) {
        ImageCache cache = ImageCache.getInstance(getApplicationContext());
        ImageLoader mImageLoader = cache.getImageLoader();
        coverImage.setImageResource(0);
        coverImage.setDefaultImageResId(R.drawable.cover_default);
        mImageLoader.get(imageUrl, cache.createImageListener(coverImage, R.drawable.cover_default, R.drawable.cover_error, null));
        coverImage.setImageUrl(imageUrl, mImageLoader);
    }

    /**
     * getCurrentFocus can return null when nothing has focus, hence the guard; the soft keyboard
     * of that view's window is hidden.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void openSupportPage() {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", "https://www.publisher.example/pages/contact-us");
        intent.putExtra("isEnrichmentSecured", false);
        intent.putExtra("title", getString(R.string.COMMON_CUSTOMER_SUPPORT));
        startActivity(intent);
    }

    /**
     * bookTitle, bookCover and accessLevel are required; the validity line comes from the validity
     * field, parsed as a long and formatted by AppUtils, or else from startDate and endDate, which
     * are then required. A missing key or a non-numeric validity throws inside the try, the stack
     * trace is printed and the flipper stays where it was, though any text set before the failure
     * remains.
     */
    public void showBookDetails(JSONObject response) {
        try {
            String bookName = response.getString("bookTitle");
            String bookCoverURL = response.getString("bookCover");
            String accessLevel = response.getString("accessLevel");
            String validity;
            if (response.has("validity")) {
                validity = AppUtils.formatDuration(Long.parseLong(response.getString("validity")), this);
                validityText.setText(getString(R.string.ADD_PRODUCT_VALIDITY_DAYS,validity));
            } else {
                String startDate = response.getString("startDate");
                String endDate = response.getString("endDate");
                validityText.setText(getString(R.string.ADD_PRODUCT_VALIDITY_DATE, startDate, endDate));
            }
            bookTitleText.setText(bookName);
            String action;
            // LEARNER access shows the linked student warning; any other level blanks it and uses
            // INVISIBLE, which keeps the warning's space in the layout, unlike GONE.
            if(accessLevel.equals("LEARNER")) {
                action = getString(R.string.ADD_PRODUCT_FOR_STUDENT);
                showStudentWarning();
                studentWarningLayout.setVisibility(View.VISIBLE);
                studentWarning.setVisibility(View.VISIBLE);
            }
            else {
                action = getString(R.string.ADD_PRODUCT_FOR_TEACHER);
                studentWarning.setText("");
                studentWarningLayout.setVisibility(View.INVISIBLE);
                studentWarning.setVisibility(View.INVISIBLE);
            }
            forText.setText(getString(R.string.ADD_PRODUCT_FOR,action));

            loadCover(bookCoverURL);
            // Animations are set before the page change so page 3 slides up instead of reusing the
            // previous direction.
            animateForward();
            viewFlipper.setDisplayedChild(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the first four characters bold and the Customer Support phrase a link that opens the
     * support page in WebviewActivity. The localized string must contain that exact phrase:
     * otherwise indexOf returns -1, setSpan throws, and the catch in showBookDetails stops page 3
     * from appearing.
     */
    private void showStudentWarning() {
        String warningText=getString(R.string.ADD_PRODUCT_STUDENT_WARNING);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder();

        strBuilder.append(warningText);

        int start = 0;
        int supportIndex = warningText.indexOf("Customer"); // start
        int supportEnd = warningText.indexOf("Customer Support") + "Customer Support".length(); // end of "Customer Support"


        strBuilder.setSpan(
                new StyleSpan(Typeface.BOLD), start, start + 4,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        ClickableSpan clickableSpan=new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openSupportPage();
            }


            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the app's base color with no underline, replacing the default
                // link look.
                ds.setColor(getResources().getColor(R.color.base_color));
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickableSpan,supportIndex,supportEnd,0);

        // LinkMovementMethod is what makes the ClickableSpan respond to taps; without it the
        // phrase would only be colored.
        studentWarning.setMovementMethod(LinkMovementMethod.getInstance());
        studentWarning.setText(strBuilder, TextView.BufferType.SPANNABLE);

    }


    /**
     * Tablets skip the update; in onClick, tablet titles go through bookLayoutTitle instead.
     */
    private void setTitleText(String text) {
        if (!getResources().getBoolean(R.bool.isTablet))
            titleText.setText(text);
    }

    /**
     * Shows a short snackbar through AppUtils, passing Toast.LENGTH_SHORT as its duration.
     */
    private void showToast(String text) {
        AppUtils.showSnackbar(this, text, Toast.LENGTH_SHORT);
    }

    /**
     * Forward moves slide the new page up over a still one; animateBackward keeps the incoming
     * page still and slides the old one down.
     */
    private void animateForward() {
        viewFlipper.setInAnimation(this, R.anim.slide_up);
        viewFlipper.setOutAnimation(this, R.anim.no_slide);
    }

    public void animateBackward() {
        viewFlipper.setInAnimation(this, R.anim.no_slide);
        viewFlipper.setOutAnimation(this, R.anim.slide_down);
    }

    /**
     * Back walks the flipper one level up instead of leaving the screen. The two forms return to
     * page 0 with their inputs cleared, and page 3 returns to the form pendingAction names,
     * keeping its input so the code can be edited and verified again. Only page 0 falls through to
     * the default behaviour.
     */
    @Override
    public void onBackPressed() {
        switch (viewFlipper.getDisplayedChild()) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                animateBackward();
                viewFlipper.showPrevious();
                setTitleText(getResources().getString(R.string.ACTIVATE_CODE));
                clearInputs();
                break;
            case 2:
                activateAccessCodeField.setError(null);
                animateBackward();
                viewFlipper.setDisplayedChild(0);
                clearInputs();
                break;
            case 3:
                animateBackward();
                if(pendingAction == R.id.verifyActivate) viewFlipper.setDisplayedChild(2);
                else viewFlipper.setDisplayedChild(1);
                pendingAction=0;
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Closes the keyboard on every click, including those forwarded from the editor listeners.
        hideKeyboard(getCurrentFocus());

        switch (view.getId()) {
            // On phones these back buttons close the screen at once, and on tablets they step back
            // one page; btnClose below does the reverse.
            case R.id.back:
            case R.id.backActivate:
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    finish();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.backBook:
                animateBackward();
                if (pendingAction == R.id.verifyActivate) viewFlipper.setDisplayedChild(2);
                else viewFlipper.setDisplayedChild(1);
                pendingAction = 0;
                break;
            case R.id.reactivateBtn:
                animateForward();
                // showNext from page 0 lands on page 1, the reactivate form, while activate jumps
                // straight to page 2.
                viewFlipper.showNext();
                setTitleText(getResources().getString(R.string.REACTIVATE_ACCESS_CODE));
                break;
            case R.id.activateBtn:
                animateForward();
                viewFlipper.setDisplayedChild(2);
                setTitleText(getResources().getString(R.string.ACTIVATE_CODE));
                break;
            case R.id.verifyActivate:
                // Input that is empty after trimming stops here with a message and leaves
                // pendingAction unchanged.
                if (activateAccessCodeField.getText().toString().trim().
                        equalsIgnoreCase("")) {
                    showToast(getResources().getString(R.string.SIGNUP_EMPTY_FIELDS_MSG));
                    return;
                }
                // Set before the presenter call so the book page knows which form to return to;
                // the label is reset because an earlier reactivate attempt may have renamed the
                // button.
                pendingAction=R.id.verifyActivate;
                activateBookButton.setText(activateBookLabel);
                if(getResources().getBoolean(R.bool.isTablet)) bookLayoutTitle.setText(R.string.ACTIVATE_CODE);
                presenter.setChecked(activateAccessCodeField.getText().toString().trim(), true);
                break;
            case R.id.verifyReactivate:
                // Both the reactivation code and the access code must be non-blank.
                if (reactivationCodeField.getText().toString().trim().equals("") ||
                        reactivateAccessCodeField.getText().toString().trim().equals("")) {
                    showToast(getResources().getString(R.string.SIGNUP_EMPTY_FIELDS_MSG));
                    return;
                }

                // true marks the verify step, as with setChecked above; the activate-book branch
                // sends the same trimmed values with false.
                presenter.showDialog(reactivationCodeField.getText().toString().trim(), reactivateAccessCodeField.getText().toString().trim(), true);
                pendingAction= R.id.verifyReactivate;
                if(getResources().getBoolean(R.bool.isTablet)) bookLayoutTitle.setText(R.string.REACTIVATE_ACCESS_CODE);
                activateBookButton.setText(R.string.REACTIVATE);
                break;
            case R.id.btnClose:
                if(getResources().getBoolean(R.bool.isTablet)) finish();
                else onBackPressed();
                break;
            case R.id.activateBook:
                // Re-reads the fields rather than codes stored at verify time, which works because
                // returning from page 3 does not clear them; a pendingAction of 0 falls into the
                // reactivate branch.
                if (pendingAction == R.id.verifyActivate){
                    presenter.setChecked(activateAccessCodeField.getText().toString().trim(), false);}

                else{
                    presenter.showDialog(reactivationCodeField.getText().toString().trim(),
                            reactivateAccessCodeField.getText().toString().trim(), false);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // DataManager is initialised again with this activity on every resume, not only at
        // creation.
        DataManager.init(this);
    }
}
