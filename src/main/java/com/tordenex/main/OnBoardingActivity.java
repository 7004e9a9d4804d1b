package com.tordenex.main;

import android.os.Bundle;
import android.view.View;

import org.cambridge.he.spiral.R;

/**
 * First-run introduction to the bookshelf, shown once over it (BookshelfActivity records that it
 * was shown) and from the drawer's "Help Overlay" item. Any tap on the card closes it.
 */
public class OnBoardingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, android.R.anim.fade_out);
            }
        };
        findViewById(R.id.onboarding_root).setOnClickListener(close);
        findViewById(R.id.exit_help).setOnClickListener(close);
    }
}
