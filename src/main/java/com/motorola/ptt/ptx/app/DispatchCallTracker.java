/*
 * Tracks the current dispatch private call and reports its lifecycle to PTXApp. newInstance
 * creates the single tracker that getInstance returns. start then fetches the service binder and
 * Dispatch from MainApp, registers handler for state-change and disconnect messages, and replays
 * the current detailed state. Each state message drives a PTXApp callback (PcInit, PcPermitXmt,
 * PcInhibitXmt or PcEnd) and updates the shared mInPc, mListening and mLastNumber fields that the
 * query methods read. getCurrentPTT and the PTT key methods depend on start having set ipDispatch
 * and mMainServiceBinder.
 */
package com.motorola.ptt.ptx.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

import java.util.List;

public class DispatchCallTracker {
    private final static boolean LOCAL_LOGD = false;

    private static final String TAG = "MOT/PTX DispatchCallTracker";

    private MainService.MainServiceBinder mMainServiceBinder;

    private Dispatch ipDispatch;

    private Context mContext;

    /**
     * The single instance. It stays null until newInstance runs, and a later newInstance call
     * returns it without using the new context.
     */
    private static DispatchCallTracker mTracker = null;

    private boolean mStarted = false;

    private boolean mInPc = false;

    private boolean mListening = false;

    /**
     * Peer number of the current or most recent private call. endPc does not clear it, so it stays
     * readable after the call ends.
     */
    private String mLastNumber = null;

    private static final int DISPATCH_STATE_CHANGED = 1;

    private static final int DISPATCH_DISCONNECT = 2;

    private void log(String str) {
        if (LOCAL_LOGD) {
            OLog.d(TAG, "[LOG] " + str);
        }
    }

    private DispatchCallTracker(Context context) {
        mContext = context;
    }

    public static DispatchCallTracker newInstance(Context context) {
        if (mTracker == null) {
            mTracker = new DispatchCallTracker(context);
        }
        return mTracker;
    }

    public static DispatchCallTracker getInstance() {
        return mTracker;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the tracker. So
     * newInstance must run on a thread with a Looper, and state messages are handled on that
     * thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DISPATCH_STATE_CHANGED:
                onDispatchStateChanged((AsyncResult) msg.obj);
                break;

            case DISPATCH_DISCONNECT:
                onDispatchDisconnect((AsyncResult) msg.obj);
                break;
            }
        }
    };

    private void onDispatchStateChanged(AsyncResult r) {
        DispatchCall.State state = (DispatchCall.State) r.result;
        onDispatchStateChanged(state);
    }

    private void onDispatchStateChanged(DispatchCall.State state) {
        log("onDispatchStateChanged, " + state);
        // mInPc is set for every state, so IDLE and DISCONNECTED always pass endPc's check and
        // reach PcEnd. mListening is true only while LISTENING.
        mInPc = true;
        mListening = false;

        switch (state) {
        case IDLE:
            log("onDispatchStateChanged-->Clearing all pc, IDLE");
            endPc();
            break;

        case CONNECTING:
            log("onDispatchStateChanged-->new PC");
            // Refreshes the peer number before PcInit, so the number is known when the call is set
            // up.
            getCurrentPTT();
            PTXApp.getInstance().PcInit();
            break;

        case TALKING:
            log("onDispatchStateChanged-->PcPermitXmt");
            PTXApp.getInstance().PcPermitXmt(true);
            break;

        case LISTENING:
            mListening = true;
            break;

        case TALK_INHIBIT:
        case LISTEN_INHIBIT:
            log("onDispatchStateChanged-->PcInhibitXmt");
            PTXApp.getInstance().PcInhibitXmt();
            break;

        case DISCONNECTED:
            log("onDispatchStateChanged-->Clearing all pc, DISCONNECTED");
            endPc();
            break;

        default:
            break;
        }
    }

    private void onDispatchDisconnect(AsyncResult r) {
        log("onDispatchDisconnect, endPc");
        endPc();
    }

    public void start() {
        // mStarted is set before the service check. If no binder or dispatch exists yet, a later
        // start call still returns early and nothing gets registered.
        if (mStarted) {
            OLog.e(TAG, "Error! Dispatch call tracker already started before");
            return;
        }
        mStarted = true;

        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        ipDispatch = MainApp.getInstance().getIpDispatch();
        if (mMainServiceBinder != null && ipDispatch != null) {
            log("there is a service started before");
            ipDispatch.registerForDispatchStateChanged(handler, DISPATCH_STATE_CHANGED, null);
            ipDispatch.registerForDispatchDisconnect(handler, DISPATCH_DISCONNECT, null);
            // Replays the current state so a call already in progress is picked up without waiting
            // for the next change.
            onDispatchStateChanged(mMainServiceBinder.getDispatchDetailState());
        } else {
            log("There is no service when tracker is started !!!");
        }
    }

    public boolean inDispatch() {
        return mInPc;
    }

    public boolean isIdle() {
        // Idle only when no dispatch call is tracked and the telephony call state is idle; a
        // missing TelephonyManager counts as idle.
        if (!mInPc) {
            TelephonyManager mgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            return (mgr == null || mgr.getCallState() == TelephonyManager.CALL_STATE_IDLE);
        }
        return false;
    }

    public boolean inPc() {
        return mInPc;
    }

    private void endPc() {
        if (mInPc) {
            // Does nothing when no call is tracked. Otherwise it fills a missing number first, and
            // PcEnd runs even if the number is still null.
            if (TextUtils.isEmpty(mLastNumber))
                getCurrentPTT();
            /*
             * We clear all the PTX data even null number
             */
            PTXApp.getInstance().PcEnd();
            mInPc = false;
            mListening = false;
        }
    }

    public boolean isListening() {
        return mListening;
    }

    /**
     * Resets mLastNumber, then, unless dispatch is IDLE, stops at the first non-null alive
     * connection of the foreground call. A group connection leaves the number null. For example,
     * [dead private, alive group, alive private] stops at index 1 and returns null.
     */
    public String getCurrentPTT() {
        mLastNumber = null;
        if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            List<DispatchConnection> cons = ipDispatch.getForegroundDispatchCall().getConnections();
            int size = cons.size();
            for (int i = 0; i < size; i++) {
                DispatchConnection c = cons.get(i);
                if (c != null && c.isAlive()) {
                    OLog.d(TAG, "Alive connectinon is " + i);
                    if (!(c instanceof GroupCallConnection)) {
                        mLastNumber = c.getAddress();
                    }
                    break;
                }
            }
        }
        return mLastNumber;
    }

    public String getLastPTT() {
        // Re-queries only during a call with no known number; otherwise it returns the cached
        // value, including after the call has ended.
        if (mInPc && TextUtils.isEmpty(mLastNumber)) {
            getCurrentPTT();
        }

        return mLastNumber;
    }

    public void newPc() {
        mInPc = true;
        getCurrentPTT();
    }

    public String getMyMobile() {
        String mobile = null;
        TelephonyManager mgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mobile = mgr.getLine1Number();
        }

        return mobile;
    }

    public String getMyPtt() {
        String ptt = null;
        if (ipDispatch != null) {
            ptt = ipDispatch.getDispatchId();
        }

        return ptt;
    }

    /**
     * Sends a PTT key-down with optional text to the service. A rejected floor request is only
     * logged, and with no binder nothing happens.
     */
    public void onPttDown(String vtext) {
        if (mMainServiceBinder != null) {
            if (!mMainServiceBinder.processPttKeyEvent(KeyEvent.ACTION_DOWN, vtext)) {
                log("sessionControl, floordraw is rejected");
            }
        }
    }

    public void onPttUp() {
        if (mMainServiceBinder != null) {
            if (!mMainServiceBinder.processPttKeyEvent(KeyEvent.ACTION_UP, null)) {
                log("sessionControl, floordraw is rejected");
            }
        } else {
            OLog.e(TAG, "onPttUp, cannot release floor, mMainServiceBinder is null!");
        }
    }
}
