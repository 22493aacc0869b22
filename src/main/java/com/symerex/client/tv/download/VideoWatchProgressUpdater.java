/*
 * A background thread that, about once a second, reads the playback position from the player's
 * media engine and writes the played percentage into the playing guide strip when it is a download
 * strip. It loops until cancelThread sets a flag read under the same lock; the flag is checked
 * only between sleeps, so stopping can lag by up to one interval.
 */
package com.symerex.client.tv.download;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.tv.ui.views.GuideStrip;
import com.symerex.client.tv.ui.views.GuideStripDownload;
import com.symerex.client.tv.ui.views.VideoPlayer;

/**
 * Thread updating GuideStripDownload with progress update while playing a movie
 */
public class VideoWatchProgressUpdater extends Thread {
	
	public static final long PROGRESS_SAVE_INTERVAL = 1000;//ms
	
	private boolean			mCancelRequested = false;
	private VideoPlayer		mVideoPlayer	 = null;
	private MobiMediaEngine	mMediaEngine 	 = null;
	private GuideStrip  	mPlayingGuide 	 = null;	

	public VideoWatchProgressUpdater(VideoPlayer currentVideoPlayer, GuideStrip mCurrentGuide) {
		mVideoPlayer 	= currentVideoPlayer;
		// The engine is fetched once here and reused on every tick.
		mMediaEngine 	= mVideoPlayer.getMediaEngine();
		mPlayingGuide	= mCurrentGuide;
	}
	
	@Override
	public void run() {
		try{
			while(!cancelRequested())
			{
				Thread.sleep(PROGRESS_SAVE_INTERVAL);
		
				updateGuideProgress();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void updateGuideProgress() {

		if (mPlayingGuide!=null )
		{
			// parameter 1 of the media engine is the current playback position
			Long currentVid = (Long)mMediaEngine.getParam(1);
			Integer currentPos = 0;
			if (currentVid!=null)
			{
				currentPos = currentVid.intValue();
			}
			
			int playedPercentage = 0;
			// Example: position 30000 with duration 120000 gives 25. A zero duration leaves 0 and
			// avoids dividing by zero; position and duration must use the same unit.
			if (mVideoPlayer.getCurrentVideoDuration().intValue() > 0)
				playedPercentage = (int) ((currentPos * 100.0) / mVideoPlayer.getCurrentVideoDuration().intValue());
			
			if (mPlayingGuide instanceof GuideStripDownload)
			{
				((GuideStripDownload)mPlayingGuide).setVideoProgress(playedPercentage, 100);
			}
		}
	}
	
	public synchronized void cancelThread()
	{
		mCancelRequested = true;
	}
	
	public synchronized boolean cancelRequested()
	{
		return mCancelRequested ;
	}
}
