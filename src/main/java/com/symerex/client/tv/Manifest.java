package com.symerex.client.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Holds the cloud-to-device message permission name, prefixed with this package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.symerex.client.tv.permission.C2D_MESSAGE";
    }
}
