/*
 * Serializable name and bitrate pair, both strings, filled by the constructor and publicly
 * writable.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoBitrate implements Serializable
{
   public BoBitrate(String name, String bitrate)
   {
      this.name = name;
      this.bitrate = bitrate;
   }

   public String name;
   public String bitrate;
}
