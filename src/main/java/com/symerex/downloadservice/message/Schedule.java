/*
 * Describes a weekly time window (a start and end day plus a start and end time of day) and writes
 * and reads it as one schedule element. Times are formatted and parsed with the pattern H:m:s, so
 * only the time of day travels, while the days are stored as plain ints. Missing attributes fall
 * back to the whole week and the whole day.
 */
package com.symerex.downloadservice.message;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Schedule implements Marshallable {
	private Date mStartTimeUTC;
	private Date mEndTimeUTC;
	private int mStartDay;
	private int mEndDay;

	/**
	 * Argument order is start day, start time, end time, end day.
	 */
	public Schedule(int startDay, Date startTimeUTC, Date endTimeUTC,
			int endDay) {
		mStartTimeUTC = startTimeUTC;
		mEndTimeUTC = endTimeUTC;
		mStartDay = startDay;
		mEndDay = endDay;

	}

	/**
	 * Covers every day of the week, using Calendar's Sunday and Saturday values.
	 */
	public Schedule(Date startTimeUTC, Date endTimeUTC) {
		mStartTimeUTC = startTimeUTC;
		mEndTimeUTC = endTimeUTC;
		mStartDay = Calendar.SUNDAY;
		mEndDay = Calendar.SATURDAY;

	}

	Schedule(XmlPullParser parser) throws XmlPullParserException, IOException,
			ParseException {
		Schedule._unmarshall(this, parser);
	}

	// ////////////////////////////////////////////////////////
	// External Interface
	// ////////////////////////////////////////////////////////

	public Date startTimeUTC() {
		return mStartTimeUTC;
	}

	public Date endTimeUTC() {
		return mEndTimeUTC;
	}

	public int startDay() {
		return mStartDay;
	}

	public int endDay() {
		return mEndDay;
	}

	// ////////////////////////////////////////////////////////
	// Internal Methods
	// ////////////////////////////////////////////////////////
	public void marshall(OutputStream stream) throws IOException {
		// A new formatter on each call keeps SimpleDateFormat instances unshared; H:m:s writes no
		// padding, so 9:05:00 becomes 9:5:0, which the parser reads back unchanged.
		SimpleDateFormat timeFormat = new SimpleDateFormat("H:m:s");
		String startTimeUTC = timeFormat.format(mStartTimeUTC);
		String endTimeUTC = timeFormat.format(mEndTimeUTC);
		// The attribute is spelled startDAY both here and in _unmarshall, so the two must change
		// together.
		String MsgString = "<schedule  startDAY=\""
				+ String.format("%d", mStartDay) + "\" endDay=\""
				+ String.format("%d", mEndDay) + "\" startTimeUTC=\""
				+ startTimeUTC + "\" endTimeUTC=\"" + endTimeUTC + "\" />\n";

		stream.write(MsgString.getBytes());
	}

	private static Schedule _unmarshall(Schedule s, XmlPullParser parser)
			throws ParseException, XmlPullParserException, IOException {
		SimpleDateFormat timeFormat = new SimpleDateFormat("H:m:s");
		// The defaults equal Calendar.SUNDAY (1) and Calendar.SATURDAY (7) and span the full day,
		// matching the two-time constructor.
		String startDay = "1";
		String endDay = "7";
		String startTimeUTC = "00:00:00";
		String endTimeUTC = "23:59:59";
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("startDAY".equals(parser.getAttributeName(i))) {
				startDay = parser.getAttributeValue(i);
			} else if ("endDay".equals(parser.getAttributeName(i))) {
				endDay = parser.getAttributeValue(i);
			} else if ("startTimeUTC".equals(parser.getAttributeName(i))) {
				startTimeUTC = parser.getAttributeValue(i);
			} else if ("endTimeUTC".equals(parser.getAttributeName(i))) {
				endTimeUTC = parser.getAttributeValue(i);
			}
		}

		// A badly formed time throws ParseException and a non-numeric day throws
		// NumberFormatException; day values get no range check.
		s.mStartTimeUTC = timeFormat.parse(startTimeUTC);
		s.mEndTimeUTC = timeFormat.parse(endTimeUTC);
		s.mStartDay = Integer.parseInt(startDay);
		s.mEndDay = Integer.parseInt(endDay);

		int eventType = parser.getEventType();

		while (true) {
			if ((eventType == XmlPullParser.END_TAG)
					&& ("schedule".equals(parser.getName()))) {
				break; // end of the element.
			}
			eventType = parser.next();
		}
		return s;
	}

}
