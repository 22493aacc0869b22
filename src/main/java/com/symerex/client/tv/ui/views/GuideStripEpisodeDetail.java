/*
 * Shows the detail panel for one VOD episode: title, duration, thumbnail, Facebook and Twitter
 * share buttons, and a heart button that makes the parent series a favorite. The heart state is
 * kept in heartedID and movieFavorited. It is loaded from the backend in the constructor and read
 * again after each toggle, and the button background follows it. Every backend call here runs on
 * the calling thread.
 */
package com.symerex.client.tv.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.constants.FacebookConstants;
import com.symerex.client.tv.twitter.TwitterUtils2;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.facebook.Utility;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The view is built only through this class's own constructor, not the standard View constructors,
 * so that lint warning is turned off.
 */
@SuppressLint("ViewConstructor")
public class GuideStripEpisodeDetail extends GuideItem implements View.OnClickListener, Serializable  {

	private static final long serialVersionUID = 12906572616615958L;
	public static String TAG = "GuideStripDetail";
	ViewTreeObserver obs;
	/**
	 * detailOf and tag are set to the same show in the constructor.
	 */
	private BoVODShow detailOf=null;
	private boolean movieFavorited=false;
	/**
	 * Backend id of the favorite entry; it is needed to remove the favorite and is null when the
	 * series is not one.
	 */
	private String heartedID;	
	private Context context;
	/**
	 * Series id of the show, read by both heart paths; its type defaults to "program" and is only
	 * used by initHeartStatus.
	 */
	private String favItemID;
	private String favItemType;
	/**
	 * Counts hearts since the last unheart, so the confirmation dialog appears only on the first.
	 */
	private int count=0;
	private BoVODShow tag;
	public GuideStripEpisodeDetail(Context activity, BoVODShow tag) {
		super(activity, R.layout.view_guide_strip_detail);
		this.context=activity;
		detailOf=tag;
		favItemID = tag.series_id;
    	favItemType = tag.type;
    	this.tag=tag;
		if(favItemType==null)
			favItemType="program";
		

		count=0;
		// The full description replaces the short one with its "more" control.
		view.findViewById(R.id.subtitle).setVisibility(View.GONE);
		view.findViewById(R.id.more).setVisibility(View.GONE);
		view.findViewById(R.id.description).setVisibility(View.GONE);
		view.findViewById(R.id.whole_description).setVisibility(View.VISIBLE);
		view.findViewById(R.id.view_guide_strip_detail_fav_btn).setOnClickListener(this);
		
		// The heart state is loaded for the parent series, not for the episode.
		this.initHeartStatusGenre(tag.series_id, "series");
		//Post
		findViewById(R.id.view_guide_strip_post).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.shareOnWall((Activity) GuideStripEpisodeDetail.this.context, MainActivity.getInstance().getProfileHandler(), detailOf, FacebookConstants.permissions);
			}
		});
		//Tweet
		findViewById(R.id.button_twitter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TwitterUtils2.tweetPreview(GuideStripEpisodeDetail.this.context, detailOf);
				
			}
		});
		
		((TextView)view.findViewById(R.id.title)).setText(detailOf.name.trim());
		// Duration is shown only when it is zero or more; otherwise the field keeps its visibility
		// from the layout.
		if(detailOf.duration>-1){
			((TextView)view.findViewById(R.id.duration)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.duration)).setText(
				StrUtil.secondsToString(detailOf.duration, "hour", "minute"));
		}
		
  	  	setThumbnail( detailOf.thumbnail_id, null, detailOf.network, detailOf.thumbnail_formats);
		
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.view_guide_strip_detail_fav_btn:
				v.setClickable(false);
				heartClicked(v);
				v.setClickable(true);
				break;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		Log.d(TAG + "Restored", "111");
		if( tag instanceof BoVODShow)
		return;
	}
	
	/**
	 * Removes the favorite using the stored id when favorited; a true result clears the state.
	 * Otherwise it adds the favorite, and a returned id marks it as favorited. Then it paints the
	 * button, tells the player to refresh its heart, and reloads the state from the backend, so
	 * the backend's answer has the final say.
	 */
	private void heartClicked(View view) {
		Log.d(TAG + "Heart clicked", "true");
			if (movieFavorited) {
			movieFavorited = !DataServerCommunication.getInstance().unHeartItem(
					context,
					((MainActivity) context).getProfileHandler(),
					this.heartedID,
					"series",
					this.favItemID);
			// If removal failed the old id is kept so it can be tried again.
			heartedID = movieFavorited ? heartedID : null;
			count = 0;
		} else {
			heartedID = DataServerCommunication.getInstance().heartItem(
					context,
					((MainActivity) context).getProfileHandler(),
					tag.series_id,
					"series");
			movieFavorited = heartedID != null ? true : false;
			// A failed heart still counts: a failed first try sets count to 1 and shows the
			// dialog, and a later success makes it 2 with no dialog.
			count++;
			if (count == 1) {
				DialogConfirmFavorite.showDialog(context);
			}
		}
		
		view.setBackgroundResource(
				movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
		
		// Keeps the player's own heart control in step with this panel.
		if (((MainActivity) context).getVideoPlayer() != null)
			((MainActivity) context).getVideoPlayer().initHeartStatusGenre("series", tag.series_id);
		initHeartStatusGenre(tag.series_id, "series");
		this.refreshDrawableState();
	}
	
	/**
	 * Same as initHeartStatusGenre, but uses the show type (default "program") instead of a type
	 * passed in; both do nothing when the show id is null.
	 */
	public void initHeartStatus() {
		Log.d(TAG + "init heart status", "GuideStripEpisodeDetail");
		if( this.detailOf.id != null ){
			this.heartedID = DataServerCommunication.getInstance().getHeartedID(
					((MainActivity) context).getProfileId(),
					((MainActivity) context).getToken(),
					favItemID,
					favItemType == null ? "program" : favItemType);
			movieFavorited = this.heartedID != null;
			Log.d( TAG + "Item " + detailOf.id + "type " + detailOf.type + " hearted," , movieFavorited+"" );
			View view = findViewById(R.id.view_guide_strip_detail_fav_btn);
			view.setBackgroundResource(
					this.movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
			invalidate();
		}
	}
	
	public void initHeartStatusGenre(String favItemID, String local_type ) {
		Log.d(TAG + "init heart status", "GuideStripEpisodeDetail");
		if( this.detailOf.id != null ){
			this.heartedID = DataServerCommunication.getInstance().getHeartedID(
					((MainActivity) context).getProfileId(),
					((MainActivity) context).getToken(),
					favItemID,
					local_type);
			movieFavorited = this.heartedID != null;
			Log.d( TAG + "Item " + detailOf.id + "type " + detailOf.type + " hearted," , movieFavorited+"" );
			View view = findViewById(R.id.view_guide_strip_detail_fav_btn);
			view.setBackgroundResource(
					this.movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
			invalidate();
		}
	}
	
	/**
	 * Collects candidate image URLs in order (episode thumbnail, series thumbnail, network logo),
	 * skipping null or empty ones, and hands them to setThumbnailUrl with the default drawable.
	 * The first listed format, or "png" when there is none, is also used for the series thumbnail.
	 */
	protected void setThumbnail(String thumbnailID, String seriesThumbnailID, String networkName, String[] thumbnail_formats) {
		String format = "png";
		if (thumbnail_formats != null && thumbnail_formats.length > 0) {
			format = thumbnail_formats[0];
		}
		ArrayList<String> lst = new ArrayList<String>();
		String st = BackendUtils.getThumbnailImageUrl(thumbnailID, format, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);
		if (!StrUtil.isNullOrEmpty(st)) {
			lst.add(st);
		}
		if (seriesThumbnailID != null) {
			st = BackendUtils.getThumbnailImageUrl(seriesThumbnailID, format, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);
			if (!StrUtil.isNullOrEmpty(st)) {
				lst.add(st);
			}
		}
		st = BackendUtils.getVODNetworkImageUrl(BONetwork.getMediaId(networkName));
		if (!StrUtil.isNullOrEmpty(st)) {
			lst.add(st);
		}
		for (String st1 : lst) {
			Log.d(TAG + "Logo url", st1);
		}
		setThumbnailUrl((ImageView) view.findViewById(R.id.logo), lst, R.drawable.thumbnail_default);
	 }

	/**
	 * Returns the show given to the constructor.
	 */
	public BoShowBase getShow() {
		return detailOf;
	}
}
