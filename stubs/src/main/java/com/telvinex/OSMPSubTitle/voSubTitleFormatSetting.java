/*
 * Stand-in for com.telvinex.OSMPSubTitle.voSubTitleFormatSetting of the OSMP player engine (renderer,
 * not rebuilt; not served by Maven Central): the caption style interface MobiMKPlayer gets with
 * GetParam(0x2901) and sets. The stand-in engine draws no captions, so the settings are taken and
 * dropped.
 */
package com.telvinex.OSMPSubTitle;

import android.graphics.Typeface;

public class voSubTitleFormatSetting {

    public void reset() {
    }

    public void setBackgroundColor(int color) {
    }

    public void setBackgroundOpacity(int opacity) {
    }

    public void setEdgeColor(int color) {
    }

    public void setEdgeOpacity(int opacity) {
    }

    public void setEdgeType(int type) {
    }

    public void setFontColor(int color) {
    }

    public void setFontName(String name) {
    }

    public void setFontOpacity(int opacity) {
    }

    public void setFontSizeScale(int scale) {
    }

    public void setFontStyle(int style) {
    }

    public void setWindowColor(int color) {
    }

    public void setWindowOpacity(int opacity) {
    }

    public void setFontUnderline(boolean underline) {
    }

    public void setTypeface(Typeface typeface) {
    }

    public void setFontItalic(boolean italic) {
    }

    public void setFontBold(boolean bold) {
    }
}
