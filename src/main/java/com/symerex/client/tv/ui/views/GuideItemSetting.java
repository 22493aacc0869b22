/*
 * Shows a settings row with a caption and stores a click listener without attaching it to the
 * view; doClick calls it directly. setInactive grays the caption and makes doClick do nothing
 * until reactivated.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.tv.R;

import java.io.Serializable;

public class GuideItemSetting extends GuideItem implements Serializable {

	private OnClickListener clickListener;	
	private boolean clickable = true;
	
	public GuideItemSetting(Context context, String caption, OnClickListener clickListener) {
		super(context, R.layout.view_guide_setting);
		
	
		((TextView)view.findViewById(R.id.caption)).setText(caption);
		this.clickListener = clickListener;
		
	}
	
	public GuideItemSetting(Context context, String caption) {
		this(context, caption, null);	
	}

	/**
	 * The listener receives null as its view, so it must not rely on that argument.
	 */
	public void doClick()
	{
		if (clickListener != null && clickable)
			clickListener.onClick(null);
	}
	
	public void setCaption(String caption)
	{
		((TextView)view.findViewById(R.id.caption)).setText(caption);
	}
	
	public void setInactive(boolean flag)
	{
		if (flag)
		{
			((TextView)view.findViewById(R.id.caption)).setTextColor(getResources().getColor(R.color.gray));
			clickable = false;
		}		
		else
		{
			((TextView)view.findViewById(R.id.caption)).setTextColor(getResources().getColor(R.color.white));
			clickable = true;
		}
	}
}
