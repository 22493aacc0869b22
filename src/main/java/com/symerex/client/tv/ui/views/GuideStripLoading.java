/*
 * Shows a centered loading row built from the loading layout, as wide as its parent and exactly
 * itemHeight pixels tall; AbsListView layout parameters let it sit as an item in a list view.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.symerex.client.tv.R;

import java.io.Serializable;

public class GuideStripLoading extends GuideItem implements Serializable
{
    public GuideStripLoading(Context context, int itemHeight)
    {
        super(context, R.layout.view_guide_loading);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        setGravity(Gravity.CENTER);
        setLayoutParams(lp);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
    }
}
