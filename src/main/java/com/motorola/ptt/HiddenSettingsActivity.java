/*
 * Provides a preference screen that opens when a fixed code is typed. In non-debuggable builds it
 * is guarded by a password dialog whose entry is compared with a stored SHA-1 hex digest.
 * openSesame is the entry point: a caller passes in user input, and the activity is started only
 * on an exact match. onCreate builds the password prompt, loads the hidden preferences and wires
 * the contacts-sync checkbox, so turning it on saves the flag and starts a sync. checkPassword
 * depends on getHash, and a wrong password or Cancel closes the activity.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.sync.ContactManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HiddenSettingsActivity extends SherlockPreferenceActivity {

    /**
     * Static definitions
     */
    private static final String TAG = "HiddenSettingsActivity";
    /**
     * This is compared with equals, so every character, including the '#' signs, must match
     * exactly.
     */
    private static final String UNLOCK_STRING = "##6564#";
    /**
     * Stored as hex text. checkPassword compares it with the entered text's digest, ignoring case.
     */
    private static final String UNLOCK_PASSWORD_HASH_SHA1 = "2d4e1dd41394de1436cc782377fced40a152580d";

    /**
     * private members
     */
    private EditText mPasswordEditText;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this.getApplicationContext();

        FrameLayout promptsView = new FrameLayout(context);

        mPasswordEditText = new EditText(context);
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setPadding takes raw pixels, so the spacing is not scaled for screen density.
        mPasswordEditText.setPadding(20, 40, 20, 40);

        promptsView.addView(mPasswordEditText);
        
        /* Display the password dialog if not a debug APK */
        if (!MainApp.isDebuggable(context)) {
            // Only non-debuggable builds reach this dialog, so debug builds open the settings with
            // no password. setCancelable(false) below means the back key cannot dismiss the
            // dialog; only OK or Cancel closes it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    
            // set dialog message
            alertDialogBuilder
                .setMessage("Password")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // A wrong password closes the activity. A correct one only dismisses the
                        // dialog, which uncovers the preferences loaded below.
                        if (!checkPassword(mPasswordEditText.getText().toString())) {
                            finish();
                        }
                        
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Cancel always leaves, whatever was typed.
                        dialog.cancel();
                        finish();
                    }
                });
    
            alertDialogBuilder.setView(promptsView);
    
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
    
            // show it
            alertDialog.show();
        }

        /* Load the preferences */
        addPreferencesFromResource(R.xml.settings_hidden);

        // show() above does not block, so the preferences are loaded at once beneath the dialog.
        // findPreference needs settings_hidden to declare this key, or the next calls get null.
        final CheckBoxPreference checkBoxPreference =
                (CheckBoxPreference) this.findPreference("account_contacts_sync_enabled");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of false means the box starts unchecked when the flag has never been saved.
        checkBoxPreference.setChecked(settings.getBoolean("account_contacts_sync_enabled", false));

        checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only switching to true writes the flag here and starts a sync. Unchecking does
                // nothing here besides accepting the change, since returning true lets the
                // preference framework apply the new value as usual.
                if((Boolean)newValue){
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HiddenSettingsActivity.this);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putBoolean("account_contacts_sync_enabled", true);
                    // commit writes synchronously, so the flag is stored before the sync starts.
                    edit.commit();
                    ContactManager.syncContactsFromAccount(false);
                }

                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes any activities above an existing MainActivity in the task, rather
            // than stacking another copy on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * openSesame
     *
     * Open the hidden settings if the input is the unlock string
     */
    public static boolean openSesame(Context context, String attempt) {

        // Calling equals on the constant tolerates a null attempt, which simply returns false.
        if (UNLOCK_STRING.equals(attempt)) {
            // Switch to hidden settings...
            Intent i = new Intent(context.getApplicationContext(), HiddenSettingsActivity.class);
            context.startActivity(i);
            return true;
        }

        /* not unlocked yet */
        return false;
    }

    /**
     * checkPassword
     *
     * Check if the password is valid (correct)
     */
    private boolean checkPassword(String passwordString) {

        byte[] digest = getHash(passwordString);

        // A null digest means SHA-1 was unavailable, so every password is rejected.
        if (digest != null) {
            // BigInteger with signum 1 reads the digest as unsigned, and a width of twice the byte
            // count keeps leading zeros. A 20-byte SHA-1 digest always formats to exactly 40 hex
            // digits, even when its first byte is below 0x10.
            String hash = String.format("%0" + (digest.length*2) + 'X', new BigInteger(1, digest));

            if (hash.equalsIgnoreCase(UNLOCK_PASSWORD_HASH_SHA1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * getHash
     *
     * Return the SHA-1 hash of the input string
     */
    private byte[] getHash(String input) {

        MessageDigest digest = null;
        byte[] result = null;

        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            OLog.e(TAG, "getHash, SHA-1 algorithm not supported", e);
            return result;
        }

        digest.reset();
        // getBytes uses the platform default charset, so a non-ASCII password is hashed in that
        // encoding.
        result = digest.digest(input.getBytes());
        return result;
    }
}
