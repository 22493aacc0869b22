/*
 * Holds the action object carried in an activity's data, under the field name video.
 */
package com.symerex.common.facebook.bo;

public class BoFacebookData {
    public BoFacebookActionObject video;
}
