/*
 * Builds a guide row showing what a friend is watching: a live thumbnail keyed by user id, a play
 * icon, the show name as details, and the live logo when the show is not VOD.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.view.View;

import com.symerex.client.tv.R;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;

public class GuideStripFriendsWaching extends GuideStrip {
	public GuideStripFriendsWaching(final Context context, 
			String description,
			final BoShowBase shownow, 
			final String userId,
			final String userName ) {
		
		super(context, R.drawable.thumbnail_live, userId);
		setIcon(Icon.play, null);
		// The listener body is empty, so a tap has no effect here.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
			}});
		setDetails( shownow.name );
		setLiveLogoOn ( ! (shownow instanceof BoVODShow) );
	}
}
