/*
 * A guide row that shows a search caption and can read it back. It keeps its click listener itself
 * instead of handing it to the View, so the listener runs only when doClick is called.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.tv.R;

public class GuideSearchElement extends GuideItem {
	public static String TAG = "GuideSearchElement";

	private Context context = null;
	private OnClickListener clickListener;


    /**
     * creates an element
     * @param caption
     */
	public GuideSearchElement(Context activity, String caption, OnClickListener listener) {
		super(activity, R.layout.view_guide_search_element);
		this.context = activity;
		clickListener = listener;

		((TextView) view.findViewById(R.id.caption)).setText(caption);
	}

	public String getSearchText(){
		return ((TextView) view.findViewById(R.id.caption)).getText().toString();
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// The listener is only stored; it is not passed to the View, so touch clicks do not reach
		// it, only doClick does.
		clickListener = listener;
	}

	public void doClick() {
		Log.d(TAG+"cccc", "2");
		Log.d(TAG+"listener null", (clickListener == null) + "");
		if (clickListener != null) {
			// The row itself is passed as the clicked view, so the listener can call getSearchText
			// on it.
			clickListener.onClick(GuideSearchElement.this);
		}
	}
}
