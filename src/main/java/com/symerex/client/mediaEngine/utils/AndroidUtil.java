package com.symerex.client.mediaEngine.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.symerex.common.utils.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidUtil {
	private static final String TAG = "AndroidUtil";

	/** The app's data directory with a trailing "/", known from the first _copyFromAPK. */
	private static String m_dataPath = null;

	/**
	 * Copies the asset file into the app's files directory, replacing an older copy. A missing
	 * asset is only logged.
	 */
	public static void _copyFromAPK(String file, Context context) {
		m_dataPath = context.getFilesDir().getParent() + "/";
		try {
			InputStream in = context.getAssets().open(file);
			try {
				OutputStream out = new FileOutputStream(new File(context.getFilesDir(), file));
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot copy " + file + " from the APK: " + e.getMessage());
		}
	}

	public static boolean IsRalritixSTBDevice() {
		return "ralritix".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The app's data directory, ending in "/" (files live under getDataPath() + "files/").
	 */
	public static String getDataPath() {
		return m_dataPath;
	}

	/**
	 * A library that cannot be loaded is logged; its native methods then fail when called.
	 */
	public static void loadLibrary(String name) {
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "cannot load library " + name + ": " + e.getMessage());
		}
	}

	/** The directory of the app's native libraries, ending in "/". */
	public static String getLibPath(Context context) {
		return context.getApplicationInfo().nativeLibraryDir + "/";
	}

	public static String getNetworkType(Context context) {
		return NetworkHandler.getActiveInterface(context);
	}

	public static String getScreenType(Context context) {
		return PhoneUtils.isTablet(context) ? "tablet" : "phone";
	}

	/**
	 * Deletes everything below the folder; the folder itself stays.
	 */
	public static void deleteFiles(String folder) {
		File[] files = new File(folder).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				deleteFiles(file.getPath());
			file.delete();
		}
	}

	/**
	 * Reads an Android system property; null when it cannot be read.
	 */
	public static String getSystemProperty(String name) {
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			return (String) systemProperties.getMethod("get", String.class).invoke(null, name);
		} catch (Exception e) {
			Log.w(TAG, "cannot read system property " + name + ": " + e.getMessage());
			return null;
		}
	}
}
