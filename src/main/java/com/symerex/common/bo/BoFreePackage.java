/*
 * Plain holder for a free package's name, thumbnail id, title and subtitle.
 */
package com.symerex.common.bo;

public class BoFreePackage
{
   public BoFreePackage()
   {
   }
   public String name;
   public String thumbnailId;
   public String packageTitle;
   public String packageSubTitle;
}
