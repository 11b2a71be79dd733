/*
 * Adapts the dispatch command interface to a native NDM client for IP push-to-talk. Most public
 * commands only post a message to a private handler thread. That thread calls the client, keeps
 * the attach, affiliation and config-download flags, and answers the caller's result Message.
 * attach, detach, maskServices and setTalkgroupSilent answer their result at once, before the
 * posted work has run. Native callbacks arrive through an inner listener, which turns call, paging
 * and registration events into registrant notifications and saves the own UFMI and server
 * addresses in the NDM_CONFIG preferences. Config downloads, AlarmManager timers held open by wake
 * locks, and a reflection-loaded dormancy hook are driven from the same handler.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallSentData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Other threads touch shared state as well as the handler thread: a TimerTask thread that calls
 * the client's tick in a loop, plus whatever threads deliver listener callbacks and alarm
 * broadcasts. For that reason, the flags copied into each IpDispatchNetworkStateInfo are read and
 * cleared together under mNdmNetworkStateInfoLock.
 */
public class NdmRil extends DispatchBaseCommands implements DispatchCommandsInterface {

    private final static String LOG_TAG = "NdmRil-Omega";

    public final static String CFG_NAME = "NDM_CONFIG";
    /**
     * Points at the XML file behind the same preferences that getSharedPreferences(CFG_NAME, 0)
     * opens throughout the class, in the app's private data directory.
     */
    private final static String CFG_FILE_PATH = "/data/data/" + MainApp.sManifestPackage +
            "/shared_prefs/" + CFG_NAME + ".xml";

    /**
     * System settings key that mirrors the stored UFMI. The constructor writes it when it is
     * absent or differs, and writeOwnUfmi writes it whenever a new UFMI is saved.
     */
    private final static String SYSTEM_SETTINGS_UFMI_DEBUG_KEY = "ndm_ufmi_debug";

    /**
     * Release causes, used either as the errno detail of a CommandException or as the second
     * element of call-ended data. notifyCallEnded builds 0x8400 OR the native cause, so a cause of
     * zero yields exactly ERR_NORMAL_RELEASE. cleanupDispatchCall reports
     * ERR_ABORTED_NORMAL_RELEASE.
     */
    public static final int ERR_NORMAL_RELEASE = 0x8400;
    public static final int ERR_ABORTED_NORMAL_RELEASE = 0x8100;
    public static final int ERR_TARGET_NOT_RESPONDING = 0x84C0;
    public static final int ERR_BUSY_IN_DISPATCH = 0x84A2;
    public static final int ERR_INVALID_TARGET = 0x84A0;
    public static final int ERR_NOT_AUTHORIZED = 0x8484;
    public static final int ERR_OUT_OF_SERVICE = 0x8506;
    public static final int ERR_UNSUPPORTED = 0x8502;
    public static final int ERR_SVC_CONFLICT = 0x8504;

    private static final int AFFILIATION_TIMEOUT_VALUE = 10000; // 10 seconds, in milliseconds.
    private static final int ATTACH_TIMEOUT_VALUE = 10000; // 10 seconds, in milliseconds.

    /**
     * Consecutive registration rejects with cause 0 that are tolerated. On reaching this count,
     * authorization is cleared and a fresh config download starts. The counter resets on a
     * registration accept and whenever EVENT_CFG_START_DOWNLOAD is handled.
     */
    private static final int MAX_ASG_REG_FAIL_COUNT = 3;
    private static final int MAX_KEEP_ALIVE_WAIT_TIME_DEFAULT = 1080;
    /**
     * Seconds value handed to the native client by getMaxKeepAliveWaitTime.
     */
    private static final int MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT = 280;
    private static final int NDM_DISPATCH_CALL_ID = 1;

    /**
     * What-codes for NdmHandler. Every message runs in order on mHandlerThread. So work posted
     * after other work, such as EVENT_CONNECT posted right after the EVENT_DISCONNECT that detach
     * queues, is handled strictly after it.
     */
    public static final int EVENT_CREATE = 2;
    public static final int EVENT_CONNECT = 3;
    private static final int EVENT_DISCONNECT = 4;
    private static final int EVENT_AFFILIATE_GROUP = 5;
    private static final int EVENT_REQUEST_FLOOR = 6;
    private static final int EVENT_RELEASE_FLOOR = 7;
    private static final int EVENT_HANGUP_DISPATCH = 8;
    private static final int EVENT_MASK_REQ = 9;
    public static final int EVENT_CFG_DOWNLOADED = 10;
    public static final int EVENT_CFG_FAILED_NETWORK_ERROR = 11;
    public static final int EVENT_CFG_FAILED_AUTHENTICATION = 12;
    public static final int EVENT_CFG_START_DOWNLOAD = 13;
    public static final int EVENT_CFG_NEW_VERSION = 14;
    public static final int EVENT_ATTACH_OR_AFFILIATION_TIMEOUT = 15;
    public static final int EVENT_DIAL_PRIVATE = 16;
    public static final int EVENT_DIAL_GROUP = 17;
    public static final int EVENT_DIAL_CALL_ALERT = 18;
    public static final int EVENT_SET_TALKGROUP_SILENT = 19;
    public static final int EVENT_ALARM_MANAGER_TIMER = 20;
    public static final int EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK = 21;
    public static final int EVENT_SERVICE_HANGUP = 24;
    public static final int EVENT_DETERMINE_TO_GO_DORMANT = 25;

    /**
     * Broadcast actions for the three AlarmManager timers. AlarmReceiver listens for exactly
     * these, and scheduleNdmAlarmManagerTimer and cancelNdmAlarmManagerTimer build their
     * PendingIntents from them. The two native action strings are used only as wake-lock tags.
     */
    public static final String ALARM_ASG_CONN_MGR_KEEP_ALIVE = "ALARM_ASG_CONN_MGR_KEEP_ALIVE";
    private static final String ALARM_ASG_CONN_MGR_REG = "ALARM_ASG_CONN_MGR_REG";
    private static final String ALARM_ASG_CONN_MGR_REG_RENEWAL = "ALARM_ASG_CONN_MGR_REG_RENEWAL";
    private static final String ALARM_NATIVE_NAT_PROCEDURE = "ALARM_NDM_NATIVE_NAT_PROCEDURE";
    private static final String ALARM_NATIVE_SOCKET = "ALARM_NDM_NATIVE_SOCKET";

    /**
     * Timer ids shared with the native client. Ids 1 to 3 each map to an AlarmManager alarm, a
     * broadcast action and a wake lock. Ids 4 and 5 only have timed wake locks, taken through
     * acquireTimedWakeLock.
     */
    private static final int ALARM_ID_REGISTRATION = 1;
    private static final int ALARM_ID_KEEP_ALIVE = 2;
    private static final int ALARM_ID_REGISTRATION_RENEWAL = 3;
    private static final int ALARM_ID_NATIVE_NAT_PROCEDURE = 4;
    private static final int ALARM_ID_NATIVE_SOCKET_READ = 5;

    /**
     * Created lazily by getWakeLock, one per timer id, and shared across instances. Each is
     * non-reference-counted, so a single release undoes any number of acquires, and releasing
     * twice is guarded by isHeld checks.
     */
    private static PowerManager.WakeLock mRegistrationWakeLock = null;
    private static PowerManager.WakeLock mKeepAliveWakeLock = null;
    private static PowerManager.WakeLock mRegRenewWakeLock = null;
    private static PowerManager.WakeLock mNatProcedureWakeLock = null;
    private static PowerManager.WakeLock mNativeSocketReadWakeLock = null;

    /**
     * Built once in the constructor as ",versionCode,versionName,manufacturer,model,fingerprint".
     * The leading comma lets logRegistrationKpi append it directly to its own comma-separated
     * line.
     */
    private static String sAppInfo;

    private NdmClient mNdmClient;
    private NdmPtxAsClient mPtxClient;
    /**
     * Passed to the client's init in EVENT_CREATE; all native callbacks come back through this
     * object.
     */
    private NdmClientListener mNdmClientListener = new MyNdmClientListener();
    /**
     * mTalkgroupId, mIsTalkgroupSilent and mRanType hold the last values given by attach or
     * affiliation. setNdmCfg copies them into each new config, and they are kept unchanged when
     * EVENT_CONNECT or EVENT_CFG_START_DOWNLOAD arrives without data.
     */
    private int mTalkgroupId = 0;
    private boolean mIsTalkgroupSilent = false;
    private int mRanType = 0;
    private int mAspRegRejectWithNormalCauseCount = 0;
    /**
     * Set true after every successful config download and copied into the next config by
     * setNdmCfg. EVENT_CONNECT clears it right after the client's connect call.
     */
    private boolean mForceFullReg = false;
    private NdmConfigData mNdmCfg;
    private String mStoredUfmi = "";
    /**
     * Config version read when a download starts. When a new-version download finishes, it is
     * compared with the stored version to decide whether to re-attach.
     */
    private String mOldCfgVersion;
    /**
     * Last native state passed to stateChangeEvent, numbered as in ndmStateToString. It is written
     * under mNdmStateLock, and isInDispatchCall reads it to decide whether a call is in progress.
     */
    private int mState = 0;

    private Object mNdmStateLock = new Object();
    private Object mNdmNetworkStateInfoLock = new Object();

    /**
     * mIsAffiliating is set when an affiliation is sent and cleared by a registration accept or
     * transitionOutOfService. mAlreadyRequestedAttach lets only one connect through until a
     * disconnect or finished download clears it. mIsAttachingAfterPtxCfg marks a connect that
     * follows a download. mIsPtxCfgDownloadInProgress marks a running download. mRegAsgCfgRequired
     * marks a download started because a registration accept announced a new config version.
     */
    private boolean mIsAffiliating = false;
    private boolean mAlreadyRequestedAttach = false;
    private boolean mIsAttachingAfterPtxCfg = false;
    private boolean mIsPtxCfgDownloadInProgress = false;
    /**
     * Mirrors the "isAuthorized" preference. It becomes true after a successful download and false
     * after an authentication failure or repeated rejects. EVENT_CONNECT and affiliation refuse to
     * act while it is false.
     */
    private boolean mIsAuthorized = false;
    private boolean mRegAsgCfgRequired = false;
    private NdmRil.TimerTask mTimerTaskRunnable;
    private Thread mTimerTaskThread;
    /**
     * Cleared when a dial or hangup is handled and set when an incoming page arrives.
     */
    private static boolean sPlayListenPermitTone = false;

    /**
     * Fast-dormancy state. The hook class, method and instance are loaded on the first
     * voteToGoDormant call. mRxPkts and mTxPkts hold the mobile packet counters captured when a
     * dormancy check is scheduled.
     */
    private boolean mFastDormancyCapable = false;
    private final String QCRIL_HOOK_JAR_PATH= "/system/framework/qcrilhook.jar";
    private final String QCRIL_HOOK_CLASS_NAME_1 = "com.android.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_HOOK_CLASS_NAME_2 = "com.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_GO_DORMANT_METHOD_NAME = "qcRilGoDormant";
    private Class mQcRilHookClass;
    private Method mQcRilGoDormantMethod;
    private Object mQcRilHookObject;
    private long mLastDormancyVoteTimeMillis = 0;
    private long mRxPkts = 0;
    private long mTxPkts = 0;
    private boolean mQcRilClassLoaded = false;

    /**
     * A dormancy check is scheduled only when two votes fall within 4000 ms of each other. The
     * packet counters are then compared 1000 ms after the vote.
     */
    private final int KEEPALIVE_RESPONSE_GAP_THRESHOLD_MILLIS = 4000;
    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS = 1000;

    HandlerThread mHandlerThread;
    Handler mHandler;

    /**
     * The handler thread is started and the handler built before anything is posted. The radio
     * stays RADIO_UNAVAILABLE until EVENT_CREATE has created the client and set READY.
     */
    public NdmRil(Context context) {
        super(context);
        OLog.v(LOG_TAG, "+NdmRil");

        setRadioState(DispatchCommandsInterface.DispatchRadioState.RADIO_UNAVAILABLE);
        mHandlerThread = new HandlerThread("NdmHandler-Omega");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new NdmHandler(looper);

        // When the settings key is missing or differs from the stored UFMI, the stored value is
        // copied into settings. The stored value is empty if none has been saved yet.
        mStoredUfmi = readOwnUfmi();
        String settingsUfmi = Settings.System.getString(mContext.getContentResolver(),
                SYSTEM_SETTINGS_UFMI_DEBUG_KEY);
        if (settingsUfmi == null || !mStoredUfmi.equals(settingsUfmi)) {
            Settings.System.putString(mContext.getContentResolver(), SYSTEM_SETTINGS_UFMI_DEBUG_KEY,
                    mStoredUfmi);
        }

        // Read before any connect can run, because EVENT_CONNECT only goes ahead when this is
        // true.
        mIsAuthorized = readIsAuthorized();

        // Posted before the constructor returns, so it sits ahead of any command a caller can post
        // afterwards. This is what makes the handler's null-client check reject nothing in normal
        // use.
        mHandler.sendEmptyMessage(EVENT_CREATE);

        // Handles only the three AlarmManager actions. The native NAT and socket timers never
        // arrive as broadcasts.
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ALARM_ASG_CONN_MGR_REG);
        filter.addAction(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
        filter.addAction(ALARM_ASG_CONN_MGR_REG_RENEWAL);
        mContext.registerReceiver(alarmReceiver, filter);

        // If the package lookup fails, version "" and code 0 remain, and sAppInfo starts with
        // ",0,,".
        String appVersion = "";
        int appVersionCode = 0;
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            appVersion = pinfo.versionName;
            appVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        StringBuilder sb = new StringBuilder();
        sb.append(",").append(appVersionCode);
        sb.append(",").append(appVersion);
        sb.append(",").append(Build.MANUFACTURER);
        sb.append(",").append(Build.MODEL);
        sb.append(",").append(Build.FINGERPRINT);
        sAppInfo = sb.toString();

        // The dormancy hook is not loaded here; voteToGoDormant loads it on its first call.
        mFastDormancyCapable = false;
        mQcRilClassLoaded = false;
    }

    /**
     * Static and synchronized so that two threads asking for the same id cannot each create a
     * lock. Each id gets one partial wake lock tagged with its action name. Ids other than 1 to 5
     * return null.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context,
            int alarmId) {
        PowerManager pwr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        switch (alarmId) {
            case ALARM_ID_REGISTRATION:
                if (mRegistrationWakeLock == null) {
                    mRegistrationWakeLock =
                            pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ALARM_ASG_CONN_MGR_REG);
                    mRegistrationWakeLock.setReferenceCounted(false);
                }
                return mRegistrationWakeLock;
            case ALARM_ID_KEEP_ALIVE:
                if (mKeepAliveWakeLock == null) {
                    mKeepAliveWakeLock =
                            pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    mKeepAliveWakeLock.setReferenceCounted(false);
                }
                return mKeepAliveWakeLock;
            case ALARM_ID_REGISTRATION_RENEWAL:
                if (mRegRenewWakeLock == null) {
                    mRegRenewWakeLock =
                            pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    mRegRenewWakeLock.setReferenceCounted(false);
                }
                return mRegRenewWakeLock;
            case ALARM_ID_NATIVE_NAT_PROCEDURE:
                if (mNatProcedureWakeLock == null) {
                    mNatProcedureWakeLock =
                            pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ALARM_NATIVE_NAT_PROCEDURE);
                    mNatProcedureWakeLock.setReferenceCounted(false);
                }
                return mNatProcedureWakeLock;
            case ALARM_ID_NATIVE_SOCKET_READ:
                if (mNativeSocketReadWakeLock == null) {
                    mNativeSocketReadWakeLock =
                            pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ALARM_NATIVE_SOCKET);
                    mNativeSocketReadWakeLock.setReferenceCounted(false);
                }
                return mNativeSocketReadWakeLock;
        }
        return null;
    }

    /**
     * Tries the first class name and falls back to the second only if the first fails. Returns
     * true if either one worked. voteToGoDormant stores this result and calls the method once.
     */
    private boolean loadQcRilClass() {
        boolean set1 = loadQcRilClassAttemp1();
        boolean set2 = false;
        if(!set1){
            set2 = loadQcRilClassAttemp2();
        }

        boolean status = (set1 || set2);

        if (status) {
            OLog.d(LOG_TAG, "QcRilHook class loaded successfully. Set1 =" + set1
                    + ", Set2 = " + set2);
        } else {
            OLog.d(LOG_TAG, "QcRilHook class loading failed.");
        }

        return status;
    }

    /**
     * Loads the hook jar through a PathClassLoader whose parent is the system class loader, and
     * initializes the class. It then looks up the go-dormant method taking one String and builds
     * an instance with the no-argument constructor. Each caught reflection exception is logged and
     * makes the result false, which can leave the class field set from a partial attempt.
     */
    private boolean loadQcRilClassAttemp1() {
        boolean status = true;

        try {
            PathClassLoader myClassLoader = new PathClassLoader(QCRIL_HOOK_JAR_PATH,
                    ClassLoader.getSystemClassLoader());
            mQcRilHookClass = Class.forName(QCRIL_HOOK_CLASS_NAME_1, true, myClassLoader);
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod(QCRIL_GO_DORMANT_METHOD_NAME,
                    String.class);
            mQcRilHookObject = mQcRilHookClass.newInstance();
            mQcRilGoDormantMethod.setAccessible(true);
        } catch (ClassNotFoundException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        } catch (NoSuchMethodException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        } catch (InstantiationException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        } catch (IllegalAccessException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        }

        return status;
    }

    /**
     * Same steps as the first attempt, but with the other class name and a constructor that takes
     * a Context, which is called with mContext. InvocationTargetException is caught as well, since
     * an exception thrown inside that constructor arrives wrapped in it.
     */
    private boolean loadQcRilClassAttemp2() {
        boolean status = true;
        Class[] paramTypes = new Class[1];

        try {
            PathClassLoader myClassLoader = new PathClassLoader(QCRIL_HOOK_JAR_PATH,
                    ClassLoader.getSystemClassLoader());
            mQcRilHookClass = Class.forName(QCRIL_HOOK_CLASS_NAME_2, true, myClassLoader);
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod(QCRIL_GO_DORMANT_METHOD_NAME,
                    String.class);
            paramTypes[0] = Context.class;

            Class<?>[] type = paramTypes;
            mQcRilHookObject = mQcRilHookClass.getConstructor(type).newInstance(mContext);
            mQcRilGoDormantMethod.setAccessible(true);
        } catch (InvocationTargetException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        } catch (ClassNotFoundException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        } catch (NoSuchMethodException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        } catch (InstantiationException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        } catch (IllegalAccessException e) {
            status = false;
            OLog.e(LOG_TAG, e.toString());
        }

        return status;
    }

    /**
     * The payload is [rilPrim, sessionId]. The listener uses 1031 for channel locked locally, 1032
     * for an open channel and 1033 for channel locked by a remote talker, with session 1 in each
     * case.
     */
    protected void notifyDispatchCallStateChanged(int rilPrim, int sessionId) {
        int[] data = new int[2];
        data[0] = rilPrim;
        data[1] = sessionId;

        if (mDispatchCallStateRegistrants != null) {
            mDispatchCallStateRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
        }
    }

    /**
     * numberType 0x80 and state 0 are fixed, and subdata is an empty list. The handler passes
     * service 1 for a private call, 2 for a call alert and 3 for a group call, each with session
     * 1.
     */
    protected void notifyDispatchCallSent(String number, int service, int sessionId) {
        CallSentData data = new CallSentData();
        data.number = number;
        data.numberType = 0x80;
        data.service = service;
        data.state = 0;
        data.callId = sessionId;
        data.subdata = new ArrayList<>(0);

        if (mCallSentRegistrant != null) {
            mCallSentRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
        }
    }

    /**
     * The first element 1 is the call id. Example: rrcause 0x20 gives 0x8420; rrcause 0 gives
     * 0x8400, which equals ERR_NORMAL_RELEASE.
     */
    protected void notifyCallEnded(char rrcause) {
        int[] data = new int[2];
        data[0] = 1;
        data[1] = 0x8400 | rrcause;

        if (mCallEndedRegistrants != null) {
            mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
        }
    }

    /**
     * Every message timeout, whether private, group or call alert, ends the call with the fixed
     * cause 0x8300.
     */
    protected void notifyTimeout() {
        int[] data = new int[2];
        data[0] = 1;
        data[1] = 0x8300;

        if (mCallEndedRegistrants != null) {
            mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
        }
    }

    protected void notifyServiceStateChanged(IpDispatchNetworkStateInfo regInfo) {
        mNetworkStateRegistrants.notifyRegistrants(new AsyncResult(null, regInfo, null));
    }

    @Override
    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    /**
     * The address is checked on the handler thread, not here. A malformed address is answered
     * through result with ERR_INVALID_TARGET.
     */
    @Override
    public void dialPrivate(String address, Message result) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DIAL_PRIVATE, new DialData(address,
                result)));
    }

    @Override
    public void dialGroup(int areaType, int area, Message result) {
        // ignore area info for NDM, always send call to the talkgroupId we're attached/affiliated to
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DIAL_GROUP, result));
    }

    /**
     * Selective dynamic group calls are not offered over NDM, so result gets an ERR_UNSUPPORTED
     * error.
     */
    @Override
    public void dialSdgc(String[] participants, String alias, Message result) {
        unsupported(result);
    }

    @Override
    public void dialCallAlert(String address, Message result) {
        mHandler.sendMessage(mHandler
                .obtainMessage(EVENT_DIAL_CALL_ALERT, new DialData(address, result)));
    }

    @Override
    public void requestFloor(Message result) {
        OLog.v(LOG_TAG, "requestFloor");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_REQUEST_FLOOR, result));
    }

    /**
     * The callId argument is ignored, and the call goes through the overload without an id. The
     * same holds for the releaseFloor and hangupDispatch overloads below.
     */
    @Override
    public void requestFloor(int callId, Message result) {
        requestFloor(result);
    }

    @Override
    public void releaseFloor(Message result) {
        OLog.v(LOG_TAG, "releaseFloor");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_RELEASE_FLOOR, result));
    }

    @Override
    public void releaseFloor(int callId, Message result) {
        releaseFloor(result);
    }

    @Override
    public void hangupDispatch(Message result) {
        OLog.v(LOG_TAG, "hangupDispatch");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_HANGUP_DISPATCH, result));
    }

    @Override
    public void hangupDispatch(int callId, Message result) {
        hangupDispatch(result);
    }

    /**
     * Integer.parseInt runs on the caller's thread, so a non-decimal address throws
     * NumberFormatException before anything is posted. The parsed talkgroup travels in arg1 and
     * the result in obj.
     */
    @Override
    public void affiliateGroup(String address, Message result) {
        OLog.v(LOG_TAG, "affiliateGroup, " + address);

        int tg_id = Integer.parseInt(address);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_AFFILIATE_GROUP, tg_id, 0, result));
    }

    @Override
    public void setRadioPower(boolean on, Message response) {
        unsupported(response);
    }

    @Override
    public void setRadioMode(int mode, Message response) {
        unsupported(response);
    }

    /**
     * result is answered with success at once, before the handler filters and applies the masks.
     */
    @Override
    public void maskServices(ArrayList<ServiceMask> serviceMask, Message result) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_MASK_REQ, serviceMask));

        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    /**
     * result is answered at once. The handler stores the flag so the next connect config carries
     * it, and it forwards the flag to the client.
     */
    @Override
    public void setTalkgroupSilent(boolean enable, Message result) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_SET_TALKGROUP_SILENT, enable));
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.NDM;
    }

    /**
     * Builds a new config object on every call. Only when authorized are the server, timer and URI
     * fields read from the preferences; otherwise only the account fields below can be filled.
     */
    public void setNdmCfg() {
        mNdmCfg = new NdmConfigData();

        if (mIsAuthorized) {
            // config from shared prefs file
            SharedPreferences params = mContext.getSharedPreferences(CFG_NAME, 0);
            mNdmCfg.regRenewalBaseTimer = params.getString("RenewalBT", "");
            mNdmCfg.regRenewalSpreadTimer = params.getString("RenewalST", "");
            mNdmCfg.regRetryBaseTimer = params.getString("RetryBT", "");
            mNdmCfg.regRetrySpreadTimer = params.getString("RetryST", "");
            mNdmCfg.reconnBaseTimer = params.getString("ReconnBT", "");
            mNdmCfg.reconnSpreadTimer = params.getString("ReconnST", "");
            // An empty stored port falls back to a default: both server ports become 10020 and
            // dmPort becomes 16800.
            mNdmCfg.asp1IpAddr = params.getString("asp1Ip", "");
            mNdmCfg.asp1Port = params.getString("asp1Port", "");
            if (mNdmCfg.asp1Port.equals("")) {
                mNdmCfg.asp1Port = "10020";
            }
            mNdmCfg.asp2IpAddr = params.getString("asp2Ip", "");
            mNdmCfg.asp2Port = params.getString("asp2Port", "");
            if (mNdmCfg.asp2Port.equals("")) {
                mNdmCfg.asp2Port = "10020";
            }
            mNdmCfg.ttsVoiceUri = params.getString("ttsURI", "");
            mNdmCfg.ttsVoiceFontUri = params.getString("ttsFontURI", "");
            mNdmCfg.pbUri = params.getString("pbURI", "");
            mNdmCfg.pwdUri = params.getString("pwdURI", "");
            mNdmCfg.egcAvail = params.getString("egcAvail", "");
            mNdmCfg.dmPort = params.getString("dmPort", "");
            if (mNdmCfg.dmPort.equals("")) {
                mNdmCfg.dmPort = "16800";
            }
            // Values set by attach, affiliation or setTalkgroupSilent are copied last, so the
            // config reflects the most recent request.
            mNdmCfg.talkgroupId = mTalkgroupId;
            mNdmCfg.isTalkgroupSilent = mIsTalkgroupSilent;
            mNdmCfg.ranType = mRanType;
            mNdmCfg.forceFullReg = mForceFullReg;
        } else {
            OLog.e(LOG_TAG, "setNdmCfg, shared prefs file does not exist");
        }

        // Account credentials come from NdmSettings whether or not the device is authorized. Index
        // 0 is the configured flag and indices 1 to 4 fill username, passwd, buid and domain.
        NdmSettings settings = NdmSettings.getInstance(mContext);
        boolean isAccountConfigured = settings.getBoolean(0);
        if (isAccountConfigured) {
            mNdmCfg.username = settings.getString(1);
            mNdmCfg.passwd = settings.getString(2);
            mNdmCfg.buid = settings.getString(3);
            mNdmCfg.domain = settings.getString(4);
        } else {
            OLog.w(LOG_TAG, "setNdmCfg, NDM Account not configured");
        }
    }

    /**
     * On the ptxCfg path, a silent disconnect (no deregistration, no out-of-service report) is
     * queued ahead of the download. The handler therefore disconnects the client before the
     * download starts. Without ptxCfg, a connect is queued directly. Either way result reports
     * success at once, and the real outcome arrives as a network state notification.
     */
    @Override
    public void attach(int talkgroupId, boolean isTalkgroupSilent, boolean ptxCfg, int ranType,
            Message result) {
        OLog.d(LOG_TAG, "attach, talkgroupId=" + talkgroupId +
                ", isTalkgroupSilent=" + isTalkgroupSilent + ", ptxCfg=" + ptxCfg + ", ranType=" +
                ranType);

        if (ptxCfg) {
            detach(null, false, false); // detach without sending deregister or notifying
                                        // out-of-service
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD,
                    new ConnectData(talkgroupId, isTalkgroupSilent, ranType)));
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT,
                    new ConnectData(talkgroupId, isTalkgroupSilent, ranType)));
        }

        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    /**
     * This public form always reports out-of-service once the disconnect is handled; only attach
     * uses the silent form.
     */
    @Override
    public void detach(Message result, boolean sendDeregRequest) {
        detach(result, true, sendDeregRequest); // detach and notify out-of-service
    }

    /**
     * The two flags travel as Object[]{Boolean, Boolean}. EVENT_DISCONNECT unboxes them by
     * position, so the order here and there must match.
     */
    private void detach(Message result, boolean shouldNotifyStateChange, boolean sendDeregRequest) {
        OLog.d(LOG_TAG, "detach, notifyChange=" + shouldNotifyStateChange + ", sendDereg="
                + sendDeregRequest);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DISCONNECT, new Object[] {
                shouldNotifyStateChange, sendDeregRequest
        }));

        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    /**
     * Answered synchronously with the cached UFMI, without going through the handler.
     */
    @Override
    public void getDispatchId(Message result) {
        if (result != null) {
            AsyncResult.forMessage(result, mStoredUfmi, null);
            result.sendToTarget();
        }
    }

    public String getDispatchId() {
        return mStoredUfmi;
    }

    private boolean isInDispatchCall() {
        // states 6..22 are the PC, GC and call alert call states
        switch (mState) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reports a call end only when mState is one of the call states. The data is [1,
     * ERR_ABORTED_NORMAL_RELEASE], that is cause 0x8100.
     */
    private void cleanupDispatchCall() {
        if (isInDispatchCall()) {
            OLog.v(LOG_TAG, "cleanupDispatchCall");
            int[] data = new int[2];
            data[0] = 1;
            data[1] = ERR_ABORTED_NORMAL_RELEASE;

            if (mCallEndedRegistrants != null) {
                mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
            }
        }
    }

    /**
     * Removes any pending attach or affiliation timeout first, so it cannot report out-of-service
     * a second time. The flags are copied into regInfo before being cleared, under the lock shared
     * with the registration-accept path. Registrants are notified after the lock is released.
     */
    private void transitionOutOfService(int oosReason) {
        OLog.d(LOG_TAG, "transitionOutOfService(" + oosReason + ")");
        mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);
        IpDispatchNetworkStateInfo regInfo;
        synchronized (mNdmNetworkStateInfoLock) {
            cleanupDispatchCall();
            regInfo = new IpDispatchNetworkStateInfo(false, 0, mIsAffiliating,
                    mIsAttachingAfterPtxCfg, false, oosReason);
            mIsAffiliating = false;
            mIsAttachingAfterPtxCfg = false;
        }
        notifyServiceStateChanged(regInfo);
    }

    /**
     * The state info has the attaching-after-PTX flag set. The handler passes reason 0 for a
     * network error and 1 for an authentication failure.
     */
    void notifyServiceConfigFailed(int outOfServiceReason) {
        OLog.d(LOG_TAG, "notifyServiceConfigFailed, " + outOfServiceReason);
        IpDispatchNetworkStateInfo regInfo = new IpDispatchNetworkStateInfo(false, 0, false, true,
                false, outOfServiceReason);
        notifyServiceStateChanged(regInfo);
    }

    /**
     * Log names for the native state numbers held in mState. States 6 to 22 are the private, group
     * and call-alert states that isInDispatchCall tests.
     */
    private static final String ndmStateToString(int state) {
        switch (state) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTED";
            case 2:
                return "ACTIVATING";
            case 3:
                return "REGISTERING_AGENT";
            case 4:
                return "REGISTERED_AGENT";
            case 5:
                return "DEREGISTERING";
            case 6:
                return "PC_CHANNEL_LOCKED_LOCAL";
            case 7:
                return "PC_CHANNEL_LOCKED_REMOTE";
            case 8:
                return "PC_INCALL_IDLE";
            case 9:
                return "PC_WAIT_FOR_BOT_RSP";
            case 10:
                return "PC_WAIT_FOR_CHANNEL";
            case 11:
                return "PC_RCV_PAGING_REQ";
            case 12:
                return "PC_SENT_PAGE_RSP";
            case 13:
                return "PC_ABORTING";
            case 14:
                return "GC_RCV_PAGING_REQ";
            case 15:
                return "GC_WAIT_FOR_BOT_RSP";
            case 16:
                return "GC_CHANNEL_LOCKED_LOCAL";
            case 17:
                return "GC_CHANNEL_LOCKED_REMOTE";
            case 18:
                return "GC_INCALL_IDLE";
            case 19:
                return "GC_WAIT_FOR_CHANNEL";
            case 20:
                return "GC_SENT_PAGE_RSP";
            case 21:
                return "CA_WAIT_FOR_RSP";
            case 22:
                return "CA_RCV_REQ";
            default:
                return "unknown state: " + state;
        }
    }

    /**
     * Log names for the native event numbers that arrive in stateChangeEvent's event argument; for
     * example, 10 is the client-killed event.
     */
    private static final String ndmEventToString(int event) {
        switch (event) {
            case 0:
                return "TIMEOUT_EVENT";
            case 1:
                return "DEREG_EVENT";
            case 2:
                return "CONNECT_EVENT";
            case 3:
                return "DISCONNECT_EVENT";
            case 4:
                return "REG_REQUEST_EVENT";
            case 5:
                return "REG_DENIED_EVENT";
            case 6:
                return "REG_ACCEPT_EVENT";
            case 7:
                return "ACTIVATING_EVENT";
            case 8:
                return "ACTIVATED_EVENT";
            case 9:
                return "ACTIVATE_FAILED_EVENT";
            case 10:
                return "CLIENT_KILLED_EVNET";
            case 11:
                return "PC_CALL_REJECT_EVENT";
            case 12:
                return "PC_VOICE_READY_EVENT";
            case 13:
                return "PC_VOICE_CONT_EVENT";
            case 14:
                return "PC_EOT_EVENT";
            case 15:
                return "PC_OPEN_CHANNEL_EVENT";
            case 16:
                return "PC_CHANNEL_LOCKED_EVENT";
            case 17:
                return "PC_ENDCALL_INCOMING_EVENT";
            case 18:
                return "PC_ENDCALL_OUTGOING_EVENT";
            case 19:
                return "PC_PAGEREQ_INCOMING_EVENT";
            case 20:
                return "PC_PAGEBUSY_INCOMING_EVENT";
            case 21:
                return "PC_PAGERSP_OUTGOING_EVENT";
            case 22:
                return "GC_CALL_REJECT_EVENT";
            case 23:
                return "GC_VOICE_READY_EVENT";
            case 24:
                return "GC_VOICE_CONT_EVENT";
            case 25:
                return "GC_EOT_EVENT";
            case 26:
                return "GC_OPEN_CHANNEL_EVENT";
            case 27:
                return "GC_CHANNEL_LOCKED_EVENT";
            case 28:
                return "GC_ENDCALL_INCOMING_EVENT";
            case 29:
                return "GC_ENDCALL_OUTGOING_EVENT";
            case 30:
                return "GC_PAGEREQ_INCOMING_EVENT";
            case 31:
                return "GC_PAGERSP_OUTGOING_EVENT";
            case 32:
                return "CA_INIT_EVENT";
            case 33:
                return "CA_COMP_EVENT";
            case 34:
                return "CA_CALL_REJECT_EVENT";
            case 35:
                return "CA_REQ_INCOMING_EVENT";
            case 36:
                return "CA_BUSY_INCOMING_EVENT";
            case 37:
                return "CA_RSP_OUTGOING_EVENT";
            default:
                return "unknown event: " + event;
        }
    }

    /**
     * The error is built from errno 100 with ERR_UNSUPPORTED as detail. A null result only logs.
     */
    private void unsupported(Message result) {
        OLog.e(LOG_TAG, "invalid service, returning error");
        if (result != null) {
            CommandException ex = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
            AsyncResult.forMessage(result, null, ex);
            result.sendToTarget();
        }
    }

    /**
     * Updates three places in order: the field, the preferences (commit writes synchronously) and
     * the settings mirror.
     */
    private void writeOwnUfmi(String ufmi) {
        mStoredUfmi = ufmi;
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        SharedPreferences.Editor editor = cfgValues.edit();
        editor.putString("ownUfmi", ufmi);
        editor.commit();
        Settings.System.putString(mContext.getContentResolver(), SYSTEM_SETTINGS_UFMI_DEBUG_KEY,
                ufmi);
    }

    private String readOwnUfmi() {
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        return cfgValues.getString("ownUfmi", "");
    }

    /**
     * Returns "0" when no version has been stored, so a download that stores none compares equal
     * to the old value.
     */
    private String readCfgVersion() {
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        return cfgValues.getString("CfgVersion", "0");
    }

    /**
     * Stored as an int, 1 or 0. readIsAuthorized treats any value other than 1, including a
     * missing key, as false.
     */
    private void writeIsAuthorized(boolean isAuthorized) {
        mIsAuthorized = isAuthorized;
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        SharedPreferences.Editor editor = cfgValues.edit();

        editor.putInt("isAuthorized", (isAuthorized ? 1 : 0));
        editor.commit();
    }

    private boolean readIsAuthorized() {
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        return (cfgValues.getInt("isAuthorized", 0) == 1);
    }

    /**
     * Writes one KPI line: "NDM_REGISTERED,<ufmi>,<network description or UNKNOWN>,<operator
     * name>" followed by sAppInfo.
     */
    private void logRegistrationKpi(String ufmi) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder sb = new StringBuilder();
        sb.append("NDM_REGISTERED");
        sb.append(",").append(ufmi);
        if (MainApp.getInstance().ipDispatch != null) {
            sb.append(",").append(
                    MainApp.getInstance().ipDispatch.getIpDispatchNetworkDescription());
        } else {
            sb.append(",UNKNOWN");
            OLog.e(LOG_TAG, "ipDispatch is NULL, cannot get network description");
        }
        sb.append(",").append(telephonyManager.getNetworkOperatorName());
        sb.append(sAppInfo);
        OLog.customerKpi(sb.toString());
    }

    /**
     * Only ids 1 to 3 have names. The native ids 4 and 5 print as plain numbers.
     */
    private static String alarmIdToString(int id) {
        switch (id) {
            case ALARM_ID_REGISTRATION:
                return "REG";
            case ALARM_ID_KEEP_ALIVE:
                return "KEEP_ALIVE";
            case ALARM_ID_REGISTRATION_RENEWAL:
                return "REG_RENEW";
            default:
                return Integer.toString(id); // Unknown ID
        }
    }

    /**
     * Turns a fired alarm into handler work while keeping the device awake. For each known action,
     * when a client exists, it acquires that id's wake lock, posts EVENT_ALARM_MANAGER_TIMER, and
     * posts a fallback release 21000 ms later. If no client exists, the lock is not acquired.
     */
    class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The alarm has fired, so its PendingIntent is dropped and the next schedule call
            // sets a new alarm.
            PendingIntent fired = PendingIntent.getBroadcast(context, 0, new Intent(action),
                    PendingIntent.FLAG_NO_CREATE);
            if (fired != null) {
                fired.cancel();
            }
            // The posted messages carry the boxed id from autoboxing, which for these small ids is
            // the cached Integer.valueOf instance. This lets scheduleNdmAlarmManagerTimer remove
            // the fallback release by identity once the native side reschedules.
            if (ALARM_ASG_CONN_MGR_REG.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakelock = getWakeLock(context,
                            ALARM_ID_REGISTRATION);
                    synchronized (wakelock) {
                        wakelock.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                ALARM_ID_REGISTRATION));
                        // make sure to release wakelock if application fails to
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, ALARM_ID_REGISTRATION),
                                21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_KEEP_ALIVE.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakelock = getWakeLock(context,
                            ALARM_ID_KEEP_ALIVE);
                    synchronized (wakelock) {
                        wakelock.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                ALARM_ID_KEEP_ALIVE));
                        // make sure to release wakelock if application fails to
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, ALARM_ID_KEEP_ALIVE),
                                21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_REG_RENEWAL.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakelock = getWakeLock(context,
                            ALARM_ID_REGISTRATION_RENEWAL);
                    synchronized (wakelock) {
                        wakelock.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                ALARM_ID_REGISTRATION_RENEWAL));
                        // make sure to release wakelock if application fails to
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                                ALARM_ID_REGISTRATION_RENEWAL), 21000);
                    }
                }
            }
        }
    }

    /**
     * Calls the client directly on the caller's thread rather than through the handler.
     */
    @Override
    public void setNativeLogLevel(int logLevel) {
        mNdmClient.setNativeLogLevel(logLevel);
    }

    /**
     * Runs every posted command and event on mHandlerThread. Except for EVENT_CREATE, every case
     * expects mNdmClient to exist.
     */
    class NdmHandler extends Handler {
        public NdmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Message result = null;
            CommandException ex = null;
            SharedPreferences params = null;
            int response = 0;

            // client is only allowed to be null in EVENT_CREATE
            if (msg.what != EVENT_CREATE && mNdmClient == null) {
                OLog.w(LOG_TAG, "no NDM Client, tossing msg " + msg.what);
                return;
            }

            switch (msg.what) {
                // Creates the client, applies the current log level, passes the listener to init,
                // and only then reports the radio READY.
                case EVENT_CREATE:
                    mNdmClient = new NdmClient();
                    mNdmClient.setNativeLogLevel(OLog.getLogLevel());
                    mNdmClient.init(mNdmClientListener);
                    setRadioState(DispatchCommandsInterface.DispatchRadioState.READY);
                    break;

                case EVENT_CONNECT:
                    OLog.d(LOG_TAG, "EVENT_CONNECT");
                    boolean isCfgSetup = false;
                    ConnectData connectData = (ConnectData) msg.obj;
                    params = mContext.getSharedPreferences(CFG_NAME, 0);
                    // The config counts as set up when the status is "SRVC_CFG_SUCCESS" and at
                    // least one server address is stored. Example: asp1Ip empty and asp2Ip set
                    // still gives true.
                    isCfgSetup = (params.getString("CfgStatus", "").equals("SRVC_CFG_SUCCESS") && ((params
                            .getString("asp1Ip", "").length() != 0) || (params.getString("asp2Ip",
                            "").length() != 0)));

                    // Null when the connect is queued internally after a download, in which case
                    // the previous talkgroup and RAN values are kept.
                    if (connectData != null) {
                        mTalkgroupId = connectData.talkgroupId;
                        mIsTalkgroupSilent = connectData.isTalkgroupSilent;
                        mRanType = connectData.ranType;
                    }

                    // The connect goes through only if authorized, configured, no connect is
                    // pending, and no download is running. Setting mAlreadyRequestedAttach first
                    // makes a second EVENT_CONNECT a no-op until a disconnect or finished download
                    // clears it.
                    if (mIsAuthorized && isCfgSetup && !mAlreadyRequestedAttach
                            && !mIsPtxCfgDownloadInProgress) {
                        mAlreadyRequestedAttach = true;
                        setNdmCfg();
                        mNdmClient.connect(mNdmCfg);
                        mForceFullReg = false; // don't need to force full reg
                                               // unless another PTX is received
                        if (mTimerTaskRunnable == null && mTimerTaskThread == null) {
                            mTimerTaskRunnable = new TimerTask();
                            mTimerTaskThread = new Thread(mTimerTaskRunnable);
                            mTimerTaskThread.start();
                        }
                    } else {
                        OLog.d(LOG_TAG, "attach rejected, isAuthorized=" + mIsAuthorized + ", " +
                                "isConfigured=" + isCfgSetup + ", mAlreadyRequestedAttach=" +
                                mAlreadyRequestedAttach + ", mIsPtxCfgDownloadInProgress=" +
                                mIsPtxCfgDownloadInProgress);
                    }

                    break;

                case EVENT_DISCONNECT:
                    OLog.d(LOG_TAG, "EVENT_DISCONNECT");
                    boolean shouldNotifyStateChange = (Boolean) ((Object[]) msg.obj)[0];
                    boolean sendDeregRequest = (Boolean) ((Object[]) msg.obj)[1];

                    // Closing a running download and clearing its flag makes a late
                    // EVENT_CFG_DOWNLOADED from that download do nothing.
                    if (mIsPtxCfgDownloadInProgress) {
                        mPtxClient.ptxCloseConnection(false);
                        mIsPtxCfgDownloadInProgress = false;
                    }
                    mNdmClient.disconnect(sendDeregRequest);
                    // Clearing these lets the next attach connect again and stops a pending
                    // new-version check from being treated as a refresh.
                    mAlreadyRequestedAttach = false;
                    mRegAsgCfgRequired = false;

                    // When notifying, transitionOutOfService also ends any active call. The silent
                    // form only ends the call.
                    if (shouldNotifyStateChange) {
                        transitionOutOfService(0);
                    } else {
                        cleanupDispatchCall();
                    }
                    break;

                case EVENT_AFFILIATE_GROUP:
                    OLog.d(LOG_TAG, "EVENT_AFFILIATE_GROUP");
                    int tg_id = msg.arg1;
                    result = (Message) msg.obj;
                    boolean attemptingAffil = true;

                    // A second request while affiliating is ignored but still answered with
                    // success. Only the unauthorized or downloading case is answered with
                    // GENERIC_FAILURE.
                    if (mIsAffiliating) {
                        OLog.d(LOG_TAG, "EVENT_AFFILIATE_GROUP, already affiliating, ignore " +
                                "request!");
                    } else if (mIsAuthorized && !mIsPtxCfgDownloadInProgress) {
                        mIsAffiliating = true;
                        mTalkgroupId = tg_id;
                        // The 10-second timeout is armed before the request is sent. A
                        // registration accept removes it; otherwise it reports out-of-service.
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT),
                                AFFILIATION_TIMEOUT_VALUE);
                        mNdmClient.affiliateGroup(tg_id);
                    } else {
                        OLog.d(LOG_TAG,
                                "EVENT_AFFILIATE_GROUP, invalid state, reject affil request");
                        attemptingAffil = false;
                    }

                    if (result != null) {
                        if (attemptingAffil) {
                            ex = null;
                        } else {
                            ex = new CommandException(CommandException.Error.GENERIC_FAILURE);
                        }
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    break;

                case EVENT_REQUEST_FLOOR:
                    OLog.d(LOG_TAG, "EVENT_REQUEST_FLOOR");
                    result = (Message) msg.obj;
                    // The client returns 1 on success. Any other value becomes GENERIC_FAILURE,
                    // and the same holds for release and hangup below.
                    response = mNdmClient.requestFloor();
                    ex = null;
                    if (response != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.requestFloor returned error: " + response);
                        ex = new CommandException(CommandException.Error.GENERIC_FAILURE);
                    }

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    break;

                case EVENT_RELEASE_FLOOR:
                    OLog.d(LOG_TAG, "EVENT_RELEASE_FLOOR");
                    result = (Message) msg.obj;
                    response = mNdmClient.releaseFloor();
                    ex = null;
                    if (response != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.releaseFloor returned error: " + response);
                        ex = new CommandException(CommandException.Error.GENERIC_FAILURE);
                    }

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    break;

                case EVENT_HANGUP_DISPATCH:
                    OLog.d(LOG_TAG, "EVENT_HANGUP_DISPATCH");
                    result = (Message) msg.obj;
                    // Cleared before aborting, as each dial case also does.
                    sPlayListenPermitTone = false;
                    response = mNdmClient.abort();
                    ex = null;
                    if (response != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.hangupDispatch returned error: " + response);
                        ex = new CommandException(CommandException.Error.GENERIC_FAILURE);
                    }

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    break;

                case EVENT_MASK_REQ:
                    ArrayList<ServiceMask> serviceMask = (ArrayList<ServiceMask>) msg.obj;

                    int numMaskEntries = serviceMask.size();
                    // At most 22 entries are applied. Example: a list of 30 applies the first 22
                    // and drops the rest.
                    if (numMaskEntries > 22) {
                        numMaskEntries = 22;
                        OLog.w(LOG_TAG, "EVENT_MASK_REQ, Invalid number of ServiceMask elements: " +
                                serviceMask.size() + ", truncating to %d" + numMaskEntries);
                    }

                    for (int i = 0; i < numMaskEntries; i++) {
                        ServiceMask mask = serviceMask.get(i);
                        int service = mask.service.toRilValue();
                        // Only services whose RIL value is 0, 1, 2, 3 or 9 reach the client. Other
                        // entries are skipped without error.
                        switch (service) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 9:
                                mNdmClient.maskService(service, mask.direction.toRilValue(),
                                        mask.status.toRilValue());
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                case EVENT_CFG_DOWNLOADED:
                    OLog.d(LOG_TAG, "EVENT_CFG_DOWNLOADED");
                    // Acts only if this download is still marked running, so a download closed by
                    // EVENT_DISCONNECT is ignored. On success it clears the connect latch, forces
                    // full registration on the next connect, and stores authorization.
                    if (mIsPtxCfgDownloadInProgress) {
                        mIsPtxCfgDownloadInProgress = false;
                        mAlreadyRequestedAttach = false;
                        mForceFullReg = true;
                        writeIsAuthorized(true);
                        if (mRegAsgCfgRequired) {
                            // re-attach only if the config version changed
                            mRegAsgCfgRequired = false;
                            // Example: mOldCfgVersion "5" and a stored "6" queue a notifying
                            // disconnect with deregistration, then a connect that the handler runs
                            // after it. Equal versions leave the existing registration untouched.
                            if (!mOldCfgVersion.equals(readCfgVersion())) {
                                detach(null, true, true);
                                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));
                                mIsAttachingAfterPtxCfg = true;
                            }
                        } else {
                            // After a download started by attach, the timeout is armed before the
                            // connect. If no registration accept follows within 10 s,
                            // out-of-service is reported.
                            mHandler.sendMessageDelayed(
                                    mHandler.obtainMessage(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT),
                                    ATTACH_TIMEOUT_VALUE);
                            mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));
                            mIsAttachingAfterPtxCfg = true;
                        }
                    }
                    break;

                case EVENT_CFG_FAILED_NETWORK_ERROR:
                    OLog.d(LOG_TAG, "EVENT_CFG_FAILED_NETWORK_ERROR");
                    mIsPtxCfgDownloadInProgress = false;
                    notifyServiceConfigFailed(0);
                    // Only a download started by attach detaches. A failed new-version refresh
                    // leaves the current registration in place.
                    if (!mRegAsgCfgRequired) {
                        detach(null, true, true);
                    }
                    mRegAsgCfgRequired = false;
                    break;

                case EVENT_CFG_FAILED_AUTHENTICATION:
                    OLog.d(LOG_TAG, "EVENT_CFG_FAILED_AUTHENTICATION");
                    mIsPtxCfgDownloadInProgress = false;
                    notifyServiceConfigFailed(1);
                    mRegAsgCfgRequired = false;
                    // Authorization is cleared before the silent disconnect, so the next
                    // EVENT_CONNECT is refused until a download succeeds.
                    writeIsAuthorized(false);
                    // simulate a DE-REGISTRATION event to handle client states
                    detach(null, false, true);
                    break;

                case EVENT_CFG_START_DOWNLOAD:
                    ConnectData connectDataForPtx = (ConnectData) msg.obj;
                    OLog.d(LOG_TAG, "EVENT_CFG_START_DOWNLOAD");

                    mAspRegRejectWithNormalCauseCount = 0; // Reset reg reject count

                    if (connectDataForPtx != null) {
                        mTalkgroupId = connectDataForPtx.talkgroupId;
                        mIsTalkgroupSilent = connectDataForPtx.isTalkgroupSilent;
                        mRanType = connectDataForPtx.ranType;
                    }

                    // Recorded on every start, including ignored ones, and read by
                    // EVENT_CFG_DOWNLOADED to detect a version change.
                    mOldCfgVersion = readCfgVersion();
                    if (!mIsPtxCfgDownloadInProgress) {
                        mIsPtxCfgDownloadInProgress = true;
                        // The third argument is false for downloads started by
                        // EVENT_CFG_NEW_VERSION. The client runs on its own thread and reports
                        // back through the EVENT_CFG_* messages.
                        mPtxClient = new NdmPtxAsClient(mContext, NdmRil.this, !mRegAsgCfgRequired);
                        new Thread(mPtxClient).start();
                    } else {
                        OLog.w(LOG_TAG, "PTX Config Download already in progress, ignore request");
                    }
                    break;

                case EVENT_CFG_NEW_VERSION:
                    OLog.d(LOG_TAG, "EVENT_CFG_NEW_VERSION");
                    // Marks the download as a refresh before queuing it. The start message carries
                    // no data, so the talkgroup and RAN values stay as they are.
                    if (!mIsPtxCfgDownloadInProgress) {
                        mRegAsgCfgRequired = true;
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD));
                    } else {
                        OLog.d(LOG_TAG, "PTX Config Download already in progress, ignore request");
                    }
                    break;

                case EVENT_ATTACH_OR_AFFILIATION_TIMEOUT:
                    OLog.d(LOG_TAG, "EVENT_ATTACH_OR_AFFILIATION_TIMEOUT");
                    // Removes any duplicate timeout still queued. transitionOutOfService then
                    // reports reason 0 and clears the affiliation flags.
                    mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);
                    transitionOutOfService(0);
                    break;

                case EVENT_DIAL_PRIVATE:
                    DialData dialData = (DialData) msg.obj;
                    // The address must be exactly three '*'-separated decimal numbers. Example:
                    // "123*45*6789" dials 123, 45 and 6789. split drops trailing empty tokens, so
                    // "1*2*" gives two tokens and is answered with ERR_INVALID_TARGET. A
                    // non-numeric token is also answered with ERR_INVALID_TARGET.
                    String[] tokens = dialData.address.split("\\*");
                    int callId = 0;
                    int[] ufmiParts = null;
                    if (tokens.length == 3) {
                        try {
                            ufmiParts = new int[] {
                                    Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]),
                                    Integer.parseInt(tokens[2])
                            };
                        } catch (NumberFormatException e) {
                            ufmiParts = null;
                        }
                    }
                    // Native failure maps to ERR_OUT_OF_SERVICE. Success sets callId 1, which is
                    // the only call id this class uses.
                    if (ufmiParts != null) {
                        OLog.d(LOG_TAG, "EVENT_DIAL_PRIVATE");
                        sPlayListenPermitTone = false;
                        response = mNdmClient.dialPrivate(ufmiParts[0],
                                ufmiParts[1], ufmiParts[2]);
                        ex = null;
                        if (response != 1) {
                            OLog.w(LOG_TAG, "mNdmClient.dialPrivate returned error: " + response);
                            ex = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                        } else {
                            callId = 1;
                        }
                    } else {
                        OLog.e(LOG_TAG, "EVENT_DIAL_PRIVATE, invalid UFMI: "
                                + dialData.address);
                        ex = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                    }

                    if (dialData.result != null) {
                        AsyncResult.forMessage(dialData.result, null, ex);
                        dialData.result.sendToTarget();
                    }

                    // The call-sent notification follows the caller's reply and carries the dialed
                    // address with service 1 and session 1.
                    if (callId == 1) {
                        notifyDispatchCallSent(dialData.address, 1, 1);
                    }
                    break;

                case EVENT_DIAL_GROUP:
                    OLog.d(LOG_TAG, "EVENT_DIAL_GROUP");
                    result = (Message) msg.obj;
                    sPlayListenPermitTone = false; // stop any active tone
                    response = mNdmClient.dialGroup();
                    ex = null;
                    if (response != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.dialGroup returned error: " + response);
                        ex = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                    }

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }

                    // Only a successful dial reports call-sent, with an empty number and service
                    // 3.
                    if (response == 1) {
                        notifyDispatchCallSent("", 3, 1);
                    }
                    break;

                case EVENT_DIAL_CALL_ALERT:
                    DialData calertDialData = (DialData) msg.obj;
                    String[] calertTokens = calertDialData.address.split("\\*");
                    int calertCallId = 0;

                    // A call alert also requires exactly three '*'-separated tokens and is
                    // otherwise answered with ERR_INVALID_TARGET. A native failure maps to
                    // ERR_OUT_OF_SERVICE, and success reports call-sent with service 2.
                    if (calertTokens.length == 3) {
                        OLog.d(LOG_TAG, "EVENT_DIAL_CALL_ALERT");
                        sPlayListenPermitTone = false;
                        response = mNdmClient.dialCallAlert(Integer.valueOf(calertTokens[0]),
                                Integer.valueOf(calertTokens[1]), Integer.valueOf(calertTokens[2]));
                        ex = null;
                        if (response != 1) {
                            OLog.w(LOG_TAG, "nNdmClient.dialCallAlert returned error: " + response);
                            ex = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                        } else {
                            calertCallId = 1;
                        }
                    } else {
                        OLog.e(LOG_TAG, "EVENT_DIAL_CALL_ALERT, invalid UFMI: "
                                + calertDialData.address);
                        ex = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                    }

                    if (calertDialData.result != null) {
                        AsyncResult.forMessage(calertDialData.result, null, ex);
                        calertDialData.result.sendToTarget();
                    }

                    if (calertCallId == 1) {
                        notifyDispatchCallSent(calertDialData.address, 2, 1);
                    }
                    break;

                case EVENT_SET_TALKGROUP_SILENT:
                    // Stored as well as forwarded, so setNdmCfg carries the setting into the next
                    // connect.
                    boolean enable = (Boolean) msg.obj;
                    mIsTalkgroupSilent = enable;
                    mNdmClient.setTalkgroupSilent(enable);
                    break;

                case EVENT_ALARM_MANAGER_TIMER:
                    int alarmId = (Integer) msg.obj;
                    OLog.d(LOG_TAG, "EVENT_ALARM_MANAGER_TIMER, alarmId=" + alarmIdToString(alarmId));
                    // Examples: dispatch type 0 on LTE is reported as 6; dispatch type 0 on any
                    // other network stays 0; a nonzero dispatch type passes through unchanged.
                    int ranType = MainApp.getInstance().getIpDispatch().getIpDispatchNetworkType();
                    // unknown dispatch network type: report LTE as 4G
                    if (ranType == 0) {
                        TelephonyManager telephonyManager = (TelephonyManager) mContext.
                                getSystemService(Context.TELEPHONY_SERVICE);
                        int phoneNetworkType = telephonyManager.getNetworkType();
                        if (phoneNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            ranType = 6;
                        }
                    }
                    mNdmClient.onAlarmManagerTimeout(alarmId, ranType);
                    break;

                case EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK:
                    // Fallback path, reached only if the native side has not rescheduled within 21
                    // s. If the lock was already released, the release is skipped and an error is
                    // logged.
                    alarmId = (Integer) msg.obj;
                    OLog.d(LOG_TAG, "EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, id=" + alarmId);
                    PowerManager.WakeLock wakelock = getWakeLock(mContext,
                            alarmId);
                    synchronized (wakelock) {
                        if (wakelock.isHeld()) {
                            wakelock.release();
                        } else {
                            OLog.e(LOG_TAG, "EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, id="
                                    + alarmIdToString(alarmId) + " is under-locked!");
                        }
                    }
                    break;

                // The hangup runs on the handler thread because notifyNoAudioPacketsReceived posts
                // it here.
                case EVENT_SERVICE_HANGUP:
                    MainApp.getInstance().getMainServiceBinder().hangup();
                    break;

                case EVENT_DETERMINE_TO_GO_DORMANT:
                    OLog.d(LOG_TAG, "EVENT_DETERMINE_TO_GO_DORMANT");
                    long currTxPkts = TrafficStats.getMobileTxPackets();
                    long currRxPkts = TrafficStats.getMobileRxPackets();
                    // Skips the dormancy request when both counters are -1 (TrafficStats reports
                    // the counters as unsupported) or when either counter changed since
                    // voteToGoDormant captured it.
                    if (((currTxPkts == -1) && (currRxPkts == -1))
                            || (mTxPkts != currTxPkts) || (mRxPkts != currRxPkts)) {
                        OLog.d(LOG_TAG, "QcRilGoDormant NOT sent due to concurrent data traffic");
                        break;
                    }

                    try {
                        // The go-dormant method is called with an empty String. Reflection
                        // failures are logged and leave the radio as it was.
                        mQcRilGoDormantMethod.invoke(mQcRilHookObject, "");
                        OLog.d(LOG_TAG, "QcRilGoDormant sent");
                    } catch (IllegalAccessException ex1) {
                        OLog.e(LOG_TAG, ex1.toString());
                    } catch (InvocationTargetException ex2) {
                        OLog.e(LOG_TAG, ex2.toString());
                    }
                    break;
            }
        }
    }

    /**
     * Receives native client callbacks. Methods that only return ignore their event; the others
     * notify registrants, update state or manage timers and wake locks.
     */
    class MyNdmClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {
        @Override
        public void notifyRSDisabled() {
            return;
        }

        @Override
        public void notifyGCRequest() {
            return;
        }

        @Override
        public void notifyGCReceivePagingRequest(char call_modifier) {
            // For an incoming group page, this logs a KPI line and a statistics record, then
            // raises the listen-permit tone flag before notifying.
            OLog.customerKpi("PTT_PAGE_GROUP,#" + mTalkgroupId + ","
                    + MainApp.getInstance().ipDispatch.getIpDispatchNetworkDescription());

            StatisticsLogger.getInstance().writeToRawLogger(
                            StatisticsLogger.OpCode.GcPage, null);

            sPlayListenPermitTone = true;
            {
                // The ring data is [3, 1] for a group call, [1, 1] for a private call and [2, 1]
                // for a call alert, the same service numbers the dial cases report.
                int[] data = new int[2];
                data[0] = 3;
                data[1] = 1;

                if (mRingRegistrant != null) {
                    mRingRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
                }
                // Call status is a two-item list: type 0x00 holds the address (empty for a group
                // page) and type 0x09 holds "1".
                ArrayList<CallStatusData> list = new ArrayList<CallStatusData>(2);
                CallStatusData dfmi = new CallStatusData();
                dfmi.data = "";
                dfmi.type = 0x00;
                list.add(dfmi);
                CallStatusData state = new CallStatusData();
                state.data = Integer.valueOf(1).toString();
                state.type = 0x09;
                list.add(state);

                if (mCallStatusRegistrant != null) {
                    mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, list, null));
                }
            }
        }

        @Override
        public void notifyGCPagingResponse() {
            return;
        }

        @Override
        public void notifyGCChannelLockedLocal() {
            OLog.v(LOG_TAG, "notifyGCChannelLockedLocal");
            notifyDispatchCallStateChanged(1031, 1);
        }

        @Override
        public void notifyGCChannelLockedRemote(String talkerUFMI,
                char call_modifier) {
            OLog.v(LOG_TAG, "notifyGCChannelLockedRemote, " + talkerUFMI + ", "
                    + Integer.toHexString(call_modifier));
            // The state change is sent first; talker details follow only when a talker UFMI is
            // present.
            notifyDispatchCallStateChanged(1033, 1);

            // notifyGCChannelLockedRemote should report talker UFMI, if present notify Dm for UI
            // update
            if (!TextUtils.isEmpty(talkerUFMI)) {
                // A talker UFMI of "0" sends no status update.
                if (talkerUFMI.equals("0")) {
                    return;
                }
                ArrayList<CallStatusData> list = new ArrayList<CallStatusData>(2);
                CallStatusData dfmi = new CallStatusData();
                dfmi.data = talkerUFMI;
                dfmi.type = 0x00;
                list.add(dfmi);

                CallStatusData state = new CallStatusData();
                state.data = Integer.valueOf(1).toString();
                state.type = 0x09;
                list.add(state);

                if (mCallStatusRegistrant != null) {
                    mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, list, null));
                }
            }
        }

        @Override
        public void notifyGCOpenChannel(char call_modifier) {
            OLog.v(LOG_TAG, "notifyGCOpenChannel, " + Integer.toHexString(call_modifier));
            notifyDispatchCallStateChanged(1032, 1);
        }

        @Override
        public void notifyGCUpdateRequest() {
            return;
        }

        @Override
        public void notifyGCComplete(char rrcause) {
            OLog.d(LOG_TAG, "notifyGCComplete, " + Integer.toHexString(rrcause));
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyGCEot() {
            return;
        }

        @Override
        public void notifyGCMsgTimeout() {
            OLog.d(LOG_TAG, "notifyGCMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyPCRequest(String targetUFMI) {
            return;
        }

        @Override
        public void notifyPCReceivePagingRequest(String callerUFMI) {
            OLog.customerKpi("PTT_PAGE_PRIVATE," + callerUFMI + ","
                    + MainApp.getInstance().ipDispatch.getIpDispatchNetworkDescription());

            StatisticsLogger.getInstance().writeToRawLogger(
                    StatisticsLogger.OpCode.PcPage, callerUFMI);

            // A private page sends the same kind of status list, with the caller's UFMI as the
            // address.
            sPlayListenPermitTone = true;
            {
                int[] data = new int[2];
                data[0] = 1;
                data[1] = 1;

                if (mRingRegistrant != null) {
                    mRingRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
                }

                ArrayList<CallStatusData> list = new ArrayList<CallStatusData>(2);
                CallStatusData dfmi = new CallStatusData();
                dfmi.data = callerUFMI;
                dfmi.type = 0x00;
                list.add(dfmi);
                CallStatusData state = new CallStatusData();
                state.data = Integer.valueOf(1).toString();
                state.type = 0x09;
                list.add(state);

                if (mCallStatusRegistrant != null) {
                    mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, list, null));
                }
            }
        }

        @Override
        public void notifyPCPagingResponse() {
            return;
        }

        @Override
        public void notifyPCChannelLockedLocal() {
            OLog.d(LOG_TAG, "notifyPCChannelLockedLocal");
            notifyDispatchCallStateChanged(1031, 1);
        }

        @Override
        public void notifyPCChannelLockedRemote() {
            OLog.d(LOG_TAG, "notifyPCChannelLockedRemote");
            notifyDispatchCallStateChanged(1033, 1);
        }

        @Override
        public void notifyPCOpenChannel() {
            OLog.d(LOG_TAG, "notifyPCOpenChannel");
            notifyDispatchCallStateChanged(1032, 1);
        }

        @Override
        public void notifyPCUpdateRequest() {
            return;
        }

        @Override
        public void notifyPCComplete(char rrcause) {
            OLog.d(LOG_TAG, "notifyPCComplete, " + Integer.toHexString(rrcause));
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyPCEot() {
            return;
        }

        @Override
        public void notifyPCMsgTimeout() {
            OLog.d(LOG_TAG, "notifyPCMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyCallAlertRequest(String ufmi) {
            return;
        }

        @Override
        public void notifyCallAlertPagingRequest(String ufmi, char ms_status_code) {
            OLog.d(LOG_TAG, "notifyCallAlertPagingRequest");
            // A call-alert page rings with [2, 1] and reports the sender's UFMI in its status
            // list.
            int[] data = new int[2];
            data[0] = 2;
            data[1] = 1;
            if (mRingRegistrant != null) {
                mRingRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
            }

            ArrayList<CallStatusData> list = new ArrayList<CallStatusData>(2);
            CallStatusData dfmi = new CallStatusData();
            dfmi.data = ufmi;
            dfmi.type = 0x00;
            list.add(dfmi);
            CallStatusData state = new CallStatusData();
            state.data = Integer.valueOf(1).toString();
            state.type = 0x09;
            list.add(state);
            if (mCallStatusRegistrant != null) {
                mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, list, null));
            }
        }

        @Override
        public void notifyCallAlertComplete(char rrcause) {
            OLog.d(LOG_TAG, "notifyCallAlertComplete, " + Integer.toHexString(rrcause));
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyCallAlertPagingResponse(String ufmi) {
            OLog.d(LOG_TAG, "notifyCallAlertPagingResponse");
            // The fixed cause 0x80 ends the alert as 0x8480.
            notifyCallEnded('\u0080');
        }

        @Override
        public void notifyCallAlertMsgTimeout() {
            OLog.d(LOG_TAG, "notifyCallAlertMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyUpdRegistrationAccept(String ufmi, char tg_mode,
                String service_config_version, String Asg1Ip, String Asg2Ip) {
            OLog.d(LOG_TAG, "notifyUpdRegistrationAccept(" + ufmi + ", "
                    + Integer.toHexString(tg_mode) + ", " + service_config_version + ", " + Asg1Ip
                    + ", " + Asg2Ip + ")");
            // Votes for dormancy and logs the KPI first, then cancels the attach or affiliation
            // timeout before anything is reported.
            voteToGoDormant();
            logRegistrationKpi(ufmi);
            mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);
            SharedPreferences params;
            SharedPreferences.Editor editor;
            IpDispatchNetworkStateInfo regInfo;
            synchronized (mNdmNetworkStateInfoLock) {
                boolean didOwnUfmiChange = false;
                // A changed UFMI is saved to the field, preferences and settings. regInfo then
                // flags the change to registrants.
                if (!ufmi.equals(mStoredUfmi)) {
                    writeOwnUfmi(ufmi);
                    didOwnUfmiChange = true;
                }
                // The flags are copied into regInfo before being cleared, and the reject counter
                // is reset, all under the lock shared with transitionOutOfService.
                regInfo = new IpDispatchNetworkStateInfo(true, tg_mode, mIsAffiliating,
                        mIsAttachingAfterPtxCfg, didOwnUfmiChange, 0);
                mIsAttachingAfterPtxCfg = false;
                mIsAffiliating = false;
                mAspRegRejectWithNormalCauseCount = 0;
            }
            notifyServiceStateChanged(regInfo);

            // update ASG address in shared prefs file
            params = mContext.getSharedPreferences(CFG_NAME, 0);
            editor = params.edit();

            // An empty address from the server keeps the stored one, so a partial reply does not
            // erase the other server.
            if (Asg1Ip.length() != 0) {
                editor.putString("asp1Ip", Asg1Ip);
            }

            if (Asg2Ip.length() != 0) {
                editor.putString("asp2Ip", Asg2Ip);
            }
            editor.commit();

            // if service config has changed, kick off PTX
            if (service_config_version.length() != 0) {
                // Example: the server reports "7" while "6" is stored, so EVENT_CFG_NEW_VERSION is
                // queued. An empty version string skips the check.
                String v = readCfgVersion();
                if (!service_config_version.equals(v)) {
                    mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
                }
            }
        }

        @Override
        public void notifyUpdRegistrationReject(char cause) {
            OLog.d(LOG_TAG, "notifyUpdRegistrationReject, cause=" + (int) cause);

            if (cause == '\0') { // 0x00 always equals normal cause
                // Example: three rejects with cause 0 and no accept in between. The third clears
                // authorization, queues a notifying disconnect with deregistration, then queues a
                // download. Rejects with other causes do not count.
                mAspRegRejectWithNormalCauseCount++;
                if (mAspRegRejectWithNormalCauseCount >= MAX_ASG_REG_FAIL_COUNT) {
                    writeIsAuthorized(false);
                    // simulate a DE-REGISTRATION event to handle client states
                    // and clear durable state (deregister = true)
                    detach(null, true, true);
                    mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD));
                }
            }
            // Out-of-service is reported for every reject, whatever its cause.
            transitionOutOfService(0);
        }

        @Override
        public void notifyUpdRegistrationRequest(String usrname, char tg_mode) {
            return;
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
            OLog.d(LOG_TAG, "notifyUpdRegistrationTimeout");
            transitionOutOfService(0);
        }

        @Override
        public void notifyMissedPCReceived(String ufmi) {
            OLog.d(LOG_TAG, "notifyMissedPCReceived");
            // A missed private call is reported as call type 1 with address type 0 and the
            // caller's UFMI. A missed group call uses call type 3, address type 1 and the current
            // talkgroup id.
            if (mCallMissedRegistrant != null) {
                DispatchCallMissedEvent callMissedEvent = new DispatchCallMissedEvent();
                callMissedEvent.setCallType(1);
                callMissedEvent.setAddressType(0);
                callMissedEvent.setAddress(ufmi);
                mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, callMissedEvent, null));
            }
        }

        @Override
        public void notifyMissedGCReceived() {
            OLog.d(LOG_TAG, "notifyMissedGCReceived");
            if (mCallMissedRegistrant != null) {
                DispatchCallMissedEvent callMissedEvent = new DispatchCallMissedEvent();
                callMissedEvent.setCallType(3);
                callMissedEvent.setAddressType(1);
                callMissedEvent.setAddress(Integer.toString(mTalkgroupId));
                mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, callMissedEvent, null));
            }
        }

        /**
         * Sets a one-shot wakeup alarm for the given id, then releases that id's wake lock. The
         * lock was taken when the previous alarm fired, so this closes the cycle. The pending
         * 21-second fallback release is removed first.
         */
        @Override
        public void scheduleNdmAlarmManagerTimer(int alarmId, int seconds) {
            OLog.v(LOG_TAG, "scheduleNdmAlarmManagerTimer, id=" + alarmIdToString(alarmId) + ", "
                    + seconds);
            AlarmManager alarmManager;
            Intent pendingIntent;
            PendingIntent sender;

            switch (alarmId) {
                case ALARM_ID_REGISTRATION:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_REGISTRATION));
                    break;

                case ALARM_ID_KEEP_ALIVE:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_KEEP_ALIVE));
                    break;

                case ALARM_ID_REGISTRATION_RENEWAL:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_REGISTRATION_RENEWAL));
                    break;

                // Unknown ids fall back to the registration alarm and its fallback message.
                default:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_REGISTRATION));
                    break;
            }

            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Example: seconds 280 arms an ELAPSED_REALTIME_WAKEUP alarm 280000 ms from now. If a
            // matching PendingIntent already exists, the earlier alarm is kept and its time is not
            // moved.
            sender = PendingIntent.getBroadcast(mContext, 0, pendingIntent,
                    PendingIntent.FLAG_NO_CREATE);

            // test for pending intent: non null object means exists already
            if (sender == null) {
                sender = PendingIntent.getBroadcast(mContext, 0, pendingIntent, 0);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + seconds * 1000, sender);
            } else {
                OLog.v(LOG_TAG, "scheduleNdmAlarmManagerTimer, id=" + alarmIdToString(alarmId) +
                        " already scheduled");
            }

            // The id is passed to getWakeLock unchanged.
            PowerManager.WakeLock wakelock = getWakeLock(mContext,
                    alarmId);
            synchronized (wakelock) {
                if (wakelock.isHeld()) {
                    wakelock.release();
                }
            }
        }

        @Override
        public void cancelNdmAlarmManagerTimer(int alarmId) {
            OLog.v(LOG_TAG, "cancelNdmAlarmManagerTimer, id=" + alarmIdToString(alarmId));
            PendingIntent sender;
            Intent pendingIntent;
            AlarmManager alarmManager;

            // Unknown ids fall back to the registration action, matching
            // scheduleNdmAlarmManagerTimer.
            switch (alarmId) {
                case ALARM_ID_REGISTRATION:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
                    break;

                case ALARM_ID_KEEP_ALIVE:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    break;

                case ALARM_ID_REGISTRATION_RENEWAL:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    break;

                default:
                    pendingIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
                    break;
            }

            // Flag 0 returns the existing PendingIntent or makes one. Cancelling both the alarm
            // and the PendingIntent makes the next FLAG_NO_CREATE lookup return null, so a later
            // schedule sets a new alarm.
            sender = PendingIntent.getBroadcast(mContext, 0, pendingIntent, 0);
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
        }

        @Override
        public void notifyNoAudioPacketsReceived(int seconds) {
            OLog.d(LOG_TAG, "notifyNoAudioPacketsReceived, " + seconds);
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_SERVICE_HANGUP));
        }

        /**
         * Returns the 280-second value for every call.
         */
        @Override
        public int getMaxKeepAliveWaitTime() {
            return MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT;
        }

        /**
         * Ends any active call on entering states 0 to 3, then reports out-of-service where
         * needed. mState is updated last, so isInDispatchCall still sees the previous state.
         * Example: previous state 18 and new state 0, so the group call is reported ended.
         */
        @Override
        public void stateChangeEvent(int state, int prevState, int event) {
            switch (state) {
                case 0: // DISCONNECTED
                    OLog.d(LOG_TAG, "STATE_DISCONNECTED, mIsAffiliating=" + mIsAffiliating
                            + ", mIsAttachingAfterPtxCfg=" + mIsAttachingAfterPtxCfg
                            + ", mIsPtxCfgDownloadInProgress=" + mIsPtxCfgDownloadInProgress);
                    // While affiliating, re-attaching after a download, or downloading, a
                    // disconnect only ends the current call. The armed timeout, if any, reports
                    // out-of-service when no accept arrives.
                    if (!mIsAffiliating && !mIsAttachingAfterPtxCfg
                            && !mIsPtxCfgDownloadInProgress) {
                        transitionOutOfService(0);
                    } else {
                        cleanupDispatchCall();
                    }
                    break;
                case 1: // CONNECTED
                case 2: // ACTIVATING
                case 3: // REGISTERING_AGENT
                    cleanupDispatchCall();
                    break;
                default:
                    break;
            }

            switch (event) {
                // When the native client is killed, the call is ended and out-of-service is
                // reported with reason 2.
                case 10: // CLIENT_KILLED_EVNET
                    OLog.d(LOG_TAG, "EVENT_CLIENT_KILLED_EVNET");
                    cleanupDispatchCall();
                    transitionOutOfService(2);
                    break;

                default:
                    break;
            }

            synchronized (mNdmStateLock) { // update the ndm state last
                mState = state;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            OLog.d(LOG_TAG, "onCompletion, tone play completed");
            // Releases the finished player passed in by the callback.
            mp.release(); // gracefully release and throwaway local player object
        }

        @Override
        public void notifyNatProcedureComplete() {
            MainApp.getInstance().getIpDispatch().stopSandPing(1);
        }

        @Override
        public void notifyPreNatPCPagingRequest(String targetUFMI) {
            OLog.d(LOG_TAG, "notifyPreNatPCPagingRequest");
            MainApp.getInstance().getIpDispatch().stopAllSandPings();
        }

        @Override
        public void notifyPreNatGCPagingRequest(char call_modifier) {
            OLog.d(LOG_TAG, "notifyPreNatCCPagingRequest");
            MainApp.getInstance().getIpDispatch().stopAllSandPings();
        }

        @Override
        public void acquireTimedWakeLock(int id, int millis) {
            // Only the native NAT and socket-read ids are accepted. acquire with a timeout lets
            // the lock lapse by itself after millis.
            if (id == ALARM_ID_NATIVE_NAT_PROCEDURE || id == ALARM_ID_NATIVE_SOCKET_READ) {
                PowerManager.WakeLock wakelock = getWakeLock(mContext, id);
                synchronized (wakelock) {
                    wakelock.acquire(millis);
                }
                OLog.d(LOG_TAG, "acquireTimedWakeLock, id=" + id + ", " + millis);
            } else {
                OLog.e(LOG_TAG, "acquireTimedWakeLock, invalid id, " + id);
            }
        }

        @Override
        public void releaseTimedWakeLock(int id) {
            // Releases early if the lock is still held; other ids are only logged.
            if (id == ALARM_ID_NATIVE_NAT_PROCEDURE || id == ALARM_ID_NATIVE_SOCKET_READ) {
                PowerManager.WakeLock wakelock = getWakeLock(mContext, id);
                synchronized (wakelock) {
                    if (wakelock.isHeld()) {
                        wakelock.release();
                    }
                }
                OLog.d(LOG_TAG, "releaseTimedWakeLock, id=" + id);
            } else {
                OLog.e(LOG_TAG, "releaseTimedWakeLock, invalid id, " + id);
            }
        }
    }

    /**
     * Holds the dial target and the caller's result for the dial cases on the handler thread.
     */
    class DialData {
        String address;
        Message result;

        public DialData(String address, Message result) {
            this.address = address;
            this.result = result;
        }
    }

    /**
     * Holds the attach arguments for EVENT_CONNECT and EVENT_CFG_START_DOWNLOAD; a null object
     * there keeps the previous values.
     */
    class ConnectData {
        int talkgroupId;
        boolean isTalkgroupSilent;
        int ranType;

        public ConnectData(int talkgroupId, boolean isTalkgroupSilent, int ranType) {
            this.talkgroupId = talkgroupId;
            this.isTalkgroupSilent = isTalkgroupSilent;
            this.ranType = ranType;
        }
    }

    /**
     * Runs on the thread EVENT_CONNECT starts. The flag is volatile, so a stop set from another
     * thread is seen by the loop.
     */
    class TimerTask implements Runnable {
        private volatile boolean shouldStop = false;

        public TimerTask() {
        }

        @Override
        public void run() {
            // keep driving the native client's timers until asked to stop
            while (!shouldStop) {
                // Checks the client for null on each pass because this runs outside the handler
                // thread.
                if (mNdmClient != null) {
                    mNdmClient.tick();
                }
            }
            OLog.d(LOG_TAG, "TimerTask ended");
        }

        public synchronized boolean isShouldStop() {
            return shouldStop;
        }

        public synchronized void setShouldStop(boolean shouldStop) {
            this.shouldStop = shouldStop;
        }
    }

    /**
     * Called on each registration accept. It loads the hook once, skips unless fast dormancy is
     * available on a UMTS or HSPA network with no voice call, and then may schedule a delayed
     * traffic check. Synchronized so concurrent callers see one consistent last-vote time.
     */
    @Override
    public synchronized void voteToGoDormant() {

        // Loaded only once. A failed load leaves mFastDormancyCapable false with no retry.
        if (!mQcRilClassLoaded) {
            mFastDormancyCapable = loadQcRilClass();
            mQcRilClassLoaded = true;
        }
        // Only vote when fast dormancy is available and the dispatch network type is unknown.
        if (!mFastDormancyCapable
                || MainApp.getInstance().ipDispatch.getIpDispatchNetworkType() != 0) {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        int networkType = telephonyManager.getNetworkType();

        // do not send vote unless on a UMTS/HSPA network
        if (!(networkType == TelephonyManager.NETWORK_TYPE_HSPA ||
                networkType == TelephonyManager.NETWORK_TYPE_HSPAP ||
                networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                networkType == TelephonyManager.NETWORK_TYPE_UMTS)) {
            return;
        }

        // An off-hook voice call blocks the vote, and the last-vote time is not updated.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            OLog.d(LOG_TAG, "QcRilGoDormant NOT sent due to concurrent voice call");
            return;
        }

        // Example: the previous vote at 7000 ms and this one at 10000 ms give a gap of 3000, below
        // 4000, so a check is queued for 1000 ms later. The first vote after start compares with
        // 0, so it only records its time.
        long currTimeMillis = System.currentTimeMillis();

        if ((currTimeMillis - mLastDormancyVoteTimeMillis)
                < KEEPALIVE_RESPONSE_GAP_THRESHOLD_MILLIS) {
            // check for data traffic shortly before deciding to go dormant
            mHandler.sendMessageDelayed(mHandler.obtainMessage(EVENT_DETERMINE_TO_GO_DORMANT),
                    MONITOR_RXTX_PKTS_INTERVAL_MILLIS);
            // The counters are captured right after the check is queued;
            // EVENT_DETERMINE_TO_GO_DORMANT compares against these values.
            mTxPkts = TrafficStats.getMobileTxPackets();
            mRxPkts = TrafficStats.getMobileRxPackets();
        }

        // update the last vote time
        mLastDormancyVoteTimeMillis = currTimeMillis;
    }
}
