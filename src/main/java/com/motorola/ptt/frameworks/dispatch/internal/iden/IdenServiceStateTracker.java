/*
 * Tracks the IP dispatch service state and decides when to attach or detach the IP dispatch
 * command channel and the XMPP link, based on device connectivity and user settings. It runs as a
 * Handler. The constructor registers for radio, network and XMPP events, takes a snapshot of
 * whether mobile, WiFi and WiMax are connected, registers a broadcast receiver and makes a first
 * attach attempt. The receiver keeps the connection flags current and posts attach or detach
 * messages, first removing any pending ones so only the latest decision runs.
 * attemptAttachToIpDispatchTech picks WiFi over WiMax over mobile and records the choice in
 * mAttemptedNetworkType, which later connect and disconnect handling compares against.
 * Network-state events rebuild a DispatchServiceState, store it in ipDss and pass it to the phone.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.AttachInfo;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngineMain;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.NdmActivationData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppServiceState;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

/**
 * {@hide}
 */
public final class IdenServiceStateTracker extends Handler {
    static final String LOG_TAG = "Omega";
    private static final boolean DBG = false;
    private static final boolean NDM_DBG = true;

    /**
     * The receiver listens for this action string as well. It treats it like CONNECTIVITY_ACTION
     * only for the blocked-mobile-data check, not for the per-network flag update.
     */
    public static final String INET_CONDITION_ACTION = "android.net.conn.INET_CONDITION_ACTION";
    public static final String EXTRA_INET_CONDITION = "inetCondition";

    /**
     * Only the names of these constants are used, as text in mAttemptedNetworkDescription: WiFi is
     * recorded as NET_WIFI, WiMax as NET_4G and mobile as NET_3G.
     */
    public enum NetworkType {
        NET_NONE,
        NET_WIFI,
        NET_3G,
        NET_4G
    }

    /**
     * These what codes are passed to the register calls in the constructor, to obtainMessage and
     * to sendEmptyMessage, then routed by handleMessage; a code with no case there is ignored.
     */
    static final int EVENT_RADIO_STATE_CHANGED = 1;
    static final int EVENT_IDEN_NETWORK_STATE_CHANGED = 2;
    static final int EVENT_RADIO_ON = 13;
    static final int EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED = 39;
    static final int EVENT_IP_DISPATCH_RADIO_STATE_CHANGED = 40;
    static final int EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH = 42;
    static final int EVENT_DETACH_IP_DISPATCH_TECH = 43;
    static final int EVENT_AFFILIATION_RESPONSE = 44;
    static final int EVENT_XMPP_SERVICE_STATE_CHANGED = 100;
    static final int EVENT_NDM_ACTIVATION_STATUS = 101;

    /**
     * phone, ipDispatchCm and mXmppRil are all taken from phone in the constructor. mXmppRil may
     * be null, and every use of it below first checks for null.
     */
    private IdenDispatchPhone phone;
    private DispatchCommandsInterface ipDispatchCm;
    private XmppRil mXmppRil;

    /**
     * Connection flags are seeded in the constructor from getAllNetworkInfo and then kept current
     * from CONNECTIVITY_ACTION broadcasts; isPossibleToAttach, shouldOverrideNetworkType and the
     * network choice in attemptAttachToIpDispatchTech all read them.
     */
    private boolean mIsWifiConnected = false;
    private boolean mIsWimaxConnected = false;
    private boolean mIsMobileConnected = false;
    /**
     * Latch so that iExEngineMain.init runs at most once: it is set the first time an in-service
     * IP dispatch update arrives while MainApp.isPTXEnabled() is true.
     */
    private boolean mPTXEnabled = false;
    /**
     * ConnectivityManager type picked on the last possible attach attempt. It is -1 before any
     * attempt, after the attached network disconnects, and when no network was connected.
     */
    private int mAttemptedNetworkType = -1;
    /**
     * Human-readable form of the attempted network, used only in logs; it stays null until the
     * first attempt or the first blocked broadcast.
     */
    private String mAttemptedNetworkDescription;
    /**
     * Set when the active network is mobile and BLOCKED. While it is set, an out-of-service update
     * is stored as state 3 instead of 1, and coming to the foreground triggers a new attach
     * attempt.
     */
    private boolean mIsBackgroundDataBlocked = false;
    /**
     * Written by foregroundStateChanged and read only in the receiver's log line.
     */
    private boolean mIsOmegaInFG = false;

    /**
     * Both flags are read once in the constructor. The user flag is then set true by attach with
     * ptxCfg, and set false by detach and by an out-of-service update with reason 2; it is never
     * written back to preferences.
     */
    private boolean mIsIpDispatchEnabledByCarrier;
    private boolean mIsIpDispatchEnabledByUser;

    /**
     * Last IP dispatch service state. Handlers build a new object and replace this reference
     * instead of mutating it. State 0 is what the network handler stores when in service, and a
     * non-zero state makes attach attempts re-attach.
     */
    private DispatchServiceState ipDss;
    /**
     * Last XMPP state, replaced only when a new update is not equal to it.
     */
    private XmppServiceState mXmppState;

    /**
     * Order matters here: ipDss and the connection flags must be set before the final
     * attemptAttachToIpDispatchTech call, which reads ipDss.getState() and the flags through
     * isPossibleToAttach.
     */
    IdenServiceStateTracker(IdenDispatchPhone phone) {
        this.phone = phone;
        this.ipDispatchCm = phone.mIpDispatchCm;
        this.mXmppRil = phone.mXmppRil;

        // Events are registered with this channel's own technology, and the handlers drop any
        // event whose userObj is a different technology.
        if (ipDispatchCm != null) {
            Dispatch.Technology ipTech = ipDispatchCm.getDispatchTechnology();
            ipDispatchCm.registerForRadioStateChanged(this, EVENT_IP_DISPATCH_RADIO_STATE_CHANGED,
                    ipTech);
            ipDispatchCm.registerForNetworkStateChanged(this,
                    EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED, ipTech);
        }

        mXmppState = new XmppServiceState();
        if (mXmppRil != null) {
            mXmppRil.registerXmppStateChanged(this, EVENT_XMPP_SERVICE_STATE_CHANGED, null);

            // EVENT_NDM_ACTIVATION_STATUS triggers whenever NDMActivationStatus object is received
            mXmppRil.registerForNdmActivation(this, EVENT_NDM_ACTIVATION_STATUS, null);
        }

        // Created before any handler or the final attach attempt can compare against it or read
        // its state.
        ipDss = new DispatchServiceState(3);

        // Carrier and user enablement are sampled once here; a later change to the service_enabled
        // preference is not picked up by this tracker.
        mIsIpDispatchEnabledByCarrier = isIpDispatchEnabledByCarrier();
        mIsIpDispatchEnabledByUser = isIpDispatchEnabledByUser();

        // The snapshot lets the first attach attempt see current connectivity without waiting for
        // a broadcast. If several entries share a type, the last one in the array wins.
        ConnectivityManager cm = (ConnectivityManager) phone.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfos) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    mIsMobileConnected = networkInfo.isConnected();
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    mIsWifiConnected = networkInfo.isConnected();
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    mIsWimaxConnected = networkInfo.isConnected();
                    break;
            }
        }

        // Registered on the phone's context; finalize unregisters the same receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(INET_CONDITION_ACTION);
        phone.getContext().registerReceiver(mIntentReceiver, filter);

        // First attempt with ptxCfg false and no callback: it attaches only when possible, and on
        // failure nothing is reported because onComplete is null and ptxCfg is false.
        attemptAttachToIpDispatchTech(false, null);
    }

    /**
     * Override framework preference.
     * TODO: add UI
     */
    private boolean isMobileDataAllowed() {
        // Mobile and WiMax count toward attach unless the preferences_wifi_only preference is
        // true. It is read fresh on each call, so a change applies at the next attach attempt.
        return !PreferenceManager.getDefaultSharedPreferences(phone.getContext())
                .getBoolean("preferences_wifi_only", false);
    }

    @Override
    protected void finalize() {
        // Unregisters the receiver when the tracker is finalized, pairing the registration made in
        // the constructor.
        phone.getContext().unregisterReceiver(this.mIntentReceiver);
    }

    /**
     * Routes an affiliation request to the command interface for the technology. An unknown
     * technology is only logged, and no response or notification is produced. For NDM, when ipDss
     * is not in service (state other than 0), the phone is told at once with talkgroup "0", the
     * same value the error-response path sends, and no request goes out. Other technologies are
     * sent whatever ipDss holds.
     */
    public void affiliateGroup(String groupId, Dispatch.Technology technology) {
        OLog.d(LOG_TAG, "ISST: affiliateGroup, " + groupId + ", " + technology);

        DispatchCommandsInterface dcm = this.phone.getDispatchCommandsInterface(technology);
        if (dcm == null) {
            OLog.e(LOG_TAG, "ISST: affiliateGroup, invalid dispatch technology: " + technology);
            return;
        }

        // Return error downstream if out of service.
        boolean isOos = false;
        if (technology == Dispatch.Technology.NDM) {
            if (ipDss.getState() != 0) {
                OLog.w(LOG_TAG, "ISST: affiliateGroup, return error because OOS");
                DispatchAffilInfo affilInfo = new DispatchAffilInfo(technology, "0");
                this.phone.notifyAffiliationChanged(affilInfo);
                isOos = true;
            }
        }

        if (isOos == false) {
            // Technology is attached to the reply message; handleMessage reads it back from the
            // AsyncResult userObj to decide whether an error needs a notification.
            dcm.affiliateGroup(groupId, obtainMessage(EVENT_AFFILIATION_RESPONSE, technology));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        AsyncResult ar;

        // Dispatches events by what code; there is no default case, so any other code is dropped.
        switch (msg.what) {
            case EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED:
                ar = (AsyncResult) msg.obj;
                handleIpDispatchNetworkStateChanged(ar);
                break;

            case EVENT_IP_DISPATCH_RADIO_STATE_CHANGED:
                ar = (AsyncResult) msg.obj;
                handleIpDispatchRadioStateChanged(ar);
                break;

            case EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH:
                attemptAttachToIpDispatchTech(false, null);
                break;

            case EVENT_DETACH_IP_DISPATCH_TECH:
                // Posted by the receiver when mobile data is blocked or the network in use
                // disconnects. It detaches IP dispatch as a non-user request, then detaches XMPP.
                ipDispatchCm.detach(null, false);
                if (mXmppRil != null) {
                    mXmppRil.detach();
                }
                break;

            case EVENT_XMPP_SERVICE_STATE_CHANGED:
                ar = (AsyncResult) msg.obj;
                handleXmppServiceStateChanged(ar);
                break;

            // Only NDM error replies produce a notification here. A successful affiliation is
            // reported from handleIpDispatchNetworkStateChanged when the update has isAffiliating
            // set.
            case EVENT_AFFILIATION_RESPONSE:
                ar = (AsyncResult) msg.obj;
                if (ar.userObj != null) {
                    Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

                    if (tech == Dispatch.Technology.NDM) {
                        if (ar.exception != null) {

                            // Being in service is only logged as unexpected; the "0" affiliation
                            // notification is still sent.
                            if (ipDss.getState() == 0) {
                                OLog.e(LOG_TAG, "received affil error response, but we are in service!");
                            }

                            DispatchAffilInfo affilInfo = new DispatchAffilInfo(tech, "0");
                            this.phone.notifyAffiliationChanged(affilInfo);
                        }
                    }
                }
                break;

            case EVENT_NDM_ACTIVATION_STATUS:
                ar = (AsyncResult) msg.obj;
                // The activation handler currently only logs the received data.
                handleNdmActivationStatus(ar);
                break;
        }
    }

    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        // Runs in two phases. First, for connectivity or inet-condition broadcasts on releases
        // after Ice Cream Sandwich, it inspects the active network. A mobile network in state
        // BLOCKED schedules a detach and returns early. Any other non-null active network clears
        // the blocked flag, and a null active network leaves it unchanged. Second, for
        // CONNECTIVITY_ACTION only, it updates the flag for the network named in the broadcast and
        // posts an attach or detach.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            if (intent != null) {
                action = intent.getAction();
                if (action != null) {
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                            || action.equals(INET_CONDITION_ACTION)) {

                        ConnectivityManager cm = (ConnectivityManager) phone.getContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo inetNetworkInfo = cm.getActiveNetworkInfo();

                        // Detect Mobile data OFF and blocked condition
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            if (inetNetworkInfo != null) {
                                int netType = inetNetworkInfo.getType();
                                boolean isConnected = inetNetworkInfo.isConnected();
                                NetworkInfo.DetailedState detailedState = inetNetworkInfo.getDetailedState();
                                OLog.v(LOG_TAG, "CONNECTIVITY_ACTION/INET_CONDITION_ACTION, inet" + inetNetworkInfo
                                        + " isConnected: " + isConnected + " isOmegaInFG:" + mIsOmegaInFG);

                                if (netType == ConnectivityManager.TYPE_MOBILE
                                        && detailedState == NetworkInfo.DetailedState.BLOCKED) {

                                    OLog.v(LOG_TAG, "CONNECTIVITY_ACTION: " + netType + ") Blocked, requesting detach");

                                    mAttemptedNetworkDescription = "<mobile, Limited / Blocked>";
                                    mIsMobileConnected = false;
                                    // WiFi and mobile are both cleared so isPossibleToAttach fails
                                    // until a later connect broadcast sets them again; the WiMax
                                    // flag is left as it was.
                                    mIsWifiConnected = false;

                                    // Pending attach and detach messages are removed before
                                    // posting, so an attach queued earlier cannot run after this
                                    // detach. The same pattern below keeps only the latest
                                    // decision.
                                    removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                                    removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                                    sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);

                                    mIsBackgroundDataBlocked = true;
                                    // Returning here skips the per-network update below, so the
                                    // broadcast's EXTRA_NETWORK_INFO cannot set the connection
                                    // flags back to true.
                                    return;
                                } else {
                                    mIsBackgroundDataBlocked = false;
                                }

                            }
                        }
                    }

                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        // This names the network the broadcast is about, which may differ from the
                        // active network checked above.
                        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(
                                ConnectivityManager.EXTRA_NETWORK_INFO);

                        if (networkInfo != null) {
                            String typeName = networkInfo.getTypeName();
                            boolean isConnected = networkInfo.isConnected();
                            int type = networkInfo.getType();

                            OLog.v(LOG_TAG, "CONNECTIVITY_ACTION: " + typeName + ", "
                                    + networkInfo.getState());
                            OLog.customerKpi("CONNECTIVITY_ACTION: " + typeName + ", "
                                    + networkInfo.getState());
                            // Types other than mobile, WiFi and WiMax set handled to false, so
                            // they neither attach nor detach.
                            boolean handled = true;

                            switch (type) {
                                case ConnectivityManager.TYPE_MOBILE:
                                    mIsMobileConnected = isConnected;
                                    break;
                                case ConnectivityManager.TYPE_WIFI:
                                    mIsWifiConnected = isConnected;
                                    break;
                                case ConnectivityManager.TYPE_WIMAX:
                                    mIsWimaxConnected = isConnected;
                                    break;
                                default:
                                    handled = false;
                                    break;
                            }

                            if (handled) {
                                // Any tracked network that connects triggers an attempt, and
                                // attemptAttachToIpDispatchTech decides whether to move. Example:
                                // attached on mobile and WiFi connects; mIsWifiConnected becomes
                                // true, shouldOverrideNetworkType returns true, and both links
                                // detach and re-attach over WiFi.
                                if (isConnected) {
                                    if (type == ConnectivityManager.TYPE_MOBILE) {
                                        // The telephony subtype is looked up only for the log
                                        // text.
                                        TelephonyManager tManager = (TelephonyManager) phone.getContext()
                                                .getSystemService(Context.TELEPHONY_SERVICE);
                                        int networkType = tManager.getNetworkType();
                                        String networkTypeStr = phoneNetworkTypeToString(networkType);
                                        OLog.d(LOG_TAG, networkInfo.getTypeName()
                                                + " (" + networkTypeStr
                                                + ") connected, attempting attach");
                                    } else {
                                        OLog.d(LOG_TAG, networkInfo.getTypeName()
                                                + " connected, attempting attach");
                                    }
                                    removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                                    removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                                    sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                                } else {
                                    // Only a disconnect of the network in use matters: attached
                                    // over WiFi, a mobile drop changes the flag but posts nothing.
                                    // Resetting to -1 makes the next attempt count as an override.
                                    if (type == mAttemptedNetworkType) {
                                        OLog.v(LOG_TAG, "active connection ("
                                                + networkInfo.getTypeName() + ") disconnected, requesting detach");
                                        mAttemptedNetworkType = -1;
                                        mAttemptedNetworkDescription = "<none, detached on disconnected>";
                                        removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                                        removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                                        sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
                                    }
                                }
                            }
                        }
                    } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                        // A missing extra defaults to DISABLED and is ignored. Only ENABLING or
                        // ENABLED reach abortWifiHijack on the phone's mCT.
                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                WifiManager.WIFI_STATE_DISABLED);
                        if (state == WifiManager.WIFI_STATE_ENABLING ||
                                state == WifiManager.WIFI_STATE_ENABLED) {
                            phone.mCT.abortWifiHijack();
                        }
                    }
                }
            }
        }
    };

    private void handleNdmActivationStatus(AsyncResult ar) {
        // The activation data is only logged; no state changes here.
        NdmActivationData data = (NdmActivationData) ar.result;
        OLog.v(LOG_TAG, "handleNdmActivationStatus, data=" + data);
        // TODO

        // activationSucc.. activate NDM Change
        // activationFailed.. show login UI
    }

    private void handleXmppServiceStateChanged(AsyncResult ar) {
        // The customer KPI line is logged for every not-in-service update, changed or not. Only
        // the stored state depends on hasChanged.
        XmppServiceState newXmppStateInfo = (XmppServiceState) ar.result;
        boolean hasChanged = !newXmppStateInfo.equals(this.mXmppState);

        OLog.d(LOG_TAG, "handleXmppStateChanged: " + newXmppStateInfo + ", hasChanged="
                + hasChanged);

        if (newXmppStateInfo.mInService == false) {
            OLog.customerKpi("Not registered with Omega server: cause="
                    + newXmppStateInfo.mOutOfServiceReason);
        }

        // TODO: send broadcast

        if (hasChanged) {
            // Save the last Xmpp state
            this.mXmppState = newXmppStateInfo;
        }
    }

    private void handleIpDispatchNetworkStateChanged(AsyncResult ar) {
        // Events tagged with another technology are ignored. The new state is fully built and
        // compared with ipDss before ipDss is overwritten, so hasDispatchChanged reflects the
        // previous update.
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

        if (tech == ipDispatchCm.getDispatchTechnology()) {
            IpDispatchNetworkStateInfo networkStateInfo = (IpDispatchNetworkStateInfo)ar.result;
            DispatchServiceState newIpDss = new DispatchServiceState(3);

            // In service maps to 0 and out of service to 1. Example: inService false while
            // mIsBackgroundDataBlocked is true gives 1, then 3 on the next check.
            newIpDss.setState(networkStateInfo.inService ? 0 : 1);

            if ((!networkStateInfo.inService) && this.mIsBackgroundDataBlocked) {
                newIpDss.setState(3);
            }

            // Roaming is always reported as false for IP dispatch.
            newIpDss.setRoaming(false);
            newIpDss.setTalkgroupId(networkStateInfo.talkgroupId);
            newIpDss.setOutOfServiceReason(networkStateInfo.outOfServiceReason);

            OLog.d(LOG_TAG, "handleIpDispatchNetworkStateChanged: newIpDss:" + newIpDss);
            OLog.customerKpi("handleIpDispatchNetworkStateChanged: newIpDss:" + newIpDss);
            boolean hasDispatchChanged = !newIpDss.equals(ipDss);

            // The audio configuration check runs only when the update differs from ipDss and lands
            // in state 0. A repeated in-service update equal to ipDss skips it.
            if ((hasDispatchChanged) && (newIpDss.getState() == 0)) {
                NDMAudioManager am = NDMAudioManager.getInstance();
                am.checkConfigurationUpdate();
            }
            OLog.d(LOG_TAG, "handleIpDispatchNetworkStateChanged: hasDispatchChanged=" + hasDispatchChanged
                    + ", isAttaching=" + networkStateInfo.isAttaching + ", isAffiliating=" + networkStateInfo.isAffiliating
                    + ", didOwnUfmiChange=" + networkStateInfo.didOwnUfmiChange + ", outOfServiceReason="
                    + networkStateInfo.outOfServiceReason);

            // Save current dispatch service state
            ipDss = newIpDss;

            // Out-of-service reason 2 also clears the user-enabled flag, so automatic attempts
            // fail until attach is called with ptxCfg true, and it detaches XMPP. Reason 1
            // detaches XMPP only, and any other reason leaves XMPP as it is.
            if (!networkStateInfo.inService) {
                if (networkStateInfo.outOfServiceReason == 2) {
                    mIsIpDispatchEnabledByUser = false;
                    if (this.mXmppRil != null) {
                        mXmppRil.detach();
                    }
                } else {
                    if ((networkStateInfo.outOfServiceReason == 1) && (this.mXmppRil != null)) {
                        mXmppRil.detach();
                    }
                }
            } else {
                // In service with a changed own UFMI: XMPP is detached and the account activator
                // is cleaned up and activated again. Otherwise XMPP is attached, without ptxCfg,
                // only if it is configured and not yet authenticated.
                if (networkStateInfo.didOwnUfmiChange) {
                    // Own UFMI changed: detach and activate the account again
                    if (this.mXmppRil != null) {
                        mXmppRil.detach();
                    }
                    OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
                    if (mgr != null) {
                        mgr.cleanup();
                        mgr.activate();
                    }
                } else {
                    if (this.mXmppRil != null && XmppAccount.isXmppConfigured() && !mXmppRil.isAuthenticated()) {
                        mXmppRil.attach(false);
                    }
                }
                // The PTX engine is initialized on the first in-service update after MainApp
                // reports PTX as enabled; mPTXEnabled stops any later init.
                if (mPTXEnabled == false && MainApp.isPTXEnabled()) {
                    iExEngineMain.init(phone.getContext(), phone.mCT);
                    OLog.d(LOG_TAG, "PTXEnabled iExEngineMain init");
                    mPTXEnabled = true;
                }
            }

            // The attach result is reported only for updates flagged as attaching: success exactly
            // when in service, with the out-of-service reason carried along.
            if (networkStateInfo.isAttaching) {
                AttachInfo.Status status = (networkStateInfo.inService) ? AttachInfo.Status.ATTACH_SUCCESS
                        : AttachInfo.Status.ATTACH_FAILURE;
                AttachInfo attachInfo = new AttachInfo(status, networkStateInfo.outOfServiceReason);
                this.phone.notifyAttachStatusChanged(attachInfo);
            }

            if (networkStateInfo.isAffiliating) {
                // The affiliation is reported with the talkgroup id copied into the new state,
                // converted to decimal text.
                DispatchAffilInfo affilInfo = new DispatchAffilInfo(tech, Integer.toString(newIpDss
                        .getTalkgroupId()));
                this.phone.notifyAffiliationChanged(affilInfo);
            }

            // The phone is notified when the state changed, during an attach, or whenever the
            // reason is non-zero, even if the state equals the previous one.
            if (hasDispatchChanged || networkStateInfo.isAttaching
                    || networkStateInfo.outOfServiceReason != 0) {
                this.phone.notifyDispatchServiceStateChanged(newIpDss);
            }
        }
    }

    private void handleIpDispatchRadioStateChanged(AsyncResult ar) {
        // RADIO_OFF and RADIO_UNAVAILABLE store and report a new state only when it differs from
        // ipDss. READY starts an attach attempt, and other radio states are ignored.
        // mAttemptedNetworkType is not touched here.
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

        if (tech == ipDispatchCm.getDispatchTechnology()) {
            DispatchServiceState newIpDss = new DispatchServiceState(3);

            switch (ipDispatchCm.getDispatchRadioState()) {
                case RADIO_OFF:
                    newIpDss.setStateOff();

                    if (!newIpDss.equals(ipDss)) {
                        // Save current dispatch service state
                        ipDss = newIpDss;
                        this.phone.notifyDispatchServiceStateChanged(newIpDss);
                    }

                    break;

                case RADIO_UNAVAILABLE:
                    newIpDss.setStateOutOfService();

                    if (!newIpDss.equals(ipDss)) {
                        // Save current dispatch service state
                        ipDss = newIpDss;
                        this.phone.notifyDispatchServiceStateChanged(newIpDss);
                    }

                    break;

                case READY:
                    // The attempt re-attaches IP dispatch only if ipDss is not 0 or a better
                    // network is connected, because ptxCfg is false.
                    attemptAttachToIpDispatchTech(false, null);
                    break;
            }
        }
    }

    /**
     * A single state is tracked, so tech is not consulted.
     */
    public DispatchServiceState getDispatchServiceState(Dispatch.Technology tech) {
        return ipDss;
    }

    /**
     * With ptxCfg true, the user flag is set before the attempt so isPossibleToAttach can pass,
     * and both links are forced to attach even when already in service.
     */
    public void attach(Dispatch.Technology technology, Message onComplete, boolean ptxCfg) {
        if (ptxCfg) {
            this.mIsIpDispatchEnabledByUser = true;
        }
        attemptAttachToIpDispatchTech(ptxCfg, onComplete);
    }

    /**
     * Clearing the user flag makes every automatic attempt fail isPossibleToAttach until attach is
     * called with ptxCfg true. XMPP is detached even when the technology has no command interface.
     */
    public void detach(Dispatch.Technology technology, boolean userRequest) {
        DispatchCommandsInterface dci;

        this.mIsIpDispatchEnabledByUser = false;

        dci = phone.getDispatchCommandsInterface(technology);
        if (dci != null) {
            dci.detach(null, userRequest);
        }
        if (this.mXmppRil != null) {
            mXmppRil.detach();
        }
    }

    private boolean isIpDispatchEnabledByCarrier() {
        // Always enabled by the carrier
        return true;
    }

    private boolean isIpDispatchEnabledByUser() {
        // Missing preference means enabled.
        return PreferenceManager.getDefaultSharedPreferences(phone.getContext())
                .getBoolean("service_enabled", true);
    }

    /**
     * This method checks the currently connected network and compares it with
     * the one that we have attempted attach earlier.
     *
     * This method returns true if no attach was attempted yet or if a
     * preferred network (WiFi over WiMax over Mobile) is now connected.
     */
    private boolean shouldOverrideNetworkType() {
        boolean overrideExisingNet = false;
        // A recorded WiFi type, or any other value, falls to default, so once attached over WiFi
        // no other network overrides it. Example: recorded MOBILE with WiMax connected returns
        // true; recorded WIMAX with only mobile connected returns false.
        switch (mAttemptedNetworkType) {

            case -1:
                // We haven't attempted attach so far, that way our current state is
                // different than attempted.
                overrideExisingNet = true;
                break;

            case ConnectivityManager.TYPE_MOBILE:
                if (mIsWifiConnected == true || mIsWimaxConnected == true) {
                    overrideExisingNet = true;
                }
                break;

            case ConnectivityManager.TYPE_WIMAX:
                if (mIsWifiConnected == true) {
                    overrideExisingNet = true;
                }
                break;

            default:
                break;
        }

        return overrideExisingNet;
    }

    // isPossibleToAttach checks if all the conditions are met for us
    // to attach ot the IP Dispatch tech but does not take general
    // shouldAttach into consideration.
    //
    // All of the following must be satisfied:
    //
    // 1) Carrier IP dispatch enabled
    // 2) User IP dispatch enabled
    // 3) WiFi connected, or WiMax / Mobile connected and mobile data allowed
    // 4) Dispatch radio ready
    //
    private boolean isPossibleToAttach() {
        // Radio readiness is queried live, while the connection flags come from the receiver's
        // cache. Example: WiFi down, mobile up and preferences_wifi_only true gives false even
        // when all other conditions hold.
        boolean isRadioReady = this.ipDispatchCm.getDispatchRadioState().isReady();
        return ( this.mIsIpDispatchEnabledByCarrier &&
                this.mIsIpDispatchEnabledByUser &&
                (
                        mIsWifiConnected || (
                                (mIsWimaxConnected || mIsMobileConnected) &&
                                isMobileDataAllowed()
                        )
                ) &&
                isRadioReady
        );
    }

    /**
     * Attaches to IP dispatch and XMPP when it is possible to attach,
     * otherwise reports a failure to the caller.
     */
    private void attemptAttachToIpDispatchTech(boolean ptxCfg, Message onComplete) {
        // Every input is captured once before any detach, so the decisions and the log line both
        // reflect the state at entry.
        int dispatchState = ipDss.getState();
        // Also true when no attempt has been recorded (-1), so the first possible attempt detaches
        // before attaching.
        boolean isOnWrongNetwork = shouldOverrideNetworkType();
        boolean isXmppAuthenticated = (mXmppRil != null && mXmppRil.isAuthenticated());
        boolean isAuthorized = ipDispatchCm.isAuthorized();
        boolean isPossibleToAttach = isPossibleToAttach();
        // XMPP needs isAuthorized and a configured account, plus one trigger: forced by ptxCfg,
        // not yet authenticated, or moving network. Example: already authenticated, on the
        // preferred network and ptxCfg false gives no XMPP attach.
        boolean shouldAttachXmpp =
                ((mXmppRil != null) && isPossibleToAttach && isAuthorized
                        && XmppAccount.isXmppConfigured()
                        && (ptxCfg || !isXmppAuthenticated || isOnWrongNetwork));
        // IP dispatch does not check isAuthorized. It attaches when forced, when ipDss is not in
        // service (state other than 0), or when moving to a preferred network.
        boolean shouldAttachIpDispatch = (isPossibleToAttach && isIpDispatchConfigured() && (ptxCfg ||
                dispatchState != 0 || isOnWrongNetwork));

        // Built only for the debug log; it has no effect on the decision.
        StringBuilder sb = new StringBuilder();
        sb.append("attemptAttach, isPossible=");
        sb.append(isPossibleToAttach);
        sb.append(", shouldAttachXmpp=");
        sb.append(shouldAttachXmpp);
        sb.append(", shouldAttachipDispatch=");
        sb.append(shouldAttachIpDispatch);
        sb.append(" [");
        sb.append("carrierEnabled=" + this.mIsIpDispatchEnabledByCarrier);
        sb.append(", xmppConfigured=" + (mXmppRil != null && XmppAccount.isXmppConfigured()));
        sb.append(", userEnabled=" + this.mIsIpDispatchEnabledByUser);
        sb.append(", wifiConnected=" + this.mIsWifiConnected);
        sb.append(", wimaxConnected=" + this.mIsWimaxConnected);
        sb.append(", mobileConnected=" + this.mIsMobileConnected);
        sb.append(", mobileDataAllowed=" + this.isMobileDataAllowed());
        sb.append(", override=" + isOnWrongNetwork);
        sb.append(", ptxCfg=" + ptxCfg);
        sb.append(", isXmppAuthenticated=" + isXmppAuthenticated);
        sb.append(", ipDss=" + dispatchState);
        sb.append(", ipDispatchConfigured=" + isIpDispatchConfigured());
        sb.append(", isAuthorized=" + isAuthorized);
        sb.append(", isBackgroundDataBlocked=" + mIsBackgroundDataBlocked);
        sb.append("]");
        OLog.d(LOG_TAG, sb.toString());

        if (isPossibleToAttach) {
            // Detach first
            if (isOnWrongNetwork) {
                ipDispatchCm.detach(null, false);
                if (mXmppRil != null) {
                    mXmppRil.detach();
                }
            }

            String oldNetworkDescription = mAttemptedNetworkDescription;

            boolean isLTE = false;
            // Same preference order as shouldOverrideNetworkType, WiFi over WiMax over mobile, so
            // the recorded type matches what a later override check expects.
            if (this.mIsWifiConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_WIFI;
                mAttemptedNetworkDescription = NetworkType.NET_WIFI.name();
            } else if (this.mIsWimaxConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_WIMAX;
                mAttemptedNetworkDescription = NetworkType.NET_4G.name();
            } else if (this.mIsMobileConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_MOBILE;
                mAttemptedNetworkDescription = NetworkType.NET_3G.name();

                TelephonyManager tManager = (TelephonyManager) phone.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = tManager.getNetworkType();
                // Example: mobile on HSPA gives "NET_3G/HSPA".
                mAttemptedNetworkDescription += "/"
                        + phoneNetworkTypeToString(networkType);

                // Mobile network on LTE is reported to the dispatch layer as WiMax
                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    isLTE = true;
                }
            } else {
                OLog.w(LOG_TAG, "attemptAttachToIpDispatchTech, no active network!");
                mAttemptedNetworkType = -1;
                mAttemptedNetworkDescription = "(no active nework)";
            }

            OLog.d(LOG_TAG, "attemptAttachToIpDispatchTech, active network, "
                    + oldNetworkDescription + " -> " + mAttemptedNetworkDescription);

            if (shouldAttachIpDispatch) {
                // LTE mobile is passed to the dispatch layer as TYPE_WIMAX, while
                // mAttemptedNetworkType stays TYPE_MOBILE. Example: with LTE on mobile, a WiMax
                // connect still counts as an override.
                ipDispatchCm.attach(
                        this.phone.getLastSelectTalkgroupID(),
                        this.phone.getTalkgroupSilentSetting(),
                        ptxCfg,
                        (isLTE ? ConnectivityManager.TYPE_WIMAX : mAttemptedNetworkType),
                        onComplete);
            }

            if (shouldAttachXmpp == true) {
                // A forced attach clears the XMPP failure count before attaching.
                if (ptxCfg) {
                    // Reset auth error count
                    mXmppRil.resetNumAuthenticationFailures();
                }
                mXmppRil.attach(ptxCfg);
            }
            // ATTACHING is reported right after the requests are issued. The final result comes
            // later from a network-state update with isAttaching set.
            if (ptxCfg) {
                this.phone.notifyAttachStatusChanged(new AttachInfo(AttachInfo.Status.ATTACHING));
            }
        } else {
            // When attach is impossible, a caller's onComplete receives a GENERIC_FAILURE
            // CommandException, and a forced attempt also reports ATTACH_FAILURE. Event-driven
            // attempts (ptxCfg false, no callback) report nothing.
            if (onComplete != null) {
                AsyncResult.forMessage(onComplete, null, new CommandException(
                        CommandException.Error.GENERIC_FAILURE));
                onComplete.sendToTarget();
            }
            if (ptxCfg) {
                this.phone.notifyAttachStatusChanged(new AttachInfo(AttachInfo.Status.ATTACH_FAILURE));
            }
        }
    }

    /**
     * Known telephony types map to short names; any other value becomes its decimal text, for
     * example 99 gives "99". It never returns null because every branch assigns ret.
     */
    private static String phoneNetworkTypeToString(int type) {

        String ret = null;

        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                ret = "1xRTT";
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                ret = "CDMA";
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                ret = "EDGE";
                break;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                ret = "EHRPD";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                ret = "EVDO_0";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                ret = "EVDO_A";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                ret = "EVDO_B";
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                ret = "GPRS";
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                ret = "HSDPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                ret = "HSPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                ret = "HSPAP";
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                ret = "HSUPA";
                break;

            case TelephonyManager.NETWORK_TYPE_IDEN:
                ret = "IDEN";
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                ret = "LTE";
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                ret = "UMTS";
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                ret = "UNKNOWN";
                break;

            default:
                ret = String.valueOf(type);
                break;
        }
        return ret;
    }

    /**
     * Covers fewer types than phoneNetworkTypeToString (no EHRPD, HSPAP or LTE). An unlisted value
     * yields "UNKNOWN <n>" with the number inside the brackets.
     */
    private static String phoneNetworkTypeToStringOld(int type) {

        String ret = "UNKNOWN <" + type + ">";

        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                ret = "1xRTT";
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                ret = "CDMA";
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                ret = "EDGE";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                ret = "EVDO_0";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                ret = "EVDO_A";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                ret = "EVDO_B";
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                ret = "GPRS";
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                ret = "HSDPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                ret = "HSPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                ret = "HSUPA";
                break;

            case TelephonyManager.NETWORK_TYPE_IDEN:
                ret = "IDEN";
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                ret = "UMTS";
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                ret = "UNKNOWN";
                break;
        }
        return ret;
    }

    private String getActiveNetworkDescription() {
        // Describes whatever network is active now, not the one recorded in mAttemptedNetworkType.
        ConnectivityManager cm = (ConnectivityManager) phone.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return getNetworkDescription(activeNetwork);
    }

    private String getNetworkDescription(
            NetworkInfo networkInfo
            ) {
        // Requires a non-null NetworkInfo. A mobile network gets the current telephony subtype
        // appended after a slash, for example "<typeName>/UMTS"; other types give the type name
        // alone.
        String networkDescription = networkInfo.getTypeName();
        int networkType = networkInfo.getType();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tManager = (TelephonyManager) phone.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int phoneNetworkType = tManager.getNetworkType();
            String phoneNetworkTypeStr = phoneNetworkTypeToStringOld(phoneNetworkType);

            networkDescription += "/" + phoneNetworkTypeStr;
        }

        return networkDescription;
    }

    public String getAttemptedIpDispatchNetworkDescription() {
        // Based on the recorded type, but a mobile subtype is read from telephony now, not at
        // attach time. It is joined with no separator, for example "MOBILE" plus "HSPA" gives
        // "MOBILEHSPA"; -1 gives "NONE".
        String ret = "NONE";

        switch(mAttemptedNetworkType) {
            case ConnectivityManager.TYPE_WIFI:
                ret = "WIFI";
                break;

            case ConnectivityManager.TYPE_MOBILE:
                ret = "MOBILE";
                TelephonyManager tManager = (TelephonyManager) phone.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = tManager.getNetworkType();
                String networkTypeStr = phoneNetworkTypeToString(networkType);
                ret += networkTypeStr;
                break;

            case ConnectivityManager.TYPE_WIMAX:
                ret = "WIMAX";
                break;
        }

        return ret;
    }

    public int getAttemptedIpDispatchNetworkType() {
        // Raw ConnectivityManager type of the last attach choice, or -1 when none.
        return mAttemptedNetworkType;
    }

    public boolean isIpDispatchConfigured() {
        // TODO: for now always return true;
        return true;
    }

    public boolean isIpDispatchManuallyConfigured() {
        return true;
    }

    // fgState is TRUE when Omega is in the FOREGROUND.
    // If background data was blocked and Omega comes to the foreground,
    // attempt attach again.
    public void foregroundStateChanged(boolean fgState) {
        // Going to the background only records the flag. Coming to the foreground while blocked
        // assumes mobile is connected and posts a fresh attempt; the blocked flag itself is
        // cleared only by the receiver when a non-blocked active network is seen.
        OLog.v(LOG_TAG, "foregroundStateChanged called with: " + fgState + " Blocked=" +
                this.mIsBackgroundDataBlocked);

        this.mIsOmegaInFG = fgState;

        // If Attempt was made to a blocked connection make attempt again
        if (fgState && mIsBackgroundDataBlocked) {
            mIsMobileConnected = true; // We Assume Mobile connection (we dont Know at this point what
            // was the network which was blocked.
            removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
            removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
            sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
        }
    }

    // Whether mobile background data is blocked
    public boolean getBackgroundDataState() {
        // True from a BLOCKED mobile broadcast until a later connectivity broadcast shows a
        // different active network or state.
        return mIsBackgroundDataBlocked;
    }

}
