/*
 * Serializable holder for one localized text, identified by section and code.
 */
package com.symerex.common.locals;

import java.io.Serializable;

public class StaticText implements Serializable {
	public String section;
	public String code;
	public String text;
}
