/*
 * Static helpers for strings and times. They cover null and empty checks with fallbacks, joining
 * arrays with a separator, and turning second counts into dates or readable durations. They also
 * format and parse times with SimpleDateFormat and read a whole stream or file into a string. The
 * only shared state is the static timeFormatHMS formatter used by parseTimeHMS. The UTC helpers
 * chain together: GetUTCdatetimeAsDate parses the string that GetUTCdatetimeAsString produces.
 */
package com.symerex.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StrUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null ? true : str.equals("");
    }
    
    public static String safeStr(String str) {
        return (str==null ? "" : str);
    }
    
    /**
     * A separator is added only once the builder already holds text, so an item that renders as
     * empty gets no separator after it; for example {"", "a"} joins to "a".
     */
    public static String toString(String separator, Object[] list) {
        StringBuilder result= new StringBuilder();
        
        for (Object item : list) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        
        return result.toString();
    }

    public static String toString(String separator, int[] list) {
        StringBuilder result = new StringBuilder();
        
        // Each int is boxed to an Integer before it is appended.
        for (Integer item : list) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        
        return result.toString();
    }

    // gets a formatted date stamp from a time given in seconds
    public static String stringFromTime(long seconds)
    {
    	//seconds need to be converted to milliseconds for this method to work.
        return new Date(seconds * 1000).toString();
 
    }

    public static String secondsToString(long seconds) {
    	return secondsToString(seconds, "hour","min");
    }
    
    // generate string duration in format "1 hour 2 mins"
    public static String secondsToString(long seconds, String hourText, String minuteString) {
    	// Worked example: 5430 gives 90 minutes and 1 hour, leaving 30 minutes, and the remainder
    	// of 30 seconds does not round up, so the result is "1 hour 30 mins".
    	long minutes = seconds / 60;
    	
    	long hours = minutes / 60;

    	StringBuilder result = new StringBuilder();
    	
    	if (hours > 0) {
    		// The plural "s" is added only when there is more than one hour.
    		result.append(hours).append(String.format(" %s%s ", hourText, (hours > 1 ? "s": "")));
    	}

    	minutes = minutes % 60;
        // A leftover of more than 30 seconds rounds up to the next minute.
        if (seconds % 60 > 30 )
            minutes ++;

        // Any non-negative input from 0 to 30 seconds would show 0, so it reports 1 min instead.
        if (hours == 0 && minutes == 0 && seconds >= 0)
            minutes = 1;

        result.append(minutes).append(String.format(" %s%s", minuteString, (minutes > 1 ? "s": "")));
    	
    	return result.toString();
    }
    
    public static String formatTimeInterval(long starttime, long endtime) {
 	   
	   // The inputs are in seconds and are scaled to milliseconds for Date.
	   Date st = new Date(starttime * 1000);
	   Date et = new Date(endtime * 1000);

	   SimpleDateFormat formatSD = new SimpleDateFormat("h:mm - ");
	   SimpleDateFormat formatED = new SimpleDateFormat("h:mm ");
	   SimpleDateFormat formatAMPM = new SimpleDateFormat("a");

	   
	   // Only the end time carries the suffix, as in "9:05 - 10:30 pm". Any marker other than
	   // exactly "AM" produces "pm".
	   return new StringBuilder().append(formatSD.format(st)).append(formatED.format(et)).append(formatAMPM.format(et).equals("AM") ? "am" : "pm").toString();
    }
    
    /**
     * Returns the first argument that is neither null nor empty. Returns null if none qualifies or
     * if no arguments are given.
     */
    public static String nonNullOrEmpty(String... strings) {
    	for (String s : strings) {
    		if (!isNullOrEmpty(s)) {
    			return s;
    		}
    	}
    	return null;
    }
    
    /**
     * Unlike nonNullOrEmpty, this returns an empty string if it comes before any non-null value.
     */
    public static String coalesce(String... strings) {
    	for (String s : strings) {
    		if (s != null) {
    			return s;
    		}
    	}
    	return null;
    }
    

	/**
	 * The single-letter fields accept unpadded values such as "9:5:0". The parsed Date falls on
	 * the epoch day, because the pattern sets no date fields.
	 */
	public static final SimpleDateFormat timeFormatHMS = new SimpleDateFormat("H:m:s");
	
	public static Date parseTimeHMS(String time) {
		Date date;
		try {
			date = timeFormatHMS.parse(time);
		} catch (ParseException e) {
			// Unparseable input falls back to the current time, not null.
			date = new Date();
		}
		return date;
	}
    /**
     * Reads 4096-character chunks in the platform default charset until read returns -1. Closing
     * the reader also closes the given stream.
     */
    public static String readFromStream(InputStream is) throws IOException {
        InputStreamReader in = new InputStreamReader(is);
        StringBuilder contents = new StringBuilder();
        {
            char[] buffer = new char[0x1000];
            
            while (true) {
                int read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                contents.append(buffer, 0, read);
            }
        }
        in.close();
        
        return contents.toString();
    }
    
    public static String readFromFile(File file) throws IOException {
        // The new FileInputStream is closed by readFromStream when the read succeeds.
        return readFromStream(new FileInputStream(file));
    }
    
    
	static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static String getDate(long milliSeconds, String dateFormat)
	{
		// Locale.US fixes month and day names, while the time zone stays the device default.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
	 
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}
	
    public static Date GetUTCdatetimeAsDate()
	{
	    //note: doesn't check for null
	    final SimpleDateFormat utcFormat = new SimpleDateFormat(DATEFORMAT);
	    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	    try
	    {
	        // Formats the current time in UTC and parses it back with the same zone, so the result
	        // is the current instant truncated to whole seconds.
	        return utcFormat.parse(GetUTCdatetimeAsString());
	    }
	    catch (ParseException e)
	    {
	        e.printStackTrace();
	        return null;
	    }
	}


	public static String GetUTCdatetimeAsString()
	{
	    final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    final String utcTime = sdf.format(new Date());
	
	    return utcTime;
	}
	
	
	public static Date StringDateToDate(String StrDate)
	{
	    Date dateToReturn = null;
	    // Unlike the UTC helpers, this formatter reads the string in the device's default time
	    // zone.
	    SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
	
	    try
	    {
	        dateToReturn = (Date) dateFormat.parse(StrDate);
	    }
	    catch (ParseException e)
	    {
	        // Input that does not match the pattern returns null.
	        e.printStackTrace();
	    }
	
	    return dateToReturn;
	}

	
}
