package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * The progress of a user-requested attach, with the out-of-service reason of a failure.
 */
public class AttachInfo {

    public enum Status {
        ATTACHING,
        ATTACH_SUCCESS,
        ATTACH_FAILURE
    }

    private final Status status;

    private final int outOfServiceReason;

    public AttachInfo(Status status) {
        this(status, 0);
    }

    public AttachInfo(Status status, int outOfServiceReason) {
        this.status = status;
        this.outOfServiceReason = outOfServiceReason;
    }

    @Override
    public String toString() {
        return status + ", outOfServiceReason=" + outOfServiceReason;
    }
}
