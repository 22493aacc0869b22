package com.symerex.client.mediaEngine.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.symerex.common.utils.PhoneUtils;

/**
 * Network interface names as the media policy and the player's CurrentNetworkType use them
 * ("WIFI", "LTE", "WIMAX", ...; "" when not connected).
 */
public class NetworkHandler {

	public static String getActiveInterface(Context context) {
		return PhoneUtils.getConnectionName(context);
	}

	/**
	 * typeName is NetworkInfo.getTypeName() ("mobile", "wifi", "wimax"), subType its subtype.
	 */
	public static String mapNetworkType(String typeName, int subType) {
		int type = ConnectivityManager.TYPE_MOBILE;
		if ("wifi".equalsIgnoreCase(typeName))
			type = ConnectivityManager.TYPE_WIFI;
		else if ("wimax".equalsIgnoreCase(typeName))
			type = ConnectivityManager.TYPE_WIMAX;
		return PhoneUtils.getConnectionName(type, subType);
	}
}
