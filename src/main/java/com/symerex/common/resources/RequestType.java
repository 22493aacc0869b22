/*
 * Selects which HTTP method RequestDownloaderTask sends.
 */
package com.symerex.common.resources;

public enum RequestType {
	GET, POST, DELETE
}
