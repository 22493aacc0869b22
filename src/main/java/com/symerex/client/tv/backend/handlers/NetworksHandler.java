/*
 * Builds the Networks list. It starts with the "id_networks" promotions, then an "All Networks"
 * bar. Next come networks taken from the "network" navigator of two searches, one over vod and
 * episode items and one over series. Each search keeps only networks that BONetwork knows and
 * marks for the guide. The vod pass takes networks whose display type is "date", and the series
 * pass takes the others. The list is then filtered by GuideListFiller.excludeNetworksBasedConfig,
 * sorted by network name, and counted onto the bar.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworksHandler implements IOrderHandler {
	protected MainActivity activity;

	public NetworksHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public List<Serializable> processData(Map<String, List<Serializable>> map) {
		return loadNetworks(activity);
	}

	public static List<Serializable> loadNetworks(MainActivity activity) {
		Profiler profiler = new Profiler("NetworksHandler");
		List<Serializable> mainList = new ArrayList<Serializable>();
		List<BoShowBase> networks = new ArrayList<BoShowBase>();

		// show promotional content
		String[] promos = null;
		String promotionsPitch = "";
		BoTopMenuElement[] menuElements = DataServerCommunication.getInstance()
				.getConfiguration().menuElements;
		// When several elements have id "id_networks", the last one wins. With none, promos stays
		// null and the pitch stays empty.
		for (BoTopMenuElement elem : menuElements) {
			if (elem.id.equals("id_networks")) {
				promos = elem.promotions;
				promotionsPitch = elem.promotionPitch;
			}
		}
		GuideListFiller.preparePromo(activity, new HashSet<String>(), mainList,
				promos, promotionsPitch);

		// add spacer
		GuideBarSpacer spacer = new GuideBarSpacer(activity, "All Networks");
		mainList.add(spacer);
		// The count is measured from here, after the promos and the bar, so only network rows are
		// counted.
		int initCount = mainList.size();

		List<BoShowBase> allNetwors = new ArrayList<BoShowBase>();
		Set<String> existing = new HashSet<String>();
		//add VOD
		Profiler p = new Profiler("prepareNetworks VOD");
		BoSearchElement bo = DataServerCommunication.getInstance()
				.search4AllItems("", "vod,episode", "", "", "", 0, 1);
		if (bo != null && bo.navigators != null) {
			for (BoSearchElement.BONavigator nav : bo.navigators) {
				if (!"network".equals(nav.name)) {
					continue;
				}

				nav.sort(false);
				for (BoSearchElement.BONavigatorElement elem : nav.entries) {
					// Navigator entries are mapped by name to BONetwork. Names with no mapping, or
					// marked not to show in the guide, are skipped.
					BONetwork nw = BONetwork.getMapByName(elem.name);

					if (nw != null && nw.displayInGuide) {
						if (nw.displayType.equals("date") && !existing.contains("vod" + elem.name)) {
							BoShowBase show = new BoShowBase();
							show.name = elem.name;
							show.xEntriesCount = elem.count;
							show.type = "network";
							show.xNetworkName = nw.networkName;
							allNetwors.add(show);
							existing.add("vod" + elem.name);
						}
					}
				}
			}
		}
		p.endTimer();

		// add SERIES
		p = new Profiler("prepareNetworks SERIES");
		bo = DataServerCommunication.getInstance().search4AllItems("", "series",
				"", "", "", 0, 1);
		if (bo != null && bo.navigators != null) {
			for (BoSearchElement.BONavigator nav : bo.navigators) {
				if (!"network".equals(nav.name)) {
					continue;
				}

				nav.sort(false);
				for (BoSearchElement.BONavigatorElement elem : nav.entries) {
					BONetwork nw = BONetwork.getMapByName(elem.name);

					if (nw != null && nw.displayInGuide) {
						// Both passes use the same "vod" + name key. A name already taken by the
						// vod pass is therefore skipped here, so each network appears at most
						// once.
						if (!nw.displayType.equals("date") && !existing.contains("vod" + elem.name)) {
							BoShowBase show = new BoShowBase();
							show.name = elem.name;
							show.xEntriesCount = elem.count;
							show.type = "network";
							show.xNetworkName = nw.networkName;
							allNetwors.add(show);
							existing.add("vod" + elem.name);
						}
					}
				}
			}
		}
		p.endTimer();

		// cleanup networks
		BoShowBase[] nwrs =  GuideListFiller.excludeNetworksBasedConfig(allNetwors);
		BoShowBase.sort(BoVODShow.SORT_FIELD_NETWORK_NAME, nwrs, true);
		if (nwrs != null) {
			for (BoShowBase show : nwrs) {
				if(show instanceof BoShowBase){
					BoShowBase s = (BoShowBase)show;
					mainList.add(s);
					existing.add("network:" + s.name);
				}
			}
		}

		// With 3 promo rows, the bar and 12 networks, initCount is 4 and the size is 16, so the
		// bar shows 12.
		String sValue = String.format(
				Statics.getText(activity, R.raw.dictionary,
						(String) "genre_total_separator"),
				(mainList.size() - initCount));
		spacer.setValue(sValue);
		
		profiler.endTimer();
		return mainList;
	}
}
