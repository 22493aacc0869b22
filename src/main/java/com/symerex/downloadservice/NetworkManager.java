package com.symerex.downloadservice;

import android.content.Context;
import android.net.ConnectivityManager;

import com.symerex.common.utils.PhoneUtils;

/**
 * Answers whether a network type named in the settings ("wifi" or "mobile") is connected.
 */
public class NetworkManager {
    private Context mContext;

    public NetworkManager(Context context) {
        mContext = context;
    }

    /**
     * Any other type is never available.
     */
    public boolean isAvailable(String type) {
        if ("wifi".equalsIgnoreCase(type))
            return PhoneUtils.checkIfConnected(mContext, ConnectivityManager.TYPE_WIFI);

        if ("mobile".equalsIgnoreCase(type))
            return PhoneUtils.checkIfConnected(mContext, ConnectivityManager.TYPE_MOBILE);

        return false;
    }

    /**
     * True when any network is connected.
     */
    public boolean hasNetwork() {
        return PhoneUtils.isNetworkAvailable(mContext);
    }
}
