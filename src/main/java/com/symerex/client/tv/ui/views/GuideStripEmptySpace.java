/*
 * A guide item with no content that fills space, either as the shadow filler behind the video
 * player or as a plain empty layout, chosen when it is built.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.view.View;

import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.adapters.GuideStripAdapter;

import java.io.Serializable;

/**
* Guide item that shows an empty space in the guide.
*/
public class GuideStripEmptySpace extends GuideItem implements Serializable {

    GuideStripAdapter adapter = null;

    public GuideStripEmptySpace(Context context, boolean isPlayerShadow) {
        super(context, isPlayerShadow ? R.layout.video_player_shadow_filler : R.layout.empty_layout);
        
    }
    /**
     * With no flag the item is a player shadow filler.
     */
    public GuideStripEmptySpace(Context context) {
        this(context, true);
    }

    /**
     * GONE takes the space out of the layout rather than just hiding it; the inflated layout must
     * contain R.id.space.
     */
    public void setSpaceVisible(boolean visible) {
        view.findViewById(R.id.space).setVisibility( visible ? View.VISIBLE: View.GONE );
    }

}
