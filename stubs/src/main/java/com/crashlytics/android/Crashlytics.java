/*
 * Stand-in for com.crashlytics.android.Crashlytics (crash reporter, not served by Maven Central).
 * Only what the first-commit class m in this package calls, so that it compiles; nothing in the app
 * creates it. Does nothing.
 */
package com.crashlytics.android;

import android.app.Activity;

public class Crashlytics {

    boolean j() {
        return false;
    }

    static boolean access$12700(Crashlytics crashlytics, Activity activity, Object settings) {
        return true;
    }
}
