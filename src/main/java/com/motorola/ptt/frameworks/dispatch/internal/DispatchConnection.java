package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * One party of a dispatch call.
 */
public abstract class DispatchConnection {

    public enum DisconnectCause {
        NOT_DISCONNECTED,
        NORMAL_COMPLETE,
        LOCAL,
        INVALID_ENTRY,
        UNKNOWN_USER,
        NET_TROUBLE,
        OMEGA_NATIVE_TIMEOUT,
        OUT_OF_ORDER,
        SVC_RESTRICTED,
        NOT_AVAILABLE,
        SYSTEM_BUSY,
        SVC_CONFLICT,
        TARGET_UNAVAIL,
        TARGET_UNAUTHRZD,
        TARGET_NOT_REACHABLE,
        GENERAL_ERROR,
        OUT_OF_SERVICE,
        UNDEFINED,
        BUSY_IN_DISPATCH,
        BUSY_IN_SDGC,
        BUSY_IN_DATA,
        MOTOTALK_TX_START_REJECT,
        MOTOTALK_RX_NO_ACK,
        MOTOTALK_RX_SIF_CLEAR
    }

    /** The number or other address of the remote party. */
    public abstract String getAddress();

    public abstract DispatchCall getDispatchCall();

    public abstract Dispatch.Technology getTechnology();

    public abstract long getCreateTime();

    public abstract long getConnectTime();

    public abstract long getDisconnectTime();

    public abstract long getDurationMillis();

    public abstract DisconnectCause getDisconnectCause();

    /** The network cause as (category << 8) | reason, or 65535 when there is none. */
    public abstract int getDetailedDisconnectCause();

    public abstract boolean isIncoming();

    public abstract boolean isAutomated();

    /** The state of the call this connection belongs to, IDLE when it has none. */
    public DispatchCall.State getState() {
        DispatchCall c = getDispatchCall();
        return c == null ? DispatchCall.State.IDLE : c.getState();
    }

    public boolean isAlive() {
        return getState().isAlive();
    }
}
