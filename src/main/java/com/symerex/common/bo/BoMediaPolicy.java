/*
 * Policy holder with a boolean flag and an array of BoMediaPolicyElement entries, each pairing a
 * name with an int MaxBR.
 */
package com.symerex.common.bo;

public class BoMediaPolicy 
{
   public BoMediaPolicy( boolean MK_Player_HTTP_SetUseKeepAlive, BoMediaPolicyElement[] MK_Player_Net_SetAllowedIFsArray )
   {
      this.MK_Player_HTTP_SetUseKeepAlive = MK_Player_HTTP_SetUseKeepAlive;
      // The constructor argument with the Array suffix is stored in MK_Player_Net_SetAllowedIFs.
      this.MK_Player_Net_SetAllowedIFs = MK_Player_Net_SetAllowedIFsArray;
   }   

   public boolean                 MK_Player_HTTP_SetUseKeepAlive;
   public BoMediaPolicyElement[]  MK_Player_Net_SetAllowedIFs;
   public static class BoMediaPolicyElement
   {
      public BoMediaPolicyElement( String name, int maxBR )
      {
         this.name = name;
         this.MaxBR = maxBR;
      }
      
      public String     name;
      public int        MaxBR;
      
   }
}
