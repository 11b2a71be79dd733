/*
 * Keeps a repeating ping going while any of four request sources is active, sending one ping every
 * 2.5 seconds on its own handler thread. Callers turn a source on with startPing, optionally with
 * a time limit, and off with stopPing; the flags in mIsPinging decide when the loop ends. A time
 * limit is a delayed EVENT_STOP_SAND_PING that calls stopPing from the handler thread. The current
 * target picks the transport: the server target is pinged over UDP with a sequence-numbered
 * datagram, and every other target through XmppRil. startPing and stopPing do nothing unless
 * MainApp reports the server as enabled.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Sends periodic pings, over UDP or XMPP, for as long as at least one
 * source has requested pinging.
 * 
 * @hide
 */
@SuppressLint("HandlerLeak")
public class SandPinger {
    private static final String TAG = "SandPinger";
    private static final boolean DBG = false;
    
    private IdenDispatchPhone mPhone;
    private XmppRil mXmppRil;

    public static final int SRC_SESSION = 0;
    public static final int SRC_EARLY_WAKEUP_TARGET = 1;
    public static final int SRC_UI_ACTIVE = 2;
    public static final int SRC_HANGTIME = 3;
    /**
     * Highest valid source index; mIsPinging has SRC_LAST + 1 slots, and startPing rejects values
     * outside 0..SRC_LAST.
     */
    private static final int SRC_LAST = 3;

    /**
     * Delay in milliseconds between one EVENT_SEND_PING and the next.
     */
    private static final long DEFAULT_SAND_SERVER_PING_PERIOD = 2500;
    
    public static final int DEFAULT_SESSION_TIMER = 1000 * 20;
    public static final int DEFAULT_EARLY_WAKEUP_TIMER = 1000 * 20;
    public static final int DEFAULT_UI_ACTIVE_TIMER = 1000 * 20;
    public static final int DEFAULT_HANGTIME_TIMER = 1000 * 10;

    public static final int OMEGA_UDP_SERVER_PORT = 11000;
    public static final String OMEGA_UDP_SERVER_NAME = "udp-echo.example";
    public static final String OMEGA_SERVER_TARGET = "ping-bot";
    public static final String OMEGA_SERVER_ECHO_TARGET = "ping-bot-echo";
    
    /**
     * True while the send loop should keep rescheduling itself; startPing sets it, and stopPing
     * clears it once no source is active.
     */
    private boolean mIsPingingSandServer = false;
    /**
     * Chooses the transport in handleMessage; startPing replaces it with any non-null target, and
     * stopping the early wakeup source resets it to the server target.
     */
    private String mPingTarget = OMEGA_SERVER_TARGET;
    private DatagramSocket mUdpSocket = null;
    private InetAddress mUdpIp = null;
    /**
     * Written into bytes 1 and 2 of each UDP ping; it starts at a random value when the socket is
     * opened and wraps from 32767 to 0.
     */
    private short mSequenceNumber = 0;
    /**
     * Three-byte datagram: a zero byte, then the sequence number's high byte and low byte; bytes 1
     * and 2 are rewritten before every send.
     */
    private byte[] mUdpPayload = {0, (byte) ((mSequenceNumber >> 8) & 0xff),
                                  (byte) (mSequenceNumber & 0xff) };
    
    PingSender mPingSender;
    HandlerThread mPingSenderThread;
    /**
     * One flag per source, indexed by the SRC_ constants; callers write it, and so does the
     * handler thread through stopPing.
     */
    boolean mIsPinging[];

    public SandPinger(IdenDispatchPhone phone) {
        mPhone = phone;
        mXmppRil = phone.mXmppRil;
        
        // Sending, the DNS lookup and the delayed stops all run on this thread's looper, off the
        // caller's thread.
        mPingSenderThread = new HandlerThread("PingSender");
        mPingSenderThread.start();

        Looper looper = mPingSenderThread.getLooper();
        mPingSender = new PingSender(looper);

        mIsPinging = new boolean[SRC_LAST + 1];
        
        for (int i=0; i<mIsPinging.length; i++) {
            mIsPinging[i] = false;
        }
    }

    public void startPing(int src, int maxDurationMillis) {
        startPing(src, OMEGA_SERVER_TARGET, maxDurationMillis);
    }

    public void startPing(int src, String target, int maxDurationMillis) {
    	if (MainApp.isOmegaServerEnabled())
    	{
	        OLog.v(TAG, "+startSandPing(" + srcToString(src) + ", " + target + ", " + maxDurationMillis + ")");
	
	        // Rejects unknown sources before they index mIsPinging; stopPing makes no such check,
	        // so its argument must already be in 0..SRC_LAST.
	        if ((src > SRC_LAST) || (src < SRC_SESSION)) {
	            throw new RuntimeException("invalid src: " + src + "!");
	        }
	
	        if (src == SRC_SESSION) {
	            OLog.customerKpi("UI Inactive");            
	        } else if (src == SRC_EARLY_WAKEUP_TARGET) {
	            OLog.customerKpi("UI Active " + target);            
	        }
	
	        mIsPinging[src] = true;
	
	        boolean restartPinging = false;
	
	        // A null target skips this check, since changedTargetToServer calls equals on it.
	        // Example: early wakeup is pinging target T and the session source starts with the
	        // server target; the check is true, and stopPing resets mPingTarget to the server
	        // target. The session flag is already set, so the loop keeps running, and the restart
	        // test below finds the same target and does not restart.
	        if ((target != null) && (src != SRC_EARLY_WAKEUP_TARGET) && mIsPinging[SRC_EARLY_WAKEUP_TARGET] &&
	            changedTargetToServer(target)) {
	            // Another source now wants to ping the server, so stop the
	            // early wakeup target pinging.
	            stopPing(SRC_EARLY_WAKEUP_TARGET);
	        }
	        
	        // The loop restarts only when it is idle or the target changes; another source joining
	        // on the same target leaves the running schedule alone.
	        if (!mIsPingingSandServer || (target != null && !target.equals(mPingTarget))) {
	            restartPinging = true;
	        } 
	
	        // A null target keeps the previous one.
	        if (target != null) {
	            mPingTarget = target;
	        }
	        
	        mIsPingingSandServer = true;
	        
	        if (restartPinging) {
	            // Clearing any queued send first keeps a restart from leaving two sends queued.
	            mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
	            mPingSender.sendMessage(mPingSender.obtainMessage(PingSender.EVENT_SEND_PING));
	        }
	
	        // A negative duration matches neither branch, so a stop already queued for this source
	        // stays in place.
	        if (maxDurationMillis == 0) {
	            // maxDurationMillis == 0 means ping until stopPing is called,
	            // so cancel any queued stop for this source.
	            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, Integer.valueOf(src));           
	        } else if (maxDurationMillis > 0) {
	            // Restart this source's count-down.
	            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, Integer.valueOf(src));
	            // Integer.valueOf returns cached instances for small values, so this object is the
	            // same one that later removeMessages calls pass for this source.
	            mPingSender.sendMessageDelayed(mPingSender.obtainMessage(PingSender.EVENT_STOP_SAND_PING, Integer.valueOf(src)),
	                                        maxDurationMillis);
	        }
    	}
    }

    public void stopPing(int src) {
    	if (MainApp.isOmegaServerEnabled())
    	{
	        OLog.v(TAG, "+stopSandPing(" + srcToString(src) + ")");
	
	        // Stopping a source that is not active does nothing, and its queued stop timer, if
	        // any, is left alone.
	        if (mIsPinging[src]) {
	            mIsPinging[src] = false;
	
	           // The done event is logged only when the last of the session and early wakeup
	           // sources goes off.
	           if ((src == SRC_SESSION)
	              || (src == SRC_EARLY_WAKEUP_TARGET)){
	              if (!mIsPinging[SRC_SESSION] && !mIsPinging[SRC_EARLY_WAKEUP_TARGET]) {
	                 OLog.customerKpi("UI Done");
	              }
	           }
	
	            // Check if any sources are still pinging, if not, stop.
	            boolean stillPinging = false;
	            for (int i=0; i<=SRC_LAST; i++) {
	                if (mIsPinging[i]) {
	                    stillPinging = true;
	                }
	            }
	
	            if (src == SRC_EARLY_WAKEUP_TARGET) {
	                // Fall back to the server target.
	                mPingTarget = OMEGA_SERVER_TARGET;
	            }                 
	            
	            // Clearing mIsPingingSandServer also keeps handleMessage from queuing the next
	            // send.
	            if (!stillPinging) {          
	                OLog.v(TAG, "stopPing, no more sources pinging");
	                mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
	                mIsPingingSandServer = false;
	            }
	
	            // Remove any outstanding EVENT_STOP_SAND_PING's for this src
	            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, Integer.valueOf(src));
	        }   
    	}
    }
    
    /**
     * Calls stopPing for every source; inactive ones are skipped there, and each active one also
     * loses its timer.
     */
    public void stopAllPings() {
        for (int i = 0; i <= SRC_LAST; i++)
        {
            stopPing(i);
        }
    }

    private static String srcToString(int src) {
        String s;

        switch (src) {
        case SRC_SESSION:
            s = "SRC_SESSION";
            break;

        case SRC_EARLY_WAKEUP_TARGET:
            s = "SRC_EARLY_WAKEUP_TARGET";
            break;

        case SRC_UI_ACTIVE:
            s = "SRC_UI_ACTIVE";
            break;

        case SRC_HANGTIME:
            s = "SRC_HANGTIME";
            break;

        default:
            s = "<unknown src (" + src + ")>";
            break;
        }

        return s;
    }

    /**
     * True when newTarget is the server target or the echo target and differs from the current
     * target. Example: current target T with new target the echo target gives true; server target
     * as both current and new gives false.
     */
    public boolean changedTargetToServer(String newTarget) {
        return (!mPingTarget.equals(OMEGA_SERVER_TARGET) && (newTarget.equals(OMEGA_SERVER_TARGET)) ||
                (!mPingTarget.equals(OMEGA_SERVER_ECHO_TARGET) && (newTarget.equals(OMEGA_SERVER_ECHO_TARGET))));
    }

    /**
     * Looks up the server and opens the socket only when each is still missing, and keeps them
     * once made; a failed lookup or socket leaves the field null so the next ping tries again.
     * Returns whether both are ready.
     */
    private boolean prepareUdpPingSocket() {
        if (mUdpIp == null) {
            try {
                mUdpIp = InetAddress.getByName(OMEGA_UDP_SERVER_NAME);
            } catch (UnknownHostException e) { mUdpIp = null; }
        }
        
        if (mUdpSocket == null) {
            try {
                mUdpSocket = new DatagramSocket();
                // The cast yields a start value in 0..32766.
                mSequenceNumber = (short)(Math.random() * 32767.0); // clip to +ve signed short range
            } catch (SocketException e) { mUdpSocket = null; }
        }
        
        return (mUdpIp != null && mUdpSocket != null);
    }
    
    
    /**
     * Handler on the PingSender thread that runs the send loop and the per-source stop timers.
     */
    private class PingSender extends Handler implements Runnable {
        private static final int EVENT_SEND_PING = 1;
        private static final int EVENT_STOP_SAND_PING = 2;
        
        public PingSender(Looper looper) {
            super(looper);
        }

        public void run() {
            prepareUdpPingSocket(); // prepare sockets in the background
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_SEND_PING:
                // The send is skipped when no early wakeup ping is active and the attempted
                // network type is 1, but the loop is still rescheduled below.
                if ((mIsPinging[SRC_EARLY_WAKEUP_TARGET] == true) ||
                    (mPhone.getIpDispatchNetworkType() != 1)) {
                    // Send while an early wakeup target ping is active;
                    // otherwise only when the attempted network type is not 1.
                    if (OMEGA_SERVER_TARGET.equals(mPingTarget)) {
                        try {
                            if (prepareUdpPingSocket()) {
                                // Example: sequence 300 (0x012C) gives payload bytes 0, 1, 44.
                                mUdpPayload[1] = (byte) ((mSequenceNumber >> 8) & 0xff);
                                mUdpPayload[2] = (byte) (mSequenceNumber & 0xff);
                                mUdpSocket.send(new DatagramPacket(mUdpPayload, mUdpPayload.length, mUdpIp, OMEGA_UDP_SERVER_PORT));
                                
                                // The number advances only after a send that did not throw; an
                                // IOException leaves it unchanged and is otherwise ignored.
                                if (mSequenceNumber == 32767) {
                                    mSequenceNumber = 0;
                                } else {
                                    mSequenceNumber++;
                                }
                            }
                        } catch (IOException e) { 
                        }
                    } else if (OMEGA_SERVER_ECHO_TARGET.equals(mPingTarget)) {
                        // The echo target is addressed as target.domain and any other target as
                        // target@domain, both through the XMPP link.
                        mXmppRil.sendPing(mPingTarget + "." + XmppAccount.getDomain());                        
                    } else {
                        mXmppRil.sendPing(mPingTarget + "@" + XmppAccount.getDomain());
                    }
                }

                // Rescheduling from inside the handler keeps the loop going every
                // DEFAULT_SAND_SERVER_PING_PERIOD milliseconds until stopPing clears the flag.
                if (mIsPingingSandServer) {
                    sendMessageDelayed(obtainMessage(EVENT_SEND_PING), DEFAULT_SAND_SERVER_PING_PERIOD);
                }
                break;

            case EVENT_STOP_SAND_PING:
                // A source's time limit fires here on the handler thread; the source is the
                // message object set by startPing.
                int src = (Integer) msg.obj;
                stopPing(src);
                break;
            }
        }
    }
}
