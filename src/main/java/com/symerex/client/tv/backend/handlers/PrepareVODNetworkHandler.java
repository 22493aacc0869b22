/*
 * Builds the guide list for one VOD network. processData fills in the query type and date mode
 * from the network's BONetwork entry when no query type was given, then passes everything to
 * GuideListFiller.prepareNetworkShows. The static prepareNetworkShows here does the same kind of
 * work in full. It fetches the network's shows, replaces chapters by their episode ids and fetches
 * those in a second call, and marks favourites. It then emits GuideBarSpacer headers followed by
 * the sorted shows, split into long and short groups when date mode is on.
 */
package com.symerex.client.tv.backend.handlers;

import android.content.Context;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.backend.ShowUtils;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrepareVODNetworkHandler implements IOrderHandler {

	protected String network;
	protected String queryRefType;
	protected boolean useDateType;
	protected String genre;
	
	public PrepareVODNetworkHandler(String network, String queryRefType, boolean useDateType, String genre){
		
		this.network = network;
		this.queryRefType = queryRefType;
		this.useDateType = useDateType;
		this.genre = genre;
	}
	
	@Override
	public List<Serializable> processData(
			Map<String, List<Serializable>> collectedDataMap) {

		// With no query type given, the type falls back to "series" with date mode off, and the
		// network entry, when found, overrides both. A displayType of "date" turns date mode on.
		// The resolved values are written back into the fields, so they stay in place for later
		// calls on this handler.
		if(queryRefType == null){
			queryRefType = "series";
			useDateType = false;
			BONetwork netw = BONetwork.getMapByName(network);
			if(null != netw){
				queryRefType = StrUtil.nonNullOrEmpty(netw.queryRefType, "series");
				useDateType = netw.displayType.equals("date");
			}

		}
		List<Serializable> result = new ArrayList<Serializable>();
		// The result list is filled in place by GuideListFiller, not by the static method in this
		// class.
		GuideListFiller.prepareNetworkShows(MainActivity.getInstance(), result, useDateType, genre, queryRefType, network);

		return result;
	}

	/**
	 * Prepare VOD Show list by the network (channel_name).
	 * @param result list should be added with shows by genre
	 * @param genre
	 * @param type
	 * @param network
	 */
	public static void prepareNetworkShows(Context context, List<Serializable> result, boolean useDateType, String genre, String type, String network) {

		BONetwork boNetw = BONetwork.getMapByName(network);
		
		BoVODShow[] shows = DataServerCommunication.getInstance().getVODShowsByGenreAndType(context, MainActivity.getInstance().getProfileHandler(), null, genre, type, network,"");
		ArrayList<BoVODShow> movies = new ArrayList<BoVODShow>();
		ArrayList<String> toAddIds = new ArrayList<String>();
		Set<String> addedIds = new HashSet<String>();
		
		// Chapters are not listed themselves: each distinct, non-empty episode_id is queued once
		// in toAddIds for the second fetch. Other shows are kept once per id. Both kinds of key go
		// into addedIds, so a later show whose id matches an earlier key is dropped; for example,
		// two entries with id "7" give one row.
		for (BoVODShow s : shows) {
			if (s.isChapter()) {
				// we don't want to add chapters of this series itself.
				if (StrUtil.isNullOrEmpty(s.episode_id)
						|| toAddIds.contains(s.episode_id)
						|| addedIds.contains(s.episode_id)
				) {
					continue;
				}
				toAddIds.add(s.episode_id);
				addedIds.add(s.episode_id);
			} else {
				if (addedIds.contains(s.id)) {
					continue;
				}
				movies.add(s);
				addedIds.add(s.id);
			}
		}
		
		// Second request for the queued episode ids. A returned show is appended only when its id
		// is not already in addedIds, which also holds the episode ids queued above.
		BoVODShow shows_episodes[] = DataServerCommunication.getInstance().getVODShows(context, MainActivity.getInstance().getProfileHandler(), toAddIds.toArray(new String[toAddIds.size()]));
		for (BoVODShow s : shows_episodes) {
			if (addedIds.contains(s.id)) {
				continue;
			}
			movies.add(s);
			addedIds.add(s.id);
		}
		
		BoVODShow[] showsArray = (BoVODShow[]) movies.toArray(new BoVODShow[movies.size()]);
		
		BoFavorite[] favorites = DataServerCommunication.getInstance().getFavoriteList(
				MainActivity.getInstance().getProfileId(), 
				MainActivity.getInstance().getToken(), 
				type
			);
		// selectFavoriteShows picks from showsArray the shows that match the user's favourites for
		// this type.
		BoVODShow favoriteShows[] = ShowUtils.selectFavoriteShows(showsArray, favorites);
	
		// Every flag is cleared first, so that only the shows in favoriteShows end up true after
		// the next loop.
		for (BoVODShow s : showsArray) {
			s.xIsHearted = false;
		}
		
		// set Hearted flag
		for (BoVODShow s : favoriteShows) {
			s.xIsHearted = true;
		}
		
		// group shows by length when the date display type is used

		if (useDateType) {
			ArrayList<BoVODShow> longShows = new ArrayList<BoVODShow>();
			ArrayList<BoVODShow> shortShows = new ArrayList<BoVODShow>();
			ArrayList<BoVODShow> longMovies = new ArrayList<BoVODShow>();
			
			// Both flags start true and flip as soon as any show lacks that date. One missing
			// original_air_date switches both groups to upload_date, and a missing upload_date as
			// well switches them to name order.
			boolean hasOriginalAirDate = true;
			boolean hasUploadDate = true;
			for (BoVODShow show: showsArray) {
				// If any show does not contain 'original_air_date' all shows sorted
				// by 'upload_date'. 
				if (show.original_air_date == null) {
					hasOriginalAirDate = false;
				}
				if (show.upload_date == null) {
					hasUploadDate = false;
				}
				
				// Default aspect ratio when none is set
				String formatRatio = show.media_aspect_ratio;
				// A show with no aspect ratio gets "4x3" written into the show object itself.
				if(StrUtil.isNullOrEmpty(formatRatio)){
					show.media_aspect_ratio = "4x3";
				}
				
				
				// 15*60 = 900, so a duration of 901 goes to the long group and exactly 900 to the
				// short one.
				if (show.duration > 15*60) {
					longShows.add(show);
				} else {
					shortShows.add(show);
				}
			}

			if(longMovies.size() > 0 ){

				Collections.sort(longMovies, new Comparator<BoVODShow>() {
					@Override
					public int compare(BoVODShow object1, BoVODShow object2) {
						return object1.name.trim().compareToIgnoreCase(object2.name.trim());
					}
				});
				
				result.add(new GuideBarSpacer(context, boNetw != null ? boNetw.networkName : network));
				for (BoVODShow s: longMovies) {
					result.add(s);
				}
			}
			
			// Long shows come first under a network-name header, which falls back to the raw
			// network string when no BONetwork entry exists.
			if (longShows.size() > 0) {
				result.add(new GuideBarSpacer(context, boNetw != null ? boNetw.networkName : network));
				BoVODShow longShowsArray[] =
						(BoVODShow[]) longShows.toArray(new BoVODShow[longShows.size()]);

				// If array contain only one element no need to sort it
				if (longShowsArray.length > 1) { 
					if (hasOriginalAirDate || hasUploadDate) {
						BoShowBase.sort(
								(hasOriginalAirDate
										? BoVODShow.SORT_FIELD_ORIGINAL_AIR_DATE
										: BoVODShow.SORT_FIELD_UPLOAD_DATE), longShowsArray, false	
						);
					} else {
						BoShowBase.sort(BoVODShow.SORT_FIELD_NAME, longShowsArray, true);
					}
				}
				for (BoVODShow s: longShowsArray) {
					result.add(s);
				}				
			}
			
			// Short shows follow under the dictionary header str_short_videos and are sorted by
			// the same rule as the long ones.
			if (shortShows.size() > 0) {
				result.add(new GuideBarSpacer(context, String.format(Statics.getText(context, R.raw.dictionary, "str_short_videos"))));
				BoVODShow shortShowsArray[] = (BoVODShow[]) shortShows.toArray(new BoVODShow[shortShows.size()]);

				// If array contain only one element no need to sort it
				if (shortShowsArray.length > 1) {
					if (hasOriginalAirDate || hasUploadDate) {
						BoShowBase.sort(
								(hasOriginalAirDate
										? BoVODShow.SORT_FIELD_ORIGINAL_AIR_DATE
										: BoVODShow.SORT_FIELD_UPLOAD_DATE), shortShowsArray, false	
						);
					} else {
						BoShowBase.sort(BoVODShow.SORT_FIELD_NAME, shortShowsArray, true);
					}
				}
				for (BoVODShow s: shortShowsArray) {
					result.add(s);
				}				
			}
		} else {
			// Without date mode all shows are sorted by name and placed under one network header,
			// with no split by length.
			BoShowBase.sort(BoShowBase.SORT_FIELD_NAME, showsArray, true);
			result.add(new GuideBarSpacer(context, boNetw != null ? boNetw.networkName : network));
			for (BoVODShow s: showsArray) {
				result.add(s);
			}
		}

	}
	
}
