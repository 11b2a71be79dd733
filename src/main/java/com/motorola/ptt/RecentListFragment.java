/*
 * Shows the recent PTT call list as a grouped list fragment, with menus to dial, alert, join
 * talkgroups, add or view contacts and delete entries. Rows come from one of two stores. When the
 * device profile is both PTT capable and talkgroup capable, the platform call log is queried with
 * the wider projection that adds qchat_call_type and group_address. Otherwise the app's own
 * call-log provider is queried, and on PTT-capable devices matching native calls are first copied
 * into it by a background thread. An AsyncQueryHandler hands the cursor to RecentCallsAdapter,
 * which groups consecutive rows by number, binds them and resolves contacts on a low-priority
 * worker thread that fills shared caches and asks the UI thread to redraw. A content observer on
 * contacts and the call log clears those caches, re-syncs and requeries, but only for changes more
 * than ten whole seconds after the previous one.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.calls.provider.IdenCallLogContract;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.model.GroupingListAdapter;
import com.motorola.ptt.sync.ContactManager;
import com.motorola.ptt.ui.PttQuickContactBadge;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class RecentListFragment extends SherlockListFragment
        implements View.OnCreateContextMenuListener{

    private static String TAG = "RecentCallListActivity";

    /**
     * Column positions shared by CALL_LOG_PROJECTION and NATIVE_CALL_LOG_PROJECTION. Indices 0 to
     * 7 hold in both arrays, while 8 and 9 exist only in the native projection, so the QCHAT_*
     * indices may be read only from platform call-log cursors.
     */
    static final int ID_COLUMN_INDEX = 0;
    static final int NUMBER_COLUMN_INDEX = 1;
    static final int DATE_COLUMN_INDEX = 2;
    static final int DURATION_COLUMN_INDEX = 3;
    static final int CALL_TYPE_COLUMN_INDEX = 4;
    static final int CALLER_NAME_COLUMN_INDEX = 5;
    static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
    static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;
    static final int QCHAT_CALL_TYPE_COLUMN_INDEX = 8;
    static final int QCHAT_GROUP_ADDR_COLUMN_INDEX = 9;

    /**
     * Ids for context-menu items. The items added together to any one menu built in
     * onCreateContextMenu have distinct ids, and onContextItemSelected dispatches on them.
     */
    private static final int MENU_ITEM_DELETE_ALL = 2;
    private static final int MENU_ITEM_SENDALERT = 1;
    private static final int MENU_ITEM_DC = 2;
    private static final int MENU_ITEM_DELETE = 3;
    private static final int MENU_ITEM_VIEW_CONTACTS = 3;
    private static final int MENU_ITEM_ADD_CONTACTS = 4;
    private static final int MENU_ITEM_VIEW_CONTACTS_CONTEXT = 5;
    private static final int MENU_ITEM_PTT_GROUP = 6;
    private static final int MENU_ITEM_VIEW_GROUP = 7;
    private static final int MENU_ITEM_JOIN_GROUP = 8;

    /**
     * Projection for the app's own call-log provider. It stops at the cached number label, so
     * cursors from that provider have no column 8 or 9.
     */
    static final String[] CALL_LOG_PROJECTION = new String[] {
        CallLog.Calls._ID,
        CallLog.Calls.NUMBER,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.TYPE,
        CallLog.Calls.CACHED_NAME,
        CallLog.Calls.CACHED_NUMBER_TYPE,
        CallLog.Calls.CACHED_NUMBER_LABEL,
    };

    /**
     * Projection for the platform call log on talkgroup-capable devices. It adds the raw columns
     * qchat_call_type and group_address, read as QCHAT_CALL_TYPE_COLUMN_INDEX and
     * QCHAT_GROUP_ADDR_COLUMN_INDEX.
     */
    static final String[] NATIVE_CALL_LOG_PROJECTION = new String[] {
        CallLog.Calls._ID,
        CallLog.Calls.NUMBER,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.TYPE,
        CallLog.Calls.CACHED_NAME,
        CallLog.Calls.CACHED_NUMBER_TYPE,
        CallLog.Calls.CACHED_NUMBER_LABEL,
        "qchat_call_type",
        "group_address"
    };

    /**
     * Read through PERSON_ID_COLUMN_INDEX to MATCHED_NUMBER_COLUMN_INDEX below, which follow this
     * array's order.
     */
    static final String[] PHONES_PROJECTION = new String[] {
        "_id",
        "display_name",
        "type",
        "label",
        "number"
        };

    /**
     * Projection for contact data rows, read with the SUMMARY_* indices. Slot 8 is data3 here,
     * while the native variant below has data1 in the same slot; either one is stored as
     * ContactInfo.number.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        "_id",
        "display_name",
        "starred",
        "times_contacted",
        "contact_presence",
        "photo_id",
        "lookup",
        "contact_id",
        "data3"
    };

    static final String[] NATIVE_CONTACTS_SUMMARY_PROJECTION = new String[] {
        "_id",
        "display_name",
        "starred",
        "times_contacted",
        "contact_presence",
        "photo_id",
        "lookup",
        "contact_id",
        "data1"
    };

    /**
     * SUMMARY_CONTACT_ID_COLUMN_INDEX gives the aggregate contact id that becomes
     * ContactInfo.personId, which is not the data-row id at index 0.
     */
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

    static final int PERSON_ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX = 1;
    static final int PHONE_TYPE_COLUMN_INDEX = 2;
    static final int LABEL_COLUMN_INDEX = 3;
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    /**
     * Photo id 0 means no photo: queryPhoto returns early for it, and bindView only loads photos
     * for ids above 0.
     */
    private static final int DEFAULT_PHOTOID = 0;

    /**
     * Tokens for the AsyncQueryHandler. Reusing QUERY_TOKEN lets startCallLogDatabaseQuery cancel
     * a load that has not started yet before it issues a new one.
     */
    private static final int QUERY_TOKEN = 53;
    private static final int UPDATE_TOKEN = 54;


    /**
     * Registered on two URIs in onCreate and unregistered once in onDestroy.
     */
    private ContactsObserver mContactObserver;
    /**
     * Number handed to the add-contact flow, with a '#' prefixed for talkgroup rows.
     */
    private String mAddNumber;

    /**
     * Assigned in onCreateOptionsMenu and enabled by onQueryComplete when the last load returned
     * rows. isClearMenuItemEnabled keeps that state so that a newly inflated menu starts with it.
     */
    private MenuItem clearMenuItem;
    private boolean isClearMenuItemEnabled;

    RecentCallsAdapter mAdapter;
    /**
     * Set in onPause and cleared in onResume. While it is set, ContactsObserver still clears the
     * caches but does not notify the adapter.
     */
    private boolean activityPaused = false;

    private QueryHandler mCallLogDatabaseQueryHandler;
    /*
     * Native PTT calls already copied into the local call log, keyed by date.
     * Used to delete the copies whose native call-log entry has been removed.
     */
    private static HashMap<Long, Long> mNativePttCallsMap = new HashMap<Long, Long>();
    /**
     * Scratch list for one copyNativePttCallsToDb pass. It starts with every date in
     * mNativePttCallsMap and loses each date still present in the native log; the dates that
     * remain are deleted from the local log. It is static like the map, so every instance in the
     * process shares both.
     */
    private static ArrayList<Long> mPreDeleteCallsList = new ArrayList<Long>();
    /**
     * Set by ContactsObserver on every change. onResume uses it to re-sync and requery for changes
     * that were not acted on at once, and it is cleared after a requery starts.
     */
    private boolean isContactObserverDataChanged = false;
    /**
     * Ids of platform call-log rows bound by the adapter in talkgroup-capable mode. One id is
     * appended on every bind, repeats included, and clearRecentItems deletes exactly these ids.
     */
    private ArrayList<Long> nativeCallIds = new ArrayList<Long>();

    /**
     * Builds the adapter and the query handler and registers for contact and call-log changes. On
     * devices that keep their own copy of native PTT calls, it also starts the first copy on a
     * background thread. setRetainInstance keeps this instance, with its adapter, caches and
     * registrations, across activity re-creation, so this runs once per fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new RecentCallsAdapter();
        setListAdapter(mAdapter);

        // The handler is built from the activity; its worker thread and CatchingWorkerHandler are
        // set up inside its constructor.
        mCallLogDatabaseQueryHandler = new QueryHandler(getActivity());

        // Create listener for contact database changes
        mContactObserver = new ContactsObserver();
        // The same observer is registered with notifyForDescendants true, here for phone data and
        // below for the call log, so a change to any row under either URI reaches
        // ContactsObserver.onChange.
        getActivity().getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, mContactObserver);

        if (DeviceProfile.mPttCapable) {
            getActivity().getContentResolver().registerContentObserver(CallLog.CONTENT_URI, true, mContactObserver);
        }

        setHasOptionsMenu(true);
        setRetainInstance(true);

        // Only devices that are PTT capable but not talkgroup capable read their list from the
        // app's provider, so only they copy native PTT calls into it. The copy runs on its own
        // thread because it queries both providers.
        if (DeviceProfile.mPttCapable && !DeviceProfile.mIdenTalkGroupCapable) {
            new Thread(new Runnable() {
                public void run() {
                    copyNativePttCallsToDb();
                }
            }).start();
        }

        // The clear item stays disabled until a query reports at least one row.
        isClearMenuItemEnabled = false;
    }

    /**
     * Seeds mPreDeleteCallsList with every date already copied, as the starting set of deletion
     * candidates. It appends without clearing, so it relies on deleteCallsToSyncWithNative having
     * emptied the list at the end of the previous pass.
     */
    public void getPreDeleteCallsList() {
        if(mNativePttCallsMap != null && mNativePttCallsMap.size() > 0){
            Long[] keys = new Long[mNativePttCallsMap.size()];
            Long[] keys1 = mNativePttCallsMap.keySet().toArray(keys);
            for(int i =0; i < keys1.length; i++){
                mPreDeleteCallsList.add(keys1[i]);
            }
        }
    }

    /**
     * Mirrors native PTT calls into the app's call-log provider, then drops local copies whose
     * native rows are gone. It is synchronized on this fragment, so the threads started from
     * onCreate, onResume and ContactsObserver run one pass at a time against the shared map and
     * list.
     */
    public synchronized void copyNativePttCallsToDb() {
        OLog.v(TAG, "copyNativePttCallsToDb");
        getPreDeleteCallsList();
        // Uses the application's resolver, so a pass running on its own thread does not need the
        // fragment's activity.
        ContentResolver resolver = MainApp.getInstance().getContentResolver();
        String phoneProj =  NATIVE_CALL_LOG_PROJECTION[NUMBER_COLUMN_INDEX];
        String typeProj = NATIVE_CALL_LOG_PROJECTION[CALL_TYPE_COLUMN_INDEX];
        String dateProj = NATIVE_CALL_LOG_PROJECTION[DATE_COLUMN_INDEX];
        String nameProj = NATIVE_CALL_LOG_PROJECTION[CALLER_NAME_COLUMN_INDEX];
        String numberLabelProj = NATIVE_CALL_LOG_PROJECTION[CALLER_NUMBERLABEL_COLUMN_INDEX];
        String durationProj = NATIVE_CALL_LOG_PROJECTION[DURATION_COLUMN_INDEX];
        String qchatTypeProj = NATIVE_CALL_LOG_PROJECTION[QCHAT_CALL_TYPE_COLUMN_INDEX];
        // Selects native rows whose qchat_call_type is 1 or 2 and whose number matches the LIKE
        // pattern '_%*_%*_%'. That pattern means at least one character, a '*', at least one
        // character, another '*' and at least one more character: 12*345*6 matches and 12345 does
        // not.
        String selection = "(" + qchatTypeProj + " == 1 or " + qchatTypeProj + " == 2)" +
                " AND " + phoneProj + " LIKE " + "'_%*_%*_%'";
        String sortOrder = dateProj + " DESC";

        Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, NATIVE_CALL_LOG_PROJECTION, selection, null, sortOrder );

        if(c != null){
            try{
                while(c.moveToNext()) {
                    String number = c.getString(c.getColumnIndex(phoneProj));
                    long date = c.getLong(c.getColumnIndex(dateProj));
                    int duration = c.getInt(c.getColumnIndex(durationProj));
                    int type = c.getInt(c.getColumnIndex(typeProj));
                    String name = c.getString(c.getColumnIndex(nameProj));

                    // Maps the native type into the local provider's numbering: 1 becomes 1001, 2
                    // becomes 1002 and any other value is kept, although the selection only admits
                    // 1 and 2.
                    int qchat_call_type = c.getInt(c.getColumnIndex(qchatTypeProj));
                    int callType;
                    if (qchat_call_type == 1)
                        callType = 1001;
                    else if(qchat_call_type == 2)
                        callType = 1002;
                    else
                        callType = qchat_call_type;

                    String numberLable = c.getString(c.getColumnIndex(numberLabelProj));

                    // The CallerInfo carries the cached name, the mapped type and the label, which
                    // addCall stores with the copy.
                    CallerInfoAsyncQuery.CallerInfo ci = new CallerInfoAsyncQuery.CallerInfo();
                    ci.name = name;
                    ci.numberType = callType;
                    ci.numberLabel = numberLable;

                    // The date is still in the native log, so it is no longer a deletion
                    // candidate. Long.valueOf makes the call plainly remove(Object), which removes
                    // the element equal to this date rather than one at an index.
                    if(mPreDeleteCallsList.contains(date)) {
                        mPreDeleteCallsList.remove(Long.valueOf(date));
                    }

                    // The date is the key that identifies a copied call. A date already in the map
                    // was handled by an earlier pass or row, so only new dates go on to be copied,
                    // and two native calls with the same date count as one.
                    if(!mNativePttCallsMap.containsKey(date)) {
                        mNativePttCallsMap.put(date, date);
                    } else {
                        // call exists in the map; continue
                        continue;
                    }

                    // Reads the dates of every local row whose number has the same pattern; this
                    // runs once for each new native date.
                    Cursor cursor = resolver.query(IdenCallLogContract.IdenCalls.CONTENT_URI,
                            CALL_LOG_PROJECTION, "number LIKE " + "'_%*_%*_%'",
                            null, "date DESC");

                    if(cursor != null) {
                        ArrayList<Long> mCallsDateList = new ArrayList<Long>();
                        while(cursor.moveToNext()) {
                            mCallsDateList.add(cursor.getLong(DATE_COLUMN_INDEX));
                        }
                        cursor.close();

                        // if the call exists any where in the database, don't copy
                        if(mCallsDateList.contains(date)) {
                            continue;
                        }

                        IdenCallLogContract.IdenCalls.addCall(ci, MainApp.getInstance().getApplicationContext(),
                                number, 0, type, date, duration);
                    } else {
                        // If the local query returns null, the call is copied without the
                        // duplicate-date check.
                        IdenCallLogContract.IdenCalls.addCall(ci, MainApp.getInstance().getApplicationContext(),
                                number, 0, type, date, duration);
                    }
                }
            }
            finally{
                // The finally block closes the native cursor even if copying a row throws.
                if(c != null && !c.isClosed()) c.close();
            }
        }

        if(c != null && !c.isClosed()) c.close();

        // Runs after the scan, when mPreDeleteCallsList holds only dates that no longer appear in
        // the native log.
        deleteCallsToSyncWithNative();
    }

    /**
     * Deletes from the local provider every row whose date remains in mPreDeleteCallsList. It also
     * removes those dates from mNativePttCallsMap, so a call that reappears would be copied again.
     * For example, a list of 1000 and 2000 builds '1000,2000,', loses the last comma and deletes
     * with ' date IN(1000,2000)'; an empty list deletes nothing.
     */
    public void deleteCallsToSyncWithNative() {
        StringBuilder sb = new StringBuilder();
        if(mPreDeleteCallsList != null && mPreDeleteCallsList.size() > 0) {
            for(int loop = 0; loop < mPreDeleteCallsList.size(); loop++){
                long date = mPreDeleteCallsList.get(loop);
                sb.append(date+",");
                //also remove the call from mNativePttCallsMap
                mNativePttCallsMap.remove(date);
            }

            // Cleared so that the next getPreDeleteCallsList starts from an empty list.
            mPreDeleteCallsList.clear();
        }
        if(!TextUtils.isEmpty(sb)) {
            sb.deleteCharAt(sb.lastIndexOf(","));
            String selection = " date IN(" + sb.toString() + ")";
            MainApp.getInstance().getContentResolver().delete(IdenCallLogContract.IdenCalls.CONTENT_URI,
                    selection, null);
        }
    }

    static RecentListFragment newInstance() {
        RecentListFragment f = new RecentListFragment();
        return f;
    }

    /**
     * Inflates the fragment's own layout. For getListView to work, this layout must contain a
     * ListView with the id android.R.id.list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recent_list_fragment, container, false);
        return v;
    }

    /**
     * Runs once the view exists, so getListView is available. The fragment itself supplies the
     * context menu for long-pressed rows.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        ListView list = getListView();
        list.setOnCreateContextMenuListener(this);
        list.setFocusable(true);
    }

    /**
     * Catches up on changes that ContactsObserver flagged, clears the new flag on missed calls and
     * broadcasts a request to clear call-log notifications. Setting mPreDrawListener to null makes
     * the next bindView arm a fresh pre-draw listener, which restarts the contact worker that
     * onPause stopped.
     */
    @Override
    public void onResume() {
        // check for native call changes
        if(isContactObserverDataChanged) {
            if(DeviceProfile.mPttCapable && !DeviceProfile.mIdenTalkGroupCapable) {
                new Thread(new Runnable() {
                    public void run() {
                        copyNativePttCallsToDb();
                    }
                }).start();
            }

            startCallLogDatabaseQuery();
            isContactObserverDataChanged = false;
        }

        resetNewCallsFlag();
        super.onResume();
        if (mAdapter != null) {
            mAdapter.mPreDrawListener = null;
        }
        activityPaused = false;

        // Cancel any notifications for new call log entries when this list is opened
        Intent i = new Intent("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
        getActivity().sendBroadcast(i);
    }

    /**
     * Marks the adapter as loading so the empty view stays hidden, and cancels a query still
     * pending under QUERY_TOKEN so an older result cannot replace a newer one. It then starts an
     * asynchronous load whose cursor arrives in QueryHandler.onQueryComplete.
     */
    private void startCallLogDatabaseQuery() {
        OLog.v(TAG, "startQuery");
        mAdapter.setLoading(true);
        // Cancel any pending queries
        mCallLogDatabaseQueryHandler.cancelOperation(QUERY_TOKEN);
        // Kick off the new query
        if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
            // In talkgroup-capable mode, the platform log is filtered to PTT rows (type 1 or 2
            // with the starred number pattern) or rows of qchat_call_type 8, which pass whatever
            // their number. The other mode reads every row of the app's provider.
            mCallLogDatabaseQueryHandler.startQuery(QUERY_TOKEN, null, CallLog.Calls.CONTENT_URI,
                    NATIVE_CALL_LOG_PROJECTION,
                    "((qchat_call_type == 1 or qchat_call_type == 2)" +
                    " AND " + CallLog.Calls.NUMBER + " LIKE " + "'_%*_%*_%')"+
                    " OR qchat_call_type == 8",
                    null, CallLog.Calls.DEFAULT_SORT_ORDER);
        } else {
            mCallLogDatabaseQueryHandler.startQuery(QUERY_TOKEN, null, IdenCallLogContract.IdenCalls.CONTENT_URI,
                    CALL_LOG_PROJECTION, null, null, "date DESC");
        }
    }
    private void callContact(String number) {
        PttUtils.dialPrivate(getActivity(), number);
    }

    private void callTalkgroup(String number) {
        PttUtils.dialGroup(getActivity(), number);
    }

    /**
     * Numbers starting with '#' are skipped, so no alert is sent to them.
     */
    private void alertContact(String number) {
        if (!number.startsWith("#")) {
            PttUtils.dialCallAlert(getActivity(), number);
        }
    }

    /**
     * Marks missed calls as seen by setting new to 0 on rows with type MISSED_TYPE and new = 1, in
     * whichever store the list reads. The update runs on the handler's worker thread, and nothing
     * is done with its result.
     */
    private void resetNewCallsFlag() {
        // Reset the new flag of missed calls
        StringBuilder where = new StringBuilder();
        where.append(android.provider.CallLog.Calls.TYPE);
        where.append("=");
        where.append(android.provider.CallLog.Calls.MISSED_TYPE);
        where.append(" AND ");
        where.append(android.provider.CallLog.Calls.NEW);
        where.append("=1");

        ContentValues values = new ContentValues(1);
        values.put(android.provider.CallLog.Calls.NEW, "0");

        if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
            mCallLogDatabaseQueryHandler.startUpdate(UPDATE_TOKEN, null, CallLog.Calls.CONTENT_URI, values,
                    where.toString(), null);
        } else {
            mCallLogDatabaseQueryHandler.startUpdate(UPDATE_TOKEN, null,
                    IdenCallLogContract.IdenCalls.CONTENT_URI, values, where.toString(), null);
        }
    }

    /**
     * Starts a call-log load each time the menu is built, then inflates the menu. The first item
     * of the inflated menu is taken as the clear item, so the menu resource must keep it first; it
     * starts enabled or disabled from the last known query result. The invite item is removed when
     * that feature is off.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        startCallLogDatabaseQuery();
        inflater.inflate(R.menu.recent_menu, menu);
        clearMenuItem = menu.getItem(0);
        clearMenuItem.setEnabled(isClearMenuItemEnabled);
        if (!MainApp.isInviteFriendsFeatureOn()) {
            menu.removeItem(R.id.inviteItem);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * In talkgroup-capable mode, deletes only the platform rows whose ids were collected in
     * nativeCallIds; for example, ids 5 and 7 give '_id IN (5,7)', and other platform call-log
     * rows stay. Otherwise it deletes every row with an id from the app's provider. It then
     * removes the saved early-wakeup target preference and empties all adapter caches.
     */
    private void clearRecentItems() {
        if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
            String delString = composeNativeCallDelSelection();
            getActivity().
                getContentResolver().
                    delete(android.provider.CallLog.Calls.CONTENT_URI, "_id IN (" + delString + ")", null);
        } else {
            getActivity().
            getContentResolver().
                delete(IdenCallLogContract.IdenCalls.CONTENT_URI, "_id is not null", null);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().remove("preference_early_wakeup_target").commit();

        mAdapter.clearAllCache();
    }

    /**
     * Returns true for the items handled here and passes any other id to the superclass. The clear
     * item deletes only after the user confirms in a dialog.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.myinfoItem:
                Intent myInfoActivityIntent = new Intent(getActivity(), MyInfoActivity.class);
                startActivity(myInfoActivityIntent);
                break;
            case R.id.settingsItem:
                Intent settingsActivityIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsActivityIntent);
                break;
            case R.id.inviteItem:
                MainActivity.createInviteFriendDialog(getActivity());
                break;
            case R.id.helpItem:
                Intent helpActivityIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(helpActivityIntent);
                break;
            case R.id.clearItem:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.menu_clear)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.recent_items_delete_confirm)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        clearRecentItems();
                                    }
                                })
                        .create().show();
                break;
                default:
                    return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Joins nativeCallIds with commas and drops the trailing one, so ids 5, 7 and 5 give '5,7,5'.
     * With no ids it returns an empty string.
     */
    private String composeNativeCallDelSelection() {
        StringBuilder selBuilder = new StringBuilder();
        if(nativeCallIds.size() > 0) {
            for(int i =0; i<nativeCallIds.size(); i++) {
                selBuilder.append(String.valueOf(nativeCallIds.get(i))+",");
            }
        }

        String formatter = selBuilder.toString();
        if(!TextUtils.isEmpty(formatter)) {
            formatter = formatter.substring(0, formatter.lastIndexOf(","));
        }
        return formatter;
    }

    /**
     * Builds the long-press menu from the row's type. Without talkgroup capability, a type 1003
     * row gets group actions and is titled from the contact cache or as '#' plus its number. With
     * talkgroup capability, a type 8 row gets only the group call and is looked up by its group
     * address. Every other row gets private call, alert, and view or add contact, and every menu
     * ends with the remove item. Contact presence comes only from the adapter cache, so a number
     * whose lookup has not finished or found nothing shows the add item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo;
        try {
            // menuInfo is an AdapterContextMenuInfo only when the menu comes from an AdapterView
            // such as this list; in any other case no menu is built.
            adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfo", e);
            return;
        }

        // The adapter's item for a position is its cursor; a null result leaves the menu empty.
        Cursor cursor = (Cursor) mAdapter.getItem(adapterMenuInfo.position);
        if (cursor != null) {
            final int number_type;
            if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                number_type = cursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX);
            } else {
                number_type = cursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
            }
            if(number_type == 1003 && !DeviceProfile.mIdenTalkGroupCapable) {
                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(number);
                boolean contactInfoPresent =
                        (cinfo == null || cinfo == ContactInfo.EMPTY) ? false : true;
                menu.add(0, MENU_ITEM_PTT_GROUP, 0, getString(R.string.Omega_PTT_group));
                if (contactInfoPresent) {
                    menu.setHeaderTitle(cinfo.name);
                    menu.add(0, MENU_ITEM_VIEW_GROUP, 0, getString(R.string.group_view));
                } else {
                    menu.setHeaderTitle("#" + number);
                    menu.add(0, MENU_ITEM_ADD_CONTACTS, 0, getString(R.string.menu_add));
                }
                // Join is offered only when the row's number differs, ignoring case, from the
                // current account's talkgroup.
                String currentTg = NdmAccount.getCurrentNdmAccount().getTalkgroup();
                if(!number.equalsIgnoreCase(currentTg))
                   menu.add(0, MENU_ITEM_JOIN_GROUP, 0, R.string.menu_joinAggregate);
            }else if(number_type == 8 && DeviceProfile.mIdenTalkGroupCapable){
                menu.add(0, MENU_ITEM_PTT_GROUP, 0, getString(R.string.Omega_PTT_group));
                String number = cursor.getString(QCHAT_GROUP_ADDR_COLUMN_INDEX);
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(number);
                boolean contactInfoPresent =
                        (cinfo == null || cinfo == ContactInfo.EMPTY) ? false : true;
                if (contactInfoPresent) {
                    menu.setHeaderTitle(cinfo.name);
                } else {
                    menu.setHeaderTitle("#" + number);
                }
            }else {
                menu.add(0, MENU_ITEM_DC, 0, getString(R.string.Omega_PTT));
                menu.add(0, MENU_ITEM_SENDALERT, 0, getString(R.string.Omage_Alert));

                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(number);
                boolean contactInfoPresent =
                        (cinfo == null || cinfo == ContactInfo.EMPTY) ? false : true;

                if (contactInfoPresent) {
                    menu.setHeaderTitle(cinfo.name);
                    menu.add(0, MENU_ITEM_VIEW_CONTACTS_CONTEXT, 0, getString(R.string.menu_view_contact));
                } else {
                    menu.setHeaderTitle(number);
                    menu.add(0, MENU_ITEM_ADD_CONTACTS, 0, getString(R.string.menu_add));
                }
            }
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.recentCalls_removeFromRecentList);
        }
    }

    /**
     * Acts on the item chosen from the menu built above. The parameter is the platform MenuItem,
     * unlike the options-menu callbacks, which take the action-bar library's type. Delete, add,
     * view and join return true at once; the call and alert cases break out and end at the
     * superclass call, as do ids not handled here.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfoIn", e);
            return false;
        }
        switch (item.getItemId()) {
            // This moves the adapter cursor to the row the menu was built for. Group members
            // follow it in cursor order. For example, a group of three with ids 10, 9 and 8 gives
            // "10,9,8".
            case MENU_ITEM_DELETE: {
                Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                int groupSize = 1;
                // A header row stands for its whole group, so each member's id is collected; a
                // single row contributes only its own id.
                if (mAdapter.isGroupHeader(menuInfo.position)) {
                    groupSize = mAdapter.getGroupSize(menuInfo.position);
                }
                ArrayList<Long> valuesForNative = new ArrayList<Long>(groupSize);

                if (cursor != null) {
                    StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < groupSize; i++) {
                        // The comma is written before moving to the next row, and the isAfterLast
                        // checks stop the list from growing past the end of the cursor.
                        if (i != 0 && !cursor.isAfterLast()) {
                            sb.append(",");
                            cursor.moveToNext();
                        }
                        if (!cursor.isAfterLast()) {
                            long id = cursor.getLong(ID_COLUMN_INDEX);
                            sb.append(id);
                        }
                    }
                    // The ids are deleted from whichever store the list reads; no requery is
                    // started here.
                    if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                        getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID
                                    + " IN (" + sb + ")", null);
                    } else {
                        getActivity().getContentResolver().delete(IdenCallLogContract.IdenCalls.CONTENT_URI, "_id"
                                    + " IN (" + sb + ")", null);
                    }
                }
                return true;
            }

            case MENU_ITEM_DC:
            case MENU_ITEM_PTT_GROUP: {
                // Both call items dial the group's last row: the loop advances groupSize - 1
                // times, for example three times for the header of a group of four.
                Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                int groupSize = 1;
                if (mAdapter.isGroupHeader(menuInfo.position)) {
                    groupSize = mAdapter.getGroupSize(menuInfo.position);
                }

                if (cursor != null) {
                    // Move cursor to the last element in the group.
                    for (int i = 0; i < groupSize; i++) {
                        if (i != 0) {
                            cursor.moveToNext();
                        }
                    }
                    if(item.getItemId() == MENU_ITEM_DC) {
                        if (!cursor.isAfterLast()) {
                            String number = cursor.getString(NUMBER_COLUMN_INDEX);
                            if (!TextUtils.isEmpty(number)) {
                                callContact(number);
                            }
                        }
                    } else {
                        // Group calls use group_address in talkgroup-capable mode and the row's
                        // number otherwise.
                        if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                            if (!cursor.isAfterLast()) {
                                String number = cursor.getString(QCHAT_GROUP_ADDR_COLUMN_INDEX);
                                 if (!TextUtils.isEmpty(number)) {
                                     callTalkgroup(number);
                                }
                            }
                        } else {
                            if (!cursor.isAfterLast()) {
                                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                                 if (!TextUtils.isEmpty(number)) {
                                     callTalkgroup(number);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case MENU_ITEM_SENDALERT: {
                // The alert also targets the group's last row, read from the number column, and
                // alertContact ignores numbers that start with '#'.
                Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                int groupSize = 1;
                if (mAdapter.isGroupHeader(menuInfo.position)) {
                    groupSize = mAdapter.getGroupSize(menuInfo.position);
                }

                if (cursor != null) {
                    // Move cursor to the last element in the group.
                    for (int i = 0; i < groupSize; i++) {
                        if (i != 0) {
                            cursor.moveToNext();
                        }
                    }
                    if(!cursor.isAfterLast()) {
                        String dispatchNumber = cursor.getString(NUMBER_COLUMN_INDEX);
                        if (!TextUtils.isEmpty(dispatchNumber)){
                            alertContact(dispatchNumber);
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_ADD_CONTACTS: {
                // Rows of type 1003 or 8 get a '#' prefix before the add-contact flow, the same
                // form used for group numbers elsewhere in this class.
                Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                mAddNumber = cursor.getString(NUMBER_COLUMN_INDEX);
                final int number_type;
                if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                    number_type = cursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX);
                } else {
                    number_type = cursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
                }
                if(number_type == 1003 || number_type == 8){
                    mAddNumber = "#" + mAddNumber;
                }
                ContactUtils.addContact(getActivity(), "insert contact", mAddNumber);
                return true;
            }
            case MENU_ITEM_VIEW_CONTACTS_CONTEXT: {
                // This item is only added when the cache held a contact for the number, so
                // cinfo.personId names the contact to open. The detail screen gets a Contacts
                // content URI built from that id.
                Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(number);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cinfo.personId);
                Intent intent = new Intent(getActivity(), ContactsDetailActivity.class).setData(uri);
                startActivity(intent);
                return true;
            }
            case MENU_ITEM_VIEW_GROUP: {
                // Reads the number from the column that matches the row's type and opens the group
                // detail screen with the cached contact's id under the extra "id".
                Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                final int number_type;
                if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                    number_type = cursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX);
                } else {
                    number_type = cursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
                }
                String number;
                if (number_type == 1003) {
                    number = cursor.getString(NUMBER_COLUMN_INDEX);
                } else {
                    number = cursor.getString(QCHAT_GROUP_ADDR_COLUMN_INDEX);
                }
                ContactInfo cinfo = mAdapter.getCachedContactsDbContact(number);
                Intent intent = new Intent(getActivity(), TalkGroupDetailActivity.class).putExtra("id", cinfo.personId);
                startActivity(intent);
                return true;
            }
            case MENU_ITEM_JOIN_GROUP: {
                Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                joinGroup(number);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Prefixes '#' to the number and passes the activity's base context to PttUtils.joinGroup.
     */
    private void joinGroup(String numberToJoin){
        String number = "#" + numberToJoin;
        if(!TextUtils.isEmpty(number)){
            PttUtils.joinGroup(getActivity().getBaseContext(), number);
        }
    }

    /**
     * Returns the value in the first cursor row, which is the newest because both queries sort by
     * date descending, or null when the cursor is missing or empty. A talkgroup row (type 8 in
     * talkgroup-capable mode, 1003 otherwise) with a non-empty value also yields null.
     */
    private String getMostRecentEntryDispatchNumber() {
        String number = null;
        Cursor cursor = mAdapter.getCursor();
        if ((cursor != null) && (cursor.moveToPosition(0))) {
            boolean isTalkGroup = false;
            int data_column_index = -1;
            if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                if (cursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX) == 8){
                    isTalkGroup = true;
                    data_column_index = QCHAT_GROUP_ADDR_COLUMN_INDEX;
                }else{
                    data_column_index = NUMBER_COLUMN_INDEX;
                }
            } else {
                if (cursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX) == 1003)
                    isTalkGroup = true;
                data_column_index = NUMBER_COLUMN_INDEX;
            }

            if(data_column_index > 0){
                number = cursor.getString(data_column_index);
                if(!TextUtils.isEmpty(number) && isTalkGroup){
                    number = null;
                }
            }
        }
        return number;
    }
    /**
     * Stops the worker so that no contact queries run while the list is hidden. Requests still
     * queued stay in mRequests for the next start.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Kill the requests thread
        mAdapter.stopRequestProcessing();
        activityPaused = true;
    }

    /**
     * Releases resources in this order: the worker is stopped before the caches it writes are
     * cleared, then the adapter drops its cursor. The single unregister call removes the observer
     * from both URIs it was registered on in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OLog.v(TAG, "onDestroy called");
        // stop the thread
        mAdapter.stopRequestProcessing();
        // clear all data
        mAdapter.clearAllCache();
        mAdapter.changeCursor(null);
        // unregister the contacts observer
        getActivity().getContentResolver().unregisterContentObserver(mContactObserver);
    }

    /**
     * Deletes one row by id from the store the list reads and returns the number of rows deleted,
     * which is 0 if none matched.
     */
    private int deleteOneCalls(long callsId){
        int count = 0;
        ContentResolver resovler = getActivity().getContentResolver();
        if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
            count = resovler.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + callsId, null);
        } else {
            count = resovler.delete(IdenCallLogContract.IdenCalls.CONTENT_URI, "_id" + "=" + callsId, null);
        }
        return count;

    }

    /**
     * Tapping a group header expands or collapses it. Tapping any other row starts the early
     * wakeup for its number and opens the detail screen for the row id the list reports, in the
     * store the list reads.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mAdapter.isGroupHeader(position)) {
            // Handle the case where the user clicks on the group (expand all
            // the elements inside the group).
            mAdapter.toggleGroup(position);
        } else {
            // User just clicked on one element, just forward to the call
            // details.

            Cursor cursor = mAdapter.getCursor();
            int groupSize = 1;
            if (mAdapter.isGroupHeader(position)) {
                groupSize = mAdapter.getGroupSize(position);
            }
            if (cursor != null) {
                for (int i = 0; i < groupSize; i++) {
                    if (i != 0) {
                        cursor.moveToNext();
                    }
                }
                // The number comes from the adapter cursor's current row, and only a non-empty
                // number triggers the wakeup.
                String dispatchNumber = cursor.getString(NUMBER_COLUMN_INDEX);
                if (!TextUtils.isEmpty(dispatchNumber)){
                    MainApp.getInstance().startEarlyWakeupOfTarget(dispatchNumber);
                }
            }

            Intent intent = new Intent(getActivity(), RecentDetailActivity.class);

            if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                intent.setData(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id));
            } else {
                intent.setData(ContentUris.withAppendedId(IdenCallLogContract.IdenCalls.CONTENT_URI, id));
            }
            startActivity(intent);
        }
    }

    /**
     * Runs call-log queries and updates on AsyncQueryHandler's worker thread and delivers query
     * results on the thread that created it, the UI thread in onCreate. As an inner class it
     * reaches the fragment's mAdapter, clearMenuItem and getActivity directly.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<Activity> mActivity;

        /**
         * AsyncQueryHandler calls this from its own constructor, before mActivity is assigned, to
         * build the handler on its worker looper. Returning CatchingWorkerHandler puts every
         * operation under that handler's exception handling.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new CatchingWorkerHandler(looper);
        }

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<Activity>((Activity) context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
         // getActivity here is the fragment's method, so it returns null once the fragment has
         // left its activity.
         Activity activity = getActivity();

         // Enable the clear menu item only when there are entries
         int cnt = (cursor != null) ? cursor.getCount() : 0;
         // For example, a cursor of 12 rows enables the clear item, while an empty or null cursor
         // disables it.
         isClearMenuItemEnabled = (cnt > 0) ? true : false;
         clearMenuItem.setEnabled(isClearMenuItemEnabled);

         // Activity is gone or fragment is detached: close the cursor and return.
         if (activity == null || activity.isFinishing() || isDetached()) {
             if (cursor != null) {
                 cursor.close();
             }
             return;
         }

         final RecentCallsAdapter callsAdapter = mAdapter;
         // Clearing the loading flag lets the empty view show if the new cursor has no rows.
         callsAdapter.setLoading(false);
         callsAdapter.changeCursor(cursor);

        }

        /**
         * Wraps the standard worker so that disk I/O, full-database and corrupt-database errors
         * are logged instead of escaping the worker thread.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    // the database operation happens here
                    super.handleMessage(msg);
                } catch (SQLiteDiskIOException e) {
                    OLog.e(TAG, "Exception on background worker thread", e);
                } catch (SQLiteFullException e) {
                    OLog.e(TAG, "Exception on background worker thread", e);
                } catch (SQLiteDatabaseCorruptException e) {
                    OLog.e(TAG, "Exception on background worker thread", e);
                }
            }
        }
    }

    static final class CallIconInfo {
        int actionType;
        String displayName;
        String number;
        String number_type;
    }

    /**
     * View holder stored as each row view's tag by findAndCacheViews, so binding does not repeat
     * findViewById.
     */
    public static final class RecentCallsListItemViews {
        TextView line1View;
        TextView numberView;
        TextView dateView;
        ImageView iconView;
        ImageView callView;
        PttQuickContactBadge photoView;
        ImageView groupIndicator;
        TextView groupSize;
        ImageView ptxAttachmentIconView;
    }

    /**
     * Receives changes to phone data and, on PTT-capable devices, to the call log. Its Handler
     * belongs to the thread that builds the observer, the UI thread in onCreate, so onChange runs
     * there.
     */
    private class ContactsObserver extends ContentObserver {
        /**
         * Time of the previous onChange, updated on every call. It starts at 0, so the first
         * change always passes the throttle.
         */
        long lastSyncTime = 0;

        public ContactsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            isContactObserverDataChanged = true;
            // Integer division makes this true only after more than 10 whole seconds: a gap of
            // 10999 ms gives 10 and is skipped, while 11000 ms gives 11 and passes. Skipped
            // changes still set the flag for onResume and still move lastSyncTime, so a steady
            // stream of changes less than 11 s apart keeps being skipped.
            if((System.currentTimeMillis() - lastSyncTime)/1000 > 10) {
                // Flush cache of CallerInfo
                MainApp.getInstance().getMainServiceBinder().setCurrentCallerInfoCache(null);

                //Flush the cache of RecentCallsAdapter
                if (mAdapter != null) {
                    mAdapter.clearCache();
                    // Redraws only while not paused and only when selfChange is false; otherwise
                    // the cleared caches are refilled at the next bind.
                    if(!activityPaused) {
                        if(!selfChange) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // The re-copy and the requery both wait while a contact sync from the account is
                // in progress. In that case isContactObserverDataChanged stays true, so onResume
                // catches up later.
                if(DeviceProfile.mPttCapable && !DeviceProfile.mIdenTalkGroupCapable) {
                    if(!ContactManager.isSyncContactsFromAccountInProgress()) {
                        new Thread(new Runnable() {
                            public void run() {
                                copyNativePttCallsToDb();
                            }
                        }).start();
                    }
                }

                if(!ContactManager.isSyncContactsFromAccountInProgress()) {
                    startCallLogDatabaseQuery();
                    isContactObserverDataChanged = false;
                }
            }
            lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * Tag set on the photo badge in bindView, recording the row position and the photo id bound to
     * it.
     */
    static final class PhotoInfo {
        public int position;
        public long photoId;
        public PttQuickContactBadge photoView;

        public PhotoInfo(int pos, long id) {
            position = pos;
            photoId = id;
        }
    }

    /**
     * Result of a contact lookup, cached per number. EMPTY is a shared sentinel compared by
     * identity: it marks a number whose lookup was queued but found no contact, and no code here
     * fills in its fields.
     */
    static final class ContactInfo {
        public static ContactInfo EMPTY = new ContactInfo();
        public String name;
        public String number;
        public String formattedNumber;
        public int type;
        public String label;
        public String lookupKey;
        public long personId;
        public long photoId;
    }

    /**
     * One queued lookup: the row's number and position, plus the name, type and label the call log
     * had cached, which updateCallLog compares against.
     */
    static final class CallerInfoQuery {
        String number;
        int position;
        String name;
        int numberType;
        String numberLabel;
    }

    /**
     * Adapter over the call-log cursor that collapses runs of calls into expandable groups, binds
     * rows and resolves contact names and photos on its own worker thread. bindView caches and
     * queues requests, run drains the queue into queryContactsDatabase, and the worker posts
     * REDRAW to mHandler on the UI thread once the queue is empty. The worker starts through a
     * pre-draw listener armed in bindView and is stopped by the fragment in onPause and onDestroy.
     */
    final class RecentCallsAdapter extends GroupingListAdapter
            implements Runnable, ViewTreeObserver.OnPreDrawListener, View.OnClickListener {
        private static final int REDRAW = 1;

        private static final int START_THREAD = 2;

        /**
         * True until a query result arrives, so the empty view stays hidden during a load.
         */
        private boolean mLoading = true;
        /**
         * Picks the entry evicted from mDirtyPhotoData when that map is full.
         */
        private Random mRandom = new SecureRandom();

        // Reused when comparing numbers for grouping.
        private CharArrayBuffer mBuffer1 = new CharArrayBuffer(128);
        private CharArrayBuffer mBuffer2 = new CharArrayBuffer(128);

        /**
         * Set when bindView arms the pre-draw listener and cleared by the first onPreDraw, so each
         * arming sends one START_THREAD message.
         */
        private boolean mFirst;
        private Thread mCallerIdThread;

        /**
         * Upper bound on the entries in mPhotoData and mDirtyPhotoData; queryPhoto evicts one
         * entry before adding when a map is full. mContactsDbCache has no bound.
         */
        private static final int CACHE_SIZE = 100;

        /**
         * Contact lookups keyed by the number shown in the row, which for type 8 rows in
         * talkgroup-capable mode is the group address. The UI thread reads it and the worker
         * writes it, so every access locks the map.
         */
        HashMap<String, ContactInfo> mContactsDbCache = new HashMap<String, ContactInfo>();

        /**
         * FIFO of pending lookups. The list is also the monitor that the worker waits on and that
         * enqueueRequest notifies.
         */
        private final LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();
        /**
         * volatile so that the worker sees the write from stopRequestProcessing without taking a
         * lock.
         */
        private volatile boolean mDone;

        ViewTreeObserver.OnPreDrawListener mPreDrawListener = null;

        /**
         * Bound to the thread that builds the adapter, the UI thread. REDRAW rebinds the visible
         * rows from the refreshed caches, and START_THREAD starts the worker.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REDRAW:
                        notifyDataSetChanged();
                        break;

                    case START_THREAD:
                        startRequestProcessing();
                    default:
                        break;
                }
            }
        };

        /**
         * Reuse these icons for the calls list.
         */
        private Drawable mDrawableIncoming;
        private Drawable mDrawableOutgoing;
        private Drawable mDrawableMissed;
        private Drawable mDrawableIncomingAlert;
        private Drawable mDrawableOutgoingAlert;
        private Drawable mDrawableMissedAlert;
        private Drawable mDrawablePtxAttachment;
        private Drawable mDrawablePrivateCall;
        private Drawable mDrawableCallAlert;
        private Drawable mDrawableTalkGroup;
        private Drawable mDrawableTalGroupIconType;
        private Bitmap mDefaultPhoto;
        /**
         * Last known photo id for each number. It survives clearCache, so a row whose contact is
         * being looked up again can still show its previous photo.
         */
        private HashMap<String, Long> mDirtyPhotoId = new HashMap<String, Long>();
        /**
         * Decoded photos keyed by photo id. clearCache empties it, so the current lookups refill
         * it.
         */
        private HashMap<Long, Bitmap> mPhotoData = new HashMap<Long, Bitmap>();
        /**
         * Second copy of the decoded photos that clearCache leaves alone. It backs the fallback in
         * bindView and getPhotoData until clearAllCache empties it, and it shares mPhotoData's
         * lock.
         */
        private HashMap<Long, Bitmap> mDirtyPhotoData = new HashMap<Long, Bitmap>();

        /**
         * Loads every drawable and the default photo once, so binding reuses them. It uses the
         * fragment's getActivity and getResources, so the adapter can be built only while the
         * fragment is attached, as it is in onCreate.
         */
        public RecentCallsAdapter() {
            super(getActivity());

            mDrawableIncoming = getResources().getDrawable(
                    R.drawable.ic_call_log_list_incoming_call);
            mDrawableOutgoing = getResources().getDrawable(
                    R.drawable.ic_call_log_list_outgoing_call);
            mDrawableMissed = getResources()
                    .getDrawable(R.drawable.ic_call_log_list_missed_call);
            mDrawableIncomingAlert = getResources().getDrawable(
                    R.drawable.ic_call_log_list_incoming_alert);
            mDrawableOutgoingAlert = getResources().getDrawable(
                    R.drawable.ic_call_log_list_outgoing_alert);
            mDrawableMissedAlert = getResources().getDrawable(
                    R.drawable.ic_call_log_list_missed_alert);
            mDrawablePtxAttachment = getResources().getDrawable(
                    R.drawable.ic_call_log_list_ptx_my_info_attachment);
            mDrawablePrivateCall = getResources().getDrawable(
                    R.drawable.sym_action_mlink);
            mDrawableCallAlert = getResources().getDrawable(
                    R.drawable.sym_action_mlink_alert);
            mDrawableTalkGroup = getResources().getDrawable(
                    R.drawable.sym_action_mlink_group);
            mDrawableTalGroupIconType = getResources().getDrawable(
                    R.drawable.ic_call_log_list_ptt_group);
            mDefaultPhoto = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_caller_id_no_id, null);
        }

        /**
         * Handles taps on a row's call icon using the number and type tags that bindView set. Type
         * 8 in talkgroup-capable mode, or type 1003 otherwise, starts a group call, and other
         * types dial the number privately. An empty number or a missing or negative type is only
         * logged.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.call_icon) {
                String number = (String) v.getTag(R.id.call_tag_number);
                Integer number_type = (Integer)v.getTag(R.id.call_tag_type);
                if(!TextUtils.isEmpty(number) && (number_type != null) && (number_type >= 0)){
                    if(DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable){
                        if (number_type == 8) {
                            callTalkgroup(number);
                        } else {
                            callContact(number);
                        }
                    }else{
                        if (number_type == 1003) {
                            callTalkgroup(number);
                        } else {
                            callContact(number);
                        }
                    }
                }else{
                    OLog.w(TAG, "onClick, failed due to invalid number = " + number + " type = " + number_type);
                }
            }
        }

        /**
         * Called before each frame while the listener is registered. Only the first call after
         * bindView arms it posts START_THREAD, which is delayed by 1000 ms. Returning true lets
         * drawing continue.
         */
        @Override
        public boolean onPreDraw() {
            if (mFirst) {
                mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
                mFirst = false;
            }
            return true;
        }

        /**
         * Scans the cursor once and registers each run of two or more consecutive rows with the
         * same number, as compared by PhoneNumberUtils, as a group; single rows stay stand-alone.
         * A run whose first row is a missed call is not extended, so the next row with that number
         * starts a new run. For numbers A, A, A, B it adds one group at 0 of size 3, and for A
         * missed, A, A it adds one group at 1 of size 2.
         */
        @Override
        protected void addGroups(Cursor cursor) {
            int count = cursor.getCount();
            if (count == 0) {
                return;
            }

            int groupItemCount = 1;
            // The two buffers swap roles at each new run, so the current run's number is kept
            // without copying; both are reused across calls.
            CharArrayBuffer currentValue = mBuffer1;
            CharArrayBuffer value = mBuffer2;

            cursor.moveToFirst();
            // In talkgroup-capable mode, a type 8 row is compared by its group address and other
            // rows by their number.
            int data_column_index = -1;
            if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                if(cursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX) == 8){
                    data_column_index = QCHAT_GROUP_ADDR_COLUMN_INDEX;
                }else{
                    data_column_index = NUMBER_COLUMN_INDEX;
                }
            } else {
                 data_column_index = NUMBER_COLUMN_INDEX;
            }

            cursor.copyStringToBuffer(data_column_index, currentValue);
            int currentCallType = cursor.getInt(CALL_TYPE_COLUMN_INDEX);

            for (int i = 1; i < count; i++) {
                cursor.moveToNext();
                if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                    if(cursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX) == 8){
                        data_column_index = QCHAT_GROUP_ADDR_COLUMN_INDEX;
                    }else{
                        data_column_index = NUMBER_COLUMN_INDEX;
                    }
                } else {
                     data_column_index = NUMBER_COLUMN_INDEX;
                }
                cursor.copyStringToBuffer(data_column_index, value);

                // PhoneNumberUtils.compare ignores formatting such as separators, so numbers that
                // differ only in format fall into one run.
                boolean sameNumber = PhoneNumberUtils.compare(
                        new String(value.data, 0, value.sizeCopied), new String(
                                currentValue.data, 0, currentValue.sizeCopied));

                // A matching number extends the run unless the run's first row was a missed call.
                if (sameNumber && currentCallType != CallLog.Calls.MISSED_TYPE) {
                    groupItemCount++;
                } else {
                    if (groupItemCount > 1) {
                        // The run ended at row i - 1, so it started at i - groupItemCount; for
                        // example, at i = 3 with a count of 3 the group starts at 0.
                        addGroup(i - groupItemCount, groupItemCount, false);
                    }
                    groupItemCount = 1;

                    CharArrayBuffer temp = currentValue;
                    currentValue = value;
                    value = temp;

                    if (sameNumber && currentCallType == CallLog.Calls.MISSED_TYPE) {
                        // Right now for the same number, we don't classify
                        // missed calls together, we want to treat them
                        // separately.
                        currentCallType = 0;
                    } else {
                        currentCallType = cursor.getInt(CALL_TYPE_COLUMN_INDEX);
                    }
                }
            }

            // Closes a run that reaches the last row; it started at count - groupItemCount.
            if (groupItemCount > 1) {
                addGroup(count - groupItemCount, groupItemCount, false);
            }
        }

        /**
         * Each of the three row kinds inflates its own layout but gets the same holder, so
         * bindView serves all of them.
         */
        @Override
        protected View newStandAloneView(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.recent_list_item, parent, false);
            findAndCacheViews(view);
            return view;
        }

        @Override
        protected void bindStandAloneView(View view, Context context, Cursor callLogCursor) {
            bindView(view, context, callLogCursor);
        }

        @Override
        protected View newChildView(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.recent_list_child_item, parent, false);
            findAndCacheViews(view);
            return view;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor callLogCursor) {
            // Get the views in the view.
            RecentCallsListItemViews views = (RecentCallsListItemViews)view.getTag();

            // A child in the expanded group does not need to draw the call photo
            // again.
            views.photoView.setVisibility(View.INVISIBLE);

            bindView(view, context, callLogCursor);
        }

        @Override
        protected View newGroupView(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.recent_list_group_item, parent, false);
            findAndCacheViews(view);
            return view;
        }

        /**
         * Shows the expand or collapse indicator and the member count, for example "(3)" for a
         * group of three, before the shared binding.
         */
        @Override
        protected void bindGroupView(View view, Context context, Cursor callLogCursor,
                                     int groupSize, boolean expanded) {
            RecentCallsListItemViews views = (RecentCallsListItemViews)view.getTag();
            int resId = expanded ? R.drawable.ic_btn_round_less
                    : R.drawable.ic_btn_round_more;
            views.groupIndicator.setImageResource(resId);
            views.groupSize.setText("(" + groupSize + ")");

            bindView(view, context, callLogCursor);
        }

        /**
         * The call icon's click listener is this adapter, so onClick serves every row; the holder
         * goes into the view's tag for the bind methods.
         */
        private void findAndCacheViews(View view) {
            // Get the views to bind to
            RecentCallsListItemViews views = new RecentCallsListItemViews();
            views.line1View = (TextView)view.findViewById(R.id.line1);
            views.numberView = (TextView)view.findViewById(R.id.number);
            views.dateView = (TextView)view.findViewById(R.id.date);
            views.ptxAttachmentIconView =
                    (ImageView) view.findViewById(R.id.ptx_attachment_icon);
            views.iconView = (ImageView)view.findViewById(R.id.call_type_icon);
            views.callView = (ImageView)view.findViewById(R.id.call_icon);
            views.callView.setOnClickListener(this);
            views.groupIndicator = (ImageView)view.findViewById(R.id.groupIndicator);
            views.groupSize = (TextView)view.findViewById(R.id.groupSize);
            views.photoView = (PttQuickContactBadge)view.findViewById(R.id.caller);
            view.setTag(views);
        }

        /**
         * A change to the cursor's data starts a fresh asynchronous load instead of requerying the
         * current cursor.
         */
        @Override
        protected void onContentChanged() {
            startCallLogDatabaseQuery();
        }

        void setLoading(boolean loading) {
            mLoading = loading;
        }

        @Override
        public boolean isEmpty() {
            if (mLoading) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        /**
         * Returns null for a number never seen, EMPTY for one queued without a match, or else the
         * contact found.
         */
        public ContactInfo getCachedContactsDbContact(String number) {
            synchronized (mContactsDbCache) {
                return mContactsDbCache.get(number);
            }
        }

        /**
         * Looks in the current photo cache first, then in the dirty copy that survives clearCache,
         * and falls back to mDefaultPhoto.
         */
        private Bitmap getPhotoData(Long photoId) {
            Bitmap temp;
            synchronized (mPhotoData) {
                if(mPhotoData.containsKey(photoId)) {
                    temp = mPhotoData.get(photoId);
                } else {
                    temp = mDirtyPhotoData.get(photoId);
                }
            }

            if (temp == null) {
                temp = mDefaultPhoto;
            }

            return temp;
        }

        /**
         * Starts a new worker thread on each call and resets mDone first so the loop runs. The
         * worker runs at minimum thread priority.
         */
        public void startRequestProcessing() {
            mDone = false;
            mCallerIdThread = new Thread(this);
            mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
            mCallerIdThread.start();
        }

        /**
         * Setting mDone ends the loop after its current step, and the interrupt cuts short a wait
         * of up to 1000 ms.
         */
        public void stopRequestProcessing() {
            mDone = true;
            // mCallerIdThread is null if request processing was never started.
            if (mCallerIdThread != null) {
                mCallerIdThread.interrupt();
            }
        }

        /**
         * Drops only the contact lookups; updateCallLog calls it after a failed update.
         */
        public void clearContactInfoCache() {
            synchronized (mContactsDbCache) {
                mContactsDbCache.clear();
            }
        }

        /**
         * Drops the contact lookups and current photos but keeps the dirty photo maps, so rows
         * show their previous photo while the lookups are redone.
         */
        public void clearCache() {
            synchronized (mPhotoData) {
                mPhotoData.clear();
            }
            synchronized (mContactsDbCache) {
                mContactsDbCache.clear();
            }
        }

        /**
         * Empties every cache, including the dirty photo maps; it runs when the list is cleared
         * and when the fragment is destroyed. Each map is cleared under its own lock.
         */
        public void clearAllCache() {
            synchronized (mContactsDbCache) {
                mContactsDbCache.clear();
            }
            synchronized (mPhotoData) {
                mPhotoData.clear();
                mDirtyPhotoData.clear();
            }
            synchronized (mDirtyPhotoId) {
                mDirtyPhotoId.clear();
            }
        }

        /**
         * Writes the contact name into the call log when it differs from the cached one.
         */
        private void updateCallLog(CallerInfoQuery ciq, ContactInfo ci) {
            // For example, a row cached as "Ann" whose contact is now "Anna" triggers an update,
            // while equal names, or two nulls, skip it.
            boolean needsUpdate = true;
            if (TextUtils.equals(ciq.name, ci.name)) {
                // The caller info is same as the new caller info.
                // No need to update the call db.
                needsUpdate = false;
            }

            // Update the db
            if (needsUpdate) {
                ContentValues values = new ContentValues(3);
                values.put(CallLog.Calls.CACHED_NAME, ci.name);
                String callNumber;
                // In talkgroup-capable mode, type 8 rows are matched on group_address and other
                // rows on the number column; the other mode always uses number. The value goes in
                // as a '?' argument, and every row holding it is updated, not just the row that
                // was bound.
                if(ciq.numberType == 8){
                    callNumber = "group_address";
                }else{
                    callNumber = CallLog.Calls.NUMBER;
                }
                String[] selectionArgs = new String[] {String.valueOf(ciq.number)};
                try {
                    if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                        getActivity().getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                                callNumber + "=?", selectionArgs);

                    } else {
                        getActivity().getContentResolver().update(IdenCallLogContract.IdenCalls.CONTENT_URI, values,
                                "number" + "=?", selectionArgs);
                    }
                } catch (SQLiteDiskIOException e) {
                    OLog.e(TAG, "Exception while updating call info", e);
                    clearContactInfoCache();
                } catch (SQLiteFullException e) {
                    OLog.e(TAG, "Exception while updating call info", e);
                    clearContactInfoCache();
                } catch (SQLiteDatabaseCorruptException e) {
                    OLog.e(TAG, "Exception while updating call info", e);
                    clearContactInfoCache();
                }

            }
        }

        /**
         * Appends the request at the tail and wakes the worker if it is waiting on mRequests.
         */
        private void enqueueRequest(String number, int position, String name, int numberType,
                                    String numberLabel) {
            CallerInfoQuery ciq = new CallerInfoQuery();
            ciq.number = number;
            ciq.position = position;
            ciq.name = name;
            ciq.numberType = numberType;
            ciq.numberLabel = numberLabel;
            synchronized (mRequests) {
                mRequests.add(ciq);
                mRequests.notifyAll();
            }
        }

        /**
         * Runs on the worker thread. A number already resolved only triggers a redraw. Otherwise
         * it searches contact data rows for the number, caches the first match, records its photo
         * id, writes a changed name back to the call log and redraws. Redraws are sent only when
         * the queue is empty, so a burst of lookups is redrawn once it has drained.
         */
        private void queryContactsDatabase(CallerInfoQuery ciq) {
            ContactInfo info = getCachedContactsDbContact(ciq.number);
            if (info != null && info != ContactInfo.EMPTY) {
                // Already cached, just redraw
                synchronized (mRequests) {
                    if (mRequests.isEmpty()) {
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                }
            } else {
                // Check the data base to get the name
                Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                Cursor dbQuery = null;
                // Sorting by display name makes the first match the alphabetically first contact
                // when several contacts share the number.
                String order = "display_name" + " COLLATE LOCALIZED ASC";
                // Returns when the fragment has no activity, since the resolver is reached through
                // it. The number then stays EMPTY in the cache until the caches are cleared.
                if(getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                    // AND binds tighter than OR. The selection reads (phone OR PTT mimetype) AND
                    // data1 = number, OR talkgroup mimetype AND data1 = number. The number goes in
                    // through the "?" arguments as the call log holds it.
                    String queryStr = "(" + ContactsContract.Data.MIMETYPE + "=" + "'" +
                        "vnd.android.cursor.item/phone_v2" + "'" + " OR " +
                        ContactsContract.Data.MIMETYPE + "=" + "'" + FallbackSource.MIMETYPES_OMEGA_PTT + "')" +
                        "  AND " + ContactsContract.Data.DATA1 + "=?" + " OR " + ContactsContract.Data.MIMETYPE + "=" + "'" +
                        "vnd.android.cursor.item/IdenTalkGroup" + "' AND " + ContactsContract.Data.DATA1 + "=?";

                    dbQuery = getActivity().getContentResolver().query(
                                uri, NATIVE_CONTACTS_SUMMARY_PROJECTION, queryStr,
                                new String[] {ciq.number, ciq.number}, order);
                } else {
                    // In this mode an empty number is not looked up. Numbers of type 1003 or 8 are
                    // searched with a leading '#', added only if missing, so 123 becomes #123 and
                    // #123 stays as it is.
                    if (!TextUtils.isEmpty(ciq.number)) {
                        String number = ciq.number;
                        if(ciq.numberType == 1003 || ciq.numberType == 8){
                            if(!number.startsWith("#")) {
                                number = "#" + number;
                            }
                        }
                        dbQuery = getActivity().getContentResolver().query(
                                uri,
                                CONTACTS_SUMMARY_PROJECTION,
                                "(" + ContactsContract.Data.MIMETYPE + "=" + "'" +
                                    "vnd.android.cursor.item/phone_v2" + "'" + " OR " +
                                    ContactsContract.Data.MIMETYPE + "=" + "'" + FallbackSource.MIMETYPES_OMEGA_PTT + "')" +
                                "  AND " + ContactsContract.Data.DATA1 + "=?",
                                new String[] {number}, order);
                    }
                }
                if (dbQuery != null) {
                    if (dbQuery.moveToFirst()) {
                        // The cache key is the number as it was queued, without the '#' added for
                        // the search.
                        info = new ContactInfo();
                        info.personId = dbQuery.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX);
                        info.name = dbQuery.getString(SUMMARY_NAME_COLUMN_INDEX);
                        info.number = dbQuery.getString(SUMMARY_DATA_COLUMN_INDEX);
                        info.photoId = DEFAULT_PHOTOID;
                        info.photoId = dbQuery.getLong(SUMMARY_PHOTO_ID_COLUMN_INDEX);
                        info.lookupKey = dbQuery.getString(SUMMARY_LOOKUP_KEY);
                        info.type = ciq.numberType;
                        info.label = ciq.numberLabel;
                        info.formattedNumber = null;
                        synchronized (mContactsDbCache) {
                            mContactsDbCache.put(ciq.number, info);
                        }
                    }
                    dbQuery.close();

                    // store dirty photo id
                    if (info != null && info != ContactInfo.EMPTY) {
                        if (!TextUtils.isEmpty(info.name)) {
                            // A positive photo id is recorded for the number and its photo is
                            // decoded now. A contact with no photo or no name drops any photo id
                            // recorded earlier, so the fallback in bindView shows the default
                            // picture.
                            if (info.photoId > 0) {
                                synchronized (mDirtyPhotoId) {
                                    mDirtyPhotoId.put(ciq.number, info.photoId);
                                }
                                // In case of contact is updated with photo,
                                // we will update the photoId of mDirtyPhotoId.
                                queryPhoto(info.photoId);
                            } else {
                                synchronized (mDirtyPhotoId) {
                                    if (mDirtyPhotoId.containsKey(ciq.number)) {
                                        mDirtyPhotoId.remove(ciq.number);
                                    }
                                }
                            }
                        } else {
                            synchronized (mDirtyPhotoId) {
                                if (mDirtyPhotoId.containsKey(ciq.number)) {
                                    mDirtyPhotoId.remove(ciq.number);
                                }
                            }
                        }

                        // Runs only when a contact matched, since info is still null or EMPTY
                        // otherwise.
                        updateCallLog(ciq, info);
                        synchronized (mRequests) {
                            if (mRequests.isEmpty()) {
                                mHandler.sendEmptyMessage(REDRAW);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Decodes the photo blob of one data row and stores the bitmap in both photo maps. It
         * skips id 0 and ids already in mPhotoData, reads through the activity's resolver, and
         * keeps each map at CACHE_SIZE entries or fewer by evicting one before adding.
         */
        private void queryPhoto(long photoId)
        {
            // Check to see whether this photo item had already been cached.
            if (mPhotoData.containsKey(photoId) || photoId == 0) {
                return ;
            }

            if(getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            Cursor dbQuery = getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                    new String[] {ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            Bitmap bp = null;
            byte[] imgByte = null;

            synchronized (mPhotoData) {
                if (dbQuery != null) {
                    if (dbQuery.moveToFirst()) {
                        imgByte = dbQuery.getBlob(dbQuery
                                .getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                        // A row without a blob caches nothing, so getPhotoData falls back to the
                        // default photo for that id.
                        if (imgByte != null) {
                            bp = mDefaultPhoto;
                            try {
                                bp = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                            } catch (OutOfMemoryError ex) {
                                // Fall back to the default photo.
                                bp = mDefaultPhoto;
                                OLog.e(TAG, "queryPhoto, got OOM exception due to large photo size",
                                        ex);
                            }

                            // always remove the first record
                            if (CACHE_SIZE == mPhotoData.size()) {
                                Long[] keys = new Long[mPhotoData.size()];
                                Long[] keys1 = mPhotoData.keySet().toArray(keys);
                                mPhotoData.remove(keys1[0]);
                            }

                            // remove a random entry when the limit is reached
                            if (CACHE_SIZE == mDirtyPhotoData.size()) {
                                Long[] keys = new Long[mDirtyPhotoData.size()];
                                Long[] keys1 = mDirtyPhotoData.keySet().toArray(keys);
                                mDirtyPhotoData.remove(keys1[mRandom.nextInt(mDirtyPhotoData.size())]);
                            }

                            // Both maps receive the same bitmap object.
                            mPhotoData.put(photoId, bp);
                            mDirtyPhotoData.put(photoId, bp);
                        }
                    }
                }
            }

            if (dbQuery != null) {
                dbQuery.close();
            }
        }

        /**
         * Worker loop: it takes one request at a time under the lock, then queries outside the
         * lock so enqueueRequest is not blocked. With nothing queued it waits at most 1000 ms
         * before checking mDone again, and interrupts are swallowed so the loop can recheck mDone.
         */
        @Override
        public void run() {
            while (!mDone) {
                CallerInfoQuery ciq = null;
                synchronized (mRequests) {
                    if (!mRequests.isEmpty()) {
                        ciq = mRequests.getFirst();
                        mRequests.removeFirst();
                    } else {
                        try {
                            mRequests.wait(1000);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    }
                }
                if (ciq != null) {
                    queryContactsDatabase(ciq);
                }
            }
        }

        /**
         * Binds one row of any kind. It takes the number and type from the active store's columns
         * and queues a contact lookup the first time a number is seen. It then fills the name,
         * number line, date, icons and photo from the cache and the cursor. It also records native
         * row ids for clearRecentItems and, when no pre-draw listener is armed, arms one to start
         * the lookup worker.
         */
        public void bindView(View view, Context context, Cursor callLogCursor) {
            // Get the views to bind to
            RecentCallsListItemViews views =
                    (RecentCallsListItemViews)view.getTag();

            // Get the values.
            // Make key for contacts cache.
            String number = callLogCursor.getString(NUMBER_COLUMN_INDEX);
            String nameFromCallLogDb = callLogCursor.getString(CALLER_NAME_COLUMN_INDEX);
            final int number_type;
            boolean isTalkgroupItem = false;
            // In talkgroup-capable mode the type is qchat_call_type, and a type 8 row shows its
            // group address. Otherwise the type is the cached number type, and 1003 marks a
            // talkgroup row.
            if (DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                number_type = callLogCursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX);
                if(number_type == 8) {
                    number = callLogCursor.getString(QCHAT_GROUP_ADDR_COLUMN_INDEX);
                    isTalkgroupItem = true;
                }

                Long callId = callLogCursor.getLong(ID_COLUMN_INDEX);
                nativeCallIds.add(callId);
            } else {
                number_type = callLogCursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
                if(number_type == 1003) {
                     isTalkgroupItem = true;
                }
            }
            String callerNumberLabel = callLogCursor
                    .getString(CALLER_NUMBERLABEL_COLUMN_INDEX);

            // onClick reads these tags back when the call icon is tapped.
            views.callView.setTag(R.id.call_tag_number, number);
            views.callView.setTag(R.id.call_tag_type, Integer.valueOf(number_type));

            // Look up the contact cached for this number; query it if not cached yet
            ContactInfo ci = getCachedContactsDbContact(number);
            // Storing EMPTY before queueing means each number is queued once until the cache is
            // cleared, however often its row is bound.
            if (ci == null) {
                ci = ContactInfo.EMPTY;
                synchronized (mContactsDbCache) {
                    mContactsDbCache.put(number, ci);
                }
                enqueueRequest(number, callLogCursor.getPosition(), nameFromCallLogDb,
                        number_type, callerNumberLabel);
            } else if (ci != ContactInfo.EMPTY) { // Has been cached
                // Cache phone number.
                if (ci.formattedNumber == null) {
                    // formattedNumber is filled lazily from the contact's stored number.
                    ci.formattedNumber = ci.number;
                }
            }

            PttQuickContactBadge photoView = views.photoView;
            PhotoInfo photoInfo = new PhotoInfo(callLogCursor.getPosition(), ci.photoId);
            photoView.setTag(photoInfo);
            if (ci != ContactInfo.EMPTY) {
                // A row with a contact shows its cached photo, or the default one for photo id 0.
                // A contact with personId 0 or less leaves the badge as it was.
                if (ci.personId > 0) {
                    if (ci.photoId > 0) {
                        photoView.setImageBitmap(getPhotoData(ci.photoId));
                    } else {
                        photoView.setImageBitmap(mDefaultPhoto);
                    }
                }
            } else {
                // The first time of query to fetch photo,
                // we will show the default photo.
                synchronized (mDirtyPhotoId) {
                    // The dirty photo maps are read under both locks. A number looked up before
                    // shows its previous photo while its lookup is redone.
                    synchronized (mPhotoData) {
                        if (mDirtyPhotoId.containsKey(number) && mDirtyPhotoData.containsKey(mDirtyPhotoId.get(number))) {
                            photoView.setImageBitmap(mDirtyPhotoData.get(mDirtyPhotoId.get(number)));
                        } else {
                            photoView.setImageBitmap(mDefaultPhoto);
                        }
                    }
                }
            }

            // Set the name text and label and number
            String nameToDisplay;
            // Line one shows the contact's name when one is cached. The call log's own cached name
            // is never displayed: a row with a logged name but no contact gets "" here and falls
            // through to the number.
            if (TextUtils.isEmpty(ci.name) && !TextUtils.isEmpty(nameFromCallLogDb)) {
                nameToDisplay = "";
            } else {
                nameToDisplay = ci.name;
                final int type = ci.type;
                final String label = ci.label;
            }

            views.callView.setVisibility(View.VISIBLE);
            String formattedNumber = number;
            // Talkgroup rows show and link '#' plus the number, adding the '#' only when it is
            // missing; other rows link the raw number to the badge.
            if(isTalkgroupItem) {
                if (!number.startsWith("#")) {
                    formattedNumber = "#" + number;
                }
                views.photoView.assignContactFromTalkGroup(formattedNumber, true);
            } else {
                views.photoView.assignContactFromPtt(number, true);
            }

            views.numberView.setVisibility(View.VISIBLE);
            boolean hasNameItem = false;
            // Set the text lines.
            if (!TextUtils.isEmpty(nameToDisplay)) {
                views.line1View.setText(nameToDisplay);
                hasNameItem = true;
            } else {
                views.line1View.setText(formattedNumber);
            }

            // Set the date.
            long date = callLogCursor.getLong(DATE_COLUMN_INDEX);
            // The date is shown relative to now, at minute resolution and in abbreviated form.
            int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
            views.dateView.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
            // The call-direction icon uses the cached number type in both modes: 1002 picks the
            // alert drawables and any other value the plain ones. A call type other than incoming,
            // outgoing or missed leaves the icon unchanged.
            int iden_number_type = callLogCursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
            if(views.iconView != null){
                 // Set the icon based on the call type
                 int type = callLogCursor.getInt(CALL_TYPE_COLUMN_INDEX);
                 switch (type) {
                     case CallLog.Calls.INCOMING_TYPE:
                         if(iden_number_type != 1002)
                             views.iconView.setImageDrawable(mDrawableIncoming);
                         else
                             views.iconView.setImageDrawable(mDrawableIncomingAlert);
                         break;

                     case CallLog.Calls.OUTGOING_TYPE:
                         if(iden_number_type != 1002)
                             views.iconView.setImageDrawable(mDrawableOutgoing);
                         else
                             views.iconView.setImageDrawable(mDrawableOutgoingAlert);
                         break;

                     case CallLog.Calls.MISSED_TYPE:
                         if(iden_number_type != 1002)
                             views.iconView.setImageDrawable(mDrawableMissed);
                         else
                             views.iconView.setImageDrawable(mDrawableMissedAlert);
                         break;
                 }
            }
            // In talkgroup-capable mode, qchat_call_type 1 and 2 set a label on the second line,
            // followed by the number when line one holds a name, and 8 swaps in the group icons.
            // Otherwise types 1001 to 1004 play the same parts, and 1004 also shows the attachment
            // icon. Any other type hides the number line.
            if(DeviceProfile.mPttCapable && DeviceProfile.mIdenTalkGroupCapable) {
                int NumberType = callLogCursor.getInt(QCHAT_CALL_TYPE_COLUMN_INDEX);
                switch (NumberType) {
                    case 1:
                        views.numberView.setText((hasNameItem ? getString(R.string.call_log_item_ptt_lable)+" "+formattedNumber
                                : getString(R.string.call_log_item_ptt_lable)));
                        views.callView.setImageDrawable(mDrawablePrivateCall);
                        break;
                    case 2:
                        views.numberView.setText((hasNameItem ? getString(R.string.call_log_item_alert_lable)+" "+formattedNumber
                                : getString(R.string.call_log_item_alert_lable)));
                        views.callView.setImageDrawable(mDrawablePrivateCall);
                        break;

                    case 8:
                        if(views.iconView != null){
                            views.iconView.setImageDrawable(mDrawableTalGroupIconType);
                        }
                        views.numberView.setText((hasNameItem ? " "+formattedNumber: ""));
                        views.callView.setImageDrawable(mDrawableTalkGroup);
                        break;
                    default:
                        views.numberView.setVisibility(View.INVISIBLE);
                        views.callView.setImageDrawable(mDrawablePrivateCall);
                        break;
                }
            } else {
                // Hidden first because row views are reused; only type 1004 shows it again.
                if (null != views.ptxAttachmentIconView) {
                    views.ptxAttachmentIconView.setVisibility(View.INVISIBLE);
                }

                switch (iden_number_type) {
                    case 1001:
                        views.numberView.setText((hasNameItem ? getString(R.string.call_log_item_ptt_lable)+" "+formattedNumber
                                : getString(R.string.call_log_item_ptt_lable)));
                        views.callView.setImageDrawable(mDrawablePrivateCall);
                        break;
                    case 1002:
                        views.numberView.setText((hasNameItem ? getString(R.string.call_log_item_alert_lable)+" "+formattedNumber
                                : getString(R.string.call_log_item_alert_lable)));
                        views.callView.setImageDrawable(mDrawablePrivateCall);
                        break;
                    case 1003:
                        if(views.iconView != null){
                            views.iconView.setImageDrawable(mDrawableTalGroupIconType);
                        }
                        views.numberView.setText((hasNameItem ? " "+formattedNumber: ""));
                        views.callView.setImageDrawable(mDrawableTalkGroup);
                        break;
                    case 1004:
                        views.numberView.setText((hasNameItem ? getString(R.string.call_log_item_ptt_lable)+" "+formattedNumber
                                : getString(R.string.call_log_item_ptt_lable)));
                        views.callView.setImageDrawable(mDrawablePrivateCall);
                        if (null != views.ptxAttachmentIconView) {
                            views.ptxAttachmentIconView.setVisibility(View.VISIBLE);
                            views.ptxAttachmentIconView.setImageDrawable(mDrawablePtxAttachment);
                        }
                        break;
                    default:
                        views.numberView.setVisibility(View.INVISIBLE);
                        views.callView.setImageDrawable(mDrawablePrivateCall);
                        break;
                }
            }

            // mPreDrawListener stays set until onResume clears it, so the listener is added at
            // most once between resumes, on the view being bound.
            if (mPreDrawListener == null) {
                mFirst = true;
                mPreDrawListener = this;
                view.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }
    }
}
