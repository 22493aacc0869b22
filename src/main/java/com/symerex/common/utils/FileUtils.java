/*
 * Copies the resource at a URL into a named file inside a directory, 1 KB at a time. The nested
 * finally blocks close the file stream first and then the URL stream, even when the copy fails.
 */
package com.symerex.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtils {
	/**
	 * Saves file URLs to local destination
	 * @param fileURL The URL
	 * @param FileName Filename
	 * @param cacheDirectory cache directory
	 * @throws IOException
	 */
	public static void saveFile(String fileURL, String FileName,
			String cacheDirectory) throws IOException {

		URL url = new URL(fileURL);
		InputStream is = url.openStream();
		try {
		final int BUFFER_SIZE = 1024;

		byte[] buffer = new byte[BUFFER_SIZE];
		int size = 0;

		File localDir = new File(cacheDirectory);
		if (!localDir.exists()) {
			localDir.mkdir();
		}

		File fileDestination = new File(localDir, FileName);
		OutputStream os = new FileOutputStream(fileDestination);
		try {

		// read returns -1 only at the end of the stream; a zero-byte read writes nothing and loops
		// again.
		while ((size = is.read(buffer, 0, buffer.length)) >= 0) {
			os.write(buffer, 0, size);
		}
		} finally {
			os.close();
		}
		} finally {
			is.close();
		}
	}

}
