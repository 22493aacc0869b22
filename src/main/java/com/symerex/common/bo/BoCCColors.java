/*
 * Serializable pair of a name and a String field called hashCode, which is separate from Object's
 * hashCode() method.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoCCColors implements Serializable
{
   private static final long serialVersionUID = -5746406298652827984L;

   public BoCCColors(String name, String hashCode)
   {
      this.hashCode = hashCode;
      this.name = name;
   }

   public String hashCode;
   public String name;

}
