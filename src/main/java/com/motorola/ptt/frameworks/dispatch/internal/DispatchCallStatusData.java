/*
 * Pairs a status type with the connection it concerns, both public and settable after
 * construction.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * A status update about the connection of the current dispatch call.
 */
public class DispatchCallStatusData {

    public enum StatusType {
        NONE,
        GROUP_CALL_TALKER_ID,
        SDGC_DATA,
        DISPATCH_FLOOR_REQUEST_FAILED,
        DISPATCH_BUSY
    }

    /**
     * A report built with the no-argument constructor has type NONE and a null connection.
     */
    public StatusType statusType = StatusType.NONE;

    public DispatchConnection dispatchConnection;

    public DispatchCallStatusData() {
    }

    public DispatchCallStatusData(StatusType statusType, DispatchConnection dispatchConnection) {
        this.statusType = statusType;
        this.dispatchConnection = dispatchConnection;
    }
}
