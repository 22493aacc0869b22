/*
 * Stand-in for com.symerex.client.sys.media.mrvl.MobiAMPPlayer, the set-top box's AMP player (vendor
 * code of the box, not in the first commit and not served by any registry). Only the members
 * MobiMKPlayerRalritixAMP calls. It plays nothing: it keeps the URL it was given and a position that
 * advances while in the play state (4); state 3 holds it. Duration and media info are unknown.
 */
package com.symerex.client.sys.media.mrvl;

import android.util.Log;

public class MobiAMPPlayer {

    private static final String TAG = "MobiAMPPlayer";

    private static final int STATE_STOP = 3;
    private static final int STATE_PLAY = 4;

    private String mUrl = null;
    private int mState = STATE_STOP;
    private long mPosition = 0;
    private long mLastTick = 0;

    public long create(String libPath) {
        Log.d(TAG, "create " + libPath);
        return 0;
    }

    public void destroy() {
        setState(STATE_STOP);
        mUrl = null;
    }

    public long setURL(String url) {
        mUrl = url;
        mPosition = 0;
        return 0;
    }

    public synchronized void setState(int state) {
        advance();
        mState = state;
    }

    public synchronized long getPosition() {
        advance();
        return mPosition;
    }

    public long getDuration() {
        return 0;
    }

    public String getMKInfo(String name) {
        return null;
    }

    public long setMKOption(String name, String value) {
        return 0;
    }

    public long setMKOptions(String values) {
        return 0;
    }

    private void advance() {
        long now = System.currentTimeMillis();
        if (mState == STATE_PLAY) {
            mPosition += now - mLastTick;
        }
        mLastTick = now;
    }
}
