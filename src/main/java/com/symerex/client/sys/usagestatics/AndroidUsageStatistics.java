/*
 * Wraps a native usage-statistics agent from the mda-jni library behind synchronized Java calls.
 * The constructor loads the library, turns on native logging if the config file asks for it,
 * stores the DrmOptions paths and flags, and sends a JSON string of device identifiers to native
 * code. It then starts a worker thread whose run() creates the native agent and reports the
 * outcome through MDACallback.INIT. Later calls such as register, hint, checkSku and setInfo share
 * the object's monitor with run(), so they cannot interleave with creation. shutdown() joins the
 * worker before destroying the native side.
 */
package com.symerex.client.sys.usagestatics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.utils.AndroidUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

/**
 * Implements Runnable so that the native create call in run() executes on the thread started by
 * _init, not on the caller's thread.
 */
public class AndroidUsageStatistics implements Runnable {

	private Context		m_context	 = null;
	private MDACallback	m_cb         = null;

	private byte[]      m_mkpublicKey = null;
	private byte[]      m_cert = null;
	private RSAPublicKey m_publicKey = null;
	private RSAPublicKey m_privateKey = null;
	
	private MDAInfo     m_info = new MDAInfo();

	/**
	 * Holds the last handle returned by native code; it stays 0 until getMDAHandle() is first
	 * called.
	 */
	private long 		m_mdaHandle = 0L;
	private String		m_profileID = "";
	private String		m_appid = "";

	private String		m_defaultlm = "";
	private String		m_keyFolder = "";
	private String		m_licenseFolder = "";

	private boolean m_useHWDRM = false;
	
	public static final String TAG = "AndroidUsageStatistics";
	
	static final String CFGFILE   = "/vomobiVOME2.cfg"; // located in the app's files directory

	/**
	 * Fallback folders used by _init when DrmOptions gives no key store or license store.
	 */
	static final String KEYFOLDER = "/sdcard/KeyFolder";
 	static final String lICENSEFOLDER = "/sdcard/LicenseFolder";
	
 	/**
 	 * File name appended to the app's data directory to keep the generated installation id across
 	 * launches.
 	 */
 	static final String CACHEDIDFILE = "/csiid";
 	
	/**
	 * Callers receive a requestID from the constants below, a result that is true on success, and
	 * an error that is null on success or holds a hex status or message on failure.
	 */
	public interface MDACallback 
	{
		public final static int INIT         = 0;
		public final static int REGISTRATION = 1;
		public final static int HINTSKU      = 2;
		public final static int CHECKSKU     = 3;
		public final static int CLEANUP      = 4;
		
		public abstract void onMDACallback(int requestID, boolean result, String error);
	}
	
	/**
	 * Worker that executes run(); it is read and cleared under this object's monitor.
	 */
	private Thread m_mdaThread = null;
	

	// public

	public AndroidUsageStatistics(Context context, MDACallback cb, MobiMediaEngine.DrmOptions drmOpts) {
		debugMsg("[AndroidUsageStatistics] Created");
		m_context = context;
		m_cb = cb;
		
		// The native library must be loaded before getlogCfg and _init, because both of them end
		// in native calls.
		AndroidUtil.loadLibrary("mda-jni");

        getlogCfg(); // VOME2 logging
		
		_init(drmOpts);
	}
	
	public String version() {
		return "2.0";
	}

	public long getMDAHandle() {
		// Queries native code on every call instead of caching, and records the answer in
		// m_mdaHandle.
		m_mdaHandle = usageStatsGetHandle();
		return m_mdaHandle;
	}

	public String getProfileID() {
		return m_profileID;
	}

	public String getAppID() {
		return m_appid;
	}

	public String getKeyFolderPath()
	{
		return m_keyFolder;
	}

	public String getLicenseFolder()
	{
		return m_licenseFolder;
	}

	public String getDefaultlm() {
		return m_defaultlm;
	}

	public String getInfo(String entryName)
	{
		// A null category is passed through to native code unchanged.
		return getInfo(null, entryName);
	}

	public synchronized String getInfo(String catName, String entryName) {
		debugMsg("[AndroidUsageStatistics] getInfo called");
		
		return usageStatsGetRecentEvents(catName, entryName);
	}

	public synchronized long setInfo(String entryName, String value) {
		
		debugMsg("[AndroidUsageStatistics] setInfo called");
		
		return usageStatsSetRecentEvents(entryName, value);
	}

	public synchronized void setSku(String sku)
	{
		debugMsg("[AndroidUsageStatistics] getSku called");
		
		usageStatsSetCurSku(sku);
	}

	public synchronized void setLocalLicenseFolder(String fullPath)
	{ 
		debugMsg("[AndroidUsageStatistics] setLocalLicenseFolder called");

		usageStatsSetLocalPath(fullPath);
	}

	public synchronized  void register(MDACallback cb, String regkey) {
		
		debugMsg("[AndroidUsageStatistics] register called");

		// Native status 0 means success and any other value is an error; cb is called on both
		// branches, so it must not be null.
		long lreg = usageStatsUpdate(regkey);
		
		debugMsg(" register called with result = " + lreg);

		if ( lreg == 0 )
		{
			cb.onMDACallback(MDACallback.REGISTRATION, true, null);
		}
		else
		{
			// Masking to the low 32 bits keeps the code short: a native -1 is reported as
			// "ffffffff" rather than sixteen f's.
			String errStr = Long.toHexString(lreg & 0xFFFFFFFFL);
			
			cb.onMDACallback(MDACallback.REGISTRATION, false, errStr);
		}
	}

    public synchronized long hint(MDACallback cb, String appEvent, String sourceIdentifier) {

        debugMsg("[AndroidUsageStatistics] hint called");

        long lreg = usageStatsHint(appEvent, sourceIdentifier);

        // Unlike register, this method accepts a null cb; the raw status is returned either way,
        // so callers can also check it directly.
        if ((lreg == 0) && (cb != null)) {
            cb.onMDACallback(MDACallback.HINTSKU, true, null);
        }
        else if(cb != null)
        {
            String errStr = Long.toHexString(lreg & 0xFFFFFFFFL);

            cb.onMDACallback(MDACallback.HINTSKU, false, errStr);
        }

        return lreg;
    }
	public synchronized long checkSku(String sku)
	{
		debugMsg("[AndroidUsageStatistics] checkSku called");

		return usageStatsCheck(sku);
	}

	public synchronized long delete(String sku, String value)
	{
		debugMsg("[AndroidUsageStatistics] delete called");

		return usageStatsDelete(sku, value);
	}

	public synchronized  void cleanup(MDACallback cb, boolean forceDelete)
	{
		debugMsg("[AndroidUsageStatistics] cleanup called");

		debugMsg("calling cleanup ");

		// Follows the same convention as register: 0 is success, and any other status is sent as a
		// 32-bit hex string. cb must not be null.
		long lreg = usageStatsCleanup(forceDelete);
				
		if ( lreg == 0 )
		{
			cb.onMDACallback(MDACallback.CLEANUP, true, null);
		}
		else
		{
			String errStr = Long.toHexString(lreg & 0xFFFFFFFFL);
			
			cb.onMDACallback(MDACallback.CLEANUP, false, errStr);
		}
	}

	public void resetDrm() {
		debugMsg("[AndroidUsageStatistics] resetDrm called");

		AndroidUtil.deleteFiles(m_keyFolder);
		AndroidUtil.deleteFiles(m_licenseFolder);
	}
		
	public void shutdown() {

		debugMsg("[AndroidUsageStatistics] Shutdown");
		
		// The reference is copied under the lock but joined outside it. Because run() is
		// synchronized, joining while holding the monitor would stop the worker from ever entering
		// run().
		Thread mdaThread;
		synchronized (this) {
			mdaThread = this.m_mdaThread;
		}

		try {
			if ( mdaThread != null )
				mdaThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// destroy() runs only after the worker has finished, so native teardown does not overlap
		// creation.
		synchronized (this) {
			m_mdaThread = null;
		
			destroy();
		}
	}
	
	public synchronized void run() {
		
		debugMsg("[AndroidUsageStatistics] run started");
		
		// Creation happens here on the worker thread, using the library path plus the ids, folders
		// and hardware flag stored by _init.
		long lreg = usageStatsCreate(AndroidUtil.getLibPath(m_context), m_profileID, m_appid, m_keyFolder, m_licenseFolder, m_defaultlm, m_useHWDRM);

		debugMsg(" create MDA with result = 0x" + Integer.toHexString((int)lreg));
		
		if ( lreg == 0 || lreg == 0x01010001) // codes treated as a successful create
		{
			
			// After a successful create, the network and screen types are pushed as one-key JSON
			// objects, for example {"Network": "<type>"}, before the event notification.
			String strNetwork = AndroidUtil.getNetworkType(m_context);
			usageStatsSetRecentEvents("SetNetworkType", "{\"Network\": \"" + strNetwork +  "\"}");

			String strScreen = AndroidUtil.getScreenType(m_context);
			usageStatsSetRecentEvents("SetScreenType", "{\"Screen\": \"" + strScreen +  "\"}");
			
			debugMsg(" network type: " + strNetwork + "screen type = " + strScreen);
			
			lreg = usageStatsNotifyEvent();
			
			debugMsg(" create MDA successfully with lreg = " + lreg);
					
			// INIT reports success only when usageStatsNotifyEvent returns 1. A successful create
			// followed by any other notify result is reported as false with no error text.
			m_cb.onMDACallback(MDACallback.INIT, (lreg==1), null);
			
			debugMsg(" call nativeGetMDAgent agent = " + usageStatsGetHandle()); 
		}
		else	
		{
			// The status is cast to int before hex formatting, so only its low 32 bits appear in
			// the message.
			String errStr = "MDA CREATE ERROR: return= 0x" + Integer.toHexString((int)lreg);
			m_cb.onMDACallback(MDACallback.INIT, false, errStr);
		}	
		
		debugMsg("[AndroidUsageStatistics] run ended");
	}

	protected void finalize() throws Throwable {
		debugMsg("[AndroidUsageStatistics] Destroyed");
		
		super.finalize();
	}
	
	/**
	 * Copies the options into fields, falling back to the /sdcard folders when a store path is
	 * null, and creates both folders before the worker starts. Device ids are sent to native code
	 * before the worker issues its create call. If a worker already exists, it is shut down and
	 * initialization restarts with the same options.
	 */
	private synchronized void _init(MobiMediaEngine.DrmOptions drmOpts) {
		
		m_profileID = drmOpts.getProfileId();
        m_appid = drmOpts.getAppId();

        m_keyFolder = (drmOpts.getKeyStore() == null) ? KEYFOLDER :drmOpts.getKeyStore();
		m_licenseFolder = (drmOpts.getLicenseStore() == null) ? lICENSEFOLDER :drmOpts.getLicenseStore();
		m_defaultlm = drmOpts.getDefaultLM();

		m_useHWDRM = drmOpts.isHardwareDRM();
		
		new File(m_keyFolder).mkdirs();
		new File(m_licenseFolder).mkdirs();

		sendHardwareIDs();
		
		if (m_mdaThread == null) {
			m_mdaThread = new Thread(this);
			m_mdaThread.start();
		} else {
			shutdown();
			_init(drmOpts);
		}
	}
	
	 /**
	  * Builds a four-entry JSON string by concatenation: the TelephonyManager device id, the
	  * literal text android_id, Build.SERIAL (left empty below API level Gingerbread), and the
	  * persisted value from getcsiId.
	  */
	 private void sendHardwareIDs() {

		 TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE); 

		 String deviceid = tm.getDeviceId(); 

		 String serial = ""; 
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { 
			 serial = Build.SERIAL; 
		 } 

		 String cachedId = getcsiId();

		 String jsonString = "{   \"Val-1\" : " + "\"" + deviceid + "\","  +
				 "\"Val-2\"" + ": " + "\"android_id\","+
				 "\"Val-3\"" + ": " + "\"" + serial + "\", "+
			 	 "\"Val-4\"" + ": " + "\"" + cachedId + "\"" +
				 "}";
		 
		 usageStatsSetDevice(jsonString);
		 
	 }

	 /**
	  * Reads the config file in the app's files directory line by line. Every line containing
	  * Enable=1 switches native logging on, and nothing here switches it off. A missing file
	  * changes nothing, read errors are only logged, and the return value is always the empty
	  * string.
	  */
	 private String getlogCfg() {
		 
		 File appDir = new File(m_context.getFilesDir() + CFGFILE);

		 try {
			 if (appDir.exists()) {
				 BufferedReader br = new BufferedReader(new FileReader(appDir));
				 String cfg;

				 while ((cfg = br.readLine()) != null) {
					 if ( cfg.contains("Enable=1") )
					 {
						 debugMsg("GOT ENBALE = 1 ");
						 usageStatsLogCfg(true);
					 }
				 }
				 br.close();
			 }
		 } catch (Exception e) {
			 debugMsg("WARNING: failed to read cfg ");
		 }
		 return "";
	 }
	 
	 /**
	  * Returns an id that stays the same across launches by storing it in the app's data
	  * directory. That directory comes from PackageManager, with AndroidUtil.getDataPath() +
	  * "/files" as the fallback if the lookup throws.
	  */
	 private String getcsiId() {

		 String path = AndroidUtil.getDataPath() + "/files";

		 try {
			 PackageManager packageManager = m_context.getPackageManager();
			 String s = m_context.getPackageName();
			 PackageInfo packageInfo = packageManager.getPackageInfo(s, 0);
			 s = packageInfo.applicationInfo.dataDir;
			 path = s;

		 } catch (Exception e) {
			 e.printStackTrace();
		 }

		 debugMsg("app data dir is " + path);

		 File appDir = new File(path + CACHEDIDFILE);

		 String hid = ""; // new device id

		 try {

			 if (appDir.exists()) {
				 BufferedReader br = new BufferedReader(new FileReader(appDir));
				 String hash;
				 StringBuilder har = new StringBuilder();

				 // Lines are joined without separators, so a value stored over several lines is
				 // read back as one string.
				 while ((hash = br.readLine()) != null) {
					 har.append(hash);
				 }
				 br.close();
				 hid = har.toString();
			 } else {
				 // When no file is stored, 64 characters are drawn from the 36-symbol alphabet of
				 // digits and lowercase letters and then written out for later launches.
				 StringBuilder createHashKey = new StringBuilder();
				 String hashKey = "0123456789abcdefghijklmnopqrstuvwxyz";
				 Random rand = new Random();
				 for (int i = 0; i < 64; i++)
					 createHashKey.append(hashKey.charAt(rand.nextInt(hashKey.length())));

				 hid = createHashKey.toString();

				 BufferedWriter bw = new BufferedWriter(new FileWriter(appDir));
				 bw.write(hid);
				 bw.close();
			 }
		 } catch (Exception e) {
			 // On an I/O failure, the method returns whatever it had reached: an empty string if
			 // reading failed, or the new random id if only the write failed.
			 debugMsg("WARNING: failed to created csiid ");
		 }

		 debugMsg("created csiid = " + hid);

		 return hid;
	 }

	 private static boolean isRalritixSTB() 	{
		 return AndroidUtil.IsRalritixSTBDevice();
	 }

	// Native
	
	private native void destroy();

	private native long usageStatsCleanup(boolean forceDelete); 

	private native long usageStatsNotifyEvent(); 

	private native long usageStatsCheck(String string); 

	private native String usageStatsGetRecentEvents(String catName, String entryName); 

	private native long usageStatsSetDevice(String jsonString);

	private native void usageStatsLogCfg(boolean bEnableVOME2);

	private native void usageStatsSetCurSku(String string);

	private native void usageStatsSetLocalPath(String fullPath);

	private native long usageStatsSetRecentEvents(String entry, String value); 

	private native long usageStatsUpdate(String regkey); 

	private native long usageStatsDelete(String sku, String state); 

	private native long usageStatsHint(String appEvent, String sourceId);

	private native long usageStatsCreate(
			String jarPath, 
			String profileID, 
			String appID, 
			String keyFolder, 
			String licenseFolder,
	        String defaultlm,
			boolean useHWDRM
			);
	
	private native long usageStatsGetHandle();
	
	/**
	 * Logs at debug level under TAG; msg must not be null, because toString() is called on it.
	 */
	public static void debugMsg(Object msg) {
		Log.d(TAG, msg.toString());
	}

	public class MDAInfo {
		String m_pubKey = "";
		String m_deviceID = "";
	}

}
