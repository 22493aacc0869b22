/*
 * Builds a guide strip for one on-demand show or movie collection: the constructor hands the show
 * id to the base strip, then init fills in the title, details, thumbnail, click action and folder
 * icon. The details line combines the network display name, when one maps, with a localized count
 * of the show's child items. init also cleans the show's name in place, and the click handler
 * passes that same object to the next guide. So a cleaned name is what the episode guide receives.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.FullEpisodeHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.utils.Statics;

import java.io.Serializable;

public class GuideStripSeries extends GuideStrip {

	/**
	 * Kept so callers can read back the show this strip was built from through getShow.
	 */
	private BoVODShow show;

	public BoVODShow getShow() {
		return show;
	}
	
	public GuideStripSeries(Context context, final BoVODShow vodShow) {
		super(context, R.drawable.thumbnail_vod, vodShow.id);
		init(context, vodShow);
	}
	
	public void init(Context context, final BoVODShow vodShow) {
		// Store the show first, because the isMovie check below reads it through this field.
		show = vodShow;

		setThumbnailResource(R.drawable.thumbnail_vod);
		
		String nEpisodes = "";
		// The count is the length of the children id list, or 0 when either the children or the
		// list is null.
		int nrOfEpisodes = 0;
		if (vodShow.children != null && vodShow.children.inventory_ids_list != null) {
			nrOfEpisodes = vodShow.children.inventory_ids_list.length;
		}
		// Movies get the movie count wording and the special colour. For other shows, the wording
		// depends on the genres.
		if (show.isMovie()) {
			// The last argument is a plural suffix: a count of 1 gives "" and a count of 3 gives
			// "s".
			nEpisodes = String.format(Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "fmt_number_of_movie"), nrOfEpisodes, (nrOfEpisodes==1?"":"s"));
			setSpecialColor();
		} else {
			if (vodShow.genre_list != null) {
				// Each genre that doesn't match overwrites nEpisodes with the short-video wording.
				// The first genre containing "full episodes" switches it to the episode wording
				// and stops the loop. An empty genre list leaves nEpisodes as "".
				for (String category : vodShow.genre_list) {
					if (category.contains("full episodes")) {
						nEpisodes = String.format(Statics.getText(context, R.raw.dictionary, "fmt_number_of_episodes"), nrOfEpisodes, (nrOfEpisodes==1?"":"s"));
						break;
					}
					nEpisodes = String.format(Statics.getText(context, R.raw.dictionary, "fmt_number_of_short_videos"), nrOfEpisodes, (nrOfEpisodes==1?"":"s"));
				}
			} else {
				nEpisodes = String.format(Statics.getText(context, R.raw.dictionary, "fmt_number_of_short_videos"), nrOfEpisodes, (nrOfEpisodes==1?"":"s"));
			}
		}
		String networkName = "";
		if (vodShow.network != null) {
			BONetwork vodNetworkMap = BONetwork.getMapByName(vodShow.network);
			if (vodNetworkMap != null)
				networkName = vodNetworkMap.networkName;
		}
		// The network name and the count are joined with " | " only when a name was mapped.
		// Otherwise the count stands alone.
		if (!networkName.isEmpty()) {
			setDetails(networkName + " | " + nEpisodes);
		} else {
			setDetails(nEpisodes);
		}		
		
		// The trigger is case-sensitive, but the removals ignore case. For example, "Lost  - Full
		// Episodes" becomes "Lost" once the spaces are collapsed and "- Full Episodes" is
		// stripped. This rewrites vodShow.name itself.
		if (vodShow.name.contains("Full Episodes")) {
			vodShow.name = vodShow.name.trim().replaceAll(" +", " ").replaceAll("(?i): Full Episodes", "").replaceAll("(?i)- Full Episodes", "").replaceAll("(?i)- Full", "");
		}
		if (vodShow.name.toLowerCase().contains("episodios completos")) {
			vodShow.name = vodShow.name.trim().replaceAll(" +", " ").replaceAll("(?i): Episodios Completos", "");
		}
		setTitle(vodShow.name, vodShow.xIsHearted);
		
		setThumbnail(vodShow.thumbnail_id, null, vodShow.network, vodShow.thumbnail_formats, null, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Pair<String, Serializable> param = new Pair<String, Serializable>("show", vodShow);
				ServicePopulator sp = new ServicePopulator(MainActivity.getInstance(), FullEpisodeHandler.class.getName(), true, param);
				MainActivity.getInstance().showNextGuide(true, 1, 0, sp);
			}
		});
		
		setIcon(GuideStrip.Icon.folder);
	}
	
	/**
	 * Returns true when exactly one argument is true. Both true or both false give false.
	 */
	public static boolean logicalXOR(boolean x, boolean y)	{
	    return ( ( x || y ) && ! ( x && y ) );
	}

}
