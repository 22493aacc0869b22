/*
 * Extends A3CEMediaInfo with a channel's source type and names the field numbers 0 to 8 for id,
 * frequency, offset, name, video and audio standards, and the locked, skipped and AFT flags. The
 * source type defaults to 0, is passed in as an int, or is derived from a Uri by MediaSourceTypes.
 */
package com.ralritix.tv.mediadevices;

import android.net.Uri;
import android.os.Parcel;

public class ChannelInfo extends A3CEMediaInfo {
    private int sourceType = 0;
    public static final int kId           = 0;
    public static final int kFrequency    = 1;
    public static final int kOffsetFreq   = 2;
    public static final int kName         = 3;
    public static final int kVideoStd     = 4;
    public static final int kAudioStd     = 5;
    public static final int kLocked       = 6;
    public static final int kSkipped      = 7;
    public static final int kAftEnabled   = 8;

    public ChannelInfo() {
        super();
    }
    public ChannelInfo(int type) {
        super();
        sourceType = type;
    }
    public ChannelInfo(Uri uri, Parcel p) {
        super(p);
        sourceType = MediaSourceTypes.getSourceType(uri);
    }
    /**
     * The parcel does not restore sourceType, so a channel built here reports 0 from
     * getSourceType.
     */
    public ChannelInfo(Parcel p) {
        super(p);
    }
    public int getSourceType() {
        return sourceType;
    }
}
