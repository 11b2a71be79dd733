/*
 * Counts service masking requests from several sources and forwards to mDcm only the changes that
 * alter the combined state. Each source owns one bit in a per-service, per-direction long in
 * sourceMask. A mask is sent when the first bit for a pair is set, and an unmask is sent when the
 * last bit is cleared. Requests arrive as ServiceMask lists or as Object[] triples of service,
 * direction and status indexes, and both forms go through the four-argument maskServices. Sources
 * flagged protectWithGuardTimer restart a one-minute timer on each request; when it expires,
 * handleMessage unmasks every non-packet-data service in both directions for each such source.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Direction;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Service;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Source;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Status;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.List;

/**
 * ServiceMaskTracker
 */
public class ServiceMaskTracker extends Handler {
    /**
     * Guard timer length: 1 * 60 * 1000 = 60000 ms, passed to sendMessageDelayed.
     */
    static final long MASKING_GUARD_TIMER_VALUE = 1 * 60 * 1000;
    private static final int EVENT_MASKING_GUARD_TIMER_EXPIRED = 1;
    private static final String TAG = "Omega";
    private static final boolean DBG = false;
    /**
     * Column indexes into each sourceMask row.
     */
    private static final int INCOMING_INDEX = 1;
    private static final int OUTGOING_INDEX = 0;
    /**
     * Positions of the service, direction and status indexes in each Object[] request triple.
     */
    private static final int TYPE_SERVICE = 0;
    private static final int TYPE_DIRECTION = 1;
    private static final int TYPE_STATUS = 2;
    /**
     * sourceMask[service][OUTGOING_INDEX or INCOMING_INDEX] holds one bit per source id that
     * currently masks that pair; zero means no source masks it.
     */
    long[][] sourceMask;
    int serviceCount;
    DispatchCommandsInterface mDcm;
    Technology mTech;

    /**
     * Instantiates a new SM support.
     *
     * @param dcm the Dcm interface implementation
     * @param tech the technology
     */
    ServiceMaskTracker(DispatchCommandsInterface dcm,
            Technology tech) {
        // Handler() binds to the Looper of the constructing thread, so the tracker must be created
        // on a thread that has one, and timer expiry is handled on that thread.
        super();
        mDcm = dcm;
        mTech = tech;
        // Sized from the Service enum, so a service index is valid only when it is below
        // serviceCount, which maskServices checks.
        serviceCount = Service.values().length;
        // mask for each Service/Direction combination
        sourceMask = new long[serviceCount][2];
    }

    /**
     * Send masks using a client identifier.
     *
     * @param serviceMaskList the service mask list
     * @param source the source type
     */
    void maskServices(ArrayList<ServiceMask> serviceMaskList,
            Source source) {
        // Flattens each ServiceMask into the index triple that the four-argument overload reads.
        List<Object[]> newServiceMaskList = new ArrayList<Object[]>();
        for (int i = 0; i < serviceMaskList.size(); i++) {
            ServiceMask mask = serviceMaskList.get(i);
            Object[] vectorMask = new Object[] {
                    mask.service.index,
                    mask.direction.index,
                    mask.status.index
            };
            newServiceMaskList.add(vectorMask);
        }
        // Passes kickGuardTimer true so that a guard-protected source restarts its timer on every
        // request.
        maskServices(newServiceMaskList, source.id, source.protectWithGuardTimer, true);
    }

    /**
     * Send the service mask list depending on the client identifier.
     *
     * @param serviceMaskList the service mask list
     * @param sourceId the source identifier
     * @param sourceProtectWithGuardTimer the source protect with guard timer
     * @param kickGuardTimer the kick guard timer
     */
    public void maskServices(List serviceMaskList, int sourceId,
            boolean sourceProtectWithGuardTimer, boolean kickGuardTimer) {
        // Removing the pending message before sending a new one pushes the expiry a full 60000 ms
        // out instead of queueing a second expiry. The restart happens whether the request masks
        // or unmasks.
        if (kickGuardTimer && sourceProtectWithGuardTimer) {
            removeMessages(EVENT_MASKING_GUARD_TIMER_EXPIRED);
            sendMessageDelayed(obtainMessage(EVENT_MASKING_GUARD_TIMER_EXPIRED),
                    MASKING_GUARD_TIMER_VALUE);
        }
        ArrayList<ServiceMask> newServiceMaskList = new ArrayList<ServiceMask>();
        int size = serviceMaskList.size();
        boolean sendToRil;
        // sendToRil is reset for each entry, so each triple decides on its own whether it reaches
        // mDcm.
        for (int i = 0; i < size; i++) {
            sendToRil = false;
            Object[] mask = (Object[]) serviceMaskList.get(i);
            int maskService = (Integer) mask[TYPE_SERVICE];
            int maskDirection = (Integer) mask[TYPE_DIRECTION];
            int maskStatus = (Integer) mask[TYPE_STATUS];
            ServiceMask newMask = null;
            // Indexes at or beyond serviceCount would overrun sourceMask, so they are logged and
            // dropped.
            if (maskService < this.serviceCount) {
                // Any status other than MASK is handled as an unmask.
                if (Status.toStatus(maskStatus) == Status.MASK) {
                    if (Direction.isOutgoing(maskDirection)) {
                        // A mask is forwarded only when no source was masking this pair yet.
                        // Example: source 1 then source 2 masking the same outgoing service gives
                        // 0b10 (sent) and then 0b110 (not sent).
                        if (this.sourceMask[maskService][OUTGOING_INDEX] == 0) {
                            sendToRil = true;
                        }
                        this.sourceMask[maskService][OUTGOING_INDEX] |= (1 << sourceId);
                    }
                    if (Direction.isIncoming(maskDirection)) {
                        if (this.sourceMask[maskService][INCOMING_INDEX] == 0) {
                            sendToRil = true;
                        }
                        this.sourceMask[maskService][INCOMING_INDEX] |= (1 << sourceId);
                    }
                } else {
                    if (Direction.isOutgoing(maskDirection)) {
                        // Only a source whose bit is set can release the pair, so an unmask from a
                        // source that never masked changes nothing and sends nothing.
                        if ((this.sourceMask[maskService][OUTGOING_INDEX] & (1 << sourceId)) != 0) {
                            this.sourceMask[maskService][OUTGOING_INDEX] &= ~(1 << sourceId);
                            // Forwarded only when the last source lets go. Continuing the example,
                            // an unmask by source 1 leaves 0b100 (not sent), and an unmask by
                            // source 2 leaves 0 (sent).
                            if (this.sourceMask[maskService][OUTGOING_INDEX] == 0) {
                                sendToRil = true;
                            }
                        }
                    }
                    if (Direction.isIncoming(maskDirection)) {
                        if ((this.sourceMask[maskService][INCOMING_INDEX] & (1 << sourceId)) != 0) {
                            this.sourceMask[maskService][INCOMING_INDEX] &= ~(1 << sourceId);
                            if (this.sourceMask[maskService][INCOMING_INDEX] == 0) {
                                sendToRil = true;
                            }
                        }
                    }
                    // For a BOTH unmask where another source still holds one direction, the sent
                    // mask is narrowed to the direction that reached zero. If outgoing is still
                    // nonzero, only INCOMING is unmasked, and the reverse.
                    if (sendToRil &&
                            Direction.toDirection(maskDirection) == Direction.BOTH) {
                        if (this.sourceMask[maskService][OUTGOING_INDEX] != 0) {
                            newMask = new ServiceMask(
                                    Service.toService(maskService), Direction.INCOMING,
                                    Status.toStatus(maskStatus));
                        } else if (this.sourceMask[maskService][INCOMING_INDEX] != 0) {
                            newMask = new ServiceMask(
                                    Service.toService(maskService), Direction.OUTGOING,
                                    Status.toStatus(maskStatus));
                        }
                    }
                }
                // Otherwise the request is forwarded with its own direction, including BOTH for a
                // mask even when one direction was already masked.
                if (newMask == null) {
                    newMask = new ServiceMask(
                            Service.toService(maskService),
                            Direction.toDirection(maskDirection),
                            Status.toStatus(maskStatus));
                }
                if (sendToRil) {
                    newServiceMaskList.add(newMask);
                }
            } else {
                OLog.e(TAG, "Unsupported service: " +
                        Service.
                        toString(maskService));
            }
        }
        // If we have masks to send, send them...
        if (newServiceMaskList.size() > 0) {
            // Makes one batched call for all changes in this request; nothing is sent when the
            // counts absorbed every entry.
            mDcm.maskServices(newServiceMaskList, null);
        }
    }


    /**
     * Handle messages.
     *
     * @param msg the msg
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_MASKING_GUARD_TIMER_EXPIRED:
                log("masking guard timer expired");
                // On expiry, each guard-protected source unmasks every non-packet-data service in
                // both directions, which clears only the bits that source still holds.
                ArrayList<ServiceMask> nonPdServices =
                        ServiceMask.createMaskNonPacketData(Status.UNMASK, Direction.BOTH);
                for (Source source : Source.values()) {
                    if (source.protectWithGuardTimer) {
                        List<Object[]> newServiceMaskList = new ArrayList<Object[]>();
                        for (int i = 0; i < nonPdServices.size(); i++) {
                            ServiceMask mask = nonPdServices.get(i);
                            Object[] vectorMask = new Object[] {
                                    mask.service.index,
                                    mask.direction.index,
                                    mask.status.index
                            };
                            newServiceMaskList.add(vectorMask);
                        }
                        // kickGuardTimer false keeps this cleanup from re-arming the timer.
                        maskServices(newServiceMaskList, source.id, source.protectWithGuardTimer,
                                false);
                    }
                }
                break;
        }
    }

    private void log(String s) {
        OLog.v(TAG, "[ServiceMaskTracker" + "-" + TAG + "] " + s);
    }
}
