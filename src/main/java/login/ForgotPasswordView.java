/*
 * Drives a two-panel forgot-password screen: one panel takes an email address and asks the
 * activity to send a reset, and the other takes and confirms a new password and hands it to the
 * activity. The activity must call initViews once its content view comes from getLayoutId, because
 * every field lookup and listener depends on those views. setResetMode switches which panel is
 * visible and records the mode. The mode then decides whether the return-to-sign-in link and
 * handleBack restart the login screen or just finish this activity. Input is checked locally,
 * failures are shown in a snackbar, and only valid input reaches sendUserName or sendNewPassword.
 */
package login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.book.reader.AppUtils;

import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cambridge.he.spiral.R;

public class ForgotPasswordView {

    private Resources resources;
    private ForgotPasswordActivity activity;
    public Button forgotPasswordButton, saveNewPasswordButton;
    private TextView returnToSignInView;
    private RelativeLayout forgotPasswordLayout, resetPasswordLayout;
    private EditText emailField, newPasswordField, confirmPasswordField;
    private AppUtils accountService;
    /**
     * False until setResetMode(true) is called; read by the return-to-sign-in link and handleBack.
     */
    private boolean resetMode = false;

    public ForgotPasswordView(ForgotPasswordActivity activity) {
        this.activity = activity;
        resources = activity.getResources();
        // The shared AppUtils instance is initialised before it is fetched; here it is used only
        // for the email check.
        AppUtils.initInstance();
        accountService = AppUtils.getInstance();

    }

    /**
     * Relies on emailField being bound by initViews; its window token is used even while the reset
     * panel is showing, since both panels sit in the same activity window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    /**
     * The Enter key and the buttons call the same sendResetEmail and savePassword, so validation
     * is identical whichever way the user submits.
     */
    private void bindListeners() {
        forgotPasswordButton.setOnClickListener(clickListener);
        saveNewPasswordButton.setOnClickListener(clickListener);
        returnToSignInView.setOnClickListener(clickListener);

        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter triggers the action, so one press sends once; every
                // other event returns false and gets the field's normal handling.
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    sendResetEmail();
                    return true;
                }
                return false;
            }
        });

        confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    savePassword();
                    return true;
                }
                return false;
            }
        });
    }

    private void setForgotLayoutVisibility(int visibility){
        forgotPasswordLayout.setVisibility(visibility);
    }

    private void setResetLayoutVisibility(int visibility){
        resetPasswordLayout.setVisibility(visibility);
    }

    private void showMessage(String message) {
        AppUtils.showSnackbar(activity, message, -1);
    }

    /**
     * One listener shared by the three clickable views, dispatching on view id; it is assigned as
     * a field before any constructor body runs, so bindListeners always finds it set.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btnForgotPassword :
                    sendResetEmail();
                    break;
                case R.id.btnSaveNewPassword :
                    savePassword();
                    break;
                case R.id.txtReturnToSignIn :
                    // Same choice as handleBack: in reset mode a fresh login task starts,
                    // otherwise this activity simply finishes.
                    if(resetMode) {
                        navigateToLogin();
                    } else {
                        activity.finish();
                    }
                    break;
            }
        }
    };

    private void sendResetEmail(){
        hideKeyboard();
        // Trimmed so surrounding spaces neither fail validation nor reach the activity.
        String email = emailField.getText().toString().trim();
        if(accountService.isValidEmail(email)) {
            activity.sendUserName(email);
        } else {
            showMessage(resources.getString(R.string.COMMON_INVALID_EMAIL));
        }
    }

    private void savePassword(){
        hideKeyboard();
        // Both values are trimmed, so an all-space entry counts as empty and passwords are
        // compared and sent without leading or trailing spaces.
        String password = newPasswordField.getText().toString().trim(), confirmPassword = confirmPasswordField.getText().toString().trim();
        if(password.equals("") || confirmPassword.equals("")) {
            showMessage(resources.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
            return;
        }

        // Stricter password rule, switched on and off by a resource flag
        if(resources.getBoolean(R.bool.isToValidatePasswordWithRegex)) {
            // With the flag on, Abcdefg1 passes but abcdefg1 (no upper case) stops here with the
            // not-valid message, before the match check.
            if (!isPasswordValid(password)) {
                showMessage(resources.getString(R.string.COMMON_PASSWORD_NOT_VALID));
                return;
            }
        }

        // Checks run in order: empty, optional pattern, match, then length. For example, abc12
        // typed in both fields with the flag off passes the match but fails at length 5 with the
        // not-valid message.
        if(!password.equals(confirmPassword)){
            showMessage(resources.getString(R.string.COMMON_PASSWORD_DOESNT_MATCH));
        } else {
            if(password.length() < 6) {
                showMessage(resources.getString(R.string.COMMON_PASSWORD_NOT_VALID));
            } else {
                // Reached only when every earlier check has passed.
                activity.sendNewPassword(password);
            }
        }
    }

    /**
     * Clear the email field
     */
    public void clearEmail() {
        emailField.setText("");
    }

    public int getLayoutId() {
        return R.layout.forgot_password;
    }

    /**
     * Must run after the activity's content view is set from getLayoutId; otherwise findViewById
     * returns null and bindListeners fails on a null reference.
     */
    public void initViews() {
        forgotPasswordButton = (Button) activity.findViewById(R.id.btnForgotPassword);
        emailField = (EditText) activity.findViewById(R.id.edtEmailAddress);
        newPasswordField = (EditText) activity.findViewById(R.id.edtNewPassword);
        confirmPasswordField = (EditText) activity.findViewById(R.id.edtConfirmPassword);
        saveNewPasswordButton = (Button) activity.findViewById(R.id.btnSaveNewPassword);
        returnToSignInView = (TextView) activity.findViewById(R.id.txtReturnToSignIn);
        forgotPasswordLayout = (RelativeLayout) activity.findViewById(R.id.forgotPasswordLayout);
        resetPasswordLayout = (RelativeLayout) activity.findViewById(R.id.resetPasswordLayout);

        String signInText = resources.getString(R.string.FORGOT_SIGNIN_TEXT);
        // The sign-in text is a string resource holding HTML; LinkMovementMethod lets any links in
        // it respond to taps.
        returnToSignInView.setText(Html.fromHtml(signInText));
        returnToSignInView.setMovementMethod(LinkMovementMethod.getInstance());

        // Listeners are bound last, after every view field has been assigned.
        bindListeners();
    }

    public boolean isPasswordValid(String password)
    {
        Pattern pattern;
        Matcher matcher;

        // Requires at least one digit, one lower-case letter and one upper-case letter, no
        // whitespace, and 8 or more characters; matches() must cover the whole string.
        final String PASSWORD_REGEXP = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?!.*\\s).{8,}$";

        // The pattern is compiled again on each call.
        pattern = Pattern.compile(PASSWORD_REGEXP);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }

    public void navigateToLogin() {
        // Releases the activity's mediator before leaving. The flags clear the current task, so
        // the login screen starts as its only activity and back cannot return here.
        activity.releaseDataSchemeMediator();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Shows exactly one of the two panels and stores the flag for later navigation choices.
     */
    public void setResetMode(boolean resetMode) {
        this.resetMode = resetMode;
        if(resetMode) {
            setForgotLayoutVisibility(View.GONE);
            setResetLayoutVisibility(View.VISIBLE);
        } else {
            setForgotLayoutVisibility(View.VISIBLE);
            setResetLayoutVisibility(View.GONE);
        }
    }

    /**
     * For the activity's back handling; mirrors the return-to-sign-in link.
     */
    public void handleBack(){
        if(resetMode) {
            navigateToLogin();
        } else {
            activity.finish();
        }
    }
}
