package com.symerex.client.mediaEngine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media.Playback;

/**
 * The layout's video area. It holds the SurfaceView the players draw on, reports whether that
 * surface exists, and binds a player to itself.
 */
public class MobiVideoView extends FrameLayout
		implements MobiMediaEngine.MediaEngineVideoView, SurfaceHolder.Callback {
	private static final String TAG = "MobiVideoView";

	private SurfaceView m_surfaceView = null;
	private boolean m_surfaceReady = false;

	public MobiVideoView(Context context) {
		super(context);
		addVideo(new SurfaceView(context));
	}

	public MobiVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addVideo(new SurfaceView(context));
	}

	public MobiVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addVideo(new SurfaceView(context));
	}

	private void debugMsg(String msg) {
		if (Config.DEBUG)
			Log.d(TAG, msg);
	}

	/**
	 * Binds the player to this view; a surface removed by a closed player is replaced first.
	 */
	@Override
	public void setPlayer(Playback playback) {
		if (m_surfaceView == null)
			addVideo(new SurfaceView(getContext()));
		playback.setVideoView(this);
	}

	@Override
	public boolean isSurfaceViewReady() {
		return m_surfaceReady;
	}

	@Override
	public View getVideo() {
		return m_surfaceView;
	}

	/**
	 * The given SurfaceView replaces the current one, behind any other child; given none, the
	 * current one stays.
	 */
	@Override
	public void addVideo(View video) {
		debugMsg("addVideo " + video);
		if (video == null || video == m_surfaceView)
			return;
		removeVideo(null);
		m_surfaceView = (SurfaceView) video;
		m_surfaceView.getHolder().addCallback(this);
		addView(m_surfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	@Override
	public void removeVideo(View video) {
		debugMsg("removeVideo " + video);
		if (video == null || video == m_surfaceView) {
			if (m_surfaceView != null) {
				m_surfaceView.getHolder().removeCallback(this);
				removeView(m_surfaceView);
				m_surfaceView = null;
				m_surfaceReady = false;
			}
		} else {
			removeView(video);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		debugMsg("surfaceCreated");
		m_surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		debugMsg("surfaceDestroyed");
		m_surfaceReady = false;
	}
}
