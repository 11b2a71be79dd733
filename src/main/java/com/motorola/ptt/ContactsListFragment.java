/*
 * Shows either PTT-capable contacts or talk groups, and mMode chooses the projection, URI and
 * selection for both the full-list query and the search filter. Full queries run through
 * QueryHandler and search text through the adapter's Filter; either cursor ends up in
 * ContactItemListAdapter.changeCursor, which also rebuilds the alphabet section index used for
 * headers and fast scroll. Row photos load on a small shared thread pool and are cached as soft
 * references. A Handler applies each photo only if the recycled row still shows the same photo id.
 * onResume registers a content observer and a search broadcast receiver, and onPause removes them.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ui.ListAccelerator;
import com.motorola.ptt.ui.PttQuickContactBadge;
import com.motorola.ptt.util.ContactAlphabetIndexer;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactsListFragment extends SherlockListFragment implements
        View.OnCreateContextMenuListener, View.OnClickListener {
    private static final String TAG = "ContactsListFragment";

    /**
     * Columns read by index in contact mode, and in talk-group mode when the group capability is
     * off. The SUMMARY_* constants below are positions in this array, so reordering or inserting a
     * column means updating them and every raw index that matches them.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME, // 1
            Contacts.STARRED, // 2
            Contacts.PHOTO_ID, // 3
            Contacts.LOOKUP_KEY, // 4
    };
    static final int SUMMARY_CONTACT_ID_COLUMN_INDEX = 0;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 3;
    static final int SUMMARY_LOOKUP_KEY = 4;

    /**
     * Used only for talk-group mode against the group-contacts provider. Column 1 is the contact
     * id and column 6 the group number; onContextItemSelected reads indexes 1 and 0 and bindView
     * reads index 6 directly, so these positions must stay where they are.
     */
    private static final String[] TALK_GROUPS_ENABLE_PROJECTION = new String[] {
            Data._ID, // 0
            Data.CONTACT_ID, // 1
            Data.DISPLAY_NAME, // 2
            Data.STARRED, // 3
            Data.PHOTO_ID, // 4
            Data.LOOKUP_KEY, // 5
            Data.DATA1, // 6
    };
    static final int TALKGROUP_DATA_ID_COLUMN_INDEX = 0;
    static final int TALKGROUP_CONTACT_ID_COLUMN_INDEX = 1;
    static final int TALKGROUP_CONTACT_DISPLAY_NAME_COLUMN_INDEX = 2;
    static final int TALKGROUP_STARRED_COLUMN_INDEX = 3;
    static final int TALKGROUP_PHOTO_ID_COLUMN_INDEX = 4;
    static final int TALKGROUP_LOOKUP_KEY_COLUMN_INDEX = 5;
    static final int TALKGROUP_NUMBER_COLUMN_INDEX = 6;

    /**
     * Values stored in mMode; the value picks projection, URI, selection, menus and click
     * behaviour throughout. MODE_UNKNOWN exists only briefly in onCreate, which replaces it with
     * MODE_CONTACT.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_CONTACT = 4;
    static final int MODE_TALK_GROUP = 8;

    private static final long JOIN_MODE_SHOW_ALL_CONTACTS_ID = -2;

    static final String[] PHONES_PROJECTION = new String[] {
            Phone._ID, // 0
            Phone.TYPE, // 1
            Phone.LABEL, // 2
            Phone.NUMBER, // 3
            Phone.DISPLAY_NAME, // 4
            Phone.CONTACT_ID, // 5
    };
    static final int PHONE_ID_COLUMN_INDEX = 0;
    static final int PHONE_TYPE_COLUMN_INDEX = 1;
    static final int PHONE_LABEL_COLUMN_INDEX = 2;
    static final int PHONE_NUMBER_COLUMN_INDEX = 3;
    static final int PHONE_DISPLAY_NAME_COLUMN_INDEX = 4;
    static final int PHONE_CONTACT_ID_COLUMN_INDEX = 5;
    /**
     * One token for every list query, so startQuery can cancel a pending, not yet started query
     * before issuing the next one.
     */
    private static final int QUERY_TOKEN = 42;
    /**
     * Static pool shared by adapter instances, created lazily in sendFetchImageMessage and shut
     * down and set back to null by clearImageFetching; both access it inside synchronized blocks
     * on the fragment.
     */
    private static ExecutorService sImageFetchThreadPool;
    private QueryHandler mQueryHandler;
    private ContactItemListAdapter mAdapter;
    /**
     * Contact-mode selection: keeps contacts owning a phone or profile data row whose number has
     * two '*' characters, with at least one character before the first, between them and after the
     * second, and no comma. For example "1*22*333" matches, while "1**2" and "1*2*3,4" do not. The
     * nested subqueries close all their parentheses, so this is a complete WHERE clause.
     */
    private String CONTACT_QUERY_SELECTION = " _id IN ( select _id from view_contacts where _id in (select contact_id from view_data"
            + " where (mimetype = '"
            + Phone.CONTENT_ITEM_TYPE
            + "'"
            + " OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile')"
            + " and "
            + Phone.NUMBER
            + " LIKE '_%*_%*_%' AND " + Phone.NUMBER + " NOT LIKE '%,%' ))";
    /**
     * Read once per instance. When true, talk groups come from a separate group-contacts provider
     * instead of the contacts table, which changes URI, projection, column indexes and the meaning
     * of ids in many methods below.
     */
    private boolean mIdenTalkgroupEnable = DeviceProfile.mIdenTalkGroupCapable;
    /**
     * Null when the capability is on, because that provider's listing is used unfiltered.
     * Otherwise it keeps contacts with a number made of '#' plus one to three digits: "#5" and
     * "#123" match, "#1234" and "5#" do not; the length range of 2 to 4 agrees with the GLOB
     * patterns.
     */
    private String TALK_GROUP_QUERY_SELECTION = mIdenTalkgroupEnable ? null
            : " _id IN ( select _id from view_contacts where _id in (select contact_id from view_data"
                    + " where (mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE
                    + "'"
                    + " OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile')"
                    + " AND ("
                    + Phone.NUMBER
                    + " GLOB '#[0-9]' OR "
                    + Phone.NUMBER
                    + " GLOB '#[0-9][0-9]' OR "
                    + Phone.NUMBER
                    + " GLOB '#[0-9][0-9][0-9]')"
                    + " AND (length("
                    + Phone.NUMBER + ") between 2 and 4)))";

    /**
     * Set in onCreate and cleared by the first onResume, so onResume queries once per fragment
     * instance; later refreshes come from onStart, the content observer and onContentChanged.
     */
    private boolean mJustCreated;
    /**
     * Returned by the adapter's isNeeded; turned off while the search view is expanded and back on
     * in clearSearch.
     */
    private boolean mEnableListAccelerator = true;
    /**
     * When true, the action-bar EditText supplies the filter text and the match-count header is
     * used, instead of the ListView's own text filter.
     */
    private boolean mEnableSearchHeader = true;
    private long mContactIdForJoin;

    private TextView mSearchHeaderText = null;
    private EditText mSearchEditText = null;
    private MenuItem mSearchMenuItem;
    private TextView mTalkgroupsHeader = null;
    /**
     * Flipped by the mode menu item; startQuery must follow each change so the cursor matches the
     * new projection and column indexes.
     */
    int mMode;
    /**
     * Last scroll state reported to the adapter. bindView skips photo fetches while it equals
     * SCROLL_STATE_FLING, and onResume resets it to idle.
     */
    private int mScrollState;

    /**
     * Runs list queries off the UI thread and hands the resulting cursor to the adapter.
     * Completion checks the fragment's current activity rather than the weak reference, so a
     * retained fragment uses its live host.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        protected boolean mLoadingJoinSuggestions = false;
        protected final WeakReference<Activity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<Activity>((Activity) context);
        }

        public void setLoadingJoinSuggestions(boolean flag) {
            mLoadingJoinSuggestions = flag;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && !isDetached()) {
                // Suggestions are taken only when setLoadingJoinSuggestions set the flag. The flag
                // is cleared before use so that only one result counts as suggestions, and an
                // empty suggestions cursor is closed because the adapter will not keep it.
                if (cursor != null && mLoadingJoinSuggestions) {
                    mLoadingJoinSuggestions = false;
                    if (cursor.getCount() > 0) {
                        mAdapter.setSuggestionsCursor(cursor);
                    } else {
                        cursor.close();
                        mAdapter.setSuggestionsCursor(null);
                    }
                }
                mAdapter.setLoading(false);
                final ContactsListFragment list = ContactsListFragment.this;
                list.getListView().clearTextFilter();
                // changeCursor closes the previous main cursor and rebuilds the section index;
                // clearing the ListView text filter first keeps it from filtering the new data.
                list.mAdapter.changeCursor(cursor);
            } else if (cursor != null) {
                cursor.close();

            }
        }

    }

    /**
     * Binds the host as mSearchCallback. A host that does not implement OnContactSearchListener
     * fails here rather than later, when search expands or collapses.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mSearchCallback = (OnContactSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactSearchListener");
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The LIST_CONTACT action selects contact mode and the LIST_TALK_GROUP action selects
        // talk-group mode; any other or null action falls back to contact mode.
        final Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        mMode = MODE_UNKNOWN;

        OLog.v(TAG, "onCreate, action = "+action);
        if ("com.motorola.contacts.action.LIST_CONTACT".equals(action)) {
            mMode = MODE_CONTACT;
        } else if ("com.android.contacts.action.LIST_TALK_GROUP".equals(action)) {
            mMode = MODE_TALK_GROUP;
        }

        if (mMode == MODE_UNKNOWN) {
            mMode = MODE_CONTACT;
        }
        // Created only here: with setRetainInstance(true) below the fragment is kept across
        // configuration changes, so onCreate does not run again for a recreated host.
        mQueryHandler = new QueryHandler(getActivity());
        mJustCreated = true;

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        setRetainInstance(true);
    }

    static ContactsListFragment newInstance() {
        ContactsListFragment f = new ContactsListFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_list_fragment, container,
                false);
        return v;
    }

    /**
     * Runs whenever the host activity is created, which for a retained fragment happens again
     * after configuration changes. mAdapter is then replaced by an empty adapter, and onStart
     * fills it again.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        final ListView list = getListView();
        list.setOnCreateContextMenuListener(this);
        list.setFocusable(true);
        mAdapter = new ContactItemListAdapter(getActivity());
        setListAdapter(mAdapter);
        mTalkgroupsHeader = (TextView) getView().findViewById(
                R.id.talkgroups_header);
        mTalkgroupsHeader.setVisibility(View.GONE);
        mSearchHeaderText = (TextView)getView().findViewById(R.id.search_header);
        mSearchHeaderText.setVisibility(View.GONE);
        if (mEnableSearchHeader) {
            list.setTextFilterEnabled(false);
        } else {
            list.setTextFilterEnabled(true);
        }
        // Fast scroll uses the adapter's SectionIndexer methods below, and setDividerHeight(0)
        // leaves separation to the per-row divider view.
        list.setFastScrollEnabled(true);
        list.setDividerHeight(0);
        list.setTextFilterEnabled(false);
        super.onActivityCreated(savedState);
    }

    /**
     * Undoes what onResume registered, the provider observer and the search receiver, so both are
     * active only while resumed. If search is open the keyboard is hidden here and onResume shows
     * it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterProviderStatusObserver();
        getActivity().unregisterReceiver(mRequestSearchReceiver);
        if (mEnableSearchHeader && mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dropping the cache on each resume makes photos load again, so changes made while paused
        // show up.
        if (mAdapter.mBitmapCache != null) {
            mAdapter.mBitmapCache.clear();
        }
        mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
        if (mJustCreated) {
            startQuery();
        }
        mJustCreated = false;
        // Register to contacts sync needs
        registerProviderStatusObserver();
        // Search broadcasts are handled only between this registration and the unregister in
        // onPause; see mRequestSearchReceiver.
        getActivity().registerReceiver(mRequestSearchReceiver, new IntentFilter("com.motorola.ptt.ACTION_SEARCH_CONTACTS"));
        if (mEnableSearchHeader && mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            showInputMethod();
        }
    }

    /**
     * Refreshes on every start: with no search text a full query runs, otherwise onContentChanged
     * runs the current text through the filter again so search results stay in place. On the first
     * start onResume calls startQuery again, and that call cancels this one if it has not begun.
     */
    @Override
    public void onStart() {
        super.onStart();
        CharSequence filterString = null;
        if (mEnableSearchHeader) {
            filterString = getTextFilter();  
        } else {
            filterString = getListView().getTextFilter();  
        }
        if (TextUtils.isEmpty(filterString)) {
            startQuery();
        } else {
            ((ContactItemListAdapter) getListAdapter()).onContentChanged(); 
        }
    }

    /**
     * changeCursor(null) closes the current cursor while stopped, and clearImageFetching stops the
     * shared photo pool and drops queued photo messages; onStart reloads the list.
     */
    @Override
    public void onStop() {
        super.onStop();
        mAdapter.changeCursor(null);
        mAdapter.clearImageFetching();

    }

    /**
     * Handles the PTT and alert button clicks of a list item.
     */
    public void onClick(View v) {
        // The tag is the cursor position that bindView stored on the PTT and alert buttons, so the
        // row is re-read from the adapter's main cursor at that position.
        int position = (Integer) v.getTag();

        Cursor c = mAdapter.getCursor();
        if (c != null && c.moveToPosition(position)) {
            if (v.getId() == R.id.ptt_button) {
                if (mMode == MODE_CONTACT) {
                    callContact(c);
                } else if (mMode == MODE_TALK_GROUP) {
                    // With the group provider the row's contact_id identifies the group; otherwise
                    // the contact's own _id does. queryTalkGroupAddress turns either one into the
                    // group number that is dialled.
                    long group_id = mIdenTalkgroupEnable ? c
                            .getLong(TALKGROUP_CONTACT_ID_COLUMN_INDEX) : c
                            .getLong(TALKGROUP_DATA_ID_COLUMN_INDEX);
                    String number = queryTalkGroupAddress(group_id);
                    PttUtils.dialGroup(getActivity(), number);
                }
            } else if (v.getId() == R.id.alert_button) {
                alertContact(c);
            }
        }
    }

    /**
     * Returns a lookup URI for the row at a list position, or null when the adapter has no row
     * there. The id and lookup-key columns come from the group projection only for talk-group mode
     * with the capability on. The URI ends in the id, which onListItemClick parses back out.
     */
    private Uri getSelectedUri(int position) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor == null) {
            return null;
        }
        Uri uri = null;
        int id_column_index;
        int lookup_column_index;
        if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
            id_column_index = TALKGROUP_CONTACT_ID_COLUMN_INDEX;
            lookup_column_index = TALKGROUP_LOOKUP_KEY_COLUMN_INDEX;
        } else {
            id_column_index = SUMMARY_CONTACT_ID_COLUMN_INDEX;
            lookup_column_index = SUMMARY_LOOKUP_KEY;
        }
        if (id_column_index >= 0 && lookup_column_index >= 0) {
            long id = cursor.getLong(id_column_index);
            String lookup_key = cursor.getString(lookup_column_index);
            uri = Contacts.getLookupUri(id, lookup_key);
        }
        return uri;
    }
    
    /**
     * When the menu goes away, clearSearch resets the search text, header, accelerator flag and
     * keyboard, just as a collapse does.
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        clearSearch();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_menu, menu);
        if (!MainApp.isInviteFriendsFeatureOn()) {
            menu.removeItem(R.id.inviteItem);
        }
        
        // The search item's action view must be an EditText. The text watcher drives filtering,
        // and the expand and collapse listener toggles the match-count header, the list
        // accelerator and the host callbacks.
        mSearchMenuItem = menu.findItem(R.id.searchItem);
        mSearchEditText = (EditText) mSearchMenuItem.getActionView();
        mSearchEditText.addTextChangedListener(mSearchTextWatcher); 
        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding shows the match-count header, turns off the list accelerator and
                // notifies the host before it focuses the field and raises the keyboard.
                mSearchHeaderText.setVisibility(View.VISIBLE);
                mEnableListAccelerator = false;
                mSearchCallback.onSearchStart();
                mSearchEditText.requestFocus(); 
                showInputMethod();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // clearSearch empties the field; the watcher sees empty text and restores the full
                // list.
                clearSearch();

                return true;
            }
            
        });
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The mode item shows the mode it switches to: talk-group mode offers contacts, and
        // contact mode offers talk groups.
        MenuItem mode = menu.findItem(R.id.modeItem);
        if (mMode == MODE_TALK_GROUP) {
            mode.setTitle(R.string.menu_contacts);
            mode.setIcon(R.drawable.ic_menu_contacts);
        } else if (mMode == MODE_CONTACT) {
            mode.setTitle(R.string.menu_talkgroup);
            mode.setIcon(R.drawable.ic_menu_talkgroups);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        // Consumed with no action, because search works through the item's action view and its
        // expand listener.
        case R.id.searchItem:
            break;
        case R.id.addItem:
            if (mMode == MODE_CONTACT) {
                ContactUtils.addContact(getActivity(),
                        "add new contact", null);
            } else if (mMode == MODE_TALK_GROUP) {
                doAddTalkGroup();
            }
            break;
        case R.id.modeItem:
            // Switching mode changes projection, URI and selection together, so startQuery follows
            // each assignment. Collapsing the search view then clears any filter text, and the
            // superclass result is returned for this item.
            if (mMode == MODE_CONTACT) {
                mTalkgroupsHeader.setVisibility(View.VISIBLE);
                mMode = MODE_TALK_GROUP;
                startQuery();
            } else if (mMode == MODE_TALK_GROUP) {
                mTalkgroupsHeader.setVisibility(View.GONE);
                mMode = MODE_CONTACT;
                startQuery();
            }
            
            mSearchMenuItem.collapseActionView();
            ret = super.onOptionsItemSelected(item);
            break;
        case R.id.myinfoItem:
            Intent myInfoActivityIntent = new Intent(getActivity(),
                    MyInfoActivity.class);
            startActivity(myInfoActivityIntent);
            break;
        case R.id.settingsItem:
            Intent settingsActivityIntent = new Intent(getActivity(),
                    SettingsActivity.class);
            startActivity(settingsActivityIntent);
            break;
        case R.id.inviteItem:
            MainActivity.createInviteFriendDialog(getActivity());
            break;
        case R.id.helpItem:
            Intent helpActivityIntent = new Intent(getActivity(),
                    HelpActivity.class);
            startActivity(helpActivityIntent);
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    /**
     * Builds a per-row menu from the list position in AdapterContextMenuInfo; any other menu-info
     * type is logged and no items are added.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        android.view.MenuInflater inflater = getActivity().getMenuInflater();

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfo", e);
            return;
        }

        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null) {
            return;
        }
        if (mMode == MODE_CONTACT) {
            // The title is looked up by DISPLAY_NAME column name, which exists in both
            // projections.
            menu.setHeaderTitle(cursor.getString(cursor
                    .getColumnIndex(Contacts.DISPLAY_NAME)));
            inflater.inflate(R.menu.contact_list_menu, menu);
            menu.removeItem(R.id.menu_share_contact);
        } else if (mMode == MODE_TALK_GROUP) {
            String title = cursor.getString(cursor
                    .getColumnIndex(Contacts.DISPLAY_NAME));
            // A group without a display name gets a fixed fallback title.
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.Omega_Talk_Group);
            }
            menu.setHeaderTitle(title);
            inflater.inflate(R.menu.group_list_menu, menu);
            android.view.MenuItem join = menu.findItem(R.id.menu_join_talk_group);
            // The group id is chosen the same way as in onClick and onContextItemSelected:
            // contact_id from the group provider, or the contact _id otherwise.
            long usrid = mIdenTalkgroupEnable ? cursor.getLong(cursor
                    .getColumnIndex("contact_id"))
                    : cursor.getLong(cursor
                            .getColumnIndex("_id"));

            String groupNumber = queryTalkGroupAddress(usrid);

            // The join item is hidden when the row's group number equals the account's own group.
            // With an account talkgroup of 12, myGroup is "#12" and a row numbered "#12" loses the
            // item. With no account, or when no number is found, the item stays visible.
            NdmAccount account = NdmAccount.getCurrentNdmAccount();
            if (account != null) {
                String myGroup = "#" + account.getTalkgroup();
                if (!TextUtils.isEmpty(groupNumber)
                        && myGroup.equals(groupNumber)) {
                    join.setVisible(false);
                }
            }
        }
    }

    /**
     * Handles context actions by mode. A null row handles nothing, and ret stays false for unknown
     * items so the superclass can handle them.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean ret = false;    
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            OLog.e(TAG, "bad menuInfo", e);
            return false;
        }
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);

        if (cursor == null) {
            return ret;
        }
        if (mMode == MODE_TALK_GROUP) {
            // Indexes 1 and 0 are TALKGROUP_CONTACT_ID_COLUMN_INDEX and the _id column, the same
            // choice onClick makes.
            long group_id = mIdenTalkgroupEnable ? cursor.getLong(1) : cursor
                    .getLong(0);
            switch (item.getItemId()) {
            case R.id.menu_view_group:
                doViewTalkGroup(group_id);
                ret = true;
                break;
            case R.id.menu_join_talk_group:
                PttUtils.joinGroup(getActivity(), queryTalkGroupAddress(group_id));
                ret = true;
                break;
            case R.id.menu_talk_group_call:
                String groupNumber = queryTalkGroupAddress(group_id);
                PttUtils.dialGroup(getActivity(), groupNumber);
                ret = true;
                break;
            case R.id.menu_edit_group:
                doEditTalkGroup(group_id);
                ret = true;
                break;
            case R.id.menu_delete_group:
                doDeleteTalkGroup(group_id);
                ret = true;
                break;
            default:
                break;
            }
        } else if (mMode == MODE_CONTACT) {
            switch (item.getItemId()) {
            case R.id.menu_view_contact:
                Uri contactUri = getSelectedUri(info.position);
                Intent intent = new Intent(getActivity(), ContactsDetailActivity.class);
                intent.setData(contactUri);
                startActivity(intent);
                ret = true;
                break;
            case R.id.menu_private_call:
                callContact(cursor);
                ret = true;
                break;
            case R.id.menu_private_alert:
                alertContact(cursor);
                ret = true;
                break;
            case R.id.menu_edit_contact: 
                Uri contactUri2 = getSelectedUri(info.position);
                Intent ei = new Intent(Intent.ACTION_EDIT,contactUri2);
                startActivity(ei);
                ret = true;
                break;
            case R.id.menu_delete_contact: {
                // Column 0 is Contacts._ID in the summary projection; deleteContact deletes only
                // after the user confirms.
                final long contactId = cursor.getLong(0);
                deleteContact(contactId) ;
                ret = true;
                break;
            }
            // Shares the contact's lookup URI through a chooser. If no activity can handle it, the
            // exception is swallowed and the item still counts as handled.
            case R.id.menu_share_contact: {                
                Uri uri = getSelectedUri(info.position);
                Intent i= new Intent(Intent.ACTION_SEND);
                i.setType("vnd.android.cursor.item/contact");
                i.putExtra(android.content.Intent.EXTRA_STREAM, uri); 
                CharSequence title = getText(R.string.share_via);  
                Intent chooser = Intent.createChooser(i, title);
                try {  
                    startActivity(chooser);
                } catch (ActivityNotFoundException ex) { 
                    // no need to any else here; ignore 
                }
                ret = true;
                break;
            }
            default:
                break;
            }
        }
        if (!ret) {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Deletes only when OK is pressed, using the contact URI with the id appended. The list is
     * queried again at once instead of waiting for the content observer, which requeries only
     * after contacts are marked as synced.
     */
    private void deleteContact(final long contactId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_delete)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.contacts_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Uri delUri = Uri.withAppendedPath(
                                        Contacts.CONTENT_URI, String.valueOf(contactId));
                                getActivity().getContentResolver().delete(delUri,
                                        null, null);
                                startQuery();
                            }
                        }).create().show();
   }

    /**
     * Returns a cursor over the contact's PTT-style numbers, already moved to its first row, or
     * null. The selection is the same two-'*', no-comma rule as CONTACT_QUERY_SELECTION, limited
     * to this contact's data directory. The result passes through
     * ContactUtils.cursorFilterMultiData, keyed on the DATA1 column, before the row check, and an
     * empty result is closed here.
     */
    private Cursor queryPttAddress(long theContactId) {

        Uri queryUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, theContactId),
                Contacts.Data.CONTENT_DIRECTORY);

        String selection = "(" + ContactsContract.Data.MIMETYPE + "='"
                + Phone.CONTENT_ITEM_TYPE + "' "
                + " OR " + ContactsContract.Data.MIMETYPE
                + "='vnd.android.cursor.item/vnd.iden20.profile') "
                + " AND " + Phone.NUMBER + " LIKE '_%*_%*_%' AND "
                + Phone.NUMBER + " NOT LIKE '%,%' ";

        Cursor c = getActivity().managedQuery(
                queryUri,
                new String[] {
                        ContactsContract.Data._ID, ContactsContract.Data.DATA1,
                        ContactsContract.Data.IS_SUPER_PRIMARY,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
                        ContactsContract.Data.DATA5,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.MIMETYPE, Phone.CONTACT_ID }, selection,
                null, null);
        c = ContactUtils.cursorFilterMultiData(c,
                c.getColumnIndex(ContactsContract.Data.DATA1));        
        if ((c != null)) {
            if (c.moveToFirst()) {
                return c;
            } else {
                c.close();
            }
        }
        return null;
    }

    /**
     * With the capability on, reads the group number from the group provider's talkgroups table by
     * contact_id; otherwise it reads it from the contact's data rows whose number starts with '#'.
     * An id of zero or less returns null with no query. Only the NUMBER column of the first
     * matching row is read, and the cursor is closed afterwards.
     */
    private String queryTalkGroupAddress(long contactidOrRawcontactid) {
        String number = null;
        if (contactidOrRawcontactid > 0) {
            Uri queryUri;
            String selection;
            if (mIdenTalkgroupEnable) {
                queryUri = Uri
                        .withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.parse("content://com.motorola.qchat.groupcontacts"),
                                        "contacts"),
                                "talkgroups");
                selection = "contact_id="
                        + contactidOrRawcontactid;
            } else {
                queryUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                        Contacts.CONTENT_URI, contactidOrRawcontactid),
                        Contacts.Data.CONTENT_DIRECTORY);
                selection = "(" + ContactsContract.Data.MIMETYPE + "='"
                        + Phone.CONTENT_ITEM_TYPE + "' OR "
                        + ContactsContract.Data.MIMETYPE
                        + "='vnd.android.cursor.item/vnd.iden20.profile')"
                        + "  AND " +

                        Phone.NUMBER + " LIKE '#%'";
            }

            Cursor c = getActivity()
                    .getContentResolver()
                    .query(queryUri,
                            null,
                            selection,
                            null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    number = c.getString(c.getColumnIndex(Phone.NUMBER));
                }
                c.close();
            }
        }
        return number;
    }

    /**
     * Places a private call or sends a call alert to the PTT address of the
     * contact at the cursor's position. Returns true if an address was found.
     */
    boolean pttOrAlertContact(Cursor cursor, boolean action_as_alert) {
        boolean ret = false;
        if (cursor != null) {
            // Column 0 is the contact _id of the summary projection; callers reach this from
            // contact mode.
            long contactId = cursor.getLong(0);
            String pttPhoneNum = null;
            Cursor pttAddressCur = queryPttAddress(contactId);
            // With one address row its DATA1 value is used directly; with several, ContactUtils
            // supplies the contact's default. If neither gives a number, the address cursor goes
            // to MultipleTargetDialog instead of being dialled. ret is true whenever any address
            // row exists, even when the dialog is shown.
            if (pttAddressCur != null && pttAddressCur.getCount() != 0) {
                if (pttAddressCur.getCount() == 1) {
                    pttPhoneNum = pttAddressCur.getString(pttAddressCur
                            .getColumnIndex(ContactsContract.Data.DATA1));
                    long id = pttAddressCur.getLong(pttAddressCur.getColumnIndex("contact_id"));
                    String dn = pttAddressCur.getString(pttAddressCur
                            .getColumnIndex(Contacts.DISPLAY_NAME));
                } else {
                    pttPhoneNum = ContactUtils.getDefaultOmegaPttData(getActivity(), contactId);
                }
                if (TextUtils.isEmpty(pttPhoneNum)) {
                    MultipleTargetDialog dialog = new MultipleTargetDialog(getActivity(),
                            pttAddressCur, action_as_alert, 2);
                    dialog.show();
                } else {
                    if (action_as_alert) {
                        PttUtils.dialCallAlert(getActivity(), pttPhoneNum);
                    } else {
                        PttUtils.dialPrivate(getActivity(), pttPhoneNum);
                    }
                }
                ret = true;
            } else {
                OLog.e(TAG,
                        "pttOrAlertContact, address lookup cursor came back null or empty");
            }
        }

        return ret;
    }

    private void callContact(final Cursor cursor) {
        pttOrAlertContact(cursor, false);
    }

    private void alertContact(final Cursor cursor) {
        pttOrAlertContact(cursor, true);
    }

    /**
     * For contacts list item click: start ContactsDetailActivity. For talkGroup
     * list item click: start TalkGroupDetail
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor == null) {
            return;
        }
        Uri uri = getSelectedUri(position);
        if (uri == null) {
            return;
        }
        
        if (mMode == MODE_CONTACT) {
            Intent intent = new Intent(getActivity(), ContactsDetailActivity.class);
            intent.setData(uri);
            startActivity(intent);
        } else if (mMode == MODE_TALK_GROUP) {
            // getSelectedUri puts the id in the URI's last path segment, so parseId returns the id
            // that the detail activity receives as its "id" extra.
            long groupId = ContentUris.parseId(uri);
            doViewTalkGroup(groupId);
        }
    }

    private void doViewTalkGroup(long groupId) {
        Intent intent = new Intent(getActivity(),
                TalkGroupDetailActivity.class)
                .putExtra("id", groupId);
        startActivity(intent);
    }

    /**
     * With the group provider, the edit goes through the custom edit action with mode 2 and the
     * group id; otherwise the group row is a contact, so the standard contact editor opens on it.
     */
    private void doEditTalkGroup(long groupId) {
        if (mIdenTalkgroupEnable) {
            Intent i = new Intent("com.motorola.contacts.EDIT_TALK_GROUP");
            i.putExtra("edit_talk_group_mode", 2);
            i.putExtra("id", groupId);
            startActivity(i);
        } else {
            Intent i = new Intent(Intent.ACTION_EDIT,
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, groupId));
            startActivity(i);
        }
    }

    /**
     * Adding follows the same split: the custom edit action with mode 3, or the ordinary
     * add-contact flow.
     */
    private void doAddTalkGroup() {
        if (mIdenTalkgroupEnable) {
            Intent i = new Intent("com.motorola.contacts.EDIT_TALK_GROUP");
            i.putExtra("edit_talk_group_mode", 3);
            startActivity(i);
        } else {
            ContactUtils.addContact(getActivity(),
                    "add new contact", null);

        }
    }

    /**
     * Same confirm-then-delete flow as deleteContact: on OK it removes the contact whose id is
     * groupId and queries the list again at once.
     */
    private void doDeleteTalkGroup(final long groupId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.group_delete)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.talkgroup_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Uri delUri = Uri.withAppendedPath(
                                        Contacts.CONTENT_URI, String.valueOf(groupId));
                                getActivity().getContentResolver().delete(delUri,
                                        null, null);
                                startQuery();
                            }
                        }).create().show();
    }

    /**
     * The adapter class for the cursor that loads up the data for the list. It
     * handles both search and regular cases.
     */
    private final class ContactItemListAdapter extends ResourceCursorAdapter
            implements SectionIndexer, OnScrollListener,
            ListAccelerator.Interface {
        /**
         * Message code that fetch threads send to ImageFetchHandler once a bitmap is cached.
         */
        private static final int FETCH_IMAGE_MSG = 1;
        private SectionIndexer mIndexer;
        private ImageFetchHandler mHandler;
        /**
         * First list position of each section, with -1 meaning not yet computed; updateIndexer
         * resets it whenever the cursor changes.
         */
        private int[] mSectionPositions;
        private String mAlphabet;
        private boolean mDisplaySectionHeaders = true;
        private boolean mDisplayNumberData = false;
        /**
         * Optional second cursor shown ahead of the main rows. When it is non-empty the list gains
         * its rows plus two extra, and a set mFrequentSeparatorPos adds one separator row;
         * getRealPosition maps list positions back to cursor positions.
         */
        private Cursor mSuggestionsCursor;
        private int mSuggestionsCursorCount;
        private int mFrequentSeparatorPos = ListView.INVALID_POSITION;
        /**
         * Maps photo id to bitmap. Soft references let the VM reclaim bitmaps under memory
         * pressure, and entries found cleared are removed when looked up. Entries are added
         * through the UI-thread handler.
         */
        private HashMap<Long, SoftReference<Bitmap>> mBitmapCache = null;
        /**
         * Photo views still showing the placeholder. They are retried when a fling ends and
         * removed once their bitmap is applied.
         */
        private HashSet<ImageView> mItemsMissingImages = null;
        private ImageDbFetcher mImageFetcher;
        private boolean mLoading = true;

        /**
         * Closes the previous suggestions cursor before keeping the new one. A null cursor sets
         * the count to 0, which points every position mapping back at the main cursor.
         */
        public void setSuggestionsCursor(Cursor cursor) {
            if (mSuggestionsCursor != null) {
                mSuggestionsCursor.close();
            }
            mSuggestionsCursor = cursor;
            mSuggestionsCursorCount = cursor == null ? 0 : cursor.getCount();
        }

        private Context mContext;

        /**
         * Starts with no cursor and with auto requery off; content changes reach onContentChanged,
         * which queries or filters again itself. The fast-scroll alphabet comes from a string
         * resource.
         */
        public ContactItemListAdapter(Context context) {
            super(context, R.layout.contacts_list_item_photo, null, false /*
                                                                   * no auto
                                                                   * requery
                                                                   */);
            mContext = context;
            mHandler = new ImageFetchHandler();
            mAlphabet = context.getString(R.string.fast_scroll_alphabet);
            mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
            mItemsMissingImages = new HashSet<ImageView>();

        }

        /**
         * Stores the child views in a ContactListItemCache on the row's tag so bindView does no
         * lookups. The PTT and alert buttons send clicks to the fragment's onClick, which reads
         * the position bindView puts on them.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            final ContactListItemCache cache = new ContactListItemCache();
            cache.header = view.findViewById(R.id.header);
            cache.headerText = (TextView) view.findViewById(R.id.header_text);
            cache.divider = view.findViewById(R.id.list_divider);
            cache.nameView = (TextView) view.findViewById(R.id.name);
            cache.labelView = (TextView) view.findViewById(R.id.label);
            cache.dataView = (TextView) view.findViewById(R.id.data);
            cache.presenceView = (ImageView) view.findViewById(R.id.presence);
            cache.photoView = (PttQuickContactBadge) view.findViewById(R.id.photo);
            cache.pttButton = (ImageView) view.findViewById(R.id.ptt_button);
            if (cache.pttButton != null) {
                cache.pttButton.setOnClickListener(ContactsListFragment.this);
            }
            cache.alertButton = (ImageView) view.findViewById(R.id.alert_button);
            if (cache.alertButton != null) {
                cache.alertButton.setOnClickListener(ContactsListFragment.this);
            }
            view.setTag(cache);

            return view;
        }

        /**
         * Overridden because list and cursor positions differ when suggestions or a separator are
         * present. The first suggestions-count-plus-two positions read the suggestions cursor and
         * the rest read the main cursor, each at the mapped position. A position that cannot be
         * reached throws rather than binding stale data.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            Cursor cursor;
            if (mSuggestionsCursorCount != 0
                    && pos < mSuggestionsCursorCount + 2) {
                cursor = mSuggestionsCursor;
            } else {
                cursor = super.getCursor();
            }
            int position = getRealPosition(pos);

            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + pos);
            }

            View v;
            if (convertView == null) {
                v = newView(mContext, cursor, parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, cursor);
            bindSectionHeader(v, position, mDisplaySectionHeaders);

            return v;
        }

        /**
         * Example: 20 main rows with 3 suggestions give 25 list rows; with no suggestions and a
         * separator set, 20 rows give 21.
         */
        @Override
        public int getCount() {
            int count = super.getCount();
            if (mSuggestionsCursorCount != 0) {
                return count + mSuggestionsCursorCount + 2;
            } else if (mFrequentSeparatorPos != ListView.INVALID_POSITION) {
                // One extra row for the separator
                return count + 1;
            } else {
                return count;
            }
        }

        public int getRealCount() {
            return super.getCount();
        }

        // Maps a list position to the position in the backing cursor
        private int getRealPosition(int pos) {
            // With 3 suggestions, list positions 1 to 3 map to suggestion rows 0 to 2 and position
            // 5 maps to main row 0. With a separator at 10 and no suggestions, position 10 stays
            // 10 and position 11 maps to 10.
            if (mSuggestionsCursorCount != 0) {
                if (pos < mSuggestionsCursorCount + 2) {
                    return pos - 1;
                } else {
                    return pos - mSuggestionsCursorCount - 2;
                }
            } else if (mFrequentSeparatorPos == ListView.INVALID_POSITION
                    || pos <= mFrequentSeparatorPos) {
                return pos;
            } else {
                // Rows after the separator are shifted by one
                return pos - 1;
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ContactListItemCache cache = (ContactListItemCache) view.getTag();
            int nameColumnIndex;
            int phoneColumnIndex;
            int idColumnIndex;//contact id column
            int lookupIndex;//contact lookup key column
            // phoneColumnIndex holds the photo id column. The group projection's indexes apply
            // only to talk-group mode with the capability on; otherwise the summary indexes apply.
            if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
                nameColumnIndex = TALKGROUP_CONTACT_DISPLAY_NAME_COLUMN_INDEX;
                phoneColumnIndex = TALKGROUP_PHOTO_ID_COLUMN_INDEX;
                idColumnIndex = TALKGROUP_CONTACT_ID_COLUMN_INDEX;
                lookupIndex = TALKGROUP_LOOKUP_KEY_COLUMN_INDEX;
            } else {
                nameColumnIndex = SUMMARY_NAME_COLUMN_INDEX;
                phoneColumnIndex = SUMMARY_PHOTO_ID_COLUMN_INDEX;
                idColumnIndex = SUMMARY_CONTACT_ID_COLUMN_INDEX;
                lookupIndex = SUMMARY_LOOKUP_KEY;
            }

            // Set the photo, if available
            long photoId = 0;
            PttQuickContactBadge photoView = cache.photoView;
            if (!cursor.isNull(phoneColumnIndex)) {
                photoId = cursor.getLong(phoneColumnIndex);
            }
            // The badge gets the id to act on for contact or group mode, plus the lookup URI
            // stored under the R.id.photo key, so it does not clash with the PhotoInfo set as the
            // plain tag below.
            if (!cursor.isNull(idColumnIndex)) {
                long id = cursor.getLong(idColumnIndex);
                String lookupKey = cursor.getString(lookupIndex);
                Uri selectedUri = Contacts.getLookupUri(id, lookupKey);
                if (mMode == MODE_CONTACT) {
                    photoView.assignPttContact(id);
                } else if (mMode == MODE_TALK_GROUP) {
                    photoView.assignTalkGroupContact(id);
                }
                photoView.setTag(R.id.photo, selectedUri);
            }

            // ImageFetchHandler compares the PhotoInfo tag later, so a recycled view gets only the
            // bitmap for the photo it shows now. The button tags carry the cursor position that
            // onClick reads.
            int position = cursor.getPosition();
            cache.photoView.setTag(new PhotoInfo(position, photoId));

            // Set the PTT button tag
            cache.pttButton.setTag(position);

            // Set the Alert button tag
            cache.alertButton.setTag(position);

            // A null photo column leaves photoId at 0, which means the placeholder is shown and
            // nothing is fetched.
            if (photoId == 0) {
                cache.photoView.setImageResource(R.drawable.ic_caller_id_no_id);
            } else {
                Bitmap photo = null;
                SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
                if (ref != null) {
                    photo = ref.get();
                    if (photo == null) {
                        // Cached reference got soft-cleared. Remove it from the
                        // cache
                        mBitmapCache.remove(photoId);
                    }
                }

                if (photo != null) {
                    cache.photoView.setImageBitmap(photo);
                } else {
                    cache.photoView.setImageResource(R.drawable.ic_caller_id_no_id);
                    // The view is remembered so processMissingImageItems can retry it after a
                    // fling.
                    mItemsMissingImages.add(cache.photoView);
                    // While flinging, onScrollStateChanged fetches it once
                    // the fling stops.
                    if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                        sendFetchImageMessage(cache.photoView);
                    }
                }
            }

            // Set the name
            cache.nameBuffer.sizeCopied = 0;
            // The name is copied into the row's reusable buffer to avoid creating a String on each
            // bind; sizeCopied is reset first so a length left from the previous bind is not
            // reused.
            cursor.copyStringToBuffer(nameColumnIndex, cache.nameBuffer);
            int size = cache.nameBuffer.sizeCopied;
            if (size != 0) {
                cache.nameView.setText(cache.nameBuffer.data, 0, size);
            } else {
                // Without a name, show the group number prefixed with '#'
                if (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable) {
                    // Column 6 is TALKGROUP_NUMBER_COLUMN_INDEX. A number "12" is shown as "#12",
                    // and "#12" is shown unchanged.
                    int dataColumnIndex = 6;
                    String number = cursor.getString(dataColumnIndex);
                    if (!TextUtils.isEmpty(number)) {
                        cache.nameView.setText(number.startsWith("#") ? number
                                : '#' + number);
                    }
                }
            }

            // Set the divider
            cache.divider.setVisibility(View.GONE);

            // Set the PTT icons
            if (mMode == MODE_TALK_GROUP) {
                cache.pttButton.setImageResource(R.drawable.sym_action_mlink_group);
            } else {
                cache.pttButton.setImageResource(R.drawable.sym_action_mlink);
            }
        }

        /**
         * Returns a cursor moved to the row for a list position: the suggestions cursor up to the
         * suggestions count, the main cursor otherwise, both positioned through getRealPosition.
         */
        @Override
        public Object getItem(int position) {
            if (mSuggestionsCursorCount != 0
                    && position <= mSuggestionsCursorCount) {
                mSuggestionsCursor.moveToPosition(getRealPosition(position));
                return mSuggestionsCursor;
            } else {
                int realPosition = getRealPosition(position);
                return super.getItem(realPosition);
            }
        }

        @Override
        public long getItemId(int position) {
            if (mSuggestionsCursorCount != 0
                    && position < mSuggestionsCursorCount + 2) {
                // Suggestion rows begin at list position 1, hence position - 1; a suggestion row
                // that cannot be reached reports id 0.
                if (mSuggestionsCursor.moveToPosition(position - 1)) {
                    int columnIndex = getCursor().getColumnIndexOrThrow(BaseColumns._ID);
                    return mSuggestionsCursor.getLong(columnIndex);
                } else {
                    return 0;
                }
            } else {
                int realPosition = getRealPosition(position);
                return super.getItemId(realPosition);
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

        }

        /**
         * A fling stops all photo work by shutting down the pool and dropping queued messages. Any
         * other state resubmits every view in mItemsMissingImages, so photos skipped during the
         * fling load once it ends.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                // If fling, stop loading
                clearImageFetching();
            } else {
                // If not, resume loading
                processMissingImageItems(view);
            }
        }

        private void processMissingImageItems(AbsListView view) {
            Iterator<ImageView> iterator = mItemsMissingImages.iterator();
            while (iterator.hasNext()) {
                ImageView iv = iterator.next();
                sendFetchImageMessage(iv);
            }
        }

        /**
         * Submits a background fetch for the photo named by the view's PhotoInfo; views with no
         * PhotoInfo or with photo id 0 are skipped. A pool of three threads is created on first
         * use after each clearImageFetching, under the same fragment lock that clearImageFetching
         * takes.
         */
        private void sendFetchImageMessage(ImageView view) {

            PhotoInfo temp = (PhotoInfo)view.getTag();
            if (temp == null) {
                return;
            }
            long photoId = ((PhotoInfo) view.getTag()).photoId;
            if (photoId == 0) {
                // No photo is needed
                return;
            }
            mImageFetcher = new ImageDbFetcher(photoId, view);
            synchronized (ContactsListFragment.this) {
                if (sImageFetchThreadPool == null) {
                    sImageFetchThreadPool = Executors.newFixedThreadPool(3);
                }
                sImageFetchThreadPool.execute(mImageFetcher);
            }
        }

        /**
         * shutdownNow interrupts running fetchers and drops queued ones, and nulling the pool
         * makes the next request build a new one. Pending FETCH_IMAGE_MSG messages are removed,
         * but runnables already posted to fill the cache still run.
         */
        public void clearImageFetching() {
            synchronized (ContactsListFragment.this) {
                if (sImageFetchThreadPool != null) {
                    // break the operation
                    sImageFetchThreadPool.shutdownNow();
                    sImageFetchThreadPool = null;

                }
            }
            mHandler.clearImageFecthing();
        }

        /**
         * Runs on a pool thread: loads the PHOTO blob of the Data row whose id is the photo id,
         * decodes it, and hands the bitmap to the UI-thread handler.
         */
        private class ImageDbFetcher implements Runnable {
            long mPhotoId;
            private ImageView mImageView;

            public ImageDbFetcher(long photoId, ImageView imageView) {
                mPhotoId = photoId;
                mImageView = imageView;
            }

            public void run() {
                // Gives up at once if the host is finishing or clearImageFetching interrupted the
                // thread before the work began.
                if (getActivity().isFinishing() || Thread.interrupted()) {
                    return;
                }
                Bitmap photo = null;
                // Check the photoId
                Cursor photoCursor = null;
                try {
                    if (mPhotoId >= 0) {
                        photoCursor = getActivity().getContentResolver().query(
                                ContentUris
                                        .withAppendedId(Data.CONTENT_URI,
                                                mPhotoId),
                                new String[] {
                                    Photo.PHOTO
                                }, null, null, null);
                    }
                    if (photoCursor != null && photoCursor.moveToFirst()
                            && !photoCursor.isNull(0)) {
                        // A decode that runs out of memory is caught below and leaves photo null,
                        // so the placeholder stays; the cursor is closed in finally on every path.
                        byte[] photoBytes = photoCursor.getBlob(0);
                        photo = BitmapFactory.decodeByteArray(photoBytes, 0,
                                photoBytes.length, null);
                    }
                } catch (OutOfMemoryError ex) {
                    // Fine if the bitmap can't be got
                } finally {
                    if (photoCursor != null) {
                        photoCursor.close();
                    }
                }

                if (photo != null) {
                    // Handed to the UI thread for caching before the interrupt check, so a fetch
                    // cancelled late still saves work for later binds.
                    final Bitmap cached = photo;
                    // The cache write is posted to the same handler before the message below, so
                    // the bitmap is already in mBitmapCache when handleMessage runs.
                    mHandler.post(new Runnable() {
                        public void run() {
                            mBitmapCache.put(mPhotoId, new SoftReference<Bitmap>(cached));
                        }
                    });
                    // A fetch cancelled at this point still fills the cache but does not ask the
                    // handler to update the view.
                    if (Thread.interrupted()) {
                        return;
                    }
                    Message msg = new Message();
                    msg.what = FETCH_IMAGE_MSG;
                    msg.obj = mImageView;
                    mHandler.sendMessage(msg);
                }
            }

        }

        /**
         * Created in the adapter constructor during onActivityCreated, so it runs on the UI
         * thread, where views and mBitmapCache are touched.
         */
        private class ImageFetchHandler extends Handler {

            @Override
            public void handleMessage(Message message) {
                if (getActivity().isFinishing()) {
                    return;
                }
                switch (message.what) {
                    case FETCH_IMAGE_MSG: {
                        ImageView imageView = (ImageView) message.obj;
                        if (imageView == null) {
                            break;
                        }
                        // The tag is read again because the view may have been bound to another
                        // row since the fetch began; each failed check here drops the message
                        // quietly.
                        PhotoInfo info = (PhotoInfo) imageView.getTag();
                        if (info == null) {
                            break;
                        }
                        long photoId = info.photoId;
                        if (photoId == 0) {
                            break;
                        }
                        SoftReference<Bitmap> photoRef = mBitmapCache
                                .get(photoId);
                        if (photoRef == null) {
                            break;
                        }
                        Bitmap photo = photoRef.get();
                        if (photo == null) {
                            // Soft reference has been cleared
                            mBitmapCache.remove(photoId);
                            break;
                        }
                        // Make sure the photoId on the tag is still the same
                        synchronized (imageView) {
                            // Only a view still tagged with the fetched photo id gets the bitmap
                            // and leaves the missing set; otherwise it stays queued for its newer
                            // photo.
                            long currentPhotoId = ((PhotoInfo) imageView.getTag()).photoId;
                            if (currentPhotoId == photoId) {
                                imageView.setImageBitmap(photo);
                                mItemsMissingImages.remove(imageView);
                            }
                        }

                        break;
                    }
                }
            }
            
            /**
             * Drops queued bitmap-apply messages; called from clearImageFetching.
             */
            public void clearImageFecthing(){
                removeMessages(FETCH_IMAGE_MSG);
            }
        }

        /**
         * Returns a section's first list position: -1 for an index outside the section array, and
         * 0 when there is no cursor yet. The indexer computes each value on first request and
         * mSectionPositions caches it, with -1 marking not yet computed.
         */
        public int getPositionForSection(int sectionIndex) {
            if (sectionIndex < 0 || sectionIndex >= mSectionPositions.length) {
                return -1;
            }

            if (mIndexer == null) {
                Cursor cursor = mAdapter.getCursor();
                if (cursor == null) {
                    // No cursor, the section doesn't exist so just return 0
                    return 0;
                }

                mIndexer = getNewIndexer(cursor);
            }

            int position = mSectionPositions[sectionIndex];
            if (position == -1) {
                position = mIndexer.getPositionForSection(sectionIndex);
                mSectionPositions[sectionIndex] = position;
            }

            return position;
        }

        public int getSectionForPosition(int position) {
            // Search for the last section that starts at or before position
            int start = 0;
            // The pivot moves a quarter of the remaining range, and once fewer than four sections
            // remain it equals start, so the search steps one section at a time. With section
            // starts 0, 3, 7, 9, 12 and position 8: pivot 1 (3) moves start to 2, pivot 2 (7)
            // moves it to 3, pivot 3 (9) sets end to 3, and the result is section 2.
            int end = mSectionPositions.length;
            while (start != end) {
                int pivot = start + (end - start) / 4;
                int value = getPositionForSection(pivot);
                if (value <= position) {
                    start = pivot + 1;
                } else {
                    end = pivot;
                }
            }
            return start - 1;
        }

        /**
         * Replaces the default requery, since auto requery is off. With no search text the full
         * list is queried again; otherwise the current text goes through the Filter so search
         * results stay current.
         */
        @Override
        protected void onContentChanged() {
            CharSequence filterString = null;
            if (mEnableSearchHeader) {
                filterString = getTextFilter();
            } else {
            filterString = getListView().getTextFilter();
            }
            if (TextUtils.isEmpty(filterString)) {
                startQuery();
            } else{
                    Filter filter = getFilter();
                    filter.filter(filterString);
            }
        }

        /**
         * Entry point on the Filter's worker thread; the cursor returned is passed on to
         * changeCursor.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {          
            return doFilter(constraint.toString());
        }

        /**
         * A single blank section keeps fast scroll working before the first cursor has built an
         * indexer.
         */
        public Object[] getSections() {
            if (mIndexer == null) {
                return new String[] {
                    " "
                };
            } else {
                return mIndexer.getSections();
            }
        }

        /**
         * Runs after bindView in getView, so its divider setting overrides the one made there.
         * With headers on, a row shows its section title only when it is the first row of its
         * section and the title is not blank. With headers off, each row hides the header and
         * shows the divider.
         */
        private void bindSectionHeader(View itemView, int position,
                boolean displaySectionHeaders) {
            final ContactListItemCache cache = (ContactListItemCache) itemView
                    .getTag();
            if (!displaySectionHeaders) {
                cache.header.setVisibility(View.GONE);
                cache.divider.setVisibility(View.VISIBLE);
            } else {
                // Get the section header for the current position
                int section = getSectionForPosition(position);

                // Order all the contacts and show a separator where needed
                if (getPositionForSection(section) == position) {
                    String title = mIndexer.getSections()[section].toString().trim();
                    if (!TextUtils.isEmpty(title)) {
                        cache.headerText.setText(title);
                        cache.header.setVisibility(View.VISIBLE);
                    } else {
                        cache.header.setVisibility(View.GONE);
                    }
                } else {
                    cache.header.setVisibility(View.GONE);
                }
                // The divider is hidden on a section's last row, the one just before the next
                // section starts: with section starts 0 and 3, row 2 hides its divider because 3 -
                // 1 == 2.
                if (getPositionForSection(section + 1) - 1 == position) {
                    cache.divider.setVisibility(View.GONE);
                } else {
                    cache.divider.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Every new cursor, whether from a full query or a filter, updates the match-count header
         * before the base class swaps in the new cursor and closes the old one; then the section
         * index is rebuilt. A null cursor leaves the header text unchanged.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            if (mEnableSearchHeader && cursor != null) {
                mSearchHeaderText.setText(String.format(getResources().getString(R.string.search_found_count), cursor.getCount()));
            } 
            super.changeCursor(cursor);
            updateIndexer(cursor);
        }

        /**
         * An existing ContactAlphabetIndexer is pointed at the new cursor rather than rebuilt.
         * mSectionPositions is then resized to the section count and filled with -1, so no
         * position computed for the old cursor is reused.
         */
        private void updateIndexer(Cursor cursor) {
            if (mIndexer == null) {
                mIndexer = getNewIndexer(cursor);
            } else {
                if (mIndexer instanceof ContactAlphabetIndexer) {
                    ((ContactAlphabetIndexer) mIndexer).setCursor(cursor);
                } else {
                    mIndexer = getNewIndexer(cursor);
                }
            }

            int sectionCount = mIndexer.getSections().length;
            if (mSectionPositions == null
                    || mSectionPositions.length != sectionCount) {
                mSectionPositions = new int[sectionCount];
            }
            for (int i = 0; i < sectionCount; i++) {
                mSectionPositions[i] = -1;
            }
        }

        /**
         * Indexes the display-name column of whichever projection is active, which is also the
         * column the queries sort by.
         */
        private SectionIndexer getNewIndexer(Cursor cursor) {
            return new ContactAlphabetIndexer(cursor,
                    (mMode == MODE_TALK_GROUP && mIdenTalkgroupEnable)
                            ? TALKGROUP_CONTACT_DISPLAY_NAME_COLUMN_INDEX
                            : SUMMARY_NAME_COLUMN_INDEX, mAlphabet);
        }

        public void setLoading(boolean loading) {
            mLoading = loading;
        }

        /**
         * Asked by the list accelerator; it returns false while search is expanded, and both
         * offsets below are zero.
         */
        @Override
        public boolean isNeeded() {
            return mEnableListAccelerator;
        }

        @Override
        public int getTopOffset() {
            return 0;
        }

        @Override
        public int getVisibleOffset() {
            return 0;
        }
    }

    /**
     * Per-row holder kept on the row view's tag. The 128-char buffers are reused across binds so
     * names can be shown without creating Strings.
     */
    static final class ContactListItemCache {
        public View header;
        public TextView headerText;
        public View divider;
        public TextView nameView;
        public TextView labelView;
        public TextView dataView;
        public ImageView presenceView;
        public PttQuickContactBadge photoView;
        public ImageView pttButton;
        public ImageView alertButton;
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
        public CharArrayBuffer labelBuffer = new CharArrayBuffer(128);
        public CharArrayBuffer dataBuffer = new CharArrayBuffer(128);
    }

    /**
     * Plain tag object on a row's photo view; photoId is the key that sendFetchImageMessage and
     * ImageFetchHandler read.
     */
    static final class PhotoInfo {
        public int position;
        public long photoId;
        public PttQuickContactBadge photoView;

        public PhotoInfo(int position, long photoId) {
            this.position = position;
            this.photoId = photoId;
        }
    }

    /**
     * Starts an asynchronous full-list query for the current mode and returns at once; the result
     * arrives in QueryHandler.onQueryComplete. It does nothing without a live activity. A pending
     * QUERY_TOKEN query is cancelled first, and rows sort by display name with localized collation
     * to match the alphabet index.
     */
    void startQuery() {
        Activity activity = getActivity();
        if(activity == null
                || activity.isFinishing()){
            return;
        }
        if (mEnableSearchHeader) {
            // A full query leaves search mode, so the empty view shows the help text again.
            isSearchOngoing = false;
            setEmptyText();
        }
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        String[] projection = getProjectionForQuery();
        Uri uri = getUriToQuery();
        String selection = getSelectionToQuery();
        String sortOrder = Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC";

        mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, selection, null,
                sortOrder);
    }
    
    /**
     * Uses View.post so the text change runs on the UI thread even when doFilter calls it from the
     * filter thread. The text is blank during a search and the help text otherwise.
     */
    private void setEmptyText() {
        final TextView empty = (TextView) getView().findViewById(R.id.emptyText);  
        if (isSearchOngoing ) {
            empty.post(new Runnable() {
                
                @Override
                public void run() {
                    empty.setText("");
                }
            });
        } else {
            empty.post(new Runnable() {
                
                @Override
                public void run() {
                    empty.setText(getText(R.string.noContactsHelpText));
                }
            });


        }
    }
    
    /**
     * The projection, URI and selection helpers must agree: each picks the group-provider variant
     * only for talk-group mode with the capability on, and otherwise the summary variant on the
     * contacts table.
     */
    String[] getProjectionForQuery() {
        String[] pj;
        switch (mMode) {
            case MODE_CONTACT:
                pj = CONTACTS_SUMMARY_PROJECTION;
                break;
            case MODE_TALK_GROUP:
                pj = mIdenTalkgroupEnable ? TALK_GROUPS_ENABLE_PROJECTION
                        : CONTACTS_SUMMARY_PROJECTION;
                break;
            default:
                pj = CONTACTS_SUMMARY_PROJECTION;
        }
        return pj;
    }

    private Uri getUriToQuery() {
        Uri uri;
        switch (mMode) {
            case MODE_CONTACT:
                uri = Contacts.CONTENT_URI;
                break;
            case MODE_TALK_GROUP:
                uri = mIdenTalkgroupEnable ? Uri.withAppendedPath(
                        Uri.withAppendedPath(Uri
                                .parse("content://com.motorola.qchat.groupcontacts"),
                                "contacts"),
                        "talkgroups")
                        : Contacts.CONTENT_URI;
                break;
            default:
                uri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),
                        Contacts.Data.CONTENT_DIRECTORY);
                break;
        }
        return uri;
    }

    private String getSelectionToQuery() {
        String sel;
        switch (mMode) {
            case MODE_CONTACT:
                sel = CONTACT_QUERY_SELECTION;
                break;
            case MODE_TALK_GROUP:
                // Null in both cases when the capability is on, because TALK_GROUP_QUERY_SELECTION
                // is itself null then.
                sel = mIdenTalkgroupEnable ? null : TALK_GROUP_QUERY_SELECTION;
                break;
            default:
                sel = CONTACT_QUERY_SELECTION;
        }
        return sel;
    }

    /**
     * True while search text filters the list; setEmptyText reads it, the watcher, receiver and
     * doFilter set it, and startQuery clears it.
     */
    private boolean isSearchOngoing = false; 
    /**
     * Filters the list as the search text changes.
     */
    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (mSearchEditText != null) {
                String searchText = editable.toString();
                // Non-empty text goes through the adapter's Filter on its worker thread. Empty
                // text, including the reset from clearSearch, brings back the full list through
                // startQuery.
                if (!TextUtils.isEmpty(searchText)) {
                    isSearchOngoing = true;
                    setEmptyText();
                    Filter filter = mAdapter.getFilter(); 
                    filter.filter(searchText);
                } else {
                    startQuery();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int bofore,
                int count) {
            // ignore
        }
    };

    /**
     * Runs on the Filter thread and returns the search cursor for the current mode, or null for
     * any other mode. Each mode's base condition leaves two parentheses open, the group provider's
     * " ((1 " included, and the "))" appended at the end closes them.
     */
    Cursor doFilter(String constraint) {
        Cursor retCursor = null;
        ContentResolver contentResolver = getActivity().getContentResolver();
        StringBuilder queryStringBuilder = new StringBuilder();
        boolean isPttNumberSearch = isValidSearchPttNumber(constraint);
        String[] searchProjection = getProjectionForQuery();
        // Double single quotes so the search text stays inside the SQL literals
        String escapedConstraint = constraint.replace("'", "''");

        String query = null;
        isSearchOngoing = true;
        setEmptyText();
        if (mMode == MODE_CONTACT) {
            query = " _id IN ( select _id from view_contacts where _id in (select contact_id from view_data" 
                    + " where (mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" 
                    + " OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile')" 
                    + " AND " + Phone.NUMBER + " LIKE '_%*_%*_%' AND " 
                    + Phone.NUMBER + " NOT LIKE '%,%' ";
        } else if (mMode == MODE_TALK_GROUP) {
            if (mIdenTalkgroupEnable) {
                query = " ((1 ";
            } else {
                query = " _id IN ( select _id from view_contacts where _id in (select contact_id from view_data"
                    + " where (mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"
                    + " OR mimetype = 'vnd.android.cursor.item/vnd.iden20.profile')"
                    + " and " + Phone.NUMBER + " LIKE '#%' ";  
            }
        } else {
            return retCursor;
        }            
        // Text made only of digits, '#' and '*' is also matched as a number prefix: "#12" finds
        // names containing "#12" or numbers starting with "#12". Other text matches names only, so
        // "O'Neil" becomes LIKE '%O''Neil%'.
        if (isPttNumberSearch) {
            queryStringBuilder
            .append(" AND ("
                        + Contacts.DISPLAY_NAME
                        + " LIKE '%" + escapedConstraint + "%'"
                        + " OR (" + Phone.NUMBER + " LIKE '" + escapedConstraint
                        + "%'))");
        } else {
            queryStringBuilder.append(" AND " + Contacts.DISPLAY_NAME
                    + " LIKE '%" + escapedConstraint + "%'");
        }
        query += queryStringBuilder.toString() + "))";  
        Uri uri = getUriToQuery();
        retCursor = contentResolver.query(uri, searchProjection, query, null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        return retCursor;
    }

    /**
     * True only for non-empty text in which every character is a digit, '#' or '*': "12*3" gives
     * true, "a1" gives false at the first character, and "" gives false because the loop never
     * runs.
     */
    private boolean isValidSearchPttNumber(String constraint) {
        boolean ret = false;
        char[] chars = constraint.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isDigit(chars[i]) || chars[i] == '#'
                    || chars[i] == '*') {
                ret = true;
            } else {
                ret = false;
                break;
            }
        }
        return ret;
    }

    // ContactsListFragment holds interface to search
    OnContactSearchListener mSearchCallback = null;
    /**
     * Implemented by the host, as checked in onAttach. onSearchStart fires when the search view
     * expands, and onSearchStop is called from clearSearch.
     */
    public interface OnContactSearchListener {
        public void onSearchStart();
        public void onSearchStop();
    }
    
    /**
     * Handles ACTION_SEARCH_CONTACTS broadcasts while resumed. It expands the search view and,
     * when the "Query" extra is present, fills in the text with the cursor at its end and filters.
     * Setting the text also fires mSearchTextWatcher, so the filter is requested twice.
     */
    private BroadcastReceiver mRequestSearchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            OLog.v(TAG, "onReceive, starting the request search");
            String query = intent.getStringExtra("Query");
            if (mEnableSearchHeader && mSearchMenuItem != null) {
                mSearchMenuItem.expandActionView();
                if (query != null) {
                    mSearchEditText.setText(query);
                    mSearchEditText.setSelection(query.length());
                    isSearchOngoing = true;
                    setEmptyText();
                    Filter filter = mAdapter.getFilter();
                    filter.filter(query);
                }
            }
        }
        
    };
    
    /**
     * Returns null until the menu has created the search field, and callers treat null as empty.
     */
    private String getTextFilter() {
        return (mSearchEditText != null)?mSearchEditText.getText().toString():null;
    }
    
 // Used to link registration and unregistration
    private ContentObserver mProviderStatusObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Any change notified on Data.CONTENT_URI requeries the list, but only once
            // MainApp.sContactsSynced is set; changes before that are ignored.
            if (MainApp.sContactsSynced) {
                startQuery();
            }
        }
    }; 
    
    private void registerProviderStatusObserver() {
        // Registered without descendant notifications and removed again in onPause.
        getActivity().getContentResolver().registerContentObserver(
                Data.CONTENT_URI, false, mProviderStatusObserver);
    }

    private void unregisterProviderStatusObserver() {
        getActivity().getContentResolver().unregisterContentObserver(
                mProviderStatusObserver);
    }

    /**
     * Toggles the keyboard with SHOW_FORCED; onPause and clearSearch hide it again with
     * hideSoftInputFromWindow.
     */
    private void showInputMethod() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    
    // A custom View that ignores isPressed() requests if there is a pressed
    // state set on the parent
    public static class DontPressWithParentImageView extends ImageView {
        public DontPressWithParentImageView(Context context,
                AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setPressed(boolean pressed) {
            // Only a change to pressed is blocked; a release always reaches the superclass.
            if (pressed && ((View) getParent()).isPressed()) {
                return;
            }
            super.setPressed(pressed);
        }
    }

    // A custom View that ignores isPressed() requests if there is a pressed
    // state set on the parent
    public static class DontPressWithParentQuickContactBadge
            extends PttQuickContactBadge {
        public DontPressWithParentQuickContactBadge(Context context,
                AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setPressed(boolean pressed) {
            // Same rule as DontPressWithParentImageView: only a change to pressed is blocked while
            // the parent is pressed.
            if (pressed && ((View) getParent()).isPressed()) {
                return;
            }
            super.setPressed(pressed);
        }
    }
    
    /**
     * Undoes what onMenuItemActionExpand set. It empties the field, which makes the watcher
     * requery the full list, hides the match-count header, re-enables the list accelerator, tells
     * the host search stopped and hides the keyboard. It needs the views the menu creates, and it
     * runs on collapse and from onDestroyOptionsMenu.
     */
    private void clearSearch() {
        mSearchEditText.setText("");
        mSearchHeaderText.setVisibility(View.GONE);
        mEnableListAccelerator = true;
        mSearchCallback.onSearchStop();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
          Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }
}
