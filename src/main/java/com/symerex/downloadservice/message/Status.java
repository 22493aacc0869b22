/*
 * Reports whether the service is active along with a list of request strings, and writes or reads
 * them as one status element. The list travels as a single space-separated attribute: marshall
 * follows each entry with a space, and _unmarshall splits the value on spaces.
 */
package com.symerex.downloadservice.message;

import android.util.Xml;

import com.symerex.downloadservice.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Status implements Marshallable {
	private boolean mActive;
	private LinkedList<String> mRequestLst;

	// ///////////////////////////////////////////////////////
	// Constructor & Destructor
	// ///////////////////////////////////////////////////////

	public Status(boolean active, LinkedList<String> requestList) {
		mActive = active;
		// The caller's list is stored as is, not copied, so later changes to it show through here;
		// null becomes an empty list.
		if (requestList != null) {
			mRequestLst = requestList;
		} else {
			mRequestLst = new LinkedList<String>();
		}
	}

	/**
	 * Copies the array's entries into a new list; a null array throws NullPointerException.
	 */
	public Status(boolean active, String list[]) {
		mActive = active;
		mRequestLst = new LinkedList<String>();
		for (String element : list) {
			mRequestLst.add(element);
		}
	}

	public Status(InputStream stream) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");
		// Set before parsing, so a document with no status tag or no requestList attribute still
		// yields an empty list; active then stays false.
		mRequestLst = new LinkedList<String>();
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if ((eventType == XmlPullParser.START_TAG)
					&& ("status".equals(parser.getName()))) {
				Status._unmarshall(this, parser);
			}
			eventType = parser.next();
		}
	}

	// ///////////////////////////////////////////////////////
	// External Interface
	// ////////////////////////////////////////////////////////

	public final boolean active() {
		return mActive;
	}

	public final String[] requestList() {
		return mRequestLst.toArray(new String[mRequestLst.size()]);
	}

	public void marshall(OutputStream stream) throws IOException {
		String string = "";
		for (String temp : mRequestLst) {
			// With entries a and b, the attribute value becomes a and b, each followed by one
			// space.
			string += temp + " ";

		}
		String statusStr = "<status active=\"" + mActive + "\" requestList=\""
				+ string + "\" />\n";

		stream.write(statusStr.getBytes());

	}

	private static Status _unmarshall(Status s, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("active".equals(parser.getAttributeName(i))) {
				s.mActive = Util.convertToBool(parser.getAttributeValue(i));
			} else if ("requestList".equals(parser.getAttributeName(i))) {
				String String = parser.getAttributeValue(i);
				// String.split drops trailing empty strings, so marshall's final space adds no
				// empty entry: "a b " gives a and b, and an empty value gives an empty list.
				if (!String.equals("")) {
					String[] strlist = String.split(" ");
					s.mRequestLst = new LinkedList<String>(Arrays.asList(strlist));
				} else {
					s.mRequestLst = new LinkedList<String>();
				}
			}
		}

		int eventType = parser.getEventType();

		// Moves to the status end tag so the caller continues after this element.
		while (true) {
			if ((eventType == XmlPullParser.END_TAG)
					&& ("status".equals(parser.getName()))) {
				break; // end of the element.
			}
			eventType = parser.next();
		}

		return s;

	}
}
