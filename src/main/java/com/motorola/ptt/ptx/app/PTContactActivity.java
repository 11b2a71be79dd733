/*
 * Shares a contact over PTX as an icard string. prepareCreate accepts an ACTION_SEND carrying a
 * contact or raw-contact URI, stores it in the inherited uri field and retags the intent with the
 * PTX_VCARD action. finishCreate rejects a contact that fails validation with a dialog that closes
 * the activity, and otherwise opens the target selector. selectContent launches the contacts
 * picker, and onActivityResult validates the picked URI before calling startPushToSend.
 * loadContent turns the stored URI into an icard string and places it in the PTX_DATA extra.
 */
package com.motorola.ptt.ptx.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

public class PTContactActivity extends PTXEntry {
    private static final String TAG = "PTContactActivity";

    /**
     * Set by the SDG dialog's buttons and Back key just before startPushToSend; isSDGDialogShown
     * records that the dialog was shown.
     */
    private boolean isAddMeToSDG = false;

    private boolean isSDGDialogShown = false;

    /**
     * Returns true only for ACTION_SEND with one of the two contact MIME types, a non-null extras
     * bundle and a non-null EXTRA_STREAM URI; any other intent returns false and leaves uri
     * untouched.
     */
    @Override
    public boolean prepareCreate() {

        Intent intent = getIntent();
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        if (Intent.ACTION_SEND.equals(action)) {
            String mimeTp = intent.getType();
            OLog.e(TAG, "ACTION_SEND with mime: " + mimeTp);

            if ((mimeTp != null)
                    && (mimeTp.equals("vnd.android.cursor.item/raw_contact") || mimeTp
                            .equals("vnd.android.cursor.item/contact")) && (bundle != null)) {

                Uri tempUri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                if (tempUri != null) {
                    uri = tempUri.toString();
                    OLog.e(TAG, "share contact " + uri);
                    // Rewrites the action of this activity's own intent.
                    intent.setAction("motorola.intent.action.PTX_VCARD");
                    return true;
                }
            }
        }

        return false;

    }

    @Override
    public void finishCreate() {
        // A null uri, when nothing was shared, skips validation and goes straight to target
        // selection.
        if (uri != null && !validateContact(uri)) {
            showInvalidContactDialog();
        } else {
            startTargetSelector();
        }
    }

    /**
     * OK, Cancel and the Back key all call startPushToSend; only OK sets isAddMeToSDG to true.
     * Back is consumed and other keys are left to the dialog.
     */
    private void showSDGAddMeDialog() {
        AlertDialog sdgAddMeDialog = new AlertDialog.Builder(this).setIcon(
                android.R.drawable.ic_dialog_alert).setTitle(R.string.sdg_alert_dialog_title)
                .setMessage(R.string.sdg_alert_dialog_msg).setPositiveButton(R.string.ok_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isAddMeToSDG = true;
                        startPushToSend();
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isAddMeToSDG = false;
                        startPushToSend();
                    }
                }).show();
        sdgAddMeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consummed = false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    isAddMeToSDG = false;
                    startPushToSend();
                    consummed = true;
                }

                return consummed;
            }

        });

        isSDGDialogShown = true;

    }

    @Override
    public boolean loadContent(Intent intent) {
        boolean success = false;
        VContacts vcontact;
        try {

            vcontact = VContacts.getVcontact(getContentResolver(), Uri.parse(uri),
                    "motorola.intent.action.PTX_VCARD");
            if (vcontact == null) {
                return success;
            }

        } catch (Exception e) {
            OLog.e(TAG, "vcontact load error uri" + uri);
            finish();
            return success;
        }

        String icard = vcontact.toIcardStr();
        OLog.e(TAG, "icard str : " + icard);
        intent.putExtra("motorola.intent.extra.PTX_DATA", icard);
        success = true;

        return success;
    }

    @Override
    public boolean selectContent() {
        Intent newIntent = new Intent();

        // The same code 3 is matched in onActivityResult to recognise the picker's result.
        int requestCode = 3;
        newIntent.setAction(Intent.ACTION_PICK);
        newIntent.setData(Uri.parse("content://com.android.contacts/contacts/"));
        // An explicit component; if it cannot be started, ActivityNotFoundException is swallowed
        // and false is returned.
        newIntent.setClassName("com.android.contacts", "com.android.contacts.ContactsListActivity");

        boolean success = false;
        try {
            startActivityForResult(newIntent, requestCode);
            success = true;

        } catch (ActivityNotFoundException e) {
        }

        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the contacts picker is handled; a cancelled pick does nothing and
        // the activity stays open.
        if (requestCode == 3) {// contacts selection
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uriTmp = data.getData();
                    // Without a returned URI the previously stored uri, possibly null, is kept.
                    if (uriTmp != null) {
                        uri = uriTmp.toString();
                    }
                }

                if (uri != null && !validateContact(uri)) {
                    showInvalidContactDialog();
                } else {
                    startPushToSend();
                }
            }
        }

    }

    /**
     * A null string counts as valid. A missing VContacts result, a contact that reports itself
     * invalid, or any exception while loading counts as invalid.
     */
    private boolean validateContact(String uriStr) {
        boolean ret = true;

        if (uriStr != null) {
            try {
                VContacts vcontact = VContacts.getVcontact(getContentResolver(),
                        Uri.parse(uriStr), "motorola.intent.action.PTX_VCARD");
                if (vcontact != null) {
                    ret = vcontact.isValid();
                } else {
                    ret = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Both the OK button and the Back key finish the activity; other keys are not consumed.
     */
    private void showInvalidContactDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.invalid_contact_alert_dialog_title)
                .setMessage(R.string.invalid_contact_alert_dialog_msg)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        AlertDialog alertDialog = alert.show();

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consummed = false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    consummed = true;
                }

                return consummed;
            }

        });

    }

}
