package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Whether the XMPP connection is logged in, and why not when it is not.
 */
public class XmppServiceState {

    public static enum OutOfServiceReason {
        NONE, XMPP_ACCOUNT_NOT_CONFIGURED, CONFLICT, NOT_AUTHORIZED
    }

    /**
     * A new state is out of service with no reason.
     */
    public boolean mInService = false;

    public OutOfServiceReason mOutOfServiceReason = OutOfServiceReason.NONE;

    public XmppServiceState() {
    }

    public XmppServiceState(boolean inService, OutOfServiceReason outOfServiceReason) {
        mInService = inService;
        mOutOfServiceReason = outOfServiceReason;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XmppServiceState)) {
            return false;
        }
        XmppServiceState s = (XmppServiceState) o;
        return mInService == s.mInService && mOutOfServiceReason == s.mOutOfServiceReason;
    }

    @Override
    public int hashCode() {
        return (mInService ? 1 : 0) + 2 * mOutOfServiceReason.ordinal();
    }

    @Override
    public String toString() {
        return "inService=" + mInService + ", outOfServiceReason=" + mOutOfServiceReason;
    }
}
