/*
 * Describes one network type with a byte-rate limit and a list of time windows, and writes and
 * reads it as a network element that wraps schedule children. The parser path reads the
 * attributes, then hands each schedule start tag to Schedule, which consumes input up to its own
 * end tag before this loop continues.
 */
package com.symerex.downloadservice.message;

import com.symerex.downloadservice.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Network implements Marshallable {
	private String mType;
	private int mMaxByteRate;
	Vector<Schedule> mSchedule = new Vector<Schedule>();

	public Network(String type, int maxByte, Schedule[] newSchedule) {
		mType = type;
		mMaxByteRate = maxByte;
		// Copies the references into the vector in order; a null array throws
		// NullPointerException.
		for (Schedule element : newSchedule) {
			mSchedule.add(element);
		}
	}

	Network(XmlPullParser parser) throws XmlPullParserException, IOException,
			ParseException {
		Network._unmarshall(this, parser);
	}

	// ////////////////////////////////////////////////////////
	// External Interface
	// ////////////////////////////////////////////////////////

	public final String type() {
		return mType;
	}

	public final int maxByteRate() {
		return mMaxByteRate;
	}

	public final Schedule[] schedules() {
		// Returns a fresh array on each call, so changing it does not alter this network's
		// schedules.
		return mSchedule.toArray(new Schedule[mSchedule.size()]);
	}

	public void marshall(OutputStream stream) throws IOException {
		stream.write(("<network type=\"" + mType + "\" maxByteRate=\""
				+ mMaxByteRate + "\" >\n").getBytes());

		for (Schedule temp : mSchedule) {
			temp.marshall(stream);
		}
		stream.write("</network>\n".getBytes());
	}

	private static Network _unmarshall(Network s, XmlPullParser parser)
			throws XmlPullParserException, ParseException, IOException {
		// -1 is kept when the element has no maxByteRate attribute.
		s.mMaxByteRate = -1;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("type".equals(parser.getAttributeName(i))) {
				s.mType = parser.getAttributeValue(i);
			} else if ("maxByteRate".equals(parser.getAttributeName(i))) {
				s.mMaxByteRate = Util.convertToInt(parser.getAttributeValue(i));
			}
		}

		int eventType = parser.getEventType();

		while (true) {
			if ((eventType == XmlPullParser.END_TAG)
					&& ("network".equals(parser.getName()))) {
				break; // end of the element.
			} else if (eventType == XmlPullParser.START_TAG) {
				if ("schedule".equals(parser.getName())) {
					Schedule schedule = new Schedule(parser);
					s.mSchedule.add(schedule);
				}
			}
			eventType = parser.next();
		}

		return s;

	}

}
