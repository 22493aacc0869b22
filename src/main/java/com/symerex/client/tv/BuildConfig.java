package com.symerex.client.tv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
