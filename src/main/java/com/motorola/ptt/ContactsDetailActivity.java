/*
 * Each resume drives updateData, which reads the contact's id, name and photo, then its PTT and
 * talkgroup data rows, and rebuilds the list adapter from RecentDetailActivity.ViewEntry rows.
 * updateData also sets the fields the other handlers share: mContactUri for the edit menu, and
 * mNumber and mGroupNumber for the PTT key. onItemClick either joins a talkgroup directly or
 * starts the row's intent. A failed contact read finishes the activity before any of these fields
 * change.
 */
package com.motorola.ptt;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.content.AppIntents;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;

/**
 * Detail screen for one contact, opened with a contact URI (plain or lookup) as data. It lists a
 * private call row per PTT number, with call alert as the row's second button, and a talkgroup
 * call row plus, unless already joined, a join row per talkgroup number. It re-reads the contact
 * on every resume and finishes when the contact is gone.
 */
public class ContactsDetailActivity extends SherlockFragmentActivity
    implements AdapterView.OnItemClickListener {

    private static final String TAG = "ContactsDetailActivity";

    private static final int MENU_ITEM_EDIT_CONTACT = 1;

    /**
     * Column order matters: updateData reads the id at index 0, the name at 1 and the photo id at
     * 2.
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_ID
    };

    /**
     * The loop reads the number at index 1 and the mimetype at index 2; _ID is also the sort key
     * of the data query.
     */
    private static final String[] DATA_PROJECTION = new String[] {
        Data._ID,
        Data.DATA1,
        Data.MIMETYPE
    };

    /**
     * PTT numbers ("u*f*m", no ',') and '#' talkgroups on phone or PTT profile rows, and the
     * talkgroup rows of the talkgroup mimetype.
     */
    private static final String DATA_SELECTION = "(" + Data.MIMETYPE + " IN ('"
            + Phone.CONTENT_ITEM_TYPE + "','" + FallbackSource.MIMETYPES_OMEGA_PTT + "') AND (("
            + Data.DATA1 + " LIKE " + ContactUtils.UFMI_PATTERN + ContactUtils.SDGC_NON_SELECTION
            + ") OR " + Data.DATA1 + " LIKE '#%')) OR " + Data.MIMETYPE + "='"
            + FallbackSource.MIMETYPES_OMEGA_TALKGROUP + "'";

    /**
     * Built from the looked-up contact id, so it is a plain id URI even when the intent carried a
     * lookup URI. It stays null until a read succeeds, which the edit menu checks.
     */
    private Uri mContactUri;
    /** First PTT number and first talkgroup, dialled by the PTT key. */
    private String mNumber;
    private String mGroupNumber;

    private ImageView mPhoto;
    private TextView mName;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk_group_detail_view);
        mPhoto = (ImageView) findViewById(R.id.group_header_quickgroupbadge);
        mName = (TextView) findViewById(R.id.group_header_text_primary);
        findViewById(R.id.group_header_text_secondary).setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so edits show on return and a deleted contact closes the screen.
        updateData(getIntent().getData());
    }

    private void updateData(Uri uri) {
        // -1 stays when the cursor is null or empty, and that sends the screen to finish().
        long contactId = -1;
        Cursor c = getContentResolver().query(uri, CONTACT_PROJECTION, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                contactId = c.getLong(0);
                mName.setText(c.getString(1));
                mPhoto.setImageBitmap(ContactUtils.loadContactPhoto(this, c.getLong(2), null));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (contactId < 0) {
            OLog.w(TAG, "updateData, no contact for " + uri);
            finish();
            return;
        }
        // The data sub-directory query below and the edit intent both use this id URI, not the
        // intent's URI.
        mContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

        ArrayList<RecentDetailActivity.ViewEntry> actions =
                new ArrayList<RecentDetailActivity.ViewEntry>();
        ArrayList<RecentDetailActivity.ViewEntry> groups =
                new ArrayList<RecentDetailActivity.ViewEntry>();
        // Cleared before the rows are read, so a number deleted since the last resume can no
        // longer be dialled by the PTT key.
        mNumber = null;
        mGroupNumber = null;
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        // Built in the same "#n" form as group below, so a plain equals finds the joined
        // talkgroup; for talkgroup 12 this is "#12". With no account it is null, and every
        // talkgroup then gets a join row.
        String joined = account == null ? null : "#" + account.getTalkgroup();

        // Rows come in ascending _ID order, so the first number or talkgroup kept for the PTT key
        // is the one with the lowest row id.
        Cursor data = getContentResolver().query(
                Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY),
                DATA_PROJECTION, DATA_SELECTION, null, Data._ID);
        Cursor rows = null;
        try {
            // One row per number: a number saved both as a phone and a PTT profile row shows once.
            rows = ContactUtils.cursorFilterMultiData(data, 1);
            while (rows != null && rows.moveToNext()) {
                String number = rows.getString(1);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                // A talkgroup is either a '#' number on any row or any number on a
                // talkgroup-mimetype row. A talkgroup row holding "12" becomes "#12"; a phone row
                // holding "#12" is used as it is.
                if (number.startsWith("#")
                        || FallbackSource.MIMETYPES_OMEGA_TALKGROUP.equals(rows.getString(2))) {
                    String group = number.startsWith("#") ? number : "#" + number;
                    if (mGroupNumber == null) {
                        mGroupNumber = group;
                    }
                    RecentDetailActivity.ViewEntry ve = new RecentDetailActivity.ViewEntry(
                            R.drawable.sym_action_mlink_group, -1,
                            getString(R.string.Omega_Talk_Group),
                            ContactUtils.getPrivateCallOrTalkGroupIntent(this, group), null);
                    ve.number = group;
                    groups.add(ve);
                    // The current talkgroup gets only its call row; the others also get a join row
                    // right after it.
                    if (!group.equals(joined)) {
                        ve = new RecentDetailActivity.ViewEntry(
                                R.drawable.sym_action_mlink_join, -1,
                                getString(R.string.group_join),
                                new Intent(AppIntents.ACTION_JOIN_TALKGROUP), null);
                        ve.number = group;
                        groups.add(ve);
                    }
                } else {
                    if (mNumber == null) {
                        mNumber = number;
                    }
                    RecentDetailActivity.ViewEntry ve = new RecentDetailActivity.ViewEntry(
                            R.drawable.sym_action_mlink, R.drawable.sym_action_mlink_alert,
                            getString(R.string.Omega_PTT),
                            ContactUtils.getPrivateCallOrTalkGroupIntent(this, number),
                            ContactUtils.getAlertCallIntent(this, number));
                    ve.number = number;
                    actions.add(ve);
                }
            }
        } finally {
            if (rows != null) {
                rows.close();
            }
            if (data != null) {
                data.close();
            }
        }
        // Private call rows always come before all talkgroup rows, whatever the order of the data
        // rows.
        actions.addAll(groups);
        mListView.setAdapter(new RecentDetailActivity.ViewAdapter(this, actions));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A view without a ViewEntry tag does nothing when clicked.
        if (view.getTag() instanceof RecentDetailActivity.ViewEntry) {
            RecentDetailActivity.ViewEntry entry = (RecentDetailActivity.ViewEntry) view.getTag();
            // The join row's intent only marks the row as a join row; it is never started. The
            // group number stored on the row goes to joinGroup instead.
            if (AppIntents.ACTION_JOIN_TALKGROUP.equals(entry.intent.getAction())) {
                PttUtils.joinGroup(this, entry.number);
            } else {
                startActivity(entry.intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ITEM_EDIT_CONTACT, 0, R.string.menu_edit_contact).setIcon(
                android.R.drawable.ic_menu_edit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When mContactUri is null the item falls through to the default handling and nothing is
        // edited.
        if (item.getItemId() == MENU_ITEM_EDIT_CONTACT && mContactUri != null) {
            startActivity(new Intent(Intent.ACTION_EDIT, mContactUri, this,
                    ContactsEditActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // The PTT key calls the contact's first PTT number, or else its first talkgroup.
        if (PttUtils.isPttKeycode(keyCode, this) && event.getRepeatCount() <= 0
                && (mNumber != null || mGroupNumber != null)) {
            if (mNumber != null) {
                PttUtils.dialPrivate(this, mNumber, true);
            } else {
                PttUtils.dialGroup(this, mGroupNumber);
            }
            consumed = true;
        } else {
            consumed = MainApp.showVolumeSettingDialog(this, keyCode, event);
            if (!consumed) {
                consumed = super.onKeyDown(keyCode, event);
            }
        }
        return consumed;
    }
}
