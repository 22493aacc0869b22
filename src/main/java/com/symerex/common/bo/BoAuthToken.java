/*
 * Serializable token fields; nothing here derives expires from expires_in or the reverse.
 */
package com.symerex.common.bo;

import java.io.Serializable;
import java.util.Date;

public class BoAuthToken implements Serializable
{
   public String  access_token;
   public String  token_type;
   public Integer expires_in;
   public Date    expires;
   public String  scope;
   public String  refresh_token;
}
