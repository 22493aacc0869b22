package com.symerex.client.tv.utils;

/**
 * Different ways of launching current client.
 */
public enum LaunchType
{
    /**
     * Declaration order sets ordinal(); reordering changes any stored ordinal.
     */
    Standard, 
    Live, 
    VOD, 
    Campaign,
    Package;
}
