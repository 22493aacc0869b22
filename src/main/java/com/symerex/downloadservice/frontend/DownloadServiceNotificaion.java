/*
 * Callbacks a client supplies to learn of binding changes and of each download's start, progress
 * and end, plus a hook that maps a URL string to another string.
 */
package com.symerex.downloadservice.frontend;

import com.symerex.downloadservice.message.Error;
import com.symerex.downloadservice.message.Request;

public interface DownloadServiceNotificaion {

	void serviceBound();
	void serviceUnbound();
	void downloadStarted(Request req);
	void downloadUpdated(Request req);
	void downloadEnded(Request req, Error err);
	String tonkenizeURL(String url);
}
