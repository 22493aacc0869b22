package com.symerex.common.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.accessibility.CaptioningManager;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;

/**
 * Reads the user's caption settings from the platform CaptioningManager into the options the
 * player takes: colors as ARGB, their alpha also as an opacity in percent.
 */
public class CaptioningManagerExt {

    public MobiSubtitleOpt getCCSettings(Context context) {
        CaptioningManager manager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        CaptioningManager.CaptionStyle style = manager.getUserStyle();

        MobiSubtitleOpt opt = new MobiSubtitleOpt();
        opt.mShowSubtitle = manager.isEnabled();
        opt.mUseDefault = false;
        opt.mFontSizeScale = Math.round(manager.getFontScale() * 100);
        opt.mFontColor = style.foregroundColor;
        opt.mFontOpacity = opacity(style.foregroundColor);
        opt.mBackgroundColor = style.backgroundColor;
        opt.mBackgroundOpacity = opacity(style.backgroundColor);
        opt.mEdgeType = style.edgeType;
        opt.mEdgeColor = style.edgeColor;
        opt.mEdgeOpacity = opacity(style.edgeColor);
        opt.mWindowColor = style.windowColor;
        opt.mWindowOpacity = opacity(style.windowColor);
        return opt;
    }

    private static int opacity(int color) {
        return Color.alpha(color) * 100 / 255;
    }
}
