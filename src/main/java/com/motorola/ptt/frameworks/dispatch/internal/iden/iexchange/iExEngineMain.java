/*
 * Sets up packet processing for the iExchange engine. A singleton owns a background HandlerThread,
 * initializes the iExEngine and iExRR singletons and, when both expose a socket, starts a receiver
 * thread. The receiver blocks on the engine socket, turns each datagram into an iExPacket with
 * parsePacket and posts it to ServiceHandler. handlePacket therefore runs on the handler thread,
 * one packet at a time in arrival order. Dispatch call-state changes can be queued as message
 * codes onto the same looper, where a connecting call asks iExRR to check its next priority
 * datagram.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.motorola.ptt.frameworks.dispatch.DetailedDispatchCallState;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenCallTracker;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class iExEngineMain {

    public static final boolean DEBUG = false;
    private static final String TAG = "MOT_iExEngine-Omega";
    /**
     * Message codes for call-state changes. Values 0 to 6 mirror the numeric states mapped in
     * onDispatchStateChanged, and 7 stands for any other state.
     */
    public static final int DISPATCH_CALL_STATE_IDLE_MSG = 0;
    public static final int DISPATCH_CALL_STATE_CONNECTING_MSG = 1;
    public static final int DISPATCH_CALL_STATE_TALKING_MSG = 2;
    public static final int DISPATCH_CALL_STATE_LISTENING_MSG = 3;
    public static final int DISPATCH_CALL_STATE_LISTEN_INHIBIT_MSG = 4;
    public static final int DISPATCH_CALL_STATE_TALK_INHIBIT_MSG = 5;
    public static final int DISPATCH_CALL_STATE_DISCONNECTED_MSG = 6;
    public static final int DISPATCH_CALL_STATE_INVALID_MSG = 7;

    /**
     * Static so that init can set it before the instance exists; the constructor reads it when it
     * initializes iExRR.
     */
    private static IdenCallTracker mCT;
    private Context mContext;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private static iExEngineMain mInstance;
    private iExEngine mEngine;
    private iExRR mRR;
    private iExEngineReceiver mReceiver;

    public static void init(Context context, IdenCallTracker ct) {
        writeLog("Entering iExEngineMain Init()");

        // Set before construction because the constructor passes it to iExRR.init. It is replaced
        // on every call, even though the instance is created only once.
        mCT = ct;

        // Only the first call builds the engine and its threads; later calls change only mCT.
        if(mInstance == null) {
            writeLog("iExEngineMain mInstance is null");
            mInstance = new iExEngineMain(context);
        }

        writeLog("Leaving iExEngineMain Init()");
    }
    
    /**
     * Appends the decimal form of the number to the message.
     */
    public static void writeLog(String strMsg, int intToPrint) {
        writeLog(strMsg + Integer.toString(intToPrint));
    }

    public static void writeLog(byte[] bDumpThis) {
    }
    
    public static void writeLog(String strWriteThis) {
    }
    public iExEngineMain(Context context) {
        writeLog("Entering iExEngineMain()");

        mContext = context;

        //Create a new Thread for Packet Processing and starting the Looper.
        HandlerThread enginethread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the looper is ready.
        enginethread.start();
        writeLog("iExEngineMain() enginethread started");

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = enginethread.getLooper();
        // If no looper is available, mServiceHandler stays null and the receiver discards every
        // parsed packet.
        if(mServiceLooper != null) {
            mServiceHandler = new ServiceHandler(mServiceLooper);
            writeLog("iExEngineMain() mServiceHandler started");
        }

        // Initialize iExEngine to get the socket
        iExEngine.init(mContext);
        mEngine = iExEngine.getInstance();

        // Uses the mCT stored by init.
        iExRR.init(mContext, mCT);
        mRR = iExRR.getInstance();
        
        // if socket is successfully created then start the receiver
        if((mEngine.mSocket != null) && (mRR.mSocket != null)) {
            // final Thread receiver to handle incoming packets
            new Thread(new iExEngineReceiver()).start();
            writeLog("iExEngineMain() iExEngineReceiver thread started");
        } else {
            return;
        }
        
        writeLog("Leaving iExEngineMain()");
    }

    /**
     * Runs on the engine HandlerThread and passes each iExPacket posted in msg.obj to
     * iExEngine.handlePacket.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            writeLog("iExEngineMain handleMessage in");
            mEngine.handlePacket((iExPacket)msg.obj);
            writeLog("iExEngineMain handleMessage out");
        }
    }
    
    private class iExRRThread extends Thread {
        public DispatchManager mDispatchManager;

        public iExRRThread() {
            super(TAG);
            setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Maps the numeric call state to a message code and queues it, which moves the work off
         * the caller's thread onto the engine looper. Any state outside 0 to 6 becomes INVALID.
         */
        protected void onDispatchStateChanged(DetailedDispatchCallState detailedState) {
            switch(detailedState.getState()) {
                case 0:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_IDLE_MSG));
                    break;
                case 4:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_LISTEN_INHIBIT_MSG));
                    break;
                case 5:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_TALK_INHIBIT_MSG));
                    break;
                case 1:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_CONNECTING_MSG));
                    break;
                case 3:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_LISTENING_MSG));
                    break;
                case 2:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_TALKING_MSG));
                    break;
                case 6:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_DISCONNECTED_MSG));
                    break;
                default:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_INVALID_MSG));
                    break;
            }
        }

        /**
         * Bound to mServiceLooper, so these messages are interleaved with packet handling on the
         * same thread. Only CONNECTING acts, by asking iExRR to check its next priority datagram.
         */
        public Handler mHandler = new Handler(mServiceLooper) {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case DISPATCH_CALL_STATE_IDLE_MSG:
                        break;
                    case DISPATCH_CALL_STATE_CONNECTING_MSG:
                        mRR.iExchangeCheckNextPriorityDatagram(true);
                        break;
                    case DISPATCH_CALL_STATE_TALKING_MSG:
                        break;
                    case DISPATCH_CALL_STATE_LISTENING_MSG:
                        break;
                    case DISPATCH_CALL_STATE_LISTEN_INHIBIT_MSG:
                        break;
                    case DISPATCH_CALL_STATE_TALK_INHIBIT_MSG:
                        break;
                    case DISPATCH_CALL_STATE_DISCONNECTED_MSG:
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private class iExEngineReceiver implements Runnable {
        /**
         * DatagramSocket.receive truncates datagrams longer than 1500 bytes to the buffer length.
         */
        private static final int IE_MAX_BUFF_SIZE = 1500; // Maximum largest configured buffer is 1500.

        private DatagramSocket mSocket;
        private byte[] mBuffer;
        public iExEngineReceiver() {
            writeLog("Entering iExEngineMain iExEngineReceiver()");

            // The same buffer is reused for every receive, so each new datagram overwrites the
            // bytes of the previous one.
            mBuffer = new byte[IE_MAX_BUFF_SIZE];
            // Taken from the engine singleton, which the constructor initialized before starting
            // this thread.
            mSocket = mEngine.getSocket();

            writeLog("Leavinging iExEngineMain iExEngineReceiver()");
        }

        /**
         * Loops until receive throws an IOException, for example when the socket is closed. The
         * error is logged and the thread ends without restarting.
         */
        public void run() {
            while (true) {
                DatagramPacket packet = null;
                // A new DatagramPacket on each pass resets its length to the full buffer, because
                // receive shrinks it to the size of the last datagram.
                try {
                    // packet to receive data
                    packet = new DatagramPacket(mBuffer, mBuffer.length);
                    mSocket.receive(packet);
                } catch (IOException ex) {
                    OLog.e(TAG, "fatal error in receiver", ex);
                    break;
                }
                writeLog("iExEngineMain iExEngineReceiver() received a packet on socket");

                // A null result from parsePacket drops the datagram without posting anything.
                iExPacket pkt = mEngine.parsePacket(packet);
                if(pkt != null) {
                    if(mServiceHandler != null) {
                        Message msg = mServiceHandler.obtainMessage();
                        msg.obj = (Object)pkt;

                        mServiceHandler.sendMessage(msg);
                    }
                }
            }
        }
    }
}
