package com.symerex.client.tv.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.common.utils.IProfileHandler;

/**
 * Authenticates the user off the UI thread and then reports to the RESULT_RECEIVER extra.
 */
public class AuthenticationService extends IntentService {
	public static String TAG = "AuthenticationService";

	public AuthenticationService() {
		super("AuthenticationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver resultReceiver = (ResultReceiver) intent.getExtras().get(LoaderService.RESULT_RECEIVER);
		IProfileHandler profileHandler = MainActivity.getInstance().getProfileHandler();
		profileHandler.doAuthenticationProcess(resultReceiver);
		// When the user is asked to turn Wi-Fi off, that path sends the result itself once done.
		if (!profileHandler.shouldDelayResultReceiver()) {
			Log.d(TAG, "authentication finished");
			resultReceiver.send(1, new Bundle());
		}
	}
}
