/*
 * An IntentService that builds an IOrderHandler named by the ORDER_HANDLER extra, runs its
 * processData on the service's worker thread, and sends the results back through the
 * RESULT_RECEIVER extra. onStartCommand runs on the main thread for each start: it resolves the
 * receiver and the handler, which it builds from handler-specific extras. It then stores them with
 * the handler name in pendingRequests, keyed by the Intent instance. onHandleIntent later removes
 * that entry for the same intent and runs it, so each queued start keeps its own set while the
 * shared fields hold only the latest one.
 */
package com.symerex.client.tv.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.backend.handlers.FirstTimeLoaderHandler;
import com.symerex.client.tv.backend.handlers.FullEpisodeHandler;
import com.symerex.client.tv.backend.handlers.GenresHandler;
import com.symerex.client.tv.backend.handlers.GotoPackageDetailHandler;
import com.symerex.client.tv.backend.handlers.LiveTvHandler;
import com.symerex.client.tv.backend.handlers.MoviesHandler;
import com.symerex.client.tv.backend.handlers.MyShowsHandler;
import com.symerex.client.tv.backend.handlers.NetworksHandler;
import com.symerex.client.tv.backend.handlers.PackageDetailHandler;
import com.symerex.client.tv.backend.handlers.PackageItemHandler;
import com.symerex.client.tv.backend.handlers.PrepareVODNetworkHandler;
import com.symerex.client.tv.backend.handlers.SearchShowsHandler;
import com.symerex.client.tv.backend.handlers.SearchSuggestionsHandler;
import com.symerex.client.tv.backend.handlers.ShopHandler;
import com.symerex.client.tv.backend.handlers.ShowsByGenreHandler;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.locals.bo.BoTopMenuElement;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads data in background in separate thread.
 * It uses two parameters from intent: RESULT_RECEIVER and ORDER_HANDLER.
 * RESULT_RECEIVER gets control after all data are populated while ORDER_HANDLER defines which data
 * should be populated 
 *
 */
public class LoaderService extends IntentService {
	/**
	 * Returned to binding clients; getService hands them this service instance directly.
	 */
	private final IBinder myBinder = new MyLocalBinder();
	public class MyLocalBinder extends Binder {
		LoaderService getService() {
			return LoaderService.this;
		}
	}
	public final static String RESULT_RECEIVER = "RESULT_RECEIVER";
	public final static String ORDER_HANDLER = "ORDER_HANDLER";
	public static final String RESULT = "RESULT";
	public static String TAG = "LoaderService";
	/**
	 * These three fields hold only the latest onStartCommand's values; onHandleIntent reads
	 * pendingRequests instead.
	 */
	protected ResultReceiver resultReceiver;
	protected String strHandler;
	protected IOrderHandler orderHandler;
	/**
	 * IdentityHashMap keys by reference, so equal intents started separately keep separate
	 * entries; the synchronized wrapper covers puts on the main thread and removes on the worker
	 * thread.
	 */
	private final Map<Intent, Object[]> pendingRequests =
		Collections.synchronizedMap(new IdentityHashMap<Intent, Object[]>());

	/**
	 * Runs before the intent is queued, and picks the handler from the intent's extras. A missing
	 * or unmatched name leaves no handler for that intent.
	 */
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Reset first so a start without extras does not reuse the previous start's receiver or
		// handler.
		resultReceiver = null;
		strHandler = null;
		orderHandler = null;
		
		if (intent!=null && intent.getExtras()!=null)
		{
			resultReceiver = (ResultReceiver)intent.getExtras().get(RESULT_RECEIVER);
			if (resultReceiver!=null)
			{
				Log.d(TAG, "Received RESULT_RECEIVER");
			}
			
			strHandler = (String)intent.getExtras().getString(ORDER_HANDLER);
			if (strHandler!=null)
			{
				Log.d(TAG, "Received ORDER_HANDLER " + strHandler);				
			}
	
			if (strHandler!=null)
			{
				// Names match full class names, ignoring case. A name that matches no branch
				// leaves orderHandler null, so onHandleIntent sends no result for that intent.
				if( strHandler.equalsIgnoreCase(NetworksHandler.class.getName()))
				{
					orderHandler = new NetworksHandler(MainActivity.getInstance());
				}
				else if (strHandler.equalsIgnoreCase(LiveTvHandler.class.getName()))
				{
					orderHandler = new LiveTvHandler(MainActivity.getInstance());
				}
				else if (strHandler.equalsIgnoreCase(GenresHandler.class.getName()))
				{
					
					orderHandler = new GenresHandler();
				}
				else if (strHandler.equalsIgnoreCase(MoviesHandler.class.getName()))
				{
					
					orderHandler = new MoviesHandler(MainActivity.getInstance());
				}
				else if (strHandler.equalsIgnoreCase(MyShowsHandler.class.getName()))
				{
					
					orderHandler = new MyShowsHandler(MainActivity.getInstance());
				}
				else if (strHandler.equalsIgnoreCase(ShopHandler.class.getName()))
				{
					orderHandler = new ShopHandler();
				}
				else if (strHandler.equalsIgnoreCase(ShowsByGenreHandler.class.getName()))
				{
					String genre = (String)intent.getExtras().getString("genre");
					orderHandler = new ShowsByGenreHandler(genre);
				}
				else if (strHandler.equalsIgnoreCase(SearchShowsHandler.class.getName()))
				{
					String text = (String)intent.getExtras().getString("text");
					orderHandler = new SearchShowsHandler(text);
				}
				else if (strHandler.equalsIgnoreCase(SearchSuggestionsHandler.class.getName()))
				{
					String text = (String)intent.getExtras().getString("text");
					orderHandler = new SearchSuggestionsHandler(text);
				}
				else if (strHandler.equalsIgnoreCase(PackageDetailHandler.class.getName()))
				{
					BoOffer offer = (BoOffer)intent.getExtras().getSerializable("offer");
					orderHandler = new PackageDetailHandler(offer);
				}
				else if (strHandler.equalsIgnoreCase(PackageItemHandler.class.getName()))
				{
					BoOffer offer = (BoOffer)intent.getExtras().getSerializable("offer");
					orderHandler = new PackageItemHandler(offer);
				}
				else if (strHandler.equalsIgnoreCase(GotoPackageDetailHandler.class.getName()))
				{
					BoShowBase show = (BoShowBase)intent.getExtras().getSerializable("show");
					orderHandler = new GotoPackageDetailHandler(show);
				}
				else if (strHandler.equalsIgnoreCase(FullEpisodeHandler.class.getName()))
				{
					BoVODShow show = (BoVODShow)intent.getExtras().getSerializable("show");
					orderHandler = new FullEpisodeHandler(show);
				}
				else if (strHandler.equalsIgnoreCase(PrepareVODNetworkHandler.class.getName()))
				{
					String network = (String)intent.getExtras().getSerializable("network");
					String queryRefType = null;
					boolean useDateType = false;
					// useDateType is read only when queryRefType is present; senders of
					// queryRefType must then also send useDateType as a Boolean, since a missing
					// value cannot be unboxed.
					if (intent.getExtras().getSerializable("queryRefType")!=null)
					{
						queryRefType = (String)intent.getExtras().getSerializable("queryRefType");
						useDateType = (Boolean)intent.getExtras().getSerializable("useDateType");
					}
					String genre = (String)intent.getExtras().getSerializable("genre");
					orderHandler = new PrepareVODNetworkHandler(network, queryRefType, useDateType, genre);
				}
				else if (strHandler.equalsIgnoreCase(FirstTimeLoaderHandler.class.getName()))
				{
					// "position" must be present as an Integer for the unboxing; "al" is the list
					// AuthenticationResultHandler passes through ServicePopulator.
					int position = (Integer)intent.getExtras().getSerializable("position");
					@SuppressWarnings("unchecked")
					ArrayList<BoTopMenuElement> topMenuElements = 
						(ArrayList<BoTopMenuElement>)intent.getExtras().getSerializable("al");
					orderHandler = new FirstTimeLoaderHandler(topMenuElements, position);
				}
			}
		}
		// Stored even for a null intent or when no handler matched; IdentityHashMap accepts a null
		// key, and onHandleIntent then simply finds no handler to run.
		pendingRequests.put(intent, new Object[] { resultReceiver, orderHandler, strHandler });
		// The superclass queues the intent for onHandleIntent on its single worker thread, so
		// starts are processed one at a time, in order.
		return super.onStartCommand( intent, flags, startId);
	 }
	
	public LoaderService() {
		super("LoaderService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}
	/**
	 * Formats the current time in the default time zone as hours, minutes and seconds followed by
	 * month, day and year.
	 */
	public String getCurrentTime()
	{
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy"); 
		return dateformat.format(new Date());
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Takes the set stored for this intent so that one run uses a single set, even if a later
		// onStartCommand overwrites the fields.
		Object[] state = pendingRequests.remove(intent);
		if (state == null)
		{
			return;
		}
		ResultReceiver localResultReceiver = (ResultReceiver)state[0];
		IOrderHandler localOrderHandler = (IOrderHandler)state[1];
		String localStrHandler = (String)state[2];
		// With no handler there is no work and the receiver is never called.
		if (localOrderHandler!=null)
		{
			Log.d(TAG, "ORDER_HANDLER execution started " + localStrHandler);	
			
			// Called with null on the worker thread, so a slow load does not block the main
			// thread.
			List<Serializable> serParams = localOrderHandler.processData(null);	
			if (localResultReceiver!=null)
			{
				Bundle b = new Bundle();
				// A null result list is sent as an empty array rather than left out.
				Serializable[] array = new Serializable[0];
				if (serParams!=null)
				{
					array = serParams.toArray(new Serializable[serParams.size()]);
				}
				b.putSerializable(RESULT, array);
				// The handler name goes back with the data so a receiver can single out
				// FirstTimeLoaderHandler results, as ResultHandler does.
				b.putSerializable(ORDER_HANDLER, localStrHandler);
				Log.d(TAG, "ORDER_HANDLER finished " + localStrHandler );

				// The result code is always 1.
				localResultReceiver.send(1, b);
			}
		}
	}
}
