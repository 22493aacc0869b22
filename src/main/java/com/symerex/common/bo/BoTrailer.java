package com.symerex.common.bo;

import java.io.Serializable;

/**
 * The Class BoTrailer.
 *
 * <p>It represents the object TRAILER</p>
 */
public class BoTrailer extends BoAbstract implements Serializable  {

    /** The id. */
    public String id;

    /** The media_id trailer's info. */
    public String media_id;
}
