package login2;

import app.core.Mediator;

import android.app.Activity;

import app.book.data.UserInfo;

import org.json.JSONObject;

public interface LoginMediator extends Mediator {

	/**
	 * Perform the login action
	 * 
	 * @param jObj
	 */
	public void login(JSONObject jObj);

	/**
	 * Reload the school search results
	 */
	public void loadSearchResults();

	/**
	 * Log in with the given login details
	 * 
	 * @param jsonDetails
	 */
	void loginWithUpgrade(JSONObject jsonDetails);

	/**
	 * Make a login request with the given details in "mm" mode.
	 * 
	 * @param jsonDetails
	 */
	void loginMm(JSONObject jsonDetails);

	/**
	 * Set the currently operating Activity in the mediator
	 */
	public void setActivity(Activity activity);
	
	/**
	 * Resolves the device name into the user info, falling back to a default name on failure, then
	 * runs the normal login.
	 */
	void loginWithDeviceName(UserInfo userInfo);
}
