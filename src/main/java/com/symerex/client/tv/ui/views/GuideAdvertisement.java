package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.symerex.client.tv.R;
import com.symerex.common.bo.BoAdvertisement;
import com.evdaro.pinsightmediaplus.PsmAdView;

/**
 * View of advertisement banner in guide shown on top
 */
public class GuideAdvertisement extends GuideItem {
    /**
     * Instance of self (singleton design pattern)
     */
    private static GuideAdvertisement    adView  = null;
    /** Context the current instance was created with */
    private static Context               adContext = null;
    /** Advertisment view PSM */
    PsmAdView                                adTop;
    /**
     * Created on the constructing thread, which must have a Looper.
     */
    Handler                                  handler = new Handler();
    
    /**
     * Creates new advertisement view
     * @param context android context to be read
     * @param adKeywords keywords passed to the ad view
     */
    protected GuideAdvertisement(Context context, String[] adKeywords) {
        super(context, R.layout.view_guide_advertisment);
        try {
            adTop = (PsmAdView) view.findViewById(R.id.adTop);
        } catch (Exception e) {
            
        }
        // The ID from BoAdvertisement is preferred. Otherwise the fixed ID below is used.
        if (BoAdvertisement.getID() != null) {
            // if there is there was information about advertisement, take ID
            // from it
            adTop.setAdSpaceId(BoAdvertisement.getID());
        } else {
            // otherwise, use default ID
            adTop.setAdSpaceId("YOUR_AD_SPACE_ID"); //$NON-NLS-1$
        }
        adTop.setKeywords(adKeywords);
        adTop.setVisibility(View.VISIBLE);
    }

    
    /**
     * Singleton delivery method.
     * If there is already object instane, that one will be returned, else new
     * one will be created.
     * @param context android context to be read
     * @param keywords keywords passed to the ad view
     * @return Instance of itself
     */
    public static GuideAdvertisement getInstance(Context context, String[] keywords){
        // The context and keywords are kept until a call passes a different context. Keywords
        // of later calls with the same context are ignored.
        if(adView == null || adContext != context) {
            adView = new GuideAdvertisement(context,keywords);
            adContext = context;
        }
            
        return adView;
    }
}
