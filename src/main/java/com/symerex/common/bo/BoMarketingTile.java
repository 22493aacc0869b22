/*
 * Builds a display tile from a lineup. The lineup's name becomes the title and its network the
 * info, and two tile image URLs of the same size are made, one png and one jpg.
 */
package com.symerex.common.bo;

import com.symerex.common.backend.BackendUtils;

public class BoMarketingTile
{
   public BoMarketingTile(BoFolderAndLineup fl, int width, int height)
   {
      lineup = fl;
      title = fl.name;
      info = fl.network;
      imageUrl = BackendUtils.getTileImageUrl(fl, width, height, "png");
      jpgImageUrl = BackendUtils.getTileImageUrl(fl, width, height, "jpg");
   }
   
   public BoFolderAndLineup lineup;
   public String title;
   public String info;
   public String imageUrl;
   public String jpgImageUrl;
}
