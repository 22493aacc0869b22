/*
 * Builds a guide strip for one on-demand network. The network is looked up by the show's name, and
 * that lookup supplies the count wording and the display title. A count of the network's entries
 * forms the details line, and a single image URL from the network's media id forms the thumbnail.
 * Clicking the strip opens the network's guide, filtered by the genre this strip was created with.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.PrepareVODNetworkHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;

public class GuideStripVODNetwork extends GuideStrip {

	/**
	 * Network mapping for the show name. When it is null, init stops before any content or click
	 * action is set.
	 */
	BONetwork nw;
	
	public GuideStripVODNetwork(Context context, final BoShowBase show, final String genre) {
		super(context, R.drawable.thumbnail_vod, show.id);
		init(context, show, genre);
	}
	
	public void init(Context context, final BoShowBase show, final String genre) {
		nw = BONetwork.getMapByName(show.name);

		// An unmapped name leaves the strip with only what the base constructor set up: no title,
		// details, image or click handler.
		if (nw == null) return;
			
		setThumbnailResource(R.drawable.thumbnail_vod);
		setTitle(show.name);
		Log.d(TAG, "SELECTED NETWORK: " + nw.networkName + " DISPLAY_TYPE: " + nw.displayType);
		
		// Networks whose displayType is "series" count shows, and all others count videos. The
		// suffix is "" for 1 and "s" otherwise, so 4 gives the plural wording.
		String nShows =  String.format(Statics.getText(MainActivity.getInstance(), R.raw.dictionary, 
				nw.displayType.equalsIgnoreCase("series") ? "fmt_number_of_show" : "fmt_number_of_video"), 
				show.xEntriesCount, (show.xEntriesCount==1?"":"s"));
		setDetails(nShows, null);
		
		ImageView iv = (ImageView)view.findViewById(R.id.logo);
		iv.setVisibility(View.VISIBLE);
		// The raw name set above is replaced by the mapped display name whenever this second
		// lookup succeeds.
		BONetwork vodNetworkMap = BONetwork.getMapByName(show.name);
		if (vodNetworkMap != null)
			setTitle(vodNetworkMap.networkName);

		ArrayList<String> lst = new ArrayList<String>();
		lst.add(BackendUtils.getVODNetworkImageUrl(BONetwork.getMediaId(show.name)));
		
		setThumbnailUrl(lst);
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The raw show name, not the display name, is passed on as the network key, along
				// with the genre captured at construction.
				final Pair<String, Serializable> param1 = new Pair<String, Serializable>("network", show.name);
				final Pair<String, Serializable> param2 = new Pair<String, Serializable>("genre", genre);
		        ServicePopulator sp = new ServicePopulator(MainActivity.getInstance(), PrepareVODNetworkHandler.class.getName(), true, param1, param2);
		        MainActivity.getInstance().showNextGuide(true, 0, 0, sp);
			}
		});
		
		setSpecialColor();
	}
}
