/*
 * Keeps an ordered list of download guide strips, one per show, and routes download-service events
 * to the strip whose request holds a chapter with a matching URL. addGuideForRequest and
 * removeGuideForRequest keep the list keyed by show id, and the first strip added to an empty list
 * is created active. The start, progress and end callbacks scan the strips and their chapters and
 * stop at the first match. setActiveDowloadStatus only touches the head of the list, so list order
 * decides which strip shows the live status.
 */
package com.symerex.client.tv.download;

import android.content.Context;

import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideStrip;
import com.symerex.client.tv.ui.views.GuideStripDownload;
import com.symerex.common.bo.BoChapter;
import com.symerex.common.download.VodDownloadRequest;
import com.symerex.common.utils.Statics;
import com.symerex.downloadservice.message.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List manager for the pending downloads guides
 */
public class PendingGuideStripDownloadManager {
	/**
	 * Package-visible and returned as is by getPendingGuides, so callers can change it; index 0 is
	 * treated as the current download.
	 */
	List<GuideStripDownload> mPendingGuides;
	private Context mContext;

	public PendingGuideStripDownloadManager(Context appContext ) {
		mContext = appContext;
		mPendingGuides = new ArrayList<GuideStripDownload>();
	}
	
	public List<GuideStripDownload> getPendingGuides()
	{
		return mPendingGuides;
	}
	
	/**
	 * Marks the chapter completed on the first guide that holds a chapter with the ended request's
	 * URL; a URL shared by two guides updates only the earlier one.
	 */
	public void downloadForRequestEnded(Request requestEnded)
	{
		for (int i=0;i<mPendingGuides.size();i++)
		{
			GuideStripDownload guide = mPendingGuides.get(i);

			boolean callEnded = false;
			for (BoChapter chapter: guide.getRequest().chapters)
			{
				if (chapter.request.url().equals(requestEnded.url()))
				{
					guide.getRequest().markChapterCompleted(requestEnded);
					callEnded = true;
					break;
				}
			}

			// The inner break only leaves the chapter loop; this flag also ends the guide loop.
			if (callEnded)
			{
				break;
			}
		}
	}
	
	//this is the method in charge of marking any guide associated with this request ACTIVE
	public void downloadForRequestStarted(Request requestStarted) {
		
		if (requestStarted!=null && mPendingGuides!=null)
		{
			for (GuideStripDownload guide: mPendingGuides)
			{
				VodDownloadRequest vodDownload = guide.getRequest();

				if (vodDownload!=null && vodDownload.chapters!=null)
				{
					for (BoChapter chapter: vodDownload.chapters)
					{
						if (chapter.request.url().equals(requestStarted.url()))
						{
							guide.setDownloadActive(true);
							return;
						}
					}
				}
			}
		}
		
	}
	
	public void updateProgressForRequest(Request requestActive)
	{
		if (mPendingGuides!=null)
		{
			for (GuideStripDownload guide: mPendingGuides)
			{
				VodDownloadRequest vodDownload = guide.getRequest();

				if (vodDownload!=null && vodDownload.chapters!=null)
				{
					for (BoChapter chapter: vodDownload.chapters)
					{
						if (chapter.request.url().equals(requestActive.url()))
						{
							guide.setDownloadProgress(requestActive);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false and adds nothing when a strip for the same show id exists. Example: the first
	 * show added to an empty list gets an active strip, and a second, different show is added
	 * inactive.
	 */
	public boolean addGuideForRequest(VodDownloadRequest vodRequest)
	{
		for (GuideStripDownload guide: mPendingGuides)
		{
			if (guide.getRequest().show.id.equals(vodRequest.show.id))
			{
				//it is already there
				return false;
			}
		}
		
		boolean bDownloadActive = false;
		if (mPendingGuides.size()<1)
		{
			bDownloadActive = true;
		}
		
		GuideStripDownload guide = new GuideStripDownload(mContext, vodRequest, false, bDownloadActive);
		mPendingGuides.add(guide);
		return true;
	}

	public void removeGuideForRequest(VodDownloadRequest request) {
		
		// Removes only the first strip with a matching show id; breaking right after remove(i)
		// keeps the index shift from mattering.
		for (int i=0;i<mPendingGuides.size();i++)
		{
			GuideStripDownload guide = mPendingGuides.get(i);
			
			if (guide.getRequest().show.id.equals(request.show.id))
			{
				mPendingGuides.remove(i);
				break;
			}
		}
	}
	
	/**
	 * pending picks the download icon and the "download_pending" text, otherwise the pause icon
	 * and "downloading_now"; inEdit swaps either icon for cancel. An empty list is left alone.
	 */
	public void setActiveDowloadStatus( boolean pending , boolean inEdit) {
		
		if (mPendingGuides.size()!=0)
		{		
			String strDownloadStatus = null;
			if (pending)
			{
				mPendingGuides.get(0).setIcon(inEdit?GuideStrip.Icon.cancel:GuideStrip.Icon.download);
				strDownloadStatus = Statics.getText(mContext, R.raw.dictionary, "download_pending");	
			}
			else
			{
				mPendingGuides.get(0).setIcon(inEdit?GuideStrip.Icon.cancel:GuideStrip.Icon.pause);
				strDownloadStatus = Statics.getText(mContext, R.raw.dictionary, "downloading_now");	
			}
			
			// Byte counts come from the head strip's own request, so the text and the numbers
			// describe the same download.
			mPendingGuides.get(0).setDownloadStatus(strDownloadStatus, 
					mPendingGuides.get(0).getRequest().getBytesDownloaded(), 
					mPendingGuides.get(0).getRequest().getTotalSize() );
		}
	}
}
