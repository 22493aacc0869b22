package com.symerex.common.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaPolicy class provides a set of APIs that client apps use to obtain
 * the media URL. The input parameters to the APIs are the following:
 * media id, media class, aspect ratio, SKU (optional).
 */
public class MediaPolicy {
	//URL templates have media class specific values.
	public static final int MEDIA_CLASS_TV = 1;
	public static final int MEDIA_CLASS_VOD = 2;
	public static final int MEDIA_CLASS_M2G = 3;
	public static final int MEDIA_CLASS_AD = 4;
	public static final int MEDIA_CLASS_PREVIEW = 5;
	public static final int MEDIA_CLASS_CLIPLINEAR = 6;
	public static final int MEDIA_CLASS_MANIFEST = 9;

	public static final String MEDIA_ASPECT_RATIO_16_9 = "16x9";
	public static final String MEDIA_ASPECT_RATIO_4_3 = "4x3";

	// various error codes that are sent to media policy error callback
	public static final int ERROR_NO_NETWORK = -1;
	public static final int ERROR_JSON_PARSING = -4;
	public static final int ERROR_INVALID_URL = -5;
	public static final int ERROR_NETWORK_ERROR = -6;
	public static final int ERROR_UNKNOWN = -8;
	public static final int ERROR_UNSUPPORTED_NETWORK = -9;

	private static final String TAG = "Media Policy";

	private JSONArray mStartBitRateConfig;
	private JSONArray mStartBitRateHDConfig;
	private JSONArray mStartBitRateSDConfig;
	private String mLiveTVURLTemplate;
	private String mVODURLTemplate;
	private String mM2GURLTemplate;
	private String mClipLinearTemplate;
	private Context mCtx;
	private String mBitRate;
	private String mResolution;
	private MediaPolicyNotfications mNotify = null;
	private Vector< Request> mURLRequests;
	private String mVODManifestTemplate;
	private String mBaseURL;
	private boolean mUseHDConfig;
	private String mPreviewSKUTemplate;
	private JSONObject mMediaPolicyHD;
	private JSONObject mMediaPolicySD;
	private JSONObject mMKPlayerTimeouts;
	private boolean mVODVariantLookupinINI;
	private String mADSKUTemplate;
	private JSONObject mPendingClientConfig = null;
	private String mVariantINIURL = null;

	private static final String MEDIA_POLICY_TABLE_HD = "Media_Format_Switching_Constraints_mHD";
	private static final String MEDIA_POLICY_TABLE_SD = "Media_Format_Switching_Constraints_Standard";
	private static final String START_BITRATE_TABLE_HD = "Media_Starting_Bitrate_Resolution_mHD";
	private static final String START_BITRATE_TABLE_SD = "Media_Starting_Bitrate_Resolution_Standard";
	private static final String MEDIA_TIMEOUT_LIMITS = "Media_Timeout_Limits";
	private static final String AD_SKU_FROM_CONFIG = "Ad_Sku";
	private static final String PREVIEW_SKU_FROM_CONFIG = "Preview_Sku";
	private static final String START_VARIANT_LOOKUP_IN_INI = "vod_start_variant_lookup";
	private static final String URL_TEMPLATE_TABLE = "template";
	private static final String DATA_TYPE_CLIENT_CONFIG = "CLIENT_CONFIG_DATA";
	private static final String DATA_TYPE_URL_TEMPLATE = "URL_TEMPLATE_DATA";
	private static final String DATA_TYPE_VARIANT_INI = "VARIANT_INI_DATA";
	private static final String REQ_FOR_MEDIA_POLICY = "MEDIA_POLICY";
	private static final String REQ_TYPE_LIVETV_URL_TEMPLATE = "LIVETV_TEMPLATE";
	private static final String REQ_TYPE_VOD_URL_TEMPLATE = "VOD_TEMPLATE";
	private static final String REQ_TYPE_VOD_MANIF_URL_TEMPLATE = "VOD_INI_TEMPLATE";
	private static final String REQ_TYPE_CLIPLINEAR_URL_TEMPLATE = "CLIPLINEAR_TEMPLATE";
	private static final String REQ_TYPE_VOD_VARIANT = "VOD_VARIANT";
	private static final String REQ_TYPE_MEDIA_URL = "MEDIA_URL";
	private static final String REQ_TYPE_M2G_URL_TEMPLATE = "M2G_TEMPLATE";
	private static final String UNKNOWN_NETWORK = "UNKNOWN_NETWORK";
	private static final String NO_NETWORK = "NO_NETWORK";
	private static final String VIDEO_CODEC = "H264";

	/**
	 * Highest first. extractVODVariant moves only toward the end of these lists when falling back.
	 */
	private static final List<String> BIT_RATES_IN_DEC_ORDER =
			Arrays.asList("H12", "H8", "H5", "H3", "H2", "H1", "EVDO", "CDMA");
	private static final List<String> RESOLUTION_IN_DEC_ORDER =
			Arrays.asList("VGA", "360p", "HVGA", "WHVGA", "WQVGA", "QVGA");

	/**
	 * Media classes with their own URL template. AD and PREVIEW are absent because they reuse the
	 * VOD template.
	 */
	private static final int[] MEDIA_CLASS = {
		MEDIA_CLASS_TV,
		MEDIA_CLASS_VOD,
		MEDIA_CLASS_M2G,
		MEDIA_CLASS_MANIFEST,
		MEDIA_CLASS_CLIPLINEAR

	};

	/**
	 * One pending media URL request. It stays in mURLRequests until a URL is built for it or it is
	 * dropped.
	 */
	private class Request {
		public String itemID;
		public String skuID;
		public int    mediaType;
		public String mediaAspectRatio;

		public Request(String mediaID, int mtype, String sku_id, String aspectRatio) {
			mediaType = mtype;
			skuID = sku_id;
			itemID = mediaID;
			mediaAspectRatio = aspectRatio;
		}
	}

	/**
	 * This interface defines the callback that MediaPolicy module
	 * calls the Client APP when it has valid media URL, MediaPolicy
	 * or if it encounters any error condition.
	 */
	public interface MediaPolicyNotfications {
		public void NotifyMediaPolicy(JSONObject policy, JSONObject timeouts);
		public void NotifyMediaURL(String url, String mediaID);
		public void MediaPolicyError(int error_code, String err_msg);
	}

	private class NetworkData {
		private String mReqURL;
		private String mDataType;
		private String mDataObject;
		private String mReqType;

		/**
		 * The argument order differs from the params of NetworkTransaction: request type comes
		 * before data type.
		 */
		public NetworkData(String URL, String reqType, String type, String data) {
			mReqURL = URL;
			mDataType = type;
			mDataObject = data;
			mReqType = reqType;
		}

		public String getURL() {
			return mReqURL;
		}

		public String getDataType() {
			return mDataType;
		}

		public String getData() {
			return mDataObject;
		}

		public String getReqType() {
			return mReqType;
		}
	}

	private class NetworkTransaction extends BaseAsyncTask<String, Void, NetworkData> {
		private String mURL;
		private String mDataType;
		private String mReqType;

		/** Notifies the Activity UI thread about any errors */
		private void NotifyError(final int error_code, final String err_msg) {
			// mCtx must be an Activity. doInBackground calls this off the UI thread, so the
			// callback is posted to the UI thread.
			Activity ui = (Activity)mCtx;
			ui.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NotifyMediaPolicyError(error_code, err_msg);
				}
			});
		}

		/**
		 * Reads one char at a time until end of stream, and keeps the whole body in memory.
		 */
		private String readAll(Reader rd) throws IOException {
			StringBuilder sb = new StringBuilder();
			int cp;
			while ((cp = rd.read()) != -1) {
				sb.append((char) cp);
			}
			String _str = sb.toString();
			Log.v(TAG, "Read string from server:" + _str);
			return _str;
		}


		/**
		 * Reads the response body of the given URL.
		 * @param url is URL string we need to send request to.
		 * @return the response body, or null if the server returned a non-2xx status
		 */
		private String readFromNetwork(String url) throws IOException, MalformedURLException {
			Activity activity = (Activity)mCtx;
			final URL req = new URL(url);
			URLConnection cxn = req.openConnection();
			try {
			((HttpURLConnection)cxn).connect();

			int httpResCode = ((HttpURLConnection)cxn).getResponseCode();
			int content_length = ((HttpURLConnection)cxn).getContentLength();
			Log.v(TAG, " HTTP response code:"+httpResCode +"Content Length"+content_length);

			String s = null;
			// Any 2xx status passes, such as 200 or 204. A 3xx or 4xx status yields null after the
			// error callback, and onPostExecute then drops the result.
			if (httpResCode/100 != 2) {
				NotifyError(ERROR_NETWORK_ERROR, "Http response code: "+httpResCode + " for request = "+mURL);
			} else {
				InputStream inptStream = (InputStream) req.getContent();
				try {
					BufferedReader rd = new BufferedReader(new InputStreamReader(inptStream, Charset.forName("UTF-8")));
					s =  readAll(rd);
				} finally {
					if (inptStream != null)
					  inptStream.close();
					if (cxn != null)
						((HttpURLConnection)cxn).disconnect();
				}
			}
			return s;
			} finally {
				((HttpURLConnection)cxn).disconnect();
			}
		}


		@Override
		protected NetworkData doInBackground(String... params) {
			NetworkData nwData = null;
			// params are (url, data type, request type). NetworkData takes the request type before
			// the data type.
			mURL = params[0];
			mDataType = params[1];
			mReqType = params[2];

			try {
				// Reference comparison works because getActiveNetwork returns the NO_NETWORK
				// constant itself.
				if (getActiveNetwork() == NO_NETWORK) {
					NotifyError(ERROR_NO_NETWORK, "No active network available");
				} else {
					String data = readFromNetwork(mURL);
					// data is null when the server returned an error status
					nwData = new NetworkData(mURL, mReqType, mDataType, data);
				}
			} catch (MalformedURLException me) {
				me.printStackTrace();
				Log.v(TAG, "INVALID URL"+ me.toString());
				NotifyError(ERROR_INVALID_URL, "Invalid URL:"+mURL);
			} catch (IOException ie) {
				ie.printStackTrace();
				NotifyError(ERROR_NETWORK_ERROR,"Network Error: "+ie.toString());
			}
			return nwData;
		}

		@Override
		protected void onPostExecute(final NetworkData result) {
			// Failures and error statuses were already reported in doInBackground, so they are
			// dropped silently here.
			if ((result != null) && (result.getData() != null)) {
				onReceivedNetworkData(result);
			}
		}

	}

	/**
	 * Constructs a MediaPolicy object for the required IS web host.
	 *
	 * Note: Media URL requests will not be processed until the client config
	 * is received from IS.
	 * 
	 * @param  ctx is the Activity context used for network checks and UI thread callbacks
	 * @param  host is the base URL of the IS
	 * @param  notifier receives the media policy, media URLs and errors
	 */
	public MediaPolicy(final Context ctx, final String host, final MediaPolicyNotfications notifier) {
		// ctx must be an Activity, since network checks and error callbacks cast it. host must end
		// with a separator because paths are appended to it directly.
		mCtx = ctx;
		mStartBitRateConfig = null;
		mStartBitRateHDConfig = null;
		mStartBitRateSDConfig = null;
		mBaseURL = host;
		mNotify = notifier;
		mLiveTVURLTemplate = null;
		mVODURLTemplate = null;
		mM2GURLTemplate = null;
		mMediaPolicyHD = null;
		mMediaPolicySD = null;
		mVODManifestTemplate = null;
		mURLRequests = new Vector<Request>();
		mVODVariantLookupinINI = false;
	}

	/**
	 * Get the media policy. The first invocation of this API reads the policy
	 * from the IS and notifies the media policy to the client app via the
	 * "NotifyMediaPolicy" callback. Subsequent invocation of this APi will
	 * return the media policy retrieved in the first method invocation.
	 * @param useHDPolicy is a flag set by the client app to specify whether media
	 *            policy for HD or SD profile is required to play the media.
	 *            Valid values are: TRUE and FALSE
	 */
	public void getMediaPolicy(boolean useHDPolicy) {
		mUseHDConfig = useHDPolicy;
		// The policy is cached only once both HD and SD tables are present. Otherwise the config
		// is fetched again, and the policy is sent from onReceivedNetworkData.
		if (mMediaPolicyHD != null && mMediaPolicySD != null) {
			if (mNotify != null) {
				mNotify.NotifyMediaPolicy(mUseHDConfig ? mMediaPolicyHD : mMediaPolicySD,
						mMKPlayerTimeouts);
			}
		} else {
			getClientConfig(REQ_FOR_MEDIA_POLICY);
		}
	}

	/**
	 * Retrive the media URL from IS for specified item. The IS returned media URL will be
	 * reported back to the client app via "NotifyMediaURL" callback interface.
	 *
	 * @param media_id unique media identifier
	 * @param sku_id inventory sku id for VOD content, set to
	 *         NULL for rest of the media types.
	 * @param media_class is the class to which the given media id belongs to. Valid values are:
	 *         MediaPolicy::MEDIA_CLASS_TV
	 *         MediaPolicy::MEDIA_CLASS_VOD
	 *         MediaPolicy::MEDIA_CLASS_CLIPLINEAR
	 *         MediaPolicy::MEDIA_CLASS_M2G
	 *         MediaPolicy::MEDIA_CLASS_AD
	 *         MediaPolicy::MEDIA_CLASS_PREVIEW
	 * @param media_aratio is the media aspect ratio of the requested media
	 * @param useHDProfile selects the HD or SD start bitrate table and media policy
	 * @param loggingInfo is appended as query string to the URL template requests
	 */
	public void getMediaURL(String media_id, String sku_id, int media_class,
			String media_aratio, boolean useHDProfile, String loggingInfo) {
		// Reset the media URL params
		mBitRate = null;
		mResolution = null;
		mUseHDConfig = useHDProfile;

		// Queued before the fetches so the client config reply finds it.
		mURLRequests.add(new Request(media_id, media_class, sku_id, media_aratio));

		// Templates are refetched only while the live TV or VOD template is missing. These
		// requests run in parallel with the client config fetch.
		if (mLiveTVURLTemplate == null || mVODURLTemplate == null) {
			getURLTemplates(loggingInfo);
		}
		// With both start bitrate tables cached, requests are answered at once with whatever
		// templates are already loaded.
		if (mStartBitRateHDConfig == null || mStartBitRateSDConfig == null) {
			getClientConfig(REQ_TYPE_MEDIA_URL);
		} else {
			handleURLRequests(null);
		}
	}

	/**
	 * Public API interface to retrive the preview media URL from IS for specified item. The IS returned
	 * preview media URL will be reported back to the client app via "NotifyMediaURL" callback interface.
	 *
	 * @param media_id unique media identifier
	 * @param media_aratio is the media aspect ratio of the requested media
	 * @param useHDProfile selects the HD or SD start bitrate table and media policy
	 * @param loggingInfo are extra 'key=value' pairs separated by '&' passed on as extra query
	 * parameters to the URL template requests.
	 */
	public void getPreviewURL(String media_id, String media_aratio, boolean useHDProfile, String loggingInfo) {
		getMediaURL(media_id, null, MEDIA_CLASS_PREVIEW, media_aratio, useHDProfile, loggingInfo);
	}

	/**
	 * Public API interface used to retrieve advertising media URL from the IS for the specified item.
	 * The IS returned media URL will be reported back to the client app via "NotifyMediaURL" callback
	 * interface.
	 *
	 * @param media_id unique media identifier
	 * @param media_aratio is the media aspect ratio of the requested media
	 * @param useHDProfile selects the HD or SD start bitrate table and media policy
	 * @param loggingInfo are extra 'key=value' pairs separated by '&' passed on as extra query
	 * parameters to the URL template requests.
	 */
	public void getADURL(String media_id, String media_aratio, boolean useHDProfile, String loggingInfo) {
		getMediaURL(media_id, null, MEDIA_CLASS_AD, media_aratio, useHDProfile, loggingInfo);
	}

	/**
	 * Get the type of the active network: WIFI, WIMAX, a mobile network type
	 * (e.g. EVDO, 1XRTT, LTE), NO_NETWORK or UNKNOWN.
	 */
	private String getActiveNetwork() {
		Activity act = (Activity)mCtx;
		String network_type = "UNKNOWN";
		ConnectivityManager cm =
				(ConnectivityManager)act.
						getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_network = cm.getActiveNetworkInfo();
		if (active_network != null &&
				active_network.isConnectedOrConnecting() == true ) {
			int activeNWType = active_network.getType();

			// Ethernet is reported as WIFI so it uses the same start bitrate entry. Other
			// connected types stay "UNKNOWN".
			if (activeNWType == ConnectivityManager.TYPE_WIFI ||
					activeNWType == ConnectivityManager.TYPE_ETHERNET) {
				network_type = "WIFI";
			} else if (activeNWType == ConnectivityManager.TYPE_MOBILE) {
				network_type = get_mobile_sub_type(active_network.getSubtype());
			}
			else if (activeNWType == ConnectivityManager.TYPE_WIMAX) {
				network_type = "WIMAX";
			}
		} else {
			// Callers compare with == against NO_NETWORK, so this must be the constant itself.
			network_type = NO_NETWORK;
		}
		return network_type;
	}

	/**
	 * This function maps the integer subtype value returned by Android OS
	 * to a IS defined 'network type' string (e.g. EVDO_A to DORA)
	 */
	private String get_mobile_sub_type(int subType) {
		// The returned names are looked up as keys in the start bitrate tables of the client
		// config.
		String mbileType = UNKNOWN_NETWORK;
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_EDGE:
			mbileType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			mbileType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
			mbileType = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			mbileType = "1XRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			mbileType = "EVDO";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			mbileType = "HSPAP";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			mbileType = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			mbileType = "DORA";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			mbileType = "GPRS";
			break;
		default:
			mbileType = UNKNOWN_NETWORK;
		}
		return mbileType;
	}

	/**
	 * This function builds the mandatory client config request URL that would
	 * fetch the required configuration data to fulfill the APP request.
	 */
	private String buildClientConfigURL() {
		// Only spaces are escaped. A model "Model X" with release "4.4.2" and id "ABC12" gives
		// device=Model%20X&firmware=4.4.2/ABC12. mBaseURL must end with a separator, since the
		// file name is appended directly.
		String device = Build.MODEL.replaceAll(" ", "%20");
		String firmware = Build.VERSION.RELEASE+"/"+Build.ID;
		String url = mBaseURL + "client_config.json?device="+device +"&firmware="+firmware;
		return url;
	}

	/**
	 * This function build the IS request URL, given the media id, that will fetch
	 * the VOD manifest which we use to decide the start variant parameters
	 * @param media_id is the unique identifier of the media for which we receive this URL
	 * @return string containing the VOD manifest request URL
	 */
	private String buildVariantsINIURL(String media_id) {
		String url = null;
		if (mVODManifestTemplate != null && media_id != null) {
			url =  mVODManifestTemplate.replace("{MID}", media_id);
			Log.v(TAG, "Manifest URL: "+url);
		}
		return url;
	}

	/**
	 * Kicks off the process of getting media
	 * policy and other parameters that are required
	 * to fulfill clients APP request.
	 * 
	 * @param reqFor is a flag indicating the purpose for which
	 *        client_config.json policy is requested
	 */
	private void getClientConfig(final String reqFor) {
		NetworkTransaction nt = new NetworkTransaction();
		nt.fireOnExecute(new String[] {buildClientConfigURL(), DATA_TYPE_CLIENT_CONFIG, reqFor});
	}

	/**
	 * Asynchronously fetches the URL templates for each media class
	 * in order to build media URLs.
	 */
	private void getURLTemplates(String loggingInfo) {
		// loggingInfo must not be null. Each media class in MEDIA_CLASS gets its own request, and
		// the replies may arrive in any order.
		String mediaFileType = null;
		String reqType = null;
		for (int index = 0; index < MEDIA_CLASS.length; index++) {
			switch (MEDIA_CLASS[index]) {
			case MEDIA_CLASS_TV:
				// tv url template
				mediaFileType = "tv/FMP4";
				reqType = REQ_TYPE_LIVETV_URL_TEMPLATE;
				break;
			case MEDIA_CLASS_VOD:
				// vod url template
				mediaFileType = "vod/FMP4";
				reqType = REQ_TYPE_VOD_URL_TEMPLATE;
				break;
			case MEDIA_CLASS_M2G:
				// m2g url template
				mediaFileType = "vod/FMP4-M2G";
				reqType = REQ_TYPE_M2G_URL_TEMPLATE;
				break;
			case MEDIA_CLASS_MANIFEST:
				mediaFileType = "vod/FMP4-INI";
				reqType = REQ_TYPE_VOD_MANIF_URL_TEMPLATE;
				break;
			case MEDIA_CLASS_CLIPLINEAR:
				mediaFileType = "tv/CSPL";
				reqType = REQ_TYPE_CLIPLINEAR_URL_TEMPLATE;
				break;
			default:
				break;
			}

			if (mediaFileType != null && reqType != null) {
				String baseURL = mBaseURL + mediaFileType +"/url_template.json?"+
						loggingInfo.replaceAll(" ", "%20");
				Log.v(TAG, baseURL);
				NetworkTransaction nt = new NetworkTransaction();
				nt.fireOnExecute(new String[] {baseURL, DATA_TYPE_URL_TEMPLATE, reqType});
			}
		}
	}

	/**
	 * Each table sits under the same key twice: config[KEY][KEY]. A missing table throws, which
	 * skips the rest of the config handling and reports ERROR_JSON_PARSING.
	 */
	private void getMediaPolicyFromConfig(JSONObject config) throws JSONException {
		mMediaPolicyHD = (JSONObject)((JSONObject)config.get(MEDIA_POLICY_TABLE_HD)).
				get(MEDIA_POLICY_TABLE_HD);
		mMediaPolicySD = (JSONObject)((JSONObject)config.get(MEDIA_POLICY_TABLE_SD)).
				get(MEDIA_POLICY_TABLE_SD);
		Log.v(TAG, "Media Policy HD :"+mMediaPolicyHD);
		Log.v(TAG, "Media Policy SD :"+mMediaPolicySD);
	}

	/**
	 * Timeouts are optional. When they are missing, the previous value (initially null) is kept
	 * and sent.
	 */
	private void getMediaTimeoutLimitsFromConfig(JSONObject config) {
		try {
			mMKPlayerTimeouts = (JSONObject)config.get(MEDIA_TIMEOUT_LIMITS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getVODVariantLookupVal(JSONObject config) {
		try {
			mVODVariantLookupinINI = config.getBoolean(START_VARIANT_LOOKUP_IN_INI);
		} catch (JSONException e) {
			// if JSON config file does not have this flag, then
			// assume it is false.
			mVODVariantLookupinINI = false;
		}
	}

	private void getPreviewSKU(JSONObject config) {
		try {
			mPreviewSKUTemplate = config.getString(PREVIEW_SKU_FROM_CONFIG);
		} catch (JSONException e) {
			mPreviewSKUTemplate = null;
			e.printStackTrace();
		}
	}

	private void getADSKU(JSONObject config) {
		try {
			mADSKUTemplate = config.getString(AD_SKU_FROM_CONFIG);
		} catch (JSONException e) {
			mADSKUTemplate = null;
			e.printStackTrace();
		}
	}

	/**
	 * With mBitRate "H5", mResolution "HVGA" and no start variant, "{BITRATE}{SIZE}{CODEC}"
	 * becomes "H5HVGAH264". The three placeholders are replaced only when adjacent in that order.
	 * A null sku replaces "{SKU}" with an empty string.
	 */
	private String replaceTemplateParams(String urlTemp, String start_var, String media_id, String sku_id) {
		String _url  = urlTemp.replace("{BITRATE}{SIZE}{CODEC}", start_var != null ? start_var : mBitRate+mResolution+VIDEO_CODEC)
				.replace("{MID}", media_id)
				.replace("{SKU}", StrUtil.coalesce(sku_id, ""));
		Log.v(TAG, "Final Url:"+ _url);
		return _url;
	}

	/**
	 * Build the VOD media URLs for the pending requests based on the variant
	 * found in the VOD manifest.
	 */
	private void buildVODURL(String variants_ini) {
		// extractVODVariant returns "" rather than null when nothing matched.
		// An empty result is kept as null, so replaceTemplateParams falls back to mBitRate and
		// mResolution.
		String variant = null;
		if (variants_ini != null) {
			// try to obtain the variant parameter from the VOD manifest (ini) file
			variant = extractVODVariant(variants_ini);
			if (variant.length() == 0) variant = null;
		}
		String urlTemp = mVODURLTemplate;
		if (mNotify != null && urlTemp != null) {
			// Every queued VOD request for the media of this manifest gets the variant, and each
			// is removed after its callback.
			ListIterator<Request> req_it = mURLRequests.listIterator();
			while (req_it.hasNext()) {
				Request req = req_it.next();
				if (req.mediaType != MEDIA_CLASS_VOD || !mVariantINIURL.equals(buildVariantsINIURL(req.itemID))) continue;
				buildURL(mVODURLTemplate, req.itemID, req.skuID, variant);
				req_it.remove();
			}
		}
	}

	private void buildURL(String urlTemplate, String media_id, String sku_id, String start_variant) {
		// A URL is produced only with a template and either a manifest variant or a start bitrate
		// and resolution. The VOD template must be loaded even for live TV, M2G and clip linear
		// URLs.
		if (urlTemplate != null &&
				(start_variant != null ||
						(mBitRate != null && mResolution != null &&
						mVODURLTemplate != null))) {
			// notify the policy through this routine so that media policy
			// gets sent to every unique URL request
			mNotify.NotifyMediaPolicy(mUseHDConfig ? mMediaPolicyHD : mMediaPolicySD,
					mMKPlayerTimeouts);
			mNotify.NotifyMediaURL(replaceTemplateParams(urlTemplate, start_variant, media_id, sku_id),
					media_id);
		}
	}

	private void handleURLRequests(JSONObject clientConfig) {
		ListIterator<Request> req_it = mURLRequests.listIterator();
		// A VOD request waiting for a manifest sets remove_req to false, so it stays queued until
		// buildVODURL drains the queue. An unknown media class leaves remove_req as the previous
		// request set it.
		boolean remove_req = true;
		while (req_it.hasNext()) {
			req_it.nextIndex();
			final Request req = req_it.next();

			// Extract the start bitrate parameters to build the Media URL
			getStartBitrateByNwkType(clientConfig, req.mediaAspectRatio, req.mediaType);
			switch (req.mediaType) {
			case MEDIA_CLASS_TV:
				// buildURL skips the callback when the template has not arrived yet. The request
				// is removed either way.
				buildURL(mLiveTVURLTemplate, req.itemID, req.skuID, null);
				remove_req = true;
				break;

			case MEDIA_CLASS_VOD:
				if (mVODVariantLookupinINI == true) {
					// The request stays queued. If no start bitrate was found or no manifest
					// template is loaded, no manifest is fetched and it is not answered here.
					getSupportedVODVariants(req.itemID);
					remove_req = false;
				} else {
					buildURL(mVODURLTemplate, req.itemID, req.skuID, null);
					remove_req = true;
				}
				break;

			case MEDIA_CLASS_M2G:
				buildURL(mM2GURLTemplate, req.itemID, req.skuID, null);
				remove_req = true;
				break;

			case MEDIA_CLASS_CLIPLINEAR:
				buildURL(mClipLinearTemplate, req.itemID, req.skuID, null);
				remove_req = true;
				break;

			case MEDIA_CLASS_AD: {
					// getADURL and getPreviewURL always pass a null sku, so these branches use the
					// config template as it is. Ads and previews reuse the VOD URL template.
					final String sku_id = (req.skuID != null) ? mADSKUTemplate.replace("{inventory_id}", req.skuID)
							: mADSKUTemplate;
					buildURL(mVODURLTemplate, req.itemID, sku_id, null);
					remove_req = true;
				}
				break;

			case MEDIA_CLASS_PREVIEW: {
					final String sku_id = (req.skuID != null) ? mPreviewSKUTemplate.replace("{inventory_id}", req.skuID)
						: mPreviewSKUTemplate;
					buildURL(mVODURLTemplate, req.itemID, sku_id, null);
					remove_req = true;
				}
				break;

			default:
				break;
			}
			if (remove_req) req_it.remove();
		}
	}

	/**
	 * This is the callback from the Network thread to indicate
	 * the AsyncTask successfully retrieved data from the IS URL.
	 * This method routine must be called on UI thread.
	 * 
	 * @param data is the data obtained from the IS
	 */
	private void onReceivedNetworkData(NetworkData data) {
		Activity ui = (Activity)mCtx;
		String dataType = data.getDataType();
		String networkData = data.getData();
		final String reqType = data.getReqType();
		try {
			if (dataType.contentEquals(DATA_TYPE_CLIENT_CONFIG)) {
				JSONObject clientConfig = new JSONObject(networkData);
				Log.v(TAG, "client_config.json \n"+clientConfig);
				// Get the media policy
				getMediaPolicyFromConfig(clientConfig);

				// get the generic mkplayer timeout limits
				getMediaTimeoutLimitsFromConfig(clientConfig);

				// Get flag to determine how to obtain the VOD variant start params
				getVODVariantLookupVal(clientConfig);

				// Get the preview sku parameters
				getPreviewSKU(clientConfig);

				// Get the ad sku parameters
				getADSKU(clientConfig);

				// Notify media policy before doing anything
				if (mNotify != null) {
					mNotify.NotifyMediaPolicy(mUseHDConfig ? mMediaPolicyHD : mMediaPolicySD, mMKPlayerTimeouts);
				}

				// handle media URL if REQ for client config media policy was
				// generated by a media URL request
				if (reqType.contentEquals(REQ_TYPE_MEDIA_URL)) {
					// Handled below once the URL templates are in too. The config is passed so the
					// start bitrate tables are read from it.
					mPendingClientConfig = clientConfig;
				} 

			} else if (dataType.contentEquals(DATA_TYPE_VARIANT_INI)) {
				// Build the VOD URL with the start variant found in the VOD manifest
				mVariantINIURL = data.getURL();
				buildVODURL(networkData.toString());
			} else if (dataType.contentEquals(DATA_TYPE_URL_TEMPLATE)) {
				JSONObject tConfig = new JSONObject(networkData.toString());
				if (reqType.contentEquals(REQ_TYPE_LIVETV_URL_TEMPLATE)) {
					mLiveTVURLTemplate = tConfig.getString(URL_TEMPLATE_TABLE);
					Log.v(TAG, "LIVE TV Template:"+ mLiveTVURLTemplate.toString());
				} else if (reqType.contentEquals(REQ_TYPE_VOD_URL_TEMPLATE)) {
					mVODURLTemplate = tConfig.getString(URL_TEMPLATE_TABLE);
					Log.v(TAG, "VOD Template:"+ mVODURLTemplate.toString());
				} else if (reqType.contentEquals(REQ_TYPE_M2G_URL_TEMPLATE)) {
					mM2GURLTemplate = tConfig.getString(URL_TEMPLATE_TABLE);
					Log.v(TAG, "M2G Template:"+ mM2GURLTemplate.toString());
				} else if (reqType.contentEquals(REQ_TYPE_VOD_MANIF_URL_TEMPLATE)) {
					mVODManifestTemplate = tConfig.getString(URL_TEMPLATE_TABLE);
					Log.v(TAG, "VOD Manifest Template:"+ mVODManifestTemplate.toString());
				} else if (reqType.contentEquals(REQ_TYPE_CLIPLINEAR_URL_TEMPLATE)) {
					mClipLinearTemplate = tConfig.getString(URL_TEMPLATE_TABLE);
					Log.v(TAG, "Cliplinear Template:"+ mClipLinearTemplate.toString());
				}
			}
			// The client config and the URL templates come back in any order.
			if (mPendingClientConfig != null && mLiveTVURLTemplate != null && mVODURLTemplate != null
					&& mM2GURLTemplate != null && mVODManifestTemplate != null && mClipLinearTemplate != null) {
				JSONObject clientConfig = mPendingClientConfig;
				mPendingClientConfig = null;
				handleURLRequests(clientConfig);
			}
		} catch (final JSONException je) {
			je.printStackTrace();
			Log.v(TAG, "JSON exception in creating JSON" +je.toString());
			// Posted to the UI thread, like errors from the network thread.
			ui.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NotifyMediaPolicyError(ERROR_JSON_PARSING, "Exception: "+je.toString());
				}
			});
		}
	}

	/**
	 * Keys are bitrates, each mapped to [16x9 resolution, 4x3 resolution]. For example,
	 * {"H5":["HVGA","QVGA"]} gives H5 with HVGA for "16x9" and with QVGA for any other ratio. With
	 * several keys the last one iterated wins, and JSONObject key order is not defined.
	 */
	public void extractVariantParams(JSONObject netParams, String mediaAspectRatio) {
		String key = null;
		if (netParams != null) {
			try {
				Iterator<String> keys = netParams.keys();
				while (keys.hasNext()) {
					key = (String) keys.next();
					// The key is the bitrate; the last non null entry wins
					Object entry = netParams.get(key);
					if (entry != JSONObject.NULL) {
						mBitRate = key;
						JSONArray value = (JSONArray)entry;
						// Note: Policy for a given network type always returns array of two values
						// 16x9 media goes with first value and 4x3 goes with second value
						if (mediaAspectRatio.equalsIgnoreCase(MEDIA_ASPECT_RATIO_16_9))
							mResolution = (String)value.get(0).toString();
						else
							mResolution = (String)value.get(1).toString();

						Log.v(TAG, "Variant:" + mBitRate + mResolution + VIDEO_CODEC);
					}
				}
			} catch (final JSONException je){
				je.printStackTrace();
				NotifyMediaPolicyError(ERROR_JSON_PARSING, "Exception: "+je.toString());
			}
		}
	}

	/**
	 * Extract the start bitrate/resolution depending on the active network type. Each
	 * network type has a minimum of bitrate/resolution support required by client
	 * to start playing video.
	 */
	private void getStartBitrateByNwkType(JSONObject client_config, String mediaAspectRatio, int type) {
		// M2G content is looked up under the fixed key "FILE" rather than the live network type.
		try {
			String activeNW = null;
			if (type == MEDIA_CLASS_M2G) {
				activeNW = "FILE";
			} else {
				activeNW = getActiveNetwork();
			}
			// Reference comparison works because getActiveNetwork returns the NO_NETWORK constant
			// itself.
			if (activeNW == NO_NETWORK) {
				// Notify the client so it can alert the user
				NotifyMediaPolicyError(ERROR_NO_NETWORK, "No active network available");
			} else {
				// A null config, as passed when both tables are already cached, reuses the tables
				// read from an earlier client config.
				if (client_config != null) {
					JSONObject hdconfig = (JSONObject)client_config.get(START_BITRATE_TABLE_HD);
					JSONObject sdConfig = (JSONObject)client_config.get(START_BITRATE_TABLE_SD);
					mStartBitRateHDConfig = hdconfig.getJSONArray(START_BITRATE_TABLE_HD);
					mStartBitRateSDConfig = sdConfig.getJSONArray(START_BITRATE_TABLE_SD);
					Log.v(TAG, " Buidling variant:\n"+mStartBitRateConfig);
				}
				// mUseHDConfig follows the latest getMediaURL or getMediaPolicy call.
				mStartBitRateConfig = mStartBitRateSDConfig;
				if (mUseHDConfig) {
					mStartBitRateConfig = mStartBitRateHDConfig;
				}

				if (mStartBitRateConfig != null) {
					int config_tbl_length = mStartBitRateConfig.length();
					// The first table entry that has a key for the network wins. A missing key
					// throws and is caught per entry. The unsupported-network error is reported
					// only when the last entry also misses.
					for (int index = 0; index < config_tbl_length; index++) {
						JSONObject netConfig = (JSONObject)mStartBitRateConfig.getJSONObject(index);
						Log.v(TAG, " Buidling variant- Net Config:\n"+netConfig);
						try {
							JSONObject netParams = (JSONObject)netConfig.get(activeNW);
							if (netParams != null) {
								Log.v(TAG, "Found params table"+ netParams);
								extractVariantParams(netParams, mediaAspectRatio);
								break;
							}
						} catch (JSONException je) {
							if (index >= (config_tbl_length - 1))
							   NotifyMediaPolicyError(ERROR_UNSUPPORTED_NETWORK, "Client content policy does not support the active network type");
						}
					}
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
			Log.v(TAG, "Failed to find the network type string in JSON table" + je.toString());
			NotifyMediaPolicyError(ERROR_JSON_PARSING, "Exception: "+je.toString());
		}
	}

	/**
	 * Requests the VOD manifest for the given media; the start variant is
	 * picked from it once it is received.
	 * @param media_id is the unique identifier of the media for which we receive this request
	 */
	private void getSupportedVODVariants(String media_id) {
		// Both are set by extractVariantParams. Without them the manifest fallback has no starting
		// point.
		if (mBitRate == null || mResolution == null) {
			// We could not find a valid policy for this network type
			return;
		}

		String url = buildVariantsINIURL(media_id);
		if (url != null) {
			Log.v(TAG, "INI URL:" + url);
			NetworkTransaction nt = new NetworkTransaction();
			nt.fireOnExecute(new String[] {url, DATA_TYPE_VARIANT_INI, REQ_TYPE_VOD_VARIANT});
		}
	}
	/**
	 * Parse the variants.ini file supplied and try to obtain the media URL
	 * parameters for this device. If we dont find the resolution for a
	 * given bit rate, then try next resolution and if we could not find the
	 * bit rate within supported range then pick the next bit rate
	 * supported by the device.
	 * @param variants_ini is the contents of the VOD manifest (ini) file
	 * @return the matching variant line, or an empty string if none matched
	 */
	private String extractVODVariant(String variants_ini) {
		Scanner scanner;
		StringBuilder sb = new StringBuilder();
		String iniContents = variants_ini;
		boolean found_variant_details = false;
		// The loops below fall back from the start variant. For each bitrate from mBitRate to the
		// end of BIT_RATES_IN_DEC_ORDER, they try each resolution from mResolution onward, and the
		// first line containing the id wins. With H5 and HVGA the ids tried are H5HVGAH264,
		// H5WHVGAH264, H5WQVGAH264, H5QVGAH264, then H3HVGAH264 and so on.
		String variant_id = mBitRate+mResolution+VIDEO_CODEC;
		int resol_start_indx = RESOLUTION_IN_DEC_ORDER.indexOf(mResolution);
		int br_start_indx = BIT_RATES_IN_DEC_ORDER.indexOf(mBitRate);
		// A start bitrate or resolution outside the fallback lists has no fallback order, so
		// nothing is matched and the start variant is used.
		if (resol_start_indx < 0 || br_start_indx < 0)
			return sb.toString();

		// Empty input and no match both return "", not null.
		if (iniContents == null || iniContents.length() == 0)
			return sb.toString(); 

		Log.v(TAG, "Finding for "+ variant_id +" variant in INI file");
		for (int br_indx = br_start_indx; br_indx < BIT_RATES_IN_DEC_ORDER.size() &&
				!found_variant_details; br_indx++) {
			String bitrate= BIT_RATES_IN_DEC_ORDER.get(br_indx).toString();
			for (int resol_indx =resol_start_indx; resol_indx < RESOLUTION_IN_DEC_ORDER.size() &&
					!found_variant_details; resol_indx++) {
				 variant_id = bitrate + RESOLUTION_IN_DEC_ORDER.get(resol_indx).toString()+VIDEO_CODEC;
				 scanner = new Scanner(iniContents.toString());
				 while(scanner.hasNextLine()) {
					 String line = scanner.nextLine();
					 Log.v(TAG, "Line from variant.ini:"+ line);
					 if ((line.indexOf(variant_id)) != -1) {
						 found_variant_details = true;
						 // A line "variant_identifier=H5HVGAH264" yields "H5HVGAH264". Only the
						 // first match is appended, so sb holds at most one variant.
						 sb.append(line.replace("variant_identifier=", "").trim());
						 break;
					 }
				 }
				 scanner.close();
			}
		}
		return sb.toString();
	}

	/**
	 * Call the Media Policy callback function with the given error details.
	 */
	private void NotifyMediaPolicyError(int errCode, String msg) {
		if (mNotify != null) {
			mNotify.MediaPolicyError(errCode, msg);
		}
	}

	public String getBitrate() {
	    return mBitRate;
	}

	/**
	 * LOG is false, so v does nothing, though callers still build their message strings.
	 */
	private static class Log {
		private static final boolean LOG = false;
 		public static void v(String tag, String string) {
			if (LOG)
				android.util.Log.v(tag, string);
		}
	}
}
