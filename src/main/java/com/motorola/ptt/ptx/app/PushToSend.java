/*
 * Shows a dialog that asks the user to press the PTT key to send a contact card, the user's own
 * info, a text link or a location to the number in the launching intent's PTX_TARGET extra. A PTT
 * press, whether it reaches the activity or the dialog's key listener, runs onPttDown. onPttDown
 * builds a payload from the intent action, hands it to the PTX service under a fresh fingerprint,
 * and then tells DispatchCallTracker that PTT is down. The static mCurrent tracks a single live
 * instance, and the static fingerprint lets getResponse ignore replies to other requests. A
 * response, or a transmit permit or inhibit, runs endPTX, which opens the private call screen when
 * a call with the same target is current.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.IPTXService;
import com.motorola.ptt.ptx.PTXReqData;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;

public class PushToSend extends Activity implements CallerInfoAsyncQuery.OnQueryCompleteListener,
        DialogInterface.OnDismissListener {

    private static final String TAG = "PushToSend";

    /**
     * Created by showDialog during onCreate. Dismissing it finishes the activity, and onDestroy
     * dismisses it if it is still present.
     */
    private AlertDialog mDialog;
    private String mNumber;
    private TextView mNameView, mAddrView;
    /**
     * Set to true only after ptxmgrSendReq returns without a RemoteException. It is cleared at the
     * start of every send and in onDestroy, and it gates both getResponse and endPTX.
     */
    private boolean mDataSent = false;
    private PttPhotoLoader mPhotoLoader;
    private ImageView mPhotoView;
    private String mTitle;

    /**
     * Static, so it outlives the instance that set it. It holds the fingerprint the service issued
     * for the most recent request and is 0 until the first send.
     */
    private static byte mFingerPrint = 0;

    /**
     * Set in onCreate. onDestroy clears it only if it still points at that instance, so destroying
     * an older instance cannot wipe a newer one's entry.
     */
    private static PushToSend mCurrent = null;   
    private MainService.MainServiceBinder mMainServiceBinder;
    
    public static byte getLastFingerPrint() {
        return mFingerPrint;
    }
        
    public static PushToSend getCurrent() {
        return mCurrent;
    }

    /**
     * Drops the reply unless this instance has sent data and the fingerprint matches the last
     * request. errcode is never examined. The reply intent is stored before endPTX runs.
     */
    void getResponse(byte fingerprint, byte errcode, Intent rspIntent) {
        if (mDataSent && (fingerprint == mFingerPrint)) {
            mRspIntent = rspIntent;
            endPTX();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new launch replaces any instance still open. The old instance's onDestroy runs after
        // mCurrent has been reassigned here, so it leaves the new value alone.
        if (mCurrent != null) {
            OLog.w(TAG, "kill old Push To Send");
            mCurrent.finish();
        }
        mCurrent = this;

        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        // Without the main service binder the activity closes before the target or title are read.
        if (mMainServiceBinder == null) {
            this.finish();
            return;
        }
        mNumber = getIntent().getStringExtra("motorola.intent.extra.PTX_TARGET");
        final String action = getIntent().getAction();
        // Every action other than these two, including SEND, PTX_LOCATION and PTX_VCAL, gets the
        // fixed title "Share" and logs an error.
        if (action.equals("motorola.intent.action.PTX_MYINFO")) {
            mTitle = getString(R.string.share_my_info);
        } else if (action.equals("motorola.intent.action.PTX_VCARD")) {
            mTitle = getString(R.string.share_contact);
        } else {
            OLog.e(TAG, "unknown content");
            mTitle = "Share";
        }

        showDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // PTT and Back are consumed here; every other key goes to the superclass.
        boolean handled = true;

        if (PttUtils.isPttKeycode(keyCode, this)) {
            onPttDown();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Key auto-repeat delivers further down events while PTT is held, and this flag lets only the
     * first one trigger a send. It is cleared on key up by either the activity or the dialog
     * listener.
     */
    private boolean mPttDown = false;
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (PttUtils.isPttKeycode(keyCode, this)) {
            mPttDown = false;
            // mPttDown is cleared on every PTT up, but only an event with a repeat count of 0 or
            // less notifies the tracker and is consumed.
            if (event.getRepeatCount() <= 0) {
                DispatchCallTracker.getInstance().onPttUp();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    void onPttDown() {
        // Also skips presses that arrive after finish() has been called, for example after a
        // failed call-state check.
        if (mPttDown || isFinishing()) {
            return;
        }

        mPttDown = true;
        
        // The tracker is notified even when sendData returns early, for example in the listening
        // state or during a telephony call.
        sendData();
        final String dstNum = getIntent().getStringExtra("motorola.intent.extra.PTX_TARGET");
        DispatchCallTracker.getInstance().onPttDown(dstNum);
    }

    private void sendData() {
        OLog.e(TAG, "onPttDown");
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int callState = tm.getCallState();
            // A ringing or off-hook telephony call aborts with a toast and closes the activity. If
            // no TelephonyManager is returned, the check is skipped.
            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                Toast.makeText(this, getString(R.string.feature_not_available), Toast.LENGTH_SHORT)
                        .show();
                finish();
                return;
            }
        }

        Intent intent = getIntent();
        final String dstNum = getIntent().getStringExtra("motorola.intent.extra.PTX_TARGET");
        DispatchCallTracker tracker = DispatchCallTracker.getInstance();
        // Nothing is sent while listening. During a private call, sending is allowed only when the
        // last PTT number equals the target, and a null last PTT number also aborts.
        if (tracker.isListening()) {
            OLog.e(TAG, "cannot do ptt in listening state");
            return;
        } else if (tracker.inPc()) {
            String currentPTT = DispatchCallTracker.getInstance().getLastPTT();
            if (currentPTT == null || !(currentPTT.equals(dstNum))) {
                OLog.e(TAG, "engaing in a call with different recipient, give up");
                return;
            }
        }

        // Cleared before the payload is built, so a skipped or failed send leaves getResponse and
        // endPTX inert.
        mDataSent = false;
        
        // Set before the payload is built, so it stays set even when an unsupported action or
        // missing extra makes the method return below.
        PTXApp.getInstance().mPushForPTX = true;
        
        int reqType = 0;
        String uriStr = null;
        String vcard = null;
        byte linkBytes[] = null;
        int datalength = 0;
        byte[] data = null;

        uriStr = intent.getStringExtra("motorola.intent.extra.PTX_URI");

        OLog.e(TAG, "doing " + intent.getAction());
        // VCAL only logs. data stays null, so the null check below returns.
        if ("motorola.intent.action.PTX_VCAL".equals(intent.getAction())) {
            OLog.e(TAG, "do not support Push to Calendar");
        } else if ("motorola.intent.action.PTX_VCARD".equals(intent.getAction())) {
            // Card and my-info extras carry Base64 text that is decoded into the raw bytes to
            // send; the two differ only in reqType, 9 versus 8. A missing extra leaves data null.
            vcard = intent.getStringExtra("motorola.intent.extra.PTX_DATA");
            reqType = 9;
            if (vcard != null) {
                data = Base64.decodeBase64(vcard.getBytes());
            }
        } else if ("motorola.intent.action.PTX_MYINFO".equals(intent.getAction())) {
            vcard = intent.getStringExtra("motorola.intent.extra.PTX_DATA");
            reqType = 8;
            if (vcard != null) {
                data = Base64.decodeBase64(vcard.getBytes());
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // SEND is accepted only with a type starting with text/plain and a non-null PTX_URI
            // extra; other SEND types return here.
            if (intent.getType() == null) {
                return;
            }
            if (intent.getType().startsWith("text/plain")) {
                if (uriStr != null) {
                    OLog.d(TAG, "linkUri = " + uriStr + ", length = " + uriStr.length());
                    reqType = 12;
                    linkBytes = uriStr.getBytes();
                    // The length field counts bytes 8 to 11 plus the link. For a 20-byte link,
                    // datalength is 24 and the array is 32 bytes: an 8-byte header, 4 more fixed
                    // bytes, then the link at offset 12.
                    datalength = linkBytes.length + 4;
                    data = new byte[linkBytes.length + 12];
                    // protocol version: 1
                    data[0] = (byte) 0x04;
                    data[1] = (byte) 0x01;
                    // type
                    data[2] = (byte) 0x03;
                    data[3] = (byte) 0x00;

                    // length
                    data[4] = (byte) (datalength >> 24);
                    data[5] = (byte) (datalength >> 16);
                    data[6] = (byte) (datalength >> 8);
                    data[7] = (byte) datalength;

                    // sin type
                    data[8] = (byte) 0x00;
                    data[9] = (byte) 0x00;
                    // data type
                    data[10] = (byte) 0x03;
                    data[11] = (byte) 0xE9;

                    // getBytes uses the platform default charset, so a non-ASCII link can produce
                    // more bytes than characters.
                    System.arraycopy(linkBytes, 0, data, 12, linkBytes.length);
                } else {
                    return;
                }
            }else {
                return;
            }
        } else if ("motorola.intent.action.PTX_LOCATION".equals(intent.getAction())) {
            OLog.d(TAG, "ready to push to send location");
            reqType = 14;
            byte[] vloc = intent.getByteArrayExtra("motorola.intent.extra.PTX_DATA");
            if (vloc == null) {
                return;
            }
            // Location uses only the 8-byte header, and its length field is the payload length
            // alone. A 30-byte vloc gives a 38-byte array with bytes 4 to 7 set to 0, 0, 0, 30.
            data = new byte[vloc.length + 8];
            
            //protocol version: 1
            data[0] = (byte)0x04;
            data[1] = (byte)0x01;
            //type
            data[2] = (byte)0x02;
            data[3] = (byte)0x00;
            
            //length
            data[4] = (byte) (vloc.length >> 24);
            data[5] = (byte) (vloc.length >> 16);
            data[6] = (byte) (vloc.length >> 8);
            data[7] = (byte) vloc.length;
            System.arraycopy(vloc, 0, data, 8, vloc.length);
        } else {
            return;
        }

        // Reached with null data for VCAL and for card or my-info intents without the data extra.
        if (data == null) {
            return;
        }
        PTXReqData reqData = new PTXReqData();
        // Fills the receiver class and package fields with PTXReceiver and this app's package.
        reqData.reqAppBroadcastReceiverClsName = PTXReceiver.class.getName();
        reqData.reqAppBroadcastReceiverPkgName = "com.motorola.ptt";
        reqData.reqType = reqType;
        reqData.data = data;

        // If PTXApp has no service instance, nothing is sent and mDataSent stays false.
        IPTXService mIPTXService = PTXApp.getInstance().getPTXServiceInstance();
        if (mIPTXService != null) {
            try {
                // A fingerprint is fetched for each request and stored statically before the send.
                // mDataSent becomes true only after the send returns, so a RemoteException can
                // leave a new fingerprint with mDataSent false.
                reqData.fingerPrint = mIPTXService.ptxmgrGetFingerPrint();

                // Sets the last location sent type to 1 for every request type, not only
                // locations.
                PTXApp.getInstance().mLocationTracker.setLastLocationSentType(1);
                reqData.transport = 1;
                mFingerPrint = reqData.fingerPrint;

                mIPTXService.ptxmgrSendReq(reqData);

                mDataSent = true;
            } catch (RemoteException e) {
            }
        }
    }

    static final int PTT_BACKLIGHT_NOTIFICATION = 299;

    private boolean isPTTBacklightEnable() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Intent intent = getIntent();

        // Clears the static handle only if no newer instance has taken it.
        if (mCurrent == this) {
            mCurrent = null;
        }

        mDataSent = false;

        // This dismissal calls onDismiss, which calls finish() on an activity that is already
        // being destroyed.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    void notifyDismiss() {
    }

    /**
     * Same effect as pcPermitXmt: both defer to endPTX.
     */
    public void pcInhibitXmt() {
        endPTX();
    }

    private Intent mRspIntent = null;

    /**
     * Acts only if this instance sent data and is not finishing. When PTXApp's current PTT number
     * equals the target, it opens PrivateCallActivity with the target as the address extra and
     * finishes; otherwise the dialog stays open.
     */
    private void endPTX() {
        if (mDataSent && (!isFinishing())) {
            String currentPTT = PTXApp.getInstance().getCurrentPTT();
            final String dstNum = getIntent().getStringExtra("motorola.intent.extra.PTX_TARGET");
            if ((currentPTT != null) && currentPTT.equals(dstNum)) {
                OLog.e(TAG, "in private call now, dismiss toast");
                if (mRspIntent != null) {
                    mRspIntent = null;
                }
                OLog.e(TAG, "start private call screen");
                Intent intent = new Intent();
                intent.setClass(this, PrivateCallActivity.class);
                intent.putExtra("address", dstNum);
                startActivity(intent);
                finish();
            }
        }
    }

    public void pcPermitXmt() {
        endPTX();
    }

    public void pcInit() {}

    // ------------------------------------------------------------------------
    private void showDialog() {
        mDialog = createAlertDlg();
        if (mDialog == null) {
            finish();
        } else {
            // The photo view is sized before the dialog is first shown.
            adjustPhotoSize();
            mDialog.setOnDismissListener(this);
            mDialog.show();
        }
    }

    private AlertDialog createAlertDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View contentView = LayoutInflater.from(this).inflate(R.layout.ptx, null);
        TextView instru = (TextView) contentView.findViewById(R.id.ptx_instruction);

        mAddrView = (TextView) contentView.findViewById(R.id.ptx_infor);
        mNameView = (TextView) contentView.findViewById(R.id.ptx_name);
        mPhotoView = (ImageView) contentView.findViewById(R.id.picture_id);

        mPhotoLoader = MainApp.getInstance().getPhotoLoader();

        builder.setView(contentView);
        builder.setTitle(mTitle);
        builder.setIcon(R.drawable.ic_ptx_incoming_contact);

        mAddrView.setText("");
        // The raw number stands in for the name until the caller lookup completes and
        // onQueryComplete swaps in the name.
        mNameView.setText(mNumber);
        com.motorola.ptt.util.ContactUtils.startGetCallerInfo(this, mNumber, this, null);

        String formatString = getResources().getString(R.string.push_to_send_instruction);
        // Inserts the preferred PTT key name into the instruction text.
        instru.setText(String.format(formatString, PttUtils.getPreferredPttKeyName(this)));

        // Because the dialog is not cancelable, Back is handled by the key listener below. The
        // positive button, labelled cancel, only dismisses, and that dismissal finishes the
        // activity through onDismiss.
        builder.setCancelable(false).setPositiveButton(R.string.cancel_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // While the dialog has focus, keys reach this listener instead of the activity's
        // onKeyDown, so PTT handling is repeated here. Unlike onKeyUp, key up here does not check
        // the repeat count.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = true;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                } else if (PttUtils.isPttKeycode(keyCode, PushToSend.this)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        onPttDown();
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        mPttDown = false;
                        DispatchCallTracker.getInstance().onPttUp();
                    }
                } else
                    handled = false;

                return handled;
            }
        });

        AlertDialog dlg = builder.create();
        return dlg;
    }

    private void adjustPhotoSize() {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Makes a square of side min(35% of width, 25% of height). For a 480x800 display that is
        // min(168, 200) = 168.
        int width = (int)(wm.getDefaultDisplay().getWidth() * 0.35);
        int height = (int)(wm.getDefaultDisplay().getHeight() * 0.25);
        ViewGroup.LayoutParams lp = mPhotoView.getLayoutParams();
        lp.width = (width > height) ? height : width;
        lp.height = lp.width;
        mPhotoView.setLayoutParams(lp);
    }

    /* implements */
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        // Views change only when a non-empty name was found, and a negative person_id skips the
        // photo.
        if ((ci != null) && (!TextUtils.isEmpty(ci.name))) {

            if ((mNameView != null) && (mAddrView != null)) {
                mNameView.setText(ci.name);
                mAddrView.setText(mNumber);
            }
            if ((ci.person_id >= 0) && (mPhotoView != null)) {
                mPhotoLoader.loadPhoto(mPhotoView, ci.person_id,
                        R.drawable.ic_caller_id_no_id);
            }
        }
    }

    /**
     * Every dismissal finishes the activity: the cancel button, Back in the listener, or the
     * dismiss in onDestroy.
     */
    public void onDismiss(DialogInterface arg0) {
        finish();
    }

}
