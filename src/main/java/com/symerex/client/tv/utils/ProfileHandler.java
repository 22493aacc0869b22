/*
 * Obtains and keeps an auth token and a profile id, caching each as a serialized object in a
 * private file so it can be reused offline or after a restart. doAuthenticationProcess is the
 * entry point. It reads any cached token, refreshes it when expired and then loads the profile.
 * With no token, it gets a new one over the mobile endpoint, first prompting the user to turn wifi
 * off unless outside-US mode is set. doAuthentication requests a new or refreshed token and
 * persists it, and loadPofile fetches the profile id online or reads it from file offline.
 * isUserAuthentificated is true only once a profile has loaded and the external flag is set.
 */
package com.symerex.client.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.client.tv.EasterEggActivity;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerBase;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoLogApplication;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.Helper;
import com.symerex.common.utils.HttpUtil;
import com.symerex.common.utils.IProfileHandler;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.SprintUtils;
import com.symerex.common.utils.StrUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Handles the creation and management of UID, SessionID, AuthToken and ProfileId 
 */
public class ProfileHandler implements IProfileHandler
{
  public static final String AppAuth = "CarrierTV";

  private static final String authUrl = "https://wifiauth.carrier.example:4443/PSAAuthentication/PsaAuthenticator";
  private static final String key = "YOUR_KEY_HERE";
public static final String DEFAULT_NAI = "user-0001@carrier.example";
public static final String DEFAULT_ESN = "990000000000000";
public static final String DEFAULT_XWAP = "http://device.carrier.example/handset/latest";

  public static final String AUTH_TOKEN_FILE_NAME = "authToken.dat";
  public static final String PROFILE_ID_FILE_NAME = "profileid.dat";
  /**
   * Exception message from the token request that marks the stored refresh token as rejected;
   * doAuthentication then clears the cache and restarts the whole process.
   */
  public static final String  REFRESH_TOKEN_INVALID = "403";
  
  /**
   * Upper bound for token attempts in do3GAuthentication and for profile loads in both
   * authentication paths; each loop stops early on success.
   */
  public static final int MAX_AUTH_RETRY = 3;
  /**
   * Number of one-second waits for a mobile connection after wifi is turned off, so the wait lasts
   * at most ten seconds.
   */
  public static final int MAX_MOBILE_RETRY = 10;
  public static final long AUTH_RETRY_IDLE = 300;

  private BoAuthToken token;

  private String clientId;
  private Context context;
  private boolean authenticationFlag;
  private Thread splash;
  private String profileId;
  /**
   * Index of the current token attempt. It is reset by getToken and doAuthenticationProcess, and
   * logged with failures and results.
   */
  private int retryCount = 0;
  private boolean userAuthentificated = false;
  private String cookie;
  public static String TAG = "ProfileHandler";
  protected String appVersion;
  protected String playerVersion;
  
  /**
   * Set when doAuthenticationProcess hands control to the wifi prompt, so callers know the result
   * receiver will be sent later from a background thread.
   */
  public boolean delayResultReceiver = false;
  /**
   * Both ids stay NA until an online loadPofile replaces them.
   */
  private String uid = "NA";
  private String sid = "NA";
  
  public ProfileHandler(Context context, String appVersion, String playerVersion)
  {
    this.context = context;
    this.appVersion = appVersion;
    this.playerVersion = playerVersion;
  }

  public boolean isUserAuthentificated()
  {
    return userAuthentificated && authenticationFlag;
  }
  
  public boolean isRealAuthenticationDone(){
	  return userAuthentificated;
  }

  public void setAuthenticationFlag(boolean flag)
  {
    this.authenticationFlag = flag;
  }
  
  public boolean shouldDelayResultReceiver(){
	  return delayResultReceiver;
  }
  
  public void setDelayFlag(boolean flag){
	  delayResultReceiver = flag;
  }

  /**
   * Returns true only if a token is held afterwards. A cached token is read from file when none is
   * in memory. Offline, that cached token alone decides the result and no request is made. Without
   * a token it builds a gateway_header grant with the device id as client id, when the phone-state
   * permission is granted. Otherwise clientId keeps its last value, which is null on first use and
   * is formatted as the text null. With a token it builds a refresh_token grant. use3G selects the
   * mobile backend endpoint.
   */
  private boolean doAuthentication(boolean use3G)
  {
	  boolean result = true;
    ArrayList<HttpUtil.Param> header = new ArrayList<HttpUtil.Param>();

    FileInputStream fis = null;
    try
    {
      if (token == null)
      {
        fis = context.openFileInput(AUTH_TOKEN_FILE_NAME);
        ObjectInputStream ois = new ObjectInputStream(fis);
        token = (BoAuthToken) ois.readObject();
      }
    }
    catch (Exception e)
    {
      Log.e("serialize.deserialize.auth", "failed");
    }
    finally
    {
      Helper.closeQuietly(fis);
    }
    
    if(!PhoneUtils.hasInternetConnection(context)){
    	return token != null ? true:false;
    }

    String grantType = null;
    String postData = null;

    if (token == null)
    {
      if (!PhoneUtils.hasInternetConnection(context) && !PhoneUtils.isAirplaneModeOn(context)){
	    	Messages.getInstance().showAlert((Activity)context, "err_no_net_offline" );
	      	return false;
      }
      Log.d(TAG, "New token required");
      
      grantType = "gateway_header";

      if (PhoneUtils.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE, 0))
      {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        clientId = StrUtil.safeStr(telephonyManager.getDeviceId());
      }

      postData = String.format("{\"grant_type\":\"%s\", \"client_id\": \"%s\"}",
              grantType,
              clientId
      );
      header.add(new HttpUtil.Param("Content-Type", "application/json"));

      //If manager flag enabled send simulation header or from easter egg application
      if(managerFlag(context) || "QA_MSISDN".equals(
    		  context.getSharedPreferences(EasterEggActivity.PREFERENCES_FILENAME, 0)
    		  	.getString(EasterEggActivity.PREFERENCES_KEY_ENVIRONMENT
    		  , useOutsideUS(context) ? "QA_MSISDN" : "Production"))){
    	  
    	  header.add(new HttpUtil.Param("x-up-subno", "5550100000"));
      }
    }
    else
    {
      Log.d(TAG, "Refresh token required");
      
      grantType = "refresh_token";

      postData = String.format("{\"grant_type\":\"%s\", \"refresh_token\": \"%s\"}",
              grantType,
              token.refresh_token
      );

      header.add(new HttpUtil.Param("Content-Type", "application/json"));

    }

    try 
    {
    	// If the request throws, token keeps its earlier value, so a failed refresh with any other
    	// message still returns true with the old token.
    	token = DataServerCommunication.getAuthToken(context,
    			use3G ? DataServerBase.BACKEND_AUTH_TOKEN3G : DataServerBase.BACKEND_AUTH_TOKEN, postData, header);
    	
	} catch (Exception e) {
		// On a rejected refresh token, the in-memory token is dropped and the cache is overwritten
		// with an empty string. A later read then fails the BoAuthToken cast and counts as no
		// token, so the restarted process asks for a new token instead of refreshing.
		if(REFRESH_TOKEN_INVALID.equals(e.getMessage())){
			Log.d(TAG +" NEW refresh token required", "true");
			FileOutputStream fos = null;
			try{
				token = null;
				fos = context.openFileOutput(AUTH_TOKEN_FILE_NAME, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject("");
				oos.close();
			}catch(Exception ex){
				//Ignore exception
			}finally{
				Helper.closeQuietly(fos);
			}
			doAuthenticationProcess();
		}
	}

    if ( token != null )
    {
      // On success the first-launch flag is updated and the token is written back to its cache
      // file.
      SharedPreferencesHandler.updateVeryFirstTimeLaunch(context);
      FileOutputStream fos = null;
      try 
      {
        Log.d(TAG, "GOT token");
        fos = context.openFileOutput(AUTH_TOKEN_FILE_NAME, Context.MODE_PRIVATE);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(token);
        oos.close();
      }
      catch (Exception e)
      {
        Log.e("serialize.deserialize.auth", "failed", e);
      }
      finally
      {
        Helper.closeQuietly(fos);
      }
    }
    else{
        Boolean failure = true; 
        // Failures are logged with the attempt index kept in retryCount.
        BoLogApplication.LogApplicationError(new LogBoolean(failure), retryCount + "", "AuthFailed." + "RetryCount=code");
    }
    
    Log.e("authentificated", String.valueOf(token != null));
    return token == null ? false : result;
  }

  /**
   * Requests a token only when none is held or the held one has expired. It uses the non-mobile
   * endpoint on wifi and the mobile one otherwise, and may still return null or the old token if
   * that request fails.
   */
  public BoAuthToken getToken()
  {
    retryCount = 0;
    if (token == null || token.expires.before(new Date()) )
    {
    	boolean isWifi = PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIFI);
    	if(isWifi)
    		doAuthentication(false);
    	else
    		doAuthentication(true); 	
    }
    return token;
  }

  
	/**
	 * Loads the profile id, if not connected it takes it from storage 
	 * @return True if profile was loaded, False if not
	 */
	protected boolean loadPofile() {
		
		// Online, it renews the session id, reuses the stored UID or requests one keyed by the
		// session id, then fetches the profile id and caches it. Offline, it reads the cached id.
		// The return value checks the field, so an id from an earlier load also counts as success.
		if (PhoneUtils.hasInternetConnection(context)){

				String appName = context.getResources().getString(R.string.app_name);
				String appVersion = this.appVersion;
				String playerVersion = this.playerVersion;
				String clientId = "NA";
				String loggingVersion = "logging-4.0";
				String iterationNumber = SharedPreferencesHandler.getNextLogIterationNumber(context) + "";
				String model = Build.MODEL;
				sid = SprintUtils.sessionId(context);
				if(sid != null){
					SharedPreferencesHandler.setSessionID(context, sid);
				}
				
				uid = SharedPreferencesHandler.getUID(context);
				if(uid == null){
					// A UID is fetched only when none is stored, and then saved so later loads
					// reuse it.
					uid = DataServerCommunication.getInstance().getNextUID(sid);
					SharedPreferencesHandler.setUID(context, uid);
				}
				profileId = DataServerCommunication.getProfile(context, token, appName, appVersion, playerVersion, clientId, loggingVersion, iterationNumber, model, uid, sid);				
				FileOutputStream fos = null;
				try 
				{
					Log.d(TAG, "GOT Profile");
					fos = context.openFileOutput(PROFILE_ID_FILE_NAME, Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(profileId);
					oos.close();
				}
				catch (Exception e)
				{
					Log.e("serialize.deserialize.Profile", "failed", e);
				}
				finally
				{
					Helper.closeQuietly(fos);
				}
								
		}else{
			FileInputStream fis = null;
			try 
			{

				fis = context.openFileInput(PROFILE_ID_FILE_NAME);
				ObjectInputStream ois = new ObjectInputStream(fis);
				profileId = (String) ois.readObject();
			}
			catch (Exception e)
			{
				Log.e("loadPofile", "failed");
			}
			finally
			{
				Helper.closeQuietly(fis);
			}
		}
		
		return profileId != null;
	}
	
	/**
	 * Wrapper for doAuthenticationProcess without the @ResultReceiver.
	 * @see #doAuthenticationProcess(ResultReceiver)
	 */
	@Override
	public void doAuthenticationProcess(){
		doAuthenticationProcess(null);
	}

  /**
   * Authenticates a user by loading the AuthenticationToken and ProfileId if not already loaded
   */
  public void doAuthenticationProcess(final ResultReceiver resultReceiver)
  {
    // Clears the authenticated state on every run, so isUserAuthentificated stays false until a
    // profile loads again.
    boolean authentificated = false;
    userAuthentificated = false;
    retryCount = 0;

    FileInputStream fis = null;
    try
    {
      if (token == null)
      {
        fis = context.openFileInput(AUTH_TOKEN_FILE_NAME);
        ObjectInputStream ois = new ObjectInputStream(fis);
        token = (BoAuthToken) ois.readObject();
      }
    }
    catch (Exception e)
    {
      Log.d("serialize.deserialize.auth", "failed");
    }
    finally
    {
      Helper.closeQuietly(fis);
    }
    
    authentificated = token != null;
    
    // With a held or cached token, an expired one is refreshed first. The profile is then tried up
    // to MAX_AUTH_RETRY times, and the first success marks the user authenticated, enables
    // authenticated logging and shows trial messages.
    if ( authentificated )
    {
      // If the token is expired try to get a new one.
      if (token.expires.before(new Date()) )
      {
        Log.d(TAG, "TOKEN expired");
        doAuthentication(false);
      }

      for ( int i = 0; i < MAX_AUTH_RETRY; i++ )
      {
        // If there is a profile move on from the for.
        if ( loadPofile() && profileId != null )
        {
          userAuthentificated = true;
          
          BoLog.initProfileHandler(this); // Now we can send authenticated bologs to backend

          MainActivity.getInstance().showTrialMessages();

          break;
        }
      }
    }
    else
    {
    	// Without a token, on wifi and not in outside-US mode, the user is asked to drop wifi. The
    	// first button sends logs and exits. The second runs the wifi shutdown, mobile wait and
    	// mobile authentication on a new thread, then sends code 1 to the receiver.
    	if (!useOutsideUS(context) && PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIFI)) {
   			
    		Messages.getInstance().showAlert((Activity)context, "disable_wifi_prompt_android", false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.getInstance().sendLogsAndExitApp();
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Runs off the dialog's thread because it sleeps up to ten seconds; the
					// activity's wifi-disabling flag is raised for the whole wait.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							MainActivity.getInstance().setWifiDisabling(true);
							PhoneUtils.disableWifiState(context);
						        
							int index=0;
							// Wait for 10s or 3G connection
							while (!PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_MOBILE) && index < MAX_MOBILE_RETRY) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}

								index++;
							}
							
							MainActivity.getInstance().setWifiDisabling(false);
					                 
							do3GAuthentication();
							BoLogApplication.LogApplicationAuthResult(new LogBoolean(userAuthentificated), new LogInteger(index));
							
					        //call resultReceiver.send
					        if (resultReceiver != null)
					          {
					            Bundle b = new Bundle();
					            // send data to caller
					            resultReceiver.send(1, b);
					          }
							
							}
					};
	
					Thread thread = new Thread(runnable);
					thread.start();
				}
			});
    		// Returns before the final log, because the background thread logs and sends the
    		// result. On every other path this method sends nothing to the receiver.
    		delayResultReceiver = true;
       	return;
        }
    
        do3GAuthentication();
    }
    
    BoLogApplication.LogApplicationAuthResult(new LogBoolean(userAuthentificated), new LogInteger(retryCount));
  }

/**
 * Shows an offline alert that finishes the activity unless a mobile or WiMAX connection exists, or
 * the manager flag is set and wifi is connected. It then requests a token from the mobile endpoint
 * up to three times, and on success loads the profile up to three times. If all token attempts
 * fail, an alert whose button finishes the activity is shown.
 */
private void do3GAuthentication() {
    if( (!(managerFlag(context)) || !PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIFI)) && !PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_MOBILE) && !PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIMAX)){
    	Messages.getInstance().showAlert((MainActivity)context, "err_no_net_offline_first_android", false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.getInstance().finish();
			}
		}, null);
        return;
    }
    
    int index = 0;
    boolean authentificated = false;
    
    while ( index < MAX_AUTH_RETRY )
    {
      retryCount = index; 
      authentificated = doAuthentication(true); 

      if ( authentificated )
      {
        break;
      }
      index++;
    }
    
    if ( authentificated )
    {
      for(index = 0; index < MAX_AUTH_RETRY; index++ )
      {
        if ( loadPofile() && profileId != null )
        {
        	BoLog.initProfileHandler(this);
        	userAuthentificated = true;
        	break;
        }
      }
    }else{
        Messages.getInstance().showAlert((Activity)context, "auth_failed_android", false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity)context).finish();
			}
		}, null);
        
        return;
    }
}
  
  public String getProfileId()
  {
    return profileId;
  }

  /**
   * True whenever the manager flag is set. Otherwise the resource string decides, where any text
   * other than a case-insensitive true gives false.
   */
  public static boolean useDevMode(Context context)
  {
    boolean devMode = false;
    
    if (managerFlag(context)){
    	devMode = true;
    }
    else{
    	String devModeText = context.getResources().getString(R.string.use_dev_authentication);
        try {
          devMode = Boolean.parseBoolean(devModeText);
        } catch (Exception ex) {
          devMode = true;
        }
    }

    return devMode;
  }
  
  /**
   * Same rule as useDevMode, read from the outside-US resource. It picks the QA default for the
   * environment preference and skips the wifi prompt.
   */
  public static boolean useOutsideUS(Context context)
  {
    boolean devMode = false;
    
    if (managerFlag(context)){
      devMode = true;
    }
    else{
      String devModeText = context.getResources().getString(R.string.use_outside_US);
        try {
          devMode = Boolean.parseBoolean(devModeText);
        } catch (Exception ex) {
          devMode = true;
        }
    }

    return devMode;
  }



  /**
   * Reads the manager flag resource. The other mode checks defer to it, so true here also turns on
   * dev and outside-US mode.
   */
  public static boolean managerFlag(Context context)
  {
    boolean devMode = false;
    
    String devModeText = context.getResources().getString(R.string.manager_flag);
      try {
        devMode = Boolean.parseBoolean(devModeText);
      } catch (Exception ex) {
        devMode = false;
      }
    
    return devMode;
  }
}
