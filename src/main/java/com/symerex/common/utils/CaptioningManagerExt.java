package com.symerex.common.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.accessibility.CaptioningManager;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoCCColors;
import com.symerex.common.resources.SharedPreferencesHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the user's caption settings into the options the player takes: colors as ARGB, their
 * alpha also as an opacity in percent. From API 19 on they come from the platform
 * CaptioningManager; below it CcActivity is the caption screen, and they come from the choices it
 * saved.
 */
public class CaptioningManagerExt {

    /** CcActivity's text sizes and edge types, in its order. */
    private static final List<String> TEXT_SIZES = Arrays.asList("Very small", "Small", "Normal", "Large", "Very large");
    private static final int[] FONT_SCALES = {25, 50, 100, 150, 200};
    private static final List<String> EDGE_TYPES = Arrays.asList("None", "Outline", "Shadow left", "Shadow right");

    public MobiSubtitleOpt getCCSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return getCcActivitySettings(context);
        }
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            opt.mWindowColor = style.windowColor;
            opt.mWindowOpacity = opacity(style.windowColor);
        }
        return opt;
    }

    /**
     * CcActivity's choices, with its defaults where none was saved. A caption style "X on Y" gives
     * the text and background colours; with "Custom" they, the font, the edge and the background
     * opacity come from the custom choices.
     */
    private MobiSubtitleOpt getCcActivitySettings(Context context) {
        MobiSubtitleOpt opt = new MobiSubtitleOpt();
        opt.mShowSubtitle = SharedPreferencesHandler.getCloseCaptioningEnabled(context);
        opt.mUseDefault = false;
        opt.mFontSizeScale = FONT_SCALES[TEXT_SIZES.indexOf(get(context, SharedPreferencesHandler.PREF_CC_TEXTSIZE, "Normal"))];
        String style = get(context, SharedPreferencesHandler.PREF_CC_CAPSTYLE, "White on black");
        if (!"Custom".equalsIgnoreCase(style)) {
            String[] colors = style.split(" on ");
            opt.mFontColor = color(colors[0]);
            opt.mBackgroundColor = color(colors[1]);
            return opt;
        }
        String font = get(context, SharedPreferencesHandler.PREF_CC_FONTNAME, "Default");
        opt.mFontName = "Default".equals(font) ? null : font;
        opt.mFontColor = color(get(context, SharedPreferencesHandler.PREF_CC_TEXTCOLOR, "Green"));
        opt.mEdgeType = EDGE_TYPES.indexOf(get(context, SharedPreferencesHandler.PREF_CC_EDGETYPE, "None"));
        opt.mEdgeColor = color(get(context, SharedPreferencesHandler.PREF_CC_EDGECOLOR, "White"));
        opt.mBackgroundColor = color(get(context, SharedPreferencesHandler.PREF_CC_BKCOLOR, "Black"));
        opt.mBackgroundOpacity = Integer.parseInt(get(context, SharedPreferencesHandler.PREF_CC_OPACITY, "100%").replace("%", ""));
        return opt;
    }

    private static String get(Context context, String key, String defaultValue) {
        return SharedPreferencesHandler.getCachedCcAttr(context, key, defaultValue);
    }

    /** The colour of that name in the configuration's caption colours, black if none. */
    private static int color(String name) {
        for (BoCCColors color : DataServerCommunication.getInstance().getConfiguration().close_caption.colors) {
            if (color.name.equalsIgnoreCase(name)) {
                return Color.parseColor(color.hashCode);
            }
        }
        return Color.BLACK;
    }

    private static int opacity(int color) {
        return Color.alpha(color) * 100 / 255;
    }
}
