package com.ralritix.tv.mediadevices;

import android.net.Uri;

/**
 * Constants definition for all supported media source types
 *
 */
public final class MediaSourceTypes {
    public static final int SOURCE_UNKNOWN = 0;
    public static final int SOURCE_ATV = 1;
    public static final int SOURCE_DTV = 2;
    public static final int SOURCE_HDMI = 3;
    public static final int SOURCE_VGA = 4;
    public static final int SOURCE_COMPONENT = 5;
    public static final int SOURCE_CVBS = 6;

    /**
     * Get the type of source designated by the {@code uri}.
     * 
     * @param uri
     *            The uri.
     * @return One of SOURCE_* values defined in {@link MediaSourceTypes}.
     */
    public static int getSourceType(Uri uri) {
        return MediaUriUtils.isCVBSUri(uri) ? SOURCE_CVBS
                : MediaUriUtils.isVGAUri(uri) ? SOURCE_VGA
                : MediaUriUtils.isHDMIUri(uri) ? SOURCE_HDMI
                : MediaUriUtils.isATVUri(uri) ? SOURCE_ATV
                : MediaUriUtils.isDTVUri(uri) ? SOURCE_DTV
                : MediaUriUtils.isCOMPONENTUri(uri) ? SOURCE_COMPONENT
                : SOURCE_UNKNOWN;
    }
}
