/*
 * Stand-in for com.facebook.FacebookOperationCanceledException of the Facebook Android SDK
 * (sign-in service, not rebuilt; not served by Maven Central). GuideItemSettingsFacebook only tests
 * a session callback's exception against this type.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
