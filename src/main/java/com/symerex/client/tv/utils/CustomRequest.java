/*
 * Pairs a download-service Request with the VOD show it concerns, plus watch-time and saved-until
 * values that default to zero. Callers read all four back through getters.
 */
package com.symerex.client.tv.utils;

import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.downloadservice.message.Request;

public class CustomRequest
{
    private long watchTime;
    private long savedUntil;
    private Request request;
    private BoShowBase show;

    public CustomRequest(Request r, BoVODShow b, long wt, long su)
    {
        this(r, b);
        watchTime = wt;
        savedUntil = su;
    }

    public CustomRequest(Request r, BoVODShow b)
    {
        this.request = r;
        this.show = b;
        watchTime = 0;
        savedUntil = 0;
    }

    public Request getRequest()
    {
        return request;
    }

    /**
     * The field is typed BoShowBase, but only constructors taking BoVODShow set it, so this cast
     * cannot fail; a null show returns null.
     */
    public BoVODShow getShow()
    {
        return (BoVODShow) show;
    }

    public long getSavedUntil()
    {
        return savedUntil;
    }

    public long getWatchTime()
    {
        return watchTime;
    }
}
