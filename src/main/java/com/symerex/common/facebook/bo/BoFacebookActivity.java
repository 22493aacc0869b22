/*
 * Public-field holder for one activity entry: its id, the user it came from, publish, start and
 * end times, type, application and data payload.
 */
package com.symerex.common.facebook.bo;

@SuppressWarnings("unused")
public class BoFacebookActivity {
    public String id;
    public BoFacebookUser from;
    public String publish_time;
    public String start_time;
    public String end_time;
    public String type;
    public BoFacebookApplication application;
    public BoFacebookData data;
}
