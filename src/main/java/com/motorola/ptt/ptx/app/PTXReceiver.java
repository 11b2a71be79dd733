/*
 * Single receiver for PTX broadcasts that does nothing unless PTX is enabled. It branches on the
 * action. Detail-view actions rebuild an intent from a URI string. Media mount, notification
 * removal and the ready indication update PTXApp. Response codes go to the current PushToSend.
 * Contact, link and location indications become notifications, and MyInfo data is decoded,
 * rebroadcast and logged. Whatever intent is left in newIntent at the end is started as a new
 * task.
 */
package com.motorola.ptt.ptx.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.ptx.PTXContactHelper;
import com.motorola.ptt.ptx.PTXIndData;
import com.motorola.ptt.ptx.PTXRspData;

import java.io.Serializable;
import java.util.Map;

public class PTXReceiver extends BroadcastReceiver {
    private static final boolean LOCAL_LOGD = false;
    private static final boolean LOCAL_LOGV = false;

    private static final String TAG = "PTXReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // When PTX is disabled, no action is handled, including media mount.
        if (!MainApp.isPTXEnabled())
            return;

        Intent newIntent = null;
        String action = intent.getAction();

        if ("com.motorola.ptt.ptx.ACTION_PTX_VIEW_CONTACTDETAIL".equals(action) || "com.motorola.ptt.ptx.ACTION_PTX_VIEW_CALENDARDETAIL".equals(action)) {
            // The extra is read under the action string itself, and its value is an intent URI
            // string.
            String uri = intent.getStringExtra(action);
            try {
                newIntent = Intent.getIntent(uri);
                // The selector is cleared before resolving, and the intent is started only if it
                // resolves to an exported activity. If parsing throws, newIntent is still null and
                // nothing is started.
                newIntent.setSelector(null);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ActivityInfo info = newIntent.resolveActivityInfo(context.getPackageManager(), 0);
                if (info == null || !info.exported) {
                    newIntent = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // These branches return early, so the launch step at the end is skipped.
            PTXApp.createDownloadDirectoryInSdcard();
            return;
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_NOTIFICATION_REMOVE".equals(action)) {
            PTXApp.clearAttachmentCount();
            // A string resource id is used as the id of the notification to cancel.
            removeDispatchNotification(context, com.motorola.ptt.R.string.ptx_notify_attachments);
            return;
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_READY_IND".equals(action)) {
            // After registering, control falls through to the end with newIntent still null.
            PTXApp.getInstance().registerPTX();

            // ptx_ready_ind is a sticky broadcast; once registered it is no longer needed
            context.removeStickyBroadcast(intent);
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_RESPONSE".equals(action)) {
            // handle response here
            PTXRspData data = new PTXRspData(intent);
            byte finger = data.getFingerPrint();
            byte result = data.getResult();
            byte reqType = data.getReqType();

            // For these request types, the fingerprint and result go to the PushToSend screen that
            // is open, if there is one; other types are ignored. newIntent is still null when it
            // is passed here.
            switch (reqType) {
                case 8:
                case 9:
                case 10:
                case 12:
                case 14: {
                    PushToSend pushToSend = PushToSend.getCurrent();
                    if (pushToSend != null) {
                        pushToSend.getResponse(finger, result, newIntent);
                    }
                    newIntent = null;
                }
                    break;

                default: {
                }
            }

        } else if ("com.motorola.ptt.ptx.ACTION_PTX_CALENDAR_IND".equals(action)) {
            return;
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_CONTACT_IND".equals(action)) {
            // Contact indications whose vCard type is 1000 are dropped. Others raise the count and
            // post a notification from a copy of the intent carrying the current call info.
            if (VContactUtil.GetVCardType(intent) != 1000) {
                PTXApp.addContactNotiCount();
                Utils.notifyContact(new Intent(intent).putExtra("CALL_INFO",
                        (Serializable) PTXApp.getInstance().getPTTCallInfo()), context);
            }
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_MYINFO_IND".equals(action)) {
            handleMyinfoIndication(context, intent);
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_SMALL_DATA_IND".equals(action)) {
            PTXApp.addLinkNotiCount();
            Utils.notifyLink(new Intent(intent), context);
        } else if ("com.motorola.ptt.ptx.ACTION_PTX_LOCATION_IND".equals(action) && PTXApp.getPTLocationEnabled()) {
            Utils.notifyLocation(new Intent(intent), context);
        }

        if (newIntent != null) {
            // A receiver has no activity task of its own, so NEW_TASK is needed to start an
            // activity from this context.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(newIntent);
        }
    }
    
    private void removeDispatchNotification(Context context, int resumeType) {
        NotificationManager noteMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(noteMan != null){
           noteMan.cancel(resumeType);
        }
    }

    /**
     * The indication bytes are decoded into VContacts with the current call info. The full intent
     * is built only when call info exists, and only then are the MyInfo broadcast and call-log
     * entry made; the intent is logged as its URI string.
     */
    private void handleMyinfoIndication(Context context, Intent intent) {

        // process vcontact
        PTXApp app = PTXApp.getInstance();
        Map callerInfo = app.getPTTCallInfo();
        
        PTXIndData data = new PTXIndData(intent);
        
        byte[] contents = data.getIndData();
        
        VContacts vcontact = VContacts.getVcontactFromByteArray(context.getContentResolver(), contents,
                intent.getAction());

        if (vcontact != null) {
            vcontact.setCallerInfo(callerInfo);
            Intent FullintentInfo = null;
            if (callerInfo != null) {
                FullintentInfo = vcontact.toIcardIntent(PTXContactHelper.ACTION_VIEW_MYINFO);
            }

            broadcastMyInfo(FullintentInfo, context);
            if (FullintentInfo != null) {
                ContactUtils.addPTXToCallLog(context, FullintentInfo.toURI(), 2001);
            }
        }

    }
    /**
     * A null intent sends nothing; otherwise the mobile number and name taken from the intent are
     * rebroadcast under the MyInfo_Ready action.
     */
    private void broadcastMyInfo(Intent FullintentInfo, Context context) {
        if (FullintentInfo != null) {
            String number = PTXContactHelper.getMobileNumber(FullintentInfo);
            String name = PTXContactHelper.getNameFromMyinfoIntent(FullintentInfo);
            Intent brdIntent = new Intent();
            brdIntent.setAction("motorola.intent.action.MyInfo_Ready");
            brdIntent.putExtra("PTX_MyInfo_Name", name);
            brdIntent.putExtra("PTX_MyInfo_Phone_Number", number);
            context.sendBroadcast(brdIntent);
        }
    }
}
