/*
 * Implements aU so that, given a report, it asks Crashlytics to act on the current activity when a
 * live one exists and Crashlytics allows it.
 */
package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;

final class m implements aU {
    private Crashlytics a;

    m(Crashlytics crashlytics) {
        this.a = crashlytics;
    }

    @Override
    public final Object a(aX report) {
        Activity activity = com.crashlytics.android.internal.v.a().e();
        if (activity != null && !activity.isFinishing() && this.a.j()) {
            return Boolean.valueOf(Crashlytics.access$12700(this.a, activity, report.c));
        }
        // With no usable activity, or when the Crashlytics check fails, the answer is true.
        return Boolean.valueOf(true);
    }
}
