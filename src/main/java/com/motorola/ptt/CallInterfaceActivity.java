/*
 * Runs a dispatch call started from an intent: it resolves a target address from the intent's data
 * URI, its "address" extra or a contact lookup by its "name" extra, then acts on the intent's MIME
 * type. A private-call type dials at once and finishes, while a call-alert type opens a
 * confirmation dialog. That dialog starts an early wakeup of the target, lights the PTT LED and
 * fills in caller name and photo asynchronously through onQueryComplete. Confirming by button or
 * PTT key sends the call alert; cancelling, Back or pausing the activity stops the wakeup and
 * turns the LED off. Every dismissal of the dialog finishes the activity through onDismiss.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;

/**
 * To implement the dispatch call function.
 *
 */
public class CallInterfaceActivity extends Activity
                                                            implements CallerInfoAsyncQuery.OnQueryCompleteListener, DialogInterface.OnDismissListener {
    protected static final String LOG_TAG = "CallInterfaceActivity";

    /**
     * True only while the call-alert dialog is on screen; the lifecycle and key handlers use it to
     * decide whether LED and wakeup state must be undone.
     */
    private boolean mMoAlertDlgShowing;
    private AlertDialog mdlg;
    /**
     * Target number, overwritten by createAlertDlg with its normalised form so onQueryComplete
     * shows and looks up the same value that was queried.
     */
    private String mNumber;
    private MainService.MainServiceBinder mMainServiceBinder;
    private PttPhotoLoader mPhotoLoader;
    private TextView mAddrView;
    private TextView mNameView;
    private ImageView mPhotoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        // Without the service binder no call can be placed, so the activity closes before reading
        // the intent.
        if (mMainServiceBinder == null) {
            finish();
        } else {
            startCall(getIntent());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after onCreate has shown the dialog this repeats the LED-on call;
        // after a pause the flag has already been cleared, so nothing happens.
        if (mMoAlertDlgShowing) {
            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen abandons the alert: the wakeup and LED are undone, and dismissing the
        // dialog triggers onDismiss, which finishes the activity.
        if (mMoAlertDlgShowing) {
            MainApp.getInstance().stopEarlyWakeupOfTarget();
            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(0);
            mdlg.dismiss();
            mMoAlertDlgShowing = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed when the volume dialog is shown; other keys fall through to the
        // default handling.
        return (MainApp.showVolumeSettingDialog(this, keyCode, event)) ? true : super.onKeyDown(keyCode, event);
    }

    private void startCall(Intent intent) {
        String address = null;

        // Algorithm to find the call address:
        //    1 - if the intent contains a URI use it to look up the person in contacts
        //    2 - if the intent has an ADDRESS extra use that
        //    3 - if the intent has a name extra use it to search for the number in contacts
        //    4 - if none of the above were successful just drop out

        Uri uri = intent.getData();
        String mimeType = intent.resolveType(this);

        if (uri != null) {
            OLog.v(LOG_TAG, "startCall, data uri = " + uri.toString());
            //From the contacts we always want the direct connect information (data3) so hard code it
            Cursor c = getContentResolver().query(uri, new String[]{"data3"}, null, null, null);
             try {

                 // An empty cursor leaves address null so the extras are tried next.
                 if ((c == null) || (c.getCount() == 0) ) {
                     OLog.e(LOG_TAG, "startCall, cursor was null or empty");
                 } else {
                     c.moveToFirst();
                     address = c.getString(0);
                 }

             } finally {
                 if (c != null) {
                     c.close();
                 }
             }
        }

        if (address == null) {
            Bundle extras = intent.getExtras();
            // The extra is read as a plain Object and converted with String.valueOf, so a
            // non-String value such as a number is still accepted.
            Object addressExtra = extras != null ? extras.get("address") : null;
            address = addressExtra != null ? String.valueOf(addressExtra) : null;

            if (address == null) {
                // if we were unable to find the address, try and look up the name to get
                // a number.
                Object nameExtra = extras != null ? extras.get("name") : null;
                String name = nameExtra != null ? String.valueOf(nameExtra) : null;

                // With no data URI, address or name there is nothing to call, so the activity
                // closes without any dialog.
                if (name == null) {
                    finish();
                    return;
                } else {
                    address = ContactUtils.startGetCallerInfoByName(this, name);
                }
            }
        }

        // Save the address!
        mNumber = address;

        OLog.v(LOG_TAG, "startCall, intent = " + intent + " mimeType = " + mimeType + " address = " + address);

        // Only these two MIME types act; for any other type neither branch runs and this method
        // does not finish the activity.
        if ("vnd.android.cursor.item/vnd.iden20.profile".equals(mimeType)) {
            PttUtils.dialPrivate(this, address);
            this.finish();
        } else if ("vnd.android.cursor.item/vnd.iden20.profile_alert".equals(mimeType)) {

            // CA should not be made if already in call
            if (PttUtils.isDispatchCallActive()) {
                OLog.v(LOG_TAG, "startCall, ignoring dial request because another call is active");
                Toast.makeText(this, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

                mdlg = createAlertDlg(address);
                // A null dialog means the address was empty or invalid; createAlertDlg has already
                // shown the error for the invalid case.
                if (mdlg == null) {
                    OLog.e(LOG_TAG, "startCall, could not create the CallAlert dialog");
                    finish();

                } else {
                    // Photo size must be set before show() so the dialog is first laid out at the
                    // computed size.
                    adjustPhotoSize();
                    mdlg.setOnDismissListener(this);
                    mdlg.show();
                    mMoAlertDlgShowing = true;

                }
        }
    }


    /**
     * Returns null without building anything when keyNumber is empty, and also after playing an
     * error message and tone when the normalised number is not a valid UFMI.
     */
    private AlertDialog createAlertDlg(String keyNumber) {

        AlertDialog r = null;

        if (TextUtils.isEmpty(keyNumber) == false) {

            final String number = DispatchNumberUtils.amendNumberToDispatchNumber(keyNumber);
            if (DispatchNumberUtils.isValidUFMI(number, true) == false) {
                PttErrorMsg.showErrorMsgFromApp(this, 1);
                PttTonePlayer.startTone(this, 7);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogview = inflater.inflate(R.layout.call_alert_mt, null);
                mAddrView = (TextView) dialogview.findViewById(R.id.ca_mt_infor);
                mNameView = (TextView) dialogview.findViewById(R.id.ca_mt_name);
                mPhotoView = (ImageView) dialogview.findViewById(R.id.picture_id);
                mPhotoLoader = MainApp.getInstance().getPhotoLoader();
                builder.setView(dialogview);
                builder.setTitle(getString(R.string.alert_label));
                builder.setIcon(R.drawable.sym_action_mlink_alert);
                // The address line stays blank and the name line shows the number until the caller
                // lookup completes and swaps in the real name.
                mAddrView.setText("");
                mNameView.setText(number);
                mNumber = number;

                ContactUtils.startGetCallerInfo(this, number, this, null);

                if (TextUtils.isEmpty(keyNumber) == false) {
                    MainApp.getInstance().startEarlyWakeupOfTarget(keyNumber);
                }

                MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(1);

                // Neither button handler finishes the activity itself; the dialog dismisses after
                // a button click, which reaches onDismiss and finishes it.
                builder.setCancelable(false).setPositiveButton(R.string.mo_ca_push_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(0);
                        mMainServiceBinder.dialCallAlert(number);
                        mMoAlertDlgShowing = false;
                    }
                });
                builder.setCancelable(false).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainApp.getInstance().stopEarlyWakeupOfTarget();
                        MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(0);
                        dialog.dismiss();
                        mMoAlertDlgShowing = false;
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, KeyEvent event) {

                        boolean r;

                        // Back is handled here because the dialog is not cancelable, so it would
                        // not otherwise close.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            mMoAlertDlgShowing = false;
                            MainApp.getInstance().stopEarlyWakeupOfTarget();
                            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(0);
                            r = true;

                        } else if (PttUtils.isPttKeycode(keyCode, CallInterfaceActivity.this)) {
                            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(0);
                            mMainServiceBinder.dialCallAlert(number);
                            mMoAlertDlgShowing = false;
                            dialog.dismiss();
                            r = true;

                        } else {
                            r = MainApp.showVolumeSettingDialog(CallInterfaceActivity.this, keyCode, event);
                        }

                        return r;
                    }
                });
                r = builder.create();
            }
        }
        return r;
    }

    /**
     * Makes the square photo the smaller of 35% of the display width and 25% of its height; for a
     * 480x800 display w is 168, h is 200, so the size is 168.
     */
    private void adjustPhotoSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        int w = (int) ((wm.getDefaultDisplay().getWidth() * 0.35));
        int h = (int) ((wm.getDefaultDisplay().getHeight() * 0.25));

        int size = w <= h ? w : h;

        ViewGroup.LayoutParams p = mPhotoView.getLayoutParams();
        p.width = size;
        p.height = size;

        mPhotoView.setLayoutParams(p);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {

        CallerInfoAsyncQuery.CallerInfo r = ci;

        // With no contact name the user's own stored info is tried; if that also fails the dialog
        // keeps showing just the number.
        if (r == null || TextUtils.isEmpty(r.name)) {
            MyInfo myInfo = MyInfo.loadMyInfo(this, mNumber);
            if (myInfo == null) {
                return;
            }
            r = new CallerInfoAsyncQuery.CallerInfo();
            r.name = myInfo.mName;
            r.isMyInfo = true;
        }

        if (mNameView != null && mAddrView != null) {
            mNameView.setText(r.name);
            mAddrView.setText(mNumber);
        }

        // A photo is loaded only for a non-negative contact id, with the no-caller-id image as the
        // default.
        if (r.person_id >= 0 && mPhotoView != null) {
            mPhotoLoader.loadPhoto(mPhotoView, r.person_id, R.drawable.ic_caller_id_no_id);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
