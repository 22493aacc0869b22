/*
 * Facebook app identifier and two permission-name arrays, one for reading and one for publishing.
 */
package com.symerex.client.tv.constants;

public class FacebookConstants{
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    
	public static final String[] permissions =
        new String[] {"basic_info"};
	
	public static final String[] publishPermissions = 
        new String[] {"publish_actions"};
}
