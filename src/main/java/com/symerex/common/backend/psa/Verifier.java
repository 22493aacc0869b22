/*
 * Hands every host name check to whatever HttpsURLConnection's default HostnameVerifier is at the
 * moment of the call.
 */
package com.symerex.common.backend.psa;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Verifier implements HostnameVerifier
{
   @Override
   public boolean verify(String hostname, SSLSession session)
   {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
   }
}
