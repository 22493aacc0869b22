/*
 * Bridges a static AndroidUsageStatistics engine and an outside MDACallback. The constructor shuts
 * down any earlier engine and creates a new one with this object as its callback. onMDACallback
 * turns the DRM init report (status 0) into a registration outcome (status 1). It may post the
 * device's public key to the RM server for a certificate, or post an app-version update first.
 * Helpers read device data through getInstance, so the engine must exist before any of them runs.
 * The last app version sent is kept in a file in the app data directory.
 */
package com.symerex.client.mediaEngine;

import android.content.Context;
import android.util.Log;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Keeps a single AndroidUsageStatistics instance and handles its
 * MDA callbacks, registering the device with the cert server when needed.
 */
public class MobiUsageStatics implements AndroidUsageStatistics.MDACallback {
	private final static String TAG = "MobiUsageStatics";
	/**
	 * Static, so building a new MobiUsageStatics replaces the engine that every caller of
	 * getInstance sees.
	 */
	private static AndroidUsageStatistics m_instance = null;
	private final static String APPVERSIONFILE = "/appversion";
	
	private MobiMediaEngine.DrmOptions m_drmOpts = null;
	private Context m_ctx = null;
	private AndroidUsageStatistics.MDACallback m_notify = null;
	
	public MobiUsageStatics(Context context, MobiMediaEngine.DrmOptions drm_ops, AndroidUsageStatistics.MDACallback notify)
	{
		_debugMsg("[MobiUsageStatics] Init");
		
		// Shut down the previous engine before it is replaced.
		if (m_instance != null) {
			ReleaseInstance();
		}
		
		m_ctx = context;
		m_drmOpts = drm_ops;
		
		m_notify = notify;
		
		// Passing this as the callback routes the engine's status reports into onMDACallback
		// below. Its thread's INIT report calls getInstance, which waits for this assignment.
		synchronized (MobiUsageStatics.class) {
			m_instance = new AndroidUsageStatistics(m_ctx, this, m_drmOpts);
		}
		_debugMsg("[MobiUsageStatics] Singleton Created");
	}
	
	public String version()
	{
		return "2.0";
	}
	
	
	
	/**
	 * Uses the same class lock that the constructor holds while assigning m_instance. Returns null
	 * before construction and after ReleaseInstance.
	 */
	public static synchronized AndroidUsageStatistics getInstance()
	{
		return m_instance;
	}
	
	public static void ReleaseInstance()
	{
		if (m_instance != null)
		{
			_debugMsg("[MobiUsageStatics] Singleton Released");
			
			m_instance.shutdown();
			m_instance = null;
		}
	}

	@Override
	public void onMDACallback(int status, boolean registered, String errorCode) {

		_debugMsg("[MobiUsageStatics] onMDACallback("+status +", "+ registered+", "+errorCode+")");

		// status 0: DRM initialized, status 1: registration done
		if (status == 0) {
			_debugMsg( " DRM init: registered = "+registered+ " error= "+errorCode);
			
			//Check if it is a Ralritix STB
			if (AndroidUtil.IsRalritixSTBDevice()){
				_switchProfileID();
			}

			// With hardware DRM, the init result is passed on as status 1 and the certificate
			// request is skipped.
			if(m_drmOpts.isHardwareDRM() == true){
				onMDACallback(1, registered,
						errorCode);
				// Returning here means m_notify gets only the status 1 report on this path and
				// never the status 0 one.
				return;
			}
			else{
				// Not registered and no error means a certificate is requested. _registerDRM
				// reports its own failures as status 1.
				if(!registered && errorCode == null){
					_registerDRM();
				}else if((!registered) && (errorCode != null)){
					// Init failed with an error, so registration is reported as failed with the
					// same code.
					onMDACallback(1, false,
							errorCode);
				}else{ 
					// update the app version on the license manager when it changed
					if (m_drmOpts.getAppVersion() != null) {
						// _checkAppVersion also rewrites the version file, so the update is sent
						// once per change. For example, stored 1.0 and current 1.1 returns true,
						// the file becomes 1.1, and the next start returns false.
						if ( _checkAppVersion(m_drmOpts.getAppVersion())) {
							_updateAppVersonOnLM();
						}
					}
					onMDACallback(1, true, null);
				}
			}

		
		}else if(1 == status){
			_debugMsg( "[MobiUsageStatics] REGISTRATION is done  status = "+registered+ " code= "+errorCode);
		}
		
	
		// On the registered and error branches, m_notify receives the status 1 report from the
		// recursive call before this status 0 report.
		m_notify.onMDACallback(status, registered, errorCode);
	}
	
	@Override
	protected void finalize() throws Throwable {
		_debugMsg( "[MobiUsageStatics] Destroyed");
		super.finalize();
	}

	private static void _debugMsg(Object msg)
	{
		Log.d(TAG, msg.toString());
	}
	
	private String _getAppVersion()
	{
		// Falls back to the literal 5.0.0, so every URL built here carries an app_version value.
		if (m_drmOpts.getAppVersion() != null) {
			return m_drmOpts.getAppVersion();
		}else{
			return "5.0.0";
		}
		
	}
	
	/**
	 * Builds its endpoint by replacing every occurrence of register with switchprofile in the RM
	 * server URL, then appends the profile id, device id and app version.
	 */
	private void _switchProfileID()
	{
		_debugMsg("[MobiUsageStatics] _switchProfileID called");

		// Skips the request when no device id can be read. The id is then fetched from the engine
		// a second time.
		if (_getDRMInfo("MDA_GetDeviceId", "DeviceId") != null)
		{
			String deviceId = _getDRMInfo("MDA_GetDeviceId", "DeviceId");

			// Send Device ID to the cert server
			String url = m_drmOpts.getRMServer().replace("register", "switchprofile")
					+ m_drmOpts.getProfileId()+ "/"+deviceId+"/?app_version="+_getAppVersion();
			
			_debugMsg("[MobiUsageStatics] url: " + url);
			try {
				URL server = new URL(url);
				
				HttpURLConnection conn = (HttpURLConnection) server.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Authorization", "Bearer " + m_drmOpts.getToken());
			

				OutputStreamWriter request = new OutputStreamWriter(conn.getOutputStream());
				// Posts an empty body. Only the response code is logged, and the response body is
				// never read.
				request.write("");
				request.flush();									

				if (conn.getResponseCode() == 200 || conn.getResponseCode() == 201) {
					_debugMsg( "switch profile GOT RESPONSE for switch profile ");
					//  ignore the response
					request.close();	
				} else {
					_debugMsg( "switch profile GETTING CERT failed: GOT BAD CODE ="+conn.getResponseCode());
					//ignore the response
					request.close();	
				
				}
			} catch (Exception e) {
				// Errors are only logged, so the init handling in onMDACallback carries on either
				// way.
				e.printStackTrace();
				_debugMsg( "POST SWITCH PROFILE FAILED: GOT error message ="+e.getMessage());
			}
		}
	}
	
	/**
	 * Posts the public key to the same URL that _registerDRM uses, but only logs the response
	 * code. Unlike registration, it never calls register on the engine.
	 */
	private void _updateAppVersonOnLM()
	{
		_debugMsg("[MobiUsageStatics] _updateAppVersonOnLM called");
		// A missing value is concatenated into the URL as the text null.
		String publicKey = _getDRMInfo("MDA_GetPublicKey", "PublicKey");
		String deviceId = _getDRMInfo("MDA_GetDeviceId", "DeviceId");
		String ca_spki = _getDRMInfo("MDA_GetCaSPKI", "CaSPKI");
		
		// Send Public Key to the cert server
		String url = m_drmOpts.getRMServer() + m_drmOpts.getProfileId() + "/"+deviceId+"/"+m_drmOpts.getType()+"?"
		+"tas="+ca_spki+
		"&app_version="+_getAppVersion();
		
		_debugMsg("[MobiUsageStatics] url: " + url);
		try {
			URL server = new URL(url);
			
			HttpURLConnection conn = (HttpURLConnection) server.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			
			
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("User-Agent", "MK_Android_Native");
			conn.setRequestProperty("Authorization", "Bearer " + m_drmOpts.getToken());
			

			OutputStreamWriter request = new OutputStreamWriter(conn.getOutputStream());
			request.write(publicKey);
			request.flush();
                        
                        request.close();
                        _debugMsg("[MobiUsageStatics] app version update response code = " + conn.getResponseCode());
                        conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			_debugMsg( "[MobiUsageStatics] GETTING CERT failed: error ="+e.getMessage());
		}
	}
	
	/**
	 * Requests a device certificate by posting the public key. A JSON reply with a cert field is
	 * handed to the engine's register. Every failure is reported through onMDACallback as status 1
	 * with registered false.
	 */
	private void _registerDRM()
	{
		_debugMsg("[MobiUsageStatics] _registerDRM called");

		String publicKey = _getDRMInfo("MDA_GetPublicKey", "PublicKey");
		String deviceId = _getDRMInfo("MDA_GetDeviceId", "DeviceId");
		String ca_spki = _getDRMInfo("MDA_GetCaSPKI", "CaSPKI");
		
		// Send Public Key to the cert server
		String url = m_drmOpts.getRMServer() + m_drmOpts.getProfileId() + "/"+deviceId+"/"+m_drmOpts.getType()+"?"+
		"tas="+ca_spki+
		"&app_version="+_getAppVersion();
		
		// Records the current version in the file, and the result is ignored. A later start that
		// is already registered then sends no update unless the version has changed.
		_checkAppVersion(_getAppVersion());
		_debugMsg("[MobiUsageStatics] url: " + url);
		try {
			URL server = new URL(url);
			
			HttpURLConnection conn = (HttpURLConnection) server.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			
			
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("User-Agent", "MK_Android_Native");
			conn.setRequestProperty("Authorization", "Bearer " + m_drmOpts.getToken());
			

			OutputStreamWriter request = new OutputStreamWriter(conn.getOutputStream());
			request.write(publicKey);
			request.flush();									

			BufferedReader buf = null;
			String resp = "";
			// Only 200 and 201 count as success. Any other code is reported as the error string;
			// for example, a 403 response yields the string 403.
			if (conn.getResponseCode() == 200 || conn.getResponseCode() == 201) {

				buf = new BufferedReader(new InputStreamReader(conn.getInputStream()));			
				String line;
				while ((line = buf.readLine()) != null) {
					resp = resp + line;
				}
				request.close();
				buf.close();
				_debugMsg( " GOT RESPONSE certj = "+resp);
				
				JSONObject object = new JSONObject(resp);
				// getString throws when cert is absent, and the catch below turns that into a
				// failed status 1.
				String certfromSvr = object.getString("cert");
				
				if (certfromSvr != null) {
					// The whole response text is passed to register, not just the cert value.
					getInstance().register(this, resp);
				}
				
			} else {
				
				onMDACallback(1, false, Integer.toString(conn.getResponseCode()));
				_debugMsg("GETTING CERT failed: GOT BAD CODE ="+conn.getResponseCode());
				request.close();	
				
			}
		} catch (Exception e) {
			// Network, IO and JSON errors all end here and are reported as a failed registration
			// carrying the exception message.
			e.printStackTrace();
			onMDACallback(1, false, e.getMessage());
			_debugMsg("GETTING CERT failed: GOT error message ="+e.getMessage());
		}
	}
	
	
	/**
	 * Asks the engine for apiname via getInfo and pulls one string field from the JSON reply.
	 * Returns null when the reply is null, is not valid JSON, or lacks the field.
	 */
	private String _getDRMInfo(String apiname, String jsonfield)
	{
		String retval = null;
		String jsonvalue = getInstance().getInfo(apiname);
		_debugMsg(" jsonvalue = "+jsonvalue);
		
		if (jsonvalue != null)
		{
			try {
				JSONObject object = new JSONObject(jsonvalue);
				retval = object.getString(jsonfield);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return retval;
	}
	/**
	 * Returns true only when the stored version differs from versioninfo (ignoring case) or the
	 * file can't be read or written. It always returns false when IsRalritixSTBDevice() is true,
	 * and on the first run, when it creates the file.
	 */
	private boolean _checkAppVersion( String versioninfo){
		String onLMVersion = "";
		boolean retval = false;
		
		
		if (!AndroidUtil.IsRalritixSTBDevice()){
			// data_path is only logged. The file itself lives under the data directory given by
			// PackageManager.
			String data_path = AndroidUtil.getDataPath() + "/files";
			_debugMsg("app data dir is " + data_path);
			
			try{
						   
				String dataDir= m_ctx.getPackageManager().getPackageInfo(m_ctx.getPackageName(),0).applicationInfo.dataDir;
				File versionFile = new File (dataDir+APPVERSIONFILE);
				// On the first run the version is written and retval stays false, so the first
				// version recorded never triggers an update.
				if (!versionFile.exists()){
					BufferedWriter bw = new BufferedWriter(new FileWriter(versionFile));
					bw.write(versioninfo);
					bw.close();
				}
				else{
					BufferedReader br = new BufferedReader(new FileReader(versionFile));
					String line;
					while ((line = br.readLine()) != null) {
						// Lines are joined without separators before the comparison.
						onLMVersion += line;
					}
					br.close();
					
					if (!onLMVersion.equalsIgnoreCase(versioninfo)){
						retval = true;
						BufferedWriter bw = new BufferedWriter(new FileWriter(versionFile));
						bw.write(versioninfo);
						bw.close();
					}
				}

			}catch (Exception e1){
				_debugMsg("WARNING: failed to created app_version ");
				// Any read or write failure counts as a change, so the caller sends the update.
				retval = true;
			}
			
		}
		
		return retval;
	}

}
