package com.symerex.client.tv.utils;

import android.util.Log;

import com.symerex.client.tv.MainActivity;

public final class CommonUtilities {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCMDemo";

    /**
     * Null here; code that builds a request from it needs a non-null value.
     */
    public static final String SERVER_URL=null;

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Logs a received message.
     *
     * @param context application's context.
     * @param message message to be logged.
     */
    public static void displayMessage(MainActivity context, String message) {
        // Logs under the tag "GCMDemoGOT MESSAGE". The context parameter is not read.
        Log.d(TAG + "GOT MESSAGE", message);
    }
}
