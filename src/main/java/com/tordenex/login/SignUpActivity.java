/*
 * Runs a sign-up form that can load a list of schools into a searchable auto-complete field. It
 * also offers a date-of-birth picker that holds chosen dates to a minimum age, then checks the
 * input and passes a JSON payload to a LoginMediator. The mediator arrives through the
 * ItemCallback method onItem after onCreate sends the INITIALIZE_LOGIN event, and both school
 * loading and sign-up go through it. The shared calendar field holds the chosen date of birth:
 * dateSetListener writes it, and formatDate reads it for the shown text and the payload. Resource
 * flags turn on the school list, last name, date of birth and regex password rule.
 */
package com.tordenex.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.main.BaseActivity;
import com.tordenex.webview.WebviewActivity;

import app.core.Mediator;

import login2.LoginMediator;

import app.storage.ItemCallback;

import app.core.ServiceLocator;

import data.DataManager;

import app.book.data.School;
import app.book.data.SchoolListResponse;

import app.bookshelf.FilterableSpinnerAdapter;

import app.book.reader.AppUtils;
import app.book.reader.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ItemCallback so onItem can receive the mediator; most behaviour comes from view
 * listeners set in onCreate, bindViews, initSchoolField and initSchoolList.
 */
@Instrumented
public class SignUpActivity extends BaseActivity implements ItemCallback {
    /**
     * Caches schools list
     */
    private ArrayList<School> schools;

    /**
     * Stores schools list
     */
    private ArrayList<School> schoolsCopy;

    /**
     * Presenter for the view (SignUpActivity)
     */
    private LoginMediator presenter;

    /**
     * School picked from the dropdown; reset to null when the school text becomes empty or the
     * form is cleared. submitSignUp treats null, and the placeholder with id "0", as no selection.
     */
    private School selectedSchool;

    private EditText usernameField;

    private EditText emailField;

    /**
     * Stores password of the user
     */
    private EditText passwordField;

    /**
     * Confirm password of the user
     */
    private EditText confirmPasswordField;
    private EditText lastNameField;
    /**
     * Filled only by refreshDobField after a date is picked; its touch listener opens the picker
     * instead of the keyboard.
     */
    private EditText dobField;

    /**
     * Input fields and buttons for input
     */
    private Button signUpButton;
    private TextView signInText;
    private TextView acceptanceText;
    private CheckBox ageCheckBox;
    private CheckBox promotionCheckBox;

    /**
     * Assigned only in initSchoolList from a resource flag; gates the school check, the school id
     * in the payload and the school reset in clearForm.
     */
    private Boolean schoolListEnabled;

    /**
     * Placeholder entry shown when a school search has no matches
     */
    private School noResultsSchool;

    /**
     * Auto-complete field used as a searchable school picker; onSchoolsLoaded installs its
     * adapter.
     */
    private AutoCompleteTextView schoolSpinner;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        schoolsCopy = new ArrayList<School>();
        // Must come first: every statement after it uses the bound fields, and through
        // initSchoolField it also creates noResultsSchool.
        bindViews();

        // Sets the button's starting opacity from the age box and DOB text; with the DOB still
        // empty the button is dimmed to 0.5.
        if (ageCheckBox != null && ageCheckBox.getVisibility() != View.GONE) {
            updateSignUpButton();
        }

        // The promotions opt-in starts ticked whenever the box is shown.
        if (promotionCheckBox != null && promotionCheckBox.getVisibility() != View.GONE) {
            promotionCheckBox.setChecked(true);
        }
        signUpButton.setOnClickListener(clickListener);
        // The string is HTML; LinkMovementMethod makes its links tappable, and tapping the text
        // itself finishes the activity through clickListener.
        String html = getString(R.string.FORGOT_SIGNIN_TEXT_REGISTER);
        signInText.setText(Html.fromHtml(html));
        signInText.setMovementMethod(LinkMovementMethod.getInstance());
        signInText.setOnClickListener(clickListener);

        // acceptanceText may be absent from the layout, hence the null check; a tap opens the
        // terms page.
        if (acceptanceText != null) {
            String acceptanceHtml = getString(R.string.SIGNUP_COLLINS_ACCEPTANCE_MESSAGE);
            acceptanceText.setText(Html.fromHtml(acceptanceHtml));
            acceptanceText.setMovementMethod(LinkMovementMethod.getInstance());
            acceptanceText.setOnClickListener(clickListener);
        }

        if (ageCheckBox != null && ageCheckBox.getVisibility() != View.GONE) {
            ageCheckBox.setOnClickListener(clickListener);
        }

        // Enter in the last password field submits the form; acting only on ACTION_UP avoids a
        // second submit from the key-down event of the same press.
        confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    submitSignUp();
                    return true;
                }
                return false;
            }
        });
        // Returning true for every event consumes the touch, so the field never takes focus or
        // shows the keyboard; the picker opens when the finger lifts.
        dobField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker();
                }
                return true;
            }
        });

        // presenter is assigned only in onItem, so the setActivity call below depends on that
        // callback having run with the mediator by then.
        ServiceLocator.getInstance().sendEvent("INITIALIZE_LOGIN", this);


        presenter.setActivity(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        DataManager.init(this);

        // Schools are requested again on each resume until a non-empty list is stored; after that,
        // resumes skip initSchoolList.
        if (schools == null || schools.size() == 0) {
            initSchoolList();
        }
    }

    /**
     * Clears all input fields of the form.
     */
    public void clearForm() {
        usernameField.setText("");
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        lastNameField.setText("");
        dobField.setText("");
        // The school text and selection are reset only when the school list is enabled.
        if(schoolListEnabled){
            schoolSpinner.setText("");
            selectedSchool = null;
        }

    }

    private void initSchoolField() {

        schoolSpinner.setThreshold(0);


        // Returning false from onCreateActionMode stops the text-selection action mode from
        // starting, so no copy/paste actions appear on the school field.
        schoolSpinner.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        // Focus opens the list only once schools are loaded; losing focus, or gaining it with no
        // list, restores the header hint and spinner background.
        schoolSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && null != schools && schools.size() > 0) {
                    schoolSpinner.showDropDown();
                    schoolSpinner.setHint(R.string.COMMON_SEARCH_SCHOOL);
                    schoolSpinner.setBackgroundResource(R.drawable.border_stroke_bg);
                } else {
                    //if the expanded dropdown is collapsed, then hint text and Background would be reverted
                    schoolSpinner.setHint(R.string.COMMON_SCHOOL_HEADER);
                    schoolSpinner.setBackgroundResource(R.drawable.spinner_background);
                }

            }
        });
        // A tap with no list loaded starts a load instead of showing an empty dropdown.
        schoolSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasNoSchools()) {
                    loadSchools();
                } else {
                    schoolSpinner.showDropDown();
                }
            }
        });
        schoolSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //dismiss Keyboard after selecting the school
                InputMethodManager im = (InputMethodManager) SignUpActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                // The item comes from the adapter, so it may be noResultsSchool when a search has
                // no matches.
                selectedSchool = (School) parent.getItemAtPosition(position);
                //if the expanded dropdown is collapsed, then hint text and Background would be reverted
                schoolSpinner.setHint(R.string.COMMON_SCHOOL_HEADER);
                schoolSpinner.setBackgroundResource(R.drawable.spinner_background);
                schoolSpinner.clearFocus();
                // Picking the placeholder clears the text. The empty text makes the watcher below
                // reset selectedSchool to null and, with schools loaded, reopen the list, so the
                // placeholder does not stay selected.
                if (selectedSchool == noResultsSchool) {
                    schoolSpinner.setText("");
                }
            }
        });


        schoolSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the text drops the current selection; other edits leave selectedSchool
                // unchanged.
                if (s.toString().trim().isEmpty() == true) {
                    selectedSchool = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().isEmpty() == true) {
                    if (!hasNoSchools()) {
                        // performClick runs the click listener above, which shows the full
                        // dropdown again.
                        schoolSpinner.performClick();
                    }
                }
            }
        });

        // Its id "0" is the value submitSignUp rejects as no school.
        noResultsSchool = new School();
        noResultsSchool.setSchoolName("No Results Found");
        noResultsSchool.setId("0");
    }

    /**
     * click listener for the views
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches on view id because the same listener is attached to the button, sign-in
            // text, acceptance text and age box.
            if (v.getId() == R.id.btn_signup) {
                submitSignUp();

            } else if (v.getId() == R.id.txtSignIn) {
                finish();
            } else if (v.getId() == R.id.acceptance_text) {
                openTermsPage();
            } else if (v.getId() == R.id.cb_acceptance) {
                // Ticking or unticking the age box only updates the button opacity.
                updateSignUpButton();
            }
        }
    };

    /**
     * Holds the date of birth picked so far; it starts at the current date and time, and in this
     * class only dateSetListener changes it.
     */
    Calendar calendar = Calendar.getInstance();

    private void showDatePicker() {
        //Freeze dates beyond permitted user's age from current year onwards
        int prevSelectedYear = calendar.get(Calendar.YEAR);
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);

        // Opens on the earlier of the last chosen year and the current year minus DOB_validation.
        // For example, with DOB_validation 13 and calendar still at today, the picker opens 13
        // years back, while an older year picked earlier is kept. Month and day come from
        // calendar.
        int initialYear = (prevSelectedYear >= (currentYear - getResources().getInteger(R.integer.DOB_validation)) ? (currentYear - getResources().getInteger(R.integer.DOB_validation)) : prevSelectedYear);
        new DatePickerDialog(SignUpActivity.this, dateSetListener, initialYear, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {
            private boolean shown = true;

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                int validationYears = getContext().getResources().getInteger(R.integer.DOB_validation);
                Calendar now = Calendar.getInstance();

                // With limit year L = current year minus validationYears, any date after today's
                // month and day in year L is pulled back. A later day in this or a later month
                // snaps to today in year L; a later month keeps its day but takes this month and
                // year L; a later year keeps month and day but takes year L. Months are zero-based
                // on both sides.
                if (dayOfMonth > now.get(Calendar.DAY_OF_MONTH) && month >= now.get(Calendar.MONTH) && year >= (now.get(Calendar.YEAR) - validationYears))
                    setDate((now.get(Calendar.YEAR) - validationYears), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                else if (month > now.get(Calendar.MONTH) && year >= (now.get(Calendar.YEAR) - validationYears))
                    setDate((now.get(Calendar.YEAR) - validationYears), now.get(Calendar.MONTH), dayOfMonth);
                else if (year > (now.get(Calendar.YEAR) - validationYears))
                    setDate((now.get(Calendar.YEAR) - validationYears), month, dayOfMonth);
                else
                    super.onDateChanged(view, year, month, dayOfMonth);
            }

            private void setDate(final int year, final int monthOfYear, final int dayOfMonth) {
                updateDate(year, monthOfYear, dayOfMonth);
            }
        }.show();
    }


    private void showToast(String message) {
        // Messages are shown through AppUtils.showSnackbar with the short duration constant.
        AppUtils.showSnackbar(this, message, Toast.LENGTH_SHORT);
    }

    private String formatDate(String pattern){
        // Locale.US keeps digits and field layout independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        return dateFormat.format(calendar.getTime());
    }
    /**
     * Copies the picked date into calendar before refreshDobField formats it; monthOfYear is
     * zero-based, as Calendar.MONTH expects.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refreshDobField();
        }
    };
    /**
     * Shows the DOB as dd/MM/yyyy, while the payload uses ddMMyyyy. The button opacity is
     * re-evaluated because it depends on this text being non-empty.
     */
    private void refreshDobField(){
        String sdate = formatDate("dd/MM/yyyy");
        dobField.setText(sdate);
        if (ageCheckBox != null && ageCheckBox.getVisibility() != View.GONE) {
            updateSignUpButton();
        }
    }
    /**
     * sign up button action handler
     */
    private void submitSignUp() {
        hideKeyboard();
        // First gate: if the age box is shown and unticked, the method returns with no message,
        // matching the dimmed button.
        if (ageCheckBox != null && ageCheckBox.getVisibility() != View.GONE) {
            if (!ageCheckBox.isChecked()) {
                return;
            }
        }

        // Values are trimmed, so input of only spaces counts as empty below, and the trimmed
        // password is what gets validated and sent.
        String username = usernameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPwd = confirmPasswordField.getText().toString().trim();

        boolean lastnameEnabled = getResources().getBoolean(R.bool.sendLastNameField);
        boolean dobEnabled = getResources().getBoolean(R.bool.sendDOBField);
        String lastname = null;

        // The school is checked before the other fields; the placeholder's id "0" counts as no
        // selection.
        if (schoolListEnabled && (selectedSchool == null || selectedSchool.getId().equalsIgnoreCase("0"))) {
            showToast(getString(R.string.SIGNUP_SELECT_SCHOOL_ERROR));
            return;
        }

        // Last name and DOB are required only when their resource flags are on; isEmptyField shows
        // the empty-fields message itself before the return.
        if (lastnameEnabled) {
            lastname = lastNameField.getText().toString().trim();
            if (isEmptyField(lastname))
                return;
        }

        if(dobEnabled && isEmptyField(dobField.getText().toString().trim())){
            return;
        }

        // All four core fields must be non-empty; otherwise the final else shows the generic
        // empty-fields message.
        if (!username.equals("") && !email.equals("") && !password.equals("") && !confirmPwd.equals("")) {
            // password check
            if(getResources().getBoolean(R.bool.isToValidatePasswordWithRegex) && !isValidPassword(password)){
                showToast(getResources().getString(R.string.COMMON_PASSWORD_NOT_VALID));
                return;
            }
            if (!password.equals(confirmPwd)) {
                showToast(getResources().getString(R.string.COMMON_PASSWORD_DOESNT_MATCH));
                return;
            }
            // email check
            Boolean matches = Patterns.EMAIL_ADDRESS.matcher(email).matches();
            // On an invalid address the email field gets focus with its text selected and the
            // keyboard is requested, so the user can retype at once.
            if (!matches) {
                showToast(getResources().getString(R.string.COMMON_INVALID_EMAIL));
                emailField.setSelectAllOnFocus(true);
                emailField.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
            // Even with regex validation off, a password shorter than six characters is rejected
            // here. For example, "abc12" (5 characters) fails. With the regex on, eight characters
            // are already required.
            if((getResources().getBoolean(R.bool.isToValidatePasswordWithRegex) && !isValidPassword(password)) || password.length() < 6){
                showToast(getResources().getString(R.string.COMMON_PASSWORD_NOT_VALID));
                return;
            }

            // Keys sent: school id, name, optional dateOfBirth, the two consent flags, userName
            // and password.
            JSONObject jsonObject = new JSONObject();
            try {

                if(schoolListEnabled) {
                    jsonObject.put("school", selectedSchool.getId());
                }

                if(lastnameEnabled) {
                    // The last name is folded into name as first and last separated by one space.
                    username += " " + lastname;
                }
                if(dobEnabled){
                    // The DOB comes from calendar in ddMMyyyy form, not from the displayed text.
                    jsonObject.put("dateOfBirth", formatDate("ddMMyyyy"));
                }
                jsonObject.put("name", username);
                // Consent flags are sent only when the age box is shown; the promotion flag
                // reflects the box that onCreate pre-ticks.
                if (ageCheckBox != null && ageCheckBox.getVisibility() != View.GONE) {
                    jsonObject.put("ageConditionAccepted", ageCheckBox.isChecked());
                    jsonObject.put("interestedInPromotions", promotionCheckBox.isChecked());
                }
                // The email address goes under userName; the username field's text goes under
                // name.
                jsonObject.put("userName", email);
                jsonObject.put("password", password);

            } catch (JSONException e) {
                // A JSONException is only logged; the request below still goes ahead with whatever
                // keys were added.
                e.printStackTrace();
            }

            // A network state below 1 is treated as offline, as in loadSchools; otherwise the
            // payload is passed to the mediator.
            if (NetworkUtils.getNetworkState(this) < 1) {
                showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            } else {
                presenter.loginMm(jsonObject);
            }

        } else {
            showToast(getResources().getString(R.string.SIGNUP_EMPTY_FIELDS_MSG));
        }
    }

    private void initSchoolList() {

        // The flag is read again on each call, which happens from onResume while no schools are
        // stored.
        schoolListEnabled = getResources().getBoolean(R.bool.SHOW_SCHOOL_LIST);
        if(!schoolListEnabled)
            return;

        // Returning false leaves the touch to normal handling, so the click and focus listeners
        // set in initSchoolField still run.
        schoolSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (hasNoSchools()) {
                            loadSchools();
                        }
                        break;
                }
                return false;
            }
        });


        // Starts a load right away rather than waiting for a tap.
        loadSchools();
    }

    /**
     * To update Sign-Up button state as per Age check box status, in case 'ageConditionAccepted' used
     */
    private void updateSignUpButton() {
        // Only changes transparency, so the button stays clickable. submitSignUp repeats the age
        // check itself. This method requires ageCheckBox to be present, so its callers check it
        // first.
        if (ageCheckBox.isChecked() && dobField.getText().length() > 0) {
            signUpButton.setAlpha(1f);
        } else {
            signUpButton.setAlpha(.5f);
        }

    }

    /*
     * @Description: Method to request the schools list when a network connection is available
     */
    private void loadSchools() {
        hideKeyboard();
        // When offline only a message is shown and hasNoSchools stays true, so the next tap on the
        // school field tries again.
        if (NetworkUtils.getNetworkState(this) < 1)
            showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
        else {
            // The request goes through the mediator; onSchoolsLoaded is the public method that
            // turns a school-list JSON into the dropdown adapter.
            presenter.loadSearchResults();
        }
    }

    /*
     * @Description: Method to hide keyboard
     */
    private void hideKeyboard() {
        // Views in the activity window share one window token, so this hides the keyboard
        // whichever field has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getConfirmPasswordWindowToken(), 0);
    }

    /**
     * Assigning all the view to the field variables
     */
    private void bindViews() {
        usernameField = findViewById(R.id.edt_username);
        schoolSpinner = findViewById(R.id.spinnerSchools);
        emailField = findViewById(R.id.edt_email);
        passwordField = findViewById(R.id.edt_password);
        // Copying the username field's typeface keeps both password fields in the same font as the
        // other inputs.
        passwordField.setTypeface(usernameField.getTypeface());
        confirmPasswordField = findViewById(R.id.edt_confirm_password);
        confirmPasswordField.setTypeface(usernameField.getTypeface());
        lastNameField = findViewById(R.id.edt_lastname);
        dobField = findViewById(R.id.edt_dob);
        signUpButton = findViewById(R.id.btn_signup);

        signInText = findViewById(R.id.txtSignIn);
        acceptanceText = findViewById(R.id.acceptance_text);
        ageCheckBox = findViewById(R.id.cb_acceptance);
        promotionCheckBox = findViewById(R.id.cb_promotion);
        // Runs last because it configures schoolSpinner, bound above, and creates noResultsSchool.
        initSchoolField();


    }

    private boolean isEmptyField(String value) {
        // Shows the empty-fields message for null or zero-length input; callers pass trimmed text,
        // so spaces alone count as empty.
        if (TextUtils.isEmpty(value)) {
            showToast(getResources().getString(R.string.SIGNUP_EMPTY_FIELDS_MSG));
            return true;
        }
        return false;
    }

    /**
     * To open the Collins Terms and Condition page
     */
    private void openTermsPage() {
        Intent intent = new Intent(this, WebviewActivity.class);
        // WebviewActivity receives the terms link, a title and isEnrichmentSecured set to false
        // through these extras.
        intent.putExtra("url", getString(R.string.SIGNUP_COLLINS_TERMS_CONDITION_LINK));
        intent.putExtra("isEnrichmentSecured", false);
        intent.putExtra("title", getString(R.string.SIGNUP_TERMS_AND_CONDITIONS));
        startActivity(intent);
    }

    /**
     * To Display Search results on Schools Search view
     */
    public void onSchoolsLoaded(JSONObject res) {
        try {
            // The JSON is turned back into a string and parsed by Gson into SchoolListResponse;
            // the New Relic helpers wrap the plain toString and fromJson calls.
            SchoolListResponse schoolListResponse = GsonInstrumentation.fromJson(new Gson(),
                    !(res instanceof JSONObject) ? res.toString() : JSONObjectInstrumentation.toString(res),
                    SchoolListResponse.class);


            ArrayList<School> tempSchoolList = new ArrayList<School>();
            // Copied into a new list. If getSchoolList returns null this throws, the catch below
            // logs it, and the earlier list and adapter stay in place.
            schools = new ArrayList<School>(schoolListResponse.getSchoolList());
            // Clearing focus runs the focus listener's else branch, restoring the header hint and
            // spinner background.
            schoolSpinner.clearFocus();
            schoolSpinner.setHint(R.string.COMMON_SCHOOL_HEADER);

            new ArrayList<School>(schools);
            // noResultsSchool is handed to the adapter, which is why the item listener checks for
            // it.
            FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, schools, noResultsSchool);
            schoolSpinner.setAdapter(adapter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * @Description: Method to check if schools list is loaded
     */
    public boolean hasNoSchools() {
        // True until onSchoolsLoaded has stored a non-empty list; it decides whether taps on the
        // school field load or show the list.
        if (schools == null)
            return true;

        return schools.size() == 0;
    }

    public String getEmail() {
        // Trimmed the same way as in submitSignUp.
        return emailField.getText().toString().trim();
    }

    /**
     * Window token of the confirm password field, used to hide the keyboard
     */
    public IBinder getConfirmPasswordWindowToken() {
        return confirmPasswordField.getWindowToken();
    }

    /*
     * @Description: Method to validate password criteria
     */
    public boolean isValidPassword(final String password) {
        Pattern pattern;
        Matcher matcher;
        // Needs at least one digit, one lower-case and one upper-case letter, no whitespace and
        // eight or more characters. For example, "Secret12" passes, "secret12" fails for lack of
        // an upper-case letter, and "Secret 12" fails for the space.
        final String PASSWORD_PATTERN = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?!.*\\s).{8,}$";
        // The pattern is compiled again on each call.
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);


        return matcher.matches();

    }

    @Override
    public void onItem(Mediator mediator) {
        // Stores the mediator as the presenter used by setActivity, school loading and sign-up.
        presenter = (LoginMediator) mediator;
    }
}
