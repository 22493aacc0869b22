/*
 * Background thread that asks the logging manager to send queued general logs, then waits five
 * seconds, repeating until interrupted. getInstance hands back the running thread or creates a
 * new, unstarted one that the caller must start. cancelSending ends the loop.
 */
package com.symerex.common.logging;

import android.content.Context;

public class BackgroundLogsSender extends Thread {
	
	private Context mContext;
	private static BackgroundLogsSender mInstance = null;
	private static final int DELAY = 5000;
	
	private BackgroundLogsSender(Context context) {
		mContext = context;
	}
	
	public static BackgroundLogsSender getInstance(Context context) {
		// A thread that has finished, or was created but never started, is not alive. In either
		// case a new instance replaces it, so calling twice before start() yields two different
		// objects.
		if ((mInstance == null) || (mInstance != null && mInstance.isAlive() == false)) {
			mInstance = new BackgroundLogsSender(context);
		}
		return mInstance;
	}

	@Override
	public void run() {
		// An interrupt during sending is caught by this check. One during the sleep throws, and
		// the catch breaks out of the loop.
		while (!isInterrupted()) {
			LoggingManager.getInstance(mContext).sendGeneralLogs();
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	
	public void cancelSending() {
		this.interrupt();
	}
}
