/*
 * Text field that loads its typeface from the app's assets during construction, whichever
 * constructor is used. init applies fonts/Swiss.ttf regardless of the attributes it receives, and
 * setFontName can switch to another asset font afterwards.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class TmoEditText extends EditText{
	private Context context;
	
	public TmoEditText(Context context) {
		super(context);
		this.context = context;
		
		init(null);
	}
	
	public TmoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		init(attrs);
	}
	
	public TmoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		init(attrs);
	}		
	
	/**
	 * Public so callers can swap fonts after construction; the path is relative to the app's
	 * assets folder.
	 */
	public void setFontName(String fontName) {
		AssetManager assetManager = context.getAssets();
		Typeface typeface = Typeface.createFromAsset(assetManager,fontName);
		if (typeface != null)
			this.setTypeface(typeface);
    }
	private void init(AttributeSet attrs) {
		
		boolean bold = false;
		
		//determine parameters and set the font
		
		if (bold == true) {
			setFontName("fonts/SwissMedium.ttf");
		} else {
			setFontName("fonts/Swiss.ttf");
		}
		
	}
}
