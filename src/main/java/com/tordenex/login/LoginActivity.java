/*
 * Drives the login screen. It collects organization, user name, password and an optional alternate
 * server address, packs them with device details into a UserInfo, and hands that to
 * LoginMediator.loginWithDeviceName. The mediator arrives through onItem after setupViews
 * registers a LoginCommand and sends INITIALIZE_LOGIN through the shared ServiceLocator, which
 * deep-link and back-press cleanup also use. Resource booleans turn features on or off, including
 * the organization field, the alternate-server toggle, the browser forgot-password page and the
 * register-success banner. Field values and a pending-login flag survive recreation, and a login
 * is resubmitted on restore if DataManager reported it was showing.
 */
package com.tordenex.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordenex.main.BaseActivity;
import com.tordenex.webview.WebviewActivity;

import app.storage.ItemCallback;

import app.book.data.UserInfo;

import org.cambridge.he.spiral.R;

import app.book.reader.AppUtils;

import app.core.ServiceLocator;

import login2.LoginMediator;

import app.core.Mediator;

import app.login.LoginCommand;

import data.DataManager;

import config.ServerConfig;

import login.ActivityHolder;

public class LoginActivity extends BaseActivity implements ItemCallback {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_NAME = "userName";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ORGANIZATION = "organization";
    private static final String KEY_PASSWORD_STATE = "passwordState";

    /**
     * True in the saved bundle when a login was in progress, so onCreate submits it again.
     */
    private static final String START_LOGIN = "START_LOGIN";

    private LoginMediator loginPresenter;

    private EditText organizationField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText serverAddressField;
    private CheckBox showPasswordCheckBox;
    private ImageButton altServiceToggle;
    public Button loginButton;

    private TextView forgotPasswordLink;
    private TextView signUpLink;
    private TextView accountActivateText;
    private LinearLayout accountActivateLayout;

    /**
     * Read from the useAltServiceURL resource in initViews. When true, the server-address toggle
     * is shown and the typed address is captured before requests.
     */
    private boolean useAltServiceUrl = false;


    private ServiceLocator mediatorFacade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initInstance();
        // appSettings and resources are needed later by buildLoginRequest, so they must be set
        // before any login can be submitted.
        appSettings = AppUtils.getInstance();
        resources = getResources();
        if(resources.getBoolean(R.bool.useLanguageOptionInBookshelf))
            appSettings.applySavedLanguage(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        String serverAddress = "https://api.prod.example";
        // Each creation resets the base URL to the default. A typed alternate address reaches
        // ServerConfig only through useServerAddress, while submitLogin passes it as the UserInfo
        // tag instead.
        ServerConfig.setBaseUrl(serverAddress);

        // initViews must run before the state is restored, because it binds the fields the saved
        // values are written into.
        initViews();
        DataManager.init(this);
        if (savedInstanceState != null) {
            // The organization field gets the value saved under KEY_ORGANIZATION.
            organizationField.setText(savedInstanceState.getString(KEY_ORGANIZATION));
            usernameField.setText(savedInstanceState.getString(KEY_NAME));
            passwordField.setText(savedInstanceState.getString(KEY_PASSWORD));
            showPasswordCheckBox.setChecked(savedInstanceState.getBoolean(KEY_PASSWORD_STATE));
            // Re-applies the input type so the password's visibility matches the restored
            // checkbox.
            togglePasswordVisibility(showPasswordCheckBox);
        }
        if(Boolean.valueOf(getResources().getBoolean(R.bool.showLinksOnLogin))) {
            new ActivityHolder(this).release();
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean(START_LOGIN))
        {
            // submitLogin dereferences loginPresenter, so this relies on onItem having been called
            // during the INITIALIZE_LOGIN event sent from initViews.
            this.submitLogin();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("DeepLinking", "LoginActivity---onDestroy()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Organization and user name are saved trimmed, and the password untrimmed, matching how
        // buildLoginRequest reads them.
        outState.putString(KEY_ORGANIZATION, organizationField.getText().toString().trim());
        outState.putString(KEY_NAME, usernameField.getText().toString().trim());
        outState.putString(KEY_PASSWORD, passwordField.getText().toString());
        outState.putBoolean(KEY_PASSWORD_STATE, showPasswordCheckBox.isChecked());

        if (DataManager.getInstance() != null)
        {
            // Without a DataManager instance the flag is never written, and getBoolean later reads
            // it as false.
            outState.putBoolean(START_LOGIN, DataManager.getInstance().isShowing());
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItem(Mediator m) {
        this.loginPresenter = (LoginMediator) m;
    }

    private void bindListeners() {
        loginButton.setOnClickListener(clickListener);
        showPasswordCheckBox.setOnClickListener(clickListener);
        altServiceToggle.setOnClickListener(clickListener);

        if (forgotPasswordLink != null) {
            forgotPasswordLink.setOnClickListener(clickListener);
        }

        if (signUpLink != null) {
            signUpLink.setOnClickListener(clickListener);
        }

        passwordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter submits, so the down and up events of one press do not
                // log in twice. Returning true consumes the event.
                if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });
    }

    private void captureServerAddress() {
        // Stores the raw, untrimmed text. An empty field gives the empty string, which
        // buildLoginRequest treats as no alternate server.
        serverAddressValue = serverAddressField.getText().toString();
    }

    /**
     * A typed server address also serves the requests made before a login: sign-up and the
     * password requests.
     */
    private void useServerAddress() {
        if (useAltServiceUrl) {
            captureServerAddress();
            if (!serverAddressValue.isEmpty()) {
                ServerConfig.setBaseUrl(serverAddressValue);
                ServerConfig.setServiceUrl(serverAddressValue);
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_login:
                    submitLogin();
                    break;
                case R.id.cb_show_password:
                    togglePasswordVisibility(v);
                    break;
                case R.id.altServiceURLSetting:

                    // Switches between VISIBLE and INVISIBLE, so the panel keeps its layout space
                    // while hidden.
                    if (serverAddLayout.getVisibility() == View.VISIBLE) {
                        serverAddLayout.setVisibility(View.INVISIBLE);
                    } else {
                        serverAddLayout.setVisibility(View.VISIBLE);
                    }

                    break;
                case R.id.txtForgotPassword:
                    useServerAddress();
                    // The resource chooses between an external browser page and the in-app
                    // ForgotPasswordActivity. The deep-linking proxy is cleared in both cases.
                    if(getResources().getBoolean(R.bool.isToOpenForgotPasswordInBrowser)){
                        openForgotPasswordInBrowser();
                    } else {
                        openForgotPassword();
                    }

                    clearDeeplinkingProxy();
                    break;
                case R.id.txtSignUp:
                    useServerAddress();
                    openSignUp();
                    clearDeeplinkingProxy();
                    break;

                default:
                    break;
            }

        }
    };

    private LinearLayout serverAddLayout;
    /**
     * Starts empty and is changed only by captureServerAddress, which runs only when
     * useAltServiceUrl is true.
     */
    private String serverAddressValue = "";

    private void openContactSupport() {
        Intent intent = new Intent(this, WebviewActivity.class);

        intent.putExtra("url", "https://www.publisher.example/pages/contact-us");
        intent.putExtra("isEnrichmentSecured", false);
        intent.putExtra("title", getString(R.string.COMMON_CUSTOMER_SUPPORT));

        startActivity(intent);
    }

    private void openForgotPassword() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // False opens ForgotPasswordActivity in request mode, where it sends a user name rather
        // than a new password.
        intent.putExtra("resetPassword", false);
        startActivity(intent);
    }

    private void openForgotPasswordInBrowser(){
        // startActivity throws when no app handles the view intent. The catch drops any such
        // exception, so the tap then has no effect.
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.university-press.example/highereducation/services/contact-and-help/technical-faq"));
            startActivity(browserIntent);
        }catch(Exception e){

        }
    }

    private void openSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    public IBinder getPasswordWindowToken() {
        return passwordField.getWindowToken();
    }

    @Override
    public boolean onTouchEvent(MotionEvent arg1) {
        Log.d("onTouchEvent", "-----onTouchEvent----");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getCurrentFocus()!=null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    private void showAccountActivateInfo() {
        String contactUs = getString(R.string.ACCOUNT_ACTIVATE_INFO);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(contactUs);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openContactSupport();
            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setColor(getResources().getColor(R.color.base_color));
            }
        };
        // The span covers the first occurrence of the literal phrase contact us, so the string
        // resource must contain it in exactly that form.
        ssb.setSpan(clickableSpan, contactUs.indexOf("contact us"), contactUs.indexOf("contact us") + "contact us".length(), 0);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        accountActivateText.setMovementMethod(LinkMovementMethod.getInstance());
        accountActivateText.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    private void setAltServiceVisibility(int status){
        if (altServiceToggle.getVisibility() != status) {
            altServiceToggle.setVisibility(status);
        }
    }

    public void initViews() {
        this.mediatorFacade = ServiceLocator.getInstance();

        loginButton = ((Button)findViewById(R.id.btn_login));
        organizationField = (EditText) findViewById(R.id.edt_organization);
        usernameField = (EditText) findViewById(R.id.edt_username);
        passwordField = (EditText) findViewById(R.id.edt_password);
        passwordField.setTypeface(usernameField.getTypeface());
        serverAddressField = (EditText) findViewById(R.id.edt_server_add);
        showPasswordCheckBox = ((CheckBox)findViewById(R.id.cb_show_password));
        altServiceToggle = (ImageButton) findViewById(R.id.altServiceURLSetting);
        serverAddLayout = (LinearLayout) findViewById(R.id.rl_server_add);
        forgotPasswordLink = (TextView) findViewById(R.id.txtForgotPassword);
        signUpLink  = (TextView) findViewById(R.id.txtSignUp);


        accountActivateText = (TextView) findViewById(R.id.acctActivateInfoText);
        accountActivateLayout = (LinearLayout) findViewById(R.id.accountActivateInfo);
        // GONE hides the field, but buildLoginRequest still reads it, so a hidden field
        // contributes its text, normally empty.
        if(!Boolean.valueOf(getResources().getBoolean(R.bool.showOrganization))){
            organizationField.setVisibility(View.GONE);
        }
        useAltServiceUrl = getResources().getBoolean(R.bool.useAltServiceURL);
        updateAltServiceVisibility();
        setupViews();
    }

    private void setupViews() {
        String showPassword = getResources().getString(R.string.LOGIN_SHOW_PASSWORD);
        showPasswordCheckBox.setText(" " + showPassword);

        String signupText = getString(R.string.LOGIN_SIGNUP_TEXT);
        if (signUpLink != null) {
            signUpLink.setText(Html.fromHtml(signupText));
        }

        // The command is put unconditionally, replacing any cached one. The event then passes this
        // activity as the ItemCallback that receives the LoginMediator.
        this.mediatorFacade.putCache("INITIALIZE_LOGIN", new LoginCommand());
        this.mediatorFacade.sendEvent("INITIALIZE_LOGIN", this);

        bindListeners();
        // The banner is decided only when the isFromDeeplinking extra is present. It is shown when
        // both the resource and the extra are true and hidden otherwise. Without the extra the
        // layout keeps its default visibility.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("isFromDeeplinking")) {
            if (getResources().getBoolean(R.bool.Show_Register_Success_On_Login) && getIntent().getBooleanExtra("isFromDeeplinking", false)) {
                accountActivateLayout.setVisibility(View.VISIBLE);
                showAccountActivateInfo();

                clearDeeplinkingProxy();
            } else {
                accountActivateLayout.setVisibility(View.GONE);
            }
        }
    }

    public void clearDeeplinkingProxy(){
        if(this.mediatorFacade.hasModel("DEEPLINKING_PROXY")){
            Log.d("Deep", "destroyDataSchemeInstance--Mediator");
            this.mediatorFacade.getModel("DEEPLINKING_PROXY");
        }
    }

    private AppUtils appSettings;
    private Resources resources;

    private UserInfo buildLoginRequest(){
        String password = passwordField.getText().toString();

        String androidId = appSettings.getAndroidId(this);
        final UserInfo userInfo = new UserInfo();
        userInfo.setDeviceId(androidId);
        userInfo.setTablet(getResources().getBoolean(R.bool.isTablet));
        userInfo.setAndroidVersion(appSettings.getOsVersion());
        userInfo.setDeviceName(appSettings.getDeviceModel());
        userInfo.setAuthenticationMode("2");
        userInfo.setOrganizationCode(organizationField.getText().toString().trim());
        userInfo.setName(usernameField.getText().toString().trim());
        userInfo.setPassword(password);
        userInfo.setTag(serverAddressValue);
        // With isRapplesModel on, the model type is 1 when no alternate address was captured and 2
        // otherwise. For example, a captured non-empty address gives 2.
        if(resources.getBoolean(R.bool.isRapplesModel)){
            if (serverAddressValue.equals("")) {
                userInfo.setRapplesModelType(1);
            } else {
                userInfo.setRapplesModelType(2);
            }
        }
        return userInfo;
    }

    private void togglePasswordVisibility(View v) {
        CheckBox cb = (CheckBox) v;

        if (cb.isChecked()) {
            // The typeface is reset after every input-type change because applying a password
            // variation switches the field to a monospace face.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            passwordField.setTypeface(usernameField.getTypeface());
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordField.setTypeface(usernameField.getTypeface());
        }
        // Puts the cursor after the last character, for example at index 8 for an eight-character
        // password.
        passwordField.setSelection(passwordField.getText().length());
    }

    private void updateAltServiceVisibility() {
        if (useAltServiceUrl) {
            setAltServiceVisibility(View.VISIBLE);
        } else {
            setAltServiceVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // mediatorFacade is null after an earlier back press, so repeating one skips all cleanup.
        if (mediatorFacade == null) {
            return;
        }

        if(this.loginPresenter != null){
            this.mediatorFacade.getEvent("LoginViewMediator");
        }

        if(mediatorFacade.hasModel("INITIALIZE_LOGIN")){
            this.mediatorFacade.removeCache("INITIALIZE_LOGIN");
        }

        if(mediatorFacade.hasEvent("ApplicationMediator")) {
            this.mediatorFacade.getEvent("ApplicationMediator");
        }

        // reset is called on the shared ServiceLocator and the field is dropped.
        // finishAndRemoveTask then closes the whole task, not just this activity.
        mediatorFacade.reset();
        mediatorFacade = null;

        finishAndRemoveTask();
    }

    private void submitLogin() {

        if (useAltServiceUrl) {
            // Captures the typed address only when the alternate-server feature is on. The address
            // travels as the UserInfo tag, not through ServerConfig.
            captureServerAddress();
        }

        final UserInfo userInfo = buildLoginRequest();

        this.loginPresenter.loginWithDeviceName(userInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds this activity to the mediator on every resume. Since this dereferences
        // loginPresenter, onItem must have run during onCreate.
        this.loginPresenter.setActivity(this);

        // DataManager is re-initialized with this activity only when an instance exists and is not
        // showing.
        if(DataManager.getInstance() != null && !DataManager.getInstance().isShowing()) {
            DataManager.init(this);
        }
    }

    @Override
    protected void onPause() {
        // Re-applies the checkbox's current state to the password field before the activity
        // pauses.
        togglePasswordVisibility(showPasswordCheckBox);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1, RESULT_OK submits the login again and RESULT_CANCELED closes this
        // screen. Any other code or result only reaches the superclass.
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                submitLogin();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
