/*
 * Models a dispatch call as a state plus a list of connections, with subclasses supplying both,
 * along with the hangup and floor commands, which throw DispatchCallStateException when a request
 * does not fit the state.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import java.util.List;

/**
 * A dispatch call and its connections.
 */
public abstract class DispatchCall {

    public enum State {
        IDLE,
        CONNECTING,
        TALKING,
        LISTENING,
        TALK_INHIBIT,
        LISTEN_INHIBIT,
        DISCONNECTED;

        /**
         * Only IDLE and DISCONNECTED count as not alive; CONNECTING through LISTEN_INHIBIT are all
         * alive.
         */
        public boolean isAlive() {
            return !(this == IDLE || this == DISCONNECTED);
        }
    }

    public abstract List<DispatchConnection> getConnections();

    public abstract State getState();

    public abstract void hangup() throws DispatchCallStateException;

    public abstract void requestFloor() throws DispatchCallStateException;

    public abstract void releaseFloor() throws DispatchCallStateException;

    /**
     * True for DISCONNECTED as well as IDLE, so an ended call reads as idle.
     */
    public boolean isIdle() {
        return !getState().isAlive();
    }

    /** The technology of the first connection, or null for a call without connections. */
    public Dispatch.Technology getTechnology() {
        List<DispatchConnection> connections = getConnections();
        return connections.isEmpty() ? null : connections.get(0).getTechnology();
    }
}
