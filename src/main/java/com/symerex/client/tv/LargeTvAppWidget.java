/*
 * Widget provider built on SymeRexAppWidget that names TvUpdateService as its update service.
 */
package com.symerex.client.tv;

import android.util.Log;

public class LargeTvAppWidget extends SymeRexAppWidget {
	public final static String identifier = "TvAppWidget";
	
	@Override
	public Class getUpdateServiceClass() {
		Log.v(identifier, "@@@ ************getUpdateServiceClass************");
		return TvUpdateService.class;
	}
	
}
