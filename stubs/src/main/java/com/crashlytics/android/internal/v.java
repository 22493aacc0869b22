/*
 * Stand-in for the Crashlytics internal class com.crashlytics.android.internal.v (crash reporter,
 * not served by Maven Central). Only what the first-commit class com.crashlytics.android.m calls:
 * the instance and its current activity, of which the stand-in knows none.
 */
package com.crashlytics.android.internal;

import android.app.Activity;

public class v {

    private static final v INSTANCE = new v();

    public static v a() {
        return INSTANCE;
    }

    public Activity e() {
        return null;
    }
}
