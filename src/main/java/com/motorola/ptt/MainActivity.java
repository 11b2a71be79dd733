package com.motorola.ptt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.motorola.ptt.accounts.NdmAccount;

/**
 * The launcher: contacts and recents as action bar tabs above the call action footer. Until the
 * legal text is accepted it sends the user to WelcomeActivity, and without an account to sign-in.
 * An intent of type vnd.android.cursor.dir/iden_calls opens the recents tab.
 */
public class MainActivity extends SherlockFragmentActivity implements
        ContactsListFragment.OnContactSearchListener {

    /** Set by EulaActivity: sign in right after the legal text was accepted. */
    public static final String EXTRA_NEED_LOGIN = "EXTRA_NEED_LOGIN";

    private static final String CALLS_TYPE = "vnd.android.cursor.dir/iden_calls";
    private static final String TAB_BUNDLE_KEY = "selected_tab";
    private static final int TAB_CONTACTS = 0;
    private static final int TAB_RECENTS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainApp app = (MainApp) getApplication();
        if (!app.checkLegalAccepted()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        // Without an account this starts sign-in (AuthenticatorActivity, which comes back here
        // once the account works) and returns false. EXTRA_NEED_LOGIN asks for the same check.
        if (!NdmAccount.checkAccount(this, true, false)) {
            finish();
            return;
        }

        // The last sign-in failed on the password while the app was not on top (MainService and
        // AccountHelper leave state 2 for this); it is reported now.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (savedInstanceState == null && prefs.getInt("preference_login_attempt_status", 0) == 2) {
            MainApp.showNotAuthorizedDialog(this);
        }

        setContentView(R.layout.main_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.ptx_targetselector_tab_contact_title)
                .setTabListener(new TabListener("contacts")), false);
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.ptx_targetselector_tab_rctcall_title)
                .setTabListener(new TabListener("recents")), false);

        int tab = TAB_CONTACTS;
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(TAB_BUNDLE_KEY, TAB_CONTACTS);
        } else if (CALLS_TYPE.equals(getIntent().getType())) {
            tab = TAB_RECENTS;
        }
        actionBar.setSelectedNavigationItem(tab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (CALLS_TYPE.equals(intent.getType())) {
            getSupportActionBar().setSelectedNavigationItem(TAB_RECENTS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAB_BUNDLE_KEY, getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (MainApp.showVolumeSettingDialog(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The call footer gives its room to the keyboard while the contact search is open.
     */
    @Override
    public void onSearchStart() {
        setFooterVisibility(View.GONE);
    }

    @Override
    public void onSearchStop() {
        setFooterVisibility(View.VISIBLE);
    }

    private void setFooterVisibility(int visibility) {
        Fragment footer = getSupportFragmentManager().findFragmentById(R.id.main_action_footer);
        if (footer != null && footer.getView() != null) {
            footer.getView().setVisibility(visibility);
        }
    }

    /**
     * InviteActivity asks for email or messaging and then for the contacts to invite.
     */
    public static void createInviteFriendDialog(Activity activity) {
        activity.startActivity(new Intent(activity, InviteActivity.class));
    }

    /**
     * Shows one list fragment per tab, created on first selection and found again by its tag
     * after the activity is recreated. The recent list is detached while another tab shows, so
     * that it is resumed only when selected (RecentListFragment marks new calls seen in onResume).
     * The hidden contacts tab keeps its view: it clears its state when its menu goes away
     * (ContactsListFragment.onDestroyOptionsMenu).
     */
    private class TabListener implements ActionBar.TabListener {
        private final String mTag;

        TabListener(String tag) {
            mTag = tag;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
            if (fragment == null) {
                fragment = "contacts".equals(mTag) ? ContactsListFragment.newInstance()
                        : RecentListFragment.newInstance();
                ft.add(R.id.main_list, fragment, mTag);
            } else if ("contacts".equals(mTag)) {
                ft.show(fragment);
            } else {
                ft.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
            if ("contacts".equals(mTag) && fragment != null) {
                ft.hide(fragment);
            } else if (fragment != null) {
                ft.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
