package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.frameworks.logger.OLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * App side of the iExchange engine: a loopback datagram socket that the PTX manager's client
 * sends to. Its port is announced with the sticky ACTION_PTX_IEX_READY_IND broadcast (extra
 * "port"). Data from the client waits in mDataTxQueue until the talk burst ends (iExRR).
 */
public class iExEngine {
    private static final String TAG = "iExEngine";

    private static iExEngine sInstance;

    /** Data waiting for the end of the current talk burst; flushed when the call ends. */
    public static final DataTxQueue mDataTxQueue = new DataTxQueue();

    /**
     * Set while data waits in the queue: the floor release then goes through iExRR.commonEOT,
     * which sends the data first.
     */
    public static volatile boolean mAllowPTX = false;

    DatagramSocket mSocket;

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new iExEngine(context);
        }
    }

    public static iExEngine getInstance() {
        return sInstance;
    }

    private iExEngine(Context context) {
        try {
            mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            OLog.e(TAG, "cannot open the iExchange socket", e);
            return;
        }
        Intent ready = new Intent("com.motorola.ptt.ptx.ACTION_PTX_IEX_READY_IND");
        ready.putExtra("port", mSocket.getLocalPort());
        context.sendStickyBroadcast(ready);
    }

    public DatagramSocket getSocket() {
        return mSocket;
    }

    /**
     * Copies the datagram out of the receive buffer. Empty datagrams and types a client does not
     * send give null.
     */
    public iExPacket parsePacket(DatagramPacket packet) {
        if (packet.getLength() < 1) {
            return null;
        }
        int offset = packet.getOffset();
        byte type = packet.getData()[offset];
        if (type != iExPacket.TYPE_REGISTER && type != iExPacket.TYPE_DATA) {
            OLog.w(TAG, "parsePacket, dropping packet of type " + type);
            return null;
        }
        byte[] data = Arrays.copyOfRange(packet.getData(), offset + 1,
                offset + packet.getLength());
        return new iExPacket(type, data, packet.getAddress(), packet.getPort());
    }

    /**
     * The sender becomes the client that indications go to; data is queued for the end of the
     * talk burst.
     */
    public void handlePacket(iExPacket packet) {
        iExRR.getInstance().setClient(packet.address, packet.port);
        if (packet.type == iExPacket.TYPE_DATA) {
            mDataTxQueue.add(packet.data);
            mAllowPTX = true;
        }
    }

    public static class DataTxQueue {
        private final LinkedList<byte[]> mQueue = new LinkedList<byte[]>();

        public synchronized void add(byte[] data) {
            mQueue.add(data);
        }

        /** The oldest datagram, taken off the queue, or null. */
        public synchronized byte[] poll() {
            return mQueue.poll();
        }

        /** Drops everything; nothing waits for the floor any more. */
        public synchronized void flush() {
            mQueue.clear();
            mAllowPTX = false;
        }
    }
}
