package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;

public class TmoButton extends Button{
	private Context context;
	
	/**
	 * This constructor skips init, so the platform default typeface stays.
	 */
	public TmoButton(Context context) {
		super(context);
		this.context = context;
	}
	
	public TmoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		init(attrs);
	}
	
	public TmoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		init(attrs);
	}		
	
	public void setFontName(String fontName) {
		AssetManager assetManager = context.getAssets();
		// fontName is a path inside the app's assets folder.
		Typeface typeface = Typeface.createFromAsset(assetManager,fontName);
		if (typeface != null)
			this.setTypeface(typeface);
    }
	/**
	 * Index 0 is the font name and index 1 the style. A font name wins, then style 1 selects the
	 * medium font, and otherwise the regular font is used.
	 */
	private void init(AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TmoButton);
		
		int typeFaceStyle = 0;
		String fontName = null;
		
		typeFaceStyle = typedArray.getInt(1, 0);
		if (typeFaceStyle == 1) {
			Log.d(MainActivity.TAG, "TmoButton typeFaceStyle: " + typeFaceStyle);
		}
		fontName = typedArray.getString(0);

		//determine parameters and set the font
		if (fontName != null) {
			//the XML specify a font name in TmoButton, use it
			setFontName(fontName);
		} else if (typeFaceStyle == 1) {
			//the XML specify the bold style in TmoButton, use it
			setFontName("fonts/SwissMedium.ttf");
		} else {
			//all the specification are not in the TmoButton in your XML,
			//use default settings.
			setFontName("fonts/Swiss.ttf");
		}
		
		// The TypedArray is recycled only after both values are read.
		typedArray.recycle();
	}
}
