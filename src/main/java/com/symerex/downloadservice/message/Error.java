/*
 * Holds the details of one failed download (url, destination path, text message and numeric code)
 * and converts them to and from a single self-closing error XML element. Both read paths share
 * _unmarshall: the InputStream constructor scans a whole document, and the package constructor
 * takes a parser already on an error start tag. _unmarshall copies the attributes, then advances
 * the parser to the element's end tag.
 */
package com.symerex.downloadservice.message;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Error implements Marshallable {
	/**
	 * Codes meant for errorCode; each is written and read back as a plain decimal integer.
	 */
	public static final int DM_HTTP_ERROR = 90000;
	public static final int DM_NO_FREE_SPACE = 90012;
	public static final int DM_SOCKET_TIMEOUT = 90022;
	public static final int DM_SOCKET_EXCEPTION = 90032;
	public static final int DM_IO_EXCEPTION = 90042;
	public static final int DM_NO_CONTENT_LENGTH = 90052;
	public static final int DM_UNEXPECTED_END_OF_STREAM = 90062;
	private String mUrl;
	private String mDestination;
	private String mErrorMessage;
	private int mErrorCode;

	public Error(String url, String destination, String message, int errorCode) {
		mUrl = url;
		mDestination = destination;
		mErrorMessage = message;
		mErrorCode = errorCode;

	}

	/**
	 * Scans the whole document and reads every error start tag into this same object, so
	 * attributes in later elements overwrite those set by earlier ones.
	 */
	public Error(InputStream stream) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");

		int eventType = parser.next();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if ((eventType == XmlPullParser.START_TAG)
					&& ("error".equals(parser.getName()))) {
				Error._unmarshall(this, parser);
			}
			eventType = parser.next();
		}
	}

	/**
	 * The parser must sit on an error START_TAG, because the attributes are read from the current
	 * event.
	 */
	Error(XmlPullParser parser) throws XmlPullParserException, IOException {
		Error._unmarshall(this, parser);
	}

	// ///////////////////////////////////////////////////////////////////////
	// External Interface
	// //////////////////////////////////////////////////////////////////////

	public String url() {
		return mUrl;
	}

	public String destination() {
		return mDestination;
	}

	public String errorMessage() {
		return mErrorMessage;
	}

	public int errorCode() {
		return mErrorCode;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Internal Methods
	// ////////////////////////////////////////////////////////////////////////
	public void marshall(OutputStream stream) throws IOException {
		// htmlEncode escapes quotes, angle brackets and ampersands, so path or message text cannot
		// end the attribute value early.
		String str = "<error url=\"" + TextUtils.htmlEncode(mUrl) + "\" destination=\"" + TextUtils.htmlEncode(mDestination)
				+ "\" errorCode=\"" + mErrorCode + "\" errorMessage=\""
				+ TextUtils.htmlEncode(mErrorMessage) + "\" />\n";
		stream.write(str.getBytes());

	}

	private static Error _unmarshall(Error d, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Unknown attributes are ignored and a missing one leaves its field unchanged; a
		// non-numeric errorCode makes Integer.parseInt throw NumberFormatException.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("url".equals(parser.getAttributeName(i))) {
				d.mUrl = parser.getAttributeValue(i);
			} else if ("destination".equals(parser.getAttributeName(i))) {
				d.mDestination = parser.getAttributeValue(i);
			} else if ("errorMessage".equals(parser.getAttributeName(i))) {
				d.mErrorMessage = parser.getAttributeValue(i);
			} else if ("errorCode".equals(parser.getAttributeName(i))) {
				d.mErrorCode = Integer.parseInt(parser.getAttributeValue(i));
			}
		}
		int eventType = parser.getEventType();

		// Steps to the matching end tag so the caller's next() moves past this element; for a
		// self-closing tag the parser reports START_TAG then END_TAG, so one step is enough.
		while (true) {
			if ((eventType == XmlPullParser.END_TAG)
					&& ("error".equals(parser.getName()))) {
				break; // end of the element.
			}
			eventType = parser.next();
		}
		return d;

	}

}
