package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * The talkgroup affiliated on a technology; "0" when the affiliation failed.
 */
public class DispatchAffilInfo {

    public final Dispatch.Technology technology;

    public final String talkgroupId;

    public DispatchAffilInfo(Dispatch.Technology technology, String talkgroupId) {
        this.technology = technology;
        this.talkgroupId = talkgroupId;
    }
}
