/*
 * Wraps an array of activities under the field name data.
 */
package com.symerex.common.facebook.bo;

@SuppressWarnings("unused")
public class BoFacebookActivityResponse {
    public BoFacebookActivity[] data;
}
