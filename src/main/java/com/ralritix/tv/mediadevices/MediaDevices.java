package com.ralritix.tv.mediadevices;

/**
 * Global constants for media devices.
 */
public final class MediaDevices {
    /**
     * Holds constants only, so no instance is ever created.
     */
    private MediaDevices() {
    }

    /**
     * Use this action to bind the acquisition service.
     */
    public static final String ACTION_BIND_ACQUISITION_SERVICE =
            "com.ralritix.tv.mediadevices.BIND_ACQUISITION_SERVICE";

    /**
     * Broadcast action to release all active device clients.
     */
    public static final String ACTION_RELEASE_CLIENTS =
            "com.ralritix.tv.mediadevices.action.RELEASE_DEVICES";
}
