/*
 * Builds one guide row for a channel. init clears the row, finds the program airing now among the
 * channel's related programs and fills in the title, details, airing interval and live logo. It
 * then attaches a click handler whose action depends on the current icon state, and sets the
 * thumbnail, subscription restrictions and trial flag. The constructor calls init once, and init
 * can be called again to rebind the row to another channel.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ChannelUtils;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.utils.LocalPopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Guide strip showing a channel and the program currently airing on it.
 * 
 */
public class GuideStripChannel extends GuideStrip {

	/**
	 * Program whose interval contains now_time. It is null when no program matches or the channel
	 * has no related programs, and the info click handler reads it later.
	 */
	private BoProgram shownow;
    private BoChannel channel;
    /**
     * Epoch seconds (milliseconds / 1000), compared directly with program start_time and end_time.
     */
    private long now_time;
    /**
     * When non-null, this offer decides the trial flag and is the package passed to
     * subscribe2Package.
     */
    private BoOffer callingOffer;
      
     public BoChannel getChannel(){
    	return channel;
    }
    
    public GuideStripChannel(final Context context, final BoChannel bochannel, final BoOffer callingOffer) {
        super(context, R.drawable.thumbnail_live, bochannel.id);
        this.callingOffer = callingOffer;
        init(context,bochannel);
    }
    
    public void init(final Context context, final BoChannel bochannel) {
        // Hides the detail views first so a reused row does not keep the previous channel's text
        // or icons.
        clearData();
        shownow = null;
        now_time = Calendar.getInstance().getTimeInMillis() / 1000;

        setTitle("");
        setTitle(bochannel.name, bochannel.xIsHearted);
        setTitleMaxLines(2);
        setThumbnailResource(R.drawable.thumbnail_live);
        channel = bochannel;

        if (bochannel.xRelatedprograms != null) {
            // Sorting by start time means that if intervals overlap, the loop below picks the
            // earliest-starting match.
            BoProgram.sort("start_time", bochannel.xRelatedprograms, 1);

            for (BoProgram program : bochannel.xRelatedprograms) {
                // Both bounds are strict. With start 100 and end 200, now 150 matches, but now 100
                // or 200 does not.
                if (program.start_time < now_time && now_time < program.end_time ) {
                    shownow = program;
                    break;
                }
            }

            setIcon(Icon.play, Icon.info, bochannel.xIsPlaying);

            if (shownow != null) {
                // Search results leave the details row empty, but the live logo is still shown.
                if (!bochannel.xIsSearchResult) {
                    setDetails(shownow.name);
                    setLiveOn(StrUtil.formatTimeInterval(shownow.start_time, shownow.end_time));
                }
                setLiveLogoOn(true);
            } else {
                setLiveLogoOn(true);
                setTitleMaxLines(2);
            }

            // LISTENERS
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // With no icon state, a click simply opens the player for this channel.
                    if (iconState != null) {
                        switch (iconState) {
                        case play:
                            ((MainActivity) context).showPlayer(bochannel);
                            break;
                        case info:
                            // The populator captures shownow and now_time as they were when init
                            // ran, not when the click happens, and builds the next guide's items
                            // from them.
                            LocalPopulator lp = new LocalPopulator(MainActivity.getInstance(), 0) {

                                @Override
                                public void populate() {
                                    Serializable[] items = ChannelUtils.getGuideItemListChannels(shownow, bochannel,
                                            bochannel.xRelatedprograms, now_time);
                                    result = items;
                                }
                            };
                            ((MainActivity) context).showNextGuide(true, 1, 1, lp);
                            break;
                        case subscriptionTrial:
                        case subscriptionPremium:
                            ShopUtils.subscribe2Package(((MainActivity) context), callingOffer);
                            break;
                        case trial:
                        case paid:
                            ShopUtils.goToPackageDetails(context, bochannel);
                            break;
                        case waitAuth:

                            // An unauthenticated user gets the pending-auth alert; otherwise the
                            // channel plays.
                            if (!((MainActivity) context).getProfileHandler().isUserAuthentificated()) {
                                Messages.getInstance().showAlert(((Activity) context), "auth_pending");
                            } else {
                                ((MainActivity) context).showPlayer(bochannel);
                            }
                        default:
                        }
                    } else {
                        ((MainActivity) context).showPlayer(bochannel);
                    }
                }
            });

        } else {
        	// Without related programs any earlier click listener is cleared, and the channel name
        	// fills the details row.
        	setOnClickListener(null);
        	setDetails(bochannel.name);
        }
        // The thumbnail is set whether or not related programs exist.
        setThumbnail(bochannel.thumbnail_id, null, bochannel.network, bochannel.thumbnail_formats, null, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);

        ShopUtils.setSubscriptionRestrictions(context,bochannel);
        boolean isTrial;
        // An offer-driven row takes its trial status from the offer's type, so offer_type must be
        // non-null here. Otherwise the channel's own flag is used.
        if(callingOffer!=null){
        	isTrial = callingOffer.offer_type.equals("trial");
        }
        else {
        	isTrial = bochannel.xIsTrial;
        }
        
        // The last argument tells the row whether it was built for an offer.
        setSubscribed(bochannel.xIsAuthenticated, bochannel.xIsSubscribed, isTrial, bochannel.xForceShowContent, bochannel.xIsPlaying, false, false, callingOffer!=null);
        
        
        
    }


    @Override
    protected void clearData() {
    	// Resets every optional view to hidden or empty, then requests a layout so the row shrinks
    	// to fit.
    	getViewById(R.id.details).setVisibility(View.GONE);
    	getViewById(R.id.live_icon).setVisibility(View.GONE);
    	getViewById(R.id.live).setVisibility(View.GONE);
    	getViewById(R.id.progress_watch).setVisibility(View.GONE);
    	getViewById(R.id.play).setVisibility(View.GONE);
    	((TextView)getViewById(R.id.channel)).setText("");
    	((TextView)getViewById(R.id.season)).setText("");
    	((TextView)getViewById(R.id.more)).setText("");
    	getViewById(R.id.view_guide_strip_fav_button).setVisibility(View.GONE);
    	
    	this.requestLayout();
    }

}
