package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * {@hide}
 * A group call. The area type and area are not kept: the group called is the affiliated one.
 */
public class GroupCallConnection extends IdenDispatchConnection {
    String talkerId;

    void setTalkerId(String talkerId) {
        this.talkerId = talkerId;
    }

    GroupCallConnection(Context context, int areaType, int area, IdenCallTracker ct, int index,
            boolean isIncoming, Dispatch.Technology technology) {
        super(context, ct, index, isIncoming, technology);
    }

    /**
     * The id of the member who holds the floor, null while nobody does.
     */
    @Override
    public String getAddress() {
        return talkerId;
    }
}
