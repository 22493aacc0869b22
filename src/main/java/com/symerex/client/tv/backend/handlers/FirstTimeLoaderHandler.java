/*
 * Refreshes the subscribed offers and, unless the app was just opened by a push alert or a deep
 * link, re-initialises the selected menu element on the UI thread. The re-init is skipped by the
 * first call that sees an alert extra or a non-Facebook deep link while the deeplink-not-found
 * flag is false, so the launch target is kept. Later calls always re-init because firstTimeUse is
 * then false. It always returns an empty list.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.locals.bo.BoTopMenuElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirstTimeLoaderHandler implements IOrderHandler {
	protected boolean firstTimeUse = true;
	/**
	 * Together with position, these pick the element to mark when it matches the selected one.
	 */
	ArrayList<BoTopMenuElement> topMenuElements;
	int position;

	public FirstTimeLoaderHandler(ArrayList<BoTopMenuElement> topMenuElements, int position){
		this.topMenuElements = topMenuElements;
		this.position = position;
	}
	
	@Override
	public List<Serializable> processData(Map<String, List<Serializable>> input) {
		List<Serializable> items = new ArrayList();
		String gcmMessage = MainActivity.getInstance().getIntent().getStringExtra("alert");
		boolean startedViaDeeplink = false;
		if(MainActivity.getInstance().getIntent().getData() != null){
			startedViaDeeplink = true;
		}

		// load now available offers
		DataServerCommunication.getInstance().loadSubscibedOffers(MainActivity.getInstance(), MainActivity.getInstance().getProfileHandler());
		// Skipping needs all three: no deeplink-not-found flag, a launch reason (alert extra, or
		// intent data that is not a Facebook action), and this being the first use.
		if(!MainActivity.getInstance().isDeeplinkNotFound() && (gcmMessage != null || (startedViaDeeplink && !MainActivity.getInstance().isFacebookAction(MainActivity.getInstance().getIntent()))) && firstTimeUse){
			firstTimeUse = false;
		}else{
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.getInstance().initMenuElement(MainActivity.getInstance().getGuideBarNavigation().getSelectedMenuelement());
					if (MainActivity.getInstance().getGuideBarNavigation().getSelectedMenuelement().id.equals(topMenuElements.get(position).id)) {
						MainActivity.getInstance().getGuideBarNavigation().markElement(topMenuElements.get(position));
					}
				}
			});
		}

		// Cleared on both branches, so the skip can happen at most once per handler instance.
		firstTimeUse = false;

		return items;
	}
}
