/*
 * Turns missed-call notifications from the dispatch layer into user-visible records. The
 * constructor subscribes this handler to missed-call events under message code 7, and
 * handleMessage routes that code to onMissedCall. onMissedCall adds an entry to a
 * MissedEventRecord, plays a tone and writes a missed entry to the call log. onDestroy drops the
 * subscription.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.os.Message;
import android.provider.CallLog;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.ContactUtils;

public class MissedCallInterface extends GenericCallInterface {
    private static final String TAG = "MissedCallInterface";

    private MissedEventRecord mMissedEventRecord;

    public MissedCallInterface(Context context, Dispatch dispatch,
            MainService.MainServiceBinder binder) {
        super(context, dispatch, binder);
        // The code 7 here must match the case in handleMessage; changing one without the other
        // stops missed calls from being handled.
        mIpDispatch.registerForMissedCallNotification(this, 7, null);
        mMissedEventRecord = new MissedEventRecord();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIpDispatch.unregisterForMissedCallNotification(this);
    }

    /**
     * Overriding without calling super keeps the base class's disconnect handling from running for
     * this instance.
     */
    @Override
    protected void onDispatchDisconnect(AsyncResult r) {
        // do nothing
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 7:
                onMissedCall((AsyncResult) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the live record rather than a new one, so callers see items appear as their lookups
     * complete.
     */
    public MissedEventRecord getMissedEventRecord() {
        return mMissedEventRecord;
    }

    private void onMissedCall(AsyncResult r) {
        DispatchCallMissedEvent missedEvent = (DispatchCallMissedEvent) r.result;
        if (missedEvent != null) {
            OLog.v(TAG, "onMissedCall, missedEvent = " + missedEvent.toString());

            CallInfo mCallInfo = new CallInfo();
            int callType = missedEvent.getCallType();
            // Every call type other than 3 keeps the number type 1001. Only types 1 and 3 add an
            // item to the missed record, but a call of any type is still played a tone and logged.
            int numberType = 1001;
            String address = missedEvent.getAddress();
            switch (callType) {
                case 1:
                    numberType = 1001;
                    mMissedEventRecord.addMissedItem(MissedEventRecord.MISSED_DC_INDEX, address);
                    break;
                case 3:
                    // Example: call type 3 with address 5551 gives number type 1003 and the stored
                    // and logged address #5551.
                    numberType = 1003;
                    // talkgroup addresses are stored with a '#' prefix
                    address = "#" + address;
                    // When talkgroup notifications are blocked the call is still written to the
                    // call log, but no missed item is recorded and no tone plays.
                    if (!GroupCallInterface.mBlockTGNotifications) {
                        mMissedEventRecord.addMissedItem(MissedEventRecord.MISSED_GC_INDEX,
                                address);
                    }
                    break;
                default:
                    break;
            }
            MDTAudioSystem audioSystem = mBinder.getMDTAudioSystem();
            if (audioSystem != null && !GroupCallInterface.mBlockTGNotifications)
                audioSystem.startTone(24);
            mCallInfo.callLogType = CallLog.Calls.MISSED_TYPE;
            mCallInfo.localEndCall = false;
            mCallInfo.ndmAdress = address;
            mCallInfo.createTime = System.currentTimeMillis();
            // Start and stop times are set to the same instant because a missed call was never
            // connected.
            mCallInfo.callStopTime = mCallInfo.createTime;
            CallerInfoAsyncQuery.CallerInfo ci = new CallerInfoAsyncQuery.CallerInfo();
            ci.numberType = numberType;
            ContactUtils.addCallLog(ci, mContext, mCallInfo);
        } else {
            OLog.e(TAG, "onMissedCall, missedEvent was null");
        }
    }

}
