/*
 * Name and quality string pair filled by the constructor.
 */
package com.symerex.common.bo;

public class BoMCDQuality
{
   public BoMCDQuality(String name, String quality)
   {
      this.name = name;
      this.quality = quality;
   }

   public String name;
   public String quality;
}
