/*
 * Adds old_push_id at the wrapper level, not inside each settings element.
 */
package com.symerex.common.bo;

public class BoPushNotificationExt extends BoPushNotification
{
   public String old_push_id;
}
