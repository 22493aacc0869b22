/*
 * Declares ten int codes, numbered 0 to 9 in order, on a subclass of A3CEMediaInfo; the class adds
 * no fields or methods of its own.
 */
package com.ralritix.tv.mediadevices;

public class SCMEvent extends A3CEMediaInfo {


        /**
         * The codes run from 0 with no gaps or repeats, so a new code would take 10 to stay
         * distinct from the others.
         */
        public static final int kLocked = 0;
        public static final int kWidth = 1;
        public static final int kHeight = 2;
        public static final int kField = 3;
        public static final int kAspect = 4;
        public static final int kVideoFrameRate = 5;
        public static final int k3DFormat = 6;
        public static final int kCableInserted = 7;
        public static final int kAudioSampleRate = 8;
        public static final int kAudioFormat = 9;


}
