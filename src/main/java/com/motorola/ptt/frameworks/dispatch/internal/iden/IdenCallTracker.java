/*
 * Tracks the single dispatch call of an IdenDispatchPhone as an Android Handler. The IP dispatch
 * commands interface posts ring, call-sent, status, state-change, busy, missed-call and call-ended
 * events, and handleMessage routes each one to a handler that creates, updates or drops the one
 * tracked connection. Outgoing calls start in the dial methods, which park a connection in
 * pendingDispatchMO with callId -1 until a call-sent event supplies the callId and promotes it to
 * dispatchConnection. Each incoming indication is matched against dispatchConnection by technology
 * and callId before it is acted on. updateDispatchState recomputes IDLE or IN_DISPATCH from
 * foregroundDispatchCall and notifies the phone when it changes, and Wi-Fi that was switched off
 * at call start is switched back on by a delayed session-timer message.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngine;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExRR;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Handler so registered events and command responses arrive as Messages and are handled
 * one at a time on the looper of the thread that creates the tracker.
 */
public final class IdenCallTracker extends Handler {

    /**
     * Tag used by every OLog call in this class, including the log and logw helpers.
     */
    static final String LOG_TAG = "Omega";

    /**
     * Owning phone. It supplies the context, the per-technology commands interfaces and the
     * service state, and it receives every notify call made here.
     */
    IdenDispatchPhone phone;

    /**
     * The one connection that has an assigned callId, or null when no call is up. A call-sent or
     * ring event sets it, and call-ended or a hangup response clears it. Events for any other
     * technology or callId are ignored.
     */
    IdenDispatchConnection dispatchConnection;

    // Number of dispatch connections supported
    static final int MAX_DISPATCH_CONNECTIONS = 1;

    /**
     * Call object whose state decides whether the tracker is idle. handleDispatchCallStateChange
     * feeds it dispatchConnection and each primitive, and its state is what the phone is told
     * about.
     */
    IdenDispatchCall foregroundDispatchCall = new IdenDispatchCall(this);
    /**
     * Static, so all tracker instances share it. releaseFloor(IdenDispatchCall) sets it and
     * releaseFloor(boolean) reads it to pick the commands interface. Each constructor resets it to
     * null.
     */
    static IdenDispatchCall mDispatchCall = null;

    // connection being dialed, until EVENT_CALL_SENT assigns its callId
    IdenDispatchConnection pendingDispatchMO;

    private static final boolean DBG = true;

    /**
     * IP commands interface taken from the phone at construction. It is used only to register the
     * event handlers, each tagged with its technology so that the handlers can read it back from
     * AsyncResult.userObj.
     */
    private DispatchCommandsInterface ipDispatchCm;
    
    /**
     * Starts at IDLE and is changed only by updateDispatchState, which compares it with the new
     * value to decide whether to notify the phone.
     */
    Dispatch.DispatchState dispatchState = Dispatch.DispatchState.IDLE;

    /**
     * 1000 * 20 = 20000 ms, the delay between startExtendedDispatchSession and the session-ended
     * message that may turn Wi-Fi back on.
     */
    private static final long DISPATCH_SESSION_TIMER_VALUE = 1000 * 20;

    /**
     * True only after hijackWifi has successfully turned Wi-Fi off. The session-ended handler
     * re-enables Wi-Fi only while this is set. abortWifiHijack clears it, so that handler then
     * leaves Wi-Fi alone.
     */
    boolean mIsWifiHijacked = false;

    /**
     * Registers this Handler for each IP event, passing the interface's technology as the user
     * object so the handlers know which technology raised the event. With a null IP interface, no
     * events are registered.
     */
    IdenCallTracker(IdenDispatchPhone phone) {
        this.phone = phone;
        
        ipDispatchCm = phone.mIpDispatchCm;

        if (ipDispatchCm != null) {
            Dispatch.Technology ipTech = ipDispatchCm.getDispatchTechnology();

            ipDispatchCm.setOnCallRing(this, EVENT_CALL_RING, ipTech);
            ipDispatchCm.setOnCallSent(this, EVENT_CALL_SENT, ipTech);
            ipDispatchCm.setOnCallStatus(this, EVENT_CALL_STATUS, ipTech);
            ipDispatchCm.registerForDispatchCallStateChanged(this,
                    EVENT_DISPATCH_CALL_STATE_CHANGE, ipTech);
            ipDispatchCm.registerForDispatchBusy(this, EVENT_DISPATCH_BUSY, ipTech);
            ipDispatchCm.registerForCallEnded(this, EVENT_CALL_ENDED, ipTech);
            ipDispatchCm.registerForMissedCallEvents(this, EVENT_MISSED_CALL, ipTech);
        }

        // Clears the static call reference that an earlier tracker may have left behind.
        mDispatchCall = null;
    }

    /**
     * Only logs a warning when the tracker is garbage collected. No state is released here.
     */
    @Override
    protected void finalize() {
        OLog.w(LOG_TAG, "IdenCallTracker finalized");
    }

    /**
     * Drops disconnected connections from the foreground call, recomputes dispatchState and
     * reports the resulting call state. Each dial method calls this first, so a finished but not
     * yet cleared call does not make canDialDispatch fail.
     */
    void clearDispatchDisconnected() {
        internalClearDispatchDisconnected();
        updateDispatchState();
        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
    }

    /**
     * True only when the service state for tech is not 2, no outgoing call is waiting for its
     * callId, and the foreground call is idle. Every dial method throws DispatchCallStateException
     * when this is false.
     */
    boolean canDialDispatch(Dispatch.Technology tech) {
        if (phone.getDispatchServiceState(tech).getState() != 2
                && pendingDispatchMO == null 
                && foregroundDispatchCall.isIdle()) {
            return true;
        } else {
            return false;
        }
    }

    private void internalClearDispatchDisconnected() {
        foregroundDispatchCall.clearDisconnected();
    }

    /**
     * Maps the foreground call to IDLE or IN_DISPATCH and notifies the phone only when the value
     * changes. Leaving IDLE also removes any queued session-ended message.
     */
    private void updateDispatchState() {
        Dispatch.DispatchState oldDispatchState;
        oldDispatchState = dispatchState;

        if (foregroundDispatchCall.isIdle()) {
            dispatchState = Dispatch.DispatchState.IDLE;
        } else {
            dispatchState = Dispatch.DispatchState.IN_DISPATCH;
        }
                
        if (dispatchState != oldDispatchState) {
            phone.notifyDispatchStateChanged();
            // Example: IDLE to IN_DISPATCH cancels the session timer. IN_DISPATCH to IDLE does
            // not, so a timer started while the call was up keeps running.
            if (oldDispatchState == Dispatch.DispatchState.IDLE) {
                // we went from IDLE to some other state, for safety, we always
                // cancel here (in case something was started)
                cancelExtendedDispatchSession();
            }
        }        
    }

    //***** Private Instance Methods
        
    private void handleCallSent(AsyncResult ar) {
        // ar.result is a CallSentData and ar.userObj is the technology given at registration.
        // Services 1, 2, 3, 10 and 11 go on to handleDispatchCallSent; any other service is only
        // logged.
        CallSentData callSentData = (CallSentData) ar.result;

        switch (callSentData.service) {
            case 1:
            case 2:   
            case 3:   
            case 10:   
            case 11:
                handleDispatchCallSent(callSentData, (Dispatch.Technology) ar.userObj);
                break;                
            default:
                logw("handleCallSent(): received unknown service" + callSentData.service);
        }
    }

    /**
     * Takes one of two paths. If an outgoing call is pending and no connection exists, the pending
     * call is adopted when its technology matches: it takes the callId as its index and Wi-Fi may
     * be disabled. Otherwise a new connection is built from the service code, so a call that did
     * not start in the dial methods is still tracked, and listeners are told about it as an
     * unknown connection.
     */
    private void handleDispatchCallSent(CallSentData callSentData, Dispatch.Technology tech) {
        if (pendingDispatchMO != null
                && dispatchConnection == null) { // ignore if we already have a connection
            /* The pending MO created when dialing has no callId yet.
             * CALL_SENT carries the callId, so match them up. */

            if (pendingDispatchMO.technology != tech) {
                // On a technology mismatch the pending call keeps waiting for its callId. Nothing
                // is created, and no notification is sent.
                logw("handleDispatchCallSent: found pending MO, but wrong tech");
            } else {
                log("handleDispatchCallSent: found our pendingDispatchMO");
                // index is the value that later state, status, busy and end events compare with
                // their callId, so from here on those events reach this call.
                pendingDispatchMO.index = callSentData.callId;
                dispatchConnection = pendingDispatchMO;
                pendingDispatchMO = null;
                // Adopted outgoing calls get the same Wi-Fi handling as incoming rings.
                hijackWifi();
            }
        } else {
            /* There's no "pending dispatch MO", so create
             * a new connection for accounting. */
                    
            if (dispatchConnection == null) {
                /* only one dispatch connection exists at a time */
                             
                switch (callSentData.service) {
                // Service 1 builds a private call, 2 a call alert, 3 a group call, and 10 or 11 a
                // selective dynamic group call. All of them are marked as not new incoming,
                // because the call-sent event itself announces them.
                case 1:
                    dispatchConnection = new PrivateCallConnection(
                            phone.getContext(), 
                            callSentData.number, 
                            this, 
                            callSentData.callId,
                            false, // this is not a new incoming conn
                            tech);
                    break;
                case 2:   
                    dispatchConnection = new CallAlertConnection(
                            phone.getContext(), 
                            callSentData.number, 
                            this, 
                            callSentData.callId,
                            false, // this is not a new incoming conn
                            tech);
                    break;
                case 3:
                    // The group connection gets area type 255 and area 0 as fixed values, not
                    // values taken from callSentData.
                    dispatchConnection = new GroupCallConnection(
                            phone.getContext(), 
                            255,
                            0, // no subfleet ID
                            this,
                            callSentData.callId,
                            false, // this is not a new incoming conn
                            tech);
                    break;
                case 10:   
                case 11:
                    // Assumes subdata holds at least one entry. Only the first entry is read.
                    String[] participants = null;

                    // participants may be included in sub-data
                    if (callSentData.subdata.get(0).type == 0) {
                        // Example: sub-data "a#b#c" gives the three participant ids a, b and c.
                        participants = callSentData.subdata.get(0).data.split("#");
                    }
                    
                    String alias;
                    // Only service 11 decodes its number field. Service 10 uses the number as the
                    // alias unchanged.
                    if (callSentData.service == 11) {
                        // convert ASCII HEX encoded alias to string
                       alias = SelectiveDynamicGroupCallConnection.AsciiHexToString(
                               callSentData.number);
                    } else {
                        alias = callSentData.number;
                    }
                    // Without participants no connection is made, so the check below sends no
                    // notification for this event.
                    if (participants == null) {
                        OLog.w(LOG_TAG, "participants is null");
                        break;
                    }
                    dispatchConnection = new SelectiveDynamicGroupCallConnection(
                            phone.getContext(), 
                            participants, 
                            alias, 
                            this, 
                            callSentData.callId,
                            false, // this is not a new incoming conn
                            tech);
                    break;
                default:
                    logw("handleDispatchCallSent(): "
                            + "unknown dispatch connection received, "
                            + "unknown service: " + callSentData.service);
                }
            } else {
                // A connection already exists, so nothing new is built. The block below still
                // refreshes the state and passes that existing connection to
                // notifyUnknownDispatchConnection.
                logw("handleDispatchCallSent(): "
                        + "unknown dispatch connection received, "
                        + "but callId already in use!");
            }

            // Reached with a non-null connection both after building one above and when one
            // already existed.
            if (dispatchConnection != null) {
                updateDispatchState();
                // Notify listeners of the new connection
                phone.notifyUnknownDispatchConnection(dispatchConnection);
            }
        }
    }        
        
    private void handleDispatchCallStateChange(AsyncResult ar) {
        // ar.result is an int pair {primitive, callId}. After the technology and callId match, the
        // primitive goes to foregroundDispatchCall.update. dispatchState is refreshed at the end
        // whether or not the call state changed.
        int rilPrim = ((int[]) ar.result)[0];
        int callId = ((int[]) ar.result)[1];
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;
        DispatchCall.State state;

        if(dispatchConnection == null 
                || dispatchConnection.technology != tech // match callId within the same tech
                || dispatchConnection.index != callId) {
            logw("handleDispatchCallStateChange(): "
                    + "received call dispatch call state change ind "
                    + "for unknown connection, ignoring");
            return;
        }

        // on POC/NDM, while listening, treat primitive 1032 as 1034
        if ((tech == Dispatch.Technology.POC || tech == Dispatch.Technology.NDM) &&
                rilPrim == 1032 &&
                foregroundDispatchCall.getState() == DispatchCall.State.LISTENING) {
            // Example: on NDM, primitive 1032 arriving while LISTENING is handed to update as
            // 1034. On IDEN, or in any other state, 1032 passes through unchanged.
            rilPrim = 1034;
        }

        boolean changed = foregroundDispatchCall.update(dispatchConnection, rilPrim);        
        if(changed) {
            state = foregroundDispatchCall.getState();

            OLog.v(LOG_TAG, "handleDispatchCallStateChange, changed, state=" + state);

            // For a group call, any state other than LISTENING or TALKING clears the talker id, so
            // listeners notified next do not still see the earlier talker.
            if (state != DispatchCall.State.LISTENING && state != DispatchCall.State.TALKING
                    && dispatchConnection instanceof GroupCallConnection) {
                // clear talker id in DispatchConnection
                ((GroupCallConnection) dispatchConnection).setTalkerId(null);
            }

            phone.notifyDispatchCallStateChanged(state);

            // LISTENING stops sand ping 3. TALKING and both inhibit states start it with the same
            // arguments. Every other state leaves it as it was.
            switch (state) {
            case LISTENING:
                phone.stopSandPing(3);
                break;
            case TALKING:
                phone.startSandPing(3, "ping-bot-echo", 0);
                break;
            case TALK_INHIBIT:
            case LISTEN_INHIBIT:
                phone.startSandPing(3, "ping-bot-echo", 0);
                break;
            default:
                break;
            }
        }
        updateDispatchState();        
    }

    private void handleCallStatus(AsyncResult ar) {
        // handle only subset of notify status
        ArrayList<CallStatusData> list = (ArrayList<CallStatusData>) ar.result;
        // ar.result is a list of CallStatusData whose first entry carries the status type; the
        // list is assumed to be non-empty. Types 0, 1, 7 and 8 are handled and any other type is
        // only logged.
        switch (list.get(0).type) {
        case 0:
        case 1:
        case 7:
        case 8:
            handleDispatchCallStatus(list, (Dispatch.Technology) ar.userObj);
            break;
        default:
            logw("handleCallStatus(): received invalid call status, type=" + list.get(0).type);
        }
    }

    private void handleMissedCallEvent(AsyncResult ar) {
        // The missed-call event goes straight to the phone. It needs no connection, so no
        // technology or callId match is done.
        DispatchCallMissedEvent missedCallEvent = (DispatchCallMissedEvent) ar.result;
        phone.notifyMissedCall(missedCallEvent);
    }

    /**
     * Entry 0 carries the main status and its data, and entries 1 onward are typed sub-fields. The
     * first type-9 sub-field gives the callId that selects the connection. The first matched
     * status of a new incoming connection becomes the new-incoming notification; later statuses
     * become status updates for group and selective dynamic group calls.
     */
    private void handleDispatchCallStatus(ArrayList<CallStatusData> list, Dispatch.Technology tech) {
        boolean broadcastNewIncomingConnection = false;
        String data = list.get(0).data;
        // -1 means no callId was found, and the whole event is dropped in that case.
        int callId = -1;
        int numPairs = list.size();
        int i;

        // we must get callId 1st, so we can find the right conn object
        for (i=1; i<numPairs; i++) {
            if (list.get(i).type == 9) {
                // parseInt throws NumberFormatException if the data is not a decimal integer.
                callId = Integer.parseInt(list.get(i).data);
                break;
            }
        }

        if (callId == -1) {
            logw("handleDispatchCallStatus: callId not found, ignoring");
            return;
        }

        if(dispatchConnection == null 
                || dispatchConnection.technology != tech // match callId within the same tech
                || dispatchConnection.index != callId) {
            logw("handleDispatchCallStatus: received call status ind for unknown connection, ignoring");
            return;
        } else if(dispatchConnection.isNewIncomingConnection()) {
            // The flag is cleared on the first matched status, so the new-connection broadcast
            // happens once per incoming call and only after the fields below are filled in.
            dispatchConnection.setIsNewIncomingConnection(false);
            broadcastNewIncomingConnection = true;
        }

        switch (list.get(0).type) {
            // Type 0 data is the ufmi for private and alert calls but the talker id for a group
            // call. Type 1 has no case here; its sub-fields are still applied below.
            case 0:
                // received ufmi
                if (dispatchConnection instanceof PrivateCallConnection) {
                    ((PrivateCallConnection) dispatchConnection).setUfmi(data);
                } else if (dispatchConnection instanceof CallAlertConnection) {
                    ((CallAlertConnection) dispatchConnection).setUfmi(data);
                } else if (dispatchConnection instanceof GroupCallConnection) {
                    ((GroupCallConnection) dispatchConnection).setTalkerId(data);
                } else {
                    logw("handleDispatchCallStatus: received STATUS_TYPE_UFMI for invalid conn type");
                }
                break;
            // Types 7 and 8 cast to SelectiveDynamicGroupCallConnection, so any other connection
            // type would throw ClassCastException. Type 8 carries the alias hex-encoded and type 7
            // carries it as plain text.
            case 7:
                ((SelectiveDynamicGroupCallConnection)dispatchConnection).setAlias(data);
                break;
            case 8:
                data = SelectiveDynamicGroupCallConnection.AsciiHexToString(data);
                ((SelectiveDynamicGroupCallConnection)dispatchConnection).setAlias(data);
                break;
        }
        // Second pass over the sub-fields, applying each one to the connection. Type 9 was already
        // consumed by the first pass and is skipped.
        for (i=1; i<numPairs; i++) {
            switch (list.get(i).type) {
                // Types 1 and 2 assume a group call connection and set its talker id.
                case 1:
                case 2:
                    // for group call, pass talkId to UI for floor indicator
                    String talkerId = list.get(i).data;
                    ((GroupCallConnection) dispatchConnection).setTalkerId(talkerId);
                    break;
                case 9:
                    // callId was already handled above
                    break;
                case 6:
                    // "#"-separated pairs of participant id and value
                    String[] tokens = list.get(i).data.split("#");
                    // Example: data "u1#0#u2#1" gives 4 tokens, an array of 2, and the
                    // participants (u1,0) and (u2,1). With an odd count the last token is unused.
                    // A non-numeric value throws NumberFormatException.
                    SelectiveDynamicGroupCallParticipant[] participants = 
                        new SelectiveDynamicGroupCallParticipant[tokens.length / 2];
                    int j = 0;
                    int ix = 0;
                    while (j + 1 < tokens.length) {
                        participants[ix++] = new SelectiveDynamicGroupCallParticipant(tokens[j],
                                Integer.valueOf(tokens[j+1]));
                        j += 2;
                    }
                    ((SelectiveDynamicGroupCallConnection) dispatchConnection).updateParticipants(participants);
                    break;
                // Types 3 and 4 both set the originator id and both assume a selective dynamic
                // group call.
                case 3:
                    ((SelectiveDynamicGroupCallConnection) dispatchConnection).
                        setOriginatorId(list.get(i).data);
                    break;
                case 4:
                    ((SelectiveDynamicGroupCallConnection) dispatchConnection).
                        setOriginatorId(list.get(i).data);
                    break;
                default:
                    logw("handleDispatchCallStatus(): unknown subtype found: " + list.get(i).type);
            }
        }
            // A new incoming connection is announced together with the current call state instead
            // of a status update.
            if(broadcastNewIncomingConnection) {
                phone.notifyNewIncomingDispatchConnection(dispatchConnection);
                phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            } else {
                // must be a conn that belongs to our call, notify listeners if deemed appropriate
                DispatchCallStatusData statusData = new DispatchCallStatusData();

                // Only group and selective dynamic group calls pick a status type. For other
                // connection types statusType keeps its constructed value, and nothing is sent
                // when that value is NONE.
                if (dispatchConnection instanceof GroupCallConnection) {
                    statusData.statusType = DispatchCallStatusData.StatusType.GROUP_CALL_TALKER_ID;
                } else if (dispatchConnection instanceof SelectiveDynamicGroupCallConnection) {
                    statusData.statusType = DispatchCallStatusData.StatusType.SDGC_DATA;
                }

                if (statusData.statusType != DispatchCallStatusData.StatusType.NONE) {
                    statusData.dispatchConnection = dispatchConnection;
                    phone.notifyDispatchCallStatus(statusData);
                }
            }

        updateDispatchState();        
    }        


    private void handleCallRing(AsyncResult ar) {
        // ar.result is an int pair {callType, callId}. Types 1, 2, 3 and 10 start an incoming
        // call; any other type is only logged.
        int callType = ((int[]) ar.result)[0];
        int callId = ((int[]) ar.result)[1];

        switch (callType) {
            case 1:
            case 2:
            case 3:
            case 10:
                handleDispatchCallRing(callType, callId, (Dispatch.Technology) ar.userObj);
                break;
            default:
                logw("handleCallRing(): invalid calltype: " + callType);
        }
    }

    /**
     * Only one connection is allowed. A ring while a connection exists is ignored, or hung up if
     * the existing connection is on another technology. A ring while an outgoing call waits for
     * its callId is hung up in both branches. Otherwise Wi-Fi may be disabled and a connection is
     * built with the new-incoming flag, so its first matched call status triggers
     * notifyNewIncomingDispatchConnection.
     */
    private void handleDispatchCallRing(int callType, int callId, Dispatch.Technology tech) {
        OLog.v(LOG_TAG, "handleDispatchCallRing, callType=" + callType);
        if (dispatchConnection != null) {
            logw("handleDispatchCallRing(): ring "
                    + " but dispatchConnection already exists)");
            if (dispatchConnection.getTechnology() != tech) {
                logw("handleDispatchCallRing: conn already exists on another tech, "
                        + "hang up new conn on " + tech);
                DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(tech);
                if (dcm != null) {
                    // Hangs up through the ringing technology's interface, with no callId and no
                    // response message.
                    dcm.hangupDispatch(null);
                }
            }
        } else if (pendingDispatchMO != null) {
            if (pendingDispatchMO != null 
                    && pendingDispatchMO.getTechnology() != tech) {
                logw("handleDispatchCallRing: pending MO dispatch conn already exists on "
                        + "another tech, hang up new conn on " + tech);
            } else {
                /* an MO dispatch call was placed while an MT call was being
                 * received, which results in MO/MT race condition 
                 */
               logw("handleDispatchCallRing(): detected MO/MT race condition, " + 
                       "abort MT dispatch call due to pending MO");
            }
            // Reached from both branches above, so in either case the incoming call is refused on
            // its own technology.
            DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(tech);
            if (dcm != null) {
                dcm.hangupDispatch(null);
            }
        } else {
            // Wi-Fi is handled before the connection is built, even when callType turns out to be
            // invalid.
            hijackWifi();
            switch (callType) {
                case 1:
                    // The remote identity is null here. The ufmi or talker id is filled in by
                    // later call status.
                    dispatchConnection = new PrivateCallConnection(phone.getContext(), 
                                                                   null, 
                                                                   this, 
                                                                   callId,
                                                                   true, // this is a new incoming conn
                                                                   tech);
                    break;
                case 2:
                    dispatchConnection = new CallAlertConnection(phone.getContext(), 
                                                                 null, 
                                                                 this, 
                                                                 callId,
                                                                 true, // this is a new incoming conn
                                                                 tech);
                    break;
                case 3:
                    dispatchConnection = new GroupCallConnection(phone.getContext(), 
                                                         255, 
                                                         0, // no subfleetID for incoming calls
                                                         this, 
                                                         callId,
                                                         true, // this is a new incoming conn
                                                         tech);
                    break;
                case 10:
                    // incoming SDGC starts with an empty participant list and alias;
                    // they arrive later in call status
                    dispatchConnection = new SelectiveDynamicGroupCallConnection(phone.getContext(),
                            null, null, this, callId, true, tech);
                    break;
                default:
                    logw("handleDispatchCallRing(): invalid calltype: " + callType);
            }
        }
    }
        
    /* TODO: check for disconnect causes */
    private void handleDispatchCallEnded(AsyncResult ar) {
        // ar.result is {callId, causeCode}. For the matching connection, a call whose cause is
        // already LOCAL, or cause code 280, ends as a local disconnect; any other code ends as a
        // remote disconnect with that code. The connection is then dropped, the state refreshed
        // and, with PTX enabled, the iExEngine send queue flushed.
        int callId = ((int[]) ar.result)[0];
        int causeCode = ((int[]) ar.result)[1];
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

        log("+handleDispatchCallEnded(), callId=" + callId + ", causeCode=" + causeCode + ", tech=" + tech);

        if (dispatchConnection != null
                && dispatchConnection.technology == tech // match callId within the same tech
                && dispatchConnection.index == callId) {
            // Example: causeCode 280 ends the call as LOCAL even if cause was never set. causeCode
            // 17 with a cause other than LOCAL goes to onRemoteDisconnect(17).
            if (dispatchConnection.cause == DispatchConnection.DisconnectCause.LOCAL
                || causeCode == 280) {
                log("handleDispatchCallEnded(), cause=local hangup");
                dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
            } else {
                dispatchConnection.onRemoteDisconnect(causeCode);
            }

            if (dispatchConnection instanceof GroupCallConnection && 
                    dispatchConnection.technology == Dispatch.Technology.IDEN) {
            }
            
            // Cleared before updateDispatchState, so the state is computed and the next dial or
            // ring is checked with no tracked connection.
            dispatchConnection = null;
            updateDispatchState();


            // flush TX queue when the call ends
            if (MainApp.isPTXEnabled()) {
                iExEngine.mDataTxQueue.flush();
            }
        } else {
            logw("handleDispatchCallEnded(): received call end ind for unknown connection, ignoring");
        }
    }

    /**
     * Marks every connection of the call that is not yet disconnected
     * as dropped by the local end, i.e. LOCAL.
     */
    private void handleDispatchCallHangupResponse(AsyncResult ar) {
        // Runs on every hangup response, whether or not ar holds an exception. The pending
        // outgoing call is matched by identity and disconnected. Any other live connection with a
        // callId leads to the tracked dispatchConnection being disconnected and cleared. A
        // connection with neither is only logged.
        List<DispatchConnection> dispatchConnections = foregroundDispatchCall.getConnections();
        
        for (int i=0, s = dispatchConnections.size(); i < s; i++) {
            IdenDispatchConnection cn = (IdenDispatchConnection) dispatchConnections.get(i);

            if (cn.getState() != DispatchCall.State.DISCONNECTED) {
                if (cn == pendingDispatchMO) {
                    if (pendingDispatchMO != null) {
                        pendingDispatchMO.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
                        pendingDispatchMO = null;
                    } else {
                        OLog.w(LOG_TAG, "pendingDispatchMO is null");
                    }
                } else if (cn.index != -1) {
                    if (dispatchConnection != null) {
                        dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
                        dispatchConnection = null;
                    } else {
                        OLog.w(LOG_TAG, "dispatchConnection is null");
                    }
                } else {
                    logw("handleDispatchCallHangupResponse: cannot disconnect dispatchConnection: " 
                            + cn);
                }                
            }
        }
        updateDispatchState();
    }

    private void handleRequestFloorErrorResponse(AsyncResult ar) {
        // Called only for a failed floor request. It sends DISPATCH_FLOOR_REQUEST_FAILED for the
        // current connection when that connection's technology matches the one passed with the
        // request; no callId is compared.
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

        OLog.d(LOG_TAG, "handleRequestFloorErrorResponse");
       
        if (dispatchConnection != null && dispatchConnection.technology == tech) {
            DispatchCallStatusData statusData = new DispatchCallStatusData(
                    DispatchCallStatusData.StatusType.DISPATCH_FLOOR_REQUEST_FAILED, dispatchConnection);
            phone.notifyDispatchCallStatus(statusData);
        } else {
            logw("handleRequestFloorErrorResponse(): received request floor error response for unknown connection, ignoring");
        }
    }

    private void handleDispatchBusy(AsyncResult ar) {
        // ar.result is the boxed callId, and unboxing throws NullPointerException if it is null. A
        // matching connection only triggers a DISPATCH_BUSY status, and the connection itself does
        // not change.
        int callId = (Integer) ar.result;
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

        OLog.d(LOG_TAG, "handleDispatchBusy");

        if(dispatchConnection == null 
                || dispatchConnection.technology != tech // match callId within the same tech
                || dispatchConnection.index != callId) {
            logw("handleDispatchBusy: received dispatch busy for unknown connection, ignoring");
        } else {
            DispatchCallStatusData statusData = new DispatchCallStatusData(
                    DispatchCallStatusData.StatusType.DISPATCH_BUSY, dispatchConnection);
            phone.notifyDispatchCallStatus(statusData);
        }
    }

    // Returns a DispatchConnection object for the initiated dispatch call.
    // throws DispatchCallStateException if no dispatch call can be dialed in the
    // current state or the technology has no commands interface.
    DispatchConnection dialPrivate(String dialString, Dispatch.Technology technology) throws DispatchCallStateException {
        log("+dialPrivate(" + dialString + ", " + technology + ")");
        
        // Order matters. Disconnected connections are cleared first so canDialDispatch sees the
        // current call, and pendingDispatchMO is set before the dial request so that both the
        // call-sent event and the origination response find it.
        clearDispatchDisconnected();

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialPrivate in current state");
        }

        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(technology);
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }
        
        // callId -1 marks that no index is known yet. handleDispatchCallSent replaces it when the
        // call-sent event arrives.
        pendingDispatchMO = new PrivateCallConnection(phone.getContext(), 
                                                      dialString, 
                                                      this, 
                                                      -1, // no callId assigned yet
                                                      false, // this is not a new incoming conn
                                                      technology);
        // Only a failure of this request is acted on, in EVENT_DISPATCH_CALL_ORIG_RESPONSE.
        // Success waits for the call-sent event.
        dcm.dialPrivate(dialString, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
        // Sand pings 0, 2 and 3 are stopped once the dial request has been sent.
        stopNonTargetSandPings();
        updateDispatchState();
        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());

        // Returns the pending connection, which has no callId until the call-sent event arrives.
        return pendingDispatchMO;
    }

    /**
     * Same steps as dialPrivate, but with a group connection and request built from areaType and
     * area.
     */
    DispatchConnection dialGroup(int areaType, int area, Dispatch.Technology technology) throws DispatchCallStateException {
        log("+dialGroup( areaType = " + areaType + ", area = " + area + ")");

        clearDispatchDisconnected();

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dial in current state");
        }
        
        DispatchCommandsInterface cm = phone.getDispatchCommandsInterface(technology);
        if (cm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        pendingDispatchMO = new GroupCallConnection(phone.getContext(), 
                                                    areaType, 
                                                    area, 
                                                    this, 
                                                    -1, // no callId assigned yet
                                                    false, // this is not a new incoming conn
                                                    technology);
        cm.dialGroup(areaType, area, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));

        stopNonTargetSandPings();
        updateDispatchState();
        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
        
        return pendingDispatchMO;
    }


    /**
     * Same steps as dialPrivate, with a call alert connection and a call alert request.
     */
    DispatchConnection dialCallAlert(String dialString, Dispatch.Technology technology) throws DispatchCallStateException {
        log("+dialCallAlert(" + dialString + ")");
        
        clearDispatchDisconnected();

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialCallAlert in current state");
        }

        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(technology);
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        pendingDispatchMO = new CallAlertConnection(phone.getContext(), 
                                                    dialString, 
                                                    this, 
                                                    -1, // no callId assigned yet
                                                    false, // this is not a new incoming conn
                                                    technology);
        dcm.dialCallAlert(dialString, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
        stopNonTargetSandPings();
        updateDispatchState();
        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());

        return pendingDispatchMO;
    }

    /**
     * Same steps as dialPrivate, with a selective dynamic group connection that carries the
     * participants and alias given here.
     */
    DispatchConnection dialSdgc(String[] participants, String alias, Dispatch.Technology technology) throws DispatchCallStateException {
        log("+dialSdgc(alias=" + alias + ")");
        
        clearDispatchDisconnected();

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialSdgc in current state");
        }

        DispatchCommandsInterface cm = phone.getDispatchCommandsInterface(technology);
        if (cm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        pendingDispatchMO = new SelectiveDynamicGroupCallConnection(phone.getContext(), 
                                                                    participants, alias,
                                                                    this, 
                                                                    -1, // no callId assigned yet
                                                                    false, // this is not a new incoming conn
                                                                    technology);
        cm.dialSdgc(participants, alias, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
        stopNonTargetSandPings();
        updateDispatchState();
        phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());

        return pendingDispatchMO;
    }

    /**
     * Requires a tracked connection and this tracker's own foreground call; any other call throws
     * RuntimeException. Sends the hangup with the connection's index, then marks the call as hung
     * up locally. The connection is cleared later, by EVENT_DISPATCH_HANGUP_RESPONSE or by the
     * call-ended event.
     */
    void hangup(IdenDispatchCall dispatchCall) throws DispatchCallStateException {
        if (dispatchConnection == null) {
            throw new DispatchCallStateException("no connections in dispatch call");
        }

        if (dispatchCall != foregroundDispatchCall) {
            throw new RuntimeException("DispatchCall " + dispatchCall
                    + "does not belong to IdenCallTracker " + this);
        }

        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(dispatchCall.getTechnology());
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        dcm.hangupDispatch(dispatchConnection.index, 
                           obtainMessage(EVENT_DISPATCH_HANGUP_RESPONSE));
        dispatchCall.onHangupLocal();        
    }

    /**
     * Requires a tracked connection and a commands interface for the call's technology. It clears
     * isAutomated and sends the floor request with the technology attached to the message, which
     * comes back as ar.userObj. A successful response is ignored.
     */
    void requestFloor(IdenDispatchCall dispatchCall) throws DispatchCallStateException {
        OLog.v(LOG_TAG, "CT.requestFloor");

        if (dispatchConnection == null) {
            throw new DispatchCallStateException("no connections in dispatch call");
        }

        Dispatch.Technology tech = dispatchCall.getTechnology(); 
        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(tech);
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        } 

        dispatchConnection.isAutomated = false;
        dcm.requestFloor(dispatchConnection.index, obtainMessage(EVENT_REQUEST_FLOOR_RESPONSE, tech));
    }

    /**
     * Stores the call in the static mDispatchCall for releaseFloor(boolean). With PTX enabled on
     * NDM and iExEngine.mAllowPTX set, the flag is cleared and iExRR's commonEOT is called instead
     * of releasing the floor here. In every other case the floor is released at once.
     */
    void releaseFloor(IdenDispatchCall dispatchCall) throws DispatchCallStateException {
        mDispatchCall = dispatchCall;
        if(MainApp.isPTXEnabled()
               && dispatchCall.getTechnology() == Dispatch.Technology.NDM) {
            OLog.v(LOG_TAG, "CT.releaseFloor, mAllowPTX = " + iExEngine.mAllowPTX);
            if(iExEngine.mAllowPTX){
                iExEngine.mAllowPTX = false;
                iExRR.getInstance().commonEOT();
            } else {
                releaseFloor(false);
            }
        } else {
            releaseFloor(false);
        }
    }

    /**
     * Public entry that releases the floor on mDispatchCall's technology. mDispatchCall must
     * already have been set by releaseFloor(IdenDispatchCall), and a tracked connection must
     * exist. fromIexchange is only logged, and the request carries no response message.
     */
    public void releaseFloor(boolean fromIexchange) throws DispatchCallStateException {
        OLog.v(LOG_TAG, "CT.releaseFloor, fromIexchange=" + fromIexchange);

        if (dispatchConnection == null) {
            throw new DispatchCallStateException("no connections in dispatch call");
        }

        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(mDispatchCall.getTechnology());
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        dispatchConnection.isAutomated = false;
        dcm.releaseFloor(dispatchConnection.index, null);
    }

    //****** Overridden from Handler

    @Override
    public void handleMessage (Message msg) {
        // Routes each event by msg.what; most events carry an AsyncResult in msg.obj. Any what
        // value not listed is ignored.
        AsyncResult ar;
                
        switch (msg.what) {
            case EVENT_CALL_SENT:
                ar = (AsyncResult) msg.obj;
                handleCallSent(ar);
                break;
            case EVENT_DISPATCH_CALL_STATE_CHANGE:
                ar = (AsyncResult) msg.obj;
                handleDispatchCallStateChange(ar);
                break;
            case EVENT_CALL_STATUS:
                ar = (AsyncResult) msg.obj;
                OLog.v(LOG_TAG, "[IdenCallTracker] EVENT_CALL_STATUS");
                handleCallStatus(ar);
                break;
            case EVENT_MISSED_CALL:
                ar = (AsyncResult) msg.obj;
                handleMissedCallEvent(ar);
                break;
            case EVENT_CALL_RING:
                ar = (AsyncResult) msg.obj;
                handleCallRing(ar);
                break;
            case EVENT_CALL_ENDED:
                // Call-ended is acted on only while the foreground call is alive, so an end that
                // arrives after the call is already disconnected is only logged.
                if(foregroundDispatchCall.getState().isAlive()) {
                    ar = (AsyncResult) msg.obj;
                    handleDispatchCallEnded(ar);
                } else {
                    logw("EVENT_CALL_ENDED, call already disconnected");
                }
                break;

            case EVENT_DISPATCH_CALL_ORIG_RESPONSE:
                OLog.v(LOG_TAG, "[IdenCallTracker] EVENT_DISPATCH_CALL_ORIG_RESPONSE");
                /* on error, disconnect and drop the pending MO connection */
                ar = (AsyncResult) msg.obj;
                // Success needs nothing here. On error the pending call is ended as a remote
                // disconnect, with the extended error code for an EXTENDED_ERROR CommandException
                // and 0 otherwise. This assumes pendingDispatchMO is still set.
                if (ar.exception != null) {
                    int causeCode = 0;
                    if (ar.exception instanceof CommandException) {
                        CommandException ex = (CommandException) ar.exception;
                        if (ex.getCommandError() == CommandException.Error.EXTENDED_ERROR) {
                            causeCode = ex.getExtendedError();
                        }
                    }
                    pendingDispatchMO.onRemoteDisconnect(causeCode);
                    pendingDispatchMO = null;
                    updateDispatchState();
                }
                break;
            // Handled the same way for success and error responses.
            case EVENT_DISPATCH_HANGUP_RESPONSE:
                handleDispatchCallHangupResponse((AsyncResult) msg.obj);
                break;
            case EVENT_REQUEST_FLOOR_RESPONSE:
                ar = (AsyncResult) msg.obj;
                // Only failures are handled. A granted floor produces nothing here.
                if (ar.exception != null) {
                    handleRequestFloorErrorResponse(ar);
                }
                break;
            case EVENT_DISPATCH_BUSY:
                handleDispatchBusy((AsyncResult) msg.obj);
                break;
            case EVENT_EXTENDED_DISPATCH_SESSION_ENDED:
                // Fires DISPATCH_SESSION_TIMER_VALUE after startExtendedDispatchSession. Wi-Fi is
                // turned back on only if hijackWifi turned it off and abortWifiHijack has not been
                // called since. The flag is cleared even when enabling fails.
                if (mIsWifiHijacked) {
                    OLog.d(LOG_TAG, "re-enable wifi after session timer");
                    boolean wifiSuccess = ((WifiManager) phone.getContext()
                            .getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                    if (!wifiSuccess) {
                        OLog.e(LOG_TAG, "failed to re-enable wifi!");
                    }
                    mIsWifiHijacked = false;
                }
                break;
        }    
    }
    
    //***** Constants
    static final int EVENT_CALL_SENT = 258;
    /**
     * Event codes used for registration and for obtainMessage. Each must stay distinct, because
     * handleMessage switches on them.
     */
    static final int EVENT_DISPATCH_CALL_ORIG_RESPONSE = 257;

    static final int EVENT_DISPATCH_CALL_STATE_CHANGE = 259;
    static final int EVENT_CALL_STATUS = 260;
    static final int EVENT_CALL_RING = 262;

    static final int EVENT_CALL_ENDED = 256;

    static final int EVENT_DISPATCH_HANGUP_RESPONSE = 261;
    static final int EVENT_REQUEST_FLOOR_RESPONSE = 268;

    static final int EVENT_DISPATCH_BUSY = 269;

    static final int EVENT_MISSED_CALL = 270;

    /**
     * Delayed self-message posted by startExtendedDispatchSession and removed by
     * cancelExtendedDispatchSession.
     */
    static final int EVENT_EXTENDED_DISPATCH_SESSION_ENDED = 500;

    /**
     * Debug-level log with the class name as prefix; logw below is the warning-level version.
     */
    protected void log(String msg) {
        OLog.d(LOG_TAG, "[IdenCallTracker] " + msg);
    }
    
    private void logw(String msg) {
        OLog.w(LOG_TAG, "[IdenCallTracker] " + msg);
    }

    /**
     * Posts the session-ended message 20 s ahead. Calling it twice queues two messages;
     * removeMessages in cancelExtendedDispatchSession drops all of them.
     */
    void startExtendedDispatchSession() {
        sendEmptyMessageDelayed(EVENT_EXTENDED_DISPATCH_SESSION_ENDED,
                DISPATCH_SESSION_TIMER_VALUE);
    }

    /**
     * Removes every queued session-ended message. updateDispatchState calls this whenever the
     * tracker leaves IDLE.
     */
    void cancelExtendedDispatchSession() {
        removeMessages(EVENT_EXTENDED_DISPATCH_SESSION_ENDED);
    }

    /**
     * Only a successful setWifiEnabled(false) sets mIsWifiHijacked, so the session-ended handler
     * re-enables only Wi-Fi that was turned off here. If Wi-Fi is already off, or dispatch runs
     * over Wi-Fi, nothing changes.
     */
    private void hijackWifi() {
        // if wifi is on and IP dispatch does not run over wifi,
        // momentarily disable wifi so cellular is used
        WifiManager wifiManager = (WifiManager) phone.getContext().getSystemService(
                Context.WIFI_SERVICE);
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        if(wifiEnabled && phone.getIpDispatchNetworkType() != ConnectivityManager.TYPE_WIFI) {
            OLog.d(LOG_TAG, "new call, disable wifi");
            if (wifiManager.setWifiEnabled(false)) {
                mIsWifiHijacked = true;
            } else {
                OLog.e(LOG_TAG, "failed to disable wifi");
            }
        }
    }

    /**
     * Clears the flag without touching Wi-Fi, so a later session-ended message leaves Wi-Fi as it
     * is.
     */
    void abortWifiHijack() {
        OLog.d(LOG_TAG, "release control of wifi re-enable");
        mIsWifiHijacked = false;
    }

    /**
     * Stops sand pings 0, 2 and 3. Each dial method calls this after sending its dial request.
     */
    private void stopNonTargetSandPings () {
        phone.stopSandPing(0);
        phone.stopSandPing(2);
        phone.stopSandPing(3);
    }

}
