package com.symerex.client.tv;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The host's part: ResultReceiver as Android runs it. Robolectric's own shadow of ResultReceiver
 * calls onReceiveResult on the sender's thread, ignoring the receiver's Handler; on a device send()
 * posts the result to that Handler (ServicePopulator's ResultHandler gets it on the UI thread). This
 * shadow replaces Robolectric's with none of its own methods, so the framework's code runs.
 * Registered in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class HostShadowResultReceiver {
}
