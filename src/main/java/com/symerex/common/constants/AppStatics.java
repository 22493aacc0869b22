/*
 * Holds the app and player version strings for the whole process; both stay empty until init runs,
 * and each later init call overwrites them.
 */
package com.symerex.common.constants;

public class AppStatics {
    
    protected static String appVersion = "";
    protected static String playerVersion = "";
    
    public static void init(String av, String pv) {
        appVersion = av;
        playerVersion = pv;
    }
    
    public static String getAppVersion() {
        return appVersion;
    }
    
    public static String getPlayerVersion() {
        return playerVersion;
    }
}
