package com.symerex.common.utils;

import android.util.Log;

/**
 * Profiler is a utility class used for keeping track of how long a piece of code takes to execute
 */
public class Profiler {
    protected String name;
    protected long startTime;
    protected long endTime;
    public static String TAG = "Profiler";

    /**
     * Constructor
     * @param name
     */
    public Profiler(String name) {
	this.name = name;
	startTimer();
    }

    /**
     * begin counting
     */
    public void startTimer() {
	startTime = System.currentTimeMillis();
    }

    /**
     * end counting
     */
    public void endTimer(){
	endTime = System.currentTimeMillis();
	long total = endTime - startTime;
	double seconds = total / 1000.0;
        Log.i(TAG, "Profiler (" + name + "): " + seconds + " seconds");
    }
}
