/*
 * Serializable offer record with pricing, type and subscription fields, plus x-prefixed fields
 * such as xSubscribed. isAvailableTrial copies matching purchase data into the offer, and
 * isSubscribeExpieringSoon reads it. isExcluded checks the id against the excluded package set
 * from DataServerCommunication.
 */
package com.symerex.common.bo;

import android.annotation.SuppressLint;

import com.symerex.common.backend.DataServerCommunication;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

public class BoOffer extends BoAbstract implements Serializable
{
   public static final String OFFER_TYPE_PREMIUM = "premium";
   public static final String OFFER_TYPE_TRIAL = "trial";
   public static final String OFFER_TYPE_FREE = "free";
   public static final String OFFER_STATUS_CANCELED = "canceled";
   public static final String OFFER_STATUS_EXPIRED = "expired";
   private static final long serialVersionUID = 1154821501662622131L;

   public String id;
   public String name;
   public String description;
   public double price;
   public String type;
   public boolean is_suspended;
   public double created_time;
   public String offer_type;
   public String currency;
   public double premium_price;
   public double subscription_remaining_duration;
   public BoXproperties x_properties;
   public int preview_channel_id;

   public boolean  xAddTopText;
   public boolean  xSubscribed;
   public String   xStatus;
   public String   xPromotionPitch;

   /**
    * Sorts in place by name, ignoring case, but only when field is "name". order scales the
    * result, so 1 gives ascending and -1 descending. Any other field leaves the array untouched,
    * and a null name throws.
    */
   public static void sort(final String field, BoOffer[] itemLocationList, final int order)
   {
      if (itemLocationList != null && field.equals("name"))
      {
         Arrays.sort(itemLocationList, new Comparator<BoOffer>()
         {
            @Override
            @SuppressLint("DefaultLocale")
            public int compare(BoOffer o1, BoOffer o2)
            {
               return o1.name.toLowerCase().compareTo(o2.name.toLowerCase())*order;
            }
         });
      }
   }

   /**
    * Takes the first purchase whose offer_id equals this id, copies its remaining duration and
    * creation time, and sets xSubscribed. The result is true unless that purchase's status is
    * "expired". No match, or a null array, gives true and changes nothing.
    */
   public boolean isAvailableTrial(BoPurchase[] purchases)
   {
      if (purchases != null)
      {
         for (BoPurchase subscription : purchases)
         {
            if (subscription.offer_id.equals(id))
            {
               this.subscription_remaining_duration = subscription.remaining_duration;
               this.created_time = subscription.created_time;
               this.xSubscribed = !OFFER_STATUS_EXPIRED.equals(subscription.status);
               return !OFFER_STATUS_EXPIRED.equals(subscription.status);
            }
         }
         return true;
      }
      return true;
   }

   public boolean isExcluded()
   {
      Set<String> excludedItems = DataServerCommunication.getInstance().getExcludedPackages();

      // A null set means nothing is excluded.
      return (excludedItems == null) ? false : excludedItems.contains(id);
   }

   public boolean isSubscribeExpieringSoon()
   {
      // Reads the duration that isAvailableTrial copied or that was loaded with the offer; any
      // positive value returns true.
      return (subscription_remaining_duration > 0);
   }
}
