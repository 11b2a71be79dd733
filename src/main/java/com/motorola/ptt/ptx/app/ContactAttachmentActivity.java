/*
 * Shows a contact or talk group received in an intent with one of the two PTX view actions: a
 * photo, a display name, a formatted time and a list of numbers with type labels. It also offers
 * an action that saves the record into the phone's contacts. initialize builds the screen from
 * each incoming intent, whether through onCreate or onNewIntent. onPause finishes the activity
 * unless a contact pick is running; mFinishOnPause is cleared when the picker launches and
 * restored in onActivityResult. onResume sends the user to MainActivity when no account exists,
 * and on every resume it broadcasts a request to remove the PTX notification.
 */
package com.motorola.ptt.ptx.app;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.PTXContactHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class ContactAttachmentActivity extends SherlockActivity {
    private static final String TAG = "ContactAttachmentActivity";

    /* Request code for picking an existing contact */
    private static final int RESULT_PICK_CONTACT = 1;

    /**
     * Null when the intent carries no parseable contact string; the add-contact menu then does
     * nothing.
     */
    private VContacts mContact;

    private BaseAdapter mContactAdapter;

    private ListView mList;

    /**
     * True by default, so leaving the screen closes it. It is false only while the contact picker
     * is open, so that the pause caused by launching the picker does not finish the activity
     * waiting for the result.
     */
    private boolean mFinishOnPause = true;

    /**
     * Label for each detail type, indexed by the type key of each list row. Indices with no
     * specific label map to Unknown, and index 24 is the Wi-Fi private label. With 26 entries, any
     * type of 26 or more shows the last entry (Unknown), as getView clamps the index.
     */
    private static final int[] sTypeTags = new int[] {
            R.string.icard_Main, // 0
            R.string.ICARD_Private, // 1
            R.string.ICARD_Home, // 2
            R.string.ICARD_Work, // 3
            R.string.ICARD_Mobile, // 4
            R.string.ICARD_Fax, // 5
            R.string.ICARD_Pager, // 6
            R.string.ICARD_Talk_group, // 7
            R.string.ICARD_Chat, // 8
            R.string.ICARD_Other, // 9
            R.string.ICARD_Email, // 10
            R.string.ICARD_Hub, // 11
            R.string.ICARD_SDG, // 12
            R.string.ICARD_SCR_Private, // 13
            R.string.ICARD_PRIVATE2, // 14
            R.string.ICARD_EMAIL2, // 15
            R.string.ICARD_MSG_GROUP, // 16
            R.string.ICARD_Unknown,
            R.string.ICARD_Unknown,
            R.string.ICARD_Unknown,
            R.string.ICARD_Unknown,

            R.string.ICARD_Unknown,
            R.string.ICARD_Unknown,
            R.string.ICARD_Unknown,
            R.string.ICARD_PRIVATE_WIFI,

            R.string.ICARD_Unknown,
    };

    // Menu ids
    private static final int MENU_ADD_CONTACT = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialize(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Rebuilds the screen from the new intent directly rather than from getIntent().
        initialize(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFinishOnPause) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Account account = AccountHelper.getCurrentAccount(this);

        // Without an account the screen cannot work, so MainActivity is started in a new task and
        // this activity finishes; the broadcast below still runs.
        if (account == null) {
            OLog.d(TAG, "Account not found.");

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        }

        sendRemovePtxNotificationIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD_CONTACT, 0, R.string.menu_add)
                .setIcon(R.drawable.ic_menu_add)
                .setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case MENU_ADD_CONTACT:
                // Returns true (item consumed) even though nothing happens when no contact was
                // parsed.
                if (mContact == null) {
                    break;
                }
                // Before Honeycomb the user picks existing or new in a dialog; on newer versions a
                // single insert-or-edit intent built by VContacts is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
                    showInsertOrEditDialog(this);
                } else {
                    Intent i = mContact.getInsertOrEditIntent();
                    startActivitySafely(i);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * If the resultCode is not {@link Activity#RESULT_OK}, nothing is done and
     * the method returns immediately. This method looks at the requestCode to
     * determine what to do next.
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OLog.v("ContactAttachmentActivity", "onActivityResult, requestCode = "
                + requestCode + " resultCode = " + resultCode + " data = " + data);
        // Reset before the result code check, so a cancelled pick also restores finish-on-pause.
        if (requestCode == RESULT_PICK_CONTACT) {
            mFinishOnPause = true;
        }
        if (resultCode != RESULT_OK) {
            OLog.w("ContactAttachmentActivity",
                    "onActivityResult, resultCode not RESULT_OK so bailing");
            return;
        }

        if (data == null) {
            return;
        }

        Uri contactUri = data.getData();

        if (contactUri == null) {
            OLog.w("ContactAttachmentActivity",
                    "onActivityResult, expected a contacts Uri in the intent " + "so bailing");
            return;
        }

        // parseId gives -1 when the Uri has no last path segment, so no contact id can be used.
        long id = ContentUris.parseId(contactUri);
        if (id == -1) {
            OLog.w("ContactAttachmentActivity",
                    "onActivityResult, expected a person with a database id " + "so bailing");
        } else {

            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    mFinishOnPause = true;
                    // Writes the attachment's details into the picked contact, then opens that
                    // contact.
                    mContact.editContact(this, id);
                    // Show the edited contact.
                    Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, id));
                    startActivitySafely(intent);
                    break;
            }
        }

    }

    private void showInsertOrEditDialog(Context c) {
        CharSequence msg = c.getResources().getString(R.string.contact_attachment_dlg_msg);
        new AlertDialog.Builder(c)
                .setTitle(R.string.recentCalls_addToContact)
                .setMessage(msg)
                .setPositiveButton(R.string.existingContact,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Must be cleared before the picker starts, because starting it
                                // pauses this activity.
                                mFinishOnPause = false;
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        ContactsContract.Contacts.CONTENT_URI);
                                startActivitySafely(intent, RESULT_PICK_CONTACT);
                            }
                        }).setNegativeButton(R.string.newContact,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Creates a new contact from the attachment and then views the Uri
                                // that addContact returns.
                                Uri person = mContact.addContact(ContactAttachmentActivity.this);

                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(person);
                                startActivitySafely(intent);
                            }
                        }).show();

    }

    /**
     * A null intent is ignored, and a missing handler is logged instead of crashing the activity.
     */
    private void startActivitySafely(Intent intent) {
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                OLog.e(TAG, "startActivitySafely, could not find the activity: ", e);
            }
        }
    }

    private void startActivitySafely(Intent intent, int requestCode) {
        if (intent != null) {
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                OLog.e(TAG, "startActivitySafely, could not find the activity: ", e);
            }
        }
    }
    
    private void sendRemovePtxNotificationIntent(){
        Intent remove_intent = new Intent();
        remove_intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_NOTIFICATION_REMOVE");
        sendBroadcast(remove_intent);
    }
    
    /**
     * Falls back to the placeholder when the person Uri is null, there is no photo stream, or
     * decoding yields null. A placeholder id of 0 means null is returned. The stream is closed in
     * finally even if decoding throws.
     */
    private static Bitmap loadContactPhoto(Context context, Uri person, 
                        int placeholderImageResource, BitmapFactory.Options options) {
        if (person == null) {
            return loadPlaceholderPhoto(placeholderImageResource, context, options);
        }
        
        Bitmap b = null;
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), person);
        if (stream != null) {
            try {
                b = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    OLog.w(TAG, "loadContactPhoto, could not close the photo stream");
                }
            }
        }        
        
        if (b == null) {
            b = loadPlaceholderPhoto(placeholderImageResource, context, options);
        }
        return b;
    }

    private static Bitmap loadPlaceholderPhoto(int placeholderImageResource, Context context, 
            BitmapFactory.Options options) {
        if (placeholderImageResource == 0) {
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), placeholderImageResource, options);
    }
    

    /**
     * Only the two PTX view actions build the screen; any other non-null action finishes the
     * activity. The display name is the contact's own name if non-empty. If not, it is column 3 of
     * the first row found by PTT number lookup, and if that is empty too, the raw CONNECT_NUMBER.
     */
    private void initialize(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(PTXContactHelper.ACTION_VIEW_MYINFO)) {
            setContentView (R.layout.contact_attachment);
        } else if (intent.getAction().equals(PTXContactHelper.ACTION_VIEW_CONTACT)) {
            setContentView (R.layout.contact_attachment);
        } else {
            finish();
            return;
        }

        String cstr = intent.getStringExtra(PTXContactHelper.VIEW_CONTACT_KEY);
        // The contact is parsed from the string extra and the action, and may be null.
        mContact = VContacts.getVcontactFromStr(getContentResolver(), cstr, intent.getAction());
        boolean contactFlag = false;
        String connectName = null;

        String number = intent.getStringExtra("CONNECT_NUMBER");
        String name = null;
        if (mContact != null) {
            name = mContact.getName(); 
        }

        String adpTitle = null;
        if (intent.getAction().equals(PTXContactHelper.ACTION_VIEW_MYINFO)
                || intent.getAction().equals(PTXContactHelper.ACTION_VIEW_CONTACT)) {

                if (contactFlag == false) {
                    if (name != null && name.length() > 0) {
                        connectName = name;
                    }
                } else {
                    name = connectName;
                }

                // Worked case: an unnamed contact with number 123 and no PTT row found shows "123"
                // as its name.
                if (connectName == null) {
                    Cursor mCursor = ContactUtils.getPTTByNumber(getContentResolver(), number);

                    if (mCursor != null) {
                        if (mCursor.moveToFirst()) {// Name

                            connectName = mCursor.getString (3);

                        }
                        // Closed here whether or not a row was found.
                        mCursor.close();
                    }

                    if (TextUtils.isEmpty(connectName)) {
                        connectName = number;
                    }
                }

                if (name == null || name.length() <= 0) {
                    name = getString (R.string.ptxcontact_unknow_name);
                }

            // Returning here leaves the title, photo, time and list unset, although the layout is
            // already shown.
            if (mContact == null) {

                return;
            }

            mContactAdapter = new VContactDetailListAdapter(this, mContact.toArrayList());

            if (mContact instanceof VTalkGroup) {
                adpTitle = getString (R.string.ptx_talkgroup_type);
            } else {
                adpTitle = getString (R.string.ptx_contact_type);
            }
        }

        getSupportActionBar().setTitle(adpTitle);

        // The photo is looked up by the connect number, not from mContact, and falls back to the
        // no-id icon.
        Uri personUri = ContactUtils.getContactByPTT (getContentResolver(), number);
        Bitmap callerBmp = loadContactPhoto(this, personUri, 
                R.drawable.ic_caller_id_no_id, null);
        ((ImageView) findViewById(R.id.icon)).setImageBitmap(callerBmp);
        ((TextView) findViewById(R.id.name)).setText(connectName);
        
        // CONNECT_TIME must hold a Long in epoch milliseconds; passing it as both start and end
        // formats a single moment with weekday, date, year and time.
        long date = (Long) intent.getSerializableExtra("CONNECT_TIME");
        CharSequence dateClause = DateUtils.formatDateRange(
                this, date, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        ((TextView) findViewById(R.id.time)).setText(dateClause);

        mList = (ListView) findViewById(R.id.list);
        mList.setAdapter(mContactAdapter);
    }

    /**
     * Each item is a Map holding a type key mapped to a number string, as produced by
     * VContacts.toArrayList().
     */
    private final class VContactDetailListAdapter extends BaseAdapter {

        private ArrayList<Map> mData = null;

        Context mContext = null;

        public VContactDetailListAdapter (Context c, ArrayList<Map> v) {
            mData = v;
            mContext = c;
        }

        @Override
        public int getCount() {            
            return mData.size();
        }

        @Override
        public Object getItem (int arg0) {
            return mData.get(arg0);
        }

        @Override
        public long getItemId (int arg0) {
            return arg0;
        }

        @Override
        public View getView (int arg0, View arg1, ViewGroup arg2) {
            Map data = (Map) mData.get(arg0);
            data.keySet().toArray();
            // Only the first key is shown, so each map is expected to hold exactly one entry.
            Integer type = (Integer) data.keySet().toArray()[0];
            String number = (String) data.get(type);

            LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                    R.layout.contact_attachment_list_item, null);

            TextView numberView = (TextView) rootLayout.findViewById(R.id.number);
            TextView typeView = (TextView) rootLayout.findViewById(R.id.type);

            numberView.setText(number);
            typeView
                    .setText(sTypeTags[type < sTypeTags.length ? type : sTypeTags.length - 1]);
            return rootLayout;
        }

    }

}
