/*
 * Pauses a shared video player while the phone rings and resumes it once the phone returns to
 * idle. Each broadcast this receiver gets registers one static call-state listener with the
 * TelephonyManager; onDestroy unregisters it and needs onReceive to have run on the same instance
 * first. The player, the paused flag and the idle flag are static, so every receiver instance
 * shares them.
 */
package com.symerex.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.common.ui.components.BaseVideoPlayer;

public class PhoneCallListener extends BroadcastReceiver
{
	/**
	 * Set only when the listener itself paused playback, so going idle resumes only a pause it
	 * caused.
	 */
	public static boolean isVideoPaused = false;
	private static BaseVideoPlayer videoPlayer = null;
	/**
	 * False while ringing or off-hook, true when idle; it is updated only while a player is
	 * registered.
	 */
	public static Boolean isPhoneIdle = true;
	TelephonyManager telManager;
	Context context;

	public static void setVideoPlayer(BaseVideoPlayer vPlayer)
	{
		videoPlayer = vPlayer;
	}

	public PhoneCallListener()
	{

	}

	/**
	 * Static, so every receiver instance registers and unregisters the same listener object.
	 */
	private static final PhoneStateListener phoneListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// With no player registered, state changes are ignored entirely, including
			// isPhoneIdle.
			if (videoPlayer != null)
			{
				switch (state)
				{
				case TelephonyManager.CALL_STATE_RINGING:
					try
					{
						isPhoneIdle = false;
						// A video the user had already paused is not flagged, so it stays paused
						// after the call.
						if (videoPlayer.isPlaying())
						{
							videoPlayer.pause();
							isVideoPaused = true;
						}
					}
					catch (Exception e)
					{
						Log.e("AndroidAudioManager", "error in receiving Phone State");
						e.printStackTrace();
					}
					break;

				// Off-hook does not pause playback; an outgoing call goes from idle straight to
				// off-hook and so never pauses the video.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					try
					{
						isPhoneIdle = false;
					}
					catch (Exception e)
					{
						Log.e("AndroidAudioManager", "error in receiving Phone State");
						e.printStackTrace();
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					try
					{
						isPhoneIdle = true;
						if (isVideoPaused)
						{
							videoPlayer.resume();
							isVideoPaused = false;
						}
					}
					catch (Exception e)
					{
						Log.e("AndroidAudioManager", "error in receiving Phone State");
						e.printStackTrace();
					}
					break;
				}
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		// Registration happens on each broadcast received, not at construction.
		telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void onDestroy()
	{
		// Throws a NullPointerException if onReceive never ran on this instance, since telManager
		// is still null.
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}
}
