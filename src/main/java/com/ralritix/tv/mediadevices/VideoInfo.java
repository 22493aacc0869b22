/*
 * Video media info that adds a source type, which stays 0 unless passed in directly or derived
 * from a Uri by MediaSourceTypes.getSourceType; parcel reading is left to the superclass.
 */
package com.ralritix.tv.mediadevices;

import android.net.Uri;
import android.os.Parcel;

public class VideoInfo extends A3CEMediaInfo {

	public static final int kCodecType 	= 0;
	public static final int kVideoStd 	= 1;
	public static final int kWidth 		= 2;
	public static final int kHeight 	= 3;
	
	private int sourceType = 0;

	public VideoInfo(){
	}
	
	public VideoInfo(Parcel in){
		super(in);
	}

	public VideoInfo(int srcType){
		sourceType = srcType;
	}
	
	public VideoInfo(Uri uri, Parcel input) {
		super(input);
		sourceType = MediaSourceTypes.getSourceType(uri);
	}
	
	public int getSourceType(){
		return sourceType;
	}

}
