/*
 * Stand-in for the Crashlytics internal class com.crashlytics.android.v (crash reporter, not served
 * by Maven Central). Only what the first-commit runnables E and P in this package call, so that they
 * compile; nothing in the app starts them. Does nothing.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

class v {

    final AtomicBoolean m = new AtomicBoolean(false);

    void a(Object value) {
    }

    static Object access$12800(v owner, f kind) {
        return null;
    }

    static void access$13000(v owner, Date date, Thread thread, Throwable ex) {
    }
}
