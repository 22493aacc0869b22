/*
 * Runs a search as a BaseAsyncTask. The constructor stores every query parameter, and
 * doInBackground hands them to the DataServerCommunication singleton and returns the hits.
 */
package com.symerex.common.backend;

import android.util.Log;

import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.utils.BaseAsyncTask;

public class SearchTask extends BaseAsyncTask<Object, Object, BoSearchElement.BOHit[]>
{
   private static final String TAG = "SearchTask";

   protected String key, refType, genre, network, skuIDs;
   protected int offset, length;

   public SearchTask(String key, String refType, String genre, String network, String skuIDs, int offset, int length)
   {
      super();
      this.key = key;
      this.refType = refType;
      this.genre = genre;
      this.network = network;
      this.skuIDs = skuIDs;
      this.offset = offset;
      this.length = length;
   }

   /**
    * Any arguments given to the task are ignored; all inputs come from the fields set in the
    * constructor.
    */
   @Override
   protected BoSearchElement.BOHit[] doInBackground(Object... args)
   {
      Log.d(TAG, "Search task started...");
      
      final BoSearchElement se = DataServerCommunication.getInstance().search4AllItems(key, refType, genre, network, skuIDs, offset, length);
      // A null result or a null hit array becomes an empty array, so the caller always gets a
      // non-null array.
      if (se == null || se.hits == null)
      {
         Log.d(TAG, "Search task ended...");
         return new BoSearchElement.BOHit[0];
      }
      return se.hits;
   }

}
