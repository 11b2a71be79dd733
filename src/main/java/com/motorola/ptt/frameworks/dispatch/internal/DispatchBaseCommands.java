/*
 * Holds the radio state and the handlers that want dispatch events, for subclasses to notify. The
 * registerFor methods add to lists that keep every handler. The setOn methods and
 * registerForMissedCallEvents each keep a single Registrant, which the next call replaces.
 * Radio-state changes and radio-state registration take the same lock, so a registration cannot
 * interleave with a state change.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.os.Handler;

import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.Registrant;
import com.motorola.ptt.frameworks.os.RegistrantList;

/**
 * Keeps the radio state and the registrants of a {@link DispatchCommandsInterface}; subclasses
 * notify them when the technology reports an event.
 */
public abstract class DispatchBaseCommands implements DispatchCommandsInterface {

    protected Context mContext;

    /**
     * Volatile so getDispatchRadioState can read it without taking mStateMonitor; it is written
     * only in setRadioState, under the lock.
     */
    private volatile DispatchRadioState mRadioState = DispatchRadioState.RADIO_UNAVAILABLE;

    private final Object mStateMonitor = new Object();

    private final RegistrantList mRadioStateChangedRegistrants = new RegistrantList();

    protected final RegistrantList mNetworkStateRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchCallStateRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchBusyRegistrants = new RegistrantList();

    protected final RegistrantList mCallEndedRegistrants = new RegistrantList();

    protected Registrant mRingRegistrant;

    protected Registrant mCallSentRegistrant;

    protected Registrant mCallStatusRegistrant;

    protected Registrant mCallMissedRegistrant;

    public DispatchBaseCommands(Context context) {
        mContext = context;
    }

    @Override
    public DispatchRadioState getDispatchRadioState() {
        return mRadioState;
    }

    /** Registrants are told only of a real change. */
    protected void setRadioState(DispatchRadioState newState) {
        synchronized (mStateMonitor) {
            if (mRadioState == newState) {
                return;
            }
            mRadioState = newState;
            // The notice carries no value, so registrants read the new state through
            // getDispatchRadioState. Notifying inside the lock keeps the order of notices the same
            // as the order of changes.
            mRadioStateChangedRegistrants.notifyRegistrants(new AsyncResult(null, null, null));
        }
    }

    @Override
    public void registerForRadioStateChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);

        synchronized (mStateMonitor) {
            mRadioStateChangedRegistrants.add(r);
            // A handler registered while the state already reports isReady() is told at once
            // instead of waiting for the next change.
            if (mRadioState.isReady()) {
                r.notifyRegistrant(new AsyncResult(null, null, null));
            }
        }
    }

    @Override
    public void registerForNetworkStateChanged(Handler h, int what, Object obj) {
        mNetworkStateRegistrants.add(h, what, obj);
    }

    @Override
    public void setOnCallRing(Handler h, int what, Object obj) {
        // Replaces any earlier ring handler, so only the latest one is kept.
        mRingRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void setOnCallSent(Handler h, int what, Object obj) {
        mCallSentRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void setOnCallStatus(Handler h, int what, Object obj) {
        mCallStatusRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void registerForDispatchCallStateChanged(Handler h, int what, Object obj) {
        mDispatchCallStateRegistrants.add(h, what, obj);
    }

    @Override
    public void registerForDispatchBusy(Handler h, int what, Object obj) {
        mDispatchBusyRegistrants.add(h, what, obj);
    }

    @Override
    public void registerForCallEnded(Handler h, int what, Object obj) {
        mCallEndedRegistrants.add(h, what, obj);
    }

    @Override
    public void registerForMissedCallEvents(Handler h, int what, Object obj) {
        mCallMissedRegistrant = new Registrant(h, what, obj);
    }
}
