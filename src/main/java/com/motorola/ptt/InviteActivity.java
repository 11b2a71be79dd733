/*
 * Lets the user pick up to 25 contact email addresses or mobile numbers and hands an invitation,
 * with a download link and the user's dispatch id, to an email or SMS app. The chooser dialog, or
 * a mode restored from saved state, calls inviteList, which sets the filter, projection and label,
 * installs a cursor adapter and starts an asynchronous query on the contacts Data table.
 * QueryHandler passes the finished cursor to the adapter. Each row's checkbox adds or removes its
 * address in mReceivers, which drives the counter and the Send button, and the send listener joins
 * the picks, launches the matching intent and finishes.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.Iterator;

public class InviteActivity extends Activity implements
        DialogInterface.OnCancelListener {
    /**
     * Column order must match the PHONE_*_COLUMN indexes below, because getView reads the cursor
     * by position.
     */
    public static final String[] PHONES_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, };

    /**
     * Phone._ID and Data.DISPLAY_NAME name the same shared Data-table columns that the email query
     * needs. The order must match the EMAIL_*_COLUMN indexes.
     */
    public static final String[] EMAIL_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Email.MIMETYPE,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.LABEL,
            ContactsContract.Data.DISPLAY_NAME, };

    public static final int PHONE_ID_COLUMN = 0;
    public static final int PHONE_NUMBER_COLUMN = 1;
    public static final int PHONE_TYPE_COLUMN = 2;
    public static final int PHONE_LABEL_COLUMN = 3;
    public static final int PHONE_CONTACT_NAME_COLUMN = 4;

    public static final int EMAIL_ID_COLUMN = 0;
    public static final int EMAIL_MIME_COLUMN = 1;
    public static final int EMAIL_DATA_COLUMN = 2;
    public static final int EMAIL_LABEL_COLUMN = 3;
    public static final int EMAIL_CONTACT_NAME_COLUMN = 4;

    private Button mSendButton;
    private TextView mCount;
    private myAdapter mAdapter;
    /**
     * Selected addresses as plain strings. Every row's checkbox listener updates this list and the
     * send listener reads it, and it is capped at MAX_RECEIVERS.
     */
    private ArrayList<String> mReceivers = new ArrayList<String>();
    private String mLabel;
    /**
     * Holds "email" or "messaging" once a mode is chosen and null before that. It is saved across
     * recreation.
     */
    private String listMode;
    /**
     * mWhere and mArgs are the selection and its arguments for the Data query. inviteList sets
     * them for the chosen mode.
     */
    private String mWhere;
    private String[] mArgs;
    private QueryHandler mQueryHandler;
    private String[] mProjection;
    private int mLayout;
    private ListView mListView;
    /**
     * onDestroy uses this token to cancel a query that is still running.
     */
    private static final int QUERY_TOKEN = 100;
    private static final int MAX_RECEIVERS = 25;
    private static final String OMEGA_SERVER_DOWNLOAD = "https://activation.example/Download/Omega.apk";
    AlertDialog mDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty unless a mode was saved, so a fresh launch shows the chooser.
        String mMode = "";
        mLayout = R.layout.invite;
        setContentView(R.layout.invite_list);
        mListView = (ListView) findViewById(R.id.invite_list);
        mSendButton = (Button) findViewById(R.id.invite_send);
        mSendButton.setOnClickListener(sendListener);
        mSendButton.setEnabled(false);
        mCount = (TextView) findViewById(R.id.invite_number);
        mCount.setText(R.string.select_contacts);

        // After recreation, for example on rotation, a saved mode skips the chooser and rebuilds
        // the list directly. mReceivers starts empty again because it is not saved.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getString("listMode");
        }
        if (!TextUtils.isEmpty(mMode)) {
            inviteList(mMode.equals("email"));
        } else {
            showDialog();
        }
    }

    private void showDialog() {
        ListView list = new ListView(this);
        String[] items = { getResources().getString(R.string.email),
                getResources().getString(R.string.messaging) };
        ArrayAdapter<String> a = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items);
        list.setAdapter(a);
        list.setOnItemClickListener(mDialogItemListener);
        // Cancelling this dialog calls onCancel, which finishes the activity because no list has
        // been chosen.
        mDlg = new AlertDialog.Builder(this)
            .setTitle(R.string.invite_title)
            .setView(list)
            .setOnCancelListener(this)
            .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before a mode is picked, so recreation shows the chooser again.
        if (!TextUtils.isEmpty(listMode)) {
            outState.putString("listMode", listMode);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the chooser here stops its window from outliving the activity.
        if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
        }
        if (mQueryHandler != null) {
            // Cancelling by token stops a late onQueryComplete, and changeCursor(null) closes the
            // current cursor.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
        }
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private void inviteList(boolean email) {
        final String[] from;
        if (email) {
            // email addresses are being selected
            from = new String[] { ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.LABEL,
                    ContactsContract.CommonDataKinds.Email.DATA };
            // Email rows are selected by mime type only.
            mWhere = ContactsContract.CommonDataKinds.Email.MIMETYPE + " =?";
            mArgs = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
            mProjection = EMAIL_PROJECTION;

            listMode = "email";
            mLabel = getResources().getString(R.string.email);
        } else {
            // phone numbers are being selected
            from = new String[] { ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.NUMBER };
            // Phone rows must be phone data of the mobile type, so home or work numbers are left
            // out. The mobile constant is turned into a string because selection arguments are
            // strings.
            mWhere = ContactsContract.CommonDataKinds.Phone.MIMETYPE
                    + " =? AND " + ContactsContract.CommonDataKinds.Phone.TYPE
                    + " =?";
            mArgs = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + "" };
            mProjection = PHONES_PROJECTION;

            listMode = "messaging";
            mLabel = getResources().getString(R.string.mobile_label);
        }

        // The cursor starts as null, and QueryHandler supplies it when the query finishes.
        mAdapter = new myAdapter(this, mLayout, null, from, new int[] {
                R.id.invite_name, R.id.invite_label, R.id.invite_number });
        mListView.setAdapter(mAdapter);
        startQuery();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.finish();
    }

    View.OnClickListener sendListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Guards against an empty selection; the button is also disabled in that state.
            int sz = mReceivers.size();
            if (sz == 0) {
                return;
            }
            String[] to = new String[sz];
            int count = 0;
            String mAddress;
            StringBuilder recipent = new StringBuilder();
            // Builds both an array for the email extra and a ';'-joined string for SMS. For
            // example, picks a, b and c give the array [a, b, c] and the string "a;b;c".
            Iterator<String> it = mReceivers.iterator();
            while (it.hasNext()) {
                String address = it.next();
                to[count] = address;
                // separate recipients with ';'
                if (count != 0) {
                    recipent.append(";");
                }
                recipent.append(address);
                count++;
            }
            mAddress = recipent.toString();
            String body = getResources().getString(R.string.invitation);
            String link = OMEGA_SERVER_DOWNLOAD;
            String mDispatchId = MainApp.getInstance().ipDispatch
                    .getDispatchId();

            // The invitation resource is used as a format string, filled in order with the
            // download link and then the dispatch id.
            body = String.format(body, link, mDispatchId);
            if (listMode.equals("email")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        getResources().getText(R.string.invite_subject));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                try {
                    // The chooser lets the user pick an email app. If none is found, the exception
                    // is only logged and the activity still finishes.
                    startActivity(Intent.createChooser(intent,
                            getResources().getText(R.string.invite_via)));
                } catch (android.content.ActivityNotFoundException ex) {
                    OLog.e("InviteActivity", "onClick, no activity found");
                }
            } else {
                // The joined recipients go into both the smsto: data and the "address" extra, and
                // the body goes into both EXTRA_TEXT and "sms_body".
                Intent mIntent = new Intent(Intent.ACTION_SENDTO);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                mIntent.setType("vnd.android-dir/mms-sms");
                mIntent.setData(Uri.parse("smsto:" + mAddress));
                mIntent.putExtra("address", mAddress);
                mIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                mIntent.putExtra("sms_body", body);
                try {
                    startActivity(mIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    OLog.e("InviteActivity", "onClick, no activity found");
                }
            }
            // Finishes after either send path, even when no app was found.
            finish();
        }
    };

    private AdapterView.OnItemClickListener mDialogItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // Position 0 is the email item and 1 is messaging, matching the order of the items
            // array in showDialog.
            inviteList(position == 0);
            mDlg.dismiss();
        }
    };

    class myAdapter extends SimpleCursorAdapter {
        public myAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A fresh row is inflated on each call, and its checkbox follows the selected
            // addresses.
            View row = inflater.inflate(mLayout, null);
            String label = " ";
            String name = null;
            String address = "";
            // getItem moves the adapter's cursor to this position before the column reads below.
            Cursor cursor = (Cursor) mAdapter.getItem(position);

            // inviteList sets listMode before it creates the adapter, so rows normally read from
            // the branch for their mode. Without a mode, the row keeps a blank label and an empty
            // address.
            if (listMode != null) {
                if (listMode.equals("email")) {
                    name = cursor.getString(EMAIL_CONTACT_NAME_COLUMN);
                    label = (String) cursor.getString(EMAIL_LABEL_COLUMN);
                    address = cursor.getString(EMAIL_DATA_COLUMN);
                } else {
                    name = cursor.getString(PHONE_CONTACT_NAME_COLUMN);
                    label = (String) cursor.getString(PHONE_LABEL_COLUMN);
                    address = cursor.getString(PHONE_NUMBER_COLUMN);
                }
            }

            // A null or empty label from the contact falls back to mLabel, the label for the
            // current mode.
            if (TextUtils.isEmpty(label)) {
                label = mLabel;
            }

            TextView tv = (TextView) row.findViewById(R.id.invite_label);
            tv.setText(label);
            tv = (TextView) row.findViewById(R.id.invite_name);
            // A contact without a name shows its address in the name field.
            if (name == null || name.length() == 0) {
                tv.setText(address);
            } else {
                tv.setText(name);
            }

            tv = (TextView) row.findViewById(R.id.invite_number);
            if (address == null || address.length() == 0) {
                tv.setText("");
            } else {
                tv.setText(address);
            }

            final CheckBox chk = (CheckBox) row
                    .findViewById(R.id.invite_checkBox);
            // The tag carries the address into the listener. The checked state is set before the
            // listener is attached, so showing an already-selected row does not add the address
            // twice.
            chk.setTag(address);
            chk.setChecked(mReceivers.contains(address));

            CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                        boolean isChecked) {
                    final String receiver = (String) buttonView.getTag();

                    if (isChecked) {
                        // At 25 picks, another check is reverted. setChecked(false) fires this
                        // listener again with isChecked false, and removing an address that isn't
                        // in the list changes nothing, so the count stays at 25.
                        if (mReceivers.size() == MAX_RECEIVERS) {
                            buttonView.setChecked(false);
                            return;
                        }
                        mReceivers.add(receiver);
                    } else {
                        mReceivers.remove(receiver);
                    }
                    int size = mReceivers.size();
                    String cntString = getResources().getText(R.string.select_contacts)
                                + " : " + size;
                    mCount.setText(cntString);
                    // Send is enabled only while at least one address is picked.
                    if (size > 0) {
                        mSendButton.setEnabled(true);
                    } else {
                        mSendButton.setEnabled(false);
                    }
                }
            };

            chk.setOnCheckedChangeListener(l);
            return row;
        }
    }

    public void startQuery() {
        // The handler is created once and reused across queries.
        if (mQueryHandler == null) {
            mQueryHandler = new QueryHandler(this);
        }
        if (mAdapter != null) {
            // Clearing first closes the previous cursor, so the list stays empty until new results
            // arrive.
            mAdapter.changeCursor(null);
        }
        // Rows are sorted by display name in ascending order, using locale-aware collation.
        String Order = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
        mQueryHandler.startQuery(QUERY_TOKEN, null,
                ContactsContract.Data.CONTENT_URI, mProjection, mWhere,
                mArgs, Order);
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // changeCursor closes any earlier cursor. The callback runs on the thread whose looper
            // the handler was created on, which is the UI thread for calls from onCreate or the
            // dialog click.
            mAdapter.changeCursor(cursor);
        }
    }
}
