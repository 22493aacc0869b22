package com.symerex.client.mediaEngine;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Closed caption choices handed to the players through setParam(VIDEO_CLOSEDCAPTION). With
 * mUseDefault the player's own caption style is used and the style fields are ignored. For the
 * int style fields -1 means "leave as is"; colours are ARGB ints.
 */
public class MobiSubtitleOpt {
	public boolean mShowSubtitle = false;
	public boolean mUseDefault = true;
	/** Subtitle language to select, -1 for the current one. */
	public int mSetLanguageIndex = -1;

	public int mFontColor = Color.WHITE;
	public int mFontOpacity = -1;
	/** Font size in percent of the normal size. */
	public int mFontSizeScale = -1;
	public int mFontStyle = -1;
	public String mFontName = null;
	public Typeface mTypeface = null;
	public boolean mFontBold = false;
	public boolean mFontItalic = false;
	public boolean mFontUnderline = false;

	public int mBackgroundColor = Color.BLACK;
	public int mBackgroundOpacity = -1;
	public int mEdgeColor = Color.BLACK;
	public int mEdgeOpacity = -1;
	public int mEdgeType = -1;
	public int mWindowColor = Color.TRANSPARENT;
	public int mWindowOpacity = -1;

	public MobiSubtitleOpt() {
	}

	public MobiSubtitleOpt(MobiSubtitleOpt o) {
		mShowSubtitle = o.mShowSubtitle;
		mUseDefault = o.mUseDefault;
		mSetLanguageIndex = o.mSetLanguageIndex;
		mFontColor = o.mFontColor;
		mFontOpacity = o.mFontOpacity;
		mFontSizeScale = o.mFontSizeScale;
		mFontStyle = o.mFontStyle;
		mFontName = o.mFontName;
		mTypeface = o.mTypeface;
		mFontBold = o.mFontBold;
		mFontItalic = o.mFontItalic;
		mFontUnderline = o.mFontUnderline;
		mBackgroundColor = o.mBackgroundColor;
		mBackgroundOpacity = o.mBackgroundOpacity;
		mEdgeColor = o.mEdgeColor;
		mEdgeOpacity = o.mEdgeOpacity;
		mEdgeType = o.mEdgeType;
		mWindowColor = o.mWindowColor;
		mWindowOpacity = o.mWindowOpacity;
	}
}
