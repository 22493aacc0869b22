/*
 * Holds one show's download as a list of chapters, each either finished with a stored size or
 * tracked by a live Request. The whole object is Java-serialized to disk. Size and progress
 * methods read each unfinished chapter's Request, so sync must run after deserialization. Updates
 * match chapters to requests by URL, ignoring case.
 */
package com.symerex.common.download;

import com.symerex.common.bo.BoChapter;
import com.symerex.common.bo.BoVODShow;
import com.symerex.downloadservice.message.Request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VodDownloadRequest implements Serializable
{
	public int watchProgress;
	
	public List<BoChapter> chapters = new ArrayList<BoChapter>();
	public String basePath;
	public BoVODShow show;
	public boolean isCompleted;
	public long startedTimestamp;
	public long savedUntil;
	
	public VodDownloadRequest(BoVODShow show, List<BoChapter> chapters){
		this.show = show;
		this.chapters = chapters;
	}
	
	public void sync(){
		if(chapters != null){
			
			for (BoChapter chapter : chapters){
				if (chapter.request == null && chapter.sRequest != null)
					chapter.request = new Request(chapter.sRequest.destination, chapter.sRequest.source);
			}
		}
	}
	
	/**
	 * An unfinished chapter with no positive content size is counted at the last known size.
	 * Example: a finished 100, an unknown, then a pending 300 give 100+100+300 = 500.
	 */
	public long getTotalSize(){
		long size = 0;
		if(chapters != null){
			long lastKnownSize = 0;
			for (BoChapter chapter : chapters){
				if (chapter.isDownloaded){
					size += chapter.size;
					lastKnownSize = chapter.size;
				}
				else{
					int tempSize = (int)chapter.request.contentSize();
					if (tempSize > 0){
						lastKnownSize = (int)chapter.request.contentSize();
						size += chapter.request.contentSize();
					}
					else{
						size += lastKnownSize;
					}
				}
			}
		}
		return size; 
	}
	
	public int getBytesDownloaded(){
		int progress = 0;
		
		if(chapters != null){
			for (BoChapter chapter : chapters){
				if (chapter.isDownloaded)
					progress+=chapter.size;
				else
					progress+=chapter.request.bytesDownloaded();
			}
		}
		
		return progress;
	}
	
	/**
	 * Only the first chapter whose request URL matches is updated; an unmatched request is
	 * ignored.
	 */
	public void setDownloadProgress(Request request){
		if(chapters != null){
			for (int i=0; i<chapters.size(); i++){
				if (chapters.get(i).request != null && chapters.get(i).request.url().compareToIgnoreCase(request.url())==0){
					chapters.get(i).request = request;
					break;
				}
			}
		}
	}
	
	public void markChapterCompleted(Request request){
		if(chapters != null){
			for (BoChapter chapter : chapters){
				if (chapter.request != null && chapter.request.url().compareToIgnoreCase(request.url())==0){
					chapter.isDownloaded = true;
					// The recorded size comes from the chapter's existing Request, not the one
					// passed in.
					chapter.size = chapter.request.contentSize();
					break;
				}
			}
		}
	}
	
	public int activeRequestsCount(){
		int count = 0;
		
		if(chapters != null){
			for (BoChapter chapter : chapters){
				if (chapter.isDownloaded==false)
					count++;
			}
		}
		
		return count;
		
	}
}
