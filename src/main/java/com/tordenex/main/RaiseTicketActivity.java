/*
 * Opens a web page in a WebView by posting a form with the user's email, the app version name and
 * the string returned by AppState.getMessage() as accesstoken, then displays the response.
 */
package com.tordenex.main;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.tordenex.reader.ExtendedWebView;

import app.book.data.UserInfo;
import app.book.data.UserProxy;
import app.util2.AppState;

import app.core.ServiceLocator;

import org.apache.http.util.EncodingUtils;
import org.cambridge.he.spiral.R;

public class RaiseTicketActivity extends BaseActivity {

	private UserInfo userInfo;

	/**
	 * Load User information from session
	 */
	private void loadUserInfo() {
		// The model is fetched under "USER_PROXY" and cast. onCreate reads the email from the
		// result straight away.
		UserProxy userProxy = (UserProxy) ServiceLocator.getInstance()
				.getModelStrict("USER_PROXY");
		userInfo = userProxy.getUserData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raise_ticket);

		WebView wv = (ExtendedWebView) findViewById(R.id.webview);
		// load user information
		loadUserInfo();
		// for form submission
		String userMailId = userInfo.getEmail();
		String accessToken = AppState.getInstance().getMessage();
		// Stays empty if the package lookup fails, and the form is still sent.
		String appVersionName = "";
		try {
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersionName = pInfo.versionName;
		} catch (Exception e) {
		    e.printStackTrace();
		}

		String postData = "email=" + Uri.encode(userMailId, "@") + "&appversion="
				+ Uri.encode(appVersionName) + "&accesstoken=" + Uri.encode(accessToken);
		byte[] data = EncodingUtils
				.getBytes(postData, "UTF-8");
		// postUrl sends the UTF-8 form bytes as a POST body and shows the response page.
		wv.postUrl(
				"https://tickets.example/supportportal/feedback.php",
				data);
	}

}
