/*
 * Holds session and reading state parsed from a JSON response: user and device identity,
 * credentials and tokens, the current book and position, and a success flag. populateFromJson
 * keeps the raw object and fills every field, often trying a primary key and then an alternate.
 * The setters later overwrite screen name, spine, book and group.
 */
package app.model.session;

import org.json.JSONObject;

import app.util2.AppConstants;

public class SessionInfo 
{
	private String id;
	private String userId;
	private String recoveryCode;
	/**
	 * screenName starts as "" so it is never null before populateFromJson runs.
	 */
	private String screenName = "", email, bookId, spineId, isbn, anchor, position;
	private String accessToken, planId, subjectName;
	private JSONObject json;
	private boolean success;
	private String deviceId;
	private boolean tablet;
	private String oneTimePassCode;
	private String groupId;
	
	public String getAccessToken() {
		return accessToken;
	}
	public String getIsbn() {
		return isbn;
	}
	
	public String getBookId() {
		return bookId;
	}
	public JSONObject getJson() {
		return json;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}
	
	public String getScreenName() {
		return screenName;
	}

	public String getRecoveryCode() {
		return recoveryCode;
	}
	
	public String getPlanId() {
		return planId;
	}
	public String getSubjectName() {
		return subjectName;
	}
	
	public String getPosition() {
		return position;
	}
	
	public String getSpineId() {
		return spineId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public String getOneTimePassCode() { 
		return oneTimePassCode;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public boolean isTablet() {
		return tablet;
	}
	
	/**
	 * A null object only clears json and leaves every other field as it was. Missing keys read
	 * through optString without a default become "", while those given a null default stay null.
	 */
	public void populateFromJson(JSONObject obj) 
	{
		try 
		{
			json = obj;
			if (obj != null) 
			{
				userId = null;
				// getString throws when "user" is missing, and the fallback reads "userId"
				// instead, null when that is absent too.
				try { userId = obj.getString("user"); }catch (Exception e) { userId = obj.optString("userId", null); }
				
				id = null;
				try { id = obj.getString("id"); }catch (Exception e) { id = obj.optString("id", null); }
				
				email = obj.optString("useremail");
				screenName = obj.optString("screenName");
				
				bookId = null;
				try { bookId = obj.getString(AppConstants.bookKey); }catch (Exception e) { bookId = obj.optString("bookId", null); }
				
				// "spineId" wins when both keys exist: {"spine":"s1","spineId":"s2"} gives "s2".
				// The same precedence applies to "pos" below.
				spineId = obj.optString("spine", "");
				if (obj.has("spineId")) {
					spineId = obj.optString("spineId", "");
				}
				
				anchor = obj.optString("anchor", "");
				
				position = obj.optString(AppConstants.positionKey, "");
				if (obj.has("pos")) {
					position = obj.optString("pos", "");
				}
				
				recoveryCode =  obj.optString("recoveryCode", null);
				// "password" is read only when "recoveryCode" is absent.
				if (recoveryCode == null) { recoveryCode =  obj.optString("password", null); }
				
				// "activateSuccess" takes precedence whenever it is present, even if false.
				if (obj.has("activateSuccess")) {
					success = obj.optBoolean("activateSuccess", false);
				}
				else {
					success = obj.optBoolean("success", false);
				}
				
				accessToken = obj.optString("accessToken", null);
				planId = obj.optString("planId", null);
				subjectName = obj.optString("subjectName", null);
				deviceId = obj.optString("deviceId");
				tablet = obj.optBoolean("tablet");
				oneTimePassCode = obj.optString("oneTimePassCode", null);
				groupId = obj.optString("groupId");
				
				isbn = null;
				try { isbn = obj.getString(AppConstants.bookIsbnKey);}catch (Exception e) { isbn = obj.optString("isbn", null); }
			}
			
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public void setSpineId(String spineId) {
		this.spineId = spineId;
	}
	
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
