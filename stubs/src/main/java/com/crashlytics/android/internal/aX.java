/*
 * Stand-in for the Crashlytics internal class com.crashlytics.android.internal.aX (crash reporter,
 * not served by Maven Central). Only the field the first-commit class com.crashlytics.android.m
 * reads.
 */
package com.crashlytics.android.internal;

public class aX {
    public Object c;
}
