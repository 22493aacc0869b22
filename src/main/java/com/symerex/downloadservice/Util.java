package com.symerex.downloadservice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Conversions for the XML attribute values of the message classes, and file helpers.
 */
public class Util {

    public static int convertToInt(String value) {
        return Integer.parseInt(value);
    }

    public static long convertToLong(String value) {
        return Long.parseLong(value);
    }

    /**
     * Only "true" (any case) gives true.
     */
    public static boolean convertToBool(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * Cuts the file at path down to size bytes. A missing or shorter file is left as it is.
     */
    public static void truncateFile(String path, long size) {
        File file = new File(path);

        if (!file.exists() || file.length() <= size)
            return;

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.setLength(size);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
