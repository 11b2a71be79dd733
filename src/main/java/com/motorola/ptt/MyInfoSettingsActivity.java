/*
 * Builds a preference screen with one checkbox per profile item from R.xml.myinfo, then fills in
 * summaries from the stored MyInfo. Each item with a non-empty value shows that value as its
 * summary; items with empty values are removed from the screen, except the name checkbox, which
 * stays and just gets no summary. If loading returns null, every checkbox keeps its XML defaults.
 * onResume sends the user to MainActivity when no account exists.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.motorola.ptt.accounts.AccountHelper;

/**
 * Activity for MyInfo item enable settings.
 */
public class MyInfoSettingsActivity extends SherlockPreferenceActivity {
    private CheckBoxPreference name;
    private CheckBoxPreference ptt;
    private CheckBoxPreference ptt2;
    private CheckBoxPreference mobile;
    private CheckBoxPreference home;
    private CheckBoxPreference work;
    private CheckBoxPreference home_email;
    private CheckBoxPreference work_email;
    private PreferenceScreen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.myinfo);

        // The root screen is kept so empty items can be removed from it below.
        screen = (PreferenceScreen) findPreference("preferences_myinfo_items_enable");

        name = (CheckBoxPreference) findPreference("myinfo_name_enable");
        ptt = (CheckBoxPreference) findPreference("myinfo_privatecall_enable");
        ptt2 = (CheckBoxPreference) findPreference("myinfo_privatecall2_enable");
        mobile = (CheckBoxPreference) findPreference("myinfo_mobile_enable");
        home = (CheckBoxPreference) findPreference("myinfo_home_enable");
        work = (CheckBoxPreference) findPreference("myinfo_work_enable");
        home_email = (CheckBoxPreference) findPreference("myinfo_homeemail_enable");
        work_email = (CheckBoxPreference) findPreference("myinfo_workemail_enable");

        // Loaded with an empty number string, unlike MyInfoActivity, which passes the dispatch id.
        MyInfo me = MyInfo.loadMyInfo(this, "");

        if (me != null) {
            // The name checkbox is never removed; an empty name only leaves its summary unset.
            if (!TextUtils.isEmpty(me.mName)) {
                name.setSummary(me.mName);
            }
            if (!TextUtils.isEmpty(me.mPTT)) {
                ptt.setSummary(me.mPTT);
            } else {
                screen.removePreference(ptt);
            }
            if (!TextUtils.isEmpty(me.mPTT2)) {
                ptt2.setSummary(me.mPTT2);
            } else {
                screen.removePreference(ptt2);
            }
            if (!TextUtils.isEmpty(me.mMobile)) {
                mobile.setSummary(me.mMobile);
            } else {
                screen.removePreference(mobile);
            }
            if (!TextUtils.isEmpty(me.mWork)) {
                work.setSummary(me.mWork);
            } else {
                screen.removePreference(work);
            }
            if (!TextUtils.isEmpty(me.mHome)) {
                home.setSummary(me.mHome);
            } else {
                screen.removePreference(home);
            }
            if (!TextUtils.isEmpty(me.mEmailHome)) {
                home_email.setSummary(me.mEmailHome);
            } else {
                screen.removePreference(home_email);
            }
            if (!TextUtils.isEmpty(me.mEmailWork)) {
                work_email.setSummary(me.mEmailWork);
            } else {
                screen.removePreference(work_email);
            }
        }
    }

    // If no account is present, go back to MainActivity
    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume, so losing the account while this screen is hidden returns the
        // user to MainActivity and finishes this activity.
        Account currAccount = AccountHelper.getCurrentAccount(this);
        if (currAccount == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
