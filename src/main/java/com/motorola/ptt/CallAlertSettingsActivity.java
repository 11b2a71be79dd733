/*
 * Preference screen for call alert settings, built from ca_preferences, with action bar Up
 * navigation to SettingsActivity. Like the pickers, it sends the user to MainActivity and finishes
 * when no account is current.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.AccountHelper;

public class CallAlertSettingsActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ca_preferences);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                Intent upIntent = new Intent(this, SettingsActivity.class);
                // CLEAR_TOP brings back an existing SettingsActivity and removes the activities
                // above it, instead of stacking a new copy.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
