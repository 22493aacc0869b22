/*
 * Runnable that passes the owner's static-helper result, computed with a fixed constant, back into
 * the owner.
 */
package com.crashlytics.android;

final class E implements Runnable {
    private v a;

    E(v owner) {
        this.a = owner;
    }

    @Override
    public final void run() {
        this.a.a(v.access$12800(this.a, f.a));
    }
}
