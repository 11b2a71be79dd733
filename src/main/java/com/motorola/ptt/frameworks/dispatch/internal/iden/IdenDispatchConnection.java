package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * {@hide} {@link DispatchConnection} implementation for iDEN-based Motorola Dispatch.
 */
public abstract class IdenDispatchConnection extends DispatchConnection {
    static final String LOG_TAG = "Omega";

    IdenCallTracker owner;

    int index;

    DisconnectCause cause = DisconnectCause.NOT_DISCONNECTED;

    /**
     * 65535 means no detailed cause; setRemoteDisconnectCause falls back to it for unknown cause
     * types.
     */
    int detailedCause = 65535;

    boolean isIncoming;

    IdenDispatchCall parent;

    Dispatch.Technology technology;

    long connectTime;

    long connectTimeReal;

    long disconnectTime;

    /**
     * duration is the elapsed time between when the call disconnected and when it connected. Only
     * set when the connection is disconnected. Only valid if connectTimeReal is non-zero.
     */
    long duration;

    long createTime;

    boolean disconnected;

    private PowerManager.WakeLock mPartialWakeLock;

    private boolean isNewIncomingConnection = false;

    protected boolean isAutomated = true;

    // ***** Instance Methods

    /**
     * Constructor for IdenDispatchConnection; attaches the connection to the tracker's foreground
     * call.
     * 
     * @param context the {@link Context}.
     * @param ct call tracker for this connection.
     * @param index index of this connection; -1 marks a connection that is not automated.
     * @param isIncoming true if connection is incoming (MT) call.
     * @param technology the technology of this connection.
     */
    IdenDispatchConnection(Context context, IdenCallTracker ct, int index, boolean isIncoming,
            Dispatch.Technology technology) {

        // The partial wake lock is taken first and stays held until onDisconnect or finalize
        // releases it.
        createWakeLock(context);
        acquireWakeLock();
        owner = ct;
        this.index = index;
        this.isIncoming = isIncoming;
        this.technology = technology;
        createTime = System.currentTimeMillis();
        if (isIncoming) {
            isNewIncomingConnection = true;
        }

        // Index -1 marks a connection that is not automated. onDisconnect later sets index to -1
        // but leaves isAutomated unchanged.
        if (index == -1) {
            isAutomated = false;
        }

        // Each new connection joins the tracker's foreground call and sets it to CONNECTING, so
        // update() can stamp the connect time. The foreground call must not be null.
        parent = owner.foregroundDispatchCall;
        parent.attach(this, DispatchCall.State.CONNECTING);
    }

    // **********
    // Overridden from DispatchConnection
    @Override
    public long getConnectTime() {
        return connectTime;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public DisconnectCause getDisconnectCause() {
        return cause;
    }

    @Override
    public int getDetailedDisconnectCause() {
        return detailedCause;
    }

    @Override
    public boolean isIncoming() {
        return isIncoming;
    }

    @Override
    public long getDisconnectTime() {
        return disconnectTime;
    }

    @Override
    public DispatchCall getDispatchCall() {
        return parent;
    }

    @Override
    public Dispatch.Technology getTechnology() {
        return technology;
    }

    /**
     * If the call is disconnected, the duration is the time from the moment the call connected
     * until the time it disconnected. If the call is still connected, then the duration is
     * calculated from connection time until now. The call is connected if {@link #connectTimeReal}
     * is non-zero.
     * 
     * @return duration in milliseconds
     */
    @Override
    public long getDurationMillis() {
        // Never connected gives 0. Connected and still live gives the time since connecting; for
        // example, connected at 10000 ms elapsed and now 12500 gives 2500. Once disconnected, the
        // stored duration is returned.
        return connectTimeReal == 0 ? 0 : (duration == 0 ? SystemClock.elapsedRealtime()
                - connectTimeReal
                : duration);
    }

    /**
     * The dispatch connection reports DISCONNECTED once onDisconnect() has run.
     */
    @Override
    public DispatchCall.State getState() {
        return disconnected ? DispatchCall.State.DISCONNECTED : super.getState();
    }

    // **********
    // Functions called before the actual connection disconnects
    void onHangupLocal() {
        cause = DisconnectCause.LOCAL;
    }

    /**
     * Set the disconnect cause from the packed network cause code:
     * </p> 15:12 = cause code (must be 0x8)</br> 11: 8 = cause type</br> 7: 0 = reason, depends
     * on cause type</br>
     * 
     * The cause type and reason are mapped to the DisconnectCause enumeration; the detailed cause
     * becomes (category << 8) | reason, or 65535 if the cause type is unknown.
     */
    void setRemoteDisconnectCause(int causeCode) {
        int detailedCauseNum;
        int causePart1;
        int causePart2;

        // If causeCode is 0x8xxx then we have a general cause code
        if ((causeCode & 0xf000) == 0x8000) {
            causePart1 = (causeCode >> 8) & 0xf;
            causePart2 = causeCode & 0xff;

            // Determine the cause of disconnection
            switch (causePart1) {
                case 0x01:
                case 0x02:
                    // Types 1 and 2 both count as a normal completion and share detailed category
                    // 3 with type 4.
                    detailedCauseNum = 3;
                    cause = DisconnectCause.NORMAL_COMPLETE;
                    break;
                case 0x03:
                    detailedCauseNum = 1;
                    cause = DisconnectCause.OMEGA_NATIVE_TIMEOUT;
                    break;
                case 0x04:
                    // Call setup/maintenance rejection cause
                    detailedCauseNum = 3;
                    switch (causePart2) {
                        case 0x00:
                        case 0x80:
                            // Normal end of call
                            cause = DisconnectCause.NORMAL_COMPLETE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.REQUESTED_SERVICE_NOT_AVAILABLE:
                        case DispatchCallFailCauseNetworkTerm.REQUESTED_SERVICE_NOT_AVAILABLE_2:
                            cause = DisconnectCause.OUT_OF_ORDER;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NON_EXISTENT:
                        case DispatchCallFailCauseNetworkTerm.INCORRECT_GROUP_ID:
                        case DispatchCallFailCauseNetworkTerm.GROUP_NON_EXISTENT:
                        case DispatchCallFailCauseNetworkTerm.TOO_MANY_CALL_TARGETS:
                            cause = DisconnectCause.INVALID_ENTRY;
                            break;

                        case DispatchCallFailCauseNetworkTerm.REGISTRATION_REQUIRED:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_UNSPECIFIED:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_TIMER_EXPIRY:
                        case DispatchCallFailCauseNetworkTerm.NETWORK_OUT_OF_ORDER:
                        case DispatchCallFailCauseNetworkTerm.TEMPORARY_CALL_FAILURE:
                            cause = DisconnectCause.NET_TROUBLE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.NOT_AUTHORIZED_TO_INITIATE_CALL:
                            cause = DisconnectCause.SVC_RESTRICTED;
                            break;

                        case DispatchCallFailCauseNetworkTerm.INSUFFICIENT_NUMBER_OF_CALL_TARGETS:
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_RESPONDING:
                            cause = DisconnectCause.TARGET_UNAVAIL;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_DISPATCH_CALL:
                            cause = DisconnectCause.BUSY_IN_DISPATCH;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_PACKET_DATA:
                            cause = DisconnectCause.BUSY_IN_DATA;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_SELECTIVE_DYNAMIC_GROUP_CALL:
                            cause = DisconnectCause.BUSY_IN_SDGC;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_CONFLICT:
                            cause = DisconnectCause.SVC_CONFLICT;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_AUTHORIZED_TO_RECEIVE_CALL:
                            cause = DisconnectCause.TARGET_UNAUTHRZD;
                            break;

                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_REACHABLE:
                            cause = DisconnectCause.TARGET_NOT_REACHABLE;
                            break;

                        default:
                            cause = DisconnectCause.GENERAL_ERROR;
                            break;
                    }
                    break;

                case 0x05:
                    // Mobile originated call setup rejection cause
                    detailedCauseNum = 0;
                    switch (causePart2) {
                        case 6:
                            cause = DisconnectCause.OUT_OF_SERVICE;
                            break;
                        case 8:
                            cause = DisconnectCause.NOT_AVAILABLE;
                            break;
                        default:
                            cause = DisconnectCause.GENERAL_ERROR;
                            break;
                    }
                    break;

                default:
                    // Unknown cause type: no detailed cause
                    detailedCauseNum = 255;
                    cause = DisconnectCause.UNDEFINED;
                    break;
            }
        } else {
            // Unknown cause code
            detailedCauseNum = 0;
            // Codes that are not 0x8xxx always get detailed cause 0x004 (category 0, reason 4),
            // whatever their other bits are.
            causePart2 = 4;

            cause = DisconnectCause.GENERAL_ERROR;
        }

        if (detailedCauseNum != 255) {
            // The category is at most 3 and the reason at most 0xFF, so the result is at most
            // 0x3FF.
            detailedCause = (detailedCauseNum << 8) | causePart2;
        } else {
            detailedCause = 65535;
        }
    }

    /**
     * disconnect call, possibly due to notification from network over RIL
     * 
     * @param causeCode packed cause code from the network
     */
    void onRemoteDisconnect(int causeCode) {
        setRemoteDisconnectCause(causeCode);

        // Passes on the cause that setRemoteDisconnectCause just stored; onDisconnect writes the
        // same value to the field again.
        onDisconnect(cause);
    }

    /** Called when the call disconnects. */
    void onDisconnect(DisconnectCause cause) {
        // The cause is overwritten on every call, even a repeat after the connection is already
        // disconnected; the block below runs only once.
        this.cause = cause;

        if (!disconnected) {
            index = -1;

            disconnectTime = System.currentTimeMillis();
            // If the connection never connected, connectTimeReal is 0 and duration holds the whole
            // elapsed-realtime clock. getDurationMillis still returns 0 because it checks
            // connectTimeReal first.
            duration = SystemClock.elapsedRealtime() - connectTimeReal;
            // This flag must be set before the phone and the parent call are notified:
            // connectionDisconnected reads getState(), which reports DISCONNECTED only through
            // this flag.
            disconnected = true;

            OLog.d(LOG_TAG,
                    "[IdenDispatchConn] onDisconnect: cause=" + cause);

            OLog.customerKpi("[IdenDispatchConn] onDisconnect: cause=" + cause);

            owner.phone.notifyDispatchDisconnect(this);

            if (parent != null) {
                parent.connectionDisconnected(this);
            }

            owner.phone.stopSandPing(3);
            owner.phone.startSandPing(0, 20000);

            owner.startExtendedDispatchSession();
        }

        // Runs on every call, including repeats; releaseWakeLock checks isHeld first, so a lock
        // that is already released is not released again.
        releaseWakeLock();
    }

    public boolean isNewIncomingConnection() {
        return isNewIncomingConnection;
    }

    void setIsNewIncomingConnection(boolean isNewIncomingConn) {
        isNewIncomingConnection = isNewIncomingConn;
    }

    @Override
    public boolean isAutomated() {
        return isAutomated;
    }

    void setIsAutomated(boolean isAutomated) {
        this.isAutomated = isAutomated;
    }

    @Override
    protected void finalize() {

        // A lock still held here means onDisconnect never ran; the lock is logged and then
        // released.
        if (mPartialWakeLock.isHeld()) {
            OLog.e(LOG_TAG,
                    "[iDENDispatchConn] UNEXPECTED; mPartialWakeLock is held when finalizing.");
        }
        releaseWakeLock();
    }

    private void createWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off.
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                LOG_TAG);
    }

    private void acquireWakeLock() {
        mPartialWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // The isHeld check and the release happen under one lock, because onDisconnect and
        // finalize can run on different threads.
        synchronized (mPartialWakeLock) {
            if (mPartialWakeLock.isHeld()) {
                mPartialWakeLock.release();
            }
        }
    }

    @Override
    public String toString() {
        return "IDC: [address=" + this.getAddress() + "callState=" + getState() + "]";
    }
}
