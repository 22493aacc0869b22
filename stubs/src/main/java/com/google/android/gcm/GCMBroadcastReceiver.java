/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client library (push service,
 * not rebuilt; not served by Maven Central), the receiver the manifest declares for the
 * c2dm RECEIVE and REGISTRATION intents. It hands each intent on to the app's own
 * GCMIntentService (<package>.GCMIntentService, the service the manifest declares).
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        startIntentService(context, intent);
    }

    static void startIntentService(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
