/*
 * Stand-in for the Crashlytics internal type com.crashlytics.android.f (crash reporter, not served
 * by Maven Central). Only the constant the first-commit runnable E reads, so that it compiles.
 */
package com.crashlytics.android;

enum f {
    a
}
