/*
 * Public-field holder for an application's name, namespace and id.
 */
package com.symerex.common.facebook.bo;

public class BoFacebookApplication {
    public String name;
    public String namespace;
    public String id;
}
