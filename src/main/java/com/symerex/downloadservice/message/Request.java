/*
 * Describes one download (target path, source URL, an optional second URL form and progress
 * counters) and writes or reads it as a single request element. A size of -1 means the total
 * length is unknown, and it also decides whether progress is written at all. The protected
 * constructors make progress snapshots that keep a request's path and URL. The stream and parser
 * constructors share _unmarshall, which resets the optional fields to their defaults before
 * copying attributes.
 */
package com.symerex.downloadservice.message;

import android.text.TextUtils;
import android.util.Xml;

import com.symerex.downloadservice.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/* This the high level representation of a Request as seen by the client
 * sample Request.
 * <request  destination="/sdcard/SLEEPING_AT_LAST.mp3" 
 * 		url="http://localhost/SLEEPING_AT_LAST.mp3" />
 * 
 * sample Request with completion 
 * <request destination="/sdcard/SLEEPING_AT_LAST.mp3" 
 * 		url="http://localhost/SLEEPING_AT_LAST.mp3" 
 * 		downloadedBytes="100" 
 * size="2458512"/>

 */

public class Request implements Marshallable {

	private String mDestination;
	private String mUrl;
	private String mTokenizedUrl; //Optional
	private long mBytesDownloaded;
	/**
	 * -1 stands for an unknown total size.
	 */
	private long mTotalSize;

	public Request(String destination, String url) {
		this.mDestination = destination;
		this.mUrl = url;
		this.mTokenizedUrl = null;
		this.mBytesDownloaded = 0;
		this.mTotalSize = -1;
	}

	public Request(InputStream stream) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(stream, "UTF-8");
		int eventType = parser.getEventType();
		// Each request tag in the document is read into this object; the optional fields end up
		// from the last one, since _unmarshall resets them every time.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if ((eventType == XmlPullParser.START_TAG)
					&& ("request".equals(parser.getName()))) {
				Request._unmarshall(this, parser);
			}
			eventType = parser.next();
		}

	}

	Request(XmlPullParser parser) throws XmlPullParserException, IOException {
		Request._unmarshall(this, parser);
	}

	// ///////////////////////////////////////////////////////////////////////
	// External Interface
	// //////////////////////////////////////////////////////////////////////

	public String destination() {
		return mDestination;
	}

	public String url() {
		return mUrl;
	}
	
	public String tokenizedUrl() {
		return mTokenizedUrl;
	}

	public long bytesDownloaded() {
		return mBytesDownloaded;
	}

	public long contentSize() {
		return mTotalSize;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Internal Methods
	// ////////////////////////////////////////////////////////////////////////
	public void marshall(OutputStream stream) throws IOException {
		String tokenUrl = "";
		String sizeInfo = "";
		stream.write(("<request destination=\"" + TextUtils.htmlEncode(mDestination) + "\" url=\""
				+ TextUtils.htmlEncode(mUrl) + "\" ").getBytes());

		if (mTokenizedUrl != null) {
			tokenUrl = "tokenizedUrl=\"" + TextUtils.htmlEncode(mTokenizedUrl)
					+ "\" ";
			stream.write(tokenUrl.getBytes());
		}

		// Progress is written only together with a known size, so a request with size -1 reads
		// back with downloadedBytes 0; with size 2458512 and 100 bytes downloaded, both attributes
		// are emitted.
		if (-1 != mTotalSize) // known size
		{
			sizeInfo += "downloadedBytes=\"" + mBytesDownloaded + "\" size=\""
					+ mTotalSize + "\" ";
			stream.write(sizeInfo.getBytes());
		}
		stream.write(" />\n".getBytes());

	}

	/**
	 * Snapshot without the optional URL: the copy's tokenizedUrl is always null, whatever src
	 * held.
	 */
	protected Request(Request src, long bytesDownloaded, long totalSize) {
		mDestination = src.mDestination;
		mUrl = src.mUrl;
		mTokenizedUrl = null;
		mBytesDownloaded = bytesDownloaded;
		mTotalSize = totalSize;

	}
	
	/**
	 * Same snapshot but with a caller-chosen tokenizedUrl, which may be null.
	 */
	protected Request(Request src, long bytesDownloaded, long totalSize, String tokenizedUrl) {
		mDestination = src.mDestination;
		mUrl = src.mUrl;
		mTokenizedUrl = tokenizedUrl;
		mBytesDownloaded = bytesDownloaded;
		mTotalSize = totalSize;

	}
	
	private static Request _unmarshall(Request r, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Reset first so that attributes absent from this element do not keep values from an
		// earlier parse into the same object.
		r.mTokenizedUrl = null;
		r.mBytesDownloaded = 0;
		r.mTotalSize = -1;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("destination".equals(parser.getAttributeName(i))) {
				r.mDestination = parser.getAttributeValue(i);
			} else if ("url".equals(parser.getAttributeName(i))) {
				r.mUrl = parser.getAttributeValue(i);
			} else if ("tokenizedUrl".equals(parser.getAttributeName(i))) {
				r.mTokenizedUrl = parser.getAttributeValue(i);
			} else if ("downloadedBytes".equals(parser.getAttributeName(i))) {
				r.mBytesDownloaded = Util.convertToLong(parser
						.getAttributeValue(i));
			} else if ("size".equals(parser.getAttributeName(i))) {
				r.mTotalSize = Util.convertToLong(parser.getAttributeValue(i));
			}
		}
		int eventType = parser.getEventType();

		// Skips to the request end tag so the caller resumes after this element.
		while (true) {
			if ((eventType == XmlPullParser.END_TAG)
					&& ("request".equals(parser.getName()))) {
				break; // end of the element.
			}
			eventType = parser.next();
		}
		return r;

	}
}
