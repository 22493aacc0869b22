/*
 * Common contract for messages that write themselves as XML text to a stream.
 */
package com.symerex.downloadservice.message;

import java.io.IOException;
import java.io.OutputStream;

public interface Marshallable {
	void marshall(OutputStream dest) throws IOException;

}
