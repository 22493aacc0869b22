/*
 * Static helpers that read Android device state: density conversion, connection type names,
 * connectivity and roaming checks, airplane mode, storage paths and free space, operator codes,
 * location truncation and runtime permission requests. The free-space method depends on the two
 * storage-path methods, so their fallback order decides which volume is measured. The external
 * path lookup also reads configured card paths from the backend configuration singleton. The three
 * permission methods share the permsToRequest array, and each array index doubles as the request
 * code, matching the PERM_REQUEST_* constants.
 */
package com.symerex.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.responses.bo.BoConfiguration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PhoneUtils {
	private static final int NW_CHK_TIMEOUT = 1000;

	public static String TAG = "PhoneUtils";

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 3 dip at
	 * density 1.5 gives 4.5 + 0.5 = 5.0, so 5, where plain truncation would give 4.
	 */
	public static int convertDipToPixels(float value, Context ctx) {
		return (int) (value * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}


	/**
	 * Loads a property class by name through reflection, constructs it with the context and calls
	 * its getString(int) with val. Any Throwable, including a missing class or method, is logged
	 * at debug level and yields null, as does a non-String result.
	 */
	public static String getSprintProperty(Context ctx, int val) {
		String ret = null;
		try {
			Class<?> systemProperties = Class
					.forName("com.evdaro.internal.SystemProperties");
			if (systemProperties != null) {
				Constructor<?> sysPropConstructor = systemProperties
						.getConstructor(Context.class);
				Object properties = sysPropConstructor.newInstance(ctx);
				Method getStringMethod = systemProperties.getMethod("getString",
						Integer.TYPE);
				Object esn = getStringMethod.invoke(properties, val);
				if (esn instanceof String) {
					ret = (String) esn;
				}
			}
		} catch (Throwable e) {
			Log.d("error.get", "error", e);
		}
		return ret;
	}

	/**
	 * Property keys passed as val to the reflective lookup; SprintUtils declares the same three
	 * values.
	 */
	public static final int PARAM_NAI = 2;
	public static final int PARAM_XWAP = 14;
	public static final int PARAM_ESN = 30;

	/**
	 * Uses the modification time of the classes.dex entry inside the installed APK as the build
	 * time. A missing entry makes ze null, and the resulting exception, like any other failure, is
	 * swallowed, so the method returns "". The finally block closes the zip even when formatting
	 * throws.
	 */
	public static String getAppBuildTime(Context c) {
		try {
			ApplicationInfo ai = c.getPackageManager().getApplicationInfo(
					c.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			try {
				ZipEntry ze = zf.getEntry("classes.dex");
				return StrUtil.getDate(ze.getTime(), "MMM dd',' yyyy hh:mm a");
			} finally {
				zf.close();
			}

		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns "" when there is no active network or it is not connected; otherwise the type and
	 * subtype are mapped by the overload below.
	 */
	public static String getConnectionName(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			return getConnectionName(activeNetInfo.getType(), activeNetInfo.getSubtype());
		}
    	return "";
	}

	/**
	 * Only wifi, mobile and wimax types are named. A mobile subtype outside the eleven listed
	 * cases, or any other network type, leaves the result as "". For example, NETWORK_TYPE_EVDO_0
	 * maps to "EVDO", without a suffix.
	 */
	public static String getConnectionName(int netType, int netSubType) {
		String inet = "";
		if (netType == ConnectivityManager.TYPE_WIFI) {
			System.out.println("CONNECTED VIA WIFI");
			inet = "WIFI";
		} else if (netType == ConnectivityManager.TYPE_MOBILE) {
			switch (netSubType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				inet = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				inet = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				inet = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				inet = "EVDO";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				inet = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				inet = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				inet = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				inet = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				inet = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				inet = "LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				inet = "UMTS";
				break;
			}
		} else if (netType == ConnectivityManager.TYPE_WIMAX) {
			System.out.println("CONNECTED VIA WIMAX");
			inet = "WIMAX";
		}
		return inet;
	}

	/**
	 * Looks only at the active network, so a connected but non-default network does not count.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.isConnected();
	}

	public static boolean checkIfConnected(Context ctx, int type) {
		// Starting from UNKNOWN means a missing service or no info for this type ends as false.
		// type is a ConnectivityManager.TYPE_* value.
		State state = State.UNKNOWN;
		ConnectivityManager conMan = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo ni = conMan.getNetworkInfo(type);
			if (ni != null) {
				state = ni.getState();
			}
		}
		return state.equals(State.CONNECTED);
	}

	/**
	 * True only when the active network is mobile, its subtype equals networkType (a
	 * TelephonyManager.NETWORK_TYPE_* value), the phone is not roaming, and the network is
	 * connected.
	 */
	public static boolean checkIfConnectedMobile(Context ctx, int networkType) {
		ConnectivityManager conManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conManager.getActiveNetworkInfo();
		if (ni != null) {
			int netType = ni.getType();
			int netSubType = ni.getSubtype();
			if (netType == ConnectivityManager.TYPE_MOBILE &&
					netSubType == networkType) {
				TelephonyManager telManager = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (!telManager.isNetworkRoaming()) {
					return ni.isConnected();
				}
			}
		}
		return false;
	}

	public static void disableWifiState(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
	}
	
	/**
	 * Indicates whether the WiFi data connection is available
	 * @param context
	 * @return
	 *            True if the data connection is available, false otherwise.
	 */
	public static boolean isWifiConnected(Context context) {
		// A null context, a missing service or no wifi info all give false.
		if (context != null) {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mWifi != null) {
					return mWifi.isConnected();
				}
			}
		}
		return false;
	}

	public static boolean isNetworkRoaming(Context context) {
		try {
			boolean isRoaming = false;
			// Roaming isn't checked for wifi connections.
			if (!isWifiConnected(context)) {
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkCellular = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Mobile info takes precedence; wimax is consulted only when no mobile info
				// exists. Any exception is logged and reported as not roaming.
				if (networkCellular != null) {
					isRoaming = networkCellular.isRoaming();
				} else {
					NetworkInfo networkWimax = connMgr
							.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
					if (networkWimax != null) {
						isRoaming = networkWimax.isRoaming();
					}
				}
			}

			Log.d(TAG, "isNetworkRoaming: " + isRoaming);
			return isRoaming;
		} catch (Exception ex) {
			Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
		}
		return false;
	}

	 /**
     * Gets whether airplane mode switch is on.
     * @param context
     * @return true if airplane mode is on, false otherwise
     */
    @SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context) {

        // API 17 moved this setting to Settings.Global; the default 0 reads a missing setting as
        // airplane mode off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

    }
    
    /**
     * Checks internet connection
     * @param context the application context
     * @return true if the device has a connected wifi, mobile or wimax network
     */
    public static boolean hasInternetConnection(Context context) {
	if (context != null) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The loop body runs exactly once, so the 100 ms pause happens once, after wifi, mobile
		// and wimax have all been checked in that order without a connected result.
		for (int i = 0; i < 1; i++) {
		    NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if (mWifi != null && mWifi.isConnected())
			return true;
		    NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    if (mMobile != null && mMobile.isConnected())
			return true;
		    NetworkInfo mWimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		    if (mWimax != null && mWimax.isConnected())
	                return true;
	    	try { Thread.sleep(100); } catch (Exception ex) {}
		}
	}
        return false;
    }
    
    public static boolean isTablet(Context context) {
	// Masks out the size bits of screenLayout; LARGE and XLARGE both count as tablet because the
	// size constants increase with screen size.
	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    static String externalStorage = null;
    @SuppressLint("NewApi")
	public static String getExternalStorage(Context context) {
	    // Tries three sources in order and returns the first hit, or null. The first is the second
	    // app-specific external dir on API 19+, where index 0 is the primary storage. The second
	    // is the volume list read through reflection. The third is the configured card paths,
	    // where the first existing directory that holds LOST.DIR wins.
	    BoConfiguration controlFlags = DataServerCommunication.getInstance().getConfiguration();
	    String externalPaths[] = controlFlags == null ? null : controlFlags.externalSdCard;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context != null) {
		File[] externalFilesDirs = context.getExternalFilesDirs(null);
		if (externalFilesDirs != null && externalFilesDirs.length > 1 
			&& externalFilesDirs[1] != null && externalFilesDirs[1].exists()) {
		    return  externalFilesDirs[1].getAbsolutePath();
		}
	    }
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && context != null) {
		StorageManager mStorageManager = null;
		mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
		    Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
		    Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
		    Method getPath = storageVolumeClazz.getMethod("getPath");
		    Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
		    Object result = getVolumeList.invoke(mStorageManager);
		    for (Object o : (Object[]) result) {
		        boolean removable = (Boolean)isRemovable.invoke(o);
		        String path = (String)getPath.invoke(o);
		        // The first removable volume whose path lacks "usb" decides the outcome. It
		        // returns its path if LOST.DIR exists and null otherwise, and in both cases the
		        // configured paths are not consulted. Lowercasing with Locale.US keeps the match
		        // independent of the device locale.
		        if (removable && !path.toLowerCase(Locale.US).contains("usb")) {
            		    File f = new File(path + "/LOST.DIR");
			    if (f != null  && f.exists())
				return path;
			    else
			    	return null;
		        }
		    }
		} catch (Exception ex) {
		    // A reflection failure is only logged, so control falls through to the configured
		    // paths.
		    Log.e("PhoneUtils", "StorageManger API doesn't work on this device");
		}
	    }
	    if (externalPaths != null) {
		File f = null;
		for (String path : externalPaths) {
		    f = new File(path);
		    if (f != null && f.exists() && f.isDirectory()){
        		f = new File(f.getAbsolutePath()+"/LOST.DIR");
        		if(f != null && f.exists())
        		    return f.getParentFile().getAbsolutePath();
		    }
		}
	    }
	return null;
    }
    
    //While U have removable SD on device mounted, 
    //we call this method to get internal storage path
    @SuppressLint("NewApi")
	public static String getInternalStorage(Context context){
	// Index 0 of getExternalFilesDirs is the primary shared storage. The reflective fallback picks
	// the first non-removable, non-USB volume, and the final fallback is Environment's external
	// storage directory.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
		&& context != null) {
	    File[] externalFilesDirs = context.getExternalFilesDirs(null);
	    if (externalFilesDirs != null
		    && externalFilesDirs.length != 0&& externalFilesDirs[0] != null
		    && externalFilesDirs[0].exists()) {
		return externalFilesDirs[0].getAbsolutePath();
	    }
	}
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
		&& context != null) {
		StorageManager mStorageManager = null;
		mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
		    Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
		    Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
		    Method getPath = storageVolumeClazz.getMethod("getPath");
		    Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
		    Object result = getVolumeList.invoke(mStorageManager);
		    for (Object o : (Object[]) result) {
		        boolean removable = (Boolean)isRemovable.invoke(o);
		        String path = (String)getPath.invoke(o);
		        if (!removable && !path.toLowerCase(Locale.US).contains("usb")) {
		    	    return path;
		        }
		    }
		}
		  catch (Exception ex) {
		      Log.e("PhoneUtils", "StorageManger API doesn't work on this device");
		}
	    }
	/*
	 * IF Android has no StorageManager then it uses the default path
	 */
	String path = Environment.getExternalStorageDirectory()
		.getAbsolutePath();
	return path;
    }
    
    public static boolean isExternalStorageMounted(){
	String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    /*
     * Returns the available space (in MB) of the internal or the external storage,
     * or -1 if no external storage path is found
     */
    @SuppressLint("NewApi")
    public static long getFreeSpace(Context context,Boolean isInternal){
 
	// Entry 0 holds the internal result and entry 1 the external one; the -1 sentinel is returned
	// only when no external path is found.
	long megAvailable[] = { -1, -1 };
	
	// isInternal is a boxed Boolean, so passing null throws on unboxing.
	if(isInternal){
	    long bytesAvailable = 0;
	    StatFs stat = new StatFs(getInternalStorage(context));
	    // The long getters exist from API 18. The long cast before multiplying avoids int
	    // overflow: 4096-byte blocks × 1,000,000 blocks = 4,096,000,000, which is beyond the int
	    // range.
	    if (Build.VERSION.SDK_INT < 18) {
		bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
	    } else {
		bytesAvailable = (long) stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	    }
	    // Integer division rounds down to whole MB: 5,000,000 bytes gives 4.
	    megAvailable[0] = bytesAvailable / (1024 * 1024);
	    return megAvailable[0];
	}else {
	    long bytesAvailable = 0;
	    String externalPath = getExternalStorage(context);
	    if (externalPath == null)
		return megAvailable[1];
	    StatFs stat = new StatFs(externalPath);
	    if (Build.VERSION.SDK_INT < 18) {
		bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
	    } else {
		bytesAvailable = (long) stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	    }
	    megAvailable[1] = bytesAvailable / (1024 * 1024);
	    return megAvailable[1];
	}
	
    }
    
    /**
     * The MCC is taken as the first three characters of the network operator string: "310260"
     * gives 310. An empty string or unparsable digits leave -1.
     */
    public static int getMCC(Context context) {
	int mcc = -1;
	TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	String networkOperator = tel.getNetworkOperator();
 
	if(networkOperator!= null && !networkOperator.isEmpty()) {
	    try {
		mcc = Integer.parseInt(networkOperator.substring(0, 3));
	    } catch (Exception e) {
		Log.e("getMCC", "", e);
	    }
	} 
	return mcc;
	
    }
    
    /**
     * The MNC is taken as everything after the first three characters: "310260" gives 260, and
     * "23401" gives 1 because leading zeros are lost. An empty string makes substring throw, which
     * is caught, so the result stays -1.
     */
    public static int getMNC(Context context) {
	int mnc = -1;
	TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	String networkOperator = tel.getNetworkOperator();
	if(networkOperator!= null) {
	    try {
		mnc = Integer.parseInt(networkOperator.substring(3));
	    } catch (Exception e) {
		Log.e("getMNC", "", e);
	    }
	} 
	return mnc;
    }
    
    /* a fixed placeholder number is used */
    public static String getPhoneNumber() {
	return "5555550100";
    }
    
    public static String getSSID (Context context) {
	WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	WifiInfo wifiInfo = wm.getConnectionInfo();
	String ssid = wifiInfo.getSSID();
	
	return ssid;
	
    }
    
    /**
     * Public and mutable; the one-argument overloads read it on every call.
     */
    public static int DEFAULT_DECIMALS = 1;
    public static double safeGetLongitude(Location location) {
	if (location == null)
	    return 0;
	return safeGetLongitude(location, DEFAULT_DECIMALS);
    }
    public static double safeGetLatitude(Location location) {
	if (location == null)
	    return 0;
	return safeGetLatitude(location, DEFAULT_DECIMALS);
    }
    public static double safeGetLongitude(Location location, int decimals) {
	if (location == null)
	    return 0;
	// Truncates toward negative infinity rather than rounding. With 1 decimal, 12.37 gives
	// floor(123.7) / 10 = 12.3, while -12.37 gives floor(-123.7) / 10 = -12.4. A null location
	// gives 0.
	double power = Math.pow(10, decimals);
	return Math.floor(location.getLongitude() * power) / power;
    }
    public static double safeGetLatitude(Location location, int decimals) {
	if (location == null)
	    return 0;
	double power = Math.pow(10, decimals);
	return Math.floor(location.getLatitude() * power) / power;
    }
    
    /**
     * Each request code equals the index of its permission in permsToRequest, so the code sent by
     * requestNextPermission identifies the permission in the result callback.
     */
    public static final int PERM_REQUEST_READ_PHONE_STATE = 0;
    public static final int PERM_REQUEST_ACCESS_LOCATION = 1;
    public static final int PERM_REQUEST_WRITE_EXTERNAL_STORAGE= 2;
    public static String[] permsToRequest={"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
    	"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * On API 23+ a missing permission triggers an asynchronous request and returns false at once;
     * the outcome arrives through the activity's result callback. In that case ctx must be an
     * Activity, or the cast throws.
     */
    public static boolean checkPermission(Context ctx, String permToCheck, int permWanted){
	boolean permissionGranted=true;
        if (!isAndroidBelowM() &&
                ctx.checkSelfPermission(permToCheck) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) ctx).requestPermissions(new String[]{permToCheck},permWanted);
            permissionGranted=false;
        }
        return permissionGranted;
	
    }
    /**
     * Below API 23 permissions are granted at install time, so the result is true without
     * checking.
     */
    public static boolean allPermissionsGranted(Context ctx){
	boolean allGranted=true;
	if(!isAndroidBelowM()){
	    for(String permission:permsToRequest){
		if(ctx.checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED)
		    return false;
	    }
	}
	return allGranted;
    }
    /**
     * Requests only the first missing permission, so the caller must invoke it again after each
     * result to step through the list.
     */
    public static void requestNextPermission(Context ctx){
	if(!isAndroidBelowM()){
	    for(int i=0;i<permsToRequest.length;i++){
		if (ctx.checkSelfPermission(permsToRequest[i]) != PackageManager.PERMISSION_GRANTED) {
	                ((Activity) ctx).requestPermissions(new String[]{permsToRequest[i]},i);
	                return;
	            }
	    }
	}
    }
    public static boolean isAndroidBelowM(){
	// LOLLIPOP_MR1 is API 22, so this is true for every level below 23, the first with runtime
	// permissions.
	return Build.VERSION.SDK_INT<= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

}
