/*
 * Opens the account settings with NdmAccount.checkAccount and then finishes itself on resume, so
 * it shows no preference screen of its own. Volume key presses are first offered to
 * MainApp.showVolumeSettingDialog.
 */
package com.motorola.ptt;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.motorola.ptt.accounts.NdmAccount;

public class AccountSettingsActivity extends PreferenceActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NdmAccount.checkAccount(this, true, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (MainApp.showVolumeSettingDialog(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
