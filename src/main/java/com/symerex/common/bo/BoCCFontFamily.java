/*
 * Serializable id and name pair; the fixed serialVersionUID keeps previously serialized objects
 * readable while the fields stay compatible.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoCCFontFamily implements Serializable 
{
   private static final long serialVersionUID = -6585429841692717832L;

   public BoCCFontFamily (int id, String name)
   {
      this.id = id;
      this.name = name;
   }

   public int id;
   public String name;
}
