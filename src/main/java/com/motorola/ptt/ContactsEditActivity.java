/*
 * Lets the user edit a PTT contact or create one, and picks the mode by whether the launching
 * intent carries a data Uri. With a Uri, onResume fills the two name fields, the number and the
 * photo from the contacts provider by contact id, and saving sends one batch of updates. Without a
 * Uri, saving inserts a raw contact under the current PTT account plus three data rows that point
 * back to it. The number field replaces the system soft input with a keyboard view, whose key
 * presses are sent back to the activity as key events. Save, cancel and discard finish the
 * activity, and so does a confirmed delete.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.PttPhotoLoader;

import java.util.ArrayList;

/**
 * This Activity handles when users Edit an existing contact or create a new
 * contact
 * 
 */
public class ContactsEditActivity extends SherlockFragmentActivity implements View.OnClickListener {
    private static final String TAG = "ContactsEditActivity";
    private ContentResolver mResolver;
    /**
     * Null for a new contact. The provider methods branch on it: saveData uses it to choose
     * updates or inserts, and doDeleteAction uses it to decide whether a confirmation dialog is
     * needed.
     */
    private Uri mUri;
    private EditText mNumber;
    private EditText mName1;
    private EditText mName2;
    /**
     * Last path segment of mUri. It is bound as the CONTACT_ID selection argument in every query
     * and update, and parsed as a long for the photo loader.
     */
    private String mContactId;
    private PttPhotoLoader mPhotoLoader;
    private ImageView mPhoto;
    private KeyboardView mKeyboardView;
    /**
     * Portrait and landscape layouts of the number keyboard. The focus listener picks one by the
     * orientation at the moment the number field gains focus.
     */
    private Keyboard mKeyboard;
    private Keyboard mKeyboardLand;
    private LinearLayout mBaseView;
    private InputMethodManager mImm;
    private ScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mResolver = getContentResolver();
        mUri = getIntent().getData();
        if (mUri != null) {
            // The id comes from the Uri's last segment, so a Uri ending in /contacts/42 gives
            // "42".
            mContactId = mUri.getLastPathSegment();
        }
        mPhotoLoader = MainApp.getInstance().getPhotoLoader();

        mName1 = (EditText) findViewById(R.id.name1);
        mName2 = (EditText) findViewById(R.id.name2);
        mNumber = (EditText) findViewById(R.id.number);
        mPhoto = (ImageView) findViewById(R.id.photo);
        mScrollView = (ScrollView) findViewById(R.id.scrollView1);
        mBaseView = (LinearLayout) findViewById(R.id.layout1);

        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        mKeyboard = new Keyboard(this, R.xml.keyboard);
        mKeyboardLand = new Keyboard(this, R.xml.keyboard_land);

        // The listener reads mKeyboardView and mImm, which are only assigned further down in
        // onCreate, so the number field must not gain focus before then.
        mNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mKeyboardView.setVisibility(View.VISIBLE);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mKeyboardView.setKeyboard(mKeyboard);
                    } else {
                        mKeyboardView.setKeyboard(mKeyboardLand);
                    }
                    // Runs 50 ms after the keyboard view is shown. It hides any system soft input
                    // the EditText opened, then scrolls down by two arrow steps.
                    mScrollView.postDelayed(new Runnable() {
                        public void run() {
                            mImm.hideSoftInputFromWindow(mNumber.getWindowToken(), 0);
                            mScrollView.arrowScroll(View.FOCUS_DOWN);
                            mScrollView.arrowScroll(View.FOCUS_DOWN);
                        }
                    }, 50);
                    mScrollView.fling(1000);
                } else {
                    // Losing focus hides the keyboard view, so it shows only while the number
                    // field has focus.
                    mKeyboardView.setVisibility(View.GONE);
                }
            }
        });

        mKeyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
        mKeyboardView.setKeyboard(mKeyboard);
        // Keys from this keyboard reach the activity through BasicOnKeyboardActionListener, which
        // turns each one into a key-down event.
        mKeyboardView.setOnKeyboardActionListener(new BasicOnKeyboardActionListener(this));

        mScrollView = (ScrollView) findViewById(R.id.scrollView1);
        mBaseView = (LinearLayout) findViewById(R.id.layout1);

        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Start with focus on the second name field
        mName2.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the fields are reloaded from the provider each time the
        // activity comes back to the front, replacing any unsaved typing in them.
        if (mUri != null) {
            buildData();
        }

        // Prefill the number when one is passed in the intent
        String number = getIntent().getStringExtra("phone");
        // Applied after buildData, so a phone extra overrides the stored number shown for an
        // existing contact.
        if (!TextUtils.isEmpty(number)) {
            mNumber.setText(number);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.contact_edit_view, menu);
        return true;
    }

    /**
     * Returns true for home, delete and discard, and false for done and any other item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // If MainActivity is already in the task, CLEAR_TOP closes every activity above
                // it, this one included, and nothing is saved.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            // Delete action
            case R.id.menu_delete:
                doDeleteAction();
                break;

            // Back action
            case R.id.menu_discard:
                ret = doRevertAction();
                break;

            case R.id.menu_done:
                // The save result only chooses the toast. The activity finishes even when saving
                // fails, so the typed values are dropped in that case.
                boolean res = saveData();
                if (res) {
                    Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.contact_save_failed, Toast.LENGTH_SHORT).show();
                }
                finish();
                // falls through: the item is reported as not handled
            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key that showVolumeSettingDialog consumes is reported as handled; any other key goes
        // to the default handling.
        return MainApp.showVolumeSettingDialog(this, keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;

            case R.id.btn_save:
                // Same flow as the done menu item: a toast chosen by the result, then finish
                // either way.
                boolean res = saveData();
                if (res) {
                    Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.contact_save_failed, Toast.LENGTH_SHORT).show();
                }
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * A new contact has nothing stored, so delete just closes the screen. Otherwise the user must
     * confirm in a dialog that the back key cannot dismiss; its cancel button only closes the
     * dialog.
     */
    private void doDeleteAction() {
        // New contact without a Uri?
        if (mUri != null) {
            // Are you sure dialog
            AlertDialog dlg = new AlertDialog.Builder(this).setTitle(
                    R.string.deleteConfirmation_title).setIcon(
                    android.R.drawable.ic_dialog_alert).setMessage(
                    R.string.deleteConfirmation).setNegativeButton(android.R.string.cancel,
                    null).setPositiveButton(android.R.string.ok, new DeleteClickListener())
                    .setCancelable(false).create();
            dlg.show();
        } else {
            finish();
        }
    }

    /**
     * Listener for Delete contact on the confirmation dialog
     */
    private class DeleteClickListener implements DialogInterface.OnClickListener {
        /**
         * delete returns the number of rows removed. Only a positive count sets RESULT_OK; a zero
         * count leaves the result as it was and shows the failure toast. Both paths then finish.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (mUri == null) {
                finish();
            } else {
                int delCount = mResolver.delete(mUri, null, null);
                if (delCount > 0) {
                    setResult(RESULT_OK);
                    Toast.makeText(ContactsEditActivity.this, R.string.contactDeletedToast,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ContactsEditActivity.this,
                            R.string.contactDeletedFailedToast, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }
    }

    /**
     * Returning true marks the discard item as handled; nothing is written.
     */
    private boolean doRevertAction() {
        finish();
        return true;
    }

    /**
     * Fills the form for mContactId in three steps: the name fields from the structured-name row,
     * the number from the profile-mimetype row, then the photo.
     */
    private void buildData() {
        String selection = ContactsContract.Data.CONTACT_ID.concat("=?").concat(" AND mimetype=")
                .concat("'")
                .concat(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .concat("'");
        Cursor nameCur = mResolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME },
                selection, new String[] {
                    mContactId
                }, null);

        // Only the first matching row is used. Index 2 is FAMILY_NAME and goes to mName1; index 3
        // is GIVEN_NAME and goes to mName2, matching how saveData writes them back.
        if (nameCur != null && nameCur.moveToFirst()) {
            mName1.setText(nameCur.getString(2));
            mName2.setText(nameCur.getString(3));
        }
        // Closed whether or not a row was found, so the cursor is released even for a contact with
        // no name row.
        if (nameCur != null) {
            nameCur.close();
        }

        selection = ContactsContract.Data.CONTACT_ID.concat("=?").concat(" AND ")
                .concat(ContactsContract.Data.MIMETYPE).concat("=? ");
        // The number is Phone.NUMBER (DATA1) of the profile row, where the list reads it.
        Cursor phoneCur = mResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER },
                selection, new String[] {
                        mContactId, "vnd.android.cursor.item/vnd.iden20.profile"
                }, null);

        // With no profile row, the number field keeps whatever it held, which is empty on first
        // show.
        if (phoneCur != null && phoneCur.moveToFirst()) {
            String number = phoneCur.getString(1);
            mNumber.setText(number);
        }
        if (phoneCur != null) {
            phoneCur.close();
        }

        if (mContactId != null) {
            try {
                // For example, "42" loads the photo of contact 42, with ic_caller_id_no_id passed
                // as the default image.
                long id = Long.parseLong(mContactId);
                mPhotoLoader.loadPhoto(mPhoto, id, R.drawable.ic_caller_id_no_id);
            } catch (OutOfMemoryError e) {
                OLog.e(TAG, "buildData, out of memory loading photo", e);
            }
        }
    }

    /**
     * Reads all three fields as typed, empty strings included, builds one operation list and
     * applies it to the contacts provider. Returns false if the account check fails or applyBatch
     * throws one of the two exceptions caught below, and true otherwise.
     */
    private boolean saveData() {
        boolean ret = false;
        boolean res = true;
        String given_name = mName1.getText().toString();
        String family_name = mName2.getText().toString();
        String number = mNumber.getText().toString();

        // For an existing contact the list holds three updates, each selecting rows by contact id
        // plus mimetype. An update that matches no row changes nothing and, with no expected count
        // set, does not fail the batch. For a new contact it holds one raw contact insert and
        // three data inserts. In both cases mName1's text goes to FAMILY_NAME, mName2's to
        // GIVEN_NAME, and the number to both the profile and profile_alert rows.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // Editing an existing contact
        if (mUri != null) {
            // Names
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(
                            ContactsContract.Data.CONTACT_ID
                                    .concat("=? AND ")
                                    .concat(ContactsContract.Data.MIMETYPE)
                                    .concat(
                                            "=?"),
                            new String[] {
                                    mContactId,
                                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                            })
                    .withValue(
                            CommonDataKinds.StructuredName.FAMILY_NAME,
                            given_name)
                    .withValue(
                            CommonDataKinds.StructuredName.GIVEN_NAME,
                            family_name)
                    .build());

            // Default Phone for the android contacts
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(
                            ContactsContract.Data.CONTACT_ID
                                    .concat("=? AND ")
                                    .concat(ContactsContract.Data.MIMETYPE)
                                    .concat(
                                            "=?"),
                            new String[] {
                                    mContactId,
                                    "vnd.android.cursor.item/vnd.iden20.profile"
                            })
                    .withValue(
                            CommonDataKinds.Phone.NUMBER,
                            number)
                    .build());

            // Default Phone to receive alerts
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(
                            ContactsContract.Data.CONTACT_ID
                                    .concat("=? AND ")
                                    .concat(ContactsContract.Data.MIMETYPE)
                                    .concat(
                                            "=?"),
                            new String[] {
                                    mContactId,
                                    "vnd.android.cursor.item/vnd.iden20.profile_alert"
                            })
                    .withValue(
                            CommonDataKinds.Phone.NUMBER,
                            number)
                    .build());
        } else { // Adding a new contact
            // Only add the new PTT contact into PTT account
            Account currentAccount = AccountHelper
                    .getCurrentAccount(this);
            // Without a current account that has a non-empty name, nothing is inserted and false
            // is returned, which callers show as the save-failed toast.
            if (currentAccount == null || TextUtils.isEmpty(currentAccount.name)) {
                return ret;
            }

            // The raw contact insert must stay the first operation. Each data insert below takes
            // RAW_CONTACT_ID by back reference to index 0, which resolves to the ID that insert
            // produced. The number goes into Phone.NUMBER and is repeated in Phone.LABEL (DATA3).
            int rawContactInsertIndex = operationList.size(); // Indeed now ZERO
            // Ties the raw contact to the current account's name under a fixed account type
            // string. AGGREGATION_MODE_DEFAULT leaves the provider free to join it with matching
            // contacts.
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(
                            ContactsContract.RawContacts.AGGREGATION_MODE,
                            ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .withValue(
                            "aggregation_needed",
                            0)
                    .withValue(
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            currentAccount.name)
                    .withValue(
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                            "com.motorola.ptt.Account")
                    .build());

            // Name
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            given_name)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            family_name)
                    .build());

            // Default Phone for the android contacts
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            "vnd.android.cursor.item/vnd.iden20.profile")
                    .withValue(
                            CommonDataKinds.Phone.NUMBER,
                            number)
                    .withValue(
                            CommonDataKinds.Phone.TYPE,
                            getString(R.string.Omega_PTT))
                    .withValue(
                            CommonDataKinds.Phone.LABEL,
                            number)
                    .build());

            // Default Phone to receive alerts
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            "vnd.android.cursor.item/vnd.iden20.profile_alert")
                    .withValue(
                            CommonDataKinds.Phone.NUMBER,
                            number)
                    .withValue(
                            CommonDataKinds.Phone.TYPE,
                            getString(R.string.Omage_Alert))
                    .withValue(
                            CommonDataKinds.Phone.LABEL,
                            number)
                    .build());
        }

        // Authority of the contacts provider; every operation in the list targets one of its URIs.
        String auth = "com.android.contacts";
        try {
            mResolver.applyBatch(auth, operationList);
        } catch (RemoteException e) {
            // Either caught exception makes the save report false. Any other exception propagates
            // to the click or menu handler.
            res = false;
            e.printStackTrace();
        } catch (android.content.OperationApplicationException e) {
            res = false;
            e.printStackTrace();
        }
        ret = res;
        return ret;
    }

    /**
     * Connects the keyboard view to the activity; of the interface's callbacks, only onKey does
     * any work.
     */
    public  class BasicOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {

        private Activity mTargetActivity;

        public BasicOnKeyboardActionListener(Activity targetActivity) {
            mTargetActivity = targetActivity;
        }

        public void onKey(int primaryCode, int[] keyCodes) {
            long eventTime = System.currentTimeMillis();
            // Builds a key-down event whose key code is the keyboard's primary code, with repeat,
            // meta state, device and scan code all 0. FLAG_KEEP_TOUCH_MODE keeps the window in
            // touch mode. Dispatching through the activity sends the event to the focused view,
            // normally mNumber. No matching key-up event is built.
            KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            mTargetActivity.dispatchKeyEvent(event);
        }

        /**
         * Press, release, text and swipe callbacks are required by the interface and do nothing
         * here.
         */
        public void onPress(int primaryCode) {

        }

        public void onRelease(int primaryCode) {

        }

        public void onText(CharSequence text) {

        }

        public void swipeDown() {

        }

        public void swipeLeft() {

        }

        public void swipeRight() {

        }

        public void swipeUp() {

        }

    }
}
