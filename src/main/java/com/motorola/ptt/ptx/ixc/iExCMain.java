package com.motorola.ptt.ptx.ixc;

import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExPacket;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Client side of the iExchange engine (iExEngine / iExRR): a loopback datagram socket that sends
 * the engine a type byte plus payload (iExPacket) and hands the engine's indications to the
 * listener (the PTX manager). Once registered with the engine it announces itself with the
 * sticky ACTION_PTX_IXC_READY_IND broadcast.
 */
public class iExCMain {
    private static final String TAG = "iExCMain";

    public static final String ACTION_PTX_IXC_READY_IND = "com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND";

    /** The engine reads datagrams into a buffer of this size: type byte plus payload. */
    public static final int MAX_DATAGRAM = 1500;

    public interface Listener {
        /** Payload that arrived on the call's data channel. */
        void onDataInd(byte[] data);

        /** The data queued for the talk burst went out. */
        void onSentInd();
    }

    private static iExCMain sInstance;
    private static volatile Listener sListener;

    private final Context mContext;
    private final DatagramSocket mSocket;
    private final InetAddress mEngineAddress = InetAddress.getLoopbackAddress();
    private final int mEnginePort;

    /** Connects to the engine listening on the given loopback port; later calls do nothing. */
    public static synchronized void init(Context context, int port) {
        if (sInstance != null) {
            return;
        }
        try {
            sInstance = new iExCMain(context, port);
        } catch (IOException e) {
            OLog.e(TAG, "cannot open the iExchange client socket", e);
            return;
        }
        new Thread(sInstance.new Receiver(), TAG).start();
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    /** Queues the payload with the engine for the end of the talk burst; false if not connected. */
    public static boolean sendData(byte[] data) {
        iExCMain client = sInstance;
        return client != null && client.send(iExPacket.TYPE_DATA, data);
    }

    private iExCMain(Context context, int port) throws IOException {
        mContext = context;
        mEnginePort = port;
        mSocket = new DatagramSocket(0, mEngineAddress);
    }

    private boolean send(byte type, byte[] data) {
        byte[] bytes = new iExPacket(type, data, null, 0).toBytes();
        try {
            mSocket.send(new DatagramPacket(bytes, bytes.length, mEngineAddress, mEnginePort));
            return true;
        } catch (IOException e) {
            OLog.e(TAG, "send of type " + type + " failed", e);
            return false;
        }
    }

    private class Receiver implements Runnable {
        public void run() {
            if (!send(iExPacket.TYPE_REGISTER, new byte[0])) {
                return;
            }
            Intent ready = new Intent(ACTION_PTX_IXC_READY_IND);
            ready.addCategory(Intent.CATEGORY_DEFAULT);
            mContext.sendStickyBroadcast(ready);

            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    mSocket.receive(packet);
                } catch (IOException e) {
                    OLog.e(TAG, "receive failed, client stops", e);
                    return;
                }
                Listener listener = sListener;
                if (packet.getLength() < 1 || listener == null) {
                    continue;
                }
                byte type = buffer[0];
                if (type == iExPacket.TYPE_DATA_IND) {
                    listener.onDataInd(Arrays.copyOfRange(buffer, 1, packet.getLength()));
                } else if (type == iExPacket.TYPE_SENT_IND) {
                    listener.onSentInd();
                } else {
                    OLog.w(TAG, "dropping indication of type " + type);
                }
            }
        }
    }
}
