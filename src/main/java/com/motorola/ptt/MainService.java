/*
 * Runs the long-lived background service that connects the push-to-talk dispatch engine to the
 * rest of the device. It registers one Handler for dispatch disconnect, call-state, service-state
 * and incoming-connection events, and each event drives tones, audio dispatch mode, LED status,
 * status-bar notifications and callbacks to remote listeners kept in mRecords. PTT key presses
 * enter through processPttKeyEvent, which dials a group or private call when dispatch is idle and
 * otherwise requests or releases the floor; it shares mIsPttPressed with the state handler, which
 * uses it to re-request or give back the floor. Telephony listeners, attached only while dispatch
 * is in service, mask dispatch services and end a dispatch call when a voice call goes off hook.
 * Internal classes reach all this through MainServiceBinder, while clients binding with the remote
 * action get the OmegaInterface.
 */
package com.motorola.ptt;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.call.AlertCallInterface;
import com.motorola.ptt.call.GroupCallInterface;
import com.motorola.ptt.call.MainServiceMaskHandler;
import com.motorola.ptt.call.MissedCallInterface;
import com.motorola.ptt.call.MissedEventRecord;
import com.motorola.ptt.call.PrivateCallInterface;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.SecondaryTelephonyManagerWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Started with START_STICKY and also bound; state such as mDispatchDetailState, mIsPttPressed and
 * mRecords is shared by the handler, the local binder, the phone listeners and the remote
 * interface.
 */
public class MainService extends Service
{

    private static final String TAG = "MainService";

    /**
     * Message codes passed to the dispatch registrations in onCreate; mHandler switches on
     * msg.what, so each value must stay distinct.
     */
    public static final int DISPATCH_STATE_CHANGED = 1;

    public static final int DISPATCH_DISCONNECT = 2;

    public static final int DISPATCH_NEW_INCOMING = 3;

    public static final int SERVICE_STATE_CHANGED = 4;

    public static final int NOTIFY_NATIVE_DISPATCH_STATE = 5;

    public static final int AFFILIATION_CHANGED = 6;

    public static final int MSG_MISSED_CALL = 7;

    /**
     * Set by the constructor, so getInstance returns the most recently constructed service, or
     * null before any exists.
     */
    private static MainService mInstance = null;

    /**
     * Receives service status, in-call, call-alert and LED updates; created in onCreate, and
     * several binder methods check it for null before using it.
     */
    protected NotificationBoss mNotificationMgr;

    private Context mContext = null;

    private GroupCallInterface mTgInterface;

    private PrivateCallInterface mPcInterface;

    private AlertCallInterface mAlertInterface;

    private MissedCallInterface mMissedCallInterface;

    /**
     * Most recent detailed call state from dispatch events; IDLE until the first event and forced
     * back to IDLE on every disconnect before listeners are told.
     */
    private DispatchCall.State mDispatchDetailState = DispatchCall.State.IDLE; // detailed

    private MDTAudioSystem mMDTAudioSystem = null;

    /**
     * Remote interface handed out to external clients binding with the IOmegaInterface action.
     */
    private OmegaInterface mInterface = null;

    /**
     * One Record per remote listener binder; every read and change locks on this list itself.
     */
    private final ArrayList<Record> mRecords = new ArrayList<Record>();

    /**
     * Coarse state (0 for IDLE, 1 otherwise) last sent to listeners; notifyCallStateChanged calls
     * back only when the new coarse state differs from it.
     */
    private int mLastState = 0;

    /**
     * Once an out-of-service event with reason 1 or 2 sets this, later out-of-service events of
     * any reason keep status 2 until state 0, 2 or 3 clears it.
     */
    private boolean mNeedRemoveServiceIcon = false;

    /**
     * whether the PTT key is currently held down.
     */
    private boolean mIsPttPressed;

    /**
     * Lock that serializes processPttKeyEvent, so a key down and a key up cannot interleave their
     * dial, floor and mIsPttPressed updates.
     */
    private Object mSyncPttKeyPress = new Object();

    private MainServiceMaskHandler mMainServiceMaskHandler;

    /**
     * Dispatch engine taken from the application in onCreate; event registration, floor control,
     * service state and masks all go through it.
     */
    private Dispatch ipDispatch;

    /**
     * Created during field initialization with the no-argument constructor, so it is bound to the
     * looper of the thread that constructs the service and handles all dispatch events in order on
     * that thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case DISPATCH_STATE_CHANGED:
                {
                    onDispatchStateChanged((AsyncResult) msg.obj);
                    break;
                }

                case DISPATCH_DISCONNECT:
                {
                    OLog.d(TAG, "handleMessage, DISPATCH_DISCONNECT");
                    // The state is reset and listeners get coarse state 0 before
                    // onDispatchDisconnect clears notifications and audio mode.
                    mDispatchDetailState = DispatchCall.State.IDLE;
                    notifyCallStateChanged(mDispatchDetailState);
                    onDispatchDisconnect((AsyncResult) msg.obj);
                    break;
                }

                case DISPATCH_NEW_INCOMING:
                {

                    AsyncResult ar1 = (AsyncResult) msg.obj;
                    DispatchConnection c = (DispatchConnection) ar1.result;
                    // Call alerts get no tone here; every other incoming connection starts tone 6.
                    if (!(c instanceof CallAlertConnection))
                    {
                        mMDTAudioSystem.startTone(6);
                    }
                    break;
                }

                case SERVICE_STATE_CHANGED:
                {
                    AsyncResult ar = (AsyncResult) msg.obj;
                    // A null result is logged and skipped so the cast below is never tried on it.
                    if (ar == null)
                    {
                        OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                        break;
                    }
                    DispatchServiceState dss = (DispatchServiceState) ar.result;
                    // Telephony call-state listening is on only while dispatch is in service
                    // (state 0, the same test as isInService); any other state detaches both
                    // listeners.
                    if (dss.getState() == 0)
                    {
                        registerPhoneListener(PhoneStateListener.LISTEN_CALL_STATE);
                    }
                    else
                    {
                        registerPhoneListener(PhoneStateListener.LISTEN_NONE);
                    }
                    // The notification refresh and the widget broadcast happen on every service
                    // state change, in or out of service.
                    addServiceStateNotification(dss);
                    Intent widgetIntent = new Intent("com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
                    mContext.sendBroadcast(widgetIntent);

                    break;
                }
            }

        }
    };

    /**
     * Single local binder returned by onBind to internal clients and also handed to each call
     * interface in initCallInterfaces.
     */
    private final MainServiceBinder mBinder = new MainServiceBinder();

    /**
     * Local Binder whose methods act directly on the service's fields, so callers must be in the
     * same process to cast and use it.
     */
    public class MainServiceBinder extends Binder
    {

        /**
         * True when either the primary manager or, if present, the secondary one reports a state
         * other than idle; a missing manager counts as idle.
         */
        public boolean isTelephonyCallActive()
        {
            boolean isTelephonyCallActive = false;

            if ((mTelephonyMgr != null && mTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                    || (mSecondaryTelephonyMgr != null
                    && mSecondaryTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE))
            {
                isTelephonyCallActive = true;
            }

            return isTelephonyCallActive;
        }

        /**
         * The dial methods share one shape: out of service shows error 5 and returns false without
         * touching the call interface; otherwise the interface's own result is returned.
         */
        public boolean dialPrivate(String address)
        {
            boolean ret = true;
            if (!isInService())
            {
                PttErrorMsg.showErrorMsgFromApp(mContext, 5);
                ret = false;
            }
            else
            {
                ret = mPcInterface.dialCall(address);
            }

            return ret;
        }

        /**
         * Unlike the other dial methods, this one lets DispatchCallStateException from the group
         * interface reach the caller; processPttKeyEvent catches it.
         */
        public boolean dialGroup(String address) throws DispatchCallStateException
        {
            boolean ret = true;
            if (!isInService())
            {
                PttErrorMsg.showErrorMsgFromApp(mContext, 5);
                ret = false;
            }
            else
            {
                ret = mTgInterface.dialCall(address);
            }

            return ret;
        }

        public boolean dialCallAlert(String address)
        {
            boolean ret = true;
            if (!isInService())
            {
                PttErrorMsg.showErrorMsgFromApp(mContext, 5);
                ret = false;
            }
            else
            {
                ret = mAlertInterface.dialCall(address);
            }
            return ret;
        }

        /**
         * In service means the engine exists and its service state is 0; a null engine counts as
         * out of service.
         */
        public boolean isInService()
        {
            return (ipDispatch != null && ipDispatch.getDispatchServiceState().getState() == 0);
        }

        /**
         * Ends only the foreground dispatch call; with none nothing happens, and a state exception
         * is logged rather than thrown.
         */
        public void hangup()
        {
            DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
            if (foregroundCall != null)
            {
                try
                {
                    foregroundCall.hangup();
                }
                catch (DispatchCallStateException e)
                {
                    OLog.e(TAG, "Could not hangup the foreground call", e);
                }
            }
        }

        public void notifyIncallStatus(Intent intent)
        {
            if (mNotificationMgr != null)
            {
                mNotificationMgr.notifyIncallStatus(intent);
            }
        }

        public boolean getIsPttPressed()
        {
            return mIsPttPressed;
        }

        public DispatchCall.State getDispatchDetailState()
        {
            return mDispatchDetailState;
        }

        /**
         * Combines the three interfaces' current connections with bitwise OR, so a bit is set
         * whenever any one interface reports it.
         */
        public int getCurrentCallType()
        {
            int ret = mTgInterface.getCurrentConnection() | mPcInterface.getCurrentConnection()
                    | mAlertInterface.getCurrentConnection();
            return ret;
        }

        /**
         * The first character is dropped before parsing, so "#123" joins group 123; a non-numeric
         * rest such as "#12a" shows error 1 instead.
         */
        public void joinGroup(String address)
        {
            try
            {
                int dialGroupId = Integer.parseInt(address.substring(1));
                mTgInterface.joinGroup(dialGroupId);
            }
            catch (NumberFormatException e)
            {
                PttErrorMsg.showErrorMsgFromApp(mContext, 1);
            }
        }

        /**
         * Returns 0 when the group interface has not been created.
         */
        public int getCurrentJoinedTgId()
        {
            return mTgInterface != null ? mTgInterface.getCurrentTgId() : 0;
        }

        public void updateServiceStateNotification(int status)
        {
            if (mNotificationMgr != null)
            {
                mNotificationMgr.notifyServiceStatus(status);
            }
        }

        /**
         * Silent joins use silentJoinGroup and also suppress the parse error message, so a bad
         * address fails with no feedback.
         */
        public void joinGroup(String address, boolean silent)
        {
            try
            {
                int dialGroupId = Integer.parseInt(address.substring(1));
                if (!silent)
                {
                    mTgInterface.joinGroup(dialGroupId);
                }
                else
                {
                    mTgInterface.silentJoinGroup(dialGroupId);
                }
            }
            catch (NumberFormatException e)
            {
                if (!silent)
                {
                    PttErrorMsg.showErrorMsgFromApp(mContext, 1);
                }
            }
        }

        /**
         * Forwards to the outer method, which takes the key-press lock.
         */
        public boolean processPttKeyEvent(int action, String number)
        {
            return MainService.this.processPttKeyEvent(action, number);
        }

        /**
         * Returns null, after logging, when the missed call interface has not been created.
         */
        public MissedEventRecord getMissedRecorder()
        {
            MissedEventRecord missedEventRecord;
            if (mMissedCallInterface != null)
            {
                missedEventRecord = mMissedCallInterface.getMissedEventRecord();
            }
            else
            {
                OLog.e(TAG, "getMissedRecorder, the missed call interface is null");
                missedEventRecord = null;
            }
            return missedEventRecord;
        }

        public MDTAudioSystem getMDTAudioSystem()
        {
            return mMDTAudioSystem;
        }

        /**
         * These two need onCreate to have created mNotificationMgr, since they use it without a
         * null check.
         */
        public CallerInfoAsyncQuery.CallerInfo getCurrentCallerInfo()
        {
            return mNotificationMgr.getCurrentCallerInfo();
        }

        public void setCurrentCallerInfoCache(CallerInfoAsyncQuery.CallerInfo ci)
        {
            mNotificationMgr.setCurrentCallerInfo(ci);

        }

        /**
         * Both go through the reflection wrappers, so initForFgBgSerivce must have run first.
         */
        public void setMainServiceToFg(int id, Notification n)
        {
            startForegroundCompat(id, n);
        }

        public void setMainServiceToBg(int id)
        {
            stopForegroundCompat(id);
        }

        public void updatePttLedStatus(int mode)
        {
            if (mNotificationMgr != null)
            {
                mNotificationMgr.updatePttLedStatus(mode);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        OLog.v(TAG, "onDestroy");
        // Teardown order: notifications, tones, the mask handler, then the phone listeners, the
        // dispatch events, and finally the four call interfaces.
        super.onDestroy();

        // Each teardown step undoes a setup step from onCreate; the unregistrations must pass the
        // same mHandler instance that was registered.
        if (mNotificationMgr != null)
        {
            mNotificationMgr.destroy();
        }

        PttTonePlayer.destroy();

        if (mMainServiceMaskHandler != null)
        {
            mMainServiceMaskHandler.destroy();
            mMainServiceMaskHandler = null;
        }

        // LISTEN_NONE detaches the primary listener and, when present, the secondary one.
        registerPhoneListener(PhoneStateListener.LISTEN_NONE);
        ipDispatch.unregisterForDispatchDisconnect(mHandler);
        ipDispatch.unregisterForDispatchStateChanged(mHandler);
        ipDispatch.unregisterForDispatchServiceStateChanged(mHandler);
        ipDispatch.unregisterForIncomingDispatchConnection(mHandler);
        mTgInterface.onDestroy();
        mPcInterface.onDestroy();
        mAlertInterface.onDestroy();
        mMissedCallInterface.onDestroy();
    }

    public MainService()
    {
        mInstance = this;
    }

    public static MainService getInstance()
    {
        return mInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        OLog.d(TAG, "onCreate");
        // The service itself serves as the context for broadcasts, dialogs, toasts and system
        // services used by the handler, binder and listeners.
        mContext = this;

        mMDTAudioSystem = MDTAudioSystem.getInstance();
        // Audio is set up before any dispatch registration below, since every event path uses
        // mMDTAudioSystem.
        mMDTAudioSystem.setup(2, mContext);

        mInterface = new OmegaInterface(this);

        // The engine must already exist in the application object; every call below dereferences
        // it.
        ipDispatch = MainApp.getInstance().getIpDispatch();

        // Each registration tags its messages with one of the codes above, which is how mHandler
        // routes them.
        ipDispatch.registerForDispatchDisconnect(mHandler, DISPATCH_DISCONNECT, null);
        ipDispatch.registerForDispatchStateChanged(mHandler, DISPATCH_STATE_CHANGED, null);
        ipDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
        ipDispatch.registerForIncomingDispatchConnection(mHandler, DISPATCH_NEW_INCOMING, null);

        mNotificationMgr = new NotificationBoss(MainService.this);

        PttTonePlayer.init();

        // Resets the phone-app and queued call-alert sources to mask 0 at start.
        PttUtils.doServiceMask(ipDispatch, ServiceMask.Source.PHONE_APP, 0);
        PttUtils.doServiceMask(ipDispatch, ServiceMask.Source.CALL_ALERT_QUEUED, 0);

        // Must be created before initCallInterfaces, which hands it to each call interface;
        // created later, the interfaces would receive null.
        mMainServiceMaskHandler = new MainServiceMaskHandler(this);

        // Voice call manager
        initCallInterfaces();
        // Both listeners are built here, but none listens until a SERVICE_STATE_CHANGED event
        // reports state 0.
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPrimaryPhoneListener = new MainServicePhoneStateListener(ServiceMask.Source.TELEPHONY_MANAGER);
        // The secondary manager is looked up by the "phone2" service name; when absent, the
        // wrapper and its listener stay null and registerPhoneListener and isTelephonyCallActive
        // skip it.
        Object secondaryTelephonyMgr = mContext.getSystemService("phone2");
        if (secondaryTelephonyMgr != null)
        {
            mSecondaryTelephonyMgr = new SecondaryTelephonyManagerWrapper(secondaryTelephonyMgr);
            mSecondaryPhoneListener = new MainServicePhoneStateListener(ServiceMask.Source.SECONDARY_TELEPHONY_MANAGER);
        }

        // The subscriber id is validated only when an account is configured.
        if (AccountHelper.getCurrentAccount(mContext) != null)
        {
            AccountHelper.validateSubscriberId(mContext);
        }

        // Throws IllegalStateException if neither foreground API is found, in which case onCreate
        // ends here without the ready broadcast.
        initForFgBgSerivce();

        Intent i = new Intent("motorola.intent.OMEGA_APP_READY");
        // A sticky broadcast stays available, so receivers registered later still learn the
        // service is ready.
        sendStickyBroadcast(i);
    }

    /**
     * All four interfaces share the engine, the local binder and the mask handler, and onDestroy
     * destroys them in the same order.
     */
    private void initCallInterfaces()
    {
        mTgInterface = new GroupCallInterface(this, ipDispatch, mBinder);
        mTgInterface.setServiceMaskHander(mMainServiceMaskHandler);
        mPcInterface = new PrivateCallInterface(this, ipDispatch, mBinder);
        mPcInterface.setServiceMaskHander(mMainServiceMaskHandler);
        mAlertInterface = new AlertCallInterface(this, ipDispatch, mBinder);
        mAlertInterface.setServiceMaskHander(mMainServiceMaskHandler);
        mMissedCallInterface = new MissedCallInterface(this, ipDispatch, mBinder);
        mMissedCallInterface.setServiceMaskHander(mMainServiceMaskHandler);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        OLog.d(TAG, "onBind, intent = " + intent.getAction());

        /*
         * If the intent's action is the IOmegaInterface class name, the
         * remote interface is returned; otherwise mBinder is returned, which
         * is used for interactivity with internal classes.
         */
        String remoteAction = IOmegaInterface.class.getName();
        return remoteAction.equals(intent.getAction()) ? mInterface : mBinder;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * used, so a null intent on restart does no harm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    public int getIpDispatchNetworkType()
    {
        return ipDispatch.getIpDispatchNetworkType();
    }

    /**
     * Masks services for another app (OmegaInterface). The entries are {service, direction,
     * status} index triples; the dispatch phone's mask tracker merges them per source with the
     * app's own masks.
     */
    public void maskServices(List serviceMaskList, int sourceId,
            boolean sourceProtectWithGuardTimer, boolean kickGuardTimer)
    {
        ipDispatch.maskServices(serviceMaskList, sourceId, sourceProtectWithGuardTimer,
                kickGuardTimer);
    }

    /**
     * In subscription mode or for an existing account, a preference flag is stored and committed
     * for later; for a new account outside subscription mode, the change-password dialog is shown
     * at once, but only while this app owns the front task.
     */
    public void onXmppConnect(boolean newAcct)
    {
        if (MainApp.isSubscriptionModeOn() || !newAcct)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("preference_change_password_dialog", true);
            editor.commit();
        }
        else
        {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns at most the front task, whose top activity decides
            // whether the dialog may appear.
            List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topTask = appProcesses.get(0);

            if (topTask.topActivity.getPackageName().equals(mContext.getPackageName()))
            {
                MainApp.showChangePasswdDialog(mContext);
            }
        }
    }

    /*
     * Notes: Here we handle all state changes and update accordingly to the
     * references to the call object
     */
    /**
     * Handle all dispatch call state chages and update the status accordingly
     * 
     * @param r The dispatched event with all the call states
     */
    private void onDispatchStateChanged(AsyncResult r)
    {
        DispatchCall.State state = (DispatchCall.State) r.result;
        OLog.v(TAG, "onDispatchStateChanged, state = " + state);
        // The state is stored and listeners told before the per-state handling, so states that
        // return early are still recorded.
        mDispatchDetailState = state;
        notifyCallStateChanged(mDispatchDetailState);

        // Fetched once up front; the cases below that act on the floor use this call.
        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();

        try
        {

            switch (state)
            {
                case IDLE:
                {
                    // Nothing more for IDLE; disconnect cleanup runs through DISPATCH_DISCONNECT
                    // instead.
                    return;
                }
                case CONNECTING:
                {
                    // Shows the in-call or call-alert notification for the first live connection,
                    // then sets audio dispatch mode 0.
                    addNotification();
                    mMDTAudioSystem.setDispatchMode(0);
                    return;
                }
                case TALKING:
                {
                    OLog.customerKpi("TALK_PERMIT");

                    StatisticsLogger.getInstance().writeToRawLogger(StatisticsLogger.OpCode.TPermit, null);

                    // Talk permit plays tone 9 and switches to dispatch mode 2.
                    mMDTAudioSystem.startTone(9);
                    mMDTAudioSystem.setDispatchMode(2);
                    // If the key was already released when the floor arrived, the floor is given
                    // back at once, so a late grant never leaves the user transmitting.
                    if (!mIsPttPressed)
                    {
                        foregroundCall.releaseFloor();
                    }

                    mBinder.updatePttLedStatus(0);
                    return;
                }
                case LISTENING:
                {
                    OLog.customerKpi("LISTEN_PERMIT");

                    StatisticsLogger.getInstance().writeToRawLogger(StatisticsLogger.OpCode.LPermit, null);

                    mMDTAudioSystem.setDispatchMode(1);

                    // A listen grant while the key is still held means the user cannot talk now,
                    // so playBonk(true) gives audible feedback; releasing the key stops it through
                    // setIsPttPressed.
                    mBinder.updatePttLedStatus(2);

                    if (mIsPttPressed)
                    {
                        // If the users press PTT when the call
                        // reaches LISTENING state , handle it and notify the user
                        playBonk(true);
                    }

                    return;
                }
                case TALK_INHIBIT:
                {
                    OLog.customerKpi("TALK_INHIBIT");

                    StatisticsLogger.getInstance().writeToRawLogger(StatisticsLogger.OpCode.TInhibit, null);
                    mMDTAudioSystem.setDispatchMode(0);

                    // With the key still held, the floor is asked for again, so each inhibit while
                    // PTT is down triggers a new request.
                    if (mIsPttPressed)
                    {
                        // requestFloor
                        foregroundCall.requestFloor();
                    }
                    return;
                }
                case LISTEN_INHIBIT:
                {
                    OLog.customerKpi("LISTEN_INHIBIT");

                    StatisticsLogger.getInstance().writeToRawLogger(StatisticsLogger.OpCode.LInhibit, null);

                    mMDTAudioSystem.setDispatchMode(0);
                    mMDTAudioSystem.startTone(3);

                    // Stops any bonk started by an earlier LISTENING state, even though the key
                    // may still be held.
                    playBonk(false);

                    if (mIsPttPressed)
                    {
                        // hang up if the microphone cannot be acquired, otherwise request the floor
                        if (!MDTAudioSystem.getInstance().isMicAvailable())
                        {
                            PttErrorMsg.showErrorMsgFromApp(mContext, 12);
                            foregroundCall.hangup();
                            return;
                        }
                        else
                        {
                            foregroundCall.requestFloor();
                        }
                    }
                    return;
                }
                case DISCONNECTED:
                {
                    // Only the LED is reset here; notifications are cleared by
                    // onDispatchDisconnect.
                    mBinder.updatePttLedStatus(0);
                    return;
                }
                default:
                {
                    OLog.e(TAG, "onDispatchStateChanged, foreground CallState = UNKNOWN");
                    return;
                }

            }
        }
        catch (DispatchCallStateException e)
        {
            // Floor and hangup failures are logged; the state and listener updates made above
            // remain.
            OLog.e(TAG, e.getMessage(), e);
            return;
        }
    }

    private void onDispatchDisconnect(AsyncResult r)
    {
        OLog.customerKpi("PTT_CALL_ENDED");

        DispatchConnection c = (DispatchConnection) r.result;

        DispatchConnection.DisconnectCause cause = DispatchConnection.DisconnectCause.NORMAL_COMPLETE;
        DispatchConnection.DisconnectCause cause1 = c.getDisconnectCause();
        int detailCause = c.getDetailedDisconnectCause();

        // Logs the end cause name and detailed cause as "NAME:detail"; for example a
        // NORMAL_COMPLETE end with detail 0 logs "NORMAL_COMPLETE:0".
        StatisticsLogger.getInstance().writeToRawLogger(StatisticsLogger.OpCode.CallEnd,
                cause1.name() + ":" + Integer.toString(detailCause));

        // Only outgoing call alerts enter here: the phone-app source is masked with 7, a normal
        // end plays tone 0 and a success toast, and the alert error helper runs for every outgoing
        // alert end.
        if ((c instanceof CallAlertConnection) && !c.isIncoming())
        {
            PttUtils.doServiceMask(ipDispatch, ServiceMask.Source.PHONE_APP, 7);
            if (c.getDisconnectCause() == DispatchConnection.DisconnectCause.NORMAL_COMPLETE)
            {
                mMDTAudioSystem.startTone(0);
                // The toast names the callee by the cached caller-info name when it is non-empty,
                // otherwise by the raw address.
                String displayName = c.getAddress();
                CallerInfoAsyncQuery.CallerInfo ci = mNotificationMgr.getCurrentCallerInfo();
                if (ci != null && !TextUtils.isEmpty(ci.name))
                {
                    displayName = ci.name;
                }
                Toast toast = Toast.makeText(getApplicationContext(),
                        this.getText(R.string.alert_successful_toast) + displayName, Toast.LENGTH_LONG);
                toast.show();
            }
            PttErrorMsg.showErrorMsgForCA(this, cause1, detailCause, c.isIncoming());
        }

        // Clearing notifications also re-applies the current service-state notification through
        // addServiceStateNotification.
        removeNotifications();
        // The LED is reset for every call type except call alerts.
        if (!(c instanceof CallAlertConnection))
        {

            mBinder.updatePttLedStatus(0);
        }
        // Dispatch mode is set to 0 and then to 3, in that order, on every disconnect.
        mMDTAudioSystem.setDispatchMode(0);
        mMDTAudioSystem.setDispatchMode(3);
    }

    /**
     * True only while a tone 25 started by playBonk may still be playing.
     */
    private boolean bonkPlaying = false;

    /**
     * Starting always marks bonkPlaying; stopping calls stopTone only when a bonk was started, so
     * a release with no bonk never calls stopTone.
     */
    public void playBonk(boolean needToPlay)
    {
        OLog.v(TAG, "playBonk, needToPlay = " + needToPlay);

        if (needToPlay)
        {
            bonkPlaying = true;
            mMDTAudioSystem.startTone(25);
        }
        else
        {
            if (bonkPlaying)
            {
                mMDTAudioSystem.stopTone();
                bonkPlaying = false;
            }
        }
    }

    /**
     * Sets service status 2, then scans the foreground call's connections; with no foreground call
     * or no connection list, only the status changes.
     */
    private void addNotification()
    {
        mNotificationMgr.notifyServiceStatus(2);

        DispatchCall call = ipDispatch.getForegroundDispatchCall();

        if (call == null)
        {
            return;
        }
        List<DispatchConnection> cn = call.getConnections();

        if (cn == null)
        {
            return;
        }

        final Intent intent = new Intent(this, PrivateCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        int size = cn.size();

        // the first live connection decides which notification is shown.
        for (int i = 0; i < size; i++)
        {
            DispatchConnection c = cn.get(i);

            if (c != null && c.isAlive())
            {
                OLog.v(TAG, "addNotification, connection is alive = " + i);

                // An outgoing call alert shows the send-alert notification with code 6; an
                // incoming one returns without any in-call notification.
                if (c instanceof CallAlertConnection)
                {
                    if (!c.isIncoming())
                    {
                        OLog.v(TAG, "addNotification, sending call alert notification");
                        mNotificationMgr.notifySendCallAlertStatus(6, c.getAddress());
                    }
                    return;
                }

                // For private and group calls the wake state 2 is requested before the in-call
                // notification.
                MainApp.requestWakeState(2);
                String number = c.getAddress();
                if (c instanceof GroupCallConnection)
                {
                    intent.putExtra("isgroup", true);
                    // Group calls show the group number from setting 5 with a "#" prefix instead
                    // of the connection address; if that setting holds 42, the address extra is
                    // "#42".
                    number = "#" + NdmSettings.getInstance(MainService.this).getInt(5);
                }
                else
                {
                    intent.putExtra("isgroup", false);
                }
                intent.putExtra("address", number);
                // The intent is not started here; it is only passed to notifyIncallStatus.
                mNotificationMgr.notifyIncallStatus(intent);
                return;
            }
        }
    }

    /**
     * Maps the service state and out-of-service reason to a notification status, and may show the
     * logged-out or not-authorized dialog.
     */
    private void addServiceStateNotification(DispatchServiceState dss)
    {
        OLog.v(TAG, "addServiceStateNotification" + " state = " + dss.getState() + " reason = "
                + dss.getOutOfServiceReason());
        switch (dss.getState())
        {
            case 0:
            {
                mNotificationMgr.notifyServiceStatus(1);
                mNeedRemoveServiceIcon = false;
                break;
            }
            case 1:
            {
                // Reason 2 shows the logged-out dialog and disables NDM before the status is
                // chosen.
                if (dss.getOutOfServiceReason() == 2)
                {
                    MainApp.showLoggedOutDialog(mContext);
                    NdmAccount.setNdmEnabled(false);
                }
                // Example: reason 1 sets status 2 and the flag; a later out-of-service event with
                // some other reason still takes this branch because the flag is set.
                if (dss.getOutOfServiceReason() == 1
                        || dss.getOutOfServiceReason() == 2
                        || mNeedRemoveServiceIcon)
                {
                    mNotificationMgr.notifyServiceStatus(2);
                    mNeedRemoveServiceIcon = true;
                    if (dss.getOutOfServiceReason() == 1)
                    {
                        // The not-authorized dialog appears only when the app's manifest package
                        // owns the front task; otherwise login attempt state 2 is saved instead.
                        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);
                        ActivityManager.RunningTaskInfo topTask = appProcesses.get(0);

                        if (topTask.topActivity.getPackageName().equals(MainApp.sManifestPackage))
                        {
                            MainApp.showNotAuthorizedDialog(mContext);
                        }
                        else
                        {
                            // save state 2 (not authorized) to show the dialog later
                            MainApp.getInstance().saveLoginAttemptState(2);
                        }
                    }
                }
                else
                {
                    // Without the flag or those reasons, status 0 is shown only when an NDM
                    // account exists and is enabled, otherwise status 2.
                    if (NdmAccount.getCurrentNdmAccount() != null && NdmAccount.getNdmEnabled())
                    {
                        mNotificationMgr.notifyServiceStatus(0);
                    }
                    else
                    {
                        mNotificationMgr.notifyServiceStatus(2);
                    }
                }
                break;
            }
            // States 2 and 3 share status 0 and clear the flag, as state 0 clears it with status
            // 1.
            case 2:
            case 3:
            {
                mNotificationMgr.notifyServiceStatus(0);
                mNeedRemoveServiceIcon = false;
                break;
            }
        }
    }

    /**
     * Clears the in-call notification with null and the alert notification with code 7, then
     * rebuilds the service status from the engine's current state.
     */
    private void removeNotifications()
    {
        mNotificationMgr.notifyIncallStatus(null);
        mNotificationMgr.notifySendCallAlertStatus(7, null);
        DispatchServiceState dss = ipDispatch.getDispatchServiceState();
        addServiceStateNotification(dss);
        return;
    }

    /**
     * Uses the same mapping as notifyCallStateChanged: IDLE gives 0, any other state gives 1.
     */
    public int getOmegaPttCallState()
    {
        int state = 0;

        if (this.mDispatchDetailState != DispatchCall.State.IDLE)
        {
            state = 1;
        }

        return state;
    }

    /**
     * Pairs a listener's binder, used as its identity, with its callback and event bitmask, in
     * which bit 2 selects call-state callbacks.
     */
    private static class Record
    {
        IBinder binder;

        IOmegaListener callback;

        int events;
    }

    public void notifyNativePttCallState(int state)
    {
        Message.obtain(mHandler, NOTIFY_NATIVE_DISPATCH_STATE, state, 0, null).sendToTarget();
    }

    /**
     * A nonzero events value registers or updates, replacing any earlier mask for that binder;
     * zero unregisters it.
     */
    public void listen(IOmegaListener callback, int events, boolean notifyNow)
    {
        OLog.v(TAG, "listen, pkg =  events = 0x" + Integer.toHexString(events));

        if (events != 0)
        {
            synchronized (mRecords)
            {
                // register
                Record r = null;
                // Listeners are matched by binder identity, so repeat calls for one binder update
                // a single Record instead of adding duplicates.
                IBinder b = callback.asBinder();
                final int N = mRecords.size();
                for (int i = 0; i < N; i++)
                {
                    Record existing = mRecords.get(i);
                    if (b == existing.binder)
                    {
                        r = existing;
                        break;
                    }
                }

                if (r == null)
                {
                    r = new Record();
                    r.binder = b;
                    r.callback = callback;
                    mRecords.add(r);
                }
                r.events = events;
                // notify the change immediately.
                if (notifyNow && (events & 2) != 0)
                {
                    // A RemoteException drops the listener; remove locks mRecords again, which
                    // Java allows because monitors are reentrant.
                    try
                    {
                        r.callback.onOmegaCallStateChanged(getOmegaPttCallState());
                    }
                    catch (RemoteException e)
                    {
                        remove(r.binder);
                    }
                }
            }
        }
        else
        {
            // remove
            IBinder b = callback.asBinder();
            remove(b);
        }
    }

    /**
     * Removes the first Record with an identical binder; listen keeps at most one per binder, and
     * an unknown binder leaves the list unchanged.
     */
    private void remove(IBinder binder)
    {
        synchronized (mRecords)
        {
            final int N = mRecords.size();
            for (int i = 0; i < N; i++)
            {
                if (mRecords.get(i).binder == binder)
                {
                    mRecords.remove(i);
                    return;
                }
            }
        }
    }

    private void notifyCallStateChanged(DispatchCall.State detailstate)
    {
        int state;
        if (detailstate == DispatchCall.State.IDLE)
        {
            state = 0;
        }
        else
        {
            state = 1;
        }
        // Walking from the end lets remove delete a failing entry without skipping those not yet
        // visited; the nested lock in remove is reentrant.
        synchronized (mRecords)
        {
            final int N = mRecords.size();
            for (int i = N - 1; i >= 0; i--)
            {
                Record r = mRecords.get(i);
                // Only listeners with bit 2 hear changes, and only when the coarse state differs
                // from mLastState: CONNECTING after IDLE sends 1, and a later TALKING, also 1,
                // sends nothing.
                if ((r.events & 2) != 0 && state != mLastState)
                {
                    try
                    {
                        r.callback.onOmegaCallStateChanged(state);
                    }
                    catch (RemoteException ex)
                    {
                        remove(r.binder);
                    }
                }
            }
        }
        // Updated even with no listeners, so the next change is compared with the real last state.
        mLastState = state;
    }

    /**
     * Built in onCreate; the secondary listener and manager stay null on devices without the
     * "phone2" service.
     */
    private MainServicePhoneStateListener mPrimaryPhoneListener;

    private MainServicePhoneStateListener mSecondaryPhoneListener;

    private TelephonyManager mTelephonyMgr;

    private SecondaryTelephonyManagerWrapper mSecondaryTelephonyMgr;

    /**
     * One instance per telephony manager; each passes its own source to the mask handler, so the
     * two masks are set and cleared separately.
     */
    class MainServicePhoneStateListener extends PhoneStateListener
    {

        private ServiceMask.Source mSource;

        private AudioManager mAudioManager;

        private AudioModeManager mAudioModeManager;

        public MainServicePhoneStateListener(ServiceMask.Source source)
		{
			super();
			this.mSource = source;

  			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Takes the application's shared audio mode manager, which must exist when the
            // listener is built.
            mAudioModeManager = MainApp.getInstance().mAudioModeManager;
		}

		@Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            OLog.v(TAG, "onCallStateChanged, call State = " + state + ", source = " 
            		+ mSource.toString());
            // Only the primary listener reports UMTS call state; the test compares the source's
            // string form with TELEPHONY_MANAGER.
            if ("TELEPHONY_MANAGER".equals(mSource.toString()))
            {
                mAudioModeManager.updateUMTSCallState(state);
            }

            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                {
                    // When the primary voice call ends during a live dispatch call in speaker mode
                    // without a headset, the speakerphone is switched back on after a 200 ms
                    // pause.
                    if ("TELEPHONY_MANAGER".equals(mSource.toString()))
                    {
                        boolean isHeadsetPluged = mMDTAudioSystem.isHeadSetPlugged();
                        if (mAudioModeManager.isSpeakerOn()
                                && mDispatchDetailState.isAlive() && !isHeadsetPluged)
                        {
                            try
                            {
                                // Sleeps on the listener's thread; an interruption is ignored and
                                // the speaker is still switched on.
                                Thread.sleep(200);
                            }
                            catch (Exception e)
                            {
                                // ignore
                            }
                            mAudioManager.setSpeakerphoneOn(true);
                        }

                    }
                    // An idle line clears the mask for this source only; the other telephony
                    // source keeps its own.
                    mMainServiceMaskHandler.doServiceMask(mSource, MainServiceMaskHandler.NO_SERVICE_MASK);

                    break;
                }

                case TelephonyManager.CALL_STATE_RINGING:
                {
                    // Ringing and off-hook apply the same mask, chosen by
                    // DeviceProfile.mPttCapable, so answering keeps the mask set while ringing.
                    if (DeviceProfile.mPttCapable)
                    {
                        mMainServiceMaskHandler.doServiceMask(mSource,
                                MainServiceMaskHandler.MASK_ALL_DISPATCH_ALLOW_MT_ALERT);
                    }
                    else
                    {
                        mMainServiceMaskHandler.doServiceMask(mSource,
                                MainServiceMaskHandler.MASK_MTPRV_MTGRP_MTSDG_MOALERT);
                    }
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK:
                {
                    // A voice call going off hook ends any active dispatch call, turning the
                    // speakerphone off first, and shows error 10 even when no foreground call is
                    // found.
                    if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE)
                    {
                        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
                        if (foregroundCall != null)
                        {
                            try
                            {
                                // switch the speakerphone off before ending the dispatch call
                                if (mAudioModeManager.isSpeakerOn()
                                        && mAudioManager.isSpeakerphoneOn())
                                {
                                    mAudioManager.setSpeakerphoneOn(false);
                                }
                                foregroundCall.hangup();
                            }
                            catch (DispatchCallStateException e)
                            {
                                OLog.e(TAG, e.getMessage(), e);
                            }
                        }

                        PttErrorMsg.showErrorMsgFromApp(mContext, 10);
                    }

                    // The mask is applied whether or not a dispatch call was ended.
                    if (DeviceProfile.mPttCapable)
                    {
                        mMainServiceMaskHandler.doServiceMask(mSource,
                                MainServiceMaskHandler.MASK_ALL_DISPATCH_ALLOW_MT_ALERT);
                    }
                    else
                    {
                        mMainServiceMaskHandler.doServiceMask(mSource,
                                MainServiceMaskHandler.MASK_MTPRV_MTGRP_MTSDG_MOALERT);
                    }
                }
                default:
                    break;
            }
        }
    }

    /**
     * Applies one event mask to every listener whose manager exists; LISTEN_NONE detaches them.
     */
    private void registerPhoneListener(int events)
    {
        if (mTelephonyMgr != null)
        {
            mTelephonyMgr.listen(mPrimaryPhoneListener, events);
        }

        if (mSecondaryTelephonyMgr != null)
        {
            mSecondaryTelephonyMgr.listen(mSecondaryPhoneListener, events);
        }

    }

    /**
     * Handle the PTT key event.
     * 
     * @param action the action related to PTT key, it should be either
     *            {@link KeyEvent#ACTION_DOWN} or {@link KeyEvent#ACTION_UP}.
     * @param number the number to be dialed when initial PTT key down received.
     *            It is a talk group call number if it starts with '#',
     *            otherwise a private call number. If this parameter is empty,
     *            the initial key down is ignored.
     * 
     * @return true if this ptt key event is processed successfully, otherwise
     *         false.
     */
    private boolean processPttKeyEvent(int action, String number)
    {
        boolean ret = false;

        synchronized (mSyncPttKeyPress)
        {
            // With no engine or binder, the event is dropped and false is returned.
            if (ipDispatch != null && mBinder != null)
            {
                switch (action)
                {
                    case KeyEvent.ACTION_DOWN:
                    {
                        // The pressed flag is set before dialing or floor requests, so state
                        // events handled meanwhile see the key as held.
                        setIsPttPressed(true);

                        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 10 ms on every key down, even when no call results.
                        vibrator.vibrate(10);

                        ret = true;

                        // A key down with dispatch idle starts a call; otherwise it is a rekey on
                        // the existing call.
                        if (ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE)
                        {
                            if (TextUtils.isEmpty(number))
                            {
                                OLog.w(TAG, "processPttKeyEvent, ignoring because no number provided");
                                ret = false;
                            }
                            else
                            {
                                try
                                {
                                    if (number.startsWith("#"))
                                    {
                                        OLog.customerKpi("PTT_PRESS_INITIAL_GROUP" + ","
                                                + number
                                                + ","
                                                + ipDispatch
                                                .getIpDispatchNetworkDescription());
                                        StatisticsLogger.getInstance().writeToRawLogger(
                                                StatisticsLogger.OpCode.GcPtt, number);
                                        ret = mBinder.dialGroup(number);
                                    }
                                    else
                                    {
                                        // Private numbers are first amended to dispatch form and
                                        // must then pass the UFMI check; an invalid one shows a
                                        // toast and returns false without dialing.
                                        String s = DispatchNumberUtils.amendNumberToDispatchNumber(number);

                                        if (DispatchNumberUtils.isValidUFMI(s, true))
                                        {
                                            OLog.customerKpi("PTT_PRESS_INITIAL_PRIVATE" + "," + s
                                                    + "," + ipDispatch.getIpDispatchNetworkDescription());
                                            StatisticsLogger.getInstance().writeToRawLogger(
                                                    StatisticsLogger.OpCode.PcPtt, s);
                                            ret = mBinder.dialPrivate(s);
                                        }
                                        else
                                        {
                                            OLog.e(TAG, "processPttKeyEvent, cannot start private call as UFMI"
                                                    + " " + s + " is invalid");
                                            Toast.makeText(this, R.string.ptt_validation_failed, Toast.LENGTH_SHORT)
                                                    .show();
                                            ret = false;
                                        }
                                    }
                                }
                                catch (DispatchCallStateException e)
                                {
                                    OLog.e(TAG, "processPttKeyEvent, could not get the dispatch call state", e);
                                    ret = false;
                                }
                            }
                        }
                        else
                        {
                            OLog.customerKpi("PTT_PRESS_REKEY");
                            StatisticsLogger.getInstance().writeToRawLogger(
                                    StatisticsLogger.OpCode.ReKey, null);
                            // A rekey goes through requestFloor(true), which plays the bonk
                            // instead when the call is LISTENING.
                            requestFloor(true);
                        }
                        break;
                    }

                    case KeyEvent.ACTION_UP:
                    {
                        // Key up releases the floor only while a call exists, then clears the
                        // pressed flag, which also stops any bonk.
                        if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE)
                        {
                            requestFloor(false);
                        }
                        setIsPttPressed(false);
                        ret = true;
                        break;
                    }

                    default:
                    {
                        OLog.w(TAG, "processPttKeyEvent, ignoring unexpected ptt key action");
                        ret = false;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * true asks for the floor, or plays the bonk while LISTENING; false releases only from TALKING
     * and logs otherwise; with no foreground call nothing happens.
     */
    public void requestFloor(Boolean state)
    {
        OLog.v(TAG, "requestFloor, state = " + state);

        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
        if (foregroundCall != null)
        {

            DispatchCall.State callState = foregroundCall.getState();
            try
            {
                if (state)
                {
                    if (callState == DispatchCall.State.LISTENING)
                    {
                        playBonk(true);
                    }
                    else
                    {
                        foregroundCall.requestFloor();
                    }
                }
                else
                {
                    if (callState == DispatchCall.State.TALKING)
                    {
                        foregroundCall.releaseFloor();
                    }
                    else
                    {
                        OLog.i(TAG, "requestFloor, release requested in " + callState + " so ignoring "
                                + "since this is not TALKING");
                    }
                }
            }
            catch (DispatchCallStateException e)
            {
                OLog.e(TAG, "requestFloor, could not get the call state", e);
            }
        }
    }

    /**
     * Releasing the key always stops a bonk through playBonk(false); pressing it never starts one.
     */
    private void setIsPttPressed(boolean pressed)
    {
        OLog.v(TAG, "isPttPressed, pressed = " + pressed);

        mIsPttPressed = pressed;
        if (!mIsPttPressed)
        {
            playBonk(false);
        }
    }

    @SuppressWarnings("unused")
    private void startCallActivity(String number)
    {
        Intent intent = new Intent(this, PrivateCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("address", number);
        startActivity(intent);
    }

    /**
     * Foreground helpers: the Method handles are looked up once by initForFgBgSerivce, and either
     * the start and stop handles are both set, or both are null and mSetForeground is set.
     */
    private NotificationManager mNM;

    private Method mSetForeground;

    private Method mStartForeground;

    private Method mStopForeground;

    /**
     * Parameter types for the getMethod lookups: setForeground(boolean), startForeground(int,
     * Notification) and stopForeground(boolean).
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class
    };

    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class
    };

    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class
    };

    /**
     * Argument arrays reused on every invocation instead of being allocated per call.
     */
    private Object[] mSetForegroundArgs = new Object[1];

    private Object[] mStartForegroundArgs = new Object[2];

    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Prefers startForeground and stopForeground; if either is missing, both handles are cleared
     * and setForeground is looked up, and an IllegalStateException is thrown if that is missing
     * too.
     */
    private void initForFgBgSerivce()
    {
		 mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 try 
		 {
		     mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
		     mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		 } 
		 catch (NoSuchMethodException e) 
		 {
		    mStopForeground = mStartForeground = null;
		    try 
		    {
		        mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
		    } 
		    catch (NoSuchMethodException ee) 
		    {
		        throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		    }
		 }
    }

    /**
     * Invokes the method on this service and logs, without rethrowing, any invocation or access
     * failure, so callers cannot tell whether it worked.
     */
    void invokeMethod(Method method, Object[] args)
    {
        try
        {
            method.invoke(this, args);
        }
        catch (InvocationTargetException e)
        {
            OLog.e(TAG, "Unable to invoke method", e);
        }
        catch (IllegalAccessException e)
        {
            OLog.e(TAG, "Unable to invoke method", e);
        }
    }
    
	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    if (mStartForeground != null){
	    	// The id is boxed into the shared argument array before startForeground(int,
	    	// Notification) is invoked.
	    	mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        invokeMethod(mStartForeground, mStartForegroundArgs);
	    }
	    else {
	    	/* Fall back on the old API. */
	        mSetForegroundArgs[0] = Boolean.TRUE;
	        // On the older path the service is marked foreground and the notification is then
	        // posted separately through mNM.
	        invokeMethod(mSetForeground, mSetForegroundArgs);
	        mNM.notify(id, notification);
	    }
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null){
	    	// Passing TRUE makes stopForeground remove the notification as well.
	    	mStopForegroundArgs[0] = Boolean.TRUE;
	        invokeMethod(mStopForeground, mStopForegroundArgs);
	    }
	    else {
	    	// Fall back on the old API.  Note to cancel BEFORE changing the
	        // foreground state, since we could be killed at that point.
	        mNM.cancel(id);
	        mSetForegroundArgs[0] = Boolean.FALSE;
	        invokeMethod(mSetForeground, mSetForegroundArgs);
	    }
	}
	
	/**
	 * Cancels the notification by id only when mNM exists, that is after initForFgBgSerivce has
	 * run.
	 */
	void removeFgServiceNotification(int id) {
		if (mNM != null) {
			mNM.cancel(id);
		}
	}

}
