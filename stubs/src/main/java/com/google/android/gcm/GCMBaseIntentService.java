/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService of the GCM client library (push service,
 * not rebuilt; not served by Maven Central). The base of the app's GCMIntentService: the sender-id
 * constructor, and onRegistered, onUnregistered, onMessage, onDeletedMessages and onError dispatched
 * from the REGISTRATION and RECEIVE intents it is started with.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_MESSAGE_TYPE = "message_type";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + senderIds[0]);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onDeletedMessages(Context context, int total);

    /**
     * Answers true: retry.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        Log.v(TAG, "onHandleIntent " + action);
        if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else {
                // Every registration error goes to onError here, so onRecoverableError is never
                // called and nothing is retried, unlike the GCM library, which hands a
                // SERVICE_NOT_AVAILABLE error to onRecoverableError and schedules a retry.
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }
}
