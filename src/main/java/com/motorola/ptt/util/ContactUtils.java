/*
 * Connects a push-to-talk client to the Android contacts and call-log providers. Contacts parsed
 * from an XML phonebook go through syncContacts, which finds an existing raw contact by PTT
 * number, then by email, and either adds one under the app's own account type or updates its PTT
 * and email data rows. Finished calls go through addCallLog, which records the latest target in
 * shared preferences and then, on a background thread, writes either a custom log or the platform
 * log, chosen by the static DeviceProfile capability flags. The other helpers build call and IM
 * intents and add-contact dialogs, load photos, pick a phone number, and remove duplicate cursor
 * rows.
 */
package com.motorola.ptt.util;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.ptt.AddContactActivity;
import com.motorola.ptt.CallInterfaceActivity;
import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.call.CallInfo;
import com.motorola.ptt.calls.provider.IdenCallLogContract;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.sync.ContactManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and nested types; every method takes the Context or ContentResolver it
 * needs from the caller.
 */
public class ContactUtils {

    /**
     * SQL fragment that drops rows whose data1 contains a comma. It begins with AND, so it must be
     * appended after an existing condition.
     */
    public static final String SDGC_NON_SELECTION = " AND data1 NOT LIKE '%,%' ";
    public static final String TAG = "ContactUtils";
    /**
     * Quoted SQL LIKE pattern, with the quotes part of the value, so it is concatenated straight
     * after LIKE. It matches at least one character, a literal star, at least one character,
     * another star and at least one character; for example 1*2*3 matches and 12*3 does not.
     */
    public static final String UFMI_PATTERN = "'_%*_%*_%'";

    /**
     * With no current account it shows a setup toast and writes nothing. Otherwise
     * ContactManager.addPttProfile runs on a new thread, so the caller is not blocked by provider
     * writes and gets no result or error back.
     */
    public static void syncPttActionProfile(Context context, long rawid) {
        final Account account = AccountHelper.getCurrentAccount(context);

        if (account == null) {
            Toast.makeText(context, R.string.please_setup, Toast.LENGTH_LONG).show();
            return;
        }

        // Final copy of the id for the anonymous Runnable to capture.
        final long rawidTmp = rawid;
        Thread syncThread = new Thread(new Runnable() {
            public void run() {
                ContactManager.addPttProfile(context, rawidTmp);
            }
        });
        syncThread.start();
    }

    /**
     * Parses phonebook.xml with XmlParser and passes the records to syncContacts, all on a
     * background thread. The account is checked on the calling thread so the setup toast can be
     * shown. It is checked again inside the thread, so an account that is gone by then, or a null
     * parse result, skips the sync.
     */
    public static void importContacts(Context context) {
        final Account account = AccountHelper.getCurrentAccount(context);

        if (account == null) {
            Toast.makeText(context, R.string.please_setup, Toast.LENGTH_LONG).show();
            return;
        }

        Thread importThread = new Thread(new Runnable() {
            public void run() {
                // The file name is fixed and resolved against the root of external storage.
                File file = Environment.getExternalStorageDirectory();
                File phoneBookFile = new File(file, "phonebook.xml");

                Account account = AccountHelper.getCurrentAccount(context);
                List<PTTContact> contacts = XmlParser.parse(context, phoneBookFile);
                if ((account != null) && (contacts != null)) {
                    syncContacts(context, account.name, contacts);
                }
            }
        });
        importThread.start();
    }

    /**
     * Synchronized on the class, so two imports cannot both run the lookup-then-insert sequence
     * for the same contact at once. Each record is matched first by PTT number, then by email when
     * one is given. An id of 0 means not found, so a new raw contact is added; any other id has
     * its rows updated. The account name is used only when adding, and contacts must not be null
     * because size() is read first.
     */
    public static synchronized void syncContacts(Context context, final String account,
            final List<PTTContact> contacts) {
        final ContentResolver resolver = context.getContentResolver();
        OLog.v(TAG, "syncContacts, syncing " + contacts.size() + " contacts");
        for (PTTContact pttContact : contacts) {
            // 0 doubles as the not-found value, because provider row ids start at 1.
            long rawContactId = lookupRawContactFromPtt(resolver, pttContact.mPtt);
            if (rawContactId == 0) {
                OLog.v(TAG, "syncContacts, did not find contact with ptt = " + pttContact.mPtt);

                // Email is only a fallback key and is not looked up when absent.
                if (!TextUtils.isEmpty(pttContact.mEmail)) {
                    rawContactId = lookupRawContactFromEmail(resolver, pttContact.mEmail);
                }

                if (rawContactId == 0) {
                    OLog.v(TAG, "syncContacts, did not find contact with email = "
                            + pttContact.mEmail);
                }
            } else {
                OLog.v(TAG, "syncContacts, contact was already in db");
            }

            if (rawContactId == 0) {
                addContact(resolver, account, pttContact);
            } else {
                updateContact(resolver, account, pttContact, rawContactId);
            }
        }
    }

    /**
     * Builds a single batch: a raw contact under the app's account type, then a name row, a PTT
     * profile row and an email row. Each of those rows back-references the raw contact's index in
     * the batch, so the provider fills in the new id. Failures are only logged, and the caller is
     * not told.
     */
    private static void addContact(ContentResolver resolver, String account, PTTContact pttContact) {

        OLog.v(TAG, "addContact, for account = " + account + " name = " + pttContact.mName
                + " ptt = " + pttContact.mPtt);

        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        // Always 0 here because the list is empty. The three data inserts use it as their back
        // reference to the raw contact created first.
        int rawContactInsertIndex = operations.size();

        operations.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.motorola.ptt.Account")
                .withValue(RawContacts.ACCOUNT_NAME, account).build());

        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, pttContact.mName).build());

        // The PTT number goes in DATA3 (DATA_DETAIL), the column lookupRawContactFromPtt searches
        // later. DATA1 repeats the display name and DATA2 holds the fixed summary.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, PttColumns.MIME_PROFILE)
                .withValue(PttColumns.DATA_PTT, pttContact.mName)
                .withValue(PttColumns.DATA_SUMMARY, "Push To Talk")
                .withValue(PttColumns.DATA_DETAIL, pttContact.mPtt).build());

        // Added whether or not mEmail is set, so each contact created here gets an email row.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.DATA, pttContact.mEmail).build());

        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            OLog.e(TAG, "addContact, failed to apply batch", e);
        } catch (OperationApplicationException e) {
            OLog.e(TAG, "addContact, failed to apply batch", e);
        }
    }

    /**
     * Reads every data row of the raw contact. The PTT row is rewritten when its stored number
     * differs; the email row is rewritten when its address differs, ignoring case. Then a PTT or
     * email row is inserted for whichever kind was not found. Name rows are never touched, and the
     * PTT row's DATA1 name is rewritten only together with a changed number. A null cursor means
     * nothing is written at all.
     */
    private static void updateContact(ContentResolver resolver, String account,
            PTTContact pttContact, long rawId) {

        final Cursor c = resolver.query(Data.CONTENT_URI, DataQuery.PROJECTION,
                DataQuery.SELECTION, new String[] {
                    String.valueOf(rawId)
                }, null);

        if (c != null) {
            boolean ptt_updated = false;
            boolean email_updated = false;
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(DataQuery.COLUMN_ID);
                    String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);

                    Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                    // Skipped on purpose: this import never changes the structured name.
                    if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                        continue;
                    } else if (mimeType.equals(PttColumns.MIME_PROFILE)) {
                        // Index 4 of DataQuery.PROJECTION, which is DATA3, the PTT number.
                        String ptt_detail = c.getString(DataQuery.COLUMN_DATA3);
                        // A stored null counts as different, so such a row is filled in. An equal
                        // number leaves the row alone and avoids a provider write.
                        if (ptt_detail == null || (!ptt_detail.equals((pttContact.mPtt)))) {
                            ContentValues values = new ContentValues();
                            values.put(Data.DATA1, pttContact.mName);
                            values.put(Data.DATA2, "Push To Talk");
                            values.put(Data.DATA3, pttContact.mPtt);
                            resolver.update(uri, values, null, null);
                        }
                        // Set even when no write was needed, so no second PTT row is inserted
                        // below.
                        ptt_updated = true;
                    } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                        // Index 2 of the projection is DATA1, where the email kind keeps the
                        // address.
                        String email_detial = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                        if (email_detial == null
                                || (!email_detial.equalsIgnoreCase((pttContact.mEmail)))) {
                            ContentValues values = new ContentValues();
                            values.put(Data.DATA1, pttContact.mEmail);
                            // Rows rewritten here get Email.TYPE_MOBILE as their type.
                            values.put(Data.DATA2, Email.TYPE_MOBILE);
                            resolver.update(uri, values, null, null);
                        }
                        email_updated = true;
                    }
                }
            } finally {
                c.close();
            }

            // ptt_updated and email_updated are set when an existing row of that kind was found
            // above; otherwise a new row of that kind is inserted here.
            final ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>();

            // The raw contact already exists, so rows are attached to it directly
            if (!ptt_updated) {
                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, rawId)
                        .withValue(Data.MIMETYPE, PttColumns.MIME_PROFILE)
                        .withValue(PttColumns.DATA_PTT, pttContact.mName)
                        .withValue(PttColumns.DATA_SUMMARY, "Push To Talk")
                        .withValue(PttColumns.DATA_DETAIL, pttContact.mPtt).build());
            }

            if (!email_updated) {
                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, rawId)
                        .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.DATA, pttContact.mEmail).build());
            }
            // Runs even when both kinds were found, in which case the batch list is empty; errors
            // are logged only.
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (RemoteException e) {
                OLog.e(TAG, "updateContact, failed to apply batch", e);
            } catch (OperationApplicationException e) {
                OLog.e(TAG, "updateContact, failed to apply batch", e);
            }
        }

    }

    /**
     * Returns the raw contact id of the first PTT profile row whose DATA3 equals the number, or 0
     * when none matches or the query returns null. The mimetype is inlined as a quoted literal,
     * while the number is bound as an argument. With several matches, the provider's default order
     * decides which id comes back.
     */
    private static long lookupRawContactFromPtt(ContentResolver resolver, String number) {
        long id = 0;
        String sel = Data.MIMETYPE + "='" + PttColumns.MIME_PROFILE + "' AND "
                + PttColumns.DATA_DETAIL + "=?";
        String[] proj = new String[] {
            Data.RAW_CONTACT_ID
        };
        final Cursor c = resolver.query(Data.CONTENT_URI, proj, sel, new String[] {
            number
        }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return id;
    }

    /**
     * Matches DATA1 against the email across data rows of every mimetype, since no MIMETYPE
     * condition is set. Returns the first row's raw contact id, or 0.
     */
    private static long lookupRawContactFromEmail(ContentResolver resolver, String email) {
        long id = 0;
        String sel = Data.DATA1 + "=?";
        final Cursor c = resolver.query(Data.CONTENT_URI, new String[] {
            Data.RAW_CONTACT_ID
        }, sel, new String[] {
            email
        }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return id;
    }

    /**
     * Opens AddContactActivity with the account name under "request" and the number under "phone".
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
     */
    public static void addContact(Context context, String pttAccountName, String pttNumber) {

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, AddContactActivity.class);
        intent.putExtra("request", pttAccountName);
        intent.putExtra("phone", pttNumber);
        context.startActivity(intent);
    }

    /**
     * True only when the whole string is digits, at most one whitespace character, a star, digits,
     * a star and digits; the anchors make find() a full match. For example, "123*45*6" and "123
     * *45*6" pass, while "123*45" and "123**6" fail. The pattern is compiled on every call, and a
     * null argument throws from matcher().
     */
    public static boolean isPttNumberRex(String pttnumber) {
        boolean nRetType = false;
        String rex = "^((\\d+)(\\s?)\\*(\\d+)\\*(\\d+))$";
        Pattern p_ptt = Pattern.compile(rex);
        Matcher m_ptt = p_ptt.matcher(pttnumber);
        if (m_ptt.find()) {
            nRetType = true;
        }
        return nRetType;
    }

    /**
     * Accepts '#' followed by 1-9, 10-99, 100-199, or 2 followed by two digits each from 0 to 5.
     * So "#7", "#150" and "#255" match; "#0", "#07" and "#256" do not, and neither does "#246",
     * because its last digit is above 5.
     */
    private static boolean isTalkGroupNumberRex(String tlknumber) {
        boolean nRetType = false;
        String rex = "^\\#{1}([1-9]|[1-9][0-9]|[1][0-9][0-9]|[2][0-5][0-5])$";
        Pattern p_talkgroup = Pattern.compile(rex);
        Matcher m_talkgroup = p_talkgroup.matcher(tlknumber);
        if (m_talkgroup.find()) {
            nRetType = true;
        }
        return nRetType;
    }

    /**
     * Explicit intent to CallInterfaceActivity. The MIME_PROFILE type separates it from the alert
     * intent, which uses MIME_PROFILE_ALERT, and the address travels as the "address" extra. The
     * flags start it in a new task, keep it out of recents, skip the transition animation and
     * suppress the current activity's user-leave callback.
     */
    public static Intent getPrivateCallOrTalkGroupIntent(Context context, String address) {
        Intent intent = new Intent(context, CallInterfaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("address", address);
        intent.setType(PttColumns.MIME_PROFILE);
        return intent;
    }

    /**
     * Same target and flags as the private-call intent; only the MIME type differs, so
     * CallInterfaceActivity can tell an alert apart.
     */
    public static Intent getAlertCallIntent(Context context, String address) {
        Intent intent = new Intent(context, CallInterfaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(PttColumns.MIME_PROFILE_ALERT);
        intent.putExtra("address", address);
        return intent;
    }

    /* number types: 1001 private call, 1002 call alert, 1003 group call */
    public static void addCallLog(final CallerInfoAsyncQuery.CallerInfo ci, final Context context,
            DispatchConnection connection, final long start, final int duration) {
        // Sets the kind from the connection class and writes it into ci.numberType, which the
        // thread below and addNativeCall then read. Call alerts get 1002 and the connection
        // address; group calls get 1003 and the address from NdmSettings getInt(5); all others get
        // 1001 and the connection address. requestWakeState(0) is called for every kind except
        // call alerts. The most recent target is saved synchronously before the log write starts.
        String address;
        if (connection instanceof CallAlertConnection) {
            address = connection.getAddress();
            ci.numberType = 1002;
        } else {
            MainApp.requestWakeState(0);
            if (connection instanceof GroupCallConnection) {
                ci.numberType = 1003;
                address = String.valueOf(NdmSettings.getInstance(context).getInt(5));
            } else {
                ci.numberType = 1001;
                address = connection.getAddress();
            }
        }

        // Only incoming or outgoing is recorded through this overload, never missed.
        final int callType;
        if (connection.isIncoming()) {
            callType = CallLog.Calls.INCOMING_TYPE;
        } else {
            callType = CallLog.Calls.OUTGOING_TYPE;
        }

        String mostRecentAddress = address;
        // Group 12 is saved as "#12", the form isTalkGroupNumberRex recognizes, while private and
        // alert targets are saved bare.
        if (ci.numberType == 1003) {
            mostRecentAddress = "#" + mostRecentAddress;
        }
        setMostRecentTarget(context, mostRecentAddress);

        final String logAddress = address;
        // Provider writes run on a new thread, and every exception is caught and logged so
        // failures stay silent. Routing: a device that is not PTT capable sends every kind to the
        // custom IdenCalls log. A PTT-capable device without talkgroup support sends only group
        // calls there and the rest to the platform log. A device with both flags sends everything
        // to the platform log.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Talkgroup calls only go to the native log when it supports talkgroups
                    if (DeviceProfile.mPttCapable == false) {
                        IdenCallLogContract.IdenCalls.addCall(ci, context, logAddress, 0, callType,
                                start, duration);
                    } else if (DeviceProfile.mIdenTalkGroupCapable == false) {
                        if (ci.numberType == 1003) {
                            IdenCallLogContract.IdenCalls.addCall(ci, context, logAddress, 0,
                                    callType, start, duration);
                        } else {
                            addNativeCall(ci, context, logAddress, callType, start, duration);
                        }
                    } else {
                        addNativeCall(ci, context, logAddress, callType, start, duration);
                    }
                } catch (Exception e) {
                    OLog.e(TAG, "Could not add ptt call to native", e);
                }
            }
        }.start();
    }

    /**
     * Same flow as the connection overload, except the kind is read from ci.numberType, which the
     * caller must already have set. The address comes from info.ndmAdress, or from NdmSettings for
     * groups; type, start time and duration come from the CallInfo. Any numberType other than 1002
     * or 1003 is handled like a private call, including the requestWakeState(0) call.
     */
    public static void addCallLog(final CallerInfoAsyncQuery.CallerInfo ci, final Context context,
            final CallInfo info) {
        String address;
        if (ci.numberType == 1002) {
            address = info.ndmAdress;
        } else if (ci.numberType == 1003) {
            MainApp.requestWakeState(0);
            address = String.valueOf(NdmSettings.getInstance(context).getInt(5));
        } else {
            MainApp.requestWakeState(0);
            address = info.ndmAdress;
        }

        String mostRecentAddress = address;
        if (ci.numberType == 1003) {
            mostRecentAddress = "#" + mostRecentAddress;
        }
        setMostRecentTarget(context, mostRecentAddress);

        final String logAddress = address;
        new Thread() {
            @Override
            public void run() {
                try {
                    // duration in seconds
                    long duration = info.callStopTime - info.createTime;
                    // The times are in milliseconds. Create 10 000 and stop 42 500 give 32 500,
                    // then 32 after integer division. A stop time that is not after the create
                    // time gives 0.
                    if (duration > 0) {
                        duration /= 1000;
                    } else {
                        duration = 0;
                    }
                    if (DeviceProfile.mPttCapable == false) {
                        IdenCallLogContract.IdenCalls.addCall(ci, context, logAddress, 0,
                                info.callLogType, info.createTime, (int) duration);
                    } else if (DeviceProfile.mIdenTalkGroupCapable == false) {
                        if (ci.numberType == 1003) {
                            IdenCallLogContract.IdenCalls.addCall(ci, context, logAddress, 0,
                                    info.callLogType, info.createTime, (int) duration);
                        } else {
                            addNativeCall(ci, context, logAddress, info.callLogType,
                                    info.createTime, (int) duration);
                        }
                    } else {
                        addNativeCall(ci, context, logAddress, info.callLogType, info.createTime,
                                (int) duration);
                    }
                } catch (Exception e) {
                    OLog.e(TAG, "Could not add ptt call to native", e);
                }
            }
        }.start();
    }

    /**
     * Inserts one row into the platform call log and returns its uri, or null when the address is
     * empty. The kind is mapped to the extra qchat_call_type column, the matching platform
     * broadcast is sent, and the log is trimmed. ci is read before its null checks, so callers
     * must pass a non-null CallerInfo.
     */
    private static Uri addNativeCall(CallerInfoAsyncQuery.CallerInfo ci, Context context,
            String address, int callType, long start, int duration) {
        if (TextUtils.isEmpty(address)) {
            OLog.e(TAG, "addNativeCall, can not add a call with an empty address");
            return null;
        }

        // Mapping: 1001 gives 1, 1002 gives 2, 1003 gives 8, and any other numberType keeps the
        // default of 1.
        int qchatCallType = 1;
        if (ci.numberType == 1001) {
            qchatCallType = 1;
        } else if (ci.numberType == 1002) {
            qchatCallType = 2;
        } else if (ci.numberType == 1003) {
            qchatCallType = 8;
        }

        final ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(10);
        // A group call stores "-1" as NUMBER, its real address in group_address, and no number
        // label.
        if (qchatCallType == 8) {
            values.put(CallLog.Calls.NUMBER, String.valueOf(-1));
            values.put("group_address", address);
        } else {
            values.put(CallLog.Calls.NUMBER, address);
        }
        values.put(CallLog.Calls.TYPE, callType);
        values.put(CallLog.Calls.DATE, start);
        values.put(CallLog.Calls.DURATION, (long) duration);
        values.put(CallLog.Calls.NEW, 1);
        values.put("qchat_call_type", qchatCallType);
        // CACHED_NUMBER_TYPE 100 is written only for private calls and call alerts.
        if (ci.numberType == 1001 || ci.numberType == 1002) {
            values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 100);
        }
        if (ci != null) {
            values.put(CallLog.Calls.CACHED_NAME, ci.name);
            if (qchatCallType != 8) {
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, ci.numberLabel);
            }
        }
        // markAsContacted updates the contact's times-contacted and last-contacted fields;
        // person_id must be an aggregate contact id above 0.
        if (ci != null && ci.person_id > 0) {
            ContactsContract.Contacts.markAsContacted(resolver, ci.person_id);
        }

        // insert returns null if the provider rejects the row; that null is returned unchanged.
        Uri uri = resolver.insert(CallLog.Calls.CONTENT_URI, values);

        String action = null;
        // Only incoming, outgoing and missed produce a broadcast. Any other callType, which the
        // CallInfo overload can pass through, is only logged.
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                action = "android.provider.CallOLog.INCOMING_CALL";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                action = "android.provider.CallOLog.OUTGOING_CALL";
                break;
            case CallLog.Calls.MISSED_TYPE:
                action = "android.provider.CallOLog.MISSED_CALL";
                break;
            default:
                break;
        }
        if (action != null) {
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.putExtra("android.provider.CallOLog.extra.number", address);
            broadcastIntent.putExtra("android.provider.CallOLog.extra.date", start);
            broadcastIntent.putExtra("android.provider.CallOLog.extra.duration", duration);
            context.sendBroadcast(broadcastIntent);
        } else {
            OLog.e(TAG, "addNativeCall, unknown call type provided");
        }

        // Keep only the 500 most recent calls
        resolver.delete(CallLog.Calls.CONTENT_URI,
                "_id IN (SELECT _id FROM calls ORDER BY date DESC LIMIT -1 OFFSET 500)", null);
        // The delete above uses LIMIT -1, which SQLite treats as no limit, so every row after the
        // 500 newest by date goes; with 503 rows, the 3 oldest are removed. The new row is removed
        // too if its start is older than all 500 kept rows, and the uri returned then names a
        // deleted row.
        return uri;
    }

    /**
     * Builds but does not show the dialog; the caller must call show(). The context should be an
     * Activity, because the dialog needs a window and neither intent carries
     * FLAG_ACTIVITY_NEW_TASK. Cancel only dismisses.
     */
    public static AlertDialog addGroupNumberToNewTalkgroupDialog(final Context context,
            final String groupNumber) {
        final CharSequence message = context.getString(R.string.add_talkgroup_dlg_message_fmt,
                groupNumber);
        AlertDialog newTalkGroup = new AlertDialog.Builder(context)
                .setTitle(R.string.add_talkgroup_dlg_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    Intent intentAddGroup = null;
                        // With both capability flags, the talk-group editor action opens in mode 1
                        // with the number. Otherwise the platform insert-or-edit contact screen
                        // opens with the number as a phone. That screen is started inside the else
                        // branch, so the check below only ever starts the talk-group intent.
                        if ((DeviceProfile.mPttCapable == true)
                                && (DeviceProfile.mIdenTalkGroupCapable == true)) {
                            intentAddGroup = new Intent(
                                    "com.motorola.contacts.EDIT_TALK_GROUP");
                            intentAddGroup.putExtra("edit_talk_group_mode", 1);
                            intentAddGroup.putExtra("groupNumber", groupNumber);
                        } else {
                            Intent createIntent = new Intent(
                                    Intent.ACTION_INSERT_OR_EDIT);
                            createIntent.setType(Contacts.CONTENT_ITEM_TYPE);
                            createIntent.putExtra(ContactsContract.Intents.Insert.PHONE, groupNumber);
                            context.startActivity(createIntent);
                        }
                        if (intentAddGroup != null) {
                            context.startActivity(intentAddGroup);
                        }
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        return newTalkGroup;
    }

    /**
     * Same dialog pattern as the talkgroup one, but OK always opens the platform insert-or-edit
     * contact screen with the address as a phone number. The context should be an Activity for the
     * same reasons.
     */
    public static AlertDialog addtPttNumberToNewContactDialog(final Context context,
            final String address) {
        final CharSequence message = context.getResources().getString(
                R.string.add_contact_dlg_message_fmt, address);
        AlertDialog newContact = new AlertDialog.Builder(context)
                .setTitle(R.string.add_contact_dlg_title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent createIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        createIntent.setType(Contacts.CONTENT_ITEM_TYPE);
                        createIntent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
                        context.startActivity(createIntent);
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        return newContact;
    }

    /**
     * MIME types of the app's data rows and the generic Data columns they reuse. DATA1 holds the
     * display name, DATA2 the fixed summary and DATA3 the PTT number. MIME_PROFILE_ALERT is used
     * here only as an intent type.
     */
    public interface PttColumns {
        static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile";
        static final String MIME_PROFILE_ALERT = "vnd.android.cursor.item/vnd.iden20.profile_alert";
        static final String DATA_PTT = Data.DATA1;
        static final String DATA_SUMMARY = Data.DATA2;
        static final String DATA_DETAIL = Data.DATA3;
    }

    /**
     * Projection and selection for reading every data row of one raw contact; each COLUMN_ value
     * is a position in PROJECTION. Several names share an index because the same generic column
     * means different things per mimetype. Index 2 (DATA1), for example, is the PTT name, the
     * phone number or the email address.
     */
    private interface DataQuery {
        public static final String[] PROJECTION = {
                Data._ID,
                Data.MIMETYPE,
                PttColumns.DATA_PTT,
                PttColumns.DATA_SUMMARY,
                PttColumns.DATA_DETAIL,
        };

        public static final String SELECTION = Data.RAW_CONTACT_ID + "=?";

        public static final int COLUMN_ID = 0;
        public static final int COLUMN_MIMETYPE = 1;
        public static final int COLUMN_DATA1 = 2;
        public static final int COLUMN_DATA2 = 3;
        public static final int COLUMN_DATA3 = 4;
        public static final int COLUMN_PTT_NAME = 2;
        public static final int COLUMN_PTT_TOKEN = 3;
        public static final int COLUMN_PTT_NUMBER = 4;
        public static final int COLUMN_GIVEN_NAME = 3;
        public static final int COLUMN_FAMILY_NAME = 4;
        public static final int COLUMN_PHONE_NUMBER = 2;
        public static final int COLUMN_PHONE_TYPE = 3;
        public static final int COLUMN_EMAIL_ADDRESS = 2;
        public static final int COLUMN_EMAIL_TYPE = 3;
    }

    /**
     * photoId is a Data row id, not a contact id. The row's PHOTO blob is decoded with the given
     * options. The ic_caller_id_no_id drawable is used instead when the row is missing, the blob
     * is null or decoding returns null, and that fallback is decoded without the options.
     */
    public static Bitmap loadContactPhoto(Context context, long photoId,
            BitmapFactory.Options options) {
        Bitmap photoBm = null;

        final Cursor photoCursor = context.getContentResolver().query(
                ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
                new String[] {
                    Photo.PHOTO
                },
                null, null, null);

        try {
            if (photoCursor != null && photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                byte[] photoData = photoCursor.getBlob(0);
                photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
            }
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }

        if (photoBm == null) {
            photoBm = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_caller_id_no_id);
        }

        return photoBm;
    }

    /**
     * Resolves the aggregate contact's data directory and returns DATA5 of the first row with the
     * omega PTT mimetype. It returns null for a null context, an id of 0 or less, or no such row;
     * with several rows, the provider's order decides which one.
     */
    public static String getDefaultOmegaPttData(Context context, long contactId) {
        String data = null;
        if (context != null && contactId > 0) {
            Uri rawContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            Uri entityUri = Uri.withAppendedPath(rawContactUri, Contacts.Data.CONTENT_DIRECTORY);
            Cursor c = context.getContentResolver()
                    .query(entityUri,
                            new String[] {
                                Contacts.Data.DATA5
                            },
                            Contacts.Data.MIMETYPE + "='" + FallbackSource.MIMETYPES_OMEGA_PTT
                                    + "'", null, null);
            if (c != null && c.moveToFirst()) {
                data = c.getString(0);
            }

            if (c != null) {
                c.close();
            }
        }

        return data;
    }

    /**
     * Creates a raw contact under the current account and adds an omega alert row, skipped for
     * talkgroup numbers, and an omega PTT row, each with the number in DATA5. It then writes a
     * KEEP_TOGETHER aggregation exception between every raw contact of joinMotContactId and the
     * new one, so the provider merges them. Each step runs only if the previous one succeeded, and
     * nothing already inserted is removed on a later failure. An id of 0 passes the entry check.
     */
    public static void addContactWithOmegaMimetype(Context context, long joinMotContactId,
            String displayName, String pttNumber) {

        if (context != null && joinMotContactId >= 0) {
            Account account = AccountHelper.getCurrentAccount(context);

            boolean result = true;
            long insertRawId = -1;
            ContentValues v = new ContentValues();
            if (account != null && !TextUtils.isEmpty(account.name)) {
                v.put(RawContacts.DISPLAY_NAME_PRIMARY, displayName);
                v.put(RawContacts.ACCOUNT_NAME, account.name);
                v.put(RawContacts.ACCOUNT_TYPE, "com.motorola.ptt.Account");

                Uri ue = context.getContentResolver().insert(RawContacts.CONTENT_URI, v);
                if (ue != null) {
                    // The new raw contact id is the last path segment of the returned uri.
                    insertRawId = ContentUris.parseId(ue);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }

            if (result) {
                boolean isTalkgroup = false;
                // A null number counts as not a talkgroup, so both rows are added with a null
                // DATA5. "#12" skips the alert row; "123*45*6" gets both rows.
                if (pttNumber != null) {
                    if (isTalkGroupNumberRex(pttNumber)) {
                        isTalkgroup = true;
                    }
                }

                if (!isTalkgroup) {
                    // The ContentValues object is reused, so it is cleared before each row to keep
                    // earlier keys out.
                    v.clear();
                    v.put(Data.MIMETYPE, FallbackSource.MIMETYPES_OMEGA_ALERT);
                    v.put(Data.DATA5, pttNumber);
                    v.put(Data.DATA2,
                            context.getString(R.string.native_contact_omega_title));
                    v.put(Data.DATA3,
                            context.getString(R.string.native_contact_omega_alert_lable));
                    v.put(Data.RAW_CONTACT_ID, insertRawId);
                    if (context.getContentResolver().insert(Data.CONTENT_URI, v) == null) {
                        result = false;
                    }
                }

                if (result) {
                    v.clear();
                    v.put(Data.MIMETYPE, FallbackSource.MIMETYPES_OMEGA_PTT);
                    v.put(Data.DATA5, pttNumber);
                    v.put(Data.DATA2,
                            context.getString(R.string.native_contact_omega_title));
                    v.put(Data.DATA3,
                            context.getString(R.string.native_contact_omega_ptt_lable));
                    v.put(Data.RAW_CONTACT_ID, insertRawId);
                    if (context.getContentResolver().insert(Data.CONTENT_URI, v) == null) {
                        result = false;
                    }
                }

                if (result) {
                    // joinMotContactId is a long, so it is concatenated into the selection instead
                    // of bound.
                    Cursor curRaw = context
                            .getContentResolver()
                            .query(RawContacts.CONTENT_URI, new String[] {
                                RawContacts._ID
                            }, RawContacts.CONTACT_ID + "=" + joinMotContactId,
                                    null, null);

                    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    try{
                    if (curRaw != null) {
                        while (curRaw.moveToNext()) {
                            long tmpRawId = curRaw.getLong(0);

                            // AggregationExceptions rows are written with update operations, one
                            // per existing raw contact, each pairing it with the new raw contact.
                            final ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newUpdate(AggregationExceptions.CONTENT_URI);
                            builder.withValue(AggregationExceptions.TYPE,
                                    AggregationExceptions.TYPE_KEEP_TOGETHER);
                            builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, tmpRawId);
                            builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, insertRawId);
                            operations.add(builder.build());
                        }
                    }
                    }finally{
                        if (curRaw != null) {
                            curRaw.close();
                        }
                    }
                    // When no raw contacts belong to joinMotContactId, the batch is empty and no
                    // aggregation changes.
                    try {
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                                operations);
                    } catch (RemoteException e) {
                        OLog.e(TAG,
                                "addContactWithOmegaMimetype, failed to apply aggregation batch", e);
                    } catch (OperationApplicationException e) {
                        OLog.e(TAG,
                                "addContactWithOmegaMimetype, failed to apply aggregation batch", e);
                    }
                }
            }
        }
    }

    /**
     * Copies rows into a MatrixCursorForBlob with the same column names. Every row whose key
     * column is empty is kept, but only the first row for each non-empty key. For keys A, A,
     * empty, B, rows 1, 3 and 4 are kept. Photo blobs are copied as byte arrays and all other
     * columns as strings. Reading starts from the cursor's current position, and the input cursor
     * is not closed.
     */
    public static Cursor cursorFilterMultiData(Cursor cursor, int columnNameIndex) {
        if (cursor == null || columnNameIndex < 0) {
            return null;
        }

        Set<Object> spritedKeySet = new HashSet<Object>();
        byte[] phoneData = null;
        MatrixCursorForBlob multiCursor = new MatrixCursorForBlob(cursor.getColumnNames());
        ArrayList<Object> rowValues = new ArrayList<Object>(cursor.getCount());
        String mimetype = null;
        while (cursor.moveToNext()) {
            String keyNum = cursor.getString(columnNameIndex);
            // A result of -1 means no mimetype column, and the value from an earlier row is kept.
            // Index 0 is also skipped by the > 0 test.
            if(cursor.getColumnIndex(Contacts.Photo.MIMETYPE) > 0){
                mimetype = cursor.getString(cursor.getColumnIndex(Contacts.Photo.MIMETYPE));
            }
            if(TextUtils.isEmpty(keyNum)){ /* add profile data */
                rowValues.clear();
                for(int i=0; i < cursor.getColumnCount(); ++i){
                    if(Photo.CONTENT_ITEM_TYPE.equals(mimetype)
                            && Photo.PHOTO.equals(cursor.getColumnName(i))){//dealing photo data
                        phoneData = cursor.getBlob(i);
                        rowValues.add(phoneData);
                    }else{
                        rowValues.add(cursor.getString(i));
                    }
                }
                multiCursor.addRow(rowValues);
            }else{
                // Keys are compared as strings, so only the first row for each distinct value is
                // copied.
                if(!spritedKeySet.contains(keyNum)){ //only add one data of the same profile
                    rowValues.clear();
                    spritedKeySet.add(keyNum);
                    for(int i=0; i < cursor.getColumnCount(); ++i){
                        if(Photo.CONTENT_ITEM_TYPE.equals(mimetype)
                                && Photo.PHOTO.equals(cursor.getColumnName(i))){//dealing photo data
                            phoneData = cursor.getBlob(i);
                            rowValues.add(phoneData);
                            mimetype = null;
                        }else{
                            rowValues.add(cursor.getString(i));
                        }
                    }
                    multiCursor.addRow(rowValues);
                }
            }
        }

        return multiCursor;
    }

    /**
     * Stores the target under "preference_early_wakeup_target" in the default preferences.
     * commit() writes synchronously on the calling thread, which is why addCallLog calls it before
     * starting its thread.
     */
    public static void setMostRecentTarget(final Context context, final String target) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("preference_early_wakeup_target", target).commit();
    }

    /**
     * Build an {@link Intent#ACTION_SENDTO} {@link Intent} for the
     * {@link android.provider.ContactsContract.CommonDataKinds.Im} entry,
     * treating email entries as {@link Im#PROTOCOL_GOOGLE_TALK} addresses.
     */
    public static Intent buildImIntent(ContentValues values) {
        final boolean isEmail = Email.CONTENT_ITEM_TYPE.equals(values
                .getAsString(Data.MIMETYPE));

        if (!isEmail && !isProtocolValid(values)) {
            return null;
        }

        // Get the Im protocol, host, and IMs
        int protocol;
        if (isEmail) {
            protocol = Im.PROTOCOL_GOOGLE_TALK;
        } else {
            // isProtocolValid has already confirmed that the value parses, so getAsInteger does
            // not return null here.
            protocol = values.getAsInteger(Im.PROTOCOL);
        }

        String host = values.getAsString(Im.CUSTOM_PROTOCOL);
        String data = values.getAsString(Data.DATA1);

        // Any non-custom protocol replaces CUSTOM_PROTOCOL with the fixed name. A number missing
        // from lookupProviderNameFromId gives a null host, so the method returns null.
        if (protocol != Im.PROTOCOL_CUSTOM) {
            // Try bringing in a well-known host for specific protocols
            host = lookupProviderNameFromId(protocol);
        }

        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(data))
            return null;

        // Build intent
        String scheme = host.toLowerCase();
        Uri imUri = new Uri.Builder().scheme("imto").authority(scheme).appendPath(data).build();
        return new Intent(Intent.ACTION_SENDTO, imUri);
    }

    /**
     * Ensure that the incoming {@link ContentValues} has a {@link Im#PROTOCOL}
     * that parses as an integer.
     */
    static boolean isProtocolValid(ContentValues values) {
        final String protocolString = values.getAsString(Im.PROTOCOL);
        if (protocolString == null) {
            return false;
        }
        // "5" gives true; "abc" and "5.0" give false.
        try {
            Integer.valueOf(protocolString);
            return true;
        } catch (NumberFormatException e) {
            // the protocol string is not a predefined integer protocol type
            return false;
        }
    }

    /**
     * Common IM provider names.
     */
    public interface ImProviderNames {
        /**
         * Values returned by lookupProviderNameFromId end up, lowercased, as the imto authority in
         * buildImIntent.
         */
        public static final String XMPP = "XMPP";

        public static final String AIM = "AIM";
        public static final String MSN = "MSN";
        public static final String YAHOO = "Yahoo";
        public static final String SKYPE = "SKYPE";
        public static final String QQ = "QQ";
        public static final String GTALK = "GTalk";
        public static final String ICQ = "ICQ";
        public static final String JABBER = "JABBER";
    }

    /**
     * Return the string label for a Im protocol, or null if the protocol
     * isn't a standard one.
     */
    public static String lookupProviderNameFromId(int protocol) {
        // Any other value, including PROTOCOL_CUSTOM, falls through and returns null.
        switch (protocol) {
            case Im.PROTOCOL_GOOGLE_TALK:
                return ImProviderNames.GTALK;
            case Im.PROTOCOL_AIM:
                return ImProviderNames.AIM;
            case Im.PROTOCOL_MSN:
                return ImProviderNames.MSN;
            case Im.PROTOCOL_YAHOO:
                return ImProviderNames.YAHOO;
            case Im.PROTOCOL_SKYPE:
                return ImProviderNames.SKYPE;
            case Im.PROTOCOL_QQ:
                return ImProviderNames.QQ;
            case Im.PROTOCOL_ICQ:
                return ImProviderNames.ICQ;
            case Im.PROTOCOL_JABBER:
                return ImProviderNames.JABBER;
        }
        return null;
    }
    /**
     * On PTT-capable devices, all leading '#' characters are removed before the lookup, so "##12"
     * is queried as "12". Otherwise the number is passed unchanged, and null is passed through.
     * The query uses token -1.
     */
    public static CallerInfoAsyncQuery startGetCallerInfo(Context context, String number,
            CallerInfoAsyncQuery.OnQueryCompleteListener listener, Object cookie) {
        String numQuery = number;
        if (number != null) {
            if (number.startsWith("#") && DeviceProfile.mPttCapable == true) {
                numQuery = number.replaceFirst("#+", "");
            }
        }
        return CallerInfoAsyncQuery.startQuery(-1, context, numQuery, listener, cookie);
    }

    public static String startGetCallerInfoByName(Context context, String personName) {
        // Delegates to CallerInfoAsyncQuery with token -1 and returns whatever number it reports
        // for the name.
        String personNumber = CallerInfoAsyncQuery.startQueryByName(-1, context, personName);
        return personNumber;
    }

    /**
     * Returns an empty string when there is no phone row, and the only number when there is one.
     * With several rows it returns the first super-primary number, or the last number if none is
     * super primary: rows (A,0),(B,1),(C,0) give B, and (A,0),(C,0) give C. Reading without
     * moveToFirst works because queryPhoneNumbers returns the cursor already on its first row.
     */
    public static String getPhoneNumber(Context context, long personId) {
        String mPhoneNumber = "";
        Cursor phonesCursor = queryPhoneNumbers(context, personId);
        if (phonesCursor != null) {
            if (phonesCursor.getCount() == 0) {
                phonesCursor.close();
            } else if (phonesCursor.getCount() == 1) {
                mPhoneNumber = phonesCursor.getString(phonesCursor
                        .getColumnIndex(Phone.NUMBER));
                phonesCursor.close();
            } else {
                while (!phonesCursor.isAfterLast()) {
                    mPhoneNumber = phonesCursor.getString(phonesCursor
                            .getColumnIndex(Phone.NUMBER));
                    if (0 != phonesCursor.getInt(phonesCursor
                            .getColumnIndex(Phone.IS_SUPER_PRIMARY))) {
                        break;
                    }
                    phonesCursor.moveToNext();
                }
                phonesCursor.close();
            }
        }
        return mPhoneNumber;
    }


    /**
     * Returns null for a negative id, a null cursor, no phone rows or any exception. Otherwise it
     * returns the cursor on its first row, and the caller must close it. An id of 0 passes the
     * check, and the uri built before the check is simply unused when it fails.
     */
    private static Cursor queryPhoneNumbers(Context context, long contactId) {
        Uri rawContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri entityUri = Uri.withAppendedPath(rawContactUri, Contacts.Data.CONTENT_DIRECTORY);
        Cursor cursor = null;

        if (contactId < 0) {
            return null;
        }

        try {
            cursor = context.getContentResolver().query(entityUri,
                    new String[] {
                            Contacts.Data._ID, Phone.NUMBER, Contacts.Data.IS_SUPER_PRIMARY
                    }, Contacts.Data.MIMETYPE + "=?",
                    new String[] {
                        Phone.CONTENT_ITEM_TYPE
                    }, null);

            if (cursor == null) {
                return null;
            }
            // An empty cursor is closed here so the caller receives null rather than a cursor with
            // nothing to read.
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Plain holder for one parsed phonebook record; syncContacts and the add and update helpers
     * read its package-private fields directly. mPtt is the main match key and mEmail the fallback
     * key, and mName becomes both the display name and the PTT row's DATA1.
     */
    public static class PTTContact {
        String mName;
        String mPtt;
        String mEmail;

        public PTTContact(String name, String ptt, String email) {
            mName = name;
            mPtt = ptt;
            mEmail = email;
        }
    }
}
