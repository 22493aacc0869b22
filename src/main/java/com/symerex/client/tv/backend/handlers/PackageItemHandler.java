/*
 * Returns the subscription items that ShopUtils builds for one offer and its top text, with no
 * navigation entries in front. The map argument is not read.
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

public class PackageItemHandler implements IOrderHandler {
	protected BoOffer offer;

	public PackageItemHandler(BoOffer offer) {
		this.offer = offer;
	}

	@Override
	public List<Serializable> processData(Map<String,List<Serializable>> map) {
		List<Serializable> subs = Arrays.asList(ShopUtils.prepareSubscriptionItems(MainActivity.getInstance(),
				offer, offer.xAddTopText));
		List<Serializable> results = new ArrayList<Serializable>();
		results.addAll(subs);
		// The fixed-size Arrays.asList view is copied into an ArrayList that callers can modify.
		ArrayList<Serializable> array = new ArrayList<Serializable>(results);
		return array;
	}
}
