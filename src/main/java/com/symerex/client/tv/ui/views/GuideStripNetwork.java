/*
 * Shows a VOD network as a guide strip with its logo, its display name and a count of videos.
 * Clicking it opens the next guide level, filled by PrepareVODNetworkHandler and filtered to this
 * network, VOD items and the element's genre, with the date-type flag set.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.PrepareVODNetworkHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GuideStripNetwork extends GuideStrip
{	
	public GuideStripNetwork(Context context, int picture, final BoSearchElement.BONavigatorElement network) {
		super(context, picture, null);
		init(context, network);
	}

	public void init(Context context, final BoSearchElement.BONavigatorElement network) {

		// The raw name is shown first and then replaced by the mapped network name when BONetwork
		// knows the name; the raw name is still the key for the logo and the click filter.
		setTitle(network.name);
		ArrayList<String> lst = new ArrayList<String>();
		lst.add(BackendUtils.getVODNetworkImageUrl(BONetwork
				.getMediaId(network.name)));
		setThumbnailUrl(lst);
		BONetwork vodNetworkMap = BONetwork.getMapByName(network.name);
		if (vodNetworkMap != null) {
			setTitle(vodNetworkMap.networkName);
		}
		// The dictionary text is a format string filled with network.count.
		setDetails(String.format(Statics.getText(context, R.raw.dictionary,
				"str_videos_inside"), network.count));
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Pair<String, Serializable>> filterList = new ArrayList<Pair<String, Serializable>>();
				Pair<String, Serializable> param1 = new Pair<String, Serializable>(
						"network", network.name);
				Pair<String, Serializable> param2 = new Pair<String, Serializable>(
						"queryRefType", "vod");
				Pair<String, Serializable> param3 = new Pair<String, Serializable>(
						"useDateType", true);

				Pair<String, Serializable> param4 = new Pair<String, Serializable>(
						"genre", network.xGenre);

				ServicePopulator populator = new ServicePopulator(
						MainActivity.getInstance(),
						PrepareVODNetworkHandler.class.getName(), true, param1,
						param2, param3, param4);
				// Uses the activity singleton rather than the passed context to open the next
				// level.
				MainActivity.getInstance().showNextGuide(true,
						1, 0, populator);
			}
		});
	}
}
