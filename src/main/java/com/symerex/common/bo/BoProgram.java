/*
 * Program record that extends BoShowBase with timing, episode and flag fields. isNow compares
 * start_time and end_time with the clock in seconds, and sort orders arrays by start_time.
 */
package com.symerex.common.bo;

import com.symerex.common.utils.StrUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class BoProgram extends BoShowBase
{
   public boolean is_live;
   public boolean is_episode;
   public BoEpisode episode;
   public boolean xIsOnWachList;
   public String aspect_ratio;
   public long start_time;
   public long end_time;
   public long original_air_date;
   public String channel_id;
   public BoChannel xChannel;
   public String next_item_id;
   public String previous_item_id;
   public boolean allow_recording;
   public String[] genre_list;
   public String[] video_flags;
   public String[] audio_flags;

   public String getStartTime()
   {
      return StrUtil.stringFromTime(start_time);
   }

   static public void sort(String fieldName, BoProgram[] pr, final int order)
   {
      if (pr != null && fieldName.equals("start_time"))
      {
         Arrays.sort(pr, new Comparator<BoProgram>()
         {
            public int compare(BoProgram l, BoProgram r)
            {
               // The long difference is narrowed to int, then scaled by order. Starts of 100 and
               // 160 with order 1 give -60, putting l first; order -1 reverses that.
               return ((int) (l.start_time - r.start_time)) * order;
            }
         });
      }
   }
   

   public boolean isNow()
   {
      // The clock in milliseconds is divided by 1000, so the times are compared as epoch seconds.
      // Both bounds are exclusive, so a program starting exactly now returns false.
      long ts = Calendar.getInstance().getTimeInMillis() / 1000;

      return (end_time > ts && start_time < ts);
   }
}
