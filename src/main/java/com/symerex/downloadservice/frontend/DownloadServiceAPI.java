package com.symerex.downloadservice.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.symerex.downloadservice.DownloadService;
import com.symerex.downloadservice.DownloadServiceBinder;
import com.symerex.downloadservice.message.Error;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Settings;
import com.symerex.downloadservice.message.Status;

/**
 * Client-side wrapper that binds to DownloadService and forwards each call to its binder. Every
 * operation except connect and disconnect needs a received binder.
 */
public class DownloadServiceAPI {
	private Context mCtx;
	private DownloadServiceBinder mBinder = null;
	/**
	 * One connection instance is reused so that unbindService gets the same object that
	 * bindService was given.
	 */
	private DLSConnection mConnection = new DLSConnection();
	private boolean mBound = false;
	private DownloadServiceNotificaion mNotify = null;

	public DownloadServiceAPI(Context Ctx, DownloadServiceNotificaion notify) {
		this.mCtx = Ctx;
		this.mNotify = notify;

	}

	/**
	 * Binding is asynchronous. mBinder stays null until onServiceConnected runs, so a call made
	 * straight after this throws DownloadServiceException.
	 */
	public void connectDownloadService() {
		_bindService();
	}

	public void disconnectDownloadService() {
		_unbindService();
	}

	public boolean isServiceConnected() {
		return (mBinder != null);
	}

	public void pauseService() throws DownloadServiceException {
		_testBound();
		mBinder.pauseService();
	}

	public void resumeService() throws DownloadServiceException {
		_testBound();
		mBinder.resumeService();
	}

	public boolean isServicePaused() throws DownloadServiceException {
		_testBound();
		return mBinder.isServicePaused();

	}

	public void requestDownload(Request req) throws DownloadServiceException {
		_testBound();
		mBinder.requestDownload(req);
	}

	public boolean reorderRequest(Request req, int position)
			throws DownloadServiceException {
		_testBound();
		return mBinder.reorderRequest(req, position);
	}

	public void removeDownload(Request req) throws DownloadServiceException {
		_testBound();
		mBinder.removeDownload(req);
	}

	public Request[] listPendingDownloads() throws DownloadServiceException {
		_testBound();
		return mBinder.listPendingDownloads();
	}

	public Error[] listErrors() throws DownloadServiceException {
		_testBound();
		return mBinder.listErrors();
	}

	public void removeError(Error error) throws DownloadServiceException {
		_testBound();
		mBinder.removeError(error);
	}

	public Status serviceStatus() throws DownloadServiceException {
		_testBound();
		return mBinder.serviceStatus();
	}

	public Settings serviceSettings() throws DownloadServiceException {
		_testBound();
		return mBinder.serviceSettings();
	}

	public void setServiceSettings(Settings settings)
			throws DownloadServiceException {
		_testBound();
		mBinder.setServiceSettings(settings);

	}

	private void _bindService() {
		// put some code here to handle the bind unbind correctly.
		if (mBinder == null || mBinder.isBinderAlive() == false) {
			// Binds only when no binder is held or the held one has died. BIND_AUTO_CREATE starts
			// the service if it is not running.
			mCtx.bindService(new Intent(mCtx, DownloadService.class),
					mConnection, Context.BIND_AUTO_CREATE);
			mBound = true;
		}

	}

	private void _unbindService() {
		if (mBinder != null && mBinder.isBinderAlive() == true) {
			// The callback is unregistered before unbinding, so the service stops calling into
			// this client.
			if (mNotify != null) {
				mBinder.unregisterNotify(mNotify);
			}
		}
		if (mBound) {
			mCtx.unbindService(mConnection);
			mBound = false;
		}
		mBinder = null;
	}

	/**
	 * Shared guard for every forwarding method. It checks only that a binder was received, not
	 * whether it is still alive.
	 */
	private void _testBound() throws DownloadServiceException {
		if (mBinder == null) {
			throw new DownloadServiceException("Download Service not bound");
		}

	}

	private class DLSConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBinder = (DownloadServiceBinder) service;
			// Registration happens after mBinder is set, so API calls already succeed when
			// serviceBound fires.
			if (mNotify != null) {
				mBinder.registerNotify(mNotify);
				mNotify.serviceBound();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mBinder = null;
			// The binder is cleared first, so calls made from serviceUnbound fail through
			// _testBound.
			if (mNotify != null) {
				mNotify.serviceUnbound();
			}
		}

	}
}
