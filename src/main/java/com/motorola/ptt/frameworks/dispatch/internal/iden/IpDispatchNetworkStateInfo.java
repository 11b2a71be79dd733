package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * {@hide}
 * A registration report from an IP dispatch technology. isAffiliating and isAttaching say whether
 * an affiliation or an attach was under way when it was made.
 */
public class IpDispatchNetworkStateInfo {
    public boolean inService;

    public int talkgroupId;

    public boolean isAffiliating;

    public boolean isAttaching;

    public boolean didOwnUfmiChange;

    /** 0 none, 1 not authorized, 2 killed by the server. */
    public int outOfServiceReason;

    public IpDispatchNetworkStateInfo(boolean inService, int talkgroupId, boolean isAffiliating,
            boolean isAttaching, boolean didOwnUfmiChange, int outOfServiceReason) {
        this.inService = inService;
        this.talkgroupId = talkgroupId;
        this.isAffiliating = isAffiliating;
        this.isAttaching = isAttaching;
        this.didOwnUfmiChange = didOwnUfmiChange;
        this.outOfServiceReason = outOfServiceReason;
    }
}
