package com.symerex.client.tv.ui.views;

import android.content.Context;

import java.io.Serializable;

/**
 * Search box row shown at the top of the guide list.
 */
public class GuideBarSearch extends GuideItem implements Serializable {

	public GuideBarSearch(Context context, int layout) {
		super(context, layout);
	}
}
