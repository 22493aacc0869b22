/*
 * Turns error codes into user alerts: download-service errors are switched on their integer code,
 * and native media engine errors are matched as hex strings. Each case picks a message identifier
 * that Messages.showAlert displays together with the raw code. Both paths use the static Context
 * stored by init, and every alert casts it to Activity, so init must run first and be given an
 * Activity. The long overload of handleMediaEngineError formats its number as hex text and passes
 * it to the String overload, which walks an if-else chain and falls back to a generic message.
 * Running out of storage during a download also pauses the download manager.
 */
package com.symerex.common.utils;

import android.app.Activity;
import android.content.Context;

import com.symerex.common.download.IDownloadManager;

/**
 * This class will handle the errors received from nativeEngine
 *  
 */
public class ErrorsHandler {
	/**
	 * Shared by all handlers and null until init runs. Every alert casts it to Activity, so a
	 * Context of another kind fails with a ClassCastException at the first alert rather than at
	 * init. Because the field is static, the Context it holds stays reachable for as long as the
	 * class is loaded.
	 */
	private static Context mContext = null;
    
    	/**
    	 * Media engine codes are kept as hex strings and are only compared with equalsIgnoreCase,
    	 * so the case of their letters does not matter. All of them hold distinct values, so the
    	 * order of the if-else chain never changes which message a code gets.
    	 */
    	private static final String MK_S_MDA_PEND_REGISTER = "0x01010001";
	private static final String MK_S_MDA_LICRENEW = "0x01010002";
	private static final String MK_E_FILE_FAIL = "0x80040000";
	private static final String MK_E_NOMEM = "0x800000f0";
	
	/**
	 * Public, but not tested by handleMediaEngineError, so passing it there reaches the final
	 * fallback and shows err_me_no_fix.
	 */
	public static final String HDMI_ERR = "0x87000001";
	
	private static final String MK_E_NIMPL = "0x80000020";
	private static final String MK_E_TMOUT = "0x80000042";
	private static final String MK_E_DRM_CRIT = "0x81010001";
	private static final String MK_E_MDA_ACCUMULATEDEXP = "0x81010607";
	private static final String MK_E_MDA_AREANSUP = "0x81010603";
	private static final String MK_E_MDA_CERTCRPT = "0x81010204";
	private static final String MK_E_MDA_CERTEXP = "0x81010206";
	private static final String MK_E_MDA_CERTNSTART = "0x81010205";
	private static final String MK_E_MDA_CERTWRONG = "0x81010207";
	private static final String MK_E_MDA_CNTCRPT = "0x81010300";
	private static final String MK_E_MDA_CNTEXP = "0x81010302";
	private static final String MK_E_MDA_CNTNSUP = "0x81010301";
	private static final String MK_E_MDA_COUNTEXP = "0x81010606";
	private static final String MK_E_MDA_CRYPTFAIL = "0x81010004";
	private static final String MK_E_MDA_FAIL = "0x81010000";
	private static final String MK_E_MDA_IARG = "0x81010003";
	private static final String MK_E_MDA_INTERVALEXP = "0x81010605";
	private static final String MK_E_MDA_IPNSUP = "0x81010604";
	private static final String MK_E_MDA_KEYFCRPT = "0x81010202";
	private static final String MK_E_MDA_KEYFNFOUND = "0x81010203";
	private static final String MK_E_MDA_KEYNFOUND = "0x81010201";
	private static final String MK_E_MDA_LICCRPT = "0x81010400";
	private static final String MK_E_MDA_LICEXP = "0x81010403";
	private static final String MK_E_MDA_LICFCRPT = "0x81010406";
	private static final String MK_E_MDA_LICMISSING = "0x81010405";
	private static final String MK_E_MDA_LICNSTART = "0x81010402";
	private static final String MK_E_MDA_LICNSUP = "0x81010401";
	private static final String MK_E_MDA_LICWRONG = "0x81010404";
	private static final String MK_E_MDA_NETWORKTYPENSUP = "0x81010601";
	private static final String MK_E_MDA_PCOND = "0x81010002";
	private static final String MK_E_MDA_PKEYCRPT = "0x81010200";
	private static final String MK_E_MDA_POSITIONNSUP = "0x81010602";
	private static final String MK_E_MDA_REGERROR = "0x81010500";
	private static final String MK_E_MDA_SCREENNSUP = "0x81010600";
	private static final String MK_E_MDA_SERVERERR = "0x81010501";
	private static final String MK_E_MDA_STKMIPARAM = "0x81010410";
	private static final String MK_E_MDA_STKMMISSING = "0x81010411";
	private static final String MK_E_MDA_STKMNMATCH = "0x81010412";
	private static final String MK_E_MDA_TIMECRPT = "0x81010700";
	private static final String MK_E_MRC_CRIT = "0x81020001";
	private static final String MK_E_MRC_CRYPTFAIL = "0x81020008";
	private static final String MK_E_MRC_FAIL = "0x81020000";
	private static final String MK_E_MRC_IARG = "0x81020003";
	private static final String MK_E_MRC_IO = "0x81020401";
	private static final String MK_E_MRC_IPARAM = "0x81020404";
	private static final String MK_E_MRC_KFCRPT = "0x81020204";
	private static final String MK_E_MRC_KFNFOUND = "0x81020205";
	private static final String MK_E_MRC_KFTIMECRPT = "0x81020301";
	private static final String MK_E_MRC_LICERROR = "0x81020407";
	private static final String MK_E_MRC_LICEXP = "0x81020406";
	private static final String MK_E_MRC_LICNSTART = "0x81020405";
	private static final String MK_E_MRC_LICREQ = "0x8102040D";
	private static final String MK_E_MRC_LTKMAGAIN = "0x81020102";
	private static final String MK_E_MRC_LTKMEXP = "0x81020409";
	private static final String MK_E_MRC_NETWORK = "0x8102040A";
	private static final String MK_E_MRC_NOTAVAIL = "0x81020403";
	private static final String MK_E_MRC_NOTREG = "0x81020400";
	private static final String MK_E_MRC_NOTSUPP = "0x81020402";
	private static final String MK_E_MRC_PCOND = "0x81020002";
	private static final String MK_E_MRC_PKEYCRPT = "0x81020200";
	private static final String MK_E_MRC_PKEYNFOUND = "0x81020203";
	private static final String MK_E_MRC_REGDRM = "0x81020100";
	private static final String MK_E_MRC_REGFAIL = "0x81020408";
	private static final String MK_E_MRC_ROAPDATACRPT = "0x8102040C";
	private static final String MK_E_MRC_ROAPERROR = "0x810204FF";
	private static final String MK_E_MRC_ROAPNEGRESP = "0x8102040B";
	private static final String MK_E_MRC_ROKEYMISSING = "0x8102040E";
	private static final String MK_E_MRC_SIGNFAIL = "0x81020202";
	private static final String MK_E_MRC_TIMECRPT = "0x81020300";
	private static final String MK_E_MRC_TRYAGAIN = "0x81020101";
	private static final String MK_E_MRC_X509CRPT = "0x81020201";
	private static final String MK_E_MRC_X509EXP = "0x81020207";
	private static final String MK_E_MRC_X509NSTART = "0x81020206";
	/**
	 * Holds the same string as MK_E_TMOUT, so passing it to the String overload shows
	 * generic_media_error.
	 */
	public static final String VIDEO_TIMEOUT = MK_E_TMOUT;
	
	/**
	 * The download switch matches these negated values. An error code of -404 is handled by the
	 * network case, while a plain 404 would fall to the default download_error message.
	 */
	private static final int HTTP_404 = -404;
	private static final int HTTP_503 = -503;
	/**
	 * Download manager codes matched by the switch in handleDownloadError; any other integer
	 * reaches its default branch and still gets an alert.
	 */
	private static final int DM_HTTP_ERROR = 90000;
	private static final int DM_NO_FREE_SPACE = 90012;
	private static final int DM_SOCKET_TIMEOUT = 90022;
	private static final int DM_SOCKET_EXCEPTION = 90032;
	private static final int DM_IO_EXCEPTION = 90042;
	private static final int DM_NO_CONTENT_LENGTH = 90052;
	private static final int DM_UNEXPECTED_END_OF_STREAM = 90062;
	
	/**
	 * Static utility class. Hide constructor.
	 */
	private ErrorsHandler() {
		
	}
	
	/**
	 * Sets  context of the application
	 * @param context
	 */
	public static void init(Context context) {
		// Replaces any earlier Context. Passing null makes the long overload and
		// handleDownloadError do nothing, but the String overload has no such check and still
		// calls showAlert.
		mContext = context;
	}

	/**
	 * This method handles download errors
	 * @param error to be handled
	 * @param downloadManager for downloading operations
	 * @return true if download error is handled in this method otherwise
	 * false
	 */
	public static boolean handleDownloadError(com.symerex.downloadservice.message.Error error,
			IDownloadManager downloadManager) {
		// Once both the Context and the error are non-null, this becomes true for every code,
		// including codes that reach the default branch. So false means only that init had not run
		// or the error was null.
		boolean handled = false;
		String errorcode = "";
		String errorMessageId="";
		
		// Without a Context or an error the method shows nothing and returns false.
		if (mContext != null && error != null) {		    
			handled = true;			    
			// Concatenating onto the empty string turns the integer into its decimal text, so -404
			// becomes "-404". This raw code goes to every alert alongside the message identifier.
			errorcode += error.errorCode();
			
			switch (error.errorCode()) {
			// Both HTTP statuses share the network message with DM_HTTP_ERROR and the two socket
			// cases.
			case HTTP_404:
			case HTTP_503:
				Messages.getInstance().showAlert((Activity) mContext, "download_error_network" , errorcode);			
				break;
			case DM_HTTP_ERROR:
				errorMessageId = "download_error_network";
				Messages.getInstance().showAlert((Activity) mContext, errorMessageId , errorcode);			
				break;
			case DM_NO_FREE_SPACE:
				// download_error -- No free space
				errorMessageId = "storage_alert_txt";
				// The alert is shown before downloads are paused. When no download manager was
				// passed, the pause is skipped, but the storage message still appears.
				Messages.getInstance().showAlert((Activity) mContext, errorMessageId , errorcode);				
				if (downloadManager != null) {
					downloadManager.pauseDownloads();
				}
				break;
				
			case DM_SOCKET_TIMEOUT:
				errorMessageId = "download_error_network";
				Messages.getInstance().showAlert((Activity) mContext, errorMessageId , errorcode);
				break;
			case DM_SOCKET_EXCEPTION:
				errorMessageId = "download_error_network";
				Messages.getInstance().showAlert((Activity) mContext, errorMessageId , errorcode);				
				break;
	
			// These three codes show the same download_error message as the default branch.
			case DM_IO_EXCEPTION:
			case DM_NO_CONTENT_LENGTH:
			case DM_UNEXPECTED_END_OF_STREAM:
				errorMessageId = "download_error";
				Messages.getInstance().showAlert((Activity) mContext, errorMessageId , errorcode);				
				break;
			// Unlisted codes, positive or negative, end here with the generic download message.
			default:
				errorMessageId = "download_error";
				Messages.getInstance().showAlert((Activity) mContext, errorMessageId , errorcode);					
			}
		}
		return handled;
	}
	
	/**
	 *Handle native media engine errors 
	 * @param error Error code
	 */
	public static void handleMediaEngineError(long error) {
		// Without a Context this overload shows nothing, whereas a direct call to the String
		// overload performs no such check.
		if (mContext != null) {
			// The cast keeps only the low 32 bits, and the format prints them unsigned, in
			// lowercase and zero-padded to eight digits. For example, 0x8102040DL gives "0x8102040d",
			// which matches MK_E_MRC_LICREQ only because the comparison ignores case.
			String errorcode = String.format("0x%08x", (int)error);
			// For example, a native value of 0x80000042 arrives here as "0x80000042" and takes the
			// MK_E_TMOUT branch.
			handleMediaEngineError(errorcode);
		}
	}
	
	/**
	 * Handle native media engine errors 
	 * @param errorcode
	 */
	public static void handleMediaEngineError(String errorcode) {
		// Tests the code against each constant in turn and stops at the first match, so every call
		// makes exactly one showAlert call. A null code matches nothing, because equalsIgnoreCase
		// returns false for null, and it reaches the fallback with null passed as the code. Many
		// distinct codes share drm_unexpected. Only a few map to more specific identifiers:
		// expired licenses, play limits, area, position, screen and network restrictions, and the
		// device time.
		String errorMessageId;
		if (MK_E_NOMEM.equalsIgnoreCase(errorcode)) {
			errorMessageId = "memory_issues";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_TMOUT.equalsIgnoreCase(errorcode)) {
			// Timeouts, including VIDEO_TIMEOUT, show the generic media message rather than a DRM
			// one.
			errorMessageId = "generic_media_error";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_FILE_FAIL.equalsIgnoreCase(errorcode)) {
			errorMessageId = "file_fail";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_DRM_CRIT.equalsIgnoreCase(errorcode)) {
			// The critical DRM code maps to the same drm_unexpected message as most DRM failures
			// below.
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_ACCUMULATEDEXP.equalsIgnoreCase(errorcode)) {
			// Each play limit gets its own message: accumulated play time here, and play count and
			// play interval further down.
			errorMessageId = "drm_playtime_exceeded";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_AREANSUP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_area_not_match";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CERTCRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CERTEXP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CERTNSTART.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CERTWRONG.equalsIgnoreCase(errorcode)) {
			// All four MK_E_MDA_CERT codes collapse into drm_unexpected.
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CNTCRPT.equalsIgnoreCase(errorcode)) {
			// MK_E_MDA_CNTCRPT and the three MK_E_MDA_STKM codes are the only codes mapped to
			// drm_not_available.
			errorMessageId = "drm_not_available";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CNTEXP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CNTNSUP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_COUNTEXP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_play_count_exceeded";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_CRYPTFAIL.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_FAIL.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_IARG.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_INTERVALEXP.equalsIgnoreCase(errorcode)) {
			// The interval limit completes the three play-limit messages.
			errorMessageId = "drm_play_interval_exceeded";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_IPNSUP.equalsIgnoreCase(errorcode)) {
			// MK_E_MDA_IPNSUP, MK_E_MDA_NETWORKTYPENSUP, MK_E_MRC_IO and MK_E_MRC_NETWORK all
			// share drm_license_exp_network.
			errorMessageId = "drm_license_exp_network";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_KEYFCRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_KEYNFOUND.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_LICCRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_LICEXP.equalsIgnoreCase(errorcode)) {
			// An expired license from either the MDA or the MRC group shows drm_license_exp.
			errorMessageId = "drm_license_exp";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_LICFCRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_LICMISSING.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_LICNSTART.equalsIgnoreCase(errorcode)) {
			// Only the MDA code gets drm_license_not_yet; its MRC counterpart, MK_E_MRC_LICNSTART,
			// shows drm_unexpected.
			errorMessageId = "drm_license_not_yet";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_LICNSUP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_LICWRONG.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_NETWORKTYPENSUP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_license_exp_network";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_PCOND.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_PKEYCRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_POSITIONNSUP.equalsIgnoreCase(errorcode)) {
			// Position and screen restrictions get drm_license_location and
			// drm_license_screen_size, while the area restriction above uses drm_area_not_match.
			errorMessageId = "drm_license_location";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_REGERROR.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_SCREENNSUP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_license_screen_size";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_SERVERERR.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_STKMIPARAM.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_not_available";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_STKMMISSING.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_not_available";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_STKMNMATCH.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_not_available";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MDA_TIMECRPT.equalsIgnoreCase(errorcode)) {
			// Both TIMECRPT codes, MDA and MRC, show drm_device_time.
			errorMessageId = "drm_device_time";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_CRIT.equalsIgnoreCase(errorcode)) {
			// The MRC group mostly maps to drm_unexpected. Its only exceptions are MK_E_MRC_IO and
			// MK_E_MRC_NETWORK, MK_E_MRC_LICEXP and MK_E_MRC_TIMECRPT.
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_CRYPTFAIL.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_FAIL.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_IARG.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_IO.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_license_exp_network";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_KFCRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_KFNFOUND.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_KFTIMECRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_LICERROR.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_LICEXP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_license_exp";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_LICNSTART.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_LICREQ.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_LTKMEXP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_NETWORK.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_license_exp_network";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_NOTAVAIL.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_NOTREG.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_NOTSUPP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_PCOND.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_PKEYCRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_PKEYNFOUND.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_REGDRM.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_REGFAIL.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_ROAPDATACRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_ROAPERROR.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_ROAPNEGRESP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_TIMECRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_device_time";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_X509CRPT.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_X509EXP.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
		} else if (MK_E_MRC_X509NSTART.equalsIgnoreCase(errorcode)) {
			errorMessageId = "drm_unexpected";
			Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
        
    } else if (MK_E_NIMPL.equalsIgnoreCase(errorcode)) {
        // Codes tested after the main MRC group still follow the same mapping, because each branch
        // checks a different value.
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    
    } else if (MK_S_MDA_LICRENEW.equalsIgnoreCase(errorcode)) {
        // Codes with the MK_S prefix are also shown to the user, as drm_unexpected.
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    } else if (MK_S_MDA_PEND_REGISTER.equalsIgnoreCase(errorcode)) {
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    }
    
    else if (MK_E_MDA_KEYFNFOUND.equalsIgnoreCase(errorcode)) {
        // MK_E_MDA_KEYFNFOUND is tested late in the chain but still ends in drm_unexpected like
        // its neighbouring key codes.
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);                        
    } else if (MK_E_MRC_TRYAGAIN.equalsIgnoreCase(errorcode)) {
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    }else if (MK_E_MRC_LTKMAGAIN.equalsIgnoreCase(errorcode)) {
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    }else if (MK_E_MRC_SIGNFAIL.equalsIgnoreCase(errorcode)) {
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    }else if (MK_E_MRC_IPARAM.equalsIgnoreCase(errorcode)) {
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    } else if (MK_E_MRC_ROKEYMISSING.equalsIgnoreCase(errorcode)) {
        errorMessageId = "drm_unexpected";
        Messages.getInstance().showAlert((Activity) mContext, errorMessageId, errorcode);
    }
    else {
			// Every unmatched code, HDMI_ERR included, shows err_me_no_fix with the code attached.
			Messages.getInstance().showAlert((Activity) mContext, "err_me_no_fix" , errorcode);
		}		
	}
}
