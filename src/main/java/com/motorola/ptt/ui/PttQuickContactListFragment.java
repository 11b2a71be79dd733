/*
 * List fragment showing one tab's actions on the quick contact card, each row with a label and a
 * number from the DataActionList given by setActions. Tapping a row runs that action's intent and
 * then finishes the host activity. Lifting a finger where no row lies calls the Listener's
 * onOutsideClick. The adapter reads mActions whenever it is asked, so with no actions set the list
 * is empty.
 */
package com.motorola.ptt.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.QuickContactActivity.DataAction;
import com.motorola.ptt.QuickContactActivity.DataActionList;
import com.motorola.ptt.R;
import com.motorola.ptt.content.AppIntents;

/**
 * One page of the quick contact card: the actions of one tab (label and number each). A tap runs
 * the action and closes the card; a tap below the last action is reported as an outside click.
 */
public class PttQuickContactListFragment extends ListFragment {
    private DataActionList mActions;
    private Listener mListener;

    public interface Listener {
        void onOutsideClick();
    }

    public void setActions(DataActionList actions) {
        mActions = actions;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ListView list = getListView();
        list.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP on a point with no row counts. A tap on a row also reaches here
                // but finds a valid position.
                if (event.getAction() == MotionEvent.ACTION_UP && mListener != null
                        && list.pointToPosition((int) event.getX(), (int) event.getY())
                                == AdapterView.INVALID_POSITION) {
                    mListener.onOutsideClick();
                }
                // Returning false leaves the event to the list, so row clicks still reach
                // onListItemClick.
                return false;
            }
        });
        setListAdapter(new ActionAdapter());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = mActions.get(position).getIntent();
        if (AppIntents.ACTION_JOIN_TALKGROUP.equals(intent.getAction())) {
            // joining is a broadcast to MainReceiver
            getActivity().sendBroadcast(intent);
        } else {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.quickcontact_missing_app,
                        Toast.LENGTH_SHORT).show();
            }
        }
        // The activity finishes in every case, including after a failed start that showed the
        // missing app toast.
        getActivity().finish();
    }

    private class ActionAdapter extends BaseAdapter {
        public int getCount() {
            // With no actions set the count is 0, so getItem and getView are never asked for a
            // row.
            return (mActions == null) ? 0 : mActions.size();
        }

        public Object getItem(int position) {
            return mActions.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only its two texts are set again.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.quickcontact_resolve_item, parent, false);
            }
            DataAction action = mActions.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(action.getLable());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(action.getNumber());
            return convertView;
        }
    }
}
