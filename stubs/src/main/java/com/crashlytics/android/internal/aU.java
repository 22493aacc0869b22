/*
 * Stand-in for the Crashlytics internal interface com.crashlytics.android.internal.aU (crash
 * reporter, not served by Maven Central), which the first-commit class com.crashlytics.android.m
 * implements.
 */
package com.crashlytics.android.internal;

public interface aU {
    Object a(aX report);
}
