/*
 * Runs as a short-lived activity whose action depends on the "request" extra. "add new contact"
 * opens the contacts insert screen directly. "insert contact" with a non-empty "phone" extra asks
 * whether to add that number to an existing contact or to a new one. Results come back to
 * onActivityResult. For a new contact it shows a toast when the saved contact has no number shaped
 * like a PTT address. For a picked contact it opens that contact's editor. It then finishes. The
 * static reference to the latest instance lets the result path finish it.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

/**
 * Prompts a user with a dialog to add a new contact or to add a Nextel Direct
 * Connect number to an existing contact.
 */
public class AddContactActivity extends SherlockActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * choose how the returned contact is handled.
     */
    private static final int SUBACTIVITY_NEW_CONTACT = 1;
    private static final int SUBACTIVITY_PICK_CONTACT = 2;
    private final static String TAG = "AddContactActivity";
    /**
     * Latest created instance. It is set in onCreate and is never cleared.
     */
    private static AddContactActivity sInstance;
    /**
     * Written through this in onCreate but static, so the value is shared by every instance.
     */
    private static String phone;
    private static String request;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        sInstance = this;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any other or missing request value starts nothing.
        this.request = intent.getStringExtra("request");
        if (!TextUtils.isEmpty(request)) {
            if (request.equals("add new contact")) {
                Intent addnewContactsIntent = new Intent(Intent.ACTION_INSERT,
                        Contacts.CONTENT_URI);
                startActivitySafely(addnewContactsIntent,
                        SUBACTIVITY_NEW_CONTACT);
            } else if (request.equals("insert contact")) {
                this.phone = getIntent().getStringExtra("phone");
                if (!TextUtils.isEmpty(this.phone)) {
                    addToNativeContactsDialog(this, phone);
                }
            }
        }
    }

    /**
     * Brings up a confirmation dialog to add a new contact or to add the number
     * to an existing contact.
     * 
     * @param context
     *            The Activity that is calling this method.
     * @param number
     *            A properly formatted number to save to the contacts database.
     */

    public void addToNativeContactsDialog(Context context, String number) {
        // Only the message shows the formatted number. The new-contact intent receives the number
        // exactly as passed in.
        String dialogText = context.getResources().getString(
                R.string.addToContactsDialog,
                PhoneNumberUtils.formatNumber(number));
        new AlertDialog.Builder(context)
                .setTitle(R.string.recentCalls_addToContact)
                .setMessage(dialogText)
                // Add to existing contact
                .setPositiveButton(R.string.existingContact,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The picker returns the chosen contact's Uri, which
                                // onActivityResult turns into an edit request.
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        Contacts.CONTENT_URI);
                                // Extra asking the contacts app to return here once the contact is
                                // saved.
                                intent.putExtra("finishActivityOnSaveCompleted",
                                        true);
                                startActivitySafely(intent,
                                        SUBACTIVITY_PICK_CONTACT);
                            }
                        }).setNegativeButton(R.string.newContact,
                // Create new contact
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Inserts into RawContacts with the phone field prefilled, so the
                                // user only completes the rest of the contact.
                                Intent intent = new Intent(
                                        Intent.ACTION_INSERT,
                                        android.provider.ContactsContract.RawContacts.CONTENT_URI);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                        number);
                                intent.putExtra("finishActivityOnSaveCompleted",
                                        true);
                                startActivitySafely(intent,
                                        SUBACTIVITY_NEW_CONTACT);
                            }
                        }).setCancelable(true)
                // Listen for user cancellation of dialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with back or by touching outside finishes, because nothing
                        // else is left to show.
                        finish();
                    }
                }).show();
    }

    /**
     * Any exception from launching, for example no app handling the intent, is logged and dropped.
     * In that case no result arrives and this activity is not finished.
     */
    private void startActivitySafely(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            OLog.e(TAG,
                    "stqrtActivitySafely, could not find the activity", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // Logs the request code, result code and returned intent.
        OLog.v(TAG, "onActivityResult, add contact = " + requestCode
                + " resultCode = " + resultCode + " data = " + intent);
        // Only RESULT_OK is handled. Any other result finishes the tracked instance and skips the
        // lookup.
        if (resultCode == RESULT_OK) {
            // An OK result with no intent skips the lookup but still reaches the finish calls
            // below.
            if (intent != null) {
                Uri contactUri = intent.getData();

                // If we have a contact then lookup the extras and start the
                // edit ui
                if (contactUri == null) {
                    OLog.w(TAG, "onActivityResult, expected a contacts Uri in the intent so bailing");
                    return;
                }

                // Check if we are dealing with a older non-internal contact by
                // checking
                // if the contact has an id
                long dbId = ContentUris.parseId(contactUri);
                // Without a database id there is nothing to query or edit, so it returns early
                // without finishing.
                if (dbId == -1) {
                    OLog.w(TAG, "onActivityResult, expected a person with a database id so bailing");
                    return;
                }

                switch (requestCode) {
                    case SUBACTIVITY_NEW_CONTACT: {
                        // A new contact was saved but was it one with a valid
                        // Direct Connect number?
                        Cursor cursor;
                        // Both queries read the phone rows of the saved contact. With talkgroup
                        // support, any number with two '*' separators, each with at least one
                        // character on both sides, counts. For example, "1*2*3" matches: the '_'
                        // patterns take '1', '2' and '3'. Otherwise the query uses (starred
                        // pattern AND no ',') OR starts with '#', because AND binds tighter than
                        // OR. So "1*2*3" and "#123" match, but "1*2*3,4" does not.
                        if (DeviceProfile.mIdenTalkGroupCapable) {
                            // All GUD/TG numbers
                            cursor = getContentResolver()
                                    .query(Data.CONTENT_URI, new String[] {
                                            Data.DATA1, BaseColumns._ID },
                                            android.provider.ContactsContract.Data.CONTACT_ID
                                            + "="
                                            + dbId
                                            + " AND mimetype = '"
                                            + CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                            + "' "
                                            + " AND data1 LIKE '_%*_%*_%'",
                                            null, null);
                        } else {
                            // All GUD numbers
                            cursor = getContentResolver()
                                    .query(Data.CONTENT_URI, new String[] {
                                            Data.DATA1, BaseColumns._ID },
                                            android.provider.ContactsContract.Data.CONTACT_ID
                                            + "="
                                            + dbId
                                            + " AND mimetype = '"
                                            + CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                            + "' "
                                            + " AND (data1 LIKE '_%*_%*_%'"
                                            + " AND data1 NOT LIKE '%,%' " // A
                                            // GUD
                                            // address
                                            + " OR data1 LIKE '#%' )", null, null);
                        }

                        // No matching row means the contact was saved without a PTT-style number.
                        // A null cursor skips the toast.
                        if (cursor != null && cursor.getCount() == 0) {
                            Toast.makeText(this,R.string.contactSavedWithoutPttToast,Toast.LENGTH_SHORT).show();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        break;
                    }
                    case SUBACTIVITY_PICK_CONTACT: {
                        // Add the new number as another number to an existing
                        // contact.
                        Uri uri = ContentUris.withAppendedId(
                                Contacts.CONTENT_URI, dbId);
                        // Opens the contacts editor on the picked contact so the user can add the
                        // number there.
                        Intent editContactIntent = new Intent(Intent.ACTION_EDIT,uri);
                        // Intent.fillIn with flags 0 keeps the edit action and Uri already set,
                        // but merges in the extras of this activity's launch intent, including
                        // "phone".
                        editContactIntent.fillIn(getIntent(), 0);
                        startActivity(editContactIntent);
                        break;
                    }
                }
            }
            // Finishes the tracked instance and then this one, which may be the same activity.
            if (sInstance != null && !sInstance.isFinishing()) {
                sInstance.finish();
            }
            finish();
        } else { // canceled
            // A cancelled or failed result finishes the tracked instance. That is normally this
            // activity, which would otherwise stay open.
            if (sInstance != null && !sInstance.isFinishing()) {
                sInstance.finish();
            }
        }
    }
}
