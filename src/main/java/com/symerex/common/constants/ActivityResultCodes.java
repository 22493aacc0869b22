package com.symerex.common.constants;

/**
 * Class defining static values for Activity Result Codes which are used in onActivityResult() to process data retrieved from the child Activity  
 */	
public class ActivityResultCodes {
	
    public static final int FACEBOOK_RESULT_CODE = 0xFACE;                // FACE
	public static final int FRIEND_PICKER_REQUEST_CODE = 10000;
	public static final int WATCH_MOVIE_REQUEST_CODE = 100293;     
	public static final int WATCH_MOVIE_DEEPLINK_CODE = 100294;
	public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 10069;
    public static final int VOICE_SEARCH_REQUEST_CODE = 12345;
    public static final int START_ABOUT_ACTIVITY_REQUEST_CODE = 12346;
	public static final int FORCE_UPGRADE_REQUEST_CODE = 12122;

}
