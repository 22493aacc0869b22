/*
 * Names the field numbers 0 to 5 of an ATV event on top of A3CEMediaInfo and adds no behaviour of
 * its own.
 */
package com.ralritix.tv.mediadevices;

public class AtvEvent extends A3CEMediaInfo {
    public static final int kSourceId    = 0;
    public static final int kVideoStd    = 1;
    public static final int kAudioStd    = 2;
    public static final int kAudioMode   = 3;
    public static final int kLocked      = 4;
    public static final int kParam       = 5;
}
