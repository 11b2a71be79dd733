/*
 * Process-wide setup and shared state for the push-to-talk app: a static initializer loads the
 * native libraries, and onCreate builds the dispatch stack from an NdmRil, an XmppRil when the
 * Omega server resource flag is set, and IdenDispatchPhone. Service-state changes from ipDispatch
 * reach MyHandler, which on state 0 sets the speaker, syncs contacts and activates the Omega
 * account, and on state 1 checks for stored activation errors. The "service_enabled" preference
 * drives attach and detach through the change listener. Static helpers share the context,
 * sInstance and power-manager fields, which onCreate sets only on trial models. Wake locks are
 * kept per calling thread.
 */
package com.motorola.ptt;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.ptx.app.DispatchCallTracker;
import com.motorola.ptt.sync.ContactManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;

import java.lang.reflect.Method;
import java.util.List;

public class MainApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    static {
        // The four loads share one try, so if any library fails the ones after it are not
        // attempted; the Throwable is only logged, and the app starts anyway.
        try {
            System.loadLibrary("ACEAPP");
            System.loadLibrary("NDMAudio");
            System.loadLibrary("NDMAPP");
            System.loadLibrary("UFMIAPP");
        } catch (Throwable t) {
            OLog.e(MainApp.LOG_TAG, "Could not load one or all of the native libraries", t);
        }
    }

    public static final boolean DBG = false;

    /**
     * What value 24 means as the reply code for attach() is handled outside this class; MyHandler
     * has no case for it.
     */
    public static final int ATTACH_TO_WIFI_PTT = 24;
    public static final int FAIL_TO_ATTACH_PTT = 25;
    public static final boolean CONTACTS_SHARING_ENABLED = false;

    /**
     * Message code under which ipDispatch reports service-state changes to mHandler; onCreate also
     * posts it once itself with the current state.
     */
    private static final int SERVICE_STATE_CHANGED = 7;
    private MainService.MainServiceBinder mMainServiceBinder;
    /**
     * Created when the Application object is built, so it is bound to the main thread's Looper and
     * handleMessage runs there.
     */
    private MyHandler mHandler = new MyHandler();
    public static final int WAKE_STATE_SLEEP = 0;
    public static final int WAKE_STATE_PARTIAL = 1;
    public static final int WAKE_STATE_FULL = 2;

    public static String sManifestPackage;

    public static final String LOG_TAG = "MainApp";
    public static boolean sContactsSynced = false;

    /**
     * One full and one partial wake lock plus the WAKE_STATE_* value last applied, kept for a
     * single thread so that updateWakeState can tell whether a request changes anything.
     */
    private static class WakeLocks {
        PowerManager.WakeLock mWakeLock;
        PowerManager.WakeLock mPartialWakeLock;
        int mWakeState = WAKE_STATE_SLEEP;
    }

    /**
     * Each thread that calls requestWakeState gets its own WakeLocks, so a request from one thread
     * never releases locks taken by another.
     */
    public static ThreadLocal<WakeLocks> sThreadLocal = new ThreadLocal<WakeLocks>();

    private boolean mPttServiceEnabled = true;
    private PttPhotoLoader mPhotoLoader = null;
    public AudioModeManager mAudioModeManager;

    /**
     * Loaded from boolean resources in onCreate, before the trial-model check; the initial values
     * apply only if onCreate has not run yet.
     */
    private static boolean mIsOmegaServerEnabled = true;
    private static boolean mShouldRequestAddressRecordsViaXmpp = true;

    private static boolean mIsPTXEnabled = false;

    private ProximityListener mProximityListener;

    public Dispatch ipDispatch;

    /**
     * Intent that resolves to the device's home-screen activity; isHomeActivityTaskPresent uses it
     * to learn the home activity's class name.
     */
    private static final Intent sHomeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVICE_STATE_CHANGED: {
                    AsyncResult ar = (AsyncResult) msg.obj;
                    DispatchServiceState dss = (DispatchServiceState) ar.result;
                    // Only states 0 and 1 are acted on; every other state is ignored.
                    switch (dss.getState()) {
                        // State 0 is the state isAttached treats as attached: the speaker route is
                        // set, contacts are synced from the account, and then Omega activation
                        // starts, in that order.
                        case 0: {
                            mAudioModeManager.setSpeaker();
                            ContactManager.syncContactsFromAccount(false);
                            mOmegaAccountActivator.activate();
                            break;
                        }
                        // State 1 reads the stored activation error and may show the SIM-blocked
                        // or DIG-blocked dialog.
                        case 1: {
                            checkActivationErrorStatus();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Bound by bindNdmService; the binder is cast to MainService.MainServiceBinder, which works
     * only because the service runs in this process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            OLog.i(LOG_TAG, "onServiceConnected, ready to roll!");
            mMainServiceBinder = (MainService.MainServiceBinder) service;
            // When PTX is enabled, a new DispatchCallTracker is created and started each time the
            // service connects.
            if (isPTXEnabled()){
                DispatchCallTracker tracker = DispatchCallTracker.newInstance(MainApp.this);
                tracker.start();
            }
        }

        // Clearing the binder makes getMainServiceBinder return null until the service reconnects.
        public void onServiceDisconnected(ComponentName className) {
            OLog.e(LOG_TAG, "onServiceDisconnected, this should never happen!");
            mMainServiceBinder = null;
        }
    };
    /**
     * Application context, set in onCreate after the trial-model check; the static dialog helpers
     * with no Context argument and the activation-error accessors depend on it.
     */
    static private Context context;
    static private MainApp sInstance;
    /**
     * IPowerManager proxy obtained by reflection in onCreate; it stays null if the lookup fails,
     * and pokeScreen then does nothing.
     */
    private static Object sPowerManagerService;
    static private PowerManager sPowerManager;
    public OmegaAccountActivator mOmegaAccountActivator;

    public MainApp() {
    }

    /**
     * Detaches with false and then attaches again, handing ipDispatch a reply message for mHandler
     * with code ATTACH_TO_WIFI_PTT.
     */
    public void attach() {
        ipDispatch.detach(false);
        ipDispatch.attach(mHandler.obtainMessage(ATTACH_TO_WIFI_PTT));
    }

    /**
     * detach passes true here, unlike the false used just before attaching in attach().
     */
    public void detach() {
        ipDispatch.detach(true);
    }


    @Override
    public void onCreate() {
        sManifestPackage = getPackageName();
        // Read before the trial-model check, so isOmegaServerEnabled and
        // shouldRequestAddressRecordsViaXmpp are valid even when the rest of setup is skipped.
        mIsOmegaServerEnabled = getResources().getBoolean(R.bool.is_omega_server_enabled);
        mShouldRequestAddressRecordsViaXmpp = getResources().getBoolean(R.bool.should_request_address_records_via_xmpp);

        // On non-trial models setup stops here: sInstance, context, the power manager and
        // ipDispatch stay null.
        if (!DeviceProfile.isTrialModel()){
            return;
        }
        sInstance = this;

        AsyncResult ar;

        NdmAccount.Initialize(this);
        NdmSettings.getInstance(this).refresh();

        // The NDM service is bound only after the legal text has been accepted for the running
        // version; otherwise binding is left to the code that records acceptance.
        if (checkLegalAccepted()) {
            bindNdmService();
        }

        // Needed by createWakeLocks; requestWakeState relies on this having run before it is
        // called.
        sPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Fetches the "power" binder through the ServiceManager class and turns it into an
        // IPowerManager proxy with Stub.asInterface, both by reflection; any failure is logged and
        // leaves sPowerManagerService null.
        try {
            ClassLoader classLoader = this.getClassLoader();
            Class c = classLoader.loadClass("android.os.ServiceManager");
            Method m = c.getDeclaredMethod("getService", new Class[] { String.class });
            m.setAccessible(true);
            IBinder binder = (IBinder)m.invoke(null, new Object[] { "power" });
            c = classLoader.loadClass("android.os.IPowerManager$Stub");
            m = c.getDeclaredMethod("asInterface", new Class[] { IBinder.class });
            m.setAccessible(true);
            sPowerManagerService = m.invoke(null, new Object[] { binder });
        } catch (Exception ex) {
            OLog.e(LOG_TAG, ex.toString());
        }

        // The proximity sensor is started here and stopped again at the end of onCreate, only on
        // the manufacturer and model checked below; the callback passed ignores its events.
        mProximityListener = new ProximityListener(MainApp.this);
        ProximityListener.ProximitySensorListener mProximitySensorListener = new ProximityListener.ProximitySensorListener() {
            @Override
            public void onFaceplant(boolean state) {
            }
        };
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")
                                && (DeviceProfile.getModel().equalsIgnoreCase("MB886"))) {
            getProximityListener().startProximitySensor(mProximitySensorListener);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Default true: with no stored value the service counts as enabled.
        mPttServiceEnabled = sharedPreferences.getBoolean("service_enabled", true);

        if (NdmAccount.getCurrentNdmAccount() != null) {
            // listen for enable/disable changes in the preference screen
            // only after we have been configured
            enableServiceEnabledListener(true);
        }

        // The PTX flag is read once here; later changes to the preference are not picked up by
        // isPTXEnabled.
        mIsPTXEnabled = sharedPreferences.getBoolean("preference_ptx_enabled", true);

        context = getApplicationContext();

        // The stored log level overrides the default that OLog computes for this context.
        OLog.setLogLevel(sharedPreferences.getInt("preference_olog_dbg_level", OLog.getDefaultLogLevel(this)));

        if (sharedPreferences.getBoolean("preference_olog_customer_logging_enabled", false)) {
            OLog.enableCustomerLogging();
        }

        // NdmRil is always created; XmppRil is created only when the Omega server is enabled,
        // otherwise IdenDispatchPhone receives null.
        NdmRil ipDispatchCm = new NdmRil(this);
        XmppRil ril = null;
        if (mIsOmegaServerEnabled){
            ril = new XmppRil(this);
        }

        StatisticsLogger sl = new StatisticsLogger(this);

        // Registering before the initial message is posted means later state changes from the
        // dispatch stack also reach MyHandler.
        ipDispatch = new IdenDispatchPhone(this, ipDispatchCm,ril);
        ipDispatch.registerForDispatchServiceStateChanged(mHandler,
                SERVICE_STATE_CHANGED, null);

        mAudioModeManager = new AudioModeManager(this);

        mPhotoLoader = new PttPhotoLoader(this);

        mOmegaAccountActivator = new OmegaAccountActivator(this);

        // Wraps the current state the same way the dispatch stack would, so MyHandler runs its
        // state-0 or state-1 actions once at startup even if no change event ever arrives.
        DispatchServiceState dss = ipDispatch.getDispatchServiceState();
        ar = new AsyncResult(null, dss, null);

        // Posted rather than handled inline, so MyHandler runs it after onCreate returns, once
        // context, mAudioModeManager and mOmegaAccountActivator are all set.
        mHandler.sendMessage(mHandler.obtainMessage(SERVICE_STATE_CHANGED,
                ar));
        // sending intent to update Widgets status;
        Intent widgetIntent = new Intent(
                "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
        sendBroadcast(widgetIntent);
        
        // Same device test as above, so the sensor is stopped only where it was started.
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")
                    && (DeviceProfile.getModel().equalsIgnoreCase("MB886"))) {
            getProximityListener().stopProximitySensor(mProximitySensorListener);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // forceStopProximitySensor is called without a null check; mProximityListener is null when
        // onCreate returned early on a non-trial model.
        mProximityListener.forceStopProximitySensor();
    }

    /**
     * Acceptance is stored as a string under VERSION_LEGAL_INFO_ACCEPTED and counts when it
     * contains the current versionName, e.g. stored "2.1.5" with versionName "2.1" gives true.
     */
    public boolean checkLegalAccepted() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean legalAccepted = false;
        String versionLegalAppInfo = sharedPreferences.getString(
                "VERSION_LEGAL_INFO_ACCEPTED", null);

        // Nothing stored, or a package lookup that fails, yields false.
        if (versionLegalAppInfo != null) {
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if (versionLegalAppInfo.contains(versionName)) {
                    legalAccepted = true;
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return legalAccepted;
    }

    /**
     * BIND_AUTO_CREATE starts MainService if it is not running; mConnection receives the binder
     * when the service connects.
     */
    public void bindNdmService() {
        bindService(new Intent(this, MainService.class), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Applies mPttServiceEnabled: false detaches the dispatch stack, true runs attach(), which
     * detaches and then attaches again.
     */
    private void setEnabled() {
        if (!mPttServiceEnabled) {
            detach();
        } else {
            attach();
        }
    }

    /**
     * onCreate registers only when an NDM account exists, so callers must pass true once an
     * account is configured and false to stop following changes.
     */
    public void enableServiceEnabledListener(boolean enableServiceEnabledListener) {
        // listen for changes in the service enabled option
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (enableServiceEnabledListener) {
            sp.registerOnSharedPreferenceChangeListener(this);
        } else {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Only the "service_enabled" key is handled; attach or detach runs only when the new value
     * differs from mPttServiceEnabled, so rewriting the same value does nothing.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("service_enabled")) {
            boolean pref = sharedPreferences.getBoolean("service_enabled", true);
            if (pref != mPttServiceEnabled) {
                mPttServiceEnabled = pref;
                setEnabled();
            }
        }
    }

    /**
     * Null until onCreate passes the trial-model check.
     */
    public static MainApp getInstance() {
        return sInstance;
    }

    /**
     * commit() writes synchronously and blocks the calling thread until the value is stored.
     */
    public void saveLoginAttemptState(int value) {
        // get the state shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("preference_login_attempt_status", value);
        editor.commit();
    }

    public static void requestWakeState(int state) {
        requestWakeState(state, LOG_TAG);
    }

    /**
     * The tag is used only when this thread's wake locks are first created; later calls on the
     * same thread keep the first tag.
     */
    public static void requestWakeState(int state, String tag) {

        OLog.v(LOG_TAG, "requestWakeState, state = " + state + " from thread = "
                + Thread.currentThread().getId());

        // Lazily creates this thread's locks from sPowerManager, which onCreate must have set.
        WakeLocks wakeLocks = sThreadLocal.get();

        if (wakeLocks == null) {
            wakeLocks = createWakeLocks(tag);
            sThreadLocal.set(wakeLocks);
        }

        if (wakeLocks != null) {
            updateWakeState(state, wakeLocks);
        }
    }

    /**
     * Calls userActivityWithForce(uptime, false, true) on the reflected power service; if the
     * method is absent or the call fails, the exception is logged and nothing else happens.
     */
    public static void pokeScreen() {
        if (sPowerManagerService != null) {
            try {
                Class c = sPowerManagerService.getClass();
                Method m = c.getDeclaredMethod("userActivityWithForce", new Class[] { long.class,
                        boolean.class, boolean.class });
                m.setAccessible(true);
                m.invoke(sPowerManagerService, new Object[] { SystemClock.uptimeMillis(), false,
                        true });
            } catch (Exception ex) {
                OLog.e(LOG_TAG, "Could not invoke a method" + ex.toString());
            }
        }
    }

    /**
     * Moves a thread's locks to the requested state; a request equal to the current state does
     * nothing, and values other than 0, 1 and 2 change no lock but are still stored as the state.
     */
    private static void updateWakeState(int ws, WakeLocks wakeLocks) {
        if (wakeLocks.mWakeState != ws) {
            final PowerManager.WakeLock wakeLock = wakeLocks.mWakeLock;
            final PowerManager.WakeLock partialWakeLock = wakeLocks.mPartialWakeLock;

            // The new lock is acquired before the other is released, so the device never passes
            // through a moment with neither lock held, e.g. PARTIAL to FULL: acquire full, then
            // release partial, state becomes 2.
            switch (ws) {
                case WAKE_STATE_SLEEP: {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }
                    break;
                }
                case WAKE_STATE_PARTIAL: {
                    partialWakeLock.acquire();

                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    break;
                }
                case WAKE_STATE_FULL: {
                    wakeLock.acquire();

                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }
                    break;
                }
            }

            // Recorded after the switch, so the next identical request is skipped.
            wakeLocks.mWakeState = ws;
        }
    }

    /**
     * Called from MyHandler when the service state is 1; both checks use the same stored error
     * string.
     */
    private void checkActivationErrorStatus() {
        // Defaults to "" when nothing is stored, so neither branch runs and equals never sees
        // null.
        String error = getOmegaActivationError();
        if (error.equals("OMEGA_SIM_BLOCKED")) {
            OLog.v(LOG_TAG, "STATE_OUT_SERVICE: SIM is LOCKED");
            showSimBlockedDialog();
        }

        // For this error the account is removed before the dialog is shown.
        if (error.equals("OMEGA_DIG_NOT_SUPPORTED")) {
            OLog.d(LOG_TAG, "checkActivationErrorStatus, DIG not supported");

            // Delete DIG Account
            AccountHelper.removeAccount(this);

            showDigBlockedDialog();
        }
    }


    /**
     * Both locks use ON_AFTER_RELEASE, and the full lock also ACQUIRE_CAUSES_WAKEUP, so taking it
     * turns the screen on.
     */
    private static WakeLocks createWakeLocks(String tag) {
        WakeLocks wakeLocks = new WakeLocks();

        wakeLocks.mWakeLock = sPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, tag);
        // Not reference-counted: repeated acquire calls from updateWakeState do not stack, and one
        // release frees the lock.
        wakeLocks.mWakeLock.setReferenceCounted(false);

        wakeLocks.mPartialWakeLock = sPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, tag);
        wakeLocks.mPartialWakeLock.setReferenceCounted(false);

        return wakeLocks;
    }

    /**
     * Null until mConnection has connected, and again after a disconnect.
     */
    public MainService.MainServiceBinder getMainServiceBinder() {
        return mMainServiceBinder;
    }

    public Dispatch getIpDispatch() {
        return ipDispatch;
    }

    /*
     * Starts an early wakeup ("Sand Ping") of the given target. Group targets
     * (starting with '#') are skipped.
     */
    public void startEarlyWakeupOfTarget(String target) {
        OLog.v(LOG_TAG, "startEarlyWakeupOfTarget, target = " + target);

        if (TextUtils.isEmpty(target)) {
            return;
        }

        // Skipped when ipDispatch is null, which is the case on non-trial models;
        // stopEarlyWakeupOfTarget passes the same first argument, 1.
        if (!target.startsWith("#") && ipDispatch != null) {
            ipDispatch.startSandPing(1, target, 20000);
        }
    }

    public void stopEarlyWakeupOfTarget() {
        OLog.v(LOG_TAG, "stopEarlyWakeupOfTarget");
        if (ipDispatch != null) {
            ipDispatch.stopSandPing(1);
        }
    }

    public ProximityListener getProximityListener() {
        return mProximityListener;
    }

    public static boolean isOmegaServerEnabled(){
        return mIsOmegaServerEnabled;
    }

    public static boolean isPTXEnabled(){
        return mIsPTXEnabled;
    }

    public static boolean shouldRequestAddressRecordsViaXmpp() {
        return mShouldRequestAddressRecordsViaXmpp;
    }

    /**
     * Attached means the dispatch state equals 0, the same value that triggers speaker setup and
     * contact sync in MyHandler.
     */
    public boolean isAttached() {
        Dispatch ipDispatch = getIpDispatch();
        if (ipDispatch != null &&
            ipDispatch.getDispatchServiceState()
                            .getState() == 0){
            return true;
        }
        return false;
    }

    public PttPhotoLoader getPhotoLoader() {
        return mPhotoLoader;
    }

    /**
     * This function obtains the HOME screen task name and computes if this task
     * is executing.
     * 
     * @param context Call it with application context.
     * @return boolean is HOME screen task running
     */
    public boolean isHomeActivityTaskPresent(Context context) {
        boolean retVal = false;

        PackageManager pm = context.getPackageManager();
        ResolveInfo rri;
        ActivityInfo ai;
        try {
            // Only a SecurityException is caught; other failures propagate to the caller.
            rri = pm.resolveActivity(sHomeIntent, 0);
            ai = rri.activityInfo;

            if (ai != null) {
                String homeName = ai.name;
                ActivityManager mActivityManager = (
                        ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Looks at up to 100 running tasks and returns true on the first whose base
                // activity has the home activity's class name.
                List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(100);
                if (taskList != null) {
                    for (int i = 0; i < taskList.size(); i++) {
                        ActivityManager.RunningTaskInfo ti = taskList.get(i);
                        String cName = ti.baseActivity.getClassName();
                        if (cName != null && cName.equals(homeName)) {
                            retVal = true;
                            break;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            OLog.e(LOG_TAG, "isHomeActivityTaskPresent"
                    + ", caller doesn't have the GET_TASKS permission", e);
        }
        return retVal;
    }


    /**
     * Returns true for volume-down or volume-up presses, including repeats, though only the first
     * press opens the dialog; for the other keys listed below only the camera key, when it is the
     * PTT key, returns true.
     */
    public static boolean showVolumeSettingDialog(Context context, int keyCode, KeyEvent event) {
        boolean handled = false;

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Show the dialog only on the initial press, not on key repeats.
            if (event.getRepeatCount() <= 0) {
                VolumeSettingDialog dlg = new VolumeSettingDialog(context);
                if (dlg != null) {
                    dlg.show();
                }
            }
            handled = true;
        } else if (PttUtils.isPttKeycode(keyCode, context)) {
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                // the camera key is consumed when it is configured as the PTT key
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Uses the static context, so it needs onCreate to have run; like the other helpers it opens
     * LoggedOutActivity with a title, a message and a distinct dlg_type, here 2.
     */
    public static void showSimBlockedDialog() {
        Intent i = new Intent();
        i.setClass(context, LoggedOutActivity.class);
        i.putExtra("dlg_title", context.getString(R.string.app_name));
        i.putExtra("dlg_message", context.getString(R.string.sim_blocked_message));
        i.putExtra("dlg_type", 2);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // Activity, such as the application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showSimBlockedDialog, could not start activity", e);
        }
    }

    /**
     * Same pattern as showSimBlockedDialog, with dlg_type 3 and the DIG message.
     */
    public static void showDigBlockedDialog(){
        Intent i = new Intent();
        i.setClass(context, LoggedOutActivity.class);
        i.putExtra("dlg_title", context.getString(R.string.app_name));
        i.putExtra("dlg_message", context.getString(R.string.dig_blocked_message));
        i.putExtra("dlg_type", 3);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showDigBlockedDialog, could not start activity", e);
        }
    }

    /**
     * Unlike the two helpers above, the caller supplies the Context; dlg_type 1.
     */
    public static void showNotAuthorizedDialog(Context context) {
        Intent i = new Intent();
        i.setClass(context, LoggedOutActivity.class);
        i.putExtra("dlg_title", context.getString(R.string.login_activity_loginfail_title));
        i.putExtra("dlg_message",
                context.getString(R.string.login_activity_loginfail_text_pwonly));
        i.putExtra("dlg_type", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showNotAuthorizedDialog, could not start activity", e);
        }
    }

    /**
     * dlg_type 0, the logged-out message.
     */
    public static void showLoggedOutDialog(Context context) {
        Intent i = new Intent();
        i.setClass(context, LoggedOutActivity.class);
        i.putExtra("dlg_title", context.getString(R.string.app_name));
        i.putExtra("dlg_message", context.getString(R.string.logged_out_dlg_message));
        i.putExtra("dlg_type", 0);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showLoggedOutDialog, could not start activity", e);
        }
    }

    /**
     * dlg_type 4, asking the user to change the password for a new account.
     */
    public static void showChangePasswdDialog(Context context) {
        Intent i = new Intent();
        i.setClass(context, LoggedOutActivity.class);
        i.putExtra("dlg_title",
                context.getString(R.string.login_activity_change_password_button));
        i.putExtra("dlg_message", context.getString(R.string.change_password_new_acct));
        i.putExtra("dlg_type", 4);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showChangePasswdDialog, could not start activity", e);
        }
    }

    /**
     * dlg_type 5, subscription expired.
     */
    public static void showSubExpiredDialog(Context context) {
        Intent i = new Intent();
        i.setClass(context, LoggedOutActivity.class);
        i.putExtra("dlg_title", context.getString(R.string.sub_expired_title));
        i.putExtra("dlg_message", context.getString(R.string.sub_expired_message));
        i.putExtra("dlg_type", 5);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showSubExpiredDialog, could not start activity", e);
        }
    }

    /**
     * dlg_type 6, subscription network error.
     */
    public static void showSubNetworkErrorDialog(Context context) {
        Intent i = new Intent();
        i.setClass(context, LoggedOutActivity.class);
        i.putExtra("dlg_title", context.getString(R.string.login_activity_ok_button));
        i.putExtra("dlg_message", context.getString(R.string.sub_network_error));
        i.putExtra("dlg_type", 6);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showSubNetworkErrorDialog, could not start activity", e);
        }
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit in the package's ApplicationInfo; returns false if the package
     * cannot be found.
     */
    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return debuggable;
    }

    /**
     * Reads through the static context; "" means no error is stored.
     */
    public static String getOmegaActivationError() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("preference_server_activation_error", "");
    }

    /**
     * Stored synchronously with commit(), so checkActivationErrorStatus sees the new value as soon
     * as this returns.
     */
    public static void setOmegaActivationError(String error) {
        OLog.d(LOG_TAG, "setOmegaActivationError, error = " +  error);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("preference_server_activation_error", error);
        editor.commit();
    }

    /**
     * True only for the pripww package name; false before onCreate has set sManifestPackage.
     */
    public static boolean isSubscriptionModeOn() {
        return "com.motorola.ptt.pripww".equals(sManifestPackage);
    }

    /**
     * False only for the plain com.motorola.ptt package; any other package name, and a null one
     * before onCreate runs, gives true.
     */
    public static boolean isInviteFriendsFeatureOn() {
        return !"com.motorola.ptt".equals(sManifestPackage);
    }
}
