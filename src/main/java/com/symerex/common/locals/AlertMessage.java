/*
 * Describes one alert from the text dictionary: its section, code, type, message, title and the
 * option texts offered to the user.
 */
package com.symerex.common.locals;

public class AlertMessage {
	public String section;
	public String code;
	public String type;
	public String message;
	public String message_title;
	public static class Options {
		public String option_text;
	}
	public Options[] options;
}
