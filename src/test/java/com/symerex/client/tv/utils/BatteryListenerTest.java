/*
 * Sends battery-changed broadcasts to the application and checks when the low-battery dialog
 * appears. At level 5 while charging, the stored level updates but no dialog shows. At the same
 * level while discharging, the dialog comes.
 */
package com.symerex.client.tv.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.symerex.client.tv.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BatteryListener (registered by start-up): the low-battery alert comes at 10 % or less, unless charging. */
@RunWith(RobolectricTestRunner.class)
public class BatteryListenerTest {

    @Test
    public void lowBatteryAlertsOnlyWhenNotCharging() {
        AppHost.launchLoaded("356938035643911");
        try {
            battery(5, BatteryManager.BATTERY_STATUS_CHARGING);
            // Waiting for the stored level proves the broadcast was handled, so the null check
            // below is not just made too early.
            assertTrue(AppHost.waitFor(() -> BatteryListener.getBatteryLevel() == 5, 5000));
            assertNull(AppHost.shownDialog("Your battery is low."));

            battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertTrue(AppHost.waitFor(() -> AppHost.shownDialog("Your battery is low.") != null, 5000));
        } finally {
            // the level is kept in a static: leave a full battery for the tests after this one
            battery(100, BatteryManager.BATTERY_STATUS_FULL);
            AppHost.waitFor(() -> BatteryListener.getBatteryLevel() == 100, 5000);
        }
    }

    private static void battery(int level, int status) {
        // With the scale set to 100 the level is a plain percentage, so level 5 means 5 %.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }
}
