/*
 * Wraps the AudioManager taken from the context. The player asks for lasting focus on the music
 * stream with this object as the focus listener, and it gives the focus back by passing the same
 * object. For that reason, one instance should serve both calls.
 */
package com.symerex.common.utils;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Requests and abandons the music stream's audio focus for the player.
 */
public class AndroidAudioHandler implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AndroidAudioHandler";

    private final AudioManager manager;

    public AndroidAudioHandler(Context context) {
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public AudioManager getManager() {
        return manager;
    }

    /**
     * @return true when the focus was granted
     */
    public boolean requestAudioFromSystem() {
        int result = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(TAG, "requestAudioFocus: " + result);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFromSystem() {
        manager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; losing focus does not pause playback here.
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
    }
}
