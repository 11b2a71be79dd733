/*
 * Runs PTX requests and indications on one handler thread: binder calls, iExCMain callbacks from
 * its receiver thread, and the client-ready broadcast all become messages there, so mWaiting needs
 * no lock. A request other than a registration is prefixed with its type byte and passed to
 * iExCMain.sendData. It then waits in mWaiting until the engine's sent indication answers every
 * waiting request with success. Registrations, bad data lengths and failed sends are answered at
 * once. Incoming data is routed by its first byte to one package-local broadcast per item kind.
 */
package com.motorola.ptt.ptx.mgr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.IPTXService;
import com.motorola.ptt.ptx.PTXIndData;
import com.motorola.ptt.ptx.PTXReqData;
import com.motorola.ptt.ptx.PTXRspData;
import com.motorola.ptt.ptx.ixc.iExCMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The PTX manager (IPTXService): registers applications and puts their items on the private
 * call's iExchange data channel through iExCMain, with the request type in front of the data.
 * The engine sends them when the talk burst ends; its confirmation answers every waiting request
 * with ACTION_PTX_RESPONSE to the request's receiver. Items from the peer come out as the
 * ACTION_PTX_*_IND broadcasts. ACTION_PTX_READY_IND (sticky) tells the app once the client is
 * connected.
 */
public class PTXManager extends Service implements iExCMain.Listener {
    private static final String TAG = "PTXManager";

    private static final String ACTION_PTX_READY_IND = "com.motorola.ptt.ptx.ACTION_PTX_READY_IND";
    private static final String ACTION_PTX_RESPONSE = "com.motorola.ptt.ptx.ACTION_PTX_RESPONSE";

    /**
     * Sent as a byte in EXTRA_RESULT of ACTION_PTX_RESPONSE.
     */
    private static final byte RESULT_SUCCESS = 1;
    private static final byte RESULT_INVALID_DATA_LENGTH = 2;
    private static final byte RESULT_UNABLE_TO_SEND = 3;

    /**
     * The request type is the first payload byte on the link. handleDataInd maps the peer's byte
     * back to an indication action with these same values.
     */
    private static final int REQ_REGISTER_APP = 3;
    private static final int REQ_REGISTER_LOCATION_APP = 15;
    private static final int REQ_MYINFO = 8;
    private static final int REQ_CONTACT = 9;
    private static final int REQ_CALENDAR = 10;
    private static final int REQ_SMALL_DATA = 12;
    private static final int REQ_LOCATION = 14;

    /** Operation code, service, data type, format and a 4-byte length before a link or location. */
    private static final int ITEM_HEADER_LENGTH = 8;

    private static final int MSG_REQ = 1;
    private static final int MSG_DATA_IND = 2;
    private static final int MSG_SENT_IND = 3;
    private static final int MSG_IXC_READY = 4;

    /**
     * A byte counter: the first call returns 1, 127 is followed by -128, and the 256th call
     * returns 0.
     */
    private byte mFingerPrint = 0;

    /** Requests on the channel, waiting for the end of the talk burst; handler thread only. */
    private final List<PTXReqData> mWaiting = new ArrayList<PTXReqData>();

    private HandlerThread mThread;
    private Handler mHandler;

    private final IPTXService.Stub mBinder = new IPTXService.Stub() {
        public byte ptxmgrGetFingerPrint() {
            // Binder methods run on binder pool threads, so the increment is locked to keep
            // concurrent callers from getting the same value.
            synchronized (PTXManager.this) {
                return ++mFingerPrint;
            }
        }

        public void ptxmgrSendReq(PTXReqData reqData) {
            // Only posts the request, so the binder thread never touches mWaiting.
            mHandler.obtainMessage(MSG_REQ, reqData).sendToTarget();
        }
    };

    private final BroadcastReceiver mIxcReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(MSG_IXC_READY);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // All messages run in order on this single thread. Responses therefore go out in the order
        // the requests and indications arrived.
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REQ:
                        handleReq((PTXReqData) msg.obj);
                        break;
                    case MSG_DATA_IND:
                        handleDataInd((byte[]) msg.obj);
                        break;
                    case MSG_SENT_IND:
                        // The engine confirms once per talk burst, so one sent indication answers
                        // every request queued since the previous one.
                        for (PTXReqData req : mWaiting) {
                            respond(req, RESULT_SUCCESS);
                        }
                        mWaiting.clear();
                        break;
                    case MSG_IXC_READY:
                        Intent ready = new Intent(ACTION_PTX_READY_IND);
                        ready.setPackage(getPackageName());
                        sendStickyBroadcast(ready);
                        break;
                }
            }
        };
        // The listener is set only after mHandler exists, because onDataInd and onSentInd post to
        // it from iExCMain's receiver thread.
        iExCMain.setListener(this);
        IntentFilter filter = new IntentFilter(iExCMain.ACTION_PTX_IXC_READY_IND);
        // iExCMain adds CATEGORY_DEFAULT to its ready intent, and a filter matches only if it
        // lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mIxcReadyReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mIxcReadyReceiver);
        // With a null listener, iExCMain's receiver thread drops incoming indications instead of
        // calling into this stopped service.
        iExCMain.setListener(null);
        // Looper quit discards messages that have not yet run.
        mThread.quit();
        super.onDestroy();
    }

    public void onDataInd(byte[] data) {
        mHandler.obtainMessage(MSG_DATA_IND, data).sendToTarget();
    }

    public void onSentInd() {
        mHandler.sendEmptyMessage(MSG_SENT_IND);
    }

    private void handleReq(PTXReqData req) {
        OLog.d(TAG, "request type " + req.reqType + " fingerprint " + req.fingerPrint);
        if (req.reqType == REQ_REGISTER_APP || req.reqType == REQ_REGISTER_LOCATION_APP) {
            respond(req, RESULT_SUCCESS);
            return;
        }
        // The limit counts two extra bytes: the request-type byte added below and iExPacket's type
        // byte. For example, 1498 data bytes fill exactly 1500 and are sent, while 1499 are
        // refused. Null data gets the same result code.
        if (req.data == null || req.data.length + 2 > iExCMain.MAX_DATAGRAM) {
            respond(req, RESULT_INVALID_DATA_LENGTH);
            return;
        }
        byte[] payload = new byte[req.data.length + 1];
        payload[0] = (byte) req.reqType;
        System.arraycopy(req.data, 0, payload, 1, req.data.length);
        // sendData returns false when iExCMain was never initialised or when the socket send
        // fails.
        if (iExCMain.sendData(payload)) {
            mWaiting.add(req);
        } else {
            respond(req, RESULT_UNABLE_TO_SEND);
        }
    }

    private void respond(PTXReqData req, byte result) {
        Intent rsp = new Intent(ACTION_PTX_RESPONSE);
        // The explicit component sends the answer only to the receiver that made the request. The
        // request is identified by its type and fingerprint.
        rsp.setClassName(req.reqAppBroadcastReceiverPkgName, req.reqAppBroadcastReceiverClsName);
        rsp.putExtra(PTXRspData.EXTRA_REQ_TYPE, (byte) req.reqType);
        rsp.putExtra(PTXRspData.EXTRA_FINGERPRINT, req.fingerPrint);
        rsp.putExtra(PTXRspData.EXTRA_RESULT, result);
        sendBroadcast(rsp);
    }

    /** The first byte is the sender's request type; a link or location loses its item header. */
    private void handleDataInd(byte[] data) {
        // iExCMain strips its own type byte, so a datagram of one byte reaches here empty.
        if (data.length < 1) {
            return;
        }
        String action;
        int start = 1;
        switch (data[0]) {
            case REQ_MYINFO:
                action = "com.motorola.ptt.ptx.ACTION_PTX_MYINFO_IND";
                break;
            case REQ_CONTACT:
                action = "com.motorola.ptt.ptx.ACTION_PTX_CONTACT_IND";
                break;
            case REQ_CALENDAR:
                action = "com.motorola.ptt.ptx.ACTION_PTX_CALENDAR_IND";
                break;
            case REQ_SMALL_DATA:
                action = "com.motorola.ptt.ptx.ACTION_PTX_SMALL_DATA_IND";
                // A link or location also has an 8-byte item header, so the copied data starts at
                // index 9.
                start += ITEM_HEADER_LENGTH;
                break;
            case REQ_LOCATION:
                action = "com.motorola.ptt.ptx.ACTION_PTX_LOCATION_IND";
                start += ITEM_HEADER_LENGTH;
                break;
            default:
                OLog.w(TAG, "dropping item of request type " + data[0]);
                return;
        }
        // For example, a small-data item of 9 bytes passes with an empty extra, while one of 8
        // bytes is dropped.
        if (data.length < start) {
            OLog.w(TAG, "dropping short item of request type " + data[0]);
            return;
        }
        Intent ind = new Intent(action);
        ind.setPackage(getPackageName());
        ind.putExtra(PTXIndData.EXTRA_DATA, Arrays.copyOfRange(data, start, data.length));
        sendBroadcast(ind);
    }
}
