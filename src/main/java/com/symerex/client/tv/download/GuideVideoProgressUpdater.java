/*
 * Background thread that, every two seconds, works out how far the playing show has been watched
 * and pushes that to the matching download guide strip and to the persisted request. For
 * chapterized shows, the durations of all earlier chapters are added to the position in the
 * current chapter. The loop runs until cancelThread interrupts it, which also wakes the sleep.
 */
package com.symerex.client.tv.download;

import android.content.Context;
import android.widget.ListView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.ui.views.GuideStripDownload;
import com.symerex.client.tv.ui.views.VideoPlayer;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.download.PersistencyManager;
import com.symerex.common.download.VodDownloadRequest;

public class GuideVideoProgressUpdater extends Thread
{
    public static final long PROGRESS_SAVE_INTERVAL = 2000;

	private Context mActivity = null;
	
	private MobiMediaEngine mMediaEngine = null;
	
	private VideoPlayer mVideoPlayer = null;
	
	private VodDownloadRequest mRequest = null;
	
	public GuideVideoProgressUpdater(Context activity, VideoPlayer videoPlayer, VodDownloadRequest request)
	{
		mActivity = activity;
		mVideoPlayer = videoPlayer;
		mRequest = request;
		
		mMediaEngine = mVideoPlayer.getMediaEngine();
	}

	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			try
			{
				// Because the interrupted flag is cleared when sleep throws, the break in the
				// catch is what ends the loop. The first update comes one interval after start.
				Thread.sleep(PROGRESS_SAVE_INTERVAL);
				updateGuideProgress();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
			
		}

	}
	
	public void updateGuideProgress()
	{
        // Current playback position of the chapter in milliseconds
        Long _position = (Long) mMediaEngine.getParam(1);
        // A null position counts as 0.
        Integer currentChapterProgress = _position != null ? _position.intValue() : 0;

		BoVODShow show = null;
		
		if (mVideoPlayer.getPlayingShow() instanceof BoVODShow){
			show = (BoVODShow) mVideoPlayer.getPlayingShow();
		}
		
		
		
		if(show != null)
		{
			GuideStripDownload guide = null;
			
			ListView lvext = ((MainActivity)mActivity).getGuideList();
	        if(lvext != null)
	    		for(int i = 0; i < lvext.getAdapter().getCount(); i++)
	    		{
	    			boolean found = false;
	    			// Picks the first GuideStripDownload whose request's show id matches the
	    			// playing show's id, ignoring case.
	    			if(lvext.getAdapter().getItem(i) instanceof GuideStripDownload
                            && ((GuideStripDownload)lvext.getAdapter().getItem(i)).getRequest().show.id.equalsIgnoreCase(mVideoPlayer.getPlayingShow().id))
	    				{
					    	guide = (GuideStripDownload)lvext.getAdapter().getItem(i);
					    	found = true;
	    				}
	    			if(found)
	    				break;
	    		}
	        
	    	if(guide != null)
	    	{
               
                int overallProgress = 0;
                
                show.duration = show.getShowDuration();
                
	            // Example: earlier chapters of 600 and 900, current chapter index 2 and position
	            // 30000 give 600000 + 900000 + 30000 = 1530000.
	            if (show.chapterized != null && show.chapterized)
	                if (show.childrenObjects != null && show.childrenObjects.length > 0 && mVideoPlayer != null)
	                    for (int i = 0; i< mVideoPlayer.getCurrentChapter(); i++)
	                        overallProgress += show.childrenObjects[i].duration * 1000;

                overallProgress+=currentChapterProgress;
                if(mRequest!=null){
                	mRequest.watchProgress = overallProgress;
                }
                
	            // The total is show.duration*1000, with duration refreshed from getShowDuration on
	            // every tick.
	            guide.setVideoProgress((int)overallProgress, (int)(show.duration*1000));
	            
	            // The updated watch progress is saved on every tick in which a matching strip is
	            // found.
	            PersistencyManager.getInstance(mActivity).updateDownload(mRequest);
	            
	        }  
		}
		
        
	}
	
	public synchronized void cancelThread()
	{
		interrupt();
	}
}
