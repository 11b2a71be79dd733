package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import android.content.Context;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.iExchange;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenCallTracker;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Radio side of the iExchange engine: puts queued data on the call's data channel at the end of
 * a talk burst, and passes what arrives on the channel to the app-side client.
 */
public class iExRR implements iExchange.iExchangeListener {
    private static final String TAG = "iExRR";

    /** Command that closes the data of a talk burst; its confirmation means the data went out. */
    private static final int IEX_CMD_EOT = 1;

    private static iExRR sInstance;

    DatagramSocket mSocket;

    private IdenCallTracker mCT;

    private InetAddress mClientAddress;

    private int mClientPort;

    public static void init(Context context, IdenCallTracker ct) {
        if (sInstance == null) {
            sInstance = new iExRR(ct);
        }
    }

    public static iExRR getInstance() {
        return sInstance;
    }

    private iExRR(IdenCallTracker ct) {
        mCT = ct;
        try {
            mSocket = new DatagramSocket();
        } catch (SocketException e) {
            OLog.e(TAG, "cannot open the indication socket", e);
        }
        MDTAudioSystem.getInstance().setiExchangeListener(this);
    }

    synchronized void setClient(InetAddress address, int port) {
        mClientAddress = address;
        mClientPort = port;
    }

    /**
     * With send, the oldest waiting datagram is put on the channel. Returns whether one went out.
     */
    public boolean iExchangeCheckNextPriorityDatagram(boolean send) {
        byte[] data = send ? iExEngine.mDataTxQueue.poll() : null;
        if (data != null) {
            MDTAudioSystem.getInstance().iExSendData(data);
        }
        return data != null;
    }

    /**
     * Ends a talk burst that had data waiting: everything queued goes out, then the end of
     * transmission, then the floor is released.
     */
    public void commonEOT() {
        while (iExchangeCheckNextPriorityDatagram(true)) {
        }
        MDTAudioSystem.getInstance().iExSendCommand(IEX_CMD_EOT);
        try {
            mCT.releaseFloor(true);
        } catch (DispatchCallStateException e) {
            OLog.e(TAG, "commonEOT, cannot release the floor", e);
        }
    }

    @Override
    public void onOBDataReceive(byte[] data) {
        sendToClient(new iExPacket(iExPacket.TYPE_DATA_IND, data, null, 0));
    }

    @Override
    public void onIBDataSentConfirm(int command) {
        if (command == IEX_CMD_EOT) {
            sendToClient(new iExPacket(iExPacket.TYPE_SENT_IND, new byte[0], null, 0));
        }
    }

    private synchronized void sendToClient(iExPacket packet) {
        if (mSocket == null || mClientAddress == null) {
            OLog.w(TAG, "sendToClient, no client registered, dropping type " + packet.type);
            return;
        }
        byte[] bytes = packet.toBytes();
        try {
            mSocket.send(new DatagramPacket(bytes, bytes.length, mClientAddress, mClientPort));
        } catch (IOException e) {
            OLog.e(TAG, "sendToClient failed", e);
        }
    }
}
