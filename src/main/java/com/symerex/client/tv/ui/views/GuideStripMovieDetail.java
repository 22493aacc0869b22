/*
 * Builds the detail page for a VOD show: title, duration and release year, description, a logo,
 * and buttons for watching or buying, favoriting, and sharing to Facebook or Twitter. The
 * constructor wires every control and reads the favorite state from the data server. The favorite
 * button then toggles that state through heartClicked, which keeps movieFavorited and heartedID in
 * step and repaints the button. The watch button chooses between playing, an auth alert, a
 * subscription and the package page, based on auth and subscription state, and setSubscription
 * sets its label to match.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.constants.FacebookConstants;
import com.symerex.client.tv.twitter.TwitterUtils2;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.facebook.Utility;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class GuideStripMovieDetail extends GuideItem implements View.OnClickListener, Serializable
{
    /**
     * Log tag prefix; each log call appends its own text to it.
     */
    public static String TAG = "GuideStripDetail";
    /**
     * Stays null when the constructor is given a show that is not a BoVODShow, and then no control
     * is wired.
     */
    private BoVODShow detailOf = null;

    /**
     * Set from whether heartedID is non-null after each server read or heart call, except after a
     * failed removal, when it stays true.
     */
    private boolean movieFavorited = false;
    /**
     * Id the server returned for the favorite entry, used to remove it again; null while the show
     * is not favorited.
     */
    private String heartedID;

    private Context context;

    /**
     * Id and type of the item to heart; the type falls back to "program" when the show has none.
     */
    private String favItemID;
    private String favItemType;

    /**
     * Offer this detail page was opened from, if any; the watch button subscribes to it directly
     * instead of showing package details.
     */
    private BoOffer callingOffer;

    public GuideStripMovieDetail(final Context context, BoShowBase tag, BoOffer callingOffer)
    {
        super(context, R.layout.view_guide_strip_vod_episode_detail);

        // Every set-up step sits inside this check, so any other show type leaves the inflated
        // layout untouched.
        if (tag instanceof BoVODShow)
        {
            this.context = context;

            detailOf = (BoVODShow) tag;

            favItemID = tag.id;
            favItemType = tag.type;


            if (favItemType == null)
                favItemType = "program";

            // Clears the flag that GuideStripMovie sets just before building this view.
            tag.xUseOnDetailPage = false;

            this.callingOffer = callingOffer;

            // Runs before setSubscription at the end of the constructor, which reads
            // detailOf.xIsSubscribed.
            ShopUtils.setSubscriptionRestrictions(this.context, detailOf);

            // Reads the current favorite state from the server before the button gets its
            // listener, so the first click toggles from that state.
            initHeartStatus();
            findViewById(R.id.movie_detail_favorite_button).setOnClickListener(this);

            View postButton = findViewById(R.id.movie_detail_post);

            postButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Utility.shareOnWall((Activity) context, MainActivity.getInstance().getProfileHandler(), detailOf, FacebookConstants.permissions);
                }
            });

            View twitterButton = findViewById(R.id.movie_detail_twitter);

            twitterButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TwitterUtils2.tweetPreview(context, detailOf);

                }
            });

            final TextView title = (TextView) view.findViewById(R.id.movie_detail_page_title);
            title.setText(detailOf.name.trim());

            TextView subtitle = (TextView) view.findViewById(R.id.movie_detail_page_detail);

            {
                StringBuilder text = null;
                // The duration stored on the show object itself is replaced by getShowDuration
                // before it is shown.
                detailOf.duration = detailOf.getShowDuration();
                if (detailOf.duration != 0)
                {
                    text = new StringBuilder();
                    text.append(StrUtil.secondsToString(detailOf.duration, "hour", "minute"));
                }
                // original_air_date is in seconds and is scaled to milliseconds before being
                // formatted as a four-digit year. With both duration and date the text is
                // "duration  |  year"; with a date alone it is just the year; with neither the
                // subtitle stays as the layout had it.
                if (detailOf.original_air_date != null)
                {
                    String year = StrUtil.getDate(detailOf.original_air_date * 1000L, "yyyy");
                    if (text != null)
                    {
                        text.append("  |  ");
                    }
                    else
                    {
                        text = new StringBuilder();
                    }
                    if (year != null)
                    {
                        text.append(year);
                    }
                }
                // If only a date exists but its year is null, the empty text is still set and the
                // subtitle is made visible.
                if (text != null)
                {
                    subtitle.setText(text.toString());
                    subtitle.setVisibility(VISIBLE);
                }
            }
            

            TextView description = (TextView) view.findViewById(R.id.movie_detail_description);
            if (this.detailOf.description != null && !this.detailOf.description.trim().isEmpty())
            {
                description.setText(this.detailOf.description.trim());
                description.setVisibility(View.VISIBLE);
            }
            else
            {
                description.setVisibility(View.GONE);
            }

            final RelativeLayout btn = (RelativeLayout) view.findViewById(R.id.movie_watch_movie_button);

            btn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // When the activity reports no authentication, the profile handler is checked
                    // as well; the "auth_pending" alert shows only when both say no, otherwise the
                    // show plays. An authenticated user without a subscription is sent to
                    // subscribe to callingOffer or, without one, to the show's package details.
                    if (!((MainActivity) context).isUserAuthentificated())
                    {
                        if (!((MainActivity) context).getProfileHandler().isUserAuthentificated())
                        {
                            Messages.getInstance().showAlert((Activity) context, "auth_pending");
                        }
                        else
                        {
                            ((MainActivity) context).showPlayer(detailOf);
                        }
                    }
                    else if (!detailOf.xIsSubscribed)
                    {
                        if (GuideStripMovieDetail.this.callingOffer != null)
                        {
                            ShopUtils.subscribe2Package((MainActivity) context, GuideStripMovieDetail.this.callingOffer);
                        }
                        else
                        {
                            ShopUtils.goToPackageDetails(context, detailOf);
                        }

                    }
                    else
                    {
                        ((MainActivity) context).showPlayer(detailOf);
                    }
                }
            });

            final GlowTextView txt = (GlowTextView) view.findViewById(R.id.button_watch_text);
            btn.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Highlights the label while the finger is down or moving or the pointer
                    // hovers, and clears it on any other action; returning false leaves the event
                    // to the click listener.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE
                            || event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        txt.setSelectedState(true);
                    }
                    else
                        txt.setSelectedState(false);
                    return false;
                }
            });

            // No series thumbnail is passed, so only the show's thumbnail and the network logo are
            // candidates.
            setThumbnail(detailOf.thumbnail_id, null, detailOf.network, detailOf.thumbnail_formats);

            setSubscription();
        }
    }
    

    /**
     * Labels the watch button "watch now" and hides the buy image for subscribed shows, otherwise
     * shows "get it now" with the image; does nothing when detailOf is null.
     */
    private void setSubscription()
    {
    	if (detailOf != null)
        {
    		GlowTextView txt = (GlowTextView) view.findViewById(R.id.button_watch_text);
    		ImageView img = (ImageView) view.findViewById(R.id.buy_movie);
    		
    		if (detailOf.xIsSubscribed)
    		{
    			txt.setText(Statics.getText(context,	R.raw.dictionary, "details_watch_now"));
    			img.setVisibility(GONE);
    			return;
    		}
    		else{
    			txt.setText(Statics.getText(context,	R.raw.dictionary, "details_get_it_now"));
    			img.setVisibility(VISIBLE);
    		}
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.movie_detail_favorite_button)
        {
            // The button accepts no further clicks while heartClicked runs and is re-enabled
            // afterwards.
            v.setClickable(false);
            heartClicked(v);
            v.setClickable(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);

        Log.d(TAG + "Restored", "111");
    }

    /**
     * Toggles the favorite. The show is fetched again to read its genre_list. When a genre
     * contains "movie" the movie-specific heart call is made, else the generic call.
     */
    private void heartClicked(View view)
    {
        Log.d(TAG + "Heart clicked", "true");
        boolean success = false;
        // Each branch fetches the show again by id; if that returns nothing, no heart call is
        // made.
        if (movieFavorited)
        {
            final String[] str = new String[1];
            str[0] = detailOf.id;
            BoVODShow[] shows = DataServerCommunication.getInstance().getVODShows(context, ((MainActivity) context).getProfileHandler(), str);
            if (shows != null && shows.length > 0)
            {
                if (Arrays.toString(shows[0].genre_list).contains("movie"))
                {
                    success = DataServerCommunication.getInstance().unHeartMovieItem(context, ((MainActivity) context).getProfileHandler(), heartedID, "vod");
                }
                else
                {
                    success = DataServerCommunication.getInstance().unHeartItem(context, ((MainActivity) context).getProfileHandler(), heartedID, "vod", favItemID);
                }
            }
            // A failed or skipped removal leaves movieFavorited true and keeps heartedID, so the
            // next click tries to remove it again; only a successful removal clears both.
            movieFavorited = (success ? false : true);
            heartedID = (movieFavorited ? heartedID : null);

        }
        else
        {
            final String[] str = new String[1];
            str[0] = detailOf.id;
            BoVODShow[] shows = DataServerCommunication.getInstance().getVODShows(context, ((MainActivity) context).getProfileHandler(), str);
            if (shows != null && shows.length > 0)
            {
                if (Arrays.toString(shows[0].genre_list).contains("movie"))
                {
                    heartedID = DataServerCommunication.getInstance().heartMovieItem(context, ((MainActivity) context).getProfileHandler(), favItemID, "vod");
                }
                else
                {
                    heartedID = DataServerCommunication.getInstance().heartItem(context, ((MainActivity) context).getProfileHandler(), favItemID, "vod");
                }
            }

            // The item counts as favorited only when the server returned an id. The confirmation
            // dialog is shown whenever a favorite call was made.
            movieFavorited = (heartedID != null ? true : false);
            if (shows != null && shows.length > 0)
                DialogConfirmFavorite.showDialog(context);
        }

        // Repaints the button from the updated state, whether or not the server call succeeded.
        view.setBackgroundResource(movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);

        // Passes the new heartedID to the video player, if there is one, so its favorite status
        // follows this change.
        if(((MainActivity)context).getVideoPlayer()!=null){
        	((MainActivity)context).getVideoPlayer().initHeartStatusGenre("vod", heartedID);
        }
        
    }

    public void initHeartStatus()
    {
        Log.d(TAG + "init heart status", "GuideStripDetail");

        // Skipped when the show has no id, which leaves movieFavorited false and the button as the
        // layout drew it.
        if (detailOf.id != null)
        {
            heartedID = DataServerCommunication.getInstance().getHeartedID(((MainActivity) context).getProfileId(), (((MainActivity) context).getToken()), this.favItemID, "vod");
            movieFavorited = (heartedID != null ? true : false);

            Log.d(TAG + "Item " + detailOf.id + "type " + detailOf.type + " hearted,", "" + movieFavorited);
            View view = findViewById(R.id.movie_detail_favorite_button);
            view.setBackgroundResource(movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
            invalidate();
        }

    }
    
    /**
     * Works like initHeartStatus but looks up the favorite for the type and item id the caller
     * gives, instead of favItemID and "vod".
     */
    public void initHeartStatusGenre(String type, String favItemId)
    {
        Log.d(TAG + "init heart status", "GuideStripDetail");

        if (detailOf.id != null)
        {
            heartedID = DataServerCommunication.getInstance().getHeartedID(((MainActivity) context).getProfileId(), (((MainActivity) context).getToken()), favItemId, type);
            movieFavorited = (heartedID != null ? true : false);

            Log.d(TAG + "Item " + detailOf.id + "type " + detailOf.type + " hearted,", "" + movieFavorited);
            View view = findViewById(R.id.movie_detail_favorite_button);
            view.setBackgroundResource(movieFavorited ? R.drawable.button_favorite_on : R.drawable.button_video_overlay_favorite);
            invalidate();
        }

    }

    /**
     * Collects image URLs in priority order: the show thumbnail, then the series thumbnail when an
     * id is given, then the network logo, skipping any that come back null or empty. The first
     * listed format is used, or "png" when none is listed, and the list goes to setThumbnailUrl
     * with a default drawable.
     */
    protected void setThumbnail(String thumbnailID, String seriesThumbnailID, String networkName, String[] thumbnail_formats)
    {
        String format = "png";
        if (thumbnail_formats != null && thumbnail_formats.length > 0)
        {
            format = thumbnail_formats[0];
        }
        ArrayList<String> lst = new ArrayList<String>();
        String st = BackendUtils.getThumbnailImageUrl(thumbnailID, format, BackendUtils.IMAGE_SIZE.BIG_THUMBNAIL);
        if (!StrUtil.isNullOrEmpty(st))
        {
            lst.add(st);
        }

        if (seriesThumbnailID != null)
        {
            st = BackendUtils.getThumbnailImageUrl(seriesThumbnailID, format, BackendUtils.IMAGE_SIZE.BIG_THUMBNAIL);
            if (!StrUtil.isNullOrEmpty(st))
            {
                lst.add(st);
            }
        }

        st = BackendUtils.getVODNetworkImageUrl(BONetwork.getMediaId(networkName));

        if (!StrUtil.isNullOrEmpty(st))
        {
            lst.add(st);
        }

        for (String st1 : lst) {
			Log.d(TAG + "Logo url", st1);
		}

        ImageView img = (ImageView) view.findViewById(R.id.movie_detail_page_logo);
        setThumbnailUrl(img, lst, R.drawable.thumbnail_default_yellow);
    }

    public BoShowBase getShow()
    {
        return detailOf;
    }

}
