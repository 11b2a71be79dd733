/*
 * Shows the details of a single call-log entry, named by the URI in the activity's intent, and
 * offers actions for the other party. onResume requires a current account and otherwise sends the
 * user to MainActivity. When there is one, updateData reads the call-log row with one of two
 * projections chosen by DeviceProfile flags and fills the header views. It then looks up a
 * matching contacts data row and builds a list of ViewEntry actions that ViewAdapter renders. The
 * mNumber and mIsTalkGroupContact values set by updateData are later read by onResume's early
 * wakeup and by onKeyDown's PTT dialing.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Row taps reach onItemClick through the ListView; taps on a row's secondary icon reach
 * ViewAdapter.onClick instead.
 */
public class RecentDetailActivity extends SherlockFragmentActivity
    implements AdapterView.OnItemClickListener {

    private static final String TAG = "RecentDetailActivity";

    public static final String PRIVATE_NUMBER = "-2";
    public static final String UNKNOWN_NUMBER = "-1";
    public static final String PAYPHONE_NUMBER = "-3";

    /**
     * Set by updateData to the call-log number, or to the group address for talk-group calls read
     * through the native projection; may be empty, which suppresses the action list, early wakeup
     * and PTT dialing.
     */
    private String mNumber = null;
    /**
     * Reset to false at the start of each successful updateData, so a stale value never survives a
     * reload of the row.
     */
    private boolean mIsTalkGroupContact = false;
    private boolean mIsGroupCall = false;

    private ListView mListView;

    private TextView mCallType;
    private ImageView mCallTypeIcon;
    private TextView mCallTime;
    private TextView mCallDuration;

    LayoutInflater mInflater;
    Resources mResources;

    /**
     * Column positions must match the index constants below; columns 0-6 are the standard call-log
     * columns and 7-8 are extra columns of this call log.
     */
    static final String[] CALL_LOG_PROJECTION = new String[] {
        Calls._ID,
        Calls.CACHED_NAME,
        Calls.DATE,
        Calls.DURATION,
        Calls.NUMBER,
        Calls.TYPE,
        Calls.CACHED_NUMBER_TYPE,
        "subtype", //7
        "auxdata" //8
    };

    /**
     * Used instead of CALL_LOG_PROJECTION only when both mPttCapable and mIdenTalkGroupCapable are
     * set; it differs only in what columns 7 and 8 hold.
     */
    static final String[] NATIVE_CALL_LOG_PROJECTION = new String[] {
        Calls._ID,
        Calls.CACHED_NAME,
        Calls.DATE,
        Calls.DURATION,
        Calls.NUMBER,
        Calls.TYPE,
        Calls.CACHED_NUMBER_TYPE,
        "qchat_call_type", //7
        "group_address" //8
    };

    static final int CALL_ID_COLUMN_INEX = 0;
    static final int CALL_CACHED_NAME_COLUMN_INDEX = 1;
    static final int CALL_DATE_COLUMN_INDEX = 2;
    static final int CALL_DURATION_COLUMN_INDEX = 3;
    static final int CALL_PHONE_NUMBER_COLUMN_INDEX = 4;
    static final int CALL_TYPE_COLUMN_INDEX = 5;
    static final int CALL_CACHED_NUMBER_TYPE_COLUMN_INDEX = 6;
    /**
     * Indices 7 and 8 are each defined twice, and the meaning depends on which projection was
     * queried: the QCHAT pair applies to the native projection, the SUBTYPE/AUXDATA pair to
     * CALL_LOG_PROJECTION.
     */
    static final int QCHAT_CALL_TYPE_COLUMN_INDEX = 7;
    static final int QCHAT_GROUP_NUMBER_COLUMN_INDEX = 8;
    static final int CALL_SUBTYPE_COLUMN_INDEX = 7;
    static final int CALL_AUXDATA_COLUMN_INDEX = 8;

    /**
     * Identical to the native contacts projection except for the last column; updateData reads
     * only the name (1) and contact id (7) from either one.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
       ContactsContract.Contacts._ID,
       ContactsContract.Contacts.DISPLAY_NAME,
       ContactsContract.Contacts.STARRED,
       ContactsContract.Contacts.TIMES_CONTACTED,
       ContactsContract.Contacts.CONTACT_PRESENCE,
       ContactsContract.Contacts.PHOTO_ID,
       ContactsContract.Contacts.LOOKUP_KEY,
       ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
       ContactsContract.CommonDataKinds.Phone.LABEL
    };

    static final String[] NATIVE_CONTACTS_SUMMARY_PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.TIMES_CONTACTED,
        ContactsContract.Contacts.CONTACT_PRESENCE,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.Contacts.LOOKUP_KEY,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER
     };

    static final int SUMMARY_ID_COLUMN_INDEX = 0;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
    static final int SUMMARY_LOOKUP_KEY = 6;
    static final int SUMMARY_CONTACT_ID_COLUMN_INDEX = 7;
    static final int SUMMARY_DATA_COLUMN_INDEX = 8;
    static final int SUMMARY_DATA1_COLUMN_INDEX = 9;

    /**
     * Only wires up views and the action bar here; the content is filled in onResume, so the list
     * stays empty until updateData sets an adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.call_detail);
        mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = this.getResources();
        mCallType = (TextView)this.findViewById(R.id.type);
        mCallTypeIcon = (ImageView)this.findViewById(R.id.icon);
        mCallTime = (TextView)this.findViewById(R.id.time);
        mCallDuration = (TextView)this.findViewById(R.id.duration);

        mListView = (ListView)this.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        // The empty view also stays visible when updateData never sets an adapter, for example
        // when the call-log number is empty.
        this.mListView.setEmptyView(this.findViewById(android.R.id.empty));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.app_name);

    }

    /**
     * Because this runs on every resume, coming back from a view or add-contact screen rebuilds
     * the header and actions against the current contacts data.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Account account = AccountHelper.getCurrentAccount(this);
        if (account == null) {
            OLog.d(TAG, "Account not found.");
            final Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is set, and this activity finishes itself so the user cannot navigate back
            // to a detail screen that has no account.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
            return;
        }
        this.updateData(this.getIntent().getData());

        if (!TextUtils.isEmpty(mNumber)) {
            // Paired with stopEarlyWakeupOfTarget in onPause; it is skipped when no number was
            // read.
            MainApp.getInstance().startEarlyWakeupOfTarget(mNumber);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // CLEAR_TOP brings an existing MainActivity in the task to the front and removes the
            // activities stacked above it, this one included.
            case android.R.id.home: {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }
    /**
     * Reads the first row of _uri and derives from it the header (icon, type text, time) and the
     * action list; when no row exists it shows an error toast and finishes. Both cursors are
     * closed in finally blocks, even if a step throws.
     */
    private void updateData(Uri _uri) {
        Cursor c = null;
        ContentResolver cr = this.getContentResolver();
        // The projection is chosen by the same two flags that later decide which meaning columns 7
        // and 8 have.
        if(DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
            c = cr.query(_uri, NATIVE_CALL_LOG_PROJECTION,null, null, null);
        } else {
            c = cr.query(_uri, CALL_LOG_PROJECTION, null, null, null);
        }
        try {
            CharSequence s;
            int type;
            long date;
            if (c != null && c.moveToFirst()) {
                mNumber = c.getString(CALL_PHONE_NUMBER_COLUMN_INDEX);
                // tmp starts as the call-log number and is replaced only when a talk-group number
                // lacks the "#" prefix. For example, a call-log number of "1234" gives tmp "#1234"
                // while mNumber stays "1234"; for non-talk-group calls tmp always equals mNumber.
                String tmp = mNumber;
                date = c.getLong(CALL_DATE_COLUMN_INDEX);
                c.getLong(CALL_DURATION_COLUMN_INDEX);
                type = c.getInt(CALL_TYPE_COLUMN_INDEX);
                Uri personUri = null;
                // Stays 0 and personUri stays null unless the contact lookup below finds a row.
                long personId = 0;
                int callSubtype;
                mIsTalkGroupContact = false;
                if(DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                    // In the native branch the subtype is the native call-type column, while the
                    // other branch reuses CACHED_NUMBER_TYPE; either value feeds the type switch
                    // further down.
                    callSubtype = c.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX);
                    // 8 marks a talk group call in the native call log
                    if(callSubtype == 8) {
                        mIsTalkGroupContact = true;
                        mNumber = c.getString(QCHAT_GROUP_NUMBER_COLUMN_INDEX);
                        if(!mNumber.startsWith("#")) {
                            tmp = "#" + mNumber;
                        }
                    }
                } else {
                    callSubtype = c.getInt(CALL_CACHED_NUMBER_TYPE_COLUMN_INDEX);
                    if(callSubtype == 1003) {
                        mIsTalkGroupContact = true;
                        if(!mNumber.startsWith("#")) {
                            tmp = "#" + mNumber;
                        }
                    }
                }


                // Passing the same start and end yields a single moment with weekday, date, year
                // and time.
                s = DateUtils.formatDateRange(this, date, date, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
                mCallTime.setText(s);

                if(type == Calls.MISSED_TYPE) {
                    mCallDuration.setVisibility(View.GONE);
                } else {
                    mCallDuration.setVisibility(View.GONE);
                }

                // Row text for the main call action; the matched contact's name is appended later
                // when one is found.
                String pttStr = null;
                if(mIsTalkGroupContact) {
                    pttStr = this.getString(R.string.Omega_Talk_Group);
                } else {
                    pttStr = this.getString(R.string.Omega_PTT);
                }

                String pttAlertStr = this.getString(R.string.Omage_Alert);
                // 1001/1004: private call, 1002: alert, 1003: talk group
                switch(type) {
                    case Calls.INCOMING_TYPE:{
                        mCallTypeIcon.setImageResource(R.drawable.ic_call_log_header_incoming_call);
                        if(callSubtype == 1002) {
                            mCallTypeIcon.setImageResource(R.drawable.ic_call_log_header_incoming_alert);
                            mCallType.setText(R.string.type_incoming_alert);
                            // Sent every time an alert entry is displayed, which means on every
                            // resume of this screen.
                            Intent ai = new Intent("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
                            sendBroadcast(ai);
                        } else if(callSubtype == 1001
                                || callSubtype == 1004) {
                            mCallType.setText(R.string.type_incoming_private);
                        } else if(callSubtype == 1003) {
                            mCallType.setText(R.string.type_incoming_talkgroup);
                        }
                        break;
                    }

                    case Calls.OUTGOING_TYPE: {
                        mCallTypeIcon.setImageResource(R.drawable.ic_call_log_header_outgoing_call);
                        if(callSubtype == 1002) {
                            mCallTypeIcon.setImageResource(R.drawable.ic_call_log_header_outgoing_alert);
                            mCallType.setText(R.string.type_outgoing_alert);
                            Intent ai = new Intent("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
                            sendBroadcast(ai);
                        } else if(callSubtype == 1001
                                || callSubtype == 1004) {
                            mCallType.setText(R.string.type_outgoing_private);
                        } else if(callSubtype == 1003) {
                            mCallType.setText(R.string.type_outgoing_talkgroup);
                        }
                        break;
                    }

                    // Missed calls map only 1001 to the private text and have no broadcast; a
                    // missed 1004 keeps the default text.
                    case Calls.MISSED_TYPE: {
                        mCallTypeIcon.setImageResource(R.drawable.ic_call_log_header_missed_call);
                        if(callSubtype == 1002) {
                            mCallTypeIcon.setImageResource(R.drawable.ic_call_log_header_missed_alert);
                            mCallType.setText(R.string.type_missed_alert);
                        } else if(callSubtype == 1001) {
                            mCallType.setText(R.string.type_missed_private);
                        } else if(callSubtype == 1003) {
                            mCallType.setText(R.string.type_missed_talkgroup);
                        }
                        break;
                    }
                }

                //list
                if(!TextUtils.isEmpty(mNumber)) {
                    Cursor contactsCursor = null;
                    // Same path as the contacts Data table URI; each selection below fixes the
                    // mimetype in the SQL and binds only the number through "?".
                    Uri contactsUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data");
                    // Only the first row is read, so when several contacts share the number, the
                    // first in localized display-name order wins.
                    String SORT_BY = Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";
                    String WHERE ;
                    String[] whereArgs;
                    // The contacts query follows mPttCapable alone, unlike the call-log query,
                    // which also needs mIdenTalkGroupCapable.
                    if(DeviceProfile.mPttCapable) {
                        if(mIsTalkGroupContact) {
                            if(DeviceProfile.mIdenTalkGroupCapable == true) {
                                WHERE = Data.MIMETYPE + "='" +
                                "vnd.android.cursor.item/IdenTalkGroup" +
                                "' AND " + Data.DATA1 + "=?";
                                // The selection argument is the number as read from the call
                                // log, so DATA1 must hold the same text to match.
                                whereArgs = new String[] { mNumber };
                            } else {
                                // Talk groups here match on tmp, so the stored DATA1 must include
                                // the "#" prefix, e.g. "#1234".
                                WHERE = "(" + Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                                "' OR " + Data.MIMETYPE + "='" +
                                FallbackSource.MIMETYPES_OMEGA_PTT +
                                "') " + " AND " + Data.DATA1 + "=?";
                                whereArgs = new String[] { tmp };
                            }
                        } else {
                            WHERE = "(" + Data.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                            "' OR " + Data.MIMETYPE + "='" +
                            FallbackSource.MIMETYPES_OMEGA_PTT +
                            "') " + " AND " + Data.DATA1 + "=?";
                            whereArgs = new String[] { mNumber };
                        }
                        contactsCursor = cr.query(contactsUri,
                            NATIVE_CONTACTS_SUMMARY_PROJECTION,
                            WHERE,
                            whereArgs,
                            SORT_BY);
                    } else {
                        if(mIsTalkGroupContact) {
                            WHERE = "(" + Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                                "' OR " + Data.MIMETYPE + "='" +
                                FallbackSource.MIMETYPES_OMEGA_PTT +
                                "') " + " AND " + Data.DATA1 + "=?";
                            whereArgs = new String[] { tmp };
                        } else {
                            WHERE = "(" + Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                                "' OR " + Data.MIMETYPE + "='" +
                                FallbackSource.MIMETYPES_OMEGA_PTT +
                                "') " + " AND " + Data.DATA1 + "=?";
                            whereArgs = new String[] { mNumber };
                        }
                        contactsCursor = cr.query(contactsUri,
                            CONTACTS_SUMMARY_PROJECTION,
                            WHERE,
                            whereArgs,
                            SORT_BY);
                    }
                    try{
                        // A found row supplies the contact id used for personUri, and appends the
                        // display name, so pttStr "X" becomes "X Alice".
                        if(contactsCursor != null && contactsCursor.moveToFirst()) {
                            personId = contactsCursor.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX);
                            personUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,personId);
                            pttStr += (" " + contactsCursor.getString(SUMMARY_NAME_COLUMN_INDEX));
                            pttAlertStr += (" " + contactsCursor.getString(SUMMARY_NAME_COLUMN_INDEX));
                        }
                    } finally {
                        if(contactsCursor != null) {
                            contactsCursor.close();
                        }
                    }

                    // The first entry is always the call action; optional attachment, view and add
                    // entries follow in that order.
                    ArrayList<ViewEntry> actions = new ArrayList<ViewEntry>();
                    Intent ipc = null;
                    if(mIsTalkGroupContact) {
                        // Talk-group rows have no secondary icon or intent, so ViewAdapter hides
                        // the alert button; private rows carry the alert icon with an alert-call
                        // intent.
                        ipc = ContactUtils.getPrivateCallOrTalkGroupIntent(this, tmp);
                        ViewEntry ve = new ViewEntry(
                            R.drawable.sym_action_mlink_group,
                            -1,
                            pttStr,
                            ipc,
                            null);
                        ve.number = tmp;
                        // An empty label with a non-empty number makes ViewAdapter show the second
                        // line with the number only.
                        ve.label = "";
                        actions.add(ve);
                    } else {
                        ipc = ContactUtils.getPrivateCallOrTalkGroupIntent(this, mNumber);
                        ViewEntry ve = new ViewEntry(
                            R.drawable.sym_action_mlink,
                            R.drawable.sym_action_mlink_alert,
                            pttStr,
                            ipc,
                            ContactUtils.getAlertCallIntent(this, mNumber));
                        ve.number = mNumber;
                        ve.label = "";
                        actions.add(ve);
                    }

                    // shared content attached to the call
                    if(DeviceProfile.mPttCapable == false && mIsTalkGroupContact == false
                            && callSubtype == 1004) {
                        int callSubType = c.getInt(CALL_SUBTYPE_COLUMN_INDEX);
                        String auxData = c.getString(CALL_AUXDATA_COLUMN_INDEX);
                        switch(callSubType) {
                            case 2001:
                            case 2002: {
                                Intent contentIntent = null;
                                try {
                                    if (!TextUtils.isEmpty(auxData)) {
                                        contentIntent = Intent.parseUri(auxData, 0);
                                        ViewEntry ve = new ViewEntry(-1,
                                                -1,
                                                this.getString(R.string.menu_viewcontact_attachment),
                                                contentIntent,
                                                null);
                                        actions.add(ve);
                                    }

                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }

                    // A matched contact gets a "view" entry, and an unmatched number gets an "add"
                    // entry, so exactly one of the two is appended.
                    if (personUri != null) {
                        if (DeviceProfile.mPttCapable) {
                            if (mIsTalkGroupContact) {
                                if (DeviceProfile.mIdenTalkGroupCapable == true) {
                                    // ContentUris.parseId(personUri) returns the same value as
                                    // personId, because personUri was built from it.
                                    ipc = new Intent("com.motorola.contacts.VIEW_TALK_GROUP").putExtra("id",
                                            ContentUris.parseId(personUri));
                                } else {
                                    ipc = new Intent(this, TalkGroupDetailActivity.class);
                                    ipc.putExtra("id", personId);
                                }
                            } else {
                                ipc = new Intent(Intent.ACTION_VIEW, personUri);
                            }
                            if (ipc != null) {
                                ViewEntry ve = new ViewEntry(
                                    R.drawable.sym_action_view_contact,
                                    -1,
                                    mIsTalkGroupContact ?
                                        this.getString(R.string.menu_viewTalkGroup) :
                                            this.getString(R.string.menu_view_contact),
                                    ipc,
                                    null);
                                actions.add(ve);
                            }

                        } else {
                            if (mIsTalkGroupContact) {
                                ipc = new Intent(this, TalkGroupDetailActivity.class);
                                ipc.putExtra("id", personId);
                            } else {
                                ipc = new Intent(this, ContactsDetailActivity.class)
                                    .setData(personUri);
                            }

                            ViewEntry ve = new ViewEntry(
                                R.drawable.sym_action_view_contact,
                                -1,
                                mIsTalkGroupContact ?
                                    this.getString(R.string.menu_viewTalkGroup) :
                                    this.getString(R.string.menu_view_contact),
                                ipc,
                                null);
                            actions.add(ve);
                        }
                    } else {
                        // The add intents use ACTION_INSERT_OR_EDIT with the number in
                        // Insert.PHONE; onItemClick intercepts that action rather than starting
                        // it.
                        ipc = null;
                        if(DeviceProfile.mPttCapable) {
                            if (mIsTalkGroupContact) {
                                if (DeviceProfile.mIdenTalkGroupCapable == true) {
                                    ipc = new Intent("com.motorola.contacts.EDIT_TALK_GROUP");
                                    ipc.putExtra("edit_talk_group_mode", 1);
                                    ipc.putExtra("groupNumber", tmp);
                                } else {
                                    ipc = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                    ipc.setType(Contacts.CONTENT_ITEM_TYPE);
                                    ipc.putExtra(Insert.PHONE, tmp);
                                }
                            } else {
                                ipc = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                ipc.setType(Contacts.CONTENT_ITEM_TYPE);
                                ipc.putExtra(Insert.PHONE, mNumber);
                            }

                            if (ipc != null) {
                                ViewEntry ve = new ViewEntry(
                                    R.drawable.sym_action_add,
                                    -1,
                                    mIsTalkGroupContact ?
                                        this.getString(R.string.recentCalls_addToTalkgroup) :
                                        this.getString(R.string.recentCalls_addToContact),
                                    ipc,
                                    null);
                                actions.add(ve);
                            }


                        } else {
                            // tmp is used for both cases here, which is equivalent for private
                            // numbers because tmp equals mNumber unless the call is a talk group.
                            ipc = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            ipc.setType(Contacts.CONTENT_ITEM_TYPE);
                            ipc.putExtra(Insert.PHONE, tmp);
                            ViewEntry ve = new ViewEntry(
                                R.drawable.sym_action_add,
                                -1,
                                mIsTalkGroupContact ?
                                    this.getString(R.string.recentCalls_addToTalkgroup) :
                                    this.getString(R.string.recentCalls_addToContact),
                                ipc,
                                null);
                            actions.add(ve);
                        }

                    }
                    // The adapter keeps a reference to the actions list; each resume replaces it
                    // with a freshly built adapter.
                    final ViewAdapter adapter = new ViewAdapter(this, actions);
                    mListView.setAdapter(adapter);
                }
            } else {
                Toast.makeText(this, R.string.toast_call_detail_error, Toast.LENGTH_SHORT).show();
                this.finish();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }


    /**
     * Reduces the duration to its remainder below 60: for 125, minutes is 2 and tmp becomes 5,
     * while 45 passes through unchanged. That remainder is passed to getRelativeTimeSpanString as
     * the time, with the current time as reference, minute resolution and abbreviated form. The
     * result is inserted into the callDetailsDurationFormat string.
     */
    private String formatDuration(final long duration) {
        long tmp = duration;
        if (tmp >= 60) {
            final long minutes = tmp / 60;
            tmp -= minutes * 60;
        }
        final String durationString = DateUtils.getRelativeTimeSpanString(
                tmp,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        return this.getString(R.string.callDetailsDurationFormat, durationString);
    }


    /**
     * Runs even when onResume returned early or never started a wakeup.
     */
    @Override
    protected void onPause() {
        MainApp.getInstance().stopEarlyWakeupOfTarget();
        super.onPause();
    }

    /**
     * Handle click events for list items.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (view.getTag() instanceof ViewEntry) {
            ViewEntry entry = (ViewEntry) view.getTag();
            Intent intent = entry.intent;

            if (intent != null) {
                try {
                    if (!TextUtils.isEmpty(intent.getAction())) {
                        if (intent.getAction().equals(Intent.ACTION_INSERT_OR_EDIT)) {

                            String number = intent.getStringExtra(Insert.PHONE);

                            ContactUtils.addContact(this, "insert contact", number);
                        } else {
                            this.startActivity(intent);
                        }
                    } else {
                        this.startActivity(intent);
                    }

                } catch (ActivityNotFoundException e) {
                    OLog.e(TAG, "onItemClick, could not start activity" + e.getMessage());
                }
            }
        }

    }

    /**
     * item view
     */
    static final class ViewEntry {
        public int icon = -1;
        public int secondaryIcon = -1;
        public String text = null;
        public Intent intent = null;
        public Intent secondaryIntent = null;
        public String label = null;
        public String number = null;

        public ViewEntry(
            final int icon,
            final int secondaryiIcon,
            final String text,
            final Intent intent,
            final Intent sendaryIntent) {
            this.icon = icon;
            this.text = text;
            this.intent = intent;
            this.secondaryIcon = secondaryiIcon;
            this.secondaryIntent = sendaryIntent;
        }
    }

    /**
     * adapter
     */
    static final class ViewAdapter extends BaseAdapter implements View.OnClickListener {
        private final LayoutInflater mInflater;
        private final Context mContext;
        private final List<ViewEntry> mActions; //list of single items

        public ViewAdapter(final Context context, final List<ViewEntry> actions) {
            mActions = actions;
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mActions.size();
        }

        @Override
        public Object getItem(final int position) {
            return mActions.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * The view's tag is the secondary Intent attached in getView, started with the adapter's
         * context.
         */
        public void onClick(final View v) {
            final Intent intent = (Intent)v.getTag();
            mContext.startActivity(intent);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View userActionsView = convertView;
            if (userActionsView == null) {
                userActionsView =
                        mInflater.inflate(
                                R.layout.call_detail_list_item,
                                parent,
                                false);
            }

            final ViewEntry viewEntry = mActions.get(position);
            userActionsView.setTag(viewEntry);

            final ImageView icon = (ImageView)userActionsView.findViewById(R.id.icon);
            final ImageView sendaryIcon = (ImageView)userActionsView.findViewById(R.id.secondary_icon);
            final TextView text = (TextView)userActionsView.findViewById(android.R.id.text1);
            final View divider = userActionsView.findViewById(R.id.divider);
            icon.setImageResource(viewEntry.icon);
            // The secondary button and divider appear only when both a positive icon resource and
            // an intent exist.
            if(viewEntry.secondaryIcon > 0 && viewEntry.secondaryIntent != null) {
                sendaryIcon.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                sendaryIcon.setImageResource(viewEntry.secondaryIcon);
                sendaryIcon.setOnClickListener(this);
                sendaryIcon.setTag(viewEntry.secondaryIntent);
            } else {
                sendaryIcon.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            text.setText(viewEntry.text);

            final View line2 = userActionsView.findViewById(R.id.line2);
            // emptyLabel is true whenever the number is empty, so line2 is hidden exactly when
            // there is no number, and the label shows only when both label and number are
            // non-empty.
            final boolean emptyNumber = TextUtils.isEmpty(viewEntry.number);
            final boolean emptyLabel = TextUtils.isEmpty(viewEntry.label) || emptyNumber;
            if (emptyLabel && emptyNumber) {
                line2.setVisibility(View.GONE);
            } else {
                line2.setVisibility(View.VISIBLE);
                final TextView tvLabel = (TextView)userActionsView.findViewById(R.id.label);
                if (emptyLabel) {
                    tvLabel.setVisibility(View.GONE);
                } else {
                    tvLabel.setText(viewEntry.label);
                    tvLabel.setVisibility(View.VISIBLE);
                }
                final TextView tvNumber = (TextView)userActionsView.findViewById(R.id.number);
                tvNumber.setText(viewEntry.number);
            }

            return userActionsView;
        }

    }

    /**
     * A PTT key on its first press (repeat count 0) with a known number dials a group call for
     * talk groups and a private call otherwise, and the event is consumed. Every other key is
     * offered first to the volume dialog and then to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        if (PttUtils.isPttKeycode(keyCode, this)
            && event.getRepeatCount() <= 0
            && !TextUtils.isEmpty(mNumber)) {
            if (mIsTalkGroupContact) {
                // Dials with mNumber rather than the "#"-prefixed tmp built in updateData.
                PttUtils.dialGroup(this, mNumber);
            } else {
                PttUtils.dialPrivate(this, mNumber, true);
            }
            consumed = true;
        } else {
            consumed = MainApp.showVolumeSettingDialog(this,keyCode,event);
            if (!consumed) {
                consumed = super.onKeyDown(keyCode,event);
            }
        }

        return consumed;
    }
}
