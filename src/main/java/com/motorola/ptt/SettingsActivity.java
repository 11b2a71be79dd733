/*
 * Builds the app's settings screen from an XML preference resource, removes entries that do not
 * apply to the device or current mode, and wires listeners that pass each change on to the
 * account, service and dispatch layers. onCreate looks up the preferences and attaches most
 * listeners. onResume registers the activity as an account-status observer, syncs the
 * service-enabled box from shared preferences through updatePushToTalkStatus and
 * notifyAccountStatusChanged, and attaches the talkgroup-silent listener; onPause unregisters the
 * observer. Warning and info dialogs are requested by id through showDialog and built in
 * onCreateDialog. The Wi-Fi-only box, the previous PTT key value, the talkgroup-silent flag and
 * the account talkgroup id are kept in fields shared by these callbacks.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

/**
 * Implements AccountStatusObserver so NdmAccount can call notifyAccountStatusChanged, but only
 * between the add in onResume and the remove in onPause.
 */
public class SettingsActivity extends SherlockPreferenceActivity implements
        NdmAccount.AccountStatusObserver {

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct
     * because the platform builds the dialog once per id and then reuses it.
     */
    private static final int DLG_ABOUT = 0;
    private static final int DLG_LEGAL = 1;
    private static final int DLG_WARN_MOBILE_NETWORK = 2;
    private static final int DLG_WARN_WIFI_SLEEP_POLICY = 3;
    private static final int DLG_WARN_SCREEN_BUTTON = 4;
    private static final int DLG_WARN_CAMERA_BUTTON = 5;
    
    /**
     * PTT key value as it was before the latest change; set in the key listener, saved in
     * onSaveInstanceState and restored near the end of onCreate.
     */
    private String mPreviousPttKeyValue = "";
    
    /**
     * Bundle key under which mPreviousPttKeyValue survives activity recreation.
     */
    private final String PREVIOUS_PTT_KEY_BUNDLE_KEY = "prev_ptt_key";

    /**
     * Wi-Fi-only box, looked up once in onCreate and then used by its listener, by the dialog
     * buttons and by notifyAccountStatusChanged.
     */
    private CheckBoxPreference mWifiOnly = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findPreference lookup below needs this inflation first, and the keys used must
        // match those in the settings XML.
        addPreferencesFromResource(R.xml.settings);
        PreferenceScreen settingsScreen = (PreferenceScreen) findPreference("settings_screen");
        final CheckBoxPreference box = (CheckBoxPreference) findPreference("service_enabled");
        mWifiOnly = (CheckBoxPreference) findPreference("preferences_wifi_only");
        PreferenceScreen aboutPref = (PreferenceScreen) findPreference("preferences_about");
        PreferenceScreen legalPref = (PreferenceScreen) findPreference("preferences_legal");
        PreferenceScreen volumePref = (PreferenceScreen) findPreference("preferences_volume");

        // Returning true marks the click as handled, so no default action runs after the About
        // dialog is requested.
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                showDialog(DLG_ABOUT);
                return true;
            }
        });
        
        // The volume entry is removed from the screen on every run, whatever the device or mode.
        settingsScreen.removePreference(volumePref);
        ActionBar actionBar = getSupportActionBar();
        // Up navigation is offered only while the service-enabled box is checked;
        // notifyAccountStatusChanged updates it whenever that state later changes.
        actionBar.setDisplayHomeAsUpEnabled(box.isChecked());
        
        final PreferenceScreen myinfoPref = (PreferenceScreen) findPreference("preferences_share_myinfo");
        
        // The my-info entry stays only when PTX is enabled, and then opens MyInfoSettingsActivity.
        if (! MainApp.isPTXEnabled()) {
        	settingsScreen.removePreference(myinfoPref);
        } else if (myinfoPref != null) {
        	
        	myinfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				Intent settingsActivityIntent = new Intent(SettingsActivity.this,
    						MyInfoSettingsActivity.class);
    				startActivity(settingsActivityIntent);
    				return true;
    			}
    		});
        }

        // The legal entry is kept only on devices whose profile is not PTT-capable, and there it
        // opens the EULA dialog.
        if (DeviceProfile.mPttCapable) {
            settingsScreen.removePreference(legalPref);
        } else {
            legalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    showDialog(DLG_LEGAL);
                    return true;
                }
            });
        }

        volumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                new VolumeSettingDialog(SettingsActivity.this).show();
                return true;
            }
        });

        // activationError is captured once here, so both listeners keep comparing against the
        // value read at creation. On a click the platform runs the change listener first, so a
        // blocked toggle is stored and then undone by the click listener's setChecked(false).
        if (box != null) {
            final String activationError = MainApp.getOmegaActivationError();
            box.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!activationError.equals("OMEGA_SIM_BLOCKED")) {
                        NdmAccount.setNdmEnabled(((Boolean) newValue).booleanValue());
                    }
                    return true;
                }
            });

            box.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (activationError.equals("OMEGA_SIM_BLOCKED")) {
                        box.setChecked(false);
                        MainApp.showSimBlockedDialog();
                    }
                    return true;
                }
            });
        }

        // The summary shows the currently preferred key name, and the change listener below
        // refreshes it.
        final ListPreference pttKeyPref = (ListPreference) findPreference("preferences_ptt_key");
        pttKeyPref.setSummary(PttUtils.getPreferredPttKeyName(this));

        
        // Any value other than -1 is treated as a native key code; the key chooser is then removed
        // from the screen.
        final int nativePttKeyCode = PttUtils.getNativePttKeyCode(this);
        if (nativePttKeyCode != -1) {
            settingsScreen.removePreference(pttKeyPref);
        } else {
            // Devices that are not PTT-capable get a separate pair of label and value arrays for
            // the chooser.
            if (!DeviceProfile.mPttCapable) {
                pttKeyPref.setEntries(R.array.preferences_ptt_key_no_native_labels);
                pttKeyPref.setEntryValues(R.array.preferences_ptt_key_no_native_values);
            }
            // The change listener runs before the platform stores newValue, so getValue() still
            // returns the old key; that is how mPreviousPttKeyValue gets the prior choice.
            pttKeyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pttKeyPref.setSummary(PttUtils.getPttKeyNameFromKeyCode(SettingsActivity.this,
                            newValue.toString()));
                    mPreviousPttKeyValue = pttKeyPref.getValue();
                    
                    // "-100" is the on-screen button, "27" the camera key
                    if (newValue.toString().equals("-100")) {
                    	showDialog(DLG_WARN_SCREEN_BUTTON);
                    } else if (newValue.toString().equals("27")) {
                    	showDialog(DLG_WARN_CAMERA_BUTTON);
                    }
                    
                    return true;
                }
            });
        }

        // The box state is loaded from shared preferences, defaulting to unchecked when the key is
        // missing.
        if (mWifiOnly != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mWifiOnly.setChecked(prefs.getBoolean("preferences_wifi_only", false));

            // The listener commits the new value itself, synchronously, before returning. Enabling
            // attaches and then checks the sleep policy; for example, an unset policy reads as 0,
            // which is not 2, so the warning dialog appears. Disabling shows the mobile-network
            // warning instead.
            mWifiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    SharedPreferences.Editor settings = PreferenceManager
                            .getDefaultSharedPreferences(SettingsActivity.this).edit();
                    settings.putBoolean("preferences_wifi_only",
                            ((Boolean) newValue).booleanValue());
                    settings.commit();
                    if (((Boolean) newValue).booleanValue()) {
                        MainApp.getInstance().attach();
                        // sleep policy 2 means Wi-Fi never sleeps
                        int sleepPolicy = Settings.System
                                .getInt(getContentResolver(), "wifi_sleep_policy", 0);
                        if (2 != sleepPolicy) {
                            showDialog(DLG_WARN_WIFI_SLEEP_POLICY);
                        }
                    } else {
                        showDialog(DLG_WARN_MOBILE_NETWORK);
                    }

                    return true;
                }
            });
        }
        
        // The restore runs after the listeners are set up and overwrites the default empty string
        // when the activity is recreated.
        if (savedInstanceState != null) {
        	mPreviousPttKeyValue = savedInstanceState.getString(PREVIOUS_PTT_KEY_BUNDLE_KEY);
        }

        // Both references are fetched once and may be null; onResume and the talkgroup listener
        // check them before use.
        mIpDispatch = MainApp.getInstance().getIpDispatch();
        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        NdmAccount ndmAccount = NdmAccount.getCurrentNdmAccount();
        // The talkgroup id gets a "#" prefix, so talkgroup 12 becomes "#12". With no account it
        // stays "#0", which is also the group joined while silent.
        if (ndmAccount != null) {
        	mTgIdInAccount = "#" + ndmAccount.getTalkgroup();
        }
        mTalkgroupSilentCheckBox = (CheckBoxPreference) findPreference("preferences_talkgroup");

        // In subscription mode the talkgroup box is removed. Otherwise its summary is empty when
        // the stored flag is true and shows the enabled text when it is false.
        if (MainApp.isSubscriptionModeOn()) {
            if (mTalkgroupSilentCheckBox != null) {
                settingsScreen.removePreference(mTalkgroupSilentCheckBox);
            }
        } else {
        	mTalkgroupSilentCheckBox.setSummary(PreferenceManager.getDefaultSharedPreferences(this)
        			.getBoolean("preferences_talkgroup", false) ? ""
        			: getString(R.string.talkgroup_silent_enabled_summary));
        }
    }
    
    /**
     * Persists the previous PTT key so it can be read back in onCreate after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(PREVIOUS_PTT_KEY_BUNDLE_KEY, mPreviousPttKeyValue);
    }

    /**
     * The observer is added before updatePushToTalkStatus, which also calls
     * notifyAccountStatusChanged directly. The forced-upgrade screen opens on every resume for as
     * long as the instruction preference holds a value.
     */
    @Override
    public void onResume() {
        super.onResume();
        NdmAccount.addNdmStatusObserver(this);
        updatePushToTalkStatus();
        SharedPreferences sharedData = PreferenceManager.getDefaultSharedPreferences(this);
        String upgradeInstruction = sharedData.getString(
                "preference_sw_update_force_instruction", null);
        if(upgradeInstruction != null){
            Intent upgradeIntent = new Intent(this, UpgradeActivity.class).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("sw_upgrade_action", "FORCE_UPGRADE")
                    .putExtra("sw_upgrade_instruction", upgradeInstruction);
            startActivity(upgradeIntent);
        }

        // The flag is re-read from preferences on each resume before the listener is attached, so
        // each toggle starts from the stored value and not from a stale field.
        if (mIpDispatch != null) {
        	readCurrentTgSettings();
        	mTalkgroupSilentCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	// The listener flips the field instead of reading newValue, so it relies on
                	// the field matching the box. For example, stored false leaves the box
                	// unchecked; checking it sets the flag to true and joins "#0".
                	mIsTalkgroupSilent = !mIsTalkgroupSilent;
                	
                	mIpDispatch.setTalkgroupSilentSetting(mIsTalkgroupSilent, null);
                	if (mMainServiceBinder != null) {
                		// A silent talkgroup joins "#0"; otherwise the account's own group id is
                		// joined.
                		mMainServiceBinder.joinGroup(mIsTalkgroupSilent ? "#0" : mTgIdInAccount, true);
                	}

                    // The new flag is also written to NdmSettings and refreshed there, so the
                    // dispatch call and the stored settings agree.
                    NdmSettings.getInstance(SettingsActivity.this).setTalkgroupSilent(mIsTalkgroupSilent);
                    NdmSettings.getInstance(SettingsActivity.this).refresh();
                    
                    if (mIsTalkgroupSilent) {
                    	mTalkgroupSilentCheckBox.setSummary("");
                    } else {
                    	mTalkgroupSilentCheckBox.setSummary(R.string.talkgroup_silent_enabled_summary);
                    }
                    
                    return true;
                }
            });

        	// setChecked does not call the change listener, so this only aligns the box with the
        	// flag that was just read.
        	mTalkgroupSilentCheckBox.setChecked(mIsTalkgroupSilent);
        }
    }

    /**
     * Unregisters the observer that onResume added, so status callbacks stop while the screen is
     * in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        NdmAccount.removeNdmStatusObserver(this);
    }

    /**
     * Home goes to MainActivity with CLEAR_TOP, which clears activities above an existing
     * MainActivity instead of stacking a new one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The check state and Up button change only when they differ from isEnabled. The summary, the
     * Wi-Fi box and the registry entry are updated on every call. The registry entry is removed in
     * subscription mode and otherwise enabled or disabled to match. Because onResume calls this,
     * the missing-account check runs on every resume while the service is enabled.
     */
    @Override
    public void notifyAccountStatusChanged(boolean isEnabled) {
        final CheckBoxPreference box = (CheckBoxPreference) findPreference("service_enabled");

        if (box != null) {
            if (box.isChecked() != isEnabled) {
                box.setChecked(isEnabled);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isEnabled);
            }

            PreferenceScreen account = (PreferenceScreen) findPreference("preferences_registry");

            box.setSummary(isEnabled ? R.string.preferences_enabled_summary
                    : R.string.preferences_disabled_summary);
            mWifiOnly.setEnabled(isEnabled);
            if (MainApp.isSubscriptionModeOn()) {
                PreferenceScreen settingsScreen = (PreferenceScreen) findPreference("settings_screen");
                if (account != null) {
                    settingsScreen.removePreference(account);
                }
            } else {
                account.setEnabled(isEnabled);
            }
            if (isEnabled) {
                displayAccountDialog();
            }
        }
    }

    /**
     * A dialog is shown only when no account exists. Yes checks again for an account, which may
     * have appeared meanwhile: if one is found, the auto-login intent is started with
     * EXTRA_AUTO_LOGIN false and the activity finishes; if not, checkAccount is run. No turns NDM
     * off.
     */
    private void displayAccountDialog() {
        Account currentAccount = AccountHelper.getCurrentAccount(this);

        if (currentAccount == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.information_dialog, null);
            TextView textView = (TextView) dialogView.findViewById(R.id.dialog_information);
            textView.setText(R.string.account_not_configured);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.account_not_configured_title)
                    .setView(dialogView)
                    .setPositiveButton(R.string.yes_label,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Account account = AccountHelper.getCurrentAccount(SettingsActivity.this);
                                    if (account != null) {
                                        Intent intent = NdmAccount.getAutoLoginIntent(account.name,
                                                "com.motorola.ptt", true);
                                        intent.putExtra("EXTRA_AUTO_LOGIN", false);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        NdmAccount.checkAccount(SettingsActivity.this, true, true);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            NdmAccount.setNdmEnabled(false);
                        }
                    })
                    .show();
        }
    }

    /**
     * Builds a dialog the first time each id is shown; an id not listed here returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DLG_ABOUT:
            dialog = new AboutDialog(this).create();
            break;
        case DLG_LEGAL:
            dialog = new EulaDialog(this).create();
            break;
        // The dialog cannot be cancelled, so a button must be pressed. Yes keeps Wi-Fi-only on and
        // opens Wi-Fi settings; No turns it off and attaches again.
        case DLG_WARN_WIFI_SLEEP_POLICY:
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.wifi_sleep_policy_dialog_title)
                    .setMessage(R.string.wifi_sleep_policy_dialog_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mWifiOnly.setChecked(true);
                            startActivity(new Intent("android.settings.WIFI_IP_SETTINGS"));
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mWifiOnly.setChecked(false);
                            MainApp.getInstance().attach();
                        }
                    })
                    .setCancelable(false)
                    .create();
            break;
        // Yes attaches and keeps Wi-Fi-only off; No sets it back on. setChecked writes under the
        // same key, so the choice replaces the value the change listener committed.
        case DLG_WARN_MOBILE_NETWORK:
            PreferenceManager.getDefaultSharedPreferences(this).edit();
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.wifi_change_dialog_title)
                    .setMessage(R.string.wifi_change_dialog_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MainApp.getInstance().attach();
                            mWifiOnly.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mWifiOnly.setChecked(true);
                        }
                    })
                    .setCancelable(false)
                    .create();
            break;
        // The screen-button and camera-button warnings are informational only; their OK buttons
        // take no action.
        case DLG_WARN_SCREEN_BUTTON:
        	final ListPreference pttKeyPref = (ListPreference) findPreference("preferences_ptt_key");
        	dialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.ptt_touch_button_warning_title)
        		.setMessage(R.string.ptt_touch_button_warning_desc)
        		.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                            
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create();
        	break;
        case DLG_WARN_CAMERA_BUTTON:
            final ListPreference pttCameraKeyPref = (ListPreference) findPreference("preferences_ptt_key");
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.ptt_camera_button_warning_title)
                    .setMessage(R.string.ptt_camera_button_warning_desc)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                            
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).create();
            break;
        }

        return dialog;
    }
    
    /**
     * Loads the stored talkgroup-silent flag, defaulting to false when the key is missing.
     */
    private void readCurrentTgSettings() {
    	SharedPreferences sharedData = PreferenceManager.getDefaultSharedPreferences(this);
    	mIsTalkgroupSilent = sharedData.getBoolean("preferences_talkgroup", false);
    }

    /**
     * With the service disabled, Back moves the whole task to the background instead of finishing
     * this activity. A missing key counts as enabled.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences sharedData = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enabledState = sharedData.getBoolean("service_enabled",
                true);
        if (enabledState == false) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Key presses go first to MainApp.showVolumeSettingDialog; when it returns true the event is
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (MainApp.showVolumeSettingDialog(this, keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Sets the box from the stored value, defaulting to checked, and then passes that state to
     * notifyAccountStatusChanged so the dependent entries follow it.
     */
    private void updatePushToTalkStatus() {
        final CheckBoxPreference box = (CheckBoxPreference) findPreference("service_enabled");

        if (box != null) {
            SharedPreferences sharedData = PreferenceManager.getDefaultSharedPreferences(this);
            box.setChecked(sharedData.getBoolean("service_enabled",
                    true));
            notifyAccountStatusChanged(box.isChecked());
        }
    }
    
    /**
     * Defaults to "#0" and is replaced in onCreate only when a current account exists.
     */
    private String mTgIdInAccount = "#0";
    
    /**
     * Stays null when MainApp has no dispatch, and then onResume attaches no talkgroup listener.
     */
    private Dispatch mIpDispatch = null;
    private MainService.MainServiceBinder mMainServiceBinder = null;
    /**
     * Mirrors the stored talkgroup-silent preference; it is reset on each resume and flipped by
     * the talkgroup listener.
     */
    private boolean mIsTalkgroupSilent = false;
    private CheckBoxPreference mTalkgroupSilentCheckBox = null;
}
