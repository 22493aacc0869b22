/*
 * Serializable container for all static texts and alert messages of a locale.
 */
package com.symerex.common.locals;

import java.io.Serializable;

public class TextDictionary implements Serializable {
	public StaticText[] static_texts;
	public AlertMessage[] alert_messages;
}
