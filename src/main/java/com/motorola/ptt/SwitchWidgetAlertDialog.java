/*
 * As soon as the activity is created, it shows a cancelable dialog saying the account is not
 * configured. Yes passes this activity to NdmAccount.checkAccount and then closes it; No or
 * cancelling closes it without further action, so the activity does not stay open once the dialog
 * is gone.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.ptt.accounts.NdmAccount;

public class SwitchWidgetAlertDialog extends Activity{

    private static final int OK_CANCEL_DIALOG = 0;
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(OK_CANCEL_DIALOG);

    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Only OK_CANCEL_DIALOG is built; any other id returns null.
        switch (id) {
        case OK_CANCEL_DIALOG:
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setCancelable(true);
            b.setTitle(R.string.account_not_configured_title);
            b.setMessage(R.string.account_not_configured);
            b.setPositiveButton(R.string.yes_label,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            NdmAccount.checkAccount(SwitchWidgetAlertDialog.this, true, false);
                            finish();
                        }
                    });
            b.setNegativeButton(R.string.no_label, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
           dialog = b.create();
        }
        return dialog;
    }

}
