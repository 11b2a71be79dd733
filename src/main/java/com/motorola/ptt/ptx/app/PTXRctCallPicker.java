/*
 * Call-log page for the target picker. It fills a ListView from a cursor that arrives
 * asynchronously, with startQuery clearing the list, showing the loading state and sending the
 * calls query through ContactUtils. QueryHandler puts the cursor into the adapter when it arrives,
 * and stopQuery cancels a pending query and clears the list. Tapping a row returns that entry to
 * TargetSelector as PTX_TARGET and finishes it.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.ptt.R;

public class PTXRctCallPicker extends PTTPicker implements AdapterView.OnItemClickListener {

    private static final boolean LOCAL_LOGD = false;

    private static final String TAG = "PTXRctCallPicker";

    private QueryHandler mQueryHandler;

    private ListAdapter mAdapter;

    private TargetSelector mParent;

    private ListView mListView;

    private int mLayout;

    public PTXRctCallPicker(TargetSelector parent) {
        super(parent);
        mParent = parent;
        // The same layout is used for the adapter and for each row inflated in getView.
        mLayout = R.layout.ptx_target;
        mListView = new ListView(parent);

        String[] from = new String[] {
                "name", "number"
        };

        int[] to = new int[] {
                R.id.contact_name, R.id.contact_number
        };

        mAdapter = new myAdapter(parent, mLayout, null, from, to);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void startQuery() {
        // The handler is created once and reused, so cancelOperation in stopQuery reaches the
        // handler that issued the query.
        if (mQueryHandler == null) {
            mQueryHandler = new QueryHandler(mParent);
        }

        // The old cursor is dropped first, so stale rows are not shown while the new query is
        // loading.
        if (mAdapter != null) {
            ((myAdapter) mAdapter).changeCursor(null);
        }

        loading();

        ContactUtils.queryCalls(mQueryHandler);
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    @Override
    public void stopQuery() {
        dismissWait(false);

        if (mQueryHandler != null) {
            // This cancels a pending operation with token 1000, the only token onQueryComplete
            // accepts.
            mQueryHandler.cancelOperation(1000);
        }

        ((myAdapter) mAdapter).changeCursor(null);
    }

    class myAdapter extends SimpleCursorAdapter {

        public myAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not used; the label view is
            // always set to an empty string.
            LayoutInflater inflater = mParent.getLayoutInflater();
            View row = inflater.inflate(mLayout, null);

            TextView tv_label = (TextView) row.findViewById(R.id.contact_label);
            TextView name = (TextView) row.findViewById(R.id.contact_name);
            TextView number = (TextView) row.findViewById(R.id.contact_number);

            Cursor c = (Cursor) mAdapter.getItem(position);
            // column 5 holds the cached name, column 1 the number
            String entry_name = c.getString(5);
            String entry_number = c.getString(1);

            // A null or empty name shows the unknown-name string, and a null or empty number shows
            // blank text.
            if (entry_name == null || entry_name.length() == 0) {
                name.setText(R.string.ptxcontact_unknow_name);
            } else {
                name.setText(entry_name);
            }
            if (entry_number == null || entry_number.length() == 0) {
                number.setText("");
            } else {
                number.setText(entry_number);
            }
            String label = "";
            tv_label.setText(label);
            return row;
        }

        @Override
        protected void onContentChanged() {
            // do nothing
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            // Every cursor change, including clearing it with null, scrolls the list back to the
            // first row.
            getListView().setSelection(0);
        }
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Results with another token, or that arrive while the parent is finishing, are closed
            // rather than shown, so the cursor is not kept open.
            if (token != 1000 || mParent == null || mParent.isFinishing()) {
                cursor.close();
                return;
            }

            ((myAdapter) mAdapter).changeCursor(cursor);
            // dismissWait gets true here, after rows arrive, and false in stopQuery.
            dismissWait(true);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor data = (Cursor) parent.getAdapter().getItem(position);
        String target = data.getString(1);

        Intent intent = new Intent();
        // If the number column is null or empty, the name column is returned instead. For example,
        // a row with an empty number and the name "Pat" returns "Pat" as the target.
        if (target == null || target.length() == 0) {
            target = data.getString(5);
        }

        intent.putExtra("motorola.intent.extra.PTX_TARGET", target);
        // The result goes to the parent TargetSelector's caller; PTXEntry reads it under
        // SELECT_TARGET_CODE.
        mParent.setResult(Activity.RESULT_OK, intent);
        mParent.finish();
    }
}
