/*
 * Wraps DownloadRequestSerializer as a single store of download requests for the whole
 * application. It adds filters for completed and pending items and a read-modify-write for marking
 * completion. All methods synchronize on the instance and then on the serializer's lock. Every
 * write path clears the show's xIsPlaying flag first, so a stored request never records playback
 * in progress.
 */
package com.symerex.common.download;

import android.content.Context;

import com.symerex.common.utils.SprintUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Contains methods performing persistence tier read/write 
 *
 */
public class PersistencyManager {
	
	private static PersistencyManager mInstance = null;
	private Context context;
	
	private PersistencyManager(){
		
	}
	
	private PersistencyManager(Context ctx){
		context = ctx;
	}
	
	/**
	 * The context from the first call is kept for the life of the process; contexts passed in
	 * later calls are ignored.
	 */
	public synchronized static PersistencyManager getInstance(Context context){
		if (mInstance == null)
			mInstance = new PersistencyManager(context);
		
		return mInstance;
		
	}
	
	
	public synchronized VodDownloadRequest getVodRequestByShowID(String showId){
		VodDownloadRequest request = DownloadRequestSerializer.readVodRequest(context, showId);
		
		return request;
	}
	
	/**
	 * Does nothing if no stored request exists for the id.
	 */
	public synchronized void markShowDownloaded(String showId){
		VodDownloadRequest vodRequest = DownloadRequestSerializer.readVodRequest(context, showId);
		
		if (vodRequest != null){
			vodRequest.isCompleted = true;
            vodRequest.show.xIsPlaying = false;
			DownloadRequestSerializer.writeVodRequest(vodRequest);
		}
	}
	
	public synchronized void updateDownload(VodDownloadRequest vodRequest){
		if (vodRequest != null) {
            vodRequest.show.xIsPlaying = false;
			DownloadRequestSerializer.writeVodRequest(vodRequest);
        }
	}
	
	public synchronized void addDownload(VodDownloadRequest vodRequest){
        vodRequest.show.xIsPlaying = false;
		DownloadRequestSerializer.writeVodRequest(vodRequest);
	}
	
	public synchronized void removeDownload(VodDownloadRequest request, boolean isIncompleteDownload){
		
		// For an incomplete download the show folder path is passed, and for a completed one only
		// its .bin file. Example: base B and id 42 give B/42 or B/42/42.bin.
		String path = request.basePath + "/" + request.show.id + (isIncompleteDownload?"":("/" + request.show.id + ".bin"));
		SprintUtils.deleteFile(path);
	}
	
	public synchronized List<VodDownloadRequest> getCompletedDownloads(){
		List<VodDownloadRequest> requests = DownloadRequestSerializer.readAllVodRequests(context);
        if (requests == null) {
            return new ArrayList<>();
        }

        List<VodDownloadRequest> result = new ArrayList<VodDownloadRequest>();
        for (VodDownloadRequest req : requests) {
            if (req.isCompleted)
                result.add(req);
        }
        
		return result;
	}
	
	
	public synchronized List<VodDownloadRequest> getPendingDownloads(){
        List<VodDownloadRequest> requests = DownloadRequestSerializer.readAllVodRequests(context);
        if (requests == null) {
            return new ArrayList<>();
        }

        List<VodDownloadRequest> result = new ArrayList<VodDownloadRequest>();
        for (VodDownloadRequest req : requests) {
            if (!req.isCompleted)
                result.add(req);
        }
        // Sorted with the oldest startedTimestamp first.
        Collections.sort(result, new VodDownloadRequestComparator());
		return result;
	}
	
	public synchronized boolean isShowDownloaded(String showId)	{
		List<VodDownloadRequest> downloads = DownloadRequestSerializer.readAllVodRequests(context);
		
		if (downloads != null){
			for (VodDownloadRequest download : downloads){
				// The id match ignores case and the first match decides; an unknown id returns
				// false.
				if (download.show.id.equalsIgnoreCase(showId))
					return download.isCompleted;
			}
		}
		
		return false;
	}

}
