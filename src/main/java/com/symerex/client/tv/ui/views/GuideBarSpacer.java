/*
 * Shows a separator row in the guide with a caption and an optional value, and gives clicks an
 * empty handler. The caption held in text can be a template: setSeparatorText and
 * setSeparatorGenreText format it, and completeText fills $name placeholders. Each of these writes
 * the result back into text, so later calls work on the filled string.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerex.client.tv.R;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.regex.Matcher;

public class GuideBarSpacer extends GuideItem implements Serializable {

	
	String text = null;

	public GuideBarSpacer(Context context) {
		super(context, R.layout.view_guide_spacer);
		
		// swallows clicks on the spacer
		setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {											
			}
		});
	}
	
	public GuideBarSpacer(Context context, String caption, String value, boolean removeTopMargin){
		// removeTopMargin selects the layout without a top margin; the single-argument constructor
		// uses a third layout and leaves text null, so the formatting methods do nothing on it.
		super(context, removeTopMargin ? R.layout.spacer_no_margin : R.layout.view_guide_spacer2);
		
		text = caption;
		TextView txt = (TextView)view.findViewById(R.id.guide_spacer_text);
		TextView val = (TextView)view.findViewById(R.id.guide_spacer_value);		
		txt.setText(text);
		// Without a value the caption gets layout weight 1 and fills the row, while the value view
		// is left as the layout defines it.
		if (value != null)
		{
			val.setText(value);
			val.setVisibility(View.VISIBLE);
		}
		else 
		{
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
			txt.setLayoutParams(param);	
		}
		
		// swallows clicks on the spacer
		setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {											
			}
		});
	}
	
	public GuideBarSpacer(Context context, String caption, String value){
		this(context, caption, value, false);	
	}
	
	public GuideBarSpacer(Context context, String caption) {
		this(context, caption, null);														
	}
	public GuideBarSpacer(Context context, int resourceId) {
		this(context, context.getResources().getString(resourceId));
	}
	
	/**
	 * Uses text as a format string with one number and stores the result, so a second call formats
	 * the already filled string: "%d channels" with 12 gives "12 channels", and later calls leave
	 * it unchanged.
	 */
	public void setSeparatorText(int num) {

		if (text != null)
			setText(String.format(text, num));
		
		}
						
	
	public void setSeparatorGenreText(String title, int liveNum, int vodNum) {

		// A format error, such as a template whose conversions do not fit a string and two
		// numbers, is logged and the caption is left as it was.
		try{
		
		if (text != null)
			setText(String.format(text, title, liveNum, vodNum));
		
		}catch(Exception e){
			Log.e("com.symerex.client.tv.ui.views.GuideBarSpacer.setSeparatorGenreText",  StrUtil.safeStr(e.getMessage()), e);
		}
	}
	
	/**
	 * Example: text "$ch_s $ch" with name "ch", text "5" and suffix "s" becomes "s 5". name goes
	 * into the pattern unquoted, so regex characters in it act as regex syntax.
	 */
	public void completeText(String name, String text, String suffix) {
		
		if (this.text == null)
			return;
		
		// "$name_s" is replaced first. Otherwise "$name" would match its prefix and leave a stray
		// "_s". Both replacements are regex replacements, with text and suffix inserted literally.
		this.text = this.text
			.replaceAll("\\$" + name + "_s", Matcher.quoteReplacement(suffix))
			.replaceAll("\\$" + name, Matcher.quoteReplacement(text));
		
		setText(this.text);
	}
	
	/**
	 * Writes the stored text back to the caption view without changing it.
	 */
	public void flushText() {
		if (text == null)
			return;
		
		((TextView)view.findViewById(R.id.guide_spacer_text)).setText(text);
	}
	
	public String getText() {
		return text;
	}
	
	
	public void setText(String text) {
		this.text = text;
		
		((TextView)view.findViewById(R.id.guide_spacer_text)).setText(text);
	}
	
	/**
	 * Narrows the caption to weight 0.70 with zero width and shows the value beside it.
	 */
	public void setValue(String value){
		TextView txt = (TextView)view.findViewById(R.id.guide_spacer_text);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 0.70f);
		txt.setLayoutParams(param);	
		((TextView)view.findViewById(R.id.guide_spacer_value)).setText(value);
		((TextView)view.findViewById(R.id.guide_spacer_value)).setVisibility(View.VISIBLE);
	}

}
