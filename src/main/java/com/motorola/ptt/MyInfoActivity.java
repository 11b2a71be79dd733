/*
 * Shows the user's stored profile, loaded through MyInfo, in a layout of EditText fields, and
 * switches between a read-only view and an edit mode. Choosing Edit in the options menu, or
 * restoring a saved edit state, unlocks the fields and replaces the action bar with a custom view
 * holding cancel and save buttons. Save copies the field text into mMyInfo and writes it out;
 * cancel rebinds the fields from mMyInfo, which has not changed since the last load or save. The
 * mEditInProgress flag is the shared mode state: setEditTextChildrenEnabled sets it,
 * onSaveInstanceState stores it, and onCreate and onCreateOptionsMenu read it. onResume leaves for
 * MainActivity when no account exists.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.util.PttUtils;

/**
 * Displays the user's information that's associated with the PTT service
 * account, and allows them to edit some of it. The ActionBar provides the
 * Edit capability and "up navigation".
 */
public class MyInfoActivity extends SherlockActivity implements View.OnClickListener {
    /**
     * Last loaded or saved profile values; cancel restores the fields from it, and save overwrites
     * its fields before writing it out.
     */
    private MyInfo mMyInfo;
    private EditText mEditName;
    private EditText mEditPhoneMobile;
    private EditText mEditPhoneHome;
    private EditText mEditPhoneWork;
    private EditText mEditEmailHome;
    private EditText mEditEmailWork;
    private EditText mEditPtt;
    private EditText mEditPtt2;
    private EditText mEditTalkGroup;
    
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onEditAction checks it before hiding
     * the item when called from onCreate.
     */
    MenuItem mEditMenuItem;
    
    private final int MENU_EDIT = 1;
    
    private final String EDIT_IN_PROGRESS_BUNDLE_KEY = "edit_in_progress";

    /**
     * True while the fields are editable; setEditTextChildrenEnabled and the Edit menu handler
     * update it, and it is kept across activity recreation through the saved bundle.
     */
    private boolean mEditInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.my_info);

        // Restoring the flag lets a recreated activity, for example after rotation, come back in
        // edit mode.
        if (savedInstanceState != null) {
            mEditInProgress = savedInstanceState.getBoolean(
                    EDIT_IN_PROGRESS_BUNDLE_KEY);
        }

        // The dispatch id is passed to MyInfo.loadMyInfo along with this context to pick the
        // stored profile.
        String myPttNumber = getMyInfoPttNumberString();

        // Load saved MyInfo configuration from SharedPrefrences
        mMyInfo = MyInfo.loadMyInfo(this, myPttNumber);

        // Bind MyInfo onto each EditText view
        setEditTextViews(mMyInfo);

        // onEditAction sets up the edit action bar itself; the read-only branch turns up
        // navigation on and locks the fields, which also resets mEditInProgress to false.
        if (mEditInProgress) {
            onEditAction();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setEditTextChildrenEnabled((ViewGroup) findViewById(R.id.root),
                    false);
        }
    }

    // If no account is present, go back to MainActivity
    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so removing the account while this screen is in the background
        // sends the user back to MainActivity.
        Account currAccount = AccountHelper.getCurrentAccount(this);
        if (currAccount == null) {
            Intent intent = new Intent(this, MainActivity.class);
            // finish() after starting MainActivity keeps this screen off the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate to decide whether to re-enter edit mode.
        savedInstanceState.putBoolean(EDIT_IN_PROGRESS_BUNDLE_KEY,
                mEditInProgress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mEditMenuItem = menu.add(0, MENU_EDIT, 0, R.string.edit_label);
        mEditMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // After recreation in edit mode, onCreate calls onEditAction before this item exists, so
        // the item is hidden here instead.
        if (mEditInProgress) {
            mEditMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case MENU_EDIT:
                // Set before onEditAction; setEditTextChildrenEnabled then sets it true again when
                // unlocking the fields.
                mEditInProgress = true;
                onEditAction();
                break;

            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP reuses an existing MainActivity in the task and removes the activities
                // above it, including this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When MainApp reports the key as handled by its volume dialog, the event is consumed and
        // the default handling is skipped.
        if (MainApp.showVolumeSettingDialog(this, keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override 
    public void onClick(View v) {
        // Only the cancel and save buttons of the custom action bar view register this listener,
        // in onEditAction.
        switch (v.getId()) {
            case R.id.action_cancel: {
                onCancelAction();
                break;
            }
            case R.id.action_save: {
                onSaveAction();
                break;
            }
        }
    }
    
    /**
     * Set myinfo activity into edit mode
     */
    protected void onEditAction() {
        // Unlocks the fields first, then builds a fresh custom action bar view each time edit mode
        // is entered.
        setEditTextChildrenEnabled((ViewGroup) findViewById(R.id.root), true);
        
        LayoutInflater inflater = getLayoutInflater();
        // A throwaway LinearLayout parent with attachToRoot false lets the root layout parameters
        // from the XML apply without attaching the view anywhere.
        View customActionBar = inflater.inflate(R.layout.edit_custom_actionbar, new LinearLayout(this), false);
        View cancelButton = customActionBar.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        View saveButton = customActionBar.findViewById(R.id.action_save);
        saveButton.setOnClickListener(this);
        getSupportActionBar().setCustomView(customActionBar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Home and up are turned off while editing, so the custom cancel and save buttons are the
        // action bar's only exits from edit mode.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        if (mEditMenuItem != null) {
            mEditMenuItem.setVisible(false);
        }
        
        if (mEditName != null) {
            mEditName.requestFocus();
        }
    }
    
    /**
     * When done is clicked, store what is edited by user
     * and set MyInfo activity back to normal mode
     */
    protected void onSaveAction() {
        // Locking the fields also hides the soft keyboard and clears mEditInProgress; the text is
        // still readable from disabled fields, so saving afterwards works.
        setEditTextChildrenEnabled((ViewGroup) findViewById(R.id.root), false);
        saveMyInfo();
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mEditMenuItem.setVisible(true);
    }
    
    /**
     * When cancel button is clicked, set MyInfo to original values
     */
    protected void onCancelAction() {
        setEditTextChildrenEnabled((ViewGroup) findViewById(R.id.root), false);
        // Overwrites whatever the user typed with the values in mMyInfo, which saveMyInfo has not
        // touched since the last save.
        setEditTextViews(mMyInfo);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mEditMenuItem.setVisible(true);
    }
    
    /**
     * Store MyInfo and update in SharedPrefrences
     */
    protected void saveMyInfo() {
        // The talkgroup field is not read back; its value comes from the account below instead.
        mMyInfo.mName = mEditName.getText().toString();
        mMyInfo.mMobile = mEditPhoneMobile.getText().toString();
        mMyInfo.mHome = mEditPhoneHome.getText().toString();
        mMyInfo.mWork = mEditPhoneWork.getText().toString();
        mMyInfo.mEmailHome = mEditEmailHome.getText().toString();
        mMyInfo.mEmailWork = mEditEmailWork.getText().toString();
        mMyInfo.mPTT = mEditPtt.getText().toString();
        mMyInfo.mPTT2 = mEditPtt2.getText().toString();
       
        // Example: a talkgroup of "42" stores 42; null or empty stores 0, and no account gives
        // "0", which also stores 0. Text that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        String myTalkgroup = getNdmAccountTgId();

        if (!TextUtils.isEmpty(myTalkgroup)) {
            mMyInfo.mTalkgroup = Integer.valueOf(myTalkgroup);
        } else {
            mMyInfo.mTalkgroup = 0;
        }

        MyInfo.writeMyInfoToShardPre(mMyInfo);
    }

    /**
     * Get PTT Authenticated string
     *
     * @return String authenticated string
     */
    protected String getMyInfoAuthenticateString() {
        // Picks the authenticated or not-authenticated label from MainApp's attach state.
        if (MainApp.getInstance().isAttached()) {
           return getResources().getString(R.string.myinfo_authticated);
        } else {
           return getResources().getString(R.string.myinfo_not_authticated);
        }
    }

    /**
     * Get PTT number string
     *
     * @return String PTT number string
     */
    protected String getMyInfoPttNumberString() {
        return MainApp.getInstance().ipDispatch.getDispatchId();
    }

    /**
     * Get PTT group string
     *
     * @return String PTT group string
     */
    protected String getMyInfoPttGroupString() {
        // Zero means no talkgroup is joined; otherwise the id is formatted into the
        // myinfo_pttgroup string, for example 42 becomes "42" in place of the placeholder.
        int ptt_group_value = PttUtils.getCurrentJoinedTgId();

        if (0 == ptt_group_value) {
            return getResources().getString(R.string.no_tg_affiliation);
        } else { 
            String str =
                    getResources().getString(R.string.myinfo_pttgroup);

            return String.format(str, Integer.toString(ptt_group_value));
        }
    }

    /**
     * Get my device id string
     *
     * @return Device id string
     */
    protected String getMyInfoDeviceIdString() {
        // ANDROID_ID from the secure settings table.
        return Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
    }

    /**
     * Get Talk Group id in account
     *
     * @return String
     */
    protected String getNdmAccountTgId() {
        // Defaults to "0" when there is no current NdmAccount; the account may still return null
        // or empty, which callers treat like "0".
        String tgId = "0";

        NdmAccount ndmAccount = NdmAccount.getCurrentNdmAccount();

        if (ndmAccount != null) {
            tgId = ndmAccount.getTalkgroup();
        }

        return tgId;
    }

    /**
     * Bind MyInfo object onto each EditText View
     *
     * @param info MyInfo object
     */
    protected void setEditTextViews(MyInfo info) {

        // Does nothing for a null profile; otherwise it looks up each field and fills it, storing
        // the view references that saveMyInfo later reads.
        if (info != null) {
            mEditName = (EditText) findViewById(R.id.myinfo_name);
            mEditName.setText(info.mName);
            mEditPhoneMobile = (EditText) findViewById(R.id.myinfo_phone_mobile);
            mEditPhoneMobile.setText(info.mMobile);
            mEditPhoneHome = (EditText) findViewById(R.id.myinfo_phone_home);
            mEditPhoneHome.setText(info.mHome);
            mEditPhoneWork = (EditText) findViewById(R.id.myinfo_phone_work);
            mEditPhoneWork.setText(info.mWork);
            mEditEmailHome = (EditText) findViewById(R.id.myinfo_email_home);
            mEditEmailHome.setText(info.mEmailHome);
            mEditEmailWork = (EditText) findViewById(R.id.myinfo_email_work);
            mEditEmailWork.setText(info.mEmailWork);
            mEditPtt = (EditText) findViewById(R.id.myinfo_ptt);
            mEditPtt.setText(info.mPTT);
            mEditPtt2 = (EditText) findViewById(R.id.myinfo_ptt2);
            mEditPtt2.setText(info.mPTT2);
            // The second PTT field is forced to phone-number input each time the views are bound.
            mEditPtt2.setInputType(InputType.TYPE_CLASS_PHONE);
            mEditTalkGroup = (EditText) findViewById(R.id.myinfo_talkgroup); 

            String tgId = getNdmAccountTgId();

            // Empty or "0" shows the no-affiliation text; any other id is shown with a leading
            // '#', so "42" appears as "#42".
            if ((TextUtils.isEmpty(tgId)) || (tgId.equals("0"))) {
                mEditTalkGroup.setText(R.string.no_tg_affiliated);
            } else {
                mEditTalkGroup.setText(!TextUtils.isEmpty(tgId) ? "#" + tgId : null);
            }
        }
    }
    
    /**
     * Enable or disable all the EditText views according to enabled state.
     *
     * @param root The root parent of EditText view
     * @param enabled Enabled state of EditText view
     *
     */
    private void setEditTextChildrenEnabled(final ViewGroup root,
            boolean enabled) {
        // Every lock or unlock goes through here, so the edit-mode flag always follows the fields'
        // enabled state.
        mEditInProgress = enabled;
        
        // Closing the keyboard when leaving edit mode keeps it from staying up over locked fields.
        if (!enabled) {
            hideInputMethod();
        }

        // Only direct children of root are scanned; EditTexts nested deeper in the layout are not
        // changed.
        for (int i = 0; i < root.getChildCount(); ++i) {
            View view = root.getChildAt(i);

            Class<? extends View> viewClass = view.getClass();
            // Exact class comparison, so views whose runtime class is a subclass of EditText are
            // skipped.
            if (viewClass == EditText.class) {
                // disable PTT & Talkgroup
                if ((view.getId() != R.id.myinfo_ptt)
                        && (view.getId() != R.id.myinfo_talkgroup)) {
                    // Focusability follows enabled state, so locked fields can neither take focus
                    // nor open the keyboard.
                    view.setEnabled(enabled);
                    view.setFocusable(enabled);
                    view.setFocusableInTouchMode(enabled);
                }
            }
        }
    }
    
    /**
     * Hide input method.
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if ((imm != null) && (getCurrentFocus() != null)) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
    }
}
