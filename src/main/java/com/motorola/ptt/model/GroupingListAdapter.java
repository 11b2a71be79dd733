package com.motorola.ptt.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over a cursor whose runs of consecutive rows can be shown as groups. The subclass
 * marks the runs in addGroups with addGroup. A group shows as one header row; expanded, its rows
 * follow the header as children. Rows outside any group stand alone.
 */
public abstract class GroupingListAdapter extends BaseAdapter {
    private static final int ITEM_TYPE_STANDALONE = 0;
    private static final int ITEM_TYPE_GROUP_HEADER = 1;
    private static final int ITEM_TYPE_IN_GROUP = 2;

    private final Context mContext;
    private Cursor mCursor;
    private int mRowIdColumnIndex;

    /** Each group is {first cursor position, size, expanded (0 or 1)}, in cursor order. */
    private final ArrayList<int[]> mGroups = new ArrayList<int[]>();

    /** Per list position: the cursor row, the row's group (-1 for none) and the row's type. */
    private int mCount;
    private int[] mCursorPositions = new int[0];
    private int[] mGroupIndexes = new int[0];
    private int[] mItemTypes = new int[0];

    private final ContentObserver mChangeObserver;

    public GroupingListAdapter(Context context) {
        mContext = context;
        mChangeObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
    }

    /** Called when the cursor's content changed. */
    protected abstract void onContentChanged();

    /** Calls addGroup for each run of rows of the new cursor that forms a group. */
    protected abstract void addGroups(Cursor cursor);

    protected abstract View newStandAloneView(Context context, ViewGroup parent);

    protected abstract void bindStandAloneView(View view, Context context, Cursor cursor);

    protected abstract View newGroupView(Context context, ViewGroup parent);

    protected abstract void bindGroupView(View view, Context context, Cursor cursor, int groupSize,
            boolean expanded);

    protected abstract View newChildView(Context context, ViewGroup parent);

    protected abstract void bindChildView(View view, Context context, Cursor cursor);

    /** Groups must be added in cursor order and must not overlap. */
    protected void addGroup(int cursorPosition, int size, boolean expanded) {
        mGroups.add(new int[] {
                cursorPosition, size, expanded ? 1 : 0
        });
    }

    /** Closes the old cursor. A null cursor empties the list. */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mChangeObserver);
            mCursor.close();
        }
        mCursor = cursor;
        mGroups.clear();
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            mRowIdColumnIndex = cursor.getColumnIndexOrThrow("_id");
            addGroups(cursor);
            buildPositions();
            notifyDataSetChanged();
        } else {
            buildPositions();
            notifyDataSetInvalidated();
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    private void buildPositions() {
        int rows = (mCursor == null) ? 0 : mCursor.getCount();
        int size = rows + mGroups.size();
        mCursorPositions = new int[size];
        mGroupIndexes = new int[size];
        mItemTypes = new int[size];
        int n = 0;
        int group = 0;
        int row = 0;
        while (row < rows) {
            int[] g = (group < mGroups.size()) ? mGroups.get(group) : null;
            if (g != null && g[0] == row) {
                mCursorPositions[n] = row;
                mGroupIndexes[n] = group;
                mItemTypes[n++] = ITEM_TYPE_GROUP_HEADER;
                if (g[2] != 0) {
                    for (int i = 0; i < g[1]; i++) {
                        mCursorPositions[n] = row + i;
                        mGroupIndexes[n] = group;
                        mItemTypes[n++] = ITEM_TYPE_IN_GROUP;
                    }
                }
                row += g[1];
                group++;
            } else {
                mCursorPositions[n] = row;
                mGroupIndexes[n] = -1;
                mItemTypes[n++] = ITEM_TYPE_STANDALONE;
                row++;
            }
        }
        mCount = n;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return mItemTypes[position];
    }

    public boolean isGroupHeader(int position) {
        return mItemTypes[position] == ITEM_TYPE_GROUP_HEADER;
    }

    /** The number of rows in the group the row at this position belongs to, 1 for a lone row. */
    public int getGroupSize(int position) {
        int group = mGroupIndexes[position];
        return (group < 0) ? 1 : mGroups.get(group)[1];
    }

    /** Expands or collapses the group whose header is at this position. */
    public void toggleGroup(int position) {
        if (!isGroupHeader(position)) {
            return;
        }
        int[] g = mGroups.get(mGroupIndexes[position]);
        g[2] = (g[2] != 0) ? 0 : 1;
        buildPositions();
        notifyDataSetChanged();
    }

    /** Returns the cursor moved to the row at this position (a group's first row for a header). */
    public Object getItem(int position) {
        if (mCursor == null || !mCursor.moveToPosition(mCursorPositions[position])) {
            return null;
        }
        return mCursor;
    }

    public long getItemId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return (cursor == null) ? -1 : cursor.getLong(mRowIdColumnIndex);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        mCursor.moveToPosition(mCursorPositions[position]);
        View view = convertView;
        switch (mItemTypes[position]) {
            case ITEM_TYPE_GROUP_HEADER: {
                if (view == null) {
                    view = newGroupView(mContext, parent);
                }
                int[] g = mGroups.get(mGroupIndexes[position]);
                bindGroupView(view, mContext, mCursor, g[1], g[2] != 0);
                break;
            }
            case ITEM_TYPE_IN_GROUP:
                if (view == null) {
                    view = newChildView(mContext, parent);
                }
                bindChildView(view, mContext, mCursor);
                break;
            default:
                if (view == null) {
                    view = newStandAloneView(mContext, parent);
                }
                bindStandAloneView(view, mContext, mCursor);
                break;
        }
        return view;
    }
}
