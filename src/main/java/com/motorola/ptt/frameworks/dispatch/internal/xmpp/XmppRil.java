/*
 * Maintains a single Smack XMPP connection to the service. It logs in with the stored account,
 * retries on a backoff schedule driven by wake-up alarms, keeps the link alive with ping IQs, and
 * turns received result IQs into stored address records and activation notifications. Public calls
 * such as attach and detach only queue messages. Connect, keepalive and keepalive-timeout work
 * runs on one handler thread and disconnect on another, so a disconnect can close the socket while
 * a connect is blocked in login. Alarm broadcasts arrive on the main thread and feed the same
 * queues; a reconnect alarm that fires during a dispatch call is held until the dispatch layer
 * reports its disconnect. Connect, keepalive and disconnect work each hold their own non-counted
 * partial wake lock, and state changes reach callers as AsyncResult results through registrant
 * lists.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.logger.OmegaSmackDebugger;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.Registrant;
import com.motorola.ptt.frameworks.os.RegistrantList;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XmppFinException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The constructor starts both handler threads and registers the alarm receiver, so attach and the
 * send methods can be used as soon as it returns.
 */
public class XmppRil {
    // log tag
    private static final String LOG_TAG = "XmppRil";

    // alarm intent actions
    private static final String INTENT_XMPP_RECONNECT_ALARM = "com.motorola.ndm.INTENT_XMPP_RECONNECT_ALARM";

    /**
     * setAlarm and cancelAlarm build their PendingIntents from the action alone, so each of these
     * actions has at most one pending alarm at a time.
     */
    private static final String INTENT_XMPP_KEEP_ALIVE_ALARM = "com.motorola.ndm.INTENT_XMPP_KEEP_ALIVE_ALARM";

    // xmpp constants
    private static final int MAX_XMPP_CONNECTION_ATTEMPTS = 1000;
    /**
     * These are thresholds on mXmppConnectionAttempts used by scheduleXmppReconnection: counts
     * below 3 retry after 10 s, counts below 9 after 30 s, and counts up to the maximum after a
     * random 10 to 310 s. Setting the count to 9 jumps straight to the random slow tier.
     */
    private static final int LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 9;
    private static final int MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 3;

    /**
     * Once more than this many authentication failures are counted, connectToXmpp stops connecting
     * instead of restarting activation, and attach refuses to start until
     * resetNumAuthenticationFailures is called.
     */
    private static final int MAX_XMPP_AUTHENTICATION_ATTEMPS = 3;

    /**
     * Destination of the activation and address-record IQs.
     */
    private static final String OMEGA_XMPP_COMPONENT = "component.service.example";

    /**
     * The element name and namespace that mark ping messages; the namespace also keys the
     * address-record IQ provider.
     */
    private static final String PING_NODE_NAME = "ping";

    private static final String STAT_BOT_SERVICE_NAME = "stat-bot@service.example/omega";

    private static final String PING_BOT_JID = "ping-bot@service.example";

    private static final String OMEGA_NAMESPACE = "http://sandclowd.com/omega";

    // wake locks
    private static final int XMPP_WAKELOCK_CONNECT = 0;
    /**
     * Indices into mXmppWakeLock, one lock per kind of job, so a connect, a keepalive and a
     * disconnect are held and released independently.
     */
    private static final int XMPP_WAKELOCK_KEEPALIVE = 1;
    private static final int XMPP_WAKELOCK_DISCONNECT = 2;

    /**
     * How long the connect thread waits for the reply to a keepalive ping before
     * XMPP_EVENT_KEEPALIVE_TIMEOUT forces a reattach.
     */
    private static final long KEEPALIVE_PING_TIMEOUT = 15 * 1000;

    private static final long REGISTER_FOR_DISPATCH_DELAY = 3 * 1000;

    /**
     * Guards only add and remove on the two registrant lists; notification does not take it.
     */
    protected Object mStateMonitor = new Object();

    // registrant lists
    protected RegistrantList mXmppStateChangedRegistrants = new RegistrantList();

    /**
     * Receives NdmActivationData built from each activation result IQ.
     */
    protected RegistrantList mNdmActivationRegistrants = new RegistrantList();

    protected Context mContext;

    /**
     * Set by the delayed REGISTER_FOR_DISPATCH_DISCONNECT message and read by AlarmReceiver to
     * check the dispatch state.
     */
    private Dispatch mIpDispatch;

    // smack
    private XMPPConnection mXmppConnection;

    /**
     * Added to the connection only after connect() succeeds, and removed at the start of
     * disconnectXmpp, so closes started there do not schedule reconnects.
     */
    private MyXmppConnectionListener mXmppConnectionListener = new MyXmppConnectionListener();

    /**
     * Runs connect, keepalive and keepalive-timeout messages one at a time; connectToXmpp blocks
     * this thread during the network connect and login.
     */
    private HandlerThread mXmppConnectHandlerThread;

    private Handler mXmppConnectHandler;

    /**
     * A separate thread, so a disconnect is not queued behind a connect that is blocking.
     */
    private HandlerThread mXmppDisconnectHandlerThread;

    private Handler mXmppDisconnectHandler;

    // control variables
    private volatile int mXmppConnectionAttempts = 0;

    /**
     * True only while connectToXmpp runs; disconnectXmpp uses it to kill a socket that is still
     * connecting. mXmppConnectionAttempts above counts tries since the last attach or successful
     * login; connectToXmpp increments it before each try.
     */
    private volatile boolean mIsXmppConnecting = false;

    /**
     * Every record in an AddressRecordResultIq is inserted here.
     */
    private OarDatabase mOarDb;

    /**
     * Source of the random delay in the slowest retry tier.
     */
    private Random mRandomGenerator = new Random();

    /**
     * The desired state. attach sets it; detach, a conflict stream error and too many
     * authentication failures clear it. connectToXmpp does nothing while it is false, and the
     * close callbacks reschedule only while it is true.
     */
    private volatile boolean mShouldXmppConnect = false;

    /**
     * Set after an authentication failure; while it is set, attach proceeds only when forced, so
     * routine attaches do not retry bad credentials.
     */
    private volatile boolean mPrevXmppAuthenticationFailed = false;

    /**
     * True from queueing a connect until the chain ends without a retry: login, giving up and
     * disconnect clear it, while a scheduled retry keeps it set. attach and the keepalive timeout
     * skip their work while it is set, which stops overlapping connect chains.
     */
    private volatile boolean mIsXmppAttachingOrRetrying = false;

    // IP Dispatch postpone reconnect variables
    private volatile boolean mXmppReconnectPostponed = false;

    // Wake locks
    private PowerManager.WakeLock[] mXmppWakeLock = new PowerManager.WakeLock[3];

    // Keep Alive tracking variables
    private long mLastNonKeepalivePacketSentTime = 0;
    /**
     * The time of the last packet of any kind sent, pings included;
     * mLastNonKeepalivePacketSentTime counts only non-ping packets. Both are wall-clock
     * milliseconds read by keepAlive.
     */
    private long mLastWriteTime = 0;

    /**
     * Authentication failures since the last reset; incremented in the connect error path and
     * compared with 3 in attach.
     */
    private int mNumAuthenticationFailures = 0;

    // outstanding OAR requests hash map
    private Map<String, Boolean> mOutStandingOarRequests;

    // map settings
    private static final int OUTSTANDING_OARS_HASHMAP_INITIAL_CAPACITY = 5;

    private static final float OUTSTANDING_OARS_HASHMAP_LOAD_FACTOR = 0.75f;

    private static final int OUTSTANDING_OARS_HASHMAP_CONCURRENCY_LEVEL = 2;

    /**
     * Registered with a null filter, so it sees every incoming packet.
     */
    private OmegaPacketListener mOmegaPacketListener = new OmegaPacketListener();
    // Disconnecting clears the connection's listeners, so each connect adds these again. Being
    // the same objects each time, they replace themselves instead of piling up.
    private NonKeepalivePacketSendingListener mNonKeepalivePacketSendingListener = new NonKeepalivePacketSendingListener();
    /**
     * Stamps every outgoing packet, pings included; keepAlive measures idle time from this value.
     */
    private PacketListener mLastWriteTimeListener = packet -> mLastWriteTime = System.currentTimeMillis();
    PacketFilter mOmegaPacketFilter = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            return true;
        }
    };

    /**
     * Added once per ping, with a filter matching only that ping's reply. On the reply it cancels
     * the pending timeout, detaches itself, arms the next keepalive alarm one full interval away,
     * and frees the keepalive wake lock taken when the keepalive was queued.
     */
    private PacketListener mKeepAlivePacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            MainApp.getInstance().getIpDispatch().setRadioDormant();

            mXmppConnectHandler
                    .removeMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);

            // remove the packet listener for keepalive
            mXmppConnection.removePacketListener(this);

            // set the alarm for next keepalive
            setAlarm(INTENT_XMPP_KEEP_ALIVE_ALARM,
                    XmppAccount.getXmppKeepAliveInterval());

            releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
        }
    };

    // IpDispatch handler to get notifications when disconnecting
    private static final int DISPATCH_DISCONNECT = 2;
    private static final int REGISTER_FOR_DISPATCH_DISCONNECT = 1;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructed XmppRil, not on either XMPP thread.
     */
    private Handler mIpDispatchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DISPATCH_DISCONNECT:
                // A reconnect alarm that fired during a dispatch call set this flag, and the
                // dispatch disconnect now releases that reconnect. Without the flag nothing
                // happens, so an ordinary end of dispatch does not trigger a connect.
                if (mXmppReconnectPostponed) {
                    mXmppReconnectPostponed = false;
                    queueConnectRequest();
                }
                break;

            case REGISTER_FOR_DISPATCH_DISCONNECT:
                // Fetched here, after the delay, and kept for AlarmReceiver's dispatch state
                // check.
                mIpDispatch = MainApp.getInstance().getIpDispatch();
                mIpDispatch.registerForDispatchDisconnect(mIpDispatchHandler,
                        DISPATCH_DISCONNECT, null);
                break;
            default:
            }
        }
    };

    /**
     * Sets up everything the queue methods rely on: account settings, the alarm receiver, Smack
     * debug and keepalive settings, three wake locks, both handler threads, and the
     * outstanding-request map.
     */
    public XmppRil(Context context) {
        mContext = context;

        XmppAccount.initialize(context);

        AlarmReceiver receiver = new AlarmReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_XMPP_RECONNECT_ALARM);
        intentFilter.addAction(INTENT_XMPP_KEEP_ALIVE_ALARM);
        intentFilter.addAction("ALARM_ASG_CONN_MGR_KEEP_ALIVE");
        intentFilter.addAction("com.motorola.ptt.xmpp.refresh");

        mContext.registerReceiver(receiver, intentFilter);

        Connection.DEBUG_ENABLED = true;
        System.setProperty("smack.debuggerClass", OmegaSmackDebugger.class.getName());
        SmackConfiguration.setKeepAliveInterval(XmppAccount
                .getXmppKeepAliveInterval());

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        mXmppWakeLock[XMPP_WAKELOCK_CONNECT] = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_CONNECT");
        // Not reference counted: repeated acquires are undone by a single release, so queueing the
        // same job twice cannot leave a lock held.
        mXmppWakeLock[XMPP_WAKELOCK_CONNECT].setReferenceCounted(false);
        mXmppWakeLock[XMPP_WAKELOCK_KEEPALIVE] = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_KEEPALIVE");
        mXmppWakeLock[XMPP_WAKELOCK_KEEPALIVE].setReferenceCounted(false);
        mXmppWakeLock[XMPP_WAKELOCK_DISCONNECT] = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_DISCONNECT");
        mXmppWakeLock[XMPP_WAKELOCK_DISCONNECT].setReferenceCounted(false);

        // create and start the handler threads
        mXmppConnectHandlerThread = new HandlerThread("XmppConnectHandler");
        mXmppConnectHandlerThread.start();
        // getLooper waits until the thread has prepared its looper, so the handler can be built
        // right after start.
        Looper looper = mXmppConnectHandlerThread.getLooper();
        mXmppConnectHandler = new XmppConnectHandler(looper);

        mXmppDisconnectHandlerThread = new HandlerThread(
                "XmppDisconnectHandler");
        mXmppDisconnectHandlerThread.start();
        looper = mXmppDisconnectHandlerThread.getLooper();
        mXmppDisconnectHandler = new XmppDisconnectHandler(looper);

        // Register for dispatch disconnect later, through the handler,
        // once IpDispatch is available
        mIpDispatchHandler.sendEmptyMessageDelayed(
                REGISTER_FOR_DISPATCH_DISCONNECT, REGISTER_FOR_DISPATCH_DELAY);

        // Database for the received address records
        mOarDb = new OarDatabase(mContext);

        // A concurrent map, because requests are added on caller threads while results remove
        // entries on Smack's listener thread and the close callbacks clear it.
        mOutStandingOarRequests = new ConcurrentHashMap<String, Boolean>(
                OUTSTANDING_OARS_HASHMAP_INITIAL_CAPACITY,
                OUTSTANDING_OARS_HASHMAP_LOAD_FACTOR,
                OUTSTANDING_OARS_HASHMAP_CONCURRENCY_LEVEL);
    }

    /**
     * Starts or restarts a connect chain. If the account is not configured, it only reports out of
     * service. Otherwise it proceeds when forced or when no auth failure is recorded, no chain is
     * already running, and at most 3 failures are counted; any other case is ignored. For example,
     * after a 401, attach(false) does nothing while attach(true) proceeds.
     */
    public void attach(boolean forceAttach) {
        boolean isXmppConfigured = XmppAccount.isXmppConfigured();

        OLog.d(LOG_TAG, "attach, forceAttach=" + forceAttach
                + ", isXmppConfigured=" + isXmppConfigured
                + ", mPrevXmppAuthenticationFailed="
                + mPrevXmppAuthenticationFailed
                + ", mIsXmppAttachingOrRetrying=" + mIsXmppAttachingOrRetrying
                + ", mNumAuthenticationFailures =" + mNumAuthenticationFailures);

        if (!isXmppConfigured) {
            OLog.w(LOG_TAG, "attach, xmpp not configured");
            notifyXmppStateChanged(new XmppServiceState(false,
                    XmppServiceState.OutOfServiceReason.XMPP_ACCOUNT_NOT_CONFIGURED));
        } else if ((forceAttach || !mPrevXmppAuthenticationFailed)
                && !mIsXmppAttachingOrRetrying && mNumAuthenticationFailures <= 3) {
            // If trying to force an attach and there is a current connection,
            // we can safely do an implicit detach and then attach
            boolean reconnect = (false != forceAttach && isConnected());

            // The flags are set before queueing so the connect thread sees the new state.
            // reconnect is true only for a forced attach on an open connection, which makes the
            // connect handler disconnect first.
            mShouldXmppConnect = true;
            mPrevXmppAuthenticationFailed = false;

            // reset the number of attempts
            mXmppConnectionAttempts = 0;

            queueConnectRequest(reconnect);
        }
    }

    /**
     * The desired state is cleared first, so close callbacks and any queued connect do not
     * reconnect; the disconnect is then queued with its own wake lock.
     */
    public void detach() {
        mShouldXmppConnect = false;

        queueDisconnectRequest();
    }

    /**
     * Sends a plain message to the JID only when logged in; otherwise the call does nothing. Error
     * replies carrying the ping element are logged by OmegaPacketListener.
     */
    public void sendPing(String jid) {
        if (mXmppConnection != null && mXmppConnection.isAuthenticated()) {
            org.jivesoftware.smack.packet.Message pingMessage = new org.jivesoftware.smack.packet.Message(jid);

            mXmppConnection.sendPacket(pingMessage);
        }
    }

    /**
     * Must run on the connect thread with a live connection, because mXmppConnection is
     * dereferenced directly. The listener is added before sending so a fast reply cannot be
     * missed. The keepalive wake lock stays held until the reply listener or the 15-second timeout
     * releases it.
     */
    private void sendKeepAlivePing() {

        PingIq ping = new PingIq();
        ping.setType(IQ.Type.GET);
        // Addressed to the service domain, so the server itself answers.
        ping.setTo(mXmppConnection.getServiceName());

        // create packet filter and packet listener for the Ping IQ
        PacketFilter filter = new AndFilter(new PacketIDFilter(
                ping.getPacketID()), new PacketTypeFilter(IQ.class));

        // add packet packet listener for the keepalive
        mXmppConnection.addPacketListener(mKeepAlivePacketListener, filter);

        // send ping
        mXmppConnection.sendPacket(ping);

        mXmppConnectHandler.sendEmptyMessageDelayed(
                XmppConnectHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT,
                KEEPALIVE_PING_TIMEOUT);
    }

    /**
     * Returns the part before '@'; for "1234@host" it returns "1234". A string without '@' makes
     * indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    String jidToUfmi(String jid) {
        int i = jid.indexOf('@');

        return (jid.substring(0, i));
    }

    /**
     * Picks the retry delay from the attempt count and arms the reconnect alarm; the alarm leads
     * to queueConnectRequest, and connectToXmpp increments the count. Trace: a first failure
     * leaves the count at 1, giving 10 s; counts 3 to 8 give 30 s; 9 to 1000 give 10 to 310 s. At
     * 1001 it gives up and clears mIsXmppAttachingOrRetrying, so a later attach can start again.
     */
    void scheduleXmppReconnection() {
        // retry delay in seconds, 0 means give up
        int retryAfter = 0;

        if (mXmppConnectionAttempts < MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
            retryAfter = 10; // 10 seconds
        } else if (mXmppConnectionAttempts < LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
            retryAfter = 30; // 30 seconds
        } else if (mXmppConnectionAttempts <= MAX_XMPP_CONNECTION_ATTEMPTS) {
            // between 10 and 310 seconds
            retryAfter = mRandomGenerator.nextInt(301) + 10;
        }

        if (retryAfter > 0) {
            OLog.d(LOG_TAG, "scheduling reconnection to XMPP Server in "
                    + retryAfter + " seconds (numAttempts="
                    + mXmppConnectionAttempts + ")");
            // retryAfter is in seconds
            setAlarm(INTENT_XMPP_RECONNECT_ALARM, (retryAfter * 1000));
        } else {
            OLog.w(LOG_TAG, "reached max connections attempts ("
                    + mXmppConnectionAttempts + "), giving up!");
            mIsXmppAttachingOrRetrying = false;
        }
    }

    /*
     * send an activation request (GET) to the Omega component
     */

    public void sendActivateRequest() {
        // Sends only when logged in; otherwise the request is logged and dropped with no retry.
        // The reply arrives as an ActivateResultIq in OmegaPacketListener.
        if ((null != mXmppConnection) && mXmppConnection.isAuthenticated()) {
            ActivateIq iq = new ActivateIq();
            iq.setTo(OMEGA_XMPP_COMPONENT);
            iq.setType(IQ.Type.GET);

            mXmppConnection.sendPacket(iq);
        } else {
            OLog.d(LOG_TAG, "cannot send, mXmppConnection is not connected");
        }
    }

    /*
     * sendAddressRecordRequest: request address record information for the
     * given address of the given AddressType
     */
    public void sendAddressRecordRequest(OmegaAddressRecord.AddressType type,
            String address) {

        // This check comes before the connection check, so a misconfigured caller fails even while
        // offline.
        if (!MainApp.shouldRequestAddressRecordsViaXmpp()) {
            throw new RuntimeException(
                    "invalid configuration: shouldRequerstAddressRecordsViaXmpp setting should be enabled");
        }

        // The address is recorded before sending; a request made while offline is dropped without
        // being recorded.
        if ((null != this.mXmppConnection)
                && this.mXmppConnection.isAuthenticated()) {
            // remember the outstanding request; it is removed once the OAR
            // response is received for this address (UFMI, JId or email)
            this.mOutStandingOarRequests.put(address, true);

            AddressRecordIq iq = new AddressRecordIq(type, address);

            iq.setTo(OMEGA_XMPP_COMPONENT);
            iq.setType(IQ.Type.GET);

            this.mXmppConnection.sendPacket(iq);
        } else {
            OLog.d(LOG_TAG, "cannot send, mXmppConnection is not connected");
        }
    }

    /**
     * The same action with request code 0 yields the same PendingIntent, so a new call replaces
     * any alarm already set for that action. ELAPSED_REALTIME_WAKEUP wakes the device, and the
     * delay is measured on the elapsed-realtime clock from now.
     */
    public void setAlarm(String intentAction, long millis) {
        OLog.v(LOG_TAG, "setAlarm(" + intentAction + ", " + millis + ")");
        Intent intent = new Intent(intentAction);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, 0);

        AlarmManager mgr = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + millis, pendingIntent);
    }

    /**
     * Builds a matching PendingIntent to cancel the alarm, then cancels the PendingIntent itself.
     */
    public void cancelAlarm(String intentAction) {
        OLog.v(LOG_TAG, "cancelAlarm(" + intentAction + ")");
        Intent intent = new Intent(intentAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, 0);

        AlarmManager mgr = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Null before the first connect; after that, the same object is reused across reconnects.
     */
    public Connection getXmppConnection() {
        return mXmppConnection;
    }

    /**
     * Each registrant receives, on its own handler, an AsyncResult whose result is an
     * XmppServiceState.
     */
    public void registerXmppStateChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);

        synchronized (mStateMonitor) {
            mXmppStateChangedRegistrants.add(r);
        }
    }

    public void unregisterXmppStateChanged(Handler h) {
        synchronized (mStateMonitor) {
            mXmppStateChangedRegistrants.remove(h);
        }
    }

    /**
     * Called from the connect and disconnect threads, the listener thread and the main thread.
     */
    protected void notifyXmppStateChanged(XmppServiceState stateInfo) {
        mXmppStateChangedRegistrants.notifyRegistrants(new AsyncResult(null,
                stateInfo, null));
    }

    public void registerForNdmActivation(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);

        synchronized (mStateMonitor) {
            mNdmActivationRegistrants.add(r);
        }
    }

    public void unregisterForNdmActivation(Handler h) {
        synchronized (mStateMonitor) {
            mNdmActivationRegistrants.remove(h);
        }
    }

    protected void notifyNdmActivation(NdmActivationData activationData) {
        mNdmActivationRegistrants.notifyRegistrants(new AsyncResult(null,
                activationData, null));
    }

    /**
     * The reason here is always NONE, unlike in the notified states, and in service means logged
     * in, not merely connected.
     */
    public XmppServiceState getStateInfo() {
        XmppServiceState stateInfo = new XmppServiceState();
        stateInfo.mOutOfServiceReason = XmppServiceState.OutOfServiceReason.NONE;

        if (null != mXmppConnection && mXmppConnection.isAuthenticated()) {
            stateInfo.mInService = true;
        } else {
            stateInfo.mInService = false;
        }

        return stateInfo;
    }

    public boolean isAuthenticated() {
        return null == mXmppConnection ? false : mXmppConnection
                .isAuthenticated();
    }

    public boolean isConnected() {
        return null == mXmppConnection ? false : mXmppConnection.isConnected();
    }

    /**
     * Reconnects from alarms and from dispatch disconnects never force a disconnect first.
     */
    private void queueConnectRequest() {
        // Used when we are reconnecting
        queueConnectRequest(false);
    }

    /**
     * Pending work is cleared first, so this connect replaces any queued connect, keepalive or
     * disconnect, and their wake locks are released. connectToXmpp releases the connect lock taken
     * here when it finishes. The Boolean travels in msg.obj.
     */
    private void queueConnectRequest(boolean forceAttach) {
        // cancel all other scheduled messages
        clearConnectionQueues();

        mIsXmppAttachingOrRetrying = true;

        acquireWakeLock(XMPP_WAKELOCK_CONNECT);

        mXmppConnectHandler.sendMessage(mXmppConnectHandler.obtainMessage(
                XmppConnectHandler.XMPP_EVENT_CONNECT, (Boolean) forceAttach));
    }

    /**
     * Skips when a keepalive is already queued or the socket is down. The wake lock is taken only
     * when a message is sent, and keepAlive, the ping reply or the timeout releases it.
     */
    private void queueKeepaliveRequest() {
        if (!mXmppConnectHandler
                .hasMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE)
                && isConnected()) {
            acquireWakeLock(XMPP_WAKELOCK_KEEPALIVE);

            mXmppConnectHandler
                    .sendEmptyMessage(XmppConnectHandler.XMPP_EVENT_KEEPALIVE);
        }
    }

    /**
     * Differs from queueKeepaliveRequest only in that msg.obj is true, so keepAlive measures idle
     * time from the last non-ping packet.
     */
    private void queueEarlyKeepaliveRequest() {
        if (!mXmppConnectHandler
                .hasMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE)
                && isConnected()) {
            acquireWakeLock(XMPP_WAKELOCK_KEEPALIVE);

            // Early alarm: the keepalive takes only the last non-keepalive
            // packet into account
            mXmppConnectHandler.sendMessage(mXmppConnectHandler.obtainMessage(
                    XmppConnectHandler.XMPP_EVENT_KEEPALIVE, (Boolean) true));
        }
    }

    private void queueDisconnectRequest() {
        // cancel all other scheduled messages
        clearConnectionQueues();

        acquireWakeLock(XMPP_WAKELOCK_DISCONNECT);

        mXmppDisconnectHandler
                .sendEmptyMessage(XmppDisconnectHandler.XMPP_EVENT_DISCONNECT);
    }

    // clear the connection queues
    private void clearConnectionQueues() {
        // Each wake lock is released only when a message of its kind was pending, matching the
        // acquire done when it was queued; a job already running keeps its lock until it ends.
        if (mXmppConnectHandler
                .hasMessages(XmppConnectHandler.XMPP_EVENT_CONNECT)) {
            mXmppConnectHandler
                    .removeMessages(XmppConnectHandler.XMPP_EVENT_CONNECT);
            releaseWakeLock(XMPP_WAKELOCK_CONNECT);
        }

        // A pending ping timeout is dropped too, so a new connect or disconnect is not followed by
        // a stray forced reattach.
        mXmppConnectHandler
                .removeMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);

        if (mXmppConnectHandler
                .hasMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE)) {
            mXmppConnectHandler
                    .removeMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE);
            releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
        }

        if (mXmppDisconnectHandler
                .hasMessages(XmppDisconnectHandler.XMPP_EVENT_DISCONNECT)) {
            mXmppDisconnectHandler
                    .removeMessages(XmppDisconnectHandler.XMPP_EVENT_DISCONNECT);
            releaseWakeLock(XMPP_WAKELOCK_DISCONNECT);
        }
    }

    /**
     * Runs on the disconnect thread, or on the connect thread before a forced reconnect. It keeps
     * mXmppConnection for reuse, always reports out of service, and releases the disconnect lock,
     * which both callers acquire beforehand.
     */
    private void disconnectXmpp() {
        OLog.d(LOG_TAG, "+disconnectXmpp, mIsXmppConnecting="
                + mIsXmppConnecting);

        mIsXmppAttachingOrRetrying = false;

        // Cancel the reconnect alarm the keep alive alarm
        cancelAlarm(INTENT_XMPP_RECONNECT_ALARM);
        cancelAlarm(INTENT_XMPP_KEEP_ALIVE_ALARM);

        if (null != mXmppConnection) {
            // Removed before disconnect() so the resulting close callback does not schedule a
            // reconnect or send a second state change.
            mXmppConnection.removeConnectionListener(mXmppConnectionListener);

            // mIsXmppConnecting also covers a connect still in progress on the other thread.
            if (mIsXmppConnecting
                    || (mXmppConnection != null && mXmppConnection
                            .isConnected())) {
                // This kills the socket, so a login in progress will fail
                mXmppConnection.disconnect();
            }
        }

        notifyXmppStateChanged(new XmppServiceState(false,
                XmppServiceState.OutOfServiceReason.NONE));

        releaseWakeLock(XMPP_WAKELOCK_DISCONNECT);
    }

    /**
     * Lets attach pass its failure-count gate again; mPrevXmppAuthenticationFailed is untouched,
     * so an unforced attach still needs that flag clear.
     */
    public void resetNumAuthenticationFailures() {
        mNumAuthenticationFailures = 0;
    }

    /**
     * Synchronized because locks are taken and released from the main, connect, disconnect and
     * listener threads.
     */
    private synchronized void acquireWakeLock(int wakelockType) {

        mXmppWakeLock[wakelockType].acquire();
    }

    /**
     * An unheld lock is only logged. This happens, for example, when a close releases the
     * keepalive lock while no keepalive is running.
     */
    private synchronized void releaseWakeLock(int wakelockType) {
        if (mXmppWakeLock[wakelockType].isHeld()) {
            mXmppWakeLock[wakelockType].release();
        } else {
            OLog.e(LOG_TAG, "releaseWakeLock(): wake lock not held");
        }
    }

    /**
     * Smack calls these on its own threads once a connect has attached the listener.
     */
    class MyXmppConnectionListener implements ConnectionListener {
        /**
         * Handles a close not started by disconnectXmpp. Setting the count to 9 puts the retry in
         * the random 10 to 310 s tier, and the keepalive state is cleared so no ping timeout fires
         * on the dead connection.
         */
        @Override
        public void connectionClosed() {
            OLog.d(LOG_TAG, "ConnectionListener.connectionClosed");

            // Requests in flight on the closed connection will get no reply, so they are forgotten
            // and may be sent again.
            mOutStandingOarRequests.clear();

            // only attempt reconnection if should be connected
            if (mShouldXmppConnect) {
                mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS; // XXX initial delay should be configurable
                scheduleXmppReconnection();

                // Cancel the keep alive alarm and timer
                cancelAlarm(INTENT_XMPP_KEEP_ALIVE_ALARM);
                mXmppConnectHandler
                        .removeMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);
                // Release the wake lock that may have been holding
                releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);

                notifyXmppStateChanged(new XmppServiceState(false,
                        XmppServiceState.OutOfServiceReason.NONE));
            }
        }

        /**
         * Chooses the retry pace from the error. A conflict stream error stops retrying and clears
         * the desired state; system-shutdown and XmppFinException use the slow random tier. Any
         * other error keeps the current count, which is 0 after a good login, so the retry comes
         * after 10 s. Keepalive cleanup and the state report happen in every case.
         */
        @Override
        public void connectionClosedOnError(Exception e) {
            OLog.d(LOG_TAG, "ConnectionListener.connectionClosedOnError: ", e);

            mOutStandingOarRequests.clear();

            boolean shouldRetry = true;
            XmppServiceState.OutOfServiceReason oosReason = XmppServiceState.OutOfServiceReason.NONE;

            // determine if and how fast we should attempt reconnection
            if (e instanceof XMPPException) {
                XMPPException xmppEx = (XMPPException) e;
                StreamError error = xmppEx.getStreamError();
                if (null != error) {
                    String reason = error.getCode();
                    OLog.d(LOG_TAG, "connectionClosedOnError: reason=" + reason);
                    if ("conflict".equals(reason)) {
                        // Conflict: the server closed the connection because
                        // another client logged in with this account
                        OLog.d(LOG_TAG,
                                "another XMPP client is logged in, will not attempt to reconnect");
                        shouldRetry = false;
                        // The count is also set to the maximum, so any later scheduled
                        // reconnection would use the slowest tier.
                        mXmppConnectionAttempts = MAX_XMPP_CONNECTION_ATTEMPTS;
                        mShouldXmppConnect = false;
                        oosReason = XmppServiceState.OutOfServiceReason.CONFLICT;
                    } else if ("system-shutdown".equals(reason)) {
                        mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
                    }
                }
            } else if (e instanceof XmppFinException) {
                OLog.d(LOG_TAG,
                        "XmppFinException, use less aggressive reconnection algorithm");
                mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
            }

            if (shouldRetry) {
                scheduleXmppReconnection();
            }

            // Cancel the keep alive alarm and timer
            cancelAlarm(INTENT_XMPP_KEEP_ALIVE_ALARM);
            mXmppConnectHandler
                    .removeMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);
            // Release the wake lock that may have been holding
            releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);

            notifyXmppStateChanged(new XmppServiceState(false, oosReason));
        }

        /**
         * Smack's own reconnection events are only logged; reconnects here come from the alarm
         * path.
         */
        @Override
        public void reconnectionSuccessful() {
            OLog.d(LOG_TAG, "ConnectionListener.reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            OLog.d(LOG_TAG, "ConnectionListener.reconnectionFailed: ", e);
        }

        @Override
        public void reconnectingIn(int seconds) {
            OLog.d(LOG_TAG, "ConnectionListener.reconnectingIn: " + seconds
                    + " seconds");
        }
    }

    /**
     * Handles the connection lifecycle on the connect thread, so connectToXmpp, keepAlive and the
     * timeout never run concurrently with each other.
     */
    class XmppConnectHandler extends Handler {
        public static final int XMPP_EVENT_CONNECT = 1;

        public static final int XMPP_EVENT_KEEPALIVE = 2;

        public static final int XMPP_EVENT_KEEPALIVE_TIMEOUT = 3;

        public XmppConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case XMPP_EVENT_CONNECT:
                // msg.obj carries a Boolean for queued connects; a missing obj means no forced
                // detach.
                boolean forceAttach = null != msg && null != msg.obj ? ((Boolean) msg.obj)
                        .booleanValue() : false;
                if (forceAttach) {
                    // disconnectXmpp ends by releasing the disconnect lock, so the lock is taken
                    // here to keep that release paired.
                    acquireWakeLock(XMPP_WAKELOCK_DISCONNECT);
                    disconnectXmpp();
                }
                connectToXmpp();
                break;

            case XMPP_EVENT_KEEPALIVE:
                boolean considerLastNonKeepalive = null != msg
                        && null != msg.obj ? ((Boolean) msg.obj)
                        .booleanValue() : false;
                keepAlive(considerLastNonKeepalive);
                break;

            case XMPP_EVENT_KEEPALIVE_TIMEOUT:
                OLog.w(LOG_TAG, "XMPP_EVENT_KEEPALIVE_TIMEOUT, restablish connection");
                // The unanswered ping's listener is detached so a late reply does nothing.
                mXmppConnection
                        .removePacketListener(mKeepAlivePacketListener);
                // A forced attach disconnects the silent connection and logs in again; it is
                // skipped when the app should be offline or a chain is already running.
                if (mShouldXmppConnect && !mIsXmppAttachingOrRetrying) {
                    attach(true);
                }

                releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
                break;

            default:
                break;
            }
        }

        /**
         * Makes one attempt: counts it, lazily builds the connection and registers the
         * address-record provider, re-adds the listeners that the last disconnect cleared, then
         * connects if needed and logs in. Success resets the count, arms the first keepalive and
         * reports in service; the catch block decides between a retry and giving up. The connect
         * wake lock is released at the end.
         */
        private void connectToXmpp() {
            mIsXmppConnecting = true;

            OLog.v(LOG_TAG, "+connectToXmpp");

            if (mShouldXmppConnect) {
                mXmppConnectionAttempts++;

                if (null == mXmppConnection) {
                    ConnectionConfiguration config = new ConnectionConfiguration(
                            XmppAccount.getServerAddr(),
                            XmppAccount.getServerPort(),
                            XmppAccount.getServiceName());

                    // The roster is not fetched at login.
                    config.setRosterLoadedAtLogin(false);

                    mXmppConnection = new XMPPConnection(config);

                    // provider for the address record results
                    ProviderManager
                            .getInstance()
                            .addIQProvider(
                                    "address-record",
                                    OMEGA_NAMESPACE,
                                    new AddressRecordResultIq.Provider());

                }

                mXmppConnection.addPacketListener(mOmegaPacketListener, null);

                PacketFilter nonKaFilter = new NotFilter(new PacketTypeFilter(
                        PingIq.class));
                mXmppConnection.addPacketSendingListener(
                        mNonKeepalivePacketSendingListener, nonKaFilter);
                mXmppConnection.addPacketSendingListener(mLastWriteTimeListener, null);

                try {
                    // An already authenticated connection counts as success, without reporting
                    // state again or re-arming keepalive.
                    if (mXmppConnection.isAuthenticated()) {
                        OLog.d(LOG_TAG,
                                "XMPP already connected and logged in, nothing to do!");
                        mXmppConnectionAttempts = 0;
                    } else {
                        if (!mXmppConnection.isConnected()) {
                            OLog.d(LOG_TAG, "connecting to XMPP server");
                            try {
                                mXmppConnection.connect();
                            } catch (IllegalStateException e) {
                                // Wrapped so that an IllegalStateException goes through the same
                                // retry handling as network errors.
                                throw new XMPPException(
                                        "IllegalStateException during connect",
                                        e);
                            }
                            // The listener is attached only after a fresh connect succeeds, so
                            // close callbacks follow this socket.
                            mXmppConnection
                                    .addConnectionListener(mXmppConnectionListener);
                            OLog.d(LOG_TAG, "connected to XMPP server");
                        }

                        if (mXmppConnection.isConnected()) {
                            // parseName keeps the part before '@'; for "user@domain" the login
                            // name is "user".
                            String username = StringUtils
                                    .parseName(XmppAccount.getUsername());
                            String password = XmppAccount.getPassword();

                            if (!TextUtils.isEmpty(username)) {
                                try {
                                    OLog.d(LOG_TAG, "logging in to XMPP server");
                                    // "omega" is sent as the resource of the full JID.
                                    mXmppConnection.login(username, password,
                                            "omega");
                                } catch (IllegalStateException e) {
                                    OLog.customerKpi("Registration with Omega server failed; unable to log in");
                                    throw new XMPPException(
                                            "IllegalStateException during login",
                                            e);
                                }

                                OLog.d(LOG_TAG,
                                        "successfully logged in to XMPP server");
                                OLog.customerKpi("Successfully registered with Omega server");

                                mIsXmppAttachingOrRetrying = false;
                                // connected and logged in, so reset the number
                                // of attempts
                                mXmppConnectionAttempts = 0;

                                // Start the keep alive alarm
                                setAlarm(
                                        INTENT_XMPP_KEEP_ALIVE_ALARM,
                                        XmppAccount.getXmppKeepAliveInterval());

                                // Cleared on a fresh login so earlier requests may be sent again.
                                mOutStandingOarRequests.clear();

                                notifyXmppStateChanged(new XmppServiceState(
                                        true,
                                        XmppServiceState.OutOfServiceReason.NONE));
                            } else {
                                OLog.e(LOG_TAG,
                                        "empty or null username, failed to login");
                                // A missing username means no retry; the chain ends and a later
                                // attach can start another.
                                mIsXmppAttachingOrRetrying = false;
                            }
                        } else {
                            OLog.e(LOG_TAG,
                                    "failed to connect to XMPP server (but no exception thrown!)");
                            mIsXmppAttachingOrRetrying = false;
                        }
                    }
                } catch (XMPPException e) {
                    boolean shouldRetry = true;
                    int errorCode = 0;
                    boolean isAuthFailure = false;

                    // for now, log all the exception messages.
                    // XXX some can be translated to specific
                    // out-of-services
                    // reasons
                    XmppServiceState.OutOfServiceReason oosReason = XmppServiceState.OutOfServiceReason.NONE;

                    XMPPError error = e.getXMPPError();
                    if (null != error) {
                        errorCode = error.getCode();
                    }

                    // Classification: a 401, or a message starting with the SASL failure text, is
                    // an auth failure; 502 and 504 retry on schedule; 409 stops retrying. Anything
                    // else, including a missing XMPPError (code stays 0), retries.
                    if (errorCode == 401) { // authorization failure
                        isAuthFailure = true;
                    }

                    else if (errorCode == 502 || errorCode == 504) {
                        // do nothing... will retry after some time
                    } else if (errorCode == 409) {
                        // do not retry as most typically it means that another
                        // XMPP client has logged in
                        shouldRetry = false;
                    } else if (e.getMessage().startsWith(
                            "SASL authentication failed")) {
                        isAuthFailure = true;
                    }

                    // Auth failures never retry on schedule. Failures 1 to 3 restart account
                    // activation through cleanup and activate; failure 4 clears mShouldXmppConnect
                    // and, through the count, blocks attach until the count is reset.
                    if (isAuthFailure) {
                        shouldRetry = false;
                        oosReason = XmppServiceState.OutOfServiceReason.NOT_AUTHORIZED;
                        mPrevXmppAuthenticationFailed = true;
                        mNumAuthenticationFailures++;
                        if (mNumAuthenticationFailures > MAX_XMPP_AUTHENTICATION_ATTEMPS) {
                            OLog.w(LOG_TAG,
                                    "XMPP Error: not authorized, will not retry. Max number of retries is reached");
                            mShouldXmppConnect = false;
                        } else {
                            OLog.w(LOG_TAG,
                                    "XMPP Error: not authorized, will retry Actiation");
                            // authorization failure, restart the account
                            // activation
                            OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
                            if (null != mgr) {
                                mgr.cleanup();
                                mgr.activate();
                            }
                        }
                    }

                    OLog.e(LOG_TAG,
                            "XMPPException during connect/login, errorCode="
                                    + errorCode + ", shouldRetry="
                                    + shouldRetry, e);

                    // This method will kill the socket
                    mXmppConnection.disconnect();

                    // Retries only while a connection is still wanted; otherwise the chain ends so
                    // a later attach is accepted.
                    if (mShouldXmppConnect && shouldRetry) {
                        scheduleXmppReconnection();
                    } else {
                        mIsXmppAttachingOrRetrying = false;
                    }

                    notifyXmppStateChanged(new XmppServiceState(false,
                            oosReason));
                }
            } else {
                OLog.w(LOG_TAG,
                        "mShouldXmppConnect is false, igoring connect request!");
                mIsXmppAttachingOrRetrying = false;
            }

            mIsXmppConnecting = false;

            releaseWakeLock(XMPP_WAKELOCK_CONNECT);
        }

        /**
         * Sends a ping only when the link has been quiet long enough; otherwise it re-arms the
         * alarm for the remaining interval. With a 60000 ms interval, a last write 58 s ago sends
         * a ping, and one 50 s ago re-arms for 10000 ms. On an early alarm, a non-ping packet 58 s
         * ago but a ping 2 s ago fails the over-3-seconds test and re-arms for 58000 ms. When not
         * logged in, no alarm is set.
         */
        private void keepAlive(boolean considerLastNonKeepalive) {
            boolean sentKeepAlive = false;
            // Cancel any keep alive alarms before doing anything else
            cancelAlarm(INTENT_XMPP_KEEP_ALIVE_ALARM);

            // If there are already any keep alive events in the queue
            // ditch them as well, we are dealing with our own
            // keep alive here.
            removeMessages(XmppConnectHandler.XMPP_EVENT_KEEPALIVE);

            if (null != mXmppConnection && mXmppConnection.isAuthenticated()) {
                long now = System.currentTimeMillis();
                long timeSinceLastWrite;
                long lastWriteTime = mLastWriteTime;
                long lastActivity = lastWriteTime;

                // If this comes from an early alarm, let's take a look if
                // any other message have been sent out on the wire. If so
                // no need to even consider a keep alive message, we have
                // talked on the wire not too long ago.
                if (considerLastNonKeepalive) {
                    lastActivity = mLastNonKeepalivePacketSentTime;
                }

                timeSinceLastWrite = now - lastActivity;

                // Both tests must hold: more than 3 whole seconds since any write, and the chosen
                // idle time within 3 s of the interval.
                if ((now - lastWriteTime) / 1000 > 3
                        && (timeSinceLastWrite >= (XmppAccount
                                .getXmppKeepAliveInterval() - 3000))) {
                    sendKeepAlivePing();
                    sentKeepAlive = true;
                } else {
                    // Set the timer for the time left before we send a packet
                    // we do that by using the last time where a packet was
                    // sent out on the wire. No matter who sent that!
                    long millisUntilNextKeepAlive = XmppAccount
                            .getXmppKeepAliveInterval()
                            - (now - lastWriteTime);
                    setAlarm(INTENT_XMPP_KEEP_ALIVE_ALARM,
                            millisUntilNextKeepAlive);
                }
            }

            // If no keep alive message had been sent within this loop
            // we need to release the wake lock
            if (!sentKeepAlive) {
                // A sent ping keeps the lock until its reply or its timeout.
                releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
            }
        }
    }

    /**
     * Runs disconnectXmpp away from the connect thread.
     */
    class XmppDisconnectHandler extends Handler {
        public static final int XMPP_EVENT_DISCONNECT = 1;

        public XmppDisconnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case XMPP_EVENT_DISCONNECT:
                disconnectXmpp();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Runs on the main thread for the actions registered in the constructor; it only queues work
     * or calls attach, never touching the socket itself.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (INTENT_XMPP_RECONNECT_ALARM.equals(action)) {
                // A null mIpDispatch, before the delayed registration has run, counts as idle.
                if (mIpDispatch != null
                        && mIpDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                    // In the middle of a dispatch call: reconnect once the
                    // dispatch disconnect notification arrives
                    mXmppReconnectPostponed = true;
                    OLog.v(LOG_TAG,
                            "INTENT_XMPP_RECONNECT_ALARM Postponed due to IN_DISPATCH");
                } else {
                    OLog.v(LOG_TAG, "INTENT_XMPP_RECONNECT_ALARM");
                    mXmppReconnectPostponed = false;
                    queueConnectRequest();
                }
            } else if ("com.motorola.ptt.xmpp.refresh".equals(action)) {
                // A forced reattach, which also clears a recorded auth failure.
                attach(true);
            } else if (INTENT_XMPP_KEEP_ALIVE_ALARM.equals(action)) {
                OLog.v(LOG_TAG, "INTENT_XMPP_KEEP_ALIVE_ALARM");
                queueKeepaliveRequest();
            } else if ("ALARM_ASG_CONN_MGR_KEEP_ALIVE".equals(action)) {
                OLog.v(LOG_TAG, "ALARM_ASG_CONN_MGR_KEEP_ALIVE");
                // Uses the early variant, so recent app traffic can suppress the ping.
                queueEarlyKeepaliveRequest();
            }
        }
    }

    /**
     * Only RESULT IQs are acted on; other IQ types and non-ping messages pass through without
     * effect.
     */
    class OmegaPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof IQ) {
                IQ iq = (IQ) packet;

                if (iq.getType() == IQ.Type.RESULT) {
                    if (iq instanceof AddressRecordResultIq) { // AddressRecordResultIq
                        AddressRecordResultIq addressRecordResultIq = (AddressRecordResultIq) iq;

                        List<OmegaAddressRecord> oars = addressRecordResultIq
                                .getAddressRecords();
                        // Records are stored one at a time. The outstanding entry is removed under
                        // each of the record's ufmi, jid and email, because the request was keyed
                        // by whichever of these was asked for.
                        for (OmegaAddressRecord oar : oars) {
                            OLog.v(LOG_TAG, "oar: " + oar);

                            mOarDb.insertOar(oar);

                            // We just received a response for the
                            // request. Remove the request from the
                            // pending list to be able to request
                            // a different one in the future.
                            mOutStandingOarRequests.remove(oar.ufmi);
                            mOutStandingOarRequests.remove(oar.jid);
                            mOutStandingOarRequests.remove(oar.email);
                        }
                    } else if (iq instanceof ActivateResultIq) {
                        ActivateResultIq activateResultIq = (ActivateResultIq) iq;
                        OLog.d(LOG_TAG,
                                "processPacket, received ActivateResult: "
                                        + activateResultIq);
                        NdmActivationData activationData = new NdmActivationData(
                                activateResultIq);
                        notifyNdmActivation(activationData);
                    }
                }
            } else if (packet instanceof org.jivesoftware.smack.packet.Message) {
                org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) packet;
                // getExtension returns null when the ping element in that namespace is absent, so
                // only ping messages are checked for the error type.
                DefaultPacketExtension ext = (DefaultPacketExtension) m
                        .getExtension(PING_NODE_NAME, OMEGA_NAMESPACE);

                if (ext != null
                        && m.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
                    OLog.v(LOG_TAG, "ping error response: " + m.getFrom()
                            + " is not reachable");
                }
            }
        }
    }

    /*
     * Class used to record the time a packet is sent on the wire that is not
     * coming from the keepalive loop
     */
    class NonKeepalivePacketSendingListener implements PacketListener {
        /**
         * Registered with a filter that excludes PingIq, so only app traffic updates this time.
         */
        @Override
        public void processPacket(Packet packet) {
            mLastNonKeepalivePacketSentTime = System.currentTimeMillis();
        }
    }
}
