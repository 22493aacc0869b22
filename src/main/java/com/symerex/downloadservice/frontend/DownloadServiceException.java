/*
 * Checked exception carrying only a message; the frontend throws it when no service binder is
 * held.
 */
package com.symerex.downloadservice.frontend;

public class DownloadServiceException extends Exception {
	private static final long serialVersionUID = -294582922350074871L;

	public DownloadServiceException(String string) {
		super(string);
	}
}
