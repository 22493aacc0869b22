/*
 * Serializable int id and name pair; changing serialVersionUID would make earlier serialized
 * instances fail to deserialize.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoCCLanguage implements Serializable
{
   private static final long serialVersionUID = -5166926584307744718L;

   public BoCCLanguage(int id, String name)
   {
      this.id = id;
      this.name = name;
   }

   public int id;
   public String name;
}
