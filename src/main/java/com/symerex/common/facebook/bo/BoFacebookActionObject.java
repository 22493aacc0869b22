/*
 * Plain public-field holder for the id, type, url and title of one action object.
 */
package com.symerex.common.facebook.bo;

public class BoFacebookActionObject {
    public String id;
    public String type;
    public String url;
    public String title;
}
