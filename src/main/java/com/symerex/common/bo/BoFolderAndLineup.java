/*
 * Serializable folder or lineup record with display, media, package and genre-path fields plus
 * optional attributes. BackendUtils reads tile_id from it to build tile image URLs.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoFolderAndLineup implements Serializable
{//===============================================================================================
   public boolean visible;
   public int id;
   public String tile_id;
   public String name;
   public String package_id;
   /**
    * Each Genre holds a name and an int id. The nested types implement Serializable, which Java
    * serialization of this record needs whenever these fields are non-null.
    */
   public Genre path[];
   public String description;
   public String media_id;
   public String media_class;
   public String media_aspect_ratio;
   public Integer number;
   public boolean has_program_data;
   public String[] media_restrictions;
   public String media_type;
   public String network;
   public boolean chapterized;
   public String external_url;
   public int    packages[];
   /**
    * Its type Attributes is package-private, so outside this package the value can only be held as
    * an Object.
    */
   public Attributes attributes;
   private String campaign_id;
   public Integer duration;
//===============================================================================================
   static class Attributes implements Serializable
   {
      public String stationId;
      public boolean isLocationChkReq;
      public String  eventMediaId;
   }
//-----------------------------------------------------------------------------------------------
   public static class Genre implements Serializable
   {
      public String genre_name;
      public int genre_id;
   }
}
