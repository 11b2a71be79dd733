/*
 * Implements the registration half of Dispatch by keeping one RegistrantList per event. Each
 * registerFor method adds the handler, what and obj to its list, and each unregisterFor method
 * removes the handler from that same list. Subclasses fire an event through the matching protected
 * notify method, which hands the given object to that list's notifyResult. All lists are created
 * with the fields, so each is ready before the constructor body runs.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.os.Handler;

import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.os.RegistrantList;

/**
 * Keeps one registrant list per dispatch event. Subclasses report events through the
 * notify...P methods, which pass the given object on as AsyncResult.result.
 */
public abstract class DispatchPhoneBase implements Dispatch {

    /**
     * Stored as given, with no null check, and returned unchanged by getContext.
     */
    private final Context mContext;

    /**
     * Protected, like mUnknownDispatchConnectionRegistrants, so subclasses notify these two lists
     * directly; the other eight are private and reached only through the notify methods.
     */
    protected final RegistrantList mDispatchDisconnectRegistrants = new RegistrantList();

    protected final RegistrantList mUnknownDispatchConnectionRegistrants = new RegistrantList();

    private final RegistrantList mNewIncomingDispatchConnectionRegistrants =
            new RegistrantList();

    private final RegistrantList mDispatchStateRegistrants = new RegistrantList();

    private final RegistrantList mDispatchCallStatusRegistrants = new RegistrantList();

    private final RegistrantList mDispatchServiceStateRegistrants = new RegistrantList();

    private final RegistrantList mAttachStatusRegistrants = new RegistrantList();

    private final RegistrantList mAffiliationRegistrants = new RegistrantList();

    private final RegistrantList mNewPrivateIdRegistrants = new RegistrantList();

    private final RegistrantList mMissedCallRegistrants = new RegistrantList();

    /**
     * Protected, so only subclasses construct it; every registrant list starts empty.
     */
    protected DispatchPhoneBase(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void registerForDispatchDisconnect(Handler h, int what, Object obj) {
        // Registrants of this list are notified by subclasses through the protected field, since
        // this class has no notify method for disconnects.
        mDispatchDisconnectRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForDispatchDisconnect(Handler h) {
        mDispatchDisconnectRegistrants.remove(h);
    }

    @Override
    public void registerForIncomingDispatchConnection(Handler h, int what, Object obj) {
        mNewIncomingDispatchConnectionRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForIncomingDispatchConnection(Handler h) {
        mNewIncomingDispatchConnectionRegistrants.remove(h);
    }

    @Override
    public void registerForDispatchStateChanged(Handler h, int what, Object obj) {
        mDispatchStateRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForDispatchStateChanged(Handler h) {
        mDispatchStateRegistrants.remove(h);
    }

    @Override
    public void registerForDispatchServiceStateChanged(Handler h, int what, Object obj) {
        mDispatchServiceStateRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForDispatchServiceStateChanged(Handler h) {
        mDispatchServiceStateRegistrants.remove(h);
    }

    @Override
    public void registerForMissedCallNotification(Handler h, int what, Object obj) {
        mMissedCallRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForMissedCallNotification(Handler h) {
        mMissedCallRegistrants.remove(h);
    }

    @Override
    public void registerForAffiliationChanged(Handler h, int what, Object obj) {
        mAffiliationRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForAffiliationChanged(Handler h) {
        mAffiliationRegistrants.remove(h);
    }

    protected void notifyNewIncomingDispatchConnectionP(DispatchConnection c) {
        // Registrants get the new incoming DispatchConnection itself as the result.
        mNewIncomingDispatchConnectionRegistrants.notifyResult(c);
    }

    /** Listeners of DispatchStateChanged get the call state as the result. */
    protected void notifyDispatchCallStateChangedP(DispatchCall.State state) {
        mDispatchStateRegistrants.notifyResult(state);
    }

    protected void notifyDispatchCallStatusP(DispatchCallStatusData data) {
        // Registrants tell kinds of update apart by data.statusType, and read the affected
        // connection from data.dispatchConnection.
        mDispatchCallStatusRegistrants.notifyResult(data);
    }

    protected void notifyDispatchServiceStateChangedP(DispatchServiceState dss) {
        // Passes the DispatchServiceState object on as it is; this class does not compare it with
        // an earlier state before notifying.
        mDispatchServiceStateRegistrants.notifyResult(dss);
    }

    protected void notifyAttachStatusChangedP(AttachInfo attachInfo) {
        // Registrants receive the AttachInfo object unchanged.
        mAttachStatusRegistrants.notifyResult(attachInfo);
    }

    protected void notifyAffiliationChangedP(DispatchAffilInfo affilInfo) {
        // Delivers the affiliation info to handlers added through registerForAffiliationChanged.
        mAffiliationRegistrants.notifyResult(affilInfo);
    }

    protected void notifyNewPrivateIdP(String privateId) {
        // The private id reaches registrants as a String result.
        mNewPrivateIdRegistrants.notifyResult(privateId);
    }

    protected void notifyMissedCallP(DispatchCallMissedEvent dcme) {
        // Delivers the missed-call event to handlers added through
        // registerForMissedCallNotification.
        mMissedCallRegistrants.notifyResult(dcme);
    }
}
