/*
 * Handles media-button broadcasts. It ignores anything that is not a media-button key press, or
 * that arrives with no MainActivity, no player or no playing show. Otherwise it maps the key code
 * to pause, resume or stop on the player taken from MainActivity.getInstance().
 */
package com.symerex.client.tv.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.ui.views.VideoPlayer;

/**
 * Media buttons (Bluetooth or headset remote): play/pause, play, pause and stop act on the player
 * of MainActivity while it holds a show.
 */
public class BtSetReceiver extends BroadcastReceiver {
	public static String TAG = "BtSetReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || MainActivity.getInstance() == null) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		VideoPlayer player = MainActivity.getInstance().getVideoPlayer();
		// Only ACTION_DOWN is handled, so the ACTION_UP broadcast of the same press is dropped and
		// a press acts once.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || player == null || player.getPlayingShow() == null) {
			return;
		}
		Log.d(TAG, "media button " + event.getKeyCode());
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			// Play/pause and the headset hook toggle on isPlaying(): a playing show is paused,
			// anything else is resumed.
			if (player.isPlaying()) {
				player.pause();
			} else {
				player.resume();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			player.resume();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			player.pause();
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			player.stop();
			break;
		default:
			break;
		}
	}
}
