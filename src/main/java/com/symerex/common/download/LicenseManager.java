/*
 * Fetches, checks and deletes DRM licenses for video shows through a video player's media engine.
 * A show's license is keyed by its first SKU id containing "_m2g", and a chapterized show has one
 * per child. getInstance must run first because it stores the player every method uses. Each
 * license fetch is logged as either a success or an error.
 */
package com.symerex.common.download;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoLogDRM;
import com.symerex.common.logging.bo.BoShowValues;
import com.symerex.common.ui.components.BaseVideoPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseManager {
	
	private static LicenseManager mLicenseManager;
	private static BaseVideoPlayer mVideoPlayer;
	private static Context	mActivity;
	
    public static final int CHECK_SKU_ID_OK                                         = 0;
	
	private final String m2gSkuId = "_m2g";
	
	private LicenseManager() {
	}
	
	/**
	 * One shared instance, but the context and player are replaced on every call, so all holders
	 * use whichever player was passed last.
	 */
	public static LicenseManager getInstance(Context activity, BaseVideoPlayer videoPlayer) {
		if (mLicenseManager == null) {
			mLicenseManager = new LicenseManager();
		}
		
		mActivity = activity;
		mVideoPlayer = videoPlayer;
		return mLicenseManager;
	}
	
    static class LicenseDate {
        public String DateTimeEnd;
    }
    public String getM2GSkuId(BoVODShow show) {
    	String M2GSkuID = null;
    	if (show != null && show.sku_ids!= null && show.sku_ids.length > 0) {

    		for (String sku : show.sku_ids) {
    			// Matching ignores case and takes the first hit; with no match, or a null or empty
    			// SKU list, the result is null.
    			if (sku.toLowerCase().contains(m2gSkuId)) {
    				M2GSkuID = sku;
    				break;
    			}
    		}
    	}

    	return M2GSkuID;
    }
    
    
	/**
	 * Returns the license end time in epoch milliseconds, or -1 when the SKU is null, no player is
	 * set, hintSku reports a negative result or the end date cannot be read.
	 */
	private long downloadLicenseForSKUID(String m2gSKUID) {
		long nDownloadValibilityDate = -1L;
		long nSkuResult = CHECK_SKU_ID_OK;
		if (m2gSKUID != null) {
			if (mVideoPlayer != null){
				nSkuResult = mVideoPlayer.getMediaEngine().hintSku(m2gSKUID, null);
				if (nSkuResult >= 0) {
					// get valability date:
					String valabilityString = mVideoPlayer.getMediaEngine().getSkuConstraint(m2gSKUID, "MDA_GetDateTimeEnd"); 
					Gson gs = new Gson();
					// The constraint is expected as a JSON object whose DateTimeEnd field holds
					// text in the pattern below; a null parse result leaves -1.
					LicenseDate tmpVal = gs.fromJson(valabilityString, LicenseDate.class);
					if (tmpVal != null) {
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd'T'hh:mm:ss");
						Date tempDate;
						try {
							tempDate = dateFormat.parse(tmpVal.DateTimeEnd);
							nDownloadValibilityDate = tempDate.getTime();
						} catch (ParseException e) {
							Log.e("SKU_ID",""+nSkuResult);
							Log.e("mMediaEngine.getSkuConstraint",tmpVal.DateTimeEnd); 
						}
					}
				}
			}
		}
		
		// send response:
		return nDownloadValibilityDate;
	}
	
	/**
	 * Returns 0 for a null show; otherwise it returns an end time or -1 as produced by
	 * downloadLicenseForSKUID. A chapterized show with no children list yields -1.
	 */
	public long getLicensesEndDate (BoVODShow show) {
		long nDownloadValibilityDate = -1;
		if (show == null) {
			// no show -> no license
			return 0L;
		}
		
		if (show.chapterized != null && show.chapterized.booleanValue() == true) {
			if (show.childrenObjects != null) {
				int j = 0;
				for (BoVODShow child : show.childrenObjects) {
					long currentValability = downloadLicenseForSKUID(getM2GSkuId(child));
					BoShowValues logValues = BoLog.getShowLoggingValues(show, j);
					LogInteger tmpShowId = logValues.id;
					LogInteger itemEpisodeNumber = logValues.pi;
					String tmpShowName = logValues.n;
					String itemTitle = logValues.pn;

					if (currentValability > 0 ) {
						//success
						BoLogDRM.LogDRMLicenseDownload(
								tmpShowId, null, itemEpisodeNumber, tmpShowName, itemTitle);
					} else {
						// failed
						BoLogDRM.LogDRMLicenseDownloadError(
								tmpShowId, null, itemEpisodeNumber, tmpShowName, itemTitle, null, null, null);
					}
					
					// keep the earliest end date; the first chapter replaces the initial -1
					if (currentValability < nDownloadValibilityDate || j == 0) {
						// Example: child end times 500, -1, 800 give 500, then -1, then stay at
						// -1, so any failed chapter makes the whole result -1.
						nDownloadValibilityDate = currentValability;
					}
					j++;
				}
				
			}
		} else {
			// just download the license:
			nDownloadValibilityDate = downloadLicenseForSKUID(getM2GSkuId(show));
			// Errors while building or sending the log entries are swallowed, so the computed date
			// is still returned.
			try {
				BoShowValues logValues = BoLog.getShowLoggingValues(show, 0);

				LogInteger tmpShowId = logValues.id;
				LogInteger itemEpisodeNumber = logValues.pi;
				String tmpShowName = logValues.n;
				String itemTitle = logValues.pn;

				if (nDownloadValibilityDate > 0) {
					//success
					BoLogDRM.LogDRMLicenseDownload(
							tmpShowId, null, itemEpisodeNumber, tmpShowName, itemTitle);
				} else {
					// failed
					BoLogDRM.LogDRMLicenseDownloadError(
							tmpShowId, null, tmpShowId, tmpShowName, itemTitle, null, null, null);
				}

			} catch (Exception ex) {
			}
		}
		
		
		return  nDownloadValibilityDate;
	}

	/**
	 * A chapterized show is valid only if every child with an M2G SKU passes checkSku. Children
	 * without one are skipped, so an empty child list counts as valid while a null list does not.
	 */
	public boolean isLicenseValid(BoVODShow show) {
		boolean isLicenseValid = true;
		
		if (show == null || mVideoPlayer == null) {
			isLicenseValid = false;
		} else if (show.chapterized == null || show.chapterized.booleanValue() == false){
			// not chapterized
			long nSkuResult  = mVideoPlayer.getMediaEngine().checkSku(getM2GSkuId(show));
			if (nSkuResult >= 0) {
				// valid license exists
				isLicenseValid = true;
			} else {
				// no valid
				isLicenseValid = false;
			}
		} else {
			// chapterized, iterate licenses:
			if (show.childrenObjects != null ) {
				for (BoVODShow child : show.childrenObjects) {
					String SKUID = getM2GSkuId(child);
					if (SKUID != null) {
						long nSkuResult = mVideoPlayer.getMediaEngine().checkSku(SKUID);
						if (nSkuResult < 0) {
							isLicenseValid = false;
							break;
						}
					}
				}
			} else {
				isLicenseValid = false;
			}
		}
		
		// send response:
		return  isLicenseValid;
	}
	
	
	public boolean removeLicense(BoVODShow show) {
		boolean deleteLicenseOK = false;
		if (mVideoPlayer != null) {
			// A return value of 0 from deleteLicense means success; only then is the deletion
			// logged and true returned.
			long deleteSkuId = mVideoPlayer.getMediaEngine().deleteLicense(getM2GSkuId(show), null);
			//log it here
			if (deleteSkuId == 0) 
			{
				// successful deletion
				// log deleteion!
				Integer intID = null;
				try {
					// A non-numeric show id leaves intID null, and the log entry is still sent.
					intID = Integer.parseInt(show.id);
				} catch (Exception ex) {}
				BoLogDRM.LogDRMLicenseDelete(new LogInteger(intID));
			}
			
			if (deleteSkuId == 0) {
				deleteLicenseOK = true;
			}
		}

		
		return deleteLicenseOK;
	}
}
