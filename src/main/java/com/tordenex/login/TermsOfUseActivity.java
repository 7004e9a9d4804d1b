package com.tordenex.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tordenex.main.BaseActivity;

import org.cambridge.he.spiral.R;

/**
 * Terms of use shown before the first login. Accepting stores the "TermsOfService" flag the login
 * checks and returns RESULT_OK; declining returns RESULT_CANCELED.
 */
public class TermsOfUseActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        findViewById(R.id.btn_accept_terms).setOnClickListener(this);
        findViewById(R.id.btn_decline_terms).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_accept_terms) {
            getSharedPreferences("TermsOfService", MODE_PRIVATE).edit().putBoolean("TermsOfService", true).commit();
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
