package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.utils.LocationManagerExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The checks of a start on a current app in the US (app_check allow, the trial offer,
 * checkInsideUS) and the external-display listener. The other branches: HelperTest,
 * LocationManagerExtTest, BatteryListenerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {

    @Test
    public void aCurrentAppInTheUsStartsOffersTheTrialAndHidesVideoFromAnExternalDisplay() {
        final MainActivity activity = AppHost.launchLoaded("356938035643909");

        // app_check answered allow, so start-up went on to the guide; Kansas City is inside the US
        assertFalse(AppHost.guideRows(activity).isEmpty());
        assertTrue(AppHost.waitFor(() -> LocationManagerExt.getInstance(activity).isInsideUS(), 10000));
        assertNull(AppHost.shownDialog("only available in the United States"));
        assertNull(AppHost.shownDialog("new version"));

        // the trial nobody bought yet (Sports Pack Trial) is offered in the trial EULA page
        WebView trial = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.eula_webview) != null) {
                trial = dialog.findViewById(R.id.eula_webview);
            }
        }
        assertEquals(DataServerCommunication.getInstance().getConfiguration().eulaInitialURL, shadowOf(trial).getLastLoadedUrl());

        // an external display stops the video behind an alert, gone when it is unplugged
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("HDMI_CABLE_CONNECTED"));
        assertTrue(AppHost.waitFor(() -> AppHost.shownDialog("Video cannot be played on an external display") != null, 5000));
        final Dialog external = AppHost.shownDialog("Video cannot be played on an external display");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("HDMI_CABLE_DISCONNECTED"));
        assertTrue(AppHost.waitFor(() -> !external.isShowing(), 5000));
    }
}
