/*
 * Registers the current NDM account with an Omega server over HTTPS and stores the XMPP
 * credentials it returns. activate() and cleanup() only post messages, and one background handler
 * thread runs doActivate and doCleanup in turn, so network I/O and parsing stay off the caller's
 * thread. doActivate checks its preconditions, builds an XML request with a SHA-1 header, posts
 * it, and on an I/O failure re-posts itself with a doubling delay. A parsed success writes a
 * semicolon-joined credential string through AccountHelper and triggers an XMPP reconnect. That
 * stored string is also the guard: while it is non-empty, later activations return early until
 * cleanup empties it.
 */
package com.motorola.ptt.accounts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OmegaAccountActivator {
    private static final String TAG = "AccountActivator";

    private static final String OMEGA_SERVER_PROTOCOL = "https://";

    private static final String OMEGA_SERVER_PATH = "/OMEGA/servlet/APIGatewayServlet";

    private static final int MSG_ACTIVATE = 100;

    private static final int MSG_CLEANUP = 101;

    private Handler mHandler;

    private Context mContext;

    /**
     * Remaining retries after an I/O failure; activate() sets it to 3 and doActivate counts it
     * down on the handler thread.
     */
    private int mRetry = 0;

    /**
     * Delay in milliseconds before the next retry; it doubles after each scheduled retry.
     */
    private int mBackoff = 0;

    /**
     * Set from telephony state only when the SIM is ready while a request is built; otherwise the
     * previous value stays.
     */
    public String mSimMccMnc;

    public String mNetworkMccMnc;

    public String mOmegaAppVer;

    public String mNdmServerAddress;

    /**
     * SAX handler that collects the registration reply; parseResult reads its fields after parsing
     * ends.
     */
    public static class TagHandler extends DefaultHandler {
        String currentElement;

        boolean success = false;

        String jid;

        String xmpppassword;

        String XMPPserveraddress;

        String XMPPserverport;

        String errorcode;

        String errordetail;

        String newAccount;

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            // Matching uses the local name, which is filled in because parseResult makes the
            // parser namespace aware. An element named "sucess" sets success and "failure" clears
            // it, so whichever of these comes last decides the result.
            currentElement = localName;
            if (currentElement.equals("sucess")) {
                success = true;
            } else if (currentElement.equals("failure")) {
                success = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside a tracked element is dropped, including text that follows a closed
            // child element, because endElement sets the current element to null.
            if (TextUtils.isEmpty(currentElement)) {
                return;
            }

            // Text is appended until the element ends, so a field holds all text delivered
            // inside its element.
            String value = new String(ch, start, length);
            if (currentElement.equals("jid")) {
                jid = append(jid, value);
            } else if (currentElement.equals("xmpppassword")) {
                xmpppassword = append(xmpppassword, value);
            } else if (currentElement.equals("XMPPserveraddress")) {
                XMPPserveraddress = append(XMPPserveraddress, value);
            } else if (currentElement.equals("XMPPserverport")) {
                XMPPserverport = append(XMPPserverport, value);
            } else if (currentElement.equals("errorcode")) {
                errorcode = append(errorcode, value);
            } else if (currentElement.equals("errordetail")) {
                errordetail = append(errordetail, value);
            } else if (currentElement.equals("NewAccount")) {
                newAccount = append(newAccount, value);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentElement = null;
        }

        private static String append(String field, String value) {
            return field == null ? value : field + value;
        }
    }

    public OmegaAccountActivator(Context context) {
        mContext = context;

        HandlerThread thread = new HandlerThread("Omega Account Manager");
        thread.start();
        Looper looper = thread.getLooper();
        // Every message is handled on this thread one at a time, so an activation and a cleanup
        // never overlap.
        mHandler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ACTIVATE:
                        doActivate();
                        break;

                    case MSG_CLEANUP:
                        doCleanup();
                        break;

                    default:
                        // Nothing
                }
            }

        };
    }

    /**
     * Posted rather than run directly, so a cleanup queued after an activation runs only once that
     * activation finishes.
     */
    public void cleanup() {
        mHandler.sendEmptyMessage(MSG_CLEANUP);
    }

    public void activate() {
        // Resetting here gives each activate() call a fresh budget of three retries, starting at a
        // 10000 ms delay.
        mRetry = 3;
        mBackoff = 10000;
        mHandler.sendEmptyMessage(MSG_ACTIVATE);
    }

    private void doCleanup() {
        // Emptying the stored account makes isAccountAvailable return false, so the next
        // activation contacts the server again.
        clearOmega();
        DispatchNumberUtils.resetParserPrivateIdFlag();
    }

    private void clearOmega() {
        AccountHelper.setXmppAccount(mContext, "");
        // Trigger reconnect
        XmppAccount.initialize(mContext);
    }

    private void doActivate() {
        NdmAccount ndm = NdmAccount.getCurrentNdmAccount();

        OLog.v(TAG, "doActivate, trying activation on the account manager");

        if (ndm == null) {
            OLog.e(TAG, "doActivate, no NDM account to activate");
            return;
        }

        String ufmid = MainApp.getInstance().ipDispatch.getDispatchId();
        // A null or an empty dispatch ID stops activation, because the request sends that value as
        // ufmid.
        if (ufmid == null || (ufmid!=null && ufmid.equals(""))) {
            OLog.e(TAG, "doActivate, no UFMI available to activate");
            return;
        }

        // A non-empty stored account means an earlier activation succeeded, so no request is sent.
        if (isAccountAvailable()) {
            OLog.v(TAG, "doActivate, account is already available");
            return;
        }

        byte[] data = getRequestDataByNdmAccount();
        // The host part of the URL comes from the omega_server_address string resource.
        String url = OMEGA_SERVER_PROTOCOL
				+ mContext.getResources().getString(R.string.omega_server_address)
				+ OMEGA_SERVER_PATH;

        byte[] resp;

        try {
            resp = HttpsUtils.httpConnection(mContext, url, data, 1, false, null, 0);

            // A null response ends this attempt without scheduling a retry.
            if (resp == null) {
                return;
            }
        } catch (IOException e) {
            // Worked case after activate(): the first three failures wait 10000, 20000 and 40000
            // ms, and the fourth finds mRetry at 0 and gives up until activate() is called again.
            // A backoff of zero is replaced by 10000 ms before it is used.
            if (mRetry > 0) {
                if (mBackoff == 0) {
                    mBackoff = 10000;
                }
                mHandler.sendEmptyMessageDelayed(MSG_ACTIVATE, mBackoff);
                mBackoff *= 2;
                mRetry--;

                OLog.w(TAG, "doActivate, Error during Activation, retrying in " + mBackoff
                        + " ms", e);
            } else {
                OLog.e(TAG, "doActivate, Error during Activation, aborting until next data connection");
            }

            return;
        }

        parseResult(resp);
        // Once a response has been parsed, any activation still queued, such as one posted by an
        // overlapping activate() call, is dropped.
        mHandler.removeMessages(MSG_ACTIVATE);
    }

    private boolean isAccountAvailable() {
        String xmpp_info = AccountHelper.getXmppAccount(mContext);

        return (!TextUtils.isEmpty(xmpp_info));
    }

    private byte[] getRequestDataByNdmAccount() {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        String version = "1.0";
        String username = account.getUser();
        String ufmid = MainApp.getInstance().ipDispatch.getDispatchId();
        String serveraddress = account.getServer();
        String buid = account.getBuid();
        String ndmpassword = account.getPassword();
        // The config version defaults to "1" when none is stored under CfgVersion.
        String cfgversion = mContext.getSharedPreferences("NDM_CONFIG", Context.MODE_PRIVATE).getString("CfgVersion", "1");
        String sha1 = "";
        // The digest input joins the account fields, the config version and a fixed suffix with no
        // separators. The Base64 result goes into the sha-1 header, and if hashing throws, the
        // header is sent empty.
        String input = username + ufmid + serveraddress + buid + ndmpassword + cfgversion + "omega";

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(input.getBytes());
            byte[] shaDigest = messageDigest.digest();
            sha1 = Base64.encodeToString(shaDigest, 0);
        } catch (Exception e) {
            //Do nothing
        }

        TelephonyManager tel_man = (TelephonyManager)mContext.getSystemService(Context.
				TELEPHONY_SERVICE);

        /* MCC + MNC */
        String sim_mccmnc = "";
        String network_mccmnc = "";

        // Both MCC+MNC values are sent empty unless the SIM reports the ready state.
        if (tel_man.getSimState() == TelephonyManager.SIM_STATE_READY) {
            sim_mccmnc = tel_man.getSimOperator();
			mSimMccMnc = sim_mccmnc;
            network_mccmnc = tel_man.getNetworkOperator();
			mNetworkMccMnc = network_mccmnc;
        }

		String active_network_type =
				MainApp.getInstance().ipDispatch.getIpDispatchNetworkDescription();

		/* Omega App Package and Version */
		String omega_app_package = mContext.getPackageName();
		String omega_app_version = "";

		// If the package lookup fails, the version is sent as an empty string.
		try {
			omega_app_version =
			mContext.getPackageManager().getPackageInfo(omega_app_package, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//Do nothing
		}

		mOmegaAppVer = omega_app_version;

        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\"?>");
        request
                .append("<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">");
        request.append("<registration-msg>");
        request.append("<request>");

        request.append("<message-header>");
        request.append("<version>" + version + "</version>");
        request.append("<sha-1>" + sha1 + "</sha-1>");
        request.append("</message-header>");

        request.append("<message-body>");
        // Only the username and the NDM password are HTML-escaped; the other values go into the
        // XML as they are.
        request.append("<username>" + TextUtils.htmlEncode(username) + "</username>");
        request.append("<ufmid>" + ufmid + "</ufmid>");
        request.append("<serveraddress>" + serveraddress + "</serveraddress>");
        request.append("<buid>" + buid + "</buid>");
        request.append("<ndmpassword>" + TextUtils.htmlEncode(ndmpassword) + "</ndmpassword>");
        request.append("<cfgversion>" + cfgversion + "</cfgversion>");
        request.append("<SimMccMnc>" + sim_mccmnc + "</SimMccMnc>");
        request.append("<NetworkMccMnc>" + network_mccmnc + "</NetworkMccMnc>");
        request.append("<ActiveNetworkType>" + active_network_type + "</ActiveNetworkType>");
        request.append("<OmegaAppVersion>" + omega_app_version + "</OmegaAppVersion>");
        request.append("<OmegaAppPackage>" + omega_app_package + "</OmegaAppPackage>");
        request.append("</message-body>");

        request.append("</request>");
        request.append("</registration-msg>");
        request.append("</omega>");

        // The request carries the NDM password, so only its size is logged
        OLog.v(TAG, "getRequestDataByNdmAccount, request length = " + request.length());

        // The no-argument getBytes encodes with the platform default charset.
        return request.toString().getBytes();
    }

    private void parseResult(byte[] resp) {
        TagHandler tagHandler = new TagHandler();

        // Any error while parsing, including a malformed reply, is logged and leaves the stored
        // account unchanged.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(tagHandler);
            ByteArrayInputStream in = new ByteArrayInputStream(resp);
            xr.parse(new InputSource(in));
            in.close();
        } catch (Throwable t) {
            OLog.e(TAG, "parseResult, unable to parse", t);
            return;
        }

        if (tagHandler.success) {
            OLog.d(TAG, "registration success");
            OLog.d(TAG, "jid : " + tagHandler.jid);
            OLog.d(TAG, "xmpp password : " + (tagHandler.xmpppassword != null ? "****" : null));
            OLog.d(TAG, "xmpp server : " + tagHandler.XMPPserveraddress);
            OLog.d(TAG, "xmpp port : " + tagHandler.XMPPserverport);
            OLog.d(TAG, "newAccount : " + tagHandler.newAccount);

            // Stored as jid;password;address;port. A field absent from the reply becomes the text
            // null through string concatenation.
            String xmpp_info = tagHandler.jid + ";" + tagHandler.xmpppassword + ";"
                    + tagHandler.XMPPserveraddress + ";" + tagHandler.XMPPserverport;
            AccountHelper.setXmppAccount(mContext, xmpp_info);

            // Trigger reconnect with the new configuration
            XmppAccount.initialize(mContext);
            XmppAccount.reconnect();

            // Only the exact text "true" counts as a new account; an absent element counts as
            // false.
            if ("true".equals(tagHandler.newAccount)) {
                MainService.getInstance().onXmppConnect(true);
            } else {
                MainService.getInstance().onXmppConnect(false);
            }

            // A zero or negative interval, such as the "0" set by a blocked-SIM failure below, is
            // replaced by 86400000 ms.
            if (NotificationBoss.getInstance() != null &&
                    NotificationBoss.getInstance().getSwUpdateCheckInterval() <= 0) {
                // Fall back to a one-day interval
                NotificationBoss.getInstance().setSwUpdateCheckInterval(String.valueOf(86400000L));
            }

            // An empty string clears any activation error recorded by an earlier failure.
            MainApp.setOmegaActivationError("");
        } else {
            OLog.d(TAG, "registration fail");
            OLog.e(TAG, "errorcode= " + tagHandler.errorcode);
            OLog.e(TAG, "errordetail= " + tagHandler.errordetail);

            // These two codes set the update check interval to 0, record the code through MainApp
            // and disable NDM. Any other code only shows the server's error detail in a toast.
            if ((("OMEGA_SIM_BLOCKED".equals(tagHandler.errorcode)) ||
				 ("OMEGA_DIG_NOT_SUPPORTED".equals(tagHandler.errorcode)))) {
                NotificationBoss.getInstance().setSwUpdateCheckInterval("0");
                MainApp.setOmegaActivationError(tagHandler.errorcode);
                NdmAccount.setNdmEnabled(false);
            } else {
                Toast.makeText(mContext, tagHandler.errordetail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
