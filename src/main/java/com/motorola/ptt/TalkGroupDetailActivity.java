/*
 * Shows one talk group, stored as a contact, and offers actions on it. The contact id arrives as
 * the "id" extra, and each onResume and each join-finished broadcast starts an asynchronous query
 * of that contact's data rows through QueryHandler. When the query completes,
 * updateGroupHeaderWidget copies the first row into fields and fills the header, and bindData
 * builds the action rows from those fields into a ViewAdapter. onItemClick then reads the tapped
 * ViewEntry from the row view's tag. A missing or empty result finishes the activity, the options
 * menu edits or deletes the contact, and the PTT key dials the group number.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.ui.PttQuickContactBadge;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TalkGroupDetailActivity extends SherlockFragmentActivity implements OnItemClickListener {

    private static final String TAG = "TalkGroupDetailViewActivity";

    /**
     * Marker stored in ViewEntry.action for the join row; onItemClick compares against it to start
     * a join instead of launching an intent.
     */
    private static final String JOIN_GROUP = "joingroup";
    /**
     * Request code of the edit group action.
     */
    private static final int ID_EDIT_GROUP_ACTION = 100;

    /* package */static final int TALK_GROUP_ID_COLUMN_INDEX = 0;
    /* package */static final int TALK_GROUP_NAME_COLUMN_INDEX = 1;
    /* package */static final int TALK_GROUP_NUMBER_COLUMN_INDEX = 2;
    /* package */static final int TALK_GROUP_TYPE_COLUMN_INDEX = 3;
    /* package */static final int TALK_GROUP_PHOTO_ID_COLUMN_INDEX = 4;
    /* package */static final int TALK_GROUP_RAW_CONTACT_ID_COLUMN_INDEX = 5;
    /* package */static final int TALK_GROUP_LOOKUP_KEY_COLUMN_INDEX = 6;

    // query
    /* package */static final String[] TALK_GROUP_PROJECTION = new String[] {
            Phone.CONTACT_ID, // 0
            Contacts.DISPLAY_NAME, // 1
            Phone.NUMBER, // 2
            Phone.TYPE, // 3
            Contacts.PHOTO_ID, // 4
            Phone.RAW_CONTACT_ID, // 5
            Contacts.LOOKUP_KEY // 6
    };

    /**
     * Token given to the AsyncQueryHandler, used both to cancel a pending query before a new one
     * starts and to route the result in onQueryComplete.
     */
    private static final int QUERY_GROUP_TOKEN = 43;

    // Menu Item
    private static final int MENU_ITEM_EDIT_GROUP = 1;
    private static final int MENU_ITEM_DELETE_GROUP = 2;
    private static final int MENU_ITEM_JOIN_GROUP = 3;

    private TextView mGroupHeaderName;
    private TextView mGroupHeaderJoinedInfo;
    /**
     * The name, number, photo id, contact id and raw contact id are overwritten from the first row
     * of every completed query; until then mGroupNumber is still null when read by bindData,
     * onItemClick or onKeyDown.
     */
    private String mGroupName;
    private String mGroupNumber;
    private long mPhotoId;
    /**
     * Starts as the "id" extra and is then reset to the row's contact id; the query, delete, edit
     * and view URIs are all built from it.
     */
    private long mGroupId;
    private long mRawContactId; // The raw contact represent the group phone number
    private Uri mLookupUri;
    protected PttQuickContactBadge mGroupHeaderWidget;
    private ListView mListView;
    private QueryHandler mQueryHandler;
    /**
     * True when the account talkgroup with a '#' prefix equals the group number. It defaults to
     * true and keeps its last value when no account is found, and while true the Join row is left
     * out.
     */
    private boolean mDisplayJoined = true;
    /**
     * Selects the iDEN-specific intents and query selection instead of the standard Contacts ones.
     */
    private boolean mIdenTalkgroupEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIdenTalkgroupEnable = DeviceProfile.mIdenTalkGroupCapable;

        Intent intent = getIntent();
        // Must run before the query in onResume, because the query URI is built from mGroupId.
        parseIntent(intent);

        setContentView(R.layout.talk_group_detail_view);
        mQueryHandler = new QueryHandler(this);

        mGroupHeaderWidget = (PttQuickContactBadge) findViewById(R.id.group_header_quickgroupbadge);
        mGroupHeaderName = (TextView) findViewById(R.id.group_header_text_primary);
        mGroupHeaderJoinedInfo = (TextView) findViewById(R.id.group_header_text_secondary);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);

        // Registered here and unregistered only in onDestroy, so join results refresh the header
        // even while the activity is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.ptt.JOIN_TALKGROUP_FINISH");
        registerReceiver(mJoinCompleteReceiver, filter);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (mJoinCompleteReceiver != null) {
            unregisterReceiver(mJoinCompleteReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every return to the foreground, so changes made in the edit screen or
        // elsewhere appear, and a deleted group closes this screen.
        startQuery(QUERY_GROUP_TOKEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private boolean parseIntent(Intent intent) {
        // SetUp Params
        long id = intent.getLongExtra("id", 0);
        mGroupId = id;
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_ITEM_EDIT_GROUP, 0, R.string.talkgroup_menu_edit).setIcon(
                android.R.drawable.ic_menu_edit);

        menu.add(0, MENU_ITEM_DELETE_GROUP, 0, R.string.talkgroup_menu_delete).setIcon(
                R.drawable.ic_menu_cancel);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Returns true only for the two items handled here; any other item returns false.
        switch (item.getItemId()) {
            case MENU_ITEM_EDIT_GROUP:
                doEditTalkGroup(mGroupId);
                result = true;
                break;
            case MENU_ITEM_DELETE_GROUP:
                startDeleteGroup();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ID_EDIT_GROUP_ACTION: {
                // Result code 1 from the edit screen closes this detail view as well.
                if (resultCode == 1) {
                    finish();//quick return back
                }
                break;
            }
        }
    }

    private void doEditTalkGroup(long groupId) {
        if (mIdenTalkgroupEnable) {
            Intent intentEditGroup = new Intent("com.motorola.contacts.EDIT_TALK_GROUP");
            intentEditGroup.putExtra("edit_talk_group_mode", 2);
            intentEditGroup.putExtra("id", groupId);
            startActivity(intentEditGroup);
        } else {
            Intent intentEditGroup = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(
                    Contacts.CONTENT_URI, groupId));
            startActivity(intentEditGroup);
        }

    }

    /**
     * Asks for confirmation and deletes the group.
     */
    private void startDeleteGroup() {

        // Only the OK button deletes; Cancel just dismisses the dialog.
        AlertDialog mDeleteGroupDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.deleteGroupConfirmation_title)
                .setMessage(R.string.deleteTalkgroupConfirmation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int success = 0;
                        try {
                            final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                                    String.valueOf(mGroupId));
                            // Deletes the whole contact and gets the number of removed rows. The
                            // finally block still logs if delete throws, and because success then
                            // stays 0 the activity does not finish before the exception
                            // propagates.
                            success = getContentResolver().delete(uri, null, null);
                        } finally {
                            OLog.v(TAG, "startDeleteGroup, mGroupId = " + mGroupId + " success = "
                                    + success);
                            if (success > 0) {
                                TalkGroupDetailActivity.this.finish();
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        mDeleteGroupDialog.show();
    }

    private void updateGroupHeaderWidget(Cursor cursor) {
        // Only the first row is read. A null or empty cursor leaves the fields and views
        // untouched.
        if (cursor != null && cursor.moveToFirst()) {
            mGroupName = cursor.getString(TALK_GROUP_NAME_COLUMN_INDEX);
            mGroupNumber = cursor.getString(TALK_GROUP_NUMBER_COLUMN_INDEX);
            mPhotoId = cursor.getLong(TALK_GROUP_PHOTO_ID_COLUMN_INDEX);
            mGroupId = cursor.getLong(TALK_GROUP_ID_COLUMN_INDEX);
            mRawContactId = cursor.getLong(TALK_GROUP_RAW_CONTACT_ID_COLUMN_INDEX);

            NdmAccount account = NdmAccount.getCurrentNdmAccount();
            if (account != null) {
                // The '#' prefix makes the account value comparable with the row numbers the query
                // matches; for example, talkgroup 12 becomes "#12" and equals a row number "#12".
                String tgInAccount = "#" + account.getTalkgroup();
            mDisplayJoined = tgInAccount.equals(mGroupNumber);
            }

            if (TextUtils.isEmpty(mGroupName)) {
                mGroupHeaderName.setText(getString(R.string.default_talkgroup_name));
            } else {
                mGroupHeaderName.setText(mGroupName);
            }

            if (mDisplayJoined) {
                mGroupHeaderJoinedInfo.setVisibility(View.VISIBLE);
                mGroupHeaderJoinedInfo.setText(R.string.prompt_joined_talkgroup);
            } else {
                mGroupHeaderJoinedInfo.setVisibility(View.GONE);
            }

            // A photo id of 0 or less means no stored photo, so the generic group drawable is
            // shown.
            if (mPhotoId > 0) {
                Bitmap contactPhoto = ContactUtils.loadContactPhoto(this, mPhotoId, null);
                mGroupHeaderWidget.setImageBitmap(contactPhoto);
            } else {
                mGroupHeaderWidget.setImageResource(R.drawable.ic_thb_ctact_grp_id);
            }

                mGroupHeaderWidget.assignTalkGroupContact(mGroupId);

            // The lookup URI combines the contact id with the row's lookup key. It is stored both
            // as the badge's plain tag and under R.id.photo.
            mLookupUri = Contacts.getLookupUri(mGroupId,
                    cursor.getString(TALK_GROUP_LOOKUP_KEY_COLUMN_INDEX));
            if (mLookupUri != null) {
                mGroupHeaderWidget.setTag(R.id.photo, mLookupUri);
                mGroupHeaderWidget.setTag(mLookupUri);
            }

            // Runs after the fields are set, so the rows reflect this query result.
            bindData();
        }
    }

    /**
     * Rebuilds the whole action list each time. The talk row is always present, the Join row
     * appears only when the group is not joined, and the view row appears only when mGroupId is
     * positive. The list view's adapter is then replaced.
     */
    private void bindData() {
        final List<ViewEntry> actions = new ArrayList<ViewEntry>();

        String tgNumber = null;
        // Normalizes the number: "12" becomes "#12" and "#12" stays as it is, while a null or
        // empty number leaves tgNumber null.
        if (!TextUtils.isEmpty(mGroupNumber)) {
            tgNumber = mGroupNumber.startsWith("#") ? mGroupNumber : "#" + mGroupNumber;
        }

        ViewEntry talkentry = new ViewEntry(R.drawable.sym_action_mlink_group,
                getString(R.string.Omega_Talk_Group));
        Intent tlkIntent = ContactUtils.getPrivateCallOrTalkGroupIntent(this, tgNumber);
        talkentry.intent = tlkIntent;
        talkentry.number = tgNumber;
        actions.add(talkentry);

        // The Join row carries no intent, only the action marker.
        if (!mDisplayJoined) {
            ViewEntry joinentry = new ViewEntry(R.drawable.sym_action_mlink_join,
                    getString(R.string.group_join));
            joinentry.action = JOIN_GROUP;
            actions.add(joinentry);
        }
        if (mGroupId > 0) {
            // An icon of -1 makes the adapter clear the icon image, because it draws only positive
            // resource ids.
            ViewEntry editentry = new ViewEntry(-1, getString(R.string.menu_viewContact));
            Intent editIntent = null;
            if (mIdenTalkgroupEnable) {
                editIntent = new Intent("com.motorola.contacts.VIEW_TALK_GROUP");
                editIntent.putExtra("id", mGroupId);
            } else {
                editIntent = new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(Contacts.CONTENT_URI, mGroupId));

                //Add a profile if necessary
                if (!hasTalkGroupProfile()) {
                    OLog.v(TAG, "bindData, group = "
                            + mGroupId
                            + " does not have a ptt profile so starting an add profile thread");

                    ContactUtils.syncPttActionProfile(this, mGroupId);
                }

            }

            editentry.intent = editIntent;
            actions.add(editentry);
        }

        ViewAdapter adapter = new ViewAdapter(this, actions);
        mListView.setAdapter(adapter);
    }

    /**
     * Runs a synchronous query for the contact's data rows with the PTT mimetype on the calling
     * thread, which is the UI thread when reached through onQueryComplete. Returns true when at
     * least one row exists and false for a null cursor.
     */
    private boolean hasTalkGroupProfile() {
        boolean ret = false;
        Uri dataUri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(mGroupId) + "/"
                + RawContacts.Data.CONTENT_DIRECTORY);

        String selection = Data.MIMETYPE + "='" + FallbackSource.MIMETYPES_OMEGA_PTT + "'";
        Cursor data = this.getContentResolver().query(dataUri, null, selection, null, null);

        if (data != null) {
            ret = data.getCount() > 0 ? true : false;
            data.close();
        }
        return ret;
    }

    /**
     * Unknown tokens still cancel the pending operation but start nothing.
     */
    private void startQuery(int queryType) {

        // Asks the handler to drop a not-yet-run query with the same token, so repeated calls from
        // onResume and the receiver do not pile up results.
        mQueryHandler.cancelOperation(queryType);

        Uri uri = null;
        switch (queryType) {
            case QUERY_GROUP_TOKEN: {
                uri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(mGroupId) + "/"
                        + RawContacts.Data.CONTENT_DIRECTORY);
                // The iDEN path matches the talk group mimetype. The other path matches phone or
                // PTT profile rows whose number is '#' followed by a digit. For example, "#12"
                // matches, while "12" and "#a" do not.
                mQueryHandler.startQuery(queryType, null, uri, TALK_GROUP_PROJECTION,
                        mIdenTalkgroupEnable ? "mimetype='vnd.android.cursor.item/IdenTalkGroup'"
                                : "mimetype IN ('" + Phone.CONTENT_ITEM_TYPE + "','"
                                        + FallbackSource.MIMETYPES_OMEGA_PTT + "') and "
                                        + Phone.NUMBER + " GLOB '#[0-9]*'", null, null);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is set to the row's ViewEntry in ViewAdapter.getView.
        Object item = view.getTag();
        if (item instanceof ViewEntry) {
            ViewEntry entry = (ViewEntry) view.getTag();
            if (JOIN_GROUP.equals(entry.action)) {
                // Passes the raw mGroupNumber, not the '#'-normalized number shown in the talk
                // row.
                PttUtils.joinGroup(this, mGroupNumber);
            }

            // The Join row has no intent, so a tap on it only joins.
            if (entry.intent != null) {
                startActivity(entry.intent);
            }
        }
    }

    /**
     * Data for one action row: the intent is launched on tap, the number is shown as a second line
     * when non-empty, and the action marks the join row.
     */
    static final class ViewEntry {
        public Intent intent = null;
        public int icon = -1;
        public String text = null;
        public String number = null;

        public String action = null;
        public int isJoin;

        public ViewEntry(int icon, String text) {
            this.icon = icon;
            this.text = text;
        }

    }

    /**
     * Adapter over a fixed list of entries; each row view is tagged with its entry so clicks can
     * find it.
     */
    static final class ViewAdapter extends BaseAdapter {
        private final List<ViewEntry> mActions;
        private final LayoutInflater mInflater;
        Context mContext;

        public ViewAdapter(Context context, List<ViewEntry> actions) {
            mContext = context;
            mActions = actions;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mActions.size();
        }

        @Override
        public Object getItem(int position) {
            return mActions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the entries have no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = convertView;
            // Recycled views are reused, so the icon, text and number visibility below are reset
            // on every call and no values from a previous entry remain.
            if (convertView == null) {
                resultView = mInflater.inflate(R.layout.talk_group_detail_list_item, parent, false);
            }

            Resources res = mContext.getResources();

            ViewEntry entry = mActions.get(position);
            resultView.setTag(entry);
            ImageView icon = (ImageView) resultView.findViewById(R.id.action_icon);
            TextView text = (TextView) resultView.findViewById(android.R.id.text1);
            if (entry.icon > 0) {
                icon.setImageDrawable(res.getDrawable(entry.icon));
            } else {
                icon.setImageDrawable(null);
            }
            text.setText(entry.text);

            View numberView = resultView.findViewById(R.id.line2);
            boolean empty = TextUtils.isEmpty(entry.number);

            // Entries without a number hide the second line entirely.
            if (empty) {
                text.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
                numberView.setVisibility(View.GONE);
            } else {
                numberView.setVisibility(View.VISIBLE);
                text.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
                TextView numTV = (TextView) resultView.findViewById(R.id.number);
                numTV.setText(entry.number);
            }

            return resultView;
        }
    }

    /**
     * The handler is created in onCreate, so results arrive on the UI thread, and the activity is
     * reached through a weak reference.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<TalkGroupDetailActivity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<TalkGroupDetailActivity>((TalkGroupDetailActivity) context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final TalkGroupDetailActivity activity = mActivity.get();
            switch (token) {
                case QUERY_GROUP_TOKEN: {
                    // Finishes on a gone or finishing activity or on a null or empty cursor, for
                    // example after the group contact was deleted. The cursor is closed on every
                    // path.
                    if (activity == null || activity.isFinishing() || cursor == null
                            || cursor.getCount() <= 0) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        TalkGroupDetailActivity.this.finish();
                        break;
                    }
                    // The values are copied into fields before the cursor is closed.
                    activity.updateGroupHeaderWidget(cursor);
                    cursor.close();
                    break;
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (PttUtils.isPttKeycode(keyCode, this)) {
            consumed = true;
            // A held PTT key sends repeats with counts above 0, so only the first press dials,
            // while every repeat is still consumed.
            if (event.getRepeatCount() <= 0) {
                PttUtils.dialGroup(this, mGroupNumber);
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    private BroadcastReceiver mJoinCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            startQuery(QUERY_GROUP_TOKEN);

            // A failed join is only logged.
            if (PttUtils.isTalkgroupJoined(mGroupNumber)) {
                startQuery(QUERY_GROUP_TOKEN);
            } else {
                OLog.i(TAG, "onReceive, talkgroup = " + mGroupNumber + " not joined successfully");
            }
        }
    };
}
