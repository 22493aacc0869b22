/*
 * Builds an X509TrustManager from the platform's default TrustManagerFactory. It keeps the first
 * X509 manager the factory offers and forwards both chain checks and the accepted-issuer list to
 * it unchanged. A CertificateException from the platform reaches the caller as is.
 */
package com.symerex.common.backend.psa;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Passes every check to the platform default trust manager (the system's trusted certificates).
 */
public class Trust implements X509TrustManager
{
   private final X509TrustManager platform;

   public Trust() throws Exception
   {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trust store.
      factory.init((KeyStore) null);
      X509TrustManager found = null;
      for (TrustManager manager : factory.getTrustManagers())
      {
         if (manager instanceof X509TrustManager)
         {
            found = (X509TrustManager) manager;
            break;
         }
      }
      // Construction fails here instead of leaving platform null, so every delegating method below
      // has a manager to call.
      if (found == null)
      {
         throw new IllegalStateException("No platform X509TrustManager");
      }
      platform = found;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      platform.checkClientTrusted(chain, authType);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      platform.checkServerTrusted(chain, authType);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      return platform.getAcceptedIssuers();
   }
}
