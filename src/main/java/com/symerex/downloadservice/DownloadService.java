/*
 * An Android service that wires a file-backed store, a proxy, a worker engine and a binder
 * together in onCreate. It runs the engine on its own thread and hands the binder to bound
 * clients. onDestroy asks the engine to exit and then waits for that thread to finish.
 */
package com.symerex.downloadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {
	
	private Thread mServiceThread;
	
	private DownloadServiceProxy mProxy;
	
	private DownloadServiceBinder mBinder;
	
	private DownloadServiceEngine mEngine;
	
	private IDataBackend mDataBacked;
	
	private final static boolean DEBUG = true;

	@Override
	public void onCreate() {
		mDataBacked = new FileBackend(this);
		mProxy = new DownloadServiceProxy(mDataBacked,this);
		mEngine = new DownloadServiceEngine(mProxy);
		mBinder = new DownloadServiceBinder(mProxy);
		mServiceThread = new Thread(mEngine);
		mServiceThread.start();
	}

	@Override
	public void onDestroy() {
		try {
			mEngine.exit();
			// Blocks the caller until the engine's run method returns.
			mServiceThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public static final boolean Debug() {
		return DEBUG;
	}

	public static final void Log(String s) {
		System.out.println(s);
	}
	
}
