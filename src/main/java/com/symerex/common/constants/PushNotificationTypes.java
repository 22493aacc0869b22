/*
 * Defines four string constants naming push notification categories; an incoming type matches only
 * if it equals one of these lowercase values exactly.
 */
package com.symerex.common.constants;

/**
 * Contains standard push notification type constants
 *
 */
public class PushNotificationTypes {
	
	public static final String ELEMENT_SUBSCRIPTION = "subscription";
	public static final String ELEMENT_FAVORITE     = "favorite";
	public static final String ELEMENT_WATCHLIST    = "watchlist";
	public static final String ELEMENT_MARKETING    = "marketing";
		
}
