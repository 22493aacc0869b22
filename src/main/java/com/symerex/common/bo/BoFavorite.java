/*
 * Serializable favorite entry with key, id, reference and client fields, plus an xDeleted flag.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoFavorite implements Serializable
{
   public String key;
   public String id;
   public String ref_id;
   public String ref_type;
   public String carrier;
   public String product;
   public String version;
   public boolean xDeleted;
//-----------------------------------------------------------------------------------------------
   public BoFavorite(String key, String id, String ref_id, String ref_type, String carrier, String product, String version)
   {
      // Set to false explicitly, which matches the field default, so a new favorite always starts
      // as not deleted.
      xDeleted = false;
      this.key = key;
      this.id = id;
      this.ref_id = ref_id;
      this.ref_type = ref_type;
      this.carrier = carrier;
      this.product = product;
      this.version = version;
   }
}
