/*
 * Runs a download loop on its own thread that fetches queued requests in blocks over HTTP and
 * appends them to local storage. run() switches between a paused state, which polls the proxy
 * every POLL_DELAY ms, and a running state whose sub-state machine goes from init to a HEAD that
 * learns the content length and ETag, then to repeated ranged GETs of up to BLOCK_SIZE bytes. Wait
 * and trickle-wait sub-states cover a missing network or SD card and rate throttling. All queue,
 * status, settings and error data go through the shared DownloadServiceProxy, while retry
 * counters, the ETag and timing live in fields that carry across loop passes.
 */
package com.symerex.downloadservice;

import android.os.StatFs;

import com.symerex.downloadservice.message.Error;
import com.symerex.downloadservice.message.Network;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Schedule;
import com.symerex.downloadservice.message.Settings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class DownloadServiceEngine implements Runnable {

    /**
     * Sub-states of the running state; _runState dispatches on mSubState and each branch sets or
     * returns the next one.
     */
    private static final int SUBSTATE_FETCHINIT = 0;
    private static final int SUBSTATE_FETCHHEAD = 1;
    private static final int SUBSTATE_FETCHBLOCK = 2;
    private static final int SUBSTATE_WAIT = 3;
    private static final int SUBSTATE_TRICKLEWAIT = 4;

    /**
     * Top-level states dispatched by run(); any other value is reset to running.
     */
    private static final int STATE_PAUSED = 0;
    private static final int STATE_RUNNING = 1;

    // poll delay for suspended state
    private static final int POLL_DELAY = 5000;

    // trickle delay for running state
    private static final int TRICKLE_DELAY = 500;

    /**
     * One-minute connect and read timeouts in milliseconds, applied to both the HEAD and the GET.
     */
    private static final int CXN_TIMEOUT = 1000 * 60;
    private static final int READ_TIMEOUT = 1000 * 60;

    /* if connection is not present try resuming every 5 sec up to MAX_RETRY */
    private static final int MAX_CXN_RETRY = 5;

    /**
     * Byte-rate limit that _maxByteRate falls back to when no network scheduled for now is up.
     */
    private static final int MAX_BITRATE = 32768;

    /**
     * Each GET reads at most this many bytes into one buffer, and each block needs at least this
     * much free space before it is read.
     */
    private static final int BLOCK_SIZE = 65535;

    /* Private data */
    private int mState;
    /**
     * Written by exit() from another thread and read by run(); volatile makes the write visible to
     * the loop.
     */
    private volatile boolean mExitReqeusted;
    private DownloadServiceProxy mProxy;
    /**
     * Consecutive transient failures for the head of the queue, shared by the HEAD and GET paths;
     * reset on success, on completion and on a hard IO error.
     */
    private int mNRetries;
    /**
     * Allows re-tokenizing a URL after a 403 only once; cleared by any successful HEAD.
     */
    private int mUrlTokenRetries;
    /**
     * ETag from the last HEAD, sent as If-Range on each GET; cleared when an init finds the size
     * unknown.
     */
    private String mETag;
    /**
     * Starts at FETCHINIT (zero) and is set back to FETCHINIT when leaving pause.
     */
    private int mSubState;
    /**
     * Epoch milliseconds when the last block finished; zero marks a fresh download so its first
     * block skips throttling.
     */
    private long mTimeStamp;
    /**
     * Sleep length for TRICKLEWAIT, set after each block.
     */
    private long mWaitTime;

    /**
     * Private helper class to copy a request with updated progress or with a
     * tokenized URL
     */
    private static class RequestWrapper extends Request {
        /**
         * Copies req with new progress and total size; used to store the size after HEAD and the
         * progress after each block.
         */
        public RequestWrapper(Request req, long bytesDownloaded,
                long contentBytes) {
            super(req, bytesDownloaded, contentBytes);
        }

        /**
         * Copies req with a tokenized URL and zero progress with size -1, so the next init sees no
         * known size and runs HEAD again.
         */
        public RequestWrapper(Request req, String token) {
            super(req, 0, -1, token);
        }
    }

    /**
     * Starts paused or running according to the status stored behind the proxy.
     */
    DownloadServiceEngine(DownloadServiceProxy proxy) {
        mProxy = proxy;

        // init the default state
        mState = mProxy.isServicePaused() ? STATE_PAUSED : STATE_RUNNING;
    }

    /**
     * Each pass runs one state step that returns the next top-level state; the exit flag is
     * checked only between steps, so a running sleep or HTTP call finishes first.
     */
    public void run() {
        while (!mExitReqeusted) {
            switch (mState) {
            case STATE_PAUSED:
                DownloadService.Log("[Download Service] Pause State");
                mState = _pauseState();
                break;
            case STATE_RUNNING:
                mState = _runState();
                break;
            default:
                DownloadService.Log("[Download Service] Unknow State!!");
                mState = STATE_RUNNING;
            }
        }
    }

    public void exit() {
        mExitReqeusted = true;
    }

    /**
     * Interrupts only cut the sleep short. Leaving pause restarts the sub-state machine at
     * FETCHINIT so the head of the queue is read afresh.
     */
    private int _pauseState() {
        try {
            Thread.sleep(POLL_DELAY);
        } catch (InterruptedException e) {

        }

        if (!mProxy.isServicePaused()) {
            mSubState = SUBSTATE_FETCHINIT;
            return STATE_RUNNING;
        }

        return STATE_PAUSED;
    }
    
    /**
     * Returns the free space in a given directory in bytes.
     * 
     * @param path
     *            - The directory for a required free space
     * @return -1 if whenever an exception occurs or the number of free bytes
     */
    private long getlFreeStorageSpaceInBytes(String path){
    // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
    // 4,096,000; the value stays -1 if StatFs throws.
    long freeSIze = -1;
    try {
        StatFs statStatFs = new StatFs(path);
        long nAvailableBlock = statStatFs.getAvailableBlocks();
        long nBlockSize = statStatFs.getBlockSize();
        freeSIze = nAvailableBlock * nBlockSize;
    } catch (Exception e) {
        e.printStackTrace();
    }
    return freeSIze;
    }
    
    /**
     * Check to see if there is enough free space for a specified number of bytes
     * at the path specified
     * 
     * @param filePath
     *            - Filepath to be matched with available free space on SD Card
     * @param free
     *            - The free space required to be made available
     * @return true if more than the required space is free
     */
    private boolean isFreeSpaceAvailable(String filePath, long free){
        boolean isAvailable = false;
        // Keeps the path up to and including its last slash, so "/sdcard/dl/a.bin" checks
        // "/sdcard/dl/".
        String directory = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        long freeSpace = getlFreeStorageSpaceInBytes(directory);
        // The test is strict and a failed lookup gives -1, so a failed lookup counts as too little
        // space for any requirement of zero or more.
        if (freeSpace > free){
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Runs one step of the sub-state machine and returns the next top-level state, which is PAUSED
     * only when the proxy reports the service paused.
     */
    private int _runState() {
        Request req;
        Media media;

        if (mProxy.isServicePaused()) {
            return STATE_PAUSED;
        }

        // Both checks overwrite mSubState before the switch, so a pending FETCHBLOCK or
        // TRICKLEWAIT becomes WAIT and later restarts from FETCHINIT.
        if (!mProxy.isSDCardAvailable()) {
            mSubState = SUBSTATE_WAIT;
        }

        if (!_isNetworkSettingAvailable()) {
            // if there is no network connection, go to wait state
            mSubState = SUBSTATE_WAIT;
        }        

        switch (mSubState) {
        case SUBSTATE_FETCHINIT:  
            DownloadService.Log("[Download Service] Fetch_Init subsate");
            req = mProxy.nextRequest();
            if (null == req) {
                mSubState = SUBSTATE_WAIT;
                return STATE_RUNNING;
            }
            
            // A known size means a download being resumed: the local file is cut to the recorded
            // byte count so its length matches the stored progress before the next range is
            // appended. An unknown size needs a HEAD first.
            if (req.contentSize() > 0) {
                Util.truncateFile(new Media(req.destination()).getPath(),
                        req.bytesDownloaded());
                
                mSubState = SUBSTATE_FETCHBLOCK;
            } else {
                mSubState = SUBSTATE_FETCHHEAD;
                mETag = null;
            }
            
            if (0 == mNRetries) {
                // only announce the start on a fresh attempt, not on a retry
                mTimeStamp = 0;
                mProxy.triggerDownloadStart(mProxy.nextRequest());
            }            
            
            return STATE_RUNNING;

        case SUBSTATE_FETCHHEAD:
            DownloadService.Log("[Download Service] Fetch_Head subsate");
            // Each sub-state reads the head of the queue again from the proxy, since earlier steps
            // may have removed or rewritten it; an empty queue sends control back to FETCHINIT.
            req = mProxy.nextRequest();
            if (null == req) {
                mSubState = SUBSTATE_FETCHINIT;
                return STATE_RUNNING;
            }

            mSubState = _httpHEAD(req);

            return STATE_RUNNING;

        case SUBSTATE_FETCHBLOCK:
            DownloadService.Log("[Download Service] Fetch_Block subsate");
            req = mProxy.nextRequest();
            if (null == req) {
                mSubState = SUBSTATE_FETCHINIT;
                return STATE_RUNNING;
            }

            // Completion is found on the step after the last block is written, when progress
            // equals the size stored by HEAD; the file is kept (false) and the retry count cleared
            // for the next request.
            if (req.bytesDownloaded() == req.contentSize()) {
                // if download is complete remove request and notify the app
                mProxy.removeRequest(req, false);
                mSubState = SUBSTATE_FETCHINIT;
                mProxy.triggerDownloadEnded(req, null);
                mNRetries = 0; // force reset retries to 0 after download is
                // complete.
                return STATE_RUNNING;
            }

            media = new Media(req.destination());
            mSubState = _httpGET(req, media);

            return STATE_RUNNING;

        // After the sleep, FETCHINIT checks the queue again, and the next pass checks the SD card
        // and network again.
        case SUBSTATE_WAIT:
            DownloadService.Log("[Download Service] Wait subsate");
            try {
                Thread.sleep(POLL_DELAY);
            } catch (InterruptedException e) {

            }

            mSubState = SUBSTATE_FETCHINIT;
            return STATE_RUNNING;

        case SUBSTATE_TRICKLEWAIT:
            DownloadService.Log("[Download Service] Trickle_Wait subsate");
            try {
                DownloadService.Log("[Download Service] sleeping for "
                        + mWaitTime);
        		// mWaitTime is negative when the last block took over 1999 ms yet still beat the
        		// configured rate; such values are skipped, as Thread.sleep rejects negative
        		// times.
        		if ( mWaitTime >= 0){
        			Thread.sleep(mWaitTime);
        		}
            } catch (InterruptedException e) {

            }

            mSubState = SUBSTATE_FETCHBLOCK;
            return STATE_RUNNING;

        default:
            System.out.println("[Download Service] Unknow Sub-State!!");
            mSubState = SUBSTATE_FETCHINIT;
            return STATE_RUNNING;
        }
    }

    /**
     * True if any network whose schedule covers the current time is connected according to the
     * proxy.
     */
    private boolean _isNetworkSettingAvailable() {
        for (Network net : _getNetworkSettings()) {
            if (mProxy.isNetworkAvailable(net.type()))
                return true;
        }

        return false;
    }

    /**
     * Returns the rate of the first scheduled network that is up, in settings order, else
     * MAX_BITRATE.
     */
    private int _maxByteRate() {
        for (Network net : _getNetworkSettings()) {
            if (mProxy.isNetworkAvailable(net.type())) {
                return (-1 == net.maxByteRate()) ? net.maxByteRate()
                        : net.maxByteRate();
            }
        }

        return MAX_BITRATE;
    }

    /**
     * Collects each network from the settings that has at least one schedule covering now, without
     * duplicates and in settings order; null settings give an empty array.
     */
    private Network[] _getNetworkSettings() {
        // create networkSettings
        Vector<Network> networkSettings = new Vector<Network>();
        Settings settings = mProxy.settings();

        if (null != settings) {
            for (Network net : settings.networks()) {
                for (Schedule schedule : net.schedules()) {
                    if (_isScheduleNow(schedule)) {
                        if (!networkSettings.contains(net))
                            networkSettings.add(net);
                    }
                }
            }
        }

        return networkSettings.toArray(new Network[networkSettings.size()]);
    }

    /**
     * Matches when the current DAY_OF_WEEK (Sunday is 1) lies within startDay..endDay and the
     * current hour lies within the start and end hours, both inclusive. Minutes are ignored, so a
     * 9:30 to 17:00 window matches 9:05 and 17:59. Hours use the device's default time zone.
     */
    private boolean _isScheduleNow(Schedule schedule) {
        Calendar begin = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        Calendar now = new GregorianCalendar();

        begin.setTime(schedule.startTimeUTC());
        end.setTime(schedule.endTimeUTC());
        now.setTime(new Date());

        int bDay = schedule.startDay();
        int eDay = schedule.endDay();
        int nDay = now.get(Calendar.DAY_OF_WEEK);

        if ((bDay <= nDay) && (eDay >= nDay)) {
            // we are in the right day now, let's check the time
            if ((begin.get(Calendar.HOUR_OF_DAY) <= now
                    .get(Calendar.HOUR_OF_DAY))
                    && (end.get(Calendar.HOUR_OF_DAY) >= now
                            .get(Calendar.HOUR_OF_DAY))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a HEAD to the request's current URL and returns the next sub-state: FETCHBLOCK once
     * the size is known and fits on storage, FETCHINIT after a retry or a dropped request, and
     * WAIT when the connection is refused, no network is up or space is short.
     */
    private int _httpHEAD(Request req) {
        int state = SUBSTATE_FETCHINIT;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(_getUrl(req));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(CXN_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.connect();

            int code = conn.getResponseCode();

            // HttpURLConnection gives -1 when no valid status line arrives; this counts as
            // transient until the counter reaches MAX_CXN_RETRY, then the request is dropped while
            // its file is kept.
            if (-1 == code) {
                if (MAX_CXN_RETRY == mNRetries) {
                    Error error = new Error(req.url(), req.destination(),
                            "Http response code: " + code,
                            90000);
                    mProxy.addError(error);
                    mProxy.removeRequest(req, false);
                    mProxy.triggerDownloadEnded(req, error);

                    return SUBSTATE_FETCHINIT;
                }

                mNRetries++;
                return SUBSTATE_FETCHINIT;
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                String tokenUrl = mProxy.tonkenizeURL(req.url());

                if (null != tokenUrl && mUrlTokenRetries < 1) {
                    mUrlTokenRetries++;
                    mProxy.updateRequest(new RequestWrapper(req, tokenUrl));

                    return SUBSTATE_FETCHINIT;
                } else {
                    Error error = new Error(req.url(), req.destination(),
                            "Http response code: " + code, -code);

                    mProxy.addError(error);
                    mProxy.removeRequest(req, true);
                    mProxy.triggerDownloadEnded(req, error);

                    return SUBSTATE_FETCHINIT;
                }
            } else if ((code / 100) != (HttpURLConnection.HTTP_OK / 100)) {
                Error error = new Error(req.url(), req.destination(),
                        "Http response code: " + code, -code);

                mProxy.addError(error);
                mProxy.removeRequest(req, true);
                mProxy.triggerDownloadEnded(req, error);

                return SUBSTATE_FETCHINIT;
            }

            mUrlTokenRetries = 0; // reset retries

            // getContentLength returns -1 when the server sends no usable length, which this
            // method treats as fatal.
            long contentBytes = conn.getContentLength();

            if (-1 == contentBytes) {
                Error error = new Error(req.url(), req.destination(),
                        "No content length received",
                        90052);

                mProxy.addError(error);
                mProxy.removeRequest(req, true);
                mProxy.triggerDownloadEnded(req, error);

                return SUBSTATE_FETCHINIT;
            }

            DownloadService.Log("[Download Service] Content size: "
                    + contentBytes);
            // Stores the size with zero progress, so the next GET asks for the range starting at
            // byte 0.
            mProxy.updateRequest(new RequestWrapper(req, 0, contentBytes));
            mETag = conn.getHeaderField("ETag");
            mNRetries = 0;
            // Before fetching blocks, make sure enough storage space is available.
            // Otherwise, the request is dropped.
            if(isFreeSpaceAvailable(req.destination(), contentBytes)){
                state = SUBSTATE_FETCHBLOCK;
            }else{
                Error err = new Error(req.url(), req.destination(),"Not enough free space available.",
                        90012);
                mProxy.removeRequest(req, true);
                mProxy.addError(err);
                mProxy.triggerDownloadEnded(req, err);
                state = SUBSTATE_WAIT;
            }           
        } catch (SocketTimeoutException ste) {
            /* Transient error, retry */
            if (DownloadService.Debug())
                ste.printStackTrace();

            /* no connection set WAIT state */
            if (mProxy.isNetworkingAvailable()) {
                // Reached only while some network is up: the sixth timeout in a row drops the
                // request and deletes its file. With no network the step waits without counting.
                if (MAX_CXN_RETRY == mNRetries) {
                    Error error = new Error(req.url(), req.destination(),
                            "Exception " + ste.toString(),
                            90022);

                    mProxy.addError(error);
                    mProxy.removeRequest(req, true);
                    mProxy.triggerDownloadEnded(req, error);

                    return SUBSTATE_FETCHINIT;
                }

                mNRetries++;
                return SUBSTATE_FETCHINIT;
            }

            return SUBSTATE_WAIT;
        } catch (ConnectException ce) {
            if (DownloadService.Debug())
                ce.printStackTrace();

            // Refused connections wait and never count toward the retry limit.
            return SUBSTATE_WAIT;
        } catch (IOException e) {
            System.out.print(e.getClass().getName());

            if (DownloadService.Debug())
                e.printStackTrace();

            // Catch order matters: the timeout and connect subclasses are handled above, so only
            // other IO failures arrive here, and they end the request at once.
            Error error = new Error(req.url(), req.destination(), "Exception "
                    + e.toString(), 90042);

            mProxy.addError(error);
            mProxy.removeRequest(req, true);
            mProxy.triggerDownloadEnded(req, error);

            mNRetries = 0;

            return SUBSTATE_FETCHINIT;
        } finally {
            if (null != conn)
                conn.disconnect();
        }

        // Reached only after the space check, holding FETCHBLOCK or WAIT.
        return state;
    }

    /**
     * Fetches the next range of up to BLOCK_SIZE bytes, appends it to the destination file, stores
     * the new progress and returns the next sub-state. It uses the same retry rules as the HEAD,
     * plus throttling.
     */
    private int _httpGET(Request request, Media media) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(_getUrl(request));
            conn = (HttpURLConnection) url.openConnection();

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Range",
                    _createRangeHdr(request, BLOCK_SIZE));

            // Weak ETags (W/ prefix) are not sent, since HTTP allows only strong validators in
            // If-Range.
            if (null != mETag && !mETag.startsWith("W/"))
                conn.setRequestProperty("If-Range", mETag);
            conn.setConnectTimeout(CXN_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.connect();

            int code = conn.getResponseCode();
            if (-1 == code) {
                if (MAX_CXN_RETRY == mNRetries) {
                    Error error = new Error(request.url(),
                            request.destination(), "Http response code: "
                                    + code, 90000);

                    mProxy.addError(error);
                    mProxy.removeRequest(request, false);
                    mProxy.triggerDownloadEnded(request, error);

                    return SUBSTATE_FETCHINIT;
                }

                mNRetries++;
                return SUBSTATE_FETCHINIT;
            } else if ((code / 100) != (HttpURLConnection.HTTP_OK / 100)
                    || (code != HttpURLConnection.HTTP_PARTIAL && request.bytesDownloaded() > 0)) {
                Error error = new Error(request.url(),
                        request.destination(), "Http response code "
                                + code, -code);
                mProxy.addError(error);
                mProxy.removeRequest(request, true);
                mProxy.triggerDownloadEnded(request, error);

                return SUBSTATE_FETCHINIT;
            }

            // make sure there is room for another block
            String fileDestination = request.destination();
            // Checked per block; unlike the HEAD case the request stays queued and its file is
            // kept, so after WAIT it resumes from the stored progress.
            if (!isFreeSpaceAvailable(fileDestination, BLOCK_SIZE)) {
                Error err = new Error(request.url(), fileDestination,
                        "Not enough free space available.",
                        90012);
                mProxy.addError(err);
                mProxy.triggerDownloadEnded(request, err);
                return SUBSTATE_WAIT;
            }

            InputStream is = new BufferedInputStream(conn.getInputStream());
            byte[] bytes = new byte[BLOCK_SIZE];
            int nBytes = 0;

            /* Try to read the expected number of bytes */
            DownloadService.Log("[Download Service] Reading bytes from http connection");
            // Fills the buffer across partial reads and stops early at end of stream, e.g. a last
            // range of 1000 bytes ends with nBytes at 1000.
            while (nBytes < bytes.length) {
                int n = is.read(bytes, nBytes, bytes.length - nBytes);

                if (-1 == n)
                    break;

                nBytes += n;
            }

            DownloadService.Log("[Download Service] Read " + nBytes
                    + " bytes from http connection");

            // If the card is gone, the bytes read are discarded and progress is not advanced, so
            // the next GET asks for the same range.
            if (mProxy.isSDCardAvailable()) {
                long bytesDownloaded = request.bytesDownloaded() + nBytes;

                media.addBytes(bytes, nBytes);
                mProxy.updateRequest(new RequestWrapper(request, bytesDownloaded,
                        request.contentSize()));
                mProxy.triggerDownloadUpdated(new RequestWrapper(request,
                        bytesDownloaded, request.contentSize()));

                DownloadService.Log("[Download Service] Downloaded "
                        + bytesDownloaded + "/" + request.contentSize()
                        + " bytes");
            }

            is.close();

            mNRetries = 0;

        } catch (SocketTimeoutException ste) {
            /* Transient error, retry */
            if (DownloadService.Debug())
                ste.printStackTrace();

            /* no connection set WAIT state */
            if (mProxy.isNetworkingAvailable()) {
                if (MAX_CXN_RETRY == mNRetries) {
                    Error error = new Error(request.url(),
                            request.destination(), "Exception "
                                    + ste.toString(),
                            90022);

                    mProxy.addError(error);
                    mProxy.removeRequest(request, true);
                    mProxy.triggerDownloadEnded(request, error);

                    return SUBSTATE_FETCHINIT;
                }

                mNRetries++;
                return SUBSTATE_FETCHINIT;
            }

            return SUBSTATE_WAIT;
        } catch (ConnectException ce) {
            if (DownloadService.Debug())
                ce.printStackTrace();

            return SUBSTATE_WAIT;
        } catch (SocketException se) {
            if (DownloadService.Debug())
                se.printStackTrace();

            if (mProxy.isNetworkingAvailable()) {
                if (MAX_CXN_RETRY == mNRetries) {
                    Error error = new Error(request.url(),
                            request.destination(), "Exception " + se.toString(),
                            90032);

                    mProxy.addError(error);
                    mProxy.removeRequest(request, true);
                    mProxy.triggerDownloadEnded(request, error);

                    return SUBSTATE_FETCHINIT;
                }

                mNRetries++;
            }

            return SUBSTATE_FETCHINIT;
        } catch (IOException e) {
            if (DownloadService.Debug())
                e.printStackTrace();

            String msg = null;
            if (null != e)
                msg = e.getMessage();

            // Only these two exact messages are treated as a dropped connection and retried like
            // timeouts; any other IO error drops the request and deletes its file.
            if ((null != msg)
                    && (msg.equals("unexpected end of stream") || msg
                            .equals("Connection reset by peer"))) {
                if (mProxy.isNetworkingAvailable()) {
                    if (MAX_CXN_RETRY == mNRetries) {
                        Error error = new Error(request.url(),
                                request.destination(), "Exception "
                                        + e.toString(),
                                90062);

                        mProxy.addError(error);
                        mProxy.removeRequest(request, true);
                        mProxy.triggerDownloadEnded(request, error);

                        return SUBSTATE_FETCHINIT;
                    }

                    mNRetries++;
                }

                return SUBSTATE_FETCHINIT;
            }

            if (DownloadService.Debug())
                e.printStackTrace();

            Error error = new Error(request.url(), request.destination(),
                    "Exception " + e.toString(),
                    90042);

            mProxy.addError(error);
            mProxy.removeRequest(request, true);
            mProxy.triggerDownloadEnded(request, error);

            mNRetries = 0;

            return SUBSTATE_FETCHINIT;
        } finally {
            if (null != conn)
                conn.disconnect();
        }
        
		// throttle when the last block came in faster than the allowed byte rate
		long currTime = System.currentTimeMillis();
		long delta = currTime - mTimeStamp;
		mTimeStamp = currTime;
		// delta equals currTime only when mTimeStamp is zero, the first block after init, which
		// skips the check.
		if (delta != currTime) {
			// The rate assumes a full block: a delta of 1000 ms gives 65535 bytes/s, 2000 ms about
			// 32767.
			int bps = (int) ((BLOCK_SIZE * 1000L) / delta);
		          
			if (_maxByteRate() < bps){
				// Sleeps out the rest of roughly two seconds from the previous block: a delta of
				// 1000 ms gives a wait of 999 ms.
				mWaitTime = 1999 - delta;
				DownloadService.Log("Max rate: " + _maxByteRate() + " rate: " + bps + "  Delta Time:" + delta + "  bps: " + bps +  " Wait Time:" + mWaitTime);
				return SUBSTATE_TRICKLEWAIT;
			}
			
		}       

		// default trickle delay, continue with the next block
		mWaitTime = TRICKLE_DELAY;
        return SUBSTATE_FETCHBLOCK;
    }

    /**
     * Prefers the tokenized URL set after a 403, falling back to the original one.
     */
    private String _getUrl(Request req) {
        String url = req.tokenizedUrl();

        if (null != url)
            return url;

        return req.url();
    }

    /**
     * With 0 of 200000 bytes done this gives "bytes=0-65535"; with 150000 done and 50000 left,
     * "bytes=150000-200000". An unknown size asks for everything from the current offset.
     */
    private String _createRangeHdr(Request req, int blkLength) {
        String range;

        if (req.contentSize() > 0) {
            long bytesLeft = req.contentSize() - req.bytesDownloaded();

            if (bytesLeft > blkLength) {
                range = "bytes=" + req.bytesDownloaded() + "-"
                        + (req.bytesDownloaded() + blkLength);
            } else {
                range = "bytes=" + req.bytesDownloaded() + "-"
                        + (req.bytesDownloaded() + bytesLeft);
            }
        } else {
            range = "bytes=" + req.bytesDownloaded() + "-";
        }

        return range;
    }
}
