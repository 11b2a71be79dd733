/*
 * Fetches a service configuration XML document over HTTPS, parses it into string fields, and saves
 * them to SharedPreferences. The constructor only builds the URL. parse() wires android.sax
 * listeners, opens the connection and streams the body through them. store() and
 * getCfgDwldStatus() then read what parse() left in the fields. Each value element is routed by
 * the most recent type element seen (statustype, timertype or type), so element order in the
 * document decides which field receives a value. Fields start as empty strings, and versionno
 * starts as "0"; any value the document lacks keeps that default.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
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

import org.xml.sax.SAXException;

public class NdmClientGetSvcCfg {
    private static final String TAG = "NdmClientGetSvcCfg-Omega";
    /**
     * Both timeouts are in milliseconds: 20000 ms is 20 seconds, for the connect phase and for
     * each read.
     */
    private static final int HTTPS_CONNECT_TIMEOUT_VALUE = 20000;// 20 secs
    private static final int HTTPS_READ_TIMEOUT_VALUE = 20000; // 20 secs

    private static final String NdmCfgRoot = "ndmservices";

    private URL mNdmCfgReqUrl;
    private Context m_Context;

    private String mHostname;
    private HttpsURLConnection mUrlConnection;

    /**
     * statusType, timerType and svcType are selector state that the value listeners consult. The
     * remaining string fields hold the parsed results.
     */
    private String statusType = "";
    private String cfgDwldStatus = "";
    /**
     * Starts as "0" rather than empty, so store() writes "0" under CfgVersion when no versionno
     * element was parsed.
     */
    private String versionno = "0";
    private String timerType = "";
    private String regRenewalBaseTimer = "";
    private String regRenewalSpreadTimer = "";
    private String regRetryBaseTimer = "";
    private String regRetrySpreadTimer = "";
    private String reconnBaseTimer = "";
    private String reconnSpreadTimer = "";
    private String svcType = "";
    private String asp1IpAddr = "";
    private String asp1Port = "";
    private String asp1IpColonPort = "";
    private String ttsVoiceIpAddr = "";
    private String ttsVoicePort = "";
    private String ttsVoiceIpColonPort = "";
    private String ttsVoiceFontIpAddr = "";
    private String ttsVoiceFontPort = "";
    private String ttsVoiceFontIpColonPort = "";
    private String pbIpAddr = "";
    private String pbPort = "";
    private String pbIpColonPort = "";
    private String asp2IpAddr = "";
    private String asp2Port = "";
    private String asp2IpColonPort = "";
    private String pwdIpAddr = "";
    private String pwdPort = "";
    private String pwdIpColonPort = "";
    private String egcIpAddr = "";
    private String egcPort = "";
    private String egcIpColonPort = "";
    private String dmIpAddr = "";
    private String dmPort = "";
    private String dmIpColonPort = "";

    /**
     * Kept in a field so that closeConnection() can close the stream after parse() has returned or
     * thrown.
     */
    private InputStream mXmlStream = null;

    /**
     * Only parses the URL, throwing MalformedURLException for a malformed string; no network
     * access happens until parse().
     */
    public NdmClientGetSvcCfg(String ndmUrl, String hostname, Context context)
            throws MalformedURLException {
        m_Context = context;
        mHostname = hostname;
        mNdmCfgReqUrl = new URL(ndmUrl);
    }

    /**
     * Closes the stream first, then disconnects. If close() throws, the error is logged and the
     * method returns before the disconnect step.
     */
    public void closeConnection() {
        try {
            if (mXmlStream != null) {
                mXmlStream.close();
            }
        } catch (IOException e) {
            OLog.e(TAG, "Failed to close XML Stream:", e);
            return;
        }
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
        }
    }

    public void parse() throws IOException, SAXException {
        // Element paths are relative to the root, so only status, version, dmtimer and service
        // elements that are direct children of the root feed the listeners.
        RootElement root = new RootElement(NdmCfgRoot);
        Element NdmCfgStatus = root.getChild("status");
        Element NdmCfgVersion = root.getChild("version");
        Element NdmCfgDmtimer = root.getChild("dmtimer");
        Element NdmCfgService = root.getChild("service");

        NdmCfgStatus.setEndElementListener(new EndElementListener() {
            public void end() {

            }
        });

        NdmCfgVersion.setEndElementListener(new EndElementListener() {
            public void end() {

            }
        });

        NdmCfgDmtimer.setEndElementListener(new EndElementListener() {
            public void end() {

            }
        });

        NdmCfgService.setEndElementListener(new EndElementListener() {
            public void end() {

            }
        });

        // Remembers the type so that the following statusvalue can be filtered by it.
        NdmCfgStatus.getChild("statustype").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        statusType = body;
                    }
                });

        // Keeps the value only when the latest statustype is CFG_REQUEST_STATUS. For example,
        // status elements of types A, then CFG_REQUEST_STATUS with value OK, then B store OK. A
        // statusvalue that comes before any statustype is dropped, because statusType is still
        // empty.
        NdmCfgStatus.getChild("statusvalue").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        if (statusType.equals("CFG_REQUEST_STATUS")) {
                            cfgDwldStatus = body;
                        }
                    }
                });

        NdmCfgVersion.getChild("versiontype").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        // versiontype not required
                    }
                });

        // Each versionno overwrites the last, so the final one in the document wins.
        NdmCfgVersion.getChild("versionno").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        versionno = body;
                    }
                });

        // timerType selects which of the three timer pairs the next basetimer and spreadtimer
        // fill. It is not reset between dmtimer elements, so a dmtimer without its own timertype
        // reuses the previous type.
        NdmCfgDmtimer.getChild("timertype").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        timerType = body;
                    }
                });

        // For example, timertype REG_RETRY followed by basetimer 30 sets regRetryBaseTimer to
        // "30". A timertype outside the three listed values causes the value to be dropped.
        NdmCfgDmtimer.getChild("basetimer").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        if (timerType.equals("REG_RENEWAL")) {
                            regRenewalBaseTimer = body;
                        } else if (timerType.equals("REG_RETRY")) {
                            regRetryBaseTimer = body;
                        } else if (timerType.equals("RECONNECTION")) {
                            reconnBaseTimer = body;
                        }
                    }
                });

        NdmCfgDmtimer.getChild("spreadtimer").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        if (timerType.equals("REG_RENEWAL")) {
                            regRenewalSpreadTimer = body;
                        } else if (timerType.equals("REG_RETRY")) {
                            regRetrySpreadTimer = body;
                        } else if (timerType.equals("RECONNECTION")) {
                            reconnSpreadTimer = body;
                        }
                    }
                });

        // Selects the service that the following ipaddr, port and ipcolonport values belong to;
        // later service elements overwrite it.
        NdmCfgService.getChild("type").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        svcType = body;
                    }
                });

        // Exact, case-sensitive matches against the listed type strings. Bodies under any other
        // type are ignored, and the matching field keeps its earlier value.
        NdmCfgService.getChild("ipaddr").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        if (svcType.equals("DISP_ASP1")) {
                            asp1IpAddr = body;
                        } else if (svcType.equals("TTS_VOICE")) {
                            ttsVoiceIpAddr = body;
                        } else if (svcType.equals("TS_VOICE_FONT")) {
                            ttsVoiceFontIpAddr = body;
                        } else if (svcType.equals("PHONEBOOK")) {
                            pbIpAddr = body;
                        } else if (svcType.equals("DISP_ASP2")) {
                            asp2IpAddr = body;
                        } else if (svcType.equals("PWD_CHANGE")) {
                            pwdIpAddr = body;
                        } else if (svcType.equals("EGC")) {
                            egcIpAddr = body;
                        } else if (svcType.equals("DM_PORT")){
                            dmIpAddr = body;
                        }
                    }
                });

        // Routed by svcType in the same way as ipaddr; the port is kept as text and is not parsed
        // as a number.
        NdmCfgService.getChild("port").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        if (svcType.equals("DISP_ASP1")) {
                            asp1Port = body;
                        } else if (svcType.equals("TTS_VOICE")) {
                            ttsVoicePort = body;
                        } else if (svcType.equals("TS_VOICE_FONT")) {
                            ttsVoiceFontPort = body;
                        } else if (svcType.equals("PHONEBOOK")) {
                            pbPort = body;
                        } else if (svcType.equals("DISP_ASP2")) {
                            asp2Port = body;
                        } else if (svcType.equals("PWD_CHANGE")) {
                            pwdPort = body;
                        } else if (svcType.equals("EGC")) {
                            egcPort = body;
                        } else if (svcType.equals("DM_PORT")){
                            dmPort = body;
                        }
                    }
                });

        // Same routing again. For EGC, this value is later stored under the key egcAvail rather
        // than a URI-style key.
        NdmCfgService.getChild("ipcolonport").setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        if (svcType.equals("DISP_ASP1")) {
                            asp1IpColonPort = body;
                        } else if (svcType.equals("TTS_VOICE")) {
                            ttsVoiceIpColonPort = body;
                        } else if (svcType.equals("TS_VOICE_FONT")) {
                            ttsVoiceFontIpColonPort = body;
                        } else if (svcType.equals("PHONEBOOK")) {
                            pbIpColonPort = body;
                        } else if (svcType.equals("DISP_ASP2")) {
                            asp2IpColonPort = body;
                        } else if (svcType.equals("PWD_CHANGE")) {
                            pwdIpColonPort = body;
                        } else if (svcType.equals("EGC")) {
                            egcIpColonPort = body;
                        } else if (svcType.equals("DM_PORT")){
                            dmIpColonPort = body;
                        }
                    }
                });

        // The cast requires an https URL; an http URL gives a plain connection, and the cast
        // throws ClassCastException outside the try block below.
        mUrlConnection = (HttpsURLConnection) mNdmCfgReqUrl.openConnection();
        mUrlConnection.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_VALUE);
        mUrlConnection.setReadTimeout(HTTPS_READ_TIMEOUT_VALUE);

        // Accepts the URL host name or the configured NDM host name
        HostnameVerifier ndmHostNameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String urlHostname, SSLSession sslSession) {
                HostnameVerifier defaultVerifier =
                        HttpsURLConnection.getDefaultHostnameVerifier();
                if (defaultVerifier.verify(urlHostname, sslSession)) {
                    return true;
                }
                return mHostname != null && mHostname.length() > 0
                        && defaultVerifier.verify(mHostname, sslSession);
            }

        };
        mUrlConnection.setHostnameVerifier(ndmHostNameVerifier);

        // If TLS is unavailable, sc stays null and the connection keeps its default socket
        // factory.
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            OLog.e(TAG, "NoSuchAlgorithmException: ", e);
        }

        if (sc != null) {
            try {
                // Passing a null keystore makes the factory load the platform default trust store,
                // so server certificates are checked against the system's trusted roots.
                MyX509TrustManager myX509TrustManager = new MyX509TrustManager(
                        null /* keystore */);
                TrustManager[] myTrustManagers = {
                    myX509TrustManager
                };
                sc.init(null /* keymanager */, myTrustManagers, new SecureRandom());
            } catch (Throwable t) {
                OLog.e(TAG, "Throwable during SSL initialization", t);
            }

            // Runs whenever sc exists, even after an exception was logged in the block above.
            mUrlConnection.setSSLSocketFactory(sc.getSocketFactory());
        }

        try {
            // getInputStream() sends the request. Connection failures and HTTP error responses
            // surface here as IOException.
            mXmlStream = mUrlConnection.getInputStream();

            Xml.parse(mXmlStream, Xml.Encoding.UTF_8, root.getContentHandler());

        } catch (IOException e) {
            // IOException and SAXException are rethrown unchanged to the caller. Any other
            // Throwable is only logged, so parse() then returns normally with whatever fields were
            // filled before the failure.
            throw e;
        } catch (SAXException e) {
            throw e;
        } catch (Throwable t) {
            OLog.e(TAG, "Throwable in Xml.parse", t);
        } finally {
            // Always disconnects once parsing ends or fails, so the connection is not reused.
            // closeConnection() still closes the stream afterwards.
            if (mUrlConnection != null) {
                mUrlConnection.disconnect();
            }
        }
    }

    /**
     * Writes every field, including empty defaults, so values from an earlier download are
     * overwritten by empty strings when this document omits them. commit() writes synchronously on
     * the calling thread.
     */
    public void store() {

        SharedPreferences cfgValues = m_Context.getSharedPreferences("NDM_CONFIG",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cfgValues.edit();
        editor.putString("CfgStatus", cfgDwldStatus);
        editor.putString("CfgVersion", versionno);
        editor.putString("RenewalBT", regRenewalBaseTimer);
        editor.putString("RetryBT", regRetryBaseTimer);
        editor.putString("ReconnBT", reconnBaseTimer);
        editor.putString("RenewalST", regRenewalSpreadTimer);
        editor.putString("RetryST", regRetrySpreadTimer);
        editor.putString("ReconnST", reconnSpreadTimer);
        editor.putString("asp1Ip", asp1IpAddr);
        editor.putString("asp1Port", asp1Port);
        editor.putString("asp1IpPort", asp1IpColonPort);
        editor.putString("ttsIp", ttsVoiceIpAddr);
        editor.putString("ttsPort", ttsVoicePort);
        editor.putString("ttsURI", ttsVoiceIpColonPort);
        editor.putString("ttsFontIp", ttsVoiceFontIpAddr);
        editor.putString("ttsFontPort", ttsVoiceFontPort);
        editor.putString("ttsFontURI", ttsVoiceFontIpColonPort);
        editor.putString("pbIp", pbIpAddr);
        editor.putString("pbPort", pbPort);
        editor.putString("pbURI", pbIpColonPort);
        editor.putString("asp2Ip", asp2IpAddr);
        editor.putString("asp2Port", asp2Port);
        editor.putString("asp2IpPort", asp2IpColonPort);
        editor.putString("pwdIp", pwdIpAddr);
        editor.putString("pwdPort", pwdPort);
        editor.putString("pwdURI", pwdIpColonPort);
        editor.putString("egcIp", egcIpAddr);
        editor.putString("egcPort", egcPort);
        editor.putString("egcAvail", egcIpColonPort);
        editor.putString("dmIp", dmIpAddr);
        editor.putString("dmPort", dmPort);
        editor.putString("dmIpPort", dmIpColonPort);

        editor.commit();
    }

    /**
     * Returns the statusvalue paired with CFG_REQUEST_STATUS, or an empty string if parse() found
     * none or has not run.
     */
    public String getCfgDwldStatus() {
        return cfgDwldStatus;
    }

    /**
     * Delegates all checks to the first X509TrustManager produced by the default
     * TrustManagerFactory, initialised with the given keystore.
     */
    class MyX509TrustManager implements X509TrustManager {
        private X509TrustManager standardTrustManager = null;

        public MyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException,
                KeyStoreException {
            final String defaultAlg = TrustManagerFactory.getDefaultAlgorithm();
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(defaultAlg);

            factory.init(keystore);

            final TrustManager[] trustManagers = factory.getTrustManagers();

            // An empty array throws at this point. If the array is non-empty but holds no
            // X509TrustManager, standardTrustManager stays null and the check methods below throw
            // NullPointerException.
            if (trustManagers.length == 0) {
                throw new NoSuchAlgorithmException("No trust manager found");
            }

            for (TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    standardTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        }

        /**
         * Returns without any check when certificates is null; otherwise the standard manager
         * decides.
         */
        public void checkClientTrusted(X509Certificate[] certificates, String authType)
        throws CertificateException {
            if (certificates != null) {
                standardTrustManager.checkClientTrusted(certificates, authType);
            }
        }

        /**
         * A CertificateException from the standard manager aborts the TLS handshake, which then
         * surfaces as an IOException from getInputStream() in parse().
         */
        public void checkServerTrusted(X509Certificate[] certificates, String authType)
        throws CertificateException {
            standardTrustManager.checkServerTrusted(certificates, authType);
        }

        /**
         * Returns the standard manager's list of trusted issuers unchanged.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return standardTrustManager.getAcceptedIssuers();
        }
    }
}
