/*
 * Builds the shop screen list for a signed-in user: a header with the active subscriptions, then a
 * header with the offers still on sale. Purchases and all offers are fetched from the server. Each
 * purchase is matched to its offer by id, which copies status and timing data and sorts the offer
 * into subscribed or not. Trial offers are then reconciled with premium packages. If the user is
 * not authenticated the list comes back empty.
 */
package com.symerex.client.tv.backend.handlers;

import android.content.Context;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideNotification;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoOfferComparator;
import com.symerex.common.bo.BoPurchase;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopHandler implements IOrderHandler {

	public static final String TAG = "ShopHandler";
	protected Context context = MainActivity.getInstance();
	
	@Override
	public List<Serializable> processData(Map<String, List<Serializable>> collectedDataMap) {

		List<Serializable> result = new ArrayList<Serializable>();

		// The profiler is stopped only inside the authenticated branch.
		Profiler pr = new Profiler("prepareOffers");

		if (((MainActivity)context).isUserAuthentificated()) {

			// get available offers

			String profileId = ((MainActivity) context).getProfileId();
			BoAuthToken token = ((MainActivity)context).getToken();
			BoPurchase purchases[] = DataServerCommunication
				.getInstance()
				.getPurchases(context, profileId, "", true, true, token);

			BoOffer allAvailableOffers[] = DataServerCommunication.getInstance().getOfferByIDs(context, "");
			// A null offer list is treated as empty, and the available-offers header is then left
			// out.
			if (allAvailableOffers == null) {
				allAvailableOffers = new BoOffer[0];
			}
			ArrayList<BoOffer> notsubscribed = new ArrayList<BoOffer>(Arrays.asList(allAvailableOffers));

			ArrayList<BoOffer> subscribed = new ArrayList<BoOffer>();
				
			Set<String> availableTrials = new HashSet<String>();
			// Collects the upgradePackageId of each trial offer that isAvailableTrial reports as
			// usable for these purchases; offers with those ids are left off the sale list further
			// down.
			for(BoOffer bo : allAvailableOffers){
				// exclude offers not assotiated with package, such as promotion
				if ((null == bo.x_properties) || !"trial".equals(bo.offer_type)){
					continue;
				}
				if (bo.isAvailableTrial(purchases)){
					availableTrials.add(bo.x_properties.upgradePackageId);
				}
			}

			Map<String, BoOffer> allPremiumOffers = new HashMap<String, BoOffer>();
			if((allAvailableOffers != null) && (purchases != null)){

				for(BoPurchase purch : purchases){
					for (BoOffer offer : allAvailableOffers){
						// For each purchase that matches an offer, a free offer is only taken off
						// sale, and a premium one is also remembered for the trial pricing below.
						// The purchase's remaining duration, creation time and status are then
						// copied onto the offer.
						if (purch.offer_id.equals(offer.id)){

							if (offer.offer_type.equals("free")){
								notsubscribed.remove(offer);
								continue;
							}
							if (offer.offer_type.equals("premium")){
								allPremiumOffers.put(offer.id, offer);
							}
							
							offer.subscription_remaining_duration = purch.remaining_duration;
							offer.created_time = purch.created_time;
							offer.xStatus = purch.status;
							// An expired purchase leaves a non-trial offer on sale but withdraws
							// an expired trial; any other status makes the offer subscribed.
							if ("expired".equals(purch.status)){

								if ("trial".equals(offer.offer_type)){
									notsubscribed.remove(offer);
								}
							} else {
								subscribed.add(offer);

								notsubscribed.remove(offer);
							}
						}
					}
				}
			}

			// prepare header for subscribed packages
			String subscribedPackages = "shop_your_subscriptions";
			String subscribedPackagesString = String.format(Statics.getText(
					context, R.raw.dictionary, subscribedPackages));

			result.add(new GuideBarSpacer(context,
					subscribedPackagesString));
			
			Map<String,BoOffer> subscribedPremium = new HashMap<String, BoOffer>();
			
			
			// Subscribed offers are ordered by BoOfferComparator and flagged xSubscribed. When
			// there are none, a browse notification stands under the header instead.
			if (subscribed.size() > 0) {
			
				Collections.sort(subscribed, new BoOfferComparator());
				
				for (BoOffer offer: subscribed){

					if (offer.offer_type.equals("free")){
						
						continue;
					}
					
					if (offer.offer_type.equalsIgnoreCase("premium")){	
						subscribedPremium.put(offer.id, offer);
					}
					offer.xSubscribed = true;

					Log.d(TAG, "FREEPACK:" + offer.name);

					result.add(offer);
				}

			} else {
				
				result.add(new GuideNotification(context, String.format(Statics.getText(context, R.raw.dictionary, "shop_notification_brows"))));
			}

			
			if (null != allAvailableOffers && allAvailableOffers.length > 0 ){
				// prepare header for available packages
				String availablePackages = "shop_available_subscriptions";
				String availablePackagesString = String.format(Statics
					.getText(context, R.raw.dictionary, availablePackages));
				result.add(new GuideBarSpacer(context, availablePackagesString));
			}

			ArrayList<BoOffer> trialToRemove = new ArrayList<BoOffer>();
			// Example: premium offer P is actively subscribed and trial T has upgradePackageId P,
			// so T is dropped. If P's purchase had expired instead, P is only in allPremiumOffers,
			// and T stays on sale carrying P's price as premium_price.
			for(BoOffer bo: notsubscribed){
				
				if ("trial".equals(bo.offer_type)){
					if(subscribedPremium.containsKey(bo.x_properties.upgradePackageId)){
						trialToRemove.add(bo);
					} else if (allPremiumOffers.containsKey(bo.x_properties.upgradePackageId)) {
						bo.premium_price = allPremiumOffers.get(bo.x_properties.upgradePackageId).price;
					}
				}
			}
			// Removal runs in a second loop because removing from notsubscribed while iterating
			// over it would throw ConcurrentModificationException.
			for(BoOffer bo: trialToRemove){
				notsubscribed.remove(bo);
			}
			
			BoOffer[] notSubscribedOffer = (BoOffer[]) notsubscribed.toArray(new BoOffer[notsubscribed.size()]);
			// Offers are sorted by name and then passed through
			// ShopUtils.prepareHighlightedOffers, whose returned array is used from here on.
			BoOffer.sort("name", notSubscribedOffer, 1);
			notSubscribedOffer = ShopUtils.prepareHighlightedOffers(context, notSubscribedOffer);
			
			for (BoOffer offer: notSubscribedOffer){
				
				if ("trial".equals(offer.offer_type) && (subscribedPremium.containsKey(offer.x_properties.upgradePackageId))){
					continue; // already subscribed on package and trial.
				}
					
				// Suspended offers, the configured free package (matched by name) and packages
				// that have an available trial are left out. The rest are added flagged as not
				// subscribed.
				if (!offer.is_suspended) {
					
					if (offer.name.equals(DataServerCommunication.getInstance().getConfiguration().freePackage.name)){
						continue;
					}
					
					if (availableTrials.contains(offer.id)){
						continue;
					}
					
					offer.xSubscribed = false;
					
					result.add(offer);
				}
			}

			pr.endTimer();
		}
		return result;
	}
}
