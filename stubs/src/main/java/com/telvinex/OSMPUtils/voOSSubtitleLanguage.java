/*
 * Stand-in for com.telvinex.OSMPUtils.voOSSubtitleLanguage of the OSMP player engine (renderer, not
 * rebuilt; not served by Maven Central): a subtitle language as MobiMKPlayer reads it.
 */
package com.telvinex.OSMPUtils;

public interface voOSSubtitleLanguage {
    String LangName();
}
