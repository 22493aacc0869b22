/*
 * Plain holder for a group's id, name, type and channel id array.
 */
package com.symerex.common.bo;

public class BoInventoryGroup
{
   public BoInventoryGroup()
   {
   }

   public String id;
   public String name;
   public String type;
   public String[] channel_ids;
}
