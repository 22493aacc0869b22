package com.symerex.client.tv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.symerex.client.tv.utils.CommonUtilities;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.utils.Statics;

public class GCMIntentService extends GCMBaseIntentService {

    // Tag used for debugging.
    private static final String TAG = "GCMIntentService";

    /**
     * Hands the sender ID to the GCMBaseIntentService constructor; the same string goes to the
     * server in onRegistered.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered. Sends registration ID to the server.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);

        // The ID is forwarded only when MainActivity exists and has both a profile ID and an auth
        // token; otherwise it is just logged.
        if (MainActivity.getInstance() != null) {
            String profileID = MainActivity.getInstance().getProfileId();
            BoAuthToken token = MainActivity.getInstance().getToken();
            if (profileID != null && token != null) {
                DataServerCommunication.getInstance().updatePushNotificationID(MainActivity.getInstance(), registrationId, profileID, token, "YOUR_GCM_SENDER_ID");
            }
        }
    }

    /**
     * Method called on device un registered.
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    /**
     * Method called on receiving a new message.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        // The "alert" extra becomes the notification ticker and text.
        String message = intent.getExtras().getString("alert");

        boolean isOnTop = isAppOnTop();
        Log.d("GCMIntentService app active", "" + isOnTop);
        // While the app is active, a GCM_RECEIVED_ACTION broadcast marked SHOW_DIALOG carries
        // every extra, each read as a string. The notification below is posted either way.
        if (isOnTop) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("GCM_RECEIVED_ACTION");
            broadcastIntent.putExtra("gcm", "SHOW_DIALOG");
            for (String key : intent.getExtras().keySet()) {
                broadcastIntent.putExtra(key, intent.getExtras().getString(key));
            }
            context.sendBroadcast(broadcastIntent);
        }
        generateNotification(context, intent, message);

    }

    /**
     * Method called on receiving a deleted message.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // The dictionary text is a format string that takes the count of deleted messages.
        String message = String.format(Statics.getText(context, R.raw.dictionary, "gcm_deleted"), total);
        CommonUtilities.displayMessage(MainActivity.getInstance(), message);
    }

    /**
     * Method called on Error.
     */
    @Override
    public void onError(Context context, String errorId) {
        // A missing account is broadcast to MainActivity, which asks the user to add one.
        if ("ACCOUNT_MISSING".equals(errorId)) {
            sendGCMIntent(context, errorId);
        }

        // Any exception from the display is dropped, so this callback never throws.
        try {
            CommonUtilities.displayMessage(MainActivity.getInstance(), String.format(Statics.getText(context, R.raw.dictionary, "gcm_error"), errorId));
        } catch (Exception e) {
        }
    }

    /**
     * Method called on recoverable error.
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to be displayed in the status bar.
     */
    private static void generateNotification(Context context, Intent nIntent, String message) {
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        String uri = "mobitvng://";
        for (String key : nIntent.getExtras().keySet()) {
            notificationIntent.putExtra(key, nIntent.getExtras().getString(key));


            // Only keys containing "collapse_key" set the link, and "channel" is tested before
            // series or vod. Each match appends to uri, and every extra is copied whatever its
            // key.
            if (key.contains("collapse_key") && nIntent.getExtras().getString(key).contains("channel")) {
                String[] data = nIntent.getExtras().getString(key).split(":");
                uri = uri + "live/" + data[1];
                notificationIntent.setData(Uri.parse(uri));
            } else if (key.contains("collapse_key") && (nIntent.getExtras().getString(key).contains("series") || nIntent.getExtras().getString(key).contains("vod"))) {
                String[] data = nIntent.getExtras().getString(key).split(":");
                uri = uri + "vod/" + data[1];
                notificationIntent.setData(Uri.parse(uri));
            }
        }

        if (notificationIntent.getData() == null) {
            notificationIntent.setData(Uri.parse(uri + "live/"));
        }

        // A request code from the post time gives each notification its own pending intent, so
        // each keeps its own extras and link.
        PendingIntent intent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder nb = new Notification.Builder(context)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(when)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[]{100, 250, 100, 500})
                .setContentIntent(intent)
                .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_noti_small)).getBitmap())
                .setSmallIcon(R.drawable.sprinttv_notification);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID is the current time cast to int, so each message posts a new
        // notification rather than replacing the last.
        notificationManager.notify(Long.valueOf(System.currentTimeMillis()).intValue(), nb.build());
    }

    /**
     * Send GCM error intents
     *
     * @param ctx     - context
     * @param message - error message
     */
    private void sendGCMIntent(Context ctx, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("GCM_RECEIVED_ACTION");
        broadcastIntent.putExtra("gcm", message);
        ctx.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads MainActivity's static appActive flag.
     */
    private boolean isAppOnTop() {
        return MainActivity.appActive;
    }

}
