/*
 * Serializable wrapper for an array of notification setting entries. Each entry holds id, key,
 * bundle and push fields and a list of enabled events; the nested type is Serializable too.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoPushNotification implements Serializable
{
   public BoPushNotificationElement[] notification_settings;

   public static class BoPushNotificationElement implements Serializable
   {
      public String id;
      public String key;
      public String bundle_id;
      public String new_push_id;
      public String push_type;
      public String push_id;
      public String[] enabled_events;
   }
}
