package com.symerex.downloadservice.message;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Settings represent a high level representation of the configuration of the downloadService.
 * Settings can be set or can be retrieved from the downloadService. 
 * 
 * The settings also include information about network specific UpLinks and Schedule information
 * for when to allow downloads to initialize.
 */
public class Settings implements Marshallable {
	Vector<Network> mNetworks =  new Vector<Network>();


	/**
	 * Networks from every <settings> element in the stream go into one list, since it is never
	 * reset.
	 */
	public Settings(InputStream stream) throws XmlPullParserException, IOException, ParseException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if ((eventType == XmlPullParser.START_TAG)  &&  ("settings".equals(parser.getName()))) {
				Settings._unmarshall(this, parser);
			}
			eventType = parser.next();
		}
	}

	/**
	 * newCfg must be non-null. Networks keep the order given.
	 */
	public Settings(Network[] newCfg) {
		for(Network element : newCfg) {
			mNetworks.add(element);
		}
	}

	/**
	 * Returns a new array, so changing it does not change these settings.
	 */
	public final Network[] networks() {
		return mNetworks.toArray(new Network[mNetworks.size()]);
	}

	public void marshall(OutputStream stream) throws IOException {

		stream.write("<settings>\n".getBytes());

		for(Network element : mNetworks) {
			element.marshall(stream);
		}


		stream.write("</settings>\n".getBytes());

	}


	private static Settings _unmarshall(Settings s, XmlPullParser parser) throws XmlPullParserException, ParseException, IOException {
		int eventType = parser.getEventType();
		// The Network constructor consumes through </network>, including its <schedule> children.
		// Other tags are skipped.
		while (true) {
			if ((eventType == XmlPullParser.END_TAG)  &&  ("settings".equals(parser.getName()))) {
				break; // end of the element.
			} else if (eventType == XmlPullParser.START_TAG) {
				if ("network".equals(parser.getName())) {
					Network element = new Network(parser);
					s.mNetworks.add(element);
				}
			}
			eventType = parser.next();
		}

		return s;
	}
}
