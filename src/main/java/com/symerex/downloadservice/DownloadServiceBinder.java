/*
 * The binder handed to bound clients, which forwards each call to the shared DownloadServiceProxy.
 * The calls pause and resume the engine; queue, reorder and remove download requests; list pending
 * requests and errors; read status and settings; and register notification callbacks. It holds no
 * state beyond the proxy reference.
 */
package com.symerex.downloadservice;

import android.os.Binder;

import com.symerex.downloadservice.frontend.DownloadServiceNotificaion;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Settings;
import com.symerex.downloadservice.message.Status;

public class DownloadServiceBinder extends Binder {
	private DownloadServiceProxy mProxy;


	public DownloadServiceBinder(DownloadServiceProxy proxy) {
		mProxy = proxy;
	}
	
	public boolean pauseService() {
		//TODO: might need asynchronous call to return result instead.
		mProxy.pauseEngine();
		// Reports true whatever the proxy does.
		return true;
	}
	
	public boolean resumeService() {
		mProxy.resumeEngine();
		return true;
	}
	
	public boolean isServicePaused() {
		return mProxy.isServicePaused();
	}
	
	public boolean requestDownload(Request request) {
		// The result is true regardless of whether the request was accepted.
		mProxy.requestDownload(request);
		//TODO: return something else
		return true;
	}
	
	public boolean reorderRequest(Request request, int order) {
		return mProxy.reorderRequest(request, order);
	}
	
	public boolean removeDownload(Request request) {
		// This method returns false whatever the proxy did with the request.
		mProxy.removeRequest(request, true);
		//TODO:return something else...
		return false;
		
	}
	/**
	 * Might need to add many more notifications to be registered.
	 */
	public void registerNotify(DownloadServiceNotificaion notification) {
		mProxy.registerNotify(notification);
	}
	
	
	public void unregisterNotify(DownloadServiceNotificaion notification) {
		mProxy.unreigsterNotify(notification);
	}
	
	public Request[] listPendingDownloads() {
		return mProxy.listRequests();
	}
	
	/**
	 * The name is fully qualified so that it is not confused with java.lang.Error.
	 */
	public com.symerex.downloadservice.message.Error[] listErrors() {
		return mProxy.listErrors();
	}
	
	public void removeError(com.symerex.downloadservice.message.Error error) {
		mProxy.removeError(error);
	}
	
	public Status serviceStatus() {
		return mProxy.status();
	}
	
	public Settings serviceSettings() {
		return mProxy.settings();
	}
	
	public void setServiceSettings(Settings settings) {
		mProxy.setSettings(settings);
	}
	
}
