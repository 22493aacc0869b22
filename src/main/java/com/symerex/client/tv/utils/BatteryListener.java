/*
 * Watches battery broadcasts for MainActivity and warns when the charge is at or below 10% and the
 * device is not charging. RegisterListener installs the receiver. onReceive updates the shared
 * static percentage and charging state, then picks a warning. During video playback the warning
 * closes the activity after 20 seconds unless it is dismissed; otherwise a launch warning is shown
 * once. Both warnings stamp the same timestamp, so at most one appears per five minutes.
 */
package com.symerex.client.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.symerex.client.tv.MainActivity;
import com.symerex.common.utils.BaseBatteryListener;
import com.symerex.common.utils.Messages;

public class BatteryListener extends BaseBatteryListener
{
    public static void RegisterListener(Context activity) 
    {
        // Reuses the single static listener unless none exists yet or a different activity is
        // passed. The context must be a MainActivity, or the cast throws ClassCastException.
        if (listener == null || !activity.equals(BatteryListener.activity)) 
        {
            listener = new BatteryListener((MainActivity) activity);
        }
        
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registration happens on every call, even when the listener is reused. Because
        // ACTION_BATTERY_CHANGED is sticky, onReceive gets the current battery state right away.
        activity.registerReceiver(listener, batteryLevelFilter);
    }

    private BatteryListener(MainActivity activity)
    {
        BatteryListener.activity = activity;
    }

    /**
     * Time of the last warning of either kind. Starting at 0 makes the first five-minute check
     * pass.
     */
    private static long lastBatteryMessage = 0;
    
    public static final long MILLIS_BETWEEN_MESSAGES = 5 * 60 * 1000;

    public static void alertBatteryLowLaunch() 
    {
        // Shown only once until resetLaunchMessage clears batteryMessageLaunchShown, and only when
        // the low-level, not-charging and five-minute conditions all hold.
        if (BatteryListener.activity != null 
                && !batteryMessageLaunchShown 
                && batteryPercentage <= 10
                && !isCharging 
                && System.currentTimeMillis() - lastBatteryMessage >= MILLIS_BETWEEN_MESSAGES)
        {
            lastBatteryMessage = System.currentTimeMillis();
            batteryMessageLaunchShown = true;
            // The first click listener only dismisses the dialog; the second finishes
            // MainActivity.
            Messages.getInstance().showAlert((Activity) activity, "battery_launch_Andoird", false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)activity).finish();
                    }
                }
            );
        }
    }
    
    public static void alertBatteryLowOrExit() {

        // Unlike the launch warning, this one can repeat every five minutes while the battery
        // stays low.
        if (BatteryListener.activity!=null 
                && batteryPercentage <= 10
                && !isCharging 
                && System.currentTimeMillis() - lastBatteryMessage >= MILLIS_BETWEEN_MESSAGES) 
        {
            lastBatteryMessage = System.currentTimeMillis();
            batteryMessageShown = true;
            Messages.getInstance().showAlert((Activity) activity, "battery_low_Android", false,
                new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)activity).finish();
                    }
                }, 
                new Messages.DialogCreated()
                {
                    @Override
                    public void onDialogCreated(AlertDialog dialog)
                    {
                        // The Handler binds to the thread running this callback. After 20,000 ms
                        // it finishes the activity.
                        final Handler timer = new Handler();
                        Runnable exitApp = new Runnable() 
                        {   
                            @Override 
                            public void run()
                            {
                                ((MainActivity)activity).finish();
                            }
                        };
                        timer.postDelayed(exitApp, 20000);
                        // Dismissing the dialog cancels the pending exit. With a null dialog
                        // nothing can cancel it, so the activity finishes after 20 s.
                        if(null != dialog)
                        {
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
                            {
                                
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    timer.removeCallbacks(exitApp);
                                }
                            });
                        }
                    }
                });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity != null) 
        {
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            
            BatteryListener.isCharging =
                    status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            
            int level = -1;
    
            // Scales the level to 0-100. For example, level 7 of scale 50 gives 14, and level 5 of
            // 50 gives 10, which counts as low. Missing or invalid extras leave -1, which also
            // passes the low test below.
            if (rawlevel >= 0 && scale > 0) 
            {
                level = rawlevel * 100 / scale;
            }   
            BatteryListener.batteryPercentage = level;
            
            if (!BatteryListener.isCharging && level <= 10)
            { 
                // While video plays, the warning that can exit is used; otherwise the launch
                // warning is tried if it has not been shown.
                if (((MainActivity)BatteryListener.activity).getVideoPlayer() != null 
                        && ((MainActivity)BatteryListener.activity).getVideoPlayer().isPlaying())
                {
                    alertBatteryLowOrExit();
                }
                else if (!BatteryListener.batteryMessageLaunchShown)
                {
                    alertBatteryLowLaunch();
                }
            }
        }
    }

    /**
     * Lets the launch warning appear again, still subject to the five-minute gap.
     */
    public static void resetLaunchMessage()
    {
        BatteryListener.batteryMessageLaunchShown = false;
    }
}
