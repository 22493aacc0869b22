package com.symerex.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that registers itself for the broadcasts it handles.
 */
public abstract class AndroidReceiver extends BroadcastReceiver {

    /**
     * Registers this receiver with the context.
     *
     * @return the sticky intent the registration returned, or null
     */
    public abstract Intent register(Context context);
}
