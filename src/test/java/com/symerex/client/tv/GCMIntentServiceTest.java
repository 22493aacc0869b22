/*
 * Covers push messages. After launch the test waits until GCMRegistrar holds a non-empty id and
 * that id is among the gcm push ids the backend returns for the profile. It then broadcasts a GCM
 * RECEIVE intent. The notification, found by its text, must open MainActivity on the series link,
 * and the in-app alert's neutral button must lead to the series page. A second message with the
 * same collapse key must add a second notification without cancelling the first one's
 * PendingIntent.
 */
package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoPushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Push: the registration id reaches the backend's notification settings; a message posts
 * a notification and, with the app on top, an in-app dialog whose Watch button opens the series.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private static final String ALERT = "New episodes of Morning Laughs";

    @Test
    public void registrationReachesTheBackendAndAMessageNotifiesAndJumps() {
        MainActivity activity = AppHost.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Both checks are polled together: the id can exist locally before the backend lists it.
        assertTrue(AppHost.waitFor(() -> !GCMRegistrar.getRegistrationId(app).isEmpty()
                && pushIds(activity).contains(GCMRegistrar.getRegistrationId(app)), 30000));
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("All Channels | 4"), 30000));

        // the push service hands the message to the manifest's GCM receiver
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", ALERT).putExtra("ref_type", "series").putExtra("collapse_key", "series:2001"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda store the notification it finds, since a lambda may
        // only capture effectively final locals.
        Notification[] posted = new Notification[1];
        assertTrue(AppHost.waitFor(() -> (posted[0] = notification(nm)) != null && ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        // getSavedIntent exposes the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(posted[0].contentIntent).getSavedIntent();
        assertEquals("mobitvng://vod/2001", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ALERT, shadowOf(dialog).getMessage().toString());
        // The neutral button is Watch; the page must then list the episode and start with the
        // series row.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("Morning Laughs: The Rush | 22 minutes"), 30000));
        assertTrue(AppHost.guideRows(activity).get(0).startsWith("Morning Laughs | "));

        // a second message about the same series leaves the first notification's link working
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", "More Morning Laughs").putExtra("ref_type", "series").putExtra("collapse_key", "series:2001"));
        // A count of two means the second message was posted as its own notification rather than
        // replacing the first.
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2, 20000));
        assertFalse(shadowOf(posted[0].contentIntent).isCanceled());
    }

    /** The notification posted with the alert's text, or null. */
    private static Notification notification(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text is
            // skipped instead of throwing.
            if (ALERT.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The push ids of the profile's notification settings on the backend. */
    private static List<String> pushIds(MainActivity activity) {
        List<String> ids = new ArrayList<String>();
        BoPushNotification settings = DataServerCommunication.getInstance().getPushNotification(activity.getProfileId(), activity.getToken());
        // Null settings or a null array end the loop at once and give an empty list, so the
        // waiting condition simply stays false until the backend answers.
        for (int i = 0; settings != null && settings.notification_settings != null && i < settings.notification_settings.length; i++) {
            if ("gcm".equals(settings.notification_settings[i].push_type)) {
                ids.add(settings.notification_settings[i].push_id);
            }
        }
        return ids;
    }
}
