package com.symerex.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Shared state of the battery receiver (BatteryListener): the registered receiver, the activity it
 * was registered with, and the last level and charging state received.
 */
public abstract class BaseBatteryListener extends BroadcastReceiver {

    protected static BaseBatteryListener listener = null;

    protected static Context activity = null;

    /**
     * Percent. Above the low-battery threshold (10) until the first ACTION_BATTERY_CHANGED
     * broadcast arrives, so nothing counts as low before the level is known.
     */
    protected static int batteryPercentage = 100;

    protected static boolean isCharging = false;

    protected static boolean batteryMessageShown = false;

    protected static boolean batteryMessageLaunchShown = false;

    /**
     * @return the last battery level received, in percent (-1 when the broadcast had none)
     */
    public static int getBatteryLevel() {
        return batteryPercentage;
    }

    /**
     * Unregisters the receiver from the context it was registered with. Nothing happens when none
     * is registered.
     */
    public static void unregisterListener() {
        if (listener != null && activity != null) {
            try {
                activity.unregisterReceiver(listener);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }
}
