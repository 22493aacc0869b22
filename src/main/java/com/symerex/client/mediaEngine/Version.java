/*
 * Holds the media engine's version string as a constant.
 */
package com.symerex.client.mediaEngine;

public class Version {
	public static final String MEDIA_ENGINE_VERSION = "2.0";
}
