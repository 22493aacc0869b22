/*
 * Renders the detail view of one program. The constructor fills the title, time range, description
 * and optional episode, cast and air date fields, hides the more and whole-description sections,
 * the favourite buttons and the sharing buttons, and loads a big thumbnail. Favourite state is
 * held in movieFavorited and heartedID. initHeartStatus reads that state from the backend whenever
 * window focus changes, and heartClicked toggles it when onClick receives one of the two favourite
 * button ids. The Facebook and Twitter buttons share detailOf when clicked.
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
import com.symerex.common.bo.BoProgram;
import com.symerex.common.facebook.Utility;
import com.symerex.common.images.UrlImageViewHelper;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

/**
 * Detail of a show/program.
 */
@SuppressLint("ViewConstructor")
public class GuideStripProgramDetail extends GuideItem implements View.OnClickListener {
	private static final long serialVersionUID = -6215304765687562830L;
	public static String TAG = "GuideStripDetail";

	/**
	 * The program shown here; its id and type also identify the item whose favourite state is
	 * queried.
	 */
	private BoProgram detailOf = null;

	/**
	 * Together with heartedID: heartedID holds the backend favourite entry id while the item is
	 * favourited and is null otherwise.
	 */
	private boolean movieFavorited = false;
	private String heartedID;
	/**
	 * Stored as a Context but cast to MainActivity wherever the profile, token or player are
	 * needed.
	 */
	private Context activity;

	ViewTreeObserver obs;
	private String favItemID;
	private String favItemType;

	public GuideStripProgramDetail(Context context, BoProgram tag) {
		super(context, R.layout.view_guide_strip_detail);

		this.activity = context;
		this.detailOf = tag;

		this.favItemID = tag.id;
		favItemType = tag.type;

		// Items without a type are favourited as programs.
		if (favItemType == null) {
			favItemType = "program";
		}
		
		View relativeLayout = view.findViewById(R.id.program_descriptions);
		relativeLayout.setVisibility(View.VISIBLE);
		
		relativeLayout = view.findViewById(R.id.whole_description);
		relativeLayout.setVisibility(View.GONE);
		
		relativeLayout = view.findViewById(R.id.more);
		relativeLayout.setVisibility(View.GONE);
		
		relativeLayout = findViewById(R.id.view_guide_strip_detail_fav_btn);
		View viewPost = findViewById(R.id.view_guide_strip_post);
		View viewTwit = findViewById(R.id.button_twitter);
		
		relativeLayout.setVisibility(View.GONE);
		viewPost.setVisibility(View.GONE);
		viewTwit.setVisibility(View.GONE);
		
		findViewById(R.id.fav_btn).setVisibility(View.GONE);
		findViewById(R.id.view_guide_strip_post).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Utility.shareOnWall((Activity) context, MainActivity.getInstance().getProfileHandler(), detailOf, FacebookConstants.permissions);
			}
		});
		
		findViewById(R.id.button_twitter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				TwitterUtils2.tweetPreview(context, detailOf);
			}
		});
		
		((TextView) view.findViewById(R.id.title)).setText(detailOf.name.trim());
		((TextView) view.findViewById(R.id.description)).setText(StrUtil.formatTimeInterval(detailOf.start_time, detailOf.end_time));
		
		// First description 
		String programDescription = detailOf.description;
		
		((TextView) view.findViewById(R.id.program_description)).setText(programDescription);
		
		// added program details
		if(detailOf.episode != null)
		{	
			// Each episode field becomes visible only when it has a value; otherwise its view
			// keeps the visibility the layout gives it.
			if(!StrUtil.isNullOrEmpty(detailOf.episode.name))
			{
				((TextView) view.findViewById(R.id.subtitle)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.subtitle)).setText(detailOf.episode.name);
			}
			
			if(!StrUtil.isNullOrEmpty(detailOf.episode.number))
			{
				((TextView) view.findViewById(R.id.program_episode_number)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.program_episode_number)).setText(String.format(Statics.getText(context, R.raw.dictionary, "program_detail_episode"), detailOf.episode.number));
			}
			
			if(detailOf.episode.actors_list != null)
			{
				StringBuilder castBld = new StringBuilder();
				// Joins the names with a comma and a space, so A, B and C give "A, B, C". An empty
				// list still shows the cast header, with empty names.
				for(String actor : detailOf.episode.actors_list)
				{
					if(castBld.length() > 0)
					{
						castBld.append(", ");
						castBld.append(actor);
					}
					else
					{
						castBld.append(actor);
					}
				}
				 
				((TextView) view.findViewById(R.id.program_cast)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.program_cast)).setText(Statics.getText(context, R.raw.dictionary, "details_cast"));
				
				((TextView) view.findViewById(R.id.program_cast_names)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.program_cast_names)).setText(castBld.toString());
			}
		} 
		
		// original_air_date is taken as seconds. Multiplying by 1000L gives milliseconds in long
		// arithmetic before formatting. Zero or a negative value leaves the field hidden.
		if(detailOf.original_air_date > 0)
		{
			((TextView) view.findViewById(R.id.program_aired_date)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.program_aired_date)).setText(String.format(Statics.getText(context, R.raw.dictionary, "program_detail_aired_on"), StrUtil.getDate(detailOf.original_air_date*1000L, "MM/dd/yyyy")));
		}
		
		setThumbnail(detailOf.thumbnail_id, detailOf.thumbnail_formats, R.drawable.thumbnail_big);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_guide_strip_detail_fav_btn :
		case R.id.fav_btn :
			// The button stays unclickable while the favourite call runs synchronously, then
			// becomes clickable again.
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
		// Favourite state is read again from the backend on every focus change, whether focus is
		// gained or lost.
		initHeartStatus();
	}

	
	private void heartClicked(View view) {
		Log.d(TAG + "Heart clicked", "true");

		if (movieFavorited) { // remove from favorites
			// The result of unHeartItem is negated. A successful removal therefore leaves the item
			// unfavourited and clears heartedID, while a failed one keeps both.
			movieFavorited = !DataServerCommunication.getInstance().unHeartItem(activity, ((MainActivity)activity).getProfileHandler(), heartedID, favItemType == null ? "program"
					: favItemType, favItemID);
			heartedID = movieFavorited ? heartedID : null;

		} else { // adding to favorites
			// heartItem returns the new entry id or null, and the confirmation dialog shows in
			// either case.
			heartedID = DataServerCommunication.getInstance().heartItem(activity, ((MainActivity)activity).getProfileHandler(), favItemID, favItemType == null ? "program" : favItemType);
			movieFavorited = heartedID == null ? false : true;
			DialogConfirmFavorite.showDialog(activity);
		}
		
		// Only the clicked button's background changes here; both buttons are set together in
		// initHeartStatus.
		view.setBackgroundResource(movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
		
		//if player is on
		if (((MainActivity)activity).getVideoPlayer() != null){
			((MainActivity)activity).getVideoPlayer().initHeartStatus();
		}
	}

	public void initHeartStatus() {

		Log.d(TAG + "init heart status", "GuideStripDetail");

		if (detailOf.id != null) {

			// The item counts as favourited exactly when the backend returns a hearted id; the two
			// assignments below amount to heartedID != null.
			heartedID = DataServerCommunication.getInstance().getHeartedID(((MainActivity)activity).getProfileId(), ((MainActivity)activity).getToken(), favItemID, favItemType == null ? "program"
					: favItemType);
			movieFavorited = (heartedID == null) ? true : false;
			movieFavorited = !movieFavorited;

			Log.d(TAG + "Item " + detailOf.id + "type " + detailOf.type + " hearted," , movieFavorited + "");
			
			// The "on" background is set when favourited; otherwise both buttons get the normal
			// background.
			if(movieFavorited){
				View view = findViewById(R.id.view_guide_strip_detail_fav_btn);
				View viewFav = findViewById(R.id.fav_btn);
				view.setBackgroundResource(R.drawable.button_favorite_on);
				viewFav.setBackgroundResource(R.drawable.button_favorite_on);
			} else {
				View view = findViewById(R.id.view_guide_strip_detail_fav_btn);
				View viewFav = findViewById(R.id.fav_btn);
				view.setBackgroundResource(R.drawable.button_video_overlay_favorite);
				viewFav.setBackgroundResource(R.drawable.button_video_overlay_favorite);
			}


			invalidate();
		}
	}
	
	/**
	 * Builds a big-thumbnail URL from the first listed format, or png when none is listed. A null
	 * thumbnail id shows the given default drawable instead.
	 */
	protected void setThumbnail(String thumbnailID, String[] formats, int defaultImage) {
		if (thumbnailID != null) {
			String format = "png";
			
			if (formats != null && formats.length > 0) {
				format = formats[0];
			}
			
			String url = BackendUtils.getThumbnailImageUrl(thumbnailID, format, BackendUtils.IMAGE_SIZE.BIG_THUMBNAIL);
			ImageView logoThumbnail = (ImageView) view.findViewById(R.id.logo);
			UrlImageViewHelper.setUrlDrawable(logoThumbnail, url);
		} else { // there is no image in backend
			((ImageView)view.findViewById(R.id.logo)).setImageResource(defaultImage);
		}
	}
}
