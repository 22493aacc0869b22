/*
 * Handles a click on a subscribe confirmation by showing a non-cancellable progress dialog and
 * starting a worker thread. That thread creates a purchase transaction for the offer and retries
 * once when the first call returns false. On success it shows the success dialog built from params
 * and the offer, calls subscriptionSucces on the subscription view, and logs a premium subscribe
 * event whose duration is the offer's remaining subscription days. On failure it shows the common
 * error dialog and logs the common error message. The worker dismisses the progress dialog
 * whichever way it ends.
 */
package com.symerex.client.tv.backend;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideStripSubscriptionDetail;
import com.symerex.client.tv.ui.views.MHDSubscription;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.logging.bo.BoLogVending;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.Statics;

import java.util.Map;

/** Listener class responsible for running a subscription task in a separated thread. */
final class ShopUtilsSubscribeListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final BoOffer detailOf;
	/**
	 * Passed unchanged to the success dialog; it is not read here.
	 */
	final Map params;

	ShopUtilsSubscribeListener(MainActivity activity, BoOffer detailOf,
			Map params) {
		this.activity = activity;
		this.detailOf = detailOf;
		this.params = params;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is created on the clicking thread with the activity as its context and shown
		// after the worker starts.
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle(detailOf.name);
		// With no arguments, String.format only resolves escapes such as %% in the dictionary
		// text.
		String msg = String.format(Statics.getText(activity, R.raw.dictionary, "subscriptions_loading_subscribing")); 
		pd.setMessage(msg);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		(new Thread(new Runnable() { @Override public void run() {
			// variable initialization
			String profileId = activity.getProfileId();
			BoAuthToken token = activity.getToken();
			// first attempt
    		boolean transaction_id = DataServerCommunication.getInstance().createPurchaseTransaction(activity, detailOf, profileId, token);
        	if (!transaction_id) {
            	// second attempt
        		transaction_id = DataServerCommunication.getInstance().createPurchaseTransaction(activity, detailOf, profileId, token); 
			}
        	
			// check result in the second attempt
            if (transaction_id) {
				GuideStripSubscriptionDetail.displayDialog("sub_success", params, detailOf);
				MHDSubscription.getInsance().subscriptionSucces();
				pd.dismiss();
				// The duration string is the remaining day count followed by d, so 30 becomes 30d.
				BoLogVending.LogInAppVendingEvents(BoLogVending.VUT.SUBSCRIBE, "GUIDE", detailOf.id, null, null, BoLogVending.VPT.pkgPREMIUM,  detailOf.subscription_remaining_duration + "d");
			}
			else {
            	// show error dialog
            	GuideStripSubscriptionDetail.displayCommonErrorDialog();
            	BoLogVending.LogInAppVendingErrors(null, null, (String)Messages.getInstance().getMessageByKey(activity, "common_error", null).second, BoLogVending.VUT.SUBSCRIBE, "GUIDE", detailOf.id, null, null, BoLogVending.VPT.pkgPREMIUM, detailOf.subscription_remaining_duration + "d");
			}
            pd.dismiss();
		}})).start();
		// Shown on the calling thread once the worker is running; the worker's dismiss calls close
		// it.
		pd.show();
	}
}
