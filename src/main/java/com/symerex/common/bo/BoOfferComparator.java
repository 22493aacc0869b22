/*
 * Orders offers by name, ignoring case; because it extends BoOffer, each comparator is also an
 * offer.
 */
package com.symerex.common.bo;

import java.util.Comparator;

public class BoOfferComparator extends BoOffer implements Comparator<BoOffer>
{

   @Override
   public int compare(BoOffer lhs, BoOffer rhs)
   {
      return lhs.name.compareToIgnoreCase(rhs.name);
   }

}
