package com.symerex.client.tv.backend;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Pair;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.GotoPackageDetailHandler;
import com.symerex.client.tv.ui.views.GuideNotification;
import com.symerex.client.tv.ui.views.GuideStripSubscriptionDetail;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoTopElementsMap;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for the shop: which offer to show for a package, subscribing to it, its detail page and
 * the subscription state of the items the strips show.
 */
public class ShopUtils {

	/**
	 * The trial among the offers with this name unless the user's trial has expired, else the
	 * premium offer (the one named so, or the package the trial upgrades to). Falls back to the
	 * first offer with the name, so a known name never gives null.
	 */
	public static BoOffer getTrialOrPremiumPackage(Context context, String name) {
		BoOffer[] offers = DataServerCommunication.getInstance().getOffersbyName(context, name);
		Map<String, BoOffer> expired = DataServerCommunication.getCacheService().getExpiredOffersMapByOfferID(context,
				((MainActivity) context).getProfileHandler());
		BoOffer premium = null;
		for (BoOffer offer : offers) {
			if (BoOffer.OFFER_TYPE_TRIAL.equalsIgnoreCase(offer.offer_type)) {
				if (!expired.containsKey(offer.id)) {
					return offer;
				}
				if (premium == null && offer.x_properties != null && offer.x_properties.upgradePackageId != null) {
					BoOffer[] upgrades = DataServerCommunication.getInstance().getOfferByIDs(context, offer.x_properties.upgradePackageId);
					if (upgrades.length > 0) {
						premium = upgrades[0];
					}
				}
			} else if (premium == null && BoOffer.OFFER_TYPE_PREMIUM.equalsIgnoreCase(offer.offer_type)) {
				premium = offer;
			}
		}
		return premium != null ? premium : offers[0];
	}

	/**
	 * Asks the user to confirm; the confirm button runs the purchase (ShopUtilsSubscribeListener).
	 */
	public static void subscribe2Package(MainActivity activity, BoOffer offer) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("PACKAGENAME", offer.name);
		Messages.getInstance().showAlert(activity, "confirm_sub", false, new ShopUtilsDismissListener(),
				new ShopUtilsSubscribeListener(activity, offer, params), params);
	}

	/**
	 * Purchases without asking, behind a progress dialog; successCallback runs on the UI thread
	 * once the purchase went through.
	 */
	public static void subscribe2Package(MainActivity activity, BoOffer offer, Runnable successCallback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle(offer.name);
		pd.setMessage(String.format(Statics.getText(activity, R.raw.dictionary, "subscriptions_loading_subscribing")));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		(new Thread(new ShopUtilsPurchaseRunnable(activity, offer, successCallback, pd))).start();
		pd.show();
	}

	public static void goToPackageDetails(Context context, BoShowBase show) {
		goToPackageDetails((MainActivity) context, show, null);
	}

	/**
	 * Opens the page of the packages holding the show, on the UI thread, and closes pd if given.
	 */
	public static void goToPackageDetails(final MainActivity activity, BoShowBase show, final ProgressDialog pd) {
		final Pair<String, Serializable> param = new Pair<String, Serializable>("show", show);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ServicePopulator sp = new ServicePopulator(activity, GotoPackageDetailHandler.class.getName(), true, param);
				activity.showNextGuide(true, 1, 0, sp);
				if (pd != null) {
					pd.dismiss();
				}
			}
		});
	}

	public static Serializable[] prepareSubscriptionDetails(MainActivity activity, BoOffer offer) {
		return prepareSubscriptionDetails(activity, offer, false);
	}

	/**
	 * The offer's detail strip, under the "subscriptions_by_show" text when addTopText is set.
	 */
	public static Serializable[] prepareSubscriptionDetails(MainActivity activity, BoOffer offer, boolean addTopText) {
		ArrayList<Serializable> result = new ArrayList<Serializable>();
		if (addTopText) {
			result.add(new GuideNotification(activity, String.format(Statics.getText(activity, R.raw.dictionary, "subscriptions_by_show"))));
		}
		result.add(new GuideStripSubscriptionDetail(activity, offer));
		return result.toArray(new Serializable[result.size()]);
	}

	/**
	 * The offer's details followed by the channels, series and movies of its sku_ids_list.
	 */
	public static Serializable[] prepareSubscriptionItems(MainActivity activity, BoOffer offer, boolean addTopText) {
		List<Serializable> result = new ArrayList<Serializable>(Arrays.asList(prepareSubscriptionDetails(activity, offer, addTopText)));
		if (offer.x_properties != null && !StrUtil.isNullOrEmpty(offer.x_properties.sku_ids_list)) {
			Set<String> skuIds = new HashSet<String>(Arrays.asList(offer.x_properties.sku_ids_list.split(",")));

			ArrayList<BoChannel> channels = new ArrayList<BoChannel>();
			BoChannel[] allChannels = DataServerCommunication.getInstance().getAllChannels(activity, activity.getProfileHandler());
			BoChannel.sort(BoShowBase.SORT_FIELD_NAME, allChannels, true);
			for (BoChannel channel : allChannels) {
				if (channel.sku_ids != null && !Collections.disjoint(skuIds, Arrays.asList(channel.sku_ids))) {
					channels.add(channel);
				}
			}
			// programs make the channel rows clickable
			ChannelUtils.getAllProgramsByChannelId(channels.toArray(new BoChannel[channels.size()]));
			for (BoChannel channel : channels) {
				channel.xRelatedprograms = DataServerCommunication.getProgramsByChannel(channel);
				result.add(channel);
			}

			BoVODShow[] shows = DataServerCommunication.getInstance().getVODShowsByGenreAndType(activity,
					activity.getProfileHandler(), "", "", "series,vod,episode", "", offer.x_properties.sku_ids_list);
			BoShowBase.sort(BoShowBase.SORT_FIELD_NAME, shows, true);
			for (BoVODShow show : shows) {
				if ("series".equals(show.type) || show.isMovie()) {
					result.add(show);
				}
			}
		}
		return result.toArray(new Serializable[result.size()]);
	}

	/**
	 * Moves the offers listed for "id_subscriptions" in the configuration's top elements to the
	 * front, in that order, followed by the others.
	 */
	public static BoOffer[] prepareHighlightedOffers(Context context, BoOffer[] offers) {
		BoTopElementsMap elements = null;
		if (DataServerCommunication.getInstance().getConfiguration() != null) {
			elements = BoTopElementsMap.find(DataServerCommunication.getInstance().getConfiguration().topElementsMap,
					"id_subscriptions");
		}

		if (elements != null && elements.topElements != null) {
			ArrayList<BoOffer> result = new ArrayList<BoOffer>();
			Set<String> uniqueItems = new HashSet<String>();
			// add hot offers first
			for (String id : elements.topElements) {
				for (BoOffer offer : offers) {
					if (offer.id.equalsIgnoreCase(id) && uniqueItems.add(offer.id)) {
						result.add(offer);
						break;
					}
				}
			}
			// then other offers
			for (BoOffer offer : offers) {
				if (!uniqueItems.contains(offer.id)) {
					result.add(offer);
				}
			}
			offers = result.toArray(new BoOffer[result.size()]);
		}
		return offers;
	}

	/**
	 * Sets xIsAuthenticated, xIsSubscribed and xIsTrial from the user's purchases: subscribed
	 * through a trial, or not subscribed with a trial still available for the show.
	 */
	public static void setSubscriptionRestrictions(Context context, BoShowBase show) {
		MainActivity activity = (MainActivity) context;
		show.xIsAuthenticated = activity.isUserAuthentificated();
		show.xIsSubscribed = false;
		show.xIsTrial = false;
		if (show.xIsAuthenticated) {
			BoOffer offer = DataServerCommunication.getInstance().getOfferIfSubscribed(context, activity.getProfileHandler(), show);
			show.xIsSubscribed = offer != null;
			if (offer == null) {
				offer = DataServerCommunication.getInstance().getTrialorPremiumPackage4Show(context, activity.getProfileHandler(), show);
			}
			show.xIsTrial = offer != null && BoOffer.OFFER_TYPE_TRIAL.equalsIgnoreCase(offer.offer_type);
		}
	}
}
