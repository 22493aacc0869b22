/*
 * Reads and writes individual settings through static getter and setter pairs. Each call fetches
 * the SharedPreferences instance from the given Context, so the class itself holds no state. Each
 * key constant names one stored value, and the default passed to each getter is what callers see
 * until the matching setter runs, or again after clearKeysOnForcedUpgrade wipes both files. Most
 * setters use apply, which updates memory at once and writes to disk in the background. The
 * first-launch, watched-video and log-counter updates use commit, which writes synchronously.
 */
package com.symerex.common.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static accessors over the app's default SharedPreferences, plus the separate
 * "com.symerex.common.logging" file used for the logging index.
 */
public class SharedPreferencesHandler {
	public static final int WATCHED_VIDEO_COUNT = 10;

	/**
	 * Private key reached only by getNetwork and setNetwork. getNetwork returns "NA" until a name
	 * is stored.
	 */
	private static final String PREF_NETWORK = "pref_is_correct_network";
	public static final String PREF_PUSH_ID = "pref_push_id";
	public static final String PREF_AUTO_POST_FIRST_TIME = "pref_auto_post_first_time";
	public static final String PREF_VERY_FIRST_TIME_LAUNCH = "very_first_time_launch";
	public static final String PREF_WATCHED_FLAG = "pref_watched_flag";
	public static final String PREF_WATCHED_IDS = "pref_watched_ids";
	/**
	 * The stored key strings differ from the constant names, for example "close-caption". Renaming
	 * a string orphans any value already saved under the old one.
	 */
	public static final String PREF_CLOSE_CAPTIONING_ENABLED = "close-caption";
	public static final String PREF_IS_INSIDE_US = "inside-us";
	public static final String PREF_WATCHLIST_DIALOG_DONT_SHOW = "watchlist-dialog-dont-show";
	public static final String PREF_WIFI_DIALOG_DONT_SHOW = "wifi-dialog-dont-show";
    public static final String PREF_VIDEO_PROBLEM_DIALOG_DONT_SHOW = "video-problem-dialog-dont-show";
    public static final String PREF_FAV_DIALOG_DONT_SHOW_AGAIN_VALUE = "favorite-dialog-dont-show";

    public static final String PREF_EULA = "eula_accepted";
    public static final String PREF_MDN = "mdn";
    public static final String PREF_UID = "uid";
    public static final String PREF_SUBID = "subid";
    public static final String PREF_TRIAL_MESSAGE_TIMESPAN = "trial_message_timespan";
    public static final String PREF_TRIAL_COUNTDOWN_MESSAGE_TIMESPAN = "trial_countdown_message_timespan";
    public static final String PREF_LOG_ITERATION_NUMBER = "log-iteration-number";
    public static final String PREF_SESSION_ID = "session-id";

    /**
     * Closed-caption style keys, read and written as strings through getCachedCcAttr and
     * setCachedCcAttr.
     */
    public static final String PREF_CC_EDGETYPE  = "cc_edgetype";
    public static final String PREF_CC_OPACITY   = "cc_opacity";
    public static final String PREF_CC_CAPSTYLE  = "cc_capstyle";
    public static final String PREF_CC_TEXTCOLOR = "cc_textcolor";
    public static final String PREF_CC_EDGECOLOR = "cc_edgecolor";
    public static final String PREF_CC_BKCOLOR   = "cc_bkcolor";
    public static final String PREF_CC_TEXTSIZE  = "cc_textsize";
    public static final String PREF_CC_FONTNAME  = "cc_fontname";
    public static final String PREF_CC_LANGUAGE  = "cc_language";

    /**
     * attrID may be any key, such as a PREF_CC_ constant. defaultvalue comes back when the key is
     * unset or after a clear.
     */
    public static String getCachedCcAttr(Context c, String attrID, String defaultvalue) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPrefs.getString(attrID, defaultvalue);
    }

    public static void setCachedCcAttr(Context c, String attrID, String objvalue) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(attrID, objvalue);
        ed.apply();
    }

    /**
     * Defaults to false, so captions stay off until setCloseCaptioningEnabled stores true.
     */
    public static boolean getCloseCaptioningEnabled(Context c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getBoolean(PREF_CLOSE_CAPTIONING_ENABLED, false);
	}

	public static void setCloseCaptioningEnabled(Context c, boolean b){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putBoolean(PREF_CLOSE_CAPTIONING_ENABLED, b);
	    ed.apply();
	}

	/**
	 * Defaults to false until setIsInsideUS stores a value.
	 */
	public static boolean getIsInsideUS(Context c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getBoolean(PREF_IS_INSIDE_US, false);
	}

	public static void setIsInsideUS(Context c, boolean b){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putBoolean(PREF_IS_INSIDE_US, b);
	    ed.apply();
	}

	/**
	 * One-way flag: only false is ever written, so getAutoPostFirstTime reads true until this runs
	 * once. commit blocks until the write finishes, and exceptions are caught and ignored.
	 */
	public static void updateAutoPostFirstTime(Context aContext){
		try{
		    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (aContext);
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean(PREF_AUTO_POST_FIRST_TIME, false);
			editor.commit();
		}catch(Exception d){}
	}

	public static boolean getAutoPostFirstTime(Context aContext){
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		return sharedPrefs.getBoolean(PREF_AUTO_POST_FIRST_TIME, true);
	}

	/**
	 * Only ever writes true. Only clearKeysOnForcedUpgrade resets it, after which
	 * getWatchedVideoFlag reads false again.
	 */
	public static void updateWatchedVideoFlag(Context aContext){
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(PREF_WATCHED_FLAG, true);
		editor.commit();
	}

	public static boolean getWatchedVideoFlag(Context aContext){
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		return sharedPrefs.getBoolean(PREF_WATCHED_FLAG, false);
	}

	/**
	 * Same one-way pattern as updateAutoPostFirstTime, for PREF_VERY_FIRST_TIME_LAUNCH, whose
	 * getter also defaults to true.
	 */
	public static void updateVeryFirstTimeLaunch(Context aContext){
		try{
		    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (aContext);
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean(PREF_VERY_FIRST_TIME_LAUNCH, false);
			editor.commit();
		}catch(Exception d){}
	}

	public static boolean getVeryFirstTimeLaunch(Context aContext){
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (aContext);
		return sharedPrefs.getBoolean(PREF_VERY_FIRST_TIME_LAUNCH, true);
	}

	/**
	 * All three dialog don't-show getters default to true when their key is unset.
	 */
	public static boolean getWatchlistDialogDontShow(Context c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getBoolean(PREF_WATCHLIST_DIALOG_DONT_SHOW, true);
	}

    public static void setWatchlistDialogDontShow(Context c, boolean b){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(PREF_WATCHLIST_DIALOG_DONT_SHOW, b);
        ed.apply();
	}

	// Wi-Fi warning dialog preference
	public static void setWiFiDialogDontShow(Context c, boolean b){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putBoolean(PREF_WIFI_DIALOG_DONT_SHOW, b);
	    ed.apply();
	}

	public static boolean getWiFiDialogDontShow(Context c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getBoolean(PREF_WIFI_DIALOG_DONT_SHOW, true);
	}

	public static void setVideoProblemDialogDontShow(Context c, boolean b){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(PREF_VIDEO_PROBLEM_DIALOG_DONT_SHOW, b);
        ed.apply();
    }

    public static boolean getVideoProblemDialogDontShow(Context c){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPrefs.getBoolean(PREF_VIDEO_PROBLEM_DIALOG_DONT_SHOW, true);
    }

    /**
     * Reads the stored counter (0 when unset), increments it, commits it synchronously and returns
     * the new value. The first call returns 1, the next 2, and so on, and the count restarts after
     * clearKeysOnForcedUpgrade.
     */
    public static int getNextLogIterationNumber(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        int logi = sharedPrefs.getInt(PREF_LOG_ITERATION_NUMBER, 0);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt(PREF_LOG_ITERATION_NUMBER, ++logi);
        ed.commit();
        return logi;
    }

	/**
	 * Returns null, not an empty string, when no session id is stored. getUID and getSubsciberId
	 * behave the same way.
	 */
	public static String getSessionID(Context c) {
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPrefs.getString(PREF_SESSION_ID, null);
    }

    public static void setSessionID(Context c, String sid){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(PREF_SESSION_ID, sid);
        ed.apply();
    }

	public static String getUID(Context c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getString(PREF_UID, null);
	}

	/**
	 * setUID, setSubsciberId and setSessionID use apply, so the matching getter sees the value at
	 * once even before it reaches disk.
	 */
	public static void setUID(Context c, String uid){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putString(PREF_UID, uid);
	    ed.apply();
	}

	public static String getSubsciberId(Context c){
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    return sharedPrefs.getString(PREF_SUBID, null);
	}

	public static void setSubsciberId(Context c, String subId) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(PREF_SUBID, subId);
        ed.apply();
	}

	/**
	 * Writes true only. getEulaAccepted reads false until then, and again after
	 * clearKeysOnForcedUpgrade.
	 */
	public static void markEulaAccepted(Context c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putBoolean(PREF_EULA, true);
	    ed.apply();
	}

	public static boolean getEulaAccepted(Context c){
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    return sharedPrefs.getBoolean(PREF_EULA, false);
	}

	public static void setTrialTimespan(Context c, long time){
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    final SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putLong(PREF_TRIAL_MESSAGE_TIMESPAN, time);
	    ed.apply();
	}

	/**
	 * Returns -1 when unset, so callers can tell a never-stored timespan from a stored 0.
	 * getTrialCountdownTimespan uses the same sentinel.
	 */
	public static long getTrialTimespan(Context c){
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    return sharedPrefs.getLong(PREF_TRIAL_MESSAGE_TIMESPAN, -1);
	}

	public static void setTrialCountdownTimespan(Context c, long time){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        final SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putLong(PREF_TRIAL_COUNTDOWN_MESSAGE_TIMESPAN, time);
        ed.apply();
    }

    public static long getTrialCountdownTimespan(Context c){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPrefs.getLong(PREF_TRIAL_COUNTDOWN_MESSAGE_TIMESPAN, -1);
    }

	/**
	 * Defaults to an empty string rather than null, unlike the id getters above.
	 */
	public static String getPushNotificationID(Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getString(PREF_PUSH_ID, "");
	}

	public static void setPushNotificationID(Context c, String id) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString(PREF_PUSH_ID, id);
        ed.apply();
	}

	/**
	 * Starts at 1 when unset. It uses the named logging file, not the default one.
	 */
	public static int getLoggingIndex(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.symerex.common.logging", Context.MODE_PRIVATE);
		return sharedPrefs.getInt("LoggingIndex", 1);
	}

	/**
	 * apply writes asynchronously, so getLoggingIndex sees the new index at once even if it is not
	 * yet on disk.
	 */
	public static void setLoggingIndex(Context context, int newIndex) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.symerex.common.logging", Context.MODE_PRIVATE);
		sharedPrefs.edit().putInt("LoggingIndex", newIndex).apply();
	}

	// Favorite confirmation dialog preference
	public static boolean getFavDialogConfirmation(Context c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getBoolean(PREF_FAV_DIALOG_DONT_SHOW_AGAIN_VALUE, true);
	}

	public static void setFavDialogConfirmation(Context c, boolean isConfirm){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	    SharedPreferences.Editor ed = sharedPrefs.edit();
	    ed.putBoolean(PREF_FAV_DIALOG_DONT_SHOW_AGAIN_VALUE, isConfirm);
	    ed.apply();
	}

	public static String getNetwork(Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getString(PREF_NETWORK, "NA");
	}

	public static void setNetwork(Context c, String networkName) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString(PREF_NETWORK, networkName);
        ed.apply();
	}

	/**
	 * Clears every key in the default file, including the EULA, UID, session id and first-launch
	 * flags, then clears the logging file. Afterwards each getter returns its default: the
	 * first-launch getters read true, getEulaAccepted reads false, getNextLogIterationNumber
	 * restarts at 1 and getLoggingIndex reads 1. Both clears use apply, so they reach disk
	 * asynchronously.
	 */
	public static void clearKeysOnForcedUpgrade (Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.clear();
        ed.apply();

		// clear the logging SharedPreference, too
		SharedPreferences loggingPrefs = c.getSharedPreferences("com.symerex.common.logging", Context.MODE_PRIVATE);
		SharedPreferences.Editor loggingED = loggingPrefs.edit();
		loggingED.clear();
        loggingED.apply();
	}
}
