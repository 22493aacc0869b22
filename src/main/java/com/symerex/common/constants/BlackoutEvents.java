package com.symerex.common.constants;

/**
 * Contains standard constants for different types
 * of blackout events
 *
 */
public class BlackoutEvents {

	public static final String BLACKOUT_NO_EVENT 	    = "no";
	public static final String BLACKOUT_ALLOW_EVENT	    = "allow";
	public static final String BLACKOUT_DENY_EVENT 	    = "deny";
		
}
