package com.symerex.common.bo;

/**
 * The Class BoVideoURL.
 *
 * <p>The object holds the information of the VideoURL</p>
 */
public class BoVideoURL {

    /** The start. */
    public long Start;
    /** The End. */
    public long End;
    /** The Duration. */
    public long Duration;

    /** The type. */
    public String Type;

    /** The url. */
    public String URL;
}
