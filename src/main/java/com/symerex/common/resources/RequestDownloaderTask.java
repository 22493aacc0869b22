/*
 * Runs one HTTP GET, POST or DELETE on its own thread and hands the response body to CacheService,
 * which stores it and returns the string kept in result. run picks the method by RequestType. Each
 * download method builds a fresh client, times the call for BoNetworkStatisticsLogging and shuts
 * the client down in finally. Successful GET and POST bodies are cached for the Cache-control
 * max-age or a default, failed statuses are cached with no body for DEFAULT_FAILED_REQ_CACHE, and
 * DELETE bodies get zero validity. Afterwards run removes the request from CacheService's pending
 * set, using the same key the cache uses.
 */
package com.symerex.common.resources;

import android.util.Log;
import android.util.Pair;

import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoNetworkStatisticsLogging;
import com.symerex.common.utils.StrUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestDownloaderTask extends Thread {
    public static final String TAG = "RequestDownloaderTask";

    /**
     * Validity in milliseconds for failed responses: 6 * 60 * 1000 = 360000.
     */
    public static final long DEFAULT_FAILED_REQ_CACHE = 6 * 60 * 1000;

    /**
     * Pending-request key built in run. It matches the key each download method passes to
     * storeOnCache, so removePendingRequest clears the same entry.
     */
    protected String uRequest;

    protected CacheService cacheService;

    /**
     * Stays null until run finishes, and stays null if the download throws.
     */
    String result;
    String request;
    RequestType type;
    String postParameters;
    String token;
    /**
     * Optional extra header, added only to POST requests, as name (first) and value (second).
     */
    Pair<String, String> xHeader;

	public RequestDownloaderTask(CacheService cacheService, String request, RequestType type, String postParameters,
			                     String token, Pair<String, String> xHeader) {
		this.cacheService = cacheService;

		this.request = request;
		this.type = type;
		this.postParameters = postParameters;
		this.token = token;
		this.xHeader = xHeader;
	}

	@Override
	public void run() {
		// pending-request key: POST requests include their body
		uRequest =  request + (type.equals(RequestType.POST) ? postParameters : "");
		if ( type.equals(RequestType.GET) ) {
			result = downloadRequestByGET(request, token);
		} else if (type.equals(RequestType.POST)) {
			result = downloadRequestByPOST(request, postParameters, token);
		} else {
			// Any type other than GET or POST, DELETE included, takes this path.
			result = downloadRequestByDELETE(request, token);
		}

		// Runs after result is set, whether the download succeeded or returned null, so the
		// pending entry is cleared on failure too.
		cacheService.removePendingRequest(uRequest);
	}

	private String downloadRequestByDELETE(String request, String token) {
		String result = null;
        // DELETE responses are stored with zero validity, and their status code is not read.
        long defaultValability = 0;
		HttpClient httpclient = new DefaultHttpClient();
		HttpDelete httpDelete = new HttpDelete(request);

		try {
			if ( token != null ) {
				httpDelete.setHeader("Authorization", token);
			}
			
			long requestTime = System.currentTimeMillis();
			HttpResponse httpresponse = httpclient.execute(httpDelete);
			BoNetworkStatisticsLogging.LogResponseTime(System.currentTimeMillis() - requestTime);

			HttpEntity resEntity = httpresponse.getEntity();

			BufferedReader in = null;
			in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			result = cacheService.storeOnCache(in , request, defaultValability);
		} catch (Exception e) {
			Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	private String downloadRequestByGET(String request, String token) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(request);

        try {
            if ( token != null ) {
                httpGet.setHeader("Authorization", token);
            }

            long requestTime = System.currentTimeMillis();
            HttpResponse httpresponse = httpclient.execute(httpGet);
            BoNetworkStatisticsLogging.LogResponseTime(System.currentTimeMillis() - requestTime);

            int statusCode = httpresponse.getStatusLine().getStatusCode();

            // get the difference between server time and client time
            Header header = httpresponse.getFirstHeader("Date");
            if ( header != null ) {
                String dateTimeSNS = header.getValue();
                long dateTimeSNLong = Date.parse(dateTimeSNS);
                // Positive when the device clock is ahead of the server: a local 10:00:05 against
                // a server Date of 10:00:00 gives 5000 ms.
                BoLog.serverTimeDifference = (new Date()).getTime() - dateTimeSNLong;
            }

			if (statusCode != 200) {
				Log.d(TAG,"REQUEST ERROR NO " + statusCode + "");
				// Status 207 falls through and is cached like a 200. Every other non-200 status
				// stores no body for 360000 ms and returns what storeOnCache gives back.
				if (statusCode != 207) {
					return cacheService.storeOnCache(null, request, DEFAULT_FAILED_REQ_CACHE);
				}
			}

            long value = getValabilityFromResponse(httpresponse);

            HttpEntity resEntity = httpresponse.getEntity();
            BufferedReader in = null;
            in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			result = cacheService.storeOnCache(in , request, value);
		} catch (Exception e) {
			// Any exception is logged at warn level and the method returns null. This includes a
			// network failure or a Date header that Date.parse rejects.
			Log.w(TAG, StrUtil.safeStr(e.getMessage()), e);
		} finally {
			// A new client is built per call, so its connection manager is shut down here on every
			// path, the early return included.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Sends postParameters as a UTF-8 JSON body and caches under request + postParameters. Two
	 * POSTs to one URL with different bodies therefore get separate entries.
	 */
	protected String downloadRequestByPOST(String request, String postParameters, String token) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(request);

		try {
			StringEntity se = new StringEntity(postParameters, "UTF-8");
			se.setContentType("application/json");

			if( xHeader != null ) {
				httppost.addHeader(xHeader.first, xHeader.second);
			}
			if ( token != null ) httppost.setHeader("Authorization", token);
			httppost.setEntity(se);
			long requestTime = System.currentTimeMillis();
			HttpResponse httpresponse = httpclient.execute(httppost);
			BoNetworkStatisticsLogging.LogResponseTime(System.currentTimeMillis() - requestTime);

            int statusCode = httpresponse.getStatusLine().getStatusCode();
            // Same status rule as GET: only 200 and 207 reach the body.
            if ( statusCode != 200  && statusCode != 207) {
                return cacheService.storeOnCache(null, request + postParameters, DEFAULT_FAILED_REQ_CACHE);
            }

            long value = getValabilityFromResponse(httpresponse);
			HttpEntity resEntity = httpresponse.getEntity();

			BufferedReader in = null;
			in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			result = cacheService.storeOnCache(in, request + postParameters, value);
		} catch (Exception e) {
			Log.e(TAG, "downloadRequestByPOST: " + StrUtil.safeStr(e.getMessage()), e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

    /**
     * Returns cache validity in milliseconds, defaulting to 1080000 (18 minutes). Only the first
     * Cache-control header, matched case-insensitively, is examined, and the loop breaks there
     * whether or not CacheService.MAX_AGE matches. The captured group is read as seconds, so a
     * captured 600 yields 600000.
     */
    private long getValabilityFromResponse(HttpResponse httpresponse) {
        long value = 1080000L;
        // use max-age from the first Cache-control header, if present
        Header[] headers = httpresponse.getAllHeaders();
        for(Header line : headers) {
            if (line.getName().equalsIgnoreCase("Cache-control")) {
                Matcher m = CacheService.MAX_AGE.matcher(line.getValue());
                if (m.find()) {
                    value = Long.parseLong(m.group(1)) * 1000;
                    Log.d("RequestDownloaderTaskMax-age", value + "");
                }
                break;
            }
        }

        return value;
    }

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}
}
