/*
 * Builds the genre screen list from the server's genre configuration. Depending on the
 * configuration's displayType, it fills the list with channels and networks, with channels plus
 * series, or with movies. The first two layouts sit under an "all" header that carries an item
 * count. Favourites and promotions are gathered in a separate list and moved to the top at the
 * end, and one set, uniqueItems, is passed to each helper call in turn. On a missing configuration
 * or any exception the list built so far is returned.
 */
package com.symerex.client.tv.backend.handlers;

import android.content.Context;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ChannelUtils;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.backend.ShowUtils;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideNotification;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ShowsByGenreHandler implements IOrderHandler{

	protected String genre;
	protected Context context;

	public ShowsByGenreHandler( String genre){
		this.genre = genre;
		
		// The context is taken from MainActivity when the handler is built, not when processData
		// runs.
		context = MainActivity.getInstance();
	}

	@Override
	public List<Serializable> processData(
			Map<String, List<Serializable>> collectedDataMap) {
		
		return prepareShowsByGenre(context, genre);

	}

	
	/**
	 * Prepare data for genre shows screen. Favorites and promotions are placed before
	 * the genre content, whose layout depends on the display type of the genre configuration.
	 * @param context
	 * @param genre 
	 */
	public static List<Serializable> prepareShowsByGenre(Context context, String genre){
		
		ArrayList<Serializable> result = new ArrayList<Serializable>();
		ArrayList<Serializable> favoritesAndPromo = new ArrayList<Serializable>();
		Set<String> uniqueItems = new HashSet<String>();

		Profiler p1 = new Profiler("prepareShowsByGenre: " + genre);

		try{
			BoConfigGenreChannels cfg = DataServerCommunication.getInstance().getGenreConfigByName(genre);

			// A genre with no configuration gives an empty list; the finally block still stops the
			// profiler.
			if(null == cfg){
				return result;
			}

			// Top Level - Only channels.

			if ("TopLevelNetworks".equals(cfg.displayType)){

				//Prepare favorites
				ChannelUtils.prepareFavoriteChannelsByGenre(context, favoritesAndPromo, uniqueItems, genre, cfg.promotions);

				//Prepare promotions
				GuideListFiller.preparePromo(context, uniqueItems,
						favoritesAndPromo, cfg.promotions, cfg.promotionPitch);

				GuideBarSpacer allSeparator = new GuideBarSpacer(context , String.format(Statics.getText(context, R.raw.dictionary, "genre_all"), genre ));
				result.add(allSeparator);

				// The helper fills genreTypeCounts. The header text is then replaced by the sum of
				// the counts under keys 1 and 2; for example, 4 and 6 give a total of 10.
				Map<Integer, Integer> genreTypeCounts = new TreeMap<Integer, Integer>();
				int initialCount = result.size();
				ChannelUtils.prepareChanelAndNetworkGenres(context, result, uniqueItems, genre, genreTypeCounts);

				// If the helper added nothing after the header, a notification with the
				// empty_genre text takes its place.
				if (initialCount == result.size()){
					result.add(new GuideNotification(context, String.format(Statics.getText(context, R.raw.dictionary, "empty_genre"),
							genre ))
					);
				}

				String txt = Statics.getText(context, R.raw.dictionary, "genre_total_separator");
				String formattedTxt = String.format(txt, (genreTypeCounts.get(1).intValue() +
						genreTypeCounts.get(2).intValue()));

				allSeparator.setValue(formattedTxt);


			} 

			// Top Level - Only VOD.

			if ("TopLevelSeries".equals(cfg.displayType)){

				// One particular queryGenreList value adds the genre name as an extra header above
				// the content.
				if ("t-mobile".equalsIgnoreCase(cfg.queryGenreList)){
					//Add 'Series' header
					result.add(new GuideBarSpacer(context, genre));
				}

				//Prepare favorites
				ChannelUtils.prepareFavoriteChannelsByGenre(context, favoritesAndPromo, uniqueItems, genre, cfg.promotions);

				BoVODShow availableShows[] = ShowUtils.selectGenreShows(context, genre);

				ShowUtils.prepareFavoriteShows(context, favoritesAndPromo, uniqueItems,	availableShows);

				//Prepare promotions
				GuideListFiller.preparePromo(context, uniqueItems,
						favoritesAndPromo, cfg.promotions, cfg.promotionPitch);

				// This block allows to reduce number of 'header' elements.
				int channNumber = result.size();
				int initialCount = result.size();
				ChannelUtils.prepareAllChannelsByGenre(context, result, uniqueItems, genre);
				// channNumber and vodNumber become the number of rows each helper added; for
				// example, 3 channels and 5 shows give 8 in the total header.
				channNumber = result.size() - channNumber;

				int vodNumber = result.size();
				
				GuideListFiller.prepareSeriesGenres(result, uniqueItems, genre, availableShows);
				vodNumber = result.size() - vodNumber;
				
				if (initialCount == result.size()){
					result.add(new GuideNotification(context, String.format(Statics.getText(context, R.raw.dictionary, "empty_genre"),
							genre ))
					);
				}
				// && binds before ||, so the total header is added for every other queryGenreList
				// value, and for the special value only when something was added. It goes to index
				// 0, above the genre-name header.
				if (("t-mobile".equalsIgnoreCase(cfg.queryGenreList))
						&& ((channNumber + vodNumber) > 0)
						|| !("t-mobile".equalsIgnoreCase(cfg.queryGenreList))){

					GuideBarSpacer allSeparator = new GuideBarSpacer(context , String.format(Statics.getText(context, R.raw.dictionary, "genre_all"), genre ));
					result.add(0, allSeparator);

					String txt = Statics.getText(context, R.raw.dictionary, "genre_total_separator");
					String formattedTxt = String.format(txt, (vodNumber + channNumber));

					allSeparator.setValue(formattedTxt);
				}
			}

			//Top Level - Only Movies
			if("TopLevelMovies".equals(cfg.displayType)){

				//Prepare promotions
				GuideListFiller.preparePromo(context, uniqueItems,
						result, cfg.promotions, cfg.promotionPitch);

				// Promotions in this branch went straight into result rather than into
				// favoritesAndPromo, so that list stays empty here and no favourites header is
				// added.
				int initialCount = result.size();
				GuideListFiller.prepareAllMovies(context, result, uniqueItems, genre);

				if (initialCount == result.size()){
					result.add(new GuideNotification(context, String.format(Statics.getText(context, R.raw.dictionary, "empty_genre"),
							genre ))
					);
				}
			}

			// The favourites header is added only for a non-empty section and for a genre other
			// than exactly "Movies". The whole section is then inserted at index 0, above any
			// total header.
			if (favoritesAndPromo.size() > 0 && !genre.contentEquals("Movies")){
				// Add bar for favorites only whe favorite section not empty.
				// Remove separator for "movies" genre, since we have already separator "Movies"
				favoritesAndPromo.add(0, new GuideBarSpacer(context, String.format(Statics.getText(context, R.raw.dictionary, "genre_favorite"), genre )));
			}
			//Add to result list all prepared items.
			result.addAll(0, favoritesAndPromo);

		} catch (Exception e){
			// Any failure is logged and the rows prepared so far are returned. Favourites and
			// promotions are lost if the failure comes before they are merged.
			Log.e("ShowsByGenreHandler", "prepareShowsByGenre failed for genre: " + genre, e);
			// return what has been prepared so far
		} finally {
			p1.endTimer();
		}
		
		return result;

	}
}
