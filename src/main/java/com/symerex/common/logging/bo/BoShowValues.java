/*
 * Plain data holder with six public fields, four strings and two LogInteger values, and no
 * methods.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.logging.LogInteger;

public class BoShowValues {

		public String pn;
		public String playedDurations;
		public String playlistIDs;
		public String n;
		public LogInteger pi;
		public LogInteger id;
		
}
