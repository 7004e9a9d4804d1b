package com.tordenex.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordenex.main.BaseActivity;

import org.cambridge.he.spiral.R;

/**
 * Shown after a sign-up: tells the user which address the activation e-mail went to; the return
 * control closes it.
 */
public class RegistrationSuccessfulActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_successful);
        TextView message = (TextView) findViewById(R.id.txtRegistrationMessage);
        message.setText(getString(R.string.SIGNUP_SUCCESSFUL_MESSAGE, getIntent().getStringExtra("email")));
        findViewById(R.id.txtReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
