/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK (sign-in service, not rebuilt;
 * not served by Maven Central). Only the states the app's callers use, plus the state of a session
 * that is neither opened nor closed yet.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED,
    CLOSED_LOGIN_FAILED
}
