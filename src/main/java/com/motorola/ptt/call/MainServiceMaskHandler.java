/*
 * Applies sets of service masks to the dispatch layer, masking or unmasking group, private, SDGC
 * and call-alert services for incoming calls, outgoing calls or both. Fixed mask lists are built
 * once at class load and passed to doServiceMask, which forwards them with a source tag to the
 * application's dispatch object when one exists. A broadcast receiver masks every service while an
 * in-call alert dialog is shown and lifts that mask when the dialog is dismissed. A handler
 * message lifts the incoming group-call mask. The constructor registers the receiver, so destroy
 * must be called to unregister it.
 */
package com.motorola.ptt.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Direction;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Service;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Status;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;

public class MainServiceMaskHandler extends Handler {
    private static final boolean DBG = false;

    private static final String TAG = "MainServiceMaskHandler";
    /**
     * Message code handled by handleMessage; when a message with this code arrives, incoming group
     * calls are unmasked under the PHONE_APP source.
     */
    public static final int UNMASK_MT_GROUP_CALL = 5;
    public static final int MT_GROUP_CALL_MASK_DURATION = 6 * 1000; // 6 seconds

    private Context mContext;

    /**
     * Each list here is a public static field filled once in the static block, and every caller
     * receives the same list object, so adding to or removing from one changes what every later
     * doServiceMask call with it passes on.
     */
    public static ArrayList<ServiceMask> MASK_ALL_DISPATCH_CALL = new ArrayList<ServiceMask>(4);
    public static ArrayList<ServiceMask> UNMASK_ALL_DISPATCH_CALL;
    public static ArrayList<ServiceMask> MASK_MTPRV_MTGRP_MTSDG_MOALERT;
    public static ArrayList<ServiceMask> UNMASK_MTPRV_MTGRP_MTSDG_MOALERT;

    public static ArrayList<ServiceMask> MASK_ALL_DISPATCH_ALLOW_MT_ALERT;
    public static ArrayList<ServiceMask> UNMASK_ALL_DISPATCH_ALLOW_MT_ALERT;
    public static ArrayList<ServiceMask> UNMASK_MT_GROUP;
    public static ArrayList<ServiceMask> NO_SERVICE_MASK;
    public static ArrayList<ServiceMask> MASK_ALL;

    static {
        // Masks all four dispatch services in both directions; UNMASK_ALL_DISPATCH_CALL below
        // holds the same four services with UNMASK, so applying it reverses this list entry by
        // entry.
        MASK_ALL_DISPATCH_CALL.add(new ServiceMask(Service.GROUP_CALL, Direction.BOTH,
                Status.MASK));
        MASK_ALL_DISPATCH_CALL.add(new ServiceMask(Service.PRIVATE_CALL, Direction.BOTH,
                Status.MASK));
        MASK_ALL_DISPATCH_CALL.add(new ServiceMask(Service.SDGC, Direction.BOTH, Status.MASK));
        MASK_ALL_DISPATCH_CALL
                .add(new ServiceMask(Service.CALL_ALERT, Direction.BOTH, Status.MASK));

        UNMASK_ALL_DISPATCH_CALL = new ArrayList<ServiceMask>(4);
        UNMASK_ALL_DISPATCH_CALL.add(new ServiceMask(Service.GROUP_CALL, Direction.BOTH,
                Status.UNMASK));
        UNMASK_ALL_DISPATCH_CALL.add(new ServiceMask(Service.PRIVATE_CALL, Direction.BOTH,
                Status.UNMASK));
        UNMASK_ALL_DISPATCH_CALL.add(new ServiceMask(Service.SDGC, Direction.BOTH, Status.UNMASK));
        UNMASK_ALL_DISPATCH_CALL.add(new ServiceMask(Service.CALL_ALERT, Direction.BOTH,
                Status.UNMASK));

        // Masks only incoming group, private and SDGC calls plus outgoing call alerts; incoming
        // call alerts and outgoing calls are not listed here, so this list leaves them unchanged.
        MASK_MTPRV_MTGRP_MTSDG_MOALERT = new ArrayList<ServiceMask>(4);
        MASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.GROUP_CALL, Direction.INCOMING,
                Status.MASK));
        MASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.PRIVATE_CALL,
                Direction.INCOMING, Status.MASK));
        MASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.SDGC,
                Direction.INCOMING, Status.MASK));
        MASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.CALL_ALERT,
                Direction.OUTGOING, Status.MASK));

        UNMASK_MTPRV_MTGRP_MTSDG_MOALERT = new ArrayList<ServiceMask>(4);
        UNMASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.GROUP_CALL,
                Direction.INCOMING,
                Status.UNMASK));
        UNMASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.PRIVATE_CALL,
                Direction.INCOMING,
                Status.UNMASK));
        UNMASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.SDGC,
                Direction.INCOMING, Status.UNMASK));
        UNMASK_MTPRV_MTGRP_MTSDG_MOALERT.add(new ServiceMask(Service.CALL_ALERT,
                Direction.OUTGOING, Status.UNMASK));
        
        // mask all dispatch calls and outgoing alerts, leaving incoming alerts allowed
        MASK_ALL_DISPATCH_ALLOW_MT_ALERT = new ArrayList<ServiceMask>(4);
        // Holds the same four services as MASK_ALL_DISPATCH_CALL, except that the call alert entry
        // is OUTGOING instead of BOTH.
        MASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.CALL_ALERT,
                Direction.OUTGOING, Status.MASK));
        MASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.GROUP_CALL,
                Direction.BOTH, Status.MASK));
        MASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.PRIVATE_CALL,
                Direction.BOTH, Status.MASK));
        MASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.SDGC,Direction.BOTH,
                Status.MASK));
        
        UNMASK_ALL_DISPATCH_ALLOW_MT_ALERT = new ArrayList<ServiceMask>(4);
        UNMASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.CALL_ALERT,
                Direction.OUTGOING, Status.UNMASK));
        UNMASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.GROUP_CALL,
                Direction.BOTH, Status.UNMASK));
        UNMASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.PRIVATE_CALL,
                Direction.BOTH, Status.UNMASK));
        UNMASK_ALL_DISPATCH_ALLOW_MT_ALERT.add(new ServiceMask(Service.SDGC,Direction.BOTH,
                Status.UNMASK));

        // Single-entry list used by handleMessage; it unmasks incoming group calls only and leaves
        // the state of every other service untouched.
        UNMASK_MT_GROUP = new ArrayList<ServiceMask>(1);
        UNMASK_MT_GROUP.add(new ServiceMask(Service.GROUP_CALL,
                Direction.INCOMING, Status.UNMASK));

        // Built by ServiceMask.createMaskAll rather than listed by hand; NO_SERVICE_MASK unmasks
        // and MASK_ALL masks in both directions, and the receiver below switches between the two.
        NO_SERVICE_MASK = ServiceMask.createMaskAll(Status.UNMASK, Direction.BOTH);
        MASK_ALL = ServiceMask.createMaskAll(Status.MASK, Direction.BOTH);
    }

    /**
     * Reacts to the in-call alert dialog: popup masks everything and dismiss unmasks everything.
     * Both are reported under CALL_ALERT_QUEUED, so the two actions refer to one source. Any other
     * action does nothing.
     */
    private BroadcastReceiver mMainServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP".equals(action)) {
                doServiceMask(ServiceMask.Source.CALL_ALERT_QUEUED, MASK_ALL);
            } else if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS".equals(action)) {
                doServiceMask(ServiceMask.Source.CALL_ALERT_QUEUED, NO_SERVICE_MASK);
            }
        }
    };

    public MainServiceMaskHandler(Context context) {
        mContext = context;
        // Sends an unmask under CALL_ALERT_QUEUED before listening, so that source starts unmasked
        // even if an earlier popup was never followed by a dismiss. If the dispatch object does
        // not exist yet, doServiceMask drops this request.
        doServiceMask(ServiceMask.Source.CALL_ALERT_QUEUED, NO_SERVICE_MASK);
        registerDispatchServiceReceiver();
    }

    private void registerDispatchServiceReceiver() {
        IntentFilter intentFilter = new IntentFilter("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS");
        intentFilter.addAction("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP");
        mContext.registerReceiver(mMainServiceReceiver, intentFilter);
    }

    private void unRegisterDispatchServiceReceiver() {
        // The field is set to null only after a successful unregister, so a second destroy does
        // nothing. If unregisterReceiver throws, as Android does for a receiver that is not
        // registered, the error is logged and the field is kept.
        if (mMainServiceReceiver != null) {
            try {
                mContext.unregisterReceiver(mMainServiceReceiver);
                mMainServiceReceiver = null;
            } catch (Exception e) {
                OLog.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Only UNMASK_MT_GROUP_CALL is acted on; any other what code is ignored.
        switch (msg.what) {
            case UNMASK_MT_GROUP_CALL: {
                doServiceMask(ServiceMask.Source.PHONE_APP, UNMASK_MT_GROUP);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Must be called when the handler is no longer used, because the constructor registered a
     * receiver on mContext.
     */
    public void destroy() {
        unRegisterDispatchServiceReceiver();
    }

    public void doServiceMask(ServiceMask.Source source, ArrayList<ServiceMask> svc_mask) {
        // With no dispatch object the mask request is dropped rather than queued, so a request
        // made before dispatch exists is never applied later.
        if (MainApp.getInstance().getIpDispatch() != null) {
            MainApp.getInstance().getIpDispatch().maskServices(svc_mask, source);
        }
    }
}
