/*
 * Shows a single-choice dialog of call alert timeouts and stores the chosen timeout value, not its
 * index, under "alertdurationId" in the default shared preferences. Labels and values come from
 * two resource arrays that are matched by index. On startup the stored value is looked up in the
 * value array to find the checked item. OK writes the value only when the choice changed, and any
 * dismissal finishes the activity.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.ptt.accounts.AccountHelper;

public class CallAlertTimeoutActivity extends Activity implements DialogInterface.OnDismissListener {
    private static final String RINGTONE_TIMEOUT_LIST_STATUS = "ringtone_timeout_list_status";
    private static final String RINGTONE_TIMEOUT_PICKUP_INDEX = "ringtone_timeout_pickup_index";
    
    private int             mItem = 0;
    private ArrayAdapter<?> mItems;
    /**
     * Parallel to the label array: entry i is the stored value for label i.
     */
    private int[]           mItemsValue;
    /**
     * Index of the stored value within mItemsValue; OK compares mItem against it to decide whether
     * to write.
     */
    private int          mOriItem = 0;
    private AlertDialog mDialog = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

       mItems = ArrayAdapter.createFromResource(this, R.array.preferences_alert_timeout_labels, 
               android.R.layout.select_dialog_singlechoice);
        if (mItems == null) {
            finish();
            return;
        }

        mItemsValue = getResources().getIntArray(R.array.preferences_alert_timeout_values);
        QuerySettingsPreference();

        mDialog = CreateAlertDlg();
        if (mDialog != null) {
            mDialog.show();
        } else {
            finish();
        }
    }

    public void onResume() {
        super.onResume();
        Account account = AccountHelper.getCurrentAccount(this);
        if (account == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private AlertDialog CreateAlertDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.call_alert_timeout_title);
        // Only taps change mItem; nothing is written until OK.
        builder.setSingleChoiceItems(mItems, mOriItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mItem = item;
            }
        });
        
        // Not cancelable, so touching outside keeps the dialog open; Back is handled by the key
        // listener, which dismisses it.
        builder.setCancelable(false)
            .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mItem != mOriItem) {
                        UpdateSettingsPreference();
                    } 
                }
            })
            .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            } 
        }); 

        AlertDialog mAlertRingtoneTimeoutDlg = builder.create();
        if (mAlertRingtoneTimeoutDlg != null) {
            mAlertRingtoneTimeoutDlg.setOnDismissListener(this);
        }

        return mAlertRingtoneTimeoutDlg;
        
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // Retrieve state if it's available
        mItem = icicle.getInt(RINGTONE_TIMEOUT_PICKUP_INDEX);
        if (mDialog != null) {
            ListView mList = mDialog.getListView();
            if (mList != null) {
                Parcelable listState = icicle.getParcelable(RINGTONE_TIMEOUT_LIST_STATUS);
                if (listState != null) {
                    mList.onRestoreInstanceState(listState);
                }
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(RINGTONE_TIMEOUT_PICKUP_INDEX, mItem);
        if (mDialog != null) {
            ListView mList = mDialog.getListView();
            if (mList != null) {
                outState.putParcelable(RINGTONE_TIMEOUT_LIST_STATUS, mList.onSaveInstanceState());
            }
        }
    }

    private void QuerySettingsPreference() {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        if (mPrefs == null) {
            return;
        }
        // 60000 is used when nothing has been stored, and it is then searched for like any stored
        // value.
        int value = mPrefs.getInt("alertdurationId", 60000);

        mOriItem = 0;
        // Linear search for the stored value. If nothing matches, mOriItem ends at
        // mItemsValue.length, e.g. 4 for a four-entry array.
        while((mOriItem < mItemsValue.length) && (value != mItemsValue[mOriItem])) {
            mOriItem++;
        }
        mItem = mOriItem;
    }

    private void UpdateSettingsPreference() {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (mPrefs == null) {
            return;
        }       
        SharedPreferences.Editor edit = mPrefs.edit();
        // Translates the index back to its value, e.g. index 2 stores mItemsValue[2].
        int value = mItemsValue[mItem];
        edit.putInt("alertdurationId", value);
        edit.commit();

    }
    
    /**
     * The dialog is this activity's only UI, so closing it by OK, Cancel or Back ends the
     * activity.
     */
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
