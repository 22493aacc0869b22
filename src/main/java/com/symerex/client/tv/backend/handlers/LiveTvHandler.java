/*
 * Builds the Live TV guide list. Signed-out users get only the short channel list, with no header
 * bars. For signed-in users, the channel list is fetched and reduced by
 * GuideListFiller.removeChannelWithOutSKUID. Favorite channels and the Live TV promotions go into
 * a separate list, and all channels go into the main list. Both lists share one existing set. The
 * final order is favorites bar, favorites and promos, all-channels bar with its count, then all
 * channels.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ChannelUtils;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * handle processing "Live TV" menu item
 */
public class LiveTvHandler implements IOrderHandler {
	private MainActivity activity;

	public LiveTvHandler(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * The map argument is not read. The result depends only on the activity's sign-in state and on
	 * data pulled from DataServerCommunication.
	 */
	@Override
	public List<Serializable> processData(Map<String, List<Serializable>> map) {
		Profiler profiler = new Profiler("LiveTvHandler");
		List<Serializable> mainList = new ArrayList<Serializable>();
		List<Serializable> favoritePartList = new ArrayList<Serializable>();
		// channel part
		if (!activity.isUserAuthentificated()) {
			// Show Channel List
			ChannelUtils.prepareAllChannelsShort(activity, mainList);
		} else {
			// get all the channels
			BoChannel[] allChannels = DataServerCommunication.getInstance()
					.getAllChannels(activity, activity.getProfileHandler());
			allChannels = GuideListFiller
					.removeChannelWithOutSKUID(allChannels);
			// prepare promo
			Set<String> existing = new HashSet<String>();
			String[] promos = null;
			String promotionsPitch = "";
			BoTopMenuElement[] menuElements = DataServerCommunication.getInstance().getConfiguration().menuElements;
			// Each element whose id is "id_live_tv" overwrites the values, so the last match wins.
			// With no match, promos stays null and the pitch stays empty.
			for (BoTopMenuElement elem : menuElements) {
				if (elem.id.equals("id_live_tv")) {
					promos = elem.promotions;
					promotionsPitch = elem.promotionPitch;
				}
			}
			// Favorites are filled before promos, and both write into favoritePartList and the
			// same existing set. That same set is later handed to prepareAllChannels.
			ChannelUtils.prepareFavoriteChannels(activity, favoritePartList,
					existing, allChannels, promos);
			GuideListFiller.preparePromo(activity, existing, favoritePartList,
					promos, promotionsPitch);

			// add spacer if we have favorites
			if (favoritePartList.size() > 0) {
				// The favorites bar is added only when favorites or promos produced at least one
				// entry. It goes in at index 0 so it sits above them.
				favoritePartList.add(0, new GuideBarSpacer(activity, String.format(Statics.getText(
						activity, R.raw.dictionary,
						(String) "genre_favorite"), (String) "Channels")));
			}
			int currentCount = mainList.size();
			ChannelUtils.prepareAllChannels(activity, mainList, existing,
					allChannels);
			// The total counts the channels, not the channel promotions among them.
			int channelCount = 0;
			// Only BoChannel entries are counted. With 30 channels and 2 promotion entries in
			// mainList, the bar shows 30.
			for (Serializable item : mainList) {
				if (item instanceof BoChannel) {
					channelCount++;
				}
			}
			mainList.add(
					0,
					new GuideBarSpacer(activity, String.format(Statics.getText(
							activity, R.raw.dictionary, (String) "genre_all"),
							(String) "Channels"), String.format(
							Statics.getText(activity, R.raw.dictionary,
									(String) "genre_total_separator"),
							channelCount)));
			// The all-channels bar is inserted at index 0 first. The favorites block is then
			// inserted before it, so the favorites end up on top.
			mainList.addAll(0, favoritePartList);
			profiler.endTimer();
		}
		return mainList;
	}

}
