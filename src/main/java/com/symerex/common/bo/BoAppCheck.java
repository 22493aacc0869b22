/*
 * Plain serializable holder for three string fields: url, app_check and message.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoAppCheck implements Serializable
{
    public String url;
    public String app_check;
    public String message;
}
