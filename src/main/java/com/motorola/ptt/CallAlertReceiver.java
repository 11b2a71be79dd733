/*
 * Shows a ringing, system-level alert dialog for an incoming call-alert broadcast and lets the
 * user call back, postpone or dismiss it. onReceive creates one static dialog on the first show
 * request and reuses it for later ones, only swapping the number. Each time the dialog starts, it
 * reads the tone preferences and schedules three alarms: auto-dismiss, tone stop and a tone
 * repeat. These come back as broadcasts to an inner receiver that is registered only between
 * onStart and onStop, and onStop cancels them again. The caller's name and photo arrive
 * asynchronously through onQueryComplete. The static isShowingMTDialog flag records whether the
 * alert is up, and a phone call going off-hook or ringing closes it.
 */
package com.motorola.ptt;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;

public class CallAlertReceiver extends BroadcastReceiver {

    private static final String TAG = "CallAlertReceiver";

    /**
     * Set true by reloadView during onStart and cleared by mtDialogClosed; onReceive checks it
     * together with mAlertDialog to decide whether a visible alert must be torn down first.
     */
    static boolean isShowingMTDialog = false;

    /**
     * Delay before the dismiss alarm fires: 15*60*1000 = 900000 ms after the dialog starts.
     */
    private static int mCallAlertClearTimeout = 15 * 60 * 1000; // 15 min.

    static int sNumberQueuedAlerts = 0;
    /**
     * Static so that the same dialog is reached from every receiver instance the system creates
     * per broadcast.
     */
    private static InAlertDialogImp mAlertDialog = null;

    /**
     * The inner dialog reads and writes these through its outer reference, so they belong to the
     * receiver instance that first built the dialog, not to later receivers.
     */
    private String mNumber = "";
    private String mCallerName;
    /**
     * Default of 60000 ms, replaced by getPreference before setTimer reads it; a value of zero or
     * less schedules no tone-stop alarm.
     */
    private int mAlertRingtoneTimeout = 60 * 1000; // 60 sec.

    private View mContentView = null;

    private AudioManager mAudioMgr = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The two actions are checked independently; any other action does nothing.
        String action = intent.getAction();
        if (action != null && action.equals("com.motorola.ptt.SHOW_IN_CALL_ALERT")) {
            String address = intent.getStringExtra("address");
            if (address == null) {
                return;
            }

            // Verify if already exist an alert dialog open.
            if (isShowingMTDialog && mAlertDialog != null) {
                // Dismissing an alert that is already up runs its onStop, which cancels its alarms
                // and unregisters its receiver before show() runs onStart again with fresh ones.
                mAlertDialog.stopAlertRingtone();
                mAlertDialog.dismissPre();
            }

            if (mAlertDialog == null) {
                mAlertDialog = new InAlertDialogImp(context, address);
            } else {
                // On reuse only the number changes; the caller name is cleared and queried again
                // in onStart.
                mAlertDialog.updateDialog(address);
            }
            mAlertDialog.show();
        }

        if (action != null && action.equals("com.motorola.ptt.ACTION_CALL_ALERT_LATER")) {
            // Same effect as the Later button, with the flag cleared before the window is
            // dismissed.
            if (isShowingMTDialog && mAlertDialog != null) {
                mAlertDialog.stopAlertRingtone();
                mAlertDialog.mtDialogClosed();
                mAlertDialog.dismissPre();
            }
        }
    }

    private class InAlertDialogImp extends AlertDialog implements CallerInfoAsyncQuery.OnQueryCompleteListener {

        /**
         * Period of the repeating tone alarm, whose first trigger is the moment setTimer runs.
         */
        private static final long RING_GAP_MS = 15 * 1000; // 15 sec.

        private KeyguardManager mKeyguardManager;
        private Context mContext;
        private TelephonyManager mTelephonyMgr;

        private int mRingtoneId;
        private AlarmManager mAlarmManager = null;

        /**
         * Created in setTimer and cancelled by cancelTimer and stopAlertRingtone.
         */
        private PendingIntent mDialogTimerOutIntent = null;
        private PendingIntent mRingtoneTimerOutIntent = null;
        private PendingIntent mRingtoneRepeatIntent = null;

        private TextView mCallerNameView;
        private TextView mTvCallerInfo;
        private ImageView mPhotoView;

        private UpdateScreenDlg mUpdateDlg;
        private PttPhotoLoader mPhotoLoader;

        /**
         * Only logs focus changes; the same instance is passed to requestAudioFocus and
         * abandonAudioFocus so the two calls refer to one request.
         */
        AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        OLog.i(TAG, "PttMTCallAlert: received AUDIOFOCUS_GAIN");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        OLog.i(TAG,
                                "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        break;

                    default:
                        OLog.e(TAG, "PttMTCallAlert: Unknown audio focus change code");
                }
            }
        };

        /**
         * Turns the three alarm broadcasts from setTimer into actions: close the alert, stop the
         * tone, or play the tone once more.
         */
        private BroadcastReceiver mTimerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.motorola.ptt.DISMISS_INCALL_ALERT".equals(action)) {
                    mtDialogClosed();
                    dismiss();
                } else if ("com.motorola.ptt.STOP_INCALL_ALERT_TONE".equals(action)) {
                    stopAlertRingtone();
                } else if ("com.motorola.ptt.REPEAT_INCALL_ALERT_TONE".equals(action)) {
                    startAlertRingtone();
                }
            }
        };

        /**
         * Any active or ringing phone call ends the alert through the static dialog reference.
         * Registered in the constructor, so it is attached for as long as the dialog object lives,
         * not just while it is shown.
         */
        private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mAlertDialog != null) {
                            mAlertDialog.stopAlertRingtone();
                            mAlertDialog.mtDialogClosed();
                            mAlertDialog.dismiss();
                        }

                        break;

                    default: {
                        break;
                    }
                }
            }
        };

        /**
         * A translucent phone-window dialog that onStop shows after the alert closes and that
         * removes itself shortly afterwards.
         */
        private class UpdateScreenDlg extends AlertDialog {

            private Handler mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    UpdateScreenDlg.this.dismiss();
                }

            };

            protected UpdateScreenDlg(Context context) {
                super(context, android.R.style.Theme_Translucent);
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }

            @Override
            protected void onStart() {
                super.onStart();
                // handleMessage dismisses this dialog about 50 ms after it starts.
                mHandler.sendEmptyMessageDelayed(0, 50);
            }

        }

        public InAlertDialogImp(Context context, String address) {
            super(context);

            mNumber = address;
            // The application context is used for broadcasts, receiver registration and tones,
            // while the given context is used for services, strings and inflation.
            mContext = context.getApplicationContext();

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            getWindow().setAttributes(attrs);

            // A dialog opened from a receiver has no activity window to attach to, so it uses a
            // system alert window type.
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            // Back does not close the alert; only the buttons, the PTT key, the dismiss alarm and
            // call-state changes do.
            this.setCancelable(false);
            this.setButton(DialogInterface.BUTTON_POSITIVE, context
                    .getString(R.string.make_dc), new OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // AlertDialog closes itself after a button click, so onStop still stops the
                    // tone and cancels the alarms here.
                    mtDialogClosed();
                    startDCCall(mContext);
                }
            });

            this.setButton(DialogInterface.BUTTON_NEUTRAL, context
                    .getString(R.string.later_label), new OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    stopAlertRingtone();
                    mtDialogClosed();
                    dismiss();
                }
            });

            this.setButton(DialogInterface.BUTTON_NEGATIVE, context
                    .getString(R.string.dismiss_label), new OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    stopAlertRingtone();
                    mtDialogClosed();

                    // Unlike Later, Dismiss also sends the same dismiss broadcast that startDCCall
                    // sends after dialing.
                    Intent intent = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS");
                    mContext.sendBroadcast(intent);

                    dismiss();
                }
            });

            this.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Only a PTT key's ACTION_DOWN is consumed, and only its first press dials, so
                    // holding the key cannot place several calls. Other keys fall through to the
                    // default handling.
                    if (PttUtils.isPttKeycode(keyCode, mContext)
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        handled = true;
                        if (event.getRepeatCount() == 0) {
                            // Handle first key press.
                            startDCCall(mContext);
                            mtDialogClosed();
                            dismiss();
                        }
                    }

                    return handled;
                }
            });

            // Create view.
            mContentView = LayoutInflater.from(context).inflate(R.layout.call_alert_mt, null);

            this.setView(mContentView);
            this.setTitle(context.getString(R.string.alert_label));
            this.setIcon(R.drawable.sym_action_mlink_alert);

            mCallerNameView = (TextView) mContentView.findViewById(R.id.ca_mt_name);
            mPhotoView = (ImageView) mContentView.findViewById(R.id.picture_id);
            mUpdateDlg = new UpdateScreenDlg(context);
            // adjustPhotoSize must run after this view lookup because it resizes mPhotoView.
            mPhotoLoader = MainApp.getInstance().getPhotoLoader();
            mTvCallerInfo = (TextView) mContentView.findViewById(R.id.ca_mt_infor);

            adjustPhotoSize();
        }

        @Override
        public void onStart() {
            // When the keyguard blocks input, a background activity is started; onStop stops it.
            if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                CallAlertBackgroundActivity.start(mContext);
            }

            Intent intent = new Intent("motorola.intent.OMEGA_ALERT_DIALOG_POP_UP");
            mContext.sendBroadcast(intent);

            // The lookup completes asynchronously in onQueryComplete. Clearing mCallerName makes
            // reloadView show the number until a name arrives.
            ContactUtils.startGetCallerInfo(mContext, mNumber, this, null);

            mCallerName = null;
            super.onStart();

            // Keep the device awake while the alert is shown; released in onStop.
            MainApp.requestWakeState(2);

            // The receiver must be registered before setTimer, because the repeat alarm is due
            // immediately.
            registerReceiver();
            // Must precede setTimer, which schedules the stop alarm from mAlertRingtoneTimeout.
            getPreference();

            // Set first timer.
            setTimer();

            // Also marks the alert as showing.
            reloadView();

            // Notify to be ready for next alert.
            intent = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_QUEUE");
            intent.putExtra("address", mNumber);
            mContext.sendBroadcast(intent);

            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(3);
        }

        @Override
        public void onStop() {
            CallAlertBackgroundActivity.stop();

            Intent intent = new Intent("motorola.intent.OMEGA_ALERT_DIALOG_DISMISS");
            mContext.sendBroadcast(intent);

            super.onStop();

            // Clear timers and audio.
            cancelTimer();
            stopAlertRingtone();
            unregisterReceiver();
            // The short-lived update dialog is shown once the alert window has gone.
            mUpdateDlg.show();

            MainApp.requestWakeState(0);

            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(0);
        }

        /**
         * Only the number is stored; a following show() triggers the new lookup and redraw in
         * onStart.
         */
        public void updateDialog(String address) {
            mNumber = address;
        }

        /**
         * Because this class does not override dismiss, this has the same effect as dismiss() and
         * triggers onStop.
         */
        public void dismissPre() {
            super.dismiss();
        }

        /**
         * Falls back to the number when no name is known. For example, with a null name and number
         * 12345, the name line shows 12345 and the info line is blank. With a contact name, the
         * info line shows " 12345".
         */
        private void reloadView() {
            View alertView = mContentView;

            if (mContentView != null) {
                if (mCallerName == null || mCallerName.trim().equals("")) {
                    mCallerName = mNumber;
                    mTvCallerInfo.setText("");
                } else {
                    mTvCallerInfo.setText(" " + mNumber);
                }

                mCallerNameView.setText(mCallerName);

                // The photo is reset to the no-ID image on each start; onQueryComplete may replace
                // it.
                mPhotoView.setImageDrawable(alertView.getResources().getDrawable(
                        R.drawable.ic_caller_id_no_id));
                isShowingMTDialog = true;
            }
        }

        /**
         * Worked example with the default 60000 ms: the tone replays at 0, 15, 30, 45 and 60 s,
         * and the stop alarm at 60.5 s cancels further repeats. The extra 500 ms lets the 60 s
         * repeat still play.
         */
        private void setTimer() {
            Intent intent;

            // Set auto-dismiss timeout timer for dialog.
            intent = new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT");
            // All three use request code 0 but different actions, so they are separate
            // PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one for the same action.
            mDialogTimerOutIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Elapsed-realtime wakeup alarms are measured from boot and fire even while the device
            // sleeps.
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + mCallAlertClearTimeout, mDialogTimerOutIntent);

            OLog.d(TAG, "mAlertRingtoneTimeout = " + mAlertRingtoneTimeout + "ms");

            // Set timer to stop ring tone after timeout.
            if (mAlertRingtoneTimeout > 0) {
                intent = new Intent("com.motorola.ptt.STOP_INCALL_ALERT_TONE");
                mRingtoneTimerOutIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime()
                        + mAlertRingtoneTimeout + 500, mRingtoneTimerOutIntent);
            }

            // Set periodic ring timer, every 15 sec.
            intent = new Intent("com.motorola.ptt.REPEAT_INCALL_ALERT_TONE");
            mRingtoneRepeatIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                    .elapsedRealtime(), RING_GAP_MS, mRingtoneRepeatIntent);

            // Transient focus on the ring stream, held until stopAlertRingtone abandons it.
            mAudioMgr.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        private void cancelTimer() {
            mAlarmManager.cancel(mDialogTimerOutIntent);
            mAlarmManager.cancel(mRingtoneTimerOutIntent);
            mAlarmManager.cancel(mRingtoneRepeatIntent);
        }

        /**
         * Runs on every repeat alarm, restarting the chosen tone each time.
         */
        private boolean startAlertRingtone() {
            PttTonePlayer.startTone(mContext, mRingtoneId);
            return true;
        }

        /**
         * Cancels only the tone alarms, so the auto-dismiss alarm stays set while the alert
         * remains open and silent.
         */
        public void stopAlertRingtone() {
            mAlarmManager.cancel(mRingtoneRepeatIntent);
            mAlarmManager.cancel(mRingtoneTimerOutIntent);

            PttTonePlayer.stopTone();
            mAudioMgr.abandonAudioFocus(mAudioFocusListener);
        }

        private void mtDialogClosed() {
            isShowingMTDialog = false;
        }

        @Override
        public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
            // A missing or empty contact name falls back to the stored MyInfo entry for the
            // number. If none exists, the view keeps showing the number.
            if (null == ci || TextUtils.isEmpty(ci.name)) {
                MyInfo mInfo = MyInfo.loadMyInfo(mContext, mNumber);
                if (null == mInfo) {
                    // No name found for this number.
                    return;
                } else {
                    ci = new CallerInfoAsyncQuery.CallerInfo();
                    ci.name = mInfo.mName;
                    ci.isMyInfo = true;
                }
            }

            mCallerName = ci.name;

            if (mCallerName == null || mCallerName.trim().equals("")) {
                mCallerName = mNumber;
                mTvCallerInfo.setText("");
            } else {
                mCallerNameView.setText(mCallerName);
                mTvCallerInfo.setText(" " + mNumber);
            }

            // A non-negative person id loads the contact photo, with a placeholder shown while it
            // loads.
            if (ci.person_id >= 0) {
                mPhotoLoader.loadPhoto(mPhotoView, ci.person_id, R.drawable.ic_thb_contact_photo);
            }
        }

        private void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            // These actions must match the intents scheduled in setTimer.
            filter.addAction("com.motorola.ptt.DISMISS_INCALL_ALERT");
            filter.addAction("com.motorola.ptt.STOP_INCALL_ALERT_TONE");
            filter.addAction("com.motorola.ptt.REPEAT_INCALL_ALERT_TONE");

            mContext.registerReceiver(mTimerReceiver, filter);
        }

        private void unregisterReceiver() {
            if (mTimerReceiver != null) {
                mContext.unregisterReceiver(mTimerReceiver);
            }
        }

        private void getPreference() {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            if (sharedPreferences != null) {
                // The stored tone index is offset by 12 to get the id passed to PttTonePlayer; a
                // stored 3 becomes 15, and no stored value gives 12.
                mRingtoneId = sharedPreferences.getInt("alerttoneId", 0) + 12;

                // Tone duration in ms, defaulting to 60000; a stored 0 leaves the tone repeating
                // until the alert closes or the tone is stopped.
                mAlertRingtoneTimeout = sharedPreferences.getInt("alertdurationId", 60000);
            }
        }

        private void startDCCall(Context context) {
            // Dials the number, then broadcasts the same dismiss action as the Dismiss button.
            PttUtils.dialPrivate(context, mNumber);
            Intent intent = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS");
            context.sendBroadcast(intent);
        }

        private void adjustPhotoSize() {

            WindowManager wm = (WindowManager) ((Context) mContext)
                    .getSystemService(Context.WINDOW_SERVICE);

            // The photo side is the smaller of 35% of the display width and 25% of its height. For
            // example, a 720x1280 display gives min(252, 320) = 252 px.
            int photoWidth = (int) (wm.getDefaultDisplay().getWidth() * 0.35);
            int photoHeight = (int) (wm.getDefaultDisplay().getHeight() * 0.25);
            int photoSize = photoWidth > photoHeight ? photoHeight : photoWidth;

            ViewGroup.LayoutParams params = mPhotoView.getLayoutParams();

            // set width and height
            params.height = params.width = photoSize;

            // set Layout Params.
            mPhotoView.setLayoutParams(params);
        }

    }
}
