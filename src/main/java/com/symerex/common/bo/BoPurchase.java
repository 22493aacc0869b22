/*
 * Plain purchase record; BoOffer.isAvailableTrial matches it by offer_id and reads its status.
 */
package com.symerex.common.bo;

public class BoPurchase
{
   public String offer_id;
   public long remaining_duration;
   public long created_time;
   public String status;
   public String type;
}
