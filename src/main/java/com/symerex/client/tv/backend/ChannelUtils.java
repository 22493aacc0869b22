package com.symerex.client.tv.backend;

import android.content.Context;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideStripDetail;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoTopElementsMap;
import com.symerex.common.responses.bo.BoConfiguration;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains helper methods for service calls and preparing lists of
 * channels to be displayed.
 */
public class ChannelUtils {

    private static final String TAG = "ChannelUtils";

    /**
     * Finds GuideBarSpacer object in result list and fills it with specified
     * text. Assumes single GuideBarSpacer object.
     * 
     * @param result
     *            list of channels to find GuideBarSpacer object in.
     * @param text
     *            text to fill with.
     */
    public static void fillChannelsSeparatorText(List<Serializable> result,
	    int text) {
	// Only the first spacer in the list is updated. The text is a number, such as the channel
	// count.
	for (Serializable channel : result) {
	    if (channel instanceof GuideBarSpacer) {
		((GuideBarSpacer) channel).setSeparatorText(text);
		break;
	    }
	}
    }

    /**
     * Finds GuideBarSpacer object in result list and fills it with text
     * corresponding with specified genre name and number of channels.
     * 
     * @param result
     *            list of channels to find GuideBarSpacer object in.
     * @param genreName
     *            name of genre to find.
     * @param countLive
     *            number of live channels in the genre.
     * @param countVod
     *            number of vod channels in the genre.
     */
    public static void fillChannelsSeparatorGenreText(
	    List<Serializable> result, String genreName, int countLive,
	    int countVod) {
	// Skips a spacer whose text already equals the genre name and updates the first other one.
	for (Serializable channel : result) {
	    if (channel instanceof GuideBarSpacer
		    && !((GuideBarSpacer) channel).getText().equals(genreName)) {
		((GuideBarSpacer) channel).setSeparatorGenreText(genreName,
			countLive, countVod);
		break;
	    }
	}
    }

    /**
     * Gets programs for specified channels by making a service call to
     * backend. Caches programs in DataServerCommunication by channel id to
     * provide data for other lists.
     * 
     * @param channels
     *            array of channels to get programs for.
     */
    public static void getAllProgramsByChannelId(BoChannel[] channels) {
	Profiler profiler = new Profiler("getAllProgramsByChannelId");
	// Null channels give an empty id list, but the request and the cache reset below still run.
	ArrayList<String> channelsNotRequested = new ArrayList<String>();
	if (channels != null) {
	    for (BoChannel channel : channels) {
		channelsNotRequested.add(channel.id);
	    }
	}

	// Truncates to the start of the current local hour, then converts to seconds. For example,
	// 14:37:12 becomes 14:00:00.
	Calendar c = new GregorianCalendar();
	c.set(Calendar.MINUTE, 0);
	c.set(Calendar.SECOND, 0);
	c.set(Calendar.MILLISECOND, 0);

	BoProgram[] programs = DataServerCommunication
		.getInstance()
		.getAllChannelsProgram(
			channelsNotRequested
				.toArray(new String[channelsNotRequested.size()]),
			c.getTimeInMillis() / 1000);

	// The cache is emptied on every call, so only the channels from the latest request have
	// programs. A null or empty response leaves it empty. Each channel keeps its programs in
	// response order.
	DataServerCommunication.getInstance().programs.clear();
	if (programs != null && programs.length > 0) {
	    for (BoProgram program : programs) {
		if (!DataServerCommunication.getInstance().programs
			.containsKey(program.channel_id)) {
		    DataServerCommunication.getInstance().programs.put(
			    program.channel_id, new ArrayList<BoProgram>());
		}
		DataServerCommunication.getInstance().programs
			.get(program.channel_id).add(program);
	    }
	}
	profiler.endTimer();
    }

    /**
     * Prepares all channels for display in list. Via service calls, sets
     * highlighted channels to beginning of list, sets related programs, number
     * of channels to display in separator, and adds promos.
     * 
     * @param context
     *            this activities context.
     * @param result
     *            list to be filled with channels.
     * @param uniqueItems
     *            set used to ensure uniqueness of items in result.
     * @param channels
     *            array of channels to be filled, if array is empty then service
     *            call is made to get all channels.
     */
    public static void prepareAllChannels(Context context,
	    List<Serializable> result, Set<String> uniqueItems,
	    BoChannel[] channels) {

	Profiler profiler = new Profiler("prepareAllChannels");

	// channels must not be null here. An empty array loads every channel, dropping those without a
	// SKU id.
	if (channels.length == 0) {
	    channels = GuideListFiller.removeChannelWithOutSKUID(DataServerCommunication
		    .getInstance().getAllChannels(context,
			    ((MainActivity) context).getProfileHandler()));
	}
	// Sort by name first, then move highlighted channels to the front. The result keeps
	// highlighted channels in configured order and the rest alphabetical.
	BoChannel.sort(BoShowBase.SORT_FIELD_NAME, channels, true);
	channels = prepareHighlightedChannels(channels);
	// Must run before getProgramsByChannel below, which reads the cache this fills.
	getAllProgramsByChannelId(channels);

	BoConfiguration config = DataServerCommunication.getInstance()
		.getConfiguration();

	// Offers are keyed by name, so when names repeat the later offer overwrites the earlier one.
	Map<String, BoOffer> allOffersByName = new HashMap<String, BoOffer>();
	for (BoOffer offer : DataServerCommunication.getInstance()
		.getOfferByIDs(context, "")) {
	    allOffersByName.put(offer.name, offer);
	}

	if (channels != null) {
	    int numberToDisplay = 0;
	    for (BoChannel channel : channels) {
		// The "program:" key is shared with prepareFavoriteChannels, so a channel already listed
		// as a favorite is not added again.
		if (!uniqueItems.contains("program:" + channel.id)) {
		    channel.xRelatedprograms = DataServerCommunication
			    .getProgramsByChannel(channel);
		    channel.xIsHearted = false;

		    result.add(channel);
		    uniqueItems.add("program:" + channel.id);
		    numberToDisplay++;
		}
		// Runs for every channel, including ones skipped above as already present.
		insertChannePromoAfterChannel(context, result, config, channel);
	    }

	    // Counts only channels added by this call.
	    fillChannelsSeparatorText(result, numberToDisplay);
	}
	profiler.endTimer();
    }

    /**
     * Inserts promo items after specified channel if the user has no
     * subscribed offer for the channel and promotions are configured for it.
     * 
     * @param context
     *            this activities context.
     * @param result
     *            list to insert promo in.
     * @param config
     *            config information.
     * @param channel
     *            channel item being checked.
     */
    private static void insertChannePromoAfterChannel(Context context,
	    List<Serializable> result, BoConfiguration config, BoChannel channel) {
	// context must be a MainActivity. Promos are added only when config and context are present
	// and the user has no subscribed offer for the channel.
	if (config != null
		&& context != null
		&& DataServerCommunication.getInstance()
			.getOfferIfSubscribed(
				(MainActivity) context,
				((MainActivity) context).getProfileHandler(),
				channel) == null) {
	    if (config.channelsPromotions != null) {
		for (BoConfigGenreChannels map : config.channelsPromotions) {
		    // Case-insensitive match against the trimmed channel name. Every matching entry adds
		    // its promos.
		    if (map.channelName
			    .equalsIgnoreCase(channel.name.trim())) {
			GuideListFiller.preparePromo(context, null, result,
				map.promotions, map.promotionPitch);
		    }
		}
	    }
	}
    }

    /**
     * Prepares favorite channels by genre for display in list. Via service
     * calls, adds promos and sets related programs.
     * 
     * @param context
     *            this activities context.
     * @param result
     *            list to be filled with channels.
     * @param uniqueItems
     *            set used to ensure uniqueness of items in result.
     * @param genrename
     *            name of genre to be filled.
     * @param configPromoOBJS
     *            array of promos to display.
     */
    public static void prepareFavoriteChannelsByGenre(Context context,
	    List<Serializable> result, Set<String> uniqueItems,
	    String genrename, String[] configPromoOBJS) {

	Profiler profiler = new Profiler("prepareFavoriteChannelsByGenre");

	// Unauthenticated users get nothing added.
	if (MainActivity.getInstance().isUserAuthentificated()) {

	    // Null when the genre is not configured. selectFavoriteChannels then returns an empty
	    // array.
	    BoChannel[] channels = prepareChannelsByGenre(context, genrename);
	    BoFavorite[] favoriteList = DataServerCommunication.getInstance()
		    .getFavoriteList(
			    ((MainActivity) context).getProfileId(),
			    ((MainActivity) context).getToken(),
			    "channel");

	    // The order follows the favorite list, not the genre order.
	    BoChannel[] favoriteChannels = selectFavoriteChannels(channels,
		    favoriteList);

	    Set<String> favoriteChannelIDs = new HashSet<String>();
	    for (BoChannel ch : favoriteChannels) {
		favoriteChannelIDs.add(ch.id);
	    }

	    getAllProgramsByChannelId(channels);

	    boolean diplayedSectionPromo = GuideListFiller.diplayedSectionPromo(
		    context, configPromoOBJS);

	    for (BoChannel channel : favoriteChannels) {
		// This key uses type:id, unlike the "program:" key used by prepareAllChannels and
		// prepareFavoriteChannels, so the two do not dedupe each other.
		if (!uniqueItems.contains(channel.type + ":" + channel.id)) {
		    channel.xIsAuthenticated = true;
		    channel.xRelatedprograms = DataServerCommunication
			    .getProgramsByChannel(channel);
		    channel.xIsHearted = true;
		    result.add(channel);
		    uniqueItems.add(channel.type + ":" + channel.id);

		    // Per-channel promos appear only when no section promo is shown.
		    if (!diplayedSectionPromo) {
			insertChannePromoAfterChannel(context, result,
				DataServerCommunication.getInstance()
					.getConfiguration(), channel);
		    }
		}
	    }

	    profiler.endTimer();
	}
    }

    /**
     * Prepares all channels by genre for display in list. Via service calls,
     * sets related programs.
     * 
     * @param context
     *            this activities context.
     * @param result
     *            list to be filled with channels.
     * @param uniqueItems
     *            set used to ensure uniqueness of items in result.
     * @param genrename
     *            name of genre to be filled.
     */
    public static void prepareAllChannelsByGenre(Context context,
	    List<Serializable> result, Set<String> uniqueItems,
	    String genrename) {
	Profiler profiler = new Profiler("prepareAllChannelsByGenre");
	BoChannel[] channels = prepareChannelsByGenre(context, genrename);

	// With a null array the program cache is still cleared and an empty request is sent.
	getAllProgramsByChannelId(channels);
	// no channels when the genre is not configured
	if (channels != null) {
	    for (BoChannel channel : channels) {
		if (!uniqueItems.contains(channel.type + ":" + channel.id)) {
		    // context must be a MainActivity.
		    channel.xIsAuthenticated = ((MainActivity) context)
			    .isUserAuthentificated();
		    channel.xRelatedprograms = DataServerCommunication
			    .getProgramsByChannel(channel);
		    channel.xIsHearted = false;

		    result.add(channel);
		    uniqueItems.add(channel.type + ":" + channel.id);
		}
	    }
	}

	profiler.endTimer();
    }

    /**
     * Lists every channel sorted by name, with no programs and all flags reset. No uniqueness
     * check and no promos.
     */
    public static void prepareAllChannelsShort(Context context,
	    List<Serializable> result) {
	BoChannel[] channels = GuideListFiller.removeChannelWithOutSKUID(DataServerCommunication
		.getInstance().getAllChannels(context,
			((MainActivity) context).getProfileHandler()));
	BoChannel.sort(BoShowBase.SORT_FIELD_NAME, channels, true);

	for (BoChannel c : channels) {
	    c.xRelatedprograms = new BoProgram[0];
	    c.xIsHearted = false;
	    c.xIsSubscribed = false;
	    c.xIsTrial = false;
	    c.xIsAuthenticated = false;
	    result.add(c);
	}
    }

    /**
     * Gets channels configured for specified genre name from config information
     * and retrieves via service call channels for channel ids for those
     * channels.
     * 
     * @param context
     *            this activities context.
     * @param genrename
     *            genre to be found.
     * @return an array of channels for specified genre.
     */
    private static BoChannel[] prepareChannelsByGenre(Context context,
	    String genrename) {
	// Returns null when the genre is not configured. Otherwise it requests the configured ids in
	// config order.
	BoChannel[] channels = null;
	BoConfigGenreChannels boGenre = DataServerCommunication.getInstance()
		.getGenreConfigByName(genrename);

	if (boGenre != null) {
	    ArrayList<String> ids = new ArrayList<String>();
	    for (String cc : boGenre.channelIDs) {
		ids.add(cc);
	    }

	    Log.d("ChannelUtilschannels ids count", "" + ids.size());
	    ArrayList<BoChannel> channelList = DataServerCommunication
		    .getInstance().getChannelsByID(context,
			    ((MainActivity) context).getProfileHandler(), ids);
	    Log.d("ChannelUtilschannels count", "" + channelList.size());
	    channels = channelList.toArray(new BoChannel[channelList.size()]);
	}
	return channels;
    }

    /**
     * Gets channels configured for specified genre which is from config
     * information
     * 
     * @param genre
     *            genre to be found channel ids and channel item.
     * @param allChannels
     *            array of all channels.
     * @return an array of channels for specified genre.
     */
    private static BoChannel[] prepareChannelsByGenre(
	    BoConfigGenreChannels genre, BoChannel[] allChannels) {
	// Order follows the genre's channel ids. Matching is exact and case-sensitive, and every equal
	// id in allChannels is added.
	BoChannel[] channels = null;

	if (genre != null) {
	    ArrayList<BoChannel> channelList = new ArrayList<BoChannel>();

	    for (String cc : genre.channelIDs) {
		for (BoChannel ch : allChannels) {
		    if (cc.equals(ch.id)) {
			channelList.add(ch);
		    }
		}
	    }
	    channels = channelList.toArray(new BoChannel[channelList.size()]);
	}
	return channels;
    }

    /**
     * Selects an array of channels having ids in specified array of ids from
     * specified array of channels.
     * 
     * @param channels
     *            array of channels to be filtered.
     * @param ids
     *            array of ids specifying channels to be returned.
     * @return filtered array of channels.
     */
    private static BoChannel[] selectChannelsByID(BoChannel[] channels,
	    String[] ids) {
	// Case-insensitive match. Takes the first match per id, in id order, and skips unknown ids. A
	// repeated id adds the channel twice.
	ArrayList<BoChannel> result = new ArrayList<BoChannel>();
	if (ids != null && channels != null) {
	    for (String id : ids) {
		for (BoChannel ch : channels) {
		    if (ch.id.equalsIgnoreCase(id)) {
			result.add(ch);
			break;
		    }
		}
	    }
	}
	return result.toArray(new BoChannel[result.size()]);
    }

    /**
     * Prepares customer authenticated favorite channels for display in list.
     * Via service calls, adds promos and sets related programs.
     * 
     * @param context
     *            this activities context.
     * @param result
     *            list to be filled with channels.
     * @param uniqueItems
     *            set used to ensure uniqueness of items in result.
     * @param channels
     *            array of all channels to be filled, if array is empty then
     *            service call is made to get all channels.
     * @param configPromoOBJS
     *            array of promos to display.
     */
    public static void prepareFavoriteChannels(Context context,
	    List<Serializable> result, Set<String> uniqueItems,
	    BoChannel[] channels, String[] configPromoOBJS) {
	// favorites channels only for authenticated user
	if (!MainActivity.getInstance().isUserAuthentificated()) {
	    return;
	}

	Profiler profiler = new Profiler("prepareFavoriteChannels");

	// Null or empty loads every channel, dropping those without a SKU id.
	if (channels == null || channels.length == 0) {
	    channels = GuideListFiller.removeChannelWithOutSKUID(DataServerCommunication
		    .getInstance().getAllChannels(context,
			    ((MainActivity) context).getProfileHandler()));
	}

	BoFavorite[] favoriteList = DataServerCommunication.getInstance()
		.getFavoriteList(
			((MainActivity) context).getProfileId(),
			((MainActivity) context).getToken(),
			"channel");

	BoChannel[] favoriteChannels = selectFavoriteChannels(channels,
		favoriteList);
	// Favorites were already selected, so their order follows the favorite list and is not changed
	// by this sort.
	BoChannel.sort(BoShowBase.SORT_FIELD_NAME, channels, true);

	// Reloads the program cache with programs for the favorites only.
	getAllProgramsByChannelId(favoriteChannels);

	boolean diplayedSectionPromo = GuideListFiller.diplayedSectionPromo(
		context, configPromoOBJS);
	if (favoriteChannels != null) {
	    for (BoChannel channel : favoriteChannels) {
		if (!uniqueItems.contains("program:" + channel.id)
			&& !uniqueItems.contains("program:" + channel.id)) {
		    channel.xRelatedprograms = DataServerCommunication
			    .getProgramsByChannel(channel);
		    channel.xIsHearted = true;
		    channel.xIsAuthenticated = MainActivity.getInstance()
			    .isUserAuthentificated();

		    result.add(channel);
		    // Same key as prepareAllChannels, so a favorite is not repeated in the full list.
		    uniqueItems.add("program:" + channel.id);

		    if (!diplayedSectionPromo) {
			insertChannePromoAfterChannel(context, result,
				DataServerCommunication.getInstance()
					.getConfiguration(), channel);
		    }
		}
	    }
	}
	profiler.endTimer();
    }

    /**
     * Moves highlighted channels to beginning of array followed by the other
     * channels.
     * 
     * @param channels
     *            array of channels to be including in return.
     * @return an array of channels with highlighted channels first.
     */
    private static BoChannel[] prepareHighlightedChannels(BoChannel[] channels) {
	// Highlighted ids come from the "id_live_tv" top elements entry. Without a config or that
	// entry, channels are returned unchanged. For example, channels A,B,C,D with top ids C,A give
	// C,A,B,D.
	BoTopElementsMap elements = null;
	if (DataServerCommunication.getInstance().getConfiguration() != null) {
	    elements = BoTopElementsMap.find(DataServerCommunication
		    .getInstance().getConfiguration().topElementsMap,
		    "id_live_tv");
	}

	if (elements != null) {
	    BoChannel[] highlightedChannels = selectChannelsByID(channels,
		    elements.topElements);
	    ArrayList<BoChannel> result = new ArrayList<BoChannel>();
	    Set<String> uniqueItems = new HashSet<String>();
	    // add hot channels first
	    for (BoChannel ch : highlightedChannels) {
		result.add(ch);
		uniqueItems.add(ch.id);
	    }
	    // then other channels
	    for (BoChannel ch : channels) {
		if (!uniqueItems.contains(ch.id)) {
		    result.add(ch);
		}
	    }
	    channels = result.toArray(new BoChannel[result.size()]);
	}
	return channels;
    }

    /**
     * Prepares channels and networks by genre for display in list.
     * 
     * @param context
     *            this activities context.
     * @param result
     *            list to be filled with channels and networks.
     * @param uniqueItems
     *            set used to ensure uniqueness of items in result.
     * @param genre
     *            genre being prepared.
     * @param countersMap
     *            filled with number of channels (key 1), networks (key 2) and
     *            their sum (key 0) prepared for specified genre.
     */
    public static void prepareChanelAndNetworkGenres(Context context,
	    List<Serializable> result, Set<String> uniqueItems, String genre,
	    Map<Integer, Integer> countersMap) {
	// Counts come from result size differences. For example, with 5 items before, 3 channels and 2
	// networks added, the map is {1:3, 2:2, 0:5}.
	int oldResultSize = result.size();
	prepareAllChannelsByGenre(context, result, uniqueItems, genre);

	countersMap.put(1, result.size()
		- oldResultSize);
	int networksStart = result.size();
	prepareNetworksGenres(result, uniqueItems, genre);
	countersMap.put(2, result.size()
		- networksStart);

	countersMap.put(0, result.size()
		- oldResultSize);
	// Sorts only the items this call added, mixing channels and networks by name,
	// case-insensitively. Items of any other type sort as an empty name.
	Collections.sort(result.subList(oldResultSize, result.size()),
		new Comparator<Object>() {

		    @Override
		    public int compare(Object lhs, Object rhs) {
			String lhStr = "";
			String rhStr = "";

			if (lhs instanceof BoShowBase) {
			    lhStr = ((BoShowBase) lhs).name;
			} else if (lhs instanceof BoSearchElement.BONavigatorElement) {
			    lhStr = ((BoSearchElement.BONavigatorElement) lhs).name;
			}

			if (rhs instanceof BoShowBase) {
			    rhStr = ((BoShowBase) rhs).name;
			} else if (rhs instanceof BoSearchElement.BONavigatorElement) {
			    rhStr = ((BoSearchElement.BONavigatorElement) rhs).name;
			}

			return lhStr.compareToIgnoreCase(rhStr);
		    }
		});
    }

    /**
     * Selects an array of favorite channels in specified array of channels.
     * 
     * @param channels
     *            array of channels to be filtered.
     * @param favoriteList
     *            array of favorites to be selected from channels array.
     * @return filtered array of channels.
     */
    public static BoChannel[] selectFavoriteChannels(BoChannel[] channels,
	    BoFavorite[] favoriteList) {
	ArrayList<BoChannel> result = new ArrayList<BoChannel>();
	if (favoriteList != null && channels != null) {
	    for (BoFavorite fav : favoriteList) {
		for (BoChannel ch : channels) {
		    if (ch.id.equalsIgnoreCase(fav.ref_id)) {
			result.add(ch);
			break;
		    }
		}
	    }
	}
	return result.toArray(new BoChannel[result.size()]);
    }

    /**
     * Prepares networks by genre for display in list.
     * 
     * @param result
     *            list to be filled with networks list.
     * @param uniqueItems
     *            set used to ensure uniqueness of items in result.
     * @param genrename
     *            name of genre to be filled.
     */
    public static void prepareNetworksGenres(List<Serializable> result,
	    Set<String> uniqueItems, String genrename) {
	Profiler profiler = new Profiler("prepareNetworksGenres");
	// Adds every entry of the "network" navigator, tagged with the genre. uniqueItems is not
	// checked here.
	BoSearchElement searchElement = DataServerCommunication.getInstance()
		.search4AllItems("", "vod", genrename, null,
			"");
	if (searchElement != null && searchElement.navigators != null) {
	    for (BoSearchElement.BONavigator nav : searchElement.navigators) {
		if ("network".equals(nav.name)) {
		    for (BoSearchElement.BONavigatorElement el : nav.entries) {
			el.xGenre = genrename;
			result.add(el);
		    }
		}
	    }
	}
	profiler.endTimer();
    }

    /**
     * Prepares the channel strip and the programs not yet ended for a detail
     * page, with on now/up next separators around the program currently on.
     * 
     * @param detailOf
     *            item being detailed.
     * @param channel
     *            channel to includes in strip details and on now/up next
     *            separator.
     * @param programs
     *            array of programs to include in detail page.
     * @return programs and channel strip with on now/up next separator.
     */
    public static Serializable[] getGuideItemListChannels(BoShowBase detailOf,
	    BoChannel channel, BoProgram[] programs, long now_time) {
	// Maps a watchlist ref_id to its favorite id. It stays empty when there is no watchlist.
	Map<String, String> watchlistItems = new HashMap<String, String>();
	ArrayList<Object> result = new ArrayList<Object>();

	if (channel != null) {
	    channel.xUseOnDetailPage = true;
	    result.add(new GuideStripDetail(MainActivity
		    .getInstance(), channel));
	}

	BoFavorite[] watchlist = DataServerCommunication.getInstance()
		.getWatchlist(MainActivity.getInstance().getProfileId(),
			MainActivity.getInstance().getToken());
	if (watchlist != null && watchlist.length > 0) {
	    watchlistItems = new HashMap<String, String>();
	    for (BoFavorite item : watchlist) {
		watchlistItems.put(item.ref_id, item.id);
	    }
	}

	boolean guideBarAdded = false;
	// programs must not be null. Programs that have ended (end_time <= now_time) are dropped, but
	// the flags are still reset on them.
	for (BoProgram program : programs) {
	    program.xUseOnDetailPage = false;
	    program.xIsSearchResult = false;

	    if (program.end_time > now_time) {
		program.xChannel = channel;
		program.xIsOnWachList = watchlistItems
			.containsKey(program.id);

		// Only the first program running now gets the "on now" spacer before it and the "up next"
		// spacer after it. Later running programs are added plainly.
		if (program.end_time > now_time
			&& program.start_time < now_time && !guideBarAdded) {
		    result.add(new GuideBarSpacer(
			    MainActivity.getInstance(), Statics.getText(
				    MainActivity.getInstance(),
				    R.raw.dictionary,
				    "detail_channels_on_now")));
		    result.add(program);
		    result.add(new GuideBarSpacer(
			    MainActivity.getInstance(), Statics.getText(
				    MainActivity.getInstance(),
				    R.raw.dictionary,
				    "detail_channels_up_next_on")));
		    guideBarAdded = true;
		} else {
		    result.add(program);
		}
	    }
	}

	return result.toArray(new Serializable[result.size()]);
    }

}
