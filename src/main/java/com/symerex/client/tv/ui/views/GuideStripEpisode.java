/*
 * Builds one guide row for a VOD episode. init sets the title, subtitle, duration and thumbnail,
 * and it falls back to the series thumbnail fetched from the backend. It registers a click
 * listener that acts on the icon state at tap time: play, open the detail page, subscribe, go to
 * package details, or wait for authentication. Subscription restrictions and setSubscribed run
 * last, and they can change the starting play icon. init is public and each call sets the listener
 * again and repeats the series lookup.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.utils.LocalPopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;

public class GuideStripEpisode extends GuideStrip {
    
    /**
     * Offer the row was opened from, or null. When set, its offer_type decides the trial flag, it
     * is the package used for subscribing, and its presence is passed to setSubscribed.
     */
    private BoOffer callingOffer;
    
    public GuideStripEpisode(final Context context, final BoVODShow show, BoOffer offer) {
        super(context, R.drawable.thumbnail_vod, show.id);
        
        this.callingOffer = offer;
        init(context, show);
        
    }
    
    public void init(final Context context, final BoVODShow show) {
        setThumbnailResource(R.drawable.thumbnail_vod);
        setDetails( StrUtil.secondsToString(show.duration, "hour", "minute") );
        
        // search and history results use the parent series name as title
        if (show.xIsSearchResult || show.xIsHistoryResult) {
            // The series name is only used as the title when the show has a network.
            if (show.network != null) {
                if (show.xParent != null && show.xParent.name != null) {
                    if(show.xParent.name.contains("Full Episodes")) {
                        // The cleanup changes show.xParent.name in place, so other code holding
                        // the same parent object sees it too. For example "Show  - Full Episodes"
                        // is trimmed, its spaces collapse to one, and " - Full Episodes" loses "-
                        // Full Episodes", leaving "Show ". The contains test is case-sensitive,
                        // but the removals ignore case.
                        show.xParent.name = show.xParent.name.trim().replaceAll(" +", " ").replaceAll("(?i): Full Episodes", "").replaceAll("(?i)- Full Episodes", "").replaceAll("(?i)- Full", "");
                    }
                    // The Spanish suffix is found ignoring case, and only its colon form is
                    // removed.
                    if(show.xParent.name.toLowerCase().contains("episodios completos")) {
                        show.xParent.name = show.xParent.name.trim().replaceAll(" +", " ").replaceAll("(?i): Episodios Completos", "");
                    }
                    setTitle(show.xParent.name);
                } else {
                    // With no parent name, a non-empty search title is preferred and the show name
                    // is the fallback.
                    setTitle(StrUtil.isNullOrEmpty(show.xSearchVodTitle) ? show.name : show.xSearchVodTitle);
                }
            } else {
                setTitle(show.name);
            }
            // When a separate search title exists, the episode name becomes the subtitle; the
            // sub_title check below can replace it.
            if (!StrUtil.isNullOrEmpty(show.xSearchVodTitle)) {
                setSubTitle(show.name);
            }
        } else {
            setTitle(show.name);
        }
        setTitleMaxLines( 2 );
        
        // The show's own sub_title wins unless the show came from the movies menu or the sub_title
        // repeats the name.
        if(!show.xFromMoviesMenu && show.sub_title != null && !show.sub_title.equals( show.name ) )
            setSubTitle( show.sub_title );
        
        // Looks up the parent series by series_id on the calling thread; its thumbnail is used as
        // a fallback only when exactly one show comes back.
        BoVODShow[] parent = DataServerCommunication.getInstance().getVODShows(
                context,
                ((MainActivity) context).getProfileHandler(),
                new String[] { show.series_id });
        setThumbnail( show.thumbnail_id, parent != null && parent.length == 1 ? parent[0].thumbnail_id : null, show.network, show.thumbnail_formats, parent != null && parent.length == 1 ? parent[0].thumbnail_formats : null, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);

        setIcon(Icon.play, null, show.xIsPlaying);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no icon state a tap plays the show directly.
                if (iconState != null)
                    switch (iconState) {

                    case play:
                        ((MainActivity) context).showPlayer(show);
                        break;

                    case info:
                        // The detail page is fed by a populator that returns only this show,
                        // flagged for detail-page use.
                        final LocalPopulator lp = new LocalPopulator(MainActivity.getInstance(), 1) {

                            @Override
                            public void populate() {
                                show.xUseOnDetailPage = true;
                                result = new Serializable[] { show };
                            }
                        };
                        ((MainActivity) context).showNextGuide(true, 1, 0, lp);
                        break;

                    // Subscription icons subscribe to the calling offer, while trial and paid
                    // icons open the package details for the show.
                    case subscriptionTrial:
                    case subscriptionPremium:
                        ShopUtils.subscribe2Package( (MainActivity)context, callingOffer);
                        break;
                    case trial:
                    case paid:
                        ShopUtils.goToPackageDetails(context, show);
                        break;

                    case waitAuth:
                        // Plays once the user is authenticated, and otherwise shows the
                        // pending-authentication alert.
                        if( !((MainActivity) context).getProfileHandler().isUserAuthentificated() ) {
                            Messages.getInstance().showAlert( (Activity)context, "auth_pending" );
                        } else {
                            ((MainActivity) context).showPlayer( show );
                        }
                        break;

                    default:
                        break;
                    }
                else {
                    ((MainActivity) context).showPlayer(show);
                }
            }});
        
        ShopUtils.setSubscriptionRestrictions( (MainActivity)context, show);
        //update icon/progress state
        boolean isTrial;
        // An offer overrides the show's own trial flag; with an offer the trial flag is true only
        // when its type is exactly "trial".
        if ( callingOffer != null ) {
            isTrial = callingOffer.offer_type.equals("trial");
        } else {
            isTrial = show.xIsTrial;
        }
        setSubscribed(show.xIsAuthenticated, show.xIsSubscribed, isTrial, show.xForceShowContent, show.xIsPlaying, false, true, callingOffer != null);
    }

}
