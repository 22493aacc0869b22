/*
 * Channel id and name pair whose equality and ordering use only the id, ignoring case, and accept
 * a BoConfigChannel, a BoChannel or a plain String as the other side.
 */
package com.symerex.common.bo;

import java.util.ArrayList;

public class BoConfigChannel extends BoAbstract implements Comparable
{//===============================================================================================
   public BoConfigChannel()
   {
      super();
   }
//-----------------------------------------------------------------------------------------------
   public BoConfigChannel(String id, String name)
   {
      this.id = id;
      this.name = name;
   }
//-----------------------------------------------------------------------------------------------
   @Override
   public boolean equals(Object channel)
   {
      // Ids that match in any case are equal, so "ABC" equals "abc". Other types fall back to
      // BoAbstract's identity equals, and a null id in the other channel object throws.
      return (channel instanceof BoConfigChannel) ? ((BoConfigChannel)channel).id.equalsIgnoreCase(id) :
         (channel instanceof BoChannel) ? ((BoChannel)channel).id.equalsIgnoreCase(id) :
            (channel instanceof String) ? ((String)channel).equalsIgnoreCase(id) : super.equals(channel);
   }
//-----------------------------------------------------------------------------------------------
   @Override
   public int compareTo(Object o)
   {
      // Compares the other object's id to this one, which reverses the natural order. With this id
      // "b" and the other "a" the result is negative, so sorting puts "b" before "a" and runs
      // descending. Unknown types always give -1.
      return (o instanceof BoConfigChannel) ? ((BoConfigChannel)o).id.toLowerCase().compareTo(id.toLowerCase()) :
            (o instanceof BoChannel) ? ((BoChannel)o).id.toLowerCase().compareTo(id.toLowerCase()) :
               (o instanceof String) ? ((String)o).toLowerCase().compareTo(id.toLowerCase()) : -1;
   }
//-----------------------------------------------------------------------------------------------
   public static ArrayList<String> getIds(BoConfigChannel[] channels)
   {
      final ArrayList<String> res = new ArrayList<String>();

      // Keeps the array's order; a null array throws.
      for (final BoConfigChannel ch : channels)
         res.add(ch.id);

      return res;
   }
//===============================================================================================
   public String id, name;
//===============================================================================================
}
