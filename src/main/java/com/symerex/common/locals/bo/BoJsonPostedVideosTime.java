/*
 * Records when a video was posted, in milliseconds, and can carry a nested list of further records
 * of the same type.
 */
package com.symerex.common.locals.bo;

import java.io.Serializable;
import java.util.ArrayList;

public class BoJsonPostedVideosTime implements Serializable {
	public String videoID;
	public long postedInMillies;
    public ArrayList<BoJsonPostedVideosTime> mVideoTimes;
}
