/*
 * Builds backend image and video URLs by filling format templates held on DataServerBase with an
 * id, a pixel size and, for tiles and thumbnails, an image format, and checks names against a
 * fixed prefix list. Pack and network images always use the 160x120 constants, while
 * getThumbnailImageUrl takes its size from an IMAGE_SIZE value.
 */
package com.symerex.common.backend;

import com.symerex.common.bo.BoFolderAndLineup;

public class BackendUtils
{
   /**
    * Prefixes that isNameExcluded compares against the start of a name, ignoring case.
    */
   private static final String      EXCLUDED_NAMES[]   = { "ftp://internal" };

   private static final int         THUMBNAIL_WIDTH    = 160;

   private static final int         THUMBNAIL_HEIGHT   = 120;

   public static String getTileImageUrl(BoFolderAndLineup fl, int width, int height, String format)
   {
      // The tile_id of the lineup is the id placed in the template; the caller chooses the size
      // and the format.
      return String.format(DataServerBase.BACKEND_IMAGES_FOR_TILES, fl.tile_id, width, height, format);
   }

   public static String getThumbnailImageUrl(String thumbnailId, String format, IMAGE_SIZE imageSize)
   {
      return String.format(
            DataServerBase.BACKEND_IMAGES_FOR_THUMBS, 
            thumbnailId, imageSize.width, imageSize.height, format);
   }

   public static String getThumbnailPackImageUrl(String thumbnailId)
   {
      return String.format(DataServerBase.BACKEND_IMAGES_FOR_THUMBS_PACK, thumbnailId, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
   }

   public static String getVODNetworkImageUrl(String thumbnailId)
   {
      return String.format(  DataServerBase.BACKEND_IMAGES_FOR_VOD_NETWORK, thumbnailId, THUMBNAIL_WIDTH,
            THUMBNAIL_HEIGHT);
   }

   public static String getVideoUrl(int id)
   {
       return String.format("http://fmp4.media.example/frag/H3WQVGAH264/%d/live.fmp4", id);
   }

   /**
    * Width and height pairs for getThumbnailImageUrl; NORMAL_THUMBNAIL reuses the 160x120
    * constants, so changing those constants changes it too.
    */
   public static enum IMAGE_SIZE
   {
      NORMAL_THUMBNAIL(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT),
      BIG_THUMBNAIL(248, 186);

      private IMAGE_SIZE(int w, int h)
      {
         width = w;
         height = h;
      }

      public final int  width;
      public final int  height;
   }

   public static boolean isNameExcluded(String name)
   {
      if (name != null)
      {
         for (String n : EXCLUDED_NAMES)
         {
            // Both sides are lowercased, so a name written in any case matches, and only its
            // beginning has to agree.
            if (name.toLowerCase().startsWith(n.toLowerCase()))
            {
               return true;
            }
         }
         return false;
      }
      // a missing name counts as excluded
      return true;
   }
}
