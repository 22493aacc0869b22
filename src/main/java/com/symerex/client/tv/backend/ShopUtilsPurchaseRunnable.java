/*
 * Creates a purchase transaction for an offer and calls the server a second time if the first call
 * returns false. On success it posts the optional callback to the UI thread, dismisses the
 * progress dialog, calls removeSplashScreen and opens the live TV menu element, then logs a
 * seven-day trial subscribe event. On failure it logs the common error message and shows the
 * common error dialog.
 */
package com.symerex.client.tv.backend;

import android.app.ProgressDialog;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.ui.views.GuideStripSubscriptionDetail;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.locals.bo.BoTopMenuElementExt;
import com.symerex.common.logging.bo.BoLogVending;
import com.symerex.common.utils.Messages;

/** Runnable that creates a purchase transaction, retrying it once on failure. */
final class ShopUtilsPurchaseRunnable implements Runnable {
	final MainActivity activity; 
	final BoOffer detailOf;
	final Runnable successCallback;
	final ProgressDialog pd;

	/**
	 * pd must be non-null because run dismisses it on every path; successCallback may be null and
	 * is then skipped.
	 */
	ShopUtilsPurchaseRunnable(MainActivity activity, BoOffer detailOf,
			Runnable successCallback, ProgressDialog pd) {
		this.activity = activity;
		this.detailOf = detailOf;
		this.successCallback = successCallback;
		this.pd = pd;
	}

	@Override
	public void run() {
		String profileId = activity.getProfileId();
		BoAuthToken token = activity.getToken(); 

		// first attempt
		boolean transaction_id = (DataServerCommunication.getInstance().createPurchaseTransaction(activity, detailOf, profileId, token));
    	// A false result from the first call triggers exactly one more try; a second false goes to
    	// the error branch.
    	if (!transaction_id) {
        	// second attempt
    		transaction_id = (DataServerCommunication.getInstance().createPurchaseTransaction(activity, detailOf, profileId, token)); 
		}
    	
        // check result in second attempt
        if (transaction_id) {
        	// success
			if (successCallback != null) {
				// The callback is posted rather than run inline, so it executes on the UI thread
				// of the singleton activity, which is not necessarily the activity field.
				MainActivity.getInstance().runOnUiThread(successCallback);
			}
        	pd.dismiss();
			activity.removeSplashScreen();
			final BoTopMenuElementExt menuElement = activity.getHandlerGuideBarNavigation().findElementById("id_live_tv");
			activity.initMenuElement(menuElement);
        	// The package type and the 7d duration are fixed here, whatever the offer's own terms.
        	BoLogVending.LogInAppVendingEvents(BoLogVending.VUT.SUBSCRIBE, "GUIDE", detailOf.id, null, null, BoLogVending.VPT.pkgTRIAL, "7d");
        }
        else {
        	BoLogVending.LogInAppVendingErrors(null, null, (String)Messages.getInstance().getMessageByKey(activity, "common_error", null).second, BoLogVending.VUT.SUBSCRIBE, "GUIDE", detailOf.id, null, null, BoLogVending.VPT.pkgTRIAL, "7d");
        	GuideStripSubscriptionDetail.displayCommonErrorDialog();
    	}
        // Dismisses the dialog on the failure path; on success it was already dismissed above.
        pd.dismiss();
	}
}
