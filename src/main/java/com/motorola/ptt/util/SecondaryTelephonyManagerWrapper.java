package com.motorola.ptt.util;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.reflect.Method;

/**
 * The telephony manager of a second SIM ("phone2" system service), whose class is not in the
 * SDK; its getCallState() and listen(PhoneStateListener, int) are called by reflection. When a
 * call fails, the error is logged and the phone counts as idle.
 */
public class SecondaryTelephonyManagerWrapper {
    private static final String TAG = "SecondaryTelephonyManagerWrapper";

    private final Object mManager;

    public SecondaryTelephonyManagerWrapper(Object manager) {
        mManager = manager;
    }

    public int getCallState() {
        try {
            Method m = mManager.getClass().getMethod("getCallState");
            return (Integer) m.invoke(mManager);
        } catch (Exception e) {
            OLog.e(TAG, "getCallState failed", e);
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    public void listen(PhoneStateListener listener, int events) {
        try {
            Method m = mManager.getClass().getMethod("listen", PhoneStateListener.class,
                    int.class);
            m.invoke(mManager, listener, events);
        } catch (Exception e) {
            OLog.e(TAG, "listen failed", e);
        }
    }
}
