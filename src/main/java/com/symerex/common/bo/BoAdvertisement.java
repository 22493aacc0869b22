/*
 * Keeps one lazily created shared instance that holds ad keywords and an id, reached through
 * static accessors. getInstance must run first: until then the setters do nothing and the getters
 * return null.
 */
package com.symerex.common.bo;

public class BoAdvertisement extends BoAbstract
{//===============================================================================================
   /**
    * Protected, so other code normally gets the instance through getInstance, though subclasses
    * and classes in this package can still construct one.
    */
   protected BoAdvertisement()
   {
   }
//-----------------------------------------------------------------------------------------------
   public static String[] getKeywords()
   {
      return (ad != null) ? ad.adKeywords : null;
   }
//-----------------------------------------------------------------------------------------------
   public static void setKeywords(String[] keywords)
   {
      if (ad != null)
         ad.adKeywords = keywords;
   }
//-----------------------------------------------------------------------------------------------
   public static void setId(String id)
   {
      if (ad != null)
         ad.adID = id;
   }
//-----------------------------------------------------------------------------------------------
   public static String getID()
   {
      return (ad != null) ? ad.adID : null;
   }
//-----------------------------------------------------------------------------------------------
   public static BoAdvertisement getInstance()
   {
      // Created on the first call and reused after that; the getters and setters never create it
      // themselves.
      if (ad == null)
         ad = new BoAdvertisement();
      return ad;
   }
//===============================================================================================
   private static BoAdvertisement ad = null;
   private String[]               adKeywords;
   private String adID;
//===============================================================================================
}
