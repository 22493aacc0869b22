/*
 * Extends A3CEMediaInfo with a source type and names field numbers 0 to 2 for codec, audio
 * standard and audio mode. The source type defaults to 0, is passed in directly, or is derived
 * from a Uri by MediaSourceTypes.
 */
package com.ralritix.tv.mediadevices;

import android.net.Uri;
import android.os.Parcel;

public class AudioInfo extends A3CEMediaInfo {
    private int sourceType = 0;
    public static final int kCodecType   = 0;
    public static final int kAudioStd    = 1;
    public static final int kkAudioMode   = 2;
    public AudioInfo() {
        super();
    }
    public AudioInfo(Uri uri, Parcel p) {
        super(p);
        sourceType = MediaSourceTypes.getSourceType(uri);
    }
    public AudioInfo(int source_type) {
        super();
        sourceType = source_type;
    }
    /**
     * sourceType stays 0 here, because only the Uri constructor derives it.
     */
    public AudioInfo(Parcel p) {
        super(p);
    }
    public int getSourceType() {
        return sourceType;
    }
}
