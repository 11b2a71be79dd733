/*
 * Fills the contacts tab of the TargetSelector from an asynchronous query through a
 * SimpleCursorAdapter. When a PTT number is clicked, the number is returned as the activity's
 * result and the activity finishes. startQuery clears the list and shows the wait dialog;
 * onQueryComplete fills the list and removes the dialog. stopQuery cancels a pending query and
 * empties the list.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.motorola.ptt.R;

/**
 * The contacts tab of the TargetSelector: every PTT number of the contacts, by name. A click
 * returns the number as the PTX target.
 */
public class PTXContactPicker extends PTTPicker implements AdapterView.OnItemClickListener {

    /**
     * A second reference to the selector, because PTTPicker keeps its own reference private.
     */
    private final TargetSelector mParent;

    private final ListView mListView;

    private final SimpleCursorAdapter mAdapter;

    /**
     * Created lazily on the first startQuery and reused for every later query.
     */
    private QueryHandler mQueryHandler;

    public PTXContactPicker(TargetSelector parent) {
        super(parent);
        mParent = parent;
        mListView = new ListView(parent);
        mAdapter = new SimpleCursorAdapter(parent, R.layout.ptx_target, null,
                new String[] { Contacts.DISPLAY_NAME, Data.DATA1 },
                new int[] { R.id.contact_name, R.id.contact_number }, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void startQuery() {
        if (mQueryHandler == null) {
            mQueryHandler = new QueryHandler();
        }
        // Empties the list while the new query runs; changeCursor also closes the previous cursor.
        mAdapter.changeCursor(null);
        loading();
        ContactUtils.queryContacts(mQueryHandler);
    }

    @Override
    public void stopQuery() {
        // Passes false, so the wait dialog is removed without bringing the list forward.
        dismissWait(false);
        if (mQueryHandler != null) {
            // Drops a query that is still pending, so a late result does not refill the list after
            // it has been stopped.
            mQueryHandler.cancelOperation(ContactUtils.QUERY_CONTACTS_TOKEN);
        }
        mAdapter.changeCursor(null);
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns its cursor already moved to the clicked row.
        Cursor c = (Cursor) mAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("motorola.intent.extra.PTX_TARGET",
                c.getString(ContactUtils.CONTACTS_DATA_COLUMN_INDEX));
        mParent.setResult(Activity.RESULT_OK, intent);
        mParent.finish();
    }

    private class QueryHandler extends AsyncQueryHandler {

        QueryHandler() {
            super(mParent.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Once the activity is finishing, no adapter will take the cursor, so it is closed
            // here.
            if (mParent.isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // Hands the cursor to the adapter, which owns it and closes it on the next
            // changeCursor.
            mAdapter.changeCursor(cursor);
            // true brings the list forward if this tab is the one being shown.
            dismissWait(true);
        }
    }
}
