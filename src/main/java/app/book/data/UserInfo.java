/*
 * Holds one user's credentials, profile, organization and device details, filled through setters
 * and turned by toJson into the JSON body sent at login. toJson adds a nested device object from
 * buildDeviceInfo and leaves out optional keys that are unset, so the request shape depends on
 * which setters ran beforehand.
 */
package app.book.data;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

@Instrumented
public class UserInfo
{
	public Boolean loggedIn;
	public String userId;
	public String language;
	public String name;
	private String password;
	private String email;
	public String organizationCode;
	private String role; //teacher or student
	private String imageUrl;
	private String userReference;
	private String deviceId;
	/**
	 * Starts empty; UserProxy.login treats a non-empty value as the server base URL.
	 */
	private String tag;
	/**
	 * Written by toJson only when non-null.
	 */
	private String authenticationMode=null;
	private String deviceName;
	/**
	 * Primitive, so setTablet(null) throws NullPointerException on unboxing.
	 */
	private boolean tablet;
	private String userAgent;
	/**
	 * Starts empty; toJson sends it under the "organizationCode" key and the login request URL
	 * uses it too, while the organizationCode field is never serialized.
	 */
	public String organizationId;
	private String platform;
	/**
	 * Zero means unset and keeps the key out of toJson.
	 */
	private int rapplesModelType=0;

	public UserInfo()
	{
		tag="";
		organizationId="";
	}

	/**
	 * Each device field goes in as set, with deviceId written twice; a null value drops its key,
	 * since JSONObject.put with null removes the mapping. On an exception the partly built object
	 * is returned.
	 */
	private JSONObject buildDeviceInfo()
	{
		JSONObject deviceInfo = new JSONObject();
		try
		{
			deviceInfo.put("id", deviceId);
			deviceInfo.put("name", getDeviceName());
			deviceInfo.put("userAgent", userAgent);
			deviceInfo.put("tablet", getTablet());
			deviceInfo.put("platform", "android");
			deviceInfo.put("deviceId", deviceId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return deviceInfo;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setUserReference(String userReference)
	{
		this.userReference = userReference;
	}

	public void setPlatform(String platform) {this.platform = platform;}


	/**
	 * Example: platform null and name "ann" yields "userName":"ann"; platform "web" yields
	 * "name":"ann" and "platform":"web" instead. On a JSON error the partial object is still
	 * returned as text.
	 */
	public String toJson()
	{
		JSONObject userData = new JSONObject();
		try
		{
				if(platform != null)
				{
					userData.put("name", name);
					userData.put("platform", platform);
				}
				else
				{
					userData.put("userName", name);
				}
			userData.put("password", password);
			userData.put("organizationCode", organizationId);
			userData.put("id", userId);
			userData.put("deviceId", deviceId);
			userData.put("loggedIn", loggedIn);
			userData.put("role", role);
			userData.put("email", email);
			userData.put("imageUrl", imageUrl);
			// An empty reference is treated like none.
			if(userReference!=null && !userReference.equals("")) {
				userData.put("userReference", userReference);
			}
			if(authenticationMode!=null)
				userData.put("authenticationMode", authenticationMode);
			userData.put("deviceInfo", buildDeviceInfo());
			if(rapplesModelType != 0)
			{
				userData.put("rapplesModelType", rapplesModelType);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return JSONObjectInstrumentation.toString(userData);
	}

	public String getTag()
	{
		return tag;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getEmail()
	{
		return email;
	}

	public Boolean getLoggedIn()
	{
		return loggedIn;
	}

	public String getOrganizationCode()
	{
		return organizationCode;
	}

	public String getPassword()
	{
		return password;
	}

	public int getRapplesModelType() {return rapplesModelType;}

	public String getRole()
	{
		return role;
	}

	public String getUserId()
	{
		return userId;
	}

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getName()
    {
        return name;
    }

	public Boolean getTablet()
	{
		return tablet;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public void setAuthenticationMode(String authenticationMode)
	{
		this.authenticationMode = authenticationMode;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

    /**
     * Example: "13" gives a user agent of "Android 13", which is sent in the device info.
     */
    public void setAndroidVersion(String androidVersion)
    {
        userAgent = "Android " + androidVersion;
    }

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setTablet(Boolean tablet)
	{
		this.tablet = tablet;
	}

	public void setLoggedIn(Boolean status)
	{
		loggedIn = status;
	}

	public void setOrganizationId(String c)
	{
		organizationId = c;
	}

	public void setOrganizationCode(String c)
	{
		organizationCode = c;
	}

	public void setPassword(String passwd)
	{
		password = passwd;
	}

	public void setRapplesModelType(int rapplesModelType) {this.rapplesModelType = rapplesModelType;}

	public void setRole(String r)
	{
		role = r;
	}
}
