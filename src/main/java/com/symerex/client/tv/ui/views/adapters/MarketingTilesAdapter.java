/*
 * Feeds a ViewPager an endless run of marketing tile image pages by mapping each page position
 * onto the tile array in a cycle. Pages are added when the pager asks for them and removed when it
 * drops them.
 */
package com.symerex.client.tv.ui.views.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.tv.ui.views.ViewImageLoading;
import com.symerex.common.bo.BoMarketingTile;

/**
 * Pager adapter showing marketing tile images
 * 
 */
public class MarketingTilesAdapter extends PagerAdapter {

    private Context              context;

    private BoMarketingTile[] resources;

    public MarketingTilesAdapter(Context context, BoMarketingTile[] resources) {
        super();
        this.context = context;
        this.resources = resources;
    }

    /**
     * Infinite scrolling..
     */
    @Override
    public int getCount () {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject (View view, Object object) {
        // Each page object is its view, so the match is by identity.
        return view == (ViewImageLoading) object;
    }

    /**
     * Insert item view into viewpager
     */
    @Override
    public Object instantiateItem (ViewGroup container, int position) {
        ViewImageLoading view = null;
        if (resources.length > 0) {
            // The modulo cycles through the tiles; with 3 tiles, position 7 shows resources[1]. An
            // empty array adds no page and returns null.
            view = new ViewImageLoading(context, null, 0, resources[position % resources.length]);
            ((ViewPager) container).addView(view, 0);
        }
        return view;
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((ViewImageLoading) object);
    }
}
