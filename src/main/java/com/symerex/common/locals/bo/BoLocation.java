/*
 * Serializable key paired with an array of doubles.
 */
package com.symerex.common.locals.bo;

import java.io.Serializable;

public class BoLocation implements Serializable {
    public String key;
    public double[] value;
}
