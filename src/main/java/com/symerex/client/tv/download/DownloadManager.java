/*
 * Connects the app's download screens to a download service. It queues chapter downloads, records
 * them through PersistencyManager and as pending guide strips, and reacts to the service's start,
 * progress and end callbacks. When the service binds, serviceBound applies per-network schedules,
 * removes persisted requests the service no longer tracks, and then tries to resume. Pause and
 * resume depend on mCanResumeDownloads, a latch that only forced calls change, and a resume also
 * needs wifi. The context is cast to MainActivity throughout. Adding and removing persisted
 * requests runs on new threads, and dialog and navigation updates are posted to the UI thread.
 */
package com.symerex.client.tv.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ListView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideBarDownloads;
import com.symerex.client.tv.ui.views.GuideBarNavigationNew;
import com.symerex.client.tv.ui.views.GuideStripDownload;
import com.symerex.client.tv.utils.NetWatcher;
import com.symerex.common.bo.BoChapter;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.download.LicenseManager;
import com.symerex.common.download.PersistencyManager;
import com.symerex.common.download.VodDownloadRequest;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoLogDRM;
import com.symerex.common.logging.bo.BoShowValues;
import com.symerex.common.utils.ErrorsHandler;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;
import com.symerex.downloadservice.frontend.DownloadServiceAPI;
import com.symerex.downloadservice.frontend.DownloadServiceException;
import com.symerex.downloadservice.frontend.DownloadServiceNotificaion;
import com.symerex.downloadservice.message.Network;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Schedule;
import com.symerex.downloadservice.message.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager implements DownloadServiceNotificaion, IDownloadManager {
    /**
     * Resume latch. Only resumeDownloads(true) sets it and only pauseDownloads(true) clears it.
     * Because it starts false, unforced resumes, including the one in serviceBound, do nothing
     * until a forced resume has happened.
     */
    private boolean mCanResumeDownloads = false;
        
	DownloadServiceAPI mDownloadServiceAPI;
	
	PendingGuideStripDownloadManager mPendingGuideStripDownloadManager;
	
	private Context mContext;
	
	/**
	 * Last state given to editDownloads. It is reapplied to guide rows after a download ends and
	 * passed to the guide strip manager whenever the active status changes.
	 */
	private boolean mIsEditMode;
	
	public DownloadManager(Context context) {
		mContext = context;
		mDownloadServiceAPI = new DownloadServiceAPI(context, this);
		
		mPendingGuideStripDownloadManager = new PendingGuideStripDownloadManager(context);
		
		mIsEditMode = false;
	}

	@Override
	public void bindService() {
		mDownloadServiceAPI.connectDownloadService();
	}

	@Override
	public void unbindService() {
		mDownloadServiceAPI.disconnectDownloadService();
	}
	
    /**
     * True only when the service is connected and not paused. A service exception is logged and
     * reported as disabled.
     */
    @Override
    public boolean isDownloadsEnabled()
    {
        try {
                
        	Log.e("downloads.enabled", ""+(mDownloadServiceAPI.isServiceConnected() && !mDownloadServiceAPI.isServicePaused()));
        	
            return mDownloadServiceAPI.isServiceConnected() && !mDownloadServiceAPI.isServicePaused();
        }
        catch (DownloadServiceException e) {
                Log.e("download.manager.get.downloads.enabled", StrUtil.safeStr(e.getMessage()), e);
        }
        return false;
    }

    /**
     * Removes a persisted request, folder included, as soon as one of its chapters is not
     * downloaded and has no URL match in the service's pending list. Example: chapter A is
     * downloaded and chapter B is not, while the service lists only C's URL. B is unmatched, so
     * the whole request goes. An empty pending list therefore removes every request with an
     * unfinished chapter, and so does a chapter with a null request or URL.
     */
    void removeInvalidDownloads() {
        Request[] pendingDownloads = null;
        try {
            pendingDownloads = listPendingDownloads();
        } catch (DownloadServiceException e2) {
            e2.printStackTrace();
            // If the service cannot be listed, nothing is removed, because the comparison would be
            // meaningless.
            return;
        }

        List<VodDownloadRequest> requests = PersistencyManager.getInstance(mContext).getPendingDownloads();
        if (requests != null)
        for (VodDownloadRequest request : requests) {
            if (request.chapters == null)
                continue;

            boolean remove = false;
            for (BoChapter c : request.chapters) {
                if (c.isDownloaded)
                    continue;

                boolean foundRequest = false;
                if (pendingDownloads != null && pendingDownloads.length > 0) {
                    for (Request url : pendingDownloads) {
                        if (c.request == null || c.request.url() == null)
                            continue;
                        if (c.request.url().equals(url.url())) {
                            foundRequest = true;
                            break;
                        }
                    }
                }

                if (!foundRequest) {
                    remove = true;
                    break;
                }

            }

            if (remove) {
                removeDownload(request, true);
            }
        }
    }
	
	@Override
	public void downloadStarted(Request startedRequest) {		
		mPendingGuideStripDownloadManager.downloadForRequestStarted(startedRequest);	
	}
	
	/**
	 * Scans persisted requests for the first chapter whose URL matches the ended download,
	 * ignoring case. chapterNo ends as that chapter's index, so a match on the third chapter gives
	 * 2 for logging. An error removes the whole request on the UI thread. Otherwise the chapter is
	 * marked done, and when no active chapters remain the show is finalized and an alert is shown.
	 */
	@Override
    public void downloadEnded(Request endedRequest, final com.symerex.downloadservice.message.Error error) {
        final Request request = endedRequest;
        boolean hasErrors = false;
        if (error != null) {
            
            if (error.errorMessage() != null) {
                // An error object without a message counts as a success in the rest of the method.
                hasErrors = true;
            }
        }

        // When the error handler returns true, the method stops here, skipping logging,
        // persistence and the edit-mode refresh at the end.
        if (ErrorsHandler.handleDownloadError(error, this))
            return;
        List<VodDownloadRequest> requests = PersistencyManager.getInstance(mContext).getPendingDownloads();
        for (final VodDownloadRequest req : requests) {
            boolean found = false;
            int chapterNo = 0;
            if (req.chapters != null)
            for (BoChapter chapter : req.chapters) {
                // Every chapter of a request that has chapters is expected to carry a request with
                // a URL here.
                if (chapter.request.url().equalsIgnoreCase(request.url())) {
                    found = true;
                    break;
                }
                chapterNo++;
            }

            if (!found)
                continue;

            BoShowValues showValues = BoLog.getShowLoggingValues(req.show, chapterNo);

            if (hasErrors) {
                BoLogDRM.LogDRMMediaDownloadError(showValues.id, request.url(), showValues.pi, showValues.n, showValues.pn, null, "NORMAL",
                        error != null ? (error.errorCode()) + "" : null, null, null, "ERROR");
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeDownload(req);
                        reloadGuideItems();
                    }
                });
                // Returning here also skips the editDownloads call at the end.
                return;
            }


            BoLogDRM.LogDRMMediaDownload(showValues.id, request.url(), showValues.pi, showValues.n, showValues.pn, null, "NORMAL", "EOF");
            req.markChapterCompleted(request);

            // Chapters are still active, so only progress is saved, and the scan continues with
            // the other requests.
            if (req.activeRequestsCount() != 0) {
                PersistencyManager.getInstance(mContext).updateDownload(req);
                continue;
            }
            // Only after the last chapter finishes does it look up license end dates, mark the
            // show downloaded and drop its guide strip.
            LicenseManager.getInstance(mContext, ((MainActivity)mContext).getVideoPlayer()).getLicensesEndDate(req.show);
            PersistencyManager.getInstance(mContext).markShowDownloaded(req.show.id);
            mPendingGuideStripDownloadManager.removeGuideForRequest(req);

 			Map<String, String> replace = new HashMap<String, String>();
			// The DWN key maps to the show name for the download_complete alert. Both buttons only
			// dismiss the alert.
			replace.put("DWN", req.show.name);			
			Messages.getInstance().showAlert((MainActivity)mContext, "download_complete", false, new DialogInterface.OnClickListener()
 			{
 				@Override
 				public void onClick(DialogInterface dialog, int which)
 				{
 					dialog.dismiss();
 					
 				}
 			}, new DialogInterface.OnClickListener()
 			{
 				@Override
 				public void onClick(DialogInterface dialog, int which)
 				{
 					dialog.dismiss();
 				}
 			}, replace);


            reloadGuideItems();
            // Stops after the first request that completes.
            break;
        }
        // Reapplies the stored edit mode to the guide list rows.
        editDownloads(mIsEditMode);

        
	}
	
	@Override
	public void downloadUpdated(Request download) {		
	   mPendingGuideStripDownloadManager.updateProgressForRequest(download);	
	}
	  
	@Override
	public String tonkenizeURL(String url) {
		return null;
	}

	@Override
	public Request[] listPendingDownloads()
			throws DownloadServiceException {
		
		return mDownloadServiceAPI.listPendingDownloads();
	}
	
	/**
	 * Returns false for a null request, missing chapters, a null show, or a show that is already
	 * downloaded. In that last case each chapter is logged as DUPLICATE. It also returns false on
	 * a service exception, or when the guide strip manager refuses the request, by which point the
	 * chapters are already queued. The request is saved on a separate thread, which can finish
	 * after this method returns.
	 */
	@Override
	public boolean requestDownload(final VodDownloadRequest vodRequest) {
		
	    
	    if (vodRequest == null)
	        return false;
	    
	    final BoVODShow show = vodRequest.show;
		
		if (vodRequest.chapters == null || vodRequest.chapters.size()  <= 0 || show == null)
            return false;
		
        final PersistencyManager persistencyManager = PersistencyManager.getInstance(mContext);
        
        if (persistencyManager.isShowDownloaded(show.id)) {
            Integer intShowId = null;
            try {
                // A non-numeric id leaves intShowId null, and that null goes into each LogInteger.
                intShowId = Integer.parseInt(show.id);
            } catch (Exception ex){}
        	
            for (BoChapter chapter : vodRequest.chapters)
            {
            	BoLogDRM.LogDRMMediaDownloadError(new LogInteger(intShowId), chapter.request.url(), null, null, null, null, "NORMAL", null, null, null, "DUPLICATE");
            }
            
            return false;
        }
        
		try {
	        // The connection is checked again after the connect attempt, and the resume happens
	        // only if it is really connected and paused.
	        if (!mDownloadServiceAPI.isServiceConnected())
	            mDownloadServiceAPI.connectDownloadService();

	        // The user asked for this download: a forced resume, which still waits for wifi.
	        if (mDownloadServiceAPI.isServiceConnected() && mDownloadServiceAPI.isServicePaused())
	            resumeDownloads(true);
	            
	        for (BoChapter chapter : vodRequest.chapters)
	            mDownloadServiceAPI.requestDownload(chapter.request);
		    
	        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    persistencyManager.addDownload(vodRequest);
                }
            }).start();
	        
	        if (!mPendingGuideStripDownloadManager.addGuideForRequest(vodRequest)) {
	        	return false;	
	        }
	        // Leaves edit mode once a new download is added.
	        editDownloads(false);
		} catch (DownloadServiceException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
		
	@Override
	public boolean removeDownload(final VodDownloadRequest request) {
	    return removeDownload(request, false);
	}
	
	/**
	 * Shows a non-cancelable progress dialog, asks the service to remove each chapter (failures
	 * are only logged) and drops the guide strip. A worker thread then deletes the persisted data,
	 * removes each chapter's license if it is valid, logs a delete per chapter, dismisses the
	 * dialog on the UI thread and reloads the guide. Returns true at once, without waiting for the
	 * worker.
	 */
	public boolean removeDownload(final VodDownloadRequest request, final boolean removeCompleteFolder) {

        final ProgressDialog pd = new ProgressDialog(mContext);
        // Dereferences request.show, so the request and its show must be non-null.
        pd.setMessage(String.format(Statics.getText(mContext, R.raw.dictionary, "auto_removing"))+" "+request.show.name);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        
	    if (request.chapters != null)
	        for (BoChapter chapter : request.chapters) {
	            try {
	                mDownloadServiceAPI.removeDownload(chapter.request);
	            } catch (DownloadServiceException e) {
	                Log.e("removeDownload", "mDownloadServiceAPI.removeDownload", e);
	            }
	        }

        mPendingGuideStripDownloadManager.removeGuideForRequest(request);
	    Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                final PersistencyManager persistencyManager = PersistencyManager.getInstance(mContext);
                persistencyManager.removeDownload(request, removeCompleteFolder);
                if (request.chapters != null)
                    for (BoChapter chapter : request.chapters) {
                        //Eliminate license
                        if (LicenseManager.getInstance(mContext, ((MainActivity)mContext).getVideoPlayer()).isLicenseValid(chapter.show))
                        {
                            LicenseManager.getInstance(mContext, ((MainActivity)mContext).getVideoPlayer()).removeLicense(chapter.show);                                                   
                        }

                        Integer intShowId = null;
                        try
                        {
                            // A non-numeric id logs a null value instead of failing the removal.
                            intShowId = Integer.parseInt(chapter.show.id);
                        }
                        catch (Exception e)
                        {
                        }
                        
                        BoLogDRM.LogDRMMediaDelete(intShowId != null ? new LogInteger(intShowId) : null);
                    }
                
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        pd.dismiss();
                    }
                });
                
                // reloadGuideItems posts its work to the UI thread, so it can be called from this
                // worker.
                reloadGuideItems(); 
            }
        });
	    
	    t.start();
	   
	    return true;
	 
	}
	   
	/**
	 * Adds every persisted pending request to the guide strip manager again, pushes the paused and
	 * edit states to it, and returns its guide list. A service exception skips only the status
	 * update.
	 */
	@Override
	public List getPendingGuidesStripDownloading() {
			   
	    
	    List<VodDownloadRequest> requests = PersistencyManager.getInstance(mContext).getPendingDownloads();
	    if (requests != null)
	    for (VodDownloadRequest o : requests)
	        mPendingGuideStripDownloadManager.addGuideForRequest(o);
	    
	    try
	    {
	    	mPendingGuideStripDownloadManager.setActiveDowloadStatus(mDownloadServiceAPI.isServicePaused(), getEditModeEnabled());
	    }
	    catch (DownloadServiceException e)
	    {
	    	e.printStackTrace();
	    }
	    
	    
		return mPendingGuideStripDownloadManager.getPendingGuides();
	}
	
	@Override
	public List<VodDownloadRequest> getCompletedDownloads()
    {
	    PersistencyManager persistencyManager = PersistencyManager.getInstance(mContext);
		
	    
        return persistencyManager.getCompletedDownloads();
    }  
	
	/**
	 * Stores the mode first, so getEditModeEnabled reflects it even if updating the rows fails.
	 * Then each GuideStripDownload or GuideBarDownloads item in the guide list's adapter gets the
	 * new mode. Any exception is logged, not thrown.
	 */
	@Override
	public void editDownloads(boolean show)
	{
		try
		{
			mIsEditMode = show;
			
		ListView lvext = ((MainActivity)mContext).getGuideList();
		
        if(lvext != null)
    	for(int i = 0; i < lvext.getAdapter().getCount(); i++)
		{
			
	
			if(lvext.getAdapter().getItem(i) instanceof GuideStripDownload)
			{
				((GuideStripDownload)lvext.getAdapter().getItem(i)).setEditMode(show);
				
			}
			else if (lvext.getAdapter().getItem(i) instanceof GuideBarDownloads)
			{
				((GuideBarDownloads)lvext.getAdapter().getItem(i)).editDownloads(show);
			}
		}
		} catch (Exception e) {
		    Log.e("edit_downloads", e.getMessage(),e);
		}
		
	}
	
	/**
	 * Always posts to the UI thread and reselects the id_my_media element. Reselect is enabled
	 * first, so selecting the element that is already chosen takes effect again.
	 */
	private void reloadGuideItems()
    {
	    ((Activity) mContext).runOnUiThread(new Runnable() {           
            @Override
            public void run()
            {
                GuideBarNavigationNew gbn = ((MainActivity) mContext).getNavigationBar();
                // Without a navigation bar, nothing is reselected.
                if (gbn != null)
                {
                    gbn.enableReselectMenuItem();
                    gbn.selectElement(gbn.findElementById("id_my_media"));
                    gbn.markElement(gbn.findElementById("id_my_media"));
                }
            }
        });
    }
	
	@Override
	public boolean getEditModeEnabled()
	{
		return mIsEditMode;
	}

    @Override
    public void pauseDownloads() {
        pauseDownloads(false);
    }
    
	/**
	 * A forced pause clears the latch, so later unforced resumes are ignored. The guide strips are
	 * marked paused even when the service is disconnected and nothing was paused.
	 */
	@Override
	public void pauseDownloads(boolean forceInactive)
	{
        if (forceInactive)
            mCanResumeDownloads = false;

		setDownloadsEnabled(false);
    	mPendingGuideStripDownloadManager.setActiveDowloadStatus(true, getEditModeEnabled());
	}

    @Override
    public void resumeDownloads() {
        resumeDownloads(false);
    }
    
	/**
	 * A forced call sets the latch before the wifi check. Example: a forced resume on mobile data
	 * sets the latch and returns, and a later unforced resume on wifi then resumes the service.
	 * Without the latch or without wifi, nothing changes.
	 */
	@Override
	public void resumeDownloads(boolean forceActive)
	{
        if (forceActive) {
            mCanResumeDownloads = true;
        }
        if (!mCanResumeDownloads)
            return;
        
        boolean wifi = NetWatcher.isWifiConnected();
        if (!wifi)
            return;
        
        setDownloadsEnabled(true);
    	mPendingGuideStripDownloadManager.setActiveDowloadStatus(false, getEditModeEnabled());
	}

    @Override
    public void serviceBound()
    {
        // Both networks share one schedule covering the whole day. The second Network argument is
        // 1024*1024 = 1048576 for wifi and 2048*1024 = 2097152 for mobile.
        Schedule[] schedules = new Schedule[]{new Schedule(StrUtil.parseTimeHMS("00:00:00"), StrUtil.parseTimeHMS("23:59:59"))};
        Network[] networks = new Network[]{new Network("wifi", 1024 * 1024, schedules),
                                 new Network("mobile", 2048 * 1024, schedules)};

        // Order matters: settings first, then the cleanup, which reads the service's pending list,
        // then the resume. If the settings call throws, the cleanup and the resume are skipped.
        try {
            mDownloadServiceAPI.setServiceSettings(new Settings(networks));

            removeInvalidDownloads();

            resumeDownloads();
        } catch (DownloadServiceException e) {
            Log.e("download.manager", "Failed to set service schedule", e);
        }
    }

    @Override
    public void serviceUnbound()
    {
        Log.e("download.manager", "service unbound!");
    }
    /**
     * Does nothing while the service is disconnected. Otherwise it changes state only when the
     * service is in the opposite state, so repeated calls have no effect.
     */
    @Override
    public void setDownloadsEnabled(boolean enabled)
    {
        if (mDownloadServiceAPI.isServiceConnected())
        {
            try
            {
                 Log.i("downloads.enable", String.valueOf(enabled));
                
                if (enabled)
                {
                    if  (mDownloadServiceAPI.isServicePaused())
                        mDownloadServiceAPI.resumeService();
                }
                else
                {
                    if  (!mDownloadServiceAPI.isServicePaused())
                        mDownloadServiceAPI.pauseService();
                }
            }
            catch (DownloadServiceException e)
            {
                Log.e("download.manager.set.downloads.enabled", StrUtil.safeStr(e.getMessage()), e);
            }
        }
    }
    
}
