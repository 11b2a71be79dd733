/*
 * Adds call-alert handling to GenericCallInterface. dialCall lets the base class decide whether a
 * dial may go ahead, then masks services and sends the alert. Disconnects of other connection
 * types are dropped before the base handling. An incoming alert is broadcast with its address once
 * the base class has processed the connection.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.PttUtils;

/**
 * Call alerts. An outgoing alert masks the other dispatch services while it is sent (MainService
 * unmasks them when it ends); an incoming one is handed to CallAlertReceiver's dialog.
 */
public class AlertCallInterface extends GenericCallInterface {

    private static final String TAG = "AlertCallInterface";

    public AlertCallInterface(Context context, Dispatch dispatch,
            MainService.MainServiceBinder binder) {
        super(context, dispatch, binder);
    }

    @Override
    public boolean dialCall(String address) {
        boolean ret = super.dialCall(address);
        if (ret) {
            // The mask goes on before the alert is dialled, so it is already in place when the
            // alert is sent.
            PttUtils.doServiceMask(mIpDispatch, ServiceMask.Source.PHONE_APP,
                    PttUtils.MO_CALL_ALERT_MASK);
            try {
                mIpDispatch.dialCallAlert(address);
                // Reached only when dialCallAlert did not throw, so a failed dial leaves the call
                // type unchanged.
                mCurrentCallType = 4;
            } catch (DispatchCallStateException ex) {
                // nothing was sent, so nothing will unmask: undo the mask here
                PttUtils.doServiceMask(mIpDispatch, ServiceMask.Source.PHONE_APP,
                        PttUtils.MO_CALL_ALERT_UNMASK);
                ret = false;
                OLog.e(TAG, "could not dial", ex);
            }
        }
        return ret;
    }

    @Override
    protected void onDispatchDisconnect(AsyncResult r) {
        DispatchConnection c = (DispatchConnection) r.result;
        // Disconnects of any other connection type are ignored rather than passed to the base
        // handler.
        if (c instanceof CallAlertConnection) {
            super.onDispatchDisconnect(r);
        }
    }

    @Override
    protected void processIncomingCall(DispatchConnection c) {
        super.processIncomingCall(c);
        if (c instanceof CallAlertConnection && c.isIncoming()) {
            Intent intent = new Intent("com.motorola.ptt.SHOW_IN_CALL_ALERT");
            intent.putExtra("address", c.getAddress());
            // setPackage confines the broadcast to receivers inside this app.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }
}
