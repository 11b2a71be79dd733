/*
 * Handles private dispatch calls on top of GenericCallInterface: dialling, passing on disconnects
 * only for private connections, and opening the private call screen for incoming private calls.
 * dialCall and processIncomingCall run the base method first and then add the private-call steps,
 * while onDispatchDisconnect checks the connection type before delegating.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.MainService;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

public class PrivateCallInterface extends GenericCallInterface {

    private static final String TAG = "PrivateCallInterface";

    public PrivateCallInterface(Context c, Dispatch dispatch, MainService.MainServiceBinder binder) {
        super(c, dispatch, binder);
    }

    @Override
    protected void onDispatchDisconnect(AsyncResult r) {
        // Disconnects of any other connection type are ignored here.
        DispatchConnection c = (DispatchConnection) r.result;
        if (c instanceof PrivateCallConnection) {
            super.onDispatchDisconnect(r);
        }
    }

    @Override
    public boolean dialCall(String address) {
        // The private dial is tried only when the base check returns true. If dialPrivate throws
        // DispatchCallStateException, the method returns false and mCurrentCallType keeps its
        // previous value.
        boolean ret = super.dialCall(address);
        if (ret) {
            try {
                mIpDispatch.dialPrivate(address);
                mCurrentCallType = 1;
            } catch (DispatchCallStateException ex) {
                ret = false;
                OLog.e(TAG, "could not dial", ex);
            }
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void processIncomingCall(DispatchConnection c) {
        super.processIncomingCall(c);
        if (c.isAlive() && (c instanceof PrivateCallConnection)) {
            mCurrentCallType = 1;
            String number = ((PrivateCallConnection) c).getAddress();
            Intent intent = new Intent(mContext, PrivateCallActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Context that
            // is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("address", number);
            mContext.startActivity(intent);
        }           
        // Sent for every incoming call after the base handling, whether or not it was a live
        // private call.
        mContext.sendBroadcast(new Intent("com.motorola.ptt.ACTION_CALL_ALERT_LATER"));
    }

}
