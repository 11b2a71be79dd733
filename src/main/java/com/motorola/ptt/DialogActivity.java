/*
 * Shows a single alert, chosen by the EXTRA_DLG_TYPE int extra, and finishes when the user answers
 * it. onCreate reads the id into mDialogId and passes it to showDialog; onCreateDialog builds the
 * matching dialog; onDestroy removes it by the same id. Both dialogs that get built are
 * non-cancelable, so only their yes and no buttons close them, each dismissing the dialog and
 * finishing the activity.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.motorola.ptt.accounts.NdmAccount;

public class DialogActivity extends Activity implements DialogInterface.OnDismissListener{

    /**
     * Ids passed in EXTRA_DLG_TYPE. ID_NO_DIALOG is the default when the extra is absent.
     */
    public static final int ID_NO_DIALOG = -1;
    public static final int ID_APP_NOT_ENABLED_DIALOG = 0;
    public static final int ID_IN_AIRPLANE_MODE_DIALOG = 1;
    public static final int ID_NOT_LOGGED_IN_DIALOG = 2;
    
    public static final String EXTRA_DLG_TYPE = "dlg_type";
    
    /**
     * The id shown in onCreate and removed in onDestroy; ID_NO_DIALOG means there is nothing to
     * remove.
     */
    private int mDialogId = ID_NO_DIALOG;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogId = getIntent().getIntExtra(EXTRA_DLG_TYPE, ID_NO_DIALOG);
        showDialog(mDialogId);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ID_APP_NOT_ENABLED_DIALOG and ID_IN_AIRPLANE_MODE_DIALOG build a dialog. Any other
        // id, ID_NOT_LOGGED_IN_DIALOG included, returns null.
        Dialog dialog = null;
        switch (id) {
            case ID_APP_NOT_ENABLED_DIALOG:
                AlertDialog.Builder appNotEnabledBuilder = new AlertDialog.Builder(this);
                // Both title and message are format strings filled with the app_name string.
                String title = getResources().getString(R.string.app_not_enabled_dialog_title, 
                                                        getResources().getString(R.string.app_name));
                appNotEnabledBuilder.setTitle(title);

                String msg = getResources().getString(R.string.app_not_enabled_dialog_message, 
                                                      getResources().getString(R.string.app_name));
                appNotEnabledBuilder.setMessage(msg);
                appNotEnabledBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                appNotEnabledBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes calls NdmAccount.setNdmEnabled(true) before closing the dialog.
                        NdmAccount.setNdmEnabled(true);
                        dialog.dismiss();
                        DialogActivity.this.finish();
                    }
                });
                appNotEnabledBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        DialogActivity.this.finish();
                    }
                });
                appNotEnabledBuilder.setCancelable(false);
                dialog = appNotEnabledBuilder.create();
                break;
            case ID_IN_AIRPLANE_MODE_DIALOG:             
                AlertDialog.Builder airplaneBuilder = new AlertDialog.Builder(this);
                airplaneBuilder.setTitle(R.string.airplane_enabled_dialog_title);
                airplaneBuilder.setMessage(R.string.airplane_enabled_dialog_message);
                airplaneBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                airplaneBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes opens the system airplane mode settings screen, then this activity
                        // finishes behind it.
                        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                        dialog.dismiss();
                        DialogActivity.this.finish();
                    }
                });
                airplaneBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        DialogActivity.this.finish();
                    }
                });
                airplaneBuilder.setCancelable(false);
                dialog = airplaneBuilder.create();
                break;
        }
        return dialog;
    }
    
    /**
     * The user canceled the dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The isFinishing check skips a second finish when a button handler has already called it.
        if (!isFinishing()) {
            finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any id above -1 was passed to showDialog, so its managed dialog is removed here and the
        // id is reset.
        if (mDialogId > -1) {
            removeDialog(mDialogId);
            mDialogId = ID_NO_DIALOG;
        }
    };
    
}
