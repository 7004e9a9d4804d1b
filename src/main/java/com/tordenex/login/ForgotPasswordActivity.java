/*
 * Runs the password-recovery screen in one of two modes, chosen by the launching intent: asking
 * for a reset by user name, or setting a new password with a recovery code. ForgotPasswordView
 * owns the layout, and this activity's public methods wrap the input in JSON and pass it to the
 * LoginMediator. That mediator is assigned only in onItem, the ItemCallback this activity hands
 * over with the INITIALIZE_LOGIN event. initLogin, sendUserName and sendNewPassword all
 * dereference it, so they depend on onItem having run.
 */
package com.tordenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tordenex.main.BaseActivity;

import app.storage.ItemCallback;

import app.core.ServiceLocator;

import app.login.LoginCommand;

import login2.LoginMediator;

import app.core.Mediator;

import data.DataManager;

import deeplink.DataSchemeMediator;

import login.ForgotPasswordView;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements ItemCallback {

    private ForgotPasswordView layoutHelper;
    private ServiceLocator mediatorFacade;
    private LoginMediator loginPresenter;
    /**
     * Stays null unless the activity was launched with resetPassword true. In that case it holds
     * the recoveryCode extra, which is itself null when that extra is absent.
     */
    private String recoveryCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.layoutHelper = new ForgotPasswordView(this);

        // The helper is built before setContentView because the layout id comes from it.
        setContentView(this.layoutHelper.getLayoutId());

        DataManager.init(this);

        // Order matters here: initPresenters sets mediatorFacade, which initLogin reads, and
        // readResetIntent fixes the mode before login is initialized.
        initPresenters();

        readResetIntent();

        initLogin();
    }

    private void initLogin() {
        // The LoginCommand is registered only once, so later creations reuse the cached command.
        // The event is then sent with this activity as its callback.
        if (!mediatorFacade.hasCache("INITIALIZE_LOGIN")) {
            mediatorFacade.putCache("INITIALIZE_LOGIN", new LoginCommand());
        }

        mediatorFacade.sendEvent("INITIALIZE_LOGIN", this);
        this.loginPresenter.setActivity(this);
    }

    public void initPresenters() {
        mediatorFacade = ServiceLocator.getInstance();
        layoutHelper.initViews();
    }

    private void readResetIntent() {
        Intent receivedIntent = getIntent();
        // A missing extra defaults to false, which means request mode by user name.
        boolean isReset = receivedIntent.getBooleanExtra("resetPassword", false);
        layoutHelper.setResetMode(isReset);
        if (isReset) {
            this.recoveryCode = receivedIntent.getStringExtra("recoveryCode");
        }
    }

    @Override
    public void onItem(Mediator m) {
        // The cast fails with ClassCastException if a mediator of another type is delivered.
        this.loginPresenter = (LoginMediator)m;
    }

    public void navigateToLogin() {
        layoutHelper.navigateToLogin();
    }

    public void sendUserName(String userName) {
        // For input jdoe the payload is {"userName":"jdoe"}. If building it fails, null is passed
        // on to the mediator.
        JSONObject user = buildUserNameJson(userName);
        loginPresenter.loginWithUpgrade(user);
    }

    public void sendNewPassword(String newPassword) {
        // In request mode the code is null here, and JSONObject.put with a null value leaves the
        // recoveryCode key out.
        JSONObject recoverJson = buildResetJson(newPassword, this.recoveryCode);

        loginPresenter.login(recoverJson);
    }

    public void dismissLoading() {
        layoutHelper.clearEmail();
    }

    public void releaseDataSchemeMediator() {

        DataSchemeMediator dataSchemeMediator = (DataSchemeMediator) this.mediatorFacade.getEventStrict("DataSchemeMediator");

        // Finishing is skipped when nothing comes back under the DataSchemeMediator name.
        if(dataSchemeMediator != null) {
            dataSchemeMediator.finishActivity();
        }
    }


    private JSONObject buildUserNameJson(String userName) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("userName", userName);
        } catch (Exception e1) {
            e1.printStackTrace();
            jsonObj = null;
        }

        return jsonObj;
    }

    private JSONObject buildResetJson(String password, String code) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("recoveryCode", code);
            jsonObj.put("newPassword", password);
        } catch (Exception e1) {
            e1.printStackTrace();
            jsonObj = null;
        }

        return jsonObj;
    }

    @Override
    public void onBackPressed() {
        // The superclass call runs first, yet the data-scheme mediator and the view helper are
        // still released afterwards.
        super.onBackPressed();

        this.releaseDataSchemeMediator();
        this.layoutHelper.handleBack();
    }
}
