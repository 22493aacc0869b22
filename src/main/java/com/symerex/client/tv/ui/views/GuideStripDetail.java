/*
 * Shows the detail panel for one show. The constructor derives the favorite item id and type,
 * wires the favorite, share and tweet buttons, and fills the title, network subtitle, description
 * and thumbnail. Favorite state is read from DataServerCommunication at construction and again
 * after each toggle: heartClicked hearts or unhearts the item, updates the button, refreshes the
 * video player's heart state, then re-reads the server state. On the first global layout, the
 * description is measured once to decide whether a show/hide full-description toggle is needed.
 */
package com.symerex.client.tv.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Layout;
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
 * Implementation of GuideItem, that shows the detailed information about program
 */
@SuppressLint("ViewConstructor")
public class GuideStripDetail extends GuideItem implements View.OnClickListener, Serializable {
	
	private static final long serialVersionUID = -4155818937701631257L;
	private Context context;
	private BoShowBase detailOf = null;
	public static String TAG = "GuideStripDetail";
	/**
	 * Together with heartedID, mirrors whether the server lists this item as hearted; both are
	 * reset by every init call.
	 */
	private boolean movieFavorited = false;
	private String heartedID;
	/**
	 * Counts heart attempts since construction or since the last unheart; the confirm dialog
	 * appears only when it reaches 1.
	 */
	private int count = 0;
	private BoShowBase tag;
	/**
	 * Ensures the global layout listener measures the description only once, although the listener
	 * fires on every layout pass.
	 */
	private boolean moreButtonHandled = false;
	/**
	 * favItemID and favItemType are the id and type used for heart calls on shows that are not
	 * BoVODShow.
	 */
	private String favItemID;
	private String favItemType;
	private String series_id;
	ViewTreeObserver obs;

    /**
     * Constructor
     * @param context - activity, the guide is being presented in
     * @param tag - show
     */
	public GuideStripDetail(final Context context, BoShowBase tag) {
		super(context, R.layout.view_guide_strip_detail);
		this.context = context;
		detailOf = tag;
		this.favItemID = tag.id;
		this.favItemType = tag.type;
		this.tag = tag;
		// A missing type is treated as "program", and "cliplinear" items are favorited as
		// channels.
		if(this.favItemType == null){
			this.favItemType = "program";
		}
		else if(favItemType.equalsIgnoreCase("cliplinear")){
			favItemType = "channel";
		}
		tag.xUseOnDetailPage = false;
		count = 0;
		findViewById(R.id.view_guide_strip_detail_fav_btn).setOnClickListener(this);
		findViewById(R.id.fav_btn).setOnClickListener(this);
		// For VOD shows the heart lookup uses the show's own id and type; other shows go through
		// favItemID and favItemType.
		if(tag instanceof BoVODShow){
			this.series_id = tag.id;
			if(series_id != null){
				initHeartStatusGenre(series_id, tag.type);
			}
			else{
				initHeartStatusGenre(favItemID, "series");
			}
		}
		else{
			initHeartStatus();
		}		

		
		findViewById(R.id.view_guide_strip_post).setOnClickListener(new OnClickListener() {
           
			@Override
            public void onClick(View view) {
              Utility.shareOnWall((Activity) context, MainActivity.getInstance().getProfileHandler(), detailOf, FacebookConstants.permissions);
            }
        });
		
		findViewById(R.id.button_twitter).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TwitterUtils2.tweetPreview(context, detailOf);
				
			}
		});
		
		
		((TextView) view.findViewById(R.id.title)).setText(detailOf.name .trim());
		// External links cannot be favorited or posted, so those two buttons are hidden.
		if("external_link".equals(tag.type)){
			((TextView) view.findViewById(R.id.view_guide_strip_detail_fav_btn)).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.view_guide_strip_post)).setVisibility(View.GONE);
				
		}

		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		// The subtitle prefers xNetworkName and otherwise looks up the network name. If that
		// lookup finds nothing, the subtitle keeps its layout visibility.
		if(!StrUtil.isNullOrEmpty(detailOf.xNetworkName)){
			subtitle.setText(detailOf.xNetworkName.trim());
			subtitle.setVisibility(View.VISIBLE);
		}
		else if(detailOf.network != null){
		    BONetwork vodNetworkMap = BONetwork.getMapByName(detailOf.network);
		    if(vodNetworkMap !=null){
		        subtitle.setText(vodNetworkMap.networkName.trim());
                subtitle.setVisibility(View.VISIBLE);
		    }
		}
		else{
			subtitle.setVisibility(View.GONE);
		}

		if(!StrUtil.isNullOrEmpty(detailOf.description)){
			final TextView tv = (TextView) view.findViewById(R.id.description);
			tv.setText(detailOf.description);
			TextView tvMoreDescription = (TextView) view.findViewById(R.id.more_description);
			// A description containing only whitespace hides the description view. Otherwise the
			// trimmed text is also copied into the expanded view.
			if( detailOf.description!=null && !detailOf.description.trim().isEmpty()){
				detailOf.description = detailOf.description.trim();
				tvMoreDescription.setText(detailOf.description);
				obs = tv.getViewTreeObserver();
				obs.addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
				
						@Override
						public void onGlobalLayout() {
							if(!moreButtonHandled){
								moreButtonHandled = true;
								Layout l = tv.getLayout();
								if (l != null) {
									final int lines = l.getLineCount();
									float linesFloat = (float) lines;
									try {
										// The number of visible lines is the view height divided
										// by line height plus extra spacing. For example, height
										// 300 with 28 + 2 gives 10 lines, so a 12-line layout
										// enables the toggle, while a 9-line layout hides "more".
										if (linesFloat > (tv.getHeight() / (tv.getLineHeight() + tv.getLineSpacingExtra()))) {
												enableMoreDescription();
										}
										else {
											view.findViewById(R.id.more).setVisibility(View.GONE);
										}
									} catch (NoSuchMethodError ignore){
										Log.e("GuideStripDetails", ignore.getMessage()+" - line 160");
										enableMoreDescription();
									}
								}
							}
						}
					}
				);
			}
			else{
				tv.setVisibility(View.GONE);
			}
		}
		else{
			// With no description at all, there is nothing to expand, so "more" is hidden.
			view.findViewById(R.id.more).setVisibility(View.GONE);
		}
		
		setThumbnail(detailOf.thumbnail_id, null, detailOf.network, detailOf.thumbnail_formats);
		
	}
	
	
	@Override
	public void onClick(View v) {
		// Both favorite buttons share heartClicked. The view is made unclickable while the
		// blocking server calls run.
		switch (v.getId()){
		case R.id.fav_btn:
		case R.id.view_guide_strip_detail_fav_btn:
			v.setClickable(false);
			heartClicked(v);
			v.setClickable(true);
			break;
		}
	}

	public void onWindowFocusChanged(boolean hasWindowFocus){
		super.onWindowFocusChanged(hasWindowFocus);
		Log.d(TAG+"Restored","111");
		
		
	}
	@SuppressLint("NewApi")
	private void heartClicked(View view){
		Log.d(TAG+"Heart clicked", "true");
			// Unheart path: the hearted id is fetched fresh before unhearting. The item stays
			// favorited only if the unheart call failed.
			if(movieFavorited){
				boolean success;
				if(tag instanceof BoVODShow){
					heartedID = DataServerCommunication.getInstance().getHeartedID(((MainActivity)context).getProfileId(), ((MainActivity)context).getToken(), tag.id, tag.type, true);
					success  =  DataServerCommunication.getInstance().unHeartItem(context, ((MainActivity)context).getProfileHandler(), heartedID, tag.type , favItemID);
				}
				else{
					heartedID = DataServerCommunication.getInstance().getHeartedID(((MainActivity)context).getProfileId(), ((MainActivity)context).getToken(), tag.id, favItemType == null ? "program" : favItemType, true);
					 success =  DataServerCommunication.getInstance().unHeartItem(context, ((MainActivity)context).getProfileHandler(), heartedID, favItemType == null ? "program" : favItemType , favItemID);
				}				
				movieFavorited = !success;
				heartedID = movieFavorited ? heartedID : null;
				count = 0;
			}
			else{
				// Heart path: an external-link VOD show makes no server call. The favorited state
				// follows whether a hearted id is set.
				if(tag instanceof BoVODShow){
					if(!"external_link".equals(tag.type)){
						heartedID = DataServerCommunication.getInstance().heartItem(context, ((MainActivity)context).getProfileHandler(), tag.id, tag.type);
					}
				}
				else{
					heartedID = DataServerCommunication.getInstance().heartItem(context, ((MainActivity)context).getProfileHandler(), favItemID, favItemType == null ? "program" : favItemType);
				}

				movieFavorited = heartedID != null;
				count++;
				// The confirmation dialog shows only on the first heart after construction or
				// after an unheart.
				if(count ==1){
					DialogConfirmFavorite.showDialog(context);
				} 
			}
			view.setBackgroundResource(movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
			 // Keeps an open video player's heart indicator in step with this panel.
			 if (((MainActivity)context).getVideoPlayer()!= null){
				 if(tag instanceof BoVODShow){
                     ((MainActivity)context).getVideoPlayer().initHeartStatusGenre("series", tag.id);
				 }
				 else{
					 ((MainActivity)context).getVideoPlayer().initHeartStatus();
				 }
				}
			// Re-reads the state from the server, overriding the local result and updating both
			// favorite buttons.
			if(tag instanceof BoVODShow){
				initHeartStatusGenre(tag.id, tag.type);
			}
			else{
				initHeartStatus();
			}				
			refreshDrawableState();
	}
	
	public void initHeartStatus(){
		Log.d(TAG+"init heart status", "GuideStripDetail");
		if(detailOf.id != null){
			// Looks up the hearted id for favItemID, falling back to type "program", and sets both
			// buttons' backgrounds from the result. It does nothing when the show has no id.
			heartedID = DataServerCommunication.getInstance().getHeartedID(((MainActivity)context).getProfileId(), ((MainActivity)context).getToken(), favItemID, favItemType == null ? "program" : favItemType);
			movieFavorited = heartedID!=null;
			Log.d(TAG+"Item " + detailOf.id + "type "+ detailOf.type + " hearted,",""+movieFavorited);
			View view = findViewById(R.id.view_guide_strip_detail_fav_btn);
			View viewFav = findViewById(R.id.fav_btn);
			view.setBackgroundResource(movieFavorited? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
			viewFav.setBackgroundResource(movieFavorited? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);

			invalidate();
		}
	}
	
	/**
	 * Same as initHeartStatus, but the id and type come from the parameters, not the fields.
	 */
	public void initHeartStatusGenre(String favItemID, String localType){
		Log.d(TAG+"init heart status", "GuideStripDetail");
		if(detailOf.id != null){
			heartedID = DataServerCommunication.getInstance().getHeartedID(((MainActivity)context).getProfileId(), ((MainActivity)context).getToken(), favItemID, localType);
			movieFavorited = heartedID!=null;
			Log.d(TAG+"Item " + detailOf.id + "type "+ detailOf.type + " hearted,",""+movieFavorited);
			View view = findViewById(R.id.view_guide_strip_detail_fav_btn);
			View viewFav = findViewById(R.id.fav_btn);
			view.setBackgroundResource(movieFavorited? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
			viewFav.setBackgroundResource(movieFavorited? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
			invalidate();			
		}
	}
	
	
	 /**
	  * Collects candidate image URLs in order: show thumbnail, series thumbnail, then network
	  * logo. Empty ones are skipped, and thumbnail_big is the fallback. The format is the first
	  * listed format, or "png" if none is listed.
	  */
	 protected void setThumbnail(final String thumbnailID, final String seriesThumbnailID, final String networkName, String[] thumbnail_formats) {
	        String format = "png";

	        if(thumbnail_formats != null && thumbnail_formats.length > 0){
	            format = thumbnail_formats[0];
	        }

	        ArrayList<String> urls = new ArrayList<String>();
	        String url = BackendUtils.getThumbnailImageUrl(thumbnailID, format, BackendUtils.IMAGE_SIZE.BIG_THUMBNAIL);
	        if (!StrUtil.isNullOrEmpty(url)) {
	            urls.add(url);
	        }
	        if (seriesThumbnailID != null) {
	            url = BackendUtils.getThumbnailImageUrl(seriesThumbnailID, format, BackendUtils.IMAGE_SIZE.BIG_THUMBNAIL);
	            if (!StrUtil.isNullOrEmpty(url)) {
	                urls.add(url);
	            }

	        }

	        url = BackendUtils.getVODNetworkImageUrl(BONetwork.getMediaId(networkName));

	        if (!StrUtil.isNullOrEmpty(url)) {
	            urls.add(url);
	        }

	        for (String logoUrl : urls) {
	        	Log.d(TAG+"Logo url", logoUrl);	        	
	        }

	        ImageView logo = (ImageView) view.findViewById(R.id.logo);
            setThumbnailUrl(logo, urls, R.drawable.thumbnail_big);

	    }

	private  void setFullDescriptionVisibility(){
		// Toggles between the short description and the whole description, and updates the button
		// label to match.
		boolean visible = view.findViewById(R.id.whole_description).getVisibility()==View.GONE;
		view.findViewById(R.id.whole_description).setVisibility(visible?View.VISIBLE:View.GONE);
		GlowTextView more = (GlowTextView)view.findViewById(R.id.more);
		more.setText(visible?"Hide Full Description":"Show Full Description");
		
		view.findViewById(R.id.description).setVisibility(visible?View.GONE:View.VISIBLE);
	}
	
    /**
     * Both the details body and the "more" label toggle the full description.
     */
    private void enableMoreDescription(){
    	view.findViewById(R.id.details_body).setOnClickListener(
    		new OnClickListener() {
				@Override
				public void onClick(View view) {
					setFullDescriptionVisibility();
				}
			}
    	);
    	view.findViewById(R.id.more).setOnClickListener(
    		new OnClickListener() {
				@Override
				public void onClick(View view) {
					setFullDescriptionVisibility();
				}
			}
    	);
    }
    
	public BoShowBase getShow(){
		return detailOf;
	}
}
