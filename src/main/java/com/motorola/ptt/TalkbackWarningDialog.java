/*
 * Shows a system-level alert dialog tied to the IP dispatch connection. It closes itself after ten
 * seconds, when dispatch disconnects, when dispatch is idle as it starts, or at once if the stored
 * "do_not_ask" preference is set. Callers get a fresh dialog from getInstance, which first
 * dismisses the previous one, and the constructor also dismisses any earlier instance that is
 * still showing. The static context and intent belong to the newest dialog and are cleared by
 * dismiss, so the negative button must start the intent before dismissing. One handler receives
 * both the timeout and the disconnect notification.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

public class TalkbackWarningDialog extends AlertDialog {
    // Message code for dismissing the dialog after a period of time
    private static final int MSG_DISMISS = 0;

    /**
     * Sent by Dispatch through registerForDispatchDisconnect and handled the same way as the
     * timeout.
     */
    private static final int MSG_DISPATCH_DISCONNECT = 1;

    // Timer duration for hiding the dialog
    private static final int DISMISS_DURATION = 10000;

    private Dispatch mIpDispatch;

    private SharedPreferences mDefaultPrefs;

    /**
     * The dialog most recently returned by getInstance, replaced on every call.
     */
    private static TalkbackWarningDialog mInstance = null;

    /**
     * These are static, so they hold the values of the newest dialog, and dismiss() on any
     * instance clears them.
     */
    private static Context mContext = null;

    /**
     * The last constructed dialog, which the next constructor call dismisses if it is still
     * showing.
     */
    private static TalkbackWarningDialog mOldInstance = null;

    private static Intent mIntent = null;

    /**
     * Both known codes just dismiss this dialog, and any other code is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS:
                case MSG_DISPATCH_DISCONNECT:
                    TalkbackWarningDialog.this.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public static TalkbackWarningDialog getInstance(Context context, Intent intent) {
        if (mInstance != null) {
            mInstance.dismiss();
        }
        mInstance = new TalkbackWarningDialog(context, intent);
        return mInstance;
    }

    @Override
    public void dismiss() {
        // Cancels the pending ten-second timeout before closing.
        mHandler.removeMessages(MSG_DISMISS);
        super.dismiss();
        // The statics are cleared after super.dismiss(), so the button handlers must read them
        // before calling dismiss.
        mContext = null;
        mIntent = null;
    }

    protected TalkbackWarningDialog(Context context, Intent intent) {
        super(context);

        mContext = context;
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mIntent = intent;
        mIpDispatch = MainApp.getInstance().getIpDispatch();
        // A later disconnect posts MSG_DISPATCH_DISCONNECT to mHandler, which closes the dialog.
        mIpDispatch.registerForDispatchDisconnect(mHandler, MSG_DISPATCH_DISCONNECT, null);
        LayoutInflater factory = LayoutInflater.from(context);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        getWindow().setAttributes(lp);
        // TYPE_SYSTEM_ALERT lets the dialog appear above other apps even though it is not owned by
        // an activity.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        if (mOldInstance != null) {
            if (mOldInstance.isShowing()) {
                mOldInstance.dismiss();
            }
        }
        mOldInstance = this;
        View view = factory.inflate(R.layout.talkback_warning_dialog, null);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
        // The checkbox mirrors the shared "do_not_ask" flag, and each toggle is committed at once.
        checkBox.setChecked(mDefaultPrefs.getBoolean("do_not_ask", false));
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("do_not_ask", isChecked);
                edit.commit();
            }
        });
        setView(view);
        setTitle(context.getString(R.string.app_name));
        // -1 and -2 are the positive and negative button ids: positive only closes, while negative
        // starts the stored intent when there is one and then closes.
        setButton(-1, context.getString(R.string.yes_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TalkbackWarningDialog.this.dismiss();
                    }
                });
        setButton(-2, context.getString(R.string.no_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mIntent != null) {
                            mContext.startActivity(mIntent);
                        }
                        TalkbackWarningDialog.this.dismiss();
                    }
                });

        // Dismiss the dialog after a period of time
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS, DISMISS_DURATION);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dispatch state is checked when the dialog is shown, not when it was built, so a call
        // that ended in between closes it at once.
        if (mIpDispatch.getDispatchState() == Dispatch.DispatchState.IDLE) {
            // Check if still in a IP call
            this.dismiss();
        }
        if (mDefaultPrefs.getBoolean("do_not_ask", false)) {
            // A zero delay queues the dismissal to run right after onStart returns, instead of
            // closing inside it.
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
