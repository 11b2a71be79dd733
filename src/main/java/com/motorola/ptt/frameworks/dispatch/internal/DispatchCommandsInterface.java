package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Commands to one dispatch technology and its indications. Each Message given to a command is
 * sent back with an AsyncResult in obj, carrying a {@link CommandException} on failure.
 */
public interface DispatchCommandsInterface {

    enum DispatchRadioState {
        RADIO_OFF,
        RADIO_UNAVAILABLE,
        READY;

        public boolean isReady() {
            return this == READY;
        }
    }

    Dispatch.Technology getDispatchTechnology();

    DispatchRadioState getDispatchRadioState();

    boolean isAuthorized();

    /** Told at once when the radio is already ready. */
    void registerForRadioStateChanged(Handler h, int what, Object obj);

    /** ar.result is an IpDispatchNetworkStateInfo. */
    void registerForNetworkStateChanged(Handler h, int what, Object obj);

    /** ar.result is int[] {callType, callId}. */
    void setOnCallRing(Handler h, int what, Object obj);

    /** ar.result is a CallSentData. */
    void setOnCallSent(Handler h, int what, Object obj);

    /** ar.result is an ArrayList of CallStatusData. */
    void setOnCallStatus(Handler h, int what, Object obj);

    /** ar.result is int[] {primitive, callId}. */
    void registerForDispatchCallStateChanged(Handler h, int what, Object obj);

    /** ar.result is the Integer callId. */
    void registerForDispatchBusy(Handler h, int what, Object obj);

    /** ar.result is int[] {callId, causeCode}. */
    void registerForCallEnded(Handler h, int what, Object obj);

    /** ar.result is a DispatchCallMissedEvent. */
    void registerForMissedCallEvents(Handler h, int what, Object obj);

    /** address is "urban*fleet*member". */
    void dialPrivate(String address, Message result);

    void dialGroup(int areaType, int area, Message result);

    void dialSdgc(String[] participants, String alias, Message result);

    void dialCallAlert(String address, Message result);

    void requestFloor(Message result);

    void requestFloor(int callId, Message result);

    void releaseFloor(Message result);

    void releaseFloor(int callId, Message result);

    void hangupDispatch(Message result);

    void hangupDispatch(int callId, Message result);

    void affiliateGroup(String address, Message result);

    void setRadioPower(boolean on, Message response);

    void setRadioMode(int mode, Message response);

    void maskServices(ArrayList<ServiceMask> serviceMask, Message result);

    void setTalkgroupSilent(boolean enable, Message result);

    /** ranType is a ConnectivityManager.TYPE_* value. */
    void attach(int talkgroupId, boolean isTalkgroupSilent, boolean ptxCfg, int ranType,
            Message result);

    void detach(Message result, boolean sendDeregRequest);

    /** ar.result is the own dispatch id. */
    void getDispatchId(Message result);

    void setNativeLogLevel(int logLevel);

    void voteToGoDormant();
}
