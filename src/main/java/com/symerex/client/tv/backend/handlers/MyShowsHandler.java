/*
 * Builds the My Shows list in up to three parts. Pending and then completed downloads come first,
 * under a downloads bar, only when there are any. A Favorites bar follows, with favorite channels
 * and then favorite shows, or an empty notice when neither adds anything. Last comes a History bar
 * with recently viewed items. The map argument is not read.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ChannelUtils;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.backend.ShowUtils;
import com.symerex.client.tv.ui.views.GuideBarDownloads;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideNotification;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Builds My Shows as the downloads, if any, then a Favorites section and a History section.
 */
public class MyShowsHandler implements IOrderHandler {
	protected MainActivity activity;

	public MyShowsHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public List<Serializable> processData(Map<String, List<Serializable>> map) {
		Profiler profiler = new Profiler("processData");
		List<Serializable> mainList = new ArrayList<Serializable>();
		
		//downloads, pending then completed, under their bar when there are any
		List<Object> downloads = new ArrayList<Object>();
		GuideListFiller.getPendingDownloads(activity, downloads);
		GuideListFiller.getCompletedDownloads(activity, downloads);
		// Without downloads, neither the downloads bar nor any entries are added, so the list
		// starts with Favorites.
		if (!downloads.isEmpty()) {
			mainList.add(new GuideBarDownloads(activity));
			for (Object download : downloads)
				mainList.add((Serializable) download);
		}
		
		//favorites
		GuideBarSpacer favoritesSpacer = new GuideBarSpacer(activity,
				(String) "Favorites");
		mainList.add(favoritesSpacer);
		// The size is taken after the Favorites bar, so only real favorites change it.
		int currentCount = mainList.size();
		// Channels get null in place of channel and promo arrays. Each call gets its own empty
		// set, so they do not dedupe against each other.
		ChannelUtils.prepareFavoriteChannels(activity, mainList, new HashSet<String>(),null, null);
		ShowUtils.prepareFavoriteShows(activity, mainList, new HashSet<String> ());
		// When no favorite was added, a notice is shown under the bar so the section is never
		// empty.
		if(currentCount == mainList.size())
			mainList.add(
					new GuideNotification(activity,
							String.format(Statics.getText(activity, R.raw.dictionary,
									(String) "my_shows_favorites_empty"))));
		
		//recently viewed
		GuideBarSpacer historySpacer = new GuideBarSpacer(activity, "History");
		mainList.add(historySpacer);
		GuideListFiller.prepareRecentlyViewed(activity, mainList);
		profiler.endTimer();
		return mainList;

	}
}
