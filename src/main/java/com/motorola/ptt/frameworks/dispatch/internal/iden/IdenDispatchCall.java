/*
 * Tracks one dispatch call as a list of connections plus one call state. A connection joins
 * through attach, which the connection constructor calls with CONNECTING. update maps a radio
 * primitive code to a state and stamps connect times on the move out of CONNECTING.
 * connectionDisconnected marks the call DISCONNECTED once every connection is. clearDisconnected
 * then prunes those connections and reverts to IDLE when none are left. Hangup and floor requests
 * are forwarded to the owning tracker.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.os.SystemClock;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DispatchCall} implementation for iDEN-based Dispatch.
 */
public class IdenDispatchCall extends DispatchCall {
    ArrayList<DispatchConnection> connections = new ArrayList<DispatchConnection>();

    /**
     * Starts IDLE and changes only through attach, update, connectionDisconnected and
     * clearDisconnected.
     */
    State state = State.IDLE;

    IdenCallTracker owner;

    // ***** Instance Methods

    IdenDispatchCall(IdenCallTracker owner) {
        this.owner = owner;
    }

    /**
     * True if there have been any discrepancies between the call state internal to this object and
     * the call state we get from the RIL.
     */
    boolean update(IdenDispatchConnection conn, int rilPrim) {
        boolean changed = false;
        // An unknown code throws here, before any field is changed.
        DispatchCall.State newState = stateFromRILPrim(rilPrim);

        if (newState != state) {
            // Connect times are recorded only on the change out of CONNECTING into a state whose
            // isAlive() is true. Later changes between live states keep them, so getDurationMillis
            // counts from that transition.
            if (state == DispatchCall.State.CONNECTING && newState.isAlive()) {
                conn.connectTime = System.currentTimeMillis();
                conn.connectTimeReal = SystemClock.elapsedRealtime();
            }

            state = newState;

            changed = true;
        }

        return changed;
    }

    void attach(IdenDispatchConnection conn, DispatchCall.State state) {
        connections.add(conn);

        this.state = state;
    }

    /**
     * Exactly four codes are accepted, and each maps to a live talk or listen state. This method
     * never returns IDLE, CONNECTING or DISCONNECTED.
     */
    static State stateFromRILPrim(int rilPrim) {
        DispatchCall.State state;
        switch (rilPrim) {
            case 1033:
                state = DispatchCall.State.LISTENING;
                break;

            case 1031:
                state = DispatchCall.State.TALKING;
                break;

            case 1034:
                state = DispatchCall.State.LISTEN_INHIBIT;
                break;

            case 1032:
                state = DispatchCall.State.TALK_INHIBIT;
                break;

            default:
                throw new RuntimeException("illegal call state:" + rilPrim);
        }
        return state;
    }

    /**
     * Called when one of this call's connections has disconnected; the call becomes DISCONNECTED
     * once all of its connections are.
     */
    void connectionDisconnected(IdenDispatchConnection conn) {
        // The scan is skipped when the call is already DISCONNECTED. The conn argument is not
        // read; the loop checks every connection's own getState instead.
        if (state != State.DISCONNECTED) {
            boolean hasOnlyDisconnectedConnections = true;

            // One connection that is not DISCONNECTED keeps the current state. An empty list
            // leaves the flag true, so the call becomes DISCONNECTED.
            for (int i = 0, s = connections.size(); i < s; i++) {
                if (connections.get(i).getState() != State.DISCONNECTED) {
                    hasOnlyDisconnectedConnections = false;
                    break;
                }
            }

            if (hasOnlyDisconnectedConnections) {
                state = State.DISCONNECTED;
            }
        }
    }

    // ***** Overridden from DispatchCall
    @Override
    public List<DispatchConnection> getConnections() {
        // Returns the field itself, not a copy, so callers see later attach and clearDisconnected
        // changes.
        return connections;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void hangup() throws DispatchCallStateException {
        owner.hangup(this);
    }

    @Override
    public void releaseFloor() throws DispatchCallStateException {
        owner.releaseFloor(this);
    }

    @Override
    public void requestFloor() throws DispatchCallStateException {
        owner.requestFloor(this);
    }

    @Override
    public String toString() {
        return state.toString();
    }

    /**
     * Records LOCAL as each connection's disconnect cause ahead of the actual disconnect; no state
     * changes here.
     */
    void onHangupLocal() {
        for (int i = 0, s = connections.size(); i < s; i++) {
            IdenDispatchConnection cn = (IdenDispatchConnection) connections.get(i);
            cn.onHangupLocal();
        }
    }

    void clearDisconnected() {
        // Walks backwards so that a removal does not shift the indexes still to be visited.
        for (int i = connections.size() - 1; i >= 0; i--) {
            IdenDispatchConnection cn = (IdenDispatchConnection) connections.get(i);

            if (cn.getState() == State.DISCONNECTED) {
                connections.remove(i);
            }
        }

        // The call reverts to IDLE only when the list is empty. If any connection remains, the
        // state is left as it was, even when it is DISCONNECTED.
        if (connections.size() == 0) {
            state = State.IDLE;
        }
    }
}
