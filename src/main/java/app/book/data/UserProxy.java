/*
 * Drives sign-in, sign-out and profile loading for the app's user, linking background network
 * tasks, the book data store and presenter notifications. login runs LoginTask, whose reply goes
 * to handleLoginResponse; that method compares the returned userId with previousUserData, which
 * the LOGIN_DATA_FETCHED branch of update fills from stored login data, and either keeps local
 * data or wipes it for a new user. The proxy registers with the data store just before each call
 * whose answer it wants, and update removes it from the store first, so each registration serves
 * one reply. initialize must run before any method that touches userData, dataStore or
 * imageDownloader.
 */
package app.book.data;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.storage.BookDatabaseHelper;
import app.storage.Settings2;
import app.book.reader.ImageCache;
import app.book.reader.MediaDownloader;
import config.ServerConfig;
import app.util2.AppConstants;
import app.util2.AppState;
import app.util2.ProcessHelper;
import app.util2.StorageLocations;
import events.DataEvent;
import app.core.ServiceLocator;
import app.core.BasePresenter;
import data.DataManager;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.tordenex.download.proxy.DownloadManagerProxy;

import java.io.File;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class UserProxy extends BasePresenter implements Observer
{
	private BookDatabaseHelper dataStore;
	private UserInfo userData;
	private MediaDownloader imageDownloader;
	/**
	 * Kept so a new login can cancel one that is still running.
	 */
	private AsyncTask loginTask;
	/**
	 * Guards against starting a second refresh loop; see startRefreshTask.
	 */
	private AsyncTask refreshTask;
	/**
	 * Last stored login record with a non-empty userId, set in update; null means no earlier user,
	 * which handleLoginResponse reads as an empty previous id.
	 */
	private JSONObject previousUserData = null;
	/**
	 * Result of the last login reply: false when the same user signs in again, true only when a
	 * different user replaced a stored one. FetchUserStatusTask hands this value to
	 * setUserLoggedIn.
	 */
	private Boolean loggedIn =false;
	/**
	 * Gates the use of altServiceURL and rapplesModelType from stored data and, together with
	 * rapplesEnabled, the model-type comparison.
	 */
	private boolean useAltService = false;

	public UserProxy(String proxyName)
	{
		super(proxyName);
	}

	public UserProxy()
	{
	}

	/**
	 * The image is recorded on userData before listeners hear of it, so readers of getUserData see
	 * the same image.
	 */
	private void onUserImageDownloaded(String imageURL)
	{
        userData.setImageUrl(imageURL);
        sendNotification("USER_IMAGE_DOWNLOADED", imageURL);
	}

	private void resetServiceUrl()
	{
		ServerConfig.setServiceUrl("https://service.prod.example");
	}

	public Boolean getLoggedIn()
	{
		return loggedIn;
	}

	/**
	 * Only one login runs at a time: an unfinished earlier task is cancelled, so its result goes
	 * to onCancelled rather than onPostExecute.
	 */
	public void login(UserInfo u, Boolean isReconnect, Boolean checkModelType) //Username + password in UserInfo
	{
		if(loginTask!=null && loginTask.getStatus()!= AsyncTask.Status.FINISHED)
		{
			Log.d("logintask", "asynctask canceled");
			loginTask.cancel(true);
		}
		// A server address typed on the login screen is the base URL of this login.
		if (u.getTag() != null && !u.getTag().isEmpty())
			ServerConfig.setBaseUrl(u.getTag());
		loginTask = AsyncTaskInstrumentation.execute(new LoginTask(u, isReconnect, checkModelType), new Void[0]);
	}

	/**
	 * The reply is routed by url in PasswordChangeTask.onPostExecute, so a url matching none of
	 * the suffixes checked there produces no notification.
	 */
	public void requestPasswordChange(JSONObject jsondata, final String url) {
		AsyncTaskInstrumentation.execute(new PasswordChangeTask(jsondata, url), new Void[0]);
	}

	@Override
	protected void initialize(String proxyName)
	{
		// The three helpers are created only here, so any call that uses them before initialize
		// meets null fields.
		super.initialize(proxyName);

		userData = new UserInfo();
		dataStore = BookDatabaseHelper.getInstance();
		imageDownloader = MediaDownloader.getInstance();
	}

    /**
     * An "error" key sends INITIALIZE_EXCEPTION_HANLDER with its code and message and stops; a
     * reply without userId ends after the stack trace. Example: stored id "u1" and reply "u1" with
     * the model type unchanged keeps local data and saves only the user info; reply "u2" clears
     * caches and tables, and possibly files, before saving the login info.
     */
    public void handleLoginResponse(JSONObject responseObject){

    	if(responseObject.has("error"))
    	{
    		sendNotification("INITIALIZE_EXCEPTION_HANLDER", responseObject.optInt("error"), responseObject.optString("message"));
    	}
    	else
    	{
    		String newUserId;
    		String prevUserId;
    		try
    		{
    			newUserId = responseObject.getString("userId");
    			// Settings2 gets the new id before either branch runs, so both paths see it.
    			Settings2.currentUserId = newUserId;
    			Log.d("Deeplinking", "previousUSerLoginData---" + (previousUserData != null));
    			prevUserId = previousUserData==null? "" : previousUserData.getString("userId");
    		}
    		catch(JSONException ex)
    		{
    			ex.printStackTrace();
    			return;
    		}

			// A changed model type forces the new-user path even when the ids match.
			Boolean modelTypeChanged = compareModelType(responseObject, previousUserData);

    		if(newUserId.equals(prevUserId) && prevUserId!= "" && newUserId != "" && !modelTypeChanged)
    		{
    			loggedIn = false;
    			
    			try
    			{
    				// A missing accessToken stores an empty message in AppState.
    				String token = responseObject.has("accessToken") ? responseObject.getString("accessToken") : "";
					responseObject.put("loggedIn", true);
					// Deleting the cached image makes the next loadUserImage download it again
					// instead of showing the old file.
					deleteUserImageFile();
					// Registered before saving so that the store's reply reaches update.
					dataStore.addObserver(this);
					dataStore.saveUserInfo(responseObject);//make sure to set the loggedIn flag
					AppState.getInstance().setMessage(token);
					if(responseObject.has("altServiceURL"))
					{
						String altServiceURL=responseObject.getString("altServiceURL");
						dataStore.loadAltServiceUrl(altServiceURL);
					}
				}
				catch(JSONException ex)
				{
    				ex.printStackTrace();
				}
    		}
    		else
    		{
                // New or changed user: cached images, preferences, assets and tables from before
                // are cleared before the new login is saved.
                if(ImageCache.getExistingInstance() != null)
                {
                    ImageCache.getExistingInstance().clearCache();
                }
                
                //Clear any user preferences
                sendNotification("clearBookshelfSort");
                sendNotification("clearSubjectFilter");
                sendNotification("clearFxlRestriction");

                // The refresh is skipped when the locator returns no download proxy.
                DownloadManagerProxy dmp = (DownloadManagerProxy)ServiceLocator.getInstance().getModelStrict("DOWNLOAD_PROXY");
				if(dmp != null)
				{
					dmp.refreshAssets();
				}

				if(ProcessHelper.getInstance().secondaryReceiver!=null)
				{
					Bundle bundle=new Bundle();
					ProcessHelper.getInstance().secondaryReceiver.send(130, bundle);

				}

				// All tables are dropped before saveLoginInfo writes the new user's data.
				dataStore.deleteAllTables(true);

    			// A previous record exists only when update stored one, so loggedIn becomes true
    			// only when a different user replaces it; a first login on the device leaves files
    			// in place.
    			if(prevUserId!="") {
						loggedIn = true;
				} else {
						loggedIn = false;
				}
                // Cleared so the old user's record cannot match a later reply.
                previousUserData = null;
    			
    			dataStore.addObserver(this);
    			
    			try
    			{
    				responseObject.put("loggedIn", true);
    			}
    			catch(JSONException ex)
    			{
    				ex.printStackTrace();;
    			}

    			// The storage root is wiped only for a replaced user, and OpenPageDatabase.db
    			// files survive; see deleteRecursively.
    			if(loggedIn){
    				clearUserFiles();
				}

    			dataStore.saveLoginInfo(responseObject);
    		}
    	}
    }

    private void clearUserFiles()
    {
    	File rootDir = new File(StorageLocations.getInstance().getStorageRoot());
    	deleteRecursively(rootDir);
    }

    private void deleteUserImageFile()
    {
    	String userImage = StorageLocations.getInstance().getUserImagePath();
    	File f = new File(userImage);
    	f.delete();
    }

    /**
     * Nothing is cleared here; the stored login data comes back through update.
     */
    public void logout() {
			dataStore.addObserver(this);
			dataStore.fetchLoginData();
	}

	/**
	 * Role text is lower-cased before matching. Example: "Teacher" becomes "2", "1" stays "1" and
	 * "admin" becomes "3". A missing role key throws inside the try, so the JSON is left
	 * unchanged.
	 */
	public void normalizeRole(JSONObject userJson)
	{
		try
		{
			// convert role to standardized value
			String role = userJson.getString("role").toLowerCase();
			if( role.equals("teacher") || role.equals("2")) //Is a teacher
			{
				userJson.put("role", "2");
			}
			else if(role.equals("student") || role.equals("1"))
			{
				userJson.put("role", "1");
			}
			else
			{
				userJson.put("role", "3");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first delete. A directory is removed only if it was empty when listed, so one emptied
	 * during this call stays. Files named OpenPageDatabase.db are kept wherever they lie.
	 */
	public void deleteRecursively(File f)
	{
		if(f != null)
		{
			if(f.isDirectory())
			{
				String[] children = f.list();
				for(int i=0; i<children.length; i++)
				{
					deleteRecursively(new File(f, children[i]));
				}
				if(children.length == 0)
					f.delete(); //Delete the directory if it's empty
			}
			else {
				if (!f.getName().equals("OpenPageDatabase.db"))
					f.delete(); // Delete the file
			}
		}
	}

	/**
	 * Unlike normalizeRole, an unknown role gives "" rather than "3", and callers then keep the
	 * raw role. Example: "STUDENT" gives "1" and "admin" gives "".
	 */
	public String mapRoleName(String role)
	{
		String result = "";
		Log.d("", "inside of chk role" + " ********* role=" + role);
		if(role.equalsIgnoreCase("teacher") || role.equals("2"))
		{
			result = "2";
		}
		else if(role.equalsIgnoreCase("student") || role.equals("1"))
		{
			result = "1";
		}
		return result;
	}

	/**
	 * A local file takes precedence over the URL; otherwise the download finishes later through
	 * the successLoadingUserImage branch of update.
	 */
	public void loadUserImage()
	{
		String localImageFile = StorageLocations.getInstance().getUserImagePath();

		File f = new File(localImageFile);
		if(f.exists())
		{
			onUserImageDownloaded(localImageFile.toString());
		}
		else
		{
			downloadUserImage();
		}
	}

	/**
	 * The image is saved as "user" plus the png extension under the storage root; the source URL
	 * is whatever userData holds, set from stored data in update.
	 */
	private void downloadUserImage()
    {
        imageDownloader.addObserver(this);

        String directory = StorageLocations.getInstance().getStorageRoot();
        String imageFile = "user" + AppConstants.pngExtension;
        String baseUrl = userData.getImageUrl();

        imageDownloader.downloadAsync(baseUrl, directory, imageFile, "successLoadingUserImage");
    }

    public UserInfo getUserData()
    {
    	return userData;
    }

	@Override
	public void setFacadeName(String name)
	{
		proxyName = name;
	}

    /**
     * The cast assumes every notification carries a DataEvent.
     */
    @Override
    public void update(Observable obj, Object data)
    {
    	dataStore.removeObserver(this);
    	DataEvent event = (DataEvent)data;
    	if(event.name.equals("LOGIN_NO_DATA"))
    	{
    		previousUserData = null;
			userData.setLoggedIn(false);
			sendNotification("LOGIN_STATE_FETCHED", false);
    	}
    	else if(event.name.equals("LOGIN_FAILED"))
    	{
    		sendNotification("LOGIN_FAILED", event.data);
    	}
    	else if(event.name.equals("LOGIN_STATE_FETCHED"))
		{
			// event.data must be a Boolean in this case.
			userData.setLoggedIn((Boolean)event.data);
			sendNotification("LOGIN_STATE_FETCHED", event.data);//Notify the user proxy observers
		}
		else if(event.name.equals("successLoadingUserImage"))
    	{
    		onUserImageDownloaded((String)event.data);
    	}
    	else if(event.name.equals("LOGIN_DATA_FETCHED"))
    	{
			Log.d("Deeplinking", "UserProxy-- LoginDataFetched");
			JSONObject userInfo =(JSONObject)event.data;
    		try
    		{
    			Boolean userloggedIn = false;
    			// A missing userId key throws and skips the notification; an empty userId leaves
    			// userData as it is but still reports false and loads the image.
    			if(!userInfo.getString("userId").equals(""))
    			{
    				previousUserData = userInfo;
    				String nameValue = userInfo.has("name") ? userInfo.getString("name") : "";
    				userData.setName(nameValue);
    				String userId = userInfo.has("userId")?userInfo.getString("userId"):"";
    				userData.setUserId(userId);
						ServerConfig.setUserId(userId);
    				// loggedIn defaults to false when absent.
    				userloggedIn = userInfo.has("loggedIn")?userInfo.getBoolean("loggedIn"):false;
    				userData.setLoggedIn(userloggedIn);
    				String organizationCode = userInfo.has("organizationCode")? userInfo.getString("organizationCode"):"";
    				userData.setOrganizationCode(organizationCode);
    				String role = userInfo.has("role")?userInfo.getString("role"):"";
    				String organizationId = userInfo.optString("orgId");
					userData.setOrganizationId(organizationId);
					// A mapped code takes precedence; an unrecognised role is stored as received
					// in both userData and Settings2.
					String mappedRole = mapRoleName(role);
    				if(!mappedRole.equals("")) {
    					userData.setRole(mappedRole);
    					Settings2.currentRole = mappedRole;
    				}else{
    					userData.setRole(role);
    					Settings2.currentRole = role;
    				}
    				if(userInfo.has("userReference"))
    					userData.setUserReference(userInfo.getString("userReference"));
    				// Email stays empty unless an email key exists; a userName key does not change
    				// that.
    				String email = "";
    				if(userInfo.has("email"))
    					email = userInfo.getString("email");
    				else if(userInfo.has("userName"))
    					email = "";

    				userData.setEmail(email);
                    String filePath = userInfo.has("imageUrl")?userInfo.getString("imageUrl"):"";
                    userData.setImageUrl(filePath);

					String token = userInfo.has("accessToken")? userInfo.getString("accessToken") : "";
					AppState.getInstance().setMessage(token);
					// The service URL is replaced only by a non-empty alternate URL, and only
					// while useAltService is on.
					if(userInfo.has("altServiceURL") && useAltService)
					{
						String altServiceURL=userInfo.getString("altServiceURL");
						if(!altServiceURL.equals("")) //If altserviceurl is present in the loginData, modify the serviceUrl from default to this
						 	ServerConfig.setServiceUrl(altServiceURL);
					}
    				if(useAltService && userInfo.has("rapplesModelType"))
					{
						int rapplesModelType = userInfo.getInt("rapplesModelType");
						userData.setRapplesModelType(rapplesModelType);
					}
    			}
                sendNotification("LOGIN_STATE_FETCHED", userloggedIn);
    			loadUserImage();
    		}
    		catch(JSONException ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    }
	/**
	 * Reports a change only when both flags are on and both objects carry rapplesModelType.
	 * Example: old 1 and new 2 give true. A missing key or a null oldData throws inside the try
	 * and gives false, which keeps the same-user path.
	 */
	private Boolean compareModelType(JSONObject newData, JSONObject oldData)
	{
		if(useAltService && rapplesEnabled)
		{
			try
			{
				int oldModelType = oldData.getInt("rapplesModelType");
				int newModelType = newData.getInt("rapplesModelType");
				if(oldModelType != newModelType)
				{
					return true;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Off by default, which disables compareModelType.
	 */
	private Boolean rapplesEnabled = false;
	public boolean isUseAltService()
	{
		return useAltService;
	}

	public void setUseAltService(boolean useAltServiceVal)
	{
		useAltService = useAltServiceVal;
	}

	public void setRapplesEnabled(Boolean rapplesEnabled)
	{
		this.rapplesEnabled = rapplesEnabled;
	}

	/**
	 * The status is written first, and then the refresh loop is started if it is not already
	 * running.
	 */
	public void setUserLoggedIn(Boolean status)
	{
		Log.d("Deeplinking", "UserProxy - SetUserLoggedInStatus---" + status);
		setUserStatus(status);
		startRefreshTask();
	}

	private void startRefreshTask()
	{
		// One refresh loop at a time. It loops while online, so it runs on the thread pool: on the
		// shared serial executor it would hold up every later task, the next login among them.
		if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED)
			return;
		refreshTask = AsyncTaskInstrumentation.executeOnExecutor(new RefreshTask(), AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public void fetchUserStatus()
	{
		AsyncTaskInstrumentation.execute(new FetchUserStatusTask(), new Void[0]);
	}

	/**
	 * Both branches store false in the data store. With true the in-memory flag is cleared at
	 * once; with false the proxy waits for the store's reply in update instead.
	 */
	public void setUserStatus(Boolean status)
	{
		Log.d("Deeplinking", "UserProxy - setUserStatus--" + status);
		if(status)
		{
			dataStore.setUserLoggedIn(false); //Setting user status to false
			userData.setLoggedIn(false);
		}
		else
		{
			dataStore.addObserver(this);
			dataStore.setUserLoggedIn(false); //same task, dont set user status to true
		}
	}

	private class LoginTask extends AsyncTask<Void, Integer, String>
	{
		JSONObject userJson;
        UserInfo userInfo;
		Boolean isReconnect;
		Boolean checkModelType;
		public LoginTask(UserInfo userInfo, Boolean isReconnect, Boolean checkModelType)
		{
			this.userInfo = userInfo;
			this.isReconnect = isReconnect;
			this.checkModelType = checkModelType;
		}

		protected void onPreExecute() {
		}

		protected String doInBackground(Void...Void)
		{
			try {
				// The body is built from toJson and then has its role normalized, so "teacher"
				// reaches the server as "2".
				userJson = new JSONObject(userInfo.toJson());
				normalizeRole(userJson);

				String loginUrlSuffix;
				// The query uses organizationId, the same value toJson sends under the
				// organizationCode key.
				loginUrlSuffix = "/server/login?organizationCode="+userInfo.organizationId;
				JSONObject data = ActivityReferences.getInstance().getObject(loginUrlSuffix, userJson,  "GET", AppConstants.URLConnectionType.MAIN_CONNECTION);
				// A token in the reply replaces the AppState message before the UI thread sees the
				// result.
				if(data.has("token"))
				{
					AppState.getInstance().setMessage(data.getString("token"));
				}
				return data.toString();
				}
			 catch (JSONException je) {
			}
			// On a JSON error this empty string makes the parse in onPostExecute fail, so the
			// login ends with no notification once the progress is hidden.
			return "";
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(String result)
		{
			try
			{
				// Progress is hidden before parsing, so it goes away on every outcome, including a
				// parse error.
				DataManager.getInstance().hideProgress();
				JSONObject responseObject = new JSONObject(result);
				Log.v("SUIT", "FINALLOGIN");
				// An error without a userId counts as bad credentials: it is stored with loggedIn
				// false, and listeners get the error and message.
				if(!responseObject.has("userId") && responseObject.has("error")) {
					Log.i("Invalid login",String.valueOf(responseObject.get("error")));
					responseObject.put("loggedIn", false);
					dataStore.saveUserInfo(responseObject);//make sure to set the loggedIn flag
					sendNotification(AppStringConstants.INVALID_LOGIN_CREDENTIAL, responseObject.get("error"), responseObject.getString("message"));
				} else {
					handleLoginResponse(responseObject);
				}
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
		}
	}

    // Change the password on the server
    private class PasswordChangeTask extends AsyncTask<Void, Integer, String>
    {
		JSONObject infoObject;
        String urlSuffix;
        JSONObject responseObject;

        public PasswordChangeTask(JSONObject data, final String urlSufix)
        {
            this.infoObject = data;
            this.urlSuffix = urlSufix;
        }

        protected String doInBackground(Void...Void)
        {
           JSONObject object = ActivityReferences.getInstance().getObject(urlSuffix, infoObject,  "POST", AppConstants.URLConnectionType.USER_CONNECTION);
            return object.toString();
        }

        protected void onPostExecute(String result)
        {
            try
            {
                responseObject = new JSONObject(result);
                // Replies are routed by the URL suffix; an error goes to that request's failure message.
                if(!responseObject.has("error")) {
                    // The success handlers parse the raw text again; since no error key is
                    // present, they send their success notices.
                    if(urlSuffix.equals(AppStringConstants.RESET_PASSWORD_SERVICE_URL)){
                        handleResetPasswordResponse(result);
                    }
                    if(urlSuffix.equals(AppStringConstants.SEND_PASSWORD_RECOVERY_EMAIL_SUFFIX_URL)){
                        handlePasswordRecovery(result);
                    }
                    // The literal suffix "mm" is routed as a sign-up request.
                    if(urlSuffix.equals("mm")){
                        sendNotification("SIGNUP_SUCCESSFUL");
                    }
                } else if(urlSuffix.equals("mm")) {
                    sendNotification("SIGNUP_FAILED");
                } else if(urlSuffix.equals(AppStringConstants.SEND_PASSWORD_RECOVERY_EMAIL_SUFFIX_URL)) {
                    sendNotification("SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE", responseObject.optString("error"));
                } else if(urlSuffix.equals(AppStringConstants.RESET_PASSWORD_SERVICE_URL)) {
                    sendNotification("SHOW_RESET_PASSWORD_FAILED_MESSAGE", responseObject.optString("error"));
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void handlePasswordRecovery(String responseObject){
        try{
            JSONObject object = new JSONObject(responseObject);
            if(object.has("error")){
                sendNotification("INITIALIZE_EXCEPTION_HANLDER", object.optString("error"), object.optString("message"));
            }else{
                sendNotification("PASSWORD_RECOVERY_SUCCESSFUL");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void handleResetPasswordResponse(String responseObject){
        try {
            JSONObject object = new JSONObject(responseObject);
            if(object.has("error")){
                sendNotification("INITIALIZE_EXCEPTION_HANLDER", object.optString("error"), object.optString("message"));
            }else{
                sendNotification("RESET_PASSWORD_SUCCESSFUL");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

	private class RefreshTask extends AsyncTask<Void, Void, Void>
	{
		protected void onPreExecute()
		{
		}

		protected Void doInBackground(Void ... voids)
		{
			// The loop ends when the device is offline or a user is signed in, as a pass would store
			// that user as logged out. Each pass refreshes after its sleep:
			// the loop starts at a logout, and a pass then would repeat that logout over the user
			// who signs in next (an SSO switch). The eligibility result is only logged.
			while(true)
			{
				// An interrupted sleep is only printed, and the pass then runs at once.
				try {
					Thread.sleep(10800000);// 3 hours
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					Log.d("AYP", "InsideDoinBAckground");
					if(!InternetAvailabilityChecker.getInstance().isOnline())
					{
						Log.d("AYP", "Network is not avaliable");
						return null;
					}
					else
					{
						Log.d("AYP", "Network is available");
					}
					// Boolean.TRUE.equals treats a null flag as logged out.
					if(Boolean.TRUE.equals(userData.getLoggedIn()))
					{
						return null;
					}

					Log.d("AYP", "load login data from database");
					// This starts FetchUserStatusTask, whose result reaches setUserLoggedIn; the
					// startRefreshTask call made there returns early because this loop is still
					// running.
					fetchUserStatus();

					Boolean eligibile = checkRefreshEligibility();
					Log.d("AYP", "refresh is: "+ String.valueOf(eligibile));

					if(eligibile)
					{
						Log.d("AYP", "inside refresh");
					}
						Log.d("AYP", "set the flag to check update here");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		protected void onPostExecute(Void result)
		{
		}
	}

	/**
	 * Reads a JSON setting that holds a millisecond timestamp and counts whole days since then by
	 * integer division. Example: 36 hours gives 1, so false; 50 hours gives 2, so true. A missing,
	 * empty or unparsable setting gives false.
	 */
	private Boolean checkRefreshEligibility()
	{
		Date currentDate = new Date();
		long currentTime  = currentDate.getTime();
		String lastAccessedDate = Settings2.getInstance().getSetting("lastaccessedbuybook");

		if((lastAccessedDate!=null && !lastAccessedDate.isEmpty())) {
			long timePeriod;
			JSONObject object = new JSONObject();

			try {
				object = new JSONObject(lastAccessedDate);

				long lastAccessStoredTime = object.getLong("timestamp");
				timePeriod = (currentTime - lastAccessStoredTime) / (1000 * 60 * 60 * 24);
				if (timePeriod > 1) {
					return true;
				} else
					return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Reports the proxy's in-memory loggedIn rather than reading the database, and passes it to
	 * setUserLoggedIn on the UI thread.
	 */
	private class FetchUserStatusTask extends AsyncTask<Void, Void, Boolean>
	{
		protected void onPreExecute()
		{
		}

		protected Boolean doInBackground(Void... Void)
		{
			Log.d("Deeplinking", "getLoginDatafromDatbase");
			return loggedIn;
		}

		protected void onPostExecute(Boolean result)
		{
			setUserLoggedIn(result);
		}
	}
}
