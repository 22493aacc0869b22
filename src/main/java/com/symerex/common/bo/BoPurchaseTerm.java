/*
 * Adds three terms fields to a purchase and can be used wherever a BoPurchase is expected.
 */
package com.symerex.common.bo;

public class BoPurchaseTerm extends BoPurchase {
   public String terms_action;
   public String terms_offer_id;
   public String terms_price;
}
