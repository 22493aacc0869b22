/*
 * Mutable key and value string pair with a no-argument constructor.
 */
package com.symerex.common.bo;

public class BoNameMapping
{
   public BoNameMapping()
   {
   }
   
   public String key;
   public String value;
}
