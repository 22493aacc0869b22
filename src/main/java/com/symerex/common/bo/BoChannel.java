/*
 * Extends BoShowBase with media, key, related-program and flag fields. Its equals only adds a
 * debug log before deferring to BoShowBase.
 */
package com.symerex.common.bo;

import android.util.Log;

public class BoChannel extends BoShowBase
{//================================================================================================
   public static String TAG = "BoChannel";

   public String media_id;
   public String media_class;
   public String media_aspect_ratio;
   public String key;
   public String rowKey;
   public String vendor_station_id;
   public BoProgram[] xRelatedprograms;
   public String event_media_id;
   public boolean is_location_chk_reqd;
   public String[] actors_list;
   public String[] genre_list;
   public boolean has_program_data;
   public boolean xIsHearted;
//================================================================================================
   public BoChannel()
   {
   }
//-----------------------------------------------------------------------------------------------
   @Override
   public boolean equals(Object obj) 
   {
      // The log tag is TAG with text appended, and the message is a single letter; the superclass
      // decides equality entirely.
      Log.d( TAG + "equals invoked", "a" );

      return super.equals(obj);
   }
}
