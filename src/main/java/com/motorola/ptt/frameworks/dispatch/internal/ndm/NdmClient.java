/*
 * Bridges a native dispatch engine and Java. The native methods declared at the end are the
 * commands into that engine, and every public non-native method forwards its arguments unchanged
 * to one NdmClientListener, returning its result where there is one. The listener is held in a
 * single field set only by init(listener), so that call must come first. Until then any forwarding
 * method throws NullPointerException, because the field is dereferenced without a null check.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

/**
 * JNI Class for NDM JavaWrapper
 * 
 */

public class NdmClient {
    /**
     * This is the listener we notify of interesting events
     */
    private NdmClientListener ndmClientListener;

    /**
     * Stores the listener before running the native init, so the listener is already set by the
     * time native initialisation starts. Calling this again replaces the listener for all later
     * forwarded events.
     */
    public void init(NdmClientListener listener) {
        ndmClientListener = listener;
        init();
    }

    /**
     * Passes the new state, the previous state and the triggering event through as raw ints; this
     * class does not check or translate them.
     */
    public void stateChangeEvent(int state, int prevState, int event) {
        ndmClientListener.stateChangeEvent(state, prevState, event);
    }

    public void notifyRSDisabled() {
        ndmClientListener.notifyRSDisabled();
    }

    public void notifyGCRequest() {
        ndmClientListener.notifyGCRequest();
    }

    /**
     * The char argument is handed on as received, with no range or value check.
     */
    public void notifyGCReceivePagingRequest(char call_modifier) {
        ndmClientListener.notifyGCReceivePagingRequest(call_modifier);
    }

    public void notifyGCPagingResponse() {
        ndmClientListener.notifyGCPagingResponse();
    }

    public void notifyGCChannelLockedLocal() {
        ndmClientListener.notifyGCChannelLockedLocal();
    }

    /**
     * Forwards the talker's identifier and the call modifier together in one call, in the same
     * order the listener method takes them.
     */
    public void notifyGCChannelLockedRemote(String talker_ufmi,
            char call_modifier) {
        ndmClientListener.notifyGCChannelLockedRemote(talker_ufmi,
                call_modifier);
    }

    public void notifyGCOpenChannel(char call_modifier) {
        ndmClientListener.notifyGCOpenChannel(call_modifier);
    }

    public void notifyGCUpdateRequest() {
        ndmClientListener.notifyGCUpdateRequest();
    }

    public void notifyGCComplete(char rtcp_rr_cause) {
        ndmClientListener.notifyGCComplete(rtcp_rr_cause);
    }

    public void notifyGCEot() {
        ndmClientListener.notifyGCEot();
    }

    public void notifyGCMsgTimeout() {
        ndmClientListener.notifyGCMsgTimeout();
    }

    public void notifyPCRequest(String target_ufmi) {
        ndmClientListener.notifyPCRequest(target_ufmi);
    }

    public void notifyPCReceivePagingRequest(String caller_ufmi) {
        ndmClientListener.notifyPCReceivePagingRequest(caller_ufmi);
    }

    public void notifyPCPagingResponse() {
        ndmClientListener.notifyPCPagingResponse();
    }

    public void notifyPCChannelLockedLocal() {
        ndmClientListener.notifyPCChannelLockedLocal();
    }

    public void notifyPCChannelLockedRemote() {
        ndmClientListener.notifyPCChannelLockedRemote();
    }

    public void notifyPCOpenChannel() {
        ndmClientListener.notifyPCOpenChannel();
    }

    public void notifyPCUpdateRequest() {
        ndmClientListener.notifyPCUpdateRequest();
    }

    public void notifyPCComplete(char rtcp_rr_cause) {
        ndmClientListener.notifyPCComplete(rtcp_rr_cause);
    }

    public void notifyPCEot() {
        ndmClientListener.notifyPCEot();
    }

    public void notifyPCMsgTimeout() {
        ndmClientListener.notifyPCMsgTimeout();
    }

    public void notifyCallAlertRequest(String callee_ufmi) {
        ndmClientListener.notifyCallAlertRequest(callee_ufmi);
    }

    /**
     * Forwards the caller identifier and status code as a pair, with no validation of either.
     */
    public void notifyCallAlertPagingRequest(
            String caller_ufmi, char ms_status_code) {
        ndmClientListener.notifyCallAlertPagingRequest(
                caller_ufmi, ms_status_code);
    }

    public void notifyCallAlertComplete(char rtcp_rr_cause) {
        ndmClientListener.notifyCallAlertComplete(rtcp_rr_cause);
    }

    public void notifyCallAlertPagingResponse(
            String callee_ufmi) {
        ndmClientListener.notifyCallAlertPagingResponse(callee_ufmi);
    }

    public void notifyCallAlertMsgTimeout() {
        ndmClientListener.notifyCallAlertMsgTimeout();
    }

    /**
     * Passes all five registration values through in the same order, so the listener method must
     * accept them in this order: ufmi, tg_mode, version, then the two addresses.
     */
    public void notifyUpdRegistrationAccept(String ufmi,
            char tg_mode, String service_config_version,
            String asp1_addr, String asp2_addr) {
        ndmClientListener.notifyUpdRegistrationAccept(ufmi, tg_mode,
                service_config_version, asp1_addr, asp2_addr);
    }

    public void notifyUpdRegistrationReject(char cause) {
        ndmClientListener.notifyUpdRegistrationReject(cause);
    }

    public void notifyUpdRegistrationRequest(String usrname,
            char tg_mode) {
        ndmClientListener.notifyUpdRegistrationRequest(usrname,
                tg_mode);
    }

    public void notifyUpdRegistrationTimeout() {
        ndmClientListener.notifyUpdRegistrationTimeout();
    }

    public void notifyMissedPCReceived(String callerUfmi) {
        ndmClientListener.notifyMissedPCReceived(callerUfmi);
    }

    public void notifyMissedGCReceived() {
        ndmClientListener.notifyMissedGCReceived();
    }

    /**
     * The listener method has a different name, scheduleNdmAlarmManagerTimer. The timerId is
     * passed unchanged so that a later cancel call with the same id refers to the same timer.
     */
    public void scheduleAlarmManagerTimer(int timerId, int seconds) {
        ndmClientListener.scheduleNdmAlarmManagerTimer(timerId, seconds);
    }

    public void cancelAlarmManagerTimer(int timerId) {
        ndmClientListener.cancelNdmAlarmManagerTimer(timerId);
    }

    /**
     * The elapsed-time value is forwarded as given; its unit is whatever the listener expects, and
     * no conversion is done here.
     */
    public void notifyNoAudioPacketsReceived(int time_elapsed_since_ptt_tone) {
        ndmClientListener
                .notifyNoAudioPacketsReceived(time_elapsed_since_ptt_tone);
    }

    /**
     * The only forwarding method that returns a value. The int comes straight from the listener,
     * so this throws NullPointerException if no listener is set.
     */
    public int getMaxKeepAliveWaitTime() {
        return ndmClientListener.getMaxKeepAliveWaitTime();
    }

    public void notifyNatProcedureComplete() {
        ndmClientListener.notifyNatProcedureComplete();
    }

    public void notifyPreNatPCPagingRequest(String target_ufmi) {
        ndmClientListener.notifyPreNatPCPagingRequest(target_ufmi);
    }

    public void notifyPreNatGCPagingRequest(char call_modifier) {
        ndmClientListener.notifyPreNatGCPagingRequest(call_modifier);
    }

    /**
     * The duration argument is in milliseconds here, while the alarm timer method takes seconds.
     * The timerId is the key used by releaseTimedWakeLock.
     */
    public void acquireTimedWakeLock(int timerId, int millisecs) {
        ndmClientListener.acquireTimedWakeLock(timerId, millisecs);
    }

    public void releaseTimedWakeLock(int timerId) {
        ndmClientListener.releaseTimedWakeLock(timerId);
    }

    /**
     * Methods implemented by NDM JNI (JavaWrapper)
     */
    public native void setNativeLogLevel(int level);

    /**
     * Private and reached only through init(listener), which guarantees the listener field is
     * assigned before this runs.
     */
    private native void init();

    /**
     * The int results of the native commands in this group are status codes defined by the native
     * layer; this class passes them back without reading them.
     */
    public native int connect(NdmConfigData ndmConfig);

    /**
     * The boolean is handed to the native layer unchanged; this class does not interpret it.
     */
    public native int disconnect(boolean force);

    public native int setTalkgroupSilent(boolean silent);

    public native void onAlarmManagerTimeout(int timerId, int cookie);

    public native int requestFloor();

    public native int releaseFloor();

    /**
     * The identifier is passed as an int here, while the forwarding methods above receive
     * identifiers as Strings.
     */
    public native int dialPrivate(int ufmi, int listType, int perInviOptions);

    public native int dialCallAlert(int ufmi, int listType, int perInviOptions);

    public native int dialGroup();

    public native int abort();

    /**
     * A void native call that takes no arguments and returns nothing.
     */
    public native void tick();

    public native String getDispatchId();

    /**
     * Sends PCM buffer recorded from audio input
     */
    public native int recordedDataReady(short audioData[], int length);

    /**
     * Send the preference active audio device to JNI layer
     */
    public static native void setActiveAudioAccessory(int active);

    /**
     * Affiliate within a talkgroup
     */
    public native int affiliateGroup(int ufmi);

    /**
     * Masks an specific service
     */
    public native int maskService(int uri, int masked, int revertStatus);

    /**
     * Sets the local presence state
     */
    public static native void setLocalPresenceState(int state);

    /**
     * Save equalizer coefficients
     */
    public static native int saveAudioEqCoeffs(short[] audioEqCoeffs, int band);
}
