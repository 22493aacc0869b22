/*
 * An IntentService whose every intent, whatever its extras, triggers the same warm-up of
 * data-server queries for the main activity. downloadSeries starts five threads for the episode
 * and movie, channel, news and network searches, and runs the sports search itself on the calling
 * thread. It does not join those threads, so onHandleIntent can return while they are still
 * running.
 */
package com.symerex.client.tv.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.symerex.client.tv.MainActivity;
import com.symerex.common.backend.DataServerCommunication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Preloads data in background in separate thread
 *
 */
public class PreloaderService extends IntentService {
	private final IBinder myBinder = new MyLocalBinder();
	public class MyLocalBinder extends Binder {
		PreloaderService getService() {
			return PreloaderService.this;
		}
	}
	/**
	 * Also used as the worker thread's name in the constructor.
	 */
	public static String TAG = "DownloaderService";

	public PreloaderService() {
		super("DownloaderService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}
	public String getCurrentTime()
	{
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy"); 
		return dateformat.format(new Date());
	}
	/**
	 * context must be a MainActivity, since each thread casts it to reach the profile handler; any
	 * other Context makes that thread fail with ClassCastException.
	 */
	public void downloadSeries(final Context context)
	{
		Thread tFullEpisodes = new Thread(new Runnable() {
			public void run() {
				DataServerCommunication.getInstance().getVODShowsByGenreAndType(context, ((MainActivity)context).getProfileHandler(), "", "Full Episodes,Movies", "series,vod,episode", "", "");
		}});
		tFullEpisodes.start();

		Thread tFullEpisodesMovies = new Thread(new Runnable() {
			public void run() {
				DataServerCommunication.getInstance().getVODShowsByGenreAndType(context, ((MainActivity)context).getProfileHandler(), "", "Full Episodes,Movies", "series,vod,episode", "", "");
		}});
		tFullEpisodesMovies.start();
		
		Thread tChannels = new Thread(new Runnable() {
			public void run() {
				DataServerCommunication.getInstance().getAllChannels(context, ((MainActivity)context).getProfileHandler());
		}});
		tChannels.start();
		
		Thread tNews = new Thread(new Runnable() {
			public void run() {
				DataServerCommunication.getInstance().search4AllItems("", "vod", "News", null, "");
		}});
		tNews.start();

		Thread tNetworks = new Thread(new Runnable() {
			public void run() {
				// Runs the vod/episode search and then the series search one after the other on
				// this thread, both with the trailing arguments 0 and 1.
				DataServerCommunication.getInstance().search4AllItems("", "vod,episode", "", "", "", 0, 1);
				DataServerCommunication.getInstance().search4AllItems("", "series", "", "", "", 0, 1);
		}});
		tNetworks.start();
		
		// Runs on the caller's thread, which under onHandleIntent is the service's worker thread,
		// after the five threads have been started.
		DataServerCommunication.getInstance().search4AllItems("", "vod", "Sports", null, "");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		downloadSeries(MainActivity.getInstance());	
	}
}
