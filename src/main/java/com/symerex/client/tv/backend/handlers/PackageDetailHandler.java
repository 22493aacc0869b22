/*
 * Returns the detail list for one offer: the guide navigation entries first, then the subscription
 * details that ShopUtils builds from the offer and its top text. The map argument is not read.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoOffer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PackageDetailHandler implements IOrderHandler {
	protected BoOffer offer;

	public PackageDetailHandler(BoOffer offer) {
		this.offer = offer;
	}

	@Override
	public List<Serializable> processData(Map<String,List<Serializable>> map) {
		List<Serializable> menu = Arrays.asList(
				MainActivity.getInstance()
						.getGuideBarNavigation(false, false, null));
		List<Serializable> subs = Arrays.asList(ShopUtils
				.prepareSubscriptionDetails(MainActivity.getInstance(), offer,
						offer.xAddTopText));
		List<Serializable> results = new ArrayList<Serializable>();
		results.addAll(menu);
		results.addAll(subs);
		// Arrays.asList gives fixed-size views over the arrays, so the entries are copied into an
		// ArrayList that callers can grow.
		ArrayList<Serializable> array = new ArrayList<Serializable>(results);
		return array;
	}
}
