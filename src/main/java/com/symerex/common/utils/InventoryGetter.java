/*
 * Fetches one batch of inventory entries by id and appends the usable ones to a list shared with
 * the caller, also storing them in the request cache under the built URL. Several getters can run
 * in parallel on one list, which serves as the lock.
 */
package com.symerex.common.utils;

import android.util.Log;

import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.responses.bo.BoVODShowResponse;

import java.net.URL;
import java.util.ArrayList;

public class InventoryGetter implements Runnable {

	private ArrayList<BoVODShow> result;

	public static String TAG = "MCDGetThread";

	private String collectedIDs;
	
	private String baseURL;

	/**
	 * The token argument becomes the base URL, and collIDs is sent as the inventory_ids query
	 * value.
	 */
	public InventoryGetter(ArrayList<BoVODShow> res, String collIDs, String token) {
		result = res;
		collectedIDs = collIDs;
		baseURL = token;
	}

	@Override
	public void run() {
		Log.d(TAG, "New paralell thread started");
		try {
			URL rUrl = HttpUtil.URL(baseURL, new HttpUtil.Param(
                    "inventory_ids", collectedIDs));
			BoVODShowResponse response = DataServerCommunication.getInstance()
					.deSerializeJson(BoVODShowResponse.class, rUrl);
			// Locking the shared list keeps concurrent getters from interleaving their adds.
			synchronized (result) 
			{
				if (response == null || response.inventories == null) {
					return;
				}
				ArrayList<BoVODShow> add2Cache = new ArrayList<BoVODShow>(); 
				for (BoVODShow show : response.inventories) {
					if (show != null && !BackendUtils.isNameExcluded(show.name)) 
					{
						result.add(show); 
						add2Cache.add(show);
					}
					// Clearing episode_id after the add still affects the listed and cached entry,
					// since both hold the same object.
					if (show != null && show.episode_id != null && show.id != null && show.episode_id.equals(show.id)) {
						show.episode_id = null;
					}
				}
				// add list received to the cache
				DataServerCommunication.getCacheService().addVods2RequestCache(rUrl.toString(),
						add2Cache.toArray(new BoVODShow[add2Cache.size()]));
			}
		} catch (Exception e) {
			// Failures are only logged, so the list simply gets nothing from this batch.
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
