/*
 * Name and enabled flag pair, both set by the constructor.
 */
package com.symerex.common.bo;

public class BoPackageElement
{
   public BoPackageElement(String name, boolean enabled)
   {
      this.name = name;
      this.enabled = enabled;
   }

   public String name;
   public boolean enabled;
}
