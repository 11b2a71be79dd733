/*
 * Keeps the XMPP login settings in static fields, which initialize fills from the account string
 * that AccountHelper returns. The getters only read these fields, so initialize must run first;
 * until then they return empty strings and zero. reconnect broadcasts a refresh intent through the
 * context that initialize saved.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.ptt.accounts.AccountHelper;

public class XmppAccount {
    public final static int DEFAULT_KEEPALIVE_INTERVAL_SEC = 280;
    /**
     * 280 seconds gives 280000 milliseconds.
     */
    public final static int DEFAULT_KEEPALIVE_INTERVAL_MSEC = DEFAULT_KEEPALIVE_INTERVAL_SEC * 1000;
    public final static String DEFAULT_XMPP_RESOURCE = "omega";
    public final static String XMPP_PING_BOT = "ping-bot";    
    
    public final static String INTENT_XMPP_CONNECTION_REFRESH = "com.motorola.ptt.xmpp.refresh";

    private static Context mContext = null;
    private static String mUsername = "";
    private static String mPassword = "";
    private static String mServerAddr = "";
    private static int mServerPort = 0;
    private static int mKeepAliveInterval = 0;
    private static String mDomain = "";

    // Account info format: "username;password;server;port"
    public static void initialize(Context context) {
        mContext = context;

        String xmpp_info = AccountHelper.getXmppAccount(context);

        if (!TextUtils.isEmpty(xmpp_info)) {
            int so = 0;
            int eo = 0;
            int par = 0;

            while ((par < 3) && (so < xmpp_info.length())) {
                eo = xmpp_info.indexOf(";", so);

                // With fewer than three separators the loop stops early and later fields keep
                // their previous values. The text after the last ';' is then tried as the port.
                // For "u;p", the value "p" fails to parse and is ignored.
                if (eo < 0)
                    break;

                String token = xmpp_info.substring(so, eo);
                switch (par) {
                case 0:
                    mUsername = token;
                    // With no '@', indexOf returns -1, so the whole username becomes the domain.
                    mDomain = mUsername.substring(mUsername.indexOf("@") + 1);
                    break;
                case 1:
                    mPassword = token;
                    break;
                case 2:
                    mServerAddr = token;
                    break;
                }
                par++;
                so = eo + 1;
            }

            // If the string ends with ';', nothing follows it, so the port keeps its previous
            // value.
            if (so < xmpp_info.length()) {
                String token = xmpp_info.substring(so);

                try {
                    mServerPort = Integer.valueOf(token);
                } catch (Exception e) {
                    // Ignore a malformed port, keep the current one
                }
            }
        } else {
            // An empty account string resets every field to empty or zero, but the context is
            // still saved, so reconnect can work.
            mUsername = "";
            mPassword = "";
            mServerAddr = "";
            mServerPort = 0;
            mDomain = "";
        }

        // Set on both paths, and in milliseconds, although getXmppKeepAliveInterval names no unit.
        mKeepAliveInterval = DEFAULT_KEEPALIVE_INTERVAL_MSEC;
    }

    public static boolean isXmppConfigured() {
        // Only the username is checked, so an account with a user name but no server still counts
        // as configured.
        return !XmppAccount.getUsername().isEmpty();
    }

    public static String getUsername() {
        return mUsername;
    }

    public static String getPassword() {
        return mPassword;
    }

    public static String getServerAddr() {
        return mServerAddr;
    }

    public static int getServerPort() {
        return mServerPort;
    }

    /**
     * Returns the same value as getDomain: the part of the username after '@'.
     */
    public static String getServiceName() {
        return mDomain;
    }

    public static int getXmppKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    public static String getDomain() {
        return mDomain;
    }

    public static void reconnect() {
		Intent intent = new Intent(INTENT_XMPP_CONNECTION_REFRESH);
		// mContext stays null until initialize has been called.
		mContext.sendBroadcast(intent);
    }

}
