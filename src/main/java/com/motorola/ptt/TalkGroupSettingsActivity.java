/*
 * Shows one checkbox preference for silencing talk groups and applies each change at once. The
 * stored state is read from default shared preferences under "silence_talkgroups" in onCreate and
 * again in onResume. When IP dispatch is available, the change listener flips the state, pushes it
 * to dispatch, and joins either "#0" or the account talkgroup through the main service binder. It
 * then refreshes NdmSettings and updates the summary. Home navigation returns to SettingsActivity.
 */
package com.motorola.ptt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;

public class TalkGroupSettingsActivity extends SherlockPreferenceActivity {

    /**
     * Both are fetched from MainApp in onCreate and may be null. The listener is attached only
     * when dispatch is non-null, and the binder is checked on each change.
     */
    private Dispatch mIpDispatch = null;
    private MainService.MainServiceBinder mMainServiceBinder = null;

    /**
     * Used when no account exists; "#0" is also the group joined while silenced.
     */
    private String mTgIdInAccount = "#0";
    private CheckBoxPreference mTalkgroupSilentCheckBox;
    /**
     * The listener toggles this copy rather than reading newValue.
     */
    private boolean mIsTalkgroupSilent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.talkgroup_preferences);

        mIpDispatch = MainApp.getInstance().getIpDispatch();
        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();

        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        if (account != null) {
            // For example, talkgroup 5 gives "#5".
            mTgIdInAccount = "#" + account.getTalkgroup();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTalkgroupSilentCheckBox = (CheckBoxPreference) findPreference("silence_talkgroups");

        readCurrentTgSettings();
        // Silenced shows an empty summary; not silenced shows the enabled summary string.
        if (mIsTalkgroupSilent) {
            mTalkgroupSilentCheckBox.setSummary("");
        } else {
            mTalkgroupSilentCheckBox.setSummary(R.string.talkgroup_silent_enabled_summary);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without dispatch, no listener is attached and the checkbox is not re-synced.
        if (mIpDispatch != null) {
            readCurrentTgSettings();

            mTalkgroupSilentCheckBox
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Toggle the silent setting and apply it immediately
                            mIsTalkgroupSilent = !mIsTalkgroupSilent;

                            mIpDispatch.setTalkgroupSilentSetting(mIsTalkgroupSilent, null);

                            if (mMainServiceBinder != null) {
                                // Silenced joins "#0"; otherwise it joins the account talkgroup,
                                // such as "#5".
                                mMainServiceBinder.joinGroup(
                                        mIsTalkgroupSilent ? "#0" : mTgIdInAccount, true);
                            }

                            NdmSettings.getInstance(TalkGroupSettingsActivity.this).refresh();

                            // Update Summary
                            if (mIsTalkgroupSilent) {
                                mTalkgroupSilentCheckBox.setSummary("");
                            } else {
                                mTalkgroupSilentCheckBox
                                        .setSummary(R.string.talkgroup_silent_enabled_summary);
                            }
                            // Returning true lets the preference store the new checked value under
                            // the same key, which readCurrentTgSettings reads later.
                            return true;
                        }
                    });

            // Set after the listener is attached; setChecked does not call the change listener, so
            // the toggle logic is not triggered here.
            mTalkgroupSilentCheckBox.setChecked(mIsTalkgroupSilent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isGoBackHierarchy = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, SettingsActivity.class);
                // CLEAR_TOP brings an existing SettingsActivity forward and removes the activities
                // above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            default:
                isGoBackHierarchy = super.onOptionsItemSelected(item);
                break;
        }
        return isGoBackHierarchy;
    }

    private void readCurrentTgSettings() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(TalkGroupSettingsActivity.this);
        // Defaults to not silenced when the key has never been stored.
        mIsTalkgroupSilent = prefs.getBoolean("silence_talkgroups", false);
    }
}
