/*
 * Runs the post-login startup of the main activity once an authentication result arrives, but only
 * if the activity is not finishing and real authentication has finished. Favorites, watchlist and
 * push setup run on the receiver's thread. Tile setup, the first guide load through a
 * FirstTimeLoaderHandler populator and the series preload service are posted to the UI thread.
 * Deep links, logging, location and launch checks then run without waiting for that posted block.
 */
package com.symerex.client.tv.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Pair;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.backend.handlers.FirstTimeLoaderHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoLogApplication;

import java.io.Serializable;
import java.util.ArrayList;

public class AuthenticationResultHandler extends ResultReceiver {
	protected static final String TAG = "AuthenticationResultHandler";
	/**
	 * Sent on as the "al" and "position" extras, the keys LoaderService reads to build a
	 * FirstTimeLoaderHandler.
	 */
	ArrayList<BoTopMenuElement> topMenuElements;
	int position;
	public AuthenticationResultHandler(Handler handler, 
			ArrayList<BoTopMenuElement> topMenuElements,
			int position) {
		super(handler);
		this.topMenuElements = topMenuElements; 
		this.position = position;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		final MainActivity activity = MainActivity.getInstance();
		
		
		// The result code is not checked; only the activity's state and the profile's
		// real-authentication flag gate the startup.
		if (activity.isFinishing() || !activity.getProfileHandler().isRealAuthenticationDone())
		{
			return;
		}
		activity.getCacheService().initFavorites(MainActivity.getInstance(), MainActivity.getInstance().getProfileHandler());
		activity.getCacheService().initWatchlist(MainActivity.getInstance(), MainActivity.getInstance().getProfileHandler());
		
		activity.initGCM();

		MainActivity.getInstance().showTrialMessages();
		activity.runOnUiThread( new Runnable() {
			public void run() {
				activity.initMovieTiles();

				// Reads the movie box's current height and writes it back as its fixed layout
				// height, then requests a new layout.
				activity.setMovieBoxHeight(activity.getMovieBox().getHeight());
	
				activity.getMovieBox().getLayoutParams().height = activity.getMovieBoxHeight();
				activity.getMovieBox().requestLayout();
				
				Pair<String, Serializable> param1 = 
						new Pair<String, Serializable>("al",(Serializable)topMenuElements);
				Pair<String, Serializable> param2 = 
						new Pair<String, Serializable>("position",(Serializable)position);
				ServicePopulator servicePopulator = 
						new ServicePopulator(activity, FirstTimeLoaderHandler.class.getName(), false , param1 , param2);
				activity.showNextGuide(false, 0, 0, servicePopulator);
				
				Intent intent = new Intent(activity, com.symerex.client.tv.services.PreloaderService.class);
				// PreloaderService ignores this extra and always runs the same preload.
				intent.putExtra("url", "Series");
				activity.startService(intent);			
			}
		});
		activity.initDeepLinking(activity.getIntent());
		BoLogApplication.LogApplicationReady();
		activity.startLogHeartbeats();
		
		activity.setMarkApplicationLoaded(true);
		activity.checkLocation();
		
		activity.show4thTimeStartMessageAndmdLaunchCheck(false);

		BoLog.setLoggingIndex(activity, 0);
	}
}
