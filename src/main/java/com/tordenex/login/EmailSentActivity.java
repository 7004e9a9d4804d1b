/*
 * Shows the screen confirming that an email was sent. It has two tappable texts: an underlined
 * support line that opens a contact page in WebviewActivity, and a return text that closes this
 * activity. The support text uses its own anonymous listener, while the return text goes through
 * the activity's onClick switch.
 */
package com.tordenex.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.tordenex.main.BaseActivity;
import com.tordenex.webview.WebviewActivity;

import org.cambridge.he.spiral.R;

public class EmailSentActivity extends BaseActivity implements View.OnClickListener  {

    private void initReturnListener(){
        TextView txtReturn = (TextView)findViewById(R.id.txtReturn);
        txtReturn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_sent);
        TextView digitalSupport = (TextView)findViewById(R.id.digitalSupport);
        // The string resource is parsed as HTML, so markup in it renders as styled text. The
        // underline flag is OR-ed onto the current paint flags so that flags already set stay on.
        digitalSupport.setText(Html.fromHtml(getString(R.string.FORGOT_DIGITAL_SUPPORT)));
        digitalSupport.setPaintFlags(digitalSupport.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        digitalSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openSupportPage();

            }
        });
        initReturnListener();
    }
    private void openSupportPage() {
        Intent intent = new Intent(this, WebviewActivity.class);

        // The extras go under the keys url, isEnrichmentSecured and title, so the receiving
        // activity must look them up by exactly these keys.
        intent.putExtra("url", "https://www.publisher.example/pages/contact-us");
        intent.putExtra("isEnrichmentSecured", false);

        intent.putExtra("title", getString(R.string.COMMON_CUSTOMER_SUPPORT));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {

            // The return text is the only view routed here. Finishing removes this screen and
            // uncovers whatever activity lies below it in the task.
            case R.id.txtReturn:
                this.finish();

                break;

            default: break;
        }
    }

}
