package com.motorola.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows one message dialog over whatever is on screen, from the extras dlg_title, dlg_message
 * and dlg_type, and closes with it. The types: 0 logged out, 1 not authorized (wrong password),
 * 2 SIM blocked, 3 DIG not supported, 4 change the password of a new account, 5 subscription
 * expired, 6 subscription network error, 7 sign-in timed out. Only type 4 leads on, to
 * ChangePasswordActivity; the others are acknowledged with OK.
 */
public class LoggedOutActivity extends Activity implements DialogInterface.OnDismissListener {

    private static final int TYPE_CHANGE_PASSWORD = 4;

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(intent.getStringExtra("dlg_title"))
                .setMessage(intent.getStringExtra("dlg_message"));

        if (intent.getIntExtra("dlg_type", 0) == TYPE_CHANGE_PASSWORD) {
            builder.setPositiveButton(R.string.login_activity_change_password_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(LoggedOutActivity.this,
                                    ChangePasswordActivity.class));
                        }
                    });
            builder.setNegativeButton(R.string.cancel_label, null);
        } else {
            builder.setPositiveButton(R.string.ok_label, null);
        }

        mDialog = builder.create();
        // Every way out of the dialog (a button, Back) ends this activity too.
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDialog.setOnDismissListener(null);
        mDialog.dismiss();
    }
}
