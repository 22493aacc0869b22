/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library (push service, not
 * rebuilt; not served by Maven Central). Only the members MainActivity.initGCM calls. The stand-in
 * device always has the push service. register() plays the push server's answer: it hands a new
 * registration id in a REGISTRATION intent to the app's own GCMIntentService, the same way
 * GCMBroadcastReceiver hands on what it receives. Under Robolectric a started service does not run
 * by itself: the host (a test, the start) drives the started intent through the service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /**
     * "" until the app's GCMIntentService has taken a registration id.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + senderIds[0]);
        Intent answer = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        answer.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        GCMBroadcastReceiver.startIntentService(context, answer);
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
