/*
 * Serializable holder of five public string fields, with no behavior.
 */
package com.symerex.client.tv.business.locals;

import java.io.Serializable;

public class BoEnvironment implements Serializable
{
	public String name;
	public String clientId;
	public String log;
	public String v5;
	public String v3;
}
