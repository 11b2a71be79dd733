/*
 * Resolves the contact row in the launching intent's data URI into a private-call target, then
 * dials it, sends a call alert to it, or lets the user choose among several numbers. onCreate
 * first calls getContactPrivateNumberCountType. That helper reads the first lookup row's mimetype
 * to set mPrivateCallType, queries that contact's matching data rows into mPttCursor, and stores a
 * number in mPrivateCallNumber when a single target can be chosen. The returned count type then
 * selects a direct dial, a MultipleTargetDialog built on mPttCursor, or a toast. Most paths finish
 * the activity at once; the others finish it when the dialog is dismissed, on restart, or on
 * resume after an alert was launched.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

/**
 * Starts a private call or a call alert to the contact given in the intent
 * data. If the contact has several private numbers, the user picks one from
 * a dialog.
 */
public class PrivateCallEntryActivity extends Activity {
    private static String TAG = PrivateCallEntryActivity.class.getSimpleName();

    /**
     * Set by getContactPrivateNumberCountType. It is non-empty only when one target could be
     * chosen: either the data1 of the only matching row, or the contact's default from
     * ContactUtils.getDefaultOmegaPttData.
     */
    private String mPrivateCallNumber = null;

    /**
     * Cursor over the contact's matching data rows, handed to MultipleTargetDialog when there are
     * several numbers. It comes from managedQuery, and this class never closes it.
     */
    private Cursor mPttCursor = null;

    /**
     * Result codes of getContactPrivateNumberCountType; onCreate branches on them.
     */
    private static final int CONTACT_NO_PRIVATE_NUMBER = 0;
    private static final int CONTACT_ONE_PRIVATE_NUMBER = 1;
    private static final int CONTACT_MULTI_PRIVATE_NUMBER = 2;

    /**
     * Chosen from the first lookup row's mimetype. It stays 0 when that mimetype is neither
     * profile type, and in that case the count type is CONTACT_NO_PRIVATE_NUMBER.
     */
    private final int PRIVATE_CALL_TYPE_PTT = 1;
    private final int PRIVATE_CALL_TYPE_ALERT = 2;
    private int mPrivateCallType = 0;

    /**
     * Set once a call alert is started for a single number, so that onResume finishes the activity
     * instead of leaving it open.
     */
    public boolean mIsLaunchAlertCall = false;

    /**
     * Non-null only on the several-numbers path; onResume reads its
     * mDialogIsLaunchPrivateCallAlert flag.
     */
    MultipleTargetDialog mMultiPttDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In case of two and more private number, then use pop up menu
        int count = getContactPrivateNumberCountType();

        // The helper has already picked mPrivateCallNumber here. A PTT call is dialed and the
        // activity closes immediately, while a call alert leaves the activity open for onResume to
        // finish.
        if (count == CONTACT_ONE_PRIVATE_NUMBER) {
            if (TextUtils.isEmpty(mPrivateCallNumber)) {
                OLog.e(TAG, "onCreate, invalid address");
                finish();
                return;
            } else {
                if (mPrivateCallType == PRIVATE_CALL_TYPE_PTT) {
                    PttUtils.dialPrivate(this, mPrivateCallNumber);
                    finish();
                } else if (mPrivateCallType == PRIVATE_CALL_TYPE_ALERT) {
                    // The flag is set before dialing so that the next onResume finishes the
                    // activity.
                    mIsLaunchAlertCall = true;
                    PttUtils.dialCallAlert(this, mPrivateCallNumber);
                }
            }
        } else if (count == CONTACT_MULTI_PRIVATE_NUMBER) {
            // Check if there is a active call
            if (PttUtils.isDispatchCallActive()) {
                // With another dispatch call active, the chooser is never built and the user only
                // sees a toast.
                OLog.w(TAG, "onCreate, ignoring dial request because another "
                        .concat("call is active"));
                Toast.makeText(this, R.string.error_user_already_in_call,
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            if (mPttCursor != null) {
                // isSendAlert is true only when the lookup row had the alert mimetype.
                boolean isSendAlert = false;
                if (mPrivateCallType == PRIVATE_CALL_TYPE_ALERT) {
                    isSendAlert = true;
                }
                mMultiPttDialog = new MultipleTargetDialog(this, mPttCursor,
                        isSendAlert,
                        2);
                // Back closes both the dialog and this activity. Other keys return false so the
                // dialog handles them as usual.
                mMultiPttDialog.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean ret = false;
                        switch(keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                dialog.dismiss();
                                finish();
                                ret = true;
                                break;
                        }
                        return ret;
                    }
                });
                // Every way the dialog closes, including Back's dismiss above, also finishes the
                // activity.
                mMultiPttDialog.mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                mMultiPttDialog.show();
            }
        } else {
            // Reached for CONTACT_NO_PRIVATE_NUMBER: no data URI, an empty lookup, a mimetype that
            // is not a profile type, or no matching data rows.
            Toast.makeText(this, "No private number for this contacts", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returning to this activity after it was stopped closes it instead of showing it again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    /**
     * mIsLaunchAlertCall covers the single-number alert, and the dialog's flag covers an alert
     * launched from the chooser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // In call alert case, after currently activity is not in top,then should finish
        if (mIsLaunchAlertCall
                || (mMultiPttDialog != null && mMultiPttDialog.mDialogIsLaunchPrivateCallAlert)) {
            finish();
        }
    }

    /**
     * Returns one of the CONTACT_* codes and, as side effects, sets mPrivateCallType, mPttCursor
     * and mPrivateCallNumber. For example, one matching row gives CONTACT_ONE_PRIVATE_NUMBER with
     * that row's data1. Three rows plus a default from ContactUtils also give
     * CONTACT_ONE_PRIVATE_NUMBER, with the default. Three rows and no default give
     * CONTACT_MULTI_PRIVATE_NUMBER.
     */
    private int getContactPrivateNumberCountType() {
        Intent pttIntent = getIntent();
        // this is the lookup uri
        Uri uri = pttIntent.getData();

        int tempNumberCount = CONTACT_NO_PRIVATE_NUMBER;
        String tempPrivateCallNumber = null;
        if (uri != null) {
            Cursor cursor = getContentResolver().query(uri,
                    new String[] {
                            "mimetype", "contact_id"
                    }, null, null, null);
            try {
                // make sure there is at least one record
                if (cursor == null || cursor.getCount() == 0) {
                    OLog.e(TAG, "getContactPrivateNumberCountType, cursor was null or empty");
                    // Early returns inside the try still close the cursor in finally but skip the
                    // final assignment, so mPrivateCallNumber keeps its previous value.
                    return tempNumberCount;
                }

                cursor.moveToFirst();
                // Only the first lookup row is used. Column 1 is contact_id and column 0 is
                // mimetype, following the projection above.
                long contactId = cursor.getLong(1);
                String mimeType = cursor.getString(0);
                if ("vnd.android.cursor.item/vnd.iden20.profile".equals(mimeType)) {
                    mPrivateCallType = PRIVATE_CALL_TYPE_PTT;
                } else if ("vnd.android.cursor.item/vnd.iden20.profile_alert".equals(mimeType)) {
                    mPrivateCallType = PRIVATE_CALL_TYPE_ALERT;
                } else {
                    return tempNumberCount;
                }

                // Builds the contact's data directory URI by appending the contact_id and then
                // "data" to the Contacts content URI.
                Uri pttUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                        "data");

                // Keeps phone or profile rows whose data1 has at least one character, a '*', at
                // least one character, a '*', and at least one character, with no comma anywhere.
                // For example 123*45*6 matches, while 123*456 and 1*2*3,4 do not.
                String pttSelection = " ( mimetype='vnd.android.cursor.item/phone_v2'"
                        + " OR mimetype='vnd.android.cursor.item/vnd.iden20.profile'"
                        + " OR mimetype='vnd.android.cursor.item/vnd.iden20.profile_alert') "
                        +
                        "AND data1 LIKE '_%*_%*_%' AND data1 NOT LIKE '%,%' ";
                // This OR sits outside the parentheses, and SQL evaluates AND before OR. So it
                // also admits any of this contact's rows whose data1 starts with '#', whatever
                // their mimetype.
                if (!DeviceProfile.mIdenTalkGroupCapable) {
                    pttSelection += " OR data1 LIKE '#%'";
                }

                mPttCursor = managedQuery(pttUri, new String[] {
                        "_id", "data1", "is_super_primary", "data2", "data3",
                        "data5", "display_name", "photo_id",
                        "raw_contact_id", "mimetype", "contact_id"
                }, pttSelection, null, null);
                mPttCursor = ContactUtils.cursorFilterMultiData(mPttCursor,
                        mPttCursor.getColumnIndex("data1"));

                if (mPttCursor == null || mPttCursor.getCount() == 0) {
                    OLog.e(TAG,
                            "getContactPrivateNumberCountType, no record found");
                    tempPrivateCallNumber = null;
                } else {
                    // moveToFirst must succeed before the row is read. With several rows, the
                    // number comes from the contact's default rather than from any one row.
                    if (mPttCursor.getCount() == 1 && mPttCursor.moveToFirst()) {
                        int ssiIndex = mPttCursor.getColumnIndex("data1");
                        tempPrivateCallNumber = mPttCursor.getString(ssiIndex);
                    } else {
                        tempPrivateCallNumber = ContactUtils.getDefaultOmegaPttData(this, contactId);
                    }
                }

                // An empty result counts as several numbers, unless no row matched at all.
                if (mPttCursor == null || mPttCursor.getCount() == 0) {
                    tempNumberCount = CONTACT_NO_PRIVATE_NUMBER;
                } else if (TextUtils.isEmpty(tempPrivateCallNumber)) {
                    tempNumberCount = CONTACT_MULTI_PRIVATE_NUMBER;
                } else {
                    tempNumberCount = CONTACT_ONE_PRIVATE_NUMBER;
                }
            } finally {
                // Only the lookup cursor is closed here; mPttCursor must stay open for the dialog.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        mPrivateCallNumber = tempPrivateCallNumber;

        return tempNumberCount;
    }
}
