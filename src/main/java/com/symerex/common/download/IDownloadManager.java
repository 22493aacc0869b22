/*
 * Contract for the object that drives video downloads: it accepts or removes whole
 * VodDownloadRequest items, pauses and resumes the queue, and reports completed and pending work.
 * It also receives start, update and end callbacks for individual service Request objects.
 * bindService and unbindService pair with the serviceBound and serviceUnbound notifications.
 */
package com.symerex.common.download;

import com.symerex.downloadservice.frontend.DownloadServiceException;
import com.symerex.downloadservice.message.Request;

import java.util.List;

public interface IDownloadManager {
	
	public abstract void downloadStarted(Request req);
	
	public abstract void downloadUpdated(Request req);
	
	public abstract void downloadEnded(Request req, com.symerex.downloadservice.message.Error status);

	public abstract boolean requestDownload(VodDownloadRequest chapters);
	
	public abstract boolean removeDownload(VodDownloadRequest vodDownloadRequest);
	
	public abstract void pauseDownloads(boolean userChange);

    public abstract void pauseDownloads();

    public abstract void resumeDownloads(boolean userChange);

    public abstract void resumeDownloads();

	public abstract boolean isDownloadsEnabled();
	
	public abstract void setDownloadsEnabled(boolean value);

	
	public abstract List<VodDownloadRequest> getCompletedDownloads();
	
	public abstract void editDownloads(boolean value); 
	
	public abstract boolean getEditModeEnabled();	
	
	public abstract void bindService();
	
	public abstract void unbindService();
	
	public abstract void serviceBound();
	
	public abstract void serviceUnbound();
	
	public abstract String tonkenizeURL(String url);
	
	public abstract Request[] listPendingDownloads() throws DownloadServiceException;
	
	public abstract List getPendingGuidesStripDownloading();
	
	/**
	 * Interface fields are implicitly public, static and final, so every implementation shares
	 * this one free-space threshold.
	 */
	static final long MIN_FREE_SPACE_MB = 300;
	
}
