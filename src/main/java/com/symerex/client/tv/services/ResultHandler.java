/*
 * Receives LoaderService results and applies them to the main activity, using a static "actual"
 * slot so only the most recently built handler feeds the guide. Each constructor takes a random
 * uuid and registers itself as actual; equality is by uuid, and isActual compares the handler with
 * that slot. A result for an older handler still runs the first-load authentication steps but is
 * not put into the guide.
 */
package com.symerex.client.tv.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.backend.handlers.FirstTimeLoaderHandler;

import java.util.UUID;

/**
 * Gets called on successfully populated data by IOrderHandler
 *
 */
public class ResultHandler extends ResultReceiver {
	/**
	 * Written under MUTEX by setActualThread, but getActualThread reads it without the lock.
	 */
	private static Object currentThread;
	public static final String TAG = "ResultHandler";
	public static Object MUTEX = new Object();
	protected int firstSelected;
	protected String uuid;
	public ResultHandler(Handler handler, int firstSelected) {
		super(handler);
		this.firstSelected = firstSelected;
		uuid = UUID.randomUUID().toString();
		Log.d(TAG, "uuid " + uuid);
		setActualThread(this);
	}
	/**
	 * Since each constructor draws a new random uuid, this is true in practice only for the same
	 * instance.
	 */
	public boolean equals(Object otherResultHandler)
	{
		if (otherResultHandler instanceof ResultHandler)
		{
			return uuid.equals(((ResultHandler)otherResultHandler).uuid);
		}
		return false;
	}
	public boolean isActual()
	{
		return equals(ResultHandler.getActualThread());
	}
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if(resultData!=null)
		{
			String handlerName = (String)resultData.get(LoaderService.ORDER_HANDLER);
			// Only a FirstTimeLoaderHandler result after real authentication sets the
			// authentication flag, refreshes the guide when the activity was started with data,
			// and opens the search bar for a pending deep search.
			if(MainActivity.getInstance()!=null 
					&& handlerName!=null 
					&& MainActivity.getInstance().getProfileHandler().isRealAuthenticationDone()
					&& handlerName.equals(FirstTimeLoaderHandler.class.getName()))
			{
				MainActivity.getInstance().getProfileHandler().setAuthenticationFlag(true);
				
				if (MainActivity.getInstance().getIntent().getData()!=null)
				{
					MainActivity.getInstance().refreshGuide();
				}
				
				if (MainActivity.getInstance().isPendingDeepSearch())
				{
					//avoid any other change in the status of the flag to run the deep search several times
					MainActivity.getInstance().setPendingDeepSearch(false);
										
					MainActivity.getInstance().openSearchBar();
				}
			}

			
			if (isActual())
			{
				Object[] array = (Object[])resultData.get(LoaderService.RESULT);
				if(MainActivity.getInstance()!=null && array!=null)
				{
					// FirstTimeLoaderHandler results never go into the guide; arrays from any
					// other handler, or with no name, are put in with firstSelected.
					if(handlerName==null  || (handlerName !=null && !handlerName.equals(FirstTimeLoaderHandler.class.getName())))
					{
						MainActivity.getInstance().putElementsIntoGuide(array, firstSelected);
					}

					if (MainActivity.getInstance().isUserAuthentificated() 
							&& MainActivity.getInstance().getLineup()==null)
					{
						//refresh the marketing tiles to see if we need to add any of the tiles in order to represent them
						//for pre-load call
						MainActivity.getInstance().initMarketingTiles();	
					}
					
					// The progress dialog is hidden only for the current handler's result, once a
					// result array has arrived.
					if(MainActivity.getInstance().getCurrentProgressDialog()!=null 
							&& MainActivity.getInstance().getCurrentProgressDialog().isShowing())
					{
						MainActivity.getInstance().getCurrentProgressDialog().hide();
					}
				}
			}
		}
	}
	public static void setActualThread(Object actualNetworkPopulator) {
		synchronized(MUTEX)
		{
			Log.d(TAG, "Populator object created");
			currentThread = actualNetworkPopulator;
		}
	}
	
	/**
	 * Returns false when either side is null; otherwise it defers to the stored object's equals,
	 * which for a ResultHandler compares uuids.
	 */
	public static boolean isActualThread(Object myThread)
	{
		synchronized(MUTEX)
		{
			boolean res = false;
			if (currentThread!=null && myThread!=null)
			{
				res = currentThread.equals(myThread);
			}
			return res;
		}
	}
	
	public static Object getActualThread() {
		return currentThread;
	}
}
