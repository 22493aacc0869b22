/*
 * Loads a table of static texts once, keyed by each text's code, from the dictionary returned by
 * DataServerCommunication, and serves them with optional placeholder substitution. getText always
 * calls initDictionary first, so callers need no separate setup. The table is static state shared
 * by all callers, and a failed or empty load leaves it null so that the next call tries again.
 */
package com.symerex.common.utils;

import android.content.Context;
import android.util.Log;

import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.locals.StaticText;

import java.util.HashMap;
import java.util.Map;

public class Statics {

	private static Map<String, StaticText> staticTexts = null;

	public static void initDictionary(Context context, int dictionaryFileID) {
		// Once the table is filled, later calls return at once, even when they pass a different
		// dictionaryFileID.
		if (staticTexts == null) {
			try {
				StaticText[] texts = DataServerCommunication.getInstance().dictionaryOverwrite(context, true, dictionaryFileID).static_texts;
				// A null array leaves the table null, so the load is retried on the next call.
				if (texts != null) {
					staticTexts = new HashMap<String, StaticText>();
					for (StaticText text : texts) {
						// If two texts share a code, the later one replaces the earlier.
						staticTexts.put(text.code, text);
					}
				}
			} catch (Exception e) {
				// The error is logged and swallowed, so getText then returns null.
				Log.e("error", StrUtil.safeStr(e.getMessage()), e);
			}
		}
	}

	public static String getText(Context context, int dictionaryFileID, String key) {
		return getText (context, dictionaryFileID, key, null);
	}
	
	public static String getText(Context context, int dictionaryFileID, String key, Map<String, String> parameters) {

		initDictionary(context, dictionaryFileID);

		
		StaticText text = (staticTexts == null ? null : staticTexts.get(key));
		String tmpText = (text == null ? null : text.text);
		
		// Each parameter name is upper-cased and matched after a literal $, so the key "name"
		// replaces "$NAME" in the text.
		if (tmpText != null && parameters != null) {
			for (String param : parameters.keySet()) {
				tmpText = tmpText.replaceAll("\\$"+param.toUpperCase(), parameters.get(param));
			}
		}
		
		return  tmpText;
	}
}
