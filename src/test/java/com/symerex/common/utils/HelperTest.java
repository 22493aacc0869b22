package com.symerex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Helper.isDeviceValid at start-up: an installed version older than the backend's minimum gets
 * app_check forced_upgrade, and the start stops at the upgrade alert with the backend's message
 * (a current version gets allow and starts: every other launch).
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void anOutdatedAppIsStoppedAtTheForcedUpgradeAlert() {
        AppHost.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0.0-tv";

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();

        assertTrue(AppHost.waitFor(() -> AppHost.shownDialog("Please install the latest version.") != null, 30000));
        AlertDialog alert = (AlertDialog) AppHost.shownDialog("Please install the latest version.");
        assertEquals("Update", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(AppHost.waitFor(() -> !AppHost.guideRows(activity).isEmpty(), 3000));
    }
}
