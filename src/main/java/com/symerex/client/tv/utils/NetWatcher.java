/*
 * Turns connectivity broadcasts into download and playback control. init stores a context, a
 * download manager and an optional player in static fields, and onReceive does nothing until that
 * has run. On each broadcast, downloads resume when the reported network is connected and its type
 * name is wifi, and pause in every other case. Five seconds later a posted task checks for any
 * internet connection. If there is none, it stops a playing video and shows an offline alert
 * unless airplane mode is on.
 */
package com.symerex.client.tv.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.ui.views.VideoPlayer;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneUtils;

/**
 * Reads Network connectivity changes, resumes or pauses downloads and stops the video player if the Network went down.
 */
public class NetWatcher extends BroadcastReceiver
{
	 public static String TAG="NetWatcher";
	 
	 private static Context mContext = null;
	 private static IDownloadManager mDownloadManager = null;
	 private static VideoPlayer mVideoPlayer = null;
	 
    /**
     * Sets the state read by every later broadcast. The context must be an Activity, because the
     * delayed alert casts it to one.
     */
    public static void init(Context context, IDownloadManager listener, VideoPlayer player){
       mContext = context;
       mDownloadManager = listener;
       mVideoPlayer = player;
    }
     
    public static boolean isWifiConnected(){
       return PhoneUtils.isWifiConnected(mContext);
       
    }
    
    @Override
    public void onReceive(Context context, Intent intent){
    	 if (mContext != null){
    		  boolean hasWifi = false;
          Log.d(TAG, "Network connectivity change");
          
          if(intent.getExtras() != null) {
             NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
             if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
                Log.i(TAG, "Network "+ni.getTypeName()+" connected");
                // Only a CONNECTED state can set the flag. A broadcast without extras, a
                // disconnect report or a connected mobile network all leave it false, so downloads
                // pause.
                hasWifi = ni.getTypeName().equalsIgnoreCase("wifi") ? true : false;
             }
          }
          
          if(hasWifi){
             mDownloadManager.resumeDownloads();
          }
          else{
             mDownloadManager.pauseDownloads();
          }
          // After a delay, stop the video player if there is still no internet connection
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!PhoneUtils.hasInternetConnection(mContext)){
							if(mVideoPlayer == null){
								// When init was given no player, this falls back to the main
								// activity's player, and the lookup repeats on each check until it
								// finds one.
								mVideoPlayer = MainActivity.getInstance().getVideoPlayer();
							}
							if(mVideoPlayer != null && mVideoPlayer.isPlaying()){
								mVideoPlayer.stop();
								if(!PhoneUtils.isAirplaneModeOn(mContext))
									Messages.getInstance().showAlert((Activity)mContext, "err_no_net_offline");
							}
						}
					}
				}, 5000L);
       }
    }
    
 }
