package com.symerex.downloadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * Follows the external storage mount state through the media broadcasts, from construction until
 * unRegisterService.
 */
public class SdCardManager {
    private Context mContext;
    private volatile boolean mAvailable;
    private BroadcastReceiver mReceiver;

    public SdCardManager(Context context) {
        mContext = context;
        mAvailable = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // media broadcasts carry the mount point as a file: URI
        filter.addDataScheme("file");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAvailable = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
                DownloadService.Log("[Download Service] SD card "
                        + (mAvailable ? "mounted" : "unavailable"));
            }
        };
        mContext.registerReceiver(mReceiver, filter);
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    /**
     * Stops following the mount state; isAvailable then keeps the last state seen.
     */
    public void unRegisterService() {
        if (null != mReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
