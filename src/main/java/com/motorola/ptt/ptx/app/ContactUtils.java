/*
 * Builds contacts-provider and call-log queries for push-to-talk numbers, and writes text messages
 * received during a dispatch call into the call log. The synchronous getters return cursors or a
 * contact URI built from ContactsContract data rows whose mimetype is either the phone type or the
 * profile type. queryCalls and queryContacts instead hand the work to an AsyncQueryHandler under
 * fixed tokens. addPTXToCallLog takes the peer number from the DispatchCallTracker singleton and
 * the call direction from the foreground dispatch call before writing the entry.
 */
package com.motorola.ptt.ptx.app;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.motorola.ptt.CallerInfoAsyncQuery.CallerInfo;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MyInfo;
import com.motorola.ptt.calls.provider.IdenCallLogContract.IdenCalls;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.List;

public class ContactUtils {

    private static final String TAG = "ContactUtils";

    /**
     * Subtypes passed to addPTXToCallLog; only SUBTYPE_PTX_MYINFO also routes the text to MyInfo
     * before it is logged.
     */
    public static final int SUBTYPE_PTX_MYINFO = 2001;

    public static final int SUBTYPE_PTX_CONTACT = 2002;

    public static final int SUBTYPE_PTX_LINK = 2006;

    public static final int SUBTYPE_PTX_LOCATION = 2007;

    /**
     * Tokens tag which query a handler result belongs to, and let that same query be cancelled
     * before it is restarted.
     */
    public static final int QUERY_CALLS_TOKEN = 1000;

    public static final int QUERY_CONTACTS_TOKEN = 1001;

    /**
     * The LIKE pattern keeps data1 values that contain at least two '*' characters, each with a
     * character before it, and a character after the last one, such as 1*22*333. A value with no
     * '*' is excluded.
     */
    private static final String CONTACT_SELECTION = "data1 like '_%*_%*_%'"
            + " and (" + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'" + " OR " + Data.MIMETYPE
            + " = '" + "vnd.android.cursor.item/vnd.iden20.profile" + "')";

    /**
     * The column order here must match the PTT_*_COLUMN indexes below; inserting or moving a
     * column shifts every index.
     */
    public static final String[] PTT_PROJECTION = new String[] { Data._ID, Data.DATA1,
            Data.IS_SUPER_PRIMARY, Data.DISPLAY_NAME, Data.CONTACT_ID };

    /**
     * The column order must match the CALLS_*_COLUMN_INDEX constants that follow.
     */
    public static final String[] CALL_LOG_PROJECTION = new String[] { "_id",
            "number", "date", "duration",
            "type", "name", "numbertype",
            "numberlabel" };

    public static final int PTT_ID_COLUMN = 0;
    public static final int PTT_NUMBER_COLUMN = 1;
    public static final int PTT_IS_SUPER_PRIMARY_COLUMN = 2;
    public static final int PTT_NAME_COLUMN = 3;
    public static final int PTT_CONTACT_ID_COLUMN = 4;

    static final int CALLS_ID_COLUMN_INDEX = 0;
    static final int CALLS_NUMBER_COLUMN_INDEX = 1;
    static final int CALLS_DATE_COLUMN_INDEX = 2;
    static final int CALLS_DURATION_COLUMN_INDEX = 3;
    static final int CALLS_CALL_TYPE_COLUMN_INDEX = 4;
    static final int CALLS_NAME_COLUMN_INDEX = 5;
    static final int CALLS_NUMBERTYPE_COLUMN_INDEX = 6;
    static final int CALLS_NUMBERLABEL_COLUMN_INDEX = 7;

    /**
     * The column order must match the CONTACTS_* index constants that follow.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] { Contacts._ID,
            Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.TIMES_CONTACTED,
            Contacts.CONTACT_PRESENCE, Contacts.PHOTO_ID, Contacts.LOOKUP_KEY, Data.DATA1 };
    public static final int CONTACTS_ID_COLUMN_INDEX = 0;
    public static final int CONTACTS_NAME_COLUMN_INDEX = 1;
    public static final int CONTACTS_STARRED_COLUMN_INDEX = 2;
    public static final int CONTACTS_TIMES_CONTACTED_COLUMN_INDEX = 3;
    public static final int CONTACTS_PRESENCE_STATUS_COLUMN_INDEX = 4;
    public static final int CONTACTS_PHOTO_ID_COLUMN_INDEX = 5;
    public static final int CONTACTS_LOOKUP_KEY = 6;
    public static final int CONTACTS_DATA_COLUMN_INDEX = 7;

    /**
     * Returns every phone or profile data row of one contact, read from the contact's data
     * sub-directory. The buildUpon().build() pair yields an equal URI. The caller owns the cursor
     * and must close it.
     */
    public static Cursor getPTTByContactId(ContentResolver resolver, Long contactId) {
        Uri pttUri = Uri.withAppendedPath(Contacts.CONTENT_URI, contactId + "/data");
        Builder pttBuilder = pttUri.buildUpon();
        pttUri = pttBuilder.build();
        Cursor pttCursor = resolver.query(pttUri, PTT_PROJECTION, Data.MIMETYPE + " = '"
                + Phone.CONTENT_ITEM_TYPE + "'" + " OR " + Data.MIMETYPE + " = '"
                + "vnd.android.cursor.item/vnd.iden20.profile" + "'", null, null);
        return pttCursor;
    }

    /**
     * Matches rows whose data1 is textually equal to the bound number, so differently formatted
     * forms of one number do not match. The caller must close the returned cursor.
     */
    public static Cursor getPTTByNumber(ContentResolver resolver, String number) {
        Uri pttUri = Data.CONTENT_URI;
        Builder pttBuilder = pttUri.buildUpon();

        pttUri = pttBuilder.build();

        Cursor pttCursor = resolver.query(pttUri, PTT_PROJECTION, Data.DATA1 + "=?"
                + " and (" + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                + Data.MIMETYPE + " = '" + "vnd.android.cursor.item/vnd.iden20.profile" + "')",
                new String[] { String.valueOf(number) }, null);

        return pttCursor;
    }

    public static Uri getContactByPTT(ContentResolver resolver, String number) {

        Uri pttUri = Data.CONTENT_URI;
        Builder pttBuilder = pttUri.buildUpon();

        pttUri = pttBuilder.build();

        Cursor pttCursor = resolver.query(pttUri, PTT_PROJECTION, Data.DATA1 + "=?"
                + " and (" + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                + Data.MIMETYPE + " = '" + "vnd.android.cursor.item/vnd.iden20.profile" + "')",
                new String[] { String.valueOf(number) }, null);

        // Only the first matching row is used. With no match or a null cursor the result stays
        // null. The finally block closes the cursor on every path.
        Uri personUri = null;
        try {
            if (pttCursor != null && pttCursor.moveToFirst()) {
                long personId = pttCursor.getLong(PTT_CONTACT_ID_COLUMN);
                Uri tempUri = Uri.parse("content://com.android.contacts/contacts");
                personUri = ContentUris.withAppendedId(tempUri, personId);
            }
        } finally {
            if (pttCursor != null)
                pttCursor.close();
        }
        return personUri;
    }

    public static void queryCalls(AsyncQueryHandler asyncHandler) {
        String selection = "numbertype" + "<>" + 1003;
        // Drops a still-pending query with the same token, so results from an older request are
        // not delivered after this one starts.
        asyncHandler.cancelOperation(QUERY_CALLS_TOKEN);
        // The provider places the selection inside parentheses, so this text closes that group and
        // adds a GROUP BY. The clause becomes numbertype<>1003) group by (number, which gives one
        // row per number, with groups sorted by date descending.
        selection = selection + ") group by (" + "number";
        asyncHandler.startQuery(QUERY_CALLS_TOKEN, null, IdenCalls.CONTENT_URI,
                CALL_LOG_PROJECTION, selection, null, "date DESC");
    }

    public static void queryContacts(AsyncQueryHandler asyncHandler) {
        asyncHandler.cancelOperation(QUERY_CONTACTS_TOKEN);

        String[] projection = CONTACTS_SUMMARY_PROJECTION;

        Uri uri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        String selection = CONTACT_SELECTION;
        // Below API level 14 the rows are grouped by data1, giving one row per number. From 14 on
        // no grouping is added, so a number stored on several rows can appear more than once.
        int versionNumber = Build.VERSION.SDK_INT;
      if (versionNumber < 14) {
          selection = selection + ") group by (" + Data.DATA1;
      }

        String order = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        asyncHandler.startQuery(QUERY_CONTACTS_TOKEN, null, uri, projection, selection, null,
                order);
    }

    /**
     * A synchronous variant that groups by contact_id at every API level, giving one row per
     * contact, sorted by display name with locale-aware collation. The caller must close the
     * cursor.
     */
    public static Cursor getContactsCursor(ContentResolver resolver) {
            String[] projection = CONTACTS_SUMMARY_PROJECTION;

        Uri uri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        String selection = CONTACT_SELECTION;
        selection = selection + ") group by (" + "contact_id ";
        String order = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        return resolver.query(uri, projection, selection, null, order);
    }

    /*
     * This method could result strange results if multiple calls are happening
     * at the same time. For example, group call + private call.
     */
    public static void addPTXToCallLog(Context context, String text, int subtype) {
        // Requires DispatchCallTracker.newInstance to have run first, since getInstance returns
        // null until then. When the number is empty, for example because only a group connection
        // was alive, nothing is written; the case is only logged.
        String from = DispatchCallTracker.getInstance().getLastPTT();
        if (TextUtils.isEmpty(from)) {
            OLog.e(TAG, "we are asked to save ptx while the ptt number is not available for last call");
            OLog.e(TAG, "are we in group call?");
        } else {
            CallerInfo ci = new CallerInfo();
            ci.phoneNumber = from;
            ci.numberType = 1004;
            if (subtype == SUBTYPE_PTX_MYINFO) {
                MyInfo.newMyInfoReceived(context, from, text);
            }

            // The entry is stamped with the current time, and its direction comes from the
            // foreground call's connections.
            IdenCalls.addPTXCall(ci, context, from, 0,
                    ContactUtils.getLastCallOriginatorDirection(), System.currentTimeMillis(), 3, subtype, text);
        }
    }

    /**
     * Walks the foreground call's connections from last to first and decides on the first non-null
     * one. A PrivateCallConnection gives INCOMING_TYPE or OUTGOING_TYPE according to isIncoming;
     * any other type ends the loop with no result. For example, [outgoing private, null] skips
     * index 1 and returns OUTGOING_TYPE.
     */
    private static int getLastCallOriginatorDirection()
    {
        int result = -1;

        Dispatch dispatchPhone = MainApp.getInstance().getIpDispatch();

        if (dispatchPhone != null) {
            DispatchCall call = dispatchPhone.getForegroundDispatchCall();

            if (call != null) {
                List<DispatchConnection> cons = call.getConnections();

                if (cons != null) {

                    for (int i = cons.size() - 1; i >= 0; i--) {
                        DispatchConnection c = cons.get(i);

                        if (c != null) {
                            if (c instanceof PrivateCallConnection) {
                                result = c.isIncoming() ? Calls.INCOMING_TYPE
                                        : Calls.OUTGOING_TYPE;
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Reached when there is no dispatch, no foreground call, no connection list, or when the
        // last non-null connection is not a private call.
        if (result == -1) {
            /*
             * Default to incoming type
             */
            OLog.w(TAG, "Could not determine last originating call direction, assuming incoming");
            result = Calls.INCOMING_TYPE;
        }

        return result;
    }

}
