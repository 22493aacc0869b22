/*
 * Serializable media clip record. clipStartTime, duration, clipUploadTime and expirationDate are
 * plain ints. Serializable is already inherited from BoAbstract, so the repeated clause changes
 * nothing.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoMiscellaneous extends BoAbstract implements Serializable
{
   public int inventoryId;
   public String mediaId;
   public String mediatype;
   public int clipStartTime;
   public int duration;
   public String mediaClass;
   public String mediaAspectRatio;
   public String progressiveDownloadEncoding;
   public String description;
   public String [] clipPath;
   public String displayName;
   public int clipUploadTime;
   public int expirationDate;
   public String[] mediaRestrictions;
}
