/*
 * Video player actions, each holding its own single-bit value from 1 to 32.
 */
package com.symerex.client.tv.utils;

public enum VideoPlayerAction {
   START_PLAYING (1),
   SHOW_TILES (2),
   RESUME_PLAYING (4),
   HIDE_TILES (8),
   PLAYING_STOPPED (16),
   HIDE_BOTH (32)
   ;
   
   private int value;
   
   VideoPlayerAction(int value){
      this.value = value;
   }
}
