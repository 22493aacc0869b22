/*
 * Reuses the base widget provider's behavior but sends every update intent to TvUpdateService
 * instead of UpdateService.
 */
package com.symerex.client.tv;

import android.util.Log;

public class TvAppWidget extends SymeRexAppWidget {
    
    public static final String identifier = "TvAppWidget";
    
    @Override
    public Class getUpdateServiceClass() {
        Log.v(identifier, "@@@ ************getUpdateServiceClass************"); 
        return TvUpdateService.class;
    }
}
