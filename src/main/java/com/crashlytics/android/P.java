/*
 * Runnable that keeps a timestamp, thread and throwable, and on run hands them to its owner's
 * static helper unless the owner's m flag reads true.
 */
package com.crashlytics.android;

import java.util.Date;

final class P implements Runnable {
    private v d;
    private Date a;
    private Thread b;
    private Throwable c;

    P(v owner, Date date, Thread thread, Throwable ex) {
        this.d = owner;
        this.a = date;
        this.b = thread;
        this.c = ex;
    }

    @Override
    public final void run() {
        // The flag is read when the task runs rather than when it is built, so its state at run
        // time decides whether anything is handed on.
        if (!this.d.m.get()) {
            v.access$13000(this.d, this.a, this.b, this.c);
        }
    }
}
