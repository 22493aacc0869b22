/*
 * Genre configuration that links a genre name to channel ids, promotions and display fields.
 * Equality is by genre name, ignoring case, against another instance or a String.
 */
package com.symerex.common.bo;

public class BoConfigGenreChannels extends BoAbstract
{//===============================================================================================
   private static final long serialVersionUID = -452833348794310363L;
   public BoVODShow      xShows[];
//-----------------------------------------------------------------------------------------------
   public BoConfigGenreChannels(String genre, String ids[], String[] promotionsName)
   {
      genreName = genre;
      channelIDs = ids;
      // xShows starts null; nothing in this class fills it.
      xShows = null;
      // The constructor's promotion names go into promotions, not promotionNames, which stays null
      // here.
      promotions = promotionsName;
   }
//-----------------------------------------------------------------------------------------------
   @Override
   public boolean equals(Object o)
   {
      // Other types fall back to identity equality; a null genreName in the other instance throws.
      return (o instanceof BoConfigGenreChannels) ?  ((BoConfigGenreChannels)o).genreName.equalsIgnoreCase(genreName) :
             (o instanceof String) ? ((String)o).equalsIgnoreCase(genreName) : super.equals(o);
   }
//-----------------------------------------------------------------------------------------------
   public String getGenreName()
   {
      return genreName;
   }
//===============================================================================================
   public String genreName;

   public String   []channelIDs;
   public String[] promotionNames;
   public String displayType;
   public String queryRefTypes;
   public String queryGenreList;
   public String[] promotions;
   public String adID;
   public String thumbnail_name;
   public String promotionPitch;
   public String channelName;
//===============================================================================================
}
