package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.net.InetAddress;

/**
 * One datagram between the iExchange engine and its app-side client (the PTX manager) on the
 * loopback socket: a type byte followed by the payload. The sender's address and port are kept,
 * since that is where the engine sends its indications.
 */
public class iExPacket {
    /** client -> engine: the client announces itself; no payload */
    public static final byte TYPE_REGISTER = 0;
    /** client -> engine: payload to send on the call's data channel */
    public static final byte TYPE_DATA = 1;
    /** engine -> client: payload received on the data channel */
    public static final byte TYPE_DATA_IND = 2;
    /** engine -> client: the queued data went out with the end of the talk burst; no payload */
    public static final byte TYPE_SENT_IND = 3;

    public final byte type;
    public final byte[] data;
    public final InetAddress address;
    public final int port;

    public iExPacket(byte type, byte[] data, InetAddress address, int port) {
        this.type = type;
        this.data = data;
        this.address = address;
        this.port = port;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[data.length + 1];
        bytes[0] = type;
        System.arraycopy(data, 0, bytes, 1, data.length);
        return bytes;
    }
}
