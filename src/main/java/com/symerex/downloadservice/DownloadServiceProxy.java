/*
 * Sits between the engine and the IDataBackend store, caching the request list, status, settings
 * and error list, and setting a cache to null on writes that change it so the next read reloads it
 * from the backend. Every public method is synchronized on the proxy, so the engine thread and
 * other callers share one cache state. It also passes SD card and network checks to their
 * managers, and sends start, update, end and URL-tokenizing calls to the registered
 * DownloadServiceNotificaion listeners.
 */
package com.symerex.downloadservice;

import android.content.Context;

import com.symerex.downloadservice.frontend.DownloadServiceNotificaion;
import com.symerex.downloadservice.message.Error;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Settings;
import com.symerex.downloadservice.message.Status;

import java.util.Vector;

public class DownloadServiceProxy {

    private IDataBackend mBackend;
    private NetworkManager mNetworkMgr;
    private SdCardManager mSdCardMgr;

    /* Cached variables */
    private Request[] mCachedRqstList;
    /**
     * Like the request list, each cache is null until first read and is set back to null by writes
     * that can change it.
     */
    private Settings mCachedSettings;
    private Status mCachedStatus;
    private Error[] mCachedErrorList;

    /**
     * Listeners called in registration order; the order also decides which tokenized URL wins.
     */
    private Vector<DownloadServiceNotificaion> mNotifyLst = new Vector<DownloadServiceNotificaion>();

    public DownloadServiceProxy(IDataBackend backend, Context context) {
        mBackend = backend;
        mSdCardMgr = new SdCardManager(context);
        mNetworkMgr = new NetworkManager(context);
        mCachedStatus = mBackend.status();
    }

    /**
     * Writes a new inactive status that keeps the current request list, and only when the status
     * is active, so repeated pauses leave the backend untouched.
     */
    public synchronized void pauseEngine() {
        if (null == mCachedStatus) {
            mCachedStatus = mBackend.status();
        }

        // notify service only if not paused already
        if (null == mCachedStatus || mCachedStatus.active()) {
            DownloadService.Log("[Download Service] Service paused");
            mCachedStatus = new Status(false, mCachedStatus.requestList());
            mBackend.setStatus(mCachedStatus);
        } else {
            DownloadService.Log("[Download Service] Service already paused");
        }
    }

    /**
     * Mirror of pauseEngine: an active status is written only when the current one is inactive.
     */
    public synchronized void resumeEngine() {
        if (null == mCachedStatus) {
            mCachedStatus = mBackend.status();
        }

        // notify service only if not already resumed
        if (null == mCachedStatus || !mCachedStatus.active()) {
            DownloadService.Log("[Download Service] Service active");
            mCachedStatus = new Status(true, mCachedStatus.requestList());
            mBackend.setStatus(mCachedStatus);
        } else {
            DownloadService.Log("[Download Service] Service already active");
        }
    }

    /**
     * A status the backend cannot supply counts as paused, so the engine stays idle until one
     * exists.
     */
    public synchronized boolean isServicePaused() {
        if (null == mCachedStatus) {
            mCachedStatus = mBackend.status();
        }

        return (null == mCachedStatus || !mCachedStatus.active()) ? true
                : false;
    }

    /**
     * Adding or reordering clears both the status and request caches, since a status carries the
     * request list.
     */
    public synchronized void requestDownload(Request request) {
        mCachedStatus = null;
        mCachedRqstList = null;

        mBackend.addRequest(request);
    }

    public synchronized boolean reorderRequest(Request request, int newOrder) {
        mCachedStatus = null;
        mCachedRqstList = null;

        return mBackend.reorderRequest(request, newOrder);
    }

    public synchronized Request request(String destination) {
        return mBackend.request(destination);
    }

    /**
     * When the flag is true, the file at the request's destination is deleted as well.
     */
    public synchronized void removeRequest(Request request,
            boolean deleteServerFile) {
        mCachedStatus = null;
        mCachedRqstList = null;

        mBackend.removeRequest(request);

        // remove file from phone
        if (deleteServerFile) {
            Util.deleteFile(request.destination());
        }
    }

    /**
     * Returns the first entry of the cached list, the queue head the engine works on, or null when
     * empty; the same object comes back until a write clears the cache.
     */
    public synchronized Request nextRequest() {
        if (null == mCachedRqstList) {
            mCachedRqstList = mBackend.listRequests();
        }

        if (0 < mCachedRqstList.length) {
            return mCachedRqstList[0];
        }

        return null;
    }

    public synchronized Request[] listRequests() {
        if (null == mCachedRqstList) {
            mCachedRqstList = mBackend.listRequests();
        }

        return mCachedRqstList;
    }

    /**
     * Clears only the request list cache; a cached status keeps its older request list.
     */
    public synchronized boolean updateRequest(Request request) {
        // force list request
        mCachedRqstList = null;

        return mBackend.updateRequest(request);
    }

    public synchronized Status status() {
        if (null == mCachedStatus) {
            mCachedStatus = mBackend.status();
        }

        return mCachedStatus;
    }

    public synchronized void setStatus(Status status) {
        // force status update
        mCachedRqstList = null;
        mCachedStatus = status;

        mBackend.setStatus(mCachedStatus);
    }

    public synchronized Settings settings() {
        if (null == mCachedSettings) {
            mCachedSettings = mBackend.settings();
        }

        return mCachedSettings;
    }

    public synchronized void setSettings(Settings settings) {
        // force settings update
        mCachedSettings = null;

        mBackend.setSettings(settings);
    }

    public synchronized void addError(Error error) {
        // force errors update
        mCachedErrorList = null;

        mBackend.addError(error);
    }

    public synchronized Error[] listErrors() {
        if (null == mCachedErrorList) {
            mCachedErrorList = mBackend.listErrors();
        }

        return mCachedErrorList;
    }

    public synchronized void removeError(Error error) {
        mCachedErrorList = null;
        mBackend.removeError(error);
    }

    public synchronized boolean isSDCardAvailable() {
        return mSdCardMgr.isAvailable();
    }

    public synchronized boolean isNetworkAvailable(String type) {
        return mNetworkMgr.isAvailable(type);
    }

    public synchronized boolean isNetworkingAvailable() {
        return mNetworkMgr.hasNetwork();
    }

    public synchronized void triggerDownloadStart(Request request) {
        for (DownloadServiceNotificaion notify : mNotifyLst)
            notify.downloadStarted(request);
    }

    public synchronized void triggerDownloadEnded(Request request, Error error) {
        for (DownloadServiceNotificaion notify : mNotifyLst)
            notify.downloadEnded(request, error);
    }

    public synchronized void triggerDownloadUpdated(Request request) {
        for (DownloadServiceNotificaion notify : mNotifyLst)
            notify.downloadUpdated(request);
    }

    /**
     * Asks every listener and keeps the last non-null answer, so a later listener overrides
     * earlier ones; null if none answers.
     */
    public synchronized String tonkenizeURL(String url) {
        String tokenUrl = null;

        for (DownloadServiceNotificaion notify : mNotifyLst) {
            String token = notify.tonkenizeURL(url);

            if (null != token)
                tokenUrl = token;
        }

        return tokenUrl;
    }

    public synchronized void registerNotify(DownloadServiceNotificaion notify) {
        mNotifyLst.add(notify);
    }

    /**
     * When the last listener is removed, the SD card manager is unregistered.
     */
    public synchronized void unreigsterNotify(DownloadServiceNotificaion notify) {
        mNotifyLst.remove(notify);

        if (mNotifyLst.isEmpty()) {
            // if no one is hooking the SD Card shutdown
            mSdCardMgr.unRegisterService();
        }
    }
}
