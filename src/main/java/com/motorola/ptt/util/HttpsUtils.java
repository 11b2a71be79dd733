/*
 * Sends a single HTTP or HTTPS request and returns the response body. httpConnection opens the
 * connection, through an HTTP proxy if asked, and sets the method, User-Agent and timeouts. For
 * HTTPS it installs a hostname check and a TLS context built on MyX509TrustManager. It then writes
 * any body and reads the whole reply when the status is 200. Every failure, including any other
 * status, reaches the caller as an IOException, and an empty body comes back as null.
 */
package com.motorola.ptt.util;

import android.content.Context;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

   public static final int HTTP_POST_METHOD = 1;
   public static final int HTTP_GET_METHOD = 2;

   private static final String TAG = "HttpsUtility";
   
   private static final int HTTPS_READ_TIMEOUT_VALUE = 20000; 
   private static final int HTTPS_CONNECT_TIMEOUT_VALUE = 20000;

   public static byte[] httpConnection(Context context, String url, 
           byte[] pdu, int method, boolean usingProxy, String proxyHost, 
           int proxyPort) throws IOException {

      // This check is outside the try, so the IllegalArgumentException is thrown as it is and not
      // wrapped in an IOException.
      if (url == null) {
         throw new IllegalArgumentException("URL must not be null.");
      }

      byte[] resp = null;
      int cumulated = 0;
      HttpURLConnection urlConnection = null;
      InputStream is = null;

      try {
         URL target = new URL(url);
         
         // proxyHost and proxyPort are read only when usingProxy is true.
         urlConnection = (HttpURLConnection) (usingProxy
                 ? target.openConnection(new Proxy(Proxy.Type.HTTP,
                         new InetSocketAddress(proxyHost, proxyPort)))
                 : target.openConnection());
         // Any method value other than HTTP_GET_METHOD sends a POST.
         urlConnection.setRequestMethod(method == HTTP_GET_METHOD ? "GET" : "POST");
         
         urlConnection.addRequestProperty("User-Agent", "Omega");

         // Both limits are 20000 ms, so connecting and each blocking read may each wait up to 20
         // seconds.
         urlConnection.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_VALUE);
         urlConnection.setReadTimeout(HTTPS_READ_TIMEOUT_VALUE);

         // For https socket connections, configure trustmanager
         if (urlConnection instanceof HttpsURLConnection) {
            // Configure host name check
            HttpsURLConnection hcon = (HttpsURLConnection) urlConnection;

            // The verifier passes every check to the platform default verifier.
            hcon.setHostnameVerifier(new HostnameVerifier() {
               @Override
               public boolean verify(String urlHostName,
                       SSLSession sslSession) {
                  return HttpsURLConnection.getDefaultHostnameVerifier()
                          .verify(urlHostName, sslSession);
               }
            });

            SSLContext sslContext = null;
            try {
               sslContext = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
               OLog.e(TAG, "NoSuchAlgorithmException: ", e);
            }
            if (sslContext != null) {
               try {
                  // A null KeyStore makes TrustManagerFactory.init use the platform's default
                  // trust store.
                  MyX509TrustManager xtm = new MyX509TrustManager(null);
                  TrustManager mytm[] = {xtm};

                  sslContext.init(null, mytm, new SecureRandom());

               } catch (Throwable t) {
                  OLog.e(TAG, "Exception: ", t);
               }

               // Set up the SSL factory
               hcon.setSSLSocketFactory(sslContext.getSocketFactory());
            }
         }
         
         // setDoOutput must come before getOutputStream. With a null pdu, no body is written, even
         // for a POST.
         if (pdu != null) {
            // write content to server
            urlConnection.setDoOutput(true);

            OutputStream out = urlConnection.getOutputStream();
            out.write(pdu);
            out.flush();
         }
      
         // getResponseCode sends the request if it has not gone yet, then waits for the status
         // line.
         int responseCode = urlConnection.getResponseCode();
         OLog.v(TAG, "httpConnection, response code = " + responseCode 
                                             + " message = " + urlConnection.getResponseMessage());
        
         if (responseCode == HttpURLConnection.HTTP_OK) {
           
           // Read the body, growing the buffer 1k at a time
           int bytesRead = 0;
           is = urlConnection.getInputStream();
            // The buffer grows by 1024 whenever it is full. For example, a 2500-byte body passes
            // through buffers of 1024, 2048 and 3072 bytes. A read error ends the call with an
            // IOException.
            while (true) {
               if (cumulated == bytesRead) {
                  bytesRead += 1024;
                  byte[] tmp = new byte[bytesRead];
                  if (cumulated != 0) {
                     System.arraycopy(resp, 0, tmp, 0, cumulated);
                  }
                  resp = tmp;
               }
               try {
                  // Each read fills at most the free part of the buffer. A return of -1 at end of
                  // stream, or 0, ends the loop.
                  int read = is.read(resp, cumulated, bytesRead - cumulated);
                  if (read <= 0) {
                     break;
                  }    
                  cumulated += read;
               } catch (Exception re) {
                   OLog.e(TAG, "httpConnection, read exception for " + cumulated + " bytes");
                   throw re;
               }
            }           
         } else {
            throw new IOException("bad response code " + responseCode);
         }
      
      } catch (Exception e) {
         // Every exception, including the bad-status IOException above, is rethrown as a new
         // IOException that keeps only the message, for example "bad response code 404".
         throw new IOException(e.getMessage());
      } finally {
         // Runs on success and on failure alike. An error while closing the stream is ignored.
         if (urlConnection != null) {
            urlConnection.disconnect();
         }
         if (is != null) {
            try { is.close(); } catch(Exception e) {}
         }
      }
      // Trims the buffer to the bytes actually read: 2500 bytes in a 3072-byte buffer give a
      // 2500-byte array. A 200 reply with no body returns null.
      if (resp != null && cumulated > 0) {
         byte[] tmp = new byte[cumulated];
         System.arraycopy(resp, 0, tmp, 0, cumulated);
         resp = tmp;
      } else {
         resp = null; 
      }
      return resp;
   }

   /**
    * Wraps the first X509TrustManager that the default TrustManagerFactory offers for the given
    * keystore. The check, issuer and client methods pass their work to that manager.
    */
   static class MyX509TrustManager implements X509TrustManager {
      private X509TrustManager standardTrustManager = null;

      public MyX509TrustManager(KeyStore keystore)
              throws NoSuchAlgorithmException, KeyStoreException {

         TrustManagerFactory factory =
                 TrustManagerFactory
                         .getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init(keystore);
         TrustManager[] trustmanagers = factory.getTrustManagers();
         // An empty trust manager array makes the constructor throw NoSuchAlgorithmException.
         // httpConnection catches it and logs it.
         if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("No trust manager found");
         } else {
            for (TrustManager tm : trustmanagers) {
               if (tm instanceof X509TrustManager) {
                  standardTrustManager = (X509TrustManager) tm;

                  break;
               }
            }
         }
      }

      @Override
      public void checkClientTrusted(X509Certificate[] certificates,
              String s) throws CertificateException {
         if (certificates == null)
            return;

         standardTrustManager.checkClientTrusted(certificates, s);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] certificates,
              String s) throws CertificateException {
         if (certificates == null)
            return;

         // Checking certificates according to CA from Android store
         standardTrustManager.checkServerTrusted(certificates, s);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return standardTrustManager.getAcceptedIssuers();
      }
   }
}
