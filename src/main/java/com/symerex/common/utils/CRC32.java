package com.symerex.common.utils;

/**
 * CRC-32 of a string, computed by java.util.zip.CRC32 over the string's bytes.
 */
public class CRC32 {

    /**
     * @return the CRC-32 of the bytes of s, as a (possibly negative) int
     */
    public int crc32(String s) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(s.getBytes());
        return (int) crc.getValue();
    }
}
