/*
 * Declares the shared vocabulary and callback surface for a client of the ndm layer: int event
 * codes, int state codes, char release-reason (RRC_) codes and call modifiers, plus void notify
 * callbacks and a few wake-lock, timer and keep-alive hooks. Event and state codes are grouped by
 * prefix into general connection and registration, PC, GC and CA sets, and each set is numbered as
 * one unbroken run. Because the constants sit on an interface they are implicitly static and final
 * and can be used unqualified by any implementer. The rrcType and callModifier callback parameters
 * are chars, the same type as the RRC_ and CALL_MODIFIER_ constants.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

public interface NdmClientListener {

    /**
     * Event codes run from 0 to 37 with no gaps or repeats, so an array of 38 entries can be
     * indexed by event; a new event needs the next unused number to keep codes unique.
     */
    public static final int EVENT_TIMEOUT_EVENT = 0;

    /**
     * Connection, registration and activation events occupy 1 through 10.
     */
    public static final int EVENT_DEREG_EVENT = 1;
    public static final int EVENT_CONNECT_EVENT = 2;
    public static final int EVENT_DISCONNECT_EVENT = 3;
    public static final int EVENT_REG_REQUEST_EVENT = 4;
    public static final int EVENT_REG_DENIED_EVENT = 5;
    public static final int EVENT_REG_ACCEPT_EVENT = 6;
    public static final int EVENT_ACTIVATING_EVENT = 7;
    public static final int EVENT_ACTIVATED_EVENT = 8;
    public static final int EVENT_ACTIVATE_FAILED_EVENT = 9;
    public static final int EVENT_CLIENT_KILLED_EVNET = 10;

    /**
     * PC events occupy 11 through 21; the GC block below lines up with this one at an offset of 11
     * only up to PAGEREQ (19 to 30), because GC has no PAGEBUSY event, so PC_PAGERSP 21 maps to
     * GC_PAGERSP 31, an offset of 10.
     */
    public static final int EVENT_PC_CALL_REJECT_EVENT = 11;
    public static final int EVENT_PC_VOICE_READY_EVENT = 12;
    public static final int EVENT_PC_VOICE_CONT_EVENT = 13;
    public static final int EVENT_PC_EOT_EVENT = 14;
    public static final int EVENT_PC_OPEN_CHANNEL_EVENT = 15;
    public static final int EVENT_PC_CHANNEL_LOCKED_EVENT = 16;
    public static final int EVENT_PC_ENDCALL_INCOMING_EVENT = 17;
    public static final int EVENT_PC_ENDCALL_OUTGOING_EVENT = 18;
    public static final int EVENT_PC_PAGEREQ_INCOMING_EVENT = 19;
    public static final int EVENT_PC_PAGEBUSY_INCOMING_EVENT = 20;
    public static final int EVENT_PC_PAGERSP_OUTGOING_EVENT = 21;

    /**
     * GC events occupy 22 through 31.
     */
    public static final int EVENT_GC_CALL_REJECT_EVENT = 22;
    public static final int EVENT_GC_VOICE_READY_EVENT = 23;
    public static final int EVENT_GC_VOICE_CONT_EVENT = 24;
    public static final int EVENT_GC_EOT_EVENT = 25;
    public static final int EVENT_GC_OPEN_CHANNEL_EVENT = 26;
    public static final int EVENT_GC_CHANNEL_LOCKED_EVENT = 27;
    public static final int EVENT_GC_ENDCALL_INCOMING_EVENT = 28;
    public static final int EVENT_GC_ENDCALL_OUTGOING_EVENT = 29;
    public static final int EVENT_GC_PAGEREQ_INCOMING_EVENT = 30;
    public static final int EVENT_GC_PAGERSP_OUTGOING_EVENT = 31;

    /**
     * CA events occupy 32 through 37, the last event codes.
     */
    public static final int EVENT_CA_INIT_EVENT = 32;
    public static final int EVENT_CA_COMP_EVENT = 33;
    public static final int EVENT_CA_CALL_REJECT_EVENT = 34;
    public static final int EVENT_CA_REQ_INCOMING_EVENT = 35;
    public static final int EVENT_CA_BUSY_INCOMING_EVENT = 36;
    public static final int EVENT_CA_RSP_OUTGOING_EVENT = 37;

    /**
     * State codes reuse the same small integers as event codes, for example 2 is both
     * STATE_ACTIVATING and EVENT_CONNECT_EVENT, so swapping the state and event arguments of
     * stateChangeEvent still compiles.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_ACTIVATING = 2;
    public static final int STATE_REGISTERING_AGENT = 3;
    public static final int STATE_REGISTERED_AGENT = 4;
    public static final int STATE_DEREGISTERING = 5;

    /**
     * PC states occupy 6 through 13; STATE_PC_ABORTING has no GC counterpart.
     */
    public static final int STATE_PC_CHANNEL_LOCKED_LOCAL = 6;
    public static final int STATE_PC_CHANNEL_LOCKED_REMOTE = 7;
    public static final int STATE_PC_INCALL_IDLE = 8;
    public static final int STATE_PC_WAIT_FOR_BOT_RSP = 9;
    public static final int STATE_PC_WAIT_FOR_CHANNEL = 10;
    public static final int STATE_PC_RCV_PAGING_REQ = 11;
    public static final int STATE_PC_SENT_PAGE_RSP = 12;
    public static final int STATE_PC_ABORTING = 13;

    /**
     * GC states occupy 14 through 20 and are ordered differently from the PC block, so a PC state
     * plus a fixed offset does not give the matching GC state.
     */
    public static final int STATE_GC_RCV_PAGING_REQ = 14;
    //other side send back a page response
    public static final int STATE_GC_WAIT_FOR_BOT_RSP = 15;
    //wait for rtp session to be connected
    public static final int STATE_GC_CHANNEL_LOCKED_LOCAL = 16;
    public static final int STATE_GC_CHANNEL_LOCKED_REMOTE = 17;
    public static final int STATE_GC_INCALL_IDLE = 18;
    //send page response, wait for channel to be asking
    public static final int STATE_GC_WAIT_FOR_CHANNEL = 19;
    //send a page response
    public static final int STATE_GC_SENT_PAGE_RSP = 20;

    /**
     * CA states 21 and 22 close the state numbering.
     */
    public static final int STATE_CA_WAIT_FOR_RSP = 21;
    public static final int STATE_CA_RCV_REQ = 22;


    /**
     * Release reasons are chars; since char is an unsigned 16-bit type, literals such as 0xff and
     * 0xE2 fit without a cast and stay positive (255, 226).
     */
    public static final char RRC_NORMAL_RELEASE = 0x00;
    public static final char RRC_ABNORMAL_RELEASE_UNSPECIFIED = 0x01;
    public static final char RRC_ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE = 0x02;
    public static final char RRC_ABNORMAL_RELEASE_TIMER_EXPIRY = 0x03;
    public static final char RRC_ABNORMAL_RELEASE_NO_ACTIVITY_ON_RADIO_PATH = 0x04;
    public static final char RRC_PREEMTIVE_RELEASE = 0x05;

    /**
     * These values are not in numeric order (0x5f, 0x6f, 0x61, 0x62, 0x64), so a range test cannot
     * tell whether a code belongs to this group.
     */
    public static final char RRC_INVALID_MESSAGE = 0x5f;
    public static final char RRC_PROTOCOL_ERROR = 0x6f;
    public static final char RRC_MESSAGE_TYPE_NON_EXISTENT = 0x61;
    public static final char RRC_MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE = 0x62;
    public static final char RRC_INVALID_IE = 0x64;

    public static final char RRC_UNRECOGNIZED_INDIVIDUAL_ID = 0x88;
    public static final char RRC_INCORRECT_GROUP_ID  = 0x90;
    public static final char RRC_NORMAL_END_OF_CALL = 0x80;
    public static final char RRC_CALL_ABORTED_AT_USER_REQUEST = 0x82;
    public static final char RRC_REGISTRATION_REQUIRED = 0x89;
    public static final char RRC_CALL_ALREADY_CLEARED = 0x41;
    public static final char RRC_REQUESTED_SERVICE_NOT_AVAILABLE = 0x85;
    /**
     * Has a different value from RRC_REQUESTED_SERVICE_NOT_AVAILABLE (0x85), so a comparison
     * against one of the two constants will not match the other.
     */
    public static final char RRC_REQUESTED_SERVICE_NOT_AVAILABLE_2 = 0xff;
    public static final char RRC_REQUIRED_RESOURCES_NOT_AVAILABLE = 0xC1;
    public static final char RRC_CALL_TARGET_BUSY_IN_DISPATCH_CALL = 0xA2;
    public static final char RRC_CALL_TARGET_BUSY_IN_PACKET_DATA = 0xA3;
    public static final char RRC_INSUFFICIENT_NUMBER_OF_CALL_TARGETS = 0xA1;
    public static final char RRC_CALL_TARGET_NON_EXISTENT = 0xA0;
    public static final char RRC_CALL_TARGET_NOT_REACHABLE = 0xA5;
    public static final char RRC_CALL_TARGET_NOT_RESPONDING = 0xC0;
    public static final char RRC_CALL_CONFLICT = 0xE2;
    public static final char RRC_NETWORK_OUT_OF_ORDER = 0xC4;
    public static final char RRC_TEMPORARY_CALL_FAILURE = 0xC2;
    public static final char RRC_NOT_AUTHORIZED_TO_INITIATE_CALL = 0x84;
    public static final char RRC_CALL_TARGET_NOT_AUTHORIZED = 0xA4;

    /**
     * CALL_MODIFIER_NONE has the same char value 0 as RRC_NORMAL_RELEASE, so the parameter type
     * alone does not separate a call modifier from a release reason.
     */
    public static final char CALL_MODIFIER_NONE = 0;
    public static final char CALL_MODIFIER_EMERGENCY_CALL = 1;

    /**
     * Every method below is implicitly public and abstract, so an implementer must supply all of
     * them.
     */
    public void notifyUpdRegistrationAccept(String agent, char rdrId, String buid,
            String clientId, String clientPw);

    public void notifyUpdRegistrationReject(char rrcType);

    public void notifyUpdRegistrationRequest(String agent, char rdrId);

    public void notifyUpdRegistrationTimeout();

    public void notifyGCEot();

    public void notifyGCComplete(char rrcType);

    public void notifyGCChannelLockedLocal();

    public void notifyPCChannelLockedLocal();

    public void notifyPCChannelLockedRemote();

    /**
     * The duration arrives as an int count named in seconds, not milliseconds like the wake-lock
     * and timer hooks below.
     */
    public void notifyNoAudioPacketsReceived(int seconds);

    public void notifyGCUpdateRequest();

    public void notifyGCOpenChannel(char callModifier);

    public void notifyGCReceivePagingRequest(char callModifier);

    public void notifyGCChannelLockedRemote(String peerUfmi, char callModifier);

    public void notifyGCMsgTimeout();

    public void notifyGCRequest();

    public void notifyPreNatGCPagingRequest(char callModifier);

    public void notifyMissedGCReceived();

    public void notifyCallAlertPagingResponse(String callerUfmi);

    public void notifyCallAlertMsgTimeout();

    public void notifyCallAlertComplete(char rrcType);

    public void notifyCallAlertRequest(String ufmi);

    public void notifyCallAlertPagingRequest(String ufmi, char callModifier);

    public void notifyMissedPCReceived(String ufmi);

    public void notifyPCUpdateRequest();

    public void notifyPCEot();

    public void notifyPCComplete(char rrcType);

    public void notifyPCMsgTimeout();

    public void notifyPCOpenChannel();

    public void notifyPCPagingResponse();

    public void notifyRSDisabled();

    public void notifyPCRequest(String peerUfmi);

    public void notifyPCReceivePagingRequest(String peerUfmi);

    public void notifyPreNatPCPagingRequest(String peerUfmi);

    /**
     * The first two ints are named as states and the third as an event; all three are plain int,
     * so the compiler cannot check which constant group a caller passes.
     */
    public void stateChangeEvent(int newState, int oldState, int event);

    public void notifyGCPagingResponse();

    public void notifyNatProcedureComplete();



    /**
     * Each of the four wake-lock and timer hooks takes an int excludeId; acquire and schedule also
     * take a duration in milliseconds, while release and cancel take only the id.
     */
    public void acquireTimedWakeLock(int timeoutMilliseconds, int excludeId);

    public void releaseTimedWakeLock(int excludeId);

    public void scheduleNdmAlarmManagerTimer(int durationMilliseconds, int excludeId);

    public void cancelNdmAlarmManagerTimer(int excludeId);

    /**
     * The only method in the interface that returns a value; every other member is a constant or a
     * void callback.
     */
    public int getMaxKeepAliveWaitTime();

}
