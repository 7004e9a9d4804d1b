/*
 * Mediates between the login, sign-up, forgot-password and terms screens and the user proxy.
 * Screen actions such as performLogin, loginWithUpgrade or loadSearchResults check input and
 * connectivity, show a progress indicator through DataManager, and hand the request to the
 * UserProxy model fetched from the facade. Replies come back as named bridge messages to
 * handleMessage. It hides progress and then updates the current Activity, navigates, or passes an
 * error code to handleErrorCode for a snackbar, alert, browser prompt or notification. The
 * activity field is shared state set by onAttach or setActivity and must be set before any action
 * runs; onRegister must run before login failures can be forwarded.
 */
package login2;

import app.core.BridgeMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import app.mediator.ApplicationMediator;

import com.tordenex.login.EmailSentActivity;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.RegistrationSuccessfulActivity;
import com.tordenex.login.SignUpActivity;
import com.tordenex.login.TermsOfUseActivity;

import data.DataManager;

import device.DeviceNameResolver;

import app.events.Facade;

import app.core.ViewMediator;

import org.cambridge.he.spiral.R;
import org.json.JSONObject;

import app.book.data.UserInfo;
import app.book.data.AppStringConstants;
import app.book.data.UserProxy;

import app.book.reader.AppUtils;
import app.book.reader.ConnectivityReceiver;
import app.book.reader.NetworkUtils;
import app.book.reader.RsaEncryptor;

public class LoginViewMediator extends ViewMediator implements LoginMediator {

	/**
	 * Model that sends login, password and status requests. login looks it up only when it is
	 * still null, while the other actions fetch it again from the facade on every call.
	 */
	private UserProxy userProxy;
	/**
	 * Screen currently driven by this mediator. Nearly every method reads resources, dialogs and
	 * intents from it, so it must be non-null before any of them run.
	 */
	private Activity activity;
	/**
	 * Set in onRegister. handleMessage uses it to forward login failures, so onRegister has to run
	 * before a LOGIN_FAILED message arrives.
	 */
	private Facade mediatorManager;
	private ApplicationMediator applicationMediator;
	/**
	 * Last toast shown, kept so that showToast can swap the text of one toast instead of creating
	 * a new one for each message.
	 */
	private Toast toast;
	/**
	 * Link from the latest LOGIN_SERVICE_ERROR reply, opened by handleErrorCode for code "2". It
	 * is reset to null when a reply has no url, but HANDLE_ERROR_CODES leaves it untouched, so
	 * that path sees whatever an earlier reply stored.
	 */
	String url;
	public LoginViewMediator(Activity activity) {
		super("LoginViewMediator", activity);
	}

	@Override
	public void validateLogin() {
		// Dropping the cached entry means the next validation cannot reuse a stored result.
		getFacade().removeCache("VALIDATE_LOGIN");
	}

	/**
	 * Perform the login action
	 * 
	 * @param jsonDetails
	 */
	@Override
	public void login(JSONObject jsonDetails) {

		JSONObject userJsonDetails = jsonDetails;

		if (userProxy == null) {
			userProxy = (UserProxy) getFacade().getModelStrict("USER_PROXY");
		}
		try {
			hideKeyboard();
			// Without a connection no request is sent, and the user gets an alert saying internet
			// access is required.
			if (ConnectivityReceiver.isConnected(activity
					.getApplicationContext())) {
				String loginLoading = activity
						.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
				// DataManager is created from the activity the first time a progress indicator is
				// needed.
				if (DataManager.getInstance() == null) {
					DataManager.init(activity);
				}

				DataManager.getInstance().showProgress(loginLoading, "",
						false);
				// The JSON details are sent through requestPasswordChange with the reset-password
				// service URL. The outcome arrives later as a bridge message handled in
				// handleMessage.
				userProxy.requestPasswordChange(userJsonDetails, AppStringConstants.RESET_PASSWORD_SERVICE_URL);
			} else {
				showAlert(
						activity.getString(R.string.LOGIN_ALERT_TITLE_ERROR),
						activity
								.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates the entered credentials, applies the terms-of-use gate, then encrypts the password
	 * and sends the login through the user proxy. Two resource flags steer it: showOrganization
	 * makes the organisation code mandatory, and sendDeviceInfoInLogin is passed straight through
	 * to the proxy. Failures inside are printed and not rethrown.
	 */
	public void performLogin(UserInfo userInfo) {

		userProxy = (UserProxy) getFacade().getModelStrict("USER_PROXY");
		try {
			hideKeyboard();
			Boolean organisationRequired = activity.getResources().getBoolean(
					R.bool.showOrganization);
			Boolean sendDeviceInfo = activity.getResources().getBoolean(
					R.bool.sendDeviceInfoInLogin);
			// Example: name "amy", password "" and a required organisation with code "" shows the
			// organisation toast, because that check comes first. With the organisation not
			// required, the same input shows the generic all-inputs toast.
			if (userInfo.getName().equals("")
					|| userInfo.getPassword().equals("")
					|| (userInfo.getOrganizationCode().equals("") && organisationRequired)) {
				if (userInfo.getOrganizationCode().equals("")
						&& organisationRequired) {
					showToast(activity.getString(R.string.LOGIN_ENTER_ORGANISATION));
				} else {
					showToast(activity
							.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
				}
			} else {
				// The "TermsOfService" preference records acceptance. While the native-terms flag
				// is on and the preference is still false, the terms screen opens and no login
				// request is sent.
				boolean isToShowTermsOfUse = activity.getSharedPreferences(
						"TermsOfService", 0).getBoolean("TermsOfService", false);
				if (activity
						.getResources()
						.getBoolean(R.bool.useNativeTermsOfServiceInBookshelf)
						&& !isToShowTermsOfUse) {
					showTermsOfUse();
				} else {

					if (ConnectivityReceiver.isConnected(activity
							.getApplicationContext())) {
						String loginLoading = activity
								.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
						if (DataManager.getInstance() == null) {
							DataManager.init(activity);
						}

						DataManager.getInstance().showProgress(loginLoading, "",
								false);
						// The encrypted value replaces the password inside userInfo itself, so the
						// proxy receives the encrypted form.
						encryptPassword(userInfo);
						userProxy.login(userInfo, organisationRequired,
								sendDeviceInfo);
					} else {
						showAlert(
								activity.getString(R.string.LOGIN_ALERT_TITLE_ERROR),
								activity.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the password in userInfo with its RSA-encrypted form, using the public key path and
	 * the algorithm name from resources. A passwordEncryption value of "NONE" leaves the password
	 * as plain text. If encryption throws, the exception is printed and the original password is
	 * kept.
	 */
	private void encryptPassword(UserInfo userInfo) {

		String password = userInfo.getPassword();
		/* Encrypt password */
		String passwordEncryption = activity.getResources().getString(
				R.string.passwordEncryption);

		if (!passwordEncryption.equals("NONE")) {

			String RSAPublicKeyFile = activity.getResources().getString(
					R.string.publicKeyPath);

			try {
				password = RsaEncryptor.encryptWithPublicKey(password, RSAPublicKeyFile,
						passwordEncryption, "UTF-8", activity);
				userInfo.setPassword(password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Make a login request with the given details in "mm" mode.
	 * 
	 * @param jsonDetails
	 */
	@Override
	public void loginMm(JSONObject jsonDetails) {
		// Unlike login, this does no connectivity check and does not hide the keyboard. It passes
		// "mm" where the other calls pass a service URL.
		userProxy = (UserProxy) getFacade().getModelStrict("USER_PROXY");
		if (DataManager.getInstance() == null) {
			DataManager.init(activity);
		}

		String loginLoading = activity
				.getString(R.string.COMMON_AUTHENTICATING_LOGIN);

		DataManager.getInstance().showProgress(loginLoading, "",
				false);
		userProxy.requestPasswordChange(jsonDetails, "mm");
	}

	/**
	 * Names of the messages this mediator handles
	 */
	@Override
	public String[] getMessageNames() {
		// Each name here has a matching branch in handleMessage. Note that "SUCCESSFUL LOGIN" is
		// written with a space, not an underscore.
		return new String[] { "LOGIN_FAILED", "SUCCESSFUL LOGIN",
				"LOGIN_SERVICE_ERROR", "NETWORK_CONNECTIVITY_CHANGE",
				"SIGNUP_FETCH_SCHOOLS_SUCCESSFUL",
				"SIGNUP_FETCH_SCHOOLS_FAILED", "SIGNUP_FAILED",
				"SIGNUP_SUCCESSFUL", "SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE",
				"SHOW_RESET_PASSWORD_FAILED_MESSAGE",
				"PASSWORD_RECOVERY_SUCCESSFUL", "RESET_PASSWORD_SUCCESSFUL",
				"HANDLE_ERROR_CODES" };
	}

	/**
	 * Handles the messages listed in getMessageNames
	 */
	@Override
	public void handleMessage(BridgeMessage message) {

		String messageName = message.getName();

		// Progress is hidden at the start of every message, so each branch begins with no
		// indicator showing.
		if (DataManager.getInstance() != null)
			DataManager.getInstance().hideProgress();

		if (messageName.equals("LOGIN_FAILED")) {
			try {
				DataManager.getInstance().hideProgress();
				String error = message.getBody().toString();
				// The failure body is forwarded as text to the exception handler event.
				mediatorManager.sendEvent("INITIALIZE_EXCEPTION_HANLDER", error);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (messageName.equals("SUCCESSFUL LOGIN")) {

		} else if (messageName.equals("LOGIN_SERVICE_ERROR")) {

			DataManager.getInstance().hideProgress();

			JSONObject details;
			// A body that is not JSON is taken as the error code itself, through toString.
			String errorCode = message.getBody().toString();

			// For a JSON body, "error" gives the code and "message" gives text that some codes
			// display. When present, "url" gives the link opened for code "2"; for example, error
			// "2" with a url leads to the proceed dialog.
			if (message.getBody() instanceof JSONObject) {
				try {
					details = (JSONObject) message.getBody();
					errorCode = details.optString("error");
					String details_message = details.optString("message");
					if (details.has("url"))
						url = details.optString("url");
					else
						url = null;
					handleErrorCode(errorCode, details_message);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				url = null;
				handleErrorCode(errorCode, null);
			}

		} else if (messageName.equals("SIGNUP_FETCH_SCHOOLS_SUCCESSFUL")) {
			// The body is cast to JSONObject and handed to the sign-up screen only when that
			// screen is current.
			JSONObject responseMsg = (JSONObject) message.getBody();

			if (activity instanceof SignUpActivity) {
				((SignUpActivity) activity).onSchoolsLoaded(responseMsg);
			}

		} else if (messageName.equals("NETWORK_CONNECTIVITY_CHANGE")) {
			// Schools are fetched again only when the sign-up screen shows none and the network
			// status text differs from the not-connected message. This lets a restored connection
			// fill an empty list.
			if (activity instanceof SignUpActivity
					&& ((SignUpActivity) activity).hasNoSchools()
					&& !NetworkUtils.getNetworkStatusMessage(activity).equals(
							activity.getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET))) {
				loadSearchResults();
			}

		} else if (messageName.equals("SIGNUP_FETCH_SCHOOLS_FAILED")) {
			showMessage(activity
					.getString(R.string.COMMON_SCHOOLS_FETCH_FAILED));

		} else if (messageName.equals("SIGNUP_FAILED")) {
			showMessage(activity.getString(R.string.COMMON_SIGNUP_FAIL));

		} else if (messageName.equals("SIGNUP_SUCCESSFUL")) {

			// Resource flags pick one of three outcomes: a success dialog, the email-sent screen
			// with the address passed as "email", or a snackbar. The form is cleared in the last
			// two.
			if (activity.getResources().getBoolean(R.bool.showLoginSuccessDialog)) {

				showLoginSuccessDialog();

			} else {
				if (activity.getResources()
						.getBoolean(R.bool.isToShowEmailSentScreen)) {

					// Navigate user to Sign up complete view.
					Intent intent = new Intent(activity,
							RegistrationSuccessfulActivity.class);
					String userEmailAddress = ((SignUpActivity) activity)
							.getEmail();
					intent.putExtra("email", userEmailAddress);
					activity.startActivity(intent);

					if (activity instanceof SignUpActivity) {
						((SignUpActivity) activity).finish();
						((SignUpActivity) activity).clearForm();
					}
				} else {
					showMessage(activity
							.getString(R.string.SIGNUP_ACCOUNT_REGISTER_SUCCESS));

					if (activity instanceof SignUpActivity) {
						((SignUpActivity) activity).clearForm();
					}
				}
			}

		} else if (messageName.equals("PASSWORD_RECOVERY_SUCCESSFUL")) {

			// The recovery snackbar always appears. The email-sent screen follows only when its
			// flag is on, and in that case the forgot-password screen is finished.
			showMessage(activity.getResources().getString(
					R.string.FORGOT_PASSWORD_RECOVERY_SUCCESSFUL));

			if (activity.getResources()
					.getBoolean(R.bool.isToShowEmailSentScreen)) {

				// Navigate user to Email Sent Screen.
				Intent intent = new Intent(activity, EmailSentActivity.class);
				activity.startActivity(intent);

				if (activity instanceof ForgotPasswordActivity) {
					((ForgotPasswordActivity) activity).finish();
				}
			}

			// The loading state is dismissed in both cases, including after finish was called
			// above.
			if (activity instanceof ForgotPasswordActivity) {
				((ForgotPasswordActivity) activity).dismissLoading();
			}
		} else if (messageName.equals("RESET_PASSWORD_SUCCESSFUL")) {
			// Navigation back to login happens before the success message is shown.
			if (activity instanceof ForgotPasswordActivity) {
				((ForgotPasswordActivity) activity).navigateToLogin();
			}
			showMessage(activity.getResources().getString(
					R.string.RESET_PASSWORD_SUCCESSFUL));

		} else if (messageName.equals("SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE")) {

			// These bodies are cast to the plain code string. A null code would make the string
			// switch in handleErrorCode throw NullPointerException.
			handleErrorCode((String) message.getBody(), null);
		} else if (messageName.equals("SHOW_RESET_PASSWORD_FAILED_MESSAGE")) {
			handleErrorCode((String) message.getBody(), null);
		} else if (messageName.equals("HANDLE_ERROR_CODES")) {
			// Here the message type is passed as the detail text, which code "002" shows when it
			// is non-null.
			handleErrorCode((String) message.getBody(), message.getType());
		}
	}

	/**
	 * Picks the tablet or the phone layout for the sign-up success dialog.
	 */
	private View inflateLoginSuccessDialog() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view;
		if (AppUtils.isTablet(activity)) {
			view = inflater.inflate(R.layout.login_success_dialog, null);
		} else {
			view = inflater.inflate(
					R.layout.smartphone_login_success_dialog, null);
		}
		return view;
	}

	/**
	 * Builds a dialog that cannot be cancelled. Its login link finishes the sign-up screen, which
	 * is the only way the shown code closes it.
	 */
	private void showLoginSuccessDialog() {

		AlertDialog.Builder dialogbuilder;
		dialogbuilder = new AlertDialog.Builder(activity);
		dialogbuilder.setCancelable(false);

		View view = inflateLoginSuccessDialog();

		TextView loginLink = (TextView) view.findViewById(R.id.login_link);
		String loginLinkText = activity
				.getString(R.string.LOGIN_COLLINS_LOGIN_TEXT);

		loginLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity instanceof SignUpActivity) {
					((SignUpActivity) activity).finish();
				}
			}
		});

		// The link text is parsed as HTML so that markup in the string resource is rendered.
		loginLink.setText(Html.fromHtml(loginLinkText));

		dialogbuilder.setView(view);

		AlertDialog dialog = dialogbuilder.create();
		dialog.show();
	}

	/**
	 * Sets up the facade and the ApplicationMediator and registers the
	 * activity with the ApplicationMediator
	 */
	@Override
	public void onRegister() {
		// initialize the mediator manager
		mediatorManager = getFacade();

		// initialize the application mediator
		if (mediatorManager.hasEvent("ApplicationMediator")) {
			// Reuses an ApplicationMediator already registered with the facade instead of creating
			// a second one. Otherwise it creates one and registers it.
			applicationMediator = (ApplicationMediator) mediatorManager
					.getEventStrict("ApplicationMediator");
		} else {
			applicationMediator = new ApplicationMediator(activity);
			mediatorManager.registerEvent(applicationMediator);
		}

		// Register this activity with the application mediator
		applicationMediator.setActivity(activity);
	}

	/**
	 * Attaches the view component, which is the Activity
	 */
	@Override
	public void onAttach(String mediatorName, Object viewComponent) {
		super.onAttach(mediatorName, viewComponent);
		// The view component is cast to Activity, so a component of any other type throws
		// ClassCastException.
		activity = (Activity) viewComponent;
	}

	/**
	 * Set the currently operating Activity in the mediator
	 */
	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	// Hides the soft keyboard on the login screen
	private void hideKeyboard() {
		// Only the login screen offers a password window token to pass to the input method
		// manager. On any other screen this does nothing.
		if (activity instanceof LoginActivity) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					((LoginActivity) activity).getPasswordWindowToken(), 0);
		}
	}

	/**
	 * Display a message to the user as a snackbar
	 */
	private void showMessage(String message) {

		int duration = 0;
		AppUtils.showSnackbar(activity, message, duration);
	}

	/**
	 * Display a toast message to the user, reusing the current toast when
	 * there is one
	 */
	public void showToast(String message) {

		// On first use toast is null, so the call throws and the catch builds a fresh short toast.
		// Later calls reuse that toast and replace its text.
		try {
			toast.getView().isShown();
			toast.setText(message);
		} catch (Exception e) {
			toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	/**
	 * Display Alert message to user using AlertDialog class method
	 */
	private void showAlert(String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(activity.getString(R.string.COMMON_OK_CAPS),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	// Show an alert dialog before opening the URL in the device browser
	private void showProceedDialog(String title, String message,
			final String urlToOpen) {
		// Cancel just dismisses the dialog. Proceed opens urlToOpen with an ACTION_VIEW intent,
		// and if starting it throws, a no-browser snackbar appears instead.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(activity.getString(R.string.CANCEL_CAPS),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setPositiveButton(
						activity.getString(R.string.COMMON_PROCEED_CAPS),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri.parse(urlToOpen));
									activity.startActivity(i);
								} catch (Exception e) {
									AppUtils.showSnackbar(activity,
											activity.getString(R.string.COMMON_NO_BROWSER_FOUND), -1);
								}
							}
						}).show();
	}

	/*
	 * Method to handle different error code return after different service
	 * call.
	 */
	private void handleErrorCode(String errorCode, String details_message) {

		// Codes are compared as strings, so "002" and "2" are separate cases. A code with no case
		// shows nothing at all.
		switch (errorCode) {

		case "0":
			showMessage(activity.getString(R.string.SERVICE_ERROR_LOGIN_FAILED));
			break;

		case "1":
			showAlert(
					activity.getString(R.string.SERVICE_ERROR_LOGIN),
					activity.getString(R.string.SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD));
			break;
		case "23":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_USERNAME_DOESNT_EXIST));
			break;
		case "2":
			// Reads the url field rather than a parameter, so it depends on handleMessage having
			// set the field first. details_message may be null here.
			showProceedDialog(activity.getString(R.string.alert),
					details_message, url);
			break;
		case "29":
			showMessage(activity.getString(R.string.SERVICE_ERROR));
			break;
		case "127":
			showMessage(activity.getString(R.string.SERVICE_ERROR_EMPTY_KEY));
			break;
		case "113":
			showMessage(activity.getString(R.string.SERVICE_ERROR_INVALID_KEY));
			break;
		case "31":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_RECOVERYCODE_INVALID));
			break;
		case "32":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN));
			break;
		case "35":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_USERNAME_ALREADY_EXISTS));
			break;
		case "36":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_ORGANIZATIONCODE_INVALID));
			break;
		case "30":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_MAIL_FAILURE));
			break;
		case "43":
			showMessage(activity.getString(R.string.USER_IS_NOT_ACTIVATED));
			break;

		// Server-supplied text is preferred; the generic try-again text is used only when none was
		// given.
		case "002":
			showMessage(details_message != null ? details_message
					: activity
							.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN));
			break;
			
		case "51":
			showMessage(activity.getString(R.string.SERVICE_ERROR_TERMS_AND_CONDITION_ERROR));
			break;

		case "52":
			// Code "52" is sent as a "showCustomErrorAlert" notification instead of being shown
			// directly by this mediator.
			sendNotification("showCustomErrorAlert", activity.getResources()
					.getString(R.string.SERVICE_ERROR_MAXIMUM_ATTEMPT_FAILED));
			break;
		}
	}

	// Method to make api call and refresh the school search result

	@Override
	public void loadSearchResults() {

		userProxy = (UserProxy) getFacade().getModelStrict("USER_PROXY");
		if (DataManager.getInstance() == null) {
			DataManager.init(activity);
		}

		String libLoading = activity
				.getString(R.string.SEARCH_RESULTS_LOADING);
		// The indicator goes up before the proxy call, and handleMessage hides it when any reply
		// message arrives.
		DataManager.getInstance().showProgress(libLoading, "", false);

		userProxy.fetchUserStatus();
	}

	// Sets the url kept by the base mediator
	@Override
	public void setFacadeName(String url2) {
		baseUrl = url2;

	}

	@Override
	public void loginWithUpgrade(JSONObject jsonDetails) {
		// Follows the same steps as login but sends the details as the password-recovery request.
		userProxy = (UserProxy) getFacade().getModelStrict("USER_PROXY");
		try {
			hideKeyboard();
			if (ConnectivityReceiver.isConnected(activity
					.getApplicationContext())) {
				String loginLoading = activity
						.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
				if (DataManager.getInstance() == null) {
					DataManager.init(activity);
				}

				DataManager.getInstance().showProgress(loginLoading, "",
						false);
				userProxy.requestPasswordChange(jsonDetails, AppStringConstants.SEND_PASSWORD_RECOVERY_EMAIL_SUFFIX_URL);
			} else {
				showAlert(
						activity.getString(R.string.LOGIN_ALERT_TITLE_ERROR),
						activity
								.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showTermsOfUse() {
		// Same flag as in performLogin; when it is off, this method does nothing.
		if (activity.getResources().getBoolean(
				R.bool.useNativeTermsOfServiceInBookshelf)) {
			PreferenceManager
					.getDefaultSharedPreferences(activity.getBaseContext());
			Intent intent = new Intent(activity, TermsOfUseActivity.class);
			// Opened with request code 1, so its result comes back to the activity instead of
			// simply starting the screen.
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Resolves the device name asynchronously and logs in from the callback, so performLogin runs
	 * only after resolution finishes. If details arrive but reading the name throws, or only an
	 * exception arrives, the fallback name is used. If both are null, the device name is left
	 * unset, and login proceeds in every case.
	 */
	@Override
	public void loginWithDeviceName(final UserInfo userInfo) {

		// fetch device name and login
		DeviceNameResolver.init(activity);
		DeviceNameResolver.from(activity).request(new DeviceNameResolver.Callback() {

			@Override
			public void onResolved(DeviceNameResolver.Details details, Exception ex) {
				if (details != null) {
					try {
						String _deviceName = details.getName();
						Log.d("Device Name", _deviceName);
						userInfo.setDeviceName(_deviceName);
					} catch (Exception e) {
						userInfo.setDeviceName(DeviceNameResolver.getFallbackName());
					}
				} else if (ex != null) {
					userInfo.setDeviceName(DeviceNameResolver.getFallbackName());
				}

				performLogin(userInfo);
			}
		});

	}
}
