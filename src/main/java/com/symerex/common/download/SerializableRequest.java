/*
 * Keeps a download Request's URL and destination as plain strings so they survive Java
 * serialization; VodDownloadRequest.sync reads them to rebuild a Request.
 */
package com.symerex.common.download;

import com.symerex.downloadservice.message.Request;

import java.io.Serializable;

public class SerializableRequest implements Serializable {

	private static final long serialVersionUID = -7265465532476306404L;

	String source;
	String destination;

	public SerializableRequest(String source, String destination) {
		this.source = source;
		this.destination = destination;
	}
	
	public SerializableRequest(Request req){
		this.source = req.url();
		this.destination = req.destination();
	}
}
