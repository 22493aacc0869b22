package com.symerex.downloadservice;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The local file a request downloads into. Blocks are appended in the order they arrive.
 */
public class Media {
    private String mPath;

    public Media(String destination) {
        mPath = destination;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Appends the first count bytes of bytes to the end of the file, creating it if needed. The
     * folder must exist.
     */
    public void addBytes(byte[] bytes, int count) throws IOException {
        FileOutputStream out = new FileOutputStream(mPath, true);
        try {
            out.write(bytes, 0, count);
        } finally {
            out.close();
        }
    }
}
