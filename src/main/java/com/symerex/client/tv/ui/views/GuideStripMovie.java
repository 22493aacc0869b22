/*
 * Shows one VOD show as a guide strip: title, network name, duration, a play icon, and a thumbnail
 * with the network logo as an alternative image. Clicking it opens the next guide level holding a
 * single GuideStripMovieDetail for the same show, passing along the offer this strip was created
 * with.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.view.View;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.utils.LocalPopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;

public class GuideStripMovie extends GuideStrip {
	
	private BoOffer callingOffer;

	public GuideStripMovie(final Context context, final BoVODShow show, BoOffer callingOffer) {
		super(context, R.drawable.thumbnail_episodes, show.id);
		this.callingOffer = callingOffer; 
		init(context, show);
	}

	public void init(final Context context, final BoVODShow show) {
		setThumbnailResource(R.drawable.thumbnail_episodes);
		// The heart mark is shown only for hearted shows that are not search results.
		setTitle(show.name, (show.xIsHearted && !show.xIsSearchResult));
		BONetwork network = BONetwork.getMapByName(show.network);
		if (network != null && network.networkName != null) {
			setSubTitle(network.networkName);
		}
		// Strips reached from the movies menu get no duration and no icon.
		if (!show.xFromMoviesMenu) {
			if (show.duration != 0) {
				setDetails(StrUtil.secondsToString(show.duration, "hour",
						"minute"));
			}
			setIcon(Icon.play, null, show.xIsPlaying);
		} else {
			setIcon(null);
		}

		setThumbnail(show.thumbnail_id, null,
				BackendUtils.getVODNetworkImageUrl(BONetwork
						.getMediaId(show.network)), show.thumbnail_formats,
				null, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalPopulator lp = new LocalPopulator(MainActivity.getInstance(), 1) {
					@Override
					public void populate() {
						// This flag is set just before the detail view is built, and the
						// GuideStripMovieDetail constructor resets it to false.
						show.xUseOnDetailPage = true;
						result=new Serializable[] { new GuideStripMovieDetail(context, show, callingOffer) };
					}
				};
				((MainActivity) context).showNextGuide(true, 1,
						0, lp);
			}
		});
	}
}
