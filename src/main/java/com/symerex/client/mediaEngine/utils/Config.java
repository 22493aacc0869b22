package com.symerex.client.mediaEngine.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Media engine settings. updateConfig() reads vomobiVOME2.cfg, which init() copies from the APK
 * assets into the files directory: a text file whose line "Enable=1" turns debug logging on (the
 * DRM agent reads the same line for its own log).
 */
public class Config {
	private static final String TAG = "Config";
	private static final String CFGFILE = "vomobiVOME2.cfg";

	public static boolean DEBUG = false;

	public static void updateConfig() {
		File cfg = new File(AndroidUtil.getDataPath() + "files/" + CFGFILE);
		try {
			BufferedReader br = new BufferedReader(new FileReader(cfg));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().equals("Enable=1"))
					DEBUG = true;
			}
			br.close();
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + cfg + ": " + e.getMessage());
		}
	}
}
