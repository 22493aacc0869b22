/*
 * Orders download requests by startedTimestamp, earliest first, comparing the long values rather
 * than subtracting them.
 */
package com.symerex.common.download;

import java.util.Comparator;

public class VodDownloadRequestComparator implements Comparator<VodDownloadRequest> {

	@Override
	public int compare(VodDownloadRequest lhs, VodDownloadRequest rhs) {
		return lhs.startedTimestamp < rhs.startedTimestamp ? -1 : (lhs.startedTimestamp > rhs.startedTimestamp ? 1 : 0);
	}

}
